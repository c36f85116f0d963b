package com.ralvelor.nfclib;

import java.util.Arrays;
import java.util.List;

/**
 * The probes that a {@link CardDetectionRunner} tries on a tag, in their order.
 */
final class DetectorChain {

    private final List<CardProbe> probes;

    DetectorChain(final CardProbe... probes) {
        this.probes = Arrays.asList(probes);
    }

    final List<CardProbe> getProbes() {
        return probes;
    }

    /**
     * Drops the tag of the last detection from every probe.
     */
    final void reset() {
        for (final CardProbe probe : probes) {
            probe.setTag(null);
        }
    }
}

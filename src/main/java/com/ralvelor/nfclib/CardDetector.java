package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.utils.NxpLogUtils;

/**
 * Base of the card detectors: keeps the tag that a detection runs on.
 */
abstract class CardDetector implements CardProbe {

    private Tag tag;

    @Override
    public void setTag(final Tag tag) {
        this.tag = tag;
    }

    /**
     * @return the tag the detection runs on
     */
    final Tag getTag() {
        return tag;
    }

    /**
     * @return the tag the detection runs on, for the Android tech classes
     */
    final Tag getContext() {
        return tag;
    }

    @Override
    public void reportError(final RuntimeException e) {
        NxpLogUtils.d(getClass().getSimpleName(), e.getMessage(), e);
    }
}

/*
 * Immutable pair of status bytes for use as a hash key, with equality and hash both built from the
 * two bytes.
 */
package com.ralvelor.nfclib.desfire;

final class StatusKey {

    private final byte first;
    private final byte second;

    @Override
    public final boolean equals(Object d) {

        if (d == null) {
            return false;
        }
        StatusKey ptr = (StatusKey)d;

        return (this.first == ptr.first) & (this.second == ptr.second);
    }

    @Override
    public final int hashCode() {
        // first is sign-extended, so 0x91, 0xAF hashes to 0xFFFF91AF, while second is masked to
        // its low eight bits.
        return this.first << 8 | this.second & 0xFF;
    }

    public StatusKey(final byte f, final byte s) {
        first = f;
        second = s;
    }

    public final byte getFirst() {
        return first;
    }

    public final byte getSecond() {
        return second;
    }
}

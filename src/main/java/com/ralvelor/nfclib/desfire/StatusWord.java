/*
 * Immutable pair of status bytes whose equals and hashCode derive from the two bytes, with equals
 * also reading a static flag from DESFireFile.FileSettings.
 */
package com.ralvelor.nfclib.desfire;

class StatusWord {
    private final byte sw1;
    private final byte sw2;

    @Override
    public boolean equals(Object other) {
        // With the flag false, null yields false and two pairs are equal when both bytes match; an
        // argument that is not a StatusWord throws ClassCastException at the cast.
        boolean settingsFlag = DESFireFile.FileSettings.settingsFlag;
        if (!settingsFlag) {
            if (other == null) {
                return false;
            }
        }
        StatusWord otherSW = (StatusWord) other;
        // With the flag set, the raw status bytes are combined instead of the comparison results
        byte sw1Match = this.sw1;
        byte sw2Match = this.sw2;
        if (!settingsFlag) {
            sw1Match = this.sw1 == otherSW.getSW1() ? (byte) 1 : (byte) 0;
            sw2Match = this.sw2 == otherSW.getSW2() ? (byte) 1 : (byte) 0;
        }
        if ((sw1Match & sw2Match & 1) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // sw2 is masked to 0..255 but sw1 is sign-extended: 0x6A, 0x82 gives 0x6A82 = 27266, while
        // an sw1 of 0x80 or more gives a negative hash.
        return this.sw1 << 8 | this.sw2 & 0xFF;
    }

    public StatusWord(byte sw1, byte sw2) {
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public byte getSW1() {
        return this.sw1;
    }

    public byte getSW2() {
        return this.sw2;
    }
}

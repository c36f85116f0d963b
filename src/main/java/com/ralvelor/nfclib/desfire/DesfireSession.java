/*
 * Adapts DESFireEV2Impl: the constructor fixes the PICC frame size at 128, supportsChaining always
 * returns false, and two status bytes are remapped before falling back to the parent mapping.
 * isoSelectFile runs with frameChaining turned off and then puts the earlier value back.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class DesfireSession extends DESFireEV2Impl {

    DesfireSession(CustomModules modules) {
        super(modules);
        this.setPICCFrameSize(PICCFrameSize.PICC_FRAME_SIZE_128);
    }

    @Override
    boolean supportsChaining(int apduLength) {
        return false;
    }

    @Override
    byte identityByte(byte statusByte) {

        // For example, 0x3D maps to 0x8D and 0xBD maps to 0xAD, while any other byte is passed to
        // the parent.
        switch (statusByte) {
            case (byte) 0x3D:
                return (byte) 0x8D;
            case (byte) 0xBD:
                return (byte) 0xAD;
        }

        return super.identityByte(statusByte);
    }

    @Override
    public byte[] isoSelectFile(boolean legacy, byte addr, boolean isEncrypted, byte[] uidBytes)
    {
        // The earlier flag is saved so that it can be restored once the parent select returns.
        boolean original = frameChaining;
        frameChaining = false;
        byte[] result = super.isoSelectFile(legacy, addr, isEncrypted, uidBytes);
        frameChaining = original;
        return result;
    }
}

/*
 * Converts between a DESFire communication-setting byte and the MFPCard communication modes,
 * mapping 0, 1 and 3 to Plain, MAC and Encrypted.
 */
package com.ralvelor.nfclib.desfire;

final class CommunicationModeMapper {

    static MFPCard.CommunicationMode toCommunicationMode(byte commSetting) {
        // Only the low two bits count, so 0x13 gives 3 (Encrypted) and 2 gives Unknown.
        byte value = (byte) (commSetting & 3);
        switch (value) {
            case 0: {
                return MFPCard.CommunicationMode.Plain;
            }
            case 1: {
                return MFPCard.CommunicationMode.MAC;
            }
            case 3: {
                return MFPCard.CommunicationMode.Encrypted;
            }
            default: {
                break;
            }
        }
        return MFPCard.CommunicationMode.Unknown;
    }

    static byte toByte(MFPCard.CommunicationMode communicationMode) {
        switch (communicationMode) {
            case Plain: {
                return 0;
            }
            case MAC: {
                return 1;
            }
            case Encrypted: {
                return 3;
            }
        }
        // Unknown maps to 0, so it comes back as Plain on the reverse mapping.
        return 0;
    }
}

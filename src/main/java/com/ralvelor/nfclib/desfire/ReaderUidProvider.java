/*
 * Maps a byte to a communication mode, and reads the card UID from the reader held by the
 * transceive module of the given modules.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IReader;

final class ReaderUidProvider {
    private CustomModules modules;

    ReaderUidProvider() {
    }

    static MFPCard.CommunicationMode toCommunicationMode(byte value) {
        MFPCard.CommunicationMode wrapped_value;
        // Only the two low bits count: 0x13 gives 3 and so Encrypted, and 2 falls through to
        // Unknown.
        switch ((byte) (value & 3)) {
            case 0:
                wrapped_value = MFPCard.CommunicationMode.Plain;
                break;
            case 1:
                wrapped_value = MFPCard.CommunicationMode.MAC;
                break;
            case 3:
                wrapped_value = MFPCard.CommunicationMode.Encrypted;
                break;
            case 2:
            default:
                wrapped_value = MFPCard.CommunicationMode.Unknown;
                break;
        }
        return wrapped_value;
    }

    public ReaderUidProvider(CustomModules newModules) {
        modules = newModules;
    }

    public final byte[] getUid() {
        IReader iReader = modules.getTransceive().getReader();

        // Null is returned when no reader or no protocol details are available.
        if (iReader != null && iReader.getProtocolDetails() != null) {
            return iReader.getProtocolDetails().uid;
        }
        return null;
    }
}

/*
 * Builds a read request for a data file, with the file number as prefix and the offset as four
 * bytes from intToBytes. handleResponse checks only the status word and stores no response data,
 * so getExtraData returns null. Whether authentication is required, and the mode in each
 * direction, depend on the file's FileSettings compared with accessRight 14.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class ReadDataCommand2 extends MfpCommand {
    private MFPDESFireFile.FileSettings fileSettings;
    private final byte fileNumber;
    private final int offset;
    private byte accessRight = (byte) 14;
    private byte unusedFlagA = (byte) 0;
    private byte unusedFlagB = (byte) 0;

    ReadDataCommand2(byte fileNumber, int offset, MFPDESFireFile.FileSettings fileSettings) {
        this.fileNumber = fileNumber;
        this.offset = offset;
        this.fileSettings = fileSettings;
    }

    @Override
    public final ApduCommand buildCommand() {
        ApduCommand command = new ApduCommand((byte) -112, (byte) -36, (byte) 0, (byte) 0);
        command.setPrefixData(new byte[]{this.fileNumber});
        // The offset is always encoded in four bytes, so an offset of 32 becomes the four-byte
        // intToBytes form of 32.
        command.setData(CustomModules.getUtility().intToBytes(this.offset, 4));
        return command;
    }

    @Override
    public final boolean requiresAuthentication() {
        // The test compares write access and read-write access with 14. If either matches, no
        // authentication is needed. Example: read-write access 14 and write access 1 give false.
        return (this.fileSettings.getWriteAccess() == this.accessRight || this.fileSettings.getReadWriteAccess() == this.accessRight) ? false : true;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean commandHasChainedPayload) {
        // Mirrors requiresAuthentication. Plain is used when no session is needed; otherwise the
        // file's configured mode is used.
        if (this.fileSettings.getWriteAccess() == this.accessRight || this.fileSettings.getReadWriteAccess() == this.accessRight) {
            return MFPCard.CommunicationMode.Plain;
        }
        return this.fileSettings.getCommunicationMode();
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean commandHasChainedPayload) {
        // The reply is expected in the same mode as the request.
        if (this.fileSettings.getWriteAccess() == this.accessRight || this.fileSettings.getReadWriteAccess() == this.accessRight) {
            return MFPCard.CommunicationMode.Plain;
        }
        return this.fileSettings.getCommunicationMode();
    }

    @Override
    public final Object getExtraData() {
        return null;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        ApduCommand2.checkResponse(response.getStatusWord());
        setCompleted(true);
    }
}

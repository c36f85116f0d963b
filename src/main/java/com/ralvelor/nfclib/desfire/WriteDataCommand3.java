package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Builds a write request for a data file: the file number as prefix and a four-byte offset taken
 * from intToBytes. No data bytes are added beyond the offset. handleResponse checks only the
 * status word, and getExtraData returns null. FileSettings compared with accessRight 14 decide
 * both authentication and the communication modes.
 */
final class WriteDataCommand3 extends MfpCommand {
    private MFPDESFireFile.FileSettings fileSettings;
    private final byte fileNumber;
    private final int offset;
    private byte accessRight = (byte) 14;
    private byte unusedFlagA = (byte) 0;
    private byte unusedFlagB = (byte) 0;

    WriteDataCommand3(byte fileNumber, int offset, MFPDESFireFile.FileSettings fileSettings) {
        this.fileNumber = fileNumber;
        this.offset = offset;
        this.fileSettings = fileSettings;
    }

    @Override
    public final ApduCommand buildCommand() {
        ApduCommand command = new ApduCommand((byte) -112, (byte) 12, (byte) 0, (byte) 0);
        command.setPrefixData(new byte[]{this.fileNumber});
        // Example: offset 0 becomes the four-byte intToBytes encoding of zero.
        command.setData(CustomModules.getUtility().intToBytes(this.offset, 4));
        return command;
    }

    @Override
    public final boolean requiresAuthentication() {
        // Write access or read-write access equal to 14 lets the command go without a session.
        // Example: write access 14 gives false, and write access 3 with read-write access 5 gives
        // true.
        return (this.fileSettings.getWriteAccess() == this.accessRight || this.fileSettings.getReadWriteAccess() == this.accessRight) ? false : true;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean commandHasChainedPayload) {
        // Same condition as requiresAuthentication, so a plain request is never paired with a
        // demand for authentication.
        if (this.fileSettings.getWriteAccess() == this.accessRight || this.fileSettings.getReadWriteAccess() == this.accessRight) {
            return MFPCard.CommunicationMode.Plain;
        }
        return this.fileSettings.getCommunicationMode();
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean commandHasChainedPayload) {
        // The response mode repeats the request rule, keeping both directions in step.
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
        // The command is marked completed only after the status word has been passed to
        // ApduCommand2.checkResponse.
        ApduCommand2.checkResponse(response.getStatusWord());
        setCompleted(true);
    }
}

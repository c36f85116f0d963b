/*
 * Reads the current value of a value file. It sends the file number, and in handleResponse it
 * converts the reply data with bytesToInt, which getExtraData then returns as an Integer.
 * Authentication and the communication mode are both decided from ValueFileSettings, and the mode
 * methods reuse requiresAuthentication so the two choices stay aligned.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class GetValueCommand extends MfpCommand {
    private final MFPDESFireFile.ValueFileSettings valueSettings;
    private final byte fileNumber;
    private int value;
    private byte accessRight;
    private byte unusedFlagA;
    private byte unusedFlagB;

    GetValueCommand(byte fileNumber, MFPDESFireFile.ValueFileSettings valueSettings) {
        // These fields get the same values the sibling commands set in their declarations.
        this.accessRight = (byte) 14;
        this.unusedFlagA = (byte) 0;
        this.unusedFlagB = (byte) 0;
        this.fileNumber = fileNumber;
        this.valueSettings = valueSettings;
    }

    @Override
    public final boolean requiresAuthentication() {
        // Free access is wider than for a credit. The GetValue-enabled flag, read access equal to
        // 14, or read-write access equal to 14 each remove the need to authenticate. Example: read
        // access 14 with write access 2 gives false.
        return (this.valueSettings.isGetValueEnabled() || this.valueSettings.getReadAccess() == this.accessRight || this.valueSettings.getReadWriteAccess() == this.accessRight) ? false : true;
    }

    @Override
    public final ApduCommand buildCommand() {
        ApduCommand command = new ApduCommand((byte) -112, (byte) 108, (byte) 0, (byte) 0);
        command.setPrefixData(new byte[]{this.fileNumber});
        return command;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean commandHasChainedPayload) {
        // Calling requiresAuthentication re-reads the settings each time, so a plain request is
        // chosen exactly when no session is needed.
        if (requiresAuthentication()) {
            return this.valueSettings.getCommunicationMode();
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean commandHasChainedPayload) {
        if (requiresAuthentication()) {
            return this.valueSettings.getCommunicationMode();
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final Object getExtraData() {
        // Returns 0 until handleResponse has stored a value.
        return Integer.valueOf(this.value);
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        ApduCommand2.checkResponse(response.getStatusWord());
        // The value is taken only after the status word has gone through checkResponse. The whole
        // data array goes to bytesToInt.
        this.value = CustomModules.getUtility().bytesToInt(response.getData());
        setCompleted(true);
    }
}

/*
 * Sends a credit to a value file: the file number as prefix and the amount as four bytes from
 * intToBytes. Whether authentication is needed, and which protection each direction uses, both
 * come from the file's ValueFileSettings compared with accessRight 14. When write access or
 * read-write access equals 14, the command goes plain without authentication. Otherwise it needs
 * authentication and uses the file's own communication mode both ways.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class CreditValueCommand extends MfpCommand {
    private MFPDESFireFile.ValueFileSettings valueSettings;
    private final byte fileNumber;
    private final int value;
    private byte accessRight = (byte) 14;
    private byte unusedFlagA = (byte) 0;
    private byte unusedFlagB = (byte) 0;

    CreditValueCommand(byte fileNumber, int value, MFPDESFireFile.ValueFileSettings valueSettings) {
        this.fileNumber = fileNumber;
        this.value = value;
        this.valueSettings = valueSettings;
    }

    @Override
    public final ApduCommand buildCommand() {
        ApduCommand command = new ApduCommand((byte) -112, (byte) 28, (byte) 0, (byte) 0);
        command.setPrefixData(new byte[]{this.fileNumber});
        command.setData(CustomModules.getUtility().intToBytes(this.value, 4));
        return command;
    }

    @Override
    public final boolean requiresAuthentication() {
        // Example: write access 14 gives false, so no session is needed. Write access 0 with
        // read-write access 3 gives true.
        return (this.valueSettings.getWriteAccess() == this.accessRight || this.valueSettings.getReadWriteAccess() == this.accessRight) ? false : true;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean commandHasChainedPayload) {
        // Uses the same test as requiresAuthentication, so a command sent plain is never one that
        // also demands authentication.
        if (this.valueSettings.getWriteAccess() == this.accessRight || this.valueSettings.getReadWriteAccess() == this.accessRight) {
            return MFPCard.CommunicationMode.Plain;
        }
        return this.valueSettings.getCommunicationMode();
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean commandHasChainedPayload) {
        // The response mode follows the same rule as the request, so both directions always match.
        if (this.valueSettings.getWriteAccess() == this.accessRight || this.valueSettings.getReadWriteAccess() == this.accessRight) {
            return MFPCard.CommunicationMode.Plain;
        }
        return this.valueSettings.getCommunicationMode();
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

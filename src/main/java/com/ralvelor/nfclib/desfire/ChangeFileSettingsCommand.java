/*
 * Builds the command that changes one file's settings: the file number goes as a one-byte prefix
 * and the serialized new settings go as data. For transaction MAC settings, flags and a limit are
 * added, and NTAG 424 DNA helpers rewrite the bytes for their settings types. A second, separate
 * settings object supplies only the change access, which decides both whether authentication is
 * needed and whether both directions are Encrypted or Plain. The response bytes are kept for
 * getExtraData after the status word is checked.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class ChangeFileSettingsCommand extends MfpCommand {
    private final int fileNumber;
    /**
     * Only its change access is read; it is not the object being written.
     */
    private MFPDESFireFile.FileSettings accessSettings;
    private byte[] responseData;
    private MFPDESFireFile.FileSettings settings;

    ChangeFileSettingsCommand(int fileNo, MFPDESFireFile.FileSettings newSettings, MFPDESFireFile.FileSettings newAccess) {
        fileNumber = fileNo;
        settings = newSettings;
        accessSettings = newAccess;
    }

    @Override
    public final ApduCommand buildCommand() {
        ApduCommand command = new ApduCommand((byte) -112, (byte) 95, (byte) 0, (byte) 0);
        command.setPrefixData(new byte[]{(byte) fileNumber});
        byte[] data = MFPDESFireFile.FileSettings.toByteArray(settings);

        if (settings.getFileType() == MFPDESFireFile.FileType.TRANSACTION_MAC_FILE) {
            MFPDESFireFile.TransactionMACFileSettings transactionMACFileSettings = (MFPDESFireFile.TransactionMACFileSettings) settings;

            // Flags are ORed into the first serialized byte: 0x10 for excluding unauthenticated
            // operations and 0x20 for the limit option, which also appends the limit bytes after
            // the settings.
            if (transactionMACFileSettings.isExcludeUnAuthenticatedOpEnabled())
                data[0] |= 0x10;

            if (transactionMACFileSettings.isTMCLimitConfigEnabled())
                data[0] |= 0x20;

            if (transactionMACFileSettings.isTMCLimitConfigEnabled())
                data = CustomModules.getUtility().append(new byte[][]{data, transactionMACFileSettings.getTMCLimit()});
        }

        // The helpers take the bytes built so far, so they run after the transaction MAC step; the
        // two checks are separate, so an object of both types would pass through both helpers in
        // turn.
        if (settings instanceof NTAG424DNAFileSettings) {
            data = NTAG424DNAFileSettingsHelper.generateFileSettingBitMapForNTAG424DNA(data, settings);
        }

        if (settings instanceof NTAG424DNATTFileSettings) {
            data = NTAG424DNATTFileSettingsHelper.generateFileSettingBitMapForNTAG424DNATT(data, settings);
        }
        command.setData(data);

        return command;
    }

    @Override
    public final boolean requiresAuthentication() {
        // Change access 14 gives no authentication; any other value, such as 0, requires it.
        if (accessSettings.getChangeAccess() != 14)
            return true;
        return false;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean secure) {
        // Encrypted exactly when requiresAuthentication is true, and the same in both directions;
        // the secure flag is not used.
        return ((accessSettings.getChangeAccess() != 14) ? 1 : 0) != 0 ? MFPCard.CommunicationMode.Encrypted : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean secure) {
        return ((accessSettings.getChangeAccess() != 14) ? 1 : 0) != 0 ? MFPCard.CommunicationMode.Encrypted : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final Object getExtraData() {
        return this.responseData;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        ApduCommand2.checkResponse(response.getStatusWord());
        this.responseData = response.getData();
        this.setCompleted(true);
    }
}

/*
 * Builds the command that creates a transaction MAC file. The prefix holds the file number, the
 * serialized settings and one key-type byte. The data holds the transaction MAC key followed by
 * its version and is sent Encrypted, while the response is read Plain. The command always requires
 * authentication.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class CreateTransactionMacFileCommand extends MfpCommand {
    private final byte fileNumber;
    private final byte p1 = 0x00;
    private final byte p2 = 0x00;
    private byte[] responseData;
    private final MFPDESFireFile.TransactionMACFileSettings settings;
    private final byte[] tmKey;

    CreateTransactionMacFileCommand(int fileNo, MFPDESFireFile.TransactionMACFileSettings newSettings, byte[] newTmKey) {
        // Cast to a byte once, so file numbers above 255 wrap.
        fileNumber = (byte) fileNo;
        tmKey = newTmKey;
        settings = newSettings;
    }

    @Override
    public final ApduCommand buildCommand() {
        ApduCommand command = new ApduCommand((byte) -112, (byte) -50, (byte) 0, (byte) 0);

        byte[] settingsBytes = MFPDESFireFile.FileSettings.toByteArray(settings);
        byte[] fileNumberArray = {fileNumber};
        byte[] data = CustomModules.getUtility().append(new byte[][]{fileNumberArray, settingsBytes});
        // Example: AES settings for file 3 give a prefix of 3, the settings bytes, then 2; any
        // other key type ends the prefix with 0.
        int isAESOnly = 0;

        if (settings.getKeyType() == MFPCard.KeyType.AES) {
            isAESOnly = 2;
        }

        command.setPrefixData(CustomModules.getUtility().append(data, (byte) isAESOnly));

        byte[] encryptedData = CustomModules.getUtility().append(tmKey, settings.getTmKeyVersion());
        command.setData(encryptedData);

        return command;
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean secure) {
        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean secure) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        ApduCommand2.checkResponse(response.getStatusWord());
        responseData = response.getData();
        setCompleted(true);
    }

    @Override
    public final Object getExtraData() {
        return responseData;
    }
}

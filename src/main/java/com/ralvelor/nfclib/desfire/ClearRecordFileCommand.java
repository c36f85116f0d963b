/*
 * Builds a clear-record command that carries only the record index as prefix and no data.
 * Authentication and the communication mode come from the change-access byte: at 14 both
 * directions are Plain, otherwise the mode given to the constructor is used. The response is
 * logged, its status is checked, and its bytes are kept for getExtraData.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ILogger;

final class ClearRecordFileCommand extends MfpCommand {
    private final byte writeAccess;
    private final int recordIndex;
    private final MFPCard.CommunicationMode mode;
    private final byte readAccess;
    private final byte changeAccess;
    /**
     * Taken once from the shared logger holder at construction.
     */
    private final ILogger logger;
    private byte[] responseData = null;

    ClearRecordFileCommand(int index, MFPCard.CommunicationMode newMode, byte newReadAccess, byte newChangeAccess, byte newWriteAccess) {
        recordIndex = index;
        mode = newMode;
        readAccess = newReadAccess;
        changeAccess = newChangeAccess;
        writeAccess = newWriteAccess;
        logger = DesfireLoggerHolder.getInstance().getLogger();
    }

    @Override
    public final ApduCommand buildCommand() {
        ApduCommand command = new ApduCommand((byte) -112, (byte) -21, (byte) 0, (byte) 0);
        // The int index is cast to a single byte, so 256 would be sent as 0.
        command.setPrefixData(new byte[]{(byte) recordIndex});

        return command;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Clear Record File Response APDU:");
        stringBuilder.append(response);
        // Logging comes before the status check, so the response is logged whatever its status
        // word.
        logger.log(ILogger.LogLevel.DEBUG, "MFPClearRecordFileCommand", stringBuilder.toString());
        ApduCommand2.checkResponse(response.getStatusWord());
        responseData = response.getData();
        setCompleted(true);
    }

    @Override
    public final boolean requiresAuthentication() {
        // Plain when the read-write access, held here as change access, is 14.
        if (changeAccess == 14) {
            return false;
        }
        return true;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean secure) {
        // Plain exactly when no authentication is needed, for the command and its response.
        return requiresAuthentication() ? mode : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean secure) {
        return requiresAuthentication() ? mode : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final Object getExtraData() {
        return this.responseData;
    }
}

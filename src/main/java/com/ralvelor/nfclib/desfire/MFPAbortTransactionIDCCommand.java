package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * MIFARE Plus specific.
 * This command is to abort the open transaction with the PICC.
 */
final class MFPAbortTransactionIDCCommand extends MfpCommand {

    private final byte commandByte = (byte) 0x00;
    private final byte statusByte = (byte) 0x00;
    private ILogger logger;

    MFPAbortTransactionIDCCommand(){
        logger = DesfireLoggerHolder.getInstance()
                .getLogger();
    }

    @Override
    public final ApduCommand buildCommand() {
        // Fixed four-byte header with P1 and P2 both zero and no data field.
        return new ApduCommand((byte) 144, (byte) -89, this.commandByte, this.statusByte);
    }

    @Override
    public final boolean requiresAuthentication() {
        return false;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean isSecure) {
        return isSecure ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean isSecure) {
        return isSecure ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final Object getExtraData() {
        // This command carries no result payload.
        return null;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        // If the status fails the check, this throws and both the log line and markAborted are
        // skipped. setCompleted(true) only runs for a status that passes.
        ApduCommand2.checkResponse(response.getStatusWord());
        String logMessage = "Error Code " + response.getStatusWord();
        logger.log(ILogger.LogLevel.DEBUG, "MFPAbortTransactionIDCCommand", logMessage);
        setCompleted(true);
    }

}

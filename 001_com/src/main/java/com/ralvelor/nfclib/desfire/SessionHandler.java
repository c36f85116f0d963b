package com.ralvelor.nfclib.desfire;

/**
 * Per-session contract: authentication command, its response handling, and read and write
 * communication modes.
 */
interface SessionHandler {

    boolean isSessionActive();

    ApduCommand getAuthCommand();

    void handleAuthResponse(ResponseAPDU response);

    boolean isPlainMode();

    MFPCard.CommunicationMode getReadMode(boolean forEncryptedSlaveCard);

    MFPCard.CommunicationMode getWriteMode(boolean forEncryptedSlaveCard);

    Object getSessionData();
}

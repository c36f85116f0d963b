package com.ralvelor.nfclib.desfire;

/**
 * Never plain mode. Reads and writes use MAC only for encrypted slave cards, otherwise Plain.
 */
final class MFPSessionState extends MfpCommand {

    private byte[] sessionData;

    @Override
    public ApduCommand getAuthCommand() {
        return new ApduCommand((byte) 0x90, (byte) 0x60, (byte) 0x00, (byte) 0x00);
    }

    @Override
    public boolean isPlainMode() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getReadMode(boolean forEncryptedSlaveCard) {
        if (forEncryptedSlaveCard) {
            return MFPCard.CommunicationMode.MAC;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getWriteMode(boolean forEncryptedSlaveCard) {
        if (forEncryptedSlaveCard) {
            return MFPCard.CommunicationMode.MAC;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object getSessionData() {
        return sessionData;
    }

    @Override
    public void handleAuthResponse(ResponseAPDU response) {
        // The status is checked first, so a failing response neither enables MFP mode nor stores
        // data.
        ApduCommand2.checkResponse(response.getStatusWord());
        setLibraryInMFPMode(true);
        // Returned by getSessionData; null until an authentication response has been handled.
        sessionData = response.getData();
    }

}

/*
 * Command object for a single APDU with CLA 0x90, INS 0x60 and zero P1 and P2 that needs no
 * authentication and keeps the data of its response.
 */
package com.ralvelor.nfclib.desfire;

final class MFPSessionState extends MfpCommand {

    private byte[] sessionData;

    @Override
    public ApduCommand buildCommand() {
        return new ApduCommand((byte) 0x90, (byte) 0x60, (byte) 0x00, (byte) 0x00);
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    /**
     * MAC-protected when the flag is true and plain otherwise; the response mode follows the same
     * rule.
     */
    @Override
    public MFPCard.CommunicationMode getCommunicationMode(boolean forEncryptedSlaveCard) {
        if (forEncryptedSlaveCard) {
            return MFPCard.CommunicationMode.MAC;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean forEncryptedSlaveCard) {
        if (forEncryptedSlaveCard) {
            return MFPCard.CommunicationMode.MAC;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object getExtraData() {
        return sessionData;
    }

    @Override
    public void handleResponse(ResponseAPDU response) {
        // The data is kept, and the command marked complete, only after checkResponse returns, so
        // getExtraData gives null before then.
        ApduCommand2.checkResponse(response.getStatusWord());
        setCompleted(true);
        sessionData = response.getData();
    }

}

/*
 * Reads the tag's tamper status with an authenticated command that has no prefix or data and is
 * Encrypted both ways.
 */
package com.ralvelor.nfclib.desfire;

final class GetTamperStatusCommand extends MfpCommand {
    private final byte p1 = 0;
    private final byte p2 = 0;
    private TagTamper tamper;
    private byte[] responseData;

    @Override
    public final ApduCommand buildCommand() {
        return new ApduCommand((byte) -112, (byte) -9, p1, p2);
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
        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        ApduCommand2.checkResponse(response.getStatusWord());
        responseData = response.getData();
        // The response bytes are parsed into a TagTamper after the status check, and getExtraData
        // returns that object rather than the raw bytes.
        tamper = new TagTamper(responseData);
        setCompleted(true);
    }

    @Override
    public final Object getExtraData() {
        return tamper;
    }
}

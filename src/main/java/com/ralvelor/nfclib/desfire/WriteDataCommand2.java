/*
 * Sends the payload in one unauthenticated Plain command with class byte 0 and p1 of 4, and
 * returns the response bytes.
 */
package com.ralvelor.nfclib.desfire;

final class WriteDataCommand2 extends MfpCommand {
    private final byte p1 = 0x04;
    private final byte p2 = 0x00;
    private byte[] responseData;
    private final byte[] payload;

    WriteDataCommand2(byte[] newPayload) {
        payload = newPayload;
    }

    @Override
    public final ApduCommand buildCommand() {
        ApduCommand command = new ApduCommand((byte) 0, (byte) -92, p1, (byte) 0);
        command.setData(payload);

        return command;
    }

    @Override
    public final boolean requiresAuthentication() {
        return false;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean secure) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean secure) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final Object getExtraData() {
        return responseData;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        // The auth session is reset before the status check, so the reset happens whatever status
        // the card returns.
        AuthSessionManager.getInstance().reset();
        ApduCommand2.checkResponse(response.getStatusWord());
        responseData = response.getData();
        setCompleted(true);
    }
}

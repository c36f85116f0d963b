/*
 * Sends a caller-supplied payload as the data of one authenticated command, with MAC mode for both
 * the command and its response, and returns the response bytes through getExtraData.
 */
package com.ralvelor.nfclib.desfire;

final class ComputeMacCommand extends MfpCommand {
    private final byte p2 = 0x00;
    private final byte p1 = 0x00;
    private byte[] responseData;
    private byte[] payload;

    ComputeMacCommand(byte[] newPayload) {
        payload = newPayload;
    }

    @Override
    public final ApduCommand buildCommand() {
        return (ApduCommand) new ApduCommand((byte) -112, (byte) -56, (byte) 0, (byte) 0).setData(payload);
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean secure) {
        return MFPCard.CommunicationMode.MAC;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean secure) {
        return MFPCard.CommunicationMode.MAC;
    }

    @Override
    public final Object getExtraData() {
        return responseData;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        ApduCommand2.checkResponse(response.getStatusWord());
        this.setCompleted(true);
        responseData = response.getData();
    }
}

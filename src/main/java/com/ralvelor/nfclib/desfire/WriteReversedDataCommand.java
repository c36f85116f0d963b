package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Plain command with instruction byte -92 and P1 0. It needs no secure channel.
 */
final class WriteReversedDataCommand extends MfpCommand {
    private byte[] responseData;
    private byte[] data;

    WriteReversedDataCommand(byte[] newData) {
        data = newData;
    }

    /**
     * Every build sends a reversed copy of the data, so all builds send the same bytes.
     */
    @Override
    public final ApduCommand buildCommand() {
        // a reversed copy is sent; the stored data keeps its original order
        byte[] reversed = CustomModules.getUtility().reverseBytes(this.data.clone());
        ApduCommand command = new ApduCommand((byte) 0, (byte) -92, (byte) 0, (byte) 0);
        command.setData(reversed);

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
        // Session reset happens before the status check, so a failed write still drops
        // authentication.
        AuthSessionManager.getInstance().reset();
        ApduCommand2.checkResponse(response.getStatusWord());
        responseData = response.getData();
        setCompleted(true);
    }
}

/*
 * Asks for information on one key. The key number goes as a one-byte prefix with no data, the
 * command needs authentication and is sent with MAC, and the response is read Plain. After the
 * status check, the raw response bytes are returned by getExtraData.
 */
package com.ralvelor.nfclib.desfire;

final class GetKeyInfoCommand extends MfpCommand {
    private final byte keyNumber;
    private final byte p1 = 0;
    private final byte p2 = 0;
    private byte[] responseData;

    GetKeyInfoCommand(int keyNo) {
        // Only the low byte of the key number is kept, so 256 becomes 0.
        keyNumber = (byte) keyNo;
    }

    @Override
    public final ApduCommand buildCommand() {
        ApduCommand command = new ApduCommand((byte) -112, (byte) -33, p1, p2);
        command.setPrefixData(new byte[]{keyNumber});

        return command;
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

/*
 * Builds a command with command byte 0x5C whose prefix is the single byte numBytes (3) and whose
 * data is keyLo then keyHi. It is always sent Encrypted after authentication, and the response is
 * read as Plain. handleResponse only checks the status word before marking the command completed,
 * and there is no extra data.
 */
package com.ralvelor.nfclib.desfire;

final class SetKeyCommand extends MfpCommand {

    private final byte numBytes;
    private byte keyLo = (byte) 0x00;
    private byte keyHi = (byte) 0x00;
    private final byte reserved2 = (byte) 0x00;
    private final byte[] keyBytes;
    private final byte reserved1 = (byte) 0x00;

    SetKeyCommand(byte keyLo, byte keyHi) {
        this.keyLo = keyLo;
        this.keyHi = keyHi;
        numBytes = 3;
        // keyBytes holds copies of the two bytes, so later changes to keyLo or keyHi would not
        // reach the command.
        keyBytes = new byte[] { keyLo, keyHi };
    }

    @Override
    public final ApduCommand buildCommand() {
		ApduCommand cmd = new ApduCommand((byte) 0x90, (byte) 0x5C,
				(byte) 0x00, (byte) 0x00);
		cmd.setPrefixData(new byte[] { numBytes });
		cmd.setData(keyBytes);
		return cmd;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean shouldEncrypt) {
        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean shouldBePlain) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final void handleResponse(ResponseAPDU resp) {
    	ApduCommand2.checkResponse(resp.getStatusWord());
        setCompleted(true);
    }

    @Override
    public final Object getExtraData() {
        return null;
    }
}

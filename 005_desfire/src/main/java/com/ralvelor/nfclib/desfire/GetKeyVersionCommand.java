/*
 * Sends 0x90 0xDF with the key number as the only data byte, MAC-protected on the way out with a
 * plain reply, and requires authentication. After the status word is validated, whatever data the
 * card returns is stored unchanged, with no length check.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Internal command class sent for a single key number.
 */
class GetKeyVersionCommand extends AbstractDesfireCommand {

	private final byte keyNumber;
	private byte[] response;

	/**
	 * Constructs a GetKeyVersion Command
	 * 
	 * @param keyNumber
	 */
	GetKeyVersionCommand(int keyNumber) {
		// Narrowing keeps only the low 8 bits, so 257 becomes 1.
		this.keyNumber = (byte) keyNumber;
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduType) {
		SecureApduCommand cmd = new SecureApduCommand((byte) 0x90,
				(byte) 0xDF, (byte) 0x00, (byte) 0x00);
		byte data[] = new byte[1];
		data[0] = keyNumber;
		cmd.setData(data);
		return cmd;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean macEnabled) {
		return MFPCard.CommunicationMode.MAC;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean macEnabled) {
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public void handleResponse(ResponseStatus responseStatus) {
		ResponseValidator.validateResponse(responseStatus.getStatusWord());
		response = responseStatus.getData();
		setExecutionOver(true);
	}

	@Override
	public Object returnResponse() {
		return response;
	}
}

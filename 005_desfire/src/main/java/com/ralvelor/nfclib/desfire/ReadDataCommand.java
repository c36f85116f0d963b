/*
 * Sends 0x90 0xC8 with the caller's bytes appended as the command body, requires authentication
 * and uses MAC mode in both directions. Once the status word is validated, the reply data is
 * returned unchanged.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Internal command class sending the given data; command and response are
 * MAC protected.
 */
class ReadDataCommand extends AbstractDesfireCommand {
	private final byte data[];
	private byte[] response;

	/**
	 * Constructs a Read Data Command
	 */
	ReadDataCommand(byte[] data) {
		// The array is kept by reference, so changes the caller makes before generateAPDU runs are
		// sent to the card.
		this.data = data;
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduType) {
		SecureApduCommand cmd = new SecureApduCommand((byte) 0x90,
				(byte) 0xC8, (byte) 0, (byte) 0x00);
		return (SecureApduCommand) cmd.appendData(this.data);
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
		return MFPCard.CommunicationMode.MAC;
	}

	@Override
	public Object returnResponse() {
		return response;
	}

	@Override
	public void handleResponse(ResponseStatus responseStatus) {
		// If validation throws, neither the execution flag nor response is updated.
		ResponseValidator.validateResponse(responseStatus.getStatusWord());
		setExecutionOver(true);
		response = responseStatus.getData();
	}

}

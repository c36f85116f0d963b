/*
 * Asks the card about one key, sending the key number as a single data byte. It returns the
 * reply's data bytes unchanged once the status word has been validated. Framing is Plain, or MAC
 * when the session is secured.
 */
package com.ralvelor.nfclib.desfire;

class GetKeyVersion extends AbstractDesfireCommand {

	private final int keyNumber;

	private byte[] response;

	GetKeyVersion(final int keyNumber) {
		this.keyNumber = keyNumber;

	}

	@Override
	public SecureApduCommand generateAPDU(final MFPCard.APDUFormat format) {
		final SecureApduCommand command = new SecureApduCommand(
				(byte) -112, (byte) -11, (byte) 0, (byte) 0);
		final byte[] buffer = new byte[1];
		// The int is narrowed to a byte with no range check here, so 256 would be sent as 0.
		buffer[0] = (byte) keyNumber;
		command.setData(buffer);
		return command;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(final boolean isCommunicationSecured) {
		if (isCommunicationSecured) {
			return MFPCard.CommunicationMode.MAC;
		}
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(final boolean isCommunicationSecured) {
		if (isCommunicationSecured) {
			return MFPCard.CommunicationMode.MAC;
		}
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		return response;
	}

	@Override
	public void handleResponse(final ResponseStatus response) {
		ResponseValidator.validateResponse(response.getStatusWord());
		// The array is stored as returned, with no length check, and returnResponse hands back
		// this same reference.
		this.response = response.getData();
		this.setExecutionOver(true);
	}
}

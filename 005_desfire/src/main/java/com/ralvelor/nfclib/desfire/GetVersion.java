/*
 * Sends a command with no parameters, framed Plain or MAC according to the secured flag, and keeps
 * the validated reply's data bytes as its result.
 */
package com.ralvelor.nfclib.desfire;

class GetVersion extends AbstractDesfireCommand {

	private byte[] response;

	@Override
	public SecureApduCommand generateAPDU(final MFPCard.APDUFormat format) {
		final SecureApduCommand command = new SecureApduCommand(
				(byte) -112, (byte) 96, (byte) 0, (byte) 0);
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
		// Execution is marked over before the data is stored; both happen only if validation does
		// not throw, so response stays null until then.
		this.setExecutionOver(true);
		this.response = response.getData();
	}
}

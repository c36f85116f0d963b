/*
 * Sends the parameterless 0xF7 command, which needs authentication and is encrypted in both
 * directions. handleResponse checks the status word, parses the response data into a TagTamper and
 * ends execution in one step.
 */
package com.ralvelor.nfclib.desfire;

class GetTamperStatusCommand extends AbstractDesfireCommand {

	private TagTamper tamper;
	
	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat format) {
		return new SecureApduCommand((byte)0x90, (byte)0xF7, (byte)0x00,
				(byte)0x00);
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(
			boolean isLegacyCard) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean isLegacyCard) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public void handleResponse(ResponseStatus response) {
		ResponseValidator.validateResponse(response.getStatusWord());
		byte[] data = response.getData();
		tamper = new TagTamper(data);
		setExecutionOver(true);
		
	}

	@Override
	public Object returnResponse() {
		// This is null until handleResponse has stored the parsed result.
		return tamper;
	}
	
	

}

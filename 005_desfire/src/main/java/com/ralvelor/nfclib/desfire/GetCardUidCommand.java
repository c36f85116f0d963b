/*
 * Sends the data-less command 0x90 0x51, which requires authentication and is encrypted in both
 * directions, and keeps the first seven bytes of the reply.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/**
 * Internal command class for retrieving the card UID. Only the first 7 bytes
 * of the response are kept.
 */
class GetCardUidCommand extends AbstractDesfireCommand {

	private byte[] response;

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduType) {
		SecureApduCommand cmd = new SecureApduCommand(
				(byte) 0x90,
				(byte) 0x51,
				(byte) 0x00,
				(byte) 0x00);
		return cmd;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean macEnabled) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean macEnabled) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public Object returnResponse() {
		return response;
	}

	@Override
	public void handleResponse(ResponseStatus responseStatus) {
		ResponseValidator.validateResponse(responseStatus.getStatusWord());
		byte data[] = responseStatus.getData();
		if (DESFireEV3File.EV3FileSettings.controlFlag == 0) {
			// A null reply or one shorter than seven bytes leaves response null, yet execution is
			// still marked over. A 10-byte reply keeps bytes 0 to 6. With a nonzero control flag
			// neither step happens.
			if (data != null && data.length >= 7) {
				response = Arrays.copyOfRange(data, 0, 7);
			}
			setExecutionOver(true);
		}

	}

}

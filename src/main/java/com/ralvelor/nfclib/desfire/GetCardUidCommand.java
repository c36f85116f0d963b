/*
 * Sends a command with CLA 0x90 and INS 0x51 that needs authentication and runs fully encrypted in
 * both directions, keeping the first seven response bytes as its extra data.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

final class GetCardUidCommand extends MfpCommand {

	private final byte reserved1 = 0;
	private final byte reserved2 = 0;

	private byte[] responseData;

	GetCardUidCommand() {

	}

	@Override
	public final ApduCommand buildCommand() {
		return new ApduCommand((byte) -112, (byte) 81, (byte) 0x0, (byte) 0x0);
	}

	@Override
	public final boolean requiresAuthentication() {
		return true;
	}

	@Override
	public final MFPCard.CommunicationMode getCommunicationMode(boolean dataEncrypted) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean dataEncrypted) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public final Object getExtraData() {
		return this.responseData;
	}

	@Override
	public final void handleResponse(ResponseAPDU response) {
		ApduCommand2.checkResponse(response.getStatusWord());
		byte[] responseData = response.getData();
		// Shorter or missing data leaves responseData as it was (null on a fresh command), yet the
		// command is still marked completed.
		if (responseData != null && responseData.length >= 7) {
			this.responseData = Arrays.copyOfRange(responseData, 0, 7);
		}
		this.setCompleted(true);

	}

}

/*
 * Builds an authenticated configuration APDU (class 0x90, instruction 0x5C) whose data starts with
 * key number 0x02 and then the caller's payload. The request is sent encrypted and the response is
 * read as plain. handleResponse checks the status word and then marks the command completed. No
 * extra data is returned.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode;

/**
 * Configuration command; the payload is sent after the key number.
 */
final class MfpConfigCommand extends MfpCommand {
	private final byte[] payload;
	private final byte keyNumber = 0x02;

	private final byte zero     = 0x00;
	private final byte zeroPadding = 0x00;

	MfpConfigCommand(byte[] payload) {
		this.payload = payload;
	}

	@Override
	public final ApduCommand buildCommand() {
		ApduCommand command = new ApduCommand((byte) 0x90,
				(byte) 0x5C, (byte) 0x00, (byte) 0x0);
		command.setPrefixData(new byte[] { keyNumber});
		command.setData(payload);
		return command;
	}

	@Override
	public final boolean requiresAuthentication() {
		return true;
	}

	@Override
	public final CommunicationMode getCommunicationMode(boolean auth) {
		return CommunicationMode.Encrypted;
	}

	@Override
	public final CommunicationMode getResponseCommunicationMode(boolean auth) {
		return CommunicationMode.Plain;
	}

	@Override
	public final Object getExtraData() {
		return null;
	}

	@Override
	public final void handleResponse(ResponseAPDU response) {
		ApduCommand2.checkResponse(response.getStatusWord());
		setCompleted(true);
	}
}

/*
 * Sends key material with authentication and encryption. The command data is a fixed key number 6,
 * and the 19-byte payload is built once in the constructor. The response is sent plain and carries
 * no data.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

class KeyChangeCommand extends AbstractDesfireCommand {

	private final byte[] keyData;
	private final byte[] extraData;
	private final byte[] payload;

	KeyChangeCommand(byte[] keyData, byte[] extraData) {
		super();
		this.keyData = keyData;
		this.extraData = extraData;
		this.payload = buildPayload();
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduFormat) {
		byte keyNo = (byte) 6;
		SecureApduCommand cmd = new SecureApduCommand(
				(byte) 0x90, (byte) 0x5C,
				(byte) 0x00, (byte) 0x00);
		cmd.setData(new byte[] { keyNo });
		cmd.setResponse(this.payload);
		return cmd;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode( boolean isAuthenticationEV2) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode( boolean isAuthenticationEV2) {
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public void handleResponse(ResponseStatus status) {
		ResponseValidator.validateResponse(status.getStatusWord());
		this.setExecutionOver(true);

	}

	@Override
	public Object returnResponse() {
		// No response data
		return null;
	}

	/**
	 * Byte 0 holds the key length, with 0x80 added when extra data is present. The key starts at
	 * offset 1 and the extra data at offset 17. A 16-byte key with 2 extra bytes gives byte 0 =
	 * 0x90. A key over 18 bytes, or extra data that runs past the end, makes arraycopy throw; a
	 * null key throws too.
	 */
	private byte[] buildPayload() {
		byte[] response = new byte[19];

		Arrays.fill(response, (byte) 0x00);

		if (this.extraData != null) {
			response[0] = (byte) 0x80;
		}

		response[0] = (byte) (response[0] | (byte) this.keyData.length);

		System.arraycopy(this.keyData, 0, response, 1, this.keyData.length);

		if (this.extraData != null) {
			System.arraycopy(this.extraData, 0, response, 17,
					this.extraData.length);
		}

		return response;
	}
}

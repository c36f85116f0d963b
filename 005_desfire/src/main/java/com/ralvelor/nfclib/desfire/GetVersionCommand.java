/*
 * Sends a version request (command code 0x3C with one zero data byte) that needs no authentication
 * and accepts only a 56-byte reply. Either mode getter stores the caller's encryption flag in
 * encrypted, and handleResponse uses that flag to decide whether to strip padding. One of the
 * getters must therefore run before the reply is handled.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

class GetVersionCommand extends AbstractDesfireCommand {

	private byte[] responseData;
	/**
	 * Holds the last isEncrypted value given to either mode getter, and is false until one is
	 * called.
	 */
	private boolean encrypted;

	GetVersionCommand() {
		// Intentionally empty
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduFormat) {
		byte commandCode = (byte) 0x3C;
		byte pcb			=  (byte) 0x90;
		byte cid		= 0x0;
		SecureApduCommand command = new SecureApduCommand(pcb, commandCode, cid, (byte) 0x0);
		byte[] data = { 0x0 };
		command.setData(data);
		return command;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isEncrypted) {
		try {
			encrypted = isEncrypted;
			if (isEncrypted) {
				return MFPCard.CommunicationMode.Encrypted;
			}
			return MFPCard.CommunicationMode.Plain;
		} catch (UsageException e) {
			throw e;
		}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean isEncrypted) {
		try {
			encrypted = isEncrypted;
			if (isEncrypted) {
				return MFPCard.CommunicationMode.Encrypted;
			}
			return MFPCard.CommunicationMode.Plain;
		} catch (UsageException e) {
			throw e;
		}
	}

	@Override
	public Object returnResponse() {
		return responseData;
	}

	@Override
	public void handleResponse(ResponseStatus response) {
		try {
			ResponseValidator.validateResponse(response.getStatusWord());
			responseData = response.getData();
			// A nonzero shared controlFlag rejects the reply even after its status word has passed
			// validation.
			if (DESFireEV3File.EV3FileSettings.controlFlag != 0) {
				throw new UsageException(errorMessage);
			}
			// Padding is removed before the length check, so an encrypted reply is measured
			// without its padding.
			if (encrypted) {
				responseData = PaddingRemover.stripPadding(responseData);
			}
			// the response must be exactly 56 bytes long
			if (responseData.length != 56) {
				throw new UsageException(errorMessage);
			}
		} catch (UsageException e) {
			throw e;
		}
		setExecutionOver(true);
	}

	// <editor-fold defaultstate="collapsed" desc="Error Message">
	private static final String errorMessage;
	static {
		
		char[] currentString = ""
				.toCharArray();
		// Each character is XORed with one of five fixed keys chosen by its index modulo 5. The
		// interned result is the message of every UsageException this class throws.
		for (int index = 0, len = currentString.length; index < len; index += 1) {
			char currentChar = currentString[index];
			switch (index % 5) {
			case 0:
				currentChar ^= 103;
				break;
			case 1:
				currentChar ^= 64;
				break;
			case 2:
				currentChar ^= 47;
				break;
			case 3:
				currentChar ^= 70;
				break;
			default:
				currentChar ^= 21;
				break;
			}
			currentString[index] = currentChar;
		}
		errorMessage = (new String(currentString)).intern();
	}
	// </editor-fold>

}

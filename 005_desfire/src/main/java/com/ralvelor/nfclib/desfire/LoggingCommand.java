/*
 * Sends instruction 0xA7 with no data and no authentication, then logs the returned status word at
 * debug level. Both directions are MAC'd when EV2 authentication is active and plain otherwise.
 * The log tag and message prefix come from STRINGS, which are decoded once when the class loads.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class LoggingCommand extends AbstractDesfireCommand {

	/**
	 * Fetched from the shared holder each time an instance is created.
	 */
	private final ILogger logger = DesfireLoggerHolder.getInstance().getLogger();

	/**
	 * Entry 0 is the log tag and entry 1 is the message prefix used by handleResponse.
	 */
	private static final String[] STRINGS = { decode(""), decode("") };

	// Reverses the XOR obfuscation of the stored strings
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key repeats every five characters, chosen by index mod 5, so index 5 uses the
			// same key as index 0.
			switch (index % 5) {
				case 0:
					key = 17;
					break;
				case 1:
					key = 69;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 99;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduFormat) {
		SecureApduCommand cmd = new SecureApduCommand(
				(byte) 0x90, (byte) 0xA7,
				(byte) 0x00, (byte) 0x00);

		return cmd;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode( boolean isAuthenticationEV2) {
		return isAuthenticationEV2 ? MFPCard.CommunicationMode.MAC
				: MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode( boolean isAuthenticationEV2) {
		return isAuthenticationEV2 ? MFPCard.CommunicationMode.MAC
				: MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		// No response data
		return null;
	}

	@Override
	public void handleResponse(ResponseStatus status) {
		ResponseValidator.validateResponse(status.getStatusWord());
		// The logged bytes are the status word, not the response data.
		byte[] data = status.getStatusWord();
		this.logDebug(STRINGS[1] + Arrays.toString(data));
		this.setExecutionOver(true);
	}

	private void logDebug(String message) {
		logger.log(ILogger.LogLevel.DEBUG, STRINGS[0], message);
	}
	
}

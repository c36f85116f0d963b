/*
 * Builds the DESFire command with class 0x90 and instruction 0xEB, whose only data byte is the key
 * number, and keeps the card's reply. The three access bytes and the shared static
 * DESFireEV3File.EV3FileSettings.controlFlag decide whether authentication is needed, and both
 * communication-mode getters depend on that decision. That flag must therefore hold its intended
 * value before the command is queried. handleResponse validates the status word before it stores
 * the data and marks execution over.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Desfire command class sent for a key number. Whether authentication is
 * required follows the access rights given to the command.
 */
class AuthenticateEV2Command extends AbstractDesfireCommand {

	private final int keyNumber;
	private final MFPCard.CommunicationMode commMode;
	/**
	 * These three access bytes are read only by isAuthenticationRequired, and 0x0E in all three is
	 * the one combination that needs no authentication while the control flag is zero.
	 */
	private final byte readAccess;
	private final byte writeAccess;
	private final byte changeAccess;
	private final ILogger logger;
	private static final String[] STRINGS;

	// Log texts are kept encoded and decoded once when the class is loaded.
	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 40;
					break;
				case 3:
					key = 102;
					break;
				default:
					key = 69;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		STRINGS = decoded;
	}

	AuthenticateEV2Command(int key, MFPCard.CommunicationMode mode, byte readAccess,
			byte writeAccess, byte changeAccess) {
		keyNumber = key;
		commMode = mode;
		this.readAccess = readAccess;
		this.writeAccess = writeAccess;
		this.changeAccess = changeAccess;
		this.logger = DesfireLoggerHolder.getInstance().getLogger();
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduType) {
		SecureApduCommand apduCommand = new SecureApduCommand(
				(byte) 0x90, (byte) 0xEB,
				(byte) 0, (byte) 0);
		byte[] data = new byte[1];
		// The int key number is narrowed to its low 8 bits, so 0x10E would be sent as 0x0E.
		data[0] = (byte) keyNumber;
		apduCommand.setData(data);
		return apduCommand;
	}

	private byte[] response = null;

	@Override
	public void handleResponse(ResponseStatus responseStatus) {
		logDebug(STRINGS[0] + responseStatus);
		ResponseValidator.validateResponse(responseStatus.getStatusWord());
		// If validation throws, this line and the next are skipped, so response stays null and
		// execution is not marked over.
		response = responseStatus.getData();
		setExecutionOver(true);
	}

	private void logDebug(String msg) {
		logger.log(ILogger.LogLevel.DEBUG, STRINGS[1], msg);
	}

	@Override
	public boolean isAuthenticationRequired() {
		// With a nonzero control flag only bit 0 of writeAccess counts: 0x01 or 0x0F require
		// authentication, while 0x0E does not. With a zero flag the result is false only for 0x0E,
		// 0x0E, 0x0E.
		if (DESFireEV3File.EV3FileSettings.controlFlag != 0) {
			return (writeAccess & 0x01) != 0;
		} else if (writeAccess != 0x0E) {
			// any write access other than 0x0E needs authentication
			return true;
		} else if (readAccess != 0x0E || changeAccess != 0x0E)
			return true;
		else
			return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean macEnabled) {
		// A nonzero control flag short-circuits the check, so commMode is used without consulting
		// the access bytes. Otherwise Plain is chosen exactly when no authentication is needed.
		if (DESFireEV3File.EV3FileSettings.controlFlag != 0 || isAuthenticationRequired())
			return commMode;
		else
			return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean macEnabled) {
		if (DESFireEV3File.EV3FileSettings.controlFlag != 0 || isAuthenticationRequired())
			return commMode;
		else
			return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		return response;
	}
}

/*
 * Sends the data-less command 0x90 0x6F without authentication, using MAC mode in both directions
 * only when macEnabled is set, and keeps the reply only if it is 5 or 6 bytes long. handleResponse
 * validates the status word and logs a byte dump before it looks at the length. The shared EV3
 * control flag decides the outcome: when it is zero the length is checked and the data is stored,
 * and when it is nonzero the method always throws a length exception.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Internal class for getting the card version. This command does not require
 * authentication.
 */
class GetCardVersionCommand extends AbstractDesfireCommand {

	private byte[] response;
	private final ILogger logger = DesfireLoggerHolder.getInstance().getLogger();
	private static final String[] STRINGS;

	// Log and error texts are kept encoded and decoded once when the class is loaded.
	static {
		String[] encoded = { "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 75;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 120;
					break;
				case 3:
					key = 17;
					break;
				default:
					key = 62;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		STRINGS = decoded;
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduType) {
		SecureApduCommand cmd = new SecureApduCommand(
				(byte) 0x90,
				(byte) 0x6F,
				(byte) 0x00,
				(byte) 0x00);
		return cmd;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean macEnabled) {
		if (macEnabled)
			return MFPCard.CommunicationMode.MAC;
		else
			return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean macEnabled) {
		if (macEnabled)
			return MFPCard.CommunicationMode.MAC;
		else
			return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		return response;
	}

	@Override
	public void handleResponse(ResponseStatus responseStatus) {
		ResponseValidator.validateResponse(responseStatus.getStatusWord());
		byte data[] = responseStatus.getData();
		logDebug(STRINGS[2]+CustomModules.getUtility().dumpBytes(data));

		if (DESFireEV3File.EV3FileSettings.controlFlag == 0) {

			// the response must be 5 or 6 bytes long
			if (data == null || data.length != 5 && data.length != 6) {
				logDebug(STRINGS[1]);
				throw new InvalidResponseLengthException(
					STRINGS[0]);
			}
			response = data;

			setExecutionOver(true);
		} else {
			throw new InvalidResponseLengthException(STRINGS[0]);
		}

	}

	private void logDebug(String msg) {
		logger.log(ILogger.LogLevel.DEBUG, STRINGS[3], msg);
	}
}

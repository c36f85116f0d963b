/*
 * Builds the data-less commit command (0x90, 0xC7), which carries a single option byte of 1 when
 * it is constructed with the MAC flag, and checks the card's reply. The communication mode in both
 * directions follows only the macEnabled argument, and no authentication is requested.
 * handleResponse validates the status word and logs the data first. Only when the shared EV3
 * control flag is zero does it check the length, store the data and mark execution over, so with a
 * nonzero flag execution is never marked over here.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Class used for committing an ongoing transaction.
 */
class CommitTransactionCommand extends AbstractDesfireCommand {

	private final boolean withMacFlag;
	private byte[] response;
	private final ILogger logger = DesfireLoggerHolder.getInstance().getLogger();
	private static final String[] STRINGS;

	// Log and error texts are kept encoded and decoded once when the class is loaded.
	static {
		String[] encoded = { "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 67;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 90;
					break;
				default:
					key = 60;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		STRINGS = decoded;
	}

	/**
	 * constructor for the commit command
	 * 
	 * @param withMacFlag
	 */
	CommitTransactionCommand(boolean withMacFlag) {
		this.withMacFlag = withMacFlag;
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduType) {
		SecureApduCommand apduCommand = new SecureApduCommand(
				(byte) 0x90, (byte) 0xC7,
				(byte) 0x00, (byte) 0x00);

		// Without the flag the command has no data field at all, not a zero byte.
		if (withMacFlag) {
			byte[] data = new byte[1];
			data[0] = 1;
			apduCommand.setData(data);
		}

		return apduCommand;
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
		byte[] data = responseStatus.getData();
		logDebug(STRINGS[2]
				+ CustomModules.getUtility().dumpBytes(data));

		if (DESFireEV3File.EV3FileSettings.controlFlag == 0) {

			// a non-empty response must be 12 bytes long
			if ((data != null)
					&& (data.length != 12)) {
				throw new InvalidResponseLengthException(
						STRINGS[1]);
			}

			response = data;
			setExecutionOver(true);
		}

	}

	private void logDebug(String msg) {
		logger.log(ILogger.LogLevel.DEBUG, STRINGS[0], msg);
	}

}

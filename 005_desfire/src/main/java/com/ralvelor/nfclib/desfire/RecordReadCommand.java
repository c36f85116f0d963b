/*
 * Builds a record-read request (command code 0xAB) for one file and picks its communication mode
 * from the file's access bytes and the shared controlFlag. It keeps the reply with encryption
 * padding removed. Unlike the file read, the reply is not trimmed to the requested length. Each
 * reply is logged at debug level through the logger taken from DesfireLoggerHolder when the
 * command is built.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

class RecordReadCommand extends AbstractDesfireCommand {

	/**
	 * Stored as an int but sent as its low byte only, so 0x105 goes out as 0x05.
	 */
	private final int fileNo;
	private final int offset;
	private final int length;
	private final MFPCard.CommunicationMode commMode;
	private final byte readAccess;
	private final byte writeAccess;
	private final ILogger logger;

	private byte[] responseData = null;
	
	RecordReadCommand(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode, byte readAccess,
			byte writeAccess) {
		super();
		this.fileNo = fileNo;
		this.offset = offset;
		this.length = length;
		this.commMode = commMode;
		this.readAccess = readAccess;
		this.writeAccess = writeAccess;
		// The logger reference is fetched once, so this command keeps using it for its whole life.
		this.logger = DesfireLoggerHolder.getInstance().getLogger();
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduFormat) {
		byte commandCode = (byte) 0xAB;
		byte pcb		= (byte) 0x90;
		byte cid		= 0x0;
		SecureApduCommand command = new SecureApduCommand(pcb, commandCode, cid, (byte) 0x0);

		byte headerBytes[] = { (byte) fileNo };
		byte offsetBytes[] = CustomModules.getUtility().intToBytes(offset, 0x03);
		byte lengthBytes[] = CustomModules.getUtility().intToBytes(length, 0x03);
		// The payload is seven bytes: the file number, a three-byte offset and a three-byte
		// length.
		byte data[] = CustomModules.getUtility().append(new byte[][] { headerBytes, offsetBytes, lengthBytes });

		command.setData(data);
		return command;
	}

	@Override
	public void handleResponse(ResponseStatus response) {
		// The reply is logged before its status word is validated.
		logMessage(strings[1] + response);
		ResponseValidator.validateResponse(response.getStatusWord());
		responseData = response.getData();
		// Encrypted records arrive with their padding (0x80, then zeros): cut it off
		if (responseData != null && getResponseCommunicationMode(true) == MFPCard.CommunicationMode.Encrypted) {
			responseData = PaddingRemover.stripPadding(responseData);
		}
		setExecutionOver(true);
	}

	/**
	 * Example: readAccess 0x03 with writeAccess 0x0E needs no authentication while controlFlag is
	 * 0, but needs it once controlFlag is nonzero.
	 */
	@Override
	public boolean isAuthenticationRequired() {
		// 0x0E: access granted without authentication
		if (readAccess != 0x0E
				&& (DESFireEV3File.EV3FileSettings.controlFlag != 0 || writeAccess != 0x0E)) {
			return true;
		}
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isEncrypted) {
		if (DESFireEV3File.EV3FileSettings.controlFlag != 0 || this.isAuthenticationRequired()) {
			return this.commMode;
		}
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isEncrypted) {
		if (DESFireEV3File.EV3FileSettings.controlFlag != 0 || this.isAuthenticationRequired()) {
			return this.commMode;
		}
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		return responseData;
	}

	private void logMessage(String message) {
		// strings[0] serves as the log tag, and strings[1] is the prefix put before the reply
		// text.
		logger.log(ILogger.LogLevel.DEBUG, strings[0], message);
	}

	// <editor-fold defaultstate="collapsed" desc="Logging Code">
	private static final String[] strings;
	static {
		strings = new String[] { "", "" };
		// Both entries go through the same five-key XOR cycle, keyed by each character's index.
		for (int index = 0, len = strings.length; index < len; index += 1) {
			char[] currentString = strings[index].toCharArray();
			for (int jindex = 0, jlen = currentString.length; jindex < jlen; jindex += 1) {
				char currentChar = currentString[jindex];
				switch (jindex % 5) {
				case 0:
					currentChar ^= 32;
					break;
				case 1:
					currentChar ^= 45;
					break;
				case 2:
					currentChar ^= 3;
					break;
				case 3:
					currentChar ^= 127;
					break;
				default:
					currentChar ^= 69;
					break;
				}
				currentString[jindex] = currentChar;
			}
			strings[index] = (new String(currentString)).intern();
		}
	}
	// </editor-fold>

}

/*
 * Writes a whole byte array in a single 0x8B APDU, with no chunking, unlike ChunkedWriteCommand.
 * The header holds one command byte, a 3-byte offset and a 3-byte data length, followed by all the
 * data. One validated response ends execution, and the write returns no value. A keyType or
 * authFlag of 14 turns off authentication and forces plain mode.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

class WriteDataCommand extends AbstractDesfireCommand {

	private final int command;
	private final int offset;
	private final byte[] data;
	private final MFPCard.CommunicationMode commMode;
	private final byte keyType;
	private final byte authFlag;
	private final ILogger logger;
	WriteDataCommand(int command, int offset, byte[] data,
			MFPCard.CommunicationMode commMode, byte keyType, byte authFlag) {
		super();
		this.command = command;
		this.offset = offset;
		this.data = data;
		this.commMode = commMode;
		this.keyType = keyType;
		this.authFlag = authFlag;
		this.logger = DesfireLoggerHolder.getInstance().getLogger();
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat format) {
		final SecureApduCommand wrapAPDU = new SecureApduCommand((byte) 0x90,
				(byte) 0x8b, (byte) 0x0, (byte) 0x0);
		// The cast keeps only the low eight bits of command, so for example 0x105 is sent as 0x05.
		byte[] cmdBytes = new byte[] { (byte) command };
		final byte[] offsetBytes = CustomModules.getUtility()
				.intToBytes(offset, 3);
		// The length field always matches the data actually sent, because it is taken from
		// data.length.
		final byte[] sizeBytes = CustomModules.getUtility().intToBytes(
				data.length, 3);
		cmdBytes = CustomModules.getUtility().append(
				new byte[][] { cmdBytes, offsetBytes, sizeBytes });

		wrapAPDU.setCommandHeader(cmdBytes);
		// The data part of the APDU contains the data to be written
		wrapAPDU.setCommandData(data);

		return wrapAPDU;
	}

	@Override
	public void handleResponse(ResponseStatus response) {
		ResponseValidator.validateResponse(response.getStatusWord());
		// Set the Execution Over status to True

		setExecutionOver(true);
		

	}

	@Override
	public boolean isAuthenticationRequired() {
		// If either value equals 14, no authentication is needed.
		return (keyType != 14) && (authFlag != 14);
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(
			boolean isLegacyCard) {
		if (keyType == 14 || authFlag == 14) {
			return MFPCard.CommunicationMode.Plain;
		} else {
			return commMode;
		}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean isLegacyCard) {
		if (keyType == 14 || authFlag == 14) {
			return MFPCard.CommunicationMode.Plain;
		} else {
			return commMode;
		}
	}

	@Override
	public Object returnResponse() {
		return null;
	}

}

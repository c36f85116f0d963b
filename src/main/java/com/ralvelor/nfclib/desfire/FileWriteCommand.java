/*
 * Builds a file-write command and handles the card's reply. buildCommand puts the file number, a
 * 3-byte offset and a 3-byte data length into the prefix data, ahead of the payload.
 * handleResponse checks the status word and then marks the command completed. If either access
 * byte is 0x0E, no authentication is required and both directions use plain mode; otherwise the
 * mode given to the constructor applies.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

final class FileWriteCommand extends MfpCommand {

	private final int fileNumber;

	private final int offset;

	private final byte[] data;

	private final MFPCard.CommunicationMode communicationMode;

	private final byte readAccess;

	private final byte writeAccess;

	private final ILogger logger;

	FileWriteCommand(int fileNumber, int offset, byte[] data,
			MFPCard.CommunicationMode communicationMode, byte readAccess,
			byte writeAccess) {
		this.fileNumber = fileNumber;
		this.offset = offset;
		this.data = data;
		this.communicationMode = communicationMode;
		this.readAccess = readAccess;
		this.writeAccess = writeAccess;
		this.logger = DesfireLoggerHolder.getInstance().getLogger();
	}

	@Override
	public final ApduCommand buildCommand() {

		ApduCommand command = new ApduCommand((byte) 0x90,
				(byte) 0x8B, (byte) 0, (byte) 0);
		// The cast keeps only the low 8 bits, so a fileNumber of 0x105 is sent as 0x05.
		byte[] opPara1 = {(byte) fileNumber};
		byte[] opPara2 = CustomModules.getUtility().intToBytes(offset, 3);
		byte[] opPara3 = CustomModules.getUtility().intToBytes(data.length, 3);

		byte[] opParameters = CustomModules.getUtility().append(opPara1, opPara2,
				opPara3);
		command.setPrefixData(opParameters);

		command.setData(data);

		return command;
	}

	@Override
	public final Object getExtraData() {
		return null;
	}

	@Override
	public final void handleResponse(ResponseAPDU responseAPDU) {
		// setCompleted is reached only if checkResponse returns without throwing.
		ApduCommand2.checkResponse(responseAPDU.getStatusWord());
		setCompleted(true);
	}

	// access value 0x0E means free access, which runs in plain mode
	@Override
	public final boolean requiresAuthentication() {
		if ((readAccess == 0x0E)
				|| (writeAccess == 0x0E)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public final MFPCard.CommunicationMode getCommunicationMode(boolean value) {
		// The boolean argument is ignored, so the result depends only on the two access bytes.
		if ((readAccess == 0x0E)
				|| (writeAccess == 0x0E)) {
			return MFPCard.CommunicationMode.Plain;
		}
		return communicationMode;
	}

	@Override
	public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean value) {
		if ((readAccess == 0x0E)
				|| (writeAccess == 0x0E)) {
			return MFPCard.CommunicationMode.Plain;
		}
		return communicationMode;
	}
}

/*
 * Builds a read-records APDU (0x90, 0xAD) whose prefix is the file number, a 3-byte offset and a
 * 3-byte length, and cuts the returned data to the requested length. Each constructor validates
 * its arguments first, then records the communication mode and two access values. When either
 * access value is 0x0E, the command needs no authentication and both directions use plain mode;
 * otherwise the given mode applies.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode;
import com.ralvelor.nfclib.desfire.MFPDESFireFile.FileSettings;

import java.util.Arrays;

/**
 * Command to read records from a file.
 *
 */
final class ReadRecordsCommand extends MfpCommand {
	private final byte fileNo;
	private final int offset;
	private final int length;
	private byte[] response;
	private byte cmdA, cmdB, identifierA = 0x00, identifierB = 0x00;
	private CommunicationMode mode;

	/**
	 * @param fileNo
	 *            number of the file to read
	 * @param offset
	 *            offset in the file
	 * @param length
	 *            length of the data to be read
	 * @param fileSettings
	 *            file settings
	 */
	ReadRecordsCommand(byte fileNo, int offset, int length,
			FileSettings fileSettings) {
		SecureSessionData.validateFileOperation(fileNo, offset, length, fileSettings);
		this.fileNo = fileNo;
		this.offset = offset;
		this.length = length;
		this.mode = fileSettings.getCommunicationMode();
		this.cmdA = fileSettings.readAccess;
		this.cmdB = fileSettings.readWriteAccess;
	}

	ReadRecordsCommand(byte fileNo, int offset,
			int length, CommunicationMode communicationMode, byte readAccess,
			byte writeAccess, int fileSize) {
		SecureSessionData.validateFileAccess(communicationMode, fileNo, offset, length, fileSize);
		this.fileNo = fileNo;
		this.offset = offset;
		this.length = length;
		this.mode = communicationMode;
		this.cmdA = readAccess;
		this.cmdB = writeAccess;
	}

	@Override
	public final ApduCommand buildCommand() {
		ApduCommand command = new ApduCommand((byte) 0x90,
				(byte) 0xAD, (byte) 0x00, (byte) 0x00);
		// The prefix is 1 + 3 + 3 = 7 bytes: the file number, then intToBytes of offset and of
		// length, each three bytes wide.
		byte[] header = new byte[] { fileNo };
		header = CustomModules.getUtility().append(
				new byte[][] { header,
						CustomModules.getUtility().intToBytes(offset, 3), });
		header = CustomModules.getUtility().append(
				new byte[][] { header,
						CustomModules.getUtility().intToBytes(length, 3) });
		command.setPrefixData(header);
		return command;
	}

	@Override
	public final boolean requiresAuthentication() {
		return !(cmdA == 0x0E || cmdB == 0x0E);
	}

	@Override
	public final CommunicationMode getCommunicationMode(boolean authenticated) {
		// This is computed with the same test as requiresAuthentication, so a command that skips
		// authentication never uses the secure mode.
		boolean isSecure = !(cmdA == 0x0E || cmdB == 0x0E);
		return isSecure ? mode : CommunicationMode.Plain;
	}

	@Override
	public final CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		boolean isSecure = !(cmdA == 0x0E || cmdB == 0x0E);
		return isSecure ? mode : CommunicationMode.Plain;
	}

	@Override
	public final void handleResponse(ResponseAPDU response) {
		ApduCommand2.checkResponse(response.getStatusWord());
		this.response = response.getData();
		// Non-empty data is cut to exactly length bytes; if fewer came back, Arrays.copyOfRange
		// pads the tail with zeros. Null or empty data is stored as it is.
		if (this.response != null && this.response.length != 0)
			this.response = Arrays.copyOfRange(this.response, 0, length);
		setCompleted(true);
	}

	@Override
	public final Object getExtraData() {
		return response;
	}

}

/*
 * Builds a single write APDU with class 0x90 and instruction 0xBA. Its header packs the file
 * number and three 3-byte fields (offset, length and actual data length), and the data forms the
 * body. The access bytes decide whether authentication is needed, which in turn selects between
 * the given communication mode and plain. One validated response ends the command.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

class FileWriteCommand extends AbstractDesfireCommand {

	private final int fileNo;
	private final int offset;
	private final int length;
	private final byte[] data;
	private final MFPCard.CommunicationMode communicationMode;
	private final byte readAccess;
	private final byte writeAccess;
	private final ILogger logger;

	FileWriteCommand(final int fileNo, final int offset, final int length, final byte[] data,
							final MFPCard.CommunicationMode communicationMode, final byte readAccess, final byte writeAccess) {

		this.fileNo = fileNo;
		this.offset = offset;
		this.length = length;
		this.data = data;
		this.communicationMode = communicationMode;
		this.readAccess = readAccess;
		this.writeAccess = writeAccess;
		logger = DesfireLoggerHolder.getInstance().getLogger();
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat format) {
		SecureApduCommand command = new SecureApduCommand((byte) 0x90, (byte) 0xBA, (byte) 0x00, (byte) 0x00);
		byte[] commandData = new byte[] { (byte) fileNo };
		byte[] offsetBytes = CustomModules.getUtility().intToBytes(offset, 3);
		byte[] lengthBytes = CustomModules.getUtility().intToBytes(length, 3);
		// The data length comes from the array itself, so it can differ from the length argument;
		// the header totals 1 + 3 + 3 + 3 = 10 bytes.
		byte[] dataLengthBytes = CustomModules.getUtility().intToBytes(data.length, 3);
		commandData = CustomModules.getUtility().append(new byte[][] { commandData, offsetBytes, lengthBytes, dataLengthBytes });
		command.setCommandHeader(commandData);
		command.setData(data);
		return command;
	}

	@Override
	public void handleResponse(final ResponseStatus response) {
		ResponseValidator.validateResponse(response.getStatusWord());
		// A single exchange completes the write, unlike the chunked variant.
		setExecutionOver(true);
	}

	@Override
	public boolean isAuthenticationRequired() {
		// Authentication is skipped if either access byte is 0x0E; for example, read 0x0E with
		// write 0x01 returns false.
		return this.readAccess != 0x0E && this.writeAccess != 0x0E;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(final boolean cryptoProvider) {
		// The cryptoProvider argument is ignored here; the stored mode applies only when
		// authentication is required, otherwise the exchange is plain.
		if (isAuthenticationRequired()) {
			return this.communicationMode;
		}
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(final boolean cryptoProvider) {
		if (isAuthenticationRequired()) {
			return this.communicationMode;
		}
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		return null;
	}
}

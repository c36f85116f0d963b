/*
 * Builds the command with instruction 0xDC, sending the file number as data and the file size as
 * four bytes. Whether authentication is needed depends on the write and read-write access in the
 * file settings. That same answer selects the communication mode for both directions. No response
 * data is kept; handleResponse only validates the status and marks the command finished.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.cloud.CloudException;

class StdDataFileCommand extends AbstractDesfireCommand {

	private final byte fileNo;
	private final MFPDESFireFile.FileSettings fileSettings;
	private final int fileSize;

	StdDataFileCommand(byte fileNo, int fileSize, MFPDESFireFile.FileSettings fileSettings) {
		super();
		this.fileNo = fileNo;
		this.fileSize = fileSize;
		this.fileSettings = fileSettings;
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduFormat) {
		SecureApduCommand cmd = new SecureApduCommand(
				(byte) 0x90,
				(byte) 0xDC, (byte) 0x00, (byte) 0x00);

		cmd.setData(new byte[] { this.fileNo });
		// The size is encoded in four bytes by the shared utility's intToBytes.
		cmd.setResponse(CustomModules.getUtility().intToBytes(this.fileSize, 4));

		return cmd;
	}

	@Override
	public boolean isAuthenticationRequired() {
		try {
			byte writeAccess = fileSettings.getWriteAccess();
			// Access right 0x0E means free access
			if (writeAccess == 0x0E) {
				return false;
			}
			// When write access is not free, authentication is still skipped if read-write access
			// is 0x0E. For example, write 0x01 with read-write 0x0E returns false, while write
			// 0x01 with read-write 0x02 returns true.
			return fileSettings.getReadWriteAccess() != 0x0E;
		} catch (CloudException e) {
			throw e;
		}
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticationEV2) {
		try {
			boolean flag = isAuthenticationRequired();
			// When authentication is required the file's own mode is used, otherwise Plain. The
			// EV2 flag is ignored here and in the response method.
			return (flag) ? fileSettings.getCommunicationMode() : MFPCard.CommunicationMode.Plain;
			        
		} catch (CloudException e) {
			throw e;
		}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticationEV2) {
		try {
			boolean flag = isAuthenticationRequired();
			return (flag) ? fileSettings
							.getCommunicationMode() : MFPCard.CommunicationMode.Plain;

		} catch (CloudException e) {
			throw e;
		}
	}

	@Override
	public Object returnResponse() {
		// No response data
		return null;
	}

	@Override
	public void handleResponse(ResponseStatus status) {
		ResponseValidator.validateResponse(status.getStatusWord());
		this.setExecutionOver(true);
	}
}

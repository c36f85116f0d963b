/*
 * Builds the command with instruction 0x1C for a value file, sending the file number as data and
 * the value as four bytes. The value file settings decide whether authentication is needed: free
 * write or free read-write access means it is not. That decision picks either the file's mode or
 * Plain for both directions. handleResponse validates the status word and marks the command
 * finished, keeping no data.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.cloud.CloudException;

class ValueFileCommand extends AbstractDesfireCommand {

	private final byte fileNo;
	private final MFPDESFireFile.ValueFileSettings valueFileSettings;
	private final int value;

	ValueFileCommand(byte fileNo, int value,
			MFPDESFireFile.ValueFileSettings valueFileSettings) {
		super();
		this.fileNo = fileNo;
		this.value = value;
		this.valueFileSettings = valueFileSettings;
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduFormat) {
		SecureApduCommand cmd = new SecureApduCommand(
				(byte) 0x90,
				(byte) 0x1C, (byte) 0x00, (byte) 0x00);
		cmd.setData(new byte[] { this.fileNo });
		// The int value is encoded in four bytes through intToBytes.
		cmd.setResponse(CustomModules.getUtility().intToBytes(this.value, 4));

		return cmd;
	}

	@Override
	public boolean isAuthenticationRequired() {
		try {
			byte writeAccess = valueFileSettings.getWriteAccess();
			// Access right 0x0E means free access
			if (writeAccess == 0x0E) {
				return false;
			}
			// Free read-write access also waives authentication; for example, write 0x03 with
			// read-write 0x0E gives false.
			return valueFileSettings.getReadWriteAccess() != 0x0E;
		} catch (CloudException e) {
			throw e;
		}
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticationEV2) {
		try {
			boolean flag = isAuthenticationRequired();
			// Authenticated sends use the file's configured mode, otherwise Plain. The EV2 flag is
			// unused here and in getResponseCommunicationMode.
			return (flag) ? valueFileSettings.getCommunicationMode() : MFPCard.CommunicationMode.Plain;
			        
		} catch (CloudException e) {
			throw e;
		}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticationEV2) {
		try
			{	
			boolean flag = isAuthenticationRequired();
			return (flag) ? valueFileSettings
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

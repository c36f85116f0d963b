/*
 * Builds a read request for one file (command code 0xAD), decides from the file's access bytes and
 * the shared DESFireEV3File.EV3FileSettings.controlFlag whether authentication and the file's
 * communication mode apply, and keeps the card's reply. A caller takes the request from
 * generateAPDU, passes the reply to handleResponse, then reads the bytes through returnResponse.
 * The value controlFlag holds at each call changes both the mode and the trimming of the reply.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.cloud.CloudException;

import java.util.Arrays;

class FileReadCommand extends AbstractDesfireCommand {

	private final byte fileNo;
	private final int offset;
	private final int length;
	private final MFPCard.CommunicationMode commMode;
	private final byte readAccess;
	private final byte writeAccess;

	private byte[] responseData;

	/**
	 * Copies the mode and both access bytes from the file settings, after the arguments are
	 * validated.
	 */
	FileReadCommand(byte fileNo, int offset, int length, MFPDESFireFile.FileSettings fileSettings) {
		ParameterValidator.validate(fileNo, offset, length, fileSettings);
		this.fileNo = fileNo;
		this.offset = offset;
		this.length = length;
		this.commMode = fileSettings.getCommunicationMode();
		this.readAccess = fileSettings.readAccess;
		this.writeAccess = fileSettings.writeAccess;
	}

	FileReadCommand(byte fileNo, int offset, int length, MFPCard.CommunicationMode commMode, byte readAccess,
			byte writeAccess, int INS) {
		ParameterValidator.validate(commMode, fileNo, offset, length, INS);
		this.fileNo = fileNo;
		this.offset = offset;
		this.length = length;
		this.commMode = commMode;
		this.readAccess = readAccess;
		this.writeAccess = writeAccess;
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduFormat) {
		byte commandCode = (byte) 0xAD;
		byte pcb = (byte) 0x90;
		byte cid = 0x0;
		SecureApduCommand command = new SecureApduCommand(pcb, commandCode, cid, (byte) 0x0);

		byte headerBytes[] = { fileNo };

		// The payload is seven bytes: the file number, then the offset and the length at three
		// bytes each.
		byte data[] = CustomModules.getUtility()
				.append(new byte[][] { headerBytes, CustomModules.getUtility().intToBytes(offset, 0x03) });
		data = CustomModules.getUtility()
				.append(new byte[][] { data, CustomModules.getUtility().intToBytes(length, 0x03) });

		command.setData(data);
		return command;
	}

	/**
	 * Example: readAccess 0x01 with writeAccess 0x0E and controlFlag 0 gives false, while
	 * writeAccess 0x02 gives true. A readAccess of 0x0E gives false in every case.
	 */
	@Override
	public boolean isAuthenticationRequired() {
		try {
			// 0x0E: access granted without authentication
			if (readAccess != 0x0E
					&& (DESFireEV3File.EV3FileSettings.controlFlag != 0 || writeAccess != 0x0E)) {
				return true;
			}
			return false;
		} catch (CloudException e) {
			throw e;
		}
	}

	/**
	 * isEncrypted is ignored: the file's own mode is used only when controlFlag is nonzero or
	 * authentication is needed, otherwise the exchange is plain.
	 */
	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isEncrypted) {
		try {
			if (DESFireEV3File.EV3FileSettings.controlFlag != 0 || isAuthenticationRequired()) {
				return commMode;
			}
			return MFPCard.CommunicationMode.Plain;
		} catch (CloudException e) {
			throw e;
		}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean isEncrypted) {
		try {
			if (DESFireEV3File.EV3FileSettings.controlFlag != 0 || isAuthenticationRequired()) {
				return commMode;
			}
			return MFPCard.CommunicationMode.Plain;
		} catch (CloudException e) {
			throw e;
		}
	}

	@Override
	public Object returnResponse() {
		return responseData;
	}

	@Override
	public void handleResponse(ResponseStatus response) {
		try {
			ResponseValidator.validateResponse(response.getStatusWord());
			responseData = response.getData();
			if (responseData != null) {
				if (DESFireEV3File.EV3FileSettings.controlFlag == 0) {
					// With controlFlag 0 the reply is cut to the requested length: 20 bytes for
					// length 16 keeps the first 16. A length of 0 keeps the whole reply, and
					// copyOfRange zero-fills a reply shorter than length.
					if (responseData.length != 0 && length != 0) {
						responseData = Arrays.copyOfRange(responseData, 0, length);
					}
				}
			}
		} catch (CloudException e) {
			throw e;
		}
		// Reached only when no exception escaped above.
		setExecutionOver(true);
	}

}

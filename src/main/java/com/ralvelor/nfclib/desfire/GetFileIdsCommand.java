/*
 * Requests a list of file IDs with CLA 0x90 and INS 0x6F, without authentication. The request and
 * the response are MACed when dataEncrypted is true and plain otherwise. The raw response is
 * logged at DEBUG as a byte dump before its length is checked, and only a 5- or 6-byte response is
 * stored as extra data.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ILogger;

final class GetFileIdsCommand extends MfpCommand {

	private final byte reserved1 = 0;
	private final byte reserved2 = 0;
	private byte[] responseData;
	private ILogger logger;

	GetFileIdsCommand() {
		this.logger = DesfireLoggerHolder.getInstance().getLogger();
	}

	@Override
	public final ApduCommand buildCommand() {
		return new com.ralvelor.nfclib.desfire.ApduCommand((byte) -112, (byte) 0x6F, (byte) 0x0, (byte) 0x0);
	}

	@Override
	public final boolean requiresAuthentication() {
		return false;
	}

	@Override
	public final MFPCard.CommunicationMode getCommunicationMode(boolean dataEncrypted) {
		// dataEncrypted only selects MAC mode; no mode here encrypts the data.
		return dataEncrypted ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
	}

	@Override
	public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean dataEncrypted) {
		return dataEncrypted ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
	}

	@Override
	public final Object getExtraData() {
		return this.responseData;
	}

	@Override
	public final void handleResponse(ResponseAPDU response) {
		ApduCommand2.checkResponse(response.getStatusWord());
		byte[] responseData = response.getData();
		StringBuilder sb = new StringBuilder("File IDs Response ");
		sb.append(CustomModules.getUtility().dumpBytes(responseData));
		logger.log(ILogger.LogLevel.DEBUG, "MFPGetFileIDCommand", sb.toString());
		// Any other length, including null data, throws InvalidResponseLengthException and leaves
		// the command incomplete, whereas GetIsoFileIdsCommand completes even on short data.
		if (responseData != null && (responseData.length == 5 || responseData.length == 6)) {

			this.responseData = responseData;
			this.setCompleted(true);

		} else {

			logger.log(ILogger.LogLevel.DEBUG, "MFPGetFileIDCommand", "Length Of File IDs is not 5 or 6");
			throw new InvalidResponseLengthException("File ID length should be between 5 or 6");

		}

	}

}

/*
 * Builds a single read APDU from an offset and byte count, or from a file header when one is
 * given, and keeps the response data for getExtraData once the status word is checked. It works
 * only outside an authenticated session: both communication-mode queries throw when authenticated
 * and otherwise report plain.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Reads data from a file; only supported when not authenticated.
 */
final class ReadDataCommand extends MfpCommand {

	private int offset, bytesToRead;
	private byte[] readBuffer;
	private byte[] fileHeader;

	ReadDataCommand(byte[] fileHeader, int offset, int bytesToRead) {
		this.fileHeader = fileHeader;
		this.offset = offset;
		this.bytesToRead = bytesToRead;
	}

	@Override
	public final ApduCommand buildCommand() {
		byte headerP1;
		if (offset < 0)
			throw new UsageException(
					"Offset should be equal or greater than 0");
		if (bytesToRead <= 0)
			throw new UsageException("BytesToRead should be greater than 0");
		// Without a header, P1 is the offset's high byte with bit 7 cleared. For example, offset
		// 0x1234 gives P1 0x12, and the low byte 0x34 is passed next.
		if (fileHeader == null || fileHeader.length == 0) {
			headerP1 = (byte) (offset >> 8);
			headerP1 &= 0x7F;
		} else {
			// The header is reversed into the field, then its byte at index 1 is kept to the low
			// five bits and bit 7 is set. For example, 0x25 there gives 0x85. The header needs at
			// least two bytes.
			fileHeader = CustomModules.getUtility().reverseBytes(fileHeader);
			headerP1 = fileHeader[1];
			headerP1 = (byte) (headerP1 & 0x1F);
			headerP1 = (byte) (headerP1 | 0x80);

		}
		return new ApduCommand(headerP1, (byte) offset,
				(byte) bytesToRead);
	}

	@Override
	public final boolean requiresAuthentication() {
		return false;
	}

	@Override
	public final CommunicationMode getCommunicationMode(boolean authenticated) {
		if (authenticated) {
			throw new UsageException("Command not supported in authenticated mode !!");
		}
		return CommunicationMode.Plain;
	}

	@Override
	public final CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		if (authenticated) {
			throw new UsageException("Command not supported in authenticated mode !!");
		}
		return CommunicationMode.Plain;
	}

	@Override
	public final Object getExtraData() {
		return readBuffer;
	}

	@Override
	public final void handleResponse(ResponseAPDU response) {
		ApduCommand2.checkResponse(response.getStatusWord());
		setCompleted(true);
		readBuffer = response.getData();
	}

}

/*
 * Writes a byte array to a file in successive APDUs (0x90, 0x8D), each prefixed with the file
 * number, a 3-byte offset and a 3-byte chunk length. Each buildCommand call sends the next chunk,
 * advances the offset and keeps the rest in data. Chunks are 224 bytes inside an authenticated
 * session and 248 outside it. Only the call that sends the remainder sets finished, and
 * handleResponse passes that flag to setCompleted, so callers repeat build and handle until the
 * command completes.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

final class WriteDataCommand extends MfpCommand {

	private int fileNo;
	private int offset;
	private byte[] data;
	private byte cmdA, cmdB;
	private CommunicationMode mode;
	private final int maxFirstChunk = 224;
	private final int maxChunk = 248;
	private boolean finished;

	WriteDataCommand(int fileNo, int offset, byte[] data,
					 CommunicationMode mode, byte cmdA, byte cmdB) {
		this.fileNo = fileNo;
		this.offset = offset;
		this.data = data;
		this.mode = mode;
		this.cmdA = cmdA;
		this.cmdB = cmdB;
	}

	@Override
	public final ApduCommand buildCommand() {
		if (data == null) {
			throw new UsageException("data cannot not be null");
		}
		if (data.length == 0) {
			throw new UsageException("No data to be write, data length is zero");
		}
		// Bit 7 is dropped first, so 0x83 becomes file 3, while 0x20 to 0x7F are rejected.
		fileNo = fileNo & 0x7F;
		if (fileNo > 0x1F || fileNo < 0x00)
			throw new UsageException(
					"File number [fileNo] has to be between 0 and 31(both inclusive)");
		if (this.offset < 0) {
			throw new UsageException(
					"offset should be equal or greater than 0");
		}

		// The session state is read on every call, so the chunk size can differ between calls of
		// one write.
		boolean authenticated = AuthSessionManager.getInstance()
				.isAuthenticated();
		ApduCommand command;
		byte[] src;

		src = this.data;

		// data that does not fit is kept for the following calls
		if (authenticated) {
			if (src.length > maxFirstChunk) {
				// this.data is narrowed to the first chunk so that the prefix length and setData
				// both use 224 bytes; the remainder is stored back two steps later.
				this.data = Arrays.copyOfRange(src, 0, maxFirstChunk);

				command = new ApduCommand((byte) 0x90,
						(byte) (0x8D), (byte) (0x00), (byte) (0x00));
				command.setPrefixData(CustomModules.getUtility()
						.append(new byte[][] { { (byte) fileNo },
								CustomModules.getUtility().intToBytes(offset, 3),
								CustomModules.getUtility().intToBytes(data.length, 3) }));
				command.setData(data);

				this.offset += maxFirstChunk;
				this.data = Arrays.copyOfRange(src, maxFirstChunk, src.length);

				return command;
			}
		} else {
			if (src.length > maxChunk) {
				// The offset is captured before the field advances, so this chunk is addressed at
				// its start. For example, 500 bytes at offset 0 are sent as 248 at 0, then 248 at
				// 248, then the last 4 at 496.
				int offset = this.offset;
				this.data = Arrays.copyOfRange(src, 0, maxChunk);

				command = new ApduCommand((byte) 0x90,
						(byte) (0x8D), (byte) (0x00), (byte) (0x00));
				command.setPrefixData(CustomModules.getUtility()
						.append(new byte[][] { { (byte) fileNo },
								CustomModules.getUtility().intToBytes(offset, 3),
								CustomModules.getUtility().intToBytes(data.length, 3) }));
				command.setData(data);

				this.offset += maxChunk;
				this.data = Arrays.copyOfRange(src, maxChunk, src.length);
				return command;
			}
		}

		// The remaining data fits in one chunk, so it is sent whole at the current offset and the
		// write counts as finished.
		finished = true;
		command = new ApduCommand((byte) 0x90,
				(byte) (0x8D), (byte) (0x00), (byte) (0x00));
		command.setPrefixData(CustomModules.getUtility()
				.append(new byte[][] { { (byte) fileNo },
						CustomModules.getUtility().intToBytes(offset, 3),
						CustomModules.getUtility().intToBytes(data.length, 3) }));
		command.setData(data);

		return command;
	}

	@Override
	public final boolean requiresAuthentication() {
		return !(cmdA == 0x0E || cmdB == 0x0E);
	}

	@Override
	public final CommunicationMode getCommunicationMode(boolean authenticated) {
		return (cmdA == 0x0E || cmdB == 0x0E) ? CommunicationMode.Plain
				: mode;
	}

	@Override
	public final CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		return (cmdA == 0x0E || cmdB == 0x0E) ? CommunicationMode.Plain
				: mode;
	}

	@Override
	public final Object getExtraData() {
		return null;
	}

	@Override
	public final void handleResponse(ResponseAPDU response) {
		ApduCommand2.checkResponse(response.getStatusWord());
		setCompleted(finished);
	}
}

package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.keystore.hardware.SamAV2.CommunicationType;
import com.ralvelor.nfclib.utils.Utilities;

import java.util.Arrays;

/**
 * Collects the chained APDU response frames, keeping the last status bytes
 * and appending the data part of each frame.
 */
final class ResponseFrame {

	byte statusByte1 = 00;
	byte statusByte2 = 00;

	private CommunicationType communicationType = null;

	/**
	 * The data parts of this frame's responses, read by SamBase as the command's answer.
	 */
	byte[] buffer;

	private int expectedLength = -1;
	private boolean complete = true;
	private byte retryCount = 10;

	public ResponseFrame() {
	}

	public final void addFrame(byte[] frame) {
		if (frame == null)
			throw new NullPointerException("SAMResponse addFrame - frame == null");
		// Each frame overwrites the status bytes, so only the last frame's status word is kept.
		statusByte1 = frame[frame.length - 2];
		statusByte2 = frame[frame.length - 1];
		buffer = Utilities.append(buffer,
				Arrays.copyOfRange(frame, 0, frame.length - 2));
	}

}

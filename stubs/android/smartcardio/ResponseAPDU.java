package android.smartcardio;

import java.util.Arrays;

/**
 * Stands in for android.smartcardio.ResponseAPDU of the SAM reader's smart card API: the response
 * data followed by SW1 SW2.
 */
public final class ResponseAPDU {

	private final byte[] apdu;

	public ResponseAPDU(byte[] apdu) {
		this.apdu = Arrays.copyOf(apdu, apdu.length);
	}

	public byte[] getBytes() {
		return Arrays.copyOf(apdu, apdu.length);
	}
}

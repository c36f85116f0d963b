package android.smartcardio;

import java.util.Arrays;

/**
 * Stands in for android.smartcardio.CommandAPDU of the SAM reader's smart card API: a command
 * APDU as bytes.
 */
public final class CommandAPDU {

	private final byte[] apdu;

	public CommandAPDU(byte[] apdu) {
		this.apdu = Arrays.copyOf(apdu, apdu.length);
	}

	public byte[] getBytes() {
		return Arrays.copyOf(apdu, apdu.length);
	}
}

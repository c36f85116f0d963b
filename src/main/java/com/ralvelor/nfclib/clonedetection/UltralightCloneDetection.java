package com.ralvelor.nfclib.clonedetection;

import android.nfc.tech.NfcA;

/**
 * Ultralight clone detection class.
 */
public class UltralightCloneDetection {

	/**
	 * IC manufacturer code of Mikron JSC (ISO/IEC 7816-6).
	 */
	private static final byte MIKRON_MANUFACTURER_CODE = 0x34;

	/**
	 * Detects a tag made by Mikron: a 7-byte UID begins with the IC manufacturer code.
	 *
	 * @param nfcA NfcA technology of the tag
	 * @return true if the tag's UID names Mikron as manufacturer
	 */
	public static boolean detectMikron(NfcA nfcA) {
		byte[] uid = nfcA.getTag().getId();
		return uid.length == 7 && uid[0] == MIKRON_MANUFACTURER_CODE;
	}
}

package com.ralvelor.nfclib.keystore.common;

/**
 * Constants shared by the key stores and the hardware devices.
 */
public interface IKeyConstants {

	/**
	 * Type of a key entry. The length is the one a software key entry holds for the type.
	 */
	public enum KeyType {
		/** AES key of 16 bytes. */
		KEYSTORE_KEY_TYPE_AES128,
		/** AES key of 24 bytes. */
		KEYSTORE_KEY_TYPE_AES192,
		/** DES key, held as 16 bytes (the 8-byte key twice). */
		KEYSTORE_KEY_TYPE_DES,
		/** Two-key triple DES key of 16 bytes. */
		KEYSTORE_KEY_TYPE_2K3DES,
		/** Three-key triple DES key of 24 bytes. */
		KEYSTORE_KEY_TYPE_3K3DES,
		/** MIFARE Classic key of 6 bytes. */
		KEYSTORE_KEY_TYPE_MIFARE,
		/** No valid type; a key entry cannot be formatted with it. */
		KEYSTORE_KEY_TYPE_INVALID
	}
}

package com.ralvelor.nfclib.desfire;

/**
 * Keys a DESFire card carries as delivered: the PICC master key and new application keys are
 * zero bytes (two-key 3DES, which acts as single DES).
 */
final class DefaultKeys {

	/** Key used to authenticate on a card or application as delivered, as K1 K2 K1 for 3DES. */
	static final byte[] DEFAULT_AUTH_KEY = new byte[24];

	/** Key an application holds right after it is created, replaced by changeKey. */
	static final byte[] DEFAULT_OLD_KEY = new byte[16];

	private DefaultKeys() {
	}
}

package com.ralvelor.nfclib.utils;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Static byte array helpers of the card classes, served by the library's {@link CustomModules#getUtility()}.
 */
public final class Utilities {

	private Utilities() {
	}

	/**
	 * Hex dump of the bytes, separated by spaces.
	 *
	 * @param bytes data to dump
	 * @return the hex string
	 */
	public static String dumpBytes(byte[] bytes) {
		return CustomModules.getUtility().dumpBytes(bytes);
	}

	/**
	 * Joins the arrays in the given order.
	 *
	 * @param a arrays to join
	 * @return the joined bytes
	 */
	public static byte[] append(byte[]... a) {
		return CustomModules.getUtility().append(a);
	}

	/**
	 * Puts one byte in front of the array.
	 *
	 * @param a the byte in front
	 * @param b the bytes
	 * @return the joined bytes
	 */
	public static byte[] append(byte a, byte[] b) {
		return CustomModules.getUtility().append(a, b);
	}

	/**
	 * Joins two arrays.
	 *
	 * @param a the first bytes
	 * @param b the bytes that follow
	 * @return the joined bytes
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		return CustomModules.getUtility().concat(a, b);
	}

	/**
	 * The value as noofBytes bytes.
	 *
	 * @param data the value
	 * @param noofBytes the number of bytes
	 * @return the bytes of the value
	 */
	public static byte[] intToBytes(int data, int noofBytes) {
		return CustomModules.getUtility().intToBytes(data, noofBytes);
	}

	/**
	 * Moves the first byte to the end.
	 *
	 * @param bytes the bytes
	 * @return the rotated bytes
	 */
	public static byte[] rotateOneByteLeft(byte[] bytes) {
		return CustomModules.getUtility().rotateOneByteLeft(bytes);
	}

	/**
	 * AES in CBC mode without padding.
	 *
	 * @param data whole blocks to encrypt or decrypt
	 * @param cryptMode {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}
	 * @param iv the initial vector
	 * @param key the key bytes
	 * @return the encrypted or decrypted bytes
	 * @throws GeneralSecurityException on a crypto failure
	 */
	public static byte[] aes(byte[] data, int cryptMode, byte[] iv, byte[] key) throws GeneralSecurityException {
		ICryptoGram cbc = new Crypto(CustomModules.getUtility()).getAESCrypto(ICrypto.CryptAlgoMode.CBC);
		if (cryptMode == Cipher.ENCRYPT_MODE) {
			return cbc.encrypt(cbc.getKeyInfo(key), iv, data);
		}
		return cbc.decrypt(cbc.getKeyInfo(key), iv, data);
	}
}

package com.ralvelor.nfclib.utils;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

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
	 * Hex string of the bytes, without separators.
	 *
	 * @param bytes data to convert
	 * @return the hex string
	 */
	public static String byteToHexString(byte[] bytes) {
		return CustomModules.getUtility().byteToHexString(bytes);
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
	 * Appends one byte; a null array counts as empty.
	 *
	 * @param a the bytes
	 * @param b the byte to append
	 * @return the joined bytes
	 */
	public static byte[] append(byte[] a, byte b) {
		return CustomModules.getUtility().append(a, b);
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
	 * Copies length bytes from offset.
	 *
	 * @param data the bytes
	 * @param offset first byte to copy
	 * @param length number of bytes
	 * @return the copied bytes
	 */
	public static byte[] truncate(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * Random bytes from a SecureRandom.
	 *
	 * @param length number of bytes
	 * @return the random bytes
	 */
	public static byte[] generateRandom(int length) {
		byte[] random = new byte[length];
		new SecureRandom().nextBytes(random);
		return random;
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
	 * Moves the first two bytes to the end.
	 *
	 * @param bytes the bytes
	 * @return the rotated bytes
	 */
	public static byte[] rotateTwoByteLeft(byte[] bytes) {
		return rotateOneByteLeft(rotateOneByteLeft(bytes));
	}

	/**
	 * Appends the given number of zero bytes.
	 *
	 * @param data the bytes
	 * @param count number of zero bytes
	 * @return the padded bytes
	 */
	public static byte[] addZeroPadding(byte[] data, int count) {
		return Arrays.copyOf(data, data.length + count);
	}

	/**
	 * The bytes at odd positions (1, 3, 5 ...): a 16-byte CMAC gives the 8-byte MAC.
	 *
	 * @param data the bytes
	 * @return the odd bytes
	 */
	public static byte[] getOddBytes(byte[] data) {
		return CustomModules.getUtility().getOddByte(data);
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

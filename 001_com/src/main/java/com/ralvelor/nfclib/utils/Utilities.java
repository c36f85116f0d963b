package com.ralvelor.nfclib.utils;

import com.ralvelor.nfclib.CustomModules;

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
}

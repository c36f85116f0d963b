package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.sysinterfaces.IUtility;

/**
 * The utility of the system interfaces: the default utilities and the two padding helpers that
 * only this interface has.
 */
public class Utilities extends com.ralvelor.nfclib.defaultimpl.Utilities implements IUtility {

	/**
	 * Pads with zero bytes up to a whole number of blocks of padBlockLength bytes; data that
	 * already fills whole blocks comes back as is.
	 */
	@Override
	public byte[] addPadding(byte[] input, int padBlockLength) {
		int rest = input.length % padBlockLength;
		if (rest == 0) {
			return input;
		}
		return addZeroPadding(input, padBlockLength - rest);
	}

	/**
	 * Appends the given number of zero bytes, for example 13 bytes and 3 give one 16-byte block.
	 */
	@Override
	public byte[] addZeroPadding(byte[] data, int blockLength) {
		return append(data, new byte[blockLength]);
	}
}

package com.ralvelor.nfclib;

/**
 * Total memory sizes of the cards.
 */
public enum TotalMemSize {
	TwoFiftySix, FiveTwelveByte, TwoK, FourK, EightK, Unknown;

	/**
	 * @return the size in bytes, -1 when unknown
	 */
	public int getMemorySizeInBytes() {
		switch (this) {
		case TwoFiftySix:
			return 256;
		case FiveTwelveByte:
			return 512;
		case TwoK:
			return 2048;
		case FourK:
			return 4096;
		case EightK:
			return 8192;
		default:
			return -1;
		}
	}
}

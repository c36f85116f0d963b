package com.ralvelor.nfclib;

/**
 * Total memory sizes of the cards.
 */
public enum TotalMemSize {
	TwoFiftySix, FiveTwelveByte, TwoK, FourK, EightK, Unknown
}

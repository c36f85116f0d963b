package com.selvarel.util;

/**
 * The four S-boxes of 256 entries each that CharBlockCipher's round function reads. Their values
 * are not in the project: the boxes stay empty (all zero), so a block is mixed with the subkeys
 * only.
 */
final class CipherTables
{
	static final CipherTables instance = new CipherTables();

	final int[][] sBoxes = new int[4][256];
}

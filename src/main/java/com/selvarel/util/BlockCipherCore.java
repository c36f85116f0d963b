package com.selvarel.util;

/**
 * Feistel block cipher operating on two 32-bit halves. Each round mixes the
 * left half with its subkey, runs it through the four S-boxes and combines the
 * result with the right half. For decryption the subkey order is reversed for
 * the duration of the call. The last two subkeys whiten the output halves.
 */
final public class BlockCipherCore 
{
	
	public static void crypt(int xl, int xr, boolean encrypt, int rounds, int[] subkeys, int[][] sBoxes, int[] result) 
	{
		if (!encrypt)
			reverseKey(subkeys);

		for (int round = 0; round < rounds; round++) 
		{
			int temp = xl ^ subkeys[round];
			xl = xr ^ (((sBoxes[0][(xl ^ subkeys[round]) >>> 24]
					+ sBoxes[1][((xl ^ subkeys[round]) >>> 16) & 0xFF]
					^ sBoxes[2][((xl ^ subkeys[round]) >>> 8) & 0xFF])
					+ sBoxes[3][(xl ^ subkeys[round]) & 0xFF]));
			xr = temp;
		}

		xl ^= subkeys[subkeys.length - 2];
		xr ^= subkeys[subkeys.length - 1];

		if (!encrypt)
			reverseKey(subkeys);

		result[0] = xr;
		result[1] = xl;
	}

	private static void reverseKey(int[] subKey) 
	{
		for (int i = 0; i < subKey.length / 2; i++) 
		{
			int swap = subKey[i];
			subKey[i] = subKey[subKey.length - i - 1];
			subKey[subKey.length - i - 1] = swap;
		}
	}
}

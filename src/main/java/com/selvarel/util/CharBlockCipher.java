package com.selvarel.util;

/**
 * Runs 16 Feistel rounds on a block given as four 16-bit characters, using 18
 * subkeys and the shared S-boxes. The processed block is written back into
 * the character array and also returned as two 32-bit halves. For decryption
 * the subkey order is reversed for the duration of the call.
 */

public final class CharBlockCipher 
{
	public static int[] processBlock(char[] data, int[] subKey,
			boolean encrypt) 
	{
		int xl = (data[0] << 16) + (data[1]);
		int xr = (data[2] << 16) + (data[3]);

		if (!encrypt) 
		{
			reverseKey(subKey);
		}
		
		for (int round = 0; round < 16; round++) {
			int temp = xl ^ subKey[round];
			xl = xr ^ roundFunction(temp);
			xr = temp;
		}

		xl ^= subKey[16];
		xr ^= subKey[17];

		int[] result = { xr, xl };

		data[0] = (char) (result[0] >>> 16);
		data[1] = (char) (result[0]);
		data[2] = (char) (result[1] >>> 16);
		data[3] = (char) (result[1]);

		if (!encrypt) {
			reverseKey(subKey);
		}

		return result;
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

	private static int roundFunction(int num) 
	{
		return (CipherTables.instance.sBoxes[0][num >>> 24]
				+ CipherTables.instance.sBoxes[1][(num >>> 16) & 0xFF]
				^ CipherTables.instance.sBoxes[2][(num >>> 8) & 0xFF])
				+ CipherTables.instance.sBoxes[3][num & 0xFF];
	}
	
}

package com.selvarel.util;

/**
 * Reorders the key characters by the bits of the given mask: characters whose
 * bit is set fill the first four slots, the others are placed after them.
 */

final public class CharPermutation
{

	public static char[] permute(long permutedKey, char[] key) 
	{
		char[] block = new char[key.length];

		int lowIndex = 0;
		int highIndex = 4;

		for (int i = 0; i < key.length; i++) 
		{
			if (((permutedKey >>> i) & 1) == 1 && lowIndex < 4
					|| highIndex >= block.length) 
			{
				block[lowIndex] = key[i];
				lowIndex++;
			} 
			else 
			{
				block[highIndex] = key[i];
				highIndex++;
			}
		}

		return block;
	}
}

/*
 * Declares one block cipher: padding input to a block size, encrypting and decrypting with a key
 * and an extra array, and computing CMACs, optionally continuing from a given state.
 */
package com.ralvelor.nfclib.sysinterfaces;

public interface ICryptoGram
{
	enum PaddingMethod
	{
		METHOD1, METHOD2
	};

	byte[] addPadding(byte[] src, PaddingMethod method,int paddingblocksize);

	byte[] encrypt(byte data[], byte key[], byte arr[]);

	byte[] decrypt(byte data[], byte key[], byte arr[]);

	byte[] getNISTCMAC(byte[] key, byte txtbuffer[]);

	byte[] getNISTCMAC(byte[] key, byte txtbuffer[], byte state[]);

	byte[] getCMAC(byte[] key, byte txtbuffer[]);

	byte[] getCMAC(byte[] key, byte txtbuffer[], byte state[]);

	int getBlockSize();
}

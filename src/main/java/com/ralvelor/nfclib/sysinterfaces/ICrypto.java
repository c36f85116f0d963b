/*
 * Declares the cryptographic services the library uses: random bytes, factories returning
 * ICryptoGram for AES and Triple DES in ECB or CBC mode, CRC-16 and CRC-32 computation and
 * checking, and ECDSA signature verification.
 */
package com.ralvelor.nfclib.sysinterfaces;

import java.security.NoSuchAlgorithmException;

public interface ICrypto
{
	/**
	 * These give the byte widths of the checksums, 2 for 16 bits and 4 for 32 bits, since crc16
	 * and crc32 return them widened to int.
	 */
	public final static int CRC16BYTECOUNT = 2;
	public final static int CRC32BYTECOUNT = 4;
	/**
	 * Random Generation Methods
	 */
	public byte[] generateRandom(int size);

	static enum CryptPaddingPreference
	{
		NO_PADDING, ZERO_PADDING
	}

	public static enum CryptAlgoMode
	{
		ECB(), CBC();
	}

	ICryptoGram getAESCrypto(CryptAlgoMode algoMode);

	ICryptoGram getTrippleDESCrypto(CryptAlgoMode algoMode);

	ICryptoGram getTwoKeyTrippleDESCrypto(CryptAlgoMode algoMode);

	ICryptoGram getThreeKeyTrippleDESCrypto(CryptAlgoMode algoMode);

	public int crc16(byte[] inputBuffer);

	public boolean checkCRC16(byte[] inputBuffer);

	public int crc32(byte[] inputBuffer);

	public boolean checkCRC32(byte[] inputBuffer);
	
	boolean checkEcdaSignature(String chipCurve, byte[] originalityKey, byte[] originalitySignature) throws NoSuchAlgorithmException ;

}

/*
 * Implements ICrypto with constant results: each cipher factory and generateRandom return null,
 * both CRC calculations return 0, and every check returns false, whatever the arguments, including
 * null or empty arrays.
 */
package com.ralvelor.nfclib.utils;

import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;

import java.security.NoSuchAlgorithmException;

public class Crypto implements ICrypto 
{

	@Override
	public ICryptoGram getAESCrypto(CryptAlgoMode cryptAlgoMode) {
		return null;
	}

	@Override
	public ICryptoGram getTrippleDESCrypto(CryptAlgoMode cryptAlgoMode) {
		return null;
	}

	@Override
	public ICryptoGram getTwoKeyTrippleDESCrypto(CryptAlgoMode cryptAlgoMode) {
		return null;
	}

	@Override
	public ICryptoGram getThreeKeyTrippleDESCrypto(CryptAlgoMode cryptAlgoMode) {
		return null;
	}

	@Override
	public int crc16(byte[] data) {
		return 0;
	}

	@Override
	public boolean checkCRC16(byte[] data) {
		return false;
	}

	@Override
	public int crc32(byte[] data) {
		return 0;
	}

	@Override
	public byte[] generateRandom(int numberOfBytes) 
	{
		return null;
	}

	@Override
	public boolean checkCRC32(byte[] data) {
		return false;
	}

	/**
	 * The throws clause is only part of the signature; this body cannot raise
	 * NoSuchAlgorithmException, so a caller's handler for it never runs here.
	 */
	@Override
	public boolean checkEcdaSignature(String strTAG, byte[] strPublicKey, byte[] strSignedUid) throws NoSuchAlgorithmException
	{
		return false;
	}
	

}

/*
 * Holds a key, cipher mode, padding preference and IV as public mutable fields.
 */
package com.ralvelor.nfclib.sysinterfaces;

public final class CryptoGramDetails 
{
	public byte[] mKey;
	public ICrypto.CryptAlgoMode algorithmModes;
	public ICrypto.CryptPaddingPreference paddingPreference;
	public byte[] mIv;

	/**
	 * The private constructor means only this class can create instances.
	 */
	private CryptoGramDetails()
	{
	}
}

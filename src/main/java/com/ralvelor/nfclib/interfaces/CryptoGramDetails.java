/*
 * Carries an IV, key, cipher mode and padding preference as public fields.
 */
package com.ralvelor.nfclib.interfaces;

public final class CryptoGramDetails {
	
	public byte[] mIv;
    public byte[] mKey;
    public ICrypto.CryptAlgoMode algorithmModes;
    public ICrypto.CryptPaddingPreference paddingPreference;

    private CryptoGramDetails() {}

}

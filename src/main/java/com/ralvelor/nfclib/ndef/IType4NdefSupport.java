package com.ralvelor.nfclib.ndef;

/**
 * NFC Forum Type 4 tag formatting.
 */
public interface IType4NdefSupport {

	boolean isT4T();

	void formatT4T(int ndefFileSize);
}

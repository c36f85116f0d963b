package com.ralvelor.nfclib.ndef;

/**
 * NFC Forum Type 5 tag formatting.
 */
public interface IType5NdefSupport {

	boolean isT5T();

	void formatT5T();
}

package com.ralvelor.nfclib.ndef;

/**
 * Reading and writing the NDEF message of a formatted tag.
 */
public interface INdefOperations {

	void writeNDEF(INdefMessage message);

	INdefMessage readNDEF();
}

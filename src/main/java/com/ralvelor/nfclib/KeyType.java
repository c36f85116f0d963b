package com.ralvelor.nfclib;

/**
 * Types of the symmetric keys that the cards and the key generator take.
 */
public enum KeyType {
	THREEDES, TWO_KEY_THREEDES, THREE_KEY_THREEDES, AES128, UNKNOWN
}

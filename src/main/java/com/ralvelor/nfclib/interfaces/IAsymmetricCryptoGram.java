package com.ralvelor.nfclib.interfaces;

/**
 * Verifies an ECDSA signature over data against a public key given as hex "04" + X + Y.
 */
public interface IAsymmetricCryptoGram
{
	boolean verifySignature(String publicKey, byte[] signature, byte[] data);
}

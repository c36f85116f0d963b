/*
 * Verifies an ECDSA signature over raw data against a public key given as a hex string, on a curve
 * built from hard-coded field, coefficient, generator and order constants. verifySignature
 * assembles the curve parameters, getEcPubKey turns the hex point into a key spec, and
 * verifyEcdsaSignature re-encodes the fixed-width r and s halves as DER and checks them with the
 * platform Signature API. Signature, key-spec and key exceptions end in false, while a missing
 * algorithm reaches the caller as the library SecurityException.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class ECDSASecp224Cryptogram implements IAsymmetricCryptoGram {

	@Override
	public boolean verifySignature(String publicKey, byte[] signature, byte[] data) {
		
	        // Only the public point changes between calls; the prime, a, b, generator and order
	        // below are fixed hex constants.
	        BigInteger Prime1 = new BigInteger("ffffffffffffffffffffffffffffffff000000000000000000000001", 16);
	        java.security.spec.ECFieldFp f = new java.security.spec.ECFieldFp(Prime1);
	        BigInteger a = new BigInteger("fffffffffffffffffffffffffffffffefffffffffffffffffffffffe", 16);
	        BigInteger b = new BigInteger("B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4", 16);
	        java.security.spec.ECParameterSpec spec;
	        // spec is built only when Prime1 is strictly greater than a, since compareTo returns 1
	        // only in that case.
	        if(Prime1.compareTo(a) != 1) spec = null;
	        else{
	       	         EllipticCurve curve = new EllipticCurve( f, a, b);
	       	         BigInteger x = new BigInteger("B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21", 16);
	       	         BigInteger y = new BigInteger("BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34", 16);
	       	         java.security.spec.ECPoint G = new java.security.spec.ECPoint(x, y);
	       	         BigInteger order = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D", 16);
	       	         // cofactor
	       	         int cofactor = 1;
	       	         // The curve is assembled from the fixed field prime, coefficients, generator
	       	         // and order, with cofactor 1.
	       	         spec = new java.security.spec.ECParameterSpec(curve, G, order, cofactor);
	        }
		
		// getEcPubKey returns null when the key string has the wrong length or prefix.
		ECPublicKeySpec pubSpec = getEcPubKey(publicKey, spec);
		try {
			return verifyEcdsaSignature(pubSpec, signature, data);
		} catch (NoSuchAlgorithmException e) {
			
			// A missing key factory or signature algorithm surfaces as the library
			// SecurityException, keeping only the message.
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}		
	}
	
	/**
	 * Parses an uncompressed point written as hex and pairs it with the given curve parameters
	 * unchanged; characters that are not hex make new BigInteger throw NumberFormatException,
	 * which is not caught here.
	 */
	public static ECPublicKeySpec getEcPubKey(String pubKey, ECParameterSpec params) {
		ECPublicKeySpec pubSpec;

		// 114 = "04" + 56 hex X + 56 hex Y, so each coordinate is 28 bytes. Any other shape
		// returns null.
		if ((pubKey == null) || (pubKey.length() != 114) || (!pubKey.startsWith("04")))
			return null;

		// X is taken from characters 2 to 57 and Y from 58 to 113, after the two-character prefix.
		String x = pubKey.substring(2, 58);
		String y = pubKey.substring(58, 114);

		BigInteger xBI = new BigInteger(x, 16);
		BigInteger yBI = new BigInteger(y, 16);
		java.security.spec.ECPoint w = new java.security.spec.ECPoint(xBI, yBI);
		pubSpec = new ECPublicKeySpec(w, params);

		return pubSpec;
	}
	
	/**
	 * The key factory is looked up as "EC" first, then as "ECDSA"; if the second lookup also
	 * fails, its NoSuchAlgorithmException propagates to verifySignature.
	 */
	private static boolean verifyEcdsaSignature(ECPublicKeySpec spec, byte[] signature, byte[] data) throws NoSuchAlgorithmException {
		boolean ret = false;
		KeyFactory kf = null;
		try {
			kf = KeyFactory.getInstance("EC");
		} catch (NoSuchAlgorithmException e1) {
			kf = KeyFactory.getInstance("ECDSA");
		}

		if (kf != null) {
			try {
				PublicKey mPublicKey = kf.generatePublic(spec);	
				Signature dsaSig;
		
				// The data is not hashed here.
				dsaSig = Signature.getInstance("NONEwithECDSA");

				dsaSig.initVerify(mPublicKey);
				dsaSig.update(data);

                byte[] derEncoded;
                // split
                byte[] r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 28)).toByteArray();
                byte[] s = new BigInteger(1, Arrays.copyOfRange(signature, 28, 56)).toByteArray();

                // toByteArray gives the shortest signed form, with a leading zero only when the
                // high bit is set.
                int rLen = r.length;
                int sLen = s.length;

                // The output is a DER SEQUENCE of two INTEGERs: two header bytes for the sequence
                // and two for each integer. For example, an r with its top bit set gives 29 bytes
                // and an s without it gives 28, so the array is 63 bytes and the sequence length
                // is 61.
                derEncoded = new byte[6 + rLen + sLen];

                int index = 0;

                derEncoded[index++] = 0x30;
                // The single-byte short-form length is enough because the content is at most 4 +
                // 29 + 29 = 62 bytes, below 128.
                derEncoded[index++] = (byte) (4 + rLen + sLen) ;

                derEncoded[index++] = 0x02;
                derEncoded[index ++] = (byte) rLen;
                System.arraycopy(r, 0,  derEncoded, index, r.length);
                index += rLen;

                derEncoded[index++] = 0x02;
                derEncoded[index++] = (byte) sLen;
                System.arraycopy(s, 0,  derEncoded, index, s.length);

				// A signature that does not match gives false here instead of throwing.
				ret = dsaSig.verify(derEncoded);				
			} catch (SignatureException | InvalidKeySpecException
					| InvalidKeyException e) {
				// A malformed signature or an unusable key spec ends in false instead of an
				// exception.
				ret = false;
			}
		}

		return ret;
	}

}

/*
 * Verifies ECDSA signatures on a curve with 16-byte coordinates. verifySignature builds the curve,
 * parses the hex public key into a key spec, and calls checkEcdsaSignature. That method
 * DER-encodes the 32-byte raw signature and runs JCA verification. Constants, the key prefix and
 * algorithm names come from the strings table, which the static initializer fills at class load.
 * Here, verification errors are thrown as SecurityException rather than returned as false.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class ECDSASecp128Cryptogram implements IAsymmetricCryptoGram {

	@Override
	public boolean verifySignature(String sPublicKey, byte[] signature,
			byte[] sMessage) {
		ECPublicKeySpec pubKeySpec = getEcPubKey(sPublicKey, buildCurveSpec());
		try {
			if(checkEcdsaSignature(pubKeySpec, signature, sMessage, false)) {
				return true;
			} else {
				return false;
			}
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	/**
	 * Each constant is parsed as hex from a fixed table index, and the cofactor is fixed at 1.
	 */
	private static ECParameterSpec buildCurveSpec() {
		BigInteger p = new BigInteger(strings[5], 16); // p
		ECFieldFp fp = new ECFieldFp(p);
		BigInteger a = new BigInteger(strings[3], 16); // a
		BigInteger b = new BigInteger(strings[0], 16); // b
		EllipticCurve curve = new EllipticCurve(fp, a, b);
		BigInteger x = new BigInteger(strings[1], 16); // G - x
		BigInteger y = new BigInteger(strings[4], 16); // G - y
		ECPoint g = new ECPoint(x, y);
		BigInteger n = new BigInteger(strings[2], 16); // n
		return new ECParameterSpec(curve, g, n, 1);
	}
	
	/**
	 * Expects exactly 66 characters: a 2-character prefix, then 32 hex digits for x and 32 for y
	 * (16 bytes each). Any other input yields null.
	 */
	public static ECPublicKeySpec getEcPubKey(String publicKey, ECParameterSpec curveSpec) {
		//Q
		// only a prefixed key of the expected length is accepted
		if (publicKey == null || publicKey.length() != 66
				|| !publicKey.startsWith(strings[6])) {
			return null;
		}
		publicKey = publicKey.substring(2);
		// use 2 sub-strings for x and y
		String qx = publicKey.substring(0, 32);
		String qy = publicKey.substring(32, 64);
		BigInteger x = new BigInteger(qx, 16);
		BigInteger y = new BigInteger(qy, 16);
		ECPoint q = new ECPoint(x, y);
		return new ECPublicKeySpec(q, curveSpec);

	}
	
	/**
	 * Tries a second key-factory name when the first is unavailable. Key, spec or signature errors
	 * are rethrown as SecurityException, so callers see an exception rather than false for
	 * malformed input.
	 */
	public static boolean checkEcdsaSignature(ECPublicKeySpec key,
			byte[] signatureVector, byte[] message, boolean prehashed)
			throws NoSuchAlgorithmException {
		KeyFactory kf = null;
		try{
			kf = KeyFactory.getInstance(strings[7]);
		} catch(NoSuchAlgorithmException ex){
			kf = KeyFactory.getInstance(strings[8]);
		}
		if (kf != null){
	
	    try {
	      PublicKey k = kf.generatePublic(key);
	      Signature sig = Signature.getInstance(strings[9]);
	      sig.initVerify(k);
	      sig.update(message);
	      return sig.verify(derEncodeSignature(signatureVector));
	    } catch (SignatureException e) {
	    	throw new SecurityException(e.getMessage());
	    } catch (InvalidKeySpecException e) {
	    	throw new SecurityException(e.getMessage());
	    } catch (InvalidKeyException e) {
	    	throw new SecurityException(e.getMessage());
	    }
		}
		return false;
	}
	
	public static byte[] derEncodeSignature(byte[] signatureVector) {
	    // Signum 1 keeps each half non-negative, so toByteArray drops leading zero bytes and adds
	    // one only when the top bit is set. Example: r = 0x80 followed by 15 bytes gives 17 bytes;
	    // r = 0x00 0x7F followed by 14 bytes gives 15 bytes.
	    byte[] r = new BigInteger(1, Arrays.copyOfRange(signatureVector, 0, 16)).toByteArray();
	    byte[] s = new BigInteger(1, Arrays.copyOfRange(signatureVector, 16, 32)).toByteArray();

	    // toByteArray gives the shortest signed form, with a leading zero only when the high bit
	    // is set.
	    int rLength = r.length;
	    int sLength = s.length;
	    // Example: rLength 17 and sLength 16 give a 39-byte array with sequence length 37, and s's
	    // tag lands at index 21.
	    int offset = rLength + sLength + 6;
	    byte[] derSig = new byte[offset];

	    derSig[0] = 0x30;
	    derSig[1] = (byte)(rLength + sLength + 4);
	    derSig[2] = 0x02;
	    derSig[3] = (byte)rLength;
	    derSig[4+rLength]= 2;
	    derSig[5+rLength] = (byte)sLength;

	    System.arraycopy(r, 0, derSig, 4, r.length);
	    System.arraycopy(s, 0, derSig, 6+rLength, s.length);
	    return derSig;
	  }
	
	 /**
	  * Methods read this table by fixed index, so the order of its entries matters.
	  */
	 private static final String[] strings;
	  // decodes the string table at class load
	  static {
	    // The first pass, with _k at -1, hits default and fills slot 0; cases 0 to 7 fill slots 1
	    // to 8, and case 8 fills slot 9 and exits. Each character is XORed with a key that repeats
	    // every five positions.
	    String[] _strings = new String[10]; 
	    int _i = 0, _k = -1;
	    String _s = "";
	    for (;;) {   
	      char[] _cs = _s.toCharArray();
	      for (int _o = 0, _l = _cs.length; _o < _l; _o++)
	        _cs[_o] ^= (_o % 5) == 0 ? 107 : (_o % 5) == 1 ? 99 : (_o % 5) == 2 ? 63 : (_o % 5) == 3 ? 88 : 99;
	      String _s2 = new String(_cs).intern();
	      switch (_k) {
	        case 0: _strings[_i++] = _s2; _s = ""; _k = 1; continue;  case 1: _strings[_i++] = _s2; _s = ""; _k = 2; continue;
	        case 2: _strings[_i++] = _s2; _s = ""; _k = 3; continue;  case 3: _strings[_i++] = _s2; _s = ""; _k = 4; continue;
	        case 4: _strings[_i++] = _s2; _s = ""; _k = 5; continue;  case 5: _strings[_i++] = _s2; _s = ""; _k = 6; continue;
	        case 6: _strings[_i++] = _s2; _s = ""; _k = 7; continue;  case 7: _strings[_i++] = _s2; _s = ""; _k = 8; continue;
	        default: _strings[_i++] = _s2; _s = ""; _k = 0; continue;   case 8: _strings[_i++] = _s2;
	      }
	      break;
	    }
	    strings = _strings;
	  }
}

/*
 * Holds the library's checksum, random and cipher helpers: CRC-16 and CRC-32 calculation and
 * trailer checks, random byte generation, factories for AES and triple-DES cryptograms, and ECDSA
 * verification. The provider field, set only by the two-argument constructor, decides which
 * cryptogram constructor the factories call. Verification chains getEcPubKey to build the key
 * spec, then checkEcdsaSignature, which uses derEncodeSignature to turn the raw r and s halves
 * into the DER form the Java Signature API verifies.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class Crypto implements ICrypto {
	/**
	 * Null unless passed to the two-argument constructor; while null, the factories use the
	 * cryptogram constructors that take no provider.
	 */
	private Provider provider = null;
	private IUtility utility = null;
	
	public Crypto(IUtility utility, Provider provider) {
		this.utility = utility;
		this.provider = provider;
	}
	
	public Crypto(IUtility utility) {
		this.utility = utility;
	}
	@Override
	public boolean checkCRC16(byte[] data) {
		int temp;
		byte crch, crcl;
		boolean check = true;
		// The last two bytes must hold the CRC of everything before them, low byte first; arrays
		// shorter than three bytes fail.
		if (data != null && data.length >= 3) {
			temp = crc16(Arrays.copyOfRange(data, 0, data.length - 2));
			crcl = (byte) (temp);
			crch = (byte) (temp >> 8);
			if ((crcl != data[data.length - 2])
					|| (crch != data[data.length - 2 + 1])) {
				check = false;
			}
		} else {
			check = false;
		}
		return check;
	}

	@Override
	public int crc16(byte[] data) {
		int crc, temp;
		crc = 0x6363;
		// Byte-wise CRC-16 from a start value of 0x6363; the mask keeps the register at 16 bits,
		// and an empty array returns 0x6363.
		for (int i = 0; i < data.length; i++) {
			temp = (crc ^ (0xff & data[i])) & 0xff;
			temp = (temp ^ (temp << 4)) & 0xff;
			crc = (crc >> 8) ^ (temp << 8) ^ (temp << 3) ^ (temp >> 4);
			crc &= 0x0000FFFF;
		}
		return crc;
	}

	@Override
	public boolean checkCRC32(byte[] data) {
		int crc;
		byte crc1, crc2, crc3, crc4;
		boolean check = true;
		// The trailing four bytes are compared least significant first, so a CRC of 0x11223344
		// must appear as 44 33 22 11.
		if (data != null && data.length >= 5) {
			crc = crc32(Arrays.copyOfRange(data, 0, data.length - 4));
			crc1 = (byte) (crc);
			crc2 = (byte) (crc >> 8);
			crc3 = (byte) (crc >> 16);
			crc4 = (byte) (crc >>> 24);
			if ((crc1 != data[data.length - 4 + 0])
					|| (crc2 != data[data.length - 4 + 1])
					|| (crc3 != data[data.length - 4 + 2])
					|| (crc4 != data[data.length - 4 + 3])) {
				check = false;
			}
		} else {
			check = false;
		}
		return check;
	}

	@Override
	public int crc32(byte[] data) {
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < data.length; i++) {
			// Reflected CRC-32 with polynomial 0xEDB88320 and an all-ones start: the register's
			// low byte XOR the input byte is shifted eight times, then merged with the register
			// shifted right by eight.
			int temp = (crc ^ data[i]) & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				if ((temp & 1) == 1) {
					temp = (temp >>> 1) ^ 0xEDB88320;
				} else {
					temp >>>= 1;
				}
			}
			crc = (crc >>> 8) ^ temp;
		}
		// no final inversion
		return crc;
	}

	@Override
	public byte[] generateRandom(int length) {
		byte[] b = new byte[length];
		SecureRandom random;
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
			random.nextBytes(b);
		} catch (NoSuchAlgorithmException e) {
			// The platform default generator fills the bytes when SHA1PRNG is unavailable.
			new SecureRandom().nextBytes(b);
		}

		return b;
	}

	@Override
	public ICryptoGram getAESCrypto(CryptAlgoMode mode) {
		if (provider == null) {
			return new AesCryptoGram(mode, utility);
		} else 
			return new AesCryptoGram(mode, utility, provider);
	}

	@Override
	public ICryptoGram getTripleDESCrypto(CryptAlgoMode mode) {
		if (provider == null) {
			return new DesCryptoGram(mode, utility);
		} else
			return new DesCryptoGram(mode, utility, provider);
	}

	public static ECPublicKeySpec getEcPubKey(String pubKey, ECParameterSpec params) {
		ECPublicKeySpec pubSpec;

		// Expects an uncompressed point of 66 hex characters: the 04 prefix, then 32 hex digits
		// (16 bytes) each for x and y; any other form returns null.
		if ((pubKey == null) || (pubKey.length() != 66) || (!pubKey.startsWith("04")))
			return null;

		String x = pubKey.substring(2, 34);
		String y = pubKey.substring(34, 66);

		BigInteger xBI = new BigInteger(x, 16);
		BigInteger yBI = new BigInteger(y, 16);
		java.security.spec.ECPoint w = new java.security.spec.ECPoint(xBI, yBI);
		pubSpec = new ECPublicKeySpec(w, params);

		return pubSpec;
	}
	
	public static boolean checkEcdsaSignature(ECPublicKeySpec spec, byte[] signature, byte[] data) throws NoSuchAlgorithmException {
		boolean ret = false;
		KeyFactory kf = null;
		try {
			kf = KeyFactory.getInstance("EC");
		} catch (NoSuchAlgorithmException e1) {
			// If this name is also missing, the exception reaches the caller.
			kf = KeyFactory.getInstance("ECDSA");
		}

		if (kf != null) {
			try {
				PublicKey mPublicKey = kf.generatePublic(spec);	
				Signature dsaSig;
		
				// NONEwithECDSA applies no hash, so data must already be the value the signer
				// signed.
				dsaSig = Signature.getInstance("NONEwithECDSA");

				dsaSig.initVerify(mPublicKey);
				dsaSig.update(data);

				byte[] derEncoded = derEncodeSignature(signature);
				ret = dsaSig.verify(derEncoded);				
			} catch (SignatureException | InvalidKeySpecException
					| InvalidKeyException e) {
				// A bad key spec or signature gives false rather than an exception.
				ret = false;
			}
		}

		return ret;
	}
	
	public static byte[] derEncodeSignature(byte[] sig) {
		// split
		byte[] r = new BigInteger(1, Arrays.copyOfRange(sig, 0, 16)).toByteArray();
		byte[] s = new BigInteger(1, Arrays.copyOfRange(sig, 16, 32)).toByteArray();

		// toByteArray gives the shortest signed form, with a leading zero only when the high bit
		// is set.
		int rLen = r.length;
		int sLen = s.length;

		// Two header bytes for the SEQUENCE plus two per INTEGER; if r has its high bit set it
		// becomes 17 bytes, and with a 16-byte s that gives 39 bytes and a sequence length of 37,
		// small enough for single-byte lengths.
		byte[] derEncoded = new byte[6 + rLen + sLen];

		int index = 0;

		derEncoded[index++] = 0x30;
		derEncoded[index++] = (byte) (4 + rLen + sLen);

		derEncoded[index++] = 0x02;
		derEncoded[index++] = (byte) rLen;
		System.arraycopy(r, 0, derEncoded, index, r.length);
		index += rLen;

		derEncoded[index++] = 0x02;
		derEncoded[index++] = (byte) sLen;
		System.arraycopy(s, 0, derEncoded, index, s.length);

		return derEncoded;
	}

	@Override
	public IAsymmetricCryptoGram getECDSASecp224CryptoGram() {
		return new ECDSASecp224Cryptogram();
	}

	@Override
	public IAsymmetricCryptoGram getECDSASecp128CryptoGram() {
		return new ECDSASecp128Cryptogram();
	}
}

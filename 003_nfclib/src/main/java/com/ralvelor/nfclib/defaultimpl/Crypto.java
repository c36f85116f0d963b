/*
 * Computes and checks CRC-16 and CRC-32 trailers, fills random byte arrays, hands out AES,
 * Triple-DES and ECDSA cryptogram objects, and verifies ECDSA signatures. The utility and optional
 * provider given at construction are passed on to the AES and Triple-DES cryptograms it creates.
 * Signature checking is a chain of static calls: getEcPubKey builds a key spec from a hex string,
 * and checkEcdsaSignature turns that spec into a key and verifies. Before verifying,
 * checkEcdsaSignature has derEncodeSignature reshape the raw R||S bytes. Algorithm names come from
 * the strings table built by the static initializer.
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
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * Implementation of ICrypto interface. This interface got utility and
 * cryptogram methods and implementation. This can be used depending on the
 * application requirements.
 */
public class Crypto implements ICrypto {

	/**
	 * When null, the cryptogram factories call the constructors that take no provider.
	 */
	Provider provider = null;
	IUtility utility = null;
	
	public Crypto(IUtility u) {
		super();
		this.utility = u;
	}

	public Crypto(IUtility u, Provider p) {
		this.utility = u;
		this.provider = p;
	}
	
	@Override
	public boolean checkCRC16(byte[] data) {
		// At least one payload byte plus the two-byte trailer is required; null or short input
		// fails the check instead of throwing.
		if(data == null || data.length < 3)
			return false;
		// The trailer is stored low byte first: a CRC of 0x1234 must end the data as 0x34, 0x12.
		int crc = 0xffff & crc16(Arrays.copyOfRange(data, 0, data.length - 2));
		byte crcbyte = (byte) (0xff & crc);
		if(crcbyte == data[data.length - 2]){
			crcbyte = (byte) (0xff & (crc >> 8));
			if(crcbyte == data[data.length - 2 + 1]){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean checkCRC32(byte[] data) {
		// Same scheme as checkCRC16 with a four-byte trailer compared least significant byte
		// first, so at least five bytes are needed.
		if(data == null || data.length < 5)
			return false;
		int crc = crc32(Arrays.copyOfRange(data, 0, data.length - 4));
		byte crcbyte = (byte) (0xff & crc);
		if(crcbyte == data[data.length - 4]){
			crcbyte = (byte) (0xff & (crc >> 8));
			if(crcbyte == data[data.length - 4 + 1]){
				crcbyte = (byte) (0xff & (crc >> 16));
				if(crcbyte == data[data.length - 4 + 2]){
					crcbyte = (byte) (0xff & (crc >> 24));
					if(crcbyte == data[data.length - 4 + 3]){
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public int crc16(byte[] data) {
		int w_crc = 0x6363;
		for (int i = 0; i < data.length; i++) {
			int bt;
			bt = data[i] & 0xff;
			bt = (w_crc ^ bt) & 0xFF;
			bt = (bt ^ (bt << 4)) & 0xFF;
			// The register is masked to 16 bits after every byte, so the result always lies in
			// 0..0xFFFF.
			w_crc = (((bt << 8) ^ (w_crc >> 8)) ^ (bt << 3) ^ (bt >> 4)) & 0xFFFF;
		}
		return w_crc & 0xFFFF;
	}

	@Override
	public int crc32(byte[] data) {
		// The register starts at all ones and is returned without a final inversion, so stored
		// trailers must hold that raw value.
		int crc = 0xFFFFFFFF;
		int poly = 0xEDB88320; // (Pblnf_ReverseMSB32(0x04C11DB7u));
		for (int i = 0; i < data.length; i++) {
			int databyte = data[i];
			// Masking with 0xff drops the sign extension of negative bytes before the eight
			// shift-and-XOR rounds.
			int temp = (crc ^ databyte) & 0xff;
			for (int j = 0; j < 8; j++) {
				if ((temp & 0x01) == 0x01) {
					temp = temp >>> 1;
					temp ^= poly;
				} else {
					temp = temp >>> 1;
				}
			}
			crc = (crc >>> 8) ^ temp;
		}
		return crc;
	}

	@Override
	public byte[] generateRandom(int length) {
		byte[] bytes = new byte[length];
		SecureRandom random;
		try {
			// If the algorithm named by strings[3] is unavailable, the default SecureRandom fills
			// the buffer, so the call does not fail on that account.
			random = SecureRandom.getInstance(strings[3]);
			random.nextBytes(bytes);
		} catch (NoSuchAlgorithmException e) {
			new SecureRandom().nextBytes(bytes);
		}
		return bytes;
	}

	@Override
	public ICryptoGram getAESCrypto(CryptAlgoMode cryptoAlgoMode) {
		if(provider == null)			
			return new AESCryptoGram(cryptoAlgoMode, utility);
		else
			return new AESCryptoGram(cryptoAlgoMode, utility, provider);
	}

	@Override
	public ICryptoGram getTripleDESCrypto(CryptAlgoMode cryptoAlgoMode) {
		if(provider == null)
			return new DESCryptoGram(cryptoAlgoMode, utility);
		else
			return new DESCryptoGram(cryptoAlgoMode, utility, provider);
	}
	
	public static boolean checkEcdsaSignature(final ECPublicKeySpec publicKeySpec,
			final byte[] unsignedCommand, final byte[] RJus) throws NoSuchAlgorithmException {

		try {
			KeyFactory keyFactory;
			try {
				keyFactory = KeyFactory.getInstance(strings[1]);
			} catch (NoSuchAlgorithmException e) {
				// If this name is also unsupported, the exception reaches the caller through the
				// rethrow below.
				keyFactory = KeyFactory.getInstance(strings[2]);
			}
			
			if (keyFactory != null) {
				PublicKey verificationKey = keyFactory
						.generatePublic(publicKeySpec);
				Signature verifierSignature = Signature.getInstance(strings[0]);
				verifierSignature.initVerify(verificationKey);
				verifierSignature.update(unsignedCommand);
				return verifierSignature
						.verify(derEncodeSignature(RJus));
			} else {
				return false;
			}
		} catch (final SignatureException e) {
			return false;
		} catch (final InvalidKeySpecException e) {
			return false;
		} catch (final InvalidKeyException e) {
			return false;
		} catch (final NoSuchAlgorithmException e) {
			throw e;
		}
	}

	public static byte[] derEncodeSignature(byte[] RJus) {
		// R and S are fixed at 16 bytes each; bytes past index 31 are ignored.
		byte[] R = Arrays.copyOfRange(RJus, 0, 16);
		byte[] S = Arrays.copyOfRange(RJus, 16, 32);
		int RLength = R.length;
		int SLength = S.length;
		// DER integers are signed, so a value whose top bit is set needs a leading zero: an R
		// starting 0x9A takes 17 bytes.
		if ((R[0] & 0x80) != 0) {
			RLength++;
		}
		if ((S[0] & 0x80) != 0) {
			SLength++;
		}

		byte[] rs = new byte[2 + 2 + RLength + 2 + SLength];

		// sequence
		rs[0] = 0x30;
		rs[1] = (byte) (4 + RLength + SLength);

		// Number R
		rs[2] = 0x02;
		rs[3] = (byte) RLength;
		// If only for INT Signed number, you should put padding zero at the
		// start
		rs[4] = 0x00;
		// The offset works out to RLength - 12, so R starts at index 5 after the zero byte when
		// padded, and at index 4, overwriting that zero, when not.
		System.arraycopy(R, 0, rs, rs.length - R.length - SLength - 2, R.length);

		// Number S
		rs[4 + RLength] = 0x02;
		rs[4 + RLength + 1] = (byte) SLength;
		// If only for INT Signed number, you should put padding zero at the
		// start
		rs[4 + RLength + 2] = 0x00;
		// Right-aligning S likewise keeps the zero at 4+RLength+2 only when S was padded.
		System.arraycopy(S, 0, rs, rs.length - S.length, S.length);
		return rs;
	}

	public static ECPublicKeySpec getEcPubKey(String ecPublicKeyX,ECParameterSpec aECParameterSpec) {

		ECPublicKeySpec ecPublicKeySpec = null;
		// Expects 66 characters: two leading characters matching strings[4], then 32 hex digits
		// each for X and Y; anything else returns null.
		if (ecPublicKeyX != null && ecPublicKeyX.length() == 66
				&& ecPublicKeyX.startsWith(strings[4])) {

			String publicPointArray_X = ecPublicKeyX.substring(2, 34);
			String publicPointArray_Y = ecPublicKeyX.substring(34, 66);
			
			
			// Radix-16 parsing treats the digits as a magnitude, so a leading digit of 8 to F does
			// not make the coordinate negative.
			BigInteger publicPointArray_bigX = new BigInteger(publicPointArray_X,
					16);// Unsigned
			BigInteger publicPointArray_bigY = new BigInteger(
					publicPointArray_Y, 16);// Unsigned
			ECPoint ecPoint = new ECPoint(publicPointArray_bigX,
					publicPointArray_bigY);

			ecPublicKeySpec = new ECPublicKeySpec(ecPoint, aECParameterSpec);
		}
		return ecPublicKeySpec;
	}
	
	@Override
	public IAsymmetricCryptoGram getECDSASecp224CryptoGram() {
		return new ECDSASecp224Cryptogram();
	}
	
	@Override
	public IAsymmetricCryptoGram getECDSASecp128CryptoGram() {
		return new ECDSASecp128Cryptogram();
	}
	
	private static final String[] strings;
	static {
		// decodes the XOR-masked string table
		String[] s = { "", "", "", "", "" };
		// Each character is XORed with a key chosen by its position modulo 5, cycling 84, 56, 39,
		// 75, 68.
		for (int n = 0; n < s.length; n++) {
			char[] chars = s[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 84;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 75;
					break;
				default:
					key = 68;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			s[n] = new String(chars).intern();
		}
		// The table is published only after every entry is processed, so the static methods see
		// the finished array once the class is initialized.
		strings = s;
	}
}

/*
 * Supplies the checksum, randomness, cipher-factory and signature checks behind ICrypto. CRC
 * checks recompute the checksum over all but the trailing bytes and compare it low byte first.
 * Each cipher factory call builds a new object sharing the given utility, so callers do not share
 * a Cipher. The ECDSA check builds fixed curve parameters, turns a hex public key into a key spec,
 * converts a 32-byte r-and-s signature to DER and verifies it with no hashing.
 */
package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class Crypto implements ICrypto {

	private IUtility utility = null;
	
	public Crypto(IUtility	utilityObj) {
		this.utility = utilityObj;
	}
	
	@Override
	public boolean checkCRC16(byte[] data) {
		// The message needs at least one byte besides the two CRC bytes.
		if(data==null || data.length<3){
			return false;
		}
		int crc16 = crc16(Arrays.copyOfRange(data, 0, data.length-2));
		// The CRC is stored low byte first: CRC 0x1234 must end the data as 0x34, 0x12.
		return (byte)(crc16) == data[data.length-2] & 
		(byte)(crc16>>8) == data[data.length-1] ;
		
	}

	@Override
	public boolean checkCRC32(byte[] data) {
		if(data==null || data.length<5){
			return false;
		}
		int crc32 = crc32(Arrays.copyOfRange(data, 0, data.length-4));
		// The four CRC bytes are stored least significant first.
		return (byte)(crc32) == data[data.length-4] &
		(byte)(crc32>>8) == data[data.length-3] &
		(byte)(crc32>>16) == data[data.length-2] &
		(byte)(crc32>>24) == data[data.length-1] ;
	}

	@Override
	public int crc16(byte[] data) {
		int wCrcA = 0x6363;   // ITU-V.41
		for (int i = 0; i < data.length; i++) {
			byte bt = data[i];
			// Folds the next byte into the low byte of the register; the 0xFF masks stop sign
			// extension of negative bytes.
			bt = (byte) ((byte) (wCrcA & 0xFF) ^ (bt & 0xFF));
			bt = (byte) ((byte) (bt & 0xFF) ^ (((byte) (bt & 0xFF)) << 4));
			wCrcA = (wCrcA >> 8) ^ (((bt) & 0xFF) << 8)
					^ ((bt & 0xFF) << 3) ^ (((bt & 0xFF) >> 4));
			// Keeps the register within 16 bits after the shifted terms are combined.
			wCrcA = wCrcA & 0XFFFF;
		}
		return wCrcA;
	}

	@Override
	public int crc32(byte[] data) {
		// Reflected polynomial processed from the low bit, with the register starting at all ones.
		int CRC32_POLYNOMIAL = 0xEDB88320;
		int wCrcA = 0xFFFFFFFF;
		
		
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			
			// The mask keeps eight bits, so a negative byte's sign extension does not reach the
			// table step.
			int t = (wCrcA ^ b) & 0xFF;
			
			for (int k = 0; k < 8; k++) {
				if ((t & 0X01) == 1) {
					t = (t >>> 1) ^ CRC32_POLYNOMIAL;
				} else {					
					t = t >>> 1;
				}				
			}
			wCrcA = (wCrcA >>> 8) ^ t;
		}
		// No final inversion is applied, so the result is the bitwise complement of the common zip
		// CRC-32 of the same data.
		return wCrcA;
	}

	@Override
	public byte[] generateRandom(int bytes) {
		byte[] toReturn = new byte[bytes];
		try {
			// Uses the SHA1PRNG algorithm when present and otherwise the platform default
			// SecureRandom; a negative count throws when the array is created.
			SecureRandom.getInstance("SHA1PRNG").nextBytes(toReturn);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.getStackTrace();
			new SecureRandom().nextBytes(toReturn);
		}
		return toReturn;
	}

	
	@Override
	public ICryptoGram getAESCrypto(CryptAlgoMode mode) {
		// Each call returns a new instance with its own Cipher.
		return new AESCryptoGram(mode, utility);

	}

	@Override
	public ICryptoGram getTrippleDESCrypto(CryptAlgoMode mode) {
		return new DESCryptoGram(mode, utility);

	}

	@Override
	public ICryptoGram getTwoKeyTrippleDESCrypto(CryptAlgoMode mode) {
		return null;
	}

	@Override
	public ICryptoGram getThreeKeyTrippleDESCrypto(CryptAlgoMode mode) {
		return null;
	}


	@Override
	public boolean checkEcdaSignature(String payloadSignature, byte[] uid, byte[] card3Sai) throws NoSuchAlgorithmException {
		BigInteger p = new BigInteger ("fffffffdffffffffffffffffffffffff", 16);
		ECFieldFp  fp  = new ECFieldFp(p);

		BigInteger a = new BigInteger ("fffffffdfffffffffffffffffffffffc", 16);
		BigInteger b = new BigInteger ("e87579c11079f43dd824993c2cee5ed3", 16);
		EllipticCurve curve = new EllipticCurve(fp,a,b);

		BigInteger x = new BigInteger("161ff7528b899b2d0c28607ca52c5b86", 16);
		BigInteger y = new BigInteger("cf5ac8395bafeb13c02da292dded7a83", 16);
		ECPoint  g = new ECPoint(x, y);

		BigInteger n = new BigInteger("fffffffe0000000075a30d1b9038a115", 16);

		// Curve over a 128-bit prime field with generator g, order n and cofactor 1.
		ECParameterSpec params = new ECParameterSpec(curve, g, n, 1);
		// payloadSignature is read as the public key; getEcPubKey returns null unless it has the
		// expected form.
		ECPublicKeySpec keySpec = getEcPubKey(payloadSignature, params);
		
		// uid is passed in the raw-signature position and card3Sai as the data that was signed.
		return checkEcdsaSignature(keySpec, uid, card3Sai);
	}
	
	public static ECPublicKeySpec getEcPubKey(
			String ecdsaPublicKeyHex, ECParameterSpec ecdsaParams) {
		ECPublicKeySpec publicKeySpec = null;

		// Accepts only 66 hex characters starting with "04": a marker byte then 16 bytes each of x
		// and y.
		if (ecdsaPublicKeyHex != null && ecdsaPublicKeyHex.length() == 66
				&& ecdsaPublicKeyHex.startsWith("04")) {
			String xCoord = ecdsaPublicKeyHex.substring(2, 34);
			String yCoord = ecdsaPublicKeyHex.substring(34, 66);
			BigInteger x = new BigInteger(xCoord, 16);
			BigInteger y = new BigInteger(yCoord, 16);

			ECPoint w = new ECPoint(x, y);
			publicKeySpec = new ECPublicKeySpec(w, ecdsaParams);
		}

		return publicKeySpec;
	}

	
	public static boolean checkEcdsaSignature(ECPublicKeySpec publicKeySpec,
			byte[] rawSig, byte[] uid) throws NoSuchAlgorithmException {
		
		KeyFactory keyFactory = null;

		boolean verified = false;
		try
		{
			// Falls back to a factory named "ECDSA" when "EC" is missing; if that also fails, the
			// NoSuchAlgorithmException reaches the caller.
			keyFactory = KeyFactory.getInstance("EC");
		}
		catch (NoSuchAlgorithmException e) {
			keyFactory = KeyFactory.getInstance("ECDSA");

		}
		

		if (keyFactory != null) {
			try

			{
				PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

				// NONEwithECDSA signs the supplied bytes directly, so uid must already be the
				// value to verify, with no digest applied here.
				Signature ecdsaVerify = Signature.getInstance("NONEwithECDSA");
				ecdsaVerify.initVerify(publicKey);
				ecdsaVerify.update(uid);
				// Key, spec and signature errors are swallowed below and the method returns false.
				verified = ecdsaVerify.verify(derEncodeSignature(rawSig));
			} catch (SignatureException | InvalidKeySpecException | InvalidKeyException e) {
				
			}
		}

		return verified;
	}


	public static byte[] derEncodeSignature(byte[] plainOldSignature) {

		// Reads r from bytes 0 to 15 and s from 16 to 31 as unsigned big-endian; shorter input is
		// zero-filled past its end, and input under 16 bytes throws.
		byte[] rArray = new BigInteger(1, Arrays.copyOfRange(plainOldSignature, 0, 16)).toByteArray();
		byte[] sArray = new BigInteger(1, Arrays.copyOfRange(plainOldSignature, 16, 32)).toByteArray();

		// toByteArray gives the shortest signed form, with a leading zero only when the high bit
		// is set.
		int rln = rArray.length;
		int sln = sArray.length;

		// Six header bytes: SEQUENCE tag and length, then tag and length for each INTEGER; a
		// 17-byte r and 16-byte s give 39 bytes with a SEQUENCE length of 37.
		int len = rln + sln + 6;
		byte[] derSig = new byte[len];
		int idx = 0;

		derSig[idx++] = 0x30;
		derSig[idx++] = (byte) (len - 2); 

		derSig[idx++] = 0x02; 
		derSig[idx++] = (byte) rln; 
		// The second INTEGER header follows r's value, which starts at index 4.
		derSig[rln + 4] = 0x02;
		derSig[rln + 5] = (byte) sln; 		

		System.arraycopy(rArray, 0, derSig, 4, rArray.length);
		System.arraycopy(sArray, 0, derSig, 4 + rln + 2, sArray.length);

		return derSig;
	}
	
}

package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.security.Provider;
import java.util.Arrays;

/**
 * Class for generating keys using given key bytes.
 */
public class SecureKeyGenerator {

	private CustomModules customObjects = null;
	private ICryptoGram cmac = null;
	private ICryptoGram nistcmac = null;
	private Provider customProvider = null;
	
	private  static SecureKeyGenerator tmp;

	/**
	 * Singleton
	 */
	private SecureKeyGenerator() {

	}
	
	/**
	 * Returns instance of {@link SecureKeyGenerator}
	 * <p/> Returns singleton instance
	 *
	 * @param argCustomObjects Object of {@link CustomModules}
	 * @return Instance of {@link SecureKeyGenerator}
	 *
	 */
	public static SecureKeyGenerator getInstance(CustomModules argCustomObjects) {
		 return getInstance(argCustomObjects, null);
	}
	
	/**
	 * Returns instance of {@link SecureKeyGenerator}
	 * <p/> Returns singleton instance
	 *
	 * @param argCustomObjects Object of {@link CustomModules}
	 * @param customProvider Security provider used by the crypto objects, or null for the default one
	 * @return Instance of {@link SecureKeyGenerator}
	 *
	 */
	public static SecureKeyGenerator getInstance(CustomModules argCustomObjects, Provider customProvider) {
		// Only the first call builds the instance. Later calls return it unchanged and ignore
		// their modules and provider arguments.
		if (tmp == null) {
			tmp = new SecureKeyGenerator();
			tmp.customObjects = argCustomObjects;
			if (customProvider!=null) {
				tmp.customProvider = customProvider;
				tmp.cmac = new AesCmac32CryptoGram(ICrypto.CryptAlgoMode.ECB, CustomModules.getUtility(), customProvider);
				tmp.nistcmac = new DesCryptoGram(ICrypto.CryptAlgoMode.ECB, CustomModules.getUtility(), customProvider);
			}
			else {
				tmp.cmac = new AesCmac32CryptoGram(ICrypto.CryptAlgoMode.ECB, CustomModules.getUtility());
				tmp.nistcmac = new DesCryptoGram(ICrypto.CryptAlgoMode.ECB, CustomModules.getUtility());	
			}
		}
		return tmp;
	}

	/**
	 * Performs key validations according to the specified key type.
	 * Throws {@link UsageException} if the key bytes do not fit the key type.
	 * @param givenKeyData The key bytes input from user.
	 * @param keyType The key type for which the key is generated.
	 */
	private static void validateKeyBytes(byte[] givenKeyData, KeyType keyType) {
		byte[] key1 = new byte[] {};
		byte[] key2 = new byte[] {};
		byte[] key3 = new byte[] {};
		// Splits the key into 8-byte parts. An 8-byte key repeats one part three times, and a
		// 16-byte key reuses part 1 as part 3. Any other length leaves all three parts empty, and
		// the per-type length check then rejects it.
		if (givenKeyData.length == 8) {
			key1 = Arrays.copyOfRange(givenKeyData, 0, 8);
			key2 = key1;
			key3 = key1;
		} else if (givenKeyData.length == 16) {
			key1 = Arrays.copyOfRange(givenKeyData, 0, 8);
			key2 = Arrays.copyOfRange(givenKeyData, 8, 16);
			key3 = key1;
		} else if (givenKeyData.length == 24) {
			key1 = Arrays.copyOfRange(givenKeyData, 0, 8);
			key2 = Arrays.copyOfRange(givenKeyData, 8, 16);
			key3 = Arrays.copyOfRange(givenKeyData, 16, 24);
		}

		switch (keyType) {

		case AES128:
			if (givenKeyData.length != 16) {
				throw new UsageException("AES128 key length should be 16 bytes.");
			}
			break;

		case THREEDES:
			if (givenKeyData.length != 8 && givenKeyData.length != 16 && givenKeyData.length != 24) {
				throw new UsageException("3DES key length should be either 8, 16 or 24 bytes.");
			}
			// For THREEDES all three 8-byte parts must match. A 16-byte key therefore needs equal
			// halves, because key3 repeats key1.
			if (Arrays.equals(key1, key2) && Arrays.equals(key2, key3)) {
			} else {
				throw new UsageException("In 3DES KeyType, all the key bytes should be same.");
			}
			break;

		case TWO_KEY_THREEDES:

			if (givenKeyData.length != 16 && givenKeyData.length != 24) {
				throw new UsageException("2K3DES key length should be either 16 bytes or 24 bytes.");
			}
			// A 16-byte key passes only if its halves differ, since key3 is key1 there. A 24-byte
			// key must also end with the same 8 bytes it starts with.
			if (Arrays.equals(key1, key2) || !Arrays.equals(key1, key3)) {
				throw new UsageException("In 2K3DES KeyType, first 8 bytes should not be equal to next 8 bytes and first 8 bytes should be equal to last 8 bytes.");
			}
			break;

		case THREE_KEY_THREEDES:

			if (givenKeyData.length != 24) {
				throw new UsageException("3K3DES key length should be 24 bytes.");
			}
			if (Arrays.equals(key1, key2) || Arrays.equals(key2, key3) || Arrays.equals(key1, key3)) {
				throw new UsageException("In 3K3DES KeyType, keys K1, K2 and K3 must be different. (First 8bytes, second 8bytes and third 8bytes must be different)");
			}

			break;
			
		// Key types not listed here pass without any check.
		default:
			break;
		   }
	}
	

	/**
	 * Generates {@link IKeyData} for given key bytes.
	 * 
	 * @param keyBytes Key bytes from which the {@link IKeyData} has to be generated.
	 * @param keyType The {@link KeyType} of the key to be generated. 
	 * @return The {@link IKeyData} for given key bytes
	 */
	public IKeyData getKeyFromKeyBytes(byte[] keyBytes, KeyType keyType) {
		validateKeyBytes(keyBytes, keyType);
		switch (keyType) {
		case AES128:
			return cmac.getKeyInfo(keyBytes);
		case TWO_KEY_THREEDES:
		case THREEDES:
		case THREE_KEY_THREEDES:
			return nistcmac.getKeyInfo(keyBytes);
		default:
			break;

		}
		// Returns null for key types not handled above.
		return null;
	}

	/**
	 * Generates diversified key bytes from key bytes specified for AES128 key type.
	 * 
	 * @param input The key bytes
	 * @param element The diversification bytes
	 * @return The diversified key bytes
	 */
	private byte[] diversifyAes128Key(byte[] input, byte[] element) {

		// At most 31 bytes, so the prefixed input is at most 32 bytes. An empty element yields
		// just the one prefix byte.
		if (element.length > 31) {
			throw new UsageException("Diversification length should not be more than 31bytes.");
		}

		byte[] div_input = customObjects.getUtility().append((byte) 0x00, element);

		byte[] key = Arrays.copyOfRange(input, 0, input.length);
		// The first byte becomes a fixed prefix ahead of the diversification bytes.
		div_input[0] = 0x01;
		
		byte[] iv;
		iv = new byte[16];
		Arrays.fill(iv, (byte) 0x00);
		
		IKeyData tmpKey = cmac.getKeyInfo(key);
		byte[] cmacVal = cmac.getCMAC(tmpKey, div_input, iv);
	
		// Keeps only the final block of the CMAC result, which is 16 bytes for AES.
		return Arrays.copyOfRange(cmacVal, cmacVal.length-cmac.getBlockSize(), cmacVal.length);
	

		
	}

	/**
	 * Generates diversified key bytes from key bytes specified for TWO_KEY_THREEDES or THREEDES key type.
	 * 
	 * @param input The key bytes
	 * @param element The diversification bytes
	 * @return The diversified keybytes
	 */
	private byte[] diversifyTwoKey3Des(byte[] input, byte[] element) {

		// At most 15 bytes, so each prefixed input is at most 16 bytes.
		if (element.length > 15) {
			throw new UsageException("Diversification length should not be more than 15bytes.");
		}

		byte[] key = input;

		/* Extract the odd parity from base key */
		byte stripedODDP = 0;
		for (int i = 0; i < 8; ++i) {
			// Packs the lowest bit of each of the base key's first 8 bytes into one byte, key[0]
			// first in bit 7. For example, if only key[0] and key[2] have bit 0 set, the result is
			// 0xA0.
			stripedODDP |= ((key[i] & 0x01) << (8 - (i + 1)));
		}
		byte parityBits = stripedODDP;
		byte A_div_input = 0x21;
		byte[] div_input = customObjects.getUtility().append((byte) 0x00, element);
		div_input[0] = A_div_input;

		byte[] iv;
		iv = new byte[8];
		Arrays.fill(iv, (byte) 0x00);

		customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV INPUT 1 : " + customObjects.getUtility().dumpBytes(div_input));

		byte[] cmacbytes;

			// First half: CMAC over prefix 0x21 plus element, keyed with the base key.
			cmacbytes = nistcmac.getNISTCMAC(nistcmac.getKeyInfo(input), div_input, iv);
		customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "", "Key A computed");
		// Another input array where the first byte is changed
		byte B_div_input = 0x22;

		div_input = customObjects.getUtility().append((byte) 0x00, element);

		div_input[0] = B_div_input;
		customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV INPUT 2 : " + customObjects.getUtility().dumpBytes(div_input));
		// Each CMAC starts from a zero IV.
		Arrays.fill(iv, (byte) 0x00);

		byte[] cmac21bytes;

			cmac21bytes = nistcmac.getNISTCMAC(nistcmac.getKeyInfo(input), div_input, iv);

		customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "", "Key B computed");

		// The first 8 bytes of each CMAC are joined, so the result is always 16 bytes. This also
		// holds for THREEDES input.
		byte[] key_div_tmp = customObjects.getUtility().append(Arrays.copyOfRange(cmacbytes, 0, 8), Arrays.copyOfRange(cmac21bytes, 0, 8));

		// Puts the base key's low-bit pattern back into the first 8 bytes of the derived key.
		// Bytes 8 onward keep the low bits the CMAC produced.
		byte[] key_div = embedBitsInKeyLsb(key_div_tmp, parityBits);

		return key_div;

	}

	/**
	 * Generates diversified key bytes from key bytes specified for THREE_KEY_THREEDES key type.
	 * 
	 * @param input The key bytes
	 * @param element The diversification bytes
	 * @return The diversified keybytes
	 */
	private byte[] diversifyThreeKey3Des(byte[] input, byte[] element) {

		if (element.length > 15) {
			throw new UsageException("Diversification length should not be more than 15bytes.");
		}

		byte[] key = input;

		/* Extract the odd parity from base key */
		byte stripedODDP = 0;
		for (int i = 0; i < 8; ++i) {
			stripedODDP |= ((key[i] & 0x01) << (8 - (i + 1)));
		}
		byte parityBits = stripedODDP;

		// Three CMACs over the same element with prefixes 0x31, 0x32 and 0x33 give the three
		// 8-byte parts.
		byte A_div_input = 0x31;
		byte[] div_input = customObjects.getUtility().append((byte) 0x00, element);
		div_input[0] = A_div_input;

		byte[] iv;
		iv = new byte[8];
		Arrays.fill(iv, (byte) 0x00);

		customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV INPUT 1 : " + customObjects.getUtility().dumpBytes(div_input));

		byte[] cmacbytes;

			cmacbytes = nistcmac.getNISTCMAC(nistcmac.getKeyInfo(input), div_input, iv);

		customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "", "Key A computed");
		// Another input array where the first byte is changed
		byte B_div_input = 0x32;

		div_input = customObjects.getUtility().append((byte) 0x00, element);

		div_input[0] = B_div_input;
		Arrays.fill(iv, (byte) 0x00);
		customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV INPUT 2 : " + customObjects.getUtility().dumpBytes(div_input));
		byte[] cmac21bytes;

			cmac21bytes = nistcmac.getNISTCMAC(nistcmac.getKeyInfo(input), div_input, iv);

		customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "", "Key B computed");

		// Another input array where the first byte is changed
		byte C_div_input = 0x33;

		div_input = customObjects.getUtility().append((byte) 0x00, element);

		div_input[0] = C_div_input;
		Arrays.fill(iv, (byte) 0x00);
		customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV INPUT 3 : " + customObjects.getUtility().dumpBytes(div_input));
		byte[] cmac19bytes;

			cmac19bytes = nistcmac.getNISTCMAC(nistcmac.getKeyInfo(input), div_input, iv);

		customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "", "Key C computed");

		// 3 x 8 bytes gives a 24-byte derived key.
		byte[] key_div_tmp = customObjects.getUtility().append(Arrays.copyOfRange(cmacbytes, 0, 8), Arrays.copyOfRange(cmac21bytes, 0, 8),
				Arrays.copyOfRange(cmac19bytes, 0, 8));

		byte[] key_div = embedBitsInKeyLsb(key_div_tmp, parityBits);

		return key_div;

	}

	/**
	 * Copies the key and puts the given bits, most significant first, into the
	 * least significant bit of each of its first 8 bytes.
	 */
	private static byte[] embedBitsInKeyLsb(byte[] input_key, byte bits) {

		byte[] key_dup = Arrays.copyOf(input_key, input_key.length);
		for (int i = 0; i < 8; ++i) {

			// Clears bit 0 of byte i and sets it from bit (7 - i) of bits. With bits 0xA0, bytes 0
			// and 2 end with bit 0 set and bytes 1 and 3 to 7 end with it clear. input_key must
			// hold at least 8 bytes.
			key_dup[i] = (byte) ((input_key[i] & 0xFE) | (0x01 & (bits >> (8 - (i + 1)))));
		}
		return key_dup;
	}

	/**
	 * Generates CMAC diversified key data from specified keybytes for specified key type.
	 * <p/><p/>
	 * The generated key is CMAC diversified, which is applicable to MIFARE responder objects.
	 * <br/><code> {@link #getCMACDiversifiedKeyBytesFromKeyBytes(byte[], byte[], KeyType)}
	 *  
	 * @param keyBytes The key bytes
	 * @param diversificationBytes The diversification bytes
	 * @param keyType The {@link KeyType} for which the key has to be generated.
	 * @return The CMAC Diversified {@link IKeyData}
	 */
	public IKeyData getCMACDiversifiedKeyFromKeyBytes(byte[] keyBytes, byte[] diversificationBytes, KeyType keyType) {
		// Validation runs first, so the diversify methods can index the first 8 key bytes without
		// a length check.
		validateKeyBytes(keyBytes, keyType);
		switch (keyType) {
		case AES128:
			byte[] keyBytes_AES = diversifyAes128Key(keyBytes, diversificationBytes);
			customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV KEY generated");
			return cmac.getKeyInfo(keyBytes_AES);
		case TWO_KEY_THREEDES:
		case THREEDES:
			// THREEDES keys take the two-key path and produce a 16-byte key.
			byte[] keyBytes_2K3DES = diversifyTwoKey3Des(keyBytes, diversificationBytes);
			customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV KEY generated");
			return nistcmac.getKeyInfo(keyBytes_2K3DES);
		case THREE_KEY_THREEDES:
			byte[] keyBytes_3K3DES = diversifyThreeKey3Des(keyBytes, diversificationBytes);
			customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV KEY generated");
			return nistcmac.getKeyInfo(keyBytes_3K3DES);
		default:
			break;

		}
		// Returns null for key types not handled above.
		return null;
	}
	
	/**
	 * Generates CMAC diversified key bytes from specified keybytes for specified key type.
	 * <p/><p/>
	 * The generated key is CMAC diversified, which is applicable to MIFARE responder objects.
	 *  
	 * @param keyBytes The key bytes
	 * @param diversificationBytes The diversification bytes
	 * @param keyType The {@link KeyType} for which the key has to be generated.
	 * @return The CMAC Diversified key bytes
	 */
	public byte[] getCMACDiversifiedKeyBytesFromKeyBytes(byte[] keyBytes, byte[] diversificationBytes, KeyType keyType) {
		validateKeyBytes(keyBytes, keyType);
		byte diversifiedKeyBytes[] = null;
		switch (keyType) {
		case AES128:
			diversifiedKeyBytes = diversifyAes128Key(keyBytes, diversificationBytes);
			customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV KEY generated");	
			break;
		case TWO_KEY_THREEDES:
		case THREEDES:
			diversifiedKeyBytes = diversifyTwoKey3Des(keyBytes, diversificationBytes);
			customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV KEY generated");	
			break;
		case THREE_KEY_THREEDES:
			diversifiedKeyBytes = diversifyThreeKey3Des(keyBytes, diversificationBytes);	
			customObjects.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV KEY generated");	
			break;	
		default:
			break;
		}
		// Stays null for key types not handled above.
		return diversifiedKeyBytes;

	}
}

/*
 * Implements ICryptoGram with a block Cipher looked up from a static string table by mode (CBC or
 * ECB), optionally through a given Provider. getKeyInfo wraps raw key bytes in a KeyData, and
 * encrypt, decrypt and the MAC methods cast it back to get the Key. Each operation re-initialises
 * the one shared cipher before use, so no cipher state carries between calls. getCMAC runs a plain
 * CBC-MAC over zero-filled data. getNISTCMAC derives two subkeys from the encryption of a zero
 * block and masks the last block with one of them before chaining.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESCryptoGram implements ICryptoGram
{
	/**
	 * Every method re-initialises this cipher, so calls on the same instance must not run at the
	 * same time.
	 */
	Cipher cipher = null;
	Provider provider = null;
	IUtility utility = null;
	ICrypto.CryptAlgoMode mode;
	public DESCryptoGram(ICrypto.CryptAlgoMode m, IUtility u) {
		utility = u;
		mode = m;
		// Only CBC and ECB assign cipher. Both lookup failures are rethrown as SecurityException.
		switch (m) {
		case CBC:
			try {
				cipher = Cipher.getInstance(strings[4]);
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		case ECB:
			try {
				cipher = Cipher.getInstance(strings[5]);
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		}
	}

	// Table of XOR-encoded strings, decoded once at class load
	private static final String[] strings;
	static {
		char[] bs;
		int ni;
		int r1;
		ni = -1;
		String[] buffer = new String[6];
		int i = 0;
		String str = "";
		// Each pass XORs str with a five-character key cycled by j % 5, stores the result at
		// buffer[i] and advances i. Case 4 stores the sixth entry and leaves the loop, so buffer
		// is filled at indexes 0 to 5 in order.
		top: do {
			r1 = ni;
			bs = str.toCharArray();
			for (int j = 0; j < bs.length; bs[j] = (char) (bs[j] ^ "\"vL^\u001d".charAt(j % 5)), ++j);
			str = new String(bs).intern();
			switch (r1) {
			case -1:
				buffer[i] = str;
				str = "";
				i = 1;
				ni = 0;
				continue top;
			case 0:
				buffer[i] = str;
				str = "";
				i = 2;
				ni = 1;
				continue top;
			case 1:
				buffer[i] = str;
				str = "";
				i = 3;
				ni = 2;
				continue top;
			case 2:
				buffer[i] = str;
				str = "";
				i = 4;
				ni = 3;
				continue top;
			case 3:
				buffer[i] = str;
				str = "";
				i = 5;
				ni = 4;
				continue top;
			case 4:
				buffer[i] = str;
				break top;
			}
		} while (true);
		strings = buffer;
	}

	/**
	 * Works like the two-argument constructor but looks the cipher up in p, using other table
	 * entries than the provider-less path.
	 */
	public DESCryptoGram(ICrypto.CryptAlgoMode m,IUtility u,Provider p)
	{
		provider = p;
		utility = u;
		mode  = m;
		switch (m) {
		case CBC:
			try {
				cipher = Cipher.getInstance(strings[1], p);
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		case ECB:
			try {
				cipher = Cipher.getInstance(strings[2], p);
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		}
	}
	@Override
	public byte[] encrypt(IKeyData iKeyData, byte[] ivdata, byte[] data) {
		byte[] ivValue =  null; 
		KeyData keyData = (KeyData)iKeyData;
		Key key = keyData.getKey();
		ivValue =  ivdata;
		// A null IV becomes a zero block of the cipher's block size. The IV is passed only in CBC,
		// so ECB ignores it.
		if(ivValue == null)
			ivValue = new byte[cipher.getBlockSize()];

		IvParameterSpec iv = new IvParameterSpec(ivValue);
		try {
			if (mode == ICrypto.CryptAlgoMode.CBC)
				cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			else
				cipher.init(Cipher.ENCRYPT_MODE, key);
		} catch (InvalidKeyException e)	{
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		}
		try {
			return cipher.doFinal(data);
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		}
	}
	@Override
	public byte[] decrypt(IKeyData iKeyData,byte[] ivdata, byte[] data) {
		byte[] ivValue =  null; 
		KeyData keyData = (KeyData)iKeyData;
		Key key = keyData.getKey();
		ivValue =  ivdata;
		// Mirrors encrypt: the same zero-block default, with the IV used only in CBC.
		if(ivValue == null)
			ivValue = new byte[cipher.getBlockSize()];
		IvParameterSpec iv = new IvParameterSpec(ivValue);
		try {
			if (mode == ICrypto.CryptAlgoMode.CBC)
				cipher.init(Cipher.DECRYPT_MODE, key, iv);
			else
				cipher.init(Cipher.DECRYPT_MODE, key);
		} catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		}
		try {
			return cipher.doFinal(data);
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		}
	}	
	@Override
	public byte[] getCMAC(IKeyData keyData, byte[] data) {
	KeyData kd = (KeyData)keyData;
	Key key = kd.getKey();
	byte[] ivValue =  null; 
	// The chaining value starts from a zero block. Each block goes through its own doFinal, so the
	// chaining is done by hand with xor rather than by the cipher.
	ivValue = new byte[cipher.getBlockSize()];

	IvParameterSpec iv = new IvParameterSpec(ivValue);
	try {
		if (mode == ICrypto.CryptAlgoMode.CBC)
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		else
			cipher.init(Cipher.ENCRYPT_MODE, key);
	} catch (InvalidKeyException e) {
		throw new SecurityException(e.getMessage());
	} catch (InvalidAlgorithmParameterException e)	{
		throw new SecurityException(e.getMessage());
	}
	final int bytesPerEncryptBlock = cipher.getBlockSize();
	byte[] result = new byte[bytesPerEncryptBlock];
	// Here METHOD2 only zero-fills up to the block size and returns the input array itself when no
	// padding is needed. The array is only read below, so the caller's data is not changed. Empty
	// data stays empty, the loop never runs, and the result is a zero block.
	byte[] paddedData = addPadding(data,PaddingMethod.METHOD2,0);

		//Encrypt the data and set result as the last CBC encrypted block 

		byte[] encryptedBuff;
		// Each block is XORed with the previous result and then encrypted. The last ciphertext
		// block is the MAC, so two 8-byte blocks take two doFinal calls.
		for(int i = 0; i < paddedData.length; i += bytesPerEncryptBlock){
			byte[] dataToEncrypt = Arrays.copyOfRange(paddedData, i, i + bytesPerEncryptBlock);
			byte[] output = utility.xor(result, dataToEncrypt);
			try {
				encryptedBuff = cipher.doFinal(output);
				result = encryptedBuff;
			} catch (IllegalBlockSizeException e) {
				throw new SecurityException(e.getMessage());
			} catch (BadPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
		}
	return result;
	}

	@Override
	public byte[] addPadding(byte[] plaintext, PaddingMethod padding, int extra_len) {

		if (plaintext == null || plaintext.length == 0)	return plaintext;

		int pad = 0;
		int data_len = plaintext.length;

		int bytesPerEncryptBlock = cipher.getBlockSize();

		int currentlen = data_len + extra_len;
		// Example with block size 8: length 13 and extra_len 0 give pad 3 and a 16-byte result.
		// Length 16 gives pad 0, and the input array is returned unchanged.
		pad = (bytesPerEncryptBlock - (currentlen % bytesPerEncryptBlock)) % bytesPerEncryptBlock;

		// Both methods zero-fill in the same way, and neither writes a marker byte.
		switch (padding) {
		case METHOD1:
			if (pad <= 0)
				return plaintext;
			pad = (data_len + extra_len) + pad;
			byte[] padded = new byte[pad];
			System.arraycopy(plaintext, 0, padded, 0, plaintext.length);
			return padded;
		case METHOD2:
			if (pad <= 0)
				return plaintext;
			pad = (data_len + extra_len) + pad;
			byte[] temp = new byte[pad];
			System.arraycopy(plaintext, 0, temp, 0, plaintext.length);
			return temp;
		}
		return plaintext;
	}

	@Override
	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	@Override
	public byte[] getNISTCMAC(IKeyData keyData, byte[] data){
		
		byte[] ivValue =  null; 
		ivValue = new byte[cipher.getBlockSize()];
		Arrays.fill(ivValue, (byte)0x00);
		
		return getNISTCMAC(keyData,data,ivValue);
		
	}

	@Override
	public byte[] getCMAC(IKeyData keyData, byte[] data, byte[] ivdata) {
		// The three-argument form always throws NotSupportedException in this class.
		throw new NotSupportedException(strings[3]);
	}
	@Override
	public byte[] getNISTCMAC(IKeyData keyData, byte[] data, byte[] ivdata) {

		KeyData kd = (KeyData)keyData;
		Key key = kd.getKey();

		int byteSize = cipher.getBlockSize();
		// The copy matters because METHOD1 returns its input when no padding is needed, and the
		// last block is XORed in place below.
		byte[] paddedData = data.length == 0 ? new byte[byteSize]
				: addPadding(Arrays.copyOf(data, data.length), PaddingMethod.METHOD1, 0);

		byte[] subKey1 = null;

		byte[] resultKey1 = new byte[byteSize];
		byte[] resultKey2 = new byte[byteSize];
		try {
			try {
				if (mode == ICrypto.CryptAlgoMode.CBC)
					cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[byteSize]));
				else
					cipher.init(Cipher.ENCRYPT_MODE, key);
			} catch (InvalidKeyException e) {
				throw new SecurityException(e.getMessage());
			} catch (InvalidAlgorithmParameterException e) {
				throw new SecurityException(e.getMessage());
			}
			// L is the encryption of a zero block. K1 (resultKey1) is L shifted left one bit, with
			// rb XORed into its last byte when L's top bit was set. rb is 0x87 for 16-byte blocks
			// and 0x1b otherwise.
			subKey1 = new byte[byteSize];
			subKey1 = cipher.doFinal(subKey1);
			System.arraycopy(utility.shiftOneBitLeft(subKey1), 0, resultKey1, 0, resultKey1.length);		

			if((subKey1[0] & 0x80) != 0) {
				byte rb = 0;
				if (byteSize == 16) 
					rb = (byte)0x87;
				else 
					rb = (byte)0x1b;  

				byte value = resultKey1[resultKey1.length - 1];
				value = (byte) (value ^ rb);

				resultKey1[resultKey1.length - 1] = value; 
			}
			int byteNLen = data.length % byteSize;
			// A non-empty input made of whole blocks keeps its last block and XORs it with K1.
			// With block size 8, 16 bytes of data have bytes 8 to 15 XORed with K1.
			if(byteNLen == 0 && data.length > 0){
				byte[] itemMToXor = Arrays.copyOfRange(paddedData, paddedData.length - byteSize, paddedData.length);
				byte[] xorData = utility.xor(itemMToXor, resultKey1);
				System.arraycopy(xorData, 0, paddedData, paddedData.length - byteSize, byteSize);
			}
			else{
				// Otherwise 0x80 goes right after the data, and K2, derived from K1 the same way
				// K1 came from L, masks the last block. With block size 8, 5 bytes become 8, with
				// 0x80 at index 5.
				paddedData[data.length] = (byte) 0x80;
				System.arraycopy(utility.shiftOneBitLeft(resultKey1), 0, resultKey2, 0, resultKey2.length);
				if((resultKey1[0] & 0x80) != 0){
					byte rb = 0;
					if (byteSize == 16) 
						rb = (byte)0x87;
					else 
						rb = (byte)0x1b;           
					byte value = resultKey2[resultKey2.length - 1];
					value = (byte) (value ^ rb);
					resultKey2[resultKey2.length - 1] = value; 
				}

				byte[] itemMToXor = Arrays.copyOfRange(paddedData, paddedData.length - byteSize, paddedData.length);
				byte[] xorData = utility.xor(itemMToXor, resultKey2);
				System.arraycopy(xorData, 0, paddedData, paddedData.length - byteSize, byteSize);
			}
			// Chaining starts from ivdata. The full final encrypted block is returned without
			// truncation.
			byte[] result = ivdata;
			for(int i = 0; i < paddedData.length; i += byteSize){
				byte[] block = Arrays.copyOfRange(paddedData, i, i + byteSize);
				byte[] itemToXor = utility.xor(result, block);
				result = cipher.doFinal(itemToXor);
			}		
			return result;
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	@Override
	public IKeyData getKeyInfo(byte[] key) {

		Key key1 = null; 

		byte[] finalkey = null;
		// A 16-byte key is stretched to 24 bytes by repeating its first 8 bytes: index 16 takes
		// key[0] and index 23 takes key[7]. Any other length is used unchanged.
		if (key.length == 16) {
			finalkey = new byte[24];
			for (int i = 0; i<finalkey.length; i++) {
				finalkey[i] = key[i % 16];
			}
		} else {
			finalkey = key;
		}
		// The algorithm name passed to SecretKeySpec comes from the string table.
		key1 = new SecretKeySpec(finalkey, strings[0]);
		KeyData kd= new KeyData();
		kd.setKey(key1);
		return kd;
	}

}

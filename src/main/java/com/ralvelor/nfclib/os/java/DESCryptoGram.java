/*
 * Triple-DES (DESede) encryption, decryption, zero padding and two MAC variants over one Cipher,
 * chosen at construction, which every method re-initialises before use. encrypt and decrypt pass
 * the IV only in CBC mode. The MAC methods do their own chaining: they XOR the running value into
 * each 8-byte block and encrypt that block alone, so in CBC mode the cipher's own IV is a zero
 * block and adds nothing. getCMAC is a plain CBC-MAC over zero-padded data, while getNISTCMAC
 * derives the two CMAC subkeys and masks the last block with one of them. Calls must not overlap,
 * since they share the Cipher.
 */
package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.exceptions.SmartCardRunTimeException;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESCryptoGram implements ICryptoGram {

	/**
	 * Created only for CBC and ECB, so every other method needs one of those two modes.
	 */
	private Cipher cipher = null;
	private IUtility utility = null;
	private ICrypto.CryptAlgoMode mode;

	public DESCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility) {
		this.utility = utility;
		this.mode = mode;
		switch (mode) {
		case CBC:
			try {
				cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			} catch (NoSuchAlgorithmException e) {
			} catch (NoSuchPaddingException e) {
			}
			break;
		case ECB:
			try {
				cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			} catch (NoSuchAlgorithmException e) {
			} catch (NoSuchPaddingException e) {
			}
			break;
		default:
			break;
		}

	}

	@Override
	public byte[] encrypt(byte[] key, byte[] iv, byte[] data) {

		
		// A null IV becomes an all-zero IV of one block, 8 bytes for DESede. In ECB mode the IV is
		// not passed.
		if(iv == null){
			iv = new byte[cipher.getBlockSize()];
		}
		
		IvParameterSpec ivParameameterSpec = new IvParameterSpec(iv);
		
		try {
			
			if(mode==ICrypto.CryptAlgoMode.CBC){
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"),
					ivParameameterSpec);
			}else{
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			}
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}
		try {
			// Key or IV errors throw SmartCardRunTimeException with code 1. A doFinal failure,
			// such as data that is not a multiple of 8 bytes under NoPadding, gives a null result
			// instead.
			return cipher.doFinal(data);
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		}
		return null;
	}

	@Override
	public byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
		
		
		if(iv == null){
			iv = new byte[cipher.getBlockSize()];
		}
		
		IvParameterSpec ivParameameterSpec = new IvParameterSpec(iv);
			
		try {
			
			if(mode==ICrypto.CryptAlgoMode.CBC){
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"),
					ivParameameterSpec);
			}else{
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
			}
			
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}
		try {
			// Same failure rule as encrypt: a bad block length gives null.
			return cipher.doFinal(data);
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		}
		return null;
	}

	@Override
	public byte[] getCMAC(byte[] key, byte[] data) {
		byte[] iv = new byte[cipher.getBlockSize()];
		IvParameterSpec ivParameameterSpec = new IvParameterSpec(iv);

		try {
			
			if(mode==ICrypto.CryptAlgoMode.CBC){
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"),
					ivParameameterSpec);
			}else{
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			}
			
		} catch (InvalidKeyException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (InvalidAlgorithmParameterException e) {
		}
		int blockSize = cipher.getBlockSize();
		// The chain starts at zero. With empty data the loop never runs, and this zero block is
		// returned.
		byte[] cmac = new byte[blockSize];

		// addPadding ignores the method and zero-fills to a multiple of 8, so 13 bytes become 16.
		data = addPadding(data, PaddingMethod.METHOD2, 0);

		int offset = 0;

		while (offset < data.length) {

			try {
				// The previous result is XORed into the block, which is then encrypted alone; in
				// CBC mode the cipher's IV is zero, so this equals a CBC-MAC. The last 8-byte
				// result is returned untruncated.
				cmac = cipher.doFinal(utility.xor(cmac,
						Arrays.copyOfRange(data, offset, offset + blockSize)));

			} catch (IllegalBlockSizeException e) {
			} catch (BadPaddingException e) {
			}
			offset += blockSize;

		}
		return cmac;
	}

	@Override
	public byte[] addPadding(byte[] data, PaddingMethod method,int alreadyMessedLength) {
		if (data == null)
			return data;

		if (data.length == 0)
			return data;

		int blockSize = 8;
		int diff = 0;
		// The method argument is not used. For example, 13 bytes with alreadyMessedLength 0 give
		// diff 3 and a 16-byte array. The new array also holds alreadyMessedLength zero bytes
		// after the data.
		diff = blockSize - (((data.length)+alreadyMessedLength) % blockSize);
		if (diff == 8) { // diff is 8 when the length is already a multiple of the block size
			diff = 0;
		}

		if (diff > 0) {
			byte[] temp = new byte[data.length+alreadyMessedLength + diff];
			System.arraycopy(data, 0, temp, 0, data.length);
			return temp;
		} else {
			// Aligned input comes back as the same array, not a copy.
			return data;
		}

	}
	
	@Override
	public int getBlockSize() {
		return cipher.getBlockSize();
	}
	
	@Override
	public byte[] getNISTCMAC(byte[] key, byte[] data) {
		
		byte[] iv = new byte[cipher.getBlockSize()];
		Arrays.fill(iv, (byte) 0x00);

		return getNISTCMAC(key, data, iv);
	}
	
	@Override
	public byte[] getCMAC(byte[] key, byte[] data, byte[] iv) {
		return null;
	}
	

	@Override
	public byte[] getNISTCMAC(byte[] key, byte[] data, byte[] iv) {

		int blockSize = cipher.getBlockSize();

		// addPadding returns aligned input as the same array, and the last block is later XORed in
		// place. Copying first keeps the caller's array unchanged. Empty data becomes one zero
		// block.
		byte[] messedData = data.length == 0 ? new byte[blockSize]
				: addPadding(Arrays.copyOf(data, data.length), PaddingMethod.METHOD1,0);

		byte[] k1 = new byte[blockSize];
		byte[] k2 = new byte[blockSize];

		try {
			
			if(mode==ICrypto.CryptAlgoMode.CBC){
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key,"DESede"),
					new IvParameterSpec(new byte[blockSize]));
			}else{
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key,"DESede"));
			}
			
		} catch (InvalidKeyException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (InvalidAlgorithmParameterException e) {
		}

		byte[] zeroData = new byte[blockSize];
		byte[] cmacZero;
		try {

			// subkey k1 derived from the encrypted zero block
			cmacZero = cipher.doFinal(zeroData);
			System.arraycopy(utility.shiftOneBitLeft(cmacZero), 0, k1, 0,
					blockSize);
			// DESede blocks are 8 bytes, so the 0x1B constant applies here; 0x87 is for 16-byte
			// blocks.
			if ((cmacZero[0] & 0x80) != 0) {
				if (blockSize == 16) {
					k1[blockSize - 1] ^= 0x87;
				} else {
					k1[blockSize - 1] ^= 0x1B;
				}
			}

			// padding
			if (data.length > 0 && (data.length % blockSize) == 0) {
				// A complete final block is masked with k1 and gets no 0x80 marker.
				byte[] oneLastBlock = Arrays.copyOfRange(messedData,
						messedData.length - blockSize, messedData.length);
				oneLastBlock = utility.xor(oneLastBlock, k1);
				System.arraycopy(oneLastBlock, 0, messedData,
						messedData.length - blockSize, blockSize);

			} else { // partial block: pad with 0x80 and xor the last block
						// with k2

				messedData[data.length] = (byte) 0x80;

				// Otherwise 0x80 goes right after the data, and k2 is k1 shifted left one bit,
				// with the same conditional constant. For example, 13 bytes give 0x80 at index 13,
				// and bytes 8-15 are XORed with k2. Empty data gives 0x80 at index 0.
				System.arraycopy(utility.shiftOneBitLeft(k1), 0, k2, 0,
						blockSize);

				if ((k1[0] & 0x80) != 0) {
					if (blockSize == 16) {
						k2[blockSize - 1] ^= 0x87;
					} else {
						k2[blockSize - 1] ^= 0x1B;
					}
				}

				byte[] lastBlock = Arrays.copyOfRange(messedData,
						messedData.length - blockSize, messedData.length);
				byte[] xorBytes = utility.xor(lastBlock, k2);
				System.arraycopy(xorBytes, 0, messedData, messedData.length
						- blockSize, blockSize);
			}

			// all blocks should be done now

			int offset = 0;

			while (offset < messedData.length) {

				// Chaining starts from the given iv, and the final 8-byte value is returned.
				iv = cipher.doFinal(utility.xor(iv,
						Arrays.copyOfRange(messedData, offset, offset
								+ blockSize)));

				offset += blockSize;

			}

		} catch (IllegalBlockSizeException e) {

			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (BadPaddingException e) {

			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}

		return iv;
	}
}

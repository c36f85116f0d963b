/*
 * Wraps one JCE DESede cipher without padding and offers encryption, decryption, padding, key
 * objects and two kinds of MAC over it. Each operation re-initialises the shared Cipher with the
 * Key taken from a KeyData, which getKeyInfo creates. getCMAC is a plain chained MAC over
 * zero-padded data from a zero start. getNISTCMAC derives two subkeys from the encryption of a
 * zero block, marks and masks the last block and then chains; the three-argument getCMAC refuses
 * to run and points callers to getNISTCMAC. DESede blocks are 8 bytes, so IVs, subkeys and results
 * here are 8 bytes long.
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
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the {@link ICryptoGram} Interface and provides 
 * DESede Cryptographic functionalities for use by the NXP NFC Library
 */

class DesCryptoGram implements ICryptoGram {

	/**
	 * Created once per instance from the mode and re-initialised by every operation before its
	 * doFinal.
	 */
	Cipher cipher = null;
	/**
	 * Null unless the three-argument constructor supplied one; it decides whether getKeyInfo
	 * converts keys through a factory.
	 */
	private Provider provider = null;
	IUtility utility = null;
	ICrypto.CryptAlgoMode mode;

	/**
	 * Constructor used to initialize the Cipher object to DESede Cipher function given the <b>mode</b>
	 * Uses the standard default provide as per JRE.
	 * @param mode the selected mode of operation (CBC / ECB)
	 * @param utility the {@link IUtility} object
	 */
	public DesCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility) {
		this.utility = utility;
		this.mode = mode;
		// Each handled mode maps to a fixed DESede transformation without padding, so all doFinal
		// input must be a multiple of 8 bytes.
		switch (mode) {
		case CBC:
			try {
				cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		case ECB:
			try {
				cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		}
	}
	
	/**
	 * Constructor used to initialize the Cipher object to DESede Cipher function given the <b>mode</b>
	 * @param mode the selected mode of operation (CBC / ECB)
	 * @param utility the {@link IUtility} object
	 * @param provider the {@link Provider} object as initialized by the user
	 */
	public DesCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility, Provider provider) {
		this.provider = provider;
		this.utility = utility;
		this.mode = mode;
		switch (mode) {
		case CBC:
			try {
				// Same mapping, but the cipher comes from the given provider; if that provider
				// lacks the transformation, the NoSuchAlgorithmException is rethrown as
				// SecurityException.
				cipher = Cipher.getInstance("DESede/CBC/NoPadding", provider);
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		case ECB:
			try {
				cipher = Cipher.getInstance("DESede/ECB/NoPadding", provider);
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		}
	}

	@Override
	public byte[] encrypt(IKeyData keyData, byte[] iv, byte[] data) {
		Key key = ((KeyData) keyData).getKey();
		// A null IV becomes a zero block of 8 bytes.
		if (iv == null) {
			iv = new byte[cipher.getBlockSize()];
		}
		IvParameterSpec spec = new IvParameterSpec(iv);
		try {
			// The IV is used only in CBC; ECB initialises with the key alone.
			if (mode == ICrypto.CryptAlgoMode.CBC) {
				cipher.init(Cipher.ENCRYPT_MODE, key, spec);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
		} catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		}
		try {
			// Data must already be block-aligned; otherwise an IllegalBlockSizeException surfaces
			// as SecurityException.
			return cipher.doFinal(data);
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	@Override
	public byte[] decrypt(IKeyData keyData, byte[] iv, byte[] data) {
		Key key = ((KeyData) keyData).getKey();
		if (iv == null) {
			iv = new byte[cipher.getBlockSize()];
		}
		IvParameterSpec spec = new IvParameterSpec(iv);
		try {
			// Mirrors encrypt: only CBC takes the IV.
			if (mode == ICrypto.CryptAlgoMode.CBC) {
				cipher.init(Cipher.DECRYPT_MODE, key, spec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key);
			}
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
		Key key = ((KeyData) keyData).getKey();
		// A zero IV, so in CBC each single-block doFinal gives the same result as ECB.
		byte[] iv = new byte[cipher.getBlockSize()];
		IvParameterSpec spec = new IvParameterSpec(iv);
		try {
			if (mode == ICrypto.CryptAlgoMode.CBC) {
				cipher.init(Cipher.ENCRYPT_MODE, key, spec);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
		} catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		}

		// The running value starts as a fresh zero block, separate from the array handed to the
		// IvParameterSpec.
		iv = new byte[cipher.getBlockSize()];
		// METHOD1 only zero-fills, e.g. 10 bytes to 16, with no marker byte and no subkeys; empty
		// data stays empty, the loop does not run and the zero block is returned.
		byte[] dataPad = addPadding(data, PaddingMethod.METHOD1, 0);
		for (int index = 0; index < dataPad.length; index = index
				+ iv.length) {
			try {
				// Each doFinal resets the cipher, so the chain is carried only by XORing the
				// running value into the next block before encrypting it.
				iv = cipher.doFinal(utility.xor(iv, Arrays.copyOfRange(dataPad,
						index, index + iv.length)));
			} catch (IllegalBlockSizeException e) {
				throw new SecurityException(e.getMessage());
			} catch (BadPaddingException e) {
				throw new SecurityException(e.getMessage());
			}

		}
		return iv;
	}

	@Override
	public byte[] addPadding(byte[] data, PaddingMethod method, int amendment) {
		if (data == null)
			return data;
		if (data.length == 0)
			return data;
		byte[] temp = null;
		byte[] ret = data;
		int blockSize = cipher.getBlockSize();
		// With the amendment counted as length, pad is the distance to the next 8-byte boundary:
		// 10 bytes give tempLen 2 and pad 6, and aligned input gives pad 0 through the outer
		// modulo.
		int tempLen = (data.length + amendment) % blockSize;
		int pad = (blockSize - tempLen) % blockSize;
		switch (method) {
		case METHOD1:
			// METHOD1 returns a new zero-filled copy even when pad is 0.
			temp = new byte[data.length + amendment + pad];
			System.arraycopy(data, 0, temp, 0, data.length);
			ret = temp;
			break;
		case METHOD2:
			// METHOD2 places 0x80 at the first pad byte and returns aligned input as the original
			// array without a marker.
			if (pad > 0) {
				temp = new byte[data.length + amendment + pad];
				System.arraycopy(data, 0, temp, 0, data.length);
				temp[data.length] = (byte) 0x80;
				ret = temp;
			}
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	@Override
	public byte[] getNISTCMAC(IKeyData keyData, byte[] data) {
		// Starts the chain from a zero block of the cipher's size.
		byte[] iv = new byte[cipher.getBlockSize()];
		Arrays.fill(iv, (byte) 0x00);
		return getNISTCMAC(keyData, data, iv);
	}

	@Override
	public byte[] getCMAC(IKeyData keyData, byte[] data, byte[] initVector) {
		// Always throws; callers that need a starting value use getNISTCMAC.
		throw new NotSupportedException(
				"This method is not implemented , please use getNISTCMAC instead");
	}

	@Override
	public byte[] getNISTCMAC(IKeyData keyData, byte[] data, byte[] initVector) {
		Key key = ((KeyData) keyData).getKey();
		byte[] iv = initVector;
		int blockSize = cipher.getBlockSize();
		if (iv == null) {
			iv = new byte[cipher.getBlockSize()];
			Arrays.fill(iv, (byte) 0x00);
		}

		// Empty data becomes one zero block so it can carry the marker; otherwise METHOD1
		// zero-pads, e.g. 12 bytes to 16.
		byte[] dataPad = data.length == 0 ? new byte[blockSize]
				: addPadding(data, PaddingMethod.METHOD1, 0);
		byte[] k1 = new byte[blockSize], k2 = new byte[blockSize];

		try {
			// ECB initialises with the key only and CBC with a zero IV. The caller's IV enters
			// only through the XOR in the chaining loop.
			if (mode == ICrypto.CryptAlgoMode.CBC) {
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[blockSize]));
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
		} catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		}

		try {
			// L is the encryption of a zero block; k1 is L shifted left one bit, and when L's top
			// bit was set the last byte is XORed with 0x1b, the branch taken for 8-byte blocks.
			byte[] l = cipher.doFinal(new byte[blockSize]);

			System.arraycopy(utility.shiftOneBitLeft(l), 0, k1, 0, blockSize);
			if ((l[0] & 0x080) != 0)
				k1[blockSize - 1] ^= (blockSize == 16) ? (byte) 0x87
						: (byte) 0x1b;

			// If data does not need to be padded
			if (data.length % blockSize == 0 && data.length > 0) {
				// Non-empty aligned data, e.g. 16 bytes, keeps its length and its last block is
				// XORed with k1.
				System.arraycopy(
						utility.xor(Arrays.copyOfRange(dataPad,
								dataPad.length - blockSize, dataPad.length), k1),
						0, dataPad, dataPad.length - blockSize, blockSize);
				// If data needs to be padded
			} else {
				// For 12 bytes the marker lands at index 12 and the last block is XORed with k2,
				// k1 shifted again under the same rule; empty data gets the marker at index 0 and
				// one block is encrypted.
				dataPad[data.length] = (byte) 0x80;
				System.arraycopy(utility.shiftOneBitLeft(k1), 0, k2, 0,
						blockSize);
				if ((k1[0] & 0x080) != 0)
					k2[blockSize - 1] ^= (blockSize == 16) ? (byte) 0x87
							: (byte) 0x1b;
				System.arraycopy(
						utility.xor(Arrays.copyOfRange(dataPad,
								dataPad.length - blockSize, dataPad.length), k2),
						0, dataPad, dataPad.length - blockSize, blockSize);
			}
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		}

		// Actual logic of CMAC. Reuses the iv variable as the chaining value
		int i = 0;
		while (i < dataPad.length) {
			try {
				// Each doFinal resets the cipher, so blocks are linked only by this XOR with the
				// running value; the last result is the MAC.
				iv = cipher.doFinal(utility.xor(iv, Arrays.copyOfRange(dataPad,
						i, i + blockSize)));
			} catch (IllegalBlockSizeException e) {
				throw new SecurityException(e.getMessage());
			} catch (BadPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			i = i + blockSize;
		}
		return iv;
	}

	@Override
	public IKeyData getKeyInfo(byte[] keyBytes) {
		// Wraps the whole byte array as a DESede key.
		SecretKey key = new SecretKeySpec(keyBytes, "DESede");
		if (provider != null) { // specific provider requested for
			try {
				// The factory rebuilds the key through the given provider; if that fails, the
				// error is logged and the plain SecretKeySpec is used.
				key = SecretKeyFactory.getInstance("DESede", provider)
						.generateSecret((KeySpec) key);
			} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
				Logger.getLogger("NxpNfcLib-DESCryptoGram").log(Level.INFO,
						"Error", e);
			}
		}
		KeyData keyData = new KeyData();
		keyData.setKey(key);
		return keyData;
	}

}

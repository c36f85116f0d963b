/*
 * Wraps one javax.crypto Cipher, chosen at construction from a mode, to encrypt and decrypt byte
 * arrays, pad them to 16-byte boundaries, and compute a CMAC-style tag. The cipher is shared
 * state: encrypt, decrypt and getCMAC each re-initialise it with the given key before use, so
 * overlapping calls on one instance would disturb each other. getCMAC uses the IUtility helper for
 * bit shifting and XOR, and reuses addPadding to size its working buffer. Checked crypto
 * exceptions are rethrown as SmartCardRunTimeException with code 1.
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

public class AESCryptoGram implements ICryptoGram {
	/**
	 * Five strings built once by the static block: indexes 2 and 1 frame the transformation name,
	 * and 3, 0 and 4 name the key algorithm for encrypt, decrypt and getCMAC.
	 */
	private static final String[] encodedStrings;

	static {
		String strings[] = new String[5];
		int i = 0;
		int j = -1;
		// The switch steps j from -1 through 0 to 3 and then 4, filling slots 0 to 4 in order; the
		// loop breaks after storing the slot written when j becomes 4, so exactly five entries are
		// set.
		do {
			String s;
			switch (j) {
			default:
				s = "";
				j = 0;
				break;

			case 0:
				s = "";
				j = 1;
				break;

			case 1:
				s = "";
				j = 2;
				break;

			case 2:
				s = "";
				j = 3;
				break;

			case 3:
				s = "";
				j = 4;
				break;
			}
			// each character is XORed with a repeating five-value mask
			char ac[] = s.toCharArray();
			for (int k = 0; k < ac.length; k++) {
				int mask;
				switch (k % 5) {
				case 0:
					mask = 84;
					break;
				case 1:
					mask = 61;
					break;
				case 2:
					mask = 118;
					break;
				case 3:
					mask = 72;
					break;
				default:
					mask = 56;
					break;
				}
				ac[k] ^= mask;
			}

			strings[i] = (new String(ac)).intern();
			if (j == 4)
				break;
			i++;
		} while (true);
		encodedStrings = strings;
	}
	AESCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility) {
		this.utility = utility;
		this.mode = mode;
		try {
			// The transformation is encodedStrings[2], the mode's toString and encodedStrings[1]
			// joined together.
			cipher = Cipher.getInstance((encodedStrings[2] + mode.toString() + encodedStrings[1]));
		} catch (NoSuchAlgorithmException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (NoSuchPaddingException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}
	}

	@Override
	public byte[] encrypt(byte key[], byte iv[], byte plainBytes[]) {
		try {
			byte computedIV[] = iv;
			// A null IV becomes an all-zero block of the cipher's block size.
			if (computedIV == null)
				computedIV = new byte[cipher.getBlockSize()];
			SecretKeySpec secretKey = new SecretKeySpec(key, encodedStrings[3]);
			// Opmode 1 is Cipher.ENCRYPT_MODE; ECB is initialised without an IV, and every other
			// mode gets one.
			if (mode == ICrypto.CryptAlgoMode.ECB)
				cipher.init(1, secretKey);
			else
				cipher.init(1, secretKey, new IvParameterSpec(computedIV));
			return cipher.doFinal(plainBytes);
		} catch (InvalidKeyException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (InvalidAlgorithmParameterException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (IllegalBlockSizeException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (BadPaddingException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}
	}

	@Override
	public byte[] decrypt(byte key[], byte iv[], byte cipherBytes[]) {
		try {
			byte computedIV[] = iv;
			if (computedIV == null)
				computedIV = new byte[cipher.getBlockSize()];
			SecretKeySpec secretKey = new SecretKeySpec(key, encodedStrings[0]);
			// Opmode 2 is Cipher.DECRYPT_MODE; here only CBC gets the IV, and all other modes are
			// initialised without it.
			if (mode == ICrypto.CryptAlgoMode.CBC)
				cipher.init(2, secretKey, new IvParameterSpec(computedIV));
			else
				cipher.init(2, secretKey);
			return cipher.doFinal(cipherBytes);
		} catch (InvalidKeyException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (InvalidAlgorithmParameterException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (IllegalBlockSizeException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (BadPaddingException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}
	}

	@Override
	public byte[] addPadding(byte plainBytes[], PaddingMethod paddingMethod, int cla) {
		// Null and empty input come back as the same reference, unpadded.
		if (plainBytes == null)
			return plainBytes;
		if (plainBytes.length == 0)
			return plainBytes;
		// Bytes needed for plainBytes plus cla to reach a multiple of 16, or 0 when already
		// aligned; e.g. length 20 with cla 0 gives (16-4)%16 = 12 and a 32-byte result, while
		// length 13 with cla 3 gives 0 and a 16-byte result.
		int paddingLaglth = (16 - (plainBytes.length + cla) % 16) % 16;
		switch (paddingMethod) {
		case METHOD1: {
			// zero padding up to the next 16-byte boundary
			byte returnArr[] = new byte[plainBytes.length + cla + paddingLaglth];
			// The cla bytes and the padding stay zero because new arrays are zero-filled.
			System.arraycopy(plainBytes, 0, returnArr, 0, plainBytes.length);
			return returnArr;
		}
		case METHOD2: {
			// 0x80 marker followed by zeros, only when not already aligned
			if (paddingLaglth <= 0)
				return plainBytes;
			byte returnArr[] = new byte[plainBytes.length + cla + paddingLaglth];
			System.arraycopy(plainBytes, 0, returnArr, 0, plainBytes.length);
			// Only the byte right after the data is set to 0x80; the rest of the tail stays zero.
			returnArr[plainBytes.length] = -128;
			return returnArr;
		}
		default:
			return plainBytes;
		}
	}

	@Override
	public byte[] getCMAC(byte key[], byte message[], byte iv[]) {
		byte IV[] = iv;
		// An empty message is processed as one zero block; otherwise it is zero-padded to a
		// 16-byte multiple, which leaves room for the 0x80 marker written below when the length is
		// not aligned.
		byte messageToProcess[] = message.length == 0 ? new byte[16] : addPadding(message, PaddingMethod.METHOD1, 0);
		byte K1[] = new byte[16];
		byte K2[] = new byte[16];
		try {
			if (mode == ICrypto.CryptAlgoMode.ECB)
				cipher.init(1, new SecretKeySpec(key, encodedStrings[4]));
			else
				cipher.init(1, new SecretKeySpec(key, encodedStrings[4]), new IvParameterSpec(new byte[16]));
			int blockSize = cipher.getBlockSize();
			// Each doFinal returns the cipher to its initialised state, so every single-block call
			// here is a plain block encryption under the zero IV; this first one encrypts a zero
			// block to seed the subkeys.
			byte finalLastBlock[] = cipher.doFinal(new byte[blockSize]);

			// subkey K1: shift left, conditionally XOR with the reduction constant
			System.arraycopy(utility.shiftOneBitLeft(finalLastBlock), 0, K1, 0, K1.length);
			// 135 is 0x87 for 16-byte blocks and 27 is 0x1B for 8-byte blocks, applied only when
			// the bit shifted out of the top was 1.
			if ((finalLastBlock[0] & 0x80) != 0)
				K1[K1.length - 1] ^= (blockSize == 16) ? 135 : 27;

			// A non-empty message made of whole blocks has its last block XORed with K1; e.g. a
			// 32-byte message uses K1 on bytes 16 to 31.
			if (message.length > 0 && message.length % blockSize == 0) {
				byte lastBlockXorK1[] = utility.xor(Arrays.copyOfRange(messageToProcess,
						messageToProcess.length - blockSize, messageToProcess.length), K1);
				System.arraycopy(lastBlockXorK1, 0, messageToProcess, messageToProcess.length - blockSize, blockSize);
			} else {
				// Otherwise 0x80 goes right after the data, e.g. at index 20 of a 32-byte buffer
				// for a 20-byte message, or at index 0 for an empty one, and K2 masks the last
				// block.
				messageToProcess[message.length] = -128;
				// subkey K2 derived from K1 the same way
				System.arraycopy(utility.shiftOneBitLeft(K1), 0, K2, 0, K2.length);
				if ((K1[0] & 0x80) != 0)
					K2[K2.length - 1] ^= (blockSize == 16) ? 135 : 27;
				byte lastBlockXorK2[] = utility.xor(Arrays.copyOfRange(messageToProcess,
						messageToProcess.length - blockSize, messageToProcess.length), K2);
				System.arraycopy(lastBlockXorK2, 0, messageToProcess, messageToProcess.length - blockSize, blockSize);
			}

			// CBC chaining over all blocks
			int j = 0;
			while (j < messageToProcess.length) {
				// Each block is XORed with the running value, starting from the iv argument, and
				// then encrypted; the value left after the last block is returned as the tag.
				IV = cipher.doFinal(utility.xor(IV, Arrays.copyOfRange(messageToProcess, j, j + blockSize)));
				j += blockSize;
			}
			return IV;
		} catch (IllegalBlockSizeException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (BadPaddingException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (InvalidKeyException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (InvalidAlgorithmParameterException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}
	}

	@Override
	public byte[] getCMAC(byte k2[], byte message[]) {
		// Starts the chain from a zero 16-byte value.
		return getCMAC(k2, message, new byte[16]);
	}

	@Override
	public byte[] getNISTCMAC(byte key[], byte message[]) {
		return null;
	}

	@Override
	public byte[] getNISTCMAC(byte key[], byte message[], byte iv[]) {
		return null;
	}

	@Override
	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	/**
	 * Shared by all methods and re-initialised by each crypto call before use.
	 */
	private Cipher cipher;
	private IUtility utility;
	private ICrypto.CryptAlgoMode mode;
}

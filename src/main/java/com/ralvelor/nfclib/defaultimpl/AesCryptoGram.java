/*
 * Wraps one JCE AES cipher without padding and builds encryption, decryption, padding, key objects
 * and a CMAC on it. The constructor fixes the transformation from the mode. Every operation
 * re-initialises the shared Cipher with the Key read from a KeyData before calling doFinal, so no
 * cipher state carries over between calls. getCMAC derives two subkeys from the encryption of a
 * zero block, pads the data with addPadding, masks the last block and then chains block
 * encryptions by hand. getKeyInfo produces the KeyData objects that the other methods cast back to
 * read their Key.
 */
package com.ralvelor.nfclib.defaultimpl;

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
 * AES Cryptographic functionalities for use by the NXP NFC Library
 */
class AesCryptoGram implements ICryptoGram {
	/**
	 * Shared by all methods and read directly by subclasses; each user calls init before doFinal.
	 */
	Cipher cipher = null;
	IUtility utility = null;
	private ICrypto.CryptAlgoMode mode = null;
	/**
	 * Null when the two-argument constructor is used; getKeyInfo converts keys through a factory
	 * only when it is set.
	 */
	private Provider provider = null;
	
	/**
	 * Constructor used to initialize the Cipher object to AES Cipher function given the <b>mode</b>
	 * Uses the standard default provide as per JRE.
	 * @param mode the selected mode of operation ( CBC / ECB )
	 * @param utility the {@link IUtility} object
	 */
	AesCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility) {
		this.utility = utility;
		this.mode = mode;
		try {
				// The transformation is built from the mode's name, for example AES/CBC/NoPadding,
				// so every doFinal input must be whole 16-byte blocks or an
				// IllegalBlockSizeException is rethrown as SecurityException.
				cipher = Cipher.getInstance("AES/" + mode.toString() + "/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new SecurityException(e.getMessage());
		}
	}
	
	/**
	 * Constructor used to initialize the Cipher object to AES Cipher function given the <b>mode</b>
	 * @param mode the selected mode of operation ( CBC / ECB )
	 * @param utility the {@link IUtility} object
	 * @param provider the {@link Provider} object as initialized by the user
	 */
	AesCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility, Provider provider) {
		this.utility = utility;
		this.mode = mode;
		this.provider = provider;
		try {
				cipher = Cipher.getInstance("AES/" + mode.toString() + "/NoPadding" , provider );
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new SecurityException(e.getMessage());
		}
	}
	
	@Override
	public byte[] encrypt(IKeyData keyData, byte[] iv, byte[] data) {
		Key key = ((KeyData)keyData).getKey();
		if (iv == null) {
			iv = new byte[ cipher.getBlockSize() ];
		}
		IvParameterSpec spec = new IvParameterSpec(iv);
		try {
			// Every mode other than ECB gets the IV; in ECB a given IV is ignored.
			if( mode != ICrypto.CryptAlgoMode.ECB ){
				cipher.init(Cipher.ENCRYPT_MODE, key, spec);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
			return cipher.doFinal(data);
		} catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	@Override
	public byte[] decrypt(IKeyData keyData, byte[] iv, byte[] data) {
		Key key = ((KeyData)keyData).getKey();
		if (iv == null) {
			iv = new byte[ cipher.getBlockSize() ];
		}
		try {
			// Only CBC receives the IV here, while encrypt passes it to every mode except ECB.
			if(mode == ICrypto.CryptAlgoMode.CBC) {
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key);
			}
				
			return cipher.doFinal(data);
		} catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		}
	}
	
	@Override
	public byte[] addPadding(byte[] data, PaddingMethod method,int amendment) {
		if(data == null) return data;
		if(data.length == 0 ) return data;
		byte[] temp = null;
		byte[] ret = data;
		int blockSize = cipher.getBlockSize();
		// The amendment counts as extra length before rounding: 5 bytes with amendment 27 give 32
		// % 16 = 0, so pad is 0 and METHOD1 returns 32 bytes.
		int tempLen = (data.length + amendment) % blockSize;
		// The outer modulo turns a full block of padding into zero, so aligned input gains no
		// bytes.
		int pad = (blockSize - tempLen) % blockSize;
		switch (method) {
		case METHOD1 :
			temp = new byte[data.length + amendment + pad ];
			System.arraycopy(data, 0, temp, 0, data.length);
			ret = temp;
			break;
		case METHOD2 :
			// METHOD2 marks the first pad byte with 0x80, so 20 bytes become 32 with byte 20 set;
			// aligned input comes back as the original array.
			if(pad > 0) {
				temp = new byte[data.length + amendment + pad];
				System.arraycopy(data, 0, temp, 0, data.length);
				temp[data.length] = (byte) 0x80;	
				ret = temp;
			}
			break;
		default :
			break;
		}
		return ret;
	}

	@Override
	public byte[] getCMAC(IKeyData keyData, byte[] data, byte[] initVector) {
		Key key = ((KeyData)keyData).getKey();
		byte[] iv = initVector;
		if(iv == null ) {
			iv = new byte[cipher.getBlockSize()];
			Arrays.fill(iv, (byte)0x00);
		}
		
		// Empty data becomes one zero block, because addPadding returns an empty array unchanged;
		// otherwise METHOD1 zero-pads, e.g. 20 bytes to 32.
		byte[] dataPad = data.length == 0 ? new byte[16] : addPadding(data, PaddingMethod.METHOD1,0);
		byte[] k1 = new byte[16], k2 = new byte[16];
		
		try {
			if (mode == ICrypto.CryptAlgoMode.CBC) {
				// A zero IV makes a single-block doFinal in CBC equal to ECB, so the caller's IV
				// enters only through the XOR in the loop.
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
			
			int blockSize = cipher.getBlockSize();
	        // L is the encryption of a zero block; k1 is L shifted left one bit, with the constant
	        // folded into the last byte when L's top bit was set.
	        byte[] l = cipher.doFinal(new byte[blockSize]);
	 
	        System.arraycopy(utility.shiftOneBitLeft(l), 0, k1, 0, 16);
	        if ((l[0] & 0x080) != 0)
	            k1[15] ^= (blockSize == 16) ? (byte) 0x87 : (byte) 0x1b;
	 
	        //If data does not need to be padded
	        if (data.length > 0 && data.length % blockSize == 0) {
	            // Non-empty aligned data, e.g. 32 bytes, keeps its length and only its last block
	            // is XORed with k1.
	            System.arraycopy(utility.xor(Arrays.copyOfRange(dataPad, dataPad.length -
	                blockSize, dataPad.length), k1), 0, dataPad, dataPad.length - blockSize, blockSize);
	        //If data needs to be padded
	        } else {
	            // For 20 bytes the marker goes at index 20 inside the zero padding and the last
	            // block is XORed with k2, which is k1 shifted once more under the same rule; empty
	            // data gets the marker at index 0.
	            dataPad[data.length] = (byte) 0x80;
	            System.arraycopy(utility.shiftOneBitLeft(k1), 0, k2, 0, 16);
	            if ((k1[0] & 0x080) != 0)
	                k2[15] ^= (blockSize == 16) ? (byte) 0x87 : (byte) 0x1b;
	            System.arraycopy(utility.xor(Arrays.copyOfRange(dataPad, dataPad.length -
	                blockSize, dataPad.length), k2), 0, dataPad, dataPad.length - blockSize, blockSize);
	        }
	 
	        //Actual logic of CMAC. Reuses the iv variable as the chaining value
	        int i = 0;
	        while(i < dataPad.length) {
	            // Each doFinal resets the cipher to its initialised state, so blocks are linked
	            // only by this XOR with the running value; the last result is the 16-byte MAC.
	            iv = cipher.doFinal(utility.xor(iv, Arrays.copyOfRange(dataPad, i, i+blockSize)));
	            i = i+blockSize;
	        }
	        
	        return iv;
			
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		}
		
	}

	@Override
	public byte[] getNISTCMAC(IKeyData keyData, byte[] data, byte[] initVector) {
		return null;
	}
	
	@Override
	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	@Override
	public byte[] getCMAC(IKeyData keyData, byte[] data) {
		// Same as the three-argument form, starting from a zero block.
		return getCMAC(keyData, data, new byte[16]);
		
	}

	@Override
	public byte[] getNISTCMAC(IKeyData keyData, byte[] data) {
		return null;
	}

	@Override
	public IKeyData getKeyInfo(byte[] keyBytes) {
		SecretKey key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
		if(provider != null ) { //specific provider requested for
			try {
				// SecretKeySpec is itself a KeySpec, so the provider's factory can rebuild the
				// key; on failure the error is logged and the plain SecretKeySpec is kept.
				key = SecretKeyFactory.getInstance("AES", provider).generateSecret((KeySpec) key);
			} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
				Logger.getLogger("NxpNfcLib-AESCryptoGram").log(Level.INFO,"Error" , e);
			} 
		}
		KeyData keyData = new KeyData();
		keyData.setKey(key);
		return keyData;
	}

}

/*
 * Wraps the JCE AES cipher for encryption and decryption with caller-chosen key and IV, pads data
 * to 16-byte blocks, and computes an AES CMAC. The transformation is built from the mode given at
 * construction with no padding, so callers pad with addPadding before encrypt or decrypt. getCMAC
 * pads the message itself and uses its own ECB cipher, leaving the shared cipher untouched. JCE
 * failures are rethrown as SmartCardRunTimeException with code 1.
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

/**
 * Encryption and decryption share one Cipher, and each call re-initialises it. A JCE Cipher must not be used
 * from several threads at once.
 */
public class AESCryptoGram implements ICryptoGram {
	
	private Cipher cipher =null;
	private IUtility utility = null;
	private ICrypto.CryptAlgoMode mode = null;
	
	AESCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility){
		this.utility = utility;
		this.mode = mode;
		try {
			// Example: CBC mode gives "AES/CBC/NoPadding"; the mode's toString must name a JCE
			// mode or the constructor throws.
			cipher=Cipher.getInstance("AES"+"/"+mode.toString()+"/NoPadding");
		} catch (NoSuchAlgorithmException nsae) {
			throw new SmartCardRunTimeException(nsae.getMessage(),1);
		} catch (NoSuchPaddingException nspe) {
			throw new SmartCardRunTimeException(nspe.getMessage(),1);
		}
	}
	
	@Override
	public byte[] encrypt(byte[] key, byte[] iv, byte[] data){
		try {
			// A null IV becomes an all-zero IV of one block, 16 bytes for AES.
			if(iv == null)
				iv = new byte[cipher.getBlockSize()];
			SecretKeySpec keySpec=new SecretKeySpec(key,"AES");
			// ECB takes no IV, so only the key is passed for it.
			if(mode != ICrypto.CryptAlgoMode.ECB)
				cipher.init(Cipher.ENCRYPT_MODE,keySpec,new IvParameterSpec(iv));
			else 
				cipher.init(Cipher.ENCRYPT_MODE,keySpec);
			// With no padding, input whose length is not a multiple of 16 makes doFinal throw,
			// which surfaces as SmartCardRunTimeException.
			return cipher.doFinal(data);
			
		} catch (InvalidKeyException ike) {
			throw new SmartCardRunTimeException(ike.getMessage(),1);
		} catch (InvalidAlgorithmParameterException iape) {
			throw new SmartCardRunTimeException(iape.getMessage(),1);
		} catch (IllegalBlockSizeException ibse) {
			throw new SmartCardRunTimeException(ibse.getMessage(),1);
		} catch (BadPaddingException bpe) {
			throw new SmartCardRunTimeException(bpe.getMessage(),1);
		}
	}
	
	@Override
	public byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
		try {
			if(iv == null)
				iv = new byte[cipher.getBlockSize()];
			SecretKeySpec keySpec=new SecretKeySpec(key,"AES");
			// Decryption passes the IV in every mode except ECB.
			if(mode != ICrypto.CryptAlgoMode.ECB)
				cipher.init(Cipher.DECRYPT_MODE,keySpec,new IvParameterSpec(iv));
			else 
				cipher.init(Cipher.DECRYPT_MODE,keySpec);
			return cipher.doFinal(data);
			
		} catch (InvalidKeyException ike) {
			throw new SmartCardRunTimeException(ike.getMessage(),1);
		} catch (InvalidAlgorithmParameterException iape) {
			throw new SmartCardRunTimeException(iape.getMessage(),1);
		} catch (IllegalBlockSizeException ibse) {
			throw new SmartCardRunTimeException(ibse.getMessage(),1);
		} catch (BadPaddingException bpe) {
			throw new SmartCardRunTimeException(bpe.getMessage(),1);
		}
	}
	
	@Override
	public byte[] addPadding(byte[] data, PaddingMethod method, int additionalSize) {
		if(data == null)
			return data;
		if(data.length == 0)
			return data;
		// Bytes needed so data plus additionalSize reaches a multiple of 16: 13 bytes with
		// additionalSize 0 need 3, and 16 bytes need 0.
		int paddingNeeded = (16-((data.length + additionalSize)%16))%16;		
		byte[] paddedArray=null;
		switch(method){
		// Zero fill: the result has additionalSize zero bytes after the data and then the padding;
		// with additionalSize 0 and no padding it is a same-length copy.
		case METHOD1:
			paddedArray = new byte[data.length + additionalSize + paddingNeeded];
			System.arraycopy(data, 0, paddedArray,0, data.length);
			return paddedArray;
		// Appends 0x80 and zeros; when no padding is needed the input array itself is returned and
		// additionalSize is ignored.
		case METHOD2:
			if(paddingNeeded > 0){
				paddedArray = new byte[data.length + additionalSize + paddingNeeded];
				System.arraycopy(data, 0, paddedArray,0, data.length);
				paddedArray[data.length] = (byte)0x80;
			}else {
				return data;
			}		
			return paddedArray;
		}
		// A method other than the two handled returns the input array unchanged.
		return data;
		
	}

	@Override
	public byte[] getCMAC(byte[] key, byte[] message, byte[] initialVector) {	
		// Zero-fills the message to whole blocks; an empty message stays empty and is replaced by
		// one zero block next.
		byte[] paddedMsg = addPadding(message,PaddingMethod.METHOD1,0);
		if(paddedMsg.length == 0)
			paddedMsg = new byte[16];
		final byte[] l = new byte[16];
		final byte[] kc2 = new byte[16];

		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key,"AES"));
		} catch (InvalidKeyException e) {
			throw new SmartCardRunTimeException(e.getMessage(),1);
		} catch (NoSuchAlgorithmException e) {
			throw new SmartCardRunTimeException(e.getMessage(),1);
		} catch (NoSuchPaddingException e) {
			throw new SmartCardRunTimeException(e.getMessage(),1);
		}
		
		int blockSize = cipher.getBlockSize(); 
		byte []  msg2 = null;
		try {
			// Encrypting a zero block gives the value from which both subkeys are derived.
			msg2 = cipher.doFinal(new byte[blockSize]);
		} catch (IllegalBlockSizeException e) {
			throw new SmartCardRunTimeException(e.getMessage(),1);
		} catch (BadPaddingException e) {
			throw new SmartCardRunTimeException(e.getMessage(),1);
		}
		// First subkey: that value shifted left one bit, with 0x87 XORed into the last byte when
		// the bit shifted out was set.
		System.arraycopy(utility.shiftOneBitLeft(msg2), 0, l,0,  16);
		if((msg2[0]&0x80) != 0){
			l[15] ^=  (blockSize == 16) ? (byte)0x87 : (byte)0x1b;
		}

		// A non-empty message of whole blocks has its last block XORed with the first subkey;
		// other messages use the second.
		if(message.length > 0 && message.length%blockSize == 0){
			System.arraycopy(utility.xor(Arrays.copyOfRange(paddedMsg, paddedMsg.length-blockSize, paddedMsg.length),l),0,paddedMsg,paddedMsg.length-blockSize,blockSize);
		}else{
			// Marks the end of the message; a 20-byte message becomes two blocks with 0x80 at
			// index 20 and zeros after it.
			paddedMsg[message.length]=(byte)0x80;
			// Second subkey: the first subkey shifted again, with the same conditional 0x87.
			System.arraycopy(utility.shiftOneBitLeft(l), 0,kc2,0,16);
			if((l[0]&0x80)!=0){
				kc2[15] ^= (blockSize==16) ? (byte)0x87 : (byte)0x1b;
			}
			System.arraycopy(utility.xor(Arrays.copyOfRange(paddedMsg, paddedMsg.length-blockSize, paddedMsg.length),kc2),0,paddedMsg,paddedMsg.length-blockSize,blockSize);
		}
		byte[] xorRet = null;
		// CBC chaining from initialVector, which must be 16 bytes; the last ciphertext block is
		// returned as the full 16-byte MAC.
		for(int i=0;i<paddedMsg.length;i+=blockSize){
			xorRet = utility.xor(initialVector, Arrays.copyOfRange(paddedMsg, i, i+blockSize));
			try {
				initialVector = cipher.doFinal(xorRet);
			} catch (IllegalBlockSizeException e) {
				throw new SmartCardRunTimeException(e.getMessage(),1);
			} catch (BadPaddingException e) {
				throw new SmartCardRunTimeException(e.getMessage(),1);
			}
		}	
		return initialVector;
	}


	@Override
	public int getBlockSize() {
		// Reports the shared cipher's block size, 16 for AES.
		return cipher.getBlockSize();
	}

	@Override
	public byte[] getNISTCMAC(byte[] key, byte[] message) {
		return null;
	}

	@Override
	public byte[] getCMAC(byte[] key, byte[] message) {
		// Starts the chain from an all-zero 16-byte IV.
		return getCMAC(key, message, new byte[16]);
	}

	@Override
	public byte[] getNISTCMAC(byte[] key, byte[] message, byte[] initialVector) {
		return null;
	}

}

/*
 * Wraps one javax.crypto Cipher in CBC or ECB mode, chosen at construction, to give encryption,
 * decryption, zero padding, a plain CBC-MAC and a CMAC with NIST-style subkeys. Every method
 * re-initialises the one shared Cipher before use, so calls on one object must not overlap across
 * threads. Transformation and key-algorithm names come from lookupStrings, filled by the static
 * initializer when the class loads. The IUtility supplies the XOR and one-bit left shift that the
 * MAC routines use.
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
	 * Shared by all methods; each one calls init before doFinal, so no key or direction from an
	 * earlier call carries over.
	 */
	Cipher cipher;

	private IUtility utility=null;
	ICrypto.CryptAlgoMode mode;
	public DESCryptoGram(ICrypto.CryptAlgoMode mode,IUtility utility) {
		this.utility=utility;
		this.mode=mode;
		// CBC takes the transformation in slot 1 and ECB the one in slot 0; any other mode leaves
		// cipher unassigned.
		switch(mode){
		case CBC:
			try {
				cipher=Cipher.getInstance(lookupStrings[1]);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				// cipher stays null
			}
			break;
		case ECB:
			try {
				cipher=Cipher.getInstance(lookupStrings[0]);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				// cipher stays null
			}
			break;
		default:
			break;	
		}
	}
	
	@Override
	public byte[] encrypt(byte[] key, byte[] iv, byte[] input) 
	{
		// A null IV becomes an all-zero block of the cipher's block size; the spec is built in ECB
		// too but only passed to init for CBC.
		if(iv==null){
			iv=new byte[cipher.getBlockSize()];
		}
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		try {
			if(mode== ICrypto.CryptAlgoMode.CBC)
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, lookupStrings[6]), ivSpec);
			else
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, lookupStrings[7]));
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) 
		{
			// Key or IV problems surface as SmartCardRunTimeException with code 1.
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}

		try {
			// Block-size and padding failures return null instead of throwing.
			return cipher.doFinal(input);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			return null;
		}


	}

	@Override
	public byte[] decrypt(byte[] key, byte[] iv, byte[] input) 
	{

		if(iv==null){
			iv=new byte[cipher.getBlockSize()];
		}
		// Mirrors encrypt, but takes the key algorithm names from slots 9 (CBC) and 8 (ECB).
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		try {
			if(mode== ICrypto.CryptAlgoMode.CBC)
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, lookupStrings[9]), ivSpec);
			else
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, lookupStrings[8]));
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) 
		{
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}

		try {
			return cipher.doFinal(input);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			return null;
		}



	}

	@Override
	public byte[] getCMAC(byte[] key, byte[] input) 
	{
		// Builds a CBC-MAC by hand: the input is zero-padded to a multiple of 8, and each block is
		// XORed with the running value y before being encrypted alone. For example, 13 bytes pad
		// to 16 and take two cipher calls. Empty input is returned unpadded, the loop never runs,
		// and the result is a zero block.
		byte[] iv=new byte[cipher.getBlockSize()];
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		try {
			if(mode== ICrypto.CryptAlgoMode.CBC)
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, lookupStrings[3]), ivSpec);
			else
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, lookupStrings[2]));
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) 
		{
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}

		// convert pt to the nearest block size.
		int blockSize = cipher.getBlockSize();
		byte[] y = new byte[blockSize]; //This is the initial block (value of 0x0).

		byte[] tmpPlainText = addPadding(input, ICryptoGram.PaddingMethod.METHOD2, 0);

		// doFinal resets the cipher to its state after init, so each call encrypts one block by
		// itself and the XOR with y does the chaining.
		for (int j = 0; j < tmpPlainText.length; j += blockSize) {
			try {
				y = cipher.doFinal(utility.xor(
						y,
						Arrays.copyOfRange(tmpPlainText, j, j + blockSize)));

			} catch (IllegalBlockSizeException | BadPaddingException e) {
				// block is skipped
			}
		}	
		return y;
	}

	@Override
	public byte[] addPadding(byte[] input, PaddingMethod method, int dataLength) {
		// Null or empty input is returned as is.
		if (input == null || (input != null && input.length == 0)){
			return input;
		}
		int length = input.length;

		// zero padding up to the next multiple of 8 bytes
		int padLen = ( 8 - ((length + dataLength) % 8)) % 8;

		int k = 0;
		if (padLen > 0)
			k = length + dataLength + (padLen);
		else
			return input;

		byte[] paddedData = new byte[k];
		System.arraycopy(input, 0, paddedData, 0, length);
		return paddedData;
	}

	@Override
	public int getBlockSize() 
	{
		return cipher.getBlockSize();
	}

	@Override
	public byte[] getNISTCMAC(byte[] key, byte[] input) 
	{
		byte[] iv=new byte[cipher.getBlockSize()];
		Arrays.fill(iv, (byte)0);
		// The IV is all zero.
		return getNISTCMAC(key,input,iv);
	}
	
	@Override
	public byte[] getCMAC(byte[] key, byte[] input,byte[] iv) 
	{
		return null;
	}

	/* Calculate NIST CMAC
	 * input: byte[] key
	 * input: byte[] data
	 * input: byte[] iv, initial chaining value
	 */
	@Override
	public byte[] getNISTCMAC(byte[] key, byte[] input,byte[] iv) {			
		int blockSize = cipher.getBlockSize();
		// The chaining value starts at the caller's IV, and the last encrypted block is the MAC.
		byte[] x = iv;		

		// The copy keeps the caller's array untouched, since addPadding returns aligned input
		// unchanged and the final-block XOR below writes into paddedData.
		byte[] paddedData = input.length == 0 ? new byte[blockSize]
				: addPadding(Arrays.copyOf(input, input.length), ICryptoGram.PaddingMethod.METHOD1, 0);

		// block size = "n"
		byte k1[] = new byte[blockSize];
		byte k2[] = new byte[blockSize];

		try {
			if(mode== ICrypto.CryptAlgoMode.CBC)
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, lookupStrings[5]), new IvParameterSpec(new byte[blockSize]));
			else
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, lookupStrings[4]));
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) 
		{
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}


		/*After generating the subkeys, 
		the MAC for data can be computed by the scheme of the cipher block chaining encryption of CBC-MAC.
		The subkeys k1 and k2 are used only in the final block.*/

		byte[] l= new byte[blockSize];  //ComputeL, in order to compute the subKey k1 and k2.
		try {
			// L is the encryption of a zero block; the CBC init uses a zero IV, so this is a raw
			// single-block encryption.
			l = cipher.doFinal(l);
		} catch (IllegalBlockSizeException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (BadPaddingException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}
		// Generate subkey
		//k1=l<<1;

		System.arraycopy(utility.shiftOneBitLeft(l),0, k1, 0, k1.length);

		//if Msb(l) = 1
		if((l[0] & (byte) 0x80) !=0)
		{

			//k1= k1 Xor Rb
			k1[k1.length-1]^=blockSize==16?(byte) 0x87:(byte) 0x1B ;

		}

		// This is the number of bytes in a trailing partial block. Example with 8-byte blocks: 13
		// bytes give lastByte 5, the 0x80 marker goes at index 13 and k2 is XORed into bytes 8 to
		// 15. 16 bytes give 0, and k1 is XORed into bytes 8 to 15.
		int lastByte = (input.length % blockSize);

		// key k1 is used for a complete last block,
		// key k2 for an incomplete last block, which gets the 0x80 marker
		if((lastByte!=0) || input.length == 0){
			// addPadding already zero-filled the bytes after this marker; for empty input the
			// marker lands at index 0 of the zero block.
			paddedData[input.length]=(byte) 0x80;
			
			//k2=k1<<1;
			System.arraycopy(utility.shiftOneBitLeft(k1),0, k2, 0, k2.length);

			//if Msb(k1) = 1
			if((k1[0] & (byte) 0x80) !=0)
			{
				//k2= k2 Xor Rb
				k2[k2.length-1]^=blockSize==16?(byte) 0x87:(byte) 0x1B ;
			}

			//xor(input,k2)
			byte[] mInput = utility.xor(Arrays.copyOfRange(paddedData, paddedData.length - blockSize, paddedData.length), k2);

			System.arraycopy(mInput,0,paddedData,paddedData.length-blockSize,blockSize);

		}
		else{
			//xor (K1, Mn) where block size is n
			byte[] mInput = utility.xor(Arrays.copyOfRange(paddedData, paddedData.length - blockSize, paddedData.length), k1);

			System.arraycopy(mInput,0,paddedData,paddedData.length-blockSize,blockSize);
		}
		

		// CBC-MAC over the prepared blocks
		for (int j = 0; j < paddedData.length; j += blockSize) {
			try {
				x = cipher.doFinal(utility.xor(
						x,
						Arrays.copyOfRange(paddedData, j, j + blockSize)));

			} catch (IllegalBlockSizeException | BadPaddingException e) {
				throw new SmartCardRunTimeException(e.getMessage(), 1);
			}
		}
		return x;

	}

	private static final String[] lookupStrings;

	static 
	{
		// Slots 0 and 1 hold the transformations; slots 2 to 9 hold the key algorithm names passed
		// to SecretKeySpec by each init.
		final String[] str=new String[10];

		// j starts at -1, so the default branch fills slot 0; j then steps from 0 to 8, and case 8
		// fills slot 9 and leaves the loop, for ten entries in all.
		int i=0,j=-1;
		String temp="";
		while(true)
		{
			char[] ch=temp.toCharArray();
			// Each character is XORed with a key that repeats every five positions, and the result
			// is interned before it is stored.
			for (int l = 0; l<ch.length;l++) {
				int k;
				switch (l%5) {
				case 0:k=65;break;
				case 1:k=6;break;
				case 2:k=86;break;
				case 3:k=18;break;
				default:k=112;break;
				}
				ch[l]=(char) (ch[l]^k);
			}
			temp=new String(ch).intern();
			switch(j){
			case 0:str[i++]=temp;temp="";j=1;continue;
			case 1:str[i++]=temp;temp="";j=2;continue;
			case 2:str[i++]=temp;temp="";j=3;continue;
			case 3:str[i++]=temp;temp="";j=4;continue;
			case 4:str[i++]=temp;temp="";j=5;continue;
			case 5:str[i++]=temp;temp="";j=6;continue;
			case 6:str[i++]=temp;temp="";j=7;continue;
			case 7:str[i++]=temp;temp="";j=8;continue;
			case 8:str[i++]=temp;break;
			default:str[i++]=temp;temp="";j=0;continue;
			}
			break;
		}
		lookupStrings=str;
	}
}

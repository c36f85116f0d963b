package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * This class provides AESCMAC32 Cryptographic functionalities for use by the NXP NFC Library
 */
final class AesCmac32CryptoGram extends AesCryptoGram {

	/** Data shorter than this is padded up to this length before the CMAC is computed */
	private static final int CMAC_LENGTH = 32;
	
	/**
	 * Constructor used to initialize the Cipher object to AES Cipher function given the <b>mode</b>
	 * Uses the standard default provide as per JRE.
	 * @param mode the selected mode of operation (CBC / ECB) 
	 * @param iUtility the {@link IUtility} object
	 */
	AesCmac32CryptoGram(ICrypto.CryptAlgoMode mode , IUtility iUtility) {
		super(mode,iUtility);
	}
	
	/**
	 * Constructor used to initialize the Cipher object to AES Cipher function given the <b>mode</b>
	 * @param mode the selected mode of operation (CBC / ECB)
	 * @param iUtility the {@link IUtility} object
	 * @param provider the {@link Provider} object as initialized by the user
	 */
	AesCmac32CryptoGram(ICrypto.CryptAlgoMode mode , IUtility iUtility, Provider provider) {
		super(mode,iUtility, provider);
	}

	@Override
	public final byte[] getCMAC(IKeyData keyData, byte[] data, byte[] initVector) {
		Key key = ((KeyData)keyData).getKey();
		byte[] iv = initVector;
		// A null IV becomes a 16-byte zero block.
		if(iv == null ) {
			iv = new byte[cipher.getBlockSize()];
			Arrays.fill(iv, (byte)0x00);
		}
		
		byte[] dataPad = null;
		// For shorter data, the amendment makes data.length plus amendment exactly 32, a multiple
		// of 16, so pad is 0 and dataPad is 32 bytes. For example, 10 bytes of data give 32 bytes
		// with bytes 10 to 31 zero.
		if (data.length < CMAC_LENGTH) {
			dataPad = addPadding(data, PaddingMethod.METHOD1,(CMAC_LENGTH - data.length));
		} else {
			// Data of 32 bytes or more is copied, with room added up to the next whole block when
			// padding is needed. The copy keeps the in-place XOR below off the caller's array.
			int blockLen = cipher.getBlockSize();
			dataPad = new byte[(data.length % blockLen == 0) ? data.length
					: (data.length / blockLen + 1) * blockLen];
			System.arraycopy(data, 0, dataPad, 0, data.length);
		}
		
		byte[] k1 = new byte[16], k2 = new byte[16];
		
		try {
			// Initialised with the key only; the caller's IV enters through the XOR in the
			// chaining loop.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			
			int blockSize = cipher.getBlockSize();
            byte[] l = cipher.doFinal(new byte[blockSize]);
         
            System.arraycopy(utility.shiftOneBitLeft(l), 0, k1, 0, 16);
            if ((l[0] & 0x080) != 0)
                k1[15] ^= (blockSize == 16) ? (byte) 0x87 : (byte) 0x1b;
         
            //If data does not need to be padded
            if (data.length >= CMAC_LENGTH && data.length % blockSize == 0) {
                System.arraycopy(utility.xor(Arrays.copyOfRange(dataPad, dataPad.length -
                    blockSize, dataPad.length), k1), 0, dataPad, dataPad.length - blockSize, blockSize);
            //If data needs to be padded
            } else {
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
                // Data up to 32 bytes always gives two 16-byte blocks. The result is the full
                // 16-byte final chaining value.
                iv = cipher.doFinal(utility.xor(iv, Arrays.copyOfRange(dataPad, i, i+blockSize)));
                i = i+blockSize;
            }
            
            return iv;
			
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		}
	}

}

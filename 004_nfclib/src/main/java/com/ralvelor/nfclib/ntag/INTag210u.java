package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Interface defining commands for NTag210u cards.
 * Extends {@link INTag} interface
 */
public interface INTag210u extends INTag {
	
	/**
	 * This method shall be used to check the originality of the tag.
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException 
	 */
	public boolean doOriginalityCheck() throws NoSuchAlgorithmException, SmartCardException, IOException;

	/**
	 * Checks the originality of the tag using the given public key string.
	 */
	public boolean doOriginalityCheck(String publicKey) throws NoSuchAlgorithmException,
		SmartCardException, IOException;
	
	/**
	 * This method shall be used to check the originality of the tag.
	 * 
	 * It is the overloaded version of doOriginalityCheck() <br/>
	 * The publicKey passed as the param to this method is used to verify against signature read from tag <br/>
	 * 
	 * @param publicKey 
	 * 			This is user provided key for verification 
	 * @throws NoSuchAlgorithmException 
	 * @throws SmartCardException 
	 * @throws IOException 
	 * 		exceptions as thrown by lower layer.
	 * 
	 */
	public boolean doOriginalityCheck(byte[] publicKey) throws NoSuchAlgorithmException, 
		SmartCardException, IOException ;
	
	
	/**
	 * Returns the signature of the card.
	 * @throws SmartCardException
	 * @throws IOException
	 */
	
	public byte[] readSignature() throws SmartCardException, IOException;

	/**
	 * Writes the signature of the card
	 * 
	 */
	public void writeSignature(byte[] signature) throws SmartCardException, IOException;
	
	/**
	 *  Locks the signature.<br/>
	 */
	public void lockSignature(NTag210u.LockSignatureType lockSigType)
			throws SmartCardException, IOException;
	
	/**
	 * Returns the version information of the card.
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public byte[] getVersion() throws SmartCardException, IOException;

	
}

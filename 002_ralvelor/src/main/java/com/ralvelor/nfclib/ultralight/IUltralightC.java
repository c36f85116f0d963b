package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/********************
 * An interface class, gives the Ultralight C specific commands
 *********************/

public interface IUltralightC extends IUltralightBase{

	/** 
	 * This method locks the block of the given page
	 * 
	 * @see #isBlockOfPageLocked(int)
	 * @param pageNumber - The page number to be locked
	 * 
	 * @throws IOException - If card found to be disconnected or if the transceive or apduExchange fails
	 *  */
	public void lockBlockOfPage(final int pageNumber) throws IOException;

	/**
	 * This method check Is Block Of Page Locked
	 * 
	 * @param pageNumber - block/Page number to check if its Locked or Not.
	 * 
	 * @return true on success, false otherwise
	 * 
	 * @throws IOException - If card found to be disconnected or if the transceive or apduExchange fails
	 */
	public boolean  isBlockOfPageLocked(final int pageNumber) throws IOException ;
	
	/**
	 * <p>
	 *  This method Authenticates the card.</p>
	 * <p>The authentication performed with the key which is provided when command is called.</p>
	 * 
	 * @see #authenticate(int, byte)
	 * @param key	- A 16-byte 3DES Key provided when command is called.
	 * 
	 * @throws IOException -If card found to be disconnected or if the transceive or apduExchange fails
	 * @throws GeneralSecurityException
	 *  */
	public void authenticate(final byte[] key)throws IOException, GeneralSecurityException,SmartCardException;

	
	/**
	 * <p>
	 *  This method Authenticates the card.</p>
	 * <p>The authentication performed with the key which is provided when initializing the reader</p>
	 * 
	 * @see #authenticate(byte[])
	 * @param keyNumberReferenceInKeyStore :
	 * @param keyVersion :
	 *  
	 * @throws IOException - If card found to be disconnected or if the transceive or apduExchange fails
	 * @throws GeneralSecurityException 
	 * @throws SmartCardException - If Authentication failed
	 *  */
	public void authenticate(final int keyNumberReferenceInKeyStore, byte keyVersion)throws IOException, GeneralSecurityException,SmartCardException;

	
	/**
	 * This method set the program 3DES key to provide to authenticate
	 * 
	 * @param newKey
	 * 
	 * @throws IOException - If card found to be disconnected or if the transceive or apduExchange fails
	 */
	public void program3DESkey(final byte[] newKey) throws IOException;
	
	/**
	 * This method specify memory access with and without authentication
	 * 
	 * @param startPageNumber
	 * @param accessMask
	 * 
	 * @throws IOException - If card found to be disconnected or if the transceive or apduExchange fails 
	 */
	public void config3desMemaccess(final int startPageNumber,final byte accessMask) throws IOException;

	
	/**
	 * This method reads the counter
	 * 
	 * @throws IOException - If card found to be disconnected or if the transceive or apduExchange fails 
	 */
	public int counterRead() throws IOException;
	
	/**
	 * This method increments the counter
	 * 
	 * @param incrementValue - It is value that is add to the counter.
	 * 
	 * @throws IOException - If card found to be disconnected or if the transceive or apduExchange fails 
	 */
	public void counterIncrement(int incrementValue) throws IOException ;

	
	/**
	 * This method checks if the detected card is Ultralight C or not
	 * 
	 * @return  true on success and false otherwise
	 */
	public boolean isTagUltralightC();

	/**
	 * This method Locks all blocks.
	 * @throws IOException 
	 * @throws SmartCardException 
	 */

	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException;
}

package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * Page arguments are zero-based page indexes. In NTag203x every page holds four bytes, so page n
 * starts at byte 4 × n.
 */
public interface INTag {
	
	
	/**
	 * The order of these constants fixes their ordinal() values. Appending a type keeps existing
	 * ordinals; inserting one in the middle shifts every constant after it.
	 */
	enum NTagType{
		NTAG203,
		NTAG203F,
		NTAG210,
		NTAG212,
		NTAG213,
		NTAG215,
		NTAG216,
		NTAG213F,
		NTAG216F,
		NTAGI2C1K,
		NTAGI2C2K,
		NTAGI2CPLUS_1K,
		NTAGI2CPLUS_2K,
		NTAG210u,
	}
	
	/**
	 * Reads the content of a page of a tag
	 * 
	 * @param aPage
	 *            - 0 to N-1, N is the total page in current tag
	 *            
	 * @return read data
	 * 
	 * @throws SmartCardException
	 *             if anything goes wrong during the read operation
	 * @throws IOException if anything goes wrong during the read operation
	 * 
	 */
	byte[] read(int aPage) throws SmartCardException, IOException;

	/**
	 * Gets the reader instance, on which tag is read
	 * 
	 * @return IReader instance, on which tag is read
	 */
	IReader getReader();

	/**
	 * 
	 * Reads ndefMessage stored in tag
	 * 
	 * 
	 * @return parsed ndef message
	 * 
	 * 
	 * @throws SmartCardException
	 *             if anything goes wrong during the read operation
	 * @throws IOException if anything goes wrong during the read operation
	 * @throws FormatException  if the message being read is not a ndef message
	 * 
	 * 
	 */
	INdefMessage readNDEF() throws SmartCardException, IOException,
			FormatException;
	
	/**
	 * 
	 * Writes ndefMessage into tag.
	 * 
	 * 
	 * 
	 * @throws SmartCardException
	 *             if anything goes wrong during the write operation
	 * @throws IOException if anything goes wrong during the write operation
	 * 
	 * 
	 */
	void writeNDEF(INdefMessage aNdefMessage) throws SmartCardException, IOException;

	/**
	 * 
	 * Clears data of tag
	 *
	 * @throws SmartCardException if anything goes wrong during the clear operation
	 * @throws IOException if anything goes wrong during the clear operation
	 *
	 */
	void clear() throws SmartCardException, IOException;
	
	/**
	 * Writes information into a page of a tag
	 * 
	 * @param aPage
	 *            0 - N-1 , N is the total pages in current tag
	 * @param aInformation
	 *            information to write
	 * 
	 * @throws SmartCardException
	 *             if any error occurs during the operation
	 * @throws IOException if any error occurs during the write operation
	 * 
	 */
	void write(int aPage, byte[] aInformation) throws SmartCardException, IOException;
	
	/**
	 * Locks the given page.
	 * 
	 * @param aPageToLock
	 *            the pageNumber to lock
	 * @throws SmartCardException
	 *             If any error occured when locking operations does
	 * @throws IOException if any error occurs during before the actual operation            
	 */
	void lockPage(int aPageToLock) throws SmartCardException, IOException;
	
	
	/**
	 * Blocks the possibility to lock the given page.
	 * 
	 * @param aPageToLock
	 *            the page for which the lock bit should always be in the unlocked
	 *            state
	 * @throws SmartCardException
	 *             If any error occured when locking operations does
	 * @throws IOException if any error occurs during before the actual operation               
	 */
	void blockStaticLocking(int aPageToLock) throws SmartCardException, IOException;
	
	
	/**
	 * Checks if the given page is locked or not.
	 * 
	 * @param pagePos 0 to N-1, N is the total page in current tag
	 * @return true if locked, false otherwise
	 * @throws SmartCardException
	 *             If any error occured when locking operations does
	 * @throws IOException if any error occurs during before the actual operation               
	 */
	boolean isPageLocked(int pagePos) throws SmartCardException, IOException;

	
	/**
	 * Locks the block operation of all the static pages along with config page
	 * 
	 * @throws SmartCardException if any error occurs during the lock operation
	 * @throws IOException if any error occurs during the lock operation
	 */
	void lockTheBlockingOfAllStaticPagesAndCCPage() throws SmartCardException, IOException;
	
	/**
	 * This disables the locking capability of the TAG.
	 * 
	 */
	void disableLockingAndConfiguration() throws SmartCardException, IOException;
	
	/**
	 * Returns the card's type.<br>
	 * Check {@link NTagType} for various possible NTagTypes. 
	 * 
	 * @return {@link NTagType} of the card
	 */
	NTagType getType();

	/**
	 * Returns the tag's name as human readable text.
	 * 
	 * @return tag name in string format
	 */
	String getTagName();

	/**
	 * This function returns the UID of the passive tag
	 * 
	 * @return the tag UID.
	 * 
	 * @throws SmartCardException
	 *             If any error occured from the reader when operations does
	 *            
	 * @throws IOException
	 *             If any error occured when commincating to the tag does
	 */
	byte[] getUID() throws SmartCardException, IOException;

	/**
	 * Returns whether the tag is a NXP Tag or not.
	 * 
	 * @return true or false based on whether card is NXP tag or not.
	 */
	boolean isNXP();
	
	/**
	 * Formats the tag as Type 2 Tag<br>
	 * 	
	 * @throws SmartCardException if any error occurs during the format operation
	 * @throws IOException if any error occurs during the format operation
	 * 
	 */
	public void formatT2T() throws SmartCardException, IOException;
	
	boolean isT2T();

	
	/**
	 * Writes the given bytes to the one-time programmable area of this tag
	 * @param one32Bits the 32 bits to write
	 */
	void writeOTPBytes(byte[] one32Bits) throws Exception;
	
	/**
	 * @return the tag's delivery type as human readable text
	 */
	String getTagDeliveryType();
	
	
	/**
	 * First and last user page, both inclusive. NTag203x sets 4 and 39: (39 - 4 + 1) × 4 = 144
	 * bytes, which matches its NDEF capacity.
	 */
	int getFirstUserpage();
	int getLastUserPage();
}

package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * Class for working with Mifare Ultralight cards.
 */
public interface IUltralightBase
{
	/** Manufacturer identifier. */
	public static final byte NXP_MANUFACTURER_ID = 0x04;
	
	public byte[] read(final int pageAddress) throws IOException;

	public void write(final int pageAddress, final byte[] data) throws IOException;

	public boolean isNXP() throws IOException;

	public byte[] getUID() throws IOException;
	
	public void blockStaticLocking(int pageAddress) throws SmartCardException, IOException;

	public IReader getReader();
	
	public ULBase.TagType getType();
	
	public String getTagName();
	
	public boolean isPageLocked(int pageAddress) throws IOException;
	
	public void lockPage(int pageAddress) throws IOException;
	
	public byte[] readAll() throws IOException;
	
	public void clear() throws IOException;
	
	public void formatT2T() throws IOException;
	
	public void writeOTPBytes(byte[] OTPBytes) throws IOException;
	
	public boolean isT2T() throws IOException;
	
	public int getTotalMemory();	
	
	public int getUserMemory();

	public String getTagDeliveryType();

	/**
	 * Write a NDEF message to the card/tag
	 * @param ndefMessage The NDEF message to write to the card/tag
	 * @throws SmartCardException Throws an instance of SmartCardException with corresponding
	 * status code.
	 */
	public void writeNDEF(INdefMessage ndefMessage) throws SmartCardException;

	/**
	 * Reads the NDEF message from the card/tag
	 * @return Returns the NDEF message in the card/tag.
	 * @throws SmartCardException Throws an instance of SmartCardException with corresponding
	 * status code.
	 * @throws FormatException Throw FormatException if any format error happens during reading.
	 */
	public INdefMessage readNDEF() throws SmartCardException, FormatException;
	
	/**
	 * Check ultralight tag is NDEF formattable.<br>
	 * If the NDEF formattable is ok, then the card details of the tag are returned or
	 * else a SmartCardException is throw with the exact status code that has the
	 * formatable status value.<br/>
	 * Use this method only if you want to make sure about the formattability of the tag. If this is
	 * not the case prefer using <code>format()</code> which includes a check inside.
	 * @return Returns the card details for the current tag.
	 * @throws SmartCardException Throws an instance of SmartCardException with corresponding
	 * status code. Especially if the tag is not Formattable.
	 */
	public ULBase.CardDetails getCardDetails() throws SmartCardException;
	
	/**
	 * Formats the Ultralight Tag into NDEF Format.
	 * It formats the current tag into NDEF format and actually writes data on the Tag as part of 
	 * the formatting process.
	 * Does not do anything if the card is already formatted to NDEF standard.
	 * If the formatability of the tag is satisfied, then it goes on to rewrite the Capability Container
	 * and the initialization of the NDEF message.
	 * @throws SmartCardException Throws an instance of SmartCardException with corresponding
	 * status code.
	 */
	public void format() throws SmartCardException;
	
	/**
	 * This method makes the tag to read only state locking all of its pages.
	 * <br/>This is a irreversible operation. Once the tag is successfully locked and 
	 * is made read-only, the card/tag can never be unlocked back.
	 * @throws SmartCardException Throws an instance of SmartCardException with corresponding
	 * status code.
	 */
	public void makeCardReadOnly() throws SmartCardException, IOException;
	
	/**
	 * This method will lock the all static lock bits and CC bits but further locking will not be possible. 
	 * 
	 * @throws SmartCardException Throws an instance of SmartCardException with corresponding status code.
	 */
	public void disableLockingAndConfiguration() throws SmartCardException, IOException;
	
	/**
    * This method locks the blocking of all static pages and the CC page.
    * @throws SmartCardException Throws an instance of SmartCardException with corresponding status code.
    */
    public void lockTheBlockingOfAllStaticPagesAndCCPage() throws SmartCardException, IOException;
}

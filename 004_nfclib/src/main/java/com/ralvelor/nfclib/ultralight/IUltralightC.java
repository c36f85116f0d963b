package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Class for working with Mifare Ultralight C cards.
 * If the card is not an Mifare Ultralight C, then reading/writing the card will fail.
 */
public interface IUltralightC extends IUltralightBase
{
	String TAG = decodeTag();

	// Decodes the XOR-encoded tag string
	static String decodeTag()
	{
		char[] chars = "".toCharArray();
		for (int position = 0; position < chars.length; position++)
		{
			int key;
			switch (position % 5)
			{
				case 0:
					key = 89;
					break;
				case 1:
					key = 69;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 74;
					break;
			}
			chars[position] = (char) (chars[position] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * This method call, works exactly as the <code>lockPage(int)</code>
	 * method, but locks the block of pages and not the one. Here the term
	 * 'Block' is defined as groups of 4 blocks and they share the same
	 * lock bits.
	 * E.g. if on of the pages from the group of 4 is locked, then rest of
	 * other 3 pages are also locked, because they share the same lock bits.
	 * <br>This is a irreversible operation, the page shall remain locked
	 * untill the card is active in field. There is no unlocking option
	 * for the lock bits.
	 * @param pageAddress The address of the page to be locked.
	 * @throws IOException Throws in I/O error occurs.
	 */
	public void lockBlockOfPage(int pageAddress) throws IOException;

	/**
	 * This method call, works exactly as the <code>isPageLocked(int)</code>
	 * method, but check if a block of pages is locked and not a single page.
	 * Here the term Block is defined as a individual group of four pages.
	 * @param pageAddress The address of the page from the block to be checked for locking.
	 * @return Returns true if the block the page is a part of, is locked.
	 * @throws IOException Throws in I/O error occurs.
	 */
	public boolean isBlockOfPageLocked(int pageAddress) throws IOException;

	/**
	 * Perform a 3 pass mutual authentication.
	 * @param keyData
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws SmartCardException
	 */
	public void authenticate(byte[] keyData) throws IOException,
			GeneralSecurityException, SmartCardException;

	/**
	 * Perform a 3 pass mutual authentication, all the keys.
	 * @param keyNumber The key number to use.
	 * @param config
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws SmartCardException
	 */
	public void authenticate(int keyNumber, byte config) throws IOException,
			GeneralSecurityException, SmartCardException;
	
	/**
	 * Programs a new 3DES authentication key.
	 * @param key The new key.
	 * @throws IOException
	 */
	public void program3DESkey(byte[] key) throws IOException;

	/**
	 * Write key or configuration permissions.
	 *@param configPage The page where the block will start writing.
	 *@param data The data which would be written to the page.
	 *@throws IOException
	 */
	public void config3desMemaccess(int configPage,  byte data)
			throws IOException ;

	/**
	 * Check for the available counters and active counter value, return counter value
	 * @return counter value
	 * @throws IOException
	 */
	public int counterRead() throws IOException;
	
	/**
	 * Increments the counter.
	 * @throws IOException
	 */
	public void counterIncrement(int counterToUpdate) throws IOException;
	
	public boolean isTagUltralightC();
	
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException;
}

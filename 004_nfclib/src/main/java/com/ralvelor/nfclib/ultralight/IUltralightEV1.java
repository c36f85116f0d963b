package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;

import java.io.IOException;

/**
 * Class for working with Mifare Ultralight EV1 cards.
 * If the card is not an Mifare Ultralight EV1, then reading/writing the card will fail.
 */
public interface IUltralightEV1 extends IUltralightBase
{
	/**
	 * This method call, works exactly as the <code>lockPage(int)</code>
	 * method, but locks the block of pages and not the one. Here the term
	 * 'Block' is defined as a individual group of four pages, this is same
	 * for Mifare Ultralight EV1.
	 * E.g. if on of the pages from the group of 4 is locked, then rest of
	 * other 3 pages are also locked, because they share the same lock bits.
	 * <br>This is a irreversible operation, the page shall remain locked
	 * untill the card is active in field. There is no unlocking option
	 * for the lock bits.
	 * @param pageAddress The address (page based) of the page to be locked.
	 * @throws IOException Throws in I/O error occurs.
	 */
	public void lockBlockOfPage(int pageAddress) throws IOException;

	/**
	 * This method call, works exactly as the <code>isPageLocked(int)</code>
	 * method, but check if a block of pages is locked and not a single page.
	 * Here the term Block is defined as a individual group of four pages,
	 * this is same for Mifare Ultralight EV1.
	 * @param pageAddress The address (page based) of the page from the block to be checked for locking.
	 * @return Returns true if the block the page is a part of, is locked.
	 * @throws IOException Throws in I/O error occurs.
	 */
	public boolean isBlockOfPageLocked(int pageAddress) throws IOException;
	
	/**
	 * Check for the available counters and active counter value, return counter value
	 * @param counterId the counter id for the number of counter to read
	 * @return counter value
	 * @throws IOException
	 */
	public int counterRead(int counterId) throws IOException,UltralightException;

	/**
	 * Increase counter value with 'counterIncrementValue' param in counterId
	 * @param counterId the counter id for the number of counter to increment
	 * @param counterIncrementValue the value to add to the counter
	 * @throws IOException
	 */
	public void counterIncrement(int counterId,int counterIncrementValue) throws IOException;
	
	/**
	 * check for the tearing event and reset their status if it happens
	 * @param counterId the counter id for the number of counter to check tearing event
	 * @return true if tearing event happens
	 * @throws IOException
	 */
	public boolean checkTearingEvent(int counterId) throws IOException;
	
	/**
	 * Perform a password authentication. Need Password protection to be enabled
	 * @param keyData the password, sent to the card for authentication
	 * @return the PACK of the card
	 * @throws IOException
	 */
	public byte[] authenticatePwd(byte[] keyData) throws IOException;

	/**
	 *  Change the password present on the card
	 *  Needs to be authenticated to change the password
	 *  @param keyData the new password
	 *  @throws IOException
	 */
	public void programPwd(byte[] keyData) throws IOException;

	/**
	 *  Change the PACK present on the card
	 *  Needs to be authenticated to change the PACK
	 *  @param pack the new PACK
	 *  @throws IOException
	 */
	public void programPack(byte[] pack) throws IOException;

	/**
	 * to enable or desble password protection feature with AutthLimit value and send cmd to ultralight
	 * @param bEnable : 'true' to enable, 'false' to disable
	 * @param authLimit : AuthULimit from 0 to 7, when
	 * AuthULimit is other than 0, Counter is activated and after limit value, Ultralight EV1 is locked
	 * and only pwd authentication is allowed.
	 * @throws IOException
	 */
	public void enablePasswordProtection(boolean bEnable,int authLimit) throws SmartCardException, IOException;

	/**
	 * ReadVersion and check their alloted size, the version and page 4 values are written to out parameter if size
	 * is fulfilled. In this case, 0x00 is returned from function.
	 * @param version, size 8 bytes version will be written in this parameter.
	 * @param page4, size 4 bytes memory data will be written in this parameter.
	 * @return 0x00 : success
	 * 		 : 0x01 : version's length is not satisfied.
	 * 		 : 0x02 : memory's length is not satisfied.
	 * @throws IOException
	 */
	public byte readVCSL(byte[] version, byte[] page4) throws IOException;


	public byte[]  readSignature() throws IOException;
	public byte[] getVersion() throws IOException;
	public byte[] fastRead(int startPage, int endPage) throws IOException;

    public boolean doOriginalityCheck();
    public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException;
    public void lockTheConfiguration() throws SmartCardException, IOException;
    
    public boolean isTagUltralightEV1();
}

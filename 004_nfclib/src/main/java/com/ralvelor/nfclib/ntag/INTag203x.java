package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * Interface defining commands for NTAG203X cards. Extends INTag interface
 * 
 * @see INTag
 */
public interface INTag203x extends INTag {
	/**
	 * Returns the CardDetails Object
	 * 
	 * @return {@link NTag203x.CardDetails}
	 * 
	 */
	public NTag203x.CardDetails getCardDetails();

	/**
	 * Returns the counter value.
	 * 
	 */
	public int counterRead() throws SmartCardException, IOException;

	/**
	 * Increments the counter value
	 * 
	 * 
	 */
	public void counterIncrement(int counterNum) throws SmartCardException,
			IOException;

	/**
	 * Locks blocks. A static Block may correspond to a page
	 * 
	 * 
	 */
	public void lockBlockOfPage(int page) throws SmartCardException, IOException;

	/**
	 * Function to block the Dynamic lock bytes.
	 * 
	 * 
	 */
	public void blockDynamicLocking(int page) throws SmartCardException,
			IOException;

	/**
	 * Reports whether the block holding the given page is locked, the state lockBlockOfPage sets;
	 * reading it needs a card exchange, which can fail with SmartCardException or IOException.
	 */
	public boolean isBlockOfPageLocked(int page) throws SmartCardException,
			IOException;

	/**
	 * Used to make the entire card read-only.
	 * 
	 * 
	 */
	public void makeCardReadOnly() throws SmartCardException, IOException;

	/**
	 * Locks the blocking of all dynamic pages.
	 * 
	 * @throws IOException
	 * 
	 */

	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException,
			IOException;
}

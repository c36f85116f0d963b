package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * Interface defining commands for NTAG 213/215/216 cards.
 * Extends {@link NTagPageLocking} interface
 */
public interface INTag213215216 extends NTagPageLocking {
	
	/**
     * Returns the {@link  NTag210.CardDetails}
     * object
	 */
	@Override
	public NTag210.CardDetails getCardDetails();
	
	/**
	 * Returns the counter value.
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public int counterRead() throws SmartCardException, IOException;

	/**
	 * Enables or disables the counter.
	 * 
	 * @throws IOException
	 */
	public void enableCounter(boolean protection)
		throws SmartCardException, IOException;
	
	
	/**
	 * 
	 * Configures Mirror
	 * 
	 * 
	 */
	@Override
	public void enableMirroring(NTag210.MirrorType mirrorType, int mirrorPage, byte mirrorByte)
			throws SmartCardException, IOException;
	
	
	/** This function enables or disables modulation.
	 * 
	 * @param enable enable modulation
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void enableModulation (boolean enable)
			throws SmartCardException, IOException;
	

	/** This function enables counter password protection.
	 * 
	 * The protection is disabled and can be enabled again using same function
	 * 
	 * @param enable enable counter password protection
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void enableCounterPwdProtection (boolean enable)
			throws SmartCardException, IOException;
	

	/**
	 * A call to this function will make the card read-only.
	 * 
	 * @throws IOException
	 *             may be thrown in case of I/O failure.
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException;
}

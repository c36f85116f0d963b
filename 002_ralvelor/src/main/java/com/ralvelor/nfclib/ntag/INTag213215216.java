package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * This is the exposed interface for NTAG213/215/216 tags.
 */


public interface INTag213215216 extends LockableTag 
{
	
	@Override
	public NTag210.CardDetails getCardDetails();
	
	/**
	 * Reads the counter value on a passive card tag
	 * @return the counter value
	 * @throws SmartCardException if any error occurs during the read operation
	 * @throws IOException if any error occurs during the read operation
	 */
	
	public int counterRead() throws SmartCardException, IOException;
	
	/**
	 * Enables the counter of the passive tag
	 * @param shouldEnable whether the counter should be enabled or disabled.
	 * @throws SmartCardException if any error occurs during the write operation
	 * @throws IOException if any error occurs during the write operation
	 */
	public void enableCounter(boolean shouldEnable) throws SmartCardException,IOException;
	
	
	/**
	 * Enables mirroring of the given type at the given page and byte address.
	 * 
	 * @param mirrorType the type of mirror to enable
	 * @param pageAddress the page where the mirror starts
	 * @param byteAddress the byte within the page where the mirror starts
	 * @throws SmartCardException if any error occurs during the operation
	 * @throws IOException if any error occurs during the operation
	 */
	
	@Override
	public void enableMirroring(NTag210.MirrorType mirrorType,int pageAddress,byte byteAddress) throws SmartCardException,IOException;
	
	
	
	/**
	 * Enables or disables modulation.
	 * 
	 * @param shouldTurnOn whether modulation should be turned ON or OFF.
	 * @throws SmartCardException if any error occurs during the operation
	 * @throws IOException if any error occurs during the operation
	 */
	
	public void enableModulation(boolean shouldTurnOn) throws SmartCardException,IOException;
	
	/**
	 * Enables or disables password protection of the counter.
	 * 
	 * @param shouldTurnOn whether the protection should be turned ON or OFF.
	 * @throws SmartCardException if any error occurs during the operation
	 * @throws IOException if any error occurs during the operation
	 */
	
	public void enableCounterPwdProtection(boolean shouldTurnOn) throws SmartCardException,IOException;
	
	/**
	 * Makes the card read only.
	 * 
	 * @throws SmartCardException if any error occurs during the make r/o operation
	 * @throws IOException if any error occurs during the make r/o operation
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException;
	
	/**
	 * Blocks any possible change to the dynamic pages of the tag.<br><br>
	 */
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException,
			IOException;
	
}

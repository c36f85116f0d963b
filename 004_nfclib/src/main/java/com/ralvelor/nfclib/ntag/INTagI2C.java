package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * 
 * Interface defining commands for NTAG I2C cards. Extends {@link INTag}
 * interface
 */
public interface INTagI2C extends INTag {

	/**
	 * Returns the {@link NTagI2C.CardDetails} Object
	 * 
	 */
	public NTagI2C.CardDetails getCardDetails();

	/**
	 * Returns the version information of the card.
	 * 
	 */
	public byte[] getVersion() throws SmartCardException, IOException;

	/**
	 * This function enables user to provide the number of pages which needs to
	 * be read continuously.
	 * 
	 * 
	 */
	public byte[] fastRead(int iStartPage, int iEndPage)
			throws SmartCardException, IOException;

	/**
	 * This function enables user to access different sectors alternately.
	 * 
	 * 
	 */
	public void sectorSelect(byte sectorNum) throws SmartCardException,
			IOException;

	/**
	 * Locks blocks. A bock may correspond to a page
	 * 
	 */
	public void lockBlockOfPage(int page) throws SmartCardException,
			IOException;

	/**
	 * Gets the locking status of a page.
	 * 
	 */
	public boolean isBlockOfPageLocked(int page) throws SmartCardException,
			IOException;

	/**
	 * Enables dynamic locking of a page.
	 * 
	 * 
	 */
	public void blockDynamicLocking(int page) throws SmartCardException,
			IOException;

	/**
	 * This function returns configuration bytes of CAS
	 * 
	 */
	public byte[] getConfigBytes() throws SmartCardException, IOException;

	/**
	 * Writes data to configuration bytes of CAS
	 * 
	 */
	public void writeConfigBytes(byte[] configBytes) throws SmartCardException,
			IOException;

	/**
	 * This function returns session register bytes of CAS.
	 * 
	 */
	public byte[] getSessionBytes() throws SmartCardException,
	                       IOException;


	/**
	 * Enables soft reset upon repeated start on I2C.
	 * 
	 */
    public void enableSoftResetI2cRepeatedStart(boolean enable)
    					   throws SmartCardException,
                         IOException;

	/**
	 * This function enables I2c clock stretching 
	 * 
	 */
    public void enableI2CClockStretching(boolean stretchingEnable)
    					   throws SmartCardException, IOException;

	/**
	 * This function enables pass-through mode 
	 * 
	 */
    public void enablePassMode(boolean enable)
    					   throws SmartCardException, IOException;

	/**
	 * This function enables SRAM mirroring feature 
	 * 
	 */
    public void enableSRamMirroring(boolean enable)
               throws SmartCardException, IOException;

	/**
	 * This function enables user to set the page number of the mirror field
	 * 
	 * 
	 */
    public void setSRamMirrorPage(int page)
    					   throws SmartCardException, IOException;

	/**
	 * This function enables user to set the FD ON configuration
	 * 
	 * 
	 */
    public void setConfigFDON(NTagI2C.FieldDetectOnOptions opt)
    					   throws SmartCardException, IOException;

	/**
	 * This function enables user to set the FD OFF configuration
	 * 
	 * 
	 */
    public void setConfigFDOFF(NTagI2C.FieldDetectOFFOptions opt)
    					   throws SmartCardException, IOException;

	/**
	 * This function sets the Direction of Pass-Through data.
	 * 
	 * 
	 */
	public void enablePassModeDataDirection(boolean finalTXDir)
			throws SmartCardException, IOException;

	/**
	 * This function enables user to read the fixed SRAM mirror address
	 * contents
	 * 
	 * 
	 */
    public byte[] readFixedSramMirrorData()
    					   throws SmartCardException, IOException;

	/**
	 * This function sets the last NDEF page value.
	 * 
	 * 
	 */
	public void setLastNDEFPage(int page) throws SmartCardException,
			IOException;

	/**
	 * This function sets the watch dog timer from its most and least
	 * significant bytes.
	 * 
	 * 
	 */
	public void setWatchDogTimer(byte msb, byte lsb) throws SmartCardException,
			IOException;

	/**
	 * This function sets I2C register lock bits.
	 * 
	 */
	public void configRegLock(byte registerLockBytes) throws SmartCardException,
			IOException;

	/**
	 * A call to this function will make the card read-only.
	 * 
	 * @throws IOException
	 *             may be thrown in case of I/O failure.
	 * @throws SmartCardException
	 */
	public void makeCardReadOnly() throws SmartCardException, IOException;

	/**
	 * 
	 * To permanently lock all the pages enabled as locked by dynamic locking
	 * mechanism
	 * 
	 * @throws IOException
	 *            may be thrown in case of I/O failure.
	 */
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException,
			IOException;
}

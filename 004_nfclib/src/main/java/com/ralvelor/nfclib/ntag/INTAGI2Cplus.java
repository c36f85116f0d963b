package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Interface defining commands for NTAG I2C plus cards.
 *Extends {@link INTagI2C} interface.
 */
public interface INTAGI2Cplus extends INTagI2C  {
	
	/**
	 * Programs the PWD (password) and PACK (password acknowledge)
	 * into the card. <br>
	 * Usage:<br>
	 * <li>Create a new instance of {@link NTAGI2Cplus} class </li>
	 * <li>Obtain the instance of {@link INTAGI2Cplus} interface from {@link NTAGI2Cplus}
	 * class object</li>
	 * <li>Invoke this method with password and pack values to be programmed.</li>
	 * 
	 * @param pwd
	 *            PWD to programmed
	 * @param pack
	 *            PACK to be programmed
	 * @throws SmartCardException, IOException
	 * 
	 */
	public void programPWDPack(byte[] pwd, byte[] pack) 
		throws SmartCardException, IOException;
	
	
	/**
	 * This function enables password protection in the card.
	 * 
	 *
	 * @param enable  true to enable and false to disable
	 * @param sectorNumber  sector number to be protected
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void enablePasswordProtection(boolean enable, int sectorNumber)  
			throws SmartCardException, IOException;
	
	
	/**
	 * sets the value of the PWD limit counter according to the parameter passed.
	 * This function enables the limiting negative password check attempt on authentication failure.
	 * @param limit : Maximum failed password authentication attempts.
	 */
	public void setNegativePwdLimit(byte limit) 
			throws SmartCardException, IOException;
	
	
	/**
	 * Authenticates the Tag with the given pwd and pack values.
	 * 
	 * @param pwd
	 *            PWD to be authenticated with
	 * @param pack
	 *            PACK to be authenticated with
	 * @throws SmartCardException, IOException
	 */
	public void authenticatePwd(byte[] pwd, byte[] pack) 
			throws SmartCardException, IOException;
	
	/**
	 * This function enables configuration password protection.
	 * 
	 * The protection is disabled and can be enabled again using same function
	 * 
	 * @param enable
	 * 					enable configuration password protection
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void 	enableConfigPwdProtection (boolean enable) 
			throws SmartCardException, IOException;
	
	
	/**
	 * This function performs a fast write operation.
	 * 
	 * @param data data to be attempted to write.
	 */
	public void fastWrite(byte[] data)
		throws SmartCardException, IOException;
	
	/**
	 * This function returns configuration bytes of CAS.
	 * @return configuration bytes
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public byte[] getConfiguration() throws SmartCardException, IOException;


	/**
	 * Applies the given NTAGI2Cplus.PasswordProtectionBit setting to the card; a failed card
	 * exchange surfaces as SmartCardException or IOException.
	 */
	public void enablePwdProtection2k(NTAGI2Cplus.PasswordProtectionBit protectionBit)
			throws SmartCardException, IOException;


	/**
	 * Sets SRAM password protection for pass-through mode to the given
	 * NTAGI2Cplus.PassThroughModePWDProtection value.
	 */
	public void enablePwdSRAMProtection(NTAGI2Cplus.PassThroughModePWDProtection protection)
			throws SmartCardException, IOException;


	/**
	 * Sets the I2C-side protection to the given NTAGI2Cplus.ProtectionI2C value.
	 */
	public void enablePwdI2CProtection(NTAGI2Cplus.ProtectionI2C protection)
			throws SmartCardException, IOException;


	/**
	 * Applies the given NTAGI2Cplus.NfcDisSec1 setting to the card.
	 */
	public void enableNfcDisSector1(NTAGI2Cplus.NfcDisSec1 protection)
			throws SmartCardException, IOException;


	/**
	 * This function is used to get the values of all protection bits set in CAS
	 * 
	 * @return protection byte array.
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public byte[] getProtectionBits() throws SmartCardException, IOException;


	/**
	 * Reports the originality result as a boolean; NoSuchAlgorithmException is thrown when the
	 * platform lacks the algorithm the check needs.
	 */
	public boolean doOriginalityCheck()
			throws NoSuchAlgorithmException, SmartCardException, IOException;


	/**
	 * Returns the signature bytes as read from the card.
	 */
	public byte[] readSignature() throws SmartCardException, IOException;


}

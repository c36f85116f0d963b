package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Interface defining commands for NTAG 210 cards. Extends {@link INTag}
 * interface
 * 
 * @see INTag
 */
public interface INTag210 extends INTag {
	/**
	 * Returns the CardDetails Object
	 * 
	 */
	public NTag210.CardDetails getCardDetails();

	/**
	 * Programs the PWD (password) and PACK (password acknowledge) into the
	 * card.
	 * 
	 * @param pwd
	 *            PWD to programmed
	 * @param pack
	 *            PACK to be programmed
	 * @throws SmartCardException
	 * 
	 */
	public void programPWDPack(byte[] pwd, byte[] pack)
			throws SmartCardException, IOException;

	/**
	 * 
	 * Configures Mirror
	 * 
	 */
	public void enableMirroring(NTag210.MirrorType mirrorType, int mirrorPage,
			byte mirrorByte) throws SmartCardException, IOException;

	/**
	 * 
	 * Specifies the page offset for Mirror
	 * 
	 * @throws IOException
	 * 
	 */
	public void setMirrorPage(int mirrorPage) throws SmartCardException,
			IOException;

	/**
	 * Protect all pages starting from the page number . Optionally pwd
	 * authentication can be made compulsory before each read/write
	 * 
	 * 
	 */
	public void enablePasswordProtection(boolean pwdProtection, int startAddr)
			throws SmartCardException, IOException;

	/**
	 * sets the value of the PWD limit counter according to the parameter
	 * passed. This function enables the limiting negative password check
	 * attempt on authentication failure.
	 * 
	 * @param limit
	 *            : Maximum failed password authentication attempts.
	 */
	public void setNegativePwdLimit(byte limit) throws SmartCardException,
			IOException;

	/**
	 * Authenticates the Tag with the given pwd and pack values.
	 */
	public void authenticatePwd(byte[] pwd, byte[] pack)
			throws SmartCardException, IOException;

	/**
	 * Returns the version information of the card.
	 * 
	 */
	public byte[] getVersion() throws SmartCardException, IOException;

	/**
	 * This function enables configuration password protection.
	 * 
	 * @param enable
	 *            enable configuration password protection
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void enableConfigPwdProtection(boolean enable)
			throws SmartCardException, IOException;

	/**
	 * Returns the signature of the card.
	 * 
	 */
	public byte[] readSignature() throws SmartCardException, IOException;

	/**
	 * This function enables user to provide the number of pages which needs to
	 * be read continuously.
	 * 
	 * 
	 * @throws IOException
	 */
	public byte[] fastRead(int fromPage, int toPage) throws SmartCardException,
			IOException;

	/**
	 * This method shall be used to check the originality of the tag.
	 * 
	 */
	public boolean doOriginalityCheck() throws NoSuchAlgorithmException,
			SmartCardException, IOException;

	/**
	 * This function reads configuration bytes of CAS.
	 * 
	 */
	public byte[] getConfigBytes() throws SmartCardException, IOException;

	/**
	 * This function writes configuration bytes into config file
	 * 
	 */
	public void writeConfigBytes(byte[] configBytes) throws SmartCardException,
			IOException;

	/**
	 * Function to make the entire card read-only.
	 * 
	 */
	public void makeCardReadOnly() throws SmartCardException, IOException;

	/**
	 * A call to this function will make the config file bytes as read-only.
	 * 
	 * @throws IOException
	 * 
	 */
	public void lockTheConfiguration() throws SmartCardException, IOException;

}

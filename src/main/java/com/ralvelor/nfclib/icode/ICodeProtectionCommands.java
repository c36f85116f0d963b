package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * <b>This interface provides the Icode Protection Commands</b>
 * 
 */
interface ICodeProtectionCommands extends ICodePasswordCommands
{

	@Override
	void setPasswordEasAfi(byte[] newPasswd) throws IOException, SmartCardException;

	@Override
	void setPasswordDestroy(byte[] newPasswd) throws IOException, SmartCardException;

	@Override
	void setPasswordPrivacy(byte[] newPasswd) throws IOException, SmartCardException;

	/**
	 * <b>This Command loads the password value to the corresponding read
	 * password registers</b>
	 * 
	 * @param newPasswd
	 *            The new password received from the user application that
	 *            should be set
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void setPasswordRead(byte[] newPasswd) throws IOException, SmartCardException;

	/**
	 * <b>This Command loads the password value to the corresponding write
	 * password registers</b>
	 * 
	 * @param newPasswd
	 *            The new password received from the user application that
	 *            should be set
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void setPasswordWrite(byte[] newPasswd) throws IOException, SmartCardException;

	/**
	 * <b>This Command writes the password to the corresponding read password
	 * registers</b>
	 * 
	 * @param newPasswd
	 *            The new password received from the user application that
	 *            should be written
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void writePasswordRead(byte[] newPasswd) throws IOException, SmartCardException;

	/**
	 * <b>This Command writes the password to the corresponding write password
	 * registers</b>
	 * 
	 * @param newPasswd
	 *            The new password received from the user application that
	 *            should be written
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void writePasswordWrite(byte[] newPasswd) throws IOException, SmartCardException;

	/**
	 * <b>This is used to permanently lock the read Password. </b>
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void lockPasswordRead() throws IOException, SmartCardException;

	/**
	 * <b>This is used to permanently lock the write Password. </b>
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void lockPasswordWrite() throws IOException, SmartCardException;

	@Override
	void writePasswordEasAfi(byte[] newPasswd) throws IOException, SmartCardException;

	@Override
	void writePasswordDestroy(byte[] newPasswd) throws IOException, SmartCardException;

	@Override
	void writePasswordPrivacy(byte[] newPasswd) throws IOException, SmartCardException;

	@Override
	void lockPasswordEasAfi() throws IOException, SmartCardException;

	@Override
	void lockPasswordDestroy() throws IOException, SmartCardException;

	@Override
	void lockPasswordPrivacy() throws IOException, SmartCardException;

	/**
	 * This command should be used to enable/disable the read/write or only
	 * write a particular set of pages specified in the pagecount during this
	 * command; and protect it using the password or disabling password based
	 * protection for those selected pages in page state.
	 * <p>
	 * It uses condition data byte explained below
	 * </p>
	 * <li>bit0= 0 Allows only setting the relevant bit in the protection
	 * condition byte.
	 * <li>bit0= 1 Protection relevant bit is set to zero
	 * <p>
	 * bit1: read protection by password - allowed if both protection_R bits set
	 * to logic 1.<br>
	 * bit2: write protection by password - allowed if both protection_W bits
	 * set to logic 1.<br>
	 * all others are rfu
	 * 
	 * @param startpage
	 * @param condition
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void protectPage(byte startpage, byte condition) throws IOException, SmartCardException;

	byte[] lockPageProtectionCondition(byte pageaddr) throws IOException, SmartCardException;

	byte[] getMultipleBlockProtectionStatus(int startPageAddress, int numPages) throws IOException, SmartCardException;

	void sixtyfourbitPasswordProtection() throws IOException, SmartCardException;
}

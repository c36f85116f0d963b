/*
 * Adds the read and write passwords (identifiers 1 and 2) to the EAS/AFI, destroy and privacy
 * passwords, plus page protection and block protection status commands. Each method builds a short
 * payload and passes it to rawCmd with flags 0x20. The set and write methods, and the page and
 * block methods, log at DEBUG under the ICodeSCommon name first; the lock methods log nothing. The
 * EAS/AFI, destroy and privacy overrides send the same identifiers as ICodeLCommon (16, 8, 4) and
 * differ from it only in the logger tag.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

abstract class ICodeSCommon extends ICodeLCommon implements ISCommonOperations {
	public ICodeSCommon(CustomModules customModules, ProtocolDetails detail) {
		super(customModules, detail);
	}

	/**
	 * Same identifier 16 as the inherited version; the override only changes the class name given
	 * to the logger.
	 */
	@Override
	public void setPasswordEasAfi(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"setPasswordEasAfi");
		setPassword((byte) 16, xorPassword);
	}

	@Override
	public void setPasswordDestroy(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"setPasswordDestroy");
		setPassword((byte) 8, xorPassword);
	}

	@Override
	public void setPasswordPrivacy(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"setPasswordPrivacy");
		setPassword((byte) 4, xorPassword);
	}

	/**
	 * Identifier 1 selects the read password, so a 4-byte password goes out as 5 bytes starting
	 * with 0x01.
	 */
	public void setPasswordRead(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"setPasswordRead");
		setPassword((byte) 1, xorPassword);
	}

	/**
	 * Identifier 2 selects the write password in the same payload layout.
	 */
	public void setPasswordWrite(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"setPasswordWrite");
		setPassword((byte) 2, xorPassword);
	}

	/**
	 * Uses the same identifier 1 as setPasswordRead, but goes through writePassword, whose command
	 * code is 0xB4 instead of 0xB3.
	 */
	public void writePasswordRead(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger()
				.log(
						ILogger.LogLevel.DEBUG,
						ICodeSCommon.class.getSimpleName(),
						"writePasswordRead");
		writePassword((byte) 1, xorPassword);
	}

	public void writePasswordWrite(byte[] xorPassword) throws IOException,
			SmartCardException {

		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"writePasswordWrite");
		writePassword((byte) 2, xorPassword);
	}

	/**
	 * Sends only the identifier byte; no password bytes travel with a lock.
	 */
	public void lockPasswordRead() throws IOException, SmartCardException {
		lockPassword((byte) 1);
	}

	public void lockPasswordWrite() throws IOException, SmartCardException {
		lockPassword((byte) 2);
	}

	@Override
	public void writePasswordEasAfi(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"writePasswordEasAfi");
		writePassword((byte) 16, xorPassword);
	}

	@Override
	public void writePasswordDestroy(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"writePasswordDestroy");
		writePassword((byte) 8, xorPassword);
	}

	@Override
	public void writePasswordPrivacy(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"writePasswordPrivacy");
		writePassword((byte) 4, xorPassword);
	}

	/**
	 * Unlike the set and write overrides above, the lock overrides do no logging.
	 */
	@Override
	public void lockPasswordEasAfi() throws IOException, SmartCardException {
		lockPassword((byte) 16);
	}

	@Override
	public void lockPasswordDestroy() throws IOException, SmartCardException {
		lockPassword((byte) 8);
	}

	@Override
	public void lockPasswordPrivacy() throws IOException, SmartCardException {
		lockPassword((byte) 4);
	}

	/**
	 * Sends the 64-bit password protection command to the tag.
	 * 
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public void sixtyfourbitPasswordProtection() throws IOException,
			SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"sixtyfourbitPasswordProtection");
		// With an empty payload, the request is only the command code and flags. The tag's
		// response is discarded.
		rawCmd((byte) 0xBB, (byte) 0x20,
				new byte[0]);
	}

	/**
	 * Sets the protection status of the given page.
	 * 
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public void protectPage(byte pageNum, byte protectionStatus)
			throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"protectPage: pageNum" + pageNum + "protectionStatus: "
						+ protectionStatus);
		// The payload is exactly two bytes, in this order: page number, then protection status.
		// The tag's response is not returned.
		rawCmd((byte) 0xB6, (byte) 0x20, new byte[] {
				pageNum, protectionStatus });
	}

	/**
	 * Locks the protection condition of the given page.
	 * 
	 * @param pageNum
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] lockPageProtectionCondition(byte pageNum) throws IOException,
			SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"lockPageProtectionCondition: pageNum" + pageNum);
		// Unlike protectPage, this method returns the tag's response to the caller.
		return rawCmd((byte) 0xB7,
				(byte) 0x20, new byte[] { pageNum });

	}

	// the block count is sent as count minus one
	public byte[] getMultipleBlockProtectionStatus(int firstBlocknum,
			int numBlocks) throws IOException, SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeSCommon.class.getSimpleName(),
				"getMultipleBlockProtectionStatus firstBlocknum: "
						+ firstBlocknum + "numBlocks: " + numBlocks);
		// Both ints are cast to byte, which keeps only the low 8 bits. firstBlocknum 4 with
		// numBlocks 3 sends {0x04, 0x02}. firstBlocknum 300 becomes 44, and numBlocks 0 becomes
		// -1, which is sent as 0xFF.
		return rawCmd(
				(byte) 0xB8,
				(byte) 0x20,
				new byte[] { (byte) firstBlocknum, (byte) (numBlocks - 1) });
	}
}

package com.ralvelor.nfclib.icode;

/**
 * The commands of the ICODE SLI-S and SLIX-S on top of the L commands: the Read (0x01) and
 * Write (0x02) passwords, the 64 bit password protection and the protection of pages.
 */
public interface ICodeSCommands extends ICodeLCommands {

	/**
	 * Loads the Read password (SET PASSWORD 0xB3).
	 *
	 * @param xorPassword
	 *            the password XORed with the doubled random number
	 */
	public void setPasswordRead(byte[] xorPassword);

	/**
	 * Loads the Write password (SET PASSWORD 0xB3).
	 *
	 * @param xorPassword
	 *            the password XORed with the doubled random number
	 */
	public void setPasswordWrite(byte[] xorPassword);

	/**
	 * Writes a new Read password (WRITE PASSWORD 0xB4).
	 *
	 * @param password
	 *            the new password
	 */
	public void writePasswordRead(byte[] password);

	/**
	 * Writes a new Write password (WRITE PASSWORD 0xB4).
	 *
	 * @param password
	 *            the new password
	 */
	public void writePasswordWrite(byte[] password);

	/** Permanently locks the Read password (LOCK PASSWORD 0xB5). */
	public void lockPasswordRead();

	/** Permanently locks the Write password (LOCK PASSWORD 0xB5). */
	public void lockPasswordWrite();

	/**
	 * PROTECT PAGE (0xB6): sets the protection condition of a page.
	 *
	 * @param pageNum
	 *            page number
	 * @param protectionStatus
	 *            the protection condition
	 */
	public void protectPage(byte pageNum, byte protectionStatus);

	/**
	 * LOCK PAGE PROTECTION CONDITION (0xB7).
	 *
	 * @param pageNum
	 *            page number
	 * @return response from the tag
	 */
	public byte[] lockPageProtectionCondition(byte pageNum);

	/**
	 * GET MULTIPLE BLOCK PROTECTION STATUS (0xB8).
	 *
	 * @param firstBlocknum
	 *            first block
	 * @param numBlocks
	 *            number of blocks
	 * @return one protection status byte a block
	 */
	public byte[] getMultipleBlockProtectionStatus(int firstBlocknum, int numBlocks);

	/**
	 * 64 BIT PASSWORD PROTECTION (0xBB): Read and Write password are then needed together.
	 */
	public void sixtyFourBitPasswordProtection();
}

package com.ralvelor.nfclib.icode;

/**
 * The password, EAS and page read commands of the ICODE SLI-L and SLIX-L. A password command
 * names its password with one identifier byte: 0x10 EAS/AFI, 0x08 Destroy, 0x04 Privacy.
 */
public interface ICodeLCommands extends ICodeSLIXBase {

	/**
	 * Loads the EAS/AFI password (SET PASSWORD 0xB3).
	 *
	 * @param xorPassword
	 *            the password XORed with the doubled random number
	 */
	public void setPasswordEASAFI(byte[] xorPassword);

	/**
	 * Loads the Destroy password (SET PASSWORD 0xB3).
	 *
	 * @param xorPassword
	 *            the password XORed with the doubled random number
	 */
	public void setPasswordDestroy(byte[] xorPassword);

	/**
	 * Loads the Privacy password (SET PASSWORD 0xB3).
	 *
	 * @param xorPassword
	 *            the password XORed with the doubled random number
	 */
	public void setPasswordPrivacy(byte[] xorPassword);

	/**
	 * Writes a new EAS/AFI password (WRITE PASSWORD 0xB4).
	 *
	 * @param password
	 *            the new password
	 */
	public void writePasswordEASAFI(byte[] password);

	/**
	 * Writes a new Destroy password (WRITE PASSWORD 0xB4).
	 *
	 * @param password
	 *            the new password
	 */
	public void writePasswordDestroy(byte[] password);

	/**
	 * Writes a new Privacy password (WRITE PASSWORD 0xB4).
	 *
	 * @param password
	 *            the new password
	 */
	public void writePasswordPrivacy(byte[] password);

	/** Permanently locks the EAS/AFI password (LOCK PASSWORD 0xB5). */
	public void lockPasswordEASAFI();

	/** Permanently locks the Destroy password (LOCK PASSWORD 0xB5). */
	public void lockPasswordDestroy();

	/** Permanently locks the Privacy password (LOCK PASSWORD 0xB5). */
	public void lockPasswordPrivacy();

	/**
	 * Writes the EAS ID that the EAS ALARM answers with (WRITE EAS ID 0xA7).
	 *
	 * @param data
	 *            the EAS ID
	 * @return response from the tag
	 */
	public byte[] writeEASId(byte[] data);

	/**
	 * EAS ALARM (0xA5). With the option flag set, the EAS ID mask length and mask are sent.
	 *
	 * @param flags
	 *            request flags
	 * @param cardtype
	 *            the EAS ID mask length
	 * @param easId
	 *            the EAS ID mask
	 * @return response from the tag
	 */
	public byte[] easAlarm(byte flags, byte cardtype, byte easId[]);

	/**
	 * INVENTORY PAGE READ (0xB0): anticollision and the reading of pages in one command.
	 *
	 * @return response from the tag
	 */
	public byte[] inventoryPageRead(byte reqFlags, byte afi, byte pageNo, byte pageCount,
			byte parlength, byte[] parameter);

	/**
	 * FAST INVENTORY PAGE READ (0xB1): as inventoryPageRead, answered at the doubled data rate.
	 *
	 * @return response from the tag
	 */
	public byte[] fastInventoryPageRead(byte reqFlags, byte afi, byte firstBlockNo,
			byte noOfBlocks, byte parlength, byte[] parameter);
}

package com.ralvelor.nfclib.icode;

/**
 * <p>
 * This card variant has various variants with EAS and Privacy Mode
 * functionality being the features that differ from each one.
 * <p>
 * In addition to these card variant specific features, some of commands are
 * offered in the {@link IICodeSLI} interface.
 * <p>
 * There are many operations specific to this card variant. Please have a look
 * at the methods of this interface for details. <br>
 */

public interface IICodeSLIX2 extends ICodeSLIXBase {

	/** Enables EAS in Normal mode, param for {@link #easAlarm(byte, byte, byte[])} */
	public static final byte ENABLE_EAS_MODE = 0x01;
	/** Enables EAS in UID mode, param for {@link #easAlarm(byte, byte, byte[])} */
	public static final byte ENABLE_UID_MODE = 0x02;
	/** Enables EAS in SKIP mode, param for {@link #easAlarm(byte, byte, byte[])} */
	public static final byte ENABLE_SKIP_MODE = 0x10;
	/** Enables EAS in Quiet mode, param for {@link #easAlarm(byte, byte, byte[])} */
	public static final byte ENABLE_QUIET_MODE = 0x20;
	/**
	 * Enables EAS in Persistent mode, param for {@link #easAlarm(byte, byte, byte[])}
	 */
	public static final byte ENABLE_PERSISTENT_MODE = 0x30;// 16+32=48
	/**
	 * Allows reading EAS data signature if password is set. Param for
	 * {@link #setPasswordRead(byte[])}
	 */
	public static final byte READ_PASSWORD_SIGNATURE = 0x20;

	/**
	 * To write the Electronic Article Surveillance ID
	 * 
	 * @param data - EAS ID
	 */
	public byte[] writeEASId(byte[] data);

	/**
	 * sets the 32 bit similar to password set (ref name output)
	 * 
	 * @param password - xor of the password and privacy password is to be given.
	 */
	public void setPasswordEASAFI(byte[] password);

	/**
	 * Sets the 32 bit password to other ref names
	 * 
	 * @param password - xor of the password and privacy password is to be given.
	 */
	public void setPasswordDestroy(byte[] password);

	/**
	 * Sets the 32 bit password to other ref names
	 * 
	 * @param password - xor of the password and privacy password is to be given.
	 */
	public void setPasswordPrivacy(byte[] password);

	/**
	 * Sets the 32 bit password to other ref names
	 * 
	 * @param password - xor of the password and privacy password is to be given.
	 */
	public void setPasswordRead(byte[] password);

	/**
	 * Sets the 32 bit password to other ref names
	 * 
	 * @param password - xor of the password and privacy password is to be given.
	 */
	public void setPasswordWrite(byte[] password);

	/**
	 * Sets the 32 bit password to other ref names
	 * 
	 * @param password - xor of the password and privacy password is to be given.
	 */
	public void setPasswordSignature(byte[] password);

	/**
	 * Writes password used to reset password to other ref names Ref name is
	 * write_password
	 * 
	 * 
	 * @param password - NEW_password
	 */
	public void writePasswordRead(byte[] password);

	/**
	 * Writes password used to reset password to other ref names Ref name is
	 * write_password
	 * 
	 * <ul>
	 * Password is a 32-bit value
	 * <li>WRITE =02
	 * </ul>
	 */
	public void writePasswordWrite(byte[] password);

	/**
	 * Locks password used to reset password to other ref names Ref name is
	 * lock_password_reset_protection
	 */
	public void lockPasswordRead();

	/**
	 * Locks password used to reset password to other ref names Ref name is
	 * lock_password_reset_protection
	 */
	public void lockPasswordWrite();

	/**
	 * Sets the 32 bit password to other ref names Ref name is destroy password
	 * 
	 * <br>
	 * request Format:<br>
	 * 
	 * <ul>
	 * Password is a 32-bit value
	 * <li>After the address the following
	 * <li>EASAFI=10
	 * </ul>
	 * 
	 * @param password - NEW_password
	 */
	public void writePasswordEASAFI(byte[] password);

	/**
	 * Sets the 32 bit password to other ref names Ref name is destroy password
	 * 
	 * <br>
	 * request Format:<br>
	 * 
	 * <ul>
	 * Password is a 32-bit value
	 * <li>After the address the following
	 * <li>Destroy=08
	 * </ul>
	 * 
	 * @param password - NEW_password
	 */
	public void writePasswordDestroy(byte[] password);

	/**
	 * Sets the 32 bit password to other ref names Ref name is destroy password
	 * 
	 * <br>
	 * request Format:<br>
	 * 
	 * <ul>
	 * Password is a 32-bit value
	 * <li>After the address the following
	 * <li>Privacy =04
	 * </ul>
	 * 
	 * @param password - NEW_password
	 */
	public void writePasswordPrivacy(byte[] password);

	/**
	 * Protects the password from being changed after using
	 * {@link #writePasswordEASAFI(byte[])}
	 * 
	 * <ul>
	 * After the address the following
	 * <li>Lock Password Data
	 * <li>EASAFI=10
	 * </ul>
	 */
	public void lockPasswordEASAFI();

	/**
	 * Protects the password from being changed after using
	 * {@link #writePasswordDestroy(byte[])}
	 * 
	 * <ul>
	 * After the address the following
	 * <li>Lock Password Data
	 * <li>Destroy =08
	 * </ul>
	 */
	public void lockPasswordDestroy();

	/**
	 * Protects the password from being changed after using
	 * {@link #writePasswordPrivacy(byte[])}
	 * 
	 * <ul>
	 * After the address the following
	 * <li>Lock Password Data
	 * <li>Privacy =04
	 * </ul>
	 */
	public void lockPasswordPrivacy();

	/**
	 * Inventory reads the tag with specified option. If afi available it
	 * will return with only tags containing specified afi otherwise will
	 * return a UID.
	 * 
	 * 
	 * @param flags - Flags for the the various modes the card has to be
	 * enumerated for ISO15693 compatibility.
	 * @param afi - If applicable applies to SLI and SLI-S cards
	 * @param isMask - Whether the mask length should be added
	 * @param length - Length of the mask for selective enumeration. If it is
	 * set to 0xFF, then the command doesnot expect mask value and just processes
	 * the UID request.
	 * 
	 * @param mask - A mask is a value which is used with a bitwise operation
	 * (AND, OR, etc) to extract or otherwise modify another value. To send a mask
	 * with type E3 use the additional Mask Value field. The length of the mask
	 * value must be multiple of 8 bits.
	 * 
	 * @param pagenumber - Card type page
	 * 00-> For Sli-X,
	 * 01-> For Sli-X-S,
	 * 02-> For Sli-X-L,
	 * 03-> For Sli-X-E,
	 * @param controlbyte - Notification Control Byte
	 * @return - Collision. If one or more tags are found than "collision"
	 * will return with tagType followed by
	 * one of the UID for the handling to a favorable card.
	 * i.e [AA JJ JJ JJ JJ JJ JJJ AA KK KK KKK.. etc]
	 */
	public byte[] inventoryRead(byte flags, byte afi, boolean isMask, byte length, byte[] mask,
			byte pagenumber, byte controlbyte);

	/**
	 * This command is used to quickly Anti-Collision and reads of all the
	 * contents of the required number of blocks i.e [in a byte array of "8" UIDs
	 * and 40 bytes of data i.e 5 bytes of data for each of the UID returned],
	 * instead of using readMultipleBlocks command to read the each tag data
	 * after getting the UID
	 * 
	 * 
	 * @param flags - Flags for the the various modes the card has to be enumerated
	 * for ISO15693 compatibility.
	 * 
	 * @param afi - If applicable applies to SLI and SLI-S cards
	 * @param length - Length of the mask for selective enumeration. If it is set
	 * to 0xFF, then the command doesnot expect mask value and just processes the UID
	 * request.
	 * @param mask - Mask for getting chips specific to a geography. if it is
	 * 00, the command senses for all cards
	 * @param pageNumber - Card type page
	 * 00-> For Sli-X,
	 * 01-> For Sli-X-S,
	 * 02-> For Sli-X-L,
	 * 03-> For Sli-X-E,
	 * @param controlbyte - Notification Control Byte
	 * @return - Collision. If one or more tags are found than "collision" will
	 * return with tagType followed by the list of UID with data for each UID for a
	 * specified block size.
	 * i.e [AA JJ JJ JJ JJ JJ JJJ AA KK KK KKK.. etc]
	 */
	public byte[] fastInventoryRead(byte flags, byte afi, byte length, byte[] mask,
			byte pageNumber, byte controlbyte);

	/**
	 * This command would get the multiple block security status.
	 * 
	 * @param flags - to specify the type of mode to be used for communication
	 * from
	 * @param firstBlockNum - First Block Number
	 * @param numberOfBlocks - Number of Blocks
	 * @return - tells the status for the specified blocks
	 */
	public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlockNum, int numberOfBlocks);

	/**
	 * Returns the data from the specified blocks
	 * 
	 * @param flags - flags
	 * @param firstBlock - from which block to read
	 * @param noOfBlocks - number of blocks to be read
	 * @return - read data
	 */
	public byte[] readMultipleBlocks(byte flags, byte firstBlock, byte noOfBlocks);

	/**
	 * Password Protects the AFI(Application family identifier) and EAS
	 * (electronic article surveillance) from being modified.
	 */
	public byte[] passwordProtectAFI();

	/**
	 * Permanently removes the tag
	 * @param flags - flags
	 */
	public byte[] destroy(byte[] flags);

	/**
	 * Sets the tags in privacy mode
	 * @param flags - flags
	 */
	public byte[] enablePrivacy(byte[] flags);

	/**
	 * Protects the AFI(Application family identifier) and EAS
	 * (electronic article surveillance) from being modified by enabling
	 * all the password protection
	 */
	public void sixtyFourBitPasswordProtection();

	/**
	 * To set the for password protection for write and read access
	 * @param blockNum - block number
	 * @param status - status message
	 */
	public void protectPage(byte blockNum, byte status);

	/**
	 * locks protection on page
	 * @param blockNum - block number
	 */
	public byte[] lockPageProtectionCondition(byte blockNum);

	/**
	 * This command would get the multiple block protection status.
	 * @param firstBlockNum - First Block Number
	 * @param numberOfBlocks - Number of Blocks
	 * @return - tells the status for the specified blocks
	 */
	public byte[] getMultipleBlockProtectionStatus(int firstBlockNum, int numberOfBlocks);

	/**
	 * This command would give the signature value that is stored in the chip
	 * from the manufacturer. This signature is for this chip (chip UID) and it
	 * is different in all the chips. This value can also be used as foundation
	 * for a possible enhanced originality check. After reading this signature
	 * the Host Application can send this signature to an web application for
	 * the signature verification. The public key for verifying the signature is
	 * provided by NXP on its website.
	 * 
	 * @return - read status
	 */
	public byte[] readSignature();

	/**
	 * This Command would read the counter value from the tag.
	 * @return The counter value received from the tag
	 */
	public int readCounter();

	/**
	 * This Command increases the counter of the tag.
	 * @param counterValue counter value by which the incrementation has to be done
	 */
	public void incrementCounter(int counterValue);

	/** 
	 * 
	 * By using this method you can identify the 
	 * original NFC tags on the field.
	 * 
	 * @return true if the tag is original else false.
	 * 
	 * */
	public boolean doOriginalityCheck();

	/**
	 * To enable EAS on the card.
	 * 
	 * @param flags ENABLE_EAS_MODE/ENABLE_PERSISTENT_MODE/ENABLE_UID_MODE/ENABLE_SKIP_MODE/ENABLE_QUIET_MODE
	 */
	public byte[] easAlarm(byte flags, byte cardType, byte easId[/* Optional password */]);
}

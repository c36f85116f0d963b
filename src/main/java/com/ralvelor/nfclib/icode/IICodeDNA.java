package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * <p>
 * This card variant (ICODE DNA) has various variants with EAS and Privacy Mode
 * functionality being the features that differ from each one.
 * <p>
 * In addition to these card variant specific features, some of commands are
 * offered in the {@link IICodeSLI} interface.
 * <p>
 * There are many operations specific to this card variant. Please have a look
 * at the methods of this interface for details. <br>
 */

public interface IICodeDNA extends IICode {

	/**
	 * Reads configuration Register.
	 * 
	 * <p>
	 * <p>
	 * Reads one block from the Configuration Data area of the tag.
	 * <br>
	 * 
	 * @param blockNo - Block Number (0 or 3)
	 * @param option requesting not to modify
	 * @param flags - 0x20 ( only address Mode )
	 * @return - 4 bytes of data
	 */
	public byte[] readConfigurationBlock(byte blockNo, byte option, byte flags);

	/**
	 * Write single block of tag memory at the block specified.
	 * 
	 * @param blockNo - Block Number
	 * @param option for not modifying
	 * @param data - Data to be written
	 */
	public void writeConfigurationBlock(byte blockNo, byte option, byte[] data);

	/**
	 * EV2 activation
	 * 
	 * Used to initialize one of the MAM states
	 * <br>
	 * 
	 * @param tamState
	 * TAM-State in which the transition happened
	 * 0x01: State 2
	 * 0x02: State 3
	 * 0x04: State 4
	 * 
	 * @param keyData - Password used for transition
	 * 
	 * @param flags - have have to be set to 0x20
	 */
	public void authenticateTAM(byte tamState, IKeyData keyData, byte flags);

	/**
	 * EV2 activation
	 * 
	 * Used to activate one of the MAM states
	 * <br>
	 * 
	 * @param mamState
	 * MAM-State in which the transition happened
	 * 0x01: State 2
	 * 0x02: State 3
	 * 0x04: State 4
	 * 
	 * @param keyData - Password used for transition
	 * 
	 * @param flags
	 * Address-Mode has to be enabled (flags & 0x20) to address the tag via UID.
	 * The other flags are ignored when this command is sent
	 */
	public void authenticateMAM(byte mamState, IKeyData keyData, byte flags);
	
	/**
	 * Reads multiple block(s) of tag memory at the block specified.Hence it can
	 * be used to read the complete memory of the tag.
	 * 
	 * @param blkStart - Block starting number from which the data has to be read.
	 * @param blkCount - Number of blocks which has to be read.
	 * @param flags - Contains the flag to specify the following,
	 * <OL>
	 * <li>High Data Rate - please refer the entry in the data sheet for this
	 * trying Low Data Rate
	 * <li>Addressed - Not Supported
	 * <li>Option - Not Supported
	 * <li>Select - Not Supported
	 * </OL>
	 * Above mentioned features are specified as part of the RFU of the Flags.
	 * 
	 * @return - Data received from card or Two status bytes.
	 * <OL>
	 * <li>Format 1 - If the flags specified the Option flag as 0, i.e the
	 * response should not contain security status and just the data
	 * <li>Format 2 - In case the Option flag is set i.e the first byte should
	 * tell the security status for that particular block and second byte should
	 * be the data from that respective block.Incase data could be read
	 * successfully the value would be all zero else respective lock status.
	 * </OL>
	 */
	public byte[] readMultipleBlocks(byte blkStart, byte blkCount, byte flags);

	/**
	 * Inventories the tag with specified option. If afi availaible it
	 * will return with only tags containing specified afi otherwise will
	 * return a UID.
	 * 
	 * @param flags - Flags for the the various modes the card has to be
	 * enumerated for ISO15693 compatibility.
	 * 
	 * @param afi - If applicable applies to SLI and SLI-S cards
	 * 
	 * @param isMask - Whether the mask length should be added
	 *            
	 * @param maskLength - Length of the mask for selective
	 *            enumeration. If it is set to 0xFF, then the command doesnot
	 *            expect mask value and just processes the UID request.
	 * 
	 * @param maskValue - Mask for getting chips specific to a geography. if it
	 *            is 00. the command senses for all cards
	 * 
	 * @param pageNo - Card type page
	 *            00-> For Sli-X,
	 *            01-> For Sli-X-S,
	 *            02-> For Sli-X-L,
	 *            03-> For Sli-X-E,
	 * 
	 * @param ntfybyte - Notification Control Byte
	 * 
	 * @return - Collision. If one or more tags are found than "collision"
	 *         will return with tagType followed by
	 *         one of the UID for the handling to a favorable card.
	 *         i.e [AA JJ JJ JJ JJ JJ JJJ AA KK KK KKK.. etc]
	 */
	public byte[] inventoryRead(byte flags, byte afi, boolean isMask, byte maskLength, byte[] maskValue,
			                    byte pageNo, byte ntfybyte);

	/**
	 * This command is used to quickly Anti-Collision and reads of all the
	 * contents of the required number of blocks i.e [in a byte array of "8" UIDs
	 * and 40 bytes of data i.e 5 bytes of data for each of the UID returned],
	 * instead of using readMultipleBlocks command to read the each tag data
	 * after getting the UID
	 * 
	 * @param flags - Flags for the the various modes the card has to be
	 * enumerated for ISO15693 compatibility.
	 * 
	 * @param afi - If applicable applies to SLI and SLI-S cards
	 * @param maskLength - Length of the mask for selective enumeration. If it is
	 * set to 0xFF, then the command doesnot expect mask value and just processes
	 * the UID request.
	 * 
	 * @param maskValue - Mask for getting chips specific to a geography. if it is
	 * 00, the command senses for all cards
	 * 
	 * @param pageNo - Card type page
	 * 00-> For Sli-X,
	 * 01-> For Sli-X-S, 
	 * 02-> For Sli-X-L,
	 * 03-> For Sli-X-E
	 * 
	 * @param ntfybyte - Notification Control Byte
	 * 
	 * @return - Collision. If one or more tags are found than "collision" will
	 * return with tagType followed by the list of UID with data for each UID for a
	 * specified block size.
	 * i.e [AA JJ JJ JJ JJ JJ JJJ AA KK KK KKK.. etc]
	 */
	public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] maskValue,
			                        byte pageNo, byte ntfybyte);

	/**
	 * Whether the page or block specified by the blockNo can be accessed by the
	 * TAM key at any time. The page or block specified will only have meaningful
	 * effect when in MAM configurations. This command can write complete page
	 * addresses 0-1 or single Block data within 03.
	 * 
	 * @param blkNo - blkNo is the page address or block number can be 0x00 or 0x01
	 * @param cntrlByte -
	 * bit 1=tamcanAlways (0x01)
	 * bit 2=mamcanAlways (0x02)
	 * bit 3=inherit (0x08)
	 */
	public void protectPage(byte blkNo, byte cntrlByte);

	/**
	 * This command would give the signature value that is stored in the chip from
	 * the manufacturer. This signature is for this chip (chip UID) and it is
	 * different in all the chips. This value can also be used as foundation for a
	 * possible enhanced originality check. After reading this signature the Host
	 * Application can send this signature to an web application for the signature
	 * verification. The public key for verifying the signature is provided by NXP
	 * on its website.
	 * @return - read status
	 */
	public byte[] readSignature();

	/**
	 * Gets the Random information from the chip which can be used to authenticate
	 * with the system key.
	 * @return - random str
	 */
	public byte[] getRandomNumber();

	/**
	 * Writes the Electronic Article Surveillance ID
	 * 
	 * @param data - easId
	 */
	public byte[] writeEASId(byte data[]);
	
	/**
	 * For getting the Security Information about the specified lock bit block
	 * memory blocks.
	 * 
	 * @param flags - to specify the type of mode to be used for
	 * communication from
	 * 
	 * @param bNo - Block Number
	 * @param noOfBlocks - Number of Blocks
	 * @return - tells the status for the specified blocks
	 */
	public byte[] getMultipleBlockSecurityStatus(byte flags, int bNo, int noOfBlocks);

	/**
	 * Protects the EAS config of the tag.
	 */
	public void protectEAS();

	/**
	 * Information related to ICODE DNA
	 */
	public byte[] getNXPSystemInformation();

	/**
	 * Protects the AFI from being modified
	 */
	public byte[] protectAfi();

	/**
	 * Would read counter value from the tag.
	 * @return The counter value received from the tag
	 */
	public int readCounter();

	/**
	 * Increments the counter of the tag.
	 * @param value increment that has to done
	 */
	public void incrementCounter(int value);

	/**
	 * To activate counter protection of the tag.
	 */
	public void enableCounterProtection();

    /**
     * To disable counter protection of the tag.
     */
    public void disableCounterProtection();
	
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
	 * Returns the tag's raw response to the page-protection lock. The same signature is declared
	 * on IICodeSLIX2, so callers can treat both types alike for this command. The shared
	 * implementation in ICodeSCommon sends command 0xB7 with flags 0x20 and blockIndex as the only
	 * payload byte.
	 */
	public byte[] lockPageProtectionCondition(byte blockIndex);		
}

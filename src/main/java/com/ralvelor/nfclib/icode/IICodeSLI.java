package com.ralvelor.nfclib.icode;

/**
 * <p>
 * This card variant (Sli) has the similar command set as Sli-S except for some
 * additional features. Please note that not all commands may be applicable for
 * SLI. Please refer datasheet for details.
 * <p>
 */

public interface IICodeSLI extends IICode {

	/**
	 * Reads multiple block(s) of tag memory at the block specified.Hence it can be
	 * used to read the complete memory of the tag.
	 * 
	 * @param blkStart - Block starting number from which the data has to be read.
	 * @param blkCount - Number of blocks which has to be read.
	 * @param flags - Contains the flag to specify the following,
	 * <ol>
	 * <li>High Data Rate - please refer the entry in the data sheet for this
	 * <li>Trying Low Data Rate
	 * <li>Addressed - Not Supported
	 * <li>Option - Not Supported
	 * <li>Select - Not Supported
	 * </ol>
	 * Above mentioned features are specified as part of the RFU of the Flags.
	 * 
	 * @return - Data received from card or Two status bytes.
	 * <ol>
	 * <li>Format 1 - If the flags specified the Option flag as 0, i.e the
	 * response should not contain security status and just the data
	 * <li>Format 2 - In case the Option flag is set i.e the first byte should
	 * <li>tell the security status for that particular block and second byte should
	 * be the data from that respective block.Incase data could be read
	 * <li>Successfully the value would be all zero else respective lock status.
	 * </ol>
	 */
	public byte[] readMultipleBlocks(byte blkStart, byte blkCount, byte flags);

	/**
	 * Returns the Security Status of requested block address.
	 * 
	 * @param reqFlags - Represents card request flags.
	 * @param bNo - Represents Block Number
	 * @param noOfBlocks - Represents Number of Blocks requested Security Status
	 * @return - byte[]
	 */
	public byte[] getMultipleBlockSecurityStatus(byte reqFlags, int bNo, int noOfBlocks);

	/**
	 * Inventory Read the tag.If afi available it will return only tags containing
	 * specified afi otherwise will return a UID.
	 * 
	 * @param reqFlags - Flags for the the various modes the card has to be
	 * enumerated for ISO15693 compatibility.
	 * @param afi - If applicable applies to SLI and SLI-S cards
	 * @param parlength - Length of the mask for selective enumeration. If it is set
	 * to 0xFF, then the command doesn't expect mask value and just processes the
	 * UID request.
	 * @param parameter - Mask for getting chips specific to a geography. if it is
	 * 00. the command senses for all cards
	 * @param pageNo - Card type page
	 * 00-> For Sli-X
	 * 01-> For Sli-S
	 * 02-> For Sli-L
	 * 03-> For DNA
	 * @param ntfybyte - Notification Control Byte
	 * @return - Collision. If one or more tags are found than "collision"
	 * will return with tagType followed by one of the UID for the
	 * handling to a favorable card.
	 * i.e [AA JJ JJ JJ JJ JJ JJJ AA KK KK KKK.. etc]
	 */
	public byte[] inventoryRead(byte reqFlags, byte afi, byte parlength, byte parameter[], byte pageNo, byte ntfybyte);

	/**
	 * Fast inventory Read Fast inventory Read the tag.If afi availaible it will
	 * return only tags containing specified afi other wise will return a UID.
	 * 
	 * @param reqFlags - Flags for the the various modes the card has to be
	 *            enumerated for ISO15693 compatibility.
	 * @param afi - If applicable applies to SLI and SLI-S cards
	 * @param parlength - Length of the mask for selective enumeration. If it is set
	 * to 0xFF,then the command doesn't expect mask value and just processes the
	 * UID request.
	 * @param parameter - Mask for getting chips specific to a geography. if it is
	 * 00. the command senses for all cards
	 * @param blockSize - Block Size
	 * @param ntfybyte - Notification Control Byte
	 * @return - Collision. If one or more tags are found than "collision"
	 * will return with tagType followed by one of the UID for the
	 * handling to a favorable card.
	 * i.e [AA JJ JJ JJ JJ JJ JJJ AA KK KK KKK.. etc]
	 */
	public byte[] fastInventoryRead(byte reqFlags, byte afi, byte parlength, byte parameter[], byte blockSize, byte ntfybyte);

}

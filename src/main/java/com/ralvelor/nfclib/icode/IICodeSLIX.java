package com.ralvelor.nfclib.icode;

/**
 * <p>
 * This card variant (Sli-X) does NOT have any card variant specific features
 * when compared to the common features. The card variant is present to identify
 * the type of chip as reported via ISO-15693 commandset.
 * <p>
 * In addition to these card variant specific features, some of commands are
 * offered in the {@link IICodeSLI} interface.
 * <p>
 * There are many operations specific to this card variant. Please have a look
 * at the methods of this interface for details. <br>
 */

public interface IICodeSLIX extends ICodeSLIXBase {
	/**
	 * Sets the password for Electronic Article Surveillance
	 * @param data - password str
	 */
	public void setPasswordEASAFI(byte[] data);

	/**
	 * Writes the password for Electronic Article Surveillance
	 * @param data - password str
	 */
	public void writePasswordEASAFI(byte[] data);

	/**
	 * Locks the password for Electronic Article Surveillance
	 */
	public void lockPasswordEASAFI();

	/**
	 * Reads multiple block(s) of tag memory at the block specified.Hence it can
	 * be used to read the complete memory of the tag.
	 * 
	 * @param reqFlags - Flags for the the various modes the card has to be
	 *            enumerated for ISO15693 compatibility.
	 * @param blkStart - Block starting number from which the data has to be read.
	 * @param blkCount - Number of blocks which has to be read.
	 * @return - Data received from card.
	 */
	public byte[] readMultipleBlocks(byte reqFlags, int blkStart, int blkCount);

	/**
	 * For getting the Security Information about the specified lock bit block
	 * memory blocks.
	 * 
	 * @param reqFlags - Represents card request flags.
	 * @param bNo - Represents Block Number
	 * @param noOfBlocks - Represents total number of blocks.
	 * @return - tells the status for the specified blocks
	 */
	public byte[] getMultipleBlockSecurityStatus(byte reqFlags, int bNo, int noOfBlocks);

	/**
	 * Password Protects the AFI(Application family identifier) and EAS 
	 * (electronic article surveillance) from being modified.
	 */
	public byte[] passwordProtectAFI();

	/**
	 * Inventory Read the tag.If afi available it will return only tags containing
	 * specified afi otherwise will return a UID.
	 * 
	 * @param reqFlags - Flags for the the various modes the card has to be
	 *            enumerated for for ISO15693 compatibility.
	 * @param afi - If applicable to SLI and SLI-S cards
	 * @param parlength - Length of the mask for selective enumeration. If it is set
	 *            to 0xFF,then the command doesn't expect mask value and just
	 *            processes the UID request.
	 * @param parameter - Mask for getting chips specific to a geography
	 * @param pageNo - Card type page
	 * 00-> For Sli-X
	 * 01-> For Sli-S
	 * 02-> For Sli-L
	 * 03-> For DNA
	 * @param ntfybyte - Notification Control Byte
	 * @return Receive Data - If one or more tags are found than "collision"
	 *         will return with tagType followed by one of the UID for the
	 *         handling to a favorable card.
	 *         i.e [AA JJ JJ JJ JJ JJ JJJ AA KK KK KKK.. etc]
	 */
	public byte[] inventoryRead(byte reqFlags, byte afi, byte parlength, byte[] parameter,
			byte pageNo, byte ntfybyte);

	/**
	 * Fast inventoryRead with given flags.Fast inventory Read the tag.If afi
	 * available it will return only tags containing specified afi other wise
	 * will return a UID.
	 * 
	 * @param reqFlags - Flags for the the various modes the card has to be
	 *            enumerated for for ISO15693 compatibility.
	 * @param afi - If applicable applies to SLI and SLI-S cards
	 * @param parlength - Length of the mask for selective enumeration. If it is set
	 * to 0xFF, then the command doesnot expect mask value and just processes the
	 * UID request.
	 * @param parameter - Mask for getting chips specific to a geography. if it is
	 * 00. the command senses for all cards
	 * @param blockSize - Block Size
	 * @param ntfybyte - Notification Control Byte
	 * @return Receive Data -If one or more tags are found than "collision"will
	 *         return with tagType followed by one of the UID for the
	 *         handling to a favorable card.
	 *         i.e [AA JJ JJ JJ JJ JJ JJJ AA KK KK KKK.. etc]
	 */
	public byte[] fastInventoryRead(byte reqFlags, byte afi, byte parlength, byte[] parameter,
			byte blockSize, byte ntfybyte);

}

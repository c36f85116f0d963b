package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * Specific ICODE DNA specific methods
 *
 */
public interface IICodeDNA extends IICode {
     
	/**
	 * Start block and count are ints here, while writeConfigurationBlock takes a byte start block.
	 * Code that reads and then writes the same block must cast between the two.
	 */
	public byte[] readConfigurationBlock(byte flags, int startBlock, int numBlocks) throws IOException
            , SmartCardException;

	public void writeConfigurationBlock(byte flags, byte startBlock, byte[] data) throws IOException ,SmartCardException;

	/**
	 * Has the same parameter list and types as authenticateMAM, so swapping the two calls still
	 * compiles and the mistake only shows at run time.
	 */
	public void authenticateTAM(byte ADDflag, int crutoTimeStamp,
            byte rndSrc, byte keyNo) throws SmartCardException
            , IOException ;

	public void authenticateMAM(byte ADDflag, int crutoTimeStamp, byte rndSrc,
            byte keyNo) throws SmartCardException, IOException;

	/**
	 * Returns nothing. rndSrc is a byte here, just as in authenticateTAM, authenticateMAM and
	 * readBuffer.
	 */
	public void challenge(byte ADDflag, byte rndSrc) throws SmartCardException
            , IOException;

	/**
	 * wordCount is a signed byte, so counts above 127 must be passed as negative values. For
	 * example, 200 is passed as (byte) 200.
	 */
	public byte[] readBuffer(byte flag, int cryptoTimestamp, byte wordCount, byte rndSrc)
            throws IOException, SmartCardException;

	/**
	 * The read multiple blocks command is used to read multiple Icode blocks
	 * over unencrypted channel. The icode card will return the block data.
	 * 
	 * @return will return the read data.
	 */
	public byte[] readMultipleBlocks(byte flags, int blockNumber, int blockCount)
            throws IOException, SmartCardException;

	/**
	 * Takes a boolean slot flag that fastInventoryRead does not have. The AFI byte sits second
	 * here as AFIFlag, where fastInventoryRead names it afi.
	 */
	public byte[] inventoryRead(byte flags, byte AFIFlag, boolean slotNumberFlag,
            byte maskLength, byte[] mask, byte startBlock, byte numBlocks) throws IOException
            , SmartCardException;
	
	/**
	 * Read multiple blocks of an icode card selected by the reader based on the
	 * given mask
	 * 
	 * @param flags
	 * @param afi
	 * @param maskLength
	 * @param mask
	 * @param startBlock
	 * @param numBlocks
	 * @return
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] mask,
            byte startBlock, byte numBlocks) throws IOException, SmartCardException;

	/**
	 * Both flags and pageNo are single bytes, and flags comes first, as in the SLIX2 protectPage.
	 */
	public void protectPage(byte flags, byte pageNo) throws IOException, SmartCardException;

    /**
     * This command outputs the signature in plain over the air to the PCD.
     * Signature is generated over the smart card UID.
     * 
     * This command is available for originality check in ICODE DNA for
     * preventing cloning.
     * 
     * @return
     * @throws IOException
     * @throws SmartCardException
     */
	public byte[] readSignature() throws IOException, SmartCardException;

	/**
     * This command returns a randomly generated number.  New random number is returned with every call.
     * 
     * @return
     * @throws IOException
     * @throws SmartCardException
     */
    public byte[] getRandomNumber() throws IOException, SmartCardException;

    /**
	 * Wrties 7 byte EASID in normal mode
	 * 
	 * EASID mainly used for detecting misplaced objects which are to be
	 * equipped with icode cards using this the business logic can check object
	 * ids and implement the detecting functionality.
	 * 
	 * @param easId
	 * @return
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] writeEasId(byte[] easId) throws IOException, SmartCardException;


    /**
	 * This command is used to read block security status of multiple icode
	 * blocks
	 * 
	 * @param flags
	 * @param firstBlock
	 * @param numBlocks
	 * @return
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlock, int numBlocks)
            throws IOException, SmartCardException;

	/**
	 * Locks Locking bit (16 bits) on ICODE tag
	 * 
	 * This command can be used only in KeyAuthentication mode
	 * 
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public void protectEAS() throws IOException, SmartCardException;

	/**
	 * Get system information example UID, memory related data , ic reference,
	 * Icode type etc
	 * 
	 * @return
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] getNXPSystemInformation() throws IOException, SmartCardException;

	
	/**
	 * 
	 * @return returns AFI Value
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] ProtectAfi() throws IOException, SmartCardException;

	/**
	 * Through this API user is able to read counter value on icode tag.
	 * @return Counter value will be return to application as Integer value.
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public int readCounter() throws IOException, SmartCardException;

	/**
	 * increment counter value as per given value amount
	 * @param amount
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public void incrementCounter(int amount) throws IOException, SmartCardException;

	/**
	 * Enables Counter Protection in ICODE tag.
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public void enableCounterProtection() throws IOException, SmartCardException;

	/**
	 * Disables Counter Protection in ICODE tag.
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public void disableCounterProtection() throws IOException, SmartCardException;

	/**
	 * This command is  used to do Originlity Check of ICODE DNA tag
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public boolean doOriginalityCheck() throws IOException, SmartCardException;

	/**
	 * This command is  used to Lock ICODE DNA tag
	 * @param Addr Address to lock on Tag
	 * @return response from the tag
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] lockPageProtectionCondition(byte Addr) throws IOException, SmartCardException;
}

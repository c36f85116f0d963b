package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
* Exposes ICODE SLIX2 specific methods
*/
public interface IICodeSLIX2 extends ICodeSecurity {
    
    /**
     * Holds 0x20, the same value as ENABLE_QUIET_MODE. A byte holding one cannot be told from the
     * other by value alone.
     */
    public static final byte READ_PASSWORD_SIGNATURE = (byte) (1 << 5);
    
    /**
     * EAS and UID modes are single bits, 0x01 and 0x02.
     */
    public static final byte ENABLE_EAS_MODE = 0x01;
    public static final byte ENABLE_UID_MODE = 0x02;
    /**
     * Skip mode is the single bit 0x10.
     */
    public static final byte ENABLE_SKIP_MODE = 0x10;
    /**
     * Quiet mode is the single bit 0x20.
     */
    public static final byte ENABLE_QUIET_MODE = 0x20;
    /**
     * 0x30 equals ENABLE_SKIP_MODE | ENABLE_QUIET_MODE (0x10 | 0x20). Because of this, a test such
     * as (mode & ENABLE_SKIP_MODE) != 0 is also true for persistent mode. Compare the whole value
     * when persistent mode must be told apart.
     */
    public static final byte ENABLE_PERSISTENT_MODE = 0x30;
	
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
     * Sets the EAS/AFI password.
     * 
     * @param easId
     * @throws IOException
     * @throws SmartCardException
     */
    public void setPasswordEasAfi(byte[] easId) throws IOException, SmartCardException;


    /**
     * Each of the five set methods takes a byte array password. They mirror the write and lock
     * methods declared further down for read, write, EAS/AFI, destroy and privacy.
     */
    public void setPasswordDestroy(byte[] password) throws IOException, SmartCardException;

    public void setPasswordPrivacy(byte[] password) throws IOException, SmartCardException;

    public void setPasswordRead(byte[] password) throws IOException, SmartCardException;

    public void setPasswordWrite(byte[] password) throws IOException, SmartCardException;

    /**
     * The signature password is set through this method. READ_PASSWORD_SIGNATURE is the matching
     * constant defined above.
     */
    public void setPasswordSignature(byte[] password) throws IOException, SmartCardException;

    /**
     * Writes the read password.
     * 
     * @param password
     * @throws IOException
     * @throws SmartCardException
     */
    public void writePasswordRead(byte[] password) throws IOException, SmartCardException;

    /**
     * Writes the write password.
     * 
     * @param password
     * @throws IOException
     * @throws SmartCardException
     */
    public void writePasswordWrite(byte[] password) throws IOException, SmartCardException;


    /**
     * Locks the read password.
     * 
     * @throws IOException
     * @throws SmartCardException
     */
    public void lockPasswordRead() throws IOException, SmartCardException;

    /**
     * Locks the write password.
     * 
     * @throws IOException
     * @throws SmartCardException
     */
    public void lockPasswordWrite() throws IOException, SmartCardException;


    /**
     * Writes the EAS/AFI password.
     * 
     * @param easId
     * @throws IOException
     * @throws SmartCardException
     */
    public void writePasswordEasAfi(byte[] easId) throws IOException, SmartCardException;


    /**
     * Writes the destroy password.
     * 
     * @param destroyPassword
     * @throws IOException
     * @throws SmartCardException
     */
    public void writePasswordDestroy(byte[] destroyPassword) throws IOException, SmartCardException;


    /**
     * Writes the privacy password.
     * 
     * @param PrivacyPassword
     * @throws IOException
     * @throws SmartCardException
     */
    public void writePasswordPrivacy(byte[] PrivacyPassword) throws IOException, SmartCardException;
    
    
    /**
     * Locks the EAS/AFI password.
     * 
     * @throws IOException
     * @throws SmartCardException
     */
    public void lockPasswordEasAfi() throws IOException, SmartCardException;

    /**
     * This command will program RF Decoder to not accept individual password
     * type. It will skipp processing of tag specific password related commands
     * 
     * @throws IOException
     * @throws SmartCardException
     */
    public void lockPasswordDestroy() throws IOException, SmartCardException;


    /**
     * This command will program RF Decoder to not accept individual password
     * type. It will skipp processing of tag specific password related commands
     * 
     * @throws IOException
     * @throws SmartCardException
     */
    public void lockPasswordPrivacy() throws IOException, SmartCardException;

    
    /**
     * The inventoryRead and fastInventoryRead commands perform a singulation process of 16 or 1 slots
     * respectively. They avoid to send command for addressed modes and hence produce lesser load on the
     * air. The inventoryRead command is addressed to singulate for a particular AFI. In addition to reading the
     * UID, intventoryRead command aso reads thedefinedrange of block data from the selected memory
     * subsection (slot). The tag response is much faster than the previous command did.
     */
    public byte[] inventoryRead(byte flag, byte afi, boolean slotmode, byte maskLen, byte[] maskMask, byte starblock, byte noOfBlocks)
            throws IOException, SmartCardException;
    /**
     * The inventoryRead and fastInventoryRead commands perform a singulation process of 16 or 1 slots
     * respectively. They avoid to send command for addressed modes and hence produce lesser load on the
     * air. The inventoryRead command is addressed to singulate for a particular AFI. In addition to reading the
     * UID, intventoryRead command aso reads thedefinedrange of block data from the selected memory
     * subsection (slot). The tag response is much faster than the previous command did.
     */
    public byte[] fastInventoryRead(byte flag, byte afi,  byte maskLen, byte[] maskMask,byte starblock, byte noOfBlocks)
            throws IOException, SmartCardException;	
	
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
     * Reads v block of user memory or X blocks of system information depending
     * upon value of length bits of command by specifying a start memory
     * address.
     * 
     * @param flags
     * @param startBlockNumber
     * @param numberOfBlocks
     * @return
     * @throws IOException
     * @throws SmartCardException
     */
	public byte[] readMultipleBlocks(byte flags, int startBlockNumber, int numberOfBlocks)
            throws IOException, SmartCardException;
	
	/**
	 * This command is used to enable AFI password protection of ICODE SLIX2
	 * tag.
	 * 
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] passwordProtectAfi() throws IOException, SmartCardException;
	

    /**
     * 
     * This command is allowed only to the party who has destroy key. After executing this command tag will
     * be permanently in destroyed state
     */
	public byte[] destroy(byte[] password) throws IOException, SmartCardException;

    /**
     * This command is used to enable Privacy Mode of ICODE SLIX2 tag.
     * 
     * @throws IOException
     * @throws SmartCardException
     */
	public byte[] enablePrivacy(byte[] password) throws IOException, SmartCardException;

	/**
	 * This command is used to enable 64 bit password protection of ICODE SLIX2
	 * tag.
	 * 
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public void sixtyfourbitPasswordProtection() throws IOException, SmartCardException;

	
    /**
     * The get block security status command is used to read block security status of an ICODE SLIX2.
     * In contrast to the corresponding commands of the ISO and ICODE standard, the block security status will
     * be delivered for one block only.
     * The answer is valid for the data of unprotected mode only.
     * The status byte indicates whether an access could executed or is not allowed due invalid memory address
     * access or password protection.
     * This command executes only successfully if no icode is already selected!
     */

	public byte[] getMultipleBlockProtectionStatus(int startBlockNumber, int numberOfBlocks) 
            throws IOException, SmartCardException;


	/**
	 * Reads the signature of the tag.
	 * 
	 * @return
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] readSignature() throws IOException, SmartCardException;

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
	 * This command is  used to do Originlity Check of ICODE SLIX2 tag
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public boolean doOriginalityCheck() throws IOException, SmartCardException;

	/**
	 * The first argument is named flag here and flags in IICodeDNA. Both are bytes in the same
	 * position.
	 */
	public void protectPage(byte flag , byte pageNo) throws IOException, SmartCardException;

	/**
	 * The single byte argument is named flag here and Addr in IICodeDNA, but it fills the same
	 * parameter slot.
	 */
	public byte[] lockPageProtectionCondition(byte flag) throws IOException, SmartCardException;
    
    
    /**
     * This command allows user to check for alarm feature by given the sematic of
     * transmit pattern supplied as request data . per byte bit stream of unexpected
     * pattern is transmitted on detection of EAS alarm
     * 
     * @param Flag
     * @param nob
     * @param alarmData
     * @return
     * @throws IOException
     * @throws SmartCardException
     */
    public byte[] easAlarm(byte Flag , byte nob , byte[] alarmData) throws IOException, SmartCardException;
    
}

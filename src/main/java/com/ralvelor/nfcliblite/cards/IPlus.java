package com.ralvelor.nfcliblite.cards;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.plus.IPlusS;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 *  easier to write and read data for all PLUS cards 
 */ 
public interface IPlus {
    /**
     * Plus.personalizeCardToSL1 fills key addresses 0x9000 to 0x9004 with KEY_CONFIG before
     * committing. PHYSICAL_AES_START_ADDRESS matches the 0x40 high byte that Plus puts on a sector
     * key address, which is 0x4000 plus twice the sector number; sector 5 gives 0x400A. In Plus,
     * sector arguments must lie in 1 to 39, or 2 to 39 for formatSector. read and write accept at
     * most 45 bytes. expectedUid is compared with the first 3 bytes of the sector's first block,
     * so it must be exactly 3 bytes long to match. read returns the requested byte count after
     * dropping those 3 bytes. write appends its data to the bytes cached by the last authenticate
     * or personalizeSector call.
     */
    public static final String TAG = "PLUS_LITE";
    
    /** Card master key */
    int CARD_MASTER_KEY = 0x9000;
    /** Card configuration key */
    int CARD_CONFIGURATIOM_KEY = 0x9001;
    /** Key for the switch to security level 2 */
    int LEVEL_2_SWITCH_KEY = 0x9002;
    /** Key for the switch to security level 3 */
    int LEVEL_3_SWITCH_KEY = 0x9003;
    /** SL1 card authentication key */
    int  SL_1_CARD_AUTHENTICATION_KEY = 0x9004;
    
    /** key used for selecting a virtual card */
    public final int SELECT_VC_KEY = 0xA000;
    /** key required for doing proximity check */
    public final int PROXIMITY_CHECK_KEY = 0xA001;
    
    /** Configuration block address for MFP settings */
    int MFP_CONFIGURATION_BLOCK = 0xB000;
    /** Installation identifier data address */
    int INSTALLATION_IDENTIFIER = 0xB001;
    /** Field configuration block address */
    int FIELD_CONFIGURATION_BLOCK = 0xB003;
         
    /** Start address of the physical AES keys */
    int PHYSICAL_AES_START_ADDRESS = 0x4000;
    
    /** Key configuration, all bytes 0xFF */
    byte[] KEY_CONFIG_FF = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF};
    /** Key configuration */
    byte[] KEY_CONFIG = new byte[16]; //null key
    
    /**
     * Method responsible for personalizing sector, where blockData is written to the first block
     * of the sector and acl is written to the sector's key address
     * 
     * @param sector that need to be personalized 
     * @param blockData which will contain the Readable data
     * @param acl data written to the sector's key address
     *
     * @throws SmartCardException
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public void personalizeSector(byte sector, byte[] blockData, byte[] acl) throws SmartCardException, 
    GeneralSecurityException, IOException;
    
    /**
     * personalizeCardToSL1 will set all card key entries to default values
     * 
     * @throws IOException
     * @throws SmartCardException
     */
    public void personalizeCardToSL1() throws IOException, SmartCardException;
    
    /**
     * reading data from the active sector.
     * 
     * @param startIndex number of bytes to read
     * 
     * @throws GeneralSecurityException
     * @throws SmartCardException
     */
    public byte[] read(int startIndex) throws GeneralSecurityException, SmartCardException;
    
    /**
     * Write data on active sector.
     * 
     * @param dataToWrite
     *  
     * @throws SmartCardException, GeneralSecurityException
     */
    public void write(byte[] dataToWrite) throws SmartCardException, GeneralSecurityException;
    
    /**
     * reutrns reader type
     * @return IReader interface
     */
    public IReader getReader();
    
    /**
     * Get UID of the card
     * 
     * @return byte array containing id
     * @throws SmartCardException
     */
    public byte[] getUID() throws SmartCardException;
    
    /**
     * Perform do originality check.
     * 
     * @return true or false
     */
    public boolean doOriginalityCheck();
    
    /**
     * Authenticate to the sector 
     * 
     * @param sector number
     * @param expectedUid expected leading bytes of the sector's first block
     * @param keyToUse for authentication
     * @throws SmartCardException
     * @throws GeneralSecurityException
     */
    public void authenticate(byte sector, byte[] expectedUid, byte[] keyToUse) 
            throws SmartCardException, GeneralSecurityException;
    
    /**
     * Change AMK for sector         
     *
     * @param sector number
     * @param expectedUid expected leading bytes of the sector's first block
     * @param keyToUse for authentication
     * @param newKey to update
     * @throws SmartCardException
     * @throws GeneralSecurityException
     */
    public void updateApplicationMasterKey(byte sector, byte[] expectedUid, byte[] keyToUse,
            byte[] newKey) throws SmartCardException, GeneralSecurityException;
    
    /**
     * formatSector method to fix sector as trailer and blocks fromat 
     *
     * @param sector number
     * @param expectedUid expected leading bytes of the sector's first block
     * @param keyToUse for authentication
     * 
     * @throws SmartCardException
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public void formatSector(byte sector, byte[] expectedUid, byte[] keyToUse) throws SmartCardException, 
            GeneralSecurityException, IOException;
    
    /**
     * get details of card 
     * @return card details object
     * @throws SmartCardException
     */
    public IPlusS.CardDetails getCardDetails() throws SmartCardException;
}

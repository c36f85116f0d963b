package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IOriginalityChecker;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;

/**
 * This Interface holds all the API's used for NTAG413DNA tag.
 */
public interface INTag413DNA extends ICard,IOriginalityChecker,INdefOperations {

	/**
	 * This function reads the Version of NTAG413DNA like VendorID,HWType,SubType,Version,
	 * Size, ProtocolSupport.
	 * @return returns the card version of NTAG413DNA
	 */
	byte[] getVersion();
	
    /**
     * This returns the reader associated with the Key
     * @return the reader with which this object was created
     */
    IReader getReader();

    /**
     * This method returns the card details of NTAG413DNA.
     * @return CardDetails Object containing information about chip.
     */
	CardDetails getCardDetails();

	/**
	  *This function will read the signature of the Chip. The signature field 
	  *is a binding signature produced over the 7b UID of the originating product, 
	  *using the Ed25519 standard (PureEdDSA mode, wrt. [ED25519]). The verification 
	  *of the signature can be done using the NFC Forum Public Key dedicated for 
	  *this purpose for Ntag413DNA products per NFC Forum.
	  *@return returns the signature of NTAG413DNA.
	  */
	byte[] readSignature();

	/**
	 * This function would configure basic parameters used in the chip.
     *
     * AuthenticatePasswordWithPCD: This defines whether password verification should be done
     * or not. 1=>Disable Password Verify, 0=>Enable PasswordVerify.
     *
     * AuthNeeded: This defines whether NTAG413DNA needs authentication or not for plain write commands.
     * 1=>Disable Auth, 0=>Enable Auth
     *
     * PWSize: This defines the number of bytes needed to be sent from PCD for password verification.
     * Valid values are 4,5,6,7. It takes maximum length of 7.
     *
     * PasswordValue: This is the value sent from PCD as password for verification.
	 *
     * @param config the {@link NTAG413DNAConfigurationSettings}
     */
    void setConfiguration(NTAG413DNAConfigurationSettings config);

    /**
     * This function will return nfc counter value.
     * 1=>Counter for Successful Decrypted NFC Read Command
     * 2=>Counter for Successful Read Command
     * 3=>Counter for Successful Decrypted NFC Write Command
     * 4=>Counter for Successful Write Command
     * 5=>Counter for NFC Interaction
     * 6=>Counter for Successful Update Begin
     * 7=>Counters for Successful Update Commit
     * @param counterType the enum value for counter.
     * @return returns the counter value for the corresponding counter.
     */
    int getNFCCounters(int counterType);

    /**
     * This function will change the file settings for data files.
     * @param fileID the File Number to be modified.
     * @param fileSettings the fileSettings
     */
    void changeFileSettings(int fileID, NTag413DNAFileSettings fileSettings);

    /**
     * This function will return the file settings of the file
     * @param fileId the Number whose file settings needs to be retrived.
     * @return returns the file settings.
     */
    NTag413DNAFileSettings getFileSettings(int fileId);

    /**
     * This function call will deselect the active TNP application and return "OK [SW1,SW2]". If there is no active TNP 1.5 application
     * or if the TNP 1.5 secure channel is not established, the command has no effect.
     * After this command, the chip leaves the TNP 1.5 channel. This means that, if the session would be teared, the secure tag service is still established.
     *
     */
    void select(byte selectOption, boolean selectIncludeNfccLock, byte[] selectIorRAfileNumber);


    /**
     * This function will perform authentication and verify the passed password.
     * After successful authentication PCD will be able to send write command.
     * @param password password to be verified
     * @param pwOption default pasword 0 or pasword from user memory 1.
     */
	void authenticateFirst(int password, IKeyData pwOption, byte[] pack);

	/**
     * This function will perform authentication and verify the passed password.
     * After successful authentication PCD will be able to send write command.
     * @param password password to be verified
     * @param pack pack to be checked
     */
    @Deprecated
    void authenticateNonFirst(int password, IKeyData authKey, byte[] pack);
    
     /**
     * This function will perform authentication and verify the passed password.
     * After successful authentication PCD will be able to send write command.
     * @param password password to be verified
     * @param pwOption default pasword 0 or pasword from user memory 1.
     */
    void authenticateNonFirst(int password, IKeyData pwOption);

    /**
     * This function will write the data at paased pageoffset. 
     * @param pageOffset page offset from where the data needs to be written.
     * @param data data to be written.
     */
    void writeData(int pageOffset, int offset, byte[] data);


    /**
     *
     * @param pageOffset
     * @param data
     * @param cMode
     */
    void writeData(int pageOffset, int offset, byte[] data, CommunicationMode cMode);

    /**
     * This function will read the data from passed pageoffset.If the pageOffset exceeds 
     * beyond the capable then a chunk of data will be returned  until the end of memory.
     * @param pageOffset page offset from where the data needs to be read.
     * @param length length of data to be read.
     * @return returns the read data.
     */
    byte[] readData(int pageOffset, int offset, int length);

    /**
     *
     * @param pageOffset
     * @param offset
     * @param length
     * @param cMode
     * @param readAccss
     * @return
     */
    byte[] readData(int pageOffset, int offset, int length, CommunicationMode cMode, int readAccss);

    /**
     * This function will change the authentication password.
     * @param pageOffset page offset from where the data needs to be read.
     * @param cOldKey here old password
     * @param cNewKey here new password to be updated
     * @param ver i.e. will be pack bytes
     */
    void changeKey(int pageOffset,  byte[] cOldKey, byte[] cNewKey, byte ver);

    /**
     * This function is used to this function will read the data from passed pageoffset
     * over \iso Commands.
     * @param pageOffset page offset from where the data needs to be read.
     * @param length length of data to be read.
     * @return returns the read data.
     */
    byte[] readBinary(byte[] pageOffset, int offset, int length);

    /**
     * This function is used to write the data at passed pageoffset over
     * \iso Commands.
     * @param pageOffset page offset from where the data needs to be written.
     * @param data data to be written.
     */
    void updateBinary(byte[] pageOffset, int offset, byte[] data);

    /**
     * This is used for verifying the secure dynamic messaging mac.
     */
    boolean verifySecureDynamicMessagingMac(byte[] cUID, byte[] cCtr, byte[] cMirrorBytes, byte[] cSDMMAC, byte[] cSDMMACInputSpecification);

    /**
     * This is used for getting the key version of the chip.
     * @param key the key number
     * @return the key version
     */
    byte getKeyVersion(int key);

    /**
     * This is used for checking the originality of the chip by reading a signature(ECC) from chip.
     * @param clientChallenge the 16bytes challenge sent by the end applcation
     */
    boolean doAsymmetricOriginalityCheck(byte[] clientChallenge);

    /**
     * Enum File Type
     */
    enum FileType {
        /**
         * StandardData is the only named file kind for this tag and UNKNOWN stands for everything
         * else. Code that switches on this enum should handle UNKNOWN rather than assume
         * StandardData.
         */
        StandardData,
        UNKNOWN

    }

    /**
     * This is Communication Mode for NTAG413DNA
     *
     */
    enum CommunicationMode {
        /**
         * The codes 0, 1 and 3 are the same ones MFPDESFireFile.FileSettings.toByteArray writes
         * for Plain, MAC and Encrypted. Code 2 is not used, so FULL is 3; setting it to 2 would
         * break that correspondence.
         */
        Plain((byte)0),
        MACed((byte)1),
        FULL((byte)3);

        /**
         * Fixed per constant by the constructor, and getValue returns it unchanged; for example,
         * FULL.getValue() is 3.
         */
        private byte value;

        CommunicationMode(byte value){
            this.value = value;
        }
        public final byte getValue() {
            return this.value;
        }
    }
    /**
     * This class holds Card Details of NTAG413DNA .
     */
    class CardDetails{
        /**
         * The int fields start at -1 and the arrays at null so a caller can tell a field that was
         * never filled from one read from the chip. Test for these values before use.
         */
        public int vendorID = -1;  //-1 default value
        public String cardName = "";
        public String deliveryType = "";
        public byte[] uid = null;
        public int maxTranscieveLength = -1; //-1 default value
        public int totalMemory = -1; //-1 default value
        public int majorVersion = -1; //-1 default value
        public int minorVersion = -1; //-1 default value
        /**
         * Unlike the int fields, sak starts at 0 rather than -1, so an unset sak cannot be told
         * apart from a SAK of 0x00.
         */
        public byte[] atqa = null;  // 2 bytes
        public short sak = 0x00;
        public byte[] historicalBytes = null;
    }
}

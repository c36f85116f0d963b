package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface IPlusS {
    enum SecurityLevel {
        SL0,
        SL3,
        UNKNOWN
    }

    enum MemSize {
        OneK,
        TwoK,
        FourK,
        EightK,
        UNKNOWN
    }

    enum Type {
        PLUS_S,
        PLUS_X,
        UNKNOWN
    }

    enum AuthType {
        AES
    }

    class CardDetails {
        public int vendorID = -1;
        public String cardName = "";
        public String deliveryType = "";
        public byte[] uid = null;
        public int maxTranscieveLength = -1;
        public int totalMemory = -1;
        public String securityLevel = "";
        public byte[] atqa = null;
        public short sak = (short) 0;
        public byte[] historicalBytes = null;
    }

    static String TAG = "MF PLUS";

    public static final byte RESP_COND_NOK = (byte) 0x0B;

    // Command
    public static final byte CMD_VC_DESEL = (byte) 0x48;

    public static final byte[] MF_PLUS_X_ATS = {(byte) 0xC1, (byte) 0x05, (byte) 0x2F, (byte) 0x2F, (byte) 0x01, (byte) 0xBC, (byte) 0xD6};

    public static final byte[] MF_PLUS_S_ATS = {(byte) 0xC1, (byte) 0x05, (byte) 0x2F, (byte) 0x2F, (byte) 0x00, (byte) 0x35, (byte) 0xC7};

    // Commands
    public static final byte CMD_AUTH1_FIRST = (byte) 0x70;

    public static final byte CMD_AUTH1 = (byte) 0x76;

    public static final byte CMD_AUTH2 = (byte) 0x72;

    public static final byte CMD_RAUTH = (byte) 0x78;

    // Read commands
    public static final byte CMD_READ_ENM = (byte) 0x30;

    public static final byte CMD_READ_EMM = (byte) 0x31;

    public static final byte CMD_READ_PNM = (byte) 0x32;

    public static final byte CMD_READ_PMM = (byte) 0x33;

    public static final byte CMD_READ_ENU = (byte) 0x34;

    public static final byte CMD_READ_EMU = (byte) 0x35;

    public static final byte CMD_READ_PNU = (byte) 0x36;

    public static final byte CMD_READ_PMU = (byte) 0x37;

    // Write commands
    public static final byte CMD_WRITE_EN = (byte) 0xA0;

    public static final byte CMD_WRITE_EM = (byte) 0xA1;

    public static final byte CMD_WRITE_PN = (byte) 0xA2;

    public static final byte CMD_WRITE_PM = (byte) 0xA3;

    public static final byte CMD_WRITE_PERSO = (byte) 0xA8;

    public static final byte CMD_COMMIT_PERSO = (byte) 0xAA;

    // Value commands
    public static final byte CMD_INCR = (byte) 0xB0;

    public static final byte CMD_INCR_M = (byte) 0xB1;

    public static final byte CMD_DECR = (byte) 0xB2;

    public static final byte CMD_DECR_M = (byte) 0xB3;

    public static final byte CMD_TRANS = (byte) 0xB4;

    public static final byte CMD_TRANS_M = (byte) 0xB5;

    public static final byte CMD_INCRTR = (byte) 0xB6;

    public static final byte CMD_INCRTR_M = (byte) 0xB7;

    public static final byte CMD_DECRTR = (byte) 0xB8;

    public static final byte CMD_DECRTR_M = (byte) 0xB9;

    public static final byte CMD_REST = (byte) 0xC2;

    public static final byte CMD_REST_M = (byte) 0xC3;

    // Response byte
    public static final byte RESP_NACK0 = (byte) 0x00;

    public static final byte RESP_NACK1 = (byte) 0x01;

    public static final byte RESP_NACK4 = (byte) 0x04;

    public static final byte RESP_NACK5 = (byte) 0x05;

    public static final byte RESP_ACK_ISO3 = (byte) 0x0A;

    public static final byte RESP_ACK_ISO4 = (byte) 0x90;

    // Error Response mappings
    static final byte RESP_ERR_AUTH = (byte) 0x06;

    static final byte RESP_ERR_CMD_OVERFLOW = (byte) 0x07;

    static final byte RESP_ERR_MAC_PCD = (byte) 0x08;

    static final byte RESP_ERR_BNR = (byte) 0x09;

    static final byte RESP_ERR_EXT = (byte) 0x0A;

    static final byte RESP_ERR_CMD_INVALID = (byte) 0x0B;

    static final byte RESP_ERR_FORMAT = (byte) 0x0C;

    static final byte RESP_ERR_GEN_FAILURE = (byte) 0x0F;

    static final byte BYTE_KEY_MAC_LAST = (byte) 0x22;

    static final byte BYTE_KEY_ENC_LAST = (byte) 0x11;

    /**
     * Security Level 3 Authentication.
     *
     * @param isKeyA if true then KeyA is used else KeyB.
     * @param sectorNumber is the number of the sector containing keys.
     * @param secretKey is the secret key to use.
     * @throws IOException          In case of communication problems
     * @throws SmartCardException   In case of authentication failure
     * @throws GeneralSecurityException
     *             In case of internal security problem
     */
    void authenticateSL3(boolean isKeyA, int sectorNumber, int options, byte offset, byte[] secretKey, byte[] newKey) throws IOException, GeneralSecurityException,
            SmartCardException;

    /**
     * Resets the authentication state.
     *
     * @throws IOException If any error in communication with the card.
     * @throws PlusException  If any error in authentication.
     */
    void resetAuth() throws IOException, PlusException;

    /**
     * To change the keys for AES.
     *
     * @param keyType    is the type of the key to change.
     * @param keyNumberOrSectornumber is the number of the key or of the sector containing keys.
     * @param keyVersion is the version of the new key set.
     * @param newKey     is the new key to set.
     * @throws IOException               In case of communication problems -
     * @throws SmartCardException        In case of authentication failure or other issue
     * @throws GeneralSecurityException  In case of internal security problem
     */
    void changeKey(int keyType, int keyNumberOrSectornumber, byte keyVersion, byte[] newKey) throws GeneralSecurityException, IOException, SmartCardException;

    /**
     * To read a block. 16 bytes are returned.
     *
     * @param blockNumber the block to read
     * @return The bytes of data of that block
     * @throws GeneralSecurityException            In case of internal security problem
     * @throws PlusException                          In case of wrong block number
     * @throws SAMException                        In case of SAM problems
     * @throws IOException                         In case of communication problems
     */
    byte[] read(int blockNumber) throws IOException, GeneralSecurityException, PlusException, SAMException;

    /**
     * To read multiple blocks.
     *
     * @param blockNumber the starting block to read.
     * @param blockCount  Total number of blocks to be read.
     * @return The bytes of data of that block
     * @throws GeneralSecurityException            In case of internal security problem
     * @throws PlusException                          In case of wrong block number
     * @throws SAMException                        In case of SAM problems
     * @throws IOException                         In case of communication problems
     */

    byte[] multiBlockRead(int blockNumber, int blockCount) throws IOException, PlusException, GeneralSecurityException, SAMException;

    /**
     * To write to a block. 16 bytes must be given at a time.
     *
     * @param blockNumber the block to write
     * @param block       the data to write
     * @throws GeneralSecurityException In case of internal security problem
     * @throws PlusException               In case of wrong block number
     * @throws SAMException             In case of SAM problems
     * @throws IOException              In case of communication problems
     */
    void write(int blockNumber, byte[] block) throws GeneralSecurityException, IOException, PlusException, SAMException;

    void multiBlockWrite(int blockNumber, int offset, byte[] block) throws PlusException, IOException, GeneralSecurityException, SAMException;

    /**
     * To perform Originality Check.
     *
     * @return isGenuine true if successful, false if unsuccessful.
     * @throws SmartCardException Exception
     */
    boolean doOriginalityCheck() throws SmartCardException;

    /**
     * To provide details of the tag.
     *
     * @return String of tag type.
     */
    String getTagName();

    /**
     * To provide a unique identification number of the tag.
     *
     * @return Unique identification number of the tag.
     * @throws PlusException Exception
     * @throws SAMException Exception
     * @throws IOException        Exception
     * @throws GeneralSecurityException Exception
     */
    byte[] getUID() throws PlusException, SAMException, IOException, GeneralSecurityException;

    /**
     * To provides details of the tag.
     *
     * @return CardDetails object with required details of the tag.
     */
    CardDetails getCardDetails();

    /**
     * To check whether it is MF plus S or MF Plus X.
     *
     * @return True if it is MF Plus S else false.
     */
    boolean isCardPlusS();

    byte[] getManufacturerData() throws SmartCardException;

    /**
     * To get the associated reader object for the card.
     *
     * @return associated reader.
     */
    IReader getReader();

    int sectorNumberToBlockNumberForAESKeys(byte sectorNumber) throws SmartCardException;

    /***
     * To write data to staging area
     * @param blocknumber - staging area block number
     * @param data - the data to be written
     * @return true if successful.
     * @throws IOException
     * @throws PlusException
     */
    boolean writePerso(int blocknumber, byte[] data) throws IOException, PlusException;

    void commitPerso() throws IOException, PlusException;
}

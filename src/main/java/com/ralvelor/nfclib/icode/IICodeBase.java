package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;
import com.ralvelor.nfclib.ndef.IType5NdefSupport;

/**
 * The request flag constants are single bits meant to be ORed into one flags byte.
 */
public interface IICodeBase extends ICard, INdefOperations , IType5NdefSupport
{
    //Flags for request
    /**No flag is set*/
    byte NFCV_FLAG_NONE = 0x00;
    /**This flag is set to choose the high data rate (two subcarriers) as answer to select from VICC*/
    byte NFCV_FLAG_SUBCARRIER = 0x01;
    /**This flag is set to choose high data rate as request from PCD*/
    byte NFCV_FLAG_DATARATE = 0x02;
    /**This flag is set to choose the inventory mode as request from PCD*/
    byte NFCV_FLAG_INVENTORY = 0x04;
    /**This flag is set to choose a protocol enhancement*/
    byte NFCV_FLAG_PROTOEXT = 0x08;
    /**This flag defines if the request is sent to selected VICC*/
    byte NFCV_FLAG_SELECT = 0x10;
    /**This flag defines if the request is addressed*/
    byte NFCV_FLAG_ADDRESS = 0x20;
    /** This flag is for customized commands*/
    byte NFCV_FLAG_OPTION = 0x40;

    //Flags for inventory requests
    byte NFCV_FLAG_AFI = 0x10;
    /**
     * These reuse the bits of NFCV_FLAG_SELECT and NFCV_FLAG_ADDRESS; they mean AFI and slot count
     * only when NFCV_FLAG_INVENTORY is set.
     */
    byte NFCV_FLAG_NB_SLOTS = 0x20;

    //Flags for response
    byte NFCV_FLAG_NO_ERROR = 0x00;
    /**
     * The first byte of a response. Local rejections in this package build {NFCV_FLAG_ERROR, code}
     * in the same shape.
     */
    byte NFCV_FLAG_ERROR = 0x01;

    //Flags for system information
    byte NFCV_INFOFLAG_DSFIDSUPPORTED = 0x01;
    /**
     * Bits of the information flags byte in a system information response.
     */
    byte NFCV_INFOFLAG_AFISUPPORTED = 0x02;
    byte NFCV_INFOFLAG_MEMSIZESUPPORTED = 0x04;
    byte NFCV_INFOFLAG_ICREFSUPPORTED = 0x08;

    /**The CardDetails class provides details about the card detected*/
    class CardDetails
    {
        public int vendorID;
        public String cardName;
        public String deliveryType;
        public byte[] uid;
        public int maxTranscieveLength;
        public int userMemory;

        public CardType cardType;

        public byte[] cardSystemInfo;
        public byte dsfid;
        public byte nfcVResponseFlags;

        /**
         * vendorID and maxTranscieveLength start at -1 as not-yet-known. nfcVResponseFlags starts
         * at -1, which is 0xFF as a byte.
         */
        public CardDetails()
        {
            vendorID = -1;
            cardName = "";
            deliveryType = "";
            uid = null;
            maxTranscieveLength = -1;
            userMemory = 0;
            cardSystemInfo = null;
            dsfid = 0;
            nfcVResponseFlags = -1;
        }
    }

    /**
     * ISO 15693 transcieve command a internal method to construct and send a command to vicc and returns it's response.
     *
     * @param command command
     * @return card response
     */
    byte[] transceive(byte[] command);

    /**
     * ISO 15693 Read Single Block command.
     *
     * @param flags            request flags
     * @param firstBlockNumber block number
     * @return return data
     */
    byte[] readSingleBlock(byte flags, byte firstBlockNumber);

    /**
     * ISO 15693 write single block command
     *
     * @param flags  request flags
     * @param blockNo block number
     * @param data   data to write
     */
    void writeSingleBlock(byte flags, byte blockNo, byte[] data);

    /**
     * Returns the reader instance used for this tag.
     */

    IReader getReader();

    /**
     * Returns the details of the current tag.
     */
    CardDetails getCardDetails();

    /**
     * ISO 15693 Get System Info command.
     * @param flags request flags
     * @return card response
     */
    byte[] getSystemInfo(byte flags);
}

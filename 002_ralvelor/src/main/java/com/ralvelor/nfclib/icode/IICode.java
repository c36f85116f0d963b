package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * An interface which exposes the common ICODE, Tag to the user.
 * 
 */
public interface IICode {
    /**
     * ISO15693 NFCV_Flag_None constant used for SystemInformation.
     */
    byte NFCV_FLAG_NONE = 0x00;
    /**
     * ISO15693 NFCV_Flag_SubCarrier constant used for SystemInformation.
     */
    byte NFCV_FLAG_SUBCARRIER = 0x01;
    /**
     * ISO15693 NFCV_Flag_DataRate constant used for SystemInformation.
     */
    byte NFCV_FLAG_DATARATE = 0x02;
    /**
     * ISO15693 NFCV_Flag_Inventory constant used for SystemInformation.
     */
    byte NFCV_FLAG_INVENTORY = 0x04;
    /**
     * ISO15693 NFCV_Flag_ProtoExt constant used for SystemInformation.
     */
    byte NFCV_FLAG_PROTOEXT = 0x08;
    /**
     * ISO15693 NFCV_Flag_Select constant used for SystemInformation.
     */
    byte NFCV_FLAG_SELECT = 0x10;
    /**
     * ISO15693 NFCV_Flag_Address constant used for SystemInformation.
     */
    byte NFCV_FLAG_ADDRESS = 0x20;
    /**
     * ISO15693 NFCV_Flag_Option constant used for SystemInformation.
     */
    byte NFCV_FLAG_OPTION = 0x40;
    /**
     * ISO15693 NFCV_Flag_AFI constant used for SystemInformation.
     */
    byte NFCV_FLAG_AFI = 0x10;
    /**
     * ISO15693 NFCV_Flag_NB_Slots constant used for SystemInformation.
     */
    byte NFCV_FLAG_NB_SLOTS = 0x20;
    /**
     * ISO15693 NFCV_Flag_No_Error constant used for SystemInformation.
     */
    byte NFCV_FLAG_NO_ERROR = 0x00;
    /**
     * ISO15693 NFCV_Flag_Error constant used for SystemInformation.
     */
    byte NFCV_FLAG_ERROR = 0x01;

    /**
     * ISO15693 NFCV_InfoFlag_DSFIDSupported constant used for SystemInformation.
     */
    byte NFCV_INFOFLAG_DSFIDSUPPORTED = 0x01;
    /**
     * ISO15693 NFCV_InfoFlag_AFISupported constant used for SystemInformation.
     */
    byte NFCV_INFOFLAG_AFISUPPORTED = 0x02;
    /**
     * ISO15693 NFCV_InfoFlag_MemSizeSupported constant used for SystemInformation.
     */
    byte NFCV_INFOFLAG_MEMSIZESUPPORTED = 0x04;
    /**
     * ISO15693 NFCV_InfoFlag_ICRefSupported constant used for SystemInformation.
     */
    byte NFCV_INFOFLAG_ICREFSUPPORTED = 0x08;

    /**
     * ISO15693 NFCV_Error_CmdNotSupported constant.
     */
    byte NFCV_ERROR_CMDNOTSUPPORTED = 0x01;
    /**
     * ISO15693 NFCV_Error_CmdNotRecognised constant.
     */
    byte NFCV_ERROR_CMDNOTRECOGNISED = 0x02;
    /**
     * ISO15693 NFCV_Error_OptionNotSupported constant.
     */
    byte NFCV_ERROR_OPTIONNOTSUPPORTED = 0x03;
    /**
     * ISO15693 NFCV_Error_Unknown constant.
     */
    byte NFCV_ERROR_UNKNOWN = 0x0F;
    /**
     * ISO15693 NFCV_Error_notAvailable constant.
     */
    byte NFCV_ERROR_NOTAVAILABLE = 0x10;
    /**
     * ISO15693 NFCV_Error_AlreadyLocked constant.
     */
    byte NFCV_ERROR_ALREADYLOCKED = 0x11;
    /**
     * ISO15693 NFCV_Error_Locked constant.
     */
    byte NFCV_ERROR_LOCKED = 0x12;
    /**
     * ISO15693 NFCV_Error_ProgramFailed constant.
     */
    byte NFCV_ERROR_PROGRAMFAILED = 0x13;
    /**
     * ISO15693 NFCV_Error_LockFailed constant.
     */
    byte NFCV_ERROR_LOCKFAILED = 0x14;

    /**
     * to identify STM (produced ICODE)
     * ST Microelectronics flag in ICODE UID.
     */
    byte ID_STM = 0x02;

    /**
     * to identify NXP (produced ICODE)
     * NXP flag in ICODE UID.
     */
    byte ID_NXP = 0x04;
    /**
     * IFX flag in ICODE UID.
     */
    byte ID_IFX = 0x05;
    /**
     * TI flag in ICODE UID.
     */
    byte ID_TI = 0x07;
    /**
     * EM flag in ICODE UID.
     */
    byte ID_EM = 0x16;

    /**
     * NXP manufacturer ID.
     */
    byte NXPMANUFACTID = 0x04;

    /**
     * OTP bits at address 0x00.
     */
    int OTP_ADDR = 0x00;

    /**
     * Returns reader instance.
     * 
     * @return IReader object
     * 
     * @see IReader
     */
    IReader getReader();

   

    /**
     * Returns the tag name. 
     * 
     * @return the tag name
     * 
     */
    String getTagName();

    /**
     * Returns the ICODE card details.
     * 
     * @return CardDetails object
     * @throws SmartCardException will be thrown when available
     */
    ICode.CardDetails getCardDetails() throws SmartCardException;

    /**
     * Returns ICODE tag delivery type.
     * 
     * @return string representing ICODE tag delivery type
     */
    String getTagDeliveryType();

    /**
     * Sends ICODE rawCmd command.
     * 
     * @param data byte[] representing an ICODE rawCmd request
     * @return byte[] representing ICODE response
     * @throws IOException will be thrown when available
     */
    byte[] transceive(byte[] data) throws IOException;

    /**
     * Reads a single page from ICODE tag.
     * 
     * @param blockNumber byte representing first block to be read
     * @param flags byte defines properties of frames exchanged between vicinity
     *            cards and interrogator. It always has fixed format with length one byte
     * @return byte[] representing ICODE response
     * @throws IOException will be thrown when available
     * @throws SmartCardException will be thrown when available
     */
    byte[] readSingleBlock(byte blockNumber, byte flags) throws IOException,
    SmartCardException;

    /**
     * Writes a single block at page level.
     * 
     * @param blockNumber byte representing number of the block to be written
     * @param flags byte defines properties of frames exchanged between vicinity
     *            cards and interrogator. It always has fixed format with length one byte
     * @param data byte[] representing ICODE data to be written into the block
     * @throws IOException will be thrown when available
     * @throws SmartCardException will be thrown when available
     */
    void writeSingleBlock(byte blockNumber, byte flags, byte[] data)
    throws IOException, SmartCardException;

    /**
     * Reads the contents of system information.
     * 
     * @param flags byte defines properties of frames exchanged between vicinity
     *            cards and interrogator. It always has fixed format with length one byte
     * @return byte[] representing ICODE response
     * @throws IOException will be thrown when available
     * @throws SmartCardException will be thrown when available
     */
    byte[] getSystemInfo(byte flags) throws IOException, SmartCardException;

    /**
     * Provides the UID, retrieved during connect operation.
     * 
     * @return byte[] representing ICODE uid
     */
    byte[] getUID();

    

    /**
     * 
     * @return true if the ICODE tag is an NXP tag
     */
    boolean isNXP();

    /**
     * Returns supported ICODE type.
     * 
     * @return Icodetype variable
     */
    ICode.Icodetype getType();

}

/*
 * Declares the shared contract for ICODE tag classes: byte constants for ISO 15693 request flags,
 * response flags, system-info flags, error codes and manufacturer IDs, plus methods for reader
 * access, raw transceive, single-block read and write, system info, the UID and the manufacturer
 * check.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

public interface IICodeBase {
	
	byte NFCV_FLAG_NONE = 0x00;

    /**
     * Request flag bits 0 to 3 mean the same in every request; for example NFCV_FLAG_DATARATE |
     * NFCV_FLAG_ADDRESS gives 0x22.
     */
    byte NFCV_FLAG_SUBCARRIER = (1 << 0);
    byte NFCV_FLAG_DATARATE = (1 << 1);
    byte NFCV_FLAG_INVENTORY = (1 << 2);
    byte NFCV_FLAG_PROTOEXT = (1 << 3);

    byte NFCV_FLAG_SELECT = (1 << 4);
    byte NFCV_FLAG_ADDRESS = (1 << 5);
    byte NFCV_FLAG_OPTION = (1 << 6);

    /**
     * These reuse bits 4 and 5 of SELECT and ADDRESS; in ISO 15693 they carry this meaning only
     * when NFCV_FLAG_INVENTORY is set.
     */
    byte NFCV_FLAG_AFI = (1 << 4);
    byte NFCV_FLAG_NB_SLOTS = (1 << 5);

    /**
     * Bit 0 of the response flags byte; since NO_ERROR is zero, masking with NFCV_FLAG_ERROR is
     * what tells success from error.
     */
    byte NFCV_FLAG_NO_ERROR = (0 << 0);
    byte NFCV_FLAG_ERROR = (1 << 0);

    /**
     * Bits of the system-info response byte that say which optional fields follow the UID.
     */
    byte NFCV_INFOFLAG_DSFIDSUPPORTED = (1 << 0);
    byte NFCV_INFOFLAG_AFISUPPORTED = (1 << 1);
    byte NFCV_INFOFLAG_MEMSIZESUPPORTED = (1 << 2);
    byte NFCV_INFOFLAG_ICREFSUPPORTED = (1 << 3);

    byte NFCV_ERROR_CMDNOTSUPPORTED = 0x01;
    byte NFCV_ERROR_CMDNOTRECOGNISED = 0x02;
    byte NFCV_ERROR_OPTIONNOTSUPPORTED = 0x03;
    byte NFCV_ERROR_UNKNOWN = 0x0F;
    byte NFCV_ERROR_NOTAVAILABLE = 0x10;
    byte NFCV_ERROR_ALREADYLOCKED = 0x11;
    byte NFCV_ERROR_LOCKED = 0x12;
    byte NFCV_ERROR_PROGRAMFAILED = 0x13;
    byte NFCV_ERROR_LOCKFAILED = 0x14;
    

    // Manufacturer IDs for ICODE tags
    byte ID_STM = 0x02;         /* STMicroelectronics */
    byte ID_NXP = 0x04;
    byte ID_IFX = 0x05;         /* Infineon Technologies */
    byte ID_TI = 0x07;          /* Texas Instruments */
    byte ID_EM = 0x16;          /* EM */
    
    
    /**
     * Holds 0x4, the same value as ID_NXP.
     */
    public static final byte NXPMANUFACTID = 0x4;
    
    public static final int OTP_ADDR = 0x00;
    
    
	
	public IReader getReader();
	public String getTagName();
	public ICode.CardDetails getCardDetails() throws SmartCardException;
	public String getTagDeliveryType();
	public byte[] transceive(byte[] data) throws IOException;

	/**
	 * The flags argument is a request flags byte built from the NFCV_FLAG constants above.
	 */
	public byte[] readSingleBlock(byte flags, byte blocknumber)
			throws IOException, SmartCardException;

	public void writeSingleBlock(byte flags, byte blocknumber, byte[] writeData)
			throws IOException, SmartCardException;

	public byte[] getSystemInfo(byte flags) throws IOException, SmartCardException;
	
	/**
	 * Returns the Tag Identifier (UID) in byte array format
	 * 
	 * @return UID byte array format
	 */
	public byte[] getUID();

	/**
	 * Returns whether the manufacturer of the current tag is {@link #ID_NXP}
	 * 
	 * @return
	 * 
	 */
	public boolean isNXP();
	
	public ICode.Icodetype getType();

}

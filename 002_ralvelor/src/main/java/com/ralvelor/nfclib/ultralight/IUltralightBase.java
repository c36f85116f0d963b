/*
 * Declares operations on an Ultralight-type tag at two levels. At page level it covers reads and
 * writes by page index, raw transceive, the UID and the underlying IReader. At card level it
 * covers page and block locking, whole-memory reads, clearing and formatting, memory sizes and
 * reading or writing NDEF messages. Page-level calls report failure with IOException. The NDEF,
 * card-details and format calls use SmartCardException, and readNDEF can also throw
 * FormatException.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.Interface.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

public interface IUltralightBase
{
	/*
	 * Page Level Access Methods
	 */
	static final byte NXP_MANUFACTURER_ID = 0x04;

	/**
	 * Pages are addressed by index, and the same page numbers are taken by write, isPageLocked,
	 * lockPage and the block-locking methods.
	 */
	byte[] read(int page) throws IOException;

	void write(int page, byte[] data) throws IOException;

	boolean isNXP() throws IOException;

	public byte[] getUID() throws IOException;

	/**
	 * Exposes the IReader that carries the commands, so callers can reach its connect, close and
	 * timeout settings.
	 */
	public IReader getReader();

	/*
	 * CardLevel Access Methods
	 */
	public ULBase.TagType getType();
	
	/**
	 * Being a member of an interface, this enum is implicitly public and static, so it is used as
	 * IUltralightBase.TagClass without an instance.
	 */
	public static enum TagClass
	{
		ULTRALIGHT, ICODE, UNKNOWN
	}
	
	public String getTagName();
	
	public short getSak();
	
	public byte[] getAtqa();
	
	public byte[] transceive(byte[] command) throws IOException;
	
	public int getMaxTransceiveLength();
	

	public boolean isPageLocked(int page) throws IOException;

	public void lockPage(int page) throws IOException;

	public boolean isBlockOfPageLocked(int page) throws IOException;

	public void lockBlockOfPage(int page) throws IOException;

	public byte[] readAll() throws IOException;

	public void clear() throws IOException;
	
	/**
	 * Takes the ProtocolDetails that IReader.getProtocolDetails returns, together with a sector
	 * value.
	 */
	public void sectorSelect(ProtocolDetails details, int value) throws IOException;
	
	public void formatT2T() throws IOException;
	
	public void writeOTPBytes(byte[] value) throws IOException ;

	public boolean isT2T()throws IOException;
	
	public int getTotalMemory() throws IOException;

	public int getUserMemory() throws IOException;

	public String getTagDeliveryType() throws IOException;
	
	/**
	 * This method is used to write a message to Ultralight Chip.
	 */
	public void writeNDEF(INdefMessage message) throws SmartCardException;

	/**
	 * This method is used to read NDEF Message from Ultralight.
	 */
	public INdefMessage readNDEF() throws SmartCardException, FormatException;

	public ULBase.CardDetails getCardDetails() throws SmartCardException;

	public void format() throws SmartCardException;

	public String getLibraryVersion();
	
	void makeCardReadOnly() throws IOException;
}

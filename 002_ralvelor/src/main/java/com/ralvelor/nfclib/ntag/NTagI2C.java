/*
 * Drives the two NTAG I2C variants, 1K and 2K, on top of NTag by building raw command byte arrays
 * and passing them to sendApdu, read and write. The 2K has more memory than one sector holds. Most
 * methods therefore note currentSector first, then call sectorSelect to reach the sector they
 * need, and afterwards select the noted sector again: sector 1 holds the lock and configuration
 * pages, sector 0 the NDEF area and sector 3 the session page. sectorSelect also reloads the page
 * bounds that validation and NDEF paging depend on. uidCache keeps the eight configuration bytes,
 * dataCache the dynamic lock page and staticLockBytes the static lock page; code that uses them
 * reads the tag only while they are null. Message text is built at run time by decodeString from a
 * delta table.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * NTAG I2C implementation (1K and 2K variants).
 */
public class NTagI2C extends NTag implements INTagI2C {
	/**
	 * Options for FD_ON (field detection on).
	 */
	public enum FieldDetectOnOptions {
		BY_FIELD_PRESENCE((byte) 0x00),
		BY_VALID_SOF((byte) 0x01),
		BY_SELECTION_OF_TAG((byte) 0x02),
		IF_DATA_IS_READY_TO_READ((byte) 0x03);
		/**
		 * The two-bit value that setConfigFDON shifts left by 2 into configuration byte 0, so
		 * BY_SELECTION_OF_TAG (0x02) becomes 0x08.
		 */
		byte code = 0x00;
		FieldDetectOnOptions(byte value){
			code = value;
		}
	}
	
	
	/**
	 * Options for FD_OFF (field detection off).
	 */
	public enum FieldDetectOFFOptions {
		IF_FIELD_SWITHCED_OFF((byte) 0x00),
		IF_TAG_IS_SET_TO_HALT((byte) 0x01),
		FULL_NDEF_MESG_READ((byte) 0x02),
		DATA_READ_WRITE_BY_I2C((byte) 0x03),
		IF_FD_ON_EQUAL_TO_00_01_10((byte) 0x03);
		/**
		 * The two-bit value that setConfigFDOFF shifts left by 4 into configuration byte 0, so
		 * DATA_READ_WRITE_BY_I2C (0x03) becomes 0x30; the last two constants both carry 0x03 and
		 * write identical bits.
		 */
		byte code = 0x00;
		FieldDetectOFFOptions(byte value){
			code = value;
		}
	}	
	
	/*
	 * Card details of an NTAG I2C tag.
	 */
	public class CardDetails{
		public int vendorID;
		public String cardName;
		public String deliveryType;
		public byte[] uid; 
		public int maxTranscieveLength;
		public int totalMemory;		//!< Total Memory of the card. 
		public byte[] version;		//!< Version specific to this card. 
		public int userMemory;		//!< Total User Memory of the card. 
		public byte[] atqa;			//!< ATQA obtained during initialization process.
		public short sak;			//!< SAK obtained during initialization process.
		
		/**
		 * A value of -1 or null means not filled in; getCardDetails overwrites only what it can
		 * obtain.
		 */
		public CardDetails(){
			vendorID = -1;
			cardName = "";
			deliveryType = "";
			uid = null; 
			maxTranscieveLength = -1;
			totalMemory = -1;
			version = null;
			userMemory = 0;
			atqa = null;
			sak = 0x0000;
		}
	}
	
	@Override
	public CardDetails getCardDetails(){
		// A fresh object is built on every call from the variant values the constructor set, so
		// callers may change it freely; vendorID is always the constant 4 here.
		CardDetails cardDetails = new CardDetails();
		cardDetails.userMemory = this.maxNdefBytes;
		cardDetails.totalMemory = this.sizeBytes;
		cardDetails.version = this.version;
		cardDetails.cardName = this.getTagName();
		cardDetails.deliveryType = this.getTagDeliveryType();
		cardDetails.vendorID = 4;
		ProtocolDetails details = getReader().getProtocolDetails();
		// When the reader returns no protocol details, uid and atqa stay null, sak stays 0 and
		// maxTranscieveLength stays -1.
		if(null != details){
			cardDetails.uid = details.uid;
			cardDetails.atqa = details.atqa;
			cardDetails.sak = details.sak;
			cardDetails.maxTranscieveLength = details.maxTransceiveLength;
		}
		return cardDetails;
	}
	
	/**
	 * Page 2 holds the static lock bytes; makeCardReadOnly ORs 0xF0 into its byte 2 and 0xFF into
	 * its byte 3.
	 */
	private int staticLockPage = 2;
	private byte lockByte0 = (byte) 0xFF;
	/**
	 * makeCardReadOnly ORs lockByte0 and lockByte1 into dynamic lock bytes 0 and 1. On the 1K,
	 * pages 0x10 to 0xE1 give indexes up to (0xE1 - 0x10) / 16 = 13, so 14 bits are needed (8 + 6,
	 * hence 0x3F). On the 2K, pages up to 0x1DF give (0x1DF - 0x10) / 32 = 14, so 15 bits are
	 * needed (8 + 7, hence 0x7F).
	 */
	byte lockByte1 = 0x3F;
	/**
	 * Cached copy of the static lock page, filled by makeCardReadOnly on first use.
	 */
	private byte[] staticLockBytes = null;
	/**
	 * Set per variant by the constructor and reported by getCardDetails.
	 */
	private byte[] version = null;
	/**
	 * First of the two configuration pages: bytes 0 to 3 of the cached configuration live here and
	 * bytes 4 to 7 on the next page. On the 2K both pages are addressed in sector 1.
	 */
	int configPageAddress = 0;
	/**
	 * Page read by getSessionBytes after sector 3 is selected.
	 */
	int sessionConfigAddress = 0;
	/**
	 * Number of pages covered by one bit in dynamic lock bytes 0 and 1, counted from page 0x10.
	 */
	int lockBlockSize = 0;
	/**
	 * Number of lock blocks covered by one block-locking bit in dynamic lock byte 2.
	 */
	int dynamicLockGroup = 0;
	int dynamicLockPage = 0;
	/**
	 * The sector this object believes is selected. Every sector switch compares against it and
	 * later restores it, and sectorSelect returns early when it already matches.
	 */
	int currentSector = 0;

    /**
     * Used only by setSRamMirrorPage, where it is ORed into a start index passed to decodeString.
     */
    private static int errorCodeBase = 0x4f;
    /**
     * Delta table read by decodeString; many call sites also take single entries from it to use as
     * lengths, start indexes and keywords.
     */
    private static final byte[] encodedStrings = {43, -64, -98, -1, 37, 12, -11, -2, 14, -81, 51, 20, -3, 4, -67, 80, 4, -81, 56,
            28, -8, 12, -14, -68, 66, 3, 1, 3, 15, 1, -82, 69, 2, 10, -4, -3, 0, -67, 74, 6, -77, 36, 31, 16, -14, 2, 8,
            4, -2, 12, 6, -88, 36, 45, 0, 7, -18, 9, 6, -8, 14, -4, -8, 12, -14, -68, 51, -12, 15, 3, -8, 9, -25, -25,
            52, 3, -17, 1, 3, 15, 1, -50, 21, 11, -1, 6, -6, -70, 36, 31, 18, -13, -67, 51, 20, -3, 4, -67, 48, 32, -1,
            14, -88, 27, -9, 2, 2, -37, 46, 25, 15, 1, -17, 7, -1, -68, 51, 20, -3, 4, -67, 37, 30, 20, -18, -64, 45,
            26, 10, -6, 14, -11, -71, 34, 38, 15, -1, -12, 14, -81, 68, 13, 2, 10, -62, -25, 28, -8, 12, -14, -68, 34,
            35, 1, 3, 15, 1, -82, 74, 11, -82, 37, 34, 10, -4, -3, 0, -53, 20, -3, 4, -67, 34, 35, 1, 3, 15, 1, -82, 74,
            11, -82, 37, 34, 10, -4, -3, 0, -53, -9, 2, 2, -37, 53, -7, 11, -53, 77, -6, 10, -6, 14, -11, -71, 84, -10,
            8, 7, -8, -7, -67, 67, 4, -68, 77, -6, 15, 1, -82, 85, -11, -6, 14, -77, 6, 64, -67, 67, 24, -4, -14, 15,
            -68, 31, 18, -13, -67, 74, 11, -82, 47, 34, 6, -83, 47, 23, 2, 2, -69, 39, 42, 4, -4, -11, 20, -14, 0, -53,
            42, -6, -3, 18, -8, 6, -6, -70, 19, -17, 66, 14, -9, -67, 20, 64, -13, -67, 67, 8, 12, 0, -82, 68, 13, 0,
            -7, 4, -1, -36, 56, -4, -14, 15, -23, -42, 46, -60, 27, -25, 7, -18, 7, 43, 4, -11, 9, -74, 80, -8, -69, 49,
            18, 7, -1, -68, 74, 11, -82, 80, 0, -1, 14, -88, 81, 0, 5, 1, -9, -6, 11, -6, -68, 71, 10, 4, -81, 81, -14,
            7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 71, 13, -2, -1, -76, 18, 6, -21, 85, -4, -78, 7, -32, 22, -22, 2,
            -1, 2, 39, -38, 23, 22, -18, 4, -27, 38, 1, 10, 18, 19, 1, -82, 85, -11, 11, -2, 7, -13, 2, -71, 46, 35,
            -10, 2, -68, 74, 11, -82, 38, 42, -12, 2, 11, -9, 4, 0, -67, 66, 14, -9, -67, 46, 29, 10, 1, -2, -78, 49,
            18, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11, -82, 39, 36, 16, -18, 0, -67, 85, -4, -78, 39, -21,
            -15, 85, -4, -78, 39, 1, 3, -39, 74, 6, -77, 52, 19, -1, 18, -4, 4, -81, 17, -15, 74, 6, -77, 42, -22, 18,
            -17, 27, -42, 48, 36, -81, 52, 19, -1, 18, -4, 4, -81, 18, -16, 74, 6, -77, 42, -22, 18, -16, 26, 37, -13,
            12, -16, 6, 2, 6, -6, -70, 85, -4, -78, 84, -13, -1, 18, -4, 4, -81, 80, 6, -11, -2, 14, -81, 85, -11, -6,
            14, -77, 17, -15, 66, 14, -9, -67, 20, -18, 74, 11, -82, 47, 34, 6, -83, 87, -20, 12, -2, -4, -53, 30, 20,
            -18, -64, 77, -6, 10, -6, 14, -11, -71, 52, 22, 8, 7, -8, -7, -67, 67, 4, -68, 21, -19, 67, 24, -4, -14, 15,
            32, -1, 14, -88, 25, -23, 35, 56, -4, -14, -68, 9, -7, 19, -17, 49, 18, 7, -1, 15, -82, 10, -8, 68, 13, 0,
            -7, 4, -1, 15, -2, -16, 20, -10, 7, 0, -77, 67, 24, -4, -14, 15, -82, 66, 18, -12, -68, 66, 12, 1, 4, 9,
            -17, 0, -53, -9, 2, 2, -37, 46, 25, 15, 1, -17, 7, -1, -68, 45, 26, 10, -6, 14, -11, -71, 85, -4, -78, 67,
            4, -68, 51, 20, -3, 4, -67, 27, -25, 13, -11, 70, 20, -20, 10, 10, -16, 6, 6, -6, -9, 2, 2, -37, 46, 25, 15,
            1, -17, 7, -1, -68, 51, 20, -3, 4, -67, 37, 30, 20, -18, -64, 45, 26, 10, -6, 14, -11, -71, 27, -25, -9, 2,
            2, -37, 53, -7, 11, -53, 27, -25, 49, 18, 7, -1, -68, 47, 34, -78, 1, 45, 0, -7, 4, -1, 15, -2, -8, 6, -6,
            -70, 19, -17, 66, 14, -9, -67, 20, 64, -13, -67, 67, 8, 12, 0, -82, 68, 13, 0, -7, 4, -1, -36, 56, -4, -14,
            15, -23, -42, 46, -60, 27, -25, -4, -8, 12, -14, -68, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25,
            66, 4, 1, 15, -12, 15, 1, -56, -25, 34, -78, 47, 23, 2, 2, -69, 46, 25, 15, 1, -17, 7, -1, -68, 53, -7, 11,
            -53, 74, 11, -82, 71, 10, 7, -6, -9, -67, 13, -11, 36, 31, 18, -13, -67, 74, 11, -82, 79, 2, 6, -83, 79, -9,
            2, 2, -69, 71, 10, 4, -4, -11, 20, -14, 1, 0, -53, 18, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11,
            -82, 79, 2, 6, -83, 87, -20, 12, -2, -4, -67, 13, -11, 55, 12, 12, -2, -4, -67, 81, -14, 7, -1, -68, 66, 4,
            1, 15, -12, 15, 1, -82, 74, 11, -82, 71, 13, -2, -1, -76, 6, 64, -67, 85, -4, -78, 6, 64, -67, 66, 14, -9,
            -14, 31, -13, 14, -81, 81, -14, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11, -82, 71, 13, -2, -1, -76,
            6, 64, -67, 85, -4, -78, 6, 64, -2, 20, -18, -38, -25, 4, -11, 9, -26, 18, 7, -1, -68, 51, -12, 15, 3, -8,
            9, 0, 3, -17, 1, 3, 15, 1, 38, -2, -1, 9, -1, 6, -6, -70, 35, 43, 4, -11, 9, -74, 80, -8, -69, 49, 18, 7,
            -1, -68, 52, 34, -18, 20, 2, -1, -82, 74, 11, -82, 80, 0, -1, 14, -88, 81, 0, 5, 1, -9, -6, 11, -6, -68, 71,
            10, 4, -81, 81, -14, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 71, 13, -2, -1, -76, 18, 6, -21, 85, -4,
            -78, 37, -13, 12, -16, 6, 2, 6, -6, -70, 85, -4, -78, 84, -13, -1, 18, -4, 4, -81, 80, 6, -11, -2, 14, -81,
            85, -11, -6, 14, -77, 17, -15, 13, -11, 20, -18, 66, 14, -9, -67, 18, -16, 74, 11, -82, 47, 34, 6, -83, 87,
            -20, 12, -2, -4, -53, 42, -6, -3, 18, -8, 6, -6, -70, 21, -19, 66, 14, -9, -67, 22, -20, 85, -11, -71, 67,
            8, 12, 0, -82, 68, 13, 0, -7, 4, -1, -36, 56, -4, -14, 15, -23, -42, 46, -60, 27, -25, -4, -8, 12, -14, -68,
            49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 47, 23, 2, 2, -24, 25, 15, 1, -17, 7, -1, -42, -25, -4,
            -8, 12, -14, -22, -9, 2, 2, -37, 51, -12, 15, 3, -8, 9, -25, -25, 52, 3, -17, 1, 3, 15, 1, -50, 45, 0, -7,
            4, -1, 15, -2, -8, 6, -6, -70, 21, -19, 66, 14, -9, -67, 22, -20, 85, -11, -71, 67, 8, 12, 0, -82, 68, 13,
            0, -7, 4, -1, -36, 56, -4, -14, 15, -23, -42, 46, -60, 27, -25, 7, -32, 22, -22, 1, 0, 2, 39, -38, 23, 22,
            -18, 4, -27, 38, 1, 10};
    
    /*
     * Builds a string from the delta table: each character is the previous one
     * plus the table entry minus one.
     */
    private static String decodeString(byte length, int startIndex, int keyword) {
		// The result has length + 4 characters. The first is keyword + 32; each next one adds
		// table[i] - 1, where i starts at 1239 - startIndex and rises by one per character. A
		// length of 2 therefore yields six characters built from five table entries.
		int size = length;
		keyword += 32;
		size += 4;
		byte[] table = encodedStrings;
		int charIndex = -1;
		int tableIndex = 1238 - startIndex;
		byte[] chars = new byte[size];
		size--;
		while (true) {
			charIndex++;
			tableIndex++;
			chars[charIndex] = (byte) keyword;
			if (charIndex == size) {
				// The hibyte-0 constructor maps each byte to a char from 0 to 255, and intern
				// returns the shared instance for equal text.
				return new String(chars, 0).intern();
			}
			keyword = keyword + table[tableIndex] - 1;
		}
	}
    
	/**
	 * Package-private, so only code in this package can construct it. A tag type other than the
	 * two variants leaves all geometry fields at their defaults and tagDeliveryType unset.
	 */
	NTagI2C(CustomModules reader, NTagType tagType) {
		super(reader);
		this.tagType = tagType;
		/*
		 * Values are set according to the i2c mode ICs.
		 */
		if(this.tagType == NTagType.NTAGI2C1K){
			currentSector = 0;
			lockBlockSize = 16;
			dynamicLockGroup = 2;
			// The 1K dynamic lock page 0xE2 sits right after the last user page 0xE1, which is why
			// the lock methods reject it by name in their range checks.
			dynamicLockPage = 0xE2;
			lockByte1 = 0x3F;
			
			// total memory and NDEF capacity in bytes
			sizeBytes = 1024;
			maxNdefBytes = 888;
			
			spare1 = 0xE3;
			spare2 = 0xDE;
			
			firstUserPage = 0x04;
			lastUserPage = 0xE1;
			maxPage = 0xE9;
            configPageAddress = 0xE8;
            sessionConfigAddress = 0xF8;
            
            // The version array for this variant comes from NTagFactory and is reported by
            // getCardDetails.
            version = NTagFactory.ntagI2c1kAltSignature;
            int ntag = 8;
            byte length = encodedStrings[ntag];
            int key = encodedStrings[36];
            short startIndex = (short)key;
            key = encodedStrings[108];
            byte keyword = (byte)key;
            // The delivery type string's length comes from table entry 8 and its keyword from
            // entry 108; its start index comes from entry 36 here and is the fixed 880 for the 2K.
            this.tagDeliveryType = decodeString(length, startIndex, keyword);
		}
		else if(this.tagType == NTagType.NTAGI2C2K){
			currentSector = 0;
			// On the 2K each lock bit covers 32 pages, twice the 1K block, so 15 bits span the
			// larger two-sector area.
			lockBlockSize = 32;
			dynamicLockGroup = 2;
			lockByte1 = 0x7F;
			
			// total memory and NDEF capacity in bytes
			sizeBytes = 2048;
			maxNdefBytes = 1904;
			spare1 = 512;
			// Read in sector 1, where it follows that sector's last user page 0xDF as set by
			// sectorSelect.
			dynamicLockPage = 0xE0;			
			configPageAddress = 0xE8;
			sessionConfigAddress = 0xF8;
			spare2 = 0x1DC;
			firstUserPage = 0x04;
			// These are the sector 0 bounds; sectorSelect replaces them when the tag moves to
			// sector 1 or 3.
			lastUserPage = 0xFF;
			maxPage = 0xFF;
            
            version = NTagFactory.ntagI2c2kSignature;
            int ntag = 8;
            byte length = encodedStrings[ntag];
            int key = 880;
            short startIndex = (short)key;
            key = encodedStrings[108];
            byte keyword = (byte)key;
            this.tagDeliveryType = NTagI2C.decodeString(length, startIndex, keyword);
		}
	}
	
	@Override
	public byte[] getVersion() throws SmartCardException, IOException {
		// A single-byte GET_VERSION command 0x60; the response is returned as sendApdu delivers
		// it.
		byte[] cmd_get_version = {
			(byte) 0x60
		};
		return sendApdu(cmd_get_version);
	}
	
	@Override
	public byte[] fastRead(int addressFrom, int addressTo) throws SmartCardException, IOException {
		// Both ends are checked with validatePage before sending, then cast to one byte each in
		// the 0x3A FAST_READ command.
		validatePage(addressFrom);
        validatePage(addressTo);
        byte[] cmd_fast_read = {
            (byte) 0x3A,
            (byte) addressFrom,
            (byte) addressTo
        };
		return sendApdu(cmd_fast_read);
	}
	
	@Override
	public void sectorSelect(byte sectorAddress) throws SmartCardException, IOException {
		// When the sector already matches, nothing is sent and the page bounds are not reloaded.
		if(currentSector == sectorAddress)
			return;
		
		// Accepted sectors are 0 and 3 on the 1K, and 0, 1 and 3 on the 2K; any other value throws
		// with code 2 before a command is sent.
		if(this.getType() == NTagType.NTAGI2C1K){
			if(sectorAddress != 0 && sectorAddress != 3)
				throw new SmartCardException(decodeString((byte)encodedStrings[98], 748, (byte)encodedStrings[10]), 2);
		}
		else if(this.getType() == NTagType.NTAGI2C2K){
			if(sectorAddress != 0 && sectorAddress != 3 && sectorAddress != 1)
				throw new SmartCardException(
						decodeString((byte)encodedStrings[74], 195, (byte)encodedStrings[10]), 2);
		}
		
		// Selection is a two-step exchange: first 0xC2 0xFF, then a four-byte packet holding the
		// sector number followed by three zero bytes.
		byte[] i2cConnectApdu = {
				(byte) 0xC2,
				(byte) 0xFF
		};
		sendApdu(i2cConnectApdu);
		byte[] sectorSelectApdu = {
				sectorAddress,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00
		};
		// The tag answers the sector select with a passive ACK, which surfaces as an exception.
		try{
			sendApdu(sectorSelectApdu);
		}catch(Throwable th){
			// This is the only place currentSector changes. If the second send returns normally,
			// the recorded sector stays as it was and the bounds below are reloaded for that
			// sector.
			this.currentSector = sectorAddress;
		}
		// Page bounds follow currentSector. In sector 1 on the 2K, user pages start at 0, so the
		// NDEF continuation in readNDEF and writeNDEF counts from page 0. Sector 3 exposes only
		// pages 0xF8 and 0xF9.
		if(this.getType() == NTagType.NTAGI2C2K){
			switch(this.currentSector){
			case 0:
				firstUserPage = 0x04;
				lastUserPage = 0xFF;
				maxPage = 0xFF;
				minPage = 0x00;
				minWritablePage = 0x02;
				break;
			case 1:
				firstUserPage = 0x00;
				lastUserPage = 0xDF;
				maxPage = 0xE9;
				minPage = 0x00;
				minWritablePage = 0x00;
				break;
			case 3:
				firstUserPage = 0xF8;
				lastUserPage = 0xF9;
				maxPage = 0xF9;
				minPage = 0xF8;
				minWritablePage = 0xF8;
				break;
			default:
				throw new SmartCardException(
						decodeString((byte)encodedStrings[74], 195, (byte)encodedStrings[10]), 2);
			}
		}
		else if(this.getType() == NTagType.NTAGI2C1K ){
			switch(this.currentSector){
			case 0:
				firstUserPage = 0x04;
				lastUserPage = 0xE1;
				maxPage = 0xE9;
				minPage = 0x00;
				minWritablePage = 0x02;
				break;
			case 3:
				firstUserPage = 0xF8;
				lastUserPage = 0xF9;
				maxPage = 0xF9;
				minPage = 0xF8;
				minWritablePage = 0xF8;
				break;
			default:
				throw new SmartCardException(decodeString((byte)encodedStrings[98], 748, (byte)encodedStrings[10]), 2);
			}
		}
	}
	
	
	@Override
	public void clear() throws SmartCardException, IOException{
		// On the 2K, zeroUserPages runs once in sector 0 and once in sector 1, each time with
		// bounds set by sectorSelect, and then the starting sector is selected again. On the 1K it
		// runs within the current bounds only.
		if(this.tagType == NTagType.NTAGI2C2K){
			int sector = this.currentSector;
			sectorSelect((byte) 0x00);
			super.zeroUserPages();
			sectorSelect((byte) 0x01);
			super.zeroUserPages();
			sectorSelect((byte) sector);
		}
		else{
			super.zeroUserPages();
		}
	}
	
	
	@Override
	public void lockBlockOfPage(int addr) throws SmartCardException, IOException {
		boolean sectorSwitch = false;
		int sectorOffset = 0;
		int originalSector = this.currentSector;
		// On the 2K, an address given while in sector 1 becomes an absolute page by adding 0x100,
		// so page 0xA0 becomes 0x1A0. The limits in the check below are shifted by the same 0x100.
		if(this.getType() == NTagType.NTAGI2C2K){
			sectorOffset = 0x100;
			if(this.currentSector == 1){
				addr += 0x100;
			}
		}
		// Rejected with code 2: the dynamic lock page itself, pages below 0x10, and pages past the
		// current sector's last user page plus the offset.
		if ((addr == dynamicLockPage + sectorOffset) || (addr < 0x10 || addr > lastUserPage + sectorOffset))
            throw new SmartCardException(
            		decodeString((byte)encodedStrings[871], 938, (byte)encodedStrings[133])+
            		lastUserPage + 
            		decodeString((byte)encodedStrings[46], 582, (byte)encodedStrings[36])+
            		decodeString((byte)encodedStrings[39], 530, (byte)encodedStrings[36])+ 
            		dynamicLockPage , 2);
        // The lock page is read only when dataCache is empty. On the 2K it is read and written in
        // sector 1. The sector is restored only if it was switched here.
        if(this.getType() == NTagType.NTAGI2C2K){
        	if(this.currentSector != 1){
        		sectorSelect((byte) 1);
        		sectorSwitch = true;
        	}
        }
        if (dataCache == null){
        	dataCache = read(dynamicLockPage);
        }
        byte resultCache[] = Arrays.copyOfRange(dataCache, 0, dataCache.length);
        // Each bit locks lockBlockSize (16, or 32 on the 2K) pages counted from 0x10. Page 0x35
        // gives (0x35 - 0x10) / 16 = 2, which is bit 2 of byte 0. On the 2K, absolute page 0x1A0
        // gives index 12, which is bit 4 of byte 1.
        int index = (addr - 0x10) / lockBlockSize;
        resultCache[index / 8] |= 1 << index % 8;
        // Only the first four bytes form the lock page. The cache is replaced only after the
        // verified write returns, so a failed write leaves the old cache in place.
        writePageVerified(dynamicLockPage, Arrays.copyOfRange(resultCache, 0, 4), true);
        dataCache = resultCache;
        // The original sector is restored only when this method switched away from it.
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public boolean isPageLocked(int addr) throws SmartCardException, IOException {
		// Pages 3 to 15 use the superclass check; every other page is looked up in the dynamic
		// lock bits.
		if(addr > 0x0F || addr < 0x03){
			return isBlockOfPageLocked(addr);
		}
		else{
			return super.isPageLocked(addr);
		}
	}

	@Override
	public boolean isBlockOfPageLocked(int addr) throws SmartCardException,	IOException {
		boolean sectorSwitch = false;
		int sectorOffset = 0;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			sectorOffset = 0x100;
			if(this.currentSector == 1){
				addr += 0x100;
			}
		}
		// Same address conversion and range rule as lockBlockOfPage, throwing with code 2.
		if ((addr == dynamicLockPage + sectorOffset) || (addr < 0x10 || addr > lastUserPage + sectorOffset))
            throw new SmartCardException(
            		decodeString((byte)encodedStrings[331], 269, (byte)encodedStrings[152]) +
	                lastUserPage + 
	                decodeString((byte)encodedStrings[46], 582, (byte)encodedStrings[36]) +
	                decodeString((byte)encodedStrings[39], 530, (byte)encodedStrings[36]) +
	                dynamicLockPage, 2);
        // Unlike lockBlockOfPage, sector 1 is selected only when the cache must be filled, so with
        // a warm cache no command reaches the tag.
        if (dataCache == null){
        	if(this.getType() == NTagType.NTAGI2C2K){
        		if(this.currentSector != 1){
            		sectorSelect((byte) 1);
            		sectorSwitch = true;
            	}
        	}
        	dataCache = read(dynamicLockPage);
        }
        byte resultCache[] = Arrays.copyOfRange(dataCache, 0, dataCache.length);
        // Same bit mapping as lockBlockOfPage. Page 0x35 on the 1K gives index 2 and mask 0x04, so
        // the page reads as locked when byte 0 has 0x04 set.
        int index = (addr - 0x10) / lockBlockSize;
        byte code = (byte)(1 << index % 8);
        boolean locked = (resultCache[index / 8] & code) == code;
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
        return locked;
	}
	
	@Override
	public void blockDynamicLocking(int addr) throws SmartCardException, IOException {
		boolean sectorSwitch = false;
		int sectorOffset = 0;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			sectorOffset = 0x100;
			if(this.currentSector == 1){
				addr += 0x100;
			}
		}
		// The address conversion and range rule are the same as in lockBlockOfPage.
		if ((addr == dynamicLockPage + sectorOffset) || (addr < 0x10 || addr > lastUserPage + sectorOffset))
            throw new SmartCardException(
            		decodeString((byte)encodedStrings[871], 938, (byte)encodedStrings[133])+
            		lastUserPage + 
            		decodeString((byte)encodedStrings[46], 582, (byte)encodedStrings[36])+
            		decodeString((byte)encodedStrings[39], 530, (byte)encodedStrings[36])+ 
            		dynamicLockPage , 2);
        if(this.getType() == NTagType.NTAGI2C2K){
        	if(this.currentSector != 1){
        		sectorSelect((byte) 1);
        		sectorSwitch = true;
        	}
        }
        if (dataCache == null){
        	dataCache = read(dynamicLockPage);
        }
        byte resultCache[] = Arrays.copyOfRange(dataCache, 0, dataCache.length);
        // Byte 2 holds block-locking bits, each covering dynamicLockGroup * lockBlockSize = 32
        // pages (64 on the 2K) from 0x10. Page 0x50 gives (0x50 - 0x10) / 32 = 2, so bit 2 is set.
        int index = (addr - 0x10) / (dynamicLockGroup * lockBlockSize);
        resultCache[2] |= 1 << index;
        // The cache is replaced only after the verified write, and the original sector is restored
        // afterwards.
        writePageVerified(dynamicLockPage, Arrays.copyOfRange(resultCache, 0, 4), true);
        dataCache = resultCache;
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public byte[] getConfigBytes() throws SmartCardException, IOException {
		//Checks if already present in cache.
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		// The tag is read only when the cache is empty. Only in that case is sector 1 selected on
		// the 2K, so a warm cache answers without any command.
		if (uidCache == null){
			if(this.getType() == NTagType.NTAGI2C2K){
        		if(this.currentSector != 1){
            		sectorSelect((byte) 1);
            		sectorSwitch = true;
            	}
        	}
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			// READ (0x30) of the configuration page; the first eight bytes, which make up both
			// configuration pages, are kept.
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		// Returns a copy, so callers who change the result do not change the cache.
		byte[] resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
		return resultCache;
	}
	
	@Override
	public void writeConfigBytes(byte[] configBytes) throws SmartCardException, IOException {
		// Exactly eight bytes are required. Any other length throws with code 2 before the sector
		// is switched.
		if (configBytes.length != 0x08) {
			throw new SmartCardException(decodeString((byte)encodedStrings[74], 669, (byte)encodedStrings[240]), 2);
		}
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
    		if(this.currentSector != 1){
        		sectorSelect((byte) 1);
        		sectorSwitch = true;
        	}
    	}
		// Bytes 0 to 3 go to the configuration page and bytes 4 to 7 to the next page, in that
		// order. The caller's array itself then becomes the cache, not a copy of it.
		writePageVerified(configPageAddress, Arrays.copyOfRange(configBytes, 0, 0x04), true);
		writePageVerified(configPageAddress+1, Arrays.copyOfRange(configBytes, 0x04, 0x08), true);
		//Writes resultant bytes in cache.
		uidCache = configBytes;
		if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public byte[] getSessionBytes() throws SmartCardException, IOException {
		int originalSector = this.currentSector;
		// Sector 3 is always selected, since the session page 0xF8 lies within sector 3's bounds.
		// The result is not cached, so every call reads the tag. Restoring the original sector is
		// a no-op when it was already 3, because sectorSelect returns early.
		sectorSelect((byte) 0x03);
		byte[] cmd_read_config = {
				(byte) 0x30,
				(byte) sessionConfigAddress
		};
		// Keeps the first eight bytes of the READ response, the session counterpart of the
		// configuration bytes.
		byte[] resultCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		sectorSelect((byte) originalSector);
		return resultCache;
	}
	
	@Override
	public void enableSoftResetI2cRepeatedStart(boolean enable) throws SmartCardException, IOException {
		byte[] resultCache = null;
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		// The configuration setters below share one pattern. They select sector 1 on the 2K, fill
		// uidCache if it is empty, change one byte in a copy, write only the page that holds it,
		// store the copy and restore the sector.
		if (uidCache == null) {
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		// Uses bit 7 of byte 0. For example, 0x41 becomes 0xC1 when enabled and stays 0x41 when
		// disabled.
		if (enable)
            resultCache[0] |= 0x80;
        else
        	resultCache[0] &= 0x7F;
        writePageVerified(configPageAddress, Arrays.copyOfRange(resultCache, 0, 4), true);
        uidCache = resultCache;
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public void enableI2CClockStretching(boolean enable) throws SmartCardException, IOException {
		byte[] resultCache = null;
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		if (uidCache == null) {
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		// Enabling sets bit 0 of byte 5; disabling sets the whole of byte 5 to zero.
		if (enable)
            resultCache[5] |= 0x01;
        else
        	resultCache[5] = 0;
        // Byte 5 lives in the second configuration page, so configPageAddress + 1 is written with
        // bytes 4 to 7.
        writePageVerified(configPageAddress+1, Arrays.copyOfRange(resultCache, 0x04, 0x08), true);
        //Writes resultant bytes in cache after masking bit(s) and checking up.
        uidCache = resultCache;
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public void enablePassMode(boolean enable) throws SmartCardException, IOException {
		byte[] resultCache = null;
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		if (uidCache == null) {
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		// Uses bit 6 (0x40) of byte 0, the bit that write and setSRamMirrorPage test. Clearing it
		// with 0xBF leaves the other bits as they were.
		if (enable)
            resultCache[0] |= 0x40;
        else
        	resultCache[0] &= 0xBF;
        writePageVerified(configPageAddress, Arrays.copyOfRange(resultCache, 0, 0x04), true);
        //Writes resultant bytes in cache after masking bit(s) and checking up.
        uidCache = resultCache;
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public void enableSRamMirroring(boolean enable) throws SmartCardException, IOException {
		byte[] resultCache = null;
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		if (uidCache == null) {
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		// Uses bit 1 (0x02) of byte 0; clearing it with 0xFD leaves the other bits as they were.
		if (enable)
            resultCache[0] |= 0x02;
        else
        	resultCache[0] &= 0xFD;
        writePageVerified(configPageAddress, Arrays.copyOfRange(resultCache, 0, 0x04), true);
        //Writes resultant bytes in cache after masking bit(s) and checking up.
        uidCache = resultCache;
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public void setSRamMirrorPage(int page) throws SmartCardException, IOException {
		byte[] resultCache = null;
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		if (uidCache == null) {
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		
		resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		// The page number is truncated to one byte and stored as byte 2 of the copy before the
		// pass-through check.
		resultCache[2] = (byte) page;
		// With pass-through mode on (bit 6 of byte 0) the change is rejected. The sector is
		// restored before the throw, and neither the tag nor the cache is changed.
		if ((resultCache[0] & 0x40) == 0x40){
			if(sectorSwitch == true){
	        	sectorSelect((byte) originalSector);
	        }
			throw new SmartCardException(decodeString((byte)112, (short)(errorCodeBase | 0x310), (byte)encodedStrings[98]), 2);
		}
		//Writes resultant bytes in cache after checking up.
		writePageVerified(configPageAddress, Arrays.copyOfRange(resultCache, 0, 0x04), true);
		// The cache takes the new mirror page only after the verified write succeeds.
		uidCache = resultCache;	
		if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public void setConfigFDON(FieldDetectOnOptions options)
			throws SmartCardException, IOException {
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		if (uidCache == null) {
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		byte[] resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		
		resultCache[0] = (byte) (resultCache[0] & 0xF3); // clearing earlier values of FDON which are just two bits
		// Logs byte 0 at DEBUG level after the FD_ON bits are cleared, and again after the new
		// bits are set.
		modules.getLogger().log(ILogger.LogLevel.DEBUG, 
				decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)encodedStrings[4], 981, (byte)encodedStrings[152])+
        		CustomModules.getUtility().dumpBytes(new byte[] { resultCache[0] })
        	);

		// Worked example: 0x2D & 0xF3 gives 0x21; with IF_DATA_IS_READY_TO_READ (3 << 2 = 0x0C)
		// the byte becomes 0x2D again.
		resultCache[0] = (byte) (resultCache[0] | (options.code << 2)); // then
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)(encodedStrings[249]+1), 521, (byte)encodedStrings[152])+
        		CustomModules.getUtility().dumpBytes(new byte[] { resultCache[0] })
        	);
		
		// Byte 0 lives in the first configuration page, so only that page is rewritten.
		writePageVerified(configPageAddress, Arrays.copyOfRange(resultCache, 0, 4), true);
		uidCache = resultCache;
		if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}

	@Override
	public void setConfigFDOFF(FieldDetectOFFOptions options)
			throws SmartCardException, IOException {
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		if (uidCache == null) {
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		byte[] resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		resultCache[0] = (byte) (resultCache[0] & 0xCF); // clearing earlier
														 // values of FDOFF
														 // which are just two
														 // bits
		modules.getLogger().log(ILogger.LogLevel.DEBUG, 
				decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)encodedStrings[134], 140, (byte)encodedStrings[152])+
        		CustomModules.getUtility().dumpBytes(new byte[] { resultCache[0] })
        	);
		// Worked example: 0x3D & 0xCF gives 0x0D; with FULL_NDEF_MESG_READ (2 << 4 = 0x20) the
		// byte becomes 0x2D.
		resultCache[0] = (byte) (resultCache[0] | (options.code << 4)); // then
		modules.getLogger().log(ILogger.LogLevel.DEBUG, 
				decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)(encodedStrings[250]-1), (short)(encodedStrings[250]+2), (byte)encodedStrings[152])+
        		CustomModules.getUtility().dumpBytes(new byte[] { resultCache[0] })
        	);
		writePageVerified(configPageAddress, Arrays.copyOfRange(resultCache, 0, 0x04), true);
		uidCache = resultCache;
		if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public void enablePassModeDataDirection(boolean enable) throws SmartCardException, IOException {
		byte[] resultCache = null;
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		if (uidCache == null) {
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		// Uses bit 0 (0x01) of byte 0; clearing it with 0xFE leaves the other bits as they were.
		if (enable)
            resultCache[0] |= 0x01;
        else
        	resultCache[0] &= 0xFE;
        writePageVerified(configPageAddress, Arrays.copyOfRange(resultCache, 0, 0x04), true);
        //Writes resultant bytes in cache after masking bit(s) and checking up.
        uidCache = resultCache;
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public byte[] readFixedSramMirrorData() throws SmartCardException, IOException {
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
    		if(this.currentSector != 1){
        		sectorSelect((byte) 1);
        		sectorSwitch = true;
        	}
    	}
		byte[] cmd_read = null;
		byte[] srambuffer = null;
		// Reads at pages 240, 244, 248 and 252; the loop stops below 255, so there are four reads.
		// The responses are appended in order and nothing is cached.
		for(int offset = 240; offset < 255 ; offset+=4){
			cmd_read = new byte[]{
                    (byte) 0x30,
                    (byte) offset
            };
			srambuffer = CustomModules.getUtility().append(srambuffer, sendApdu(cmd_read));
		}
		if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
		return srambuffer;
	}
	
	@Override
	public void setLastNDEFPage(int page) throws SmartCardException, IOException {
		// The page is checked with validateReadPage against the current sector's bounds before any
		// sector switch. It is then stored, truncated to one byte, as configuration byte 1.
		validateReadPage(page);
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		byte[] resultCache = null;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		if (uidCache == null) {
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		resultCache[1] = (byte) page;
        writePageVerified(configPageAddress, Arrays.copyOfRange(resultCache, 0, 0x04), true);
        uidCache = resultCache;
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public void setWatchDogTimer(byte counterValue, byte validateBit)throws SmartCardException, IOException {
		byte[] resultCache = null;
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		if (uidCache == null) {
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		// Bytes 3 and 4 straddle the page boundary, so both configuration pages are written, the
		// first page before the second.
		resultCache[3] = counterValue;
		resultCache[4] = validateBit;
		writePageVerified(configPageAddress, Arrays.copyOfRange(resultCache, 0, 0x04), true);
		writePageVerified(configPageAddress+1, Arrays.copyOfRange(resultCache, 0x04, 0x08), true);
		uidCache = resultCache;
		if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public void configRegLock(byte numberOfConfigWrite) throws SmartCardException, IOException {
		byte[] resultCache = null;
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		if (uidCache == null) {
			byte[] cmd_read_config = {
					(byte) 0x30,
					(byte) configPageAddress
			};
			uidCache = Arrays.copyOfRange(sendApdu(cmd_read_config), 0, 0x08);
		}
		resultCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		// Byte 6 lies in the second configuration page, so only configPageAddress + 1 is written.
		resultCache[6] = numberOfConfigWrite;
		writePageVerified(configPageAddress+1, Arrays.copyOfRange(resultCache, 0x04, 0x08), true);
		uidCache = resultCache;
		if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public INdefMessage readNDEF() throws SmartCardException, IOException, FormatException {
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
    		// The NDEF area starts in sector 0, so the 2K selects it before the type and
    		// capability checks.
    		if(this.currentSector != 0){
        		sectorSelect((byte) 0);
        		sectorSwitch = true;
        	}
    	}
		if (!isT2T()) {
			throw new SmartCardException(decodeString((byte)encodedStrings[361], 1006, (byte)encodedStrings[152]), 2);
        }

        // Loads the capability container for reading only; failure throws with code 2.
        if (!loadCapabilityContainer(true, false))
            throw new SmartCardException(decodeString((byte)encodedStrings[90], 1071, (byte)(-encodedStrings[81])), 2);

        byte[] tag = read(firstUserPage);
        // The first user page must begin with the NDEF TLV type 0x03, or the method throws with
        // code 2.
        if (tag[0] != 0x03){
            throw new SmartCardException(
            		decodeString((byte)(encodedStrings[871]-1), 452, (byte)encodedStrings[108]), 2);
        }
        
        int ln;
        // A length byte of 0xFF marks the three-byte length form. The value is taken from tag[2]
        // and tag[3], passed to bytesToInt in reversed order.
        if (tag[1] == (byte) 255) {
            ln = CustomModules.getUtility().bytesToInt(new byte[] { tag[3], tag[2] });
            modules.getLogger().log(ILogger.LogLevel.DEBUG, 
            		decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
            		decodeString((byte)encodedStrings[410], 614, (byte)encodedStrings[108])+ln);
        }
        else{
            ln = CustomModules.getUtility().bytesToInt(new byte[] { tag[1] });
        }
        byte resultCache[] = new byte[0];
        // overHead is the TLV header size: 2 bytes for the short form and 4 for the long form. It
        // is skipped again when the result is cut out.
        int overHead =  ln >= 255 ? 4 : 2;
        // Message does not fit into sector 0: read all of it, then continue in sector 1.
        if(ln + overHead > (256 - firstUserPage)<<2){
        	// Steps four pages per read, with firstUserPage 4 the overflow threshold above is (256
        	// - 4) << 2 = 1008 bytes.
        	for (int index = firstUserPage; index <= lastUserPage; index += 4)
     		{
     			resultCache = CustomModules.getUtility().append(resultCache, read(index));
     		}
        	sectorSelect((byte)1);
        }
        
        int old_length = ln;
        // The bytes already gathered from sector 0 are subtracted, so the sector 1 reads, which
        // start at page 0 there, cover only the rest.
        ln = ln - resultCache.length;
        
        
        int index;
        // Reads whole 16-byte chunks first and then one chunk for any remainder. For ln 100 and
        // overHead 2, 102 / 16 gives 6 reads plus 1 for the remaining 6 bytes, at pages 4, 8 and
        // on up to 28.
        for(index=0; index<(ln+overHead)/16; index++){
        	resultCache = CustomModules.getUtility().append(resultCache, read(firstUserPage+(index << 2)));
        }
        
        if((ln+overHead)%16 > 0)
            resultCache = CustomModules.getUtility().append(resultCache, read(firstUserPage+(index << 2)));
        
        modules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)encodedStrings[19], 571, (byte)encodedStrings[108])+resultCache.length);
        
        // Cuts the message out past the header: bytes 2 to 101 in the example above.
        byte[] result = Arrays.copyOfRange(resultCache, overHead, old_length+overHead);
        
        modules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)encodedStrings[249], (short)(encodedStrings[249] | 0x448), (byte)encodedStrings[108])+result.length);
        
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
        
        return new NdefMessageWrapper(result);
	}
	
	
	@Override
	public void writeNDEF(INdefMessage ndefRecords) throws SmartCardException, IOException {
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
    		if(this.currentSector != 0){
        		sectorSelect((byte) 0);
        		sectorSwitch = true;
        	}
    	}
		// Logs the outgoing message bytes at DEBUG level before any checks.
		modules.getLogger().log(ILogger.LogLevel.DEBUG, 
				decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)encodedStrings[103], 99, (byte)encodedStrings[536])+
        		CustomModules.getUtility().dumpBytes(ndefRecords.toByteArray()));
        if (!isT2T()) {
        	throw new SmartCardException(decodeString((byte)encodedStrings[361], 1006, (byte)encodedStrings[152]), 2);
        }

        // Loads the capability container for writing; failure throws with code 2 before anything
        // is written.
        if (!loadCapabilityContainer(false, true))
        	throw new SmartCardException(decodeString((byte)encodedStrings[266], 1093, (byte)encodedStrings[871]), 2);

        byte[] ndefLength;
        // Messages at least as long as bytesToInt(0xFF) use the long header 03 FF followed by two
        // length bytes, taken from intToBytes in reversed order. Shorter messages use 03 followed
        // by one length byte.
        if (ndefRecords.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[] { (byte) 0xFF })) {
            ndefLength = CustomModules.getUtility().append(new byte[] { 0x03, (byte) 0xFF },
                    CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(ndefRecords.toByteArray().length, 2)));
            modules.getLogger().log(ILogger.LogLevel.DEBUG, 
            		decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
            		decodeString((byte)encodedStrings[55], 540, (byte)encodedStrings[108])+
            		CustomModules.getUtility().dumpBytes(ndefLength));
        } else{
            ndefLength = new byte[] { 0x03, (byte) ndefRecords.toByteArray().length };
        }

        byte[] ndef = CustomModules.getUtility().append(ndefLength, ndefRecords.toByteArray());
        // The 0xFE terminator is added only when there is room below maxNdefBytes. On the 1K (888
        // bytes), 886 bytes of header and message become 887; exactly 888 bytes are written with
        // no terminator.
        if (ndef.length < maxNdefBytes){
            ndef = CustomModules.getUtility().append(ndef, new byte[] { (byte) 0xFE });
        }

        // Anything over capacity throws with code 2, with maxNdefBytes placed into the message by
        // String.format.
        if (ndef.length > maxNdefBytes)
        	throw new SmartCardException(String.format(decodeString((byte)(encodedStrings[250]-1), 1050, (byte)encodedStrings[108]), maxNdefBytes), 2);

        int sectorPageIndex = 0;
        int sectorPageCount = 0;
        // Writes one page per four bytes. sectorPageIndex counts pages within the current sector
        // and is reset when the write moves on to sector 1.
        for (int index = 0, byteToWrite = 0; index < ndef.length / 4;)
        {
        	//This block would be executed in case of data overfill into two sectors.
        	if((sectorPageIndex + firstUserPage) > 255){
        		// On the 2K in sector 0, index 252 maps to page 256, so sector 1 is selected and
        		// writing continues at its page 0 (firstUserPage is 0 there). On the 1K, 888 / 4 =
        		// 222 pages end at page 225, so this never triggers.
        		sectorSelect((byte) 1);
        		sectorPageIndex = 0;
        	}
            write((sectorPageIndex + firstUserPage), Arrays.copyOfRange(ndef, byteToWrite, byteToWrite + 4));
            index++;
            sectorPageIndex++;
            byteToWrite += 4;
        }
        
        // Leftover bytes beyond the last full page go in one more page. copyOfRange pads past the
        // end with zeros, so a 10-byte message writes bytes 8 and 9 followed by two zero bytes.
        if ((sectorPageCount = ndef.length % 4) > 0)
        {
            byte[] lastChunk = Arrays.copyOfRange(ndef, ndef.length - sectorPageCount, ndef.length);
            write((sectorPageIndex + firstUserPage), Arrays.copyOfRange(lastChunk, 0, 4));
        }
        
        modules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)encodedStrings[361], encodedStrings[31], (byte)encodedStrings[536]));
        // The original sector is restored only if it was switched at the start; the sector 1
        // switch inside the loop does not set sectorSwitch.
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	public void formatT2T() throws SmartCardException, IOException {
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
    		if(this.currentSector != 0){
        		sectorSelect((byte) 0);
        		sectorSwitch = true;
        	}
    	}
		// Loads the capability container with both formatting and read/write set. On success,
		// clear wipes the user pages (on the 2K it ends back in sector 0) and then an empty NDEF
		// TLV 03 00 00 00 is written at the first user page.
		if (loadCapabilityContainer(true, true))
        {
        	clear();
            write(firstUserPage, new byte[] { 0x03, 0x00, 0x00, 0x00 });
        }
        else{
        	// A capability container that fails to load throws with code 2, and nothing is
        	// cleared.
        	throw new SmartCardException(decodeString((byte)(encodedStrings[871]-1), 1235, (byte)encodedStrings[4]), 2);
        }
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
	}
	
	@Override
	boolean loadCapabilityContainer(boolean formating, boolean readWrite) {
		int originalSector = this.currentSector;
		boolean result = false;
        // Only while capabilityCache is null is sector 0 selected on the 2K and are exceptions
        // turned into false. With a cache present, the superclass is called in the current sector.
        if (this.capabilityCache == null)
        {
            try
            {
            	boolean sectorSwitch = false;
            	if(this.getType() == NTagType.NTAGI2C2K){
            		if(this.currentSector != 0){
                		sectorSelect((byte) 0);
                		sectorSwitch = true;
                	}
            	}
            	result = super.loadCapabilityContainer(formating, readWrite);
                if(sectorSwitch == true){
                	sectorSelect((byte) originalSector);
                }
            }
            catch (Exception e)
            {
               result = false;
            }
        }
        else
        	result = super.loadCapabilityContainer(formating, readWrite);
        return result;
	}
	
	@Override
	public boolean isT2T() {
		boolean result = false;
		int originalSector = this.currentSector;
		try
        {
			// Sector 0 is selected on the 2K for the check. Any exception, including one from
			// sector switching, yields false.
			boolean sectorSwitch = false;
        	if(this.getType() == NTagType.NTAGI2C2K){
        		if(this.currentSector != 0){
            		sectorSelect((byte) 0);
            		sectorSwitch = true;
            	}
        	}
        	result = super.isT2T();
        	if(sectorSwitch == true){
            	sectorSelect((byte) originalSector);
            }
        }
        catch (Exception e)
        {
        	result = false;
        }
        return result;
	}
	
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, 
				decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)encodedStrings[266], 1157, (byte)encodedStrings[53]));
		// Lock Static Pages.
        if (staticLockBytes == null)
        {
            // Read once and kept in staticLockBytes. This part runs in whichever sector is
            // current, with no switch.
            staticLockBytes = read(staticLockPage);
        }

        byte[] newLockBytes = Arrays.copyOfRange(staticLockBytes, 0, staticLockBytes.length);
        // Sets the high nibble of byte 2 and all of byte 3 on top of any lock bits already
        // present.
        newLockBytes[0x02] |= 0xF0;
        newLockBytes[0x03] |= 0xFF;
        writePageVerified(staticLockPage, Arrays.copyOfRange(newLockBytes, 0, 4), true);
        
        // Lock Dynamic Pages.
        boolean sectorSwitch = false;
        int originalSector = this.currentSector;
        if(this.getType() == NTagType.NTAGI2C2K){
        	if(this.currentSector != 1){
        		sectorSelect((byte) 1);
        		sectorSwitch = true;
        	}
        }
        // Uses the same dataCache as the lock methods, so a lock page read earlier is not read
        // again.
        if (dataCache == null)
        {
            dataCache = read(dynamicLockPage);
        }
        byte[] dynLockBytes = Arrays.copyOfRange(dataCache, 0, dataCache.length);
        // lockByte0 and lockByte1 set every lock bit in bytes 0 and 1 that covers the user area
        // (see the field for the bit counts).
        dynLockBytes[0x00] |= lockByte0;
        dynLockBytes[0x01] |= lockByte1;
        writePageVerified(dynamicLockPage, Arrays.copyOfRange(dynLockBytes, 0, 4), true);
        if(sectorSwitch == true){
        	sectorSelect((byte) originalSector);
        }
        
        // Both log lines are written at DEBUG level after the dynamic lock write and the sector
        // restore.
        modules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)encodedStrings[90], (short)(encodedStrings[90] | 0x488), (byte)encodedStrings[536])+
        		true);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)encodedStrings[90], 290, (byte)(-encodedStrings[352])));
	}
	
	@Override
	public void disableLockingAndConfiguration() throws SmartCardException, IOException {
		// The static and capability-container blocking is locked first, then the dynamic
		// block-locking bits.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();
	}
	
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException {
		boolean sectorSwitch = false;
		int originalSector = this.currentSector;
		if(this.getType() == NTagType.NTAGI2C2K){
			if(this.currentSector != 1){
				sectorSelect((byte) 1);
				sectorSwitch = true;
			}
		}
		// Reads the lock page fresh from the tag, without consulting dataCache.
		byte[] currentLockBytes = read(dynamicLockPage);
		byte[] lockbytes = Arrays.copyOfRange(currentLockBytes, 0, currentLockBytes.length);
		// Byte 2 has one bit per dynamicLockGroup * lockBlockSize pages. The 1K gives (0xE1 -
		// 0x10) / 32 = 6, so bits 0 to 6 are set (0x7F). The 2K gives (0x1DF - 0x10) / 64 = 7, so
		// all eight bits are set (0xFF).
		if(this.tagType == NTagType.NTAGI2C1K){
			lockbytes[2] |= 0x7F;
		}
		else if(this.tagType == NTagType.NTAGI2C2K){
			lockbytes[2] |= 0xFF;
		}
		writePageVerified(dynamicLockPage, Arrays.copyOfRange(lockbytes, 0, 4), true);
		if(sectorSwitch == true){
			sectorSelect((byte) originalSector);
		}
	}
	
	@Override
	public void write(int offset, byte[] data) throws SmartCardException, IOException {
		/*
         * Check valid data array prepared for Write to the card.
         */
		modules.getLogger().log(ILogger.LogLevel.DEBUG, 
				decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)encodedStrings[245], 478, (byte)encodedStrings[536])+ 
        		offset +
        		decodeString((byte)encodedStrings[32], (short)(encodedStrings[32] | 0x125), (byte)encodedStrings[140])+
        		CustomModules.getUtility().dumpBytes(data));
        // Each write is exactly one page; null or any length other than 4 throws with code 2.
        if (data == null || data.length != 4) {
            throw new SmartCardException(decodeString((byte)encodedStrings[109], (short)(encodedStrings[109] | 0x2a0), (byte)encodedStrings[41]), 2);
        }
        
        // Configuration bytes are loaded here if missing, through getConfigBytes, only to test
        // the pass-through bit.
        if (uidCache == null)
        {
            // getConfigBytes may select sector 1 on the 2K and then returns to the current sector.
            // An IOException is printed and then rethrown unchanged.
            try {
				uidCache = getConfigBytes();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
        }
        byte[] configCache = Arrays.copyOfRange(uidCache, 0, uidCache.length);
        // Pass-through mode: write directly with the WRITE command.
        if (((byte) ((configCache[0] >> 6) & 0x01)) == 0x01){
        	// Offsets from -16 to -1 skip the range check. Any other offset must lie between
        	// minWritablePage and maxPage of the current sector. In 1K sector 0 (2 to 0xE9),
        	// offsets 1 and 0xF0 throw with code 2.
        	if((offset >= 0 || offset < -16) && (offset > maxPage || offset < minWritablePage)){
        		
        		throw new SmartCardException(String.format(decodeString((byte)97, 395, (byte)encodedStrings[98]),
                            minWritablePage, maxPage, firstUserPage, lastUserPage), 2);
        	}
        	// A raw WRITE command: 0xA2, the offset cast to one byte, then the four data bytes.
        	byte[] cmd_write = CustomModules.getUtility().append(new byte[]{ (byte)0xA2, (byte) offset }, data);
        	sendApdu(cmd_write);
        }
        else{
        	// With pass-through off, the superclass write handles validation and sending.
        	super.write(offset, data);
        }
        // Logs completion at DEBUG level for both paths.
        modules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte)encodedStrings[36], (short)(encodedStrings[36] | 0x3ad), (byte)encodedStrings[108]), 
        		decodeString((byte)encodedStrings[90], (short)(encodedStrings[90] | 0x488), (byte)encodedStrings[536]));
	}
}

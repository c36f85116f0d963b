/*
 * Drives an NTAG203-style Type 2 tag on top of the shared NTag base, using page 40 as the dynamic
 * lock page and page 41 as the counter page. Each lock or check reads the current page 40 and ORs
 * new bits into its first two bytes before a verified write, so bits already set are kept.
 * makeCardReadOnly instead writes pages 2 and 40 with raw 0xA2 commands. Exception and log texts
 * are built at run time by decodeString from the static table sc.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

public class NTag203x extends NTag implements INTag203x {

	/**
	 * Filled on the first makeCardReadOnly call and never refreshed, so later calls reuse that
	 * first read; callers work on copies so the cache itself is not changed.
	 */
	private byte[] cachedPage2 = null;
	private byte[] cachedPage40 = null;
	

	/**
	 * @category card information
	 */
	private int defaultPage = 2;

	private int configPage = 40;

	private int counterPage = 41;

	/**
	 * Stays 0 until the constructor sets it to 4: each dynamic lock bit covers four pages, and the
	 * bit-shift maths below divides by this value.
	 */
	private int pagesPerLockByte = 0;

	private int dynamicLockPage = 0;
	
	
	/**
	 * Encoded string table used by decodeString.
	 */
	private static final byte[] sc={ 0, -128, 9, 35, 33, 3, 7, -13, 13, 67, -52, 11, -16, -4, 7, -10, 24, 24, -53, -4,
			16, -2, -4, -16, -2, 49, -22, -12, 0, -7, 5, 69, -37, -32, -19, 12, 66, -52, -21, 2, -5, 66, -49, -33, 0,
			-15, 87, -28, -8, 17, -8, -12, -5, 10, -10, 37, -55, 9, 11, -14, 2, 4, 21, -37, 10, -10, 0, -7, 5, 69, -72,
			-11, -5, 80, -50, -19, -8, 0, 67, -75, -12, 81, -81, -1, 0, -15, 87, -82, -1, -6, -2, 8, 5, -12, 5, 67, -72,
			-11, -5, 80, -82, 13, -8, 0, 67, -67, -5, -2, -16, 11, -16, -2, 81, -72, -14, 1, 0, 75, -19, -7, 20, -86, 3,
			77, -22, 1, 15, -14, 10, -71, -21, 19, -11, -11, 15, -7, -7, 5, 69, -50, -19, -8, 0, 67, -48, -35, 77, -22,
			2, 14, -44, -5, 10, -10, 73, -81, 7, 68, -50, -19, -8, 0, 67, -75, -12, 81, -81, -1, 0, -15, 87, -82, -1,
			-6, -2, 8, 5, -12, 5, 67, -72, -11, -5, 80, -82, 13, -8, 0, 67, -67, -5, -2, -16, 11, -16, -2, 81, -72, -14,
			1, 0, 75, -19, -7, 20, -86, 3, 77, -22, 1, 15, -14, 10, -71, -21, 19, -11, -11, 15, -7, -7, 5, 69, -50, -19,
			-8, 0, 67, -48, -35, 77, -22, 2, 14, -13, -13, -11, 14, 67, -52, -17, -15, 5, 0, 67, -53, -23, -9, -8, 7, 6,
			66, -68, -5, 67, -68, -5, -17, -5, 16, -2, -2, -11, 76, -18, -74, 70, -2, -2, -3, 15, -86, 3, 77, -18, -74,
			48, -2, -2, -2, -8, 32, -24, 22, -5, 1, -3, -23, 20, -22, -18, -9, 9, 31, -31, -19, -5, 10, -10, 25, -19,
			-8, 0, 67, -52, 11, -16, -4, 7, -10, -1, -4, 16, -2, -4, -16, -2, -13, -13, -11, 14, 67, -52, -17, -15, 5,
			0, 67, -53, -23, -9, -8, 7, 6, 66, -68, -5, 67, -68, -5, -17, -5, 16, -2, -2, -11, 76, -18, -74, 70, -2, -2,
			-3, 15, -86, 3, 77, -18, -74, 70, -2, -2, -24, -39, 1, 0, -10, 0, -7, 5, 69, -36, -44, -5, 10, -10, 73, -81,
			7, 68, -50, -19, -8, 0, 67, -85, -3, 17, -21, -3, 0, 81, -75, -12, 81, -81, -1, 0, -15, 87, -82, -1, -6, -2,
			8, 5, -12, 5, 67, -72, -11, -5, 80, -82, 13, -8, 0, 67, -67, -5, -2, -16, 11, -16, -2, 81, -72, -14, 1, 0,
			75, -19, -7, 20, -86, 3, 77, -22, 1, 15, -14, 10, -71, -21, 19, -11, -11, 15, -7, -7, 5, 69, -50, -19, -8,
			0, 67, -48, -35, 77, -22, 2, 14 };
	
	
	
	
	/**
	 * ORed with 0x124 in isBlockOfPageLocked, giving table offset 0x166 (358).
	 */
	private static int tableOffsetBase=66;

	/**
	 * The reader's protocol details are optional; when they are null, uid, atqa, sak and
	 * maxTranscieveLength keep the CardDetails defaults (null, null, 0, -1).
	 */
	@Override
	public CardDetails getCardDetails() {
		CardDetails ntagInfo;
		ntagInfo = new CardDetails();
		ntagInfo.userMemory = maxNdefBytes;
		ntagInfo.totalMemory = sizeBytes;
		ntagInfo.cardName = getTagName();
		ntagInfo.deliveryType = getTagDeliveryType();
		ntagInfo.vendorID = 0x04;
		ProtocolDetails protocolDetails = getReader().getProtocolDetails();
		if (protocolDetails != null) {
			ntagInfo.uid = protocolDetails.uid;
			ntagInfo.atqa = protocolDetails.atqa;
			ntagInfo.sak = protocolDetails.sak;
			ntagInfo.maxTranscieveLength = protocolDetails.maxTransceiveLength;
		}
		return ntagInfo;
	}

	/**
	 * @category Constructors
	 * @param aModules the custom modules
	 */
	NTag203x(final CustomModules aModules) {
		super(aModules);

		// User pages 4..39 are 36 pages of 4 bytes, giving the 144 NDEF bytes; pages 0..41 are 42
		// pages, giving the 168 total bytes.
		this.maxNdefBytes = 144;
		this.sizeBytes = 168;

		this.spare1 = 42;
		this.spare2 = 36;

		this.firstUserPage = 4;
		this.lastUserPage = 39;

		this.maxPage = 41;
		
		this.pagesPerLockByte=4;
		
		this.tagType = NTagType.NTAG203;
		
		dynamicLockPage =40;

		tagDeliveryType = decodeString(0x29, (short) 275, (byte) sc[0x08]);

	}
	
	
	 /**
	  * Defaults of -1, empty strings and null mark values that were not filled in by
	  * getCardDetails.
	  */
	 public class CardDetails  {
		public int vendorID;
		public String cardName;
		public String deliveryType;
		public byte[] uid;
		public int maxTranscieveLength;
		public int totalMemory;
		public int userMemory;
		public byte[] atqa;
		public short sak;

		public CardDetails() {
			super();
			vendorID=-1;
			cardName="";
			deliveryType="";
			uid=null;
			maxTranscieveLength=-1;
			totalMemory = -1;
			userMemory = 0;
			atqa=null;
			sak=0;
		}
	}

	@Override
	public int counterRead() throws SmartCardException, IOException {
		// Only the first two bytes of the counter page hold the value; read returns more than one
		// page's data.
		byte[] value = Arrays.copyOfRange(read(counterPage), 0, 2);

		return CustomModules.getUtility().bytesToInt(value);
	}

	@Override
	public void counterIncrement(final int aIncBy) throws SmartCardException,
			IOException {
		// The allowed increment depends on the current counter: from 0 it may be 1..65535,
		// otherwise only 1..15. For example, a counter of 5 with aIncBy 100 throws with code 2.
		int tmpInt = counterRead();

		if (tmpInt == 0) {
			if (aIncBy <= 0 || aIncBy > 65535) {

				int tmp1 = sc[0x04];
				throw new SmartCardException( decodeString(tmp1, (short) (tmp1 | 0xc4), (byte) 0x2b), 2);
			}
		} else if (aIncBy <= 0 || aIncBy > 15) {


			throw new SmartCardException( decodeString((byte) sc[0x04], (short) 312, (byte) 0x2b), 2);

		}
		// The page written is the 2-byte increment followed by two zero bytes.
		writePageVerified(counterPage, CustomModules.getUtility().append(new byte[][] { CustomModules.getUtility().intToBytes(aIncBy,2 ), {0,0} }),false);
	}

	@Override
	public void lockBlockOfPage(int page) throws SmartCardException, IOException{
		// Only pages 16..39 and 41 have a dynamic lock bit; page 40 holds the lock bytes
		// themselves.
		if(page==dynamicLockPage||page<16||page>41){
			throw new SmartCardException( decodeString((byte) -sc[0x12], (short) 145, (byte) sc[81]), 2);
		}
		byte[] interPages = read(dynamicLockPage);
		
		
		if (page<=27){
			// Pages 16..27 map to bits 0x02, 0x04 and 0x08 in groups of four. For example, page 22
			// gives (22-16)/4 = 1, so 2<<1 = 0x04.
			interPages[0]|=2<<((page-16)/pagesPerLockByte);
			
		}else if (page<=39&&page>27){
			
			// Pages 28..39 map to 0x20, 0x40 and 0x80; page 41 uses bit 0x10 of byte 1.
			interPages[0]|=32<<((page-28)/pagesPerLockByte);
			
		}else if (page==41){
			
			interPages[1]|=16;
		}
		writePageVerified(dynamicLockPage, Arrays.copyOfRange(interPages, 0, 4),true);
	}
	
	@Override
	public void blockDynamicLocking(int page) throws SmartCardException, IOException {
		
		// Pages 3..15 are locked statically through page 2, so they have no dynamic block bit.
		// Pages outside the handled ranges, such as 40, are read and written back unchanged.
		if (page <=15 && page >= 3) {
			
			throw new SmartCardException(decodeString((byte) sc[0x3e], (short) 46,
					(byte) 0x60), 2);
		}

		byte[] interPages = read(dynamicLockPage);
		
		
		if(page>15&&page<=27) {  
			interPages[0]|=1;
		}else if(page>27&&page<=39) {
			interPages[0]|=(1<<4);
		}else if(page==41) {
			interPages[1]|=1;
		}
		writePageVerified(dynamicLockPage, Arrays.copyOfRange(interPages, 0, 4),true);
		
	}
		 
	@Override
	public boolean isPageLocked(int page) throws SmartCardException, IOException {
		// Pages 0..2, 40 and above 41 fall through to isBlockOfPageLocked and raise a
		// SmartCardException there.
		if (page <=15 && page >= 3) {
			return super.isPageLocked(page);
		}
		else return isBlockOfPageLocked(page);
	}
	
	@Override
	public boolean isBlockOfPageLocked(int page) throws SmartCardException, IOException{
		if(page==dynamicLockPage||page<16||page>41){
			throw new SmartCardException( decodeString((byte) -sc[0x0a], (short) (tableOffsetBase|0x124), (byte) 0x61), 2);
		}
		byte[] interPages = read(dynamicLockPage);
		
		
		if (page<=27){
			// Same bit mapping as lockBlockOfPage. For pages 36..39, 32<<2 = 128 casts to byte
			// -128; both operands sign-extend alike, so the equality check still holds.
			byte dynamicLockBit= (byte) (2<<((page-16)/pagesPerLockByte)); 
			return (interPages[0]&dynamicLockBit)==dynamicLockBit;
			
			
		}else if (page<=39 &&page>27){
			byte dynamicLockBit= (byte) (32<<((page-28)/pagesPerLockByte)); 
			return (interPages[0]&dynamicLockBit)==dynamicLockBit;
			
		}else if (page==41){
			
			byte dynamicLockBit= (byte) 16; 
			return (interPages[1] & dynamicLockBit)==dynamicLockBit;
		}else return false;
	}
	
	
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {
		
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString(0x29, (short) 0x2b, (byte) sc[0x00]),
				decodeString(0x2a, (short) sc[0x3e],(byte) sc[0x83]));
	
		if(cachedPage2==null) cachedPage2= read(0x02);
		byte[] aPage=Arrays.copyOfRange(cachedPage2, 0,cachedPage2.length);
		
		// These are the static lock bits in bytes 2 and 3 of page 2; the write below uses the raw
		// Type 2 WRITE command 0xA2 with no read-back check.
		aPage[2] |= 0xF8;
		aPage[3] |= 0xFF;

		sendApdu(CustomModules.getUtility().append(new byte[][ ] {
				{ (byte) 0xa2, (byte) 0x02 },
				Arrays.copyOfRange(aPage, 0, 4) }));

		if(cachedPage40==null) cachedPage40= read(0x28);
		byte[] conPage=Arrays.copyOfRange(cachedPage40, 0,cachedPage40.length);

		// 0xEE is every block lock bit for pages 16..39 (0x02, 0x04, 0x08, 0x20, 0x40, 0x80), and
		// 0x10 in byte 1 is the lock bit for page 41.
		conPage[0] |= 0xEE;
		conPage[1] |= 0x10;

		sendApdu(CustomModules.getUtility().append(new byte[][ ] {
				{ (byte) 0xa2, (byte) 0x28 },
				Arrays.copyOfRange(conPage, 0, 4) }));
		
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString(0x29, (short) 0x2b, (byte) sc[0x00]),
						decodeString(sc[0x00],(short) sc[0x00],(byte) -sc[264])+ "true");

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString(0x29, (short) 0x2b, (byte) sc[0x00]),
				decodeString(sc[0x0b],(short) 0x123,(byte) -sc[264]));
	}


	@Override
	public void formatT2T() throws SmartCardException, IOException {
		super.formatT2T();
		
	}
	
	@Override
	public void disableLockingAndConfiguration() throws SmartCardException,
			IOException {
		// Blocks static locking first, then dynamic locking.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();
	}
	
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException,
			IOException {
			
			byte[] lockPage = read(dynamicLockPage);
			byte[] interPages = Arrays.copyOfRange(lockPage, 0, lockPage.length);
			// 0x11 sets the two block bits that blockDynamicLocking uses for pages 16..27 and
			// 28..39, and byte 1 bit 0 covers page 41, all in one write.
			interPages[0]|=0x11;
			interPages[1]|=1;
			
			writePageVerified(dynamicLockPage, Arrays.copyOfRange(interPages, 0, 4),true);
		
	}
	
	/**
	 * Builds length+4 bytes starting from 0x77 - startValue. Each next byte subtracts sc[tablePos]
	 * + 2 from the running value, reading the table from position offset + 5. The string is
	 * interned before it is returned.
	 */
	private static String decodeString(int startValue, short offset, byte length) {
		byte[] encodedString = new byte[length + 4];
		int index, current;

		index = -1;
		short tablePos;
		current = 0x77 - startValue;
		tablePos = (short) (0x5 + offset);
		do {
			encodedString[++index] = (byte) current;
			if (index == length + 3)
				return new String(encodedString, 0).intern();
			current += -sc[tablePos++] - 0x2;
		} while (true);
	}

}

/*
 * Models an NTAG210-style tag of 41 four-byte pages (user pages 4 to 35) and locks pages through
 * the static lock bytes of page 2 and the dynamic lock bytes of page 36. Lock methods read page 36
 * once into the dataCache field, set bits on a copy, write the first four bytes back with
 * verification, and only then store the copy as the cache. If the write throws, the cache keeps
 * its old contents. Pages 16 to 35 map to bits in bytes 0 and 1 at two pages per bit, and byte 2
 * holds one bit per four pages. Pages outside 16 to 35 raise SmartCardException with code 2.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

class NTag210Lockable extends NTag210 implements LockableTag {

	/**
	 * Copy of page 2, read on the first makeCardReadOnly call and reused afterwards; it is not
	 * refreshed after that method writes page 2.
	 */
	private byte[] configPage2 = null;
	private int pageStep = 2;
	/**
	 * Pages covered by one dynamic lock bit in bytes 0 and 1; used as the divisor when mapping a
	 * page to its bit.
	 */
	int bitsPerLock = 0;
	/**
	 * Multiplied by bitsPerLock to give the four pages covered by one bit of dynamic lock byte 2.
	 */
	int blockStep = 0;
	/**
	 * Page that holds the dynamic lock bytes; lock methods write only its first four bytes.
	 */
	int dynamicLockPage2 = 0;
	
	NTag210Lockable(CustomModules modules) {
		super(modules);
		size = 164;
		noOfbytesAvailable = 128;
		pageCount = 41;
		userPageCount = 32;
		firstUserPage = 4;
		lastUserPage = 35;
		maxPage = 40;
		tagType = INTag.NTagType.NTAG210;
		
		// LockableTag operations specific
		bitsPerLock = 2;
		blockStep = 2;
		dynamicLockPage2 = 36;
		passwordPage = 39;
		packPage = 40;
		configPage = 37;
		
		
		name = decodeString(58, 144, (byte) 41);
		version = NTagFactory.ntag212Signature;		
	}

	@Override
	public CardDetails getCardDetails() {
		// Memory sizes and version come from the fields set in the constructor; vendorID is always
		// 4.
		CardDetails cardDetails = new CardDetails();
		cardDetails.userMemory = this.noOfbytesAvailable;
		cardDetails.totalMemory = this.size;
		cardDetails.version = this.version;
		cardDetails.cardName = this.getTagName();
		cardDetails.deliveryType = this.getTagDeliveryType();
		cardDetails.vendorID = 4;
		 
		ProtocolDetails pDetails = getReader().getProtocolDetails();
		// When the reader has no protocol details, uid, atqa, sak and the transceive length keep
		// the defaults of CardDetails.
		if(pDetails != null){
			cardDetails.uid = pDetails.uid;
			cardDetails.atqa = pDetails.atqa;
			cardDetails.sak = pDetails.sak;		
			cardDetails.maxTranscieveLength = pDetails.maxTransceiveLength;
		}
		return cardDetails;
	}
	
	public void lockBlockOfPage(int pageNo) throws SmartCardException, IOException {
	
		// Accepts only pages 16 to lastUserPage (35); page 36 already fails the upper bound, so
		// its own test changes nothing here.
		if(pageNo !=  dynamicLockPage2 && !(pageNo < 16 || pageNo > lastUserPage)){
			int LOCK_BYTE_NO = 2;
			if(dataCache == null) {
        		dataCache = read(dynamicLockPage2);
        	}	
			// Bits are set on a copy so that the cache changes only after the write succeeds.
			byte[] oldDynamicLockBytes = Arrays.copyOfRange(dataCache, 0, dataCache.length);
			// Example: page 20 gives block (20-16)/2 = 2, so byte 0 bit 2; page 35 gives block 9,
			// so byte 1 bit 1.
			int smallBlockNo = (pageNo-16)/ bitsPerLock;
			int byteNo = smallBlockNo /8;
			int bitNo = smallBlockNo %8;
			oldDynamicLockBytes[byteNo] = (byte) (oldDynamicLockBytes[byteNo] | (1 << bitNo));
			// Only four bytes, one page, go to the tag; bits already set in the cache are written
			// again, and OR never clears any.
			writePageVerified(dynamicLockPage2, Arrays.copyOfRange(oldDynamicLockBytes, 0, LOCK_BYTE_NO+2),true);
			dataCache = oldDynamicLockBytes;
		} else {
			throw new SmartCardException(decodeString((byte) encodedTable[19], 45, (byte) -encodedTable[17]) + lastUserPage
					+ decodeString(63, 103, (byte) decodeKey)
					+ decodeString((byte) (decodeKey & 0x1e1), 114, (byte) decodeKey) + dynamicLockPage2, 2);
		}

	}
	
	
	@Override
	public boolean isPageLocked(int pageNo) throws SmartCardException, IOException {
		// Pages 3 to 15 are answered by the superclass; every other page goes through the dynamic
		// lock bits, which throw for pages outside 16 to 35.
		if(pageNo > 15 || pageNo < 3)
			return isBlockOfPageLocked(pageNo);
		else
			return super.isPageLocked(pageNo);		
	}
	

	public boolean isBlockOfPageLocked(int pageNo) throws SmartCardException, IOException{
		if(pageNo !=  dynamicLockPage2 && !(pageNo < 16 || pageNo > lastUserPage)){
			if(dataCache == null){
        		dataCache = read(dynamicLockPage2);
        	}
			byte[] oldDynamicLockBytes = Arrays.copyOfRange(dataCache, 0, dataCache.length);
			int smallBlockNo = (pageNo-16)/ bitsPerLock;
			int byteNo = smallBlockNo /8;
			int bitNo = smallBlockNo %8;
			// True only when the page's bit is set; page 17 maps to block 0, so byte 0 bit 0
			// decides.
			boolean xorResult =  (oldDynamicLockBytes[byteNo] &  (byte) (1 << bitNo)) == (byte) (1 << bitNo);
			if( xorResult != true ){  
				return false;
			} else{
				return true;
			}

		} else {
			byte rangeKey = (byte) encodedTable[27];
			throw new SmartCardException(decodeString(rangeKey, (short) (rangeKey | 0xa0), (byte) -encodedTable[9]) + lastUserPage
					+ decodeString(63, 103, (byte) decodeKey)
					+ decodeString((byte) (decodeKey & 0x1e1), 114, (byte) decodeKey) + dynamicLockPage2, 2);
		}
	}

	public void blockDynamicLocking(int pageNo) throws SmartCardException, IOException{
		if(pageNo !=  dynamicLockPage2 && !(pageNo < 16 || pageNo > lastUserPage)){
			int LOCK_BYTE_NO = 2;
			if (dataCache == null) {
				dataCache = read(dynamicLockPage2);
			}
			byte[] oldDynamicLockBytes = Arrays.copyOfRange(dataCache, 0, dataCache.length);
			// Each bit of byte 2 covers four pages: pages 16 to 19 give bit 0 and page 35 gives
			// (35-16)/4 = 4, so bits 0 to 4 cover the whole range.
			int smallBlockNo = (pageNo-16)/(blockStep * bitsPerLock );
			oldDynamicLockBytes[2] = (byte) (oldDynamicLockBytes[2] | (1 << smallBlockNo));
			writePageVerified(dynamicLockPage2, Arrays.copyOfRange(oldDynamicLockBytes, 0, LOCK_BYTE_NO+2), true);
			dataCache = oldDynamicLockBytes;
		} else {
			throw new SmartCardException(decodeString((byte) encodedTable[19], 45, (byte) -encodedTable[17]) + lastUserPage
					+ decodeString(63, 103, (byte) decodeKey)
					+ decodeString((byte) (decodeKey & 0x1e1), 114, (byte) decodeKey) + dynamicLockPage2, 2);
		}
	}
	
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -encodedTable[110], 42, (byte) 41),
				decodeString((byte) -encodedTable[9], (short) encodedTable[104], (byte) 42));
		if(configPage2 == null) {
    		configPage2 = read(2);
    	}
    	
		// lockBytes is used only for its length, to size the copy of page 2.
		byte[] configCache = Arrays.copyOfRange(configPage2, 0, lockBytes.length);
		// Sets the upper four bits of byte 2 and every bit of byte 3 of page 2, keeping any bits
		// already set.
		configCache[2] = (byte) (configCache[2] | 0xf0);
		configCache[3] = (byte) (configCache[3] | 0xff);
		writePageVerified(2,Arrays.copyOfRange(configCache, 0, 4),true);
		if (dataCache == null) {
			dataCache = read(dynamicLockPage2);
		}
		byte[] oldDynamicLockBytes = Arrays.copyOfRange(dataCache, 0, dataCache.length);
		// All of byte 0 plus bits 0 and 1 of byte 1 are blocks 0 to 9, which at two pages per bit
		// cover pages 16 to 35.
		oldDynamicLockBytes[0] = (byte) (oldDynamicLockBytes[0] | 0xff);
		oldDynamicLockBytes[1] = (byte) (oldDynamicLockBytes[1] | 0x03);
		writePageVerified(dynamicLockPage2, Arrays.copyOfRange(oldDynamicLockBytes, 0, 4), true);
		dataCache = oldDynamicLockBytes;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -encodedTable[110], 42, (byte) 41),
				decodeString((byte) -encodedTable[17], (short) encodedTable[67], (byte) encodedTable[27]) + true);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -encodedTable[110], 42, (byte) 41),
				decodeString((byte) -encodedTable[17], 123, (byte) encodedTable[10]));
		 
	}
	

	@Override
	public void disableLockingAndConfiguration() throws SmartCardException, IOException {			
		// Runs in this order; if one step throws, the later steps are not attempted.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();
		lockTheConfiguration();					
	}
	

	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException{
		byte[] oldDynamicLockBytes;
		// Reads page 36 directly rather than through dataCache, and does not store the result
		// there.
		oldDynamicLockBytes = read(dynamicLockPage2);		
		oldDynamicLockBytes = Arrays.copyOfRange(oldDynamicLockBytes, 0, oldDynamicLockBytes.length);
		// 0x1f sets bits 0 to 4 of byte 2, the same bits blockDynamicLocking sets one page range
		// at a time.
		oldDynamicLockBytes[2] = (byte) (oldDynamicLockBytes[2] | 0x1f);
		writePageVerified(dynamicLockPage2, Arrays.copyOfRange(oldDynamicLockBytes, 0, 4), true);

	}
	
	private static int decodeKey = 87;

	// Rebuilds a string from the encoded table; each byte is derived from the previous one.
	private static String decodeString(int lengthKey, int offset, byte seed) {
		// The result has 75 - lengthKey bytes, so lengthKey must stay below 75; the call with 58
		// yields 17 bytes.
		byte decoded[] = new byte[75 - lengthKey];
		int index, position = (offset + 4);
	
		// The first byte is 119 minus the seed; each later byte is the previous one minus the next
		// table entry minus 2, starting at entry offset + 5.
		for (index = -1, seed = (byte) (119 - seed);;) {
			decoded[++index] = seed;
			if (index + 1 == decoded.length) {
				break;
			}
			seed = (byte) (seed - encodedTable[position + 1] - 2);
			position++;
		}
		// This String constructor puts each byte in the low eight bits of a char with a zero high
		// byte, and intern returns the shared instance for equal text.
		return new String(decoded, 0).intern();
	}
	
	/**
	 * With offset 144 and 17 output bytes, decodeString reads entries 149 to 164, so offset plus
	 * output length plus 4 must stay inside this array.
	 */
	private static final byte[] encodedTable = { 82, 66, -2, 34, 3, 7,
			-13, 13, 67, -52, 11, -16, -4, 7, -10, 24, 24, -53, -4, 16, -2,
			-4, -16, -2, 49, -22, -12, 0, -7, 5, 69, -37, -32, -19, 12, 66, -52,
			-21, 2, -5, 66, -49, -33, 0, -15, 87, -28, -8, 17, -8, -44, -5, 10,
			-10, 73, -81, 7, 68, -50, -19, -8, 0, 67, -75, -12, 81, -81, -1, 0,
			-15, 87, -82, -1, -6, -2, 8, 5, -12, 5, 67, -72, -11, -5, 80, -82,
			13, -8, 0, 67, -67, -5, -2, -16, 11, -16, -2, 81, -72, -14, 1, 0,
			75, -19, -7, 20, -86, 3, 77, -14, 10, -71, -21, 19, -11, -11, 15,
			-7, -7, 5, -50, -19, -8, 0, 67, -48, -35, 77, -2, -5, 10, -10, 25,
			-19, -8, 0, 67, -52, 11, -16, -4, 7, -10, -1, -4, 16, -2, -4, -16,
			-2, -8, 32, -28, 25, -3, -1, -2, -24, 21, -22, -19, -8, 19, 21, -23,
			-27, -39, 1, 0, -10, 0, -7, 5, 69, -36, -44, -5, 10, -10, 73, -81,
			7, 68, -50, -19, -8, 0, 67, -53, -35, 17, -21, -3, 0, 81, -75, -12,
			81, -81, -1, 0, -15, 87, -82, -1, -6, -2, 8, 5, -12, 5, 67, -72, -11,
			-5, 80, -82, 13, -8, 0, 67, -67, -5, -2, -16, 11, -16, -2, 81, -72,
			-14, 1, 0, 75, -19, -7, 20, -86, 3, 77 };

}

/*
 * Models a plain Ultralight tag on top of ULBase. The constructor fixes the page layout and tag
 * type. makeCardReadOnly sets bits in the cached lock bytes of page 2 and writes them back, and
 * the other methods delegate to ULBase or throw. Log tags, messages and the delivery type string
 * are built at run time by decodeString from the static byte table, so each call allocates a new
 * array before interning the result.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/********************
 * This class extends the ULBase class.
 *********************/
public class Ultralight extends ULBase  implements IUltralight{

	/********************
	 * @category Used to Initialize the CustomModules class
	 * @param modules object of the CustomModules class
	 *********************/
	Ultralight(CustomModules modules){

		// A null modules object is refused here because makeCardReadOnly later reaches the logger
		// through it.
		if (modules == null) {
			throw new NullPointerException(decodeString(112,(byte)encodedBytes[35],(short)(byte)encodedBytes[35]));


		} else {
			this.modules = modules;
		}
		// Pages 0 to 15 with NDEF data from page 4: the 12 pages from 4 through 15, at 4 bytes
		// each, give the 48 bytes set as userMemory.
		this.dataStartPage = 0;

		this.totalPages = 15;
		this.minPage = 0;
		this.maxPage = 15;
		this.ndefStartPage = 4;
		this.lastPage = 15;
		this.userMemory = 48;

		//This class is for general Ultralight cards
		this.tagType = TagType.ULTRALIGHT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String  getTagDeliveryType(){
		String deliveryType = null;
		// Only the ULTRALIGHT tag type yields a string; any other tagType value leaves the result
		// null.
		if (this.tagType == TagType.ULTRALIGHT){
			deliveryType = decodeString((short)(decodeSeed & 0x3c5),(byte)(encodedBytes[39]+1),(short)(encodedBytes[33]+1));
		}
		return deliveryType;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SmartCardException
	 */
	@Override
	public void makeCardReadOnly() throws IOException,  SmartCardException{

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(126,(short)30,(short)215), 
				decodeString(113,(byte)(encodedBytes[39]+1) ,(short)(encodedBytes[54]+1)));

		// Page 2 is read once and kept in cachedLockBytes, so later calls reuse the cached copy
		// instead of reading the card again.
		if (cachedLockBytes == null){
			this.cachedLockBytes = read(2);
		}
		// Works on a copy so the cache is not altered if the verified write below fails.
		byte[] newLockBytes =  Arrays.copyOfRange(cachedLockBytes, 0, cachedLockBytes.length);
		// OR only sets bits and never clears them: 0xf8 sets the top five bits of byte 2, so 0x05
		// becomes 0xfd, and 0xff sets all of byte 3.
		newLockBytes[2] = (byte)(newLockBytes[2] | 0xf8);
		newLockBytes[3] = (byte)(newLockBytes[3] | 0xff);
		// Only the first four bytes, one page, are written back, even if read returned more.
		byte[] bytes = Arrays.copyOfRange(newLockBytes, 0, 4);
		writePageVerified(2, bytes);
		// The cache is replaced only after writePageVerified returns, so it matches what was
		// written.
		this.cachedLockBytes = newLockBytes;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(126,(short)30,(short)215), 
				decodeString(106,(byte)encodedBytes[161] ,(short)(encodedBytes[44]-1)));	

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disableLockingAndConfiguration()throws IOException,  SmartCardException{
		// Delegates entirely to the ULBase routine; no state in this class changes here.
		lockTheBlockingOfAllStaticPagesAndCCPage();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTagUltralight(){
		// Always throws, so callers cannot use this override to detect the tag type.
		throw new UnsupportedOperationException(decodeString((short)encodedBytes[35],(byte)((byte)encodedBytes[35]|0x1f),(short)encodedBytes[22]));	
	}						


	

	private static final byte[] encodedBytes = new byte[]{(byte) 2, (byte) 179, (byte) 186, (byte) 10, (byte) 4, (byte) 253, (byte) 2, (byte) 2, (byte) 1, (byte) 5, (byte) 4, (byte) 219, (byte) 36, (byte) 247, (byte) 19, (byte) 249, (byte) 251, (byte) 16, (byte) 175, (byte) 75, (byte) 12, (byte) 175, (byte) 80, (byte) 9, (byte) 249, (byte) 2, (byte) 183, (byte) 251, (byte) 236, (byte) 27, (byte) 252, (byte) 20, (byte) 222, (byte) 22, (byte) 12, (byte) 0, (byte) 7, (byte) 251, (byte) 187, (byte) 37, (byte) 32, (byte) 19, (byte) 244, (byte) 190, (byte) 52, (byte) 21, (byte) 254, (byte) 5, (byte) 190, (byte) 49, (byte) 33, (byte) 0, (byte) 15, (byte) 169, (byte) 28, (byte) 246, (byte) 12, (byte) 252, (byte) 224, (byte) 32, (byte) 19, (byte) 244, (byte) 240, (byte) 21, (byte) 254, (byte) 5, (byte) 237, (byte) 33, (byte) 0, (byte) 15, (byte) 169, (byte) 52, (byte) 245, (byte) 16, (byte) 4, (byte) 249, (byte) 10, (byte) 1, (byte) 4, (byte) 240, (byte) 2, (byte) 4, (byte) 16, (byte) 2, (byte) 22, (byte) 255, (byte) 189, (byte) 81, (byte) 3, (byte) 247, (byte) 15, (byte) 241, (byte) 21, (byte) 247, (byte) 8, (byte) 1, (byte) 180, (byte) 75, (byte) 12, (byte) 175, (byte) 80, (byte) 3, (byte) 7, (byte) 174, (byte) 85, (byte) 4, (byte) 253, (byte) 2, (byte) 1, (byte) 5, (byte) 4, (byte) 243, (byte) 1, (byte) 190, (byte) 75, (byte) 7, (byte) 180, (byte) 86, (byte) 246, (byte) 255, (byte) 189, (byte) 78, (byte) 255, (byte) 251, (byte) 18, (byte) 241, (byte) 19, (byte) 9, (byte) 183, (byte) 244, (byte) 35, (byte) 49, (byte) 2, (byte) 254, (byte) 255, (byte) 252, (byte) 0, (byte) 21, (byte) 247, (byte) 8, (byte) 1, (byte) 180, (byte) 70, (byte) 3, (byte) 19, (byte) 241, (byte) 9, (byte) 5, (byte) 3, (byte) 247, (byte) 15, (byte) 3, (byte) 175, (byte) 85, (byte) 247, (byte) 9, (byte) 8, (byte) 249, (byte) 250, (byte) 190, (byte) 75, (byte) 6, (byte) 5, (byte) 254, (byte) 251, (byte) 10, (byte) 250, (byte) 11, (byte) 8, (byte) 174, (byte) 86, (byte) 246, (byte) 255, (byte) 189, (byte) 71, (byte) 14, (byte) 6, (byte) 246, (byte) 15, (byte) 237, (byte) 13, (byte) 251, (byte) 11, (byte) 8, (byte) 174, (byte) 85, (byte) 255, (byte) 247, (byte) 0, (byte) 8, (byte) 255, (byte) 5, (byte) 252, (byte) 191, (byte) 86, (byte) 253, (byte) 179, (byte) 86, (byte) 246, (byte) 255, (byte) 6, (byte) 11, (byte) 176, (byte) 84, (byte) 245, (byte) 254, (byte) 5, (byte) 3, (byte) 15, (byte) 176, (byte) 85, (byte) 254, (byte) 255, (byte) 11, (byte) 1, (byte) 247, (byte) 8, (byte) 1, (byte) 194, (byte) 25, (byte) 10, (byte) 0, (byte) 241, (byte) 13, (byte) 255, (byte) 0, (byte) 3, (byte) 14};
	/**
	 * getTagDeliveryType masks this with 0x3c5; 163 & 0x3c5 gives 129, so that call asks
	 * decodeString for 136 - 129 = 7 bytes.
	 */
	private static int decodeSeed = 163;

	// Decodes an interned string from the encoded byte table.
	private static String decodeString(int arrInx,short decInx,short arrLen){
		// The result length is 136 - arrInx, so arrInx must be below 136 or the first store fails;
		// for example, arrInx 126 yields 10 bytes.
		byte encBytes[] = new byte[136-arrInx];
		int len = encBytes.length;
		int i=0,arr=115-decInx;
		byte enc[] = encodedBytes;
		// The first byte is 115 - decInx. Each later byte adds the next table entry minus 2,
		// reading from index arrLen + 4 onward, so a result of length n consumes n - 1 entries.
		int index_enc = arrLen;
		index_enc += 4;
		while ( true ) {
			encBytes[i++] = (byte)arr;
			if ( i == len )
				break;
			// Each byte depends on the previous one, so entries must be read in order; the int is
			// wrapped to a byte only when stored.
			arr = arr + enc[index_enc++] - 2;
		}
		// The hibyte constructor with 0 maps each byte to the char of its unsigned value; intern
		// returns the canonical shared instance.
		return new String(encBytes, 0).intern();
	}
}

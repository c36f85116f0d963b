/*
 * Implements the page-level commands shared by Ultralight-family tags on top of the transceive
 * channel from modules. READ (0x30) and WRITE (0xA2) frames are built here and sent through
 * apduExchange, with page numbers checked against totalPages, minPage and maxPage; the constructor
 * leaves these bounds at zero, so they must be set before use. Lock handling reads page 2 and
 * keeps its bytes in cachedLockBytes, which isPageLocked, lockPage and blockStaticLocking share.
 * NDEF support formats the tag as a Type 2 tag, with the capability container on page 3 and an
 * NDEF TLV from ndefStartPage, and writes or parses that TLV. writeNDEF sets terminatorEnabled
 * before writeNdefData reads it, so the two must run in that order. Almost every method logs at
 * DEBUG level and builds its log and error texts through decodeString.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * Base class with the commands common to the Ultralight card types.
 */
public abstract class ULBase implements IUltralightBase{
    //Lock bytes are cached here once read from the card.
    byte[] cachedLockBytes = null;
    /**
     * Working alias of cachedLockBytes, reassigned from it on every isPageLocked call before the
     * lock bits are tested.
     */
    private byte[] lockBytes = null;

	private int pageOffset = 0;
	/**
	 * Usable data bytes returned by getUserMemory and reported by getCardDetails as freeMemory;
	 * writeNDEF subtracts 2 from it for the TLV type and length bytes when checking capacity.
	 */
	int userMemory = 0;
    /**
     * Set by writeNDEF and read by writeNdefData: when true an 0xFE terminator byte follows the
     * NDEF TLV; writeNDEF sets it false only when the message exactly fills userMemory - 2 bytes.
     */
    private boolean terminatorEnabled = true;
    /**
     * Card variant that drives getTagName and the capacity and originality branches in writeNDEF;
     * it stays UNKNOWN unless something else assigns it.
     */
    TagType tagType = TagType.UNKNOWN;
    int dataStartPage = 0;
    /**
     * Page count used as the readable bound in isPageReadable and as the number of pages dumped by
     * readAll.
     */
    int totalPages = 0;
    /**
     * minPage and maxPage bound the pages accepted by write, isPageLocked and lockPage (through
     * isPageWritable) and by writePageVerified (through checkPageRange).
     */
    int minPage = 0;
    int maxPage = 0;
    /**
     * First page of the NDEF TLV area: clear starts here, formatT2T places the empty TLV here, and
     * readNDEF parses from here.
     */
    int ndefStartPage = 0;
    /**
     * Last page included by clear, by the CC size computed in formatT2T and by the bound check in
     * readNDEF.
     */
    int lastPage = 0;
    
    /**
     * Supplies the logger, the internal logger and the transceive channel; the constructor does
     * not set it, so it must be assigned before any method here runs, since nearly all of them
     * dereference it.
     */
    CustomModules modules;
    
	/**
	 * getTagName maps each constant to a display name; UNKNOWN uses the same lookup as ULTRALIGHT.
	 */
	public enum TagType
	{
		ULTRALIGHT,
		ULTRALIGHT_C,
		ULTRALIGHT_EV1,
		UNKNOWN
		
	}

	/**
	 * Package-private and empty, so only classes in this package can extend this class, and every
	 * page bound starts at zero.
	 */
	ULBase()
	{
		
	}
	/**
	 * Delegates to the reader behind the transceive channel held by modules.
	 */
	@Override
	public IReader getReader() {
		return modules.getTransceive().getReader();
	}

	/**
	 * Logs the current value before returning it; final, so subclasses cannot change how the type
	 * is reported.
	 */
	@Override
	public final TagType getType() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(1065, (byte) encodedStrings[14], (byte) encodedStrings[463]) + tagType);
		return tagType;
	}

	/**
	 * Null, UNKNOWN and any unlisted value all take the same name lookup as ULTRALIGHT.
	 */
	@Override
	public String getTagName() {
		String tag_name = "";
		// Guards the switch, which would throw NullPointerException on a null enum value.
		if(tagType == null) {
			return decodeString(431, (byte) encodedStrings[281], (byte) encodedStrings[16]);
		}
		switch (tagType) {
		case ULTRALIGHT:
			tag_name = decodeString(431, (byte) encodedStrings[281], (byte) encodedStrings[16]);
			break;
		case ULTRALIGHT_C:
			tag_name = decodeString((short) (seed | 0x397), (byte) encodedStrings[281], (byte) encodedStrings[37]);
			break;
		case ULTRALIGHT_EV1:
			tag_name = decodeString(397, (byte) encodedStrings[281], (byte) encodedStrings[59]);
			break;
		case UNKNOWN:
			tag_name = decodeString(431, (byte) encodedStrings[281], (byte) encodedStrings[16]);
			break;

		default:
			tag_name = decodeString(431, (byte) encodedStrings[281], (byte) encodedStrings[16]);
			break;
		}
		return tag_name;
	}

	/**
	 * Reads page 0 and compares its first byte, the manufacturer code, with 0x04, the same value
	 * getCardDetails reports as vendorID.
	 */
	@Override
	public boolean isNXP() throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(301, (byte) encodedStrings[19], (byte) encodedStrings[12]));
		if(read(0)[0] == 4) {
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the 7-byte UID from the READ reply for page 0, taking bytes 0 to 2 and bytes 4 to 7
	 * and skipping byte 3. For example, a reply starting 04 A1 B2 C3 D4 E5 F6 07 yields 04 A1 B2
	 * D4 E5 F6 07.
	 */
	@Override
	public byte[] getUID() throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x4ad), (byte) encodedStrings[14], (byte) encodedStrings[38]));
		byte[] page0;
		// The reply must hold more than 8 bytes (a four-page READ returns 16); a shorter or null
		// reply is logged and handed back as it came.
		if(((page0 = read(0)) != null) && (page0.length > 8)){
			return CustomModules.getUtility().append(Arrays.copyOfRange(page0, 0, 3), Arrays.copyOfRange(page0, 4, 8));
		} else {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
					decodeString(903, (byte) encodedStrings[14], (byte) encodedStrings[69]) + CustomModules.getUtility().dumpBytes(page0));
			return page0;
		}
	}
	
	/**
	 * Sends the two-byte READ frame through apduExchange and returns the raw reply; the rest of
	 * this class treats that reply as 16 bytes, the four pages starting at page.
	 */
	@Override
	public byte[] read(int page) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(654, (byte) encodedStrings[4], (byte) encodedStrings[648]) + page);
		// Out-of-range pages fail with IllegalArgumentException before any traffic reaches the
		// card.
		if (!isPageReadable(page)) {
			throw new IllegalArgumentException(
					decodeString((short) (seed | 0x38c), (byte) encodedStrings[19], (byte) encodedStrings[226]));
		}
		// 0x30 is the READ command
		return modules.getTransceive().apduExchange( CustomModules.getUtility().append((byte) 
				0x30, (byte) (page )));
	}
	
	/**
	 * Writes exactly one 4-byte page with no read-back; writePageVerified is the variant that
	 * checks the result.
	 */
	@Override
		public void write(int page, byte[] data) throws IOException {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
					decodeString(422, (byte) -encodedStrings[427], (byte) encodedStrings[463]) + page + decodeString(513, (byte) encodedStrings[5], (byte) encodedStrings[0]) + CustomModules.getUtility().dumpBytes(data));
			if (data == null) {
				throw new NullPointerException();
			}
			if (!isPageWritable(page)) {
				throw new IllegalArgumentException(
						decodeString(922, (byte) encodedStrings[19], (byte) encodedStrings[109]));
			}
			// A page is four bytes, so any other length is refused rather than truncated or
			// padded.
			if (data.length != 4) {
				throw new IllegalArgumentException(
						decodeString(130, (byte) encodedStrings[320], (byte) encodedStrings[109]));
			}
			// 0xA2 is the WRITE command
			modules.getTransceive().apduExchange( CustomModules.getUtility().append((byte) 0xA2, (byte) page, data));
		}

	/**
	 * Answers from the static lock bits in bytes 2 and 3 of page 2, fetching them once and reusing
	 * cachedLockBytes afterwards. Pages below 2 and pages outside the writable range are refused.
	 */
	@Override
	public boolean isPageLocked(int page) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(954, (byte) encodedStrings[19], (byte) encodedStrings[627]) + page);
		if (!isPageWritable(page) || page < 0x02) {
			throw new IllegalArgumentException(
					decodeString((short) (seed | 0x38c), (byte) encodedStrings[19], (byte) encodedStrings[226]));
		}

		if (cachedLockBytes == null) {
			// Lock bytes haven't been fetched yet.
			byte[] commandBytes =  CustomModules.getUtility().append((byte) 0x30, (byte) 2);
			// Keeps only the first four bytes of the reply, which are page 2 itself.
			cachedLockBytes = Arrays.copyOfRange(modules.getTransceive().apduExchange(
					commandBytes), 0, 4);
		}

		lockBytes = cachedLockBytes;
		// Bit n of byte 2 covers page n for pages below 8, and bit (page - 8) of byte 3 covers
		// pages 8 and up. For example, page 5 tests byte 2 against 0x20 and page 10 tests byte 3
		// against 0x04.
		if (page < 0x08) {
			if ((lockBytes[2] & (byte) (0x01 << page)) != 0x00) {
				return true;
			}
		} else if ((lockBytes[3] & (byte) (0x01 << (page - 0x08))) != 0x00) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the page's static lock bit with a verified write of page 2, using the same bit map as
	 * isPageLocked.
	 */
	@Override
	public void lockPage(int page) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x404), (byte) -encodedStrings[396], (byte) encodedStrings[276]) + page);
		if (!isPageWritable(page) || page < 0x02) {
			throw new IllegalArgumentException(
					decodeString((short) (seed | 0x38c), (byte) encodedStrings[19], (byte) encodedStrings[226]));
		}
		byte[] commandBytes =  CustomModules.getUtility().append((byte) 0x30,
				(byte) 2);
		// Reads page 2 fresh instead of using the cache, so bits set since the last read are kept
		// when the page is written back.
		byte[] data = Arrays.copyOfRange(modules.getTransceive().apduExchange(commandBytes), 0, 4);

		// For example, page 4 ORs 0x10 into byte 2 and page 9 ORs 0x02 into byte 3.
		if (page <= 0x07) {
			data[2] |= (0x01 << page);
		} else {
			data[3] |= (0x01 << (page - 0x08));
		}
		// SmartCardException from the verified write is rewrapped as IOException to fit this
		// method's signature.
		try {
			writePageVerified(2, data);
		} catch (SmartCardException e) {
			throw new IOException(e.getMessage(),e);
		}
		// The cache is replaced only after the write was read back and matched, so a failed lock
		// leaves it unchanged.
		cachedLockBytes = data;
	}

	/**
	 * Sets one block-locking bit in byte 2 of page 2 through a verified write, choosing the bit
	 * from the page group that pageNo falls in.
	 */
	@Override
	public void blockStaticLocking(int pageNo) throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x3be), (byte) encodedStrings[10], (byte) encodedStrings[294]) + pageNo);
		// Only pages 3 to 15 have a block-locking bit here; anything else fails with error code 2.
		if (pageNo > 15 || pageNo < 3) {
			throw new SmartCardException(
					decodeString((short) (seed | 0x521), (byte) encodedStrings[10], (byte) (seed | 0x31)), 2);
		}

		byte[] data;
		// Uses the cache when present; otherwise the full READ reply for page 2 becomes the cache,
		// so cachedLockBytes may then be longer than four bytes.
		if (cachedLockBytes == null) {
			cachedLockBytes = read(2);
		}
		// Works on a copy so the cache keeps its old value if the verified write below throws.
		data = Arrays.copyOfRange(cachedLockBytes, 0, cachedLockBytes.length);

		// Block-locking bits in byte 2: bit 0 for page 3, bit 1 for pages
		// 4 to 9, bit 2 for pages 10 to 15
		if (pageNo == 3) {
			data[2] |= (byte) (0x01);
		} else if (pageNo <= 9 && pageNo > 3) {
			data[2] |= (byte) (0x02);
		} else {
			data[2] |= (byte) (0x04);
		}
		// Only the four bytes of page 2 are written, whatever the length of the cached copy.
		writePageVerified(2, Arrays.copyOfRange(data, 0, 4));
		cachedLockBytes = data;
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x4a8), (byte) encodedStrings[10], (byte) encodedStrings[627]));
	}

	/**
	 * Dumps pages 0 to totalPages - 1 as one byte array, four bytes per page.
	 */
	@Override
	public byte[] readAll() throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(1204, (byte) encodedStrings[4], (byte) encodedStrings[28]));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x281), (byte) encodedStrings[4], (byte) encodedStrings[10]) + 0x00);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x58d), (byte) encodedStrings[4], (byte) encodedStrings[648]) + totalPages);
		return readPages(totalPages);

	}

	/**
	 * Zeroes each unlocked page from the NDEF start page through lastPage with one unverified
	 * WRITE per page; locked pages keep their content.
	 */
	@Override
	public void clear() throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(1462, (byte) encodedStrings[269], (byte) encodedStrings[59]));
		byte[] emptyData = { 0x0, 0x0, 0x0, 0x0 };

		// The loop has no condition of its own; the lastPage check inside is its only exit. Each
		// isPageLocked call may throw for pages below 2 or outside the writable range.
		for (int page = getStartPage(); ; page++) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
					decodeString((short) (seed | 0x339), (byte) encodedStrings[14], (byte) encodedStrings[507]) + lastPage);
			if (page > lastPage) {
				return;
			}
			if (!isPageLocked(page)) {
				write((byte) page, emptyData);
			}
		}
	}

	
	/**
	 * Lays out an empty Type 2 tag: clears the data area, writes the capability container to page
	 * 3, and puts an empty NDEF TLV at ndefStartPage.
	 */
	@Override
	public void formatT2T() throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(1192, (byte) (encodedStrings[253] - 1), (byte) encodedStrings[16]));
		// The CC size byte counts the data area in 8-byte units, so it equals pages times 4
		// divided by 8. For example, ndefStartPage 4 and lastPage 15 give 12 pages, 48 bytes and a
		// size byte of 6.
		int area_size = (lastPage + 1 - ndefStartPage) / 2;
		// Clearing first means the empty TLV written last is not wiped again.
		clear();
		// CC bytes: 0xE1 marks the NDEF capability container, 0x10 is mapping version 1.0, then
		// the size, then 0x00 for open read and write access.
		writeOTPBytes(new byte[] { (byte) 0xE1, 0x10, (byte) area_size, 0x00 });
		// NDEF TLV type 0x03 with length 0, followed by the 0xFE terminator TLV.
		write(ndefStartPage, new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 });

	}

	/**
	 * Writes four bytes to page 3, the one-time-programmable page that also holds the capability
	 * container.
	 */
	@Override
	public void writeOTPBytes(byte[] data) throws IOException {
		// only four bytes are allowed to write
		if (data.length != 4) {
			// A wrong length is only logged to the internal logger; execution then reaches write,
			// which rejects any length other than four with IllegalArgumentException.
			try {
				throw new UltralightException(
						decodeString((short) (seed | 0x80), (byte) encodedStrings[320], (byte) encodedStrings[26]),
						2);
			} catch (UltralightException e) {
				modules.getInternalLogger().log(ILogger.LogLevel.DEBUG,
						decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]), e.getMessage(), e);
			}
		}

		write(0x03, data);

	}

	

	/**
	 * Reports a Type 2 tag when page 3 starts with the 0xE1 CC magic byte, the value formatT2T
	 * writes there.
	 */
	@Override
	public boolean isT2T() throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x237), (byte) encodedStrings[19], (byte) encodedStrings[38]));
		byte[] data;
		// A null reply, or one of four bytes or fewer, counts as not formatted.
		if (((data = read(0x03)) != null) && (data.length > 4)){
			if (data[0] == (byte) 0xE1) {
				return true;
			}
		}
		return false;

	}

	
	/**
	 * Returns 0 here; getCardDetails passes this value on as totalMemory.
	 */
	@Override
	public int getTotalMemory() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x488), (byte) encodedStrings[14], (byte) encodedStrings[214]));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(1040, (byte) encodedStrings[63], (byte) encodedStrings[226]) + 0);
		return 0;
	}

	/**
	 * Returns userMemory as set on this object; nothing here reads the tag.
	 */
	@Override
	public int getUserMemory() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x298), (byte) encodedStrings[14], (byte) encodedStrings[648]));
		return userMemory;
	}

	
	// --------------------------- NDEF API's -------------------------//
	@Override
	public void writeNDEF(INdefMessage ndefMessage) throws SmartCardException {
		// Checks the message against capacity, decides whether a terminator fits, then formats and
		// writes. Capacity is userMemory - 2 because the TLV header takes a type byte and a
		// one-byte length. For example, with userMemory 48 a message of up to 46 bytes is
		// accepted, and one of exactly 46 bytes is written without the 0xFE terminator.
		int ndefLength = ndefMessage.toByteArray().length;

		// UNKNOWN has no case, so for it no capacity check runs and terminatorEnabled keeps its
		// previous value.
		switch (getType()) {
		case ULTRALIGHT_C:
			if (ndefLength > (getUserMemory() - 2)) {
				throw new SmartCardException(
						decodeString((short) (seed | 0x303), (byte) encodedStrings[281], (byte) encodedStrings[4])
								+ (getUserMemory() - 2)
								+ decodeString(1209, (byte) encodedStrings[990], (byte) encodedStrings[38]),
						2);
			} else if (ndefLength == (getUserMemory() - 2))
				terminatorEnabled = false;
			else
				terminatorEnabled = true;
			break;

		case ULTRALIGHT:
			if (ndefLength > (getUserMemory() - 2)) {
				throw new SmartCardException(
						decodeString((short) encodedStrings[49], (byte) encodedStrings[281], (byte) encodedStrings[63])
								+ (getUserMemory() - 2)
								+ decodeString(1209, (byte) encodedStrings[990], (byte) encodedStrings[38]),
						2);
			} else if (ndefLength == (getUserMemory() - 2))
				terminatorEnabled = false;
			else
				terminatorEnabled = true;
			break;

		case ULTRALIGHT_EV1:
			// EV1 tags must pass the originality check before the capacity check; a failure is
			// error code 1.
			if (!doOriginalityCheck())
				throw new SmartCardException(
						decodeString((short) encodedStrings[270], (byte) (encodedStrings[1450] - 1), (byte) encodedStrings[276]),
						1);
			else if (ndefLength > (getUserMemory() - 2)) {
				throw new SmartCardException(
						decodeString((short) (seed | 0x1a1), (byte) encodedStrings[281], (byte) encodedStrings[20])
								+ (getUserMemory() - 2)
								+ decodeString(1209, (byte) encodedStrings[990], (byte) encodedStrings[38]),
						2);
			} else if (ndefLength == (getUserMemory() - 2))
				terminatorEnabled = false;
			else
				terminatorEnabled = true;
			break;
		}
		// Formatting runs before every write, so the data area is cleared and a fresh CC is in
		// place before writeNdefData checks it.
		try {
			formatT2T();
			writeNdefData(ndefMessage);
		} catch (IOException e) {
			// IOException from formatting or writing becomes SmartCardException code 3 with the
			// original message kept.
			throw new SmartCardException(e.getMessage()
					+ decodeString((short) encodedStrings[0], (byte) encodedStrings[19], (byte) encodedStrings[5]),
					3);
		}
	}

	/**
	 * Parses the NDEF TLV at the start page: checks the type byte, reads the one- or three-byte
	 * length, validates it against the data area, then reads whole 16-byte READ replies and cuts
	 * the message out.
	 */
	@Override
	public INdefMessage readNDEF() throws SmartCardException, FormatException {
		try {
			INdefMessage ndefMessage;
			byte[] ndefCCBytes;
			// Byte 0 must be 0x03, the NDEF message TLV type; any other value is error code 2.
			if ((ndefCCBytes = read(getStartPage()))[0] != 3) {
				throw new SmartCardException(
						decodeString((short) (seed | 0x126), (byte) encodedStrings[1450], (byte) encodedStrings[330]),
						2);

			}
			int msgLen;
			// A length byte of 0xFF (-1 as a signed byte) selects the three-byte form, with the
			// length in bytes 2 and 3, passed to bytesToInt with byte 3 first.
			if (ndefCCBytes[1] == -1) {
				byte[] arData = new byte[] { ndefCCBytes[3], ndefCCBytes[2] };
				msgLen = CustomModules.getUtility().bytesToInt(arData);
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]), decodeString((short) (seed | 0x2b8), (byte) encodedStrings[1450], (byte) encodedStrings[627]) + msgLen);
			} else {
				msgLen = CustomModules.getUtility().bytesToInt(new byte[] { ndefCCBytes[1] });
			}

			int ndefStart = 2;
			// The payload starts after 2 header bytes, or after 4 when the length reaches 255.
			if (msgLen >= 255) {
				ndefStart = 4;
			}

			// Bytes from the start page through lastPage; for example, pages 4 to 15 give 12 << 2
			// = 48.
			int availableBytes = (lastPage + 1 - getStartPage()) << 2;
			// A negative or oversized length is rejected before any further reads, so a corrupt
			// header cannot drive reads past lastPage.
			if (msgLen < 0 || ndefStart + msgLen > availableBytes) {
				throw new SmartCardException(
						"NDEF message length " + msgLen + " exceeds the tag data area", 2);
			}

			byte[] ndefArrayBytes = null;
			int pageNo = 0;
			
			// Three steps to read data from tag. First read all full pages.
			for (pageNo = 0; pageNo < (ndefStart + msgLen) / 16; pageNo++) {
				// Each READ returns four pages (16 bytes), so block i starts at page startPage + 4
				// * i. For example, a 20-byte message with a 2-byte header needs 22 bytes: one
				// full block here, then one more read for the 6-byte remainder.
				ndefArrayBytes = CustomModules.getUtility().append(
						ndefArrayBytes,
						read(getStartPage() + (pageNo << 2)));
			}

			// If content length is not a multiple of page size, do a standard
			// read
			if (((ndefStart + msgLen) % 16) > 0) {
				// This extra read can bring in bytes beyond the message; they are cut off below.
				ndefArrayBytes = CustomModules.getUtility().append(
						ndefArrayBytes,
						read(getStartPage() + (pageNo << 2)));
			}

			// Extract ndefMessage bytes from full pages.
			if (ndefArrayBytes == null || ndefArrayBytes.length < ndefStart + msgLen) {
				throw new SmartCardException(
						"NDEF message length " + msgLen + " exceeds the data read from the tag", 2);
			}
			// Drops the TLV header and any trailing bytes; in the 22-byte example this keeps bytes
			// 2 to 21.
			ndefArrayBytes = Arrays.copyOfRange(ndefArrayBytes, ndefStart,
					ndefStart + msgLen);
			// Parsing of the message bytes is left to NdefMessageWrapper.
			ndefMessage = new NdefMessageWrapper(ndefArrayBytes);
			return ndefMessage;

		} catch (IOException e) {
			// Read failures become SmartCardException code 3, as in writeNDEF.
			throw new SmartCardException(e.getMessage() + decodeString((short) encodedStrings[0], (byte) encodedStrings[19], (byte) encodedStrings[5]), 3);
		}

	}

	/**
	 * Fills a CardDetails snapshot: name and memory figures come from this object, and UID, ATQA,
	 * SAK and transceive limit come from the reader's protocol details when available.
	 */
	@Override
	public CardDetails getCardDetails() throws SmartCardException {
		final CardDetails details = this.new CardDetails();
		details.cardName = getTagName();
		// Fixed at 4, the manufacturer byte that isNXP checks, without reading the tag.
		details.vendorID = 4;
		ProtocolDetails info = getReader().getProtocolDetails();
		// With no protocol details, those four fields keep the constructor defaults.
		if (null != info) {
			details.uid = info.uid;
			details.atqa = info.atqa;
			details.sak = info.sak;
			details.maxTranscieveLength = info.maxTransceiveLength;
		}

		details.deliveryType = getTagDeliveryType();
		details.totalMemory = getTotalMemory();
		details.freeMemory = getUserMemory();
		return details;
	}

	/**
	 * Plain value holder; as an inner class, each instance is tied to the ULBase that created it.
	 */
	public class CardDetails {
		public int vendorID;
		public String cardName;
		public String deliveryType;
		/** This will have the UID read from the card. */
		public byte[] uid;
		public int maxTranscieveLength;

		public int totalMemory;
		public int freeMemory;

		public byte[] atqa;
		public short sak;

		/**
		 * Reference to the enclosing ULBase, set in the constructor.
		 */
		private ULBase owner;

		/**
		 * Starts every field at a sentinel (-1, empty string, null or 0) so unset values can be
		 * told from real ones.
		 */
		public CardDetails() {
			this.owner = ULBase.this;
			vendorID = -1;
			cardName = "";
			deliveryType = "";
			uid = null;
			maxTranscieveLength = -1;

			totalMemory = -1;
			freeMemory = -1;

			atqa = null;
			sak = 0;

		}

	}

	/**
	 * Only clears the data area; unlike formatT2T it writes no capability container or empty TLV.
	 * IOException becomes SmartCardException code 1.
	 */
	@Override
	public void format() throws SmartCardException {
		try {
			clear();
		} catch (IOException e) {
			throw new SmartCardException(decodeString((short) (encodedStrings[1450] - 1), (byte) (encodedStrings[253] - 1), (byte) encodedStrings[59]),
					1);
		}

	}
	

	/**
	 * Returns ndefStartPage, logging it on each call.
	 */
	private int getStartPage() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x41f), (byte) encodedStrings[14], (byte) encodedStrings[276]) + ndefStartPage);
		return ndefStartPage;
	}
	
	/**
	 * Readable pages are checked against 0 and totalPages through the shared range helper.
	 */
	final boolean isPageReadable(int pageNo) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(1162, (byte) encodedStrings[19], (byte) (encodedStrings[19] & 0xf8)) + pageNo);
		return CustomModules.getUtility().checkRange(0, totalPages, pageNo);
	}
	/**
	 * Writable pages are checked against minPage and maxPage through the same helper.
	 */
	final boolean isPageWritable(int pageNo) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(552, (byte) encodedStrings[19], (byte) encodedStrings[294]) + pageNo);
		return CustomModules.getUtility().checkRange(minPage, maxPage, pageNo);
	}
	/**
	 * Inclusive bound check that throws SmartCardException code 2 instead of returning false; the
	 * message is formatted with minPage, maxPage, ndefStartPage and lastPage.
	 */
	private void checkPageRange(int pageNo) throws SmartCardException {
		if (pageNo < minPage || pageNo > maxPage) {
			String err = String.format(
					decodeString(297, (byte) encodedStrings[20], (byte) (seed | 0x21)), minPage,
					maxPage, ndefStartPage, lastPage);

			throw new SmartCardException(err,
					2);
		}
	}
	
	/**
	 * Writes one page, reads it back and compares, so a page whose content differs after the write
	 * is reported as SmartCardException code 2. Unlike write, range and length problems also
	 * surface as SmartCardException rather than IllegalArgumentException.
	 */
	final void writePageVerified(int pageNo, byte[] data)
			throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(384, (byte) encodedStrings[0], (byte) encodedStrings[507]) + pageNo
						+ decodeString((short) (seed | 0x85), (byte) encodedStrings[5], (byte) encodedStrings[38])
						+ CustomModules.getUtility().dumpBytes(data));
		checkPageRange(pageNo);
		if (data.length != 4) {
			throw new SmartCardException(
					decodeString((short) (seed | 0x31f), (byte) encodedStrings[320], (byte) encodedStrings[26]),
					2);
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(795, (byte) encodedStrings[648], (byte) -encodedStrings[427])
						+ CustomModules.getUtility().dumpBytes(data));

		// The WRITE reply is not inspected; the read-back below is what decides success.
		modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2, (byte) pageNo, data));
		// Only the first four bytes of the READ reply belong to pageNo; the rest are the following
		// pages.
		byte[] pageReadBackBytes = Arrays.copyOfRange(
				modules.getTransceive().apduExchange(CustomModules.getUtility()
						.append((byte) 0x30, (byte) pageNo)),
				0, 4);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(164, (byte) encodedStrings[648], (byte) encodedStrings[1381])
						+ CustomModules.getUtility().dumpBytes(
								pageReadBackBytes));

		if (!Arrays.equals(data, pageReadBackBytes)) {
			throw new SmartCardException(
					decodeString((short) (seed | 0x20d), (byte) -encodedStrings[427], (byte) encodedStrings[281]),
					2);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(1183, (byte) encodedStrings[0], (byte) encodedStrings[11]));
	}
	/**
	 * Reads pages 0 to pages - 1 in four-page READs and packs them into pages * 4 bytes.
	 */
	private byte[] readPages(int pages) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString(681, (byte) encodedStrings[4], (byte) encodedStrings[276]) + 0
						+ decodeString(439, (byte) encodedStrings[11], (byte) encodedStrings[46]) + pages);
		byte[] data = new byte[pages << 2];

		int page = 0;

		// The condition page < pages - 3 admits only reads whose 16 bytes fit wholly inside the
		// buffer.
		for (page = 0; page < pages - 3; page += 4) {
			System.arraycopy(read(page), 0, data, page << 2, 16);
		}

		// Handle the last non multiple of 4 pages
		if (pages % 4 > 0) {
			// The tail re-reads the last four pages and overwrites the end of the buffer,
			// overlapping bytes already filled. For example, with 42 pages the loop ends after
			// page 36, and read(38) fills bytes 152 to 167, covering pages 38 to 41.
			System.arraycopy(read(pages - 4), 0, data, data.length - 16, 16);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x2a), (byte) encodedStrings[46], (byte) encodedStrings[24])
						+ CustomModules.getUtility().dumpBytes(data));
		return data;

	}

	// High level write function that can write any lengths of data by doing
	// basic pages writes from host
	private void writeNdefData(INdefMessage message) throws IOException,
			UltralightException {
		// Writes the TLV with plain WRITEs from page 4 onward, after checking for the CC and that
		// the TLV fits the CC data-area size.
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
				decodeString((short) (seed | 0x232), (byte) -encodedStrings[427], (byte) encodedStrings[281]) + message);
		// Refuses tags whose page 3 lacks the CC magic byte; writeNDEF calls formatT2T first,
		// which writes it.
		if (!isT2T()) {
			throw new UltralightException(decodeString((short) (seed | 0x1a), (byte) encodedStrings[19], (byte) encodedStrings[28]),
					2);
		}
		byte[] messageBytes;
		// TLV layout: type 0x03, one length byte, the message, then 0xFE when terminatorEnabled.
		// The length is stored in a single byte.
		if (terminatorEnabled)
			messageBytes = CustomModules.getUtility().append(new byte[] {0x3, (byte) message.toByteArray().length}, message.toByteArray() , new byte[] {(byte) 0xFE});
		else
			messageBytes = CustomModules.getUtility().append(new byte[] {0x3, (byte) message.toByteArray().length}, message.toByteArray());
		
		// Pads to whole pages: (4 - len % 4) % 4 adds 0 to 3 zero bytes, so a 23-byte TLV gets 1
		// byte and reaches 24.
		byte[] requestBytes = CustomModules.getUtility().append(messageBytes, new byte[(4 - messageBytes.length % 4) % 4]);
		// This holds a byte count, compared below against the CC size converted to bytes.
		int pagesNeeded = requestBytes.length;
		// Byte 2 of page 3 is the CC data-area size in 8-byte units, as written by formatT2T.
		int maxPages = read(3)[2];

		// Shifting by 3 converts 8-byte units to bytes; for example, a size byte of 6 allows 48
		// bytes.
		if ((maxPages) << 3 < pagesNeeded) {
			throw new UltralightException(
					decodeString((short) (seed | 0x1be), (byte) encodedStrings[63], (byte) encodedStrings[760]),
					2);

		} else if (messageBytes.length % 4 == 0) {
			// Page k of the TLV goes to page 4 + k.
			for (int pageCount = 0; pageCount < messageBytes.length / 4; pageCount++) {
				write(pageCount + 3 + 1, Arrays.copyOfRange(messageBytes,
						(pageCount << 2), (pageCount + 1) << 2));
			}
		} else if (messageBytes.length % 4 != 0) {
			// One extra page covers the remainder; Arrays.copyOfRange zero-fills past the end, so
			// a 23-byte TLV writes 6 pages with a zero in the last byte.
			for (int pageCount = 0; pageCount < messageBytes.length / 4 + 1; pageCount++) {
				write(pageCount + 3 + 1, Arrays.copyOfRange(messageBytes,
						(pageCount << 2), (pageCount + 1) << 2));
			}
		}
	}

	/**
	 * Only EV1 tags are checked, and any other type passes. For EV1 it connects the reader and
	 * defers to UltralightEV1's own check, treating a ReaderException as a failed check.
	 */
	boolean doOriginalityCheck() {
		if (this.getType() == TagType.ULTRALIGHT_EV1) {
			// The cast assumes that any object reporting ULTRALIGHT_EV1 is an UltralightEV1;
			// otherwise it throws ClassCastException.
			UltralightEV1 ntag = (UltralightEV1) this;
			try {
				ntag.getReader().connect();
				if (ntag.doOriginalityCheck()) {
					return true;
				}
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]),
						decodeString(1449, (byte) encodedStrings[269], (byte) -encodedStrings[18]));
				return false;
			} catch (ReaderException e) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString((short) (seed | 0x2f), (byte) encodedStrings[281], (byte) encodedStrings[38]), e.getMessage());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sets all three block-locking bits (0x01, 0x02, 0x04) in byte 2 of page 2, covering page 3
	 * and pages 4 to 15 as mapped in blockStaticLocking, with a verified write over a fresh read
	 * of the page.
	 */
	@Override
	public void lockTheBlockingOfAllStaticPagesAndCCPage() throws IOException,
			SmartCardException {
		byte[] data = read(2);
		byte[] lockByte = Arrays.copyOfRange(data, 0, data.length);
		lockByte[2] |= (byte) (0x01 | 0x02 | 0x04);
		writePageVerified(2, Arrays.copyOfRange(lockByte, 0, 4));
	}
	
	/**
	 * Signed deltas consumed by decodeString; call sites also take single entries from it as
	 * offset and length arguments, so editing or reordering entries changes every text built from
	 * it.
	 */
	private static final byte[] encodedStrings = {0, -128, 28, -77, 37, 19, -4, 3, -68, 44, 21, 18, 1, -84, 48, 17, 6, -2, -69, 46,
            39, -8, -11, 3, 13, -81, 25, -26, 9, -7, -4, 17, -13, -1, -36, 45, -8, 8, 2, 3, 7, 30, 17, -14, -68, 68, 5,
            -5, -68, 78, 1, 5, -84, 80, -15, 18, 0, -83, 46, 10, -8, -48, 47, 35, -9, -2, 2, 5, -13, 11, -3, 11, 5, -89,
            67, 5, -3, -2, 8, -75, 72, -3, 9, -11, 2, -69, 89, -10, 6, -85, 67, -2, 13, 0, 1, 5, -84, 85, -2, -14, -69,
            84, -12, 1, 10, -83, 76, -3, -7, 16, -17, 17, 7, 10, 3, -12, 8, -24, 33, -19, 19, -11, -6, -23, 35, -12, 8,
            -2, 5, -7, -71, 0, 73, 10, -83, 46, 33, 5, -84, 80, -1, 4, 0, -10, -7, 10, -7, -69, 70, 9, 3, -82, 84, -12,
            -3, -69, 80, -15, 6, -2, -69, 65, 3, 0, 14, -13, 14, 0, -83, 71, 11, -13, -4, 19, -15, 13, -82, 84, -12, -7,
            13, -78, 17, 4, -21, 79, 3, -82, 76, -7, 14, 0, -83, 84, -12, -7, 13, -78, 19, -7, -12, 85, -2, -14, -69,
            66, 10, 3, -12, 8, -39, 53, -11, -13, 12, -4, -6, -23, 35, -12, 8, -2, 5, -7, -71, 65, 15, -7, -59, -2, 15,
            1, -12, -5, 10, 3, -12, 8, -24, 33, -19, 19, -11, -6, -23, 35, -12, 8, -2, 5, -7, -71, 0, 50, -13, 14, 2,
            -9, 8, -1, 2, -18, 0, 2, 14, 0, 30, 15, -84, 52, 27, 5, -19, 11, -76, 45, 24, 8, 2, 3, 7, 34, 55, -5, -15,
            14, -13, -4, 3, -36, 33, 11, 0, -44, 36, -3, 19, -19, 9, 3, -5, -12, 19, -52, 52, -34, 34, -5, -9, 11, -15,
            -69, 50, -13, 14, 2, -9, 8, -26, -26, 51, 2, -18, 0, 2, 14, 0, -51, 42, -83, 54, 11, 11, -3, -5, -68, 50,
            19, -4, 3, -68, 48, 17, 6, -2, -69, 48, 17, 17, -17, 12, -8, 15, -15, 13, 1, -57, -26, 48, 17, 6, -2, -69,
            46, 39, -8, -11, 3, 13, -56, -26, 30, 15, -84, 53, 30, -14, 13, -82, 45, 24, 8, 2, 3, 7, -89, 38, 35, 9, 1,
            1, -84, 48, 17, 6, -2, -43, -26, 35, -12, 8, -27, 17, 6, -2, -69, 48, 17, 17, -17, 12, -8, 15, -15, 13, -56,
            -26, 48, 17, 6, -2, -23, 33, -53, -26, 30, 15, -32, 37, -9, -11, -69, 50, -13, 14, 2, -9, 8, -26, -26, 77,
            -25, 13, 6, -19, 37, -9, -11, -43, -26, 27, 5, -19, 11, -76, 45, 24, 8, 2, 3, 7, -89, 51, 22, 17, -21, -43,
            -26, 10, 3, -12, 8, -24, 33, -19, 19, -11, -6, -23, 35, -12, 8, -2, 5, -7, -71, 48, -15, 17, -17, 12, -8,
            15, -15, 13, 1, -25, -26, 65, 3, 0, 14, -13, 14, 0, -57, -26, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 35,
            37, 8, -21, 11, -3, -5, -68, 48, 17, 6, -2, -69, 46, 39, -8, -11, 3, 13, 42, -83, 48, 17, 6, -2, -25, 35,
            -12, 8, -6, -1, -68, 48, 17, 17, -17, 12, -8, 15, -15, 13, -56, -26, 48, 17, 6, -2, -23, 33, -53, -26, 37,
            8, -21, 11, -3, -5, -68, 48, 17, 6, -2, -69, 46, 39, -8, -11, 3, 13, -82, -2, 15, 1, -12, -5, -36, 50, -13,
            14, 2, -9, 8, -26, -26, 30, 15, -84, 53, 30, -14, 13, -82, 45, 24, 8, 2, 3, 7, -89, 44, 21, 18, 1, -84, 48,
            17, 6, -2, -43, -26, 29, 19, -19, -65, 76, -7, 9, -7, 13, -12, -72, 51, 21, 7, 6, -9, -8, -68, 66, 3, -69,
            20, -20, 66, 23, -5, -15, 14, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 35, -35, 46, -10, 1, 1, -38, 51, 22,
            17, -21, -69, 77, 8, -2, 1, -84, 66, 3, -69, 76, -7, 14, 0, -83, 84, -12, -7, 13, -78, 12, -1, -8, 3, -2,
            -16, 27, -9, 11, -15, -43, -26, 36, 29, 19, -19, -65, 84, -5, -79, 66, 3, -69, 84, -2, -17, 13, 5, -16, 6,
            13, -17, -1, -42, -26, -10, 1, 1, -38, 45, 24, 14, 0, -18, 6, -2, -69, 44, 25, 9, -7, 13, -12, -72, 84, -5,
            -79, 66, 3, -69, 50, 19, -4, 3, -68, 26, -26, 30, 15, -84, 53, 30, -14, 13, -82, 45, 24, 8, 2, 3, 7, -89,
            47, 23, -70, 52, 13, 6, -45, -26, 19, -4, 3, -68, 38, 35, 9, 1, 1, -84, 48, 17, 6, -2, -69, 46, 39, -8, -11,
            3, 13, -81, 25, -26, 19, -4, 3, -68, 48, -15, 17, -17, 12, -8, 15, -15, 13, 1, -25, -26, 83, 1, -19, 17, 2,
            -36, 17, 6, -2, -43, -26, 19, -4, 3, -68, 48, 17, 17, -17, 12, -8, 15, -15, 13, -56, -26, 48, 17, 6, -2,
            -23, 33, -53, -26, 10, -51, 52, -34, 34, 27, -9, 11, -15, -23, -10, 1, 1, -38, 48, -15, 17, -17, 12, -8, 15,
            -15, 13, -24, -26, 46, 22, 1, 1, -25, 24, 14, 0, -18, 6, -2, -69, 77, 6, -12, -45, -26, 27, -9, 11, -11, 5,
            -7, -71, 84, -12, -3, -69, 67, 12, -1, -8, 3, -2, 14, -3, -17, 19, -11, 6, -1, -78, 73, 10, -83, 70, -5, 8,
            3, -7, -1, -54, 0, 0, 42, -83, 54, 11, 11, -3, -5, -68, 55, 27, -9, 11, -15, -69, 48, 17, 6, -2, -69, 48,
            17, 17, -17, 12, -8, 15, -15, 13, 1, -57, -26, 48, 17, 6, -2, -23, 33, -53, -26, -3, 19, -19, 27, 5, -19,
            11, -76, 36, 29, 19, -19, -65, 87, -5, -9, 11, -15, -69, 76, -7, 9, -7, 13, -12, -72, 73, 10, 0, 2, -16,
            -68, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 37, 17, -37, -17, 46, -10, 1, 1, -38, 51, 22, 17, -21, -69, 77,
            8, -2, 1, -84, 66, 3, -69, 76, -7, 14, 0, -83, 84, -12, -7, 13, -78, 9, -10, -20, 17, 6, -2, -43, -26, 23,
            8, -2, -17, 11, -3, -2, 1, 12, 27, -9, 11, -15, -69, 48, 17, 17, -17, 12, -8, 15, -15, 13, 1, -57, -26, 48,
            17, 6, -2, -23, 33, -53, -26, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 37, 17, -37, -5, -9, 11, -15, -69, 48,
            -15, 17, -17, 12, -8, 15, -15, 13, 1, -25, -26, 65, 3, 0, 14, -13, 14, 0, -57, -26, 33, -79, 46, 22, 1, 1,
            -70, 45, 24, 14, 0, -18, 6, -2, -69, 52, -8, 10, -54, 73, 10, -83, 70, 9, 6, -7, -10, -68, 12, -12, 35, 30,
            17, -14, -68, 73, 10, -83, 78, 1, 5, -84, 78, -10, 1, 1, -70, 70, 9, 3, -5, -12, 19, -15, 0, -1, -54, 10,
            -5, 10, -8, 17, 6, -2, -69, 65, 3, 0, 14, -13, 14, 0, -83, 73, 10, -83, 78, 1, 5, -84, 86, -21, 11, -3, -5,
            -68, 12, -12, 54, 11, 11, -3, -5, -68, 80, -15, 6, -2, -69, 65, 3, 0, 14, -13, 14, 0, -83, 73, 10, -83, 70,
            12, -3, -2, -77, 5, 63, -68, 84, -5, -79, 5, 63, -68, 65, 13, -10, -15, 30, -14, 13, -82, 80, -15, 6, -2,
            -69, 65, 3, 0, 14, -13, 14, 0, -83, 73, 10, -83, 70, 12, -3, -2, -77, 5, 63, -68, 84, -5, -79, 5, 63, -3,
            19, -19, -39, -26, 29, 19, -19, -65, 76, -7, 9, -7, 13, -12, -72, 83, -11, 7, 6, -9, -8, -68, 66, 3, -69,
            20, -20, 66, 23, -5, -15, 14, 12, -1, -8, 3, -2, -16, 27, -9, 11, -15, -43, -26, 36, 29, 19, -19, -65, 84,
            -5, -79, 66, 3, -69, 82, -13, -4, 3, -35, 38, -6, 8, 5, -52, -26, 29, 19, -19, -65, 44, 25, 9, -7, 13, -12,
            -72, 73, 10, -83, 55, 27, -3, -1, -7, -9, -10, 31, 18, -14, -13, -4, 3, -68, 50, -13, 14, 2, -9, 8, -26,
            -26, 68, -3, 19, -19, 42, -83, 52, -34, 34, -52, 38, 27, 8, 3, -7, -1, 23, 8, -2, -17, 11, -3, -2, 1, 12,
            -84, 46, -10, 1, 1, -38, 51, 22, 17, -21, -69, 77, 8, -2, 1, -84, 66, 3, -69, 76, -7, 14, 0, -83, 84, -12,
            -7, 13, -78, 41, 3, -5, -12, 19, -84, 38, 27, 8, 3, -7, -1, -54, 35, -9, -2, 2, 5, -13, 11, -3, 11, 5, -89,
            35, 37, -3, -2, 8, -75, 73, 10, -83, 38, 27, 8, 3, -7, -1, -54, 6, -47, 37, 51, -21, 2, 11, 4, -11, 6, -1,
            -78, 47, 20, 0, 18, -3, -13, -1, -54, 0, 0};
	/**
	 * Combined by OR into many index arguments at call sites, so its value decides which table
	 * positions those calls use.
	 */
	private static int seed = 64;
	
	// Each character is the previous one plus the next delta from the table
	private static String decodeString (int i_ptr, short offset, int len) {
		// Builds len + 4 bytes. The first is 119 - offset, and each later byte adds the next table
		// entry, starting just after index 1489 - i_ptr, with byte overflow wrapping.
		byte b[] = new byte[len + 4];
		int j = 0;
		for (int k = 119 - offset, m = 1489 - i_ptr; ; k += encodedStrings[++m]) {
			b[j] = (byte) k;
			if (j == b.length - 1) break;
			j++;
		}
		// The hibyte constructor maps each byte to a char with a zero high byte, and intern
		// returns the shared pooled instance.
		return new String(b,0).intern();
	}
	
	
}

/*
 * Drives an NFC tag of the Type 2 kind by sending raw command frames through the transceive
 * module: 0x30 reads a page group, 0xA2 writes one four-byte page, and 0x60 requests the version.
 * Each reply passes through exchangeApdu or readVersion, which turn a recognised one-byte status
 * reply into a SmartCardException. Range checks compare against page-bound fields. The lock
 * methods share the cached configPages bytes and replace that cache only after a verified write.
 * NDEF reads and writes first check the page-3 capability container, then frame the message as a
 * TLV starting at firstUserPage.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Page bounds and caches are package-private fields with fixed starting values here; the range
 * checks read them on every call, so any change to them takes effect on the next read or write.
 */
public abstract class NTag implements INTag {

	/**
	 * Returned by getType and used by getUID to choose between the two UID byte layouts.
	 */
	NTagType tagType = NTagType.NTAG203;

	int reservedC = 0;
	int capacity = 0;
	int reservedE = 0;
	int reservedF = 0;
	int firstUserPage = 0;
	int lastUserPage = 0;
	/**
	 * Inclusive upper page bound for both checkReadPage and checkWritePage; while it and
	 * maxPageIndex stay 0, only page 0 passes the read check.
	 */
	int pageLimit = 0;
	/**
	 * Lowest page checkReadPage accepts.
	 */
	int maxPageIndex = 0;
	/**
	 * Lowest page checkWritePage accepts, so pages 0 and 1 are refused for writing.
	 */
	int defaultMaxPage = 2;
	final int headerPages = 3;
	String tagDeliveryType = "";
	final int blockPages = 2;

	boolean nxpTag = false;

	byte[] cachedBytes = null;
	/**
	 * Cached reply of read(2); bytes 2 and 3 of it hold the lock bits that lockPage,
	 * blockStaticLocking and isPageLocked work on.
	 */
	byte[] configPages = null;
	/**
	 * Filled once by loadCapabilityContainer and not cleared anywhere in this class.
	 */
	byte[] capabilityContainer = null;
	byte[] spareBytes = null;
	
	protected CustomModules modules;

	NTag(CustomModules modules) {
		this.modules = modules;
	}

	/**
	 * Every instance read and write funnels through here, so the debug logging and the status
	 * check apply to all of them.
	 */
	byte[] exchangeApdu(byte[] apdu) throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[64],
				TEXTS[63] + modules.getUtility().dumpBytes(apdu));
		byte[] response = modules.getTransceive().apduExchange(apdu);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[66],
				TEXTS[62] + modules.getUtility().dumpBytes(response));
		// A one-byte reply counts as a status only if its value is a key of errorMessages; other
		// one-byte replies, and 0x0a, are returned to the caller unchanged.
		if (response.length == 1
				&& (errorMessages.containsKey(response[0]))) {
			if (response[0] != 0x0a) {
				modules.getLogger().log(ILogger.LogLevel.INFO,
						TEXTS[61], TEXTS[65]);
				// The exception code here is always 0, unlike readVersion, which passes the status
				// byte as the code.
				throw new SmartCardException(errorMessages.get(response[0]), 0);
			}
		}

		return response;
	}

	@Override
	public IReader getReader() {
		return modules.getTransceive().getReader();
	}

	/**
	 * Static, so it can run with only a modules bundle and no tag instance; it repeats the status
	 * check of exchangeApdu and also turns a null reply into an IOException.
	 */
	static byte[] readVersion(CustomModules modules) throws SmartCardException,
			IOException {
		byte[] apdu = { 0x60 };
		modules.getLogger()
				.log(ILogger.LogLevel.DEBUG, TEXTS[24],
						TEXTS[21]
								+ modules.getUtility().dumpBytes(apdu));
		byte[] response = modules.getTransceive().apduExchange(apdu);

		if (response == null) {
			throw new IOException();
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[23],
				TEXTS[22] + modules.getUtility().dumpBytes(response));

		if (response.length == 1) {
			if (errorMessages.containsKey(response[0])) {
				if (response[0] != 0x0a) {
					throw new SmartCardException(errorMessages.get(response[0]),
							response[0]);
				}
			}
		}

		return response;
	}

	void checkReadPage(int pageIndex) throws SmartCardException {
		// The accepted range is maxPageIndex to pageLimit inclusive; for example, with bounds 0
		// and 44, page 45 or page -1 throws with code 2.
		if (pageIndex > pageLimit || pageIndex < maxPageIndex) {

			String errorMessage = String
					.format(TEXTS[37],
							pageLimit, maxPageIndex, firstUserPage,
							lastUserPage);
			throw new SmartCardException(errorMessage, 2);
		}
	}

	void checkWritePage(int pageIndex) throws SmartCardException {
		// The accepted range is defaultMaxPage (2) to pageLimit inclusive, so a write to page 1 is
		// always rejected.
		if (pageIndex > pageLimit || pageIndex < defaultMaxPage) {
			String errorMessage = String
					.format(TEXTS[25],
							defaultMaxPage, pageLimit, firstUserPage,
							lastUserPage);
			throw new SmartCardException(errorMessage, 2);
		}
	}

	@Override
	public int getFirstUserpage() {
		return firstUserPage;
	}

	@Override
	public int getLastUserPage() {
		return lastUserPage;
	}

	@Override
	public String getTagName() {
		return tagNames.get(getType());
	}

	@Override
	public NTagType getType() {
		return tagType;
	}

	@Override
	public void lockPage(int pageNumber) throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[9],
				TEXTS[5] + pageNumber);
		// Only pages 3 to 15 have a static lock bit, so any other page is rejected before the tag
		// is touched.
		if (pageNumber > 15 || pageNumber < 3) {
			throw new SmartCardException(TEXTS[6], 2);
		}
		if (configPages == null) {
			configPages = read(2);
		}

		// The bits are set on a copy, so a failed write leaves configPages as it was.
		byte[] copy = Arrays.copyOfRange(configPages, 0, configPages.length);

		if (pageNumber <= 7) {
			// Pages 3 to 7 use the high five bits of byte 2; page 5, for example, sets 0x08 << 2 =
			// 0x20.
			copy[2] |= 0x08 << (pageNumber - 3);
		}

		if (pageNumber > 7) {
			// Pages 8 to 15 use byte 3; page 10, for example, sets 0x01 << 2 = 0x04.
			copy[3] |= 0x01 << (pageNumber - 8);
		}

		// Only the first four cached bytes, which are page 2 itself, are written back, and the
		// write is read back for verification.
		writeAndVerify(2, Arrays.copyOfRange(copy, 0, 4), true);
		configPages = copy;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[7],
				TEXTS[8]);
	}

	@Override
	public void blockStaticLocking(int pageNumber) throws SmartCardException,
			IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[47],
				TEXTS[43] + pageNumber);
		if (pageNumber > 15 || pageNumber < 3) {
			throw new SmartCardException(TEXTS[46], 2);
		}
		if (configPages == null) {
			configPages = read(2);
		}

		byte[] copy = Arrays.copyOfRange(configPages, 0, configPages.length);

		// One block-lock bit covers a range of pages: 0x01 for page 3, 0x02 for pages 4 to 9 and
		// 0x04 for pages 10 to 15.
		if (pageNumber == 3) {
			copy[2] |= 0x01;
		} else if (pageNumber <= 9
				&& pageNumber > 3) {
			copy[2] |= 0x02;
		} else {
			copy[2] |= 0x04;
		}

		writeAndVerify(2, Arrays.copyOfRange(copy, 0, 4), true);
		configPages = copy;
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				TEXTS[45],
				TEXTS[44]);
	}

	@Override
	public boolean isPageLocked(int pageNumber) throws SmartCardException,
			IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[49],
				TEXTS[48] + pageNumber);
		// Only pages 3 to 15 have static lock bits; all others count as unlocked
		if (pageNumber <= 15) {
			if (pageNumber >= 3) {

				byte[] copy;
				if (configPages == null) {
					configPages = read(2);
				}
				copy = Arrays.copyOfRange(configPages, 0, configPages.length);
				if (pageNumber <= 7) {
					// The byte sign-extends when promoted to int, but masking with a single
					// low-order bit still leaves only that bit, so the comparison holds.
					int orResult = copy[2] & (0x08 << (pageNumber - 3));
					int compare = 0x08 << (pageNumber - 3);
					if ((orResult == compare) == true) {
						return true;
					}
				} else {
					int orResult = copy[3] & (0x01 << (pageNumber - 8));
					int compare = 0x01 << (pageNumber - 8);
					if ((orResult == compare) == true) {
						return true;
					}

				}
			}
		}

		return false;
	}

	@Override
	public byte[] read(int block) throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[41],
				TEXTS[42] + block);
		checkReadPage(block);
		// READ command; the tag answers with 16 bytes starting at the given page.
		byte[] apdu = { 0x30, (byte) block };
		return exchangeApdu(apdu);
	}

	@Override
	public INdefMessage readNDEF() throws SmartCardException, IOException,
			FormatException {
		if (!isT2T()) {
			throw new SmartCardException(TEXTS[1], 2);
		}
		if (!loadCapabilityContainer(true, false)) {
			throw new SmartCardException(TEXTS[3], 2);
		}
		// The first user page must open with the NDEF TLV tag 0x03.
		byte[] currentPage = read(firstUserPage);
		int tlvLength;
		if (currentPage[0] != 0x03) {
			throw new SmartCardException(TEXTS[4], 2);
		}
		// A length byte other than 0xFF is the whole length; 0xFF signals that a two-byte length
		// follows in bytes 2 and 3.
		if ((currentPage[1] & 0xFF) != 0xFF) {
			tlvLength = modules.getUtility().bytesToInt(new byte[] { currentPage[1] });
		} else {
			// The two length bytes are passed to bytesToInt in swapped order.
			byte[] lengthBytes = { currentPage[3], currentPage[2] };
			tlvLength = modules.getUtility().bytesToInt(lengthBytes);
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					TEXTS[2], TEXTS[0] + tlvLength);
		}
		int lengthBytesCount = 2;
		// The long form takes four header bytes (tag, 0xFF and two length bytes) and the short
		// form takes two.
		if (tlvLength >= 0xFF) {
			lengthBytesCount = 4;
		}

		// For example, tlvLength 20 plus 2 header bytes is 22; 22 / 16 gives one full read at
		// firstUserPage, and the remainder of 6 adds a second read at firstUserPage + 4.
		byte[] ndefBytes = null;

		// Each read returns 16 bytes (four pages)
		for (int i = 0; i < (tlvLength + lengthBytesCount) / 16; i++) {
			ndefBytes = modules.getUtility().append(
					new byte[][] { ndefBytes, read(firstUserPage + i * 4) });
		}

		if ((tlvLength + lengthBytesCount) % 16 > 0) {
			int i = (tlvLength + lengthBytesCount) / 16;
			ndefBytes = modules.getUtility().append(
					new byte[][] { ndefBytes, read(firstUserPage + i * 4) });
		}

		// Drops the TLV header and any bytes past the value, so only the message bytes reach
		// NdefMessageWrapper.
		ndefBytes = Arrays.copyOfRange(ndefBytes, lengthBytesCount,
				tlvLength + lengthBytesCount);
		INdefMessage ndefMessage = new NdefMessageWrapper(ndefBytes);

		return ndefMessage;
	}

	@Override
	public void write(int pageNumber, byte[] data)
			throws SmartCardException, IOException {
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[33],
						TEXTS[35] + pageNumber + TEXTS[31]
								+ modules.getUtility().dumpBytes(data));

		// Exactly one four-byte page per call; null data is rejected here rather than failing
		// later.
		if (data == null || data.length != 4) {
			throw new SmartCardException(TEXTS[34], 2);
		}

		checkWritePage(pageNumber);
		// The hook runs before the lock check, so an override that changes lock state affects the
		// isPageLocked result below.
		onLockChanged(pageNumber, false);
		// isPageLocked may read page 2 and fill configPages as a side effect.
		if (isPageLocked(pageNumber)) {
			throw new SmartCardException(TEXTS[29] + pageNumber
					+ TEXTS[30], 2);
		}
		byte[] apdu = modules.getUtility().append(
				new byte[][] { { (byte) 0xA2, (byte) pageNumber }, data });

		exchangeApdu(apdu);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[36],
				TEXTS[32]);
	}

	void writeAndVerify(int pageNumber, byte[] data, boolean verify)
			throws SmartCardException, IOException {
		
		modules.getLogger()
				.log(ILogger.LogLevel.DEBUG, TEXTS[56],
						TEXTS[52] + pageNumber + TEXTS[54]
								+ modules.getUtility().dumpBytes(data));

		checkWritePage(pageNumber);
		onLockChanged(pageNumber, false);
		// Unlike write, this method does not consult isPageLocked, which lets lock methods write
		// page 2.
		if (data.length != 4) {
			throw new SmartCardException(TEXTS[50], 2);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[59],
				TEXTS[57] + modules.getUtility().dumpBytes(data));
		byte[] apdu = modules.getUtility().append(
				new byte[][] { { (byte) 0xA2, (byte) pageNumber }, data });
		exchangeApdu(apdu);
		if (verify) {
			byte[] readPage;

			// The read-back goes straight to exchangeApdu, so it skips checkReadPage; the 16-byte
			// reply is cut to its first four bytes for the comparison.
			readPage = exchangeApdu(new byte[] { (byte) 0x30, (byte) pageNumber });

			readPage = Arrays.copyOfRange(readPage, 0, 4);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[60],
					TEXTS[53] + modules.getUtility().dumpBytes(readPage));
			if (!Arrays.equals(data, readPage)) {
				throw new SmartCardException(TEXTS[58], 2);
			}
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[55],
				TEXTS[51]);
	}

	// Hook for subclasses; does nothing here
	void onLockChanged(int pageNumber, boolean invalidateCache)
			throws SmartCardException, IOException {

	}

	@Override
	public void writeNDEF(INdefMessage ndefMessage)
			throws SmartCardException, IOException {
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[14], TEXTS[16]
						+ modules.getUtility().dumpBytes(ndefMessage.toByteArray()));

		if (!isT2T()) {
			throw new SmartCardException(TEXTS[15], 2);
		}
		if (!loadCapabilityContainer(false, true)) {
			throw new SmartCardException(TEXTS[13], 2);
		}
		// Capacity is compared against the message bytes alone, without the TLV header.
		if (ndefMessage.toByteArray().length > capacity) {
			String errorMessage = String.format(TEXTS[19], capacity);
			throw new SmartCardException(errorMessage, 2);
		}
		byte[] tlv = null;
		// Messages shorter than the value bytesToInt gives for 0xFF use a two-byte header; longer
		// ones use 0x03, 0xFF and a reversed two-byte length.
		if (ndefMessage.toByteArray().length < modules.getUtility().bytesToInt(
				new byte[] { (byte) 0xFF })) {
			tlv = new byte[2];
			tlv[0] = 0x03;
			tlv[1] = (byte) ndefMessage.toByteArray().length;
		} else {
			byte[] length = modules.getUtility().intToBytes(ndefMessage.toByteArray().length, 2);
			tlv = modules.getUtility().append(new byte[][] { { 0x03, (byte) 0xFF },
					modules.getUtility().reverseBytes(length) });
			modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[18],
					TEXTS[20] + modules.getUtility().dumpBytes(tlv));

		}
		byte[] ndefBytes = modules.getUtility().append(
				new byte[][] { tlv, ndefMessage.toByteArray() });

		// One write per full page; a 13-byte message plus a 2-byte header is 15 bytes, giving
		// three full pages written at firstUserPage to firstUserPage + 2.
		for (int i = 0, offset = 0; i < ndefBytes.length / 4; i++, offset = offset
				+ 0x04) {
			write(firstUserPage + i,
					Arrays.copyOfRange(ndefBytes, offset, offset + 0x04));
		}

		if ((ndefBytes.length % 4 > 0)) {
			int i = ndefBytes.length / 4;
			byte[] left = Arrays.copyOfRange(ndefBytes,
					ndefBytes.length - (ndefBytes.length % 4),
					ndefBytes.length);

			// Continuing that example, the 3 leftover bytes go to page firstUserPage + 3, and
			// copyOfRange pads them to four bytes with a trailing zero.
			write(firstUserPage + i, Arrays.copyOfRange(left, 0, 4));
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, TEXTS[17],
				TEXTS[12]);
	}

	@Override
	public void clear() throws SmartCardException, IOException {
		byte[] emptyBlock = { 0x00, 0x00, 0x00, 0x00 };
		// Locked pages are skipped, so clearing a partly locked tag does not throw.
		for (int i = firstUserPage; i <= lastUserPage; i++) {
			if (isPageLocked(i)) {
				continue;
			}
			write(i, emptyBlock);
		}

	}

	void eraseUserPages() throws SmartCardException, IOException {
		byte[] empty = { 0x00, 0x00, 0x00, 0x00 };
		// No lock check here, so write throws at the first locked user page and the pages after it
		// stay unchanged.
		for (int i = this.firstUserPage; i <= this.lastUserPage; i++) {
			this.write(i, empty);
		}
	}

	@Override
	public byte[] getUID() throws SmartCardException, IOException {
		// Page 0 is read as 16 bytes that cover pages 0 to 3.
		byte[] uidPages = read(0);
		// nxpTag is only ever set to true here, never back to false.
		if (uidPages[0] == 0x04) {
			nxpTag = true;
		}

		// The two I2C 2K types take 7 contiguous bytes, 0 to 6; every other type takes bytes 0 to
		// 2 and 4 to 7, skipping byte 3.
		return getType() == NTagType.NTAGI2C2K
				|| getType() == NTagType.NTAGI2CPLUS_2K ? modules.getUtility().append(
				new byte[][] { Arrays.copyOfRange(uidPages, 0, 4),
				Arrays.copyOfRange(uidPages, 4, 7) }) : modules.getUtility().append(
				new byte[][] { Arrays.copyOfRange(uidPages, 0, 3),
				Arrays.copyOfRange(uidPages, 4, 8) });
	}

	@Override
	public boolean isNXP() {
		// Errors are logged and swallowed, so the result falls back to whatever a previous
		// successful getUID left in nxpTag.
		try {
			getUID();
		} catch (IOException e) {
			modules.getLogger()
					.log(ILogger.LogLevel.ERROR, TEXTS[27],
							e.getMessage(), e);
		} catch (SmartCardException e) {
			modules.getLogger()
					.log(ILogger.LogLevel.ERROR, TEXTS[26], e.getMessage(), e);
		}
		return nxpTag;
	}

	@Override
	public void formatT2T() throws SmartCardException, IOException {
		if (!loadCapabilityContainer(true, true)) {
			throw new SmartCardException(TEXTS[40], 2);
		}
		// Clearing first zeroes every unlocked user page before the new header is written.
		clear();
		// An NDEF TLV with length 0 followed by the terminator TLV 0xFE, which leaves an empty
		// formatted tag.
		write(firstUserPage, new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 });
	}

	boolean loadCapabilityContainer(boolean useCache, boolean forceRead) {
		try {
			// Page 3 is read once and kept; any later call returns true without contacting the
			// tag.
			if (capabilityContainer == null) {
				capabilityContainer = read(3);
			}
		} catch (SmartCardException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR,
					TEXTS[10], e.getMessage(), e);
			return false;
		} catch (IOException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR,
					TEXTS[11], e.getMessage(), e);
			return false;
		}

		return true;
	}

	@Override
	public boolean isT2T() {
		byte[] cc;
		try {
			// Reads page 3 afresh on each call rather than using capabilityContainer.
			cc = read(3);
			// The capability container starts with the NDEF magic number
			if (cc[0] != (byte) 0xE1) {
				return false;
			}
		} catch (SmartCardException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR,
					TEXTS[38], e.getMessage(), e);
			return false;
		} catch (IOException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR,
					TEXTS[39], e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Keys are one-byte replies that exchangeApdu and readVersion treat as status codes.
	 */
	static Map<Byte, String> errorMessages;
	private static EnumMap<NTagType, String> tagNames;
	/**
	 * While set, writeOTPBytes returns without sending anything.
	 */
	public static boolean disabled = false;
	private static final String[] TEXTS;

	@Override
	public void writeOTPBytes(byte[] data) throws Exception {
		if (disabled) {
			return;
		}
		// Wrong length raises a plain Exception rather than SmartCardException.
		if (data.length != 4)
			throw new Exception(TEXTS[28]);
		// Writes page 3 directly, bypassing checkWritePage, the onLockChanged hook and the lock
		// check.
		byte[] apdu = modules.getUtility().append(
				new byte[][] { { (byte) 0xA2, (byte) 0x03 }, data });

		exchangeApdu(apdu);
	}

	// XOR-decodes a string with a fixed five-value key
	private static String decode(String encoded) {
		// Each char is XORed with a key chosen by index % 5, so applying decode twice restores the
		// input; the result is interned.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 78;
				break;
			case 1:
				key = 83;
				break;
			case 2:
				key = 74;
				break;
			case 3:
				key = 53;
				break;
			default:
				key = 101;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// Message texts are referenced everywhere by array index, so reordering these entries
		// changes which text each log line and exception shows.
		TEXTS = new String[] {
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode("") };

		// 0x0a is included so exchangeApdu and readVersion recognise it, but both return it rather
		// than throw.
		errorMessages = new HashMap<Byte, String>();
		errorMessages.put((byte) 0x0a, decode(""));
		errorMessages.put((byte) 0x01, decode(""));
		errorMessages.put((byte) 0x00, decode(""));
		errorMessages.put((byte) 0x05, decode(""));
		errorMessages.put((byte) 0x03, decode(""));
		errorMessages.put((byte) 0x07, decode(""));

		tagNames = new EnumMap<NTagType, String>(NTagType.class);
		tagNames.put(NTagType.NTAG203, decode(""));
		tagNames.put(NTagType.NTAG203F, decode(""));
		tagNames.put(NTagType.NTAG210, decode(""));
		tagNames.put(NTagType.NTAG212, decode(""));
		tagNames.put(NTagType.NTAG213, decode(""));
		tagNames.put(NTagType.NTAG215, decode(""));
		tagNames.put(NTagType.NTAG216, decode(""));
		tagNames.put(NTagType.NTAG213F, decode(""));
		tagNames.put(NTagType.NTAG216F, decode(""));
		tagNames.put(NTagType.NTAGI2C1K, decode(""));
		tagNames.put(NTagType.NTAGI2C2K, decode(""));
		tagNames.put(NTagType.NTAGI2CPLUS_1K, decode(""));
		tagNames.put(NTagType.NTAGI2CPLUS_2K, decode(""));
		tagNames.put(NTagType.NTAG210u, decode(""));
	}

	@Override
	public void lockTheBlockingOfAllStaticPagesAndCCPage() throws SmartCardException, IOException
	{
		if (configPages == null) 
		{
			configPages = read(2);
		}
		
		byte[] copy = Arrays.copyOfRange(configPages, 0, configPages.length);
		// Sets all three block-lock bits at once, the combined effect of calling
		// blockStaticLocking for pages 3, 4 to 9 and 10 to 15.
		copy[2] |= 0x07;

		writeAndVerify(2, Arrays.copyOfRange(copy, 0, 4), true);
		configPages = copy;
	}

	@Override
	public String getTagDeliveryType() {
		return tagDeliveryType;
	}
}

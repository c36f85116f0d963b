package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.os.java.Utilities;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * This class represents the basic card type Ultralight EV1. Cards of this type
 * have memory organized as pages. One page is 4 bytes of data.<BR>
 * Ultralight EV1 (48 Bytes big) device has 19 pages of total memory, out of
 * which pages 0 and 1 are reserved.<BR>
 * Ultralight EV1 (128 Bytes big) device has 40 pages of total memory, out of
 * which pages 0 and 1 are reserved.<BR>
 * The remaining pages are available for data.
 * 
 */
public class UltralightEV1 extends ULBase implements IUltralightEV1 {
	/**
	 * Mode constants distinguish the two supported memory sizes: modeOne is the 48-byte tag and
	 * modeTwo the 128-byte tag.
	 */
	static final class Mode {

		/**
		 * constant for 1st mode
		 */
		public static final int modeOne = 1;

		/**
		 * constant for 2nd mode
		 */
		public static final int modeTwo = 2;

		private static final int[] modes = { modeOne, modeTwo };

		/**
		 * Get all of the mode for Mode
		 * 
		 * @return an array of all of the modes
		 */
		public static int[] getValues() {

			// Returning a copy keeps callers from changing the shared modes array.
			return modes.clone();
		}
	}

	private int startPage = 2;

	private int dynamicLockPage = 0;

	private byte[] dynamicLockBytes = null;

	private int configPage;

	private byte[] configBytes = null;
	/*
	 * Version bytes for UltraLight EV1 48 bytes tag type
	 */
	private static byte versionA[] = { 0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0B, 0x03 };
	/*
	 * Version bytes for UltraLight EV1 128 bytes tag type
	 */
	private static byte versionB[] = { 0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0E, 0x03 };
	/**
	 * variant holds Mode.modeOne or Mode.modeTwo once the two-argument constructor has run, and 0
	 * otherwise.
	 */
	private int variant;
	private static String originalityKey = null;
	private static final byte[] stringTable = { 38, 109, 6, -122, -42, 83, -34, -42, -3, 12, -8, 31, -35, 12, -8, 6, 1,
			68, -48, -17, -17, 17, -12, 8, -15, 15, -13, 2, 15, -6, 2, 23, -33, 53, 26, -13, -6, 71, -68, -11, 10, -14,
			83, -78, -1, -5, 84, -83, -2, 5, 0, 1, -3, -2, 84, -50, -19, 4, -3, 68, -51, -22, 2, -7, 13, -19, -1, 3, 13,
			69, -67, -12, 2, 0, 12, -13, 10, -3, 12, -8, 27, -17, -6, 2, 69, -48, -17, -17, 17, -12, 8, -15, 15, -13, 2,
			15, -6, 2, 23, -33, 53, 26, -2, 3, 8, -11, 17, -12, 29, -39, 19, 68, -48, 15, -17, 17, -12, 8, -15, 15, -13,
			-1, 25, 26, 5, 9, -11, 15, 69, -50, 13, -14, -2, 9, -8, 26, 26, -51, -2, 18, 0, -2, -14, 0, 51, -44, -6, 7,
			-6, 15, -13, 32, -19, 4, -3, 68, -48, -17, -17, 17, -12, 8, -15, 15, -13, 47, -44, -6, 7, -6, 15, -13, 82,
			-46, -33, 53, 26, -20, -10, 2, -5, 7, 71, -35, -30, -17, 14, 68, -50, -19, 4, -3, 68, -47, -31, 2, -13, 89,
			-26, -11, -11, -9, 16, 43, 26, -4, -5, 9, -9, 6, 0, -47, -2, 1, -1, 46, -47, 44, 0, -41, 46, -49, 51, -3, 0,
			-48, 50, -49, 3, 44, 0, 2, -5, -1, -40, 41, 6, -5, 2, -1, 2, -49, 52, 0, -6, 6, -7, -45, 53, -1, -6, 5, -7,
			7, -52, 5, -5, 52, -1, 1, 0, -4, -43, 40, 3, 0, 5, -3, -46, 42, 7, 22, -37, 9, 25, 2, 1, -1, -19, -17, 15,
			-10, 35, -17, -6, 2, 25, -35, 12, -8, 6, 1, 68, -48, -17, -17, 17, -12, 8, -15, 15, -13, 2, 15, -6, 2, 23,
			-33, 53, 26, -37, -8, 21, -11, 3, 5, 68, -48, -17, -6, 2, 69, -46, -39, 8, 11, -3, -13, -15, -13, -1, 10,
			-6, 1, 78, -73, -10, 83, -78, -7, 9, 0, -22, 2, -7, 13, -19, -1, 3, 13, 69, -67, 2, -13, 71, -77, 84, -86,
			17, -13, 9, 3, -3, 4, 1, 13, -1, 1, 2, -15, -3, 25, 26, -20, 3, 69, -80, -7, 19, 68, -76, 7, -9, 7, -13, 12,
			72, -83, 11, -7, -6, 9, 8, 68, -66, -3, 69, -38, -41, -6, 3, -2, 5, 0, 1, -3, -2, 39, -34, 11, -17, 9, 7,
			-14, 83, -73, -10, 83, -78, -7, 9, 0, 75, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -45, 7, 22, -37, 9, 27, 0,
			17, -68, -11, 10, -14, 83, -78, -1, -5, 84, -83, -2, 5, 0, 1, -3, -2, 84, -84, 12, 3, 69, -76, -3, 12, -8,
			2, -5, 7, 71, -79, 9, 70, -80, 15, -6, 2, 69, -30, 30, -17, -4, -37, -8, 21, -11, 3, 5, 68, -48, -17, -6, 2,
			69, -78, -7, 8, 11, -3, -13, -5, 3, 2, -8, 23, -17, 4, -17, 9, -5, 7, 34, -49, 17, -9, -6, 84, -48, 15, -17,
			17, -12, 8, -15, 15, -13, -1, 16, -44, -6, 7, -6, 15, -13, 82, -46, -33, 53, 26, 7, 22, -37, 9, 27, 0, 1,
			-1, -19, -17, 15, 7, 22, -37, 9, 27, 0, -3, 3, -19, -17, 15, 10, 2, -7, 13, -19, -1, 3, 13, 69, -86, 17,
			-13, 9, 3, -3, 4, 1, 68, -87, 14, -11, 12, 72, -46, -10, 8, 48, -48, -37, 19, -10, 3, 6, 67, -75, 6, -37,
			-8, 21, -11, 3, 5, 68, -35, -44, -6, 7, -6, 15, -13, 82, -46, -39, 8, 11, -3, -13, 81, 2, -15, 52, -54, 17,
			-13, -1, 10, -6, 1, 13, 4, -3, 14, 19, -16, 7, 44, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, 10, 0, 5, 10,
			26, -2, 3, 8, -11, 17, -12, 29, -17, -2, -8, 75, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, 25, 26, 13, 4,
			-3, 36, -51, 10, 2, -7, 13, -19, -1, 3, 13, -20, 3, 69, -80, 15, -2, -8, 67, -74, 13, -14, 3, 1, 1, -5, 14,
			60, 9, -76, 7, -9, 7, -13, 12, 72, -83, 11, -7, -6, 9, 8, 68, -66, -3, 69, -52, -35, 8, -9, 10, 20, -17, -6,
			2, 43, 26, 7, 22, -37, 9, 27, 1, 0, -1, 7, 22, -37, 9, 26, 1, 1, -1, 39, -44, 3, 2, 29, -17, -6, 2, 36, -35,
			0, -14, 13, -14, 0, 83, -73, -10, 83, -41, -45, 21, -11, 3, 5, 68, -12, 12, -65, -2, 0, -2, -11, -4, 19, -1,
			-10, 7, 69, -86, 21, -11, -9, 16, -14, 83, -65, -17, 13, 69, -70, -12, 3, 2, 77, -16, 0, -56, 72, -84, 5,
			79, -38, 0, -34, 5, -18, -1, 34, -19, 4, -3, 68, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, -32, -1, 19,
			-17, -2, 36, -17, -6, 2, 43, 26, -20, 3, 69, -48, 13, -1, 1, 2, -15, -3, 51, -79, -3, 82, -41, 0, 5, 36,
			-76, 7, -9, 7, -13, 12, 72, -73, -10, 83, -87, 5, 3, 1, 7, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -37, -17,
			37, -25, 3, -3, -1, -8, 9, 78, -53, -23, -8, 2, 17, 21, -29, 2, -1, -12, 84, -37, -17, 37, 17, -52, -13, -6,
			71, -52, -37, 9, 11, -35, 12, -8, 41, -42, -3, 12, -8, 75, -48, -17, -17, 17, -12, 8, -15, 15, -13, 2, 15,
			-6, 2, 23, -33, 53, 26, -12, -6, 7, -6, 15, -13, 32, -19, 4, -3, 68, -50, 13, -14, -2, 9, -8, 26, 26, -67,
			-12, -6, 7, -6, 15, -13, 28, -11, -11, -9, 16, -3, 12, -8, 27, -17, -6, 2, 69, -50, 13, -14, -2, 9, -8, 1,
			-2, 18, 0, -2, -14, 0, -30, -13, 71, -77, 84, -54, -15, -13, 9, 3, -19, 89, -83, 10, 2, -7, 13, -19, -1, 3,
			13, 57, 12, -33, -45, 10, -14, 3, 6, 5, 68, -72, 7, -18, 83, -78, -1, 79, -37, 2, -1, -15, 18, 33, -83, -2,
			5, 0, 1, -3, -2, -44, -6, 7, -6, 15, -13, 41, -37, 11, -15, 13, -8, 8, -9, -6, 84, -48, -17, -17, 17, -12,
			8, -15, 15, -13, 47, -44, -6, 7, -6, 15, -13, 82, -46, -33, 53, 26, -20, 1, 12, 3, -9, -6, 11, 6, 2, -19,
			15, 21, -39, 19, 68, -50, 13, -14, -2, 9, -8, 26, 26, -82, 13, -14, 3, 1, 1, -5, 14, -20, 1, 12, 3, -9, -6,
			11, 6, 2, -19, 15, 21, -39, 19, 68, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, 25, 26, -80, -7, 19, 42, 26,
			-20, 3, 69, -35, -44, -6, 7, -6, 15, -13, 82, -54, -11, -11, -9, 16, 69, -83, 11, -7, -6, 9, 8, 68, -78, -1,
			-5, 84, -66, -3, 69, -78, 9, -2, 6, -19, 11, -13, 17, -20, 3, 69, -80, 15, -18, 0, -4, 8, -3, 14, 68, -76,
			7, -9, 7, -13, 12, 72, -83, 11, -7, -6, 9, 8, 68, -66, -3, 69, -70, -9, -6, 3, -11, 32, -35, 9, 2, -2, -5,
			13, -11, 3, -11, -5, 54, -37, 3, 2, -8, 75, -50, 13, -14, -2, 9, -8, 26, 26, -86, 17, -13, 9, 3, -3, 4, 1,
			-19, -14, 3, 1, 1, -5, 14, 69, -76, 7, -9, 7, -13, 12, 72, -73, -10, 83, -90, 21, -13, 3, -11, 32, -35, 9,
			2, -2, -5, 13, -11, 3, -11, -5, 54, -37, 3, 2, -8, 61, 0, 0 };
	private static int baseOffset = 150;
	static {
		// The key is built once, at class load, and is used only by doOriginalityCheck.
		originalityKey = decodeString(stringTable[50], (short) (stringTable[50] | 200), stringTable[37]);
	}

	UltralightEV1() {

	}

	/**
	 * Creates an UltralightEV1 through an Ultralight enabled transceive and a custom module
	 * 
	 * @param modules
	 *            custom module to be used
	 * @param key
	 *            version bytes of the tag
	 * @throws UltralightException
	 *             if the version bytes belong to no supported tag type
	 * @throws IOException
	 *             if the communication with the smart card fails
	 */
	UltralightEV1(CustomModules modules, byte[] key) throws UltralightException, IOException {
		if (modules == null) {
			throw new IllegalArgumentException(decodeString(stringTable[203], 396, stringTable[57]));
		}
		this.modules = modules;

		// Only an exact 8-byte match selects a variant. The two version arrays differ only in byte
		// 6 (0x0B versus 0x0E). Any other response, including null, throws.
		if (Arrays.equals(key, versionA)) {
			variant = Mode.modeOne;
			dataStartPage = 0;
			totalPages = 19;
			minPage = 2;
			maxPage = 19;
			ndefStartPage = 4;
			lastPage = 15;
			configPage = 16;
		} else if (Arrays.equals(key, versionB)) {
			variant = Mode.modeTwo;
			dataStartPage = 0;
			totalPages = 40;
			minPage = 2;
			maxPage = 40;
			ndefStartPage = 4;
			lastPage = 35;
			configPage = 37;
			// dynamicLockPage is set only here. On the 48-byte variant it stays 0.
			dynamicLockPage = 36;
		} else {
			throw new UltralightException(decodeString(stringTable[282], 885, stringTable[511]), 2);
		}

		tagType = TagType.ULTRALIGHT_EV1;

	}

	/**
	 * checks if the page is locked
	 * 
	 * @param pageIndex
	 *            page index
	 * @return true if page is locked
	 * @throws IOException
	 *             if the communication with the smart card fails
	 */
	@Override
	public boolean isPageLocked(int pageIndex) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[678], 276, stringTable[186]) + pageIndex);

		// Pages 0-1 and pages that are not writable are rejected before any exchange. Pages 2-15
		// are covered by the static lock bytes handled in ULBase.
		if (!isPageWritable(pageIndex) || pageIndex < 2) {
			throw new IllegalArgumentException(decodeString(stringTable[165], 305, stringTable[215]));
		}
		// Pages 16-35 are the only ones governed by the dynamic lock bytes, so anything above 35
		// is rejected.
		if (pageIndex < 16) {
			return super.isPageLocked(pageIndex);
		}

		else if (pageIndex > 35) {
			throw new IllegalArgumentException(decodeString(stringTable[165], 305, stringTable[215]));
		}

		// READ of page 0x24 (36) returns several pages, and only the first 4 bytes (page 36, the
		// dynamic lock page) are kept. In key[0] each bit covers two pages: bit 0 covers pages
		// 16-17 and bit 7 covers pages 30-31. In key[1], bit 0 covers pages 32-33 and bit 1 covers
		// pages 34-35.
		byte[] key = Arrays.copyOfRange(
				modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x24)), 0,
				4);

		if ((pageIndex >= 16) && (pageIndex < 18)) {
			if ((key[0] & 0x01) != 0) {
				return true;
			} else {
				return false;
			}
		}
		if ((pageIndex >= 18) && (pageIndex < 20)) {
			if ((key[0] & 0x02) != 0) {
				return true;
			} else {
				return false;
			}
		}
		if ((pageIndex >= 20) && (pageIndex < 22)) {
			if ((key[0] & 0x04) != 0) {
				return true;
			} else {
				return false;
			}
		}
		if ((pageIndex >= 22) && (pageIndex < 24)) {
			if ((key[0] & 0x08) != 0) {
				return true;
			} else {
				return false;
			}
		}
		if ((pageIndex >= 24) && (pageIndex < 26)) {
			if ((key[0] & 0x10) != 0) {
				return true;
			} else {
				return false;
			}
		}
		if ((pageIndex >= 26) && (pageIndex < 28)) {
			if ((key[0] & 0x20) != 0) {
				return true;
			} else {
				return false;
			}
		}
		if ((pageIndex >= 28) && (pageIndex < 30)) {
			if ((key[0] & 0x40) != 0) {
				return true;
			} else {
				return false;
			}
		}
		if ((pageIndex >= 30) && (pageIndex < 32)) {
			if ((key[0] & 0x80) != 0) {
				return true;
			} else {
				return false;
			}
		}
		if ((pageIndex >= 32) && (pageIndex < 34)) {
			if ((key[1] & 0x01) != 0) {
				return true;
			} else {
				return false;
			}
		}
		if ((key[1] & 0x02) != 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * lock the page specified by given page index
	 * 
	 * @param pageIndex
	 *            page index
	 * @throws IOException
	 *             if the communication with the smart card fails
	 */
	@Override
	public void lockPage(int pageIndex) throws IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[263], stringTable[386], stringTable[325]) + pageIndex);
		if (!isPageWritable(pageIndex) || pageIndex < 2) {
			throw new IllegalArgumentException(decodeString(stringTable[165], 305, stringTable[215]));
		}
		if (pageIndex < 16) {
			super.lockPage(pageIndex);
			return;
		} else if (pageIndex > 35) {
			throw new IllegalArgumentException(decodeString(stringTable[165], 305, stringTable[215]));
		}
		// The 48-byte variant has no dynamic lock page (dynamicLockPage stays 0), so pages 16-35
		// cannot be locked on it.
		if (variant == Mode.modeOne) {
			throw new IllegalArgumentException(decodeString(stringTable[2], 418, stringTable[511]));
		}
		// The current lock bytes are read first and only the wanted bit is ORed in, so locks
		// already set are kept. Lock bits are only ever set here, never cleared.
		byte[] key = Arrays.copyOfRange(
				modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x24)), 0,
				4);
		if ((pageIndex >= 16) && (pageIndex < 18)) {
			key[0] |= 0x01;
		} else if ((pageIndex >= 18) && (pageIndex < 20)) {
			key[0] |= 0x02;
		} else if ((pageIndex >= 20) && (pageIndex < 22)) {
			key[0] |= 0x04;
		} else if ((pageIndex >= 22) && (pageIndex < 24)) {
			key[0] |= 0x08;
		} else if ((pageIndex >= 24) && (pageIndex < 26)) {
			key[0] |= 0x10;
		} else if ((pageIndex >= 26) && (pageIndex < 28)) {
			key[0] |= 0x20;
		} else if ((pageIndex >= 28) && (pageIndex < 30)) {
			key[0] |= 0x40;
		} else if ((pageIndex >= 30) && (pageIndex < 32)) {
			key[0] |= 0x80;
		} else if ((pageIndex >= 32) && (pageIndex < 34)) {
			key[1] |= 0x01;
		} else {
			key[1] |= 0x02;
		}
		try {
			writePageVerified(0x24, Arrays.copyOfRange(key, 0, 4));
		} catch (SmartCardException e) {
			throw new IOException(e.getMessage(), e);
		}

		// The cache is updated only after the verified write succeeds. A failed write leaves the
		// earlier cached value.
		dynamicLockBytes = key;

	}

	/**
	 * checks if the block of page is locked
	 * 
	 * @param pageIndex
	 *            page index
	 * @return true if page is locked
	 * @throws IOException
	 *             if the communication with the smart card fails
	 */
	@Override
	public boolean isBlockOfPageLocked(int pageIndex) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[511], stringTable[44], stringTable[215]) + pageIndex);
		if (!isPageWritable(pageIndex) || pageIndex < 2) {
			throw new IllegalArgumentException(decodeString(stringTable[165], 477, stringTable[215]));
		}

		if (pageIndex < 16) {
			// Page 2 byte 2 holds the block bits that blockStaticLocking sets: 0x01 for page 3,
			// 0x02 for pages 4 to 9 and 0x04 for pages 10 to 15.
			byte[] staticLock = read(2);
			int blockBit = pageIndex == 3 ? 0x01 : (pageIndex < 10 ? 0x02 : 0x04);
			return pageIndex > 2 && (staticLock[2] & blockBit) != 0;
		} else if (pageIndex > 35) {
			throw new IllegalArgumentException(decodeString(stringTable[165], 305, stringTable[215]));
		}
		// Byte 2 of page 36 holds one bit per four-page block: bit 0 covers pages 16-19, up to bit
		// 4 for pages 32-35. These are the same five bits that lockTheBlockingOfAllDynamicPages
		// sets together as 0x1F.
		byte[] key = Arrays.copyOfRange(
				modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x24)), 0,
				4);
		if (pageIndex >= 16 && pageIndex < 20) {
			if ((key[2] & 0x01) != 0) {
				return true;
			} else {
				return false;
			}
		}

		if (pageIndex >= 20 && pageIndex < 24) {
			if ((key[2] & 0x02) != 0) {
				return true;
			} else {
				return false;
			}
		}

		if (pageIndex >= 24 && pageIndex < 28) {
			if ((key[2] & 0x04) != 0) {
				return true;
			} else {
				return false;
			}
		}

		if (pageIndex >= 28 && pageIndex < 32) {
			if ((key[2] & 0x08) != 0) {
				return true;
			} else {
				return false;
			}
		}

		if ((key[2] & 0x10) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * lock the block of pages containing the given page index
	 * 
	 * @param pageIndex
	 *            page index
	 * @throws IOException
	 *             if the communication with the smart card fails
	 */
	@Override
	public void lockBlockOfPage(int pageIndex) throws IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[407], 915, stringTable[203]) + pageIndex);

		if (!isPageWritable(pageIndex) || pageIndex < 2) {
			throw new IllegalArgumentException(decodeString(stringTable[165], 477, stringTable[215]));
		}

		if (pageIndex < 16) {
			try {
				super.blockStaticLocking(pageIndex);
			} catch (SmartCardException e) {
				throw new IOException(e.getMessage(), e);
			}
			return;
		} else if (pageIndex > 35) {
			throw new IllegalArgumentException(decodeString(stringTable[165], 305, stringTable[215]));
		}

		byte[] key = Arrays.copyOfRange(
				modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x24)), 0,
				4);

		if (pageIndex >= 16 && pageIndex < 20) {
			key[2] |= 0x01;
		} else if (pageIndex >= 20 && pageIndex < 24) {
			key[2] |= 0x02;
		} else if (pageIndex >= 24 && pageIndex < 28) {
			key[2] |= 0x04;
		} else if (pageIndex >= 28 && pageIndex < 32) {
			key[2] |= 0x08;
		} else {
			key[2] |= 0x10;
		}

		// Unlike lockPage, a failed write is only logged and the method returns normally. The
		// cache then keeps its old value.
		try {
			writePageVerified(0x24, Arrays.copyOfRange(key, 0, 4));
		} catch (SmartCardException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(stringTable[242], 872, stringTable[511]),
					e.getMessage(), e);
			return;
		}

		dynamicLockBytes = key;

	}

	/**
	 * Read current value of the 24 bit counter
	 * 
	 * @param counterIndex
	 *            Numeric counter index - values from 0 to 2
	 * @return 24 bit counter value in int format
	 * @throws IOException
	 *             if the communication with the smart card fails
	 * @throws UltralightException
	 *             if the card returns no data
	 */
	@Override
	public int counterRead(int counterIndex) throws IOException, UltralightException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[1041], 140, stringTable[242]) + counterIndex);

		if ((counterIndex < 0) && (counterIndex >= 3)) {
			throw new IllegalArgumentException(decodeString(stringTable[203], 592, stringTable[215]));
		}

		byte[] counterData = { 0x00, 0x00, 0x00, 0x00 };
		byte[] res = null;

		byte[] command = { 0x39, (byte) counterIndex };

		res = modules.getTransceive().apduExchange(command);

		// Only an empty response is rejected. The copy below needs at least three bytes, so a
		// shorter response throws ArrayIndexOutOfBoundsException.
		if (res.length == 0) {
			throw new UltralightException(decodeString(stringTable[203], 1250, stringTable[889]), 2);
		}

		// the card sends the counter least significant byte first
		System.arraycopy(res, 0, counterData, 0, 3);
		// These moves turn the three bytes received least significant first into a big-endian int
		// with a zero top byte. [r0,r1,r2,0] becomes [r0,r1,r2,r0], then [r2,r1,r2,r0], then
		// [r2,r1,r1,r0], then [r2,r2,r1,r0], then [0,r2,r1,r0]. For example, a response of 05 01
		// 00 reads as 0x000105 = 261.
		counterData[3] = counterData[0];
		counterData[0] = counterData[2];
		counterData[2] = counterData[1];
		counterData[1] = counterData[0];
		counterData[0] = 0;
		ByteBuffer wrapped = ByteBuffer.wrap(counterData);
		int value = wrapped.getInt();

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[511], 941, stringTable[728]) + value);
		return value;
	}

	/**
	 * Increment the 24 bit counter by specified value
	 * 
	 * @param counterIndex
	 *            Numeric counter index - values from 0 to 2
	 * @param value
	 *            value by which counter should be incremented
	 * @throws IOException
	 *             if the communication with the smart card fails
	 */
	@Override
	public void counterIncrement(int counterIndex, int value) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[972], 1044, stringTable[242]) + counterIndex
						+ decodeString((byte) (stringTable[704] - 1), 194, stringTable[1041]) + value);

		if ((counterIndex < 0) && (counterIndex >= 3)) {
			throw new IllegalArgumentException(decodeString(stringTable[203], 592, stringTable[215]));
		} else if (value <= 0) {
			throw new IllegalArgumentException(decodeString(stringTable[34], 1144, stringTable[282]));
		}

		// reorder to least significant byte first
		byte[] buff = ByteBuffer.allocate(4).putInt(value).array();
		buff[0] = buff[3];
		buff[3] = 0;
		byte temp = buff[1];
		buff[1] = buff[2];
		buff[2] = temp;
		modules.getTransceive().apduExchange(
				CustomModules.getUtility().append((byte) 0xA5, (byte) counterIndex, new byte[][] { buff }));
	}

	/**
	 * Determines whether a Flash write of the last write command was correctly
	 * finished (no flash tearing) or not.
	 * 
	 * @return {@code true} in case of a tearing event occurred while a Flash
	 *         write of the specified counter
	 * @param pageIndex
	 *            specified counter number the user want to verify
	 * @throws IOException
	 *             if the communication with the smart card fails
	 */
	@Override
	public boolean checkTearingEvent(int pageIndex) throws IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[34], 495, stringTable[728]) + pageIndex);
		if ((pageIndex < 0) && (pageIndex >= 3)) {
			throw new IllegalArgumentException(decodeString(stringTable[203], 592, stringTable[215]));
		}
		byte[] res;
		byte[] command = CustomModules.getUtility().append((byte) 0x3e, (byte) pageIndex);

		res = modules.getTransceive().apduExchange(command);

		// Only a first response byte of 0xBD counts as "no tearing", and any other value returns
		// true. An empty response throws ArrayIndexOutOfBoundsException.
		if (res[0] == (byte) 0xbd) {
			return false;
		}

		return true;
	}

	/**
	 * Authenticates to the password protected Ultralight EV1 card
	 * 
	 * @param pwdValue
	 *            password value
	 * @return response received from the card
	 * @throws IOException
	 *             if the communication with the smart card fails
	 */
	@Override
	public byte[] authenticatePwd(byte[] pwdValue) throws IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[1041], 1112, stringTable[271])
						+ CustomModules.getUtility().dumpBytes(pwdValue));

		// The password must be exactly 4 bytes. A null array throws NullPointerException here.
		if (pwdValue.length != 4) {
			throw new IllegalArgumentException(
					decodeString(stringTable[151], (short) (baseOffset | 0x409), stringTable[282]));
		}

		byte[] res = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x1b, pwdValue));

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[511], 1081, stringTable[271]) + CustomModules.getUtility().dumpBytes(res));
		// The counter is incremented after every exchange, whatever the card answered.
		LicenseManager.incrementCounter();
		return res;

	}

	/**
	 * Write new password to the password protected Ultralight EV1 card
	 *
	 * @param password
	 *            new password value
	 * @throws IOException
	 *             if the communication with the smart card fails
	 */
	@Override
	public void programPwd(byte[] password) throws IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[203], 97, stringTable[147]) + password);

		if (password.length != 4) {
			throw new IllegalArgumentException(decodeString(stringTable[889], 368, stringTable[282]));
		}
		// With variant 0, as left by the no-argument constructor, neither case matches and nothing
		// is sent.
		switch (variant) {
			case Mode.modeOne:
				// The password page is configPage + 2: 0x12 (18) for the 48-byte variant and 0x27
				// (39) for the 128-byte one. 0xA2 is the single-page WRITE.
				modules.getTransceive().apduExchange(
						CustomModules.getUtility().append((byte) 0xa2, (byte) 0x12, new byte[][] { password }));
				break;
			case Mode.modeTwo:
				modules.getTransceive().apduExchange(
						CustomModules.getUtility().append((byte) 0xa2, (byte) 0x27, new byte[][] { password }));
				break;
		}

	}

	/**
	 * Write new PACK to the password protected Ultralight EV1 card
	 *
	 * @param pack
	 *            new PACK value
	 * @throws IOException
	 *             if the communication with the smart card fails
	 */
	@Override
	public void programPack(byte[] pack) throws IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[269], 647, stringTable[147]) + pack);

		if (pack.length != 2) {
			throw new IllegalArgumentException(decodeString(stringTable[80], 683, stringTable[282]));
		}
		// The 2-byte PACK is padded with two zero bytes to fill one 4-byte page. That page is
		// configPage + 3: 0x13 (19) or 0x28 (40).
		byte[] password = new byte[4];
		System.arraycopy(pack, 0, password, 0, pack.length);

		switch (variant) {
			case Mode.modeOne:
				modules.getTransceive().apduExchange(
						CustomModules.getUtility().append((byte) 0xa2, (byte) 0x13, new byte[][] { password }));
				break;
			case Mode.modeTwo:
				modules.getTransceive().apduExchange(
						CustomModules.getUtility().append((byte) 0xa2, (byte) 0x28, new byte[][] { password }));
				break;
		}
	}

	/**
	 * Command can be used to enable the password protection.
	 * 
	 * @param allowRdAccess
	 *            if {@code false} write access protection, {@code true} read and
	 *            write access protection
	 * @param firstProtectedPage
	 *            address of first page to be protected.
	 * @throws SmartCardException
	 *             if the communication with the smart card fails on a protocol
	 *             level
	 * @throws IOException
	 *             if the communication with the smart card fails
	 *
	 */
	@Override
	public void enablePasswordProtection(boolean allowRdAccess, int firstProtectedPage)
			throws SmartCardException, IOException {

		// The first protected page must fit in the single configuration byte, 0..255.
		if (firstProtectedPage < 0x00 || firstProtectedPage > 0xFF) {
			throw new SmartCardException(
					decodeString(stringTable[50], (short) (stringTable[50] | 0x2e9), stringTable[40]), 2);
		}
		if (configBytes == null) {
			configBytes = read(configPage);
		}
		// configBytes must span at least 8 bytes, because bytes 4-7 are written to page configPage
		// + 1. Working on a copy keeps the cache unchanged until both writes have succeeded.
		byte[] w_configBytes = Arrays.copyOfRange(configBytes, 0, configBytes.length);

		// Byte 3 of the first configuration page takes the first protected page. This is why the
		// range check limits the value to one byte, 0..255.
		w_configBytes[3] = (byte) (firstProtectedPage);
		writePageVerified(configPage, Arrays.copyOfRange(w_configBytes, 0, 4));

		// true sets bit 7 of byte 4 and keeps its other bits. false sets the whole byte 4 to 0x00,
		// which clears every bit in that byte.
		if (allowRdAccess) {
			w_configBytes[4] |= 0x80;
		} else {
			w_configBytes[4] = 0x00;
		}
		// The two pages are written one after the other. If this second write fails, the first
		// page already holds the new start page on the card while configBytes still holds the old
		// data.
		writePageVerified(configPage + 1, Arrays.copyOfRange(w_configBytes, 4, 8));

		configBytes = w_configBytes;
	}

	/**
	 * read Validated Card Serial Log of the Ultralight EV1 card by applying
	 * random Number
	 * 
	 * @param UidToLog
	 *            data to log, 16 bytes
	 * @param mRandom
	 *            random value, 4 bytes
	 * @return first byte of the VCSL command response
	 * @throws IOException
	 *             if the communication with the smart card fails
	 *
	 */
	@Override
	public byte readVCSL(byte[] UidToLog, byte[] mRandom) throws IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[269], 624, stringTable[49]) + CustomModules.getUtility().dumpBytes(UidToLog)
						+ decodeString(stringTable[1019], 360, stringTable[407])
						+ CustomModules.getUtility().dumpBytes(mRandom));

		// The 16-byte and 4-byte inputs are sent back to back after 0x4B.
		if (UidToLog.length != 16 || mRandom.length != 4) {
			throw new IllegalArgumentException(decodeString(stringTable[151], 839, stringTable[282]));
		}
		byte[] res = modules.getTransceive().apduExchange(
				CustomModules.getUtility().append((byte) 0x4b, new byte[][] { UidToLog, mRandom }));

		// Only the first response byte is returned. An empty response throws
		// ArrayIndexOutOfBoundsException.
		return res[0];
	}

	/**
	 * Read signature over tag UID for genuinity verification
	 * 
	 * @return signature data read from the tag
	 * @throws IOException
	 *             if the communication with the smart card fails
	 *
	 */
	@Override
	public byte[] readSignature() throws IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[242], (short) (baseOffset | 0x208), stringTable[889]));

		// 0x3C is sent with address byte 0x00.
		return modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x3c, (byte) 0x00));
	}

	/**
	 * Readout of the version of the HW and SW.
	 * 
	 * @return {@code byte[]} response from tag
	 * @throws IOException
	 *             if the communication with the smart card fails
	 *
	 */
	@Override
	public byte[] getVersion() throws IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString((byte) (stringTable[1233] + 1), 614, stringTable[587]));

		return modules.getTransceive().apduExchange(new byte[] { (byte) 0x60 });
	}
	
	/**
	 * the user can read out a consecutive memory area.
	 * 
	 * @param pageIndexFrom
	 *            specified start address of the area.
	 * @param pageIndexTill
	 *            specified end address of the area.
	 * @return {@code byte[]} response from tag
	 * @throws IOException
	 *             if the communication with the smart card fails
	 *
	 */
	@Override
	public byte[] fastRead(int pageIndexFrom, int pageIndexTill) throws IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[678], 810, stringTable[21]) + pageIndexFrom
						+ decodeString(stringTable[1019], 721, stringTable[139]) + pageIndexTill);

		if (!isPageReadable(pageIndexFrom) || !isPageReadable(pageIndexTill)) {
			throw new IllegalArgumentException(decodeString(stringTable[165], 305, stringTable[215]));
		}

		// 58 is 0x3A. Both page numbers are sent as single bytes, and only their readability is
		// checked, not that pageIndexFrom <= pageIndexTill.
		return modules.getTransceive().apduExchange(new byte[] { (byte) 58, (byte) pageIndexFrom, (byte) pageIndexTill });

	}

	/**
	 * Do an originality check of the tag to get certainty that a genuine tag
	 * and not a clone is used for the secure transaction.<br />
	 * This method verifies the signature read from the tag against the UID of
	 * the tag.
	 * 
	 * @return true if the tag originality check is successful
	 *
	 */
	@Override
	public boolean doOriginalityCheck() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString((byte) -stringTable[247], 1272, stringTable[110]));
		boolean isGenuine = false;
		String statusString;

		try {
			byte[] signData = this.readSignature();
			byte[] cardId = this.getUID();

			// If the algorithm is unavailable, isGenuine stays false and the check reports a
			// non-genuine tag.
			try {
				isGenuine = Utilities.checkEcdaSignature(originalityKey, signData, cardId);

			} catch (NoSuchAlgorithmException e) {
				decodeString(stringTable[186], 993, stringTable[242]);
			}
			if (isGenuine) {
				statusString = decodeString(stringTable[108], 556, stringTable[57]);
				isGenuine = true;
			} else {
				statusString = decodeString(stringTable[269], 337, stringTable[678]);
			}

		} catch (IOException e) {
			statusString = decodeString(stringTable[31], stringTable[479], stringTable[282]);

		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[11], 1216, stringTable[110]) + statusString);
		return isGenuine;
	}

	/**
	 * get the Total memory of tag <br />
	 * 80 bytes for the Ultralight EV1 48 Byte tag, otherwise 164 bytes.
	 *
	 * @return the value with total memory in bytes
	 */
	@Override
	public int getTotalMemory() {
		byte[] vPageRegister = null;
		try {
			vPageRegister = modules
					.getTransceive().apduExchange(new byte[] {
					(byte) 0x60 });
		} catch (IOException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(stringTable[242], 872, stringTable[511]),
					e.getMessage(), e);
		}

		int size;
		// If the exchange failed, vPageRegister is still null. Arrays.equals then returns false,
		// so the larger size is reported.
		if (Arrays.equals(vPageRegister, versionA)) {
			size = 80;
		} else {
			size = 164;
		}
		return size;
	}

	/**
	 * Get the user memory of tag <br />
	 * 48 bytes for the Ultralight EV1 48 Byte tag, otherwise 128 bytes.
	 *
	 * @return the value with user memory in bytes
	 */
	@Override
	public int getUserMemory() {
		byte[] vPageRegister = null;
		try {
			vPageRegister = modules
					.getTransceive().apduExchange(new byte[] {
					(byte) 0x60 });
		} catch (IOException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(stringTable[242], 872, stringTable[511]),
					e.getMessage(), e);
		}

		int size;
		// As in getTotalMemory, a failed exchange leaves null and reports the 128-byte size.
		if (Arrays.equals(vPageRegister, versionA)) {
			size = 48;
		} else {
			size = 128;
		}
		return size;
	}

	/**
	 * getTagDeliveryType information about Tag delivery type
	 * 
	 * @return information about Tag Delivery type.
	 */
	@Override
	public String getTagDeliveryType() {
		try {
			if (tagType != TagType.ULTRALIGHT_EV1) {
				return null;
			}

			// Each test sends a new GET_VERSION exchange. The first test that matches decides the
			// result, so their order matters.
			if (getVersion()[3] == 0x03) {
				return decodeString(stringTable[1233], 545, stringTable[269]);
			}
			if (getVersion()[4] == 0) {
				return decodeString(stringTable[1019], 729, stringTable[269]);
			}
			if (getVersion()[6] == 0x0e) {
				return decodeString(stringTable[1019], 737, stringTable[269]);
			}
			if (getVersion()[6] == 0x0b) {
				return decodeString(stringTable[1233], 534, stringTable[269]);
			}
			if (getVersion()[6] == 0x11) {
				return decodeString(stringTable[1233], 265, stringTable[269]);
			}
		} catch (IOException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(stringTable[242], 872, stringTable[511]),
					e.getMessage(), e);

		}
		return null;
	}

	/**
	 * <li>It Sets the locking bits to max value so that they cannot be altered
	 * afterwards.
	 *
	 * @throws SmartCardException
	 *             if the communication with the smart card fails on a protocol
	 *             level
	 * @throws IOException
	 *             if the communication with the smart card fails
	 *
	 */
	@Override
	public void makeCardReadOnly() throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[203], (short) (stringTable[203] << 2), stringTable[269]));

		if (staticLockBytes == null)
			staticLockBytes = read(0x2);

		byte[] w_lockBytes = Arrays.copyOfRange(staticLockBytes, 0, staticLockBytes.length);

		// Page 2 bytes 2 and 3 are the static lock bytes. The OR keeps bits already set, and
		// setting lock bits cannot be undone on the card.
		w_lockBytes[2] |= 0xF8;
		w_lockBytes[3] |= 0xFF;
		writePageVerified(0x2, Arrays.copyOfRange(w_lockBytes, 0, 4));
		staticLockBytes = w_lockBytes;

		// The dynamic lock page exists only on the 128-byte variant. Its write failure is only
		// logged, while the static lock written above stays in place.
		if (variant == Mode.modeTwo) {
			if (dynamicLockBytes == null)
				dynamicLockBytes = read(dynamicLockPage);

			w_lockBytes = Arrays.copyOfRange(dynamicLockBytes, 0, dynamicLockBytes.length);

			w_lockBytes[0] |= 0xFF;
			w_lockBytes[1] |= 0xF3;

			try {
				writePageVerified(dynamicLockPage, Arrays.copyOfRange(w_lockBytes, 0, 4));
				dynamicLockBytes = w_lockBytes;
			} catch (SmartCardException e) {
				modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(stringTable[242], 872, stringTable[511]),
						e.getMessage(), e);
			}
		}
		// These messages are logged even when the dynamic lock write failed.
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[217], 119, stringTable[50]) + true);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(stringTable[242], 872, stringTable[511]),
				decodeString(stringTable[217], 972, stringTable[325]));
	}

	/**
	 * Check for the card presence and the card type
	 * 
	 * @return true if the card type is UltraLight EV1 tag type
	 *
	 */
	@Override
	public boolean isTagUltralightEV1() {

		byte[] vPageRegister = null;
		byte[] getVersion = { 0x60 };
		try {
			vPageRegister = modules.getTransceive().apduExchange(getVersion);
		} catch (IOException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(stringTable[242], 872, stringTable[511]),
					e.getMessage(), e);
		}

		// A matching tag must answer with exactly 8 bytes, with byte 0 equal to 0 and byte 2 equal
		// to 0x03.
		if (vPageRegister == null || vPageRegister.length != 8 || vPageRegister[0] != 0) {
			return false;
		}
		if (vPageRegister[2] != 0x03 || vPageRegister == null) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(stringTable[242], 872, stringTable[511]),
					decodeString(stringTable[144], 323, stringTable[1041])
							+ CustomModules.getUtility().dumpBytes(vPageRegister));
			return false;
		}
		modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(stringTable[242], 872, stringTable[511]),
				CustomModules.getUtility().dumpBytes(vPageRegister));
		return true;

	}

	/**
	 *
	 * Disables the locking and configuration Ultralightev1 card.
	 * <ul>
	 * <li>Locks static Pages, if it is not locked</li>
	 * <li>Makes the dynamic bytes as unlocked for Mifare Ultralight EV1(48)</li>
	 * <li>Locks dynamic Pages for Mifare Ultralight EV1(128)</li>
	 * <li>Locks the configuration pages</li>
	 *
	 * @throws IOException
	 *             if the communication with the smart card fails
	 * @throws SmartCardException
	 *             if the communication with the smart card fails on a protocol
	 *             level
	 *
	 */
	@Override
	public void disableLockingAndConfiguration() throws IOException, SmartCardException {

		// The three steps write separately and in this order. If one throws, the later steps are
		// skipped and the earlier writes stay on the card.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();

		lockTheConfiguration();
	}

	/**
	 *
	 * Locks the blocking all dynamic pages in the Ultralightev1 card.
	 * <ul>
	 * <li>makes the dynamic lock pages as locked</li>
	 * <ul>
	 *
	 * @throws IOException
	 *             if the communication with the smart card fails
	 * @throws SmartCardException
	 *             if the communication with the smart card fails on a protocol
	 *             level
	 *
	 */
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws IOException, SmartCardException {
		byte w_DynamicData[] = null;

		// Sets the 1Fh to the Dynamic Lock bytes to disable the locking of all the
		// Dynamic Lock bytes on the tag
		if (variant == Mode.modeTwo) {
			// Page 36 is the dynamic lock page of the 128-byte variant. OR 0x1F sets all five
			// block bits in byte 2 and keeps the other bits.
			byte[] dynamicData = read(36);
			w_DynamicData = Arrays.copyOfRange(dynamicData, 0, dynamicData.length);
			w_DynamicData[2] |= 0x1F;
		}
		// For the Ultralight EV1(48)
		else if (variant == Mode.modeOne) {
			return;
		}
		writePageVerified(36, Arrays.copyOfRange(w_DynamicData, 0, 4));
	}

	/**
	 *
	 * Locks the blocking of the configuration in the Ultralight EV1 card.
	 * <ul>
	 * <li>makes the lock configuration locked</li>
	 * <ul>
	 * 
	 * @throws IOException
	 *             if the communication with the smart card fails
	 * @throws SmartCardException
	 *             if the communication with the smart card fails on a protocol
	 *             level
	 *
	 */

	@Override
	public void lockTheConfiguration() throws IOException, SmartCardException {

		// Locks the blocking of all Configuration bytes related to byte 1 to read/write
		byte[] configurationData = read(configPage + 1);
		byte[] w_ConfigurationBytes = Arrays.copyOfRange(configurationData, 0, configurationData.length);

		// Bit 6 of byte 0 of page configPage + 1 is set. The OR keeps the other bits of that byte.
		w_ConfigurationBytes[0] |= 0x40;

		// configPage + 1 is 17 or 38, so the byte cast does not change the page number.
		writePageVerified((byte) (configPage + 1), Arrays.copyOfRange(w_ConfigurationBytes, 0, 4));

	}


	/**
	 * Decodes a string from the encoded string table.
	 */
	private static String decodeString(int lengthKey, int offset, int seed) {
		// Each string is rebuilt as a running difference. With o = offset, the first byte is 119 -
		// seed, and byte i (from 1) is byte i-1 minus stringTable[o + 4 + i]. The length is 66 -
		// lengthKey, so lengthKey 63 gives 3 bytes built from stringTable[o+5] and
		// stringTable[o+6]. A lengthKey of 66 throws ArrayIndexOutOfBoundsException on the first
		// store, and a larger one throws NegativeArraySizeException.
		offset = offset + 4;
		int current = 119 - seed;
		int length = 66 - lengthKey;
		byte[] table = stringTable;
		byte[] result = new byte[length];
		int index = -1;
		int lastIndex = length - 1;
		while (true) {
			++index;
			result[index] = ((byte) current);
			++offset;
			if (index == lastIndex) {
				break;
			}
			current -= table[offset];
		}

		// The hibyte constructor maps each byte b to the char (b & 0xff), so every char lies in
		// 0..255. intern() makes equal results share one instance.
		return new String(result, 0).intern();

	}

}

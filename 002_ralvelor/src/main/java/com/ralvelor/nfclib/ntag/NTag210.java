/*
 * Drives an NTAG210-type tag through the reader, with a fixed memory layout set in the
 * constructor: user pages 4 to 15, configuration on pages 16 and 17, and password and PACK on
 * pages 18 and 19. Every configuration change follows the same order: load the config cache
 * uidCache if it is null, copy it, change bytes in the copy, write the affected pages with
 * writePageVerified, and only then replace the cache. A successful authenticatePwd sets a flag
 * that onPageLockChange checks before page access. All error and log text is rebuilt at run time
 * by decodeString from the stringData table.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class NTag210 extends NTag implements com.ralvelor.nfclib.ntag.INTag210 {

	/**
	 * Copy of static lock page 2. makeCardReadOnly fills it on first use and reuses it after that.
	 */
	byte[] lockBytes = null;
	private int userPageOffset = 2;
	byte[] version;
	/**
	 * programPWDPack writes the four password bytes to passwordPage and the padded PACK to
	 * packPage.
	 */
	int passwordPage = 18, packPage = 19;
	private int staticLockPage = 2;
	/**
	 * Page 16. Its byte 3 is the first protected page. Cache bytes 4 to 7 are page 17: 0x80
	 * extends protection to reads, 0x40 is set by lockTheConfiguration, and the low three bits
	 * hold the limit.
	 */
	int configPage = 16;
	private int statusIndex = 0;
	/**
	 * Set in the constructor and passed to checkEcdaSignature by doOriginalityCheck.
	 */
	private String ecdaPublicKey;
	/**
	 * True only after authenticatePwd has received the expected PACK. Each new call clears it
	 * before anything is sent.
	 */
	private boolean authenticated;
	/**
	 * Signed difference table read by decodeString. Entries at fixed indexes also serve as seed
	 * arguments throughout the class.
	 */
	private static final byte[] stringData = {115, 119, 68, 124, -4, -8, 12, -14, -68, 51, -12, 15, 3, -8, 9, -25, -25, 52, 3,
			-17, 1, 3, 15, 1, -50, 21, 11, -1, 6, -6, -70, 36, 31, 18, -13, -67, 51, 20, -3, 4, -67, 48, 32, -1, 14,
			-88, 27, 7, -33, 27, -26, 0, 2, 1, 23, -22, 21, 18, 7, -20, -22, 22, 26, -2, 5, -3, 12, -83, 74, 11, -82,
			42, 46, -20, 12, -2, -4, -67, 13, -11, 66, 3, 1, 3, 12, 5, -18, 2, 11, -6, -68, 87, -20, 12, 10, -15, 15,
			-82, 66, 18, -12, -68, 71, 13, -2, -1, -76, 17, 1, 57, -71, 85, -4, -78, 17, 8, 50, 7, -18, 7, 56, -4, -14,
			-68, 49, 32, 5, -9, 12, -10, 7, 0, -77, 74, 6, -77, 66, -64, 78, -3, 10, 1, -2, 4, -81, 81, -14, 7, -1, -68,
			84, -10, 8, 7, -8, -7, -67, 67, 4, -68, 67, 4, 16, 4, -17, 1, 10, -77, 17, -15, 66, 14, -9, -67, 20, 32, -1,
			14, -88, 25, -23, 35, 56, -4, -14, -68, 9, -7, 19, -17, 49, 18, 7, -1, 15, -82, 10, -8, 68, 13, 0, -7, 4,
			-1, 15, -2, -16, 20, -10, 7, 0, -77, 67, 24, -4, -14, 15, -82, 66, 18, -12, -68, 66, 12, 1, 4, 9, -17, 0,
			-53, 28, -8, 12, -10, 6, -6, -70, 49, 18, 7, -1, -68, 29, 10, 1, -2, 4, -81, 49, 18, 7, -1, -68, 34, 36, 1,
			15, -12, 15, 1, -82, 74, 11, -82, 74, 6, 9, -20, 12, -2, -4, -67, 13, -11, 1, 66, 3, 1, 3, 12, 5, -14, 0,
			-67, 87, -20, 12, 10, -15, 15, -82, 66, 18, -12, -68, 71, 13, -2, -1, -76, 17, 5, 53, -71, 85, -4, -78, 17,
			20, 38, 51, 20, 13, 5, -11, 10, -12, 15, -82, 34, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -63,
			18, 19, 1, 5, -7, 4, -13, -67, 77, -6, 10, -6, 14, -11, -71, 74, 11, -82, 79, 2, 6, -83, 87, -20, 12, -2,
			-4, -67, 1, 55, 12, 12, -2, -4, -67, 87, -20, 12, 10, -15, 15, -82, 71, 10, 4, -81, 81, 8, -18, -67, 74, 11,
			-82, 20, 0, -17, 67, 8, 12, -69, -38, 45, -2, -1, -28, 18, 7, -1, -35, 36, 1, 15, -12, 15, 1, -82, 74, 11,
			-82, 42, 46, -20, 12, -2, -4, -67, 13, -11, 66, 3, 1, 3, 12, 5, -18, 2, 11, -6, -68, 87, -20, 12, 10, -15,
			15, -82, 66, 18, -12, -68, 71, 13, -2, -1, -76, 17, 1, 57, -71, 85, -4, -78, 39, 1, 35, 4, -11, 9, -26, 18,
			7, -1, -68, 51, -12, 15, 3, -8, 9, 0, 3, -17, 1, 3, 15, 1, 20, -3, 4, 6, 6, -6, -70, 49, 18, 7, -1, -68,
			-14, 3, 9, -42, 77, -6, 10, -6, 14, -11, -71, 38, 46, 1, -2, 4, -67, 5, 1, 6, -4, 18, -19, 17, -13, 6, -1,
			15, -16, 18, -16, 17, 4, 0, -17, 18, 0, -17, 0, 22, -15, 16, 2, -14, 3, 10, -12, 6, 1, 10, -16, 19, -16, -1,
			3, 19, -1, -12, 14, -16, 3, 0, 2, 7, -5, 19, -12, 2, 13, 0, -18, 9, 14, 0, -15, 14, 4, -12, 11, 2, -12, -4,
			37, 12, -11, -2, 14, -81, 49, 18, 19, 1, 5, -7, 4, -13, -67, 77, -6, 10, -6, 14, -11, -71, 80, 4, -81, 49,
			18, 19, 1, 5, -7, 4, -13, -67, 34, 35, 9, -74, 77, -6, 10, -6, 14, -11, -71, 74, 11, -82, 79, 2, 6, -83, 87,
			-20, 12, -2, -4, -67, 1, 55, 12, 12, -2, -4, -67, 87, -20, 12, 10, -15, 15, -82, 71, 10, 4, -81, 81, 8, -18,
			-67, 74, 11, -82, 20, 0, -17, 67, 8, 12, -83, 66, 14, -9, -67, 81, -14, 3, 9, -74, 74, 11, -82, 18, 6, -21,
			67, 8, 12, -69, 18, 19, 1, 5, -7, 4, -13, -67, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, 9, -7, 10, 7, -83, 70,
			14, 1, -2, 4, -67};
	/**
	 * Combined with OR masks to form decodeString arguments. For example, 12 | 0x20 = 44 gives a
	 * length of 110 - 44 = 66 characters.
	 */
	private static int stringSeed = 12;

	NTag210(CustomModules customModules) {
		super(customModules);
		byte seed = (byte) (stringSeed | 0x20);
		// With seed 44, the offset is 44 | 0x82 = 174, so the walk starts at index 682 - 174 = 508
		// and builds 66 characters.
		ecdaPublicKey = decodeString(seed, (short) (seed | 0x82), (byte) stringData[162]);
        authenticated = false;
		sizeBytes = 80; 
		maxNdefBytes = 48; 
		spare1 = 20; 
		spare2 = 12; 
		firstUserPage = 4;
		lastUserPage = 15; 
		maxPage = 19; 
		tagType = INTag.NTagType.NTAG210;
		// 12 | 0x51 = 93 gives 17 characters, and 12 | 0x270 = 636 starts the walk at index 46.
		tagDeliveryType = decodeString((byte) (stringSeed | 0x51), (short) (stringSeed | 0x270), (byte) stringData[72]);
		// Each instance keeps its own version; NTag210Lockable replaces it.
		version = NTagFactory.ntag210Signature;
	}

	@Override
	public CardDetails getCardDetails() {
		// Builds a new snapshot on each call from the layout fields and the reader's protocol
		// details.
		CardDetails cd = new CardDetails();
		/* Set the number of available User memory bytes. */
		cd.userMemory = maxNdefBytes;
		/* Set the total available memory bytes. */
		cd.totalMemory = sizeBytes;
		/* Set the version details for the card. */
		cd.version = version;
		/* Set the card name. */
		cd.cardName = getTagName();

		cd.deliveryType = getTagDeliveryType();

		// The vendor ID is a constant here and is not read from the tag.
		cd.vendorID = 0x04;

		ProtocolDetails pd = getReader().getProtocolDetails();
		// With no protocol details, uid, atqa, sak and maxTranscieveLength keep their defaults of
		// null, null, 0 and -1.
		if (pd != null) {
			cd.uid = pd.uid;
			cd.atqa = pd.atqa;
			cd.sak = pd.sak;
			cd.maxTranscieveLength = pd.maxTransceiveLength;
		}
		return cd;
	}

	@Override
	public void programPWDPack(byte[] key, byte[] pack) throws SmartCardException, IOException {
		// Throws with code 2 before any write, so a bad length leaves both pages untouched.
		if (key.length != 4 || pack.length != 2) {
			byte seed = (byte) stringData[51];
			throw new SmartCardException(decodeString(seed, (short) (seed | 0x6d), (byte) stringData[574]), 2);
		}
		writePageVerified(passwordPage, key, false);
		// copyOfRange pads with zeros past the source length, so a PACK of {a, b} is written as
		// {a, b, 0, 0}.
		writePageVerified(packPage, Arrays.copyOfRange(pack, 0, 4), false);
	}

	@Override
	public void enableMirroring(MirrorType mirrorType, int startPage, byte offset) throws SmartCardException, IOException {
		// Only UID mirroring and switching mirroring off are handled. The two counter types return
		// without touching the tag.
		if (mirrorType != MirrorType.UID_ASCII_MIRROR && mirrorType != MirrorType.NO_ASCII_MIRROR) {
			return;
		}
		if (mirrorType != MirrorType.NO_ASCII_MIRROR) {
			// The range is checked only when mirroring is switched on. For example, startPage 13
			// throws with code 2.
			if (startPage < 4 || startPage > 12) {
				byte seed = (byte) (stringData[71] - 1);
				throw new SmartCardException(
						decodeString(seed, (short) (seed | 0x190), (byte) stringData[395]), 2);
			}
			if (offset > 3 || offset < 0) {
				throw new SmartCardException(decodeString((byte) (stringData[363] - 1), (short) 563, (byte) stringData[253]), 2);
			}
		}
		// Reads the config pages once. Later steps index bytes 4 to 7, so the cache must cover
		// page 17 as well.
		if (uidCache == null) {
			uidCache = read(configPage);
		}
		byte[] temp = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		if (mirrorType == MirrorType.UID_ASCII_MIRROR) {
			// Byte 0 is first zeroed and then rebuilt. For offset 2 with UID mode (code 1): (2 <<
			// 4) | (1 << 6) = 0x20 | 0x40 = 0x60.
			byte value = (byte) (offset << 4);
			temp[0] = (byte) 0x00; 
			temp[0] |= value; 
			temp[0] |= (byte) (MirrorType.getCode(mirrorType) << 6);
			temp[2] = (byte) startPage; 
		} else {
			temp[0] = (byte) 0x00;
			temp[2] = (byte) 0x00; 
		}
		// The cache is replaced only after the write returns, so a failed write leaves the old
		// values cached.
		writePageVerified(configPage, Arrays.copyOfRange(temp, 0, 4), true);
		uidCache = temp;
	}

	@Override
	public void setMirrorPage(int startPage) throws SmartCardException, IOException {
		if (startPage < 4 || startPage > 12) {
			byte seed = (byte) (stringData[71] - 1);
			throw new SmartCardException(decodeString(seed, (short) (seed | 0x190), (byte) stringData[395]), 2); 
		}
		if (uidCache == null) {
			uidCache = read(configPage);
		}
		byte[] temp = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		// Only byte 2 changes, so the mirror type and offset bits in byte 0 are kept.
		temp[2] = (byte) startPage;
		writePageVerified(configPage, Arrays.copyOfRange(temp, 0, 4), true);
		uidCache = temp;
	}

	@Override
	public void enablePasswordProtection(boolean pwdprotAll, int startPage) throws SmartCardException, IOException {
		// The range 0 to 255 is what fits the single byte 3.
		if (startPage < 0 || startPage > 255) {
			throw new SmartCardException(decodeString((byte) (stringSeed | 0x20), (short) 289, (byte) stringData[342]), 2);
		}

		if (uidCache == null) {
			uidCache = read(configPage);
		}
		byte[] temp = Arrays.copyOfRange(uidCache, 0, uidCache.length);

		// byte 3 of the config page holds the first protected page
		temp[3] = (byte) startPage;

		writePageVerified(configPage, Arrays.copyOfRange(temp, 0, 4), true);

		if (pwdprotAll) {
			// Sets or clears 0x80 in page 17 byte 0, which decides whether onPageLockChange also
			// blocks reads. Page 16 has already been written at this point.
			temp[4] = (byte) (temp[4] | 0x80);
		} else {
			temp[4] = (byte) (temp[4] & 0x7f);
		}

		writePageVerified(configPage + 1, Arrays.copyOfRange(temp, 4, 8), true);

		uidCache = temp;
	}

	@Override
	public void setNegativePwdLimit(byte value) throws SmartCardException, IOException {
		// Three bits, so only 0 to 7 are accepted. For example, with byte 4 at 0x85, value 3 gives
		// (0x85 & 0xF8) | 3 = 0x83.
		if (value < 0 || value > 7) {
			throw new SmartCardException(decodeString((byte) stringData[363], (short) (stringSeed | 0x260), (byte) -stringData[106]), 2);
		}

		if (uidCache == null) {
			uidCache = read(configPage);
		}
		byte[] temp = Arrays.copyOfRange(uidCache, 0, uidCache.length);

		// The limit bits are cleared before the new value is set. Other bits in byte 4 stay set.
		temp[4] = (byte) ((temp[4] & ~0x07) | value);

		writePageVerified(configPage + 1, Arrays.copyOfRange(temp, 4, 8), true);

		uidCache = temp;
	}

	@Override
	public void authenticatePwd(byte[] pwd, byte[] expectedPack) throws SmartCardException, IOException {
		if (pwd.length != 4) {
			throw new SmartCardException(decodeString((byte) stringData[124], (short) (stringSeed | 0x151), (byte) stringData[41]),
					2);
		}

		// Cleared first, so any exception thrown below leaves the instance unauthenticated.
		authenticated = false;
		// Sends command 0x1B followed by the four password bytes. The tag's answer is compared
		// against expectedPack.
		byte[] ret = sendApdu(CustomModules.getUtility().append(new byte[][] { { (byte) 0x1b }, pwd }));

		// A reply that is not 2 bytes or does not match expectedPack throws with code 1. A bad
		// password length throws with code 2.
		if (ret.length != 2) {
			throw new SmartCardException(decodeString((byte) (stringSeed | 0x50), (short) (stringSeed | 0xb3), (byte) stringData[41]), 1); 
		}

		if (!Arrays.equals(ret, expectedPack)) {
			throw new SmartCardException(
					decodeString((byte) stringData[352], (short) stringData[51], (byte) stringData[41]), 1); 
		}
		authenticated = true;
	}

	@Override
	public byte[] getVersion() throws SmartCardException, IOException {
		// Returns the raw reply to command 0x60 without checking it.
		return sendApdu(new byte[] { 0x60 });
	}

	@Override
	public void enableConfigPwdProtection(boolean pwdprotection) throws SmartCardException, IOException {
		if (uidCache == null) {
			uidCache = read(configPage);
		}
		byte[] temp = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		// The first protected page, compared against configPage (16).
		int configpage_bin = CustomModules.getUtility().bytesToInt(new byte[] { temp[3] });

		if (pwdprotection) {
			// When enabling, the boundary is lowered to 16 if it lies above, so the config pages
			// fall inside the protected range. A lower boundary is kept.
			if (configpage_bin > configPage) {
				temp[3] = (byte) configPage;
			}
			writePageVerified(configPage, Arrays.copyOfRange(temp, 0, 4), true);
		} else {
			if (configpage_bin <= configPage) {
				// When disabling, a boundary at or below 16 is moved to 20. For example, 4 becomes
				// 20, which is past the last page, maxPage 19.
				temp[3] = (byte) (configPage + 4);
			}
			writePageVerified(configPage, Arrays.copyOfRange(temp, 0, 4), true);
		}
		uidCache = temp;
	}

	@Override
	public byte[] readSignature() throws SmartCardException, IOException {
		// Command 0x3C with address 0. The raw reply is what doOriginalityCheck verifies.
		return sendApdu(new byte[] { 0x3c, 0 });
	}

	@Override
	public byte[] fastRead(int startPage, int endPage) throws SmartCardException, IOException {
		validatePage(startPage);
		validatePage(endPage);
		// The access check runs for the start page and the end page before command 0x3A is sent.
		onPageLockChange(startPage, true);
		onPageLockChange(endPage, true);
		return sendApdu(new byte[] { 0x3a, (byte) startPage, (byte) endPage });
	}

	@Override
	public boolean doOriginalityCheck() throws NoSuchAlgorithmException, SmartCardException, IOException {
		// Verifies the tag's signature over its UID with the public key from the constructor.
		return modules.getCrypto().checkEcdaSignature(ecdaPublicKey, readSignature(), getUID());
	}

	@Override
	public byte[] getConfigBytes() throws SmartCardException, IOException {
		// Both branches return a copy of the first 8 bytes, so callers cannot change the cache.
		if (uidCache == null) {
			uidCache = read(configPage);
			return Arrays.copyOfRange(uidCache, 0, 8);
		} else {
			return Arrays.copyOfRange(uidCache, 0, 8);
		}

	}

	@Override
	public void writeConfigBytes(byte[] configBytes) throws SmartCardException, IOException {
		if (configBytes.length != 8) {
			throw new SmartCardException(decodeString((byte) (stringData[363] - 1), (short) (stringSeed | 0x1f0), (byte) (stringSeed | 0x23)), 2);
		}
		// Page 16 is written before page 17. Afterwards the cache is an 8-byte copy of the
		// argument.
		writePageVerified(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);
		writePageVerified(configPage + 1, Arrays.copyOfRange(configBytes, 4, 8), true);
		uidCache = Arrays.copyOfRange(configBytes, 0, configBytes.length);
	}

	@Override
	final void onPageLockChange(int page, boolean isRead) throws SmartCardException, IOException {
		// Once authenticatePwd has succeeded, the password checks on this instance are skipped
		// until the next authenticatePwd call, which clears the flag first.
		if (authenticated) {
			super.onPageLockChange(page, isRead);
			return;
		}
		if (uidCache == null) {
			// Loaded with a raw 0x30 READ of the config page. For example, with byte 3 = 16 and
			// byte 4 = 0x00, writing page 16 throws but reading it passes. With byte 4 = 0x80, the
			// read throws too.
			uidCache = sendApdu(new byte[] { 0x30, (byte) configPage });
		}
		byte[] temp = Arrays.copyOfRange(uidCache, 0, uidCache.length);
		// Byte 3 of the config cache is the first protected page. Until authenticatePwd succeeds,
		// any write at or above it throws, and any read too when bit 0x80 of byte 4 is set.
		// fastRead passes true (a read); write and writePageVerified pass false.
		if (page >= CustomModules.getUtility().bytesToInt(new byte[] { temp[3] })
				&& (!isRead || (temp[4] & 0x80) == 0x80)) {
			// Reads and writes get different messages, and both use code 2.
			if (isRead && (temp[4] & 0x80) == 0x80) {
				byte seed = (byte) stringData[111];
				throw new SmartCardException(decodeString((short) 97, (short) 203, (byte) stringData[116]) + page
						+ decodeString(seed, (short) (seed | 0x120), (byte) stringData[51]), 2); 
			}
			byte seed = (byte) stringData[111];
			throw new SmartCardException(decodeString((short) 97, (short) 453, (byte) stringData[363]) +

			page + decodeString(seed, (short) (seed | 0x120), (byte) stringData[51]), 2); 
		}
		// Passing pages still go through the inherited lock check.
		super.onPageLockChange(page, isRead);
	}

	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) 106, (short) 566, (byte) stringData[72])
				, decodeString((byte) stringData[91], (short) 658, (byte) stringData[395]));

		if (lockBytes == null) {
			lockBytes = read(staticLockPage);
		}
		byte[] temp = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);

		// OR only adds bits: the upper half of byte 2 and all of byte 3 are set, and existing lock
		// bits stay set.
		temp[2] = (byte) (temp[2] | 0xf0);

		temp[3] = (byte) (temp[3] | 0xff);

		writePageVerified(staticLockPage, Arrays.copyOfRange(temp, 0, 4), true);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) 106, (short) 566, (byte) stringData[72])
				, decodeString((byte) -stringData[45], (short) 679, (byte) stringData[91]) + true);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) 106, (short) 566, (byte) stringData[72])
				, decodeString((byte) -stringData[45], (short) 224, (byte) -stringData[106]));
	}

	@Override
	public boolean isPageLocked(int page) throws SmartCardException, IOException {
		return super.isPageLocked(page);
	}

	@Override
	public void disableLockingAndConfiguration() throws SmartCardException, IOException {
		// The inherited static lock step runs first, then the configuration lock.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheConfiguration();
	}

	@Override
	public void lockTheConfiguration() throws SmartCardException, IOException {
		// Reads page 17 directly rather than from uidCache, and leaves uidCache unchanged.
		byte[] protRead = read(configPage + 1);
		byte[] temp = Arrays.copyOfRange(protRead, 0, protRead.length);
		// Sets 0x40 in byte 0 and keeps the other bits.
		temp[0] = (byte) (temp[0] | 0x40);
		writePageVerified((byte) (configPage + 1), Arrays.copyOfRange(temp, 0, 4), true);
	}

	/*
	 * Rebuilds a string from the encoded table: every character is the previous
	 * one plus the next table entry minus one.
	 */
	private static String decodeString(short lengthSeed, short offsetSeed, short firstCharSeed) {
		// The first character is firstCharSeed + 32. Later ones follow the table differences, each
		// truncated to its low 8 bits when stored.
		int current = firstCharSeed;
		current += 32;
		byte[] table = stringData;
		// index is incremented before each read, so the first difference used is at 683 -
		// offsetSeed.
		int index = 682 - offsetSeed;
		int written = 0;
		int length;
		// lengthSeed must be below 110. At 110 the first store overflows the empty array, and
		// above 110 the array size is negative.
		byte[] chars = new byte[length = 110 - lengthSeed];
		while (true) {
			chars[written++] = (byte) current;
			index++;
			if (written == length) {
				// The high byte is 0, so each stored byte maps to the char of its unsigned value.
				return new String(chars, 0).intern();
			}
			current = current + table[index] - 1;
		}
	}

	/**
	 * Codes 0 to 3 go into bits 6 and 7 of config byte 0 via enableMirroring.
	 */
	public enum MirrorType {
		NO_ASCII_MIRROR((byte) 0), UID_ASCII_MIRROR((byte) 1), NFC_CNT_ASCII_MIRROR((byte) 2), UID_NFC_CNT_ASCII_MIRROR(
				(byte) 3);

		private byte code = 0;

		MirrorType(byte value) {
			code = value;
		}

		static byte getCode(MirrorType value) {
			return value.code;
		}
	}

	/**
	 * Non-static inner class, so each instance is tied to an NTag210. Its public fields are plain
	 * values filled by getCardDetails.
	 */
	public class CardDetails {

		/**
		 * The text name of the card type.
		 */
		public String cardName = "";

		/**
		 * The delivery type of the card type.
		 */
		public String deliveryType = "";

		/**
		 * The vendor ID.
		 */
		public int vendorID = -1;

		/**
		 * The user memory available in this card
		 */
		public int userMemory = 0;

		/**
		 * The full addressable memory of the card.
		 */
		public int totalMemory = -1;

		/**
		 * The UID of the card.
		 */
		public byte[] uid = null;

		/**
		 * Identifies the version of card.
		 */
		public byte[] version = null;

		/**
		 * These three are copied from ProtocolDetails and keep these defaults when the reader
		 * returns none.
		 */
		public byte[] atqa = null;
		public short sak = 0;
		public int maxTranscieveLength = -1;

		public CardDetails() {
			super();
		}
	};
}

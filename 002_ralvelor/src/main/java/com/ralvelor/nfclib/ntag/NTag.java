/*
 * Provides the shared page-level operations for NTAG-family tags over a transceive module:
 * exchanging raw commands, checking page ranges, reading and writing 4-byte pages, setting lock
 * bits, and reading or writing an NDEF TLV across the user pages. Every command goes through
 * sendApdu (or the static getVersion2), which logs the exchange and turns a single-byte error
 * reply found in errorMessages into a SmartCardException. The page-bound fields drive validatePage
 * and validateReadPage, and the write paths call the onPageLockChange hook before sending. The
 * lock page and capability page are read once and cached in fields. All log and error texts are
 * built at run time by decodeString from the static byte table, so the table must be initialized
 * before the static block that fills errorMessages and tagNames.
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

public abstract class NTag implements INTag {

    /**
     * Default tag type; getType and getTagName report this value, and getUID uses it to choose the
     * UID byte layout.
     */
    NTagType tagType = NTagType.NTAG203;
    private static HashMap errorMessages;
    /**
     * The page bounds below start at zero, and validatePage treats minPage..maxPage as an
     * inclusive range, so while both are zero only page 0 passes that check.
     */
    int sizeBytes = 0x00;
    int maxNdefBytes = 0;
    int spare1 = 0;
    int spare2 = 0;
    int firstUserPage = 0;
    int lastUserPage = 0;
    int maxPage = 0;
    int minPage = 0;
    /**
     * Lowest page accepted by validateReadPage, which the write paths use as their lower bound, so
     * pages 0 and 1 are rejected for writes by default.
     */
    int minWritablePage = 0x02;
    /**
     * Page read by isT2T and loadCapabilityContainer; writeOTPBytes targets page 3 directly rather
     * than this field.
     */
    private int capabilityPage = 0x03;
    String tagDeliveryType = "";
    /**
     * Page whose bytes 2 and 3 hold the per-page lock bits and block-locking bits used by
     * lockPage, blockStaticLocking and isPageLocked.
     */
    private int lockBytesPage = 0x02;
    /**
     * Set only by getUID when page 0 starts with byte 4, and never reset, so isNXP keeps returning
     * true after one such read.
     */
    private boolean nxpDetected = false;
    byte[] uidCache = null;
    /**
     * Holds the whole reply from the first read of the lock page; each lock method copies it,
     * changes the copy, and stores the copy back only after a verified write succeeds.
     */
    private byte[] lockBytesCache = null;
    /**
     * Filled once by loadCapabilityContainer; after that it is never reread, so later capability
     * checks do not touch the tag.
     */
    byte[] capabilityCache = null;
    byte[] dataCache = null;
    /**
     * Supplies the logger and the transceive channel used by every tag exchange in this class.
     */
    protected CustomModules modules;
    private static EnumMap<NTagType, String> tagNames;
    /**
     * Source table for decodeString; each string starts at an offset and is rebuilt from
     * successive deltas, so changing any entry changes every text that spans it.
     */
    private static final byte[] encodedData = {28, 74, -2, -123, 7, -18, 7, -20, -1, 4, 32, 5, -9, 12, -10, 14, -16, -68, 34,
            35, 9, 4, 2, 9, -10, -6, 0, 4, -1, 9, -7, 10, 7, -69, 7, -18, 7, -20, 0, 6, 7, -18, 7, -20, 0, 5, 7, -18, 7,
            -20, 0, 3, 7, -18, 7, -20, 0, 2, 7, -18, 7, -20, 0, 0, 19, 10, -9, 6, 6, -6, -70, 85, -4, -78, 36, 31, 18,
            -13, -41, -25, 11, 4, -11, 9, -23, 34, -18, 20, -10, -5, -22, 36, -11, 9, -1, 6, -6, -70, 1, 74, 11, -82,
            47, 34, 6, -83, 81, 0, 5, 1, -9, -6, 11, -6, -68, 71, 10, 4, -81, 85, -11, -2, -68, 81, -14, 7, -1, -68, 66,
            4, 1, 15, -12, 15, 1, -82, 72, 12, -12, -3, 20, -14, 14, -81, 85, -11, -6, 14, -77, 18, 5, -20, 80, 4, -81,
            77, -6, 15, 1, -82, 85, -11, -6, 14, -77, 20, -6, -11, 86, -1, -13, -68, 67, 11, 4, -11, 9, -38, 54, -10,
            -12, 13, -3, -5, -22, 36, -11, 9, -1, 6, -6, -70, 66, 16, -6, -58, 37, 12, -11, -2, 14, -81, 51, 20, -3, 4,
            -67, 80, 4, -81, 56, 28, -8, 12, -14, -68, 66, 3, 1, 3, 15, 1, -82, 69, 2, 10, -4, -3, 0, -67, 74, 6, -77,
            36, 31, 16, -14, 2, 8, 4, -2, 12, 6, -88, 36, 45, 0, 7, -18, 9, 6, -8, 14, 11, 4, -11, 9, -23, 34, -18, 20,
            -10, -5, -22, 36, -11, 9, -1, 6, -6, -70, 1, 51, -12, 15, 3, -8, 9, 0, 3, -17, 1, 3, 15, 1, 18, 7, -1, -68,
            -4, -8, 12, -14, -68, 51, -12, 15, 3, -8, 9, -25, -25, 52, 3, -17, 1, 3, 15, 1, -50, 28, -8, 12, -14, -68,
            34, 35, 1, 3, 15, 1, -82, 74, 11, -82, 37, 34, 10, -4, -3, 0, -53, 20, -3, 4, -67, 34, 35, 1, 3, 15, 1, -82,
            74, 11, -82, 37, 34, 10, -4, -3, 0, -53, -12, 11, -42, 71, 10, 4, -81, 74, 6, 9, -20, 12, -2, -4, -67, 66,
            21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 68, 13, 7, -6, 7, -14, 14, -81, 80, 8, -16, 14, -11,
            7, 4, 9, -72, 7, -18, 7, -38, 42, -22, 18, -34, 18, 27, -9, 2, 2, -37, 53, -7, 11, -53, 77, -6, 10, -6, 14,
            -11, -71, 84, -10, 8, 7, -8, -7, -67, 67, 4, -68, 77, -6, 15, 1, -82, 85, -11, -6, 14, -77, 6, 64, -67, 67,
            24, -4, -14, 15, -68, -12, 11, -42, 71, 10, 4, -81, 34, 50, -15, 8, 12, -14, 14, -81, 77, 4, -11, 9, -5, 0,
            -67, 85, -4, -78, 42, -22, 18, -20, 31, 18, -13, -67, 74, 11, -82, 47, 34, 6, -83, 47, 23, 2, 2, -69, 39,
            42, 4, -4, -11, 20, -14, 0, -53, 7, -18, 7, -12, -3, 4, -67, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24,
            -25, 66, 4, 1, 15, -12, 15, 1, -56, -25, 11, 4, -11, 9, -23, 34, -18, 20, -10, -5, -22, 36, -11, 9, -1, 6,
            -6, -70, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66, 4, 1, 15, -12, 15, 1, -56, -25, 11, -34,
            18, 7, -1, -24, 36, -11, 9, -5, 0, -67, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66, 4, 1, 15,
            -12, 15, 1, -56, -25, 30, 20, -18, -64, 77, -6, 10, -6, 14, -11, -71, 52, 22, 8, 7, -8, -7, -67, 67, 4, -68,
            21, -19, 67, 24, -4, -14, 15, 74, 11, -82, 45, 36, -11, 9, -5, 0, -67, 66, 14, -9, -67, 47, 34, 6, -83, 34,
            54, -20, 9, 4, -10, 9, -6, 4, 8, -75, 71, 10, 4, -81, 56, 28, -8, 12, -10, 6, -6, -56, 13, 0, -7, 4, -1,
            -15, 28, -8, 12, -14, -42, -25, 37, 30, 20, -18, -64, 85, -4, -78, 67, 4, -68, 85, -1, -16, 14, 6, -15, 7,
            14, -16, 0, -41, -25, -9, 2, 2, -37, 46, 25, 15, 1, -17, 7, -1, -68, 45, 26, 10, -6, 14, -11, -71, 85, -4,
            -78, 67, 4, -68, 51, 20, -3, 4, -67, 27, -25, 7, -18, 7, -20, 0, 0, 70, -84, -12, 11, -42, 71, 10, 4, -81,
            38, 1, 12, 3, -2, -1, -44, 56, 28, -8, 12, -14, -68, 38, 46, 1, -2, 4, -81, 42, -22, 18, -20, 32, 5, -9, 12,
            -10, 14, -16, -68, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, 9, 2, 7, -83, 88, -21, 19, -82, 79, 2, 6, -83, 83,
            -12, -1, 3, 5, 14, -16, 0, -66, 28, -8, 12, -10, 6, -6, -70, 85, -11, -2, -68, 68, 13, 0, -7, 4, -1, 15, -2,
            -16, 20, -10, 7, 0, -77, 74, 11, -82, 71, -4, 9, 4, -6, 0, -53, 1, 1, -9, 2, 2, -37, 53, -7, 11, -53, 27,
            -25, 36, -11, 9, -1, 6, -6, -70, 52, 23, 6, -6, 6, -6, -68, 81, -14, 7, -1, -68, 74, 11, -82, 47, 34, 6,
            -83, 81, 0, 5, 1, -9, -6, 11, -6, -68, 71, 10, 4, -81, 85, -11, -2, -68, 81, -14, 7, -1, -68, 66, 4, 1, 15,
            -12, 15, 1, -82, 72, 12, -12, -3, 20, -14, 14, -81, 85, -11, -6, 14, -77, 18, 5, -20, 80, 4, -81, 77, -6,
            15, 1, -82, 85, -11, -6, 14, -77, 20, -6, -11, 86, -1, -13, -68, 77, 4, -11, 9, -8, 11, 4, -11, 9, -74, 66,
            16, -6, -58, 4, -11, 9, -26, 18, 7, -1, -68, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66, 4, 1,
            15, -12, 15, 1, -56, -25, -4, -8, 12, -14, -68, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66, 4,
            1, 15, -12, 15, 1, -56, -25, 34, -78, 47, 23, 2, 2, -69, 46, 25, 15, 1, -17, 7, -1, -68, 53, -7, 11, -53,
            74, 11, -82, 71, 10, 7, -6, -9, -67, 13, -11, 36, 31, 18, -13, -67, 74, 11, -82, 79, 2, 6, -83, 79, -9, 2,
            2, -69, 71, 10, 4, -4, -11, 20, -14, 1, 0, -53, 7, -18, 7, -38, 42, -22, 18, -34, 49, -3, 10, -1, -50, 18,
            27, 18, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11, -82, 79, 2, 6, -83, 87, -20, 12, -2, -4, -67, 13,
            -11, 55, 12, 12, -2, -4, -67, 81, -14, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11, -82, 71, 13, -2,
            -1, -76, 6, 64, -67, 85, -4, -78, 6, 64, -67, 66, 14, -9, -14, 31, -13, 14, -81, 81, -14, 7, -1, -68, 66, 4,
            1, 15, -12, 15, 1, -82, 74, 11, -82, 71, 13, -2, -1, -76, 6, 64, -67, 85, -4, -78, 6, 64, -2, 20, -18, -38,
            -25, 4, -11, 9, -26, 18, 7, -1, -68, 51, -12, 15, 3, -8, 9, 0, 3, -17, 1, 3, 15, 1, 7, -18, 7, -38, 42, -22,
            18, -34, 49, -3, 10, -1, -50, 19, 26, -12, 11, -42, 71, 10, 4, -81, 38, 1, 12, 3, -2, -1, -44, 88, -4, -8,
            12, -14, -68, 70, 14, 1, -2, 4, -67, 26, -2, 4, 2, 9, -8, -77, 38, 46, 1, -2, 4, -67, 30, 20, -18, -64, 77,
            -6, 10, -6, 14, -11, -71, 84, -10, 8, 7, -8, -7, -67, 67, 4, -68, 21, -19, 67, 24, -4, -14, 15, 13, 0, -7,
            4, -1, -15, 28, -8, 12, -14, -42, -25, 37, 30, 20, -18, -64, 85, -4, -78, 67, 4, -68, 83, -12, -3, 4, -34,
            39, -5, 9, 6, -51, -25, 7, -18, 7, -38, 42, -22, 18, -34, 19, 26, 7, -18, 7, -20, 0, 3, 20, 7, -18, 7, -20,
            -1, 4, 20, 7, -18, 7, -20, 0, 6, 17, -4, -8, 12, -14, -68, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24,
            -25, 47, 23, 2, 2, -24, 25, 15, 1, -17, 7, -1, -42, -25, 20, -1, 7, 14, -16, 0, -67, 71, 13, -2, -1, -76,
            36, 31, 18, -13, -41, -25, 18, 18, -8, 12, 6, -88, 80, 4, -81, 36, 16, -14, -34, 36, 38, -2, -1, 9, -74, 70,
            14, 1, -2, 4, -67, -4, -8, 12, -14, -22, -9, 2, 2, -37, 51, -12, 15, 3, -8, 9, -25, -25, 52, 3, -17, 1, 3,
            15, 1, -50};
    /**
     * Mixed into the offset of the log tag text as decodeSeed | 0x1c3 in every logging call.
     */
    private static int decodeSeed = 52;

    NTag(CustomModules modules) {
        this.modules = modules;
    }

    /**
     * Sends one command, logs the command and reply bytes, and returns the reply unchanged unless
     * it is a single byte that errorMessages maps to an error.
     */
    final byte[] sendApdu(byte[] apdu) throws SmartCardException, IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[181], (byte) encodedData[74], (short) 59) + CustomModules.getUtility().dumpBytes(apdu));
        byte[] response = modules.getTransceive().apduExchange(apdu);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[131], (byte) encodedData[196], (short) 1400) + CustomModules.getUtility().dumpBytes(response));
        // A single-byte response with a known code (other than 10) is an error
        if (response.length != 1 || !errorMessages.containsKey(Byte.valueOf(response[0])) || response[0] == 10) {
            return response;
        }
        // Only reached for a one-byte reply whose key is in errorMessages and is not 10, so a
        // reply of 10 is returned as a normal result even though the map holds a text for it.
        modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[196], (byte) encodedData[499], (short) 777));
        // The map lookup cannot return null here because containsKey was checked above; the
        // exception code is 0, whereas getVersion2 passes the reply byte itself.
        throw new SmartCardException((String) errorMessages.get(Byte.valueOf(response[0])), 0);
    }

    @Override
    public IReader getReader() {
        return this.modules.getTransceive().getReader();
    }

    /**
     * Static so it can run before a concrete tag object exists; it sends the single command byte
     * 0x60 and applies the same single-byte error rule as sendApdu.
     */
    static byte[] getVersion2(CustomModules modules) throws SmartCardException, IOException {
        byte[] apdu = new byte[]{96};
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[181], (byte) encodedData[74], (short) 59) + CustomModules.getUtility().dumpBytes(apdu));
        byte[] response = modules.getTransceive().apduExchange(apdu);
        // A null reply is turned into an IOException before it is logged or inspected.
        if (response == null) {
            throw new IOException();
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[131], (byte) encodedData[196], (short) 1400) + CustomModules.getUtility().dumpBytes(response));
        if (response.length != 1 || !errorMessages.containsKey(Byte.valueOf(response[0])) || response[0] == (byte) 10) {
            return response;
        }
        // The reply byte becomes the exception code, so callers can tell the error kinds apart.
        throw new SmartCardException((String) errorMessages.get(Byte.valueOf(response[0])), response[0]);
    }

    /**
     * Inclusive bounds check used by read; for example, with minPage 0 and maxPage 44, page 45
     * throws with code 2 and page 44 passes.
     */
    final void validatePage(int page) throws SmartCardException {
        if (page > this.maxPage || page < this.minPage) {
            String errorMessage = String.format(decodeString((byte) 97, (byte) encodedData[499], (short) 1097),
                    new Object[]{Integer.valueOf(this.maxPage), Integer.valueOf(this.minPage),
                            Integer.valueOf(this.firstUserPage), Integer.valueOf(this.lastUserPage)});
            throw new SmartCardException(errorMessage, 2);
        }
    }

    /**
     * Used by write and writePageVerified with minWritablePage as the lower bound; with the
     * default of 2, pages 0 and 1 always fail here.
     */
    final void validateReadPage(int page) throws SmartCardException {
        if (page > this.maxPage || page < this.minWritablePage) {
            String errorMessage = String.format(decodeString((byte) 97, (byte) encodedData[499], (short) 1097),
                    new Object[]{Integer.valueOf(this.minWritablePage), Integer.valueOf(this.maxPage),
                            Integer.valueOf(this.firstUserPage), Integer.valueOf(this.lastUserPage)});
            throw new SmartCardException(errorMessage, 2);
        }
    }

    @Override
    public int getFirstUserpage() {
        return this.firstUserPage;
    }

    @Override
    public int getLastUserPage() {
        return this.lastUserPage;
    }

    /**
     * Looks the current type up in tagNames; an EnumMap returns null for a type with no entry.
     */
    @Override
    public String getTagName() {
        return (String) tagNames.get(getType());
    }

    @Override
    public NTagType getType() {
        return this.tagType;
    }

    /**
     * Sets the lock bit for one page between 3 and 15 by changing the cached lock bytes and
     * writing them back with a read-back check.
     */
    @Override
    public void lockPage(int pageToLock) throws SmartCardException, IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[725], (byte) encodedData[80], (short) 970) + pageToLock);
        // Pages outside 3..15 have no bit in the lock bytes handled here, so they are rejected
        // with code 2 before the tag is touched.
        if (pageToLock > 15 || pageToLock < 3) {
            throw new SmartCardException(decodeString((byte) 103, (byte) (encodedData[404] + 1), (short) 864), 2);
        }
        byte[] lockBytes;
        if (lockBytesCache == null) {
            lockBytesCache = read(this.lockBytesPage);
        }
        // Works on a copy so that the cache stays unchanged if the write below throws.
        lockBytes = Arrays.copyOfRange(lockBytesCache, 0, lockBytesCache.length);
        // Pages 3 to 7 map to bits 3 to 7 of lock byte 2; for example, page 5 gives 0x08 << 2 =
        // 0x20.
        if (pageToLock <= 0x07) {
            lockBytes[2] |= (byte) (0x08 << (pageToLock - 3));
        } else {
            // Pages 8 to 15 map to bits 0 to 7 of lock byte 3; for example, page 12 gives 0x01 <<
            // 4 = 0x10.
            lockBytes[3] |= (byte) (0x01 << (pageToLock - 8));
        }

        // Only the first four bytes of the cached reply form the lock page, so only those are
        // written.
        writePageVerified(lockBytesPage, Arrays.copyOfRange(lockBytes, 0, 4), true);
        lockBytesCache = lockBytes;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[76], (byte) encodedData[80], (short) 1202));
    }

    /**
     * Sets one of three block-locking bits in lock byte 2, chosen by the page range that
     * locksToBlock falls in.
     */
    @Override
    public void blockStaticLocking(int locksToBlock) throws SmartCardException, IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[74], (byte) encodedData[369], (short) 531) + locksToBlock);
        // Accepts the same 3..15 range as lockPage and throws code 2 otherwise.
        if (locksToBlock > 15 || locksToBlock < 3) {
            throw new SmartCardException(decodeString((byte) 113, (byte) encodedData[369], (short) -encodedData[664]), 2);
        }
        byte[] lockBytes;
        byte[] lockBytesCopy;
        if (lockBytesCache == null)
            lockBytesCache = read(lockBytesPage);

        lockBytesCopy = Arrays.copyOfRange(lockBytesCache, 0, lockBytesCache.length);
        lockBytes = lockBytesCopy;

        // Page 3 sets bit 0x01, pages 4 to 9 set 0x02, and pages 10 to 15 set 0x04; for example,
        // 12 fails the first two tests and sets 0x04.
        if (locksToBlock == 0x03)
            lockBytes[2] |= 0x01;
        else if (locksToBlock <= 0x09 && locksToBlock > 0x03)
            lockBytes[2] |= 0x02;
        else
            lockBytes[2] |= 0x04;

        // Verified write, then cache update, in the same order as lockPage, so a failed check
        // leaves the cache as it was.
        writePageVerified(lockBytesPage, Arrays.copyOfRange(lockBytes, 0, 4), true);
        lockBytesCache = lockBytes;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) (encodedData[608] - 1), (byte) encodedData[369], (short) 248));
    }

    /**
     * Reads the lock bit that lockPage would set for the given page; pages outside 3..15 report
     * false without any tag access.
     */
    @Override
    public boolean isPageLocked(int pageToCheck) throws SmartCardException, IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[608], (byte) encodedData[15], (short) 570) + pageToCheck);
        if (pageToCheck <= 15 && pageToCheck >= 3) {
            if (lockBytesCache == null) {
                lockBytesCache = read(this.lockBytesPage);
            }
            byte[] lockBytes = Arrays.copyOfRange(lockBytesCache, 0, lockBytesCache.length);
            // The mask is the same one lockPage builds, and the page counts as locked only when
            // that bit is set; for example, page 3 tests 0x08 in byte 2.
            if (pageToCheck <= 0x07) {
                int bits = 0x08 << (pageToCheck - 3);
                if ((lockBytes[2] & bits) == bits) {
                    return true;
                }
                return false;
            } else {
                int bits = 0x01 << (pageToCheck - 8);
                if ((lockBytes[3] & bits) == bits) {
                    return true;
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Checks the page against minPage..maxPage and then sends the read command 0x30 with the page
     * number, returning the raw reply.
     */
    @Override
    public byte[] read(int pageToRead) throws SmartCardException, IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[620], (byte) encodedData[11], (short) 506) + pageToRead);
        validatePage(pageToRead);
        return sendApdu(new byte[]{48, (byte) pageToRead});
    }

    /**
     * Reads the NDEF TLV that starts at the first user page and returns its value bytes wrapped as
     * a message.
     */
    @Override
    public INdefMessage readNDEF() throws SmartCardException, IOException, FormatException {
        int ndefmessageLength, numBlocks, actualIndex;
        byte[] commandResponse, ndefMessage, ndef_tlv;

        // Each capability check here reads the capability page again, while
        // loadCapabilityContainer below only reads it on the first call.
        if (!isT2T()) {
            throw new SmartCardException(decodeString((byte) encodedData[620], (byte) decodeSeed, (short) 478), 2);
        }
        if (!loadCapabilityContainer(true, false)) {
            throw new SmartCardException(decodeString((byte) encodedData[76], (byte) encodedData[196], (short) 327), 2);
        } else {
            ndef_tlv = read(firstUserPage);
            // The first byte of the first user page must be the NDEF TLV type 3, or a code 2
            // exception is thrown.
            if (ndef_tlv[0] != 3)
                throw new SmartCardException(decodeString((byte) encodedData[178], (byte) -encodedData[78], (short) 1025), 2);

            int indexOfLength = 1;
            // A length byte of 0xFF marks the three-byte length form; the two bytes after it are
            // passed to bytesToInt in reversed order.
            if (ndef_tlv[indexOfLength] == (byte) 0xFF) {
                indexOfLength += 1;
                byte[] reversedbuffer = new byte[]{ndef_tlv[indexOfLength + 1], ndef_tlv[indexOfLength]};
                ndefmessageLength = CustomModules.getUtility().bytesToInt(reversedbuffer);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                        decodeString((byte) (encodedData[608] - 1), (byte) -encodedData[78], (short) 707) + ndefmessageLength);
            } else {
                ndefmessageLength = CustomModules.getUtility().bytesToInt(new byte[]{ndef_tlv[indexOfLength]});
            }
            // The value starts after the type and length fields: two bytes for the one-byte length
            // form, four bytes for the 0xFF form.
            actualIndex = (ndefmessageLength >= 255) ? 4 : 2;

            // Each read is treated as 16 bytes (four pages), so this counts full 16-byte reads;
            // for a 20-byte message, (20 + 2) / 16 gives 1.
            numBlocks = (ndefmessageLength + actualIndex) / 16;
            int blockIndex = 0;
            commandResponse = null;

            // Each step moves four pages ahead, because blockIndex << 2 turns a read count into a
            // page offset.
            for (; blockIndex < numBlocks; blockIndex += 1) {
                commandResponse = CustomModules.getUtility().append(new byte[][]{commandResponse, read(firstUserPage +
                        (blockIndex << 2))});
            }

            // A partial last read still needs one more read; for the 20-byte example, 22 % 16 = 6,
            // so a read at firstUserPage + 4 is added, giving 32 bytes.
            if (((ndefmessageLength + actualIndex) % 16) > 0) {
                ndef_tlv = CustomModules.getUtility().append(new byte[][]{commandResponse, read(firstUserPage +
                        (blockIndex << 2))});
            } else {
                ndef_tlv = commandResponse;
            }
            // Skips the TLV header and takes exactly the declared length; for the 20-byte example,
            // bytes 2 to 21.
            ndefMessage = Arrays.copyOfRange(ndef_tlv, actualIndex, actualIndex + ndefmessageLength);
            return new NdefMessageWrapper(ndefMessage);
        }
    }

    /**
     * Writes one 4-byte page after the length check, the range check, the onPageLockChange hook
     * and a lock-bit check, in that order.
     */
    @Override
    public void write(int pageToWrite, byte[] dataToWrite) throws SmartCardException, IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[495], (byte) encodedData[26], (short) (encodedData[26] | 0x3e7)) +
                pageToWrite + decodeString((byte) encodedData[22], (byte) encodedData[64], (short) 1197) + CustomModules.getUtility().dumpBytes(dataToWrite));
        if (dataToWrite == null || dataToWrite.length != 4) {
            throw new SmartCardException(decodeString((byte) encodedData[717], (byte) encodedData[202], (short) 603), 2);
        }
        validateReadPage(pageToWrite);
        onPageLockChange(pageToWrite, false);
        // isPageLocked may read the lock page on first use, and it only reports pages 3..15, so
        // pages outside that range are never refused here.
        if (isPageLocked(pageToWrite)) {
            throw new SmartCardException(decodeString((byte) encodedData[98], (byte) encodedData[499], (short) 280) + pageToWrite
                    + decodeString((byte) encodedData[759], (byte) encodedData[1121], (short) (encodedData[1121] | 0x220)), 2);
        }
        // The write command byte 0xA2 and the page number are placed in front of the four data
        // bytes.
        sendApdu(CustomModules.getUtility().append(new byte[][]{{-94, (byte) pageToWrite}, dataToWrite}));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[76], (byte) encodedData[26], (short) (encodedData[26] | 0x11c)));
    }

    /**
     * Writes a page without the lock-bit check that write performs, and can read the page back to
     * confirm it. The lock methods use it because the page they write holds the lock bits
     * themselves.
     */
    final void writePageVerified(int pageToWrite, byte[] dataToWrite, boolean verify) throws SmartCardException,
            IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[495], (byte) encodedData[26], (short) (encodedData[26] | 0x3e7))
                + pageToWrite + decodeString((byte) encodedData[22], (byte) encodedData[64], (short) 1197) + CustomModules.getUtility().dumpBytes(dataToWrite));
        validateReadPage(pageToWrite);
        onPageLockChange(pageToWrite, false);
        // The length is checked after the range check and the hook, unlike write, which checks
        // length first.
        if (dataToWrite.length != 4) {
            throw new SmartCardException(decodeString((byte) encodedData[717], (byte) encodedData[202], (short) 603), 2);
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[10], (byte) encodedData[87], (short) 672) + CustomModules.getUtility().dumpBytes(dataToWrite));
        sendApdu(CustomModules.getUtility().append(new byte[][]{{-94, (byte) pageToWrite}, dataToWrite}));
        if (verify) {
            // The read-back uses sendApdu directly with 0x30, bypassing read and its
            // minPage..maxPage check, and compares only the first four reply bytes.
            byte[] actual = Arrays.copyOfRange(sendApdu(new byte[]{48, (byte) pageToWrite}), 0, 4);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                    decodeString((byte) encodedData[75], (byte) encodedData[87], (short) 1305) + CustomModules.getUtility().dumpBytes(actual));
            if (!Arrays.equals(dataToWrite, actual)) {
                throw new SmartCardException(decodeString((byte) encodedData[18], (byte) encodedData[10], (short) (encodedData[10] | 0x311)), 2);
            }
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[76], (byte) encodedData[26], (short) (encodedData[26] | 0x11c)));
    }

    /**
     * Encodes the message as an NDEF TLV with a trailing terminator when there is room, and writes
     * it page by page from the first user page.
     */
    @Override
    public void writeNDEF(INdefMessage messageToWrite) throws SmartCardException, IOException {
        byte[] completeMessage, completeMessage2, lenBytes, ndefMessage;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                decodeString((byte) encodedData[409], (byte) encodedData[26], (short) (encodedData[26] | 0x55a)) + CustomModules.getUtility().dumpBytes(messageToWrite.toByteArray()));
        if (!isT2T()) {
            throw new SmartCardException(decodeString((byte) encodedData[620], (byte) decodeSeed, (short) 478), 2);
        }
        else if (!loadCapabilityContainer(false, true)) {
            throw new SmartCardException(decodeString((byte) encodedData[64], (byte) encodedData[10], (short) (encodedData[10] | 0x111)), 2);
        } else {
            // The long form is chosen when the message length is at least the value bytesToInt
            // gives for the single byte 0xFF; it then writes 3, 0xFF and the two length bytes
            // reversed.
            if (messageToWrite.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[]{(byte) 255})) {
                lenBytes = CustomModules.getUtility().append(new byte[][]{{3, -1},
                        CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(messageToWrite.toByteArray().length, 2))});
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                        decodeString((byte) encodedData[4], (byte) -encodedData[78], (short) 854) + CustomModules.getUtility().dumpBytes(lenBytes));
            } else {
                // Short form: type 3 followed by the length in one byte.
                byte[] clshrt = new byte[2];
                clshrt[0] = 3;
                clshrt[1] = (byte) messageToWrite.toByteArray().length;
                lenBytes = clshrt;
            }
            completeMessage = CustomModules.getUtility().append(new byte[][]{lenBytes, messageToWrite.toByteArray()});
            // The terminator byte 0xFE is added only while the TLV is still shorter than
            // maxNdefBytes, so a TLV that exactly fills the space is written without it.
            if (completeMessage.length < maxNdefBytes) {
                completeMessage2 = CustomModules.getUtility().append(new byte[][]{completeMessage, {-2}});
            } else {
                completeMessage2 = completeMessage;
            }
            // Size check is done before any page is written, so an oversized message leaves the
            // tag unchanged.
            if (completeMessage2.length > maxNdefBytes) {
                throw new SmartCardException(String.format(decodeString((byte) -encodedData[78], (byte) -encodedData[78], (short) 405), new Object[]{Integer.valueOf(maxNdefBytes)}), 2);
            }
            int startIndex = 0;
            int blockIndex = 0;
            // Full pages first; for a 10-byte message the TLV is 2 + 10 + 1 = 13 bytes, so pages
            // firstUserPage to firstUserPage + 2 get bytes 0 to 11.
            for (; blockIndex < (completeMessage2.length / 4); blockIndex += 1) {
                write(blockIndex + firstUserPage, Arrays.copyOfRange(completeMessage2, startIndex, startIndex + 4));
                startIndex += 4;
            }
            // In the 13-byte example one byte remains; it is copied into a zeroed 4-byte buffer
            // and written to firstUserPage + 3, so the padding is zeros.
            int partialBlockSize = completeMessage2.length % 4;
            if (partialBlockSize > 0) {
                ndefMessage = Arrays.copyOfRange(completeMessage2, completeMessage2.length - partialBlockSize,
                        completeMessage2.length);
                byte[] toWrite = new byte[4];
                System.arraycopy(ndefMessage, 0, toWrite, 0, ndefMessage.length);
                write(blockIndex + firstUserPage, Arrays.copyOfRange(toWrite, 0, 4));
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)),
                    decodeString((byte) encodedData[620], (byte) encodedData[26], (short) (encodedData[26] | 0x5a3)));
        }
    }

    /**
     * Zeroes every user page from firstUserPage to lastUserPage inclusive, skipping those that
     * isPageLocked reports as locked, so it can finish on a partly locked tag.
     */
    @Override
    public void clear() throws SmartCardException, IOException {
        byte[] emptyData = new byte[]{0, 0, 0, 0};
        int pageNumber = firstUserPage;
        while (pageNumber <= lastUserPage) {
            if (!isPageLocked(pageNumber)) {
                write(pageNumber, emptyData);
            }
            pageNumber += 1;
        }
    }

    /**
     * Unlike clear, it does not skip locked pages, so write throws on the first locked one and
     * leaves the earlier pages already zeroed.
     */
    final void zeroUserPages() throws SmartCardException, IOException {
        byte[] emptyData = new byte[]{0, 0, 0, 0};
        int pageNumber = firstUserPage;
        while (pageNumber <= lastUserPage) {
            write(pageNumber, emptyData);
            pageNumber += 1;
        }
    }

    /**
     * Reads page 0 and builds a 7-byte UID from the reply, recording along the way whether the
     * first byte marks the tag as NXP.
     */
    @Override
    public byte[] getUID() throws SmartCardException, IOException {
        byte[] uid;
        uid = read(0);
        if (uid[0] == (byte) 4) {
            nxpDetected = true;
        }
        // For the two I2C 2K types, bytes 0 to 3 and 4 to 6 are joined; for every other type,
        // bytes 0 to 2 and 4 to 7 are joined, skipping byte 3. Both give 7 bytes.
        if (getType() == NTagType.NTAGI2C2K || getType() == NTagType.NTAGI2CPLUS_2K) {
            uid = CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(uid, 0, 4), Arrays.copyOfRange(uid, 4, 7)});
        } else {
            uid = CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(uid, 0, 3), Arrays.copyOfRange(uid, 4, 8)});
        }
        return uid;
    }

    /**
     * Triggers a UID read to refresh nxpDetected, logs any failure instead of throwing, and
     * returns the flag; it is false if no read has ever succeeded.
     */
    @Override
    public boolean isNXP() {
        try {
            getUID();
        } catch (IOException e) {
            modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)), e.getMessage(), e);
        } catch (SmartCardException e) {
            modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)), e.getMessage(), e);
        }
        return nxpDetected;
    }

    /**
     * Needs the capability page to be readable, then zeroes the unlocked user pages and writes an
     * empty NDEF TLV (3, 0) followed by the terminator 0xFE at the first user page.
     */
    @Override
    public void formatT2T() throws SmartCardException, IOException {
        if (!loadCapabilityContainer(true,true))
            throw new SmartCardException(decodeString((byte) encodedData[178], (byte) encodedData[462], (short) (encodedData[462] | 0x8d)), 2);

        clear();

        write(firstUserPage, new byte[]{3, 0, -2, 0});
    }

    /**
     * Both parameters are ignored. The capability page is read on the first successful call only,
     * and later calls return true at once from the cache.
     */
    boolean loadCapabilityContainer(boolean isNeedToRead, boolean isNeedToWrite) {
        try {
            if (capabilityCache == null)
                capabilityCache = read(capabilityPage);
            return true;
        } catch (SmartCardException e) {
            modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)), e.getMessage(), e);
            return false;
        } catch (IOException e) {
            modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)), e.getMessage(), e);
            return false;
        }
    }

    /**
     * Reads the capability page on every call without the cache and reports true only when its
     * first byte is 0xE1; read errors are logged and reported as false.
     */
    @Override
    public boolean isT2T() {
        try {
            byte[] CC = read(capabilityPage);
            if (CC[0] != -31) {
                return false;
            }
            return true;
        } catch (SmartCardException e) {
            modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)), e.getMessage(), e);
            return false;
        } catch (IOException e) {
            modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) encodedData[26], (byte) -encodedData[78], (short) (decodeSeed | 0x1c3)), e.getMessage(), e);
            return false;
        }
    }

    /**
     * Sends a write of four bytes straight to page 3, with no range check, no hook and no lock
     * check; any other length throws a plain Exception instead of a SmartCardException.
     */
    @Override
    public void writeOTPBytes(byte[] dataToWrite) throws Exception {
        if (dataToWrite.length == 4)
            sendApdu(CustomModules.getUtility().append(new byte[][]{{-94, 0x03}, dataToWrite}));
        else
            throw new Exception(decodeString((byte) encodedData[717], (byte) encodedData[202], (short) (decodeSeed | 0x4c9)));
    }

    /**
     * Sets all three block-locking bits (0x07) in lock byte 2 at once, using the same copy,
     * verified write and cache update steps as blockStaticLocking.
     */
    @Override
    public void lockTheBlockingOfAllStaticPagesAndCCPage() throws SmartCardException, IOException {
        byte[] objLockBytes;
        if (lockBytesCache == null)
            lockBytesCache = read(lockBytesPage);

        objLockBytes = Arrays.copyOfRange(lockBytesCache, 0, lockBytesCache.length);
        objLockBytes[2] |= 0x07;

        writePageVerified(lockBytesPage, Arrays.copyOfRange(objLockBytes, 0, 4), true);
        lockBytesCache = objLockBytes;
    }

    /**
     * Empty hook that write and writePageVerified call before sending, always with isLock false;
     * an exception thrown from an override stops the write.
     */
    void onPageLockChange(int pageNumber, boolean isLock) throws SmartCardException, IOException {
    }

    @Override
    public String getTagDeliveryType() {
        return this.tagDeliveryType;
    }

    static {
        // Builds the reply-code texts that sendApdu and getVersion2 use to decide whether a
        // one-byte reply is an error; any byte without an entry is passed back to the caller.
        errorMessages = null;
        errorMessages = new HashMap();
        errorMessages.put(Byte.valueOf((byte) 10), decodeString((byte) encodedData[369], (byte) encodedData[499], (short) encodedData[11]));
        errorMessages.put(Byte.valueOf((byte) 1), decodeString((byte) encodedData[620], (byte) encodedData[499], (short) 1418));
        errorMessages.put(Byte.valueOf((byte) 0), decodeString((byte) encodedData[31], (byte) encodedData[18], (short) 1264));
        errorMessages.put(Byte.valueOf((byte) 5), decodeString((byte) encodedData[495], (byte) -encodedData[78], (short) 1238));
        errorMessages.put(Byte.valueOf((byte) 3), decodeString((byte) encodedData[725], (byte) -encodedData[78], (short) 449));
        errorMessages.put(Byte.valueOf((byte) 4), decodeString((byte) -encodedData[765], (byte) -encodedData[78], (short) 348));
        errorMessages.put(Byte.valueOf((byte) 7), decodeString((byte) encodedData[409], (byte) -encodedData[78], (short) ((byte) -encodedData[78] | 0x2c2)));
        tagNames = null;
        // Maps each tag type to the display name that getTagName returns.
        tagNames = new EnumMap(NTagType.class);
        tagNames.put(NTagType.NTAG203, decodeString((byte) encodedData[51], (byte) -encodedData[78], (short) encodedData[8]));
        tagNames.put(NTagType.NTAG203F, decodeString((byte) encodedData[9], (byte) -encodedData[78], (short) 1356));
        tagNames.put(NTagType.NTAG210, decodeString((byte) encodedData[51], (byte) -encodedData[78], (short) encodedData[414]));
        tagNames.put(NTagType.NTAG212, decodeString((byte) encodedData[51], (byte) -encodedData[78], (short) encodedData[102]));
        tagNames.put(NTagType.NTAG213, decodeString((byte) encodedData[51], (byte) -encodedData[78], (short) (byte) -encodedData[78]));
        tagNames.put(NTagType.NTAG215, decodeString((byte) encodedData[51], (byte) -encodedData[78], (short) encodedData[19]));
        tagNames.put(NTagType.NTAG216, decodeString((byte) encodedData[51], (byte) -encodedData[78], (short) (encodedData[608] - 1)));
        tagNames.put(NTagType.NTAG213F, decodeString((byte) encodedData[9], (byte) -encodedData[78], (short) 1349));
        tagNames.put(NTagType.NTAG216F, decodeString((byte) encodedData[9], (byte) -encodedData[78], (short) 1363));
        tagNames.put(NTagType.NTAGI2C1K, decodeString((byte) encodedData[4], (byte) -encodedData[78], (short) 395));
        tagNames.put(NTagType.NTAGI2C2K, decodeString((byte) encodedData[4], (byte) -encodedData[78], (short) ((byte) -encodedData[78] | 0x512)));
        tagNames.put(NTagType.NTAGI2CPLUS_1K, decodeString((byte) encodedData[13], (byte) -encodedData[78], (short) 1082));
        tagNames.put(NTagType.NTAGI2CPLUS_2K, decodeString((byte) encodedData[13], (byte) -encodedData[78], (short) 1223));
        tagNames.put(NTagType.NTAG210u, decodeString((byte) encodedData[11], (byte) -encodedData[78], (short) 739));
    }

    // Builds a string from the encoded table: each byte is the previous one plus the table delta minus one.
    private static String decodeString(byte length, short start, short offset) {
        // Produces length + 4 characters. The first is 119 - start, and each later one is the
        // previous value plus data[offset + 4 + k] - 1, wrapped to a byte. For example, length 0
        // and offset 10 give four characters built from the deltas at indices 15 to 17. The bytes
        // become chars through the hibyte-0 String constructor, and the result is interned.
        int in = offset;
        int vlen = length;
        in += 4;
        int out = 0;
        int xval = 119 - start;
        vlen += 4;
        byte[] data = encodedData;
        byte[] value = new byte[vlen];
        vlen--;
        while (true) {
            in++;
            value[out] = (byte) xval;
            if (out++ == vlen) {
                return new String(value, 0).intern();
            }
            xval = xval + data[in] - 1;
        }
    }
}

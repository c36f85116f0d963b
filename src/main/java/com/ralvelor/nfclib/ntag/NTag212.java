package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * NTAG212 variant of NTag210. Dynamic lock bits in page 0x24 cover user pages 16 to lastUserPage,
 * with two pages per bit.
 */
class NTag212 extends NTag210 implements INTag212 {

    /**
     * Read from page 2 on the first makeCardReadOnly call and then reused. Writes in this class do
     * not update it.
     */
    private byte[] cachedPage2 = null;

    private int spareValue = 2;
    /**
     * Number of pages covered by one lock bit in bytes 0 and 1 of the dynamic lock page.
     */
    int pagesPerBit = 0;
    /**
     * Together with pagesPerBit, sets how many pages one bit of byte 2 covers: 2 * 2 = 4.
     */
    int blocksPerByte = 0;
    int dynamicLockPage = 0;

    /**
     * Used as versionBytes. getDefaultLockData returns this same array, so changing its contents
     * affects every instance.
     */
    private static final byte[] defaultLockData = { (byte) 0x00, (byte) 0x04,
            (byte) 0x04, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x0E,
            (byte) 0x03 };

    /**
     * Returns the bytes that this tag reports as its version data.
     *
     * @return the version bytes of an NTAG212.
     */
    static byte[] getDefaultLockData() {
        return defaultLockData;
    }

    NTag212(CustomModules modules) {
        super(modules);
        // 164 bytes = 41 pages (0 to 0x28) * 4 bytes.
        lowerPageLimit = 164;
        // 128 bytes = user pages 4 to 0x23 (32 pages) * 4 bytes.
        maxNdefLength = 128;
        counter = 0x29;
        extraCount = 32;
        firstUserPage = 4;
        lastUserPage = 0x23;
        maxPage = 40;
        cardType = CardType.NTag212;

        // Pages 16 to 35 are 20 pages, so at two pages per bit they need 10 bits in dynamic lock
        // bytes 0 and 1.
        pagesPerBit = 2;
        blocksPerByte = 2;
        dynamicLockPage = 0x24;
        pwdPage = 0x27;
        packPage = 0x28;
        configPage = 0x25;
        label = "NT2L1211G0DU[F/D]";
        versionBytes = defaultLockData;
    }

    /**
     * To get the card information
     *
     * @return Returns CardDetails type
     */
    @Override
    public CardDetails getCardDetails() {
        CardDetails details = new CardDetails();
        details.userMemory = maxNdefLength;
        details.totalMemory = lowerPageLimit;
        details.version = versionBytes;
        details.cardName = cardType.getTagName();
        details.deliveryType = label;
        details.vendorID = 0x04;
        ProtocolDetails detail = getReader().getProtocolDetails();
        // With no protocol details, uid, atqa, sak and maxTransceiveLength keep the values
        // CardDetails starts with.
        if (null != detail) {
            details.uid = detail.uid;
            details.atqa = detail.atqa;
            details.sak = detail.sak;
            details.maxTransceiveLength = detail.maxTransceiveLength;
        }
        return details;
    }

    /**
     * To lock particular block of a page to make read only.
     *
     * @param pageAddress Page Address of a page.
     */
    @Override
    public void lockBlockOfPage(int pageAddress) {

        // Only pages 16 to lastUserPage are accepted. dynamicLockPage (0x24) is above
        // lastUserPage, so the first test never adds a case here.
        if ((pageAddress == dynamicLockPage || pageAddress < 0x10 || pageAddress > lastUserPage)) {
            throw new UsageException(
                    "Block of Page is only possible for page address from 16 to "
                            + lastUserPage + " , excluding Page No  "
                            + dynamicLockPage);
        }
        // The dynamic lock page is read once and then served from cachedData.
        if (null == cachedData) {
            cachedData = readPage(dynamicLockPage);
        }
        // Work on a copy, so cachedData changes only after writeConfig returns without throwing.
        byte[] lockBytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
        // Page 26 gives (26 - 16) / 2 = 5, which is byte 0, bit 5. Page 35 gives 9, which is byte
        // 1, bit 1.
        int blockNo = (pageAddress - 0x10)
                / pagesPerBit;
        lockBytes[(blockNo / 8)] = (byte) (lockBytes[(blockNo / 8)] | (1 << blockNo % 8));
        // Only one 4-byte page is written back, whatever length readPage returned.
        writeConfig(dynamicLockPage,
                Arrays.copyOfRange(lockBytes, 0, 4), true);
        cachedData = lockBytes;
    }

    /**
     * To check whether Particular Page is locked or not.
     *
     * @param pageAddress Page Address of a page.
     * @return true/false Wheathe Page is Locked or Not
     */
    @Override
    public boolean isPageLocked(int pageAddress) {
        // Pages 3 to 15 use the static lock check. Every other page goes to the block check, which
        // throws outside 16 to lastUserPage.
        if (pageAddress <= 15 && pageAddress >= 3) {
            return super.isPageLocked(pageAddress);
        } else {
            return isBlockOfPageLocked(pageAddress);
        }
    }

    /**
     * To check whether particular block of a page is locked to make read only.
     *
     * @param pageAddress Page Address of a page.
     * @return true/false Wheathe Block of a Page is Locked or Not
     */
    @Override
    public boolean isBlockOfPageLocked(int pageAddress) {
        if ((pageAddress == dynamicLockPage || pageAddress < 0x10 || pageAddress > lastUserPage)) {
            throw new UsageException(
                    "Checking Block of Page Status is only possible for page address from 16 to "
                            + lastUserPage + " , excluding Page No  "
                            + dynamicLockPage);
        }
        if (null == cachedData) {
            cachedData = readPage(dynamicLockPage);
        }
        byte[] lockBytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
        int blockNo = (pageAddress - 0x10)
                / pagesPerBit;
        // For bit 7 both sides are (byte) 0x80 = -128, so the byte comparison still matches.
        byte checkByte = (byte) (1 << blockNo % 8);
        byte resultByte = (byte) (lockBytes[(blockNo / 8)] & checkByte);
        if (resultByte == checkByte)
        {
            return true;
        }
        return false;
    }

    /**
     * To block Dynamic Locking.
     *
     * @param pageAddress Page Address of a page.
     */
    @Override
    public void blockDynamicLocking(int pageAddress) {
        if ((pageAddress == dynamicLockPage || pageAddress < 0x10 || pageAddress > lastUserPage)) {
            throw new UsageException(
                    "Block of Page is only possible for page address from 16 to "
                            + lastUserPage + " , excluding Page No  "
                            + dynamicLockPage);
        }
        if (null == cachedData) {
            cachedData = readPage(dynamicLockPage);
        }
        byte[] lockBytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
        // Each bit of byte 2 covers 4 pages. Pages 16 to 19 map to bit 0, and pages 32 to 35 map
        // to bit 4.
        int pageNo = (pageAddress - 0x10)
                / (blocksPerByte * pagesPerBit);
        lockBytes[2] = (byte) (lockBytes[2] | (1 << pageNo));
        writeConfig(dynamicLockPage,
                Arrays.copyOfRange(lockBytes, 0, 4), true);
        cachedData = lockBytes;
    }

    /**
     * To make the card Read only.
     *
     */
    @Override
    public void makeCardReadOnly() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Making Card Read Only :");
        if (null == cachedPage2)
            cachedPage2 = readPage(0x02);
        // Bits are only ORed in, so locks already set in page 2 stay set.
        byte[] lockBytes = Arrays.copyOfRange(cachedPage2, 0, cachedPage2.length);
        lockBytes[2] = (byte) (lockBytes[2] | 0xF0);
        lockBytes[3] = (byte) (lockBytes[3] | 0xFF);
        writeConfig(0x02,
                Arrays.copyOfRange(lockBytes, 0, 4), true);
        // 0xFF and 0x03 set all 10 lock bits that cover pages 16 to 35.
        if (null == cachedData)
            cachedData = readPage(dynamicLockPage);
        byte[] dynamicBytes = Arrays.copyOfRange(cachedData, 0,
                cachedData.length);
        dynamicBytes[0] = (byte) (dynamicBytes[0] | 0xFF);
        dynamicBytes[1] = (byte) (dynamicBytes[1] | 0x03);
        writeConfig(dynamicLockPage,
                Arrays.copyOfRange(dynamicBytes, 0, 4), true);
        cachedData = dynamicBytes;
        // Reached only if both writes returned without throwing.
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "write RESULT: " + "SUCCESS " + true);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "lockPage RESULT" + "SUCCESS");
    }

    /**
     * To make the card from any state to have block locking,static lock,configuration lock,dynamic
     * locking disabled.
     *
     */
    @Override
    public void disableLockingAndConfiguration() {
        // Steps run in this order. If one throws, the later steps do not run.
        lockTheBlockingOfAllStaticPagesAndCCPage();
        lockTheBlockingOfAllDynamicPages();
        lockTheConfiguration();
    }

    /**
     * To make the dynamic lock pages non-lock able.
     *
     */
    @Override
    public void lockTheBlockingOfAllDynamicPages() {
        // Reads the page directly instead of using cachedData, and leaves cachedData unchanged.
        byte[] page = readPage(dynamicLockPage);
        byte[] dynamicBytes = Arrays.copyOfRange(page, 0,
                page.length);
        // 0x1F sets bits 0 to 4 of byte 2, one bit for each of the five 4-page groups from 16 to
        // 35.
        dynamicBytes[2] = (byte) (dynamicBytes[2] | 0x1F);
        writeConfig(dynamicLockPage,
                Arrays.copyOfRange(dynamicBytes, 0, 4), true);
    }
}

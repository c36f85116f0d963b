/*
 * Drives an NTAG203-family Type 2 tag on top of AbstractNTag: the constructor fixes the page
 * layout, and the other methods read or write single four-byte pages. Card details combine those
 * constants with the reader's protocol details. A counter lives in page 0x29. Locking works on
 * static lock page 2 and dynamic lock page 0x28. Every lock change here reads the page, ORs bits
 * in, and writes it back, so lock bits are only ever added and never cleared.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

public class NTag203x extends AbstractNTag implements INTag203x {

    /**
     * Inner (non-static) class, so it can only be created through an NTag203x instance.
     */
    public class CardDetails {

        public int vendorID;
        public String cardName;
        public String deliveryType;
        public byte[] uid;
        public int maxTransceiveLength;
        public int totalMemory;
        public int userMemory;
        public byte[] atqa;
        public short sak;

        private NTag203x tag;

        /**
         * Values of -1, empty strings and null mark fields that getCardDetails has not filled.
         */
        public CardDetails() {
            tag = NTag203x.this;

            vendorID = -1;
            cardName = "";
            deliveryType = "";
            uid = null;

            maxTransceiveLength = -1;
            totalMemory = -1;
            userMemory = 0;
            atqa = null;
            sak = 0;
        }
    }

    /**
     * Filled on the first makeCardReadOnly call and reused after that without being read again.
     */
    byte[] cachedPage2 = null;
    private byte[] cachedPage40 = null;

    private int lockBytesPage = 0x02;
    private int configPage = 0x28;
    /**
     * Counter value sits in the first two bytes of this page, which is page 41.
     */
    private int counterPage = 0x29;

    /**
     * Used as a divisor in the lock-bit shifts, so the constructor must set it before any lock
     * method runs.
     */
    private int lockBlockSize = 0;
    private int dynamicLockPage = 0;

    NTag203x(
            CustomModules modules) {
        super(modules);

        // 168 bytes is 42 pages (0 to maxPage 41) of 4 bytes each.
        lowerPageLimit = 168;
        maxNdefLength = 144;

        counter = 0x2a;
        extraCount = 36;

        // User pages 4 to 0x27 are 36 pages, which gives 36 × 4 = 144 bytes and matches
        // maxNdefLength and extraCount.
        firstUserPage = 4;
        lastUserPage = 0x27;
        maxPage = 41;

        lockBlockSize = 4; // only 1 or above, not 0

        cardType = CardType.NTag203X;

        dynamicLockPage = 0x28;

        label = "NT2H0301F0DT[P/L]";
    }

    @Override
    public CardDetails getCardDetails() {
        CardDetails details = new CardDetails();

        details.userMemory = maxNdefLength;
        details.totalMemory = lowerPageLimit;

        details.cardName = cardType.getTagName();

        details.deliveryType = label;
        details.vendorID = 0x04;

        // If the reader has no protocol details, uid and atqa stay null, sak stays 0 and
        // maxTransceiveLength stays -1.
        ProtocolDetails detail = getReader().getProtocolDetails();
        if (null != detail) {
            details.uid = detail.uid;
            details.atqa = detail.atqa;
            details.sak = detail.sak;
            details.maxTransceiveLength = detail.maxTransceiveLength;
        }
        return details;
    }

    @Override
    public int counterRead() {
        // Only the first two bytes of the page are turned into the counter value.
        byte[] cntFrame = Arrays.copyOfRange(readPage(counterPage), 0, 2);
        return CustomModules.getUtility().bytesToInt(cntFrame);
    }

    @Override
    public void counterIncrement(
            int counterValue) {
        // The allowed range depends on the current counter. At 0 it accepts any value from 1 to
        // 0xFFFF, for example 500. Once the counter is nonzero, 500 throws, and only 1 to 0x0F is
        // accepted.
        if (counterRead() == 0) {
            if (0x0001 > counterValue || counterValue > 0xffff) {
                throw new UsageException(
                        "Value Range Should be between 0x0001 to 0xFFFF");
            }
        } else {
            if (0x01 > counterValue || counterValue > 0x0f) {
                throw new UsageException(
                        "Value Range Should be between 0x0001 to 0x000F");
            }
        }
        // Two value bytes plus two zero bytes make up one full 4-byte page frame.
        byte[] value = CustomModules.getUtility().intToBytes(counterValue, 2);
        byte spare[] = { 0, 0 };
        byte[] writeFrame = CustomModules.getUtility().append(new byte[][] { value, spare });
        writeConfig(counterPage, writeFrame, false);
    }

    @Override
    public void lockBlockOfPage(
            int pageAddress) {

        // Valid pages are 0x10 to 0x29 except dynamic lock page 0x28.
        if ((pageAddress == dynamicLockPage || pageAddress < 0x10 || pageAddress > 0x29)) {
            throw new UsageException(
                    "Block of Page is only possible for page address from 16 to 41 , excluding Page No 40 ");
        }
        byte[] lockBytes = readPage(dynamicLockPage);

        // Every four pages share one bit. Page 0x10 maps to 0x02, 0x14 to 0x04 and 0x18 to 0x08 in
        // byte 0. Page 0x1C maps to 0x20, 0x20 to 0x40 and 0x24 to 0x80. Page 0x29 uses bit 0x10
        // of byte 1.
        if (pageAddress <= 0x1b) {
            lockBytes[0] = (byte) (lockBytes[0] | ((0x02) << ((pageAddress - 0x10) / lockBlockSize)));
        } else if (pageAddress <= 0x27 && pageAddress > 0x1b) {
            lockBytes[0] = (byte) (lockBytes[0] | ((0x20) << ((pageAddress - 0x1c) / lockBlockSize)));
        } else if (pageAddress == 0x29) {
            lockBytes[1] = (byte) (lockBytes[1] | 0x10);
        }
        // Only the first four bytes, one page, are written back.
        writeConfig(
                dynamicLockPage, Arrays.copyOfRange(lockBytes, 0, 4), true);
    }

    @Override
    public void blockDynamicLocking(
            int pageAddress) {
        if (pageAddress <= 15 && pageAddress >= 3) {
            throw new UsageException(
                    "blockDynamicLocking for Page is only possible for page address from 16 to 41 , excluding Page No 40 ");
        }
        byte[] lockBytes = readPage(dynamicLockPage);

        // Pages 16 to 27 share bit 0x01 of byte 0, pages 28 to 39 share bit 0x10, and page 41 uses
        // bit 0x01 of byte 1.
        if (pageAddress > 15 && pageAddress <= 27) {
            lockBytes[0] = (byte) (lockBytes[0] | 0x01);
        } else if (pageAddress > 27 && pageAddress <= 39) {
            lockBytes[0] = (byte) (lockBytes[0] | 0x10);
        } else if (pageAddress == 41) {
            lockBytes[1] = (byte) (lockBytes[1] | 0x01);
        }
        writeConfig(
                dynamicLockPage, Arrays.copyOfRange(lockBytes, 0, 4), true);
    }

    @Override
    public boolean isPageLocked(
            int pageAddress) {
        // Pages 3 to 15 use the static lock bits in the superclass. Every other page goes to the
        // dynamic check, which throws outside 16 to 41 and on page 40.
        if (pageAddress <= 15 && pageAddress >= 3) {
            return super.isPageLocked(pageAddress);
        } else {
            return isBlockOfPageLocked(pageAddress);
        }
    }

    @Override
    public boolean isBlockOfPageLocked(
            int pageAddress) {
        if ((pageAddress == dynamicLockPage || pageAddress < 0x10 || pageAddress > 0x29)) {
            throw new UsageException(
                    "Checking Block of Page status is only possible for page address from 16 to 41 , excluding Page No 40 ");
        }
        byte[] lockBytes = readPage(dynamicLockPage);

        // Uses the same bit mapping as lockBlockOfPage and returns true only when that bit is set.
        // For example, page 0x1E gives (0x1E - 0x1C) / 4 = 0, so it checks 0x20.
        if (pageAddress <= 0x1b)
        {
            byte thirdByte = (byte) (0x02 << ((pageAddress - 0x10) / lockBlockSize));
            byte resultByte = (byte) (lockBytes[0] & thirdByte);
            if (resultByte == thirdByte)
            {
                return true;
            }
            return false;
        } else if (pageAddress <= 0x27 && pageAddress > 0x1b)
        {
            byte firstByte = (byte) (0x20 << ((pageAddress - 0x1c) / lockBlockSize));
            byte resultByte = (byte) (lockBytes[0] & firstByte);
            if (resultByte == firstByte)
            {
                return true;
            }
            return false;
        } else if (pageAddress == 41) {
            byte resultByte = (byte) (lockBytes[1] & 0x10);
            if (resultByte == 0x10)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public void makeCardReadOnly() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Making Card Read Only :");
        if (null == cachedPage2)
            cachedPage2 = readPage(0x02);
        byte[] lockBytes = Arrays.copyOfRange(cachedPage2, 0,
                cachedPage2.length);
        // OR keeps any lock bits already set in page 2 while adding the read-only bits.
        lockBytes[2] = (byte) (lockBytes[2] | 0xF8);
        lockBytes[3] = (byte) (lockBytes[3] | 0xFF);
        // 0xA2 is the WRITE command, followed by the page address
        exchangeApdu(CustomModules.getUtility().append(
                new byte[][] {new byte[] { (byte) 0xA2, 2 },
                        Arrays.copyOfRange(lockBytes, 0, 4)}));
        if (null == cachedPage40)
            cachedPage40 = readPage(0x28);
        byte[] dynamicBytes = Arrays.copyOfRange(cachedPage40, 0,
                cachedPage40.length);
        // 0xEE is 0x02|0x04|0x08 plus 0x20|0x40|0x80, so every block-lock bit from lockBlockOfPage
        // is set. Bits 0x01 and 0x10, which blockDynamicLocking uses, are left alone. Byte 1's
        // 0x10 locks page 41.
        dynamicBytes[0] = (byte) (dynamicBytes[0] | 0xEE);
        dynamicBytes[1] = (byte) (dynamicBytes[1] | 0x10);
        exchangeApdu(CustomModules.getUtility().append(
                new byte[][] {new byte[] { (byte) 0xA2, 0x28 },
                        Arrays.copyOfRange(dynamicBytes, 0, 4)}));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "write RESULT: " + "SUCCESS " + true);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", ("lockPage RESULT" + "SUCCESS"));
    }

    @Override
    public void formatT2T() {
        // Delegates unchanged to the shared Type 2 format.
        super.formatT2T();
    }

    /**
     * To make the card from any state to have block locking,static lock,dynamic
     * locking disabled.
     *
     */
    @Override
    public void disableLockingAndConfiguration() {
        lockTheBlockingOfAllStaticPagesAndCCPage();
        lockTheBlockingOfAllDynamicPages();
    }

    /**
     * To make the dynamic lock pages non-lock able.
     *
     */
    @Override
    public void lockTheBlockingOfAllDynamicPages() {
        byte[] page = readPage(dynamicLockPage);
        byte[] dynamicBytes = Arrays.copyOfRange(page, 0,
                page.length);
        // 0x11 combines the 0x01 and 0x10 bits, and byte 1's 0x01 is page 41. One call therefore
        // matches blockDynamicLocking on pages 16, 28 and 41.
        dynamicBytes[0] = (byte) (dynamicBytes[0] | 0x11);
        dynamicBytes[1] = (byte) (dynamicBytes[1] | 0x01);
        writeConfig(dynamicLockPage,
                Arrays.copyOfRange(dynamicBytes, 0, 4), true);
    }

    @Override
    public String getDeliveryType() {
        return label;
    }

    @Override
    public int getTotalMemory() {
        // Same value that getCardDetails reports as totalMemory.
        return lowerPageLimit;
    }
}

package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * Class to represent NXP NTAG 213, 215 and 216 nfc tags.
 *
 * @see NTag210
 * @see NTagFactory
 */
public class NTag213215216 extends NTag210Lockable implements INTag213215216 {

    /**
     * makeCardReadOnly ORs this into dynamic lock byte 0. It stays 0xFF for every type.
     */
    byte lockByteMaskLow = (byte) 0xFF;

    /**
     * makeCardReadOnly ORs this into dynamic lock byte 1. The constructor sets it per type: 0x0F
     * for NTAG213/213F, 0 for NTAG215 and 63 for NTAG216/216F.
     */
    byte lockByteMaskHigh = 0x0F;
    /**
     * Holds page 2 as first read. Later calls reuse it instead of reading the tag again.
     */
    private byte[] cachedLockPage = null;

    /*
     * This method initializes the memory parameters related to NTAG types.
     */
    NTag213215216(CustomModules customModules, INTag.NTagType tagType) {
        super(customModules);

        // Sets the page layout for the given type. Any type not listed leaves every field at its
        // default.
        switch (tagType) {
            case NTAG213:
                capabilityPage = NTagFactory.ntag213Signature;
                tagDeliveryType = decodeString((byte) encodedStrings[50], (short) encodedStrings[20], (byte) encodedStrings[59]);
                // falls through to the values shared with NTAG213F
            case NTAG213F:
                // Sizes follow from 4-byte pages. Pages 0..44 are 45 pages, 45 × 4 = 180 bytes.
                // User pages 4..39 are 36 pages, 144 bytes. spare1 equals maxPage + 1 and spare2
                // equals the user page count.
                sizeBytes = 180;
                maxNdefBytes = 144;
                spare1 = 45;
                spare2 = 36;
                firstUserPage = 4;
                lastUserPage = 39;
                maxPage = 44;
                this.tagType = tagType;
                bitsPerLock = 2;
                blockStep = 2;
                lockByteMaskHigh = 0x0F;
                dynamicLockPage2 = 40;
                lockBytesPage = 43;
                nxpDetected = 44;
                // The enable* methods edit this page and the page after it.
                lockBytesCache = 41; //Used for Features available in NTAG 213 etc
                // NTAG213F sets its own capability page and delivery type here. Plain NTAG213
                // already set them before falling through.
                if (tagType == INTag.NTagType.NTAG213F) {
                    capabilityPage = NTagFactory.ntag213fSignature;
                    tagDeliveryType = decodeString((byte) encodedStrings[50], 259, (byte) encodedStrings[117]);
                    return;
                }
                break;
            case NTAG215:
                // 135 pages × 4 = 540 bytes. User pages 4..129 are 126 pages, 504 bytes.
                sizeBytes = 540;
                maxNdefBytes = 504;
                spare1 = 135;
                spare2 = 126;
                firstUserPage = 4;
                lastUserPage = 129;
                maxPage = 134;
                this.tagType = tagType;
                bitsPerLock = 16;
                blockStep = 2;
                lockByteMaskHigh = 0;
                dynamicLockPage2 = 130;
                lockBytesPage = 133;
                nxpDetected = 134;
                lockBytesCache = 131; //Used for Features available in NTAG 215 etc
                capabilityPage = NTagFactory.ntag215Signature;
                tagDeliveryType = decodeString((byte) encodedStrings[50], 86, (byte) encodedStrings[59]);
                return;
            case NTAG216:
                capabilityPage = NTagFactory.ntag216Signature;
                tagDeliveryType = decodeString((byte) encodedStrings[50], (short) encodedStrings[121], (byte) encodedStrings[59]);
                // falls through to the values shared with NTAG216F
            case NTAG216F:
                // 231 pages × 4 = 924 bytes. User pages 4..225 are 222 pages, 888 bytes.
                sizeBytes = 924;
                maxNdefBytes = 888;
                spare1 = 231;
                this.spare2 = 222;
                firstUserPage = 4;
                lastUserPage = 225;
                maxPage = 230;
                this.tagType = tagType;
                bitsPerLock = 16;
                blockStep = 2;
                lockByteMaskHigh = 63;
                dynamicLockPage2 = 226;
                lockBytesPage = 229;
                nxpDetected = 230;
                lockBytesCache = 227; //Used for Features available in NTAG 216 etc

                if (tagType == INTag.NTagType.NTAG216F) {
                    capabilityPage = NTagFactory.ntag216fSignature;
                    tagDeliveryType = decodeString((byte) encodedStrings[50], (short) (stringSeed | 0xb6), (byte) encodedStrings[117]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gets the card details for this ntag.
     *
     * @return the card details
     */
    @Override
    public NTag210.CardDetails getCardDetails() {
        NTag210.CardDetails cardDetails = new NTag210.CardDetails();
        cardDetails.userMemory = maxNdefBytes;
        cardDetails.totalMemory = sizeBytes;
        cardDetails.version = capabilityPage;
        cardDetails.cardName = getTagName();
        cardDetails.deliveryType = getTagDeliveryType();
        // The vendor ID is fixed, not read from the tag.
        cardDetails.vendorID = (byte) 0x04;
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        // Without protocol details, uid, atqa, sak and transceive length keep their CardDetails
        // defaults.
        if (protocolDetails != null) {
            cardDetails.uid = protocolDetails.uid;
            cardDetails.atqa = protocolDetails.atqa;
            cardDetails.sak = protocolDetails.sak;
            cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
        }
        return cardDetails;
    }

    /**
     * Performs NFC counter read.
     *
     * @return the int
     * @throws SmartCardException the smart card exception
     * @throws IOException        Signals that an I/O exception has occurred.
     */
    @Override
    public int counterRead() throws SmartCardException, IOException {
        byte[] apduCommand = {(byte) 0x39, (byte) 0x02};

        byte[] response = sendApdu(apduCommand);

        // Byte order and the handling of reply length are the utility's.
        return CustomModules.getUtility().bytesToInt(response);
    }

    /**
     * Enable/disable the NFC Counter feature.
     *
     * @param enable the enable
     * @throws SmartCardException the smart card exception
     * @throws IOException        Signals that an I/O exception has occurred.
     */
    @Override
    public void enableCounter(boolean enable) throws SmartCardException, IOException {
        // uidCache holds the bytes read from lockBytesCache on. It is filled once, then replaced
        // only after each successful write.
        if (uidCache == null) {
            uidCache = read(lockBytesCache);
        }
        // Edits go to a copy, so the cache keeps the last written state if the write throws.
        byte[] lockbytes = Arrays.copyOfRange(uidCache, 0, uidCache.length);
        if (enable) {
            lockbytes[4] = (byte) (lockbytes[4] | 0x10);
        } else {
            lockbytes[4] = (byte) (lockbytes[4] & 0xEF);
        }
        // Only page lockBytesCache + 1 is written, from copy bytes 4..7. Bit 0x10 of its first
        // byte is the counter switch.
        writePageVerified(lockBytesCache + 1, Arrays.copyOfRange(lockbytes, 4, 8), true);
        uidCache = lockbytes;
    }

    /**
     * Enable mirroring with given type, startpage and with given byte position.
     *
     * @param mtype         the mtype
     * @param spage         the spage
     * @param bytePosition  the byte position
     * @throws SmartCardException the smart card exception
     * @throws IOException        Signals that an I/O exception has occurred.
     */
    @Override
    public void enableMirroring(NTag210.MirrorType mtype, int spage, byte bytePosition) throws SmartCardException, IOException {
        // Only byte positions 0..3 are accepted. Anything else throws with code 2 before the tag
        // is read.
        if (bytePosition > 3 || bytePosition < 0) {
            byte seed = (byte) encodedStrings[121];
            throw new SmartCardException(decodeString(seed, (short) (seed | 0x6a), (byte) (encodedStrings[57] * (-1))), 2);
        }

        if (uidCache == null) {
            uidCache = read(lockBytesCache);
        }
        byte[] lockbytes = Arrays.copyOfRange(uidCache, 0, uidCache.length);

        // number of bytes taken by the mirrored data
        int length = 0;
        // The length counts the mirror bytes plus the starting byte offset. For example, a UID
        // mirror at position 2 needs 2 + 14 = 16 bytes.
        switch (mtype) {
            case NFC_CNT_ASCII_MIRROR:
                length = bytePosition + 6;
                break;
            case UID_ASCII_MIRROR:
                length = bytePosition + 14;
                break;
            case UID_NFC_CNT_ASCII_MIRROR:
                length = bytePosition + 21;
                break;
            case NO_ASCII_MIRROR:
                length = 0;
                break;
            default:
                // For an unknown mirror type, nothing is written and the cache is unchanged.
                return;
        }

        if (length == 0) {
            // Clearing the mirror keeps only bit 0x04 of byte 0 and sets the start page byte to 0.
            lockbytes[0] = (byte) (lockbytes[0] & 0x04);
            lockbytes[2] = (byte) 0x00;
        } else {
            // Rounds up to whole pages: 16 bytes give 4 pages, 17 give 5.
            int numPages = (length / 4) + ((length % 4 > 0) ? 1 : 0);
            // The mirror must lie in user memory: from firstUserPage, ending at lastUserPage. The
            // message appends lastUserPage + 1 - numPages as the highest allowed start. For
            // example, on NTAG213 with 4 pages, spage can be at most 36.
            if (spage < firstUserPage || (spage + numPages) > lastUserPage + 1) {
                throw new SmartCardException(decodeString((byte) encodedStrings[196], 161, (byte) (stringSeed - 3)) + (lastUserPage + 1 - numPages), 2);
            }

            // Every bit of byte 0 except 0x04 is dropped. Then the mirror code goes into bits 6-7
            // and the byte position into bits 4-5.
            lockbytes[0] = (byte) (lockbytes[0] & 0x04);
            lockbytes[0] = (byte) (lockbytes[0] | NTag210.MirrorType.getCode(mtype) << 6);
            lockbytes[0] = (byte) (lockbytes[0] | (bytePosition << 4));
            lockbytes[2] = (byte) spage;
        }
        writePageVerified(lockBytesCache, Arrays.copyOfRange(lockbytes, 0, 4), true);
        uidCache = lockbytes;
    }

    /**
     * Enable modulation.
     *
     * @param enable : true for enable modulation and false for disable modulation
     * @throws SmartCardException the smart card exception
     * @throws IOException        Signals that an I/O exception has occurred.
     */
    @Override
    public void enableModulation(boolean enable) throws SmartCardException, IOException {
        if(uidCache == null){uidCache = read(lockBytesCache);}
        byte[] lockbytes = Arrays.copyOfRange(uidCache, 0, uidCache.length);
        if (enable) {
            // Bit 0x04 of byte 0 is the bit that mirror changes keep.
            lockbytes[0] = (byte) (lockbytes[0] | 4);
        } else {
            lockbytes[0] = (byte) (lockbytes[0] & 0xFB);
        }
        writePageVerified(lockBytesCache, Arrays.copyOfRange(lockbytes, 0, 4), true);
        uidCache = lockbytes;
    }

    /**
     * Enable password protection for NFC Counter only.
     *
     * @param enable the enable
     * @throws SmartCardException the smart card exception
     * @throws IOException        Signals that an I/O exception has occurred.
     */
    @Override
    public void enableCounterPwdProtection(boolean enable) throws SmartCardException, IOException {
        if (uidCache == null) {
            uidCache = read(lockBytesCache);
        }
        byte[] lockbytes = Arrays.copyOfRange(uidCache, 0, uidCache.length);
        if (enable) {
            // This is bit 0x08 of byte 4, the first byte of page lockBytesCache + 1.
            lockbytes[4] = (byte) (lockbytes[4] | 0x08);
        } else {
            lockbytes[4] = (byte) (lockbytes[4] & 0xF7);
        }
        writePageVerified(lockBytesCache + 1, Arrays.copyOfRange(lockbytes, 4, 8), true);
        uidCache = lockbytes;
    }

    /**
     * This method performs lock of all the non-lock pages.
     * Once all the pages are locked, the card becomes
     * read-only.
     *
     * @throws SmartCardException the smart card exception
     * @throws IOException        Signals that an I/O exception has occurred.
     */
    @Override
    public void makeCardReadOnly() throws SmartCardException, IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedStrings[50], (short) (stringSeed | 0x12), (byte) encodedStrings[121]), decodeString((byte) encodedStrings[196], (short) -encodedStrings[3], (byte) -encodedStrings[21]));
        // Static lock bits in page 2 are written first, then the dynamic lock page. Bits are only
        // set here, never cleared.
        if(cachedLockPage == null){cachedLockPage = read(2);}
        byte[] internalLockPage = Arrays.copyOfRange(cachedLockPage, 0, cachedLockPage.length); //get internal lock page
        internalLockPage[2] |= (byte) 0xF0; //set the static lock bits
        internalLockPage[3] |= (byte) 0xFF;
        writePageVerified(2, Arrays.copyOfRange(internalLockPage, 0, 4), true);
        if(dataCache == null){dataCache = read(dynamicLockPage2);}
        byte[] dynamicLockBytes2 = Arrays.copyOfRange(dataCache, 0, dataCache.length); //get dynamic lock bytes
        // The masks come from the constructor, so the dynamic lock bits set depend on the tag
        // type.
        dynamicLockBytes2[0] |= (byte) lockByteMaskLow;
        dynamicLockBytes2[1] |= (byte) lockByteMaskHigh;
        writePageVerified(dynamicLockPage2, Arrays.copyOfRange(dynamicLockBytes2, 0, 4), true);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedStrings[50], (short) (stringSeed | 0x12), (byte) encodedStrings[121]), decodeString((byte) -encodedStrings[225], (short) (encodedStrings[1] - 1), (byte) encodedStrings[88]) + true);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedStrings[50], (short) (stringSeed | 0x12), (byte) encodedStrings[121]), decodeString((byte) (encodedStrings[1] + 1), 226, (byte) encodedStrings[88]));
    }

  @Override
  public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException {
    // Reads the tag fresh each time. dataCache is neither used nor updated here.
    byte[] pageData = read(dynamicLockPage2);
    byte[] dynamicLockBytes2 = Arrays.copyOfRange(pageData, 0, pageData.length);
    // Byte 2 bits differ per type. For any other type, the page is written back unchanged.
    if (tagType == INTag.NTagType.NTAG213 || tagType == INTag.NTagType.NTAG213F) {
      dynamicLockBytes2[2] = (byte) (dynamicLockBytes2[2] | (byte)0x3F);
    } else if (tagType == INTag.NTagType.NTAG215) {
      dynamicLockBytes2[2] = (byte) (dynamicLockBytes2[2] | (byte)0xF);
    } else if (tagType == INTag.NTagType.NTAG216 || tagType == INTag.NTagType.NTAG216F) {
      dynamicLockBytes2[2] = (byte) (dynamicLockBytes2[2] | (byte)0x7F);
    }
    writePageVerified(dynamicLockPage2, Arrays.copyOfRange(dynamicLockBytes2, 0, 4), true);
  }

    // Decodes an obfuscated string from the encoded table.
    private static String decodeString(short seed, int index, byte length) {
        // Builds length + 4 characters. The first is seed + 66, and each next one subtracts a
        // table byte plus 1, reading from index + 4 on. For example, length 3 gives 7 characters
        // from 6 table bytes. The hibyte-0 String constructor maps each byte to a char 0..255
        // without a charset.
        int count = length;
        int value = seed;
        count += 4;
        int pos = 0;
        index += 4;
        value += 66;
        byte[] data = encodedStrings;
        byte[] out = new byte[count];
        while (true) {
            out[pos++] = (byte) value;
            if (pos == count) {
                return new String(out, 0).intern();
            }
            byte delta = data[index];
            index++;
            value = value - delta - 1;
        }
    }

    /**
     * Not final. Several decodeString calls derive their seed from this value.
     */
    private static int stringSeed = 65;
    private static final byte[] encodedStrings = {101, 41, 65, -61, -7, 33, -23, 22, -6, 4, -1, -23, 22, -21, -24, 5, 14, 22, -39, 16, 20, -19, 8, -38, -7, 33, -23, 22, -3, 1, -1, -23, 22, -21, -24, 5, 14, 22, -39, 16, 20, -19, 8, -38, 4, 8, -12, 14, 68, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, 50, -21, -11, 1, -6, 6, 70, -36, -31, -18, 13, 67, -51, -20, 3, -4, 67, -48, -32, 1, -14, 88, -27, -7, 18, -7, -7, 33, -23, 22, -5, 3, -1, -23, 22, -21, -24, 5, 14, 22, -39, 16, 20, -19, 8, -38, -56, 4, 14, 68, -49, -32, -5, 9, -12, 10, -7, 0, 77, -74, -6, 77, -66, 64, -78, 3, -10, -1, 2, -4, 81, -81, 14, -7, 1, 68, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68, -67, -4, -16, -4, 17, -1, -10, 77, -17, 15, -66, -14, 9, 67, -20, -29, -10, -1, 2, -4, 81, -49, -18, -7, 1, 68, -34, -36, -1, -15, 12, -15, -1, 82, -74, -11, 82, -74, -6, -9, 20, -12, 2, 4, 67, -13, 11, -1, -66, -3, -1, -3, -12, -5, 14, 0, 67, -87, 20, -12, -10, 15, -15, 82, -66, -18, 12, 68, -71, -13, 2, 1, 76, -17, -5, -53, 71, -85, 4, 78, -4, 11, -9, 26, -18, -7, 1, 68, -51, 12, -15, -3, 8, -9, 0, -3, 17, -1, -3, -15, -1, -7, 33, -23, 22, -6, 4, -1, -22, 21, -21, -17, 7, -7, 33, -23, 22, -3, 1, -1, -22, 21, -21, -17, 7};
}

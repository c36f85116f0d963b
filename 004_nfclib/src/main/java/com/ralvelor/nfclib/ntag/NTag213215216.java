/*
 * Models the NTAG213, NTAG213F, NTAG215, NTAG216 and NTAG216F tags on top of NTag21xBase. The
 * constructor fixes the page layout for the chosen type, and the other methods change
 * configuration or lock bytes through read, exchangeApdu and writeAndVerify. The four enable
 * methods share one cached copy of the configuration pages in cachedBytes, read from cfg0Page on
 * first use. Each of them edits a private copy and puts the copy in the cache only after
 * writeAndVerify returns. A failed write therefore leaves the cache as it was.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

public class NTag213215216 extends NTag21xBase implements
        INTag213215216 {

    /**
     * OR-ed into byte 0 of the dynamic lock page by makeCardReadOnly; it is the same for every
     * type.
     */
    byte byte0Mask = (byte)0xff;
    /**
     * OR-ed into byte 1 of the dynamic lock page by makeCardReadOnly; the constructor sets it to
     * 0x0f, 0 or 0x3f depending on the tag size.
     */
    byte byte1Mask = 0x0f;
    /**
     * Page 2 as first read by makeCardReadOnly; later calls reuse it instead of reading the tag
     * again.
     */
    byte[] configPage = null;

    /**
     * A type that matches no case falls to default, so none of the layout fields are set.
     */
    NTag213215216(CustomModules modules, INTag.NTagType type)
    {
        super(modules);
        // NTAG213 and NTAG216 set their own version and delivery type, then fall through into the
        // F case for the shared layout. The type check there returns early so the F values do not
        // overwrite them.
        switch (type) {
			case NTAG213:
				version = NTagFactory.ntag213Signature;
				tagDeliveryType = strings[2];
				// falls through
			case NTAG213F:
				reservedC = 180;
				capacity = 144;
				reservedE = 45;
				reservedF = 36;
				firstUserPage = 0x04;
				lastUserPage = 39;
				pageLimit = 44;
				tagType = type;
				pagesPerLockBit = 2;
				staticLockPage = 2;
				byte1Mask = 0x0f;
				dynamicLockPage = 40;
				pwdPage = 43;
				packPage = 44;
				cfg0Page = 41;
				if (type != INTag.NTagType.NTAG213F)
					return;
				version = NTagFactory.ntag213FSignature;
				tagDeliveryType = strings[0];
				break;
			case NTAG215:
				reservedC = 540;
				capacity = 504;
				reservedE = 135;
				reservedF = 126;
				firstUserPage = 0x04;
				lastUserPage = 129;
				pageLimit = 134;
				tagType = type;
				pagesPerLockBit = 16;
				staticLockPage = 2;
				byte1Mask = 0;
				dynamicLockPage = 130;
				pwdPage = 133;
				packPage = 134;
				cfg0Page = 131;
				version = NTagFactory.ntag215Signature;
				tagDeliveryType = strings[1];
				break;
			case NTAG216:
				version = NTagFactory.ntag216Signature;
				tagDeliveryType = strings[3];
				// falls through
			case NTAG216F:
				reservedC = 924;
				capacity = 888;
				reservedE = 231;
				reservedF = 222;
				firstUserPage = 0x04;
				lastUserPage = 225;
				pageLimit = 230;
				tagType = type;
				pagesPerLockBit = 16;
				staticLockPage = 2;
				byte1Mask = 0x3f;
				dynamicLockPage = 226;
				pwdPage = 229;
				packPage = 230;
				cfg0Page = 227;
				if (type != INTag.NTagType.NTAG216F)
					return;
				version = NTagFactory.ntag216FSignature2;
				tagDeliveryType = strings[4];
				break;
			default:
				break;
        }
    }

    /**
     * Fills the details from the layout fields; uid, atqa, sak and transceive length stay at their
     * defaults when the reader reports no protocol details.
     */
    @Override
    public NTag210.CardDetails getCardDetails() {
        NTag210.CardDetails details = new NTag210.CardDetails();
        details.userMemory = capacity;
        details.totalMemory = reservedC;
        details.version = version;
        details.cardName = getTagName();
        details.deliveryType = getTagDeliveryType();
        details.vendorID = 4;
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        if(protocolDetails != null) {
            details.uid = protocolDetails.uid;
            details.atqa = protocolDetails.atqa;
            details.sak = protocolDetails.sak;
            details.maxTranscieveLength = protocolDetails.maxTransceiveLength;
        }
        return details;
    }

    /**
     * Sends the two command bytes and turns the whole response into an int with the shared
     * utility.
     */
    @Override
    public int counterRead() throws SmartCardException, IOException {
        byte[] cmd = { 0x39, 0x02 };
        return CustomModules.getUtility().bytesToInt(exchangeApdu(cmd));
    }

    /**
     * Toggles bit 4 of byte 4 of the cached configuration, which maps to page cfg0Page+1, so the
     * cache must hold at least 8 bytes. Only that page's 4 bytes are written back.
     */
    @Override
    public void enableCounter(boolean enable) throws SmartCardException,
            IOException {
        if (cachedBytes == null)
            cachedBytes = read(cfg0Page);
        byte[] cfg0 = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        if (enable) {
            cfg0[4] |= 1 << 4;
        } else {
            cfg0[4] &= ~(1 << 4);
        }
        writeAndVerify(cfg0Page+1, Arrays.copyOfRange(cfg0, 4, 8), true);
        cachedBytes = cfg0;
    }

    /**
     * Validates pageOffset (0 to 3), sizes the mirror in ASCII characters and writes the result
     * into the page at cfg0Page. An unknown mirror type returns without touching the tag or the
     * cache.
     */
    @Override
    public void enableMirroring(NTag210.MirrorType type, int byteOffset,
            byte pageOffset) throws SmartCardException, IOException {
        if (pageOffset < 0 || pageOffset > 3)
            throw new SmartCardException(strings[5], 2);

        if (cachedBytes == null)
            cachedBytes = read(cfg0Page);
        byte[] cfg0 = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        int len = 0;
        switch (type) {
            case UID_ASCII_MIRROR:
                len = 7 * 2;
                break;
            case NFC_CNT_ASCII_MIRROR:
                len = 3 * 2;
                break;
            case UID_NFC_CNT_ASCII_MIRROR:
                len = 10 * 2 + 1;
                break;
            case NO_ASCII_MIRROR:
                len = 0;
                break;
            default:
                return;
        }
        // The page offset adds to the length because the mirror starts that many bytes into its
        // first page.
        len = (len == 0) ? 0 : len + pageOffset;
        if (len != 0) {
            // Rounds up to whole 4-byte pages. Example: UID_ASCII_MIRROR with pageOffset 1 gives
            // len 15 and 4 pages, so a byteOffset of 4 ends at 8. On an NTAG213 (lastUserPage 39)
            // the largest accepted byteOffset is 36, the number appended to the error text.
            int pagesRequired = len / 4 + (len % 4 > 0 ? 1 : 0);
            int pageAddr = byteOffset + pagesRequired;
            if (byteOffset < firstUserPage || pageAddr > lastUserPage + 1)
                throw new SmartCardException(strings[6] + (lastUserPage + 1 - pagesRequired), 2);
            // Keeps only bit 2, the modulation bit set by enableModulation, and clears the old
            // mirror bits before the new type and offset are OR-ed in.
            cfg0[0] &= 4;
            // Mirror type goes in bits 6 and 7 and pageOffset in bits 4 and 5; the range check
            // above keeps pageOffset within two bits.
            cfg0[0] |= NTag210.MirrorType.getMirrorConf(type) << 6;
            cfg0[0] |= pageOffset << 4;
            cfg0[2] = (byte) byteOffset;
        }
        else {
            // NO_ASCII_MIRROR clears the mirror settings and the mirror page byte but keeps bit 2.
            cfg0[0] &= 4;
            cfg0[2] = 0;
        }
        writeAndVerify(cfg0Page, Arrays.copyOfRange(cfg0, 0, 4), true);
        cachedBytes = cfg0;
    }

    /**
     * Toggles bit 2 of byte 0, the same bit that enableMirroring preserves, and writes the page at
     * cfg0Page.
     */
    @Override
    public void enableModulation(boolean enable) throws SmartCardException,
            IOException {
        if (cachedBytes == null)
            cachedBytes = read(cfg0Page);
        byte[] cfg0 = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        if (enable) {
            cfg0[0] |= 1 << 2;
        } else {
            cfg0[0] &= ~(1 << 2);
        }
        writeAndVerify(cfg0Page, Arrays.copyOfRange(cfg0, 0, 4), true);
        cachedBytes = cfg0;
    }

    /**
     * Same pattern as enableCounter, but for bit 3 of byte 4 in page cfg0Page+1.
     */
    @Override
    public void enableCounterPwdProtection(boolean enable)
            throws SmartCardException, IOException {
        if (cachedBytes == null)
            cachedBytes = read(cfg0Page);
        byte[] cfg0 = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
        if (enable) {
            cfg0[4] |= 1 << 3;
        } else {
            cfg0[4] &= ~(1 << 3);
        }
        writeAndVerify(cfg0Page+1, Arrays.copyOfRange(cfg0, 4, 8), true);
        cachedBytes = cfg0;
    }

    /**
     * Sets the upper four bits of byte 2 and all of byte 3 on page 2, writes that page, then
     * applies the two masks to the dynamic lock page. Page 2 is written first, so a failure on the
     * second write leaves only the static part applied.
     */
    @Override
    public void makeCardReadOnly() throws SmartCardException, IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, strings[11], strings[7]);
        if (configPage == null)
            configPage = read(2);
        byte[] read = Arrays.copyOfRange(configPage, 0, configPage.length);
        read[2] |= 0xf0;
        read[3] |= 0xff;
        writeAndVerify(2, Arrays.copyOfRange(read, 0, 4), true);

        // The dynamic lock page is read only once; spareBytes then acts as its cache across calls.
        if (spareBytes == null)
            spareBytes = read(dynamicLockPage);
        byte[] dynamicLockBytes = Arrays.copyOfRange(spareBytes, 0, spareBytes.length);
        dynamicLockBytes[0] |= byte0Mask;
        dynamicLockBytes[1] |= byte1Mask;
        writeAndVerify(dynamicLockPage, Arrays.copyOfRange(dynamicLockBytes, 0, 4), true);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, strings[8], strings[10] + true);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, strings[9], strings[12]);
    }

    /**
     * Reads the dynamic lock page afresh on each call and OR-s a size-dependent mask into byte 2.
     * A type outside the listed ones writes the page back unchanged.
     */
    @Override
    public void lockTheBlockingOfAllDynamicPages() throws SmartCardException,
            IOException {
        byte[] dyn = read(dynamicLockPage);
        byte[] dlockCopy = Arrays.copyOfRange(dyn, 0, dyn.length);
        if(tagType == INTag.NTagType.NTAG213 || tagType == INTag.NTagType.NTAG213F) {
            dlockCopy[2] |= 0x3f;
        } else if(tagType == INTag.NTagType.NTAG215) {
            dlockCopy[2] |= 0x0f;
        } else if(tagType == INTag.NTagType.NTAG216 || tagType == INTag.NTagType.NTAG216F) {
            dlockCopy[2] |= 0x7f;
        }
        writeAndVerify(dynamicLockPage, Arrays.copyOfRange(dlockCopy, 0, 4), true);
    }
    /**
     * Filled once by the static block below. Its entries serve as log tags, log messages,
     * delivery-type names and exception messages across this class.
     */
    private static final String[] strings;
    static {
        String[] strs = new String[13];
        String[] array = strs;
        int i = 0;
        int j = -1;
        String s = "";
        while (true) {
            int n = j;
            // Each pass XORs every character of s with a key that repeats every five positions.
            char[] chars = s.toCharArray();
            for (int k = chars.length, l = 0; l < k; l++) {
                char c2 = chars[l];
                char c3;
                switch (l % 5) {
                    case 0:
                        c3 = '4';
                        break;
                    case 1:
                        c3 = 'b';
                        break;
                    case 2:
                        c3 = 'I';
                        break;
                    case 3:
                        c3 = '\031';
                        break;
                    default:
                        c3 = '\f';
                        break;
                }
                chars[l] = (char) (c2 ^ c3);
            }
            s = new String(chars).intern();
            // j records which slot was just filled. It selects the next index for the following
            // pass, and once slot 11 is stored the array is published to strings and the loop
            // exits.
            switch (n) {
                default:
                    array[i] = s;
                    j = 0;
                    array = strs;
                    s = "";
                    i = 1;
                    continue;
                case 0:
                    array[i] = s;
                    j = 1;
                    array = strs;
                    s = "";
                    i = 2;
                    continue;
                case 1:
                    array[i] = s;
                    j = 2;
                    array = strs;
                    s = "";
                    i = 3;
                    continue;
                case 2:
                    array[i] = s;
                    j = 3;
                    array = strs;
                    s = "";
                    i = 4;
                    continue;
                case 3:
                    array[i] = s;
                    j = 4;
                    array = strs;
                    s = "";
                    i = 5;
                    continue;
                case 4:
                    array[i] = s;
                    j = 5;
                    array = strs;
                    s = "";
                    i = 6;
                    continue;
                case 5:
                    array[i] = s;
                    j = 6;
                    array = strs;
                    s = "";
                    i = 7;
                    continue;
                case 6:
                    array[i] = s;
                    j = 7;
                    array = strs;
                    s = "";
                    i = 8;
                    continue;
                case 7:
                    array[i] = s;
                    j = 8;
                    array = strs;
                    s = "";
                    i = 9;
                    continue;
                case 8:
                    array[i] = s;
                    j = 9;
                    array = strs;
                    s = "";
                    i = 10;
                    continue;
                case 9:
                    array[i] = s;
                    j = 10;
                    array = strs;
                    s = "";
                    i = 11;
                    continue;
                case 10:
                    array[i] = s;
                    j = 11;
                    array = strs;
                    s = "";
                    i = 12;
                    continue;
                case 11:
                    array[i] = s;
                    strings = strs;
                    break;
            }
            break;
        }
    }
}

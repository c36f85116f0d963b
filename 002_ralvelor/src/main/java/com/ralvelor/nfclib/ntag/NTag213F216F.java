package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * Class to represent NXP NTAG 213F and 216F nfc tag.
 */
public class NTag213F216F extends NTag213215216 implements INTag213F216F {
    /**
     * Separate from the superclass field of the same name. Only this class's makeCardReadOnly uses
     * it.
     */
    private byte[] cachedLockPage = null;

    /**
     * The Enum FieldDetectConfig.
     */
    public enum FieldDetectConfig {
        
        /** The no field detect. */
        NO_FIELD_DETECT((byte) 0x00),

        /** The enable by first sof. */
        ENABLE_BY_FIRST_SOF((byte) 0x01),

        /** The enable by tag sel. */
        ENABLE_BY_TAG_SEL((byte) 0x02),

        /** The enable by field presence. */
        ENABLE_BY_FIELD_PRESENCE((byte) 0x03);

        /**
         * enableFieldConfiguration places this in the two low bits of byte 0.
         */
        byte code = (byte) 0x00;

        private FieldDetectConfig(byte code) {
            this.code = code;
        }
    }

     /**
     * This ctor instantiates the object.
     */
    NTag213F216F(CustomModules customModules, INTag.NTagType tagType) {
        super(customModules, tagType);
    }

    /**
     * Enable sleep mode.
     *
     * @param enable the new sleep mode
     * @throws SmartCardException the smart card exception
     * @throws IOException        Signals that an I/O exception has occurred.
     */
    @Override
    public void enableSleepMode(boolean enable) throws SmartCardException, IOException {
        if (uidCache == null) {
            uidCache = read(lockBytesCache);
        }
        byte[] lockbytes = Arrays.copyOfRange(uidCache, 0, uidCache.length);
        if (enable) {
            // Bit 0x08 of byte 0. All other bits of the page are kept.
            lockbytes[0] = (byte) (lockbytes[0] | (byte) 0x08);
        } else {
            lockbytes[0] = (byte) (lockbytes[0] & (byte) 0xF7);
        }
        writePageVerified(lockBytesCache, Arrays.copyOfRange(lockbytes, 0, 4), true);
        uidCache = lockbytes;
    }

    /**
     * This API is used to configure certain field attributes.
     *
     * @param config the configuration value.
     * @throws SmartCardException the smart card exception
     * @throws IOException        Signals that an I/O exception has occurred.
     * @see NTag213F216F.FieldDetectConfig
     */
    @Override
    public void enableFieldConfiguration(FieldDetectConfig config) throws SmartCardException, IOException {

        // A null config throws only after this read may already have filled the cache.
        if (uidCache == null) {
            uidCache = read(lockBytesCache);
        }
        byte[] lockBytes = Arrays.copyOfRange(uidCache, 0, uidCache.length);
        // Bits 0-1 are cleared first so no bit of the previous code survives. All four codes fit
        // in those two bits.
        lockBytes[0] = (byte) (lockBytes[0] & 0xFC);
        lockBytes[0] = (byte) (lockBytes[0] | config.code);
        writePageVerified(lockBytesCache, Arrays.copyOfRange(lockBytes, 0, 4), true);
        uidCache = lockBytes;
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
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeStringAlt((byte) encodedStrings[19], (byte) encodedStrings[20], (byte) (encodedStrings[20] & 0xf)).intern(), decodeStringAlt((byte) encodedStrings[48], (byte) encodedStrings[48], (byte) encodedStrings[47]).intern());
        // Same steps as the superclass, but with this class's own page 2 cache. dataCache is
        // shared with the superclass.
        if(cachedLockPage == null){cachedLockPage = read(2);}
        byte[] internalLockPage = Arrays.copyOfRange(cachedLockPage, 0, cachedLockPage.length); //get internal lock page
        internalLockPage[2] |= (byte) 0xF0; //set the static lock bits
        internalLockPage[3] |= (byte) 0xFF;
        writePageVerified(2, Arrays.copyOfRange(internalLockPage, 0, 4), true);

        if(dataCache == null){dataCache = read(dynamicLockPage2);}
        byte[] dynamicLockBytes2 = Arrays.copyOfRange(dataCache, 0, dataCache.length); //get dynamic lock bytes
        dynamicLockBytes2[0] |= (byte) lockByteMaskLow;
        dynamicLockBytes2[1] |= (byte) lockByteMaskHigh;
        writePageVerified(dynamicLockPage2, Arrays.copyOfRange(dynamicLockBytes2, 0, 4), true);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeStringAlt((byte) encodedStrings[19], (byte) encodedStrings[20], (byte) (encodedStrings[20] & 0xf)).intern(), decodeStringAlt((short) 42, (byte) encodedStrings[19], (byte) (encodedStrings[46] + 1)).intern() + true);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeStringAlt((byte) encodedStrings[19], (byte) encodedStrings[20], (byte) (encodedStrings[20] & 0xf)).intern(), decodeStringAlt((byte) (encodedStrings[44] - 1), (byte) encodedStrings[19], (byte) encodedStrings[48]).intern());
    }

  @Override
  public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException {
    byte[] pageData = read(dynamicLockPage2);
    byte[] dynamicLockBytes2 = Arrays.copyOfRange(pageData, 0, pageData.length);
    // NTAG213F and NTAG216F use the same byte 2 bits as NTAG213 and NTAG216. Other types get the
    // page written back unchanged.
    if (tagType == INTag.NTagType.NTAG213F) {
      dynamicLockBytes2[2] = (byte) (dynamicLockBytes2[2] | (byte)0x3F);
    } else if (tagType == INTag.NTagType.NTAG216F) {
      dynamicLockBytes2[2] = (byte) (dynamicLockBytes2[2] | (byte)0x7F);
    }
    writePageVerified(dynamicLockPage2, Arrays.copyOfRange(dynamicLockBytes2, 0, 4), true);
  }

    // Decodes an obfuscated string from the encoded table.
    private static String decodeStringAlt(short seed, short lengthKey, int indexKey) {
        // Builds 23 - lengthKey characters. The first is seed + 77, and each next one adds a table
        // byte minus 19, reading from 50 - indexKey on. A lengthKey of 23 or more leaves no room
        // and throws.
        int value = seed;
        int index = 50 - indexKey;
        int lastPos = 23 - lengthKey;
        int pos = 0;
        byte[] data = encodedStrings;
        value += 77;
        byte[] out = new byte[lastPos];
        lastPos--;
        while (true) {
            out[pos] = (byte) value;
            if (pos == lastPos) {
                return new String(out, 0);
            }
            byte delta = data[index];
            pos++;
            index++;
            value = value + delta - 19;
        }
    }

    private static final byte[] encodedStrings = {125, 81, -37, 15, 14, 10, 30, 4, -50, 69, 6, 33, 21, 10, 27, -7, -7, 70, 21, 1, 19, 21, 33, 19, -32, 39, 29, 17, 24, 12, -52, 54, 49, 36, 5, -49, 69, 38, 15, 22, -49, 66, 50, 17, 32, -70, 45, 25, 0, 25, 22, 7, 27, -8, 36, 25, 17, -50, 69, 6, 33, 21, 10, 27, 18, 21, 1, 19, 21, 33, 19};
}

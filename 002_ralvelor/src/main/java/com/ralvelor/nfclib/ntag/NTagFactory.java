/*
 * Identifies which NTAG variant is in the field and builds the matching tag object. getNTagType
 * sends GetVersion through NTag.getVersion2 and compares the eight-byte reply with fixed signature
 * arrays; callers pass the result to getNTAG on the instance from getInstance. getInstance and
 * getNTAG both consult LicenseManager and throw a RuntimeException when it refuses, while the
 * static getNTagType skips that check. Message texts are rebuilt at run time from encodedStrings
 * by decodeFactoryString.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * This is factory class for instantiating NTAG objects.
 *
 * @see NTag210
 * @see NTag203x
 * @see NTag213215216
 * @see NTag213F216F
 * @see NTagI2C
 * @see NTAGI2Cplus
 * @see NTag210Lockable
 */
public class NTagFactory {

    /**
     * Matching uses Arrays.equals, so a reply only matches with exactly these eight bytes in this
     * order. NTag213215216 reuses these arrays as the capabilityPage that getCardDetails reports
     * as the version.
     */
    static final byte[] ntag210Signature = new byte[]{0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0B, 0x03};
    static final byte[] ntag212Signature = new byte[]{0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0E, 0x03};
    static final byte[] ntag213Signature = new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03};
    static final byte[] ntag215Signature = new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x03};
    static final byte[] ntag216Signature = new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x13, 0x03};
    /**
     * Differs from ntag213Signature only at index 3, so that byte alone separates the two.
     */
    static final byte[] ntag213fSignature = new byte[]{0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0F, 0x03};
    static final byte[] ntag216fSignature = new byte[]{0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x12, 0x03};

    /**
     * The I2C and I2C plus signatures differ only at index 5; the Alt arrays further down accept a
     * third value there.
     */
    static final byte[] ntagI2c1kSignature = new byte[]{0x00, 0x04, 0x04, 0x05, 0x02, 0x01, 0x13, 0x03};
    static final byte[] ntagI2c2kSignature = new byte[]{0x00, 0x04, 0x04, 0x05, 0x02, 0x01, 0x15, 0x03};
    static final byte[] ntagI2cPlus1kSignature = new byte[]{0x00, 0x04, 0x04, 0x05, 0x02, 0x02, 0x13, 0x03};
    static final byte[] ntagI2cPlus2kSignature = new byte[]{0x00, 0x04, 0x04, 0x05, 0x02, 0x02, 0x15, 0x03};

    private static NTagFactory instance = null;

    protected NTagFactory() {
    }

    /**
     * Gets the single instance of NTagFactory.
     *
     * @return instance of NTagFactory
     */
    public static NTagFactory getInstance() {
        // Checked on every call, not only when the instance is first created, so a refusal blocks
        // an existing instance from being returned too.
        if (!LicenseManager.isLicenseValid()) {
            throw new RuntimeException(decodeFactoryString((byte) encodedStrings[43], (byte) (encodedStrings[43] | 0x23), (byte) encodedStrings[19]).intern());
        }

        if (instance == null) {
            instance = new NTagFactory();
        }

        return instance;
    }

    /**
     * This API is used to determine the type of card based on some prelimnary
     * commands. Internally this task is handled as GetVersion command on
     * the communication channel.
     *
     * @param customModules the modules
     * @return the NTAG type, is it is identified, null otherwise.
     */
    public static INTag.NTagType getNTagType(CustomModules customModules) {
        byte[] getVersionResponse;
        try {
            getVersionResponse = NTag.getVersion2(customModules);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeFactoryString((byte) encodedStrings[14], (byte) (encodedStrings[14] | 0x26), (byte) encodedStrings[18]).intern(), CustomModules.getUtility().dumpBytes(getVersionResponse));
        } catch (SmartCardException e) {
            // Any GetVersion failure, reported by the card or by the transport, is taken as a tag
            // without that command and reported as NTAG203.
            return INTag.NTagType.NTAG203;
        } catch (IOException e) {
            return INTag.NTagType.NTAG203;
        }
        // Tests run in a fixed order and the first exact match wins; no two arrays here are equal,
        // so the order does not change the result.
        if (Arrays.equals(getVersionResponse, ntag210Signature)) {
            return INTag.NTagType.NTAG210;
        } else if (Arrays.equals(getVersionResponse, ntag212Signature)) {
            return INTag.NTagType.NTAG212;
        } else if (Arrays.equals(getVersionResponse, ntag213Signature)) {
            return INTag.NTagType.NTAG213;
        } else if (Arrays.equals(getVersionResponse, ntag215Signature)) {
            return INTag.NTagType.NTAG215;
        } else if (Arrays.equals(getVersionResponse, ntag216Signature)) {
            return INTag.NTagType.NTAG216;
        } else if (Arrays.equals(getVersionResponse, ntag213fSignature)) {
            return INTag.NTagType.NTAG213F;
        } else if (Arrays.equals(getVersionResponse, ntag216fAltSignature)) {
            return INTag.NTagType.NTAG216F;
        } else if (Arrays.equals(getVersionResponse, ntag216fSignature)) {
            return INTag.NTagType.NTAG216F;
        } else if (Arrays.equals(getVersionResponse, ntagI2c1kSignature)) {
            return INTag.NTagType.NTAGI2C1K;
        } else if (Arrays.equals(getVersionResponse, ntagI2c1kAltSignature)) {
            return INTag.NTagType.NTAGI2C1K;
        } else if (Arrays.equals(getVersionResponse, ntagI2c2kSignature)) {
            return INTag.NTagType.NTAGI2C2K;
        } else if (Arrays.equals(getVersionResponse, ntagI2c2kAltSignature)) {
            return INTag.NTagType.NTAGI2C2K;
        } else if (Arrays.equals(getVersionResponse, ntagI2cPlus1kSignature)) {
            return INTag.NTagType.NTAGI2CPLUS_1K;
        } else if (Arrays.equals(getVersionResponse, ntagI2cPlus2kSignature)) {
            return INTag.NTagType.NTAGI2CPLUS_2K;
        } else if (Arrays.equals(getVersionResponse, ntag210uSignature)) {
            return INTag.NTagType.NTAG210u;
        } else {
            // An unmatched reply gives null, unlike a failed command, so callers must tell an
            // unknown tag apart from NTAG203.
            return null;
        }
    }

    /**
     * This API is used to get the specific instance of NTagxxx objects based on
     * the input type.
     *
     * @param customModules the modules
     * @param type          reference of the card type enums
     * @return the NTAG
     * @see INTag.NTagType
     */
    public INTag getNTAG(CustomModules customModules, INTag.NTagType type) {
        // Runs for each tag created, separately from the check in getInstance.
        if (!LicenseManager.isNtagAllowed()) {
            byte seed = (byte) encodedStrings[14];
            byte key = (byte) encodedStrings[43];
            throw new RuntimeException(decodeFactoryString(seed, key, (byte) key).intern());
        }
        // A type with no case reaches default and the method returns null.
        switch (type) {
            case NTAG210:
                return new NTag210(customModules);
            case NTAG203:
            case NTAG203F:
                return new NTag203x(customModules);
            case NTAG213:
            case NTAG215:
            case NTAG216:
                // The type is passed on so the NTag213215216 constructor picks page layout, memory
                // sizes and lock masks for that variant.
                return new NTag213215216(customModules, type);
            case NTAG213F:
            case NTAG216F:
                // NTag213F216F hands the F type to the NTag213215216 constructor, which sets the
                // shared 213 or 216 layout and the F capabilityPage.
                return new NTag213F216F(customModules, type);
            case NTAG212:
                // NTAG212 has no own class and uses the lockable base implementation.
                return new NTag210Lockable(customModules);

            case NTAGI2C1K:
            case NTAGI2C2K:
                return new NTagI2C(customModules, type);

            case NTAGI2CPLUS_1K:
            case NTAGI2CPLUS_2K:
                return new NTAGI2Cplus(customModules, type);

            case NTAG210u:
                return new NTag210u(customModules);

            default:
                break;
        }
        return null;
    }

    /**
     * Differs from ntag210Signature only at index 4.
     */
    private static final byte[] ntag210uSignature = new byte[]{0x00, 0x04, 0x04, 0x01, 0x02, 0x00, 0x0B, 0x03};

    /**
     * A second reply accepted as NTAG216F, tested before ntag216fSignature.
     */
    private static final byte[] ntag216fAltSignature = new byte[]{0x00, 0x04, 0x04, 0x04, 0x01, 0x00, 0x13, 0x03};

    private static final byte[] ntagI2c1kAltSignature = new byte[]{0x00, 0x04, 0x04, 0x05, 0x02, 0x00, 0x13, 0x03};

    private static final byte[] ntagI2c2kAltSignature = new byte[]{0x00, 0x04, 0x04, 0x05, 0x02, 0x00, (byte) 0x15, 0x03};

    private static final byte[] encodedStrings = {103, -59, 61, 121, 36, 7, -22, 10, -4, -6, -69, 43, 28, -7, 1, 8, 4, -15, 5, 12, 5, -34, 26, 1, 16, -6, 2, 6, 5, 12, 5, -72, 76, 1, -12, 16, -10, -8, -70, 72, 9, -84, 77, 0, 4, -85, 64, 10, -1, 2, 7, -19, -2, -69, 86, -15, 10, -13, -73, 83, -13, 0, 9, -84, 75, -4, -7, 1, 8, 4, -15, -70, 69, 2, 2, -8, -56};

    // Decodes an obfuscated string from the encoded table.
    private static String decodeFactoryString(int seed, short lengthKey, short indexKey) {
        // The output has 50 - lengthKey bytes, so lengthKey must stay below 50 or the array size
        // is zero or negative.
        int val = seed;
        byte[] arr = encodedStrings;
        int destOffset = 50 - lengthKey;
        // encIndex is incremented before it is read, so the first delta comes from 28 - 2 *
        // indexKey and each later one from the next entry.
        int encIndex = 27 - (indexKey * 2);
        // The first output byte is seed * 5 + 73 truncated to a byte; each later byte is the
        // previous value plus the table entry plus one.
        int val2 = val * 5;
        val2 += 73;
        int arrayIndex = 0;
        byte[] byteArray = new byte[destOffset];
        int arrayIndex2 = destOffset - 1;
        while (true) {
            encIndex++;
            byteArray[arrayIndex] = (byte) val2;
            if (arrayIndex == arrayIndex2) {
                // The String(byte[], int) constructor with high byte 0 maps each byte to one char
                // in the range 0 to 255.
                return new String(byteArray, 0);
            }
            // val2 is an int and is only truncated when stored, so sums outside the byte range
            // still carry into the following values.
            val2 = val2 + arr[encIndex] + 1;
            arrayIndex++;
        }
    }
}

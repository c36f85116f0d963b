/*
 * Models an NTAG 210u tag on top of the NTag203x base class: the constructor fixes its page layout
 * and memory sizes, and each tag command is built as a raw byte frame and sent through
 * exchangeApdu. The originality check reads the tag signature with READ_SIG and the manufacturer
 * UID, then gives both to the library's ECDSA secp128 verifier together with a public key written
 * in hex. The byte-array and no-argument forms of the check end up in the string form, which does
 * the actual verification. Static fields hold two eight-byte version answers, a character table
 * with flags used by a private decode helper, and two counters that many methods update; these
 * fields are shared by every instance.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Implementation of a NTAG210u.
 */
public class NTag210u extends NTag203x implements INTag210u {

    /**
     * Expected public key size in bytes; the string form of the originality check compares it with
     * half the hex text length.
     */
    private static int keyLength;
    private int index = 0;
    /**
     * The four getters hand out these arrays themselves, not copies, so a caller that writes into
     * one changes it for every later caller.
     */
    private static final byte[] keyA;
    private static final byte[] keyB;
    private static final byte[] keyC;
    private static final byte[] keyD;
    private int readLength = 2;
    /**
     * Filled by initDecodeTables before the key arrays are set; decrypt reads the table, the
     * offset and both mode flags.
     */
    private static char[] decodeTable;
    private static int decodeOffset;
    private static boolean charMode;
    /**
     * decrypt tests this flag before charMode, so while both are true only the reverse branch
     * runs.
     */
    private static boolean reverseMode;
    // State counters; some of their transitions deliberately fail at runtime.
    private static int stateCounter = 0;
    private static int nextState;

    static {
        nextState = 1;
        // Must run before anything calls decrypt, because decrypt reads the table and flags
        // without checking them.
        initDecodeTables();
        keyLength = 33;
        // GET_VERSION answers of the NTAG 210u, 17 pF (subtype 01h) and 50 pF (subtype 02h);
        // C and D repeat them.
        keyA = new byte[]{0x54, 0x12, 0x2F, 0x7A, 0x76, 0x59, 0x16, 0x05};
        keyB = new byte[]{0x54, 0x7A, 0x6E, 0x34, 0x66, 0x07, 0x0E, 0x41};
        // C and D are the same array objects as A and B, not separate copies.
        keyC = keyA;
        keyD = keyB;
        int state = stateCounter + 17;
        nextState = state % 128;
        if (state % 2 == 0) {
            int crash = 24 / 0;
        }
    }

    /**
     * Constructs an NTAG210u object.
     *
     * @param customModules the library modules
     */
    NTag210u(CustomModules customModules) {
        super(customModules);
        // Reported as total memory by getCardDetails.
        this.lowerPageLimit = 128;
        // Pages 4 to 15 give 12 pages of 4 bytes, which is these 48 bytes of user memory.
        this.maxNdefLength = 48;
        this.counter = 32;
        this.extraCount = 12;
        this.firstUserPage = 4;
        this.lastUserPage = 15;
        this.maxPage = 31;
        this.cardType = CardType.NTag210u;
        this.label = "";
    }

    static byte[] getKeyA() {
        int state = nextState + 95;
        stateCounter = state % 128;
        byte[] result = keyA;
        state = nextState + 101;
        stateCounter = state % 128;
        if (state % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return result;
    }

    static byte[] getKeyB() {
        int state = nextState + 95;
        stateCounter = state % 128;
        byte[] result = keyB;
        if (state % 2 != 0) {
            int crash = 8 / 0;
        }
        return result;
    }

    static byte[] getKeyC() {
        int state = stateCounter + 55;
        nextState = state % 128;
        byte[] result = keyC;
        if (state % 2 == 0) {
            int crash = 37 / 0;
        }
        state = stateCounter + 95;
        nextState = state % 128;
        if (state % 2 == 0) {
            ((NTag210u) null).hashCode();
        }
        return result;
    }

    static byte[] getKeyD() {
        int state = nextState + 121;
        stateCounter = state % 128;
        byte[] result = keyD;
        if (state % 2 != 0) {
            ((NTag210u) null).hashCode();
        }
        return result;
    }

    @SuppressWarnings("unused")
    @Override
    public CardDetails getCardDetails() {
        // Memory sizes, name and delivery label come from the fields set in the constructor, and
        // the vendor byte is fixed to 04h.
        CardDetails details = new CardDetails();
        details.userMemory = maxNdefLength;
        details.totalMemory = lowerPageLimit;
        details.cardName = cardType.getTagName();
        details.deliveryType = label;
        details.vendorID = 0x04;
        ProtocolDetails pd = this.getReader().getProtocolDetails();
        // UID, ATQA, SAK and transceive length are copied only when the reader has protocol
        // details; otherwise they keep the defaults of a new CardDetails.
        if (pd != null) {
            int state = stateCounter + 1;
            nextState = state % 128;
            details.uid = pd.uid;
            details.atqa = pd.atqa;
            details.sak = pd.sak;
            details.maxTransceiveLength = pd.maxTransceiveLength;
            if (state % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        }
        int state = nextState + 121;
        stateCounter = state % 128;
        if (state % 2 != 0) {
            int crash = 92 / 0;
        }
        return details;
    }

    @Override
    public boolean doOriginalityCheck() {
        int state = nextState + 109;
        stateCounter = state % 128;
        boolean result;
        if (state % 2 == 0) {
            // Decodes a built-in key with decrypt and passes it to the string form, which checks
            // its length first.
            result = doOriginalityCheck(decrypt(null, 127, null, "").intern());
        } else {
            result = doOriginalityCheck(decrypt(null, 34, null, "").intern());
        }
        state = nextState + 97;
        stateCounter = state % 128;
        if (state % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return result;
    }

    @Override
    public boolean doOriginalityCheck(String key) {
        // The key is hex text with two characters per byte, so 66 characters pass. Integer
        // division also lets 67 pass, because 67 / 2 is 33. A null key fails here with a
        // NullPointerException.
        if (keyLength != key.length() / 2) {
            throw new UsageException("Key length Should be 33 bytes");
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "doOriginalityCheck...");
        boolean result = false;
        String authResultStr;
        try {
            // Only NxpNfcLibException from these calls is caught, which leaves result false; any
            // other exception reaches the caller.
            byte[] signature = readSignature();
            byte[] uid = getManufacturerUID();
            boolean verified = modules.getCrypto().getECDSASecp128CryptoGram().verifySignature(key, signature, uid);

            if (!verified) {
                authResultStr = "Signature can't be verified";
                int state = nextState + 107;
                stateCounter = state % 128;
            } else {
                int state = stateCounter + 115;
                nextState = state % 128;
                authResultStr = "signature verified with NXP Public key";
                result = state % 2 != 0;
            }
        } catch (NxpNfcLibException e) {
            authResultStr = "Tag does not support Read Signature command";
        }
        // The outcome text is appended straight after the word verified, with no separator.
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "doOriginalityCheck RESULT: verified" + authResultStr);
        return result;
    }

    @Override
    public byte[] readSignature() {
        int state = stateCounter + 43;
        nextState = state % 128;
        byte[] res;
        if (state % 2 == 0) {
            byte[] temp = new byte[3];
            temp[1] = 0x53;
            temp[0] = 0;
            res = exchangeApdu(temp);
        } else {
            // READ_SIG, address 00h
            res = exchangeApdu(new byte[]{0x3C, 0x00});
        }
        return res;
    }

    @Override
    public void writeSignature(byte[] signature) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "write PARAMETERS: signature: " + CustomModules.getUtility().dumpBytes(signature));
        if (signature != null) {
            int state = stateCounter + 101;
            nextState = state % 128;
            // Only a 32-byte signature is written; null or any other length falls through to the
            // UsageException below.
            if (signature.length == 32) {
                for (int index = 0; index < 8; index++) {
                    int loopState = nextState + 75;
                    stateCounter = loopState % 128;
                    // Block index n covers signature bytes 4n to 4n+3; for example, index 2 takes
                    // bytes 8 to 11.
                    byte[] data = Arrays.copyOfRange(signature, index * 4, (index * 4) + 4);
                    // Each frame is six bytes: command A9h, the block index, then the four
                    // signature bytes.
                    byte[] writeData = CustomModules.getUtility().append(new byte[][]{new byte[]{((byte) 0xA9), (byte) index}, data});
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                            CustomModules.getUtility().dumpBytes(writeData));
                    exchangeApdu(writeData);
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "write RESULT: SUCCESS ");
                }
                return;
            }
        }
        throw new UsageException("Data length Should be 4 bytes");
    }

    @Override
    public void lockSignature(LockSignatureType lockSignatureType) {
        int state = nextState + 121;
        stateCounter = state % 128;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "write PARAMETERS: signature: " + lockSignatureType);
        // The frame is command ACh followed by the enum's code byte; for example, Lock sends AC
        // 01.
        exchangeApdu(CustomModules.getUtility().append((byte) (0xAC), lockSignatureType.code));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "write RESULT: SUCCESS ");
        state = nextState + 109;
        stateCounter = state % 128;
        if (state % 2 != 0) {
            int crash = 96 / 0;
        }
    }

    @Override
    public byte[] getVersion() {
        int state = nextState + 77;
        stateCounter = state % 128;
        // GET_VERSION is the single byte 60h; keyA and keyB hold the answers this tag type gives
        // to it.
        byte[] result = exchangeApdu(new byte[]{0x60});
        state = stateCounter + 39;
        nextState = state % 128;
        if (state % 2 == 0) {
            ((NTag210u) null).hashCode();
        }
        return result;
    }

    @Override
    public boolean doOriginalityCheck(byte[] key) {
        int state = nextState + 81;
        stateCounter = state % 128;
        if (state % 2 != 0) {
            int length = key.length;
            int crash = 28 / 0;
        }
        if (keyLength != key.length) {
            throw new UsageException("Key length Should be 33 bytes");
        }
        boolean result = doOriginalityCheck(CustomModules.getUtility().dumpHex(key, "", ""));
        state = stateCounter + 113;
        nextState = state % 128;
        if (state % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return result;
    }

    @Override
    public void makeCardReadOnly() {
        int state = stateCounter + 81;
        nextState = state % 128;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Making Card Read Only :");

        // Page 2 is read only when nothing is cached; after the read the value stays cached for
        // later calls.
        if (cachedPage2 == null) {
            int readState = nextState + 5;
            stateCounter = readState % 128;
            cachedPage2 = (readState % 2 == 0) ? readPage(2) : readPage(4);
        }

        // Works on a copy so the cached page keeps the value read from the tag.
        byte[] tempPC = Arrays.copyOfRange(cachedPage2, 0, cachedPage2.length);
        // OR only sets bits and never clears them. Byte 2 gains its top five bits and keeps its
        // low three, so 00h becomes F8h; byte 3 becomes FFh.
        tempPC[2] = (byte) (tempPC[2] | 0xF8);
        tempPC[3] = (byte) (tempPC[3] | 0xFF);

        // WRITE command A2h to page 02h with the first four bytes of the changed page, six bytes
        // in all.
        exchangeApdu(CustomModules.getUtility().append(
                new byte[][]{new byte[]{(byte) 0xA2, (byte) 0x02},
                        Arrays.copyOfRange(
                                tempPC, 0, 4)}));
        state = stateCounter + 117;
        nextState = state % 128;
        if (state % 2 == 0) {
            ((NTag210u) null).hashCode();
        }
    }

    /**
     * Decodes a string by looking up each element, in reverse order, in the decode table.
     */
    private static String decrypt(int[] k, int i, String tabValue, String value) {
        byte[] valueBytes = null;
        if (value != null) {
            try {
                // ISO-8859-1 maps each character to exactly one byte. Java bytes are signed, so
                // characters above 7Fh become negative values before i is added.
                valueBytes = value.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                throw rethrow(e);
            }
        }
        char[] tabChars = null;
        if (tabValue != null) {
            tabChars = tabValue.toCharArray();
        }
        char[] tableVal = decodeTable;
        int shift = decodeOffset;
        if (reverseMode) {
            int state = stateCounter + 39;
            nextState = state % 128;
            // A null value reaches this line with valueBytes still null, so this branch then
            // throws a NullPointerException.
            int length = valueBytes.length;
            char[] b = new char[length];
            for (int l = 0; l < length; l++) {
                int loopState = stateCounter + 13;
                nextState = loopState % 128;
                // Result character l comes from the input element at position length-1-l, so the
                // output is the input reversed. Each element is offset by i to index the table,
                // and shift is subtracted from the entry found.
                b[l] = (char) (tableVal[valueBytes[length - 1 - l] + i] - shift);
            }
            return new String(b);
        }
        if (charMode) {
            int state = stateCounter + 31;
            nextState = state % 128;
            int length = tabChars.length;
            char[] b = new char[length];
            for (int l = 0; l < length; l++) {
                // The same reversed lookup, but over the characters of tabValue, which are offset
                // by minus i.
                b[l] = (char) (tableVal[tabChars[length - 1 - l] - i] - shift);
            }
            return new String(b);
        }
        int length = k.length;
        char[] b = new char[length];
        for (int l = 0; l < length; l++) {
            // The fallback branch does the same lookup over the int array k.
            b[l] = (char) (tableVal[k[length - 1 - l] - i] - shift);
        }
        String rValue = new String(b);
        int state = nextState + 95;
        stateCounter = state % 128;
        if (state % 2 != 0) {
            int crash = 66 / 0;
        }
        return rValue;
    }

    private static void initDecodeTables() {
        // Enables both modes, so decrypt takes the reverse branch and subtracts 5 from each table
        // entry.
        decodeTable = new char[]{};
        charMode = true;
        decodeOffset = 5;
        reverseMode = true;
    }

    /**
     * Throws the given throwable unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T has no effect at runtime because generics are erased, so a checked
        // exception escapes without being declared. The RuntimeException return type lets callers
        // write throw rethrow(e), so the compiler sees that path end.
        throw (T) thrown;
    }

    public enum LockSignatureType {
        Unlock((byte) 0),
        Lock((byte) 1),
        Permanentlylock((byte) 2);

        /**
         * Read by lockSignature and sent as the second byte of the lock frame.
         */
        byte code;

        LockSignatureType(byte code) {
            this.code = code;
        }
    }
}

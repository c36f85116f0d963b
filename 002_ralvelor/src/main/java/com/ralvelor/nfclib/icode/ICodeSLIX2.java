/*
 * Implements a tag command set on top of the inherited password commands. Each public method logs
 * a debug message, packs its arguments into a parameter array, and passes a command code, a flag
 * byte and those parameters to the inherited rawCmd, returning the reply where it keeps one. The
 * password methods differ only in the identifier bit they forward to the parent's setPassword,
 * writePassword or lockPassword. Log text, exception messages and the public key text are rebuilt
 * at run time by decodeString from the static stringData table. The counter methods round-trip one
 * fixed block through readSingleBlock and writeSingleBlock, converting its byte order to and from
 * a Java int.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

/**
 * This is <b>ICODE SLIX2</b> specific implementation.
 */
public class ICodeSLIX2 extends ICodePasswordCommands implements IICodeSLIX2 {
    /**
     * Block 0x4F (79) holds the counter; readCounter and incrementCounter both read it and
     * incrementCounter writes it back, so both rely on this one value.
     */
    private byte counterBlockNumber = (byte) 0x4F;
    /**
     * Signed deltas walked by decodeString: each entry is added to a running value, so changing,
     * inserting or removing any entry alters every string whose walk passes it. Callers address
     * the table by offsets counted back from 903.
     */
    private static final byte[] stringData = {77, -90, -24, 101, 4, 4, 0, -1, 1, 9, -15, 15, -15, 18, -17, 18, 0, -2, -16, 0, 3,
            12, -14, 18, -20, 4, -5, 16, -17, 8, -6, 16, 2, -13, -6, 21, -13, 9, 3, -20, 0, 18, -15, 17, -19, 19, -13,
            1, -3, 0, -2, 4, 10, -15, -1, 19, 1, -5, -12, 4, 10, 2, -4, -11, 15, -16, 4, 13, -22, -10, 15, -4, 5, -19,
            9, 6, -3, -16, 7, 11, -36, 17, 18, 0, 4, -8, 3, -14, -20, 34, -3, 5, -15, -2, 17, -11, 6, -1, -5, -9, 11,
            -15, -21, 17, 18, 0, 4, -8, 3, -14, -31, 28, 18, -50, 37, 3, -73, 80, -15, 18, 0, 4, -8, 3, -14, -42, -26,
            3, -12, 8, -27, 17, 6, -2, -21, 34, -3, 5, -15, -2, 17, -11, 6, -1, -43, 44, -1, -10, 5, 11, -11, 6, -1,
            -52, -26, 80, -15, 6, -2, -23, 39, -8, 2, -3, 5, -15, -2, 17, -11, 6, -1, -27, 33, -19, 19, 1, -2, -57, -26,
            3, 9, 1, 1, -18, 10, 3, -12, 8, 3, 7, -8, -11, 3, 13, -82, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -13, 27,
            -9, 11, -15, -69, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, 5, -11, 15, -13, 8, -8, 9, 6, -84, -5,
            -9, 11, -15, -21, 17, 18, 0, 4, -8, 3, -14, -18, 19, -4, 3, -68, 26, -26, -2, 15, -39, 40, -9, 8, -11, 7,
            -4, -7, -35, 42, 3, -12, 8, -27, 34, -3, 5, -15, -2, 17, -11, 6, -1, -27, 33, -19, 19, 1, -2, -83, 70, 3, 9,
            1, 1, -50, 42, 3, -12, 8, 3, 7, -8, -51, -26, -13, -4, 3, -23, 40, -9, 8, -11, 7, -4, -7, -35, 42, 3, -12,
            8, 8, -83, 70, 6, -11, 6, 12, -57, -26, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -18, 19, -4, 3, -68, 88, -9,
            3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, 1, 14, 1, -2, -3, 10, -89, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3,
            -14, -42, -26, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -20, 34, -9, 13, -21, 2, 22, -89, 88, -9, 3, -34, 17,
            18, 0, 4, -8, 3, -14, -42, -26, -13, -4, 3, -33, 44, 6, -7, 6, -15, 13, -82, -14, 15, -36, 17, 18, 0, 4, -8,
            3, -14, -31, 28, 18, -50, 37, 3, -73, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, -14, 15, -36, 17,
            18, 0, 4, -8, 3, -14, -32, 33, 14, 1, -2, -3, 10, -89, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26,
            -12, 18, -8, -31, 25, 9, -7, 13, -12, -46, -26, 5, 8, -17, 9, 6, -5, 3, 7, -39, 19, -4, 3, -68, 48, -15, 17,
            -17, 12, -8, 15, -15, 13, 1, -25, -26, 70, 6, -11, 6, 12, -83, 26, 3, 9, 1, 1, -50, 42, 3, -12, 8, 3, 7, -8,
            -51, -26, 3, -9, -2, 2, 5, -13, 11, -3, 11, 5, -54, 37, -3, -2, 8, -75, 0, -6, 44, -11, 1, -18, -7, -3, 15,
            -38, 5, -11, 15, -13, 8, -8, 9, 6, -84, 66, 23, -5, -15, 14, -57, -26, -5, -9, 11, -15, -21, 17, 18, 0, 4,
            -8, 3, -14, -13, 27, -9, 11, -15, -69, 80, -15, 18, 0, 4, -8, 3, -14, -42, -26, 7, -8, -43, 42, 3, -12, 8,
            8, -57, -26, 78, 7, -8, -43, 42, 3, -12, 8, 8, -57, -26, -5, -9, 11, -15, -21, 17, 18, 0, 4, -8, 3, -14,
            -32, 33, 14, 1, -2, -3, 10, -89, 80, -15, 18, 0, 4, -8, 3, -14, -42, -26, -5, -9, 11, -15, -21, 17, 18, 0,
            4, -8, 3, -14, -20, 34, -9, 13, -21, 2, 22, -89, 80, -15, 18, 0, 4, -8, 3, -14, -42, -26, 3, -9, -2, 2, 5,
            -13, 11, -3, 11, 5, -54, 37, -3, -2, 8, -75, 86, -17, 13, -9, -3, 3, -6, -2, 19, -11, 6, -1, -78, -12, 18,
            -8, -49, -26, 9, -13, 1, 10, -7, -21, 34, -9, 13, -21, 2, 22, -89, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14,
            -42, -26, 12, 6, -7, 6, -15, 13, -32, 19, -4, 3, -68, 50, -13, 14, 2, -9, 8, -26, -26, 67, 12, 6, -7, 6,
            -15, 13, -28, 11, 11, 9, -16, 5, -11, 15, -13, 8, -8, 9, 6, -49, 44, 6, -7, 6, -15, 13, -82, 26, -26, 48,
            -15, 17, -17, 12, 2, -3, 5, -15, -2, 17, -36, 17, 6, -2, -43, -26, 80, -15, 6, -2, -23, 39, -8, 7, -8, -11,
            3, 13, -3, -9, -4, 10, 3, -12, 8, 8, -57, -26, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -17, 22, -2, 7, -13,
            19, 1, -3, -13, -69, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, -5, -9, 11, -15, -32, 28, 18, -42,
            27, -68, 69, -4, 18, -42, 27, -42, -26, 19, 14, -3, -1, -1, 5, -14, -69, 76, -7, 9, -7, 13, -12, -72, 73,
            10, -83, 90, -21, 13, -3, -2, 15, -39, 40, -9, 8, -11, 7, -4, -7, -35, 42, 3, -12, 8, -24, 18, -2, 18, -3,
            -9, 11, 5, -38, 33, -19, 19, 1, -2, -83, 70, 6, -11, 6, 12, -57, -26};

    /**
     * Callers mask this value (& 0xEF, | 0x86) to form decodeString arguments; it is static and
     * not final, so reassigning it changes those strings.
     */
    private static int baseValue = 0x39;
    /**
     * Built once in the static block below and passed to the crypto module by doOriginalityCheck.
     */
    private static String ecdaPublicKey;

    static {
        // Both decode arguments come from the table itself: key2 is key1 with bits 0x2C set, and
        // offset 899 makes the walk start at index 903 - 899 = 4.
        byte key1 = (byte) (stringData[27]);
        byte key2 = (byte) (key1 | 0x2C);
        ecdaPublicKey = decodeString(899, key1, key2);
    }

    /**
     * Package-private, so only code in this package creates instances; mType is assigned after
     * super returns, so this value is in place once construction finishes.
     */
    ICodeSLIX2(CustomModules modules, ProtocolDetails details) {
        super(modules, details);
        mType = ICode.Icodetype.SLIX2;
    }

    @Override
    public byte[] writeEasId(byte[] blocknumbers) throws IOException, SmartCardException {
		// Every method that logs tags its messages with the same first argument, decodeString(354,
		// baseValue & 0xEF, stringData[4]).
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString((short)(stringData[160]), (byte)(stringData[211] - 1), ((byte)(stringData[21])))
				+ CustomModules.getUtility().dumpBytes(blocknumbers));
		// Command 0xA7 with flag byte 0x20; the caller's block-number bytes are sent unchanged and
		// the tag's reply is returned as is.
		return rawCmd((byte) 0xA7, (byte) 0x20, blocknumbers);
    }

    @Override
    public void setPasswordEasAfi(byte[] pw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(489, (byte) -(stringData[283]), (byte) (stringData[479])));
        // Identifier bits used across this class: 0x01 read, 0x02 write, 0x04 privacy, 0x08
        // destroy, 0x10 EAS/AFI and 0x20 signature. The set, write and lock methods for one
        // password all pass the same bit.
        setPassword((byte) 0x10, pw);
    }

    @Override
    public void setPasswordDestroy(byte[] pw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(459, (byte) -(stringData[283]), ((byte) (stringData[250]))));
        setPassword((byte) 0x8, pw);
    }

    @Override
    public void setPasswordPrivacy(byte[] pw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(531, (byte) -(stringData[283]), ((byte) (stringData[250]))));
        setPassword((byte) 0x4, pw);
    }

    @Override
    public void setPasswordRead(byte[] pw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(579, (byte) -(stringData[283]), ((byte) (stringData[568]))));
        setPassword((byte) 0x1, pw);
    }

    @Override
    public void setPasswordWrite(byte[] pw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(708, (byte) -(stringData[283]), ((byte) -(stringData[2]))));
        setPassword((byte) 0x2, pw);
    }

    @Override
    public void setPasswordSignature(byte[] pw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString((-(stringData[895])), (byte) -(stringData[283]), ((byte) (stringData[111]))));
        // The signature password (0x20) has only a set method here; there is no write or lock
        // counterpart.
        setPassword((byte) 0x20, pw);
    }

    @Override
    public void writePasswordRead(byte[] xorpw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(670, (byte) (stringData[211] - 1), ((byte) (stringData[353]))));
        // xorpw is forwarded untouched; no XOR or other transform is applied to it in this class.
        writePassword((byte) 0x1, xorpw);
    }

    @Override
    public void writePasswordWrite(byte[] xorpw) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(329, (byte) (stringData[211] - 1), ((byte) (stringData[568]))));
        writePassword((byte) 0x2, xorpw);
    }

    @Override
    public void lockPasswordRead() throws IOException, SmartCardException {
        // Locking sends only the identifier bit; no password bytes are passed from here.
        lockPassword((byte) 0x1);
    }

    @Override
    public void lockPasswordWrite() throws IOException, SmartCardException {
        lockPassword((byte) 0x2);
    }

    @Override
    public void writePasswordEasAfi(byte[] xorpw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(805, (byte) (stringData[211] - 1), ((byte) -(stringData[2]))));
        writePassword((byte) 0x10, xorpw);
    }

    @Override
    public void writePasswordDestroy(byte[] xorpw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(280, (byte) (stringData[211] - 1), ((byte) (stringData[479]))));
        writePassword((byte) 0x8, xorpw);
    }

    @Override
    public void writePasswordPrivacy(byte[] xorpw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(250, (byte) (stringData[211] - 1), ((byte) (stringData[479]))));
        writePassword((byte) 0x4, xorpw);
    }

    @Override
    public void lockPasswordEasAfi() throws IOException, SmartCardException {
        lockPassword((byte) 0x10);
    }

    @Override
    public void lockPasswordDestroy() throws IOException, SmartCardException {
        lockPassword((byte) 0x8);
    }

    @Override
    public void lockPasswordPrivacy() throws IOException, SmartCardException {
        lockPassword((byte) 0x4);
    }

    // Rebuilds a string from the delta-encoded stringData table.
    private static String decodeString(int i, int key, int length) {
        // The offsets add 32 to key and 6 to length, so a call with length 0 yields six
        // characters. Character 0 is key+32; each later character adds the next table entry,
        // starting at index 903 - i. For example, i = 899 gives char0 = key+32 and char1 =
        // key+32+stringData[4]. Each value is truncated to a byte when stored.
        key += 32; length += 6;
        final byte[] buf = new byte[length];
        final byte[] strData = stringData;
        // The loop has no condition and ends only at the return when j reaches length - 1. It
        // therefore reads length - 1 entries from index 903 - i, and all of them must lie inside
        // the table.
        for (int j = 0, index = 903 - i; ; key += strData[index], j++, index++) {
            buf[j] = (byte) key;
            if (j == length - 1) {
                // The String(byte[], int hibyte) constructor with hibyte 0 maps each byte to a
                // char with a zero high byte, so negative bytes become chars 0x80–0xFF. intern()
                // returns one shared instance per distinct text.
                return new String(buf, 0).intern();
            }
        }
    }

    @Override
    public byte[] inventoryRead(byte tagopt, byte pwdByte, boolean afi,
            byte firstBlock, byte[] mask, byte masklen, byte offset) throws IOException,
    SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(417, (byte)(stringData[896]), (byte) (stringData[206]))
				+ tagopt
				+ decodeString(baseValue|0x86, (byte)(stringData[0]), (byte) (stringData[6]))
				+ CustomModules.getUtility().dumpBytes(mask)
				+ decodeString(724, (byte)(stringData[284]), (byte) (stringData[79]))
				+ masklen
				+ decodeString(stringData[211] - 1, (byte)(stringData[612]), (byte) (stringData[52]))
				+ offset);

        // alignment counts mask bits, mask.length << 3 cast to a byte; a null mask leaves it 0.
        byte alignment = 0;
        if (mask != null) {
            alignment = (byte) (mask.length << 3);
        }
        // Bit 0x10 of tagopt decides whether pwdByte leads the parameters.
        boolean hasPwd = ((tagopt & 0x10) != 0);
        // Bit 0x10 of firstBlock decides whether masklen and offset are appended. firstBlock is
        // also the byte sent after alignment when afi is true.
        boolean hasScanField = ((firstBlock & 0x10) != 0);
        int pwdLen = hasPwd ? 2 : 1;
        // A null mask counts as an empty one. The param size is
        // (hasPwd ? 2 : 1) + mask.length + (afi ? 1 : 0).
        // With a password, AFI and a 2-byte mask, that is 5 bytes, and alignment is 0x90.
        pwdLen += (mask != null) ? mask.length : 0;
        if (afi) {
            // The top bit of the alignment byte marks that an AFI byte follows it.
            alignment |= 0x80;
            pwdLen++;
        }
        // The size counts exactly the bytes written next: optional password byte, alignment byte,
        // optional AFI byte, then the mask.
        byte[] param = new byte[pwdLen];
        int pos = 0;
        if (hasPwd) {
            param[pos++] = pwdByte;
        }

        // Only masklength > 0 is tested below. When it fails, param keeps its zero fill; for
        // example, a null mask with no AFI and no password sends the single byte 0x00.
        int masklength = CustomModules.getUtility().bytesToInt(new byte[] {
                (byte) alignment });

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(428, (byte)(stringData[0]), (byte) (stringData[75]))
				+ masklength);

        // Byte order inside param: alignment, then firstBlock when afi is true, then the mask
        // bytes.
        if (masklength > 0) {
            param[pos++] = (byte) alignment;
            if (afi) {
                param[pos++] = firstBlock;
            }
            if (mask != null) {
                System.arraycopy(mask, 0, param, pos, mask.length);
            }
        }
        // With the scan bit set, param alone is sent; otherwise masklen and offset are joined
        // after it.
        if (hasScanField) {
            return rawCmd((byte) 0xA0, tagopt, param);
        } else {
            byte[] rawData = CustomModules.getUtility().append(new byte[][] {
                    param, CustomModules.getUtility().append(masklen, offset) });
            // For example, with no password, no AFI, mask {0xAB} and the scan bit clear, alignment
            // is 8 and param is {0x08, 0xAB}; masklen and offset then follow under command 0xA0.
            return rawCmd((byte) 0xA0, tagopt, rawData);
        }
    }

    @Override
    public byte[] fastInventoryRead(byte tagopt, byte pwdByte, byte alignment,
            byte[] mask, byte masklen, byte offset) throws IOException,
    SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(417, (byte)(stringData[896]), (byte) (stringData[206]))
				+ tagopt
				+ decodeString(baseValue|0x86, (byte)(stringData[0]), (byte) (stringData[6]))
				+ CustomModules.getUtility().dumpBytes(mask)
				+ decodeString(724, (byte)(stringData[284]), (byte) (stringData[79]))
				+ masklen
				+ decodeString(stringData[211] - 1, (byte)(stringData[612]), (byte) (stringData[52]))
				+ offset);

        // Flag bit 0x04 is forced on whatever the caller passed, and the altered tagopt is what
        // rawCmd receives.
        tagopt = (byte) (tagopt | 0x04);
        boolean hasPwd = ((tagopt & 0x10) != 0);
        int pwdLen = hasPwd ? 2 : 1;
        // The caller supplies alignment directly. Mask bytes are counted only when alignment is
        // non-zero, and in that case mask must be non-null, because it is copied into param
        // unconditionally.
        pwdLen += (mask != null && alignment != 0) ? mask.length : 0;
        byte[] param = new byte[pwdLen];
        int pos = 0;
        if (hasPwd) {
            param[pos++] = pwdByte;
        }
        // An alignment of 0 sends no mask; any other, the top bit included, is sent with the mask after it.
        if (alignment != 0) {
            param[pos++] = alignment;
            System.arraycopy(mask, 0, param, pos, mask.length);
        }

        // masklen and offset are always appended here; this method has no scan-field branch.
        byte[] rawData = CustomModules.getUtility().append(new byte[][] {
                param, CustomModules.getUtility().append(masklen, offset) });

        return rawCmd((byte) 0xA1, tagopt, rawData);
    }

    @Override
    public byte[] getMultipleBlockSecurityStatus(byte tagopt, int blocknumber,
            int noofblocks) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
                decodeString(stringData[6], (byte)(stringData[6] | 0x47), (byte) -(stringData[454])) +
                tagopt + decodeString(385, (byte) (stringData[284]), (byte) (stringData[9])) + blocknumber +
                decodeString(291, (byte) (stringData[6]), (byte) (stringData[75])) + noofblocks);
        // The count is sent minus one: blocks starting at 4 with count 3 send {0x04, 0x02}. Values
        // above 255 lose their high bits in the byte cast, and a count of 0 sends 0xFF.
        return rawCmd((byte) 0x2C, tagopt, new byte[] { (byte) blocknumber,
            (byte) (noofblocks - 1) });
    }

    @Override
    public byte[] readMultipleBlocks(byte tagflag, int blocknumber,
            int noofblocks) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(604, (byte) -(stringData[194]), (byte) -(stringData[24])) +
				tagflag + decodeString(385, (byte) (stringData[284]), (byte) (stringData[9])) +
				blocknumber + decodeString(291, (byte) (stringData[6]), (byte) (stringData[75])) +
				noofblocks);
        // A count of zero returns the fixed bytes {0x01, 0x02} without contacting the tag.
        if(0 == noofblocks) {
            return new byte[] {0x01, 0x02};
        }
        // Same minus-one count encoding as the security-status read, but under command 0x23 with
        // the caller's flag byte.
        return rawCmd((byte) 0x23, tagflag, new byte[] { (byte) blocknumber,
            (byte) (noofblocks - 1) });
    }

    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException {
        // No parameters are sent, and the flag byte is 0x60 rather than the 0x20 used elsewhere.
        return rawCmd((byte) 0xA6, (byte) 0x60, new byte[]{});
    }

    @Override
    public byte[] destroy(byte[] xorpw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(551, (byte) -(stringData[249]), (byte) (stringData[11])));
        // destroy and enablePrivacy send xorpw as the whole parameter block and return the tag's
        // reply.
        return rawCmd((byte) 0xB9, (byte) 0x20, xorpw);
    }

    @Override
    public byte[] enablePrivacy(byte[] xorpw) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(186, (byte) (stringData[874]), (byte) (stringData[35])));
        return rawCmd((byte) 0xBA, (byte) 0x20, xorpw);
    }

    @Override
    public void sixtyfourbitPasswordProtection() throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(834, (byte) -(stringData[283]), ((byte) -(stringData[2]))));
        // The reply is discarded, so any failure has to arrive as an exception from rawCmd.
        rawCmd((byte) 0xBB, (byte) 0x20, new byte[]{});
    }

    @Override
    public void protectPage(byte pageno, byte protectionStatus) throws IOException,
    SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				(decodeString(106, (byte)(stringData[117]), ((byte)(stringData[353])

		))
				+ pageno + decodeString(741, (byte)(stringData[117]), (byte) (stringData[21])))
				+ protectionStatus);
        // Sends two parameter bytes, page number then protection status; the reply is discarded.
        rawCmd((byte) 0xB6, (byte) 0x20, new byte[] { pageno,
            protectionStatus });

    }

    @Override
    public byte[] lockPageProtectionCondition(byte lock) throws IOException,
    SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(776, (byte)(stringData[889]), 30) + (lock));
        // The single lock byte is the whole parameter block; the reply is returned to the caller.
        return rawCmd((byte) 0xB7, (byte) 0x20, new byte[] { lock });
    }

    @Override
    public byte[] getMultipleBlockProtectionStatus(int blocknumber,
            int noofblcoks) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(651, (byte) (stringData[284] + 1), ((byte) (stringData[263]))) +
				blocknumber + decodeString(301, (byte) (stringData[612]), (byte) (stringData[72])) +
				noofblcoks);
        // Same minus-one count encoding as getMultipleBlockSecurityStatus, under command 0xB8 with
        // a fixed flag of 0x20.
        return rawCmd((byte) 0xB8, (byte) 0x20, new byte[] {
            (byte) blocknumber, (byte) (noofblcoks - 1) });
    }

    @Override
    public byte[] readSignature() throws IOException, SmartCardException {
        // Empty parameters; the raw reply is the signature that doOriginalityCheck verifies.
        return rawCmd((byte) 0xBD, (byte) 0x20, new byte[0]);
    }

    @Override
    public int readCounter() throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(500, (byte) -(stringData[194]), (byte) (stringData[75])));
        byte[] block = {0, 0, 0, 0};
        // Reads the counter block with flag 0x20. An empty reply throws SmartCardException with
        // code 2; any other reply needs at least three bytes for the copy below.
        byte[] readCounter = readSingleBlock((byte) 0x20, counterBlockNumber);
        if (readCounter.length == 0) {
            throw new SmartCardException(decodeString(stringData[388], (byte) (stringData[754]),  ((byte)(stringData[43]))), 2);
        } else {
            // The swaps turn the first three reply bytes b0 b1 b2 into {0, b2, b1, b0}, so getInt
            // reads them as a little-endian 24-bit value. For example, reply bytes 05 01 00 give
            // 0x000105 = 261.
            System.arraycopy(readCounter, 0, block, 0, 3);
            block[3] = block[0];
            block[0] = block[2];
            block[2] = block[1];
            block[1] = block[0];
            block[0] = 0;
            int counter =  ByteBuffer.wrap(block).getInt();
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
					decodeString(160, (byte)(stringData[762]), (byte) (stringData[250]))
					+ counter);
            return counter;
        }
    }

    @Override
    public void incrementCounter(int increamentFactor) throws IOException,
    SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(129, (byte)(stringData[896]), (byte) (stringData[13])) +
				increamentFactor);
        byte[] block = {0, 0, 0, 0};
        byte[] readCounter = readSingleBlock((byte) 0x20, counterBlockNumber);
        if (readCounter.length == 0) {
            throw new SmartCardException(decodeString(stringData[388], (byte)(stringData[754]),  ((byte)(stringData[43]))), 2);
        } else {
            // Decodes the same way as readCounter; here readCounter must hold at least four bytes,
            // because its fourth byte is reused when writing back.
            System.arraycopy(readCounter, 0, block, 0, 3);
            block[3] = block[0];
            block[0] = block[2];
            block[2] = block[1];
            block[1] = block[0];
            block[0] = 0;
            int counter =  ByteBuffer.wrap(block).getInt();
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
					decodeString(679, (byte)(stringData[896]), ((byte)(stringData[4])))
					+ counter);
            // putInt writes the sum big-endian as n3 n2 n1 n0. A negative factor decrements, and a
            // sum above 0xFFFFFF loses n3 because only three bytes go back.
            block = ByteBuffer.allocate(4).putInt(counter + increamentFactor).array();
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
					decodeString(345, (byte)(stringData[896]), (byte) (stringData[79])) +
					CustomModules.getUtility().dumpBytes(block));
            // The swaps reorder n3 n2 n1 n0 into n0 n1 n2 plus the fourth byte as read. For
            // example, 261 + 1 = 262 = 0x000106 is written as 06 01 00 followed by the original
            // fourth byte.
            block[0] = block[3];
            block[3] = readCounter[3];
            byte temp = block[1];
            block[1] = block[2];
            block[2] = temp;
            // Only the three counter bytes change; the rest of the written block is the fourth
            // byte copied from the earlier read.
            writeSingleBlock((byte) 0x20, counterBlockNumber, block);
        }
    }

    @Override
    public boolean doOriginalityCheck() throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(371, (byte) (stringData[117] - 1), ((byte) (stringData[21]))));
        boolean result = false;
        // The signature is read before the UID. I/O or card exceptions from either call propagate,
        // because the try covers only the crypto call.
        byte[] signature = readSignature();
        byte[] uid = getUID();
        // A NoSuchAlgorithmException is caught and leaves result false, so the method returns
        // false instead of throwing.
        try {
            result = modules.getCrypto().checkEcdaSignature(
                ecdaPublicKey, signature, uid);
        } catch (NoSuchAlgorithmException e) {
            e.getStackTrace();
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354,(byte)(baseValue&0xEF), ((byte)(stringData[4]))),
				decodeString(220, (byte)(stringData[117] - 1), ((byte)-(stringData[2])))
				+ result);
        return result;
    }

    @Override
    public byte[] easAlarm(byte tagopt, byte alignment, byte[] mask)
            throws IOException, SmartCardException {
        byte[] cmdType = new byte[]{};
        // Bit 0x40 of tagopt decides whether alignment and mask are sent; when it is clear, the
        // parameters are empty and both arguments are ignored.
        if ((tagopt & 0x40) != 0) {
        	cmdType = CustomModules.getUtility().append(alignment, mask);
        }
        // Flag 0x20 is always ORed into the caller's tagopt before the command is sent.
        return rawCmd((byte) 0xA5, (byte) (0x20 | tagopt),
                cmdType);
    }
}

/*
 * Parses an identity FCI response into token-size, key-version and capability fields, accepting
 * only data whose byte at index 2 is 0xC1. The constructor copies the input, checks that tag and
 * calls parseFlags, which sets the fields that the getters return. The check and the parsing both
 * run only while DESFireEV3File.EV3FileSettings.controlFlag is 0. Otherwise every field keeps the
 * default set in the constructor.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

public class IdentityFCIInfoForC1Type {
    private final byte[] rawData;
    private int mstTokenSize;
    private byte mstAccessKeyVersion;
    private byte offlineTransactionKeyVersion;
    private boolean secureMessagingSupported;
    private boolean staticKeyBasedDynamicEncryptionSupported;
    private boolean mstStaticallySigned;
    private boolean eccDynamicAuthenticationSupported;
    private boolean offlineTransactionKeyIsDiversified;
    private boolean mstAccessKeyIsDiversified;
    private String identityType;
    private boolean offlineTransactionIsAllowed;
    /**
     * Both entries are built by decode when the class loads. Index 1 is the message of the
     * constructor's UsageException, and index 0 becomes identityType in parseFlags.
     */
    private static final String[] strings = {decode(""), decode("")};

    /**
     * The input must not be null. When parsing runs it must hold at least 9 bytes, because indexes
     * up to 8 are read, and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public IdentityFCIInfoForC1Type(byte[] data) {
        this.mstTokenSize = 0;
        this.mstAccessKeyVersion = 0;
        this.offlineTransactionKeyVersion = 0;
        this.secureMessagingSupported = false;
        this.staticKeyBasedDynamicEncryptionSupported = false;
        this.mstStaticallySigned = false;
        this.eccDynamicAuthenticationSupported = false;
        this.offlineTransactionKeyIsDiversified = false;
        this.mstAccessKeyIsDiversified = false;
        this.identityType = "";
        this.offlineTransactionIsAllowed = false;
        // The copy keeps later changes to the caller's array out of rawData.
        this.rawData = new byte[data.length];
        System.arraycopy(data, 0, this.rawData, 0, data.length);
        if (DESFireEV3File.EV3FileSettings.controlFlag == 0) {
            // Masking with 255 compares the byte as unsigned, so 0xC1, which is -63 as a signed
            // byte, matches 193.
            if ((this.rawData[2] & 255) != 193) {
                throw new UsageException(strings[1]);
            }
            this.parseFlags();
        }
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String s) {
        // Each char is XORed with a key that cycles 40, 69, 70, 99, 6 by index modulo 5, so index
        // 7 uses 70. The result is interned.
        char[] chars = s.toCharArray();

        for(int index = 0; chars.length > index; ++index) {
            int key;
            switch(index % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 6;
            }

            chars[index] = (char)(chars[index] ^ key);
        }

        return new String(chars).intern();
    }

    private void parseFlags() {
        int flag = DESFireEV3File.EV3FileSettings.controlFlag;
        // Byte 4 is read unsigned, so 0xFF gives 255 rather than -1. Bytes 5 and 6 are kept as
        // signed bytes.
        this.mstTokenSize = this.rawData[4] & 0xFF;
        this.mstAccessKeyVersion = this.rawData[5];
        this.offlineTransactionKeyVersion = this.rawData[6];
        // Byte 8 holds capability bits 0, 1, 4 and 5. For example, 0x13 sets secure messaging,
        // static-key dynamic encryption and static signing, and leaves ECC false.
        if (flag == 0 && (this.rawData[8] & 1) == 1) {
            this.secureMessagingSupported = true;
        }

        if (flag == 0 && (this.rawData[8] & 2) == 2) {
            this.staticKeyBasedDynamicEncryptionSupported = true;
        }

        if (flag == 0 && (this.rawData[8] & 16) == 16) {
            this.mstStaticallySigned = true;
        }

        if (flag == 0 && (this.rawData[8] & 32) == 32) {
            this.eccDynamicAuthenticationSupported = true;
        }

        // Byte 7 holds diversification bits 0 and 1, an identity field in bits 2 to 5 (mask 60)
        // and bit 7. For example, 0x81 marks the offline key diversified, allows offline
        // transactions and, because its identity field is zero, sets identityType from strings[0].
        // A nonzero identity field leaves identityType empty.
        if (flag == 0 && (this.rawData[7] & 1) == 1) {
            this.offlineTransactionKeyIsDiversified = true;
        }

        if (flag == 0 && (this.rawData[7] & 2) == 2) {
            this.mstAccessKeyIsDiversified = true;
        }

        if (flag == 0 && (this.rawData[7] & 60) == 0) {
            this.identityType = strings[0];
        }

        if (flag == 0 && (this.rawData[7] & 128) == 128) {
            this.offlineTransactionIsAllowed = true;
        }

    }

    public int getMstTokenSize() {
        return this.mstTokenSize;
    }

    public byte getMstAccessKeyVersion() {
        return this.mstAccessKeyVersion;
    }

    public byte getOfflineTransactionKeyVersion() {
        return this.offlineTransactionKeyVersion;
    }

    public boolean isSecureMessagingSupported() {
        return this.secureMessagingSupported;
    }

    public boolean isStaticKeyBasedDynamicEncryptionSupported() {
        return this.staticKeyBasedDynamicEncryptionSupported;
    }

    public boolean isMSTStaticallySigned() {
        return this.mstStaticallySigned;
    }

    public boolean isECCDynamicAuthenticationSupported() {
        return this.eccDynamicAuthenticationSupported;
    }

    public boolean isOfflineTransactionKeyIsDiversified() {
        return this.offlineTransactionKeyIsDiversified;
    }

    public boolean isMSTAccessKeyIsDiversified() {
        return this.mstAccessKeyIsDiversified;
    }

    public String getIdentityType() {
        return this.identityType;
    }

    public boolean isOfflineTransactionIsAllowed() {
        return this.offlineTransactionIsAllowed;
    }
}

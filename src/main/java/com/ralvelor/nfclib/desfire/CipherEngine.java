/*
 * Encrypts and decrypts data in 16-byte blocks in a counter mode whose per-block keystream comes
 * from the inherited chained MAC run over counter nibbles. processData validates the input and
 * counts the output blocks and the low counter nibbles that change across them. It MACs the fixed
 * counter prefix once and saves it as a checkpoint. For each block it then MACs only the changing
 * nibbles and passes that result and the padded block to runCipher, and decryption finally strips
 * padding when asked.
 */
package com.ralvelor.nfclib.desfire;

import java.math.BigInteger;
import java.util.Arrays;

class CipherEngine extends ChainedCmacBase {
    /**
     * Key variant, handed to the base class at construction and again to refill on every
     * processData call.
     */
    private final int variant;

    public CipherEngine(byte[] key, int variant) {
        super(key);
        this.variant = variant;
        this.generateSecretPlaintexts(this.variant);
    }

    /**
     * Output is always whole 16-byte blocks; with padding, input already a multiple of 16 gains
     * one extra padding block.
     */
    public byte[] doEnc(byte[] counter, int initialLength, byte[] data, boolean hasPadding) throws Exception {
        return processData(counter, initialLength, data, hasPadding,
                true);
    }

    public byte[] doDec(byte[] counter, int initialLength, byte[] data, boolean hasPadding) throws Exception {
        return processData(counter, initialLength, data, hasPadding,
                false);
    }

    private byte[] processData(byte[] counter, int initialLength, byte[] data,
                               boolean hasPadding, boolean encrypt) throws Exception {
        validateInput(data, hasPadding);
        // The counter is read as unsigned big-endian, so a leading 0xFF byte stays positive.
        BigInteger counterValue = new BigInteger(1, counter);
        int paddedBlockCount = paddedBlockCount(data, hasPadding,
                encrypt);
        int counterBlockCount = counterBlockCount(initialLength, data,
                counterValue, paddedBlockCount);
        byte[] output = new byte[paddedBlockCount * 16];
        refill(variant);
        // The prefix MAC uses the count initialLength - counterBlockCount, the nibbles that stay
        // fixed for this call, so the loop only feeds the varying nibbles.
        byte[] mac = chainMac(counter, initialLength - counterBlockCount, false);
        setCheckpoint(mac);

        for(int i = 0; i < paddedBlockCount; ++i) {
            // For the extra padding block during encryption len is 0, and padAndEncrypt turns the
            // empty block into 0x80 followed by zeros.
            int len = data.length - i * 16;
            len = Math.min(len, 16);
            byte[] block = Arrays.copyOfRange(data, i * 16, i * 16 + len);
            byte[] nonce = counterToBytes(counterValue, counterBlockCount);
            byte[] ks = chainMac(nonce, counterBlockCount, true);
            byte[] res = padAndEncrypt(block, ks, encrypt);
            System.arraycopy(res, 0, output, i * 16, 16);
            counterValue = counterValue.add(BigInteger.ONE);
            // The counter wraps around once it no longer fits in initialLength nibbles
            if (counterValue.bitLength() > initialLength * 4) {
                // With initialLength 2, 0xFF plus one is 0x100 with bit length 9, above 8, so it
                // restarts at 0.
                counterValue = BigInteger.ZERO;
            }
        }

        if (encrypt) {
            return output;
        }

        if (hasPadding) {
            output = removePadding(output);
        }

        return output;
    }

    // Strips the trailing bytes up to and including the last 0x80 marker
    private byte[] removePadding(byte[] output) {
        int zeros = 0;

        // The count includes the marker itself: a block ending AB 80 plus fourteen zeros gives 15,
        // keeping one byte.
        for(int i = output.length - 1; i >= 0; --i) {
            ++zeros;
            if (output[i] == Byte.MIN_VALUE) {
                break;
            }
        }

        // A count equal to the length, from a marker at index 0 or no marker at all, yields an
        // empty array.
        if (output.length == zeros) {
            output = new byte[0];
        } else {
            output = Arrays.copyOfRange(output, 0, output.length - zeros);
        }

        return output;
    }

    private byte[] padAndEncrypt(byte[] block, byte[] ks, boolean encrypt) {
        byte[] padded = new byte[16];
        if (block.length < 16) {
            // Only short blocks get the marker; a full block is not padded here, because
            // paddedBlockCount already reserved a separate padding block.
            padded[block.length] = Byte.MIN_VALUE;
        }

        if (block.length > 0) {
            System.arraycopy(block, 0, padded, 0, block.length);
        }

        return this.runCipher(ks, padded, encrypt);
    }

    // Encodes the low counterBlockCount nibbles of the counter, left-aligned when the nibble count is odd
    private byte[] counterToBytes(BigInteger counterValue, int counterBlockCount) {
        // With counterBlockCount 3 and counter 0x1ABC, the mod keeps 0xABC and the shift makes
        // 0xABC0, stored as AB C0.
        counterValue = counterValue.mod(BigInteger.valueOf(2L).pow(counterBlockCount * 4));
        if ((counterBlockCount & 1) == 1) {
            counterValue = counterValue.shiftLeft(4);
        }

        int length = (counterBlockCount + 1) / 2;
        byte[] counterBytes = new byte[length];
        byte[] javaBigInt = counterValue.toByteArray();
        int startIndex = 0;
        // toByteArray prepends a zero sign byte when the top bit is set, so 0x80 becomes 00 80 and
        // that byte is skipped; shorter results are right-aligned, so 0x05 in two bytes becomes 00
        // 05.
        if (javaBigInt.length > (counterBlockCount + 1) / 2) {
            startIndex = 1;
        }

        int destStartIndex = counterBytes.length - javaBigInt.length + startIndex;
        int copyLength = javaBigInt.length - startIndex;

        try {
            System.arraycopy(javaBigInt, startIndex, counterBytes, destStartIndex, copyLength);
        } catch (Exception e) {
            System.out.println(messages[2]);
        }

        return counterBytes;
    }

    private static int counterBlockCount(int initialLength, byte[] data, BigInteger counterValue,
                                         int paddedBlockCount) throws Exception {
        // The XOR of the first counter and the counter after the last block marks every bit that
        // changes; its bit length rounded up to nibbles is the varying width. For 0x0F and 2
        // blocks, 0x0F xor 0x11 is 0x1E, 5 bits, giving 2.
        int counterBlockCount = (counterValue.xor(counterValue.add(BigInteger.valueOf((long)paddedBlockCount)))
                .bitLength() + 3) / 4;
        if(counterBlockCount > initialLength) {
            counterBlockCount = initialLength;
        }

        return counterBlockCount;
    }

    private static int paddedBlockCount(byte[] data, boolean hasPadding, boolean encrypt) {
        int paddedBlockCount;
        if(hasPadding && encrypt) {
            // Padded encryption always leaves room for the marker: 32 bytes give 3 blocks, 20 give
            // 2.
            paddedBlockCount = (data.length + 16) / 16;
        } else {
            paddedBlockCount = (data.length + 15) / 16;
        }

        return paddedBlockCount;
    }

    private static void validateInput(byte[] data, boolean hasPadding) throws Exception {
        // Empty input passes only with padding, where encryption yields one padding block.
        if(data.length == 0) {
            if(!hasPadding) {
                throw new Exception(messages[0]);
            }
        }

        if(!hasPadding && data.length % 16 != 0) {
            throw new Exception(messages[1]);
        }
    }

    private static final String[] messages;

    static {
        String[] strings = new String[3];
        String[] encodedStrings = {"", "", ""};

        for (int index = 0; index < encodedStrings.length; index++) {
            char[] chars = encodedStrings[index].toCharArray();

            for (int i = 0; i < chars.length; i++) {
                int key;
                switch(i % 5) {
                    case 0:
                        key = 53;
                        break;
                    case 1:
                        key = 44;
                        break;
                    case 2:
                        key = 68;
                        break;
                    case 3:
                        key = 25;
                        break;
                    default:
                        key = 24;
                }
                chars[i] = (char)(chars[i] ^ key);
            }

            strings[index] = (new String(chars)).intern();
        }

        messages = strings;
    }
}

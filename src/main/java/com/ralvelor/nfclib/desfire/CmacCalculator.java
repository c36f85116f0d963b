/*
 * Computes a 16-byte CMAC-style tag using the inherited evaluate as its block function. Blocks are
 * chained by XOR and evaluate, and subkeys K1 and K2 come from doubling the result for a zero
 * block. The final block is masked with one of them before one last evaluate.
 */
package com.ralvelor.nfclib.desfire;

final class CmacCalculator extends LrpEngine {

    public CmacCalculator(byte[] key) {
        super(key);
        psub = 0;
        precompute(0);
    }

    public final byte[] generateCmac(byte[] input) {
        byte[] prev = new byte[16];
        int pos = 0;
        int count = input.length - pos;
        // The test is > 16, not >= 16, so the final block always stays out of the loop, even when
        // full. For 32 bytes, one block is chained here and bytes 16..31 go to the K1 branch; for
        // 20 bytes, bytes 16..19 go to the K2 branch.
        while (count > 16) {
            for (int i = 0; i < 16; i++) {
                prev[i] ^= input[pos + i];
            }
            prev = evaluate(prev, 32, true);
            pos += 16;
            count = input.length - pos;
        }
        // Subkeys K1 and K2 are derived from the evaluation of a zero block
        byte[] l = evaluate(new byte[16], 32, true);
        byte[] k1 = new byte[l.length];
        // Doubling: on a carry out of the top bit, rb is folded into the last byte.
        if (shiftLeft(l, k1) == 1) {
            k1[l.length - 1] ^= rb;
        }
        byte[] k2 = new byte[k1.length];
        if (shiftLeft(k1, k2) == 1) {
            k2[k1.length - 1] ^= rb;
        }
        byte[] x;
        if (input.length == 0) {
            x = new byte[prev.length];
            for (int i = 0; i < k2.length; ++i) {
                x[i] = (byte) (k2[i] ^ prev[i]);
            }
            // Empty input is handled as one padding block: the marker goes at index 0 and the
            // block is masked with K2.
            x[0] ^= 0x80;
        } else if (input.length % 16 == 0) {
            byte[] lastBlock = new byte[16];
            System.arraycopy(input, pos, lastBlock, 0, 16);
            byte[] masked = new byte[k1.length];
            for (int i = 0; i < k1.length; ++i) {
                masked[i] = (byte) (k1[i] ^ prev[i]);
            }
            prev = masked;
            x = new byte[k1.length];
            for (int i = 0; i < prev.length; ++i) {
                x[i] = (byte) (prev[i] ^ lastBlock[i]);
            }
        } else {
            byte[] masked = new byte[k2.length];
            for (int i = 0; i < k2.length; ++i) {
                masked[i] = (byte) (k2[i] ^ prev[i]);
            }
            prev = new byte[16];
            int n = input.length % 16;
            System.arraycopy(input, pos, prev, 0, n);
            x = new byte[16];
            for (int i = 0; i < 16; ++i) {
                x[i] = (byte) (prev[i] ^ masked[i]);
            }
            // The 0x80 marker goes right after the n copied bytes, and the rest stay zero.
            x[n] ^= 0x80;
        }
        return evaluate(x, 32, true);
    }

    private byte rb = (byte) 0x87;
    /**
     * Shifts src left by one bit into dst, walking from the last byte so each byte takes the top
     * bit of the byte after it; returns the bit shifted out of byte 0.
     */
    private static int shiftLeft(byte[] src, byte[] dst) {
        int overflow = 0;
        int i = src.length;
        while (--i >= 0) {
            byte val = src[i];
            dst[i] = (byte) ((val << 1) | overflow);
            overflow = ((val >> 7) & 0x01);
        }
        return overflow;
    }
    private int psub = 0;

}
// end of class CmacCalculator

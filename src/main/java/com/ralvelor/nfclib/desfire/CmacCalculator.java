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
        CmacCalculator cmaccalc = this;
        byte[] p1 = l;
        byte[] q1 = new byte[p1.length];
        if (shiftLeft(p1, q1) == 1) {
            q1[p1.length - 1] ^= cmaccalc.rb;
        }
        l = q1;
        byte[] p2 = q1;
        cmaccalc = this;
        byte[] q2 = new byte[p2.length];
        if (shiftLeft(p2, q2) == 1) {
            q2[p2.length - 1] ^= cmaccalc.rb;
        }
        q1 = q2;
        byte[] x;
        if (input.length == 0) {
            byte[] p4 = q1;
            byte[] q4 = prev;
            byte[] q17 = new byte[q4.length];
            for (int i11 = 0; i11 < p4.length; ++i11) {
                byte u = (byte) (p4[i11] ^ q4[i11]);
                q17[i11] = u;
            }
            x = q17;
            q17[0] ^= 0x80;
        } else if (input.length % 16 == 0) {
            byte[] p3 = new byte[16];
            System.arraycopy(input, pos, p3, 0, 16);
            byte[] q3 = prev;
            byte[] q43 = l;
            byte[] q27 = new byte[q43.length];
            for (int i11 = 0; i11 < q43.length; ++i11) {
                byte u = (byte) (q43[i11] ^ q3[i11]);
                q27[i11] = u;
            }
            prev = q27;
            x = new byte[l.length];
            for (int i11 = 0; i11 < prev.length; ++i11) {
                byte u = (byte) (prev[i11] ^ p3[i11]);
                x[i11] = u;
            }
        } else {
            byte[] p3 = prev;
            byte[] q3 = q1;
            byte[] q45 = new byte[q3.length];
            for (int i11 = 0; i11 < q3.length; ++i11) {
                byte u = (byte) (q3[i11] ^ p3[i11]);
                q45[i11] = u;
            }
            q1 = q45;
            prev = new byte[16];
            int n = input.length % 16;
            System.arraycopy(input, pos, prev, 0, n);
            byte[] q28 = q1;
            byte[] p6 = prev;
            x = new byte[16];
            for (int i11 = 0; i11 < 16; ++i11) {
                byte u = (byte) (p6[i11] ^ q28[i11]);
                x[i11] = u;
            }
            x[n] ^= 0x80;
        }
        return evaluate(x, 32, true);
    }

    private byte rb = (byte) 0x87;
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

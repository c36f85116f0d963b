/*
 * Provides static helpers for the SAM code. parseCommandHeader classifies a command by comparing
 * its length with the byte at index 4. removePadding strips a trailing 0x80-then-zeros pad from
 * data whose length is a multiple of 16. Both helpers keep no state and inherit the SamConstants
 * values.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.util.Arrays;

final class SamUtils extends SamConstants{

    /**
     * Returns {Lc, hasData, hasLe}. Four bytes give {0,0,0}, and five give {0,0,1}. Otherwise
     * cmd[4] is read as Lc, and the length must be 5+Lc, giving {Lc,1,0}, or 6+Lc, giving
     * {Lc,1,1}. Example: cmd[4]=0x10 with 22 bytes gives {0x10,1,1}. Lengths under 4 or any other
     * mismatch return null.
     */
    static byte[] parseCommandHeader(byte[] cmd) {

        byte[] expectedBytes;
        byte[] expectedLeBytes;
        int xpctBytesInt=0;
        int xpctLeBytesInt=0;
        byte[] result = new byte[3];

        byte Lc_XCHG = 0;
        byte data_XCHG = 0;
        byte paramLE_XCHG = 0;

        int cmdLength = cmd.length;

        if (cmdLength < 4) {
            NxpLogUtils.d("SamUtils","cmdLength less than header length");
            return null;
        }

        if (cmdLength == 4) {
            Lc_XCHG = 0;
            data_XCHG = 0;
            paramLE_XCHG = 0;
        } else if (cmdLength == 5) {
            Lc_XCHG = 0;
            data_XCHG = 0;
            paramLE_XCHG = 1;
        } else {

            // expected length is compared as an unsigned byte value
            expectedBytes = new byte[]{(byte) (5 + cmd[4])};
            // This loop runs once and keeps the low 8 bits of 5 + cmd[4] as 0..255, so the sum is
            // compared modulo 256.
            for (int i = 0; i <= 0; i++) {
                int byteSwitch = 0xff;
                int value = expectedBytes[0] & byteSwitch;
                xpctBytesInt = 0 + value;
            }

            if (cmdLength == xpctBytesInt) {
                Lc_XCHG = cmd[4];
                data_XCHG = 1;
                paramLE_XCHG = 0;
            } else {
                expectedLeBytes = new byte[]{(byte) (6 + cmd[4])};
                for (int i = 0; i <= 0; i++) {
                    int byteSwitch = 0xff;
                    int value = expectedLeBytes[0] & byteSwitch;
                    xpctLeBytesInt = 0 + value;
                }

                if (cmdLength == xpctLeBytesInt) {
                    Lc_XCHG = cmd[4];
                    data_XCHG = 1;
                    paramLE_XCHG = 1;
                } else {
                    NxpLogUtils.d("SamUtils","cmdLength not matched");
                    return null;
                }
            }
        }
        result[0] = Lc_XCHG;
        result[1] = data_XCHG;
        result[2] = paramLE_XCHG;


        return result;
    }
    /**
     * Scans backward over 0x00 bytes to the last 0x80, then calls Utilities.truncate(data, 0,
     * index). The input comes back unchanged when its length is not a multiple of 16, when a
     * nonzero byte other than 0x80 ends the data, or when no 0x80 is found; an empty array also
     * comes back as is. Example: 16 bytes of 11 22 80 followed by 13 zeros stop at index 2.
     */
    static byte[] removePadding(byte[] data) {
        int wDataInLength = data.length;
        byte[] mResponse=null;
        int mResponseLength = data.length;
        boolean paddingdata = false;

        NxpLogUtils.d("SamUtils removePadding " , Utilities.dumpBytes(data));
        if((wDataInLength % 16)!=0) {
            System.out.println("Block error");
            return data;
        }
        else {
            while ((wDataInLength > 0) && (paddingdata == false)) {
                System.out.println("wDataInLength loop " + wDataInLength);
                wDataInLength--;
                System.out.println("wDataInLength CRYPTOSYM_PADDING_MODE_2 ");
                if (data[wDataInLength] == (byte) 0x80) {
                    System.out.println("wDataInLength 80 ");
                    paddingdata = true;
                } else {
                    if (data[wDataInLength] != 0x00) {
                        System.out.println("wDataInLength 00 ");
                        return data;
                    } else {
                        System.out.println("continue processing ");
                    }
                }
            }
            System.out.println("Final length 0");
            if (!paddingdata) {
                return data;
            }
            if (mResponseLength < wDataInLength) {
                System.out.println("Overflow");
                return data;
            } else {
                if (!Arrays.equals(data, null)) {
            System.out.println("if condition ");
                    mResponse = Utilities.truncate(data, 0, wDataInLength);
                }
            }
        }
        return mResponse;
    }

    /**
     * Returns data[0] as 0..255, so 0x9C gives 156; an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int getUnsignedFirstByte(byte data[]) {
        int byteSwitch = 0xff;
        int value = data[0] & byteSwitch;
        return 0 + value;
    }

}

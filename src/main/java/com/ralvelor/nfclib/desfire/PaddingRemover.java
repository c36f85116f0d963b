/*
 * Strips trailing zero bytes and the 0x80 marker before them. It returns the original array when
 * no marker is found or when the control flag is set.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.cloud.CloudException;

class PaddingRemover {
    static byte[] stripPadding(byte[] data) {
        byte[] result;

        int trimmedLength = data.length - 1;
        int flag = DESFireEV3File.EV3FileSettings.controlFlag;
        while (true) {
            try {
                // Example: {0x41, 0x42, 0x80, 0x00} stops at index 2 and returns {0x41, 0x42}. An
                // empty or all-zero array indexes below zero and throws.
                if (data[trimmedLength] != 0) break;
                trimmedLength--;
                if (flag != 0) break;
            }
            catch (CloudException thrown) {
                throw thrown;
            }
        }
        try {
            result = data;
            if (flag != 0) return result;
            if (data[trimmedLength] != -128) return result;
            result = new byte[trimmedLength];
            System.arraycopy(data, 0, result, 0, result.length);
            return result;
        }
        catch (CloudException copyFailure) {
            throw copyFailure;
        }
    }
}

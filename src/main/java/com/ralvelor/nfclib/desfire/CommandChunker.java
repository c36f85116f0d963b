/*
 * Splits record reads into at most two ReadRecordsCommand calls run through CommandProcessor.INS
 * and joins their byte arrays. The piece size depends on whether AuthSessionManager reports an
 * authenticated session when the call starts: 239 bytes when authenticated, 247 when not.
 * writeChunked uses the same split but passes the communication mode, p1, p2 and command parameter
 * to ReadRecordsCommand instead of file settings.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class CommandChunker {
    private final int sessionChunkSize = 239;
    private final int plainChunkSize = 247;
    private CustomModules modules;

    CommandChunker(CustomModules newModules) {
        modules = newModules;
    }

    /**
     * Length 0 or above the limit gives exactly two reads. The second read starts at the passed
     * offset plus 239 (or 247). For length 0 it asks 16 (or 8) bytes, otherwise
     * length minus the limit.
     */
    public static byte[] readChunked(int fileNo, int length, int offset, NTAG424DNATTFileSettings settings) {
        byte[] res = null;
        int amount = length;
        int offsetToUse = offset;
        // Read once, so the piece size stays fixed for both calls even if the session changes
        // between them.
        boolean isAuthenticated = AuthSessionManager.getInstance().isAuthenticated();

        // Boundary: an authenticated length of exactly 239 is not split and goes as one read.
        if (isAuthenticated && (amount > 239 || amount == 0)) {
            // here we must do the chunking!
            int systemAmount = 239;

            for (int i = 0; i < 2; i++) {
                byte[] resp = (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNo, offsetToUse, systemAmount, settings));
                res = CustomModules.getUtility().append(new byte[][]{res, resp});
                // Example, authenticated with length 300: the first read is 239 bytes, the second
                // is 61 bytes at the caller's offset plus 239.
                systemAmount = amount != 0 ? amount - 239 : 16;
                offsetToUse = offset + 239;
            }
        } else if (!isAuthenticated && (amount > 247 || amount == 0)) {
            int systemAmount = 247;

            for (int i = 0; i < 2; i++) {
                byte[] resp = (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNo, offsetToUse, systemAmount, settings));
                res = CustomModules.getUtility().append(new byte[][]{res, resp});
                systemAmount = amount != 0 ? amount - 247 : 8;
                offsetToUse = offset + 247;
            }
        } else {
            // Lengths from 1 up to the limit go as one call with the caller's offset and length.
            res = (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNo, offsetToUse, amount, settings));
        }

        return res;
    }

    /**
     * Same split as readChunked, with 239 or 247 as the limit and 16 or 8 as the second size for
     * length 0.
     */
    public static byte[] writeChunked(int fileNo, int length, int offset, MFPCard.CommunicationMode mode, byte p1, byte p2, int commandParameter) {
        byte[] res = null;
        int amount = length;
        int offsetToUse = offset;
        boolean isAuthenticated = AuthSessionManager.getInstance().isAuthenticated();
        // Example: an authenticated length of 0 issues 239 bytes at the offset, then 16 at the
        // offset plus 239.
        if (isAuthenticated && (amount > 239 || amount == 0)) {
            // here we must do the chunking!
            int systemAmount = 239;

            for (int i = 0; i < 2; i++) {
                byte[] resp = (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNo, offsetToUse, systemAmount, mode, p1, p2, commandParameter));
                res = CustomModules.getUtility().append(new byte[][]{res, resp});
                systemAmount = amount != 0 ? amount - 239 : 16;
                offsetToUse = offset + 239;
            }

        } else if (!isAuthenticated && (amount > 247 || amount == 0)) {
            int systemAmount = 247;

            for (int i = 0; i < 2; i++) {
                byte[] resp = (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNo, offsetToUse, systemAmount, mode, p1, p2, commandParameter));
                res = CustomModules.getUtility().append(new byte[][]{res, resp});
                systemAmount = amount != 0 ? amount - 247 : 8;
                offsetToUse = offset + 247;
            }
        } else {
            res = (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNo, offsetToUse, amount, mode, p1, p2, commandParameter));
        }

        return res;
    }
}

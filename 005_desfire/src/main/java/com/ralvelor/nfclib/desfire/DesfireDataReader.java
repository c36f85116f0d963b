/*
 * Reads a DESFire file's data with FileReadCommand, choosing between one read and two appended
 * reads from the requested length and from whether SessionState reports an authenticated session.
 * The outer class sends its commands through CommandHub. It takes either FileSettings or an
 * explicit communication mode with access rights and CMAC size. The nested class does the same
 * through CommandExecutor with NTAG424DNATTFileSettings, and also checks the static EV3 control
 * flag. Outside that flag's path, a split read always issues two commands, and their results are
 * joined in order.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.cloud.CloudException;

class DesfireDataReader {
    private final static String TAG = DesfireDataReader.class.getSimpleName();

    /**
     * Largest length read in one command while authenticated; it is also the size of the first
     * chunk when a read is split.
     */
    private final int maxFirstChunkSize = 239;  // 247-8
    /**
     * Largest single-read length when not authenticated, and the first-chunk size on that path; it
     * is 8 more than maxFirstChunkSize.
     */
    private final int maxChunkSize = 247; //255-8


    /**
     * The CustomModules argument is not stored; the utility is fetched statically through
     * CustomModules.getUtility() at each append.
     */
    DesfireDataReader(CustomModules customModules) {
    }


    /**
     * Reads file data in a single frame, or in two chunks when the length
     * exceeds one frame or is 0.
     */
    public byte[] readDataHelper(int fileNumber, int length, int offset,
                                           MFPDESFireFile.FileSettings fileSettings) {
        byte[] readBytes = null;
        try {
            if (SessionState.getInstance().isAuthenticated()) {
                // Example: while authenticated, length 100 is one read of 100 bytes at offset;
                // length 0, or 240 and above, goes to the two-read path.
                if (length != 0 && length <= maxFirstChunkSize) {
                    return (byte[]) CommandHub.INS.execute(new FileReadCommand((byte) fileNumber, offset, length, fileSettings));
                } else {
                    // First read takes 239 bytes at offset and the second starts at offset + 239;
                    // for length 300 the second asks for 300 - 239 = 61 bytes, and for length 0 it
                    // asks for 16, so 255 bytes are requested.
                    int readableLength = maxFirstChunkSize; //bytes -- chunking
                    int fileReadCommandCount = 0;
                    int fileOffset = offset;
                    while (true) {
                        // The loop stops after two reads, and the second asks for all remaining
                        // bytes in one command, so length 600 gives a second request of 361.
                        if (fileReadCommandCount >= 2) {
                            break;
                        }
                        byte[] resultBytes = (byte[]) CommandHub.INS.execute(new FileReadCommand((byte) fileNumber, fileOffset, readableLength, fileSettings));
                        // The first pass appends onto a null readBytes; later results go after
                        // earlier ones, so the array holds the first chunk, then the second.
                        readBytes = CustomModules.getUtility().append(readBytes, resultBytes);
                        fileReadCommandCount++;
                        // Second chunk: the remainder, or 16 bytes when length is 0
                        if (length != 0) {
                            readableLength = length - maxFirstChunkSize;
                        } else {
                            readableLength = 16;
                        }
                        // The second read always starts 239 bytes past the caller's offset, right
                        // after the first chunk.
                        fileOffset = offset + 239;
                    }
                }
            } else {
                // Unauthenticated: lengths 1 to 247 are one command; for example, 248 is split
                // into 247 bytes and then 1.
                if (length != 0 && length <= maxChunkSize) {
                    return (byte[]) CommandHub.INS.execute(new FileReadCommand((byte) fileNumber, offset, length, fileSettings));
                }

                // The first chunk is 247 bytes at offset; the second is length - 247, or 8 when
                // length is 0, at offset + 247, so 255 bytes are requested for length 0.
                int readableLength = maxChunkSize; //bytes -- chunking
                int fileReadCommandCount = 0;
                int fileOffset = offset;
                while (true) {
                    if (fileReadCommandCount >= 2) {
                        break;
                    }
                    byte[] resultBytes = (byte[]) CommandHub.INS.execute(new FileReadCommand((byte) fileNumber, fileOffset, readableLength, fileSettings));
                    readBytes = CustomModules.getUtility().append(readBytes, resultBytes);
                    fileReadCommandCount++;
                    // Second chunk: the remainder, or 8 bytes when length is 0
                    if (length != 0) {
                        readableLength = length - maxChunkSize;
                    } else {
                        readableLength = 8;
                    }
                    fileOffset = offset + 247;
                }
            }

        } catch (CloudException e) {
            // A CloudException from either read reaches the caller unchanged, and bytes already
            // read in this call are dropped.
            throw e;
        }
        // Reached only after the two-read loop, since single reads return directly.
        return readBytes;
    }

    /**
     * Uses the same length and session rules as readDataHelper, but builds each FileReadCommand
     * from an explicit communication mode, the read and write access-right bytes and the CMAC size
     * instead of a FileSettings object.
     */
    public byte[] readDataWithCommModeAndAccessRightsHelper(int fileNumber, int length, int offset, MFPCard.CommunicationMode communicationMode, byte readAcessRight, byte writeAcessRight, int cmacSize) {
        byte[] readBytes = null;
        try {
            if (SessionState.getInstance().isAuthenticated()) {
                // Authenticated single read for lengths 1 to 239; for length 300 the loop below
                // reads 239 bytes at offset, then 61 at offset + 239.
                if (length != 0 && length <= maxFirstChunkSize) {
                    return (byte[]) CommandHub.INS.execute(new FileReadCommand((byte) fileNumber, offset, length, communicationMode, readAcessRight, writeAcessRight, cmacSize));
                } else {
                    int readableLength = maxFirstChunkSize;
                    int fileReadCommandCount = 0;
                    int fileOffset = offset;
                    while (true) {
                        if (fileReadCommandCount >= 2) {
                            break;
                        }
                        byte[] resultBytes = (byte[]) CommandHub.INS.execute(new FileReadCommand((byte) fileNumber, fileOffset, readableLength, communicationMode, readAcessRight, writeAcessRight, cmacSize));
                        readBytes = CustomModules.getUtility().append(readBytes, resultBytes);
                        fileReadCommandCount++;
                        if (length != 0) {
                            readableLength = length - maxFirstChunkSize;
                        } else {
                            // For length 0 the second authenticated read asks for 16 bytes, giving
                            // 239 + 16 = 255 bytes requested.
                            readableLength = 16;
                        }
                        fileOffset = offset + 239;
                    }
                }
            } else {
                // Unauthenticated single read for lengths 1 to 247; otherwise 247 bytes are read,
                // then length - 247 (or 8) at offset + 247.
                if (length != 0 && length <= maxChunkSize) {
                    return (byte[]) CommandHub.INS.execute(new FileReadCommand((byte) fileNumber, offset, length, communicationMode, readAcessRight, writeAcessRight, cmacSize));
                } else {
                    int readableLength = maxChunkSize; //bytes -- chunking
                    int fileReadCommandCount = 0;
                    int fileOffset = offset;
                    while (true) {
                        if (fileReadCommandCount >= 2) {
                            break;
                        }
                        byte[] resultBytes = (byte[]) CommandHub.INS.execute(new FileReadCommand((byte) fileNumber, fileOffset, readableLength, communicationMode, readAcessRight, writeAcessRight, cmacSize));
                        readBytes = CustomModules.getUtility().append(readBytes, resultBytes);
                        fileReadCommandCount++;
                        if (length != 0) {
                            readableLength = length - maxChunkSize;
                        } else {
                            readableLength = 8;
                        }
                        fileOffset = offset + 247;
                    }
                }
            }
        } catch (CloudException e) {
            // The CloudException is rethrown as is, and any partial chunks are dropped.
            throw e;
        }
        return readBytes;
    }

    /**
     * The reader of the same name in another spelling: the same two helpers, sent through
     * CommandExecutor, with the EV3 control flag and NTAG 424 DNA TT file settings.
     */
    static class DesFireDataReader {
        private static final String TAG = DesFireDataReader.class.getSimpleName();

        /**
         * 0xEF is 239, the authenticated first-chunk size, equal to maxFirstChunkSize in the outer
         * class.
         */
        private final int maxFirstLength = 0xEF;
        /**
         * 0xF7 is 247, the unauthenticated first-chunk size.
         */
        private final int maxLength = 0xF7;

        /**
         * The argument is ignored, as in the outer class constructor.
         */
        DesFireDataReader(CustomModules customModules) {

        }

        /**
         * Tests three paths in order: an authenticated two-read split; then the control-flag or
         * unauthenticated split; then a single read for every remaining case.
         */
        public byte[] readDataHelper(int fileId, int length, int offset, NTAG424DNATTFileSettings fileConfiguration)
        {
            // The static flag is read on every call; any nonzero value sends the read to the
            // second branch, whatever the length.
            int controlFlag = DESFireEV3File.EV3FileSettings.controlFlag;

            byte[] result = null;

            // Captured once so that both branch tests see the same session state.
            boolean sessionAuthenticated = SessionState.getInstance().isAuthenticated();

            // Authenticated reads that exceed one frame (or read the whole file) are done in two chunks
            if (controlFlag == 0 && sessionAuthenticated && (length > maxFirstLength || length == 0x00))
            {
                int fileOffset = offset;
                int resultLengthOfLastSuccessfulRead = maxFirstLength;

                // Two reads: 239 bytes at offset, then length - 239 (or 16 for length 0) at offset
                // + 239; for example, length 250 gives 239 + 11.
                for (int i = 0; i < 2; i++)
                {
                    // This append overload takes an array of arrays; result is null on the first
                    // pass.
                    result = CustomModules.getUtility().append(new byte[][]{result,
                            (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, fileOffset, resultLengthOfLastSuccessfulRead, fileConfiguration))});

                    if (length != 0x00)
                        resultLengthOfLastSuccessfulRead = length - maxFirstLength;
                    else
                        resultLengthOfLastSuccessfulRead = 16;

                    fileOffset = offset + maxFirstLength;
                }
                return result;
            }

            // Unauthenticated reads are split at the larger frame size
            if (controlFlag != 0 || (!sessionAuthenticated && (length > maxLength || length == 0x00)))
            {
                int fileOffset = offset;
                // With the control flag set, the single read asks for 1 byte if authenticated and
                // 0 if not; otherwise the first chunk is 247 bytes.
                int resultLengthOfLastSuccessfulRead = controlFlag != 0 ? (sessionAuthenticated ? 1 : 0) : maxLength;

                for (int i = 0; i < 2; i++)
                {
                    result = CustomModules.getUtility().append(new byte[][]{result,
                            (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, fileOffset, resultLengthOfLastSuccessfulRead, fileConfiguration))});

                    // Control-flag reads end after that one command.
                    if (controlFlag != 0)
                        return result;

                    // The unauthenticated second chunk is length - 247, or 8 when length is 0; for
                    // example, length 300 gives 247 + 53.
                    if (length != 0x00)
                        resultLengthOfLastSuccessfulRead = length - maxLength;
                    else
                        resultLengthOfLastSuccessfulRead = 8;

                    fileOffset = offset + maxLength;
                }
                return result;
            }

            // Direct read, reached with the flag clear for authenticated lengths 1 to 239 and
            // unauthenticated lengths 1 to 247.
            return (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, offset, length, fileConfiguration));
        }

        /**
         * Uses the same branching as readDataHelper above, but builds each FileReadCommand from
         * the read mode, the two access-right bytes and the size argument instead of file
         * settings.
         */
        public byte[] readDataWithCommModeAndAccessRightsHelper(int fileId, int length, int offset, MFPCard.CommunicationMode readMode, byte readRequirement, byte readWriteRequirement, int fileSize) {
            int controlFlag = DESFireEV3File.EV3FileSettings.controlFlag;

            byte[] result = null;

            boolean sessionAuthenticated = SessionState.getInstance().isAuthenticated();

            // Authenticated reads that exceed one frame (or read the whole file) are done in two chunks
            if (controlFlag == 0 && sessionAuthenticated && (length > maxFirstLength || length == 0x00))
            {
                int fileOffset = offset;
                int resultLengthOfLastSuccessfulRead = maxFirstLength;

                for (int i = 0; i < 2; i++)
                {
                    result = CustomModules.getUtility().append(new byte[][]{result,
                            (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, fileOffset, resultLengthOfLastSuccessfulRead, readMode, readRequirement, readWriteRequirement, fileSize))});

                    if (length != 0x00)
                        resultLengthOfLastSuccessfulRead = length - maxFirstLength;
                    else
                        resultLengthOfLastSuccessfulRead = 16;

                    fileOffset = offset + maxFirstLength;
                }
                return result;
            }

            // Unauthenticated reads are split at the larger frame size
            if (controlFlag != 0 || (!sessionAuthenticated && (length > maxLength || length == 0x00)))
            {
                int fileOffset = offset;
                // With the control flag set, this is one read of 1 byte when authenticated, or 0
                // bytes otherwise, followed by a return.
                int resultLengthOfLastSuccessfulRead = controlFlag != 0 ? (sessionAuthenticated ? 1 : 0) : maxLength;

                for (int i = 0; i < 2; i++)
                {
                    result = CustomModules.getUtility().append(new byte[][]{result,
                            (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, fileOffset, resultLengthOfLastSuccessfulRead, readMode, readRequirement, readWriteRequirement, fileSize))});

                    if (controlFlag != 0)
                        return result;

                    if (length != 0x00)
                        resultLengthOfLastSuccessfulRead = length - maxLength;
                    else
                        resultLengthOfLastSuccessfulRead = 8;

                    fileOffset = offset + maxLength;
                }
                return result;
            }

            // Single read, used when the flag is clear and the length fits the frame size for the
            // current session state.
            return (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, offset, length, readMode, readRequirement, readWriteRequirement, fileSize));
        }
    }
}

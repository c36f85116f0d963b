/*
 * Static helpers that split long reads and long writes into two frames, sized by the session
 * state. Frames are 239 bytes when AuthSessionManager reports a session and 247 bytes otherwise.
 * Each frame is run through CommandProcessor.INS, and the replies are appended in order. A length
 * that fits in one frame, or any negative length, goes out as a single command.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class ChunkedDataCommands {
    
    private CustomModules modules;
    private final int firstChunkSize = 239;
    private final int maxChunkSize = 247;
    
    
    ChunkedDataCommands(CustomModules modules) {
        this.modules = modules;
    }
          
    // Reads in two frames when the length exceeds one frame (239 bytes with a session, 247 without);
    // a length of 0 reads a fixed tail of 16 or 8 bytes after the first frame.
    public static byte[] readDataChunked(int fileNumber, int lenToRead, int offsetToRead, MFPDESFireFile.FileSettings settingsCopy) {
        byte[] byteData = null;
        // The state is read once, so both frames of one call use the same size rule.
        boolean isAuth = AuthSessionManager.getInstance().isAuthenticated();
        // For example, with a session, lenToRead 300 and offset 10: the first frame reads 239
        // bytes at offset 10 and the second reads 61 bytes at offset 249, which gives 300 bytes in
        // total.
        if (isAuth && ((lenToRead > 239) || (lenToRead == 0))) {
            int chunkLength = 239;
            int chunkOffset = offsetToRead;
            // Exactly two frames are sent, so the second frame asks for everything past the first
            // 239 bytes in one command.
            for (int n = 0; n < 2; n++) {

                byteData = CustomModules.getUtility().append(byteData, 
                                                             (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNumber,
                                                                                       chunkOffset,
                                                                                       chunkLength,
                                                                                       settingsCopy)));
                if (lenToRead != 0)
                    chunkLength = lenToRead - 239;
                else
                    chunkLength = 0x10;
                // The second frame starts 239 bytes after offsetToRead.
                chunkOffset = offsetToRead + 239;
            }
        } else if (!isAuth && ((lenToRead > 247) || (lenToRead == 0))) {
            // For example, without a session, lenToRead 500 and offset 0: the first frame covers
            // 247 bytes at 0 and the second covers 253 bytes at 247.
            int chunkLength = 247;
            int chunkOffset = offsetToRead;
            for (int n = 0; n < 2; n++) {

                byteData = CustomModules.getUtility().append(byteData, 
                                                             (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNumber,
                                                                                       chunkOffset,
                                                                                       chunkLength,
                                                                                       settingsCopy)));
                if (lenToRead != 0)
                    chunkLength = lenToRead - 247;
                else
                    chunkLength = 0x08;
                chunkOffset = offsetToRead + 247;
            }
        } 
        else {
            // This path covers lengths from 1 to 239 with a session, or 1 to 247 without one, plus
            // negative values.
            byteData = (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNumber, offsetToRead, lenToRead, settingsCopy));
        }
        return byteData;
    }
    
    /**
     * Uses the same two-frame split as readDataChunked. The mode, block-number and byte-offset
     * arguments are passed unchanged to every frame, and the appended replies are returned.
     */
    public static byte[] writeDataChunked(int fileNumber,
                            int lenToWrite,
                            int offsetToWrite,
                            MFPCard.CommunicationMode mode,
                            byte blockNumber,
                            byte numberOfBlockNumberBytes,
                            int bytesOffset){
        byte[] byteData = null;
        boolean isAuth = AuthSessionManager.getInstance().isAuthenticated();
        
        // With a session and lenToWrite 0, the first frame is 239 bytes and the second is 16 bytes
        // at offsetToWrite + 239.
        if (isAuth && ((lenToWrite > 239) || (lenToWrite == 0))) {
            int chunkLength = 239;
            int chunkOffset = offsetToWrite;
            for (int n = 0; n < 2; n++) {

                byteData = CustomModules.getUtility().append(byteData, 
                        (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNumber,
                                chunkOffset,
                                chunkLength,
                                mode,
                                blockNumber,
                                numberOfBlockNumberBytes,
                                bytesOffset)));
                if (lenToWrite != 0)
                    chunkLength = lenToWrite - 239;
                else
                    chunkLength = 0x10;
                chunkOffset = offsetToWrite + 239;
            }
        } else if (!isAuth && ((lenToWrite > 247) || (lenToWrite == 0))) {
            // Without a session and lenToWrite 0, the first frame is 247 bytes and the second is 8
            // bytes at offsetToWrite + 247.
            int chunkLength = 247;
            int chunkOffset = offsetToWrite;
            for (int n = 0; n < 2; n++) {

                byteData = CustomModules.getUtility().append(byteData, 
                        (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNumber,
                                chunkOffset,
                                chunkLength,
                                mode,
                                blockNumber,
                                numberOfBlockNumberBytes,
                                bytesOffset)));
                
                if (lenToWrite != 0)
                    chunkLength = lenToWrite - 247;
                else
                    chunkLength = 0x08;
                chunkOffset = offsetToWrite + 247;
            }
        } 
        else {
            // A length that fits in one frame is sent as a single command.
            byteData = (byte[]) CommandProcessor.INS.execute(new ReadRecordsCommand((byte) fileNumber,
                    offsetToWrite,
                    lenToWrite,
                    mode,
                    blockNumber,numberOfBlockNumberBytes,bytesOffset));
        }
        return byteData;

    }
      
}

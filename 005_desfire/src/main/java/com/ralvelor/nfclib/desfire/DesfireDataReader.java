package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.cloud.CloudException;

class DesfireDataReader {
    private final static String TAG = DesfireDataReader.class.getSimpleName();

    private final int maxFirstChunkSize = 239;  // 247-8
    private final int maxChunkSize = 247; //255-8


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
                if (length != 0 && length <= maxFirstChunkSize) {
                    return (byte[]) CommandHub.INS.execute(new FileReadCommand((byte) fileNumber, offset, length, fileSettings));
                } else {
                    int readableLength = maxFirstChunkSize; //bytes -- chunking
                    int fileReadCommandCount = 0;
                    int fileOffset = offset;
                    while (true) {
                        if (fileReadCommandCount >= 2) {
                            break;
                        }
                        byte[] resultBytes = (byte[]) CommandHub.INS.execute(new FileReadCommand((byte) fileNumber, fileOffset, readableLength, fileSettings));
                        readBytes = CustomModules.getUtility().append(readBytes, resultBytes);
                        fileReadCommandCount++;
                        // Second chunk: the remainder, or 16 bytes when length is 0
                        if (length != 0) {
                            readableLength = length - maxFirstChunkSize;
                        } else {
                            readableLength = 16;
                        }
                        fileOffset = 239;
                    }
                }
            } else {
                if (length != 0 && length <= maxChunkSize) {
                    return (byte[]) CommandHub.INS.execute(new FileReadCommand((byte) fileNumber, offset, length, fileSettings));
                }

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
                    fileOffset = 247;
                }
            }

        } catch (CloudException e) {
            throw e;
        }
        return readBytes;
    }

    public byte[] readDataWithCommModeAndAccessRightsHelper(int fileNumber, int length, int offset, MFPCard.CommunicationMode communicationMode, byte readAcessRight, byte writeAcessRight, int cmacSize) {
        byte[] readBytes = null;
        try {
            if (SessionState.getInstance().isAuthenticated()) {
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
                            readableLength = 16;
                        }
                        fileOffset = 239;
                    }
                }
            } else {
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
                        fileOffset = 247;
                    }
                }
            }
        } catch (CloudException e) {
            throw e;
        }
        return readBytes;
    }

}

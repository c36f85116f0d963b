/*
 * Lists two PICC frame sizes, 64 and 128, and maps between constant and size both ways. get
 * returns PICC_FRAME_SIZE_64 for any size it doesn't match.
 */
package com.ralvelor.nfclib.desfire;

public enum  PICCFrameSize {
    PICC_FRAME_SIZE_64(64),
    PICC_FRAME_SIZE_128(128);

    private int frameSize;

    PICCFrameSize(int frameSize){
        this.frameSize = frameSize;
    }

    public static int getValue(PICCFrameSize pvc){
        return pvc.frameSize;
    }

    public static PICCFrameSize get(int frameSize){
        for(PICCFrameSize frame: PICCFrameSize.values()){
            if(frame.frameSize == frameSize){
                return frame;
            }
        }
        return PICC_FRAME_SIZE_64; // default
    }
}

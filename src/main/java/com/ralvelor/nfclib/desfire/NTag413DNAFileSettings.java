/*
 * Holds the access rights, communication mode and Secure Dynamic Messaging (SDM) options of one
 * file, and toByteArray turns them into a settings byte array. getInstance checks the four access
 * keys and the mode, which then stay fixed. The SDM switches, SDM key choices and mirror offsets
 * can change and are set afterwards through setters. toByteArray reads all of this state, so every
 * setter call must come before it. The SDM keys are only checked there, so a bad key raises a
 * UsageException at serialisation, not when it is set. File type and size are stored with the rest
 * but not written by toByteArray.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * <code> NTag413DNAFileSettings </code>
 * Bean class used to store file settings.
 */
public final class NTag413DNAFileSettings {
    /**
     * Set once by getInstance; it picks between the 3-byte plain layout and the longer SDM layout
     * in toByteArray.
     */
    private final boolean secureDynamicMessaging;
    /**
     * getInstance limits each access field to 0, 1, 2, 0x0E or 0x0F, so each one fits in the four
     * bits it is packed into.
     */
    private final byte readAccess;
    private final byte writeAccess;
    private final byte readWriteAccess;
    private final byte changeAccess;
    /**
     * Never null after getInstance; toByteArray calls getValue on it in both branches without a
     * null check.
     */
    private final INTag413DNA.CommunicationMode communicationMode;
    private INTag413DNA.FileType fileType;
    private boolean vcUidMirroring;
    private boolean readNfcCounter;
    private boolean piccDataMirroring;
    /**
     * The default file-read key 0x0F is the one value that makes toByteArray leave out the MAC
     * input and MAC offsets.
     */
    private byte mEnableSDMFileReadWithKey = (byte)0xf;
    /**
     * The default counter-read key 0x0E; toByteArray writes it as the low nibble of the first SDM
     * access-rights byte.
     */
    private byte mEnableSDMCounterReadWithKey = (byte)0xe;
    /**
     * All four offsets start at -1. toByteArray writes each one as a 3-byte value only when its
     * enabling flags are set, so callers must set them before serialising.
     */
    private byte uidOffset = -1;
    private byte nfcCtrOffset = -1;
    private byte macInputOffset = -1;
    private byte macOffset = -1;

    private int fileSize;


    private NTag413DNAFileSettings(boolean secureDynamicMessaging, byte readAccess,
                                   byte writeAccess, byte readWriteAccess, byte changeAccess, INTag413DNA.CommunicationMode communicationMode){
        this.secureDynamicMessaging = secureDynamicMessaging;
        this.readAccess = readAccess;
        this.writeAccess = writeAccess;
        this.readWriteAccess = readWriteAccess;
        this.changeAccess = changeAccess;
        this.communicationMode = communicationMode;
    }

    /**
     * Validates before constructing, so no instance exists with an out-of-range access byte or a
     * null mode; the first check that fails throws UsageException.
     */
    public static NTag413DNAFileSettings getInstance(boolean secureDynamicMessaging, byte readAccess,byte writeAccess, byte readWriteAccess,
                                                     byte changeAccess, INTag413DNA.CommunicationMode communicationMode){
        validateAccessByte(readAccess);
        validateAccessByte(writeAccess);
        validateAccessByte(readWriteAccess);
        validateAccessByte(changeAccess);
        if(communicationMode == null){
            throw new UsageException("Communication mode cannot be null [CommunicationMode]");
        }
        return new NTag413DNAFileSettings(secureDynamicMessaging,readAccess,writeAccess,readWriteAccess,changeAccess,communicationMode);
    }

    // Valid access values: key 0, 1, 2, 0x0E and 0x0F
    private static void validateAccessByte(byte accessByte) {
        if((accessByte == 0) || (accessByte == 1) || (accessByte == 2)
                || (accessByte == 14) || (accessByte == 15)){
            // Valid access byte
        }else{
            throw new UsageException("Invalid access byte[AccessByte]");
        }
    }

    public final boolean isSecureDynamicMessagingEnable(){
        return this.secureDynamicMessaging;
    }

    public final INTag413DNA.CommunicationMode getCommunicationMode(){
        return this.communicationMode;
    }

    public final byte getReadAccess(){
        return this.readAccess;
    }

    public final byte getWriteAccess(){
        return this.writeAccess;
    }

    public final byte getReadWriteAccess(){
        return this.readWriteAccess;
    }

    public final byte getChangeAccess(){
        return this.changeAccess;
    }

    public final void enableVCUIDMirroring(boolean isEnable){
        this.vcUidMirroring = isEnable;
    }

    public final void enableReadNfcCounter(boolean isEnable){
        this.readNfcCounter = isEnable;
    }

    public final void enablePICCDataMirroring(boolean isEnable){
        this.piccDataMirroring = isEnable;
    }

    /**
     * Not checked here; toByteArray throws for any key other than 0, 1, 2 or 0x0F.
     */
    public final void enableSDMFileReadWithKey(byte key){
        this.mEnableSDMFileReadWithKey = key;
    }

    /**
     * Not checked here; toByteArray accepts only 0, 1, 2, 0x0E or 0x0F.
     */
    public final void enableSDMCounterReadWithKey(byte key){
        this.mEnableSDMCounterReadWithKey = key;
    }


    public final byte[] toByteArray() {
        // Packs the access keys as nibbles: byte 0 is readWrite<<4 | change and byte 1 is read<<4
        // | write. For example, readWrite 0, change 0, read 0x0E and write 0 give 0x00, 0xE0.
        byte[] rawFileSettings = new byte[2];
        rawFileSettings[0] = (byte)((((this.getReadWriteAccess() << 4) & 0xf0) | (this.getChangeAccess() & 0x0f)) & 0xff);
        rawFileSettings[1] = (byte)((((this.getReadAccess() << 4) & 0xf0) | (this.getWriteAccess() & 0x0f)) & 0xff);
        if(this.isSecureDynamicMessagingEnable()){
            byte tempcommMode=0x0;
            byte mirrorConfig=0x0;
            byte sdmReadKeyConfig;
            byte sdmConfig;
            byte[] sdmAccessRights;
            byte[] uidMirror = null;

            // 0x40 marks SDM as enabled in the file option byte
            tempcommMode = (byte)(0x40 | (this.getCommunicationMode().getValue() & 0xff));
            // Puts the option byte in front, giving three bytes that all the SDM fields are
            // appended to.
            rawFileSettings = new byte[]{tempcommMode,rawFileSettings[0],rawFileSettings[1]};
            // Bit 0x01 is always set. The counter flag adds 0x40 and UID mirroring adds 0x80, so
            // both flags on give 0xC1.
            mirrorConfig = 0x01;
            if(this.readNfcCounter){
                mirrorConfig |= 0x40;
            }
            if(this.isEnableVCUIDMirroring()){
                mirrorConfig |= 0x80;
            }
            rawFileSettings = CustomModules.getUtility().append(rawFileSettings,mirrorConfig);

            sdmReadKeyConfig = getEnableSDMFileReadWithKey();
            // Checked here rather than in the setter; 0x0E is rejected for the file-read key even
            // though the counter key accepts it.
            if((sdmReadKeyConfig != 0)
                    && (sdmReadKeyConfig != 1)
                    && (sdmReadKeyConfig != 2)
                    && (sdmReadKeyConfig != 15)){
                throw new UsageException("Enable SDM file read[enableSDMFileReadWithKey] with key 0, 1, 2 and 0X0F are valid");
            }
            sdmConfig = getEnableSDMCounterReadWithKey();
            if((sdmConfig != 0)
                    && (sdmConfig != 1)
                    && (sdmConfig != 2)
                    && (sdmConfig != 15)
                    && (sdmConfig != 14)){
                throw new UsageException("Enable SDM file read[enableSDMFileReadWithKey] with key 0, 1, 2, 0x0E and 0X0F are valid");
            }
            // The high nibble of the second access-rights byte: 14 when PICC data mirroring is on,
            // 15 otherwise.
            byte firstByte;
            if(this.piccDataMirroring){
                firstByte = 14;
            }else{
                firstByte = 15;
            }
            // For example, PICC mirroring on with file-read key 1 gives 0xE1. A counter key of
            // 0x0E then gives a first byte of 0xFE, so the pair appended is 0xFE, 0xE1.
            byte secondByte = (byte)(((firstByte << 4)&0xf0)|sdmReadKeyConfig);
            // Reuses sdmReadKeyConfig to hold the counter key with its high nibble forced to 0xF.
            sdmReadKeyConfig = (byte)(sdmConfig|0xf0);
            sdmAccessRights = new byte[]{sdmReadKeyConfig, secondByte};
            rawFileSettings = CustomModules.getUtility().append(new byte[][] { rawFileSettings,sdmAccessRights});

            /* Actual offset to be kept here */
            if(this.isEnableVCUIDMirroring() && this.isPICCDataMirroringEnable()){
                // Written only when UID mirroring and PICC data mirroring are both on; uidMirror
                // is reused as scratch space for every 3-byte offset.
                uidMirror = CustomModules.getUtility().intToBytes(this.getUIDOffset(),3);
            }else{
                uidMirror = null;
            }
            if(uidMirror != null){
                rawFileSettings = CustomModules.getUtility().append(new byte[][] { rawFileSettings, uidMirror});
            }

            uidMirror = null;

            // The counter offset comes after the UID offset and also needs PICC data mirroring on.
            // The field order is UID, counter, MAC input, MAC.
            if(this.isEnableReadNfcCounter() && this.isPICCDataMirroringEnable()){
                uidMirror = CustomModules.getUtility().intToBytes(this.getNfcCtrOffset(),3);
            }else{
                uidMirror = null;
            }
            if(uidMirror != null){
                rawFileSettings = CustomModules.getUtility().append(new byte[][] { rawFileSettings, uidMirror});
            }
            // Both MAC offsets are appended whenever the file-read key is not 0x0F, whatever the
            // mirroring flags are.
            if(this.getEnableSDMFileReadWithKey() != 0x0F){
                uidMirror = CustomModules.getUtility().intToBytes(this.getMacInputOffset(),3);
                rawFileSettings = CustomModules.getUtility().append(new byte[][] { rawFileSettings, uidMirror});
                uidMirror = CustomModules.getUtility().intToBytes(this.getMacOffset(),3);
                rawFileSettings = CustomModules.getUtility().append(new byte[][] { rawFileSettings, uidMirror});
            }
        }else{
            // Without SDM the result is exactly three bytes: the mode value, then the two packed
            // access bytes.
            byte commMode = this.getCommunicationMode().getValue();
            rawFileSettings = new byte[]{commMode,rawFileSettings[0],rawFileSettings[1]};
        }
        return rawFileSettings;
    }

    /**
     *  Sets actual offset of MAC field into the file content.
     * @param macOffset     Offset of the field.
     */
    public final void setMacOffset(byte macOffset){
        this.macOffset = macOffset;
    }

    /**
     *  Returns the offset of the MAC field into the file content.
     * @return      Offset of the field
     */
    public final byte getMacOffset(){
        return this.macOffset;
    }

    /**
     *  Sets actual offset of MAC Input field into the file content.
     * @param macInputOffset  Offset of the field.
     */
    public final void setMacInputOffset(byte macInputOffset){
        this.macInputOffset = macInputOffset;
    }

    /**
     *  Returns the offset of the MAC Input field into the file content.
     * @return      Offset of the field
     */
    public final byte getMacInputOffset(){
        return this.macInputOffset;
    }

    /**
     *  Sets actual offset of NFC counter field into the file content.
     * @param nfcCtrOffset  Offset of the field.
     */
    public final void setNfcCtrOffset(byte nfcCtrOffset){
        this.nfcCtrOffset = nfcCtrOffset;
    }

    /**
     *  Returns the offset of the NFC counter field into the file content.
     * @return      Offset of the field
     */
    public final byte getNfcCtrOffset(){
        return this.nfcCtrOffset;
    }

    /**
     *  Sets actual offset of UID field into the file content.
     * @param uidOffset  Offset of the field.
     */
    public final void setUIDOffset(byte uidOffset){
        this.uidOffset = uidOffset;
    }

    /**
     *  Returns the offset of the UID field into the file content.
     * @return      Offset of the field
     */
    public final byte getUIDOffset(){
        return this.uidOffset;
    }

    public final byte getEnableSDMCounterReadWithKey(){
        return this.mEnableSDMCounterReadWithKey;
    }

    public final byte getEnableSDMFileReadWithKey(){
        return this.mEnableSDMFileReadWithKey;
    }

    public final boolean isPICCDataMirroringEnable(){
        return this.piccDataMirroring;
    }

    public final boolean isEnableReadNfcCounter(){
        return this.readNfcCounter;
    }

    public final boolean isEnableVCUIDMirroring(){
        return this.vcUidMirroring;
    }

    /**
     * getInstance does not set it, so it stays 0 until setFileSize is called; fileType likewise
     * stays null until setFileType.
     */
    public final int getFileSize() {
        return fileSize;
    }

    public final void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public final INTag413DNA.FileType getFileType() {
        return fileType;
    }

    public final void setFileType(INTag413DNA.FileType fileType) {
        this.fileType = fileType;
    }

    @Override
    public final String toString() {
        return "NTag413DNAFileSettings{" +
                "mSDMEnable=" + secureDynamicMessaging +
                ", mReadAccess=" + readAccess +
                ", mWriteAccess=" + writeAccess +
                ", mReadWriteAccess=" + readWriteAccess +
                ", mChangeAccess=" + changeAccess +
                ", mCommunicationMode=" + communicationMode +
                ", mFileType=" + fileType +
                ", mEnableVCUIDMirroring=" + vcUidMirroring +
                ", mEnableReadNfcCounter=" + readNfcCounter +
                ", mEnablePICCDataMirroring=" + piccDataMirroring +
                ", mEnableSDMFileReadWithKey=" + mEnableSDMFileReadWithKey +
                ", mEnableSDMCounterReadWithKey=" + mEnableSDMCounterReadWithKey +
                ", mUIDOffset=" + uidOffset +
                ", mNfcCtrOffset=" + nfcCtrOffset +
                ", mMacInputOffset=" + macInputOffset +
                ", mMacOffset=" + macOffset +
                ", fileSize=" + fileSize +
                '}';
    }
}

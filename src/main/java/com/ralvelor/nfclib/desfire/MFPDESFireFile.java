package com.ralvelor.nfclib.desfire;

/**
 * This class holds the file types and file settings of a
 * DESFire File on a DESFire Card
 * 
 */
public final class MFPDESFireFile {

    /**
     * Common header of all file kinds. The six header fields are final and set once by the
     * constructor; only subclasses add fields that can change after construction.
     */
    public static abstract class FileSettings {

        final FileType fileType;
        final MFPCard.CommunicationMode communicationMode;
        /**
         * Each access value is packed into 4 bits by toByteArray, so only 0x0 to 0xF survive and
         * higher bits are dropped.
         */
        final byte readAccess,writeAccess,readWriteAccess,changeAccess;

        /**
         * File Header to be implemented by any class extending it
         *
         * @param fileType
         * @param communicationMode
         * @param readAccess
         * @param writeAccess
         * @param readWriteAccess
         * @param changeAccess
         */
        public FileSettings(FileType fileType, MFPCard.CommunicationMode communicationMode, byte readAccess,
                            byte writeAccess,byte readWriteAccess, byte changeAccess) {
            this.fileType = fileType;
            this.communicationMode = communicationMode;
            this.readAccess = readAccess;
            this.writeAccess = writeAccess;
            this.readWriteAccess = readWriteAccess;
            this.changeAccess = changeAccess;
        }

        /**
         * Returns the file type
         * @return the file type
         */
        public FileType getFileType() {
            return fileType;
        }

        /**
         * Returns the communication mode between the card and the reader
         * @return the communication mode
         */
        public MFPCard.CommunicationMode getCommunicationMode() {
            return communicationMode;
        }

        /**
         * Returns the read access mechanism
         * @return the read access
         */
        public byte getReadAccess() { return readAccess; }

        /**
         * Returns the write access mechanism
         * @return the write access
         */
        public byte getWriteAccess() { return writeAccess; }

        /**
         * Returns the read write access_mechanism
         * @return the read write access
         */
        public byte getReadWriteAccess() { return readWriteAccess; }

        /**
         * Returns the Change Access mechanism
         * @return the change access
         */
        public byte getChangeAccess() {
            return changeAccess;
        }

        /**
         * Prints the numeric file type code rather than its description, and prints the access
         * bytes as signed decimals. A null fileType throws NullPointerException.
         */
        @Override
        public String toString() {
            return "MFPDESFireFile.FileSettings{" + "FileType=" + fileType.getFileType() + ", CommunicationMode=" + communicationMode + ", readAccess=" + readAccess + ", writeAccess=" + writeAccess
                    + ", readWriteAccess=" + readWriteAccess + ", changeAccess=" + changeAccess + '}';
        }

        /**
         * Converts the File settings representation into a byte array as per
         * specification
         *
         * @return the byte[] representation
         */
        public static byte[] toByteArray(FileSettings fileSetting) {
            // Builds the 3-byte file settings. Byte 0 is the communication mode; byte 1 packs
            // readWriteAccess in the high nibble and changeAccess in the low one; byte 2 packs
            // readAccess high and writeAccess low. For example, MAC mode with readWrite 0x1,
            // change 0x0, read 0xE and write 0x2 gives 01 10 E2.
            byte[] retData = new byte[3];

            // Switching on a null communication mode throws NullPointerException. Unknown falls to
            // the default branch and encodes as 0, like Plain, so code 2 is never produced.
            switch (fileSetting.getCommunicationMode()) {
                case Plain:
                    retData[0] = 0;
                    break;
                case MAC:
                    retData[0] = 1;
                    break;
                case Encrypted:
                    retData[0] = 3;
                    break;
                default:
                    retData[0] = 0;
                    break;
            }

            // The shift runs before the mask, so a readWriteAccess of 0x12 gives 0x120 & 0xF0 =
            // 0x20. The masks also strip the sign bits a negative byte brings when widened to int.
            retData[1] = (byte) ((fileSetting.readWriteAccess << 4  & 0x00F0)|( fileSetting.changeAccess & 0x0F));
            retData[2] = (byte) ((fileSetting.readAccess << 4 & 0x00F0)|(fileSetting.writeAccess & 0x0F));
            return retData;
        }
    }

    /**
     * This Class defines the Data File as per the DESFire File specification
     */
    public static class DataFileSettings extends FileSettings {

        /**
         * The constructor does not take a size, so it stays 0 until setFileSize is called.
         */
        int fileSize;

        /**
         * File Header for Data File
         *
         * @param communicationMode
         * @param readAccess
         * @param writeAccess
         * @param readWriteAccess
         * @param changeAccess
         */
        public DataFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess,
                                byte readWriteAccess, byte changeAccess) {
            super(FileType.DATA_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
        }

        /**
         * Returns the File Size
         * @return the file Size
         */
        public int getFileSize() {
            return fileSize;
        }

        /**
         * Sets the File Size
         * @param fileSize
         */
        public void setFileSize(int fileSize) {
            this.fileSize = fileSize;
        }
    }

    /**
     * This Class defines the Value File as per the DESFire File specification
     */
    public static class ValueFileSettings extends FileSettings {

        /**
         * The limits and the limited credit value are fixed at construction; the two flags below
         * them are not final.
         */
        final int lowerLimit;
        final int upperLimit;
        final int limitedCreditValue;
        boolean limitedCreditValueEnabled;
        boolean getValueEnabled;

        /**
         * File Header for Value File
         *
         * @param communicationMode
         * @param readAccess
         * @param writeAccess
         * @param readWriteAccess
         * @param changeAccess
         * @param lowerLimit
         * @param upperLimit
         * @param limitedCreditValue
         * @param limitedCreditValueEnabled
         * @param getValueEnabled
         */
        public ValueFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess,
                                 byte readWriteAccess, byte changeAccess, int lowerLimit, int upperLimit,
                                 int limitedCreditValue, boolean limitedCreditValueEnabled, boolean getValueEnabled) {
            super(FileType.VALUE_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValue = limitedCreditValue;
            this.limitedCreditValueEnabled = limitedCreditValueEnabled;
            this.getValueEnabled = getValueEnabled;
        }

        /**
         * Returns the lower limit
         * @return the lower limit
         */
        public int getLowerLimit() {
            return lowerLimit;
        }

        /**
         * Returns the upper limit
         * @return the upper limit
         */
        public int getUpperLimit() {
            return upperLimit;
        }

        /**
         * Returns the limited credit value
         * @return the limited credit value
         */
        public int getLimitedCreditValue() {
            return limitedCreditValue;
        }

        /**
         * Returns if the limited value is enabled
         * @return true if its is enabled, otherwise false
         */
        public boolean isLimitedCreditValueEnabled() {
            return limitedCreditValueEnabled;
        }

        /**
         * Returns if get value is enabled
         * @return true if its is enabled, otherwise false
         */
        public boolean isGetValueEnabled() {
            return getValueEnabled;
        }
    }

    /**
     * This Class defines the Record File as per the DESFire File specification
     */
    public static class RecordFileSettings extends FileSettings {

        /**
         * None of these are set by the constructor; each stays 0 until its setter runs.
         */
        int recordSize;
        int maxNumberOfRecords;
        int currentNumberOfRecords;

        public RecordFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess,
                                  byte readWriteAccess, byte changeAccess) {
            super(FileType.RECORD_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
        }

        /**
         * Returns the record size
         * @return the record size
         */
        public int getRecordSize() {
            return recordSize;
        }

        /**
         * Returns the maximum number of records
         * @return the maxNumberOfRecords
         */
        public int getMaxNumberOfRecords() {
            return maxNumberOfRecords;
        }
        /**
         * Returns the current number of records
         * @return the currentNumberOfRecords
         */
        public int getCurrentNumberOfRecords() {
            return currentNumberOfRecords;
        }

        /**
         * Sets the record size
         */
        public void setRecordSize(int recordSize) {
            this.recordSize = recordSize;
        }

        /**
         * Sets the maximum Number of records
         */
        public void setMaxNumberOfRecords(int maxNumberOfRecords) {
            this.maxNumberOfRecords = maxNumberOfRecords;
        }
        /**
         * Sets the current number of records
         */
        public void setCurrentNumberOfRecords(int currentNumberOfRecords) {
            this.currentNumberOfRecords = currentNumberOfRecords;
        }
    }

    /**
     * This Class defines the Transaction MAC File as per the DESFire filesettings
     * specification
     */
    public static class TransactionMACFileSettings extends FileSettings {

        /**
         * Defaults to AES, the only key type besides Unknown.
         */
        MFPCard.KeyType keyType = MFPCard.KeyType.AES;
        /**
         * Stays 0 until setTmKeyVersion is called, because the constructor does not take it.
         */
        byte tmKeyVersion;
        final boolean tmcLimitConfigEnabled;
        final boolean excludeUnAuthenticatedOpEnabled;
        private byte[] tmcLimit;

        /**
         * File Header for Transaction MAC File
         *
         * @param communicationMode
         * @param tmcLimitConfigEnabled
         * @param excludeUnAuthenticatedOpEnabled
         * @param readAccess
         * @param writeAccess
         * @param readWriteAccess
         * @param changeAccess
         * @param tmcLimit
         */

        public TransactionMACFileSettings(MFPCard.CommunicationMode communicationMode,
                                          boolean tmcLimitConfigEnabled, boolean excludeUnAuthenticatedOpEnabled,
                                          byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess, byte[] tmcLimit) {
            super(FileType.TRANSACTION_MAC_FILE, communicationMode, readAccess, writeAccess, readWriteAccess,
                    changeAccess);
            this.tmcLimitConfigEnabled = tmcLimitConfigEnabled;
            this.excludeUnAuthenticatedOpEnabled = excludeUnAuthenticatedOpEnabled;
            // The array is kept by reference, not copied, and getTMCLimit returns the same array,
            // so a change through either side is seen by both. A null array is accepted as given.
            this.tmcLimit = tmcLimit;
        }

        /**
         * Returns the Key Type
         * @return the Key Type
         */
        public MFPCard.KeyType getKeyType() {
            return keyType;
        }

        /**
         * Sets the Key Type
         * @param keyType
         */
        public void setKeyType(MFPCard.KeyType keyType) {
            this.keyType = keyType;
        }

        /**
         * Returns the Transaction MAC key version
         * @return tmKeyVersion
         */
        public byte getTmKeyVersion() {
            return this.tmKeyVersion;
        }

        /**
         * Returns if the Transaction MAC limit configuration is enabled
         * @return true if it is enabled, false otherwise
         */
        public boolean isTMCLimitConfigEnabled() {
            return tmcLimitConfigEnabled;
        }

        /**
         * Returns if the unauthenticated operations are excluded
         * @return true if the exclude mode is enabled, false otherwise
         */
        public boolean isExcludeUnAuthenticatedOpEnabled() {
            return excludeUnAuthenticatedOpEnabled;
        }

        /**
         * Returns the Transaction MAC limit
         * @return the Transaction MAC limit
         */
        public byte[] getTMCLimit() {
            return tmcLimit;
        }

        /**
         * Sets the Transaction MAC Key Version
         * @param tmKeyVersion
         */
        public void setTmKeyVersion(byte tmKeyVersion) {
            this.tmKeyVersion = tmKeyVersion;
        }

    }

    /**
     * This enum lists out all the supported File Types
     */
    public enum FileType {

        /**
         * The codes 0x00, 0x02, 0x04 and 0x05 are the ones get maps back to a constant; 0x01 and
         * 0x03 have no constant.
         */
        DATA_FILE((byte) 0x00, "Data file"),
        VALUE_FILE((byte) 0x02, "Value file"),
        RECORD_FILE((byte) 0x04, "Record file"),
        TRANSACTION_MAC_FILE((byte) 0x05, "Transaction MAC file"),
        UNKNOWN((byte) 0xFF, "Unknown File");

        /**
         * Return description for the File Type
         * @return the File Type description
         */
        public final String getDescription() {
            return this.description;
        }
        /**
         * Returns the value corresponding to the File type
         * @return the File Type value
         */
        public final byte getFileType() {
            return this.fileType;
        }

        private String description;
        private byte fileType;

        /**
         * Each constant keeps its code and description for life, since nothing else assigns these
         * fields.
         */
        FileType(byte value, String description) {
            this.fileType = value;
            this.description = description;
        }
        /**
         * Gets the File Type from the value
         */
        public static FileType get(byte type){
            // The inverse of getFileType for the four real types. Every other byte, including
            // 0x01, 0x03 and 0xFF, returns UNKNOWN, never null. A new constant needs a case here
            // too, or it will read back as UNKNOWN.
            switch (type)
            {
                case 0x00:
                    return FileType.DATA_FILE;
                case 0x02:
                    return FileType.VALUE_FILE;
                case 0x04:
                    return FileType.RECORD_FILE;
                case 0x05:
                    return FileType.TRANSACTION_MAC_FILE;
                default:
                    return FileType.UNKNOWN;
            }
        }
    }
}

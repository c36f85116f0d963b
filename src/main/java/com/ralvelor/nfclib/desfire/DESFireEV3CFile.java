package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IUtility;

public class DESFireEV3CFile extends DESFireEV3File
{

    private static IUtility utility =null;


    /**
     * EV3 File Settings Base Object.
     *
     * Container Object class to hold the EV3 Discretionary and Commands Header File settings.
     */
    public static abstract class EV3CFileSettings extends EV3FileSettings {
        EV3CFileSettings(EV3FileType fileType, IDESFireEV1.CommunicationType commType,
                         byte fileNumber, byte readKey, byte writeKey, byte changeKey) {
            super(fileType, commType, fileNumber, readKey, writeKey, changeKey);
            utility = CustomModules.getUtility();
        }
    }

    public static class EV3CDataFileSettings extends EV3CFileSettings
    {
        final int fileSize;
        final byte numberOfAdditionalAccessConditions;
        final byte[] numberOfAdditionalAccessRights;

        boolean sdmEnabled;
        boolean uidMirroringEnabled;
        boolean sdmReadCounterEnabled;
        boolean sdmReadCounterLimitEnabled;
        boolean sdmEncryptFileDataEnabled;

        byte[] sdmAccessRights;
        byte[] uidOffset;
        byte[] sdmReadCounterOffset;
        byte[] piccDataOffset;
        byte[] sdmMacInputOffset;
        byte[] sdmEncryptionOffset;
        byte[] sdmEncryptionLength;
        byte[] sdmMacOffset;
        byte[] sdmReadCounterLimit;

        boolean mifareClassicFileLevelSupportEnabled;

        EV3CDataFileSettings(EV3FileType fileType, IDESFireEV1.CommunicationType commType,
                             byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                             int fileSize, byte numberOfAdditionalAccessConditions,
                             byte[] numberOfAdditionalAccessRights)
        {
            super(fileType, commType, fileNumber, readKey, writeKey, changeKey);
            this.fileSize = fileSize;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }


        /**
         * Get the SDM enabled status
         *
         * @return true if SDM enabled, false if not
         */
        public boolean isSDMEnabled() {
            return sdmEnabled;
        }

        /**
         * Set the SDM enabled status
         *
         * @param sdmEnabled true/false
         */
        public void setSDMEnabled(boolean sdmEnabled) {
            this.sdmEnabled = sdmEnabled;
        }

        /**
         * Get the UID Mirroring enabled status
         *
         * @return true if UID Mirroring enabled, false if not
         */
        public boolean isUIDMirroringEnabled() {
            return uidMirroringEnabled;
        }

        /**
         * Set the UID Mirroring enabled status
         *
         * @param piccMirroringEnabled
         */
        public void setUIDMirroringEnabled(boolean piccMirroringEnabled) {
            this.uidMirroringEnabled = piccMirroringEnabled;
        }

        /**
         * Get the SDM Read Counter enabled status
         *
         * @return true if Read Counter enabled, false if not
         */
        public boolean isSDMReadCounterEnabled() {
            return sdmReadCounterEnabled;
        }

        /**
         * Set the SDM Read Counter enabled status
         *
         * @param sdmReadCounterEnabled
         */
        public void setSDMReadCounterEnabled(boolean sdmReadCounterEnabled) {
            this.sdmReadCounterEnabled = sdmReadCounterEnabled;
        }

        /**
         * Get the SDM Read Counter Limit enabled status
         *
         * @return true if Read Counter Limit enabled, false if not
         */
        public boolean isSDMReadCounterLimitEnabled() {
            return sdmReadCounterLimitEnabled;
        }


        /**
         * Set the SDM Read Counter Limit enabled status
         *
         * @param sdmReadCounterLimitEnabled
         */
        public void setSDMReadCounterLimitEnabled(boolean sdmReadCounterLimitEnabled) {
            this.sdmReadCounterLimitEnabled = sdmReadCounterLimitEnabled;
        }

        /**
         * Get the SDM Encrypt File Data enabled status
         *
         * @return true if Encrypt File Data enabled, false if not
         */
        public boolean isSDMEncryptFileDataEnabled() {
            return sdmEncryptFileDataEnabled;
        }

        /**
         * Set the SDM Encrypt File Data enabled status
         *
         * @param sdmEncryptFileDataEnabled
         */
        public void setSDMEncryptFileDataEnabled(boolean sdmEncryptFileDataEnabled) {
            this.sdmEncryptFileDataEnabled = sdmEncryptFileDataEnabled;
        }

        /**
         * Get the SDM Access Rights bytes
         *
         * @return byte array
         */
        public byte[] getSdmAccessRights() {
            return sdmAccessRights;
        }

        /**
         * Set the SDM Access Rights bytes
         *
         * @param sdmAccessRights
         */
        public void setSdmAccessRights(byte[] sdmAccessRights) {
            this.sdmAccessRights = sdmAccessRights;
        }

        /**
         * Get the UID Offset value
         *
         * @return UID Offset array
         */
        public byte[] getUidOffset() {
            return uidOffset;
        }

        /**
         * Set the UID Offset array
         *
         * This allows the host to set the offset where the UID will be mirrored
         * (if UID Mirroring is enabled)
         * @param uidOffset
         */
        public void setUidOffset(byte[] uidOffset) {
            this.uidOffset = uidOffset;
        }


        /**
         * Get the SDM Read Counter Offset value
         * @return Read Counter Offset array
         */
        public byte[] getSdmReadCounterOffset() {
            return sdmReadCounterOffset;
        }


        /**
         * Set the SDM Read Counter Offset array
         *
         * This allows the host to set the offset where the Read Counter will be set
         * (if Read Counter is enabled)
         * @param sdmReadCounterOffset
         */
        public void setSdmReadCounterOffset(byte[] sdmReadCounterOffset) {
            this.sdmReadCounterOffset = sdmReadCounterOffset;
        }

        /**
         * Get the PICC Data Offset array
         * @return PICC Data Offset array
         */
        public byte[] getPiccDataOffset() {
            return piccDataOffset;
        }

        /**
         * Set the PICC Data Offset array
         *
         * This allows the host to set the offset where the PICC Data will be written
         * (if UID Mirroring/Read Counter is enabled)
         * @param piccDataOffset
         */
        public void setPiccDataOffset(byte[] piccDataOffset) {
            this.piccDataOffset = piccDataOffset;
        }

        /**
         * Get the SDM MAC Input Offset array
         * @return MAC Input Offset array
         */
        public byte[] getSdmMacInputOffset() {
            return sdmMacInputOffset;
        }


        /**
         * Set the SDM MAC Input Offset array
         *
         * This allows the host to set the offset where the MAC Input will start
         * @param sdmMacInputOffset
         */
        public void setSdmMacInputOffset(byte[] sdmMacInputOffset) {
            this.sdmMacInputOffset = sdmMacInputOffset;
        }


        /**
         * Get the SDM Encryption Offset array
         * @return Encryption Offset array
         */
        public byte[] getSdmEncryptionOffset() {
            return sdmEncryptionOffset;
        }


        /**
         * Set the SDM Encryption Offset array
         *
         * This allows the host to set the offset from where the file data needs to be encrypted and
         * the MAC on that data needs to be calculated.
         * (if Encrypt File Data is enabled)
         * @param sdmEncryptionOffset
         */
        public void setSdmEncryptionOffset(byte[] sdmEncryptionOffset) {
            this.sdmEncryptionOffset = sdmEncryptionOffset;
        }


        /**
         * Get the SDM Encryption Length array
         * @return Encryption Length array
         */
        public byte[] getSdmEncryptionLength() {
            return sdmEncryptionLength;
        }


        /**
         * Set the SDM Encryption Length array
         *
         * This allows the host to set the length i.e. the length of the data to be encrypted on which
         * MAC needs to be calculated.
         * (if Encrypt File Data is enabled)
         * @param sdmEncryptionLength
         */
        public void setSdmEncryptionLength(byte[] sdmEncryptionLength) {
            this.sdmEncryptionLength = sdmEncryptionLength;
        }


        /**
         * Get the SDM MAC Offset array
         * @return MAC Offset array
         */
        public byte[] getSdmMacOffset() {
            return sdmMacOffset;
        }


        /**
         * Set the SDM MAC Offset array
         *
         * This allows the host to set the offset where the calculated MAC will be placed in the file
         * @param sdmMacOffset
         */
        public void setSdmMacOffset(byte[] sdmMacOffset) {
            this.sdmMacOffset = sdmMacOffset;
        }


        /**
         * Get the SDM Read Counter Limit array
         * @return Read Counter Limit array
         */
        public byte[] getSdmReadCounterLimit() {
            return sdmReadCounterLimit;
        }


        /**
         * Set the SDM Read Counter Limit array
         * (if SDM Read Counter Limit is enabled)
         * @param sdmReadCounterLimit
         */
        public void setSdmReadCounterLimit(byte[] sdmReadCounterLimit) {
            this.sdmReadCounterLimit = sdmReadCounterLimit;
        }

        /**
         * Returns whether MIFARE Classic file level support is enabled
         * @return mifareClassicFileLevelSupportEnabled
         */
        public boolean isMifareClassicFileLevelSupportEnabled() {
            return mifareClassicFileLevelSupportEnabled;
        }

        /**
         * Sets whether MIFARE Classic file level support is enabled
         *
         * @param mifareClassicFileLevelSupportEnabled
         */
        public void setMifareClassicFileLevelSupport(boolean mifareClassicFileLevelSupportEnabled) {
            this.mifareClassicFileLevelSupportEnabled = mifareClassicFileLevelSupportEnabled;
        }

        /**
         * Returns the File Size specified as an integer value
         *
         * @return the File Size value (in bytes)
         */
        public int getFileSize() {
            return fileSize;
        }

        /**
         * Returns the Number Of Additional Access conditions
         * @return 1 byte numberOfAdditionalAccessConditions
         */
        public byte getNumberOfAdditionalAccessConditions() {
            return numberOfAdditionalAccessConditions;
        }

        /**
         * Returns the Number Of Additional Access Rights
         * @return byte array - numberOfAdditionalAccessRights
         */
        public byte[] getNumberOfAdditionalAccessRights() {
            return numberOfAdditionalAccessRights;
        }

        /**
         * Convert the EV3CDataFile Settings into a byte array
         *
         * @param dattaFileSettings
         * @return byte array containing all the settings
         */
        public static byte[] toByteArray(EV3CDataFileSettings dattaFileSettings) {

            byte[] settings = utility.append(new byte[][] {
                    EV3CFileSettings.toByteArray(dattaFileSettings),
                    utility.intToBytes(dattaFileSettings.fileSize, 3)
            });
            if(dattaFileSettings.numberOfAdditionalAccessRights != null)
            {
                settings[0] |= 0x80;

            }
            return settings;

        }
    }

    /**
     * Container Object class to hold the EV3 Standard Data File settings.
     *
     */
    public static class StdEV3CDataFileSettings extends EV3CDataFileSettings
    {
        public StdEV3CDataFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                int fileSize) {
            super(EV3FileType.DataStandard, commType, fileNumber,
                    readKey, writeKey, changeKey,
                    fileSize, (byte) 0, null);
        }

        public StdEV3CDataFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                int fileSize, byte numberOfAdditionalAccessConditions,
                byte[] numberOfAdditionalAccessRights) {
            super(EV3FileType.DataStandard, commType, fileNumber,
                    readKey, writeKey, changeKey,
                    fileSize, numberOfAdditionalAccessConditions,
                    numberOfAdditionalAccessRights);

        }


        /**
         * Convert the EV3StdDataFile Settings into a byte array
         *
         * @param stdDataFileSettings
         * @return byte array containing all the settings
         */
        public static byte[] toByteArray(StdEV3CDataFileSettings stdDataFileSettings) {

            byte[] settings = EV3CDataFileSettings.toByteArray(stdDataFileSettings);
            if (stdDataFileSettings.mifareClassicFileLevelSupportEnabled) {
                settings[0] |= 32;
            }
            if (stdDataFileSettings.sdmEnabled){
                settings[0] |= 64;
            }
            return settings;
        }
    }

    /**
     * Container Object class to hold the EV3 Backup Data File settings.
     *
     */
    public static class BackupEV3CDataFileSettings extends EV3CDataFileSettings
    {
        public BackupEV3CDataFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                int fileSize) {
            super(EV3FileType.DataBackup, commType, fileNumber,
                    readKey, writeKey, changeKey,
                    fileSize, (byte) 0, null);
        }

        public BackupEV3CDataFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                int fileSize, byte numberOfAdditionalAccessConditions,
                byte[] numberOfAdditionalAccessRights) {
            super(EV3FileType.DataBackup, commType, fileNumber,
                    readKey, writeKey, changeKey,
                    fileSize, numberOfAdditionalAccessConditions,
                    numberOfAdditionalAccessRights);

        }


        /**
         * Convert the EV3BackupDataFile Settings into a byte array
         *
         * @param backupDataFileSettings
         * @return byte array containing all the settings
         */
        public static byte[] toByteArray(BackupEV3CDataFileSettings backupDataFileSettings) {

            byte[] settings = EV3CDataFileSettings.toByteArray(backupDataFileSettings);
            if (backupDataFileSettings.mifareClassicFileLevelSupportEnabled) {
                settings[0] |= 32;
            }
            return settings;
        }
    }


    /**
     * Container Object class to hold the EV3 Value File settings.
     *
     */
    public static class ValueFileSettings extends EV3CFileSettings
    {
        final boolean limitedCreditValueEnabled;
        final boolean getFreeValueEnabled;
        final int upperLimit;
        final int lowerLimit;
        final int initialValue;
        final byte numberOfAdditionalAccessConditions;
        final byte[] numberOfAdditionalAccessRights;
        boolean mifareClassicFileLevelSupportEnabled;

        public ValueFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                int lowerLimit, int upperLimit, int initialValue,
                boolean limitedCreditValueEnabled, boolean getFreeValueEnabled) {
            super(EV3FileType.Value, commType, fileNumber,
                    readKey, writeKey, changeKey);

            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValueEnabled = limitedCreditValueEnabled;
            this.initialValue = initialValue;
            this.getFreeValueEnabled = getFreeValueEnabled;
            this.numberOfAdditionalAccessConditions = 0;
            this.numberOfAdditionalAccessRights = null;
        }

        public ValueFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                int lowerLimit, int upperLimit, int initialValue,
                boolean limitedCreditValueEnabled, boolean getFreeValueEnabled,
                byte numberOfAdditionalAccessConditions,
                byte[] numberOfAdditionalAccessRights) {
            super(EV3FileType.Value, commType, fileNumber,
                    readKey, writeKey, changeKey);

            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValueEnabled = limitedCreditValueEnabled;
            this.initialValue = initialValue;
            this.getFreeValueEnabled = getFreeValueEnabled;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }


        /**
         * Convert the SimplifiedEV3ValueFile Settings into a byte array
         *
         * @param valueFileSettings
         * @return byte array containing all the settings
         */
        public static byte[] toByteArray(ValueFileSettings valueFileSettings) {

            byte options = 0;
            if (valueFileSettings.limitedCreditValueEnabled) {
                options |= 1;
            }
            if (valueFileSettings.getFreeValueEnabled) {
                options |= 2;
            }
            byte[] contents = utility.append(new byte[][] {
                    EV3CFileSettings.toByteArray(valueFileSettings),
                    utility.intToBytes(valueFileSettings.lowerLimit, 4),
                    utility.intToBytes(valueFileSettings.upperLimit, 4),
                    utility.intToBytes(valueFileSettings.initialValue, 4),
                    new byte[] {options}
            });
            if (valueFileSettings.numberOfAdditionalAccessRights != null) {
                contents[0] |= 0x80;
            }
            if (valueFileSettings.mifareClassicFileLevelSupportEnabled) {
                contents[0] |= 32;
            }
            return contents;

        }

        /**
         * Returns whether MIFARE Classic file level support is enabled
         * @return mifareClassicFileLevelSupportEnabled
         */
        public boolean isMifareClassicFileLevelSupportEnabled() {
            return mifareClassicFileLevelSupportEnabled;
        }

        /**
         * Sets whether MIFARE Classic file level support is enabled
         *
         * @param mifareClassicFileLevelSupportEnabled
         */
        public void setMifareClassicFileLevelSupport(boolean mifareClassicFileLevelSupportEnabled) {
            this.mifareClassicFileLevelSupportEnabled = mifareClassicFileLevelSupportEnabled;
        }

        /**
         * Returns the Number Of Additional Access conditions
         * @return 1 byte numberOfAdditionalAccessConditions
         */
        public byte getNumberOfAdditionalAccessConditions() {
            return numberOfAdditionalAccessConditions;
        }

        /**
         * Returns the Number Of Additional Access Rights
         * @return byte array - numberOfAdditionalAccessRights
         */
        public byte[] getNumberOfAdditionalAccessRights() {
            return numberOfAdditionalAccessRights;
        }

        /**
         * Returns the limitedCreditValueEnabled flag
         * 	limitedCreditValueEnabled is described in the description of the Limited Credit command
         *
         * @return true if limited Credit is allowed,
         *         false if not allowed
         */
        public boolean isLimitedCreditValueEnabled()
        {
            return limitedCreditValueEnabled;
        }

        /**
         * Returns the getFreeValueEnabled flag
         * 	getFreeValueEnabled is described in the description of the GetValue command
         *
         * @return true if GetValue is allowed without authentication
         *         false if not allowed
         */
        public boolean isGetFreeValueEnabled()
        {
            return getFreeValueEnabled;
        }

        /**
         * Returns the Upper Limit of the Value File
         *
         * @return integer value specifying the upper limit of the value file
         */
        public int getUpperLimit()
        {
            return upperLimit;
        }

        /**
         * Returns the Lower Limit of the value file
         *
         * @return integer value specifying the lower limit of the value file
         */
        public int getLowerLimit()
        {
            return lowerLimit;
        }

        /**
         * Returns the Initial Value of the value file
         *
         * @return integer value specifying the initial value of the value file
         */
        public int getInitialValue() {
            return initialValue;
        }
    }

    /**
     * Container Object class to hold the EV3 Transaction MAC File settings.
     *
     */
    public static class EV3CTransactionMacFileSettings extends EV3CFileSettings
    {
        static byte tmcHeaderByte;
        static byte tmcTrailerByte;
        static byte[] tmcData;
        private boolean tmcLimitEnabled;
        private byte[] tmcLimit;

        public boolean isTMCLimitEnabled() {
            return tmcLimitEnabled;
        }

        public void setTMCLimitEnabled(boolean tmcLimitEnabled) {
            this.tmcLimitEnabled = tmcLimitEnabled;
        }

        public byte[] getTmcLimit() {
            return tmcLimit;
        }

        public void setTmcLimit(byte[] tmcLimit) {
            this.tmcLimit = tmcLimit;
        }

        private static final String message = "".intern();

        public EV3CTransactionMacFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey
                , byte headerByte, byte trailerByte) {
            super(EV3FileType.TransactionMac, commType, fileNumber,
                    readKey, writeKey, changeKey);

            EV3CTransactionMacFileSettings.tmcHeaderByte = headerByte;
            EV3CTransactionMacFileSettings.tmcTrailerByte = trailerByte;
            EV3CTransactionMacFileSettings.tmcData = new byte[0];
        }

        public EV3CTransactionMacFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey
                , byte headerByte, byte[] data, byte trailerByte) {
            super(EV3FileType.TransactionMac, commType, fileNumber,
                    readKey, writeKey, changeKey);

            EV3CTransactionMacFileSettings.tmcHeaderByte = headerByte;
            EV3CTransactionMacFileSettings.tmcTrailerByte = trailerByte;
            EV3CTransactionMacFileSettings.tmcData = data;
            if(tmcData == null) {
                throw new UsageException(message);
            }
        }

        /**
         * Convert the EV3Transaction MAC File Settings into as byte array
         *
         * @param tmcFileSettings
         * @return byte array containing all the settings
         */
        public static byte[] toByteArray(EV3CFileSettings tmcFileSettings) {

            byte[] setting = CustomModules.getUtility().append(new byte[][] {
                    EV3FileSettings.toByteArray(tmcFileSettings),
                    new byte[] { tmcHeaderByte }
            });
            return CustomModules.getUtility().append(new byte[][] {
                    setting, tmcData, new byte[] { tmcTrailerByte }
            });
        }


    }

    /**
     * Container Object class to hold the EV3 record File settings.
     *
     */
    public static class RecordFileSettings extends EV3CFileSettings
    {
        final int currentNumberOfRecords;
        final int maxNumberOfRecords;
        final int recordSize;
        final byte numberOfAdditionalAccessConditions;
        final byte[] numberOfAdditionalAccessRights;

        /**
         * Constructor for the Record file settings
         * @param fileType
         * @param commType
         * @param fileNumber
         * @param readKey
         * @param writeKey
         * @param changeKey
         * @param recordSize
         * @param maxNumberOfRecords
         * @param currentNumberOfRecords
         * @param numberOfAdditionalAccessConditions
         * @param numberOfAdditionalAccessRights
         */
        RecordFileSettings(EV3FileType fileType, IDESFireEV1.CommunicationType commType,
                           byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                           int recordSize, int maxNumberOfRecords, int currentNumberOfRecords,
                           byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights) {
            super(fileType, commType, fileNumber,
                    readKey, writeKey, changeKey);

            this.recordSize = recordSize;
            this.maxNumberOfRecords = maxNumberOfRecords;
            this.currentNumberOfRecords = currentNumberOfRecords;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        /**
         * Convert the Record File settings into a byte array
         *
         * @param recordFileSettings
         * @return byte array containing all the settings
         */
        public static byte[] toByteArray(RecordFileSettings recordFileSettings) {

            byte[] contents = utility.append(new byte[][] {
                    EV3CFileSettings.toByteArray(recordFileSettings),
                    utility.intToBytes(recordFileSettings.recordSize, 3),
                    utility.intToBytes(recordFileSettings.maxNumberOfRecords, 3)
            });
            if (recordFileSettings.numberOfAdditionalAccessRights != null) {
                contents[0] |= 0x80;
            }
            return contents;
        }

        /**
         * Returns the Current Number of Records in the Record File
         *
         * @return the current number of records in the record file
         */
        public int getCurrentNumberOfRecords()
        {
            return currentNumberOfRecords;
        }

        /**
         * Returns the Maximum Number of Records in the record file
         *
         * @return the maximum number of records in the record file
         */
        public int getMaxNumberOfRecords()
        {
            return maxNumberOfRecords;
        }

        /**
         * Returns the size of each record in the record file.
         * @return the size (in bytes) of each record in the record file
         */
        public int getRecordSize()
        {
            return recordSize;
        }

        /**
         * Returns the Number Of Additional Access conditions
         * @return 1 byte numberOfAdditionalAccessConditions
         */
        public byte getNumberOfAdditionalAccessConditions() {
            return numberOfAdditionalAccessConditions;
        }

        /**
         * Returns the Number Of Additional Access Rights
         * @return byte array - numberOfAdditionalAccessRights
         */
        public byte[] getNumberOfAdditionalAccessRights() {
            return numberOfAdditionalAccessRights;
        }
    }

    public static class LinearRecordFileSettings extends RecordFileSettings
    {
        public LinearRecordFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                int recordSize, int maxNumberOfRecords, int currentNumberOfRecords) {
            super(EV3FileType.RecordLinear, commType, fileNumber,
                    readKey, writeKey, changeKey,
                    recordSize, maxNumberOfRecords, currentNumberOfRecords, (byte) 0, null);
        }

        public LinearRecordFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                int recordSize, int maxNumberOfRecords, int currentNumberOfRecords,
                byte numberOfAdditionalAccessConditions,
                byte[] numberOfAdditionalAccessRights) {
            super(EV3FileType.RecordLinear, commType, fileNumber,
                    readKey, writeKey, changeKey,
                    recordSize, maxNumberOfRecords, currentNumberOfRecords,
                    numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * Convert the Linear Record File settings into a byte array
         *
         * @param recordFileSettings
         * @return byte array containing all the settings
         */
        public static byte[] toByteArray(RecordFileSettings recordFileSettings) {
            return RecordFileSettings.toByteArray(recordFileSettings);
        }
    }

    public static class CyclicRecordFileSettings extends RecordFileSettings
    {
        public CyclicRecordFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                int recordSize, int maxNumberOfRecords, int currentNumberOfRecords) {
            super(EV3FileType.RecordCyclic, commType, fileNumber,
                    readKey, writeKey, changeKey,
                    recordSize, maxNumberOfRecords, currentNumberOfRecords, (byte) 0, null);
        }

        public CyclicRecordFileSettings(
                IDESFireEV1.CommunicationType commType,
                byte fileNumber, byte readKey, byte writeKey, byte changeKey,
                int recordSize, int maxNumberOfRecords, int currentNumberOfRecords,
                byte numberOfAdditionalAccessConditions,
                byte[] numberOfAdditionalAccessRights) {
            super(EV3FileType.RecordCyclic, commType, fileNumber,
                    readKey, writeKey, changeKey,
                    recordSize, maxNumberOfRecords, currentNumberOfRecords,
                    numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }


        /**
         * Convert the Cyclic Record File settings into a byte array
         *
         * @param recordFileSettings
         * @return byte array containing all the settings
         */
        public static byte[] toByteArray(RecordFileSettings recordFileSettings) {
            return RecordFileSettings.toByteArray(recordFileSettings);
        }
    }

}

/*
 * Models the settings of each card file type and turns them into the byte strings sent to the card
 * when a file is created. FileType maps each kind of file to its one-byte code. FileSettings holds
 * the communication mode and four access values that every kind shares, and its subclasses add
 * sizes, limits, record counts or a transaction MAC key. Each serializer starts from the
 * three-byte header built by FileSettings.toByteArray and appends its own fields through the
 * static utility. Every FileSettings constructor assigns that utility from CustomModules, so any
 * instance passed to a serializer has already triggered the assignment.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * DESFire file types and file settings.
 *
 */
public final class DESFireFile
{
    /**
     * Shared by all settings classes. It is assigned again in each FileSettings constructor rather
     * than when the class loads, and the static toByteArray methods read it.
     */
    private static IUtility utility = null;

    /**
     * Possible DESFire file types with their codes
     */
    public enum FileType
    {
        /**
         * Each constant carries the code sent to the card; the codes run from 0x00 to 0x05 in
         * declaration order.
         */
        DataStandard((byte) 0x00), DataBackup((byte) 0x01), Value((byte) 0x02), RecordLinear((byte) 0x03), RecordCyclic((byte) 0x04),
        TransactionMac((byte) 0x05);

        public byte mValue;

        FileType(byte value)
        {
            mValue = value;
        }

        /**
         * Linear search over values(). A code with no match falls back to DataStandard instead of
         * returning null, so get((byte) 0x07) yields DataStandard, the same as get((byte) 0x00).
         */
        public static FileType get(byte value)
        {
            FileType type = null;
            for (FileType t : FileType.values())
            {
                if (t.mValue == value)
                {
                    type = t;
                    break;
                }
            }
            return type == null ? DataStandard : type;
        }
    }

    /**
     * Common base holding the communication mode and four access values. It is abstract, so each
     * concrete subtype chooses the file type it passes up here.
     */
    public abstract static class FileSettings
    {
        /** Read by the 004 StatusWord; false keeps it on its ordinary path. */
        static boolean settingsFlag;

        final FileType type;
        final IDESFireEV1.CommunicationType comSettings;
        final byte readAccess; // specifies which access condition must be
                               // fulfilled
        final byte writeAccess;// in order to gain read/write access to the
                               // file.
        final byte readWriteAccess; // specifies which access conditions must be fulfilled in
                                    // order to gain read+write
        final byte changeAccess; // access to the file.
        /**
         * Besides storing the fields, refreshes the shared utility that the serializers use.
         */
        public FileSettings(FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess, byte readWriteAccess,
                byte changeAccess)
        {
            this.type = type;
            this.comSettings = comSettings;
            this.readAccess = readAccess;
            this.writeAccess = writeAccess;
            this.readWriteAccess = readWriteAccess;
            this.changeAccess = changeAccess;
            // The static utility gets its value only here, so serialization depends on at least
            // one settings object having been constructed first.
            utility = CustomModules.getUtility();
        }

        /**
         * Builds the three-byte header: the communication code, then read-write access in the high
         * nibble with change access in the low nibble, then read access high with write access
         * low. Only the low four bits of each access value are kept. For example, readWrite 0x1,
         * change 0xE, read 0x2 and write 0x3 give {code, 0x1E, 0x23}.
         */
        public static byte[] toByteArray(final FileSettings fs)
        {
            // The 0xF0 and 0x0F masks stop sign extension and stray upper bits of one value from
            // leaking into the other value's nibble. Because & binds tighter than |, each half is
            // masked before the two are merged.
            byte[] fileOptions = { fs.comSettings.code, (byte) ((byte) (fs.readWriteAccess << 4) & (byte) 0xF0 | fs.changeAccess & 0x0F),
                    (byte) ((byte) (fs.readAccess << 4) & (byte) 0xF0 | fs.writeAccess & 0x0F) };
            return fileOptions;
        }

        public FileType getType()
        {
            return type;
        }

        public IDESFireEV1.CommunicationType getComSettings()
        {
            return comSettings;
        }

        public byte getReadAccess()
        {
            return readAccess;
        }

        public byte getWriteAccess()
        {
            return writeAccess;
        }

        public byte getReadWriteAccess()
        {
            return readWriteAccess;
        }

        public byte getChangeAccess()
        {
            return changeAccess;
        }
    }

    /**
     * Shared base for standard and backup data files, adding the file size and the optional
     * additional access data.
     */
    static class DataFileSettings extends FileSettings
    {
        final int fileSize; // The size of the file content in bytes.
        private byte numberOfAdditionalAccessConditions;
        private byte[] numberOfAdditionalAccessRights;
        public DataFileSettings(FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess, byte readWriteAccess,
                byte changeAccess, int fileSize, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights)
        {
            super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.fileSize = fileSize;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        /**
         * Output is the header plus fileSize in three bytes, six bytes in all. Neither the
         * condition count nor the rights bytes are appended; only the flag bit reflects them.
         */
        public static byte[] toByteArray(final DataFileSettings dfs)
        {
            byte[] fileSettings = null;

            // The size field is three bytes wide, so sizes up to 0xFFFFFF (16777215) fit in it.
            fileSettings = utility.append(FileSettings.toByteArray(dfs), utility.intToBytes(dfs.fileSize, 3));
            // The flag depends only on the array being non-null, so an empty array still sets bit
            // 7. Passing null, as the short constructors do, leaves the first byte as the plain
            // communication code.
            if (dfs.numberOfAdditionalAccessRights != null)
            {
                // Additional access rights are flagged by bit 7 of the first byte.
                fileSettings[0] |= (byte) 0x80;
            }
            return fileSettings;
        }

        public int getFileSize()
        {
            return fileSize;
        }

        public byte getNumberOfAdditionalAccessConditions()
        {
            return numberOfAdditionalAccessConditions;
        }

        public byte[] getNumberOfAdditionalAccessRights()
        {
            return numberOfAdditionalAccessRights;
        }
    }

    /**
     * Fixes the file type to DataStandard. The short constructor passes zero additional conditions
     * and no rights, so the flag bit stays clear.
     */
    public static class StdDataFileSettings extends DataFileSettings
    {
        public StdDataFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte readStdcessRights, byte writeStdcessRights,
                byte readWriteStdcessRights, byte changeStdcessRights, int fileSize)
        {
            super(FileType.DataStandard, comSettings, readStdcessRights, writeStdcessRights, readWriteStdcessRights, changeStdcessRights, fileSize,
                    (byte) 0x00, null);
        }

        public StdDataFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte readStdcessRights, byte writeStdcessRights,
                byte readWriteStdcessRights, byte changeStdcessRights, int fileSize, byte numberOfAdditionalAccessConditions,
                byte[] numberOfAdditionalAccessRights)
        {
            super(FileType.DataStandard, comSettings, readStdcessRights, writeStdcessRights, readWriteStdcessRights, changeStdcessRights, fileSize,
                    numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * Static, so it hides rather than overrides the parent method: the method that runs is
         * picked from the declared class at compile time. Every one of these data-file variants
         * delegates to DataFileSettings.toByteArray.
         */
        public static byte[] toByteArray(final DataFileSettings dfs)
        {
            return DataFileSettings.toByteArray(dfs);
        }
    }

    /**
     * Same layout as the standard data file but typed DataBackup. The parameters rl, wl, rw and cn
     * feed read, write, read-write and change access, in that order.
     */
    public static class BackupDataFileSettings extends DataFileSettings
    {
        public BackupDataFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte rl, byte wl, byte rw, byte cn, int fileSize)
        {
            super(FileType.DataBackup, comSettings, rl, wl, rw, cn, fileSize, (byte) 0x00, null);
        }

        public BackupDataFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte rl, byte wl, byte rw, byte cn, int fileSize,
                byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights)
        {
            super(FileType.DataBackup, comSettings, rl, wl, rw, cn, fileSize, numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * Delegates unchanged, so backup files serialize exactly like standard ones.
         */
        public static byte[] toByteArray(final DataFileSettings dfs)
        {
            return DataFileSettings.toByteArray(dfs);
        }
    }

    /**
     * Value file settings: lower limit, upper limit, initial value and two option flags, plus
     * optional additional access data.
     */
    public static class ValueFileSettings extends FileSettings
    {
        final int upperLimit;
        final int lowerLimit;
        private int initialValue;
        private boolean limitedCreditValueEnabled; // Value of type bit0
        final boolean getFreeValueEnabled; // Value of type bit1
        private byte numberOfAdditionalAccessConditions;
        private byte[] numberOfAdditionalAccessRights;

        /**
         * Short form: zero additional access conditions and a null rights array, so the serialized
         * flag bit stays clear.
         */
        public ValueFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte readVaflueAccessRights, byte writeVaflueAccessRights,
                byte readWriteVaflueAccessRights, byte changeVaflueAccessRights, int lowerLimit, int upperLimit, int initialValue,
                boolean limitedCreditEnabled, boolean freeValueEnabled)
        {
            super(FileType.Value, comSettings, readVaflueAccessRights, writeVaflueAccessRights, readWriteVaflueAccessRights, changeVaflueAccessRights);

            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValueEnabled = limitedCreditEnabled;
            this.initialValue = initialValue;
            this.getFreeValueEnabled = freeValueEnabled;
            numberOfAdditionalAccessConditions = 0x00;
            numberOfAdditionalAccessRights = null;

        }

        public ValueFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte readVaflueAccessRights, byte writeVaflueAccessRights,
                byte readWriteVaflueAccessRights, byte changeVaflueAccessRights, int lowerLimit, int upperLimit, int initialValue,
                boolean limitedCreditEnabled, boolean freeValueEnabled, byte numberOfAdditionalAccessConditions,
                byte[] numberOfAdditionalAccessRights)
        {

            super(FileType.Value, comSettings, readVaflueAccessRights, writeVaflueAccessRights, readWriteVaflueAccessRights, changeVaflueAccessRights);

            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValueEnabled = limitedCreditEnabled;
            this.initialValue = initialValue;
            this.getFreeValueEnabled = freeValueEnabled;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;

        }

        /**
         * Builds 16 bytes: the 3-byte header; the lower limit, upper limit and initial value at
         * four bytes each; then one options byte with limited credit in bit 0 and free value in
         * bit 1. With both flags on, the options byte is 0x03.
         */
        public static byte[] toByteArray(final ValueFileSettings vfs)
        {
            byte options = 0x00;

            if (vfs.limitedCreditValueEnabled)
            {
                options = (byte) (options | (byte) 0x01);
            }
            if (vfs.getFreeValueEnabled)
            {
                options = (byte) (options | (byte) 0x02);
            }
            // Four bytes per integer covers the full int range, unlike the three-byte size fields
            // of the data and record files.
            byte[] fileSettings = utility.append(FileSettings.toByteArray(vfs), utility.intToBytes(vfs.lowerLimit, 4),
                    utility.intToBytes(vfs.upperLimit, 4), utility.intToBytes(vfs.initialValue, 4), new byte[] { options });
            // As in the data files, bit 7 of the communication byte marks a non-null rights array;
            // the rights themselves are not appended.
            if (vfs.numberOfAdditionalAccessRights != null)
            {
                // Additional access rights are flagged by bit 7 of the first byte.
                fileSettings[0] |= (byte) 0x80;
            }
            return fileSettings;
        }

        public byte getNumberOfAdditionalAccessConditions()
        {
            return numberOfAdditionalAccessConditions;
        }

        public byte[] getNumberOfAdditionalAccessRights()
        {
            return numberOfAdditionalAccessRights;
        }

        public boolean isLimitedCreditValueEnabled()
        {
            return limitedCreditValueEnabled;
        }

        public boolean isGetFreeValueEnabled()
        {
            return getFreeValueEnabled;
        }

        public int getUpperLimit()
        {
            return upperLimit;
        }

        public int getLowerLimit()
        {
            return lowerLimit;
        }

        public int getInitialValue()
        {
            return initialValue;
        }

    }

    /**
     * Shared base for linear and cyclic record files; the subclass passes in the type.
     */
    static class RecordFileSettings extends FileSettings
    {
        /**
         * Holds the record count reported for an existing file. It is not part of the serialized
         * settings.
         */
        final int currentNumberOfRecords;
        final int maxNumberOfRecords;
        final int recordSize; // The size of one record in bytes
        private byte numberOfAdditionalAccessConditions;
        private byte[] numberOfAdditionalAccessRights;
        public RecordFileSettings(FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess, byte readWriteAccess,
                byte changeAccess, int recordSize, int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions,
                byte[] numberOfAdditionalAccessRights)
        {
            super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.recordSize = recordSize;
            this.maxNumberOfRecords = maxNumberOfRecords;
            this.currentNumberOfRecords = currentNumberOfRecords;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        /**
         * Builds nine bytes: the header, the record size in three bytes, then the maximum record
         * count in three bytes. The current record count is not written.
         */
        public static byte[] toByteArray(final RecordFileSettings rfs)
        {
            byte[] fileSettings = utility.append(FileSettings.toByteArray(rfs), utility.intToBytes(rfs.recordSize, 3),
                    utility.intToBytes(rfs.maxNumberOfRecords, 3));

            if (rfs.numberOfAdditionalAccessRights != null)
            {
                // Additional access rights are flagged by bit 7 of the first byte.
                fileSettings[0] |= (byte) 0x80;
            }
            return fileSettings;
        }

        public int getCurrentNumberOfRecords()
        {
            return currentNumberOfRecords;
        }

        public int getMaxNumberOfRecords()
        {
            return maxNumberOfRecords;
        }

        public int getRecordSize()
        {
            return recordSize;
        }

        public byte getNumberOfAdditionalAccessConditions()
        {
            return numberOfAdditionalAccessConditions;
        }

        public byte[] getNumberOfAdditionalAccessRights()
        {
            return numberOfAdditionalAccessRights;
        }

    }

    /**
     * Typed RecordLinear. The parameters rl, wl, rw and cn map to read, write, read-write and
     * change access.
     */
    public static class LinearRecordFileSettings extends RecordFileSettings
    {

        public LinearRecordFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte rl, byte wl, byte rw, byte cn, int recordSize,
                int maxRecordCount, int currentNumberOfRecords)
        {
            super(FileType.RecordLinear, comSettings, rl, wl, rw, cn, recordSize, maxRecordCount, currentNumberOfRecords, (byte) 0x00, null);
        }

        public LinearRecordFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte rl, byte wl, byte rw, byte cn, int recordSize,
                int maxRecordCount, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights)
        {
            super(FileType.RecordLinear, comSettings, rl, wl, rw, cn, recordSize, maxRecordCount, currentNumberOfRecords,
                    numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * Static delegate with the same nine-byte layout as its parent.
         */
        public static byte[] toByteArray(final RecordFileSettings rfs)
        {
            return RecordFileSettings.toByteArray(rfs);
        }

    }

    /**
     * Identical to the linear variant except for the RecordCyclic type code.
     */
    public static class CyclicRecordFileSettings extends RecordFileSettings
    {

        public CyclicRecordFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte rl, byte wl, byte rw, byte cn, int recordSize,
                int maxRecordCount, int currentNumberOfRecords)
        {
            super(FileType.RecordCyclic, comSettings, rl, wl, rw, cn, recordSize, maxRecordCount, currentNumberOfRecords, (byte) 0x00, null);
        }

        public CyclicRecordFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte rl, byte wl, byte rw, byte cn, int recordSize,
                int maxRecordCount, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights)
        {
            super(FileType.RecordCyclic, comSettings, rl, wl, rw, cn, recordSize, maxRecordCount, currentNumberOfRecords,
                    numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);

        }

        public static byte[] toByteArray(final RecordFileSettings rfs)
        {
            return RecordFileSettings.toByteArray(rfs);
        }

    }

    /**
     * Transaction MAC file settings: key number, key bytes and key version, appended after the
     * shared header.
     */
    public static class Ev2TransactionMacFileSettings extends FileSettings
    {
        private byte tmKeyNumber;
        private byte tmKeyVersion;
        private byte[] tmKey;

        /**
         * Without a key the array is empty, so the serialized form is only the header, key number
         * and key version: five bytes.
         */
        public Ev2TransactionMacFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte rl, byte wl, byte rw, byte cn, byte tmKeyNumber,
                byte tmKeyVersion)
        {

            super(FileType.TransactionMac, comSettings, rl, wl, rw, cn);
            this.tmKeyNumber = tmKeyNumber;
            this.tmKeyVersion = tmKeyVersion;
            this.tmKey = new byte[0];

        }

        /**
         * Parameter order differs from the other constructor: here the key bytes sit between the
         * key number and the key version.
         */
        public Ev2TransactionMacFileSettings(final IDESFireEV1.CommunicationType comSettings, final byte rl, byte wl, byte rw, byte cn,
                byte tmkeyNumber, byte[] tmKey, byte tmKeyVersion)
        {
            super(FileType.TransactionMac, comSettings, rl, wl, rw, cn);
            this.tmKeyNumber = tmkeyNumber;
            this.tmKeyVersion = tmKeyVersion;
            this.tmKey = tmKey;
            // The null check runs after the super call and the field stores. The exception is
            // therefore thrown from a partly built object that the caller never receives.
            if (tmKey == null)
            {
                throw new UsageException("Transcation MAC key parameter [tmKey] cannot be null");
            }
        }

        /**
         * Accepts the base type but casts it, so passing any other FileSettings subtype throws
         * ClassCastException. The layout is header, key number, key bytes, key version; a 16-byte
         * key gives 3 + 1 + 16 + 1 = 21 bytes.
         */
        public static byte[] toByteArray(final FileSettings fs)
        {
            final Ev2TransactionMacFileSettings tfs = (Ev2TransactionMacFileSettings) fs;
            byte[] fileSettings = utility.append(FileSettings.toByteArray(fs), new byte[] { tfs.tmKeyNumber });
            // This second append fetches the utility from CustomModules directly instead of using
            // the shared field.
            return (CustomModules.getUtility().append(fileSettings, tfs.tmKey, new byte[] { tfs.tmKeyVersion }));
        }
    }

    /**
     * Private, so the class serves only as a holder for the nested types.
     */
    private DESFireFile()
    {
    }
}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Holder for the DESFire file-type enum and the settings classes that turn file parameters into
 * the byte layout used when creating a file. It is never instantiated.
 */
public final class DESFireFile {
	private DESFireFile() {}
	/**
	 * Enum for the different DESFire file types.
	 *
	 */
	public enum FileType {

		/**
		 * Standard Data File DESFire file type.
		 */
		DataStandard((byte) 0x00),
		/**
		 * Backup Data File DESFire file type.
		 */
		DataBackup((byte) 0x01),
		/**
		 * Value File DESFire file type.
		 */
		Value((byte) 0x02),
		/**
		 * Linear Record File DESFire file type.
		 */
		RecordLinear((byte) 0x03),
		/**
		 * Cyclic Record File DESFire file type.
		 */
		RecordCyclic((byte) 0x04),
		/**
		 * Transaction MAC DESFire file type.
		 */
		TransactionMac((byte) 0x05);

		public byte mValue;

		private FileType(byte value) {
			this.mValue = value;
		}

		/**
		 * Returns the file type matching the given byte value.
		 * 
		 * @param value
		 *            Byte value of the file type.
		 * @return Matching file type, or DataStandard if none matches.
		 */
		public static FileType get(byte value) {
			// Linear search over the six constants is enough. The first constant whose code equals
			// the byte wins.
			for (FileType ftype : values()) {
				if (ftype.mValue == value) {
					return ftype;
				}
			}
			// Any byte outside 0x00..0x05 falls back to DataStandard, so an unknown type cannot be
			// told apart from a real 0x00 by the result alone.
			return DataStandard;
		}
	}

	public static CustomModules modules;
	
	/**
	 * Base class for DESFire file settings: file type, communication settings
	 * and access rights.
	 *
	 */
	public static class FileSettings{
		final FileType fileType;
		final DESFireEV1.CommunicationType communicationType;
		final int readAccess;
		final int writeAccess;
		final int readWriteAccess;
		final int changeAccess;

		/**
		 * Constructor to define access rights and communication settings.
		 * 
		 * @param fileType
		 *            Type of DESFire file type.
		 * @param communicationType
		 *            Communication Settings for the File.
		 * @param readAccess
		 *            Access rights for Read Access
		 * @param writeAccess
		 *            Access rights for Write Access.
		 * @param readWriteAccess
		 *            Access rights for Read-Write Access.
		 * @param changeAccess
		 *            Access rights for Change Access.
		 */
		public FileSettings(final FileType fileType, final DESFireEV1.CommunicationType communicationType,
				final int readAccess, final int writeAccess, final int readWriteAccess, final int changeAccess) {

			this.fileType = fileType;
			this.communicationType = communicationType;
			this.readAccess = readAccess;
			this.writeAccess = writeAccess;
			this.readWriteAccess = readWriteAccess;
			this.changeAccess = changeAccess;
		}

		/**
		 * Returns File settings as a byte array, based on the {@link FileSettings}
		 * parameters.
		 * 
		 * @param fileSettings
		 *            {@link FileSettings} parameters.
		 * @return File settings expressed as a byte array.
		 */
		public static byte[] toByteArray(FileSettings fileSettings){
			// Layout is [communication value, ReadWrite<<4 | Change, Read<<4 | Write]. Only the
			// low 4 bits of each access value survive. For example, read=1, write=2, readWrite=3,
			// change=0 gives [comm, 0x30, 0x12], and an access value of 0x1E is stored as 0xE.
			return new byte[] { fileSettings.communicationType.value,
					(byte) (((fileSettings.readWriteAccess << 4) & 0xF0) | (fileSettings.changeAccess & 0x0F)),
					(byte) (((fileSettings.readAccess << 4) & 0xF0) | (fileSettings.writeAccess & 0x0F)) };

		}
	}
	
	/**
	 * Class used in creating and initializing DESFire File settings for creating new
	 * Data (Standard or Backup type) File.
	 *
	 */
	static class DataFileSettings extends FileSettings {
		final int fileSize;

		/**
		 * Constructor to initialize all the parameters required to put in File
		 * creation commands.
		 * 
		 * @param fileType
		 *            Type of file (Data Standard or Data Backup type)
		 * @param communicationType
		 *            Communication Settings for the File.
		 * @param readAccess
		 *            Access rights for Read Access
		 * @param writeAccess
		 *            Access rights for Write Access
		 * @param readWriteAccess
		 *            Access rights for Read-Write Access
		 * @param changeAccess
		 *            Access rights for Change Access
		 * @param fileSize
		 *            Size of the File in bytes.
		 */
		public DataFileSettings(final FileType fileType, final DESFireEV1.CommunicationType communicationType,
				final int readAccess, final int writeAccess, final int readWriteAccess, final int changeAccess,
				final int fileSize) {
			super(fileType, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess);
			this.fileSize = fileSize;
		}

		/**
		 * Returns File settings as a byte array, based on the {@link DataFileSettings}
		 * parameters.
		 * 
		 * @param fileSettings
		 *            {@link DataFileSettings} parameters.
		 * @return File settings expressed as a byte array.
		 */
		public static byte[] toByteArray(DataFileSettings fileSettings){
			// Result is 6 bytes: the 3 common bytes followed by fileSize in 3 bytes. A 256-byte
			// file takes only the 3-byte form.
			return CustomModules.getUtility().append(FileSettings.toByteArray(fileSettings), DESFireEV1.intToBytes(fileSettings.fileSize, 3));
		}
	}

	/**
	 * Class used in creating and initializing DESFire File settings for creating new
	 * Data (Standard Data type) File.
	 *
	 */
	public static class StdDataFileSettings extends DataFileSettings {
		/**
		 * These fields belong to each StdDataFileSettings object. toByteArray appends the ones
		 * held by the object passed in.
		 */
		private byte nrAddArs = 0;
		private byte[] addAccessRights = null;

		/**
		 * Constructor to initialize the parameters required for creating a new
		 * standard file. The other additional file access rights are set as default
		 * values i.e, 0
		 * 
		 * @param communicationType
		 *            Communication settings for the file.
		 * @param readAccess
		 *            Read Access Permission.
		 * @param writeAccess
		 *            Write Access Permission.
		 * @param readWriteAccess
		 *            Read&Write Access Permission.
		 * @param changeAccess
		 *            Change Access Permission.
		 * @param fileSize
		 *            File Size in Bytes.
		 */
		public StdDataFileSettings(final DESFireEV1.CommunicationType communicationType, final int readAccess,
				final int writeAccess, final int readWriteAccess, final int changeAccess, final int fileSize) {

			super(DESFireFile.FileType.DataStandard, communicationType, readAccess, writeAccess, readWriteAccess,
					changeAccess, fileSize);
			// No additional rights, so toByteArray emits only the 6-byte form for this object.
			nrAddArs = 0;
			addAccessRights = null;
		}

		/**
		 * Constructor to initialize the parameters required for creating new standard
		 * file. This constructor enables the initialization of permitted number of
		 * additional access rights that can be set for the file.
		 * 
		 * @param communicationType
		 *            Communication settings for the file.
		 * @param readAccess
		 *            Read Access Permission.
		 * @param writeAccess
		 *            Write Access Permission.
		 * @param readWriteAccess
		 *            Read&Write Access Permission.
		 * @param changeAccess
		 *            Change Access Permission.
		 * @param fileSize
		 *            File Size in Bytes.
		 * @param nrAddArs
		 *            Number of additional access rights for the file, 0x00 if
		 *            none.
		 * @param addAccessRights
		 *            Additional access rights for the file, or null if none.
		 */
		public StdDataFileSettings(DESFireEV1.CommunicationType communicationType, int readAccess, int writeAccess,
				int readWriteAccess, int changeAccess, int fileSize, byte nrAddArs, byte[] addAccessRights) {
			super(DESFireFile.FileType.DataStandard, communicationType, readAccess, writeAccess, readWriteAccess,
					changeAccess, fileSize);

			// Stored as given. The count is not checked against addAccessRights.length, and the
			// array reference is kept, not copied.
			this.nrAddArs = nrAddArs;
			this.addAccessRights = addAccessRights;

		}

		/**
		 * Returns standard data file settings as a byte array, based on the
		 * {@link StdDataFileSettings} parameters.
		 * 
		 * @param fileSettings
		 *            {@link StdDataFileSettings} parameters.
		 * @return Standard File settings expressed as a byte array.
		 */
		public static byte[] toByteArray(DataFileSettings fileSettings){
			// The extra bytes come from the argument when it is a StdDataFileSettings.
			StdDataFileSettings std = fileSettings instanceof StdDataFileSettings ? (StdDataFileSettings) fileSettings : null;
			if (std != null && std.addAccessRights != null) {
				// With additional rights the layout is 6 bytes, then the count byte, then the
				// rights array. For example, count 1 with a 2-byte array gives 9 bytes.
				return CustomModules.getUtility().append(FileSettings.toByteArray(fileSettings),
						DESFireEV1.intToBytes(fileSettings.fileSize, 3), new byte[] { std.nrAddArs }, std.addAccessRights);
			} else {
				return CustomModules.getUtility().append(FileSettings.toByteArray(fileSettings),
						DESFireEV1.intToBytes(fileSettings.fileSize, 3));
			}
		}

	}

	/**
	 * Class used in creating and initializing DESFire File settings for creating
	 * new Data (Backup Data type) File.
	 *
	 */
	public static class BackupDataFileSettings extends DataFileSettings {
		/**
		 * Per-object like the fields in StdDataFileSettings, but a separate pair. No two
		 * settings objects overwrite each other.
		 */
		private byte nrAddArs = 0;
		private byte[] addAccessRights = null;

		/**
		 * Constructor to initialize the parameters required for creating a new backup
		 * file. The other additional file access rights are set as default values i.e,
		 * 0
		 * 
		 * @param communicationType
		 *            Communication Settings for the file.
		 * @param readAccess
		 *            Read Access Permission.
		 * @param writeAccess
		 *            Write Access Permission.
		 * @param readWriteAccess
		 *            Read&Write Access Permission.
		 * @param changeAccess
		 *            Change Access Permission.
		 * @param fileSize
		 *            File Size in Bytes.
		 */

		public BackupDataFileSettings(final DESFireEV1.CommunicationType communicationType, final int readAccess,
				final int writeAccess, final int readWriteAccess, final int changeAccess, final int fileSize) {

			super(DESFireFile.FileType.DataBackup, communicationType, readAccess, writeAccess, readWriteAccess,
					changeAccess, fileSize);

			// No additional rights, so this backup file serializes without them.
			nrAddArs = 0;
			addAccessRights = null;
		}

		/**
		 * Constructor to initialize the parameters required for creating new
		 * backup-file. This constructor enables the initialization of permitted number
		 * of additional access rights that can be set for the file.
		 * 
		 * @param communicationType
		 *            Communication Settings for the file.
		 * @param readAccess
		 *            Read Access Permission.
		 * @param writeAccess
		 *            Write Access Permission.
		 * @param readWriteAccess
		 *            Read&Write Access Permission.
		 * @param changeAccess
		 *            Change Access Permission.
		 * @param fileSize
		 *            File Size in Bytes.
		 * @param nrAddArs
		 *            Number of additional access rights for the file, 0x00 if
		 *            none.
		 * @param addAccessRights
		 *            Additional access rights for the file, or null if none.
		 */

		public BackupDataFileSettings(DESFireEV1.CommunicationType communicationType, int readAccess, int writeAccess,
				int readWriteAccess, int changeAccess, int fileSize, byte nrAddArs, byte[] addAccessRights) {
			super(DESFireFile.FileType.DataBackup, communicationType, readAccess, writeAccess, readWriteAccess,
					changeAccess, fileSize);

			// Count and array are kept as passed; nothing ties the count to the array length.
			this.nrAddArs = nrAddArs;
			this.addAccessRights = addAccessRights;
		}

		/**
		 * Returns backup data file settings as a byte array, based on the
		 * {@link BackupDataFileSettings} parameters.
		 * 
		 * @param fileSettings
		 *            {@link BackupDataFileSettings} parameters.
		 * @return Backup Data File settings expressed as a byte array.
		 */

		public static byte[] toByteArray(DataFileSettings fileSettings){
			// Reads the fields of the passed object when it is a BackupDataFileSettings.
			BackupDataFileSettings backup = fileSettings instanceof BackupDataFileSettings ? (BackupDataFileSettings) fileSettings : null;
			if (backup != null && backup.addAccessRights != null) {
				return CustomModules.getUtility().append(FileSettings.toByteArray(fileSettings),
						DESFireEV1.intToBytes(fileSettings.fileSize, 3), new byte[] { backup.nrAddArs }, backup.addAccessRights);
			} else {
				return CustomModules.getUtility().append(FileSettings.toByteArray(fileSettings),
						DESFireEV1.intToBytes(fileSettings.fileSize, 3));
			}
		}
	}


	/**
	 * Class used in creating and initializing DESFire File settings for creating new Value type File.
	 *
	 */
	public static class ValueFileSettings extends FileSettings {
		public final boolean mLimitedCreditValueEnabled;
		public final int mUpperLimit;
		public final int mLowerLimit;
		public final int mInitialValue;

		/**
		 * Public and static copies of the rights given to the most recent constructor.
		 * toByteArray appends the rights held by the object passed in.
		 */
		public static byte mNrAddARS = 0;
		public static byte[] mAddAccessRights = null;
		private byte nrAddARS = 0;
		private byte[] addAccessRights = null;
		/**
		 * Constructor to initialize the parameters required for creating new Value-file.
		 * The other additional file access rights are set as default values i.e, 0 
		 * @param communicationType Communication Settings for the file.
		 * @param readAccess Read Access Permission.
		 * @param writeAccess Write Access Permission.
		 * @param readWriteAccess Read&Write Access Permission.
		 * @param changeAccess Change Access Permission.
		 * @param lowerLimit Lower Limit for the file.
		 * @param upperLimit Upper Limit for the file.
		 * @param initialValue Initial Value of value file being set.
		 * @param limitedCreditValueEnabled Limited value credit enabled or disabled.
		 */
		public ValueFileSettings(final DESFireEV1.CommunicationType communicationType, final int readAccess,final int writeAccess,
				final int readWriteAccess, final int changeAccess, final int lowerLimit, final int upperLimit, final int initialValue,
				final boolean limitedCreditValueEnabled)
		{
			super(DESFireFile.FileType.Value, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess);
			this.mLowerLimit = lowerLimit;
			this.mUpperLimit = upperLimit;
			this.mLimitedCreditValueEnabled = limitedCreditValueEnabled;
			this.mInitialValue = initialValue;
			// No additional access rights.
			mNrAddARS = 0;
			mAddAccessRights = null;
		}
		/**
		 * Constructor to initialize the parameters required for creating new Value-file.
		 * This constructor enables the initialization of permitted number of additional access rights that can be set for the file.
		 * @param communicationType Communication Settings for the file.
		 * @param readAccess Read Access Permission.
		 * @param writeAccess Write Access Permission.
		 * @param readWriteAccess Read&Write Access Permission.
		 * @param changeAccess Change Access Permission.
		 * @param lowerLimit Lower Limit for the file.
		 * @param upperLimit Upper Limit for the file.
		 * @param initialValue Initial Value of value file being set.
		 * @param limitedCreditValueEnabled Limited value credit enabled or disabled.
		 * @param nrAddARS Number of additional access rights for the file, 0x00 if none.
		 * @param addAccessRights Additional access rights for the file, or null if none.
		 */

		public ValueFileSettings(final DESFireEV1.CommunicationType communicationType, final int readAccess,final int writeAccess,
				final int readWriteAccess, final int changeAccess, final int lowerLimit, final int upperLimit, final int initialValue,
				final boolean limitedCreditValueEnabled, byte nrAddARS, byte[] addAccessRights)
		{
			super(DESFireFile.FileType.Value, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess);
			this.mLowerLimit = lowerLimit;
			this.mUpperLimit = upperLimit;
			this.mLimitedCreditValueEnabled = limitedCreditValueEnabled;
			this.mInitialValue = initialValue;

			mNrAddARS = nrAddARS;
			mAddAccessRights = addAccessRights;
			this.nrAddARS = nrAddARS;
			this.addAccessRights = addAccessRights;

		}

		/**
		 * Returns Value data file settings as a byte array, based on the {@link ValueFileSettings} parameters.
		 * 
		 * @param fileSettings {@link ValueFileSettings} parameters.
		 * @return Value File settings expressed as a byte array.
		 */
		public static byte[] toByteArray(ValueFileSettings fileSettings){
			// The additional-rights branch depends on the rights held by fileSettings.
			if(fileSettings.addAccessRights != null)
			{
				// Layout is 3 common bytes, lower limit (4), upper limit (4), initial value (4)
				// and the limited-credit flag byte (0x01 or 0x00). That makes 16 bytes, followed
				// by the count byte and the rights array when present.
				return CustomModules.getUtility().append(FileSettings.toByteArray(fileSettings),
					DESFireEV1.intToBytes(fileSettings.mLowerLimit, 4),
					DESFireEV1.intToBytes(fileSettings.mUpperLimit, 4),
					DESFireEV1.intToBytes(fileSettings.mInitialValue, 4), new byte[] { (byte)(fileSettings.mLimitedCreditValueEnabled ? 0x01 : 0x00) },
					new byte[] { fileSettings.nrAddARS }, fileSettings.addAccessRights);
			}
			else
			{
				return CustomModules.getUtility().append(FileSettings.toByteArray(fileSettings),
						DESFireEV1.intToBytes(fileSettings.mLowerLimit, 4),
						DESFireEV1.intToBytes(fileSettings.mUpperLimit, 4),
						DESFireEV1.intToBytes(fileSettings.mInitialValue, 4), new byte[] { (byte)(fileSettings.mLimitedCreditValueEnabled ? 0x01 : 0x00) });
			}
		}
	}


	/**
	 * Class used in creating and initializing DESFire File settings for creating new Linear or Cyclic type File.
	 *
	 */

	static class RecordFileSettings extends FileSettings {

		public final int mRecordSize;
		public final int mMaxNrOfRecords;
		/**
		 * Kept on the object only. None of the toByteArray methods in this file write it.
		 */
		public final int mcurrNoOfRecords;

		/**
		 * Constructor to initialize the parameters required for creating  a new Cyclic or Linear type file. 
		 * @param fileType Type of file : Linear or Cyclic
		 * @param communicationType Communication Settings for the file.
		 * @param readAccess Read Access Permission.
		 * @param writeAccess Write Access Permission.
		 * @param readWriteAccess Read&Write Access Permission.
		 * @param changeAccess Change Access Permission.
		 * @param recordSize Size of the individual record in bytes.
		 * @param maxNrOfRecords Maximum number of records housed by the file.
		 * @param currNoOfRecords Current Number of records in the record file.
		 */
		public RecordFileSettings(final FileType fileType, final DESFireEV1.CommunicationType communicationType,final int readAccess,
				final int writeAccess,final int readWriteAccess, final int changeAccess,
				final int recordSize, final int maxNrOfRecords, final int currNoOfRecords)

		{
			super(fileType, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess);
			mRecordSize = recordSize;
			mMaxNrOfRecords = maxNrOfRecords;
			mcurrNoOfRecords = currNoOfRecords;
		}
		/**
		 * Returns Linear Cyclic data file settings as a byte array, based on the Linear Cyclic data {@link RecordFileSettings} parameters.
		 * 
		 * @param recordFileSettings {@link RecordFileSettings} parameters.
		 * @return Linear Cyclic data File settings expressed as a byte array.
		 */
		public static byte[] toByteArray(RecordFileSettings recordFileSettings){
			// 9 bytes in all: 3 common bytes, record size in 3 bytes, then the maximum record
			// count in 3 bytes. For example, 10 records of 32 bytes encode the two sizes as two
			// 3-byte fields.
			return  CustomModules.getUtility().append(FileSettings.toByteArray(recordFileSettings),
					DESFireEV1.intToBytes(recordFileSettings.mRecordSize, 3),
					DESFireEV1.intToBytes(recordFileSettings.mMaxNrOfRecords, 3));
		}

	}
	/**
	 * Class used in creating and initializing DESFire File settings for creating new Linear type File.
	 *
	 */
	public static class LinearRecordFileSettings extends RecordFileSettings {
		/**
		 * Shared by all LinearRecordFileSettings objects and separate from the cyclic pair. Each
		 * constructor overwrites them. toByteArray uses the rights held by the passed object.
		 */
		public static byte mNrAddARS = 0;
		public static byte[] mAddAccessRights = null;
		private byte nrAddARS = 0;
		private byte[] addAccessRights = null;
		/**
		 * Constructor to initialize the parameters required for creating a new Linear record type file. 
		 * The other additional file access rights are set as default values i.e, 0
		 * @param communicationType Communication Settings for the file.
		 * @param readAccess Read Access Permission.
		 * @param writeAccess Write Access Permission.
		 * @param readWriteAccess Read&Write Access Permission.
		 * @param changeAccess Change Access Permission.
		 * @param recordSize Size of the individual record in bytes.
		 * @param maxNrOfRecords Maximum number of records housed by the file.
		 * @param currNoOfRecords Current Number of records in the record file.
		 */
		public LinearRecordFileSettings(final DESFireEV1.CommunicationType communicationType, final int readAccess,
				final int writeAccess, final int readWriteAccess, final int changeAccess, final int recordSize,
				final int maxNrOfRecords, final int currNoOfRecords)
		{
			super(DESFireFile.FileType.RecordLinear, communicationType, readAccess, 
					writeAccess, readWriteAccess, changeAccess, recordSize, maxNrOfRecords,currNoOfRecords);

			// Clears the shared fields; this object carries no additional rights.
			mNrAddARS = 0;
			mAddAccessRights = null;
		}
		
		/**
		 * Constructor to initialize the parameters required for creating a new Linear record type file. 
		 * This constructor enables the initialization of permitted number of additional access rights that can be set for the file.
		 * @param communicationType Communication Settings for the file.
		 * @param readAccess Read Access Permission.
		 * @param writeAccess Write Access Permission.
		 * @param readWriteAccess Read&Write Access Permission.
		 * @param changeAccess Change Access Permission.
		 * @param recordSize Size of the individual record in bytes.
		 * @param maxNrOfRecords Maximum number of records housed by the file.
		 * @param currNoOfRecords Current Number of records in the record file.
		 * @param nrAddARS Number of additional access rights for the file, 0x00 if none.
		 * @param addAccessRights Additional access rights for the file, or null if none.
		 */
		public LinearRecordFileSettings(final DESFireEV1.CommunicationType communicationType, final int readAccess,
				final int writeAccess, final int readWriteAccess, final int changeAccess, final int recordSize,
				final int maxNrOfRecords, final int currNoOfRecords, byte nrAddARS, byte[] addAccessRights)
		{
			super(DESFireFile.FileType.RecordLinear, communicationType, readAccess,writeAccess, readWriteAccess,
					changeAccess, recordSize, maxNrOfRecords,currNoOfRecords);
			mNrAddARS = nrAddARS;
			mAddAccessRights = addAccessRights;
			this.nrAddARS = nrAddARS;
			this.addAccessRights = addAccessRights;
		}
		/**
		 * Function to return the Linear record-type file settings as a byte array.
		 * @param recordFileSettings Record file settings object
		 * @return Linear Record File settings as a byte array.
		 */
		public static byte[] toByteArray(RecordFileSettings recordFileSettings){
			// Static, and so it hides RecordFileSettings.toByteArray. Calling
			// RecordFileSettings.toByteArray on a linear object never appends additional rights.
			LinearRecordFileSettings linear = recordFileSettings instanceof LinearRecordFileSettings ? (LinearRecordFileSettings) recordFileSettings : null;
			if(linear != null && linear.addAccessRights != null)
			{	
				// 9 bytes, then the count byte as passed, then the rights array.
				return  CustomModules.getUtility().append(FileSettings.toByteArray(recordFileSettings),
						DESFireEV1.intToBytes(recordFileSettings.mRecordSize, 3),
						DESFireEV1.intToBytes(recordFileSettings.mMaxNrOfRecords, 3),
						new byte[] { linear.nrAddARS }, linear.addAccessRights);
			}
			else
			{
				return  CustomModules.getUtility().append(FileSettings.toByteArray(recordFileSettings),
						DESFireEV1.intToBytes(recordFileSettings.mRecordSize, 3),
						DESFireEV1.intToBytes(recordFileSettings.mMaxNrOfRecords, 3));
			}
		}
	}

	/**
	 * Class used in creating and initializing DESFire File settings for creating new Cyclic type File. 
	 *
	 */
	public static class CyclicRecordFileSettings extends RecordFileSettings {
		/**
		 * Shared by all CyclicRecordFileSettings objects. toByteArray appends the rights held by
		 * the passed object.
		 */
		public static byte mNrAddARS = 0;
		public static byte[] mAddAccessRights = null;
		private byte nrAddARS = 0;
		private byte[] addAccessRights = null;

		/**
		 * Constructor to initialize the parameters required for creating a new Cyclic record type file. 
		 * The other additional file access rights are set as default values i.e, 0
		 * @param communicationType Communication Settings for the file.
		 * @param readAccess Read Access Permission.
		 * @param writeAccess Write Access Permission.
		 * @param readWriteAccess Read&Write Access Permission.
		 * @param changeAccess Change Access Permission.
		 * @param recordSize Size of the individual record in bytes.
		 * @param maxNrOfRecords Maximum number of records housed by the file.
		 * @param currNoOfRecords Current Number of records in the record file.
		 */
		public CyclicRecordFileSettings(final DESFireEV1.CommunicationType communicationType, final int readAccess,
				final int writeAccess, final int readWriteAccess, final int changeAccess, final int recordSize,
				final int maxNrOfRecords, final int currNoOfRecords)
		{
			super(DESFireFile.FileType.RecordCyclic, communicationType, readAccess,writeAccess, 
					readWriteAccess, changeAccess, recordSize, maxNrOfRecords,currNoOfRecords);

			// Clears the shared fields; this object carries no additional rights.
			mNrAddARS = 0;
			mAddAccessRights = null;
		}
		/**
		 * Constructor to initialize the parameters required for creating a new Cyclic record type file. 
		 * This constructor enables the initialization of permitted number of additional access rights that can be set for the file.
		 * @param communicationType Communication Settings for the file.
		 * @param readAccess Read Access Permission.
		 * @param writeAccess Write Access Permission.
		 * @param readWriteAccess Read&Write Access Permission.
		 * @param changeAccess Change Access Permission.
		 * @param recordSize Size of the individual record in bytes.
		 * @param maxNrOfRecords Maximum number of records housed by the file.
		 * @param currNoOfRecords Current Number of records in the record file.
		 * @param nrAddARS Number of additional access rights for the file, 0x00 if none.
		 * @param addAccessRights Additional access rights for the file, or null if none.
		 */
		public CyclicRecordFileSettings(final DESFireEV1.CommunicationType communicationType, final int readAccess,
				final int writeAccess, final int readWriteAccess, final int changeAccess, final int recordSize,
				final int maxNrOfRecords, final int currNoOfRecords, byte nrAddARS, byte[] addAccessRights)
		{
			super(DESFireFile.FileType.RecordCyclic, communicationType, readAccess,writeAccess, readWriteAccess,
					changeAccess,recordSize, maxNrOfRecords,currNoOfRecords);
			mNrAddARS = nrAddARS;
			mAddAccessRights = addAccessRights;
			this.nrAddARS = nrAddARS;
			this.addAccessRights = addAccessRights;
		}
		
		/**
		 * Function to return the Cyclic record-type file settings as a byte array.
		 * @param recordFileSettings Record file settings object
		 * @return Cyclic Record File settings as a byte array.
		 */
		public static byte[] toByteArray(RecordFileSettings recordFileSettings){
			// The choice of form depends on the rights held by the argument.
			CyclicRecordFileSettings cyclic = recordFileSettings instanceof CyclicRecordFileSettings ? (CyclicRecordFileSettings) recordFileSettings : null;
			if(cyclic != null && cyclic.addAccessRights != null)
			{
				return CustomModules.getUtility().append(FileSettings.toByteArray(recordFileSettings),
						DESFireEV1.intToBytes(recordFileSettings.mRecordSize, 3),
						DESFireEV1.intToBytes(recordFileSettings.mMaxNrOfRecords, 3),
						new byte[] { cyclic.nrAddARS }, cyclic.addAccessRights);
			}
			else
			{
				return   CustomModules.getUtility().append(FileSettings.toByteArray(recordFileSettings), 
						DESFireEV1.intToBytes(recordFileSettings.mRecordSize, 3),
						DESFireEV1.intToBytes(recordFileSettings.mMaxNrOfRecords, 3));
			}
		}
	}

	/**
	 * Class used in creating and initializing DESFire File settings for creating new Transaction MAC File.
	 *
	 */
	public static class Ev2TransactionMacFileSettings extends FileSettings {

		/**
		 * Each Ev2TransactionMacFileSettings object holds its own keyNo, commitMode and macData.
		 */
		private byte keyNo;
		private byte commitMode;
		private byte[] macData;

		/**
		 * Builds the form without MAC data. It leaves macData null so toByteArray takes the
		 * 5-byte branch.
		 */
		public Ev2TransactionMacFileSettings(DESFireEV1.CommunicationType communicationType, 
				int readAccess,
				int writeAccess, 
				int readWriteAccess, 
				int changeAccess,
				byte keyNo, 
				byte commitMode) {

			super(DESFireFile.FileType.TransactionMac, communicationType, readAccess, writeAccess,
					readWriteAccess, changeAccess);

			this.keyNo = keyNo;
			this.commitMode = commitMode;
			// This form carries no MAC data.
			macData = null;
		}

		/**
		 * Here macData sits before commitMode in the argument list, unlike the order of the other
		 * constructor.
		 */
		public Ev2TransactionMacFileSettings(DESFireEV1.CommunicationType communicationType, 
				int readAccess,
				int writeAccess, 
				int readWriteAccess, 
				int changeAccess,
				byte keyNo, 
				byte[] macData,
				byte commitMode) {

			super(DESFireFile.FileType.TransactionMac, communicationType, readAccess, writeAccess,
					readWriteAccess, changeAccess);

			// The array reference is stored as given, so later changes to the caller's array show
			// up in the serialized bytes.
			this.keyNo = keyNo;
			this.commitMode = commitMode;
			this.macData = macData;
		}

		/**
		 * Accepts any FileSettings; keyNo, commitMode and macData come from the argument when it
		 * is an Ev2TransactionMacFileSettings.
		 */
		public static byte[] toByteArray(FileSettings ef1TMFileSettings){
			byte keyNo = 0, commitMode = 0;
			byte[] macData = null;
			if (ef1TMFileSettings instanceof Ev2TransactionMacFileSettings) {
				Ev2TransactionMacFileSettings tm = (Ev2TransactionMacFileSettings) ef1TMFileSettings;
				keyNo = tm.keyNo;
				commitMode = tm.commitMode;
				macData = tm.macData;
			}
			if(macData == null){
				// As in FileSettings.toByteArray, the nibbles are ReadWrite<<4 | Change first and
				// Read<<4 | Write second. For example, read=1, write=2, readWrite=3,
				// change=0 gives [comm, 0x30, 0x12, keyNo, commitMode].
				return new byte[] { ef1TMFileSettings.communicationType.value,
						(byte) (((ef1TMFileSettings.readWriteAccess << 4) & 0xF0) | (ef1TMFileSettings.changeAccess & 0x0F)),
						(byte) (((ef1TMFileSettings.readAccess << 4) & 0xF0) | (ef1TMFileSettings.writeAccess & 0x0F)),
						keyNo,commitMode};
			}else{
				// Same first four bytes as the short form. The commit mode is moved after the MAC
				// data.
				byte[] commSettingsArray = { ef1TMFileSettings.communicationType.value,
						(byte) (((ef1TMFileSettings.readWriteAccess << 4) & 0xF0) | (ef1TMFileSettings.changeAccess & 0x0F)),
						(byte) (((ef1TMFileSettings.readAccess << 4) & 0xF0) | (ef1TMFileSettings.writeAccess & 0x0F)),
						keyNo};

				byte[] tempMacData = macData;

				// Layout is 4 bytes, then macData, then commitMode as the last byte. A 16-byte
				// macData gives 21 bytes.
				return CustomModules.getUtility().append(commSettingsArray,tempMacData, new byte[] {commitMode});
			}
		}

	}
}

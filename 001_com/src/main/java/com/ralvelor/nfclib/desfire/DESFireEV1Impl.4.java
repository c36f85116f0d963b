package com.ralvelor.nfclib.desfire;
import static com.ralvelor.nfclib.interfaces.ILogger.LogLevel.DEBUG;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.DESFireFile.BackupDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.CyclicRecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.DataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileType;
import com.ralvelor.nfclib.desfire.DESFireFile.LinearRecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.RecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.StdDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.ValueFileSettings;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

/**
 * Implementation of DESFireEV1 interfaces for DESFire implementations.
 */
class DESFireEV1Impl implements IDESFireEV1 {

	ICryptoGram cryptoGramDes, aesCrypto, aesCbcCrypto;
	IUtility utility;
	CustomModules customModules;

	/**
	 * Returns the reply bytes as they arrive, one file number per byte. An empty reply gives an
	 * empty array.
	 */
	@Override
	public byte[] getFileIDs() {
		try {
			// GetFileIDs
			DESFireCommand cmd = new DESFireCommand((byte) 0x6F, CommunicationType.Plain, getCommandSet());

			CommandFrame command = new CommandFrame(CommunicationType.Plain, getCommandSet());
			transceive(cmd, command);
			command.completeSession();
			byte[] result = command.data;
			customModules.getLogger().log(DEBUG, "DESFireEV1", "getFileIDs RESULT: " + utility.byteToHexString(result));
			return result;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Each ISO file ID takes two bytes of the reply. A trailing odd byte is dropped by the integer
	 * division, so 6 bytes give 3 IDs, 7 bytes also give 3, and an empty reply gives an empty
	 * array.
	 */
	@Override
	public int[] getISOFileIDs() {
		try {
			// GetISOFileIDs
			DESFireCommand cmd = new DESFireCommand((byte) 0x61, CommunicationType.Plain, getCommandSet());

			CommandFrame command = new CommandFrame(CommunicationType.Plain, getCommandSet());
			transceive(cmd, command);
			command.completeSession();
			byte[] result = command.data;
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"getISOFileIDs RESULT: " + utility.byteToHexString(result));

			int[] fileIds = new int[result.length / 2];

			for (int i = 0; i < fileIds.length; i++) {
				// i << 1 is the byte offset of entry i; for example, entry 2 covers bytes 4 and 5.
				fileIds[i] = utility.bytesToInt(Arrays.copyOfRange(result, (i << 1), (i << 1) + 2));
			}
			return fileIds;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Each known file type produces its own settings subclass, and any other type code throws
	 * UsageException. So in this method the result is never null.
	 */
	@Override
	public FileSettings getFileSettings(int fileNumber) {
		// Arrays.copyOfRange pads with zeros when the reply ends inside a field, so a short reply
		// only raises when an index is past its end. That exception is turned into
		// InvalidResponseLengthException.
		try {
			FileSettings fileSettings = null;
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"getFileSettings parameters:  fileNo: " + String.valueOf(fileNumber));
			// GetFileSettings
			DESFireCommand cmd = new DESFireCommand((byte) 0xF5, new byte[] { (byte) fileNumber },
					CommunicationType.Plain, getCommandSet());
			CommandFrame command = new CommandFrame(CommunicationType.Plain, getCommandSet());
			transceive(cmd, command);
			byte[] result = command.data;
			command.completeSession();
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"getFileSettings RESULT: " + utility.byteToHexString(result));
			// The reply is read by fixed offsets: byte 0 is the file type, byte 1 the
			// communication setting, bytes 2 and 3 each hold two 4-bit access values, and the
			// type-specific fields start at byte 4.
			FileType fileType = FileType.get(result[0]);
			switch (fileType) {
			case LinearRecordFile:
				// Both access bytes are split high nibble first, byte 3 before byte 2; for
				// example, 0x12 in byte 3 gives 1 then 2. Record files carry three 3-byte fields
				// at offsets 4, 7 and 10.
				fileSettings = new LinearRecordFileSettings(CommunicationType.fromCode(result[1]),
						(byte) ((result[3] >> 4) & 0xF), (byte) (result[3] & 0xF), (byte) ((result[2] >> 4) & 0xF),
						(byte) (result[2] & 0xF), utility.bytesToInt(Arrays.copyOfRange(result, 4, 7)),
						utility.bytesToInt(Arrays.copyOfRange(result, 7, 10)),
						utility.bytesToInt(Arrays.copyOfRange(result, 10, 13)));
				customModules.getLogger().log(DEBUG, "DESFireEV1",
						"CyclicRecordFileSettings RESULT:  obj5.mMaxNrOfRecords " + ((LinearRecordFileSettings) fileSettings).maxNrOfRecords + " obj5.mRecordSize "
								+ ((LinearRecordFileSettings) fileSettings).recordSize + " obj5.mcurrNoOfRecords "
								+ ((LinearRecordFileSettings) fileSettings).currNoOfRecords + " obj5.mChangeAccess : "
								+ ((LinearRecordFileSettings) fileSettings).changeAccess + " obj5.mReadAccess: "
								+ ((LinearRecordFileSettings) fileSettings).readAccess + " obj5.mReadWriteAccess "
								+ ((LinearRecordFileSettings) fileSettings).readWriteAccess + " obj5.mWriteAccess : "
								+ ((LinearRecordFileSettings) fileSettings).writeAccess + " obj5.mComSettings : "
								+ ((LinearRecordFileSettings) fileSettings).comSettings.name());
				break;
			case StandardDataFile:
				fileSettings = new StdDataFileSettings(CommunicationType.fromCode(result[1]),
						(byte) ((result[3] >> 4) & 0xF), (byte) (result[3] & 0xF), (byte) ((result[2] >> 4) & 0xF),
						(byte) (result[2] & 0xF), utility.bytesToInt(Arrays.copyOfRange(result, 4, 7)));
				customModules.getLogger().log(DEBUG, "DESFireEV1",
						"StdDataFileSettings RESULT: obj.mFileSize: " + ((StdDataFileSettings) fileSettings).fileSize
								+ " obj.mChangeAccess : " + ((StdDataFileSettings) fileSettings).changeAccess
								+ " obj.mReadAccess: " + ((StdDataFileSettings) fileSettings).readAccess
								+ " obj.mReadWriteAccess " + ((StdDataFileSettings) fileSettings).readWriteAccess
								+ " obj.mWriteAccess : " + ((StdDataFileSettings) fileSettings).writeAccess
								+ " obj.mComSettings : " + ((StdDataFileSettings) fileSettings).comSettings.name());
				break;
			case BackupDataFile:
				fileSettings = new BackupDataFileSettings(CommunicationType.fromCode(result[1]),
						(byte) ((result[3] >> 4) & 0xF), (byte) (result[3] & 0xF), (byte) ((result[2] >> 4) & 0xF),
						(byte) (result[2] & 0xF), utility.bytesToInt(Arrays.copyOfRange(result, 4, 7)));
				customModules.getLogger().log(DEBUG, "DESFireEV1",
						"BackupDataFileSettings RESULT:  obj2.mFileSize: " + ((BackupDataFileSettings) fileSettings).fileSize
								+ " obj2.mChangeAccess : " + ((BackupDataFileSettings) fileSettings).changeAccess
								+ " obj2.mReadAccess: " + ((BackupDataFileSettings) fileSettings).readAccess
								+ " obj2.mReadWriteAccess " + ((BackupDataFileSettings) fileSettings).readWriteAccess
								+ " obj2.mWriteAccess : " + ((BackupDataFileSettings) fileSettings).writeAccess
								+ " obj2.mComSettings : " + ((BackupDataFileSettings) fileSettings).comSettings.name());
				break;
			case CyclicRecordFile:
				fileSettings = new CyclicRecordFileSettings(CommunicationType.fromCode(result[1]),
						(byte) ((result[3] >> 4) & 0xF), (byte) (result[3] & 0xF), (byte) ((result[2] >> 4) & 0xF),
						(byte) (result[2] & 0xF), utility.bytesToInt(Arrays.copyOfRange(result, 4, 7)),
						utility.bytesToInt(Arrays.copyOfRange(result, 7, 10)),
						utility.bytesToInt(Arrays.copyOfRange(result, 10, 13)));
				customModules.getLogger().log(DEBUG, "DESFireEV1",
						"CyclicRecordFileSettings RESULT:  obj4.mMaxNrOfRecords " + ((CyclicRecordFileSettings) fileSettings).maxNrOfRecords + " obj4.mRecordSize "
								+ ((CyclicRecordFileSettings) fileSettings).recordSize + " obj4.mcurrNoOfRecords "
								+ ((CyclicRecordFileSettings) fileSettings).currNoOfRecords + " obj4.mChangeAccess :"
								+ ((CyclicRecordFileSettings) fileSettings).changeAccess + " obj4.mReadAccess: "
								+ ((CyclicRecordFileSettings) fileSettings).readAccess + " obj4.mReadWriteAccess "
								+ ((CyclicRecordFileSettings) fileSettings).readWriteAccess + " obj4.mWriteAccess : "
								+ ((CyclicRecordFileSettings) fileSettings).writeAccess + " obj4.mComSettings : "
								+ ((CyclicRecordFileSettings) fileSettings).comSettings.name());
				break;
			case ValueFile:
				// Value files carry three 4-byte fields at offsets 4, 8 and 12, then a flag byte
				// at 16 whose bit 0 and bit 1 become the two booleans. This case needs at least 17
				// bytes, or the read of byte 16 throws.
				fileSettings = new ValueFileSettings(CommunicationType.fromCode(result[1]),
						(byte) ((result[3] >> 4) & 0xF), (byte) (result[3] & 0xF), (byte) ((result[2] >> 4) & 0xF),
						(byte) (result[2] & 0xF), utility.bytesToInt(Arrays.copyOfRange(result, 4, 8)),
						utility.bytesToInt(Arrays.copyOfRange(result, 8, 12)),
						utility.bytesToInt(Arrays.copyOfRange(result, 12, 16)), ((result[16] & (1 << 0)) == (1 << 0)),
						((result[16] & (1 << 1)) == (1 << 1)));
				customModules.getLogger().log(DEBUG, "DESFireEV1",
						"ValueFileSettings RESULT:  obj3.mLowerLimit: " + ((ValueFileSettings) fileSettings).lowerLimit + " obj3.mUpperLimit "
								+ ((ValueFileSettings) fileSettings).upperLimit + " obj3.mChangeAccess : "
								+ ((ValueFileSettings) fileSettings).changeAccess + " obj3.mReadAccess: "
								+ ((ValueFileSettings) fileSettings).readAccess + " obj3.mReadWriteAccess "
								+ ((ValueFileSettings) fileSettings).readWriteAccess + " obj3.mWriteAccess : "
								+ ((ValueFileSettings) fileSettings).writeAccess + " obj3.mComSettings : "
								+ ((ValueFileSettings) fileSettings).comSettings.name());
				break;
			default:
				throw new UsageException("Invalid file Type[mType]");
			}

			return fileSettings;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public void changeFileSettings(int fileNo, FileSettings fileSetting) {
		try {
			// The current settings are read first because the secure messaging mode depends on the
			// change access now stored on the card, not on the new settings. This costs an extra
			// round trip.
			FileSettings file = getFileSettings(fileNo);
			if (file != null) {
				byte[] filesettings = serializeSettings(fileSetting);
				customModules.getLogger().log(DEBUG, "DESFireEV1", "changeFileSettings parameters:  fileNo: " + fileNo + " filesettings : "
						+ utility.dumpBytes(filesettings));
				// Any change access other than the free value sends the new settings enciphered.
				CommunicationType comType = CommunicationType.Enciphered;
				// free change access (0xE) needs no secure messaging
				if (file.changeAccess == 0x0E) {
					comType = CommunicationType.Plain;
				}

				// ChangeFileSettings
				DESFireCommand cmd = new DESFireCommand((byte) 0x5F, new byte[] { (byte) fileNo },
						filesettings, comType, getCommandSet());

				CommandFrame command = new CommandFrame(CommunicationType.Plain, getCommandSet());
				transceive(cmd, command);
				command.completeSession();
				customModules.getLogger().log(DEBUG, "DESFireEV1", "changeFileSettings RESULT: SUCCESS ");
			} else
				throw new UsageException("getFileSettings returned null");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Kept as a separate method so changeFileSettings serializes the new settings through one
	 * place.
	 */
	byte[] serializeSettings(FileSettings fileSetting) {
		return FileSettings.toByteArray(fileSetting);
	}

	/**
	 * Builds the create command from the file number bytes plus the serialized settings. The
	 * command code is chosen by the settings' type field and also selects the communication mode.
	 * If the type does not match the settings' class, the cast throws ClassCastException.
	 */
	void createFileInternal(byte[] cmdNo, FileSettings fileSetting) {
		byte[] newfileSettingsBytes;

		// The appends below work on a copy, so the caller's cmdNo array is left as it was.
		byte[] commandPara = Arrays.copyOf(cmdNo, cmdNo.length);

		int fileTypeCode;
		switch (fileSetting.type) {
		case BackupDataFile:
			// CreateBackupDataFile
			fileTypeCode = 0xCB;
			newfileSettingsBytes = DataFileSettings.toByteArray((DataFileSettings) fileSetting);
			commandPara = utility.append(commandPara, newfileSettingsBytes);
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"createFileIntern parameters:  cmdNo: " + utility.byteToHexString(cmdNo) + " FileSettings: " + utility.byteToHexString(newfileSettingsBytes));
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"StdDataFileSettings RESULT: obj2.mFileSize: " + ((DataFileSettings) fileSetting).fileSize + " obj2.mChangeAccess : "
							+ ((DataFileSettings) fileSetting).changeAccess + " obj2.mReadAccess: "
							+ ((DataFileSettings) fileSetting).readAccess + " obj2.mReadWriteAccess "
							+ ((DataFileSettings) fileSetting).readWriteAccess + " obj2.mWriteAccess : "
							+ ((DataFileSettings) fileSetting).writeAccess + " obj2.mComSettings : "
							+ ((DataFileSettings) fileSetting).comSettings.name());
			break;
		case CyclicRecordFile:
			// CreateCyclicRecordFile
			fileTypeCode = 0xC0;
			newfileSettingsBytes = RecordFileSettings.toByteArray((RecordFileSettings) fileSetting);
			commandPara = utility.append(commandPara, newfileSettingsBytes);
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"createFileIntern parameters:  cmdNo: " + utility.byteToHexString(cmdNo) + " FileSettings: " + utility.byteToHexString(newfileSettingsBytes));
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"CyclicRecordFileSettings RESULT:  obj4.mMaxNrOfRecords " + ((RecordFileSettings) fileSetting).maxNrOfRecords + " obj4.mRecordSize "
							+ ((RecordFileSettings) fileSetting).recordSize + " obj4.mcurrNoOfRecords "
							+ ((RecordFileSettings) fileSetting).currNoOfRecords + " obj4.mChangeAccess : "
							+ ((RecordFileSettings) fileSetting).changeAccess + " obj4.mReadAccess: "
							+ ((RecordFileSettings) fileSetting).readAccess + " obj4.mReadWriteAccess "
							+ ((RecordFileSettings) fileSetting).readWriteAccess + " obj4.mWriteAccess :  "
							+ ((RecordFileSettings) fileSetting).writeAccess + " obj4.mComSettings : "
							+ ((RecordFileSettings) fileSetting).comSettings.name());
			break;
		case ValueFile:
			// CreateValueFile
			fileTypeCode = 0xCC;
			newfileSettingsBytes = ValueFileSettings.toByteArray((ValueFileSettings) fileSetting);
			commandPara = utility.append(commandPara, newfileSettingsBytes);
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"createFileIntern parameters:  cmdNo: " + utility.byteToHexString(cmdNo) + " FileSettings: " + utility.byteToHexString(newfileSettingsBytes));
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"ValueFileSettings RESULT:  obj3.mLowerLimit: " + ((ValueFileSettings) fileSetting).lowerLimit + " obj3.mUpperLimit "
							+ ((ValueFileSettings) fileSetting).upperLimit + " obj3.mChangeAccess : "
							+ ((ValueFileSettings) fileSetting).changeAccess + " obj3.mReadAccess: "
							+ ((ValueFileSettings) fileSetting).readAccess + " obj3.mReadWriteAccess "
							+ ((ValueFileSettings) fileSetting).readWriteAccess + " obj3.mWriteAccess : "
							+ ((ValueFileSettings) fileSetting).writeAccess + " obj3.mComSettings : "
							+ ((ValueFileSettings) fileSetting).comSettings.name());
			break;
		case StandardDataFile:
			// CreateStdDataFile
			fileTypeCode = 0xCD;
			newfileSettingsBytes = DataFileSettings.toByteArray((DataFileSettings) fileSetting);
			commandPara = utility.append(commandPara, newfileSettingsBytes);
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"createFileIntern parameters:  cmdNo: " + utility.byteToHexString(cmdNo) + " FileSettings: " + utility.byteToHexString(newfileSettingsBytes));
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"StdDataFileSettings RESULT: obj.mFileSize: " + ((DataFileSettings) fileSetting).fileSize + " obj.mChangeAccess : "
							+ ((DataFileSettings) fileSetting).changeAccess + " obj.mReadAccess: "
							+ ((DataFileSettings) fileSetting).readAccess + " obj.mReadWriteAccess "
							+ ((DataFileSettings) fileSetting).readWriteAccess + " obj.mWriteAccess : "
							+ ((DataFileSettings) fileSetting).writeAccess + " obj.mComSettings : "
							+ ((DataFileSettings) fileSetting).comSettings.name());
			break;
		case LinearRecordFile:
			// CreateLinearRecordFile
			fileTypeCode = 0xC1;
			newfileSettingsBytes = RecordFileSettings.toByteArray((RecordFileSettings) fileSetting);
			commandPara = utility.append(commandPara, newfileSettingsBytes);
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"createFileIntern parameters:  cmdNo: " + utility.byteToHexString(cmdNo) + " FileSettings: " + utility.byteToHexString(newfileSettingsBytes));
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"Linear Record FileSettings RESULT:  obj5.mMaxNrOfRecords " + ((RecordFileSettings) fileSetting).maxNrOfRecords + " obj5.mRecordSize "
							+ ((RecordFileSettings) fileSetting).recordSize + " obj5.mcurrNoOfRecords "
							+ ((RecordFileSettings) fileSetting).currNoOfRecords + " obj5.mChangeAccess : "
							+ ((RecordFileSettings) fileSetting).changeAccess + " obj5.mReadAccess: "
							+ ((RecordFileSettings) fileSetting).readAccess + " obj5.mReadWriteAccess "
							+ ((RecordFileSettings) fileSetting).readWriteAccess + " obj5.mWriteAccess : "
							+ ((RecordFileSettings) fileSetting).writeAccess + " obj5.mComSettings : "
							+ ((RecordFileSettings) fileSetting).comSettings.name());
			break;
		default:
			// A settings object with no recognised type is refused before anything is sent to the
			// card.
			throw new UsageException("Unknown File Type");
		}

		// The command code is cast to a byte, so 0xCB and the other codes become negative byte
		// values. The same code decides the communication mode for both the command and the
		// response frame.
		DESFireCommand cmd = new DESFireCommand((byte) fileTypeCode, commandPara, getCommunicationType((byte) fileTypeCode),
				getCommandSet());

		CommandFrame command = new CommandFrame(getCommunicationType((byte) fileTypeCode), getCommandSet());
		transceive(cmd, command);
		command.completeSession();
		customModules.getLogger().log(DEBUG, "DESFireEV1", "createFileIntern RESULT: SUCCESS ");
	}

	@Override
	public void createFile(int fileNo, FileSettings fileSetting) {
		try {
			// Null settings are rejected before any command is built, so createFileInternal can
			// switch on fileSetting.type directly.
			if (fileSetting == null)
				throw new UsageException("FileSettings [file] cannot not be null");
			else if ((fileNo & 0x7F) > 31 || (fileNo & 0x7F) < 0)
				throw new UsageException("File number [fileNo] has to be between 0 and 31" + "(both inclusive)");

			byte[] fileNum = { (byte) fileNo };
			createFileInternal(fileNum, fileSetting);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

// DESFire EV1 implementation. The members below handle files and value files
// (create, delete, read, write, get value, credit, debit, limited credit); they build
// command frames and send them through the shared transceive path.
class DESFireEV1Impl implements IDESFireEV1 {
	
	/**
	 * Chooses which analytics event the public wrappers send. UnknownCard sends none.
	 */
	CardType cardType = CardType.UnknownCard;
	
	byte defaultLength = 0x40;
	byte aesKeyFlag=(byte) 0x80;

	ICryptoGram aesCrypto;
	ICryptoGram aesCbcCrypto;
	ICryptoGram cryptoGramDes;
	IUtility utility;
	CustomModules customModules;
	
	
	/*
	 * Creates a File with parameters specified as iso-formated 2 byte file id
	 * of the fileSettings.
	 * 
	 * file number of the new file to be created(Supported values between 0 to
	 * 31).
	 * 
	 * file id as iso 7816 format 2 byte unique identifiers for the file under
	 * the selected application.
	 * 
	 * fileSettings defines the basic file attributes, which are the file type
	 * specifying the functionality of the file and its respective
	 * communication settings (plain, plain with MAC, enciphered),the required
	 * access rights for each file and its associated cryptographic keys.
	 */
	@Override
	public void createFile(int fileNo, byte[] ISOFileID,
			DESFireFile.FileSettings fileSettings) {
		try {
			if (ISOFileID == null) {
				throw new UsageException("iso file ID [ISOFileID] should not be null");
			}
			if (fileSettings == null) {
				throw new UsageException("FileSettings[file] cannot not be null");
			}
			// Only the low 7 bits are checked, but the full value is cast to the byte sent. For
			// example, fileNo 0x85 masks to 5 and passes, yet 0x85 is written to args[0]. The same
			// rule holds in every fileNo check below.
			if(((fileNo & 0x7F) > 31) || ((fileNo & 0x7F) < 0))
				throw new UsageException("file number[fileNo] has to be between 0 and 31(both inclusive)");
			
			// Value files cannot be created through this ISO file ID path.
			if (fileSettings.type == DESFireFile.FileType.Value) {
				throw new UsageException("can not create ValueFile with ISOFID");
			}
			// Frame arguments are the file number and then the first two ISO file ID bytes. Extra
			// ID bytes are ignored. A 0 or 1 byte ID throws an index error, which is reported
			// below as an incomplete response.
			byte args[] = new byte[3];
			args[0] = (byte) fileNo;
			args[1] = ISOFileID[0];
			args[2] = ISOFileID[1];
			createFileInternal(args, fileSettings);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Deletes the specified file.
	 * 
	 * @param fileNo
	 *            file to be deleted
	 */
	@Override
	public void deleteFile(int fileNo) {
		
		try{
			if ((fileNo & 0x7F) > 31 || (fileNo & 0x7F) < 0) {
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			}
			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"deleteFile parameters:  fileNo: " + fileNo);
	
			byte args[] = new byte[1];
			args[0] = (byte) fileNo;
	
			// Decide the communication type for this command
			DESFireCommand command = new DESFireCommand(
					DELETE_FILE,
					args,
					getCommandCommunicationType(DELETE_FILE),
					getCommandSet());
			CommandFrame frame = new CommandFrame(
					getCommandCommunicationType(DELETE_FILE), getCommandSet());
			transceive(command, frame);
			// completeSession is called after transceive on every path here, before the result is
			// logged or read from frame.data.
			frame.completeSession();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"deleteFile RESULT: " + "SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}

	}

	/**
	 * Read Data OverLoaded method.It takes fileno,offset,Length as input
	 * parameters.
	 * 
	 * @param fileNo
	 *            file number to read.
	 * @param offset
	 *            offset from which the reading starts.
	 * @param length
	 *            defines the number of bytes to be read.
	 * 
	 * @return Data read from the file.
	 * 
	 */
	private byte[] readFileData(int fileNo, int offset, int length) {
		// Reading the file settings costs one card exchange before the read itself. That exchange
		// sets both the allowed file types and the communication type.
		try {
			// First Get the file settings
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);

			if (fileSettings == null) {
				throw new UsageException("getFileSettings returned null");
			}
			if (fileSettings.type != DESFireFile.FileType.DataBackup
					&& fileSettings.type != DESFireFile.FileType.DataStandard
					&& fileSettings.type != DESFireFile.FileType.TransactionMac)
				throw new UsageException("Wrong file Type [mType].");

			// TransactionMac files pass maxOffset 0, so a length 0 read on them expects
			// FULL_LENGTH.
			if (fileSettings.type == DESFireFile.FileType.TransactionMac) {
				CommunicationType communicationType = getCommunicationType(
						fileSettings, READ_DATA);
				return readData(fileNo, offset, length, communicationType, 0);

			} else {
				// The cast depends on the type check above. Only DataBackup and DataStandard reach
				// this branch, and maxOffset comes from their settings.
				DESFireFile.DataFileSettings dataFileSettings = (DESFireFile.DataFileSettings) fileSettings;
				// Decide the communication type for this command
				CommunicationType communicationType = getCommunicationType(
						fileSettings, READ_DATA);
				return readData(fileNo, offset, length, communicationType,
						dataFileSettings.maxOffset);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Reads from a standard data file or backup data file.
	 * 
	 * @param fileNo
	 *            file number to read from.
	 * @param offset
	 *            offset from which reading is done.
	 * @param length
	 *            number of bytes to read.
	 * @return data read.
	 */
	@Override
	public byte[] readData(int fileNo, int offset, int length) {
		// Analytics events are sent only for DESFireEV1 and DESFireEV2. With the default
		// UnknownCard, nothing is sent.
		if(cardType == CardType.DESFireEV1){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read data!@#$%^&*!@#$%^&*DESFire EV1");
		}else if(cardType == CardType.DESFireEV2){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read data!@#$%^&*!@#$%^&*DESFire EV2");
		}
		return readFileData(fileNo, offset, length);
	}

	/**
	 * Returns its argument unchanged. READ_DATA and WRITE_DATA go through it when their commands
	 * are built.
	 */
	byte identityByte(byte b) {
		return b;
	}

	/**
	 * Reads from a standard data file or backup data file.
	 * 
	 * @param fileNo
	 *            file number to read from.
	 * @param offset
	 *            offset from which reading is done.
	 * @param length
	 *            number of bytes to read.
	 * @return data read.
	 */
	@Override
	public byte[] readData(int fileNo, int offset, int length,
			CommunicationType cType, int maxOffset) {
		try {
			if ((fileNo & 0x7F) > 31 || (fileNo & 0x7F) < 0)
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			
			// Zero is allowed for both values; for length it selects the read-to-end handling
			// below.
			if (offset < 0 || length < 0)
				throw new UsageException("offset or length out of range");

			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"readData parameters:  fileNo: " + fileNo
									+ " offset: " + offset + " length: "
									+ length + " CommunicationType: "
									+ cType.name());

			// parameter is fileNo + offset + length
			byte byteArray[][] = new byte[3][];
			// Arguments are 7 bytes: the file number, a 3 byte offset, then a 3 byte length.
			byteArray[0] = new byte[1];
			byteArray[0][0] = (byte) fileNo;
			byteArray[1] = utility.intToBytes(offset, 3);
			byteArray[2] = utility.intToBytes(length, 3);

			byte args[] = CustomModules.getUtility().append(byteArray);

			// The command side uses the value returned by plainCommunication(cType), while the
			// response frame below keeps cType. The reply is therefore handled by the file's
			// communication setting.
			DESFireCommand command = new DESFireCommand(
					identityByte(READ_DATA), args,
					plainCommunication(cType), getCommandSet());
			// The caller's length is passed unchanged, including 0, even when the frame's expected
			// length is worked out below.
			command.maxLength = length;
			CommandFrame frame = new CommandFrame(
					cType, getCommandSet());

			// Length 0 means read to the end of the file. With maxOffset 0 the size is unknown, so
			// FULL_LENGTH is expected; padding METHOD2 is set only on the length 0 paths.
			if (length == 0 && maxOffset == 0) {
				frame.expectedLength = FULL_LENGTH;
				frame.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
			} else if (length == 0 && maxOffset != 0) {
				// Bytes from offset to the file's maxOffset. For example, maxOffset 32 and offset
				// 8 give an expected length of 24. If offset is past maxOffset the result is
				// negative, and FULL_LENGTH is used instead.
				int correctedLength = maxOffset - offset;
				if (correctedLength < 0) {
					frame.expectedLength = FULL_LENGTH;
				} else {
					frame.expectedLength = correctedLength;
				}
				frame.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
			} else if(length < 0){
				frame.expectedLength = FULL_LENGTH;
			} else {
				frame.expectedLength = length;
			}
			transceive(command, frame);
			frame.completeSession();
			byte[] ret = frame.data;

			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"readData RESULT: "
									+ utility.byteToHexString(ret));

			return ret;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Writes into the specified Standard or Backup Data Files.
	 * 
	 * @param fileNo
	 *            file number to write.It can be from 0 to 31.
	 * @param offset
	 *            from which the writing starts.
	 * @param data
	 *            to be written for each file.
	 * @param cType
	 *            communication type used to send this command to the picc
	 * 
	 */
	@Override
	public void writeData(int fileNo, int offset, byte[] data,
			CommunicationType cType) {
		try {
			if (data == null)
				throw new UsageException("data cannot not be null");
			// Empty data is rejected before any card traffic.
			if (data.length == 0)
				throw new UsageException("No data to be write, data length is zero");
			if (((fileNo & 0x7F) > 31) || ((fileNo & 0x7F) < 0))
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			if (offset < 0)
				throw new UsageException("offset should be equal or greater than 0");
			

			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"writeData parameters:  fileNo: " + fileNo
									+ " offset: " + offset + " data: "
									+ utility.byteToHexString(data)
									+ " CommunicationType: " + cType.name());

			byte byteArray[][] = new byte[3][];
			byteArray[0] = new byte[1];
			byteArray[0][0] = (byte) fileNo;
			byteArray[1] = utility.intToBytes(offset, 3);
			// The length field is taken from data.length, so the caller never gives it separately.
			byteArray[2] = utility.intToBytes(data.length, 3);

			byte args[] = CustomModules.getUtility().append(byteArray);

			// For writes the protection type goes on the command that carries the data, and the
			// response frame is Plain. This is the reverse of readData and getValue.
			DESFireCommand command = new DESFireCommand(identityByte(WRITE_DATA),
					args, data, cType, getCommandSet());

			CommandFrame frame = new CommandFrame(
					CommunicationType.Plain, getCommandSet());

			transceive(command, frame);
			frame.completeSession();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"writeData RESULT: " + "SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Writes into the specified Standard or Backup Data Files.
	 * 
	 * @param fileNo
	 *            file number to write.It can be from 0 to 31.
	 * @param offset
	 *            from which the writing starts.
	 * @param data
	 *            to be written for each file.
	 */
	private void writeFileData(int fileNo, int offset, byte[] data) {
		try {
			byte commandByte = WRITE_DATA;

			// First Get the file settings
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);

			if (fileSettings == null) {
				throw new UsageException("getFileSettings returned null");
			}
			// Only DataStandard and DataBackup files can be written. Unlike reads, TransactionMac
			// files are rejected here.
			if (fileSettings.type != DESFireFile.FileType.DataBackup
					&& fileSettings.type != DESFireFile.FileType.DataStandard)
				throw new UsageException("Wrong file Type[mType]; Data file expected");

			// Decide the communication type for this command
			CommunicationType communicationType = getCommunicationType(
					fileSettings, commandByte);
			// The overload with an explicit communication type checks fileNo, offset and data
			// again.
			writeData(
					fileNo, offset, data,
					communicationType);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Writes into the specified Standard or Backup Data Files.
	 * 
	 * @param fileNo
	 *            file number to write.It can be from 0 to 31.
	 * @param offset
	 *            from which the writing starts.
	 * @param data
	 *            to be written for each file.
	 */
	@Override
	public void writeData(int fileNo, int offset, byte[] data) {
		if(cardType == CardType.DESFireEV1){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write data!@#$%^&*!@#$%^&*DESFire EV1");
		}else if(cardType == CardType.DESFireEV2){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write data!@#$%^&*!@#$%^&*DESFire EV2");
		}
		writeFileData(fileNo, offset, data);
	}

	/**
	 * Reads the current value of the specified Value File
	 * 
	 * @param fileNo
	 *            file number to get the value from.
	 * @return value of the Value File.
	 */
	@Override
	public int getValue(int fileNo) {
		// Unlike the other public wrappers, this one sends an analytics event only for DESFireEV1.
		if(cardType == CardType.DESFireEV1){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Get value!@#$%^&*!@#$%^&*DESFire EV1");
		}
		try{
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);

			if (fileSettings == null) {
				throw new UsageException("getFileSettings returned null");
			}
			// Only Value files are accepted. The communication type comes from their settings for
			// GET_VALUE.
			if (fileSettings.type != DESFireFile.FileType.Value)
				throw new UsageException("Wrong file Type [mType]. Value file expected");

			CommunicationType communicationType = getCommunicationType(
					fileSettings, GET_VALUE);
	
			return getValue(fileNo, communicationType);
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Reads the current value of the specified Value file.
	 * 
	 * @param fileNo
	 *            File number to get the value from.
	 * @param cType
	 *            communication type used to send this command to the picc
	 * @return value of the Value File.
	 */
	@Override
	public int getValue(int fileNo, CommunicationType cType) {
		try {
			if (((fileNo & 0x7F) > 31) || ((fileNo & 0x7F) < 0))
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"getValue parameters:  fileNo: " + fileNo
									+ " CommunicationType: " + cType.name());

			byte byteArray[] = new byte[1];
			byteArray[0] = (byte) fileNo;

			// The command is always sent Plain. cType applies only to the reply, which must hold
			// exactly 4 value bytes.
			DESFireCommand command = new DESFireCommand(GET_VALUE,
					byteArray, CommunicationType.Plain, getCommandSet());
			CommandFrame frame;
			frame = new CommandFrame(
					cType, getCommandSet());

			// 4 bytes value
			frame.expectedLength = 4;

			transceive(command, frame);
			frame.completeSession();

			// The 4 reply bytes are turned into an int by the shared utility. A reply of another
			// size is left to the frame handling.
			int value = utility.bytesToInt(frame.data);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"getValue RESULT: " + value);

			return value;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Increases the content of the Value File store by the specified amount.
	 * 
	 * @param fileNo
	 *            file number to credit the value.
	 * 
	 * @param value
	 *            value to be credited. It should be always a positive value.
	 */
	@Override
	public void credit(int fileNo, int value) {
		if(cardType == CardType.DESFireEV1){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Credit !@#$%^&*!@#$%^&*DESFire EV1");
		}else if(cardType == CardType.DESFireEV2){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Credit !@#$%^&*!@#$%^&*DESFire EV2");
		}
		try {
			if (((fileNo & 0x7F) > 31) || ((fileNo & 0x7F) < 0))
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			// Zero passes this check. Only negative amounts are rejected, here and in debit and
			// limitedCredit.
			if (value < 0)
				throw new UsageException("Only positive values are allowed for\nthe Credit command.");

			// First Get the file settings
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);

			if (fileSettings == null) {
				throw new UsageException("getFileSettings returned null");
			}
			if (fileSettings.type != DESFireFile.FileType.Value)
				throw new UsageException("Wrong file Type [mType]; Value file expected");

			// Decide the communication type for this command
			CommunicationType communicationType = getCommunicationType(
					fileSettings, CREDIT);

			// The overload checks value and fileNo again before the command is built.
			credit(fileNo, value, communicationType);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Increases the content of a Value File by the specified amount
	 * 
	 * @param fileNo
	 *            file number to credit the value.
	 * @param value
	 *            value to be credited. It should be always a positive value.
	 * @param cType
	 *            communication type used to send this command to the picc
	 */
	@Override
	public void credit(int fileNo, int value, CommunicationType cType) {
		try {
			if (value < 0)
				throw new UsageException("Only positive values are allowed for\nthe Credit command.");
			if (((fileNo & 0x7F) > 31) || ((fileNo & 0x7F) < 0))
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			
				
			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"credit parameters:  fileNo: " + fileNo
									+ " value: " + value
									+ " CommunicationType: " + cType.name());

			byte byteArray[] = new byte[1];
			byteArray[0] = (byte) fileNo;

			// The amount goes on the command as 4 bytes with the caller's cType. The reply frame
			// is Plain, as for debit and limited credit.
			DESFireCommand command = new DESFireCommand(CREDIT,
					byteArray, utility.intToBytes(value, 4),
					cType, getCommandSet());

			CommandFrame frame = new CommandFrame(
					CommunicationType.Plain, getCommandSet());

			transceive(command, frame);
			frame.completeSession();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"credit RESULT: " + "SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Decreases the content of a Value File by the amount specified .
	 * 
	 * @param fileNo
	 *            file number to debit the value.
	 * @param value
	 *            value to be debited. It should be always a positive value.
	 * @param cType
	 *            communication type used to send this command to the picc
	 */
	@Override
	public void debit(int fileNo, int value, CommunicationType cType) {
		try {
			if (value < 0)
				throw new UsageException("Only positive values are allowed for\nthe Debit command.");
			if (((fileNo & 0x7F) > 31) || ((fileNo & 0x7F) < 0))
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"debit parameters:  fileNo: " + fileNo
									+ " value: " + value
									+ " CommunicationType: " + cType.name());

			byte byteArray[] = new byte[1];
			byteArray[0] = (byte) fileNo;

			// Same frame layout as credit: the file number as argument, then the 4 byte amount
			// carried with cType.
			DESFireCommand command = new DESFireCommand(DEBIT,
					byteArray, utility.intToBytes(value, 4), cType,
					getCommandSet());

			CommandFrame frame = new CommandFrame(
					CommunicationType.Plain, getCommandSet());

			transceive(command, frame);

			frame.completeSession();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"debit RESULT: " + "true");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Decreases the content of a Value File by the amount specified .
	 * 
	 * @param fileNo
	 *            file number to debit the value.
	 * @param value
	 *            value to be debited. It should be always a positive value.
	 */
	@Override
	public void debit(int fileNo, int value) {
		
		if(cardType == CardType.DESFireEV1){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Debit!@#$%^&*!@#$%^&*DESFire EV1");
		}else if(cardType == CardType.DESFireEV2){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Debit!@#$%^&*!@#$%^&*DESFire EV2");
		}
		try {
			if (((fileNo & 0x7F) > 31) || ((fileNo & 0x7F) < 0))
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			if (value < 0)
				throw new UsageException("Only positive values are allowed for\nthe Debit command.");

			// First Get the file settings
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);

			if (fileSettings == null) {
				throw new UsageException("getFileSettings returned null");
			}
			if (fileSettings.type != DESFireFile.FileType.Value)
				throw new UsageException("Wrong file Type [mType]. Value file expected");

			// Decide the communication type for this command
			CommunicationType communicationType = getCommunicationType(
					fileSettings, DEBIT);

			// The communication type comes from the Value file's settings for DEBIT.
			debit(fileNo, value, communicationType);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Increases the content of a Value File by a limited amount.
	 * 
	 * @param fileNo
	 *            file number to use the value.
	 * @param value
	 *            value to be used. It should be always a positive value.
	 * @param cType
	 *            communication type used to send this command to the picc
	 */
	@Override
	public void limitedCredit(int fileNo, int value, CommunicationType cType) {
		try {
			if (value < 0)
				throw new UsageException("Only positive values are allowed for\nthe LimitedCredit command.");
			if (((fileNo & 0x7F) > 31) || ((fileNo & 0x7F) < 0))
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			
			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"limitedCredit parameters:  fileNo: " + fileNo
									+ " value: " + value
									+ " CommunicationType: " + cType.name());

			byte byteArray[] = new byte[1];
			byteArray[0] = (byte) fileNo;

			// Same frame layout as credit and debit, under the LIMITED_CREDIT command code.
			DESFireCommand command = new DESFireCommand(LIMITED_CREDIT,
					byteArray, utility.intToBytes(value, 4), cType,
					getCommandSet());

			CommandFrame frame = new CommandFrame(
					CommunicationType.Plain, getCommandSet());

			transceive(command, frame);
			frame.completeSession();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"limitedCredit RESULT: " + "true");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Increases the content of a Value File by a limited amount.
	 * 
	 * @param fileNo
	 *            file number to use the value.
	 * @param value
	 *            value to be used. It should be always a positive value.
	 */
	@Override
	public void limitedCredit(int fileNo, int value) {
		
		if(cardType == CardType.DESFireEV1){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Limited credit!@#$%^&*!@#$%^&*DESFire EV1");
		}else if(cardType == CardType.DESFireEV2){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Limited credit!@#$%^&*!@#$%^&*DESFire EV2");
		}
		try {
			if (((fileNo & 0x7F) > 31) || ((fileNo & 0x7F) < 0))
				throw new UsageException("File number [fileNo] has to be between 0 and 31(boh inclusive)");
			if (value < 0)
				throw new UsageException("Only positive values are allowed for\nthe LimitedCredit command.");

			// First Get the file settings
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);

			if (fileSettings == null) {
				throw new UsageException("getFileSettings returned null");
			}
			if (fileSettings.type != DESFireFile.FileType.Value)
				throw new UsageException("Wrong file Type [mType]. Value file expected");

			// Decide the communication type for this command
			CommunicationType communicationType = getCommunicationType(
					fileSettings, LIMITED_CREDIT);

			// The communication type comes from the Value file's settings for LIMITED_CREDIT.
			limitedCredit(fileNo, value, communicationType);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * DESFire command codes for the operations in this class, passed to DESFireCommand and
	 * getCommunicationType.
	 */
	private static final byte DELETE_FILE = (byte) 0xDF;
	private static final byte READ_DATA = (byte) 0xBD;
	private static final byte WRITE_DATA = (byte) 0x3D;
	/**
	 * Stored in expectedLength when the reply size is not known in advance. Real lengths are
	 * checked to be non-negative, so -1 cannot clash with one.
	 */
	private static final int FULL_LENGTH = -1;
	private static final byte GET_VALUE = (byte) 0x6C;
	private static final byte CREDIT = (byte) 0x0C;
	private static final byte DEBIT = (byte) 0xDC;
	private static final byte LIMITED_CREDIT = (byte) 0x1C;

}

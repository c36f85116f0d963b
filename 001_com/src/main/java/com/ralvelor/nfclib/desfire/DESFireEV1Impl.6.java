package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

class DESFireEV1Impl implements IDESFireEV1 {

	byte defaultLength = 0x40; // 64
	byte aesKeyFlag = (byte) 0x80;
	ICryptoGram aesCrypto;
	ICryptoGram aesCbcCrypto;
	IUtility utility;
	CustomModules customModules;

	static final class AccessLevel {
		public static final int DES = 1;
		public static final int APPLICATION = 2;
		public static final int AES = 3;
		private static final int[] LEVELS = { DES, APPLICATION, AES };

		public static int[] values() {
			return LEVELS.clone();
		}
	}

	int accessLevel = AccessLevel.DES;
	CardType cardType = CardType.UnknownCard;

	int currentKeyNo = -1;
	boolean cmdInProgress = false;
	AuthType authType = AuthType.Native;

	boolean authenticated = false;

	@Override
	public void writeRecord(final int fileNo,
			final int offsetInRecord, final byte[] data,
			final CommunicationType commType) {

		try {
			if (null == data) {
				throw new UsageException("data cannot not be null");
			} else if (0 == data.length) {
				throw new UsageException("No data to be write,data length is zero");
			}
			int pICCFileNO = fileNo & 0x7F;
			if ((pICCFileNO > 0x1F) || (pICCFileNO < 0)) {
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			}
			if (offsetInRecord < 0) {
				throw new UsageException("offset [offsetInRecord] should be greater than 0");
			}
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "writeRecord parameters:  fileNo: " + fileNo + " offsetInRecord: "
					+ offsetInRecord + " data: " + utility.byteToHexString(data)
					+ " CommunicationType: " + commType.name());
			final DESFireCommand command = new DESFireCommand(
					identityByte((byte) 0x3B), CustomModules
							.getUtility().append(new byte[][] { { (byte) fileNo },
									utility.intToBytes(offsetInRecord, 3),
									utility.intToBytes(data.length, 3) }), data,
									commType, getCommandSet());
			final CommandFrame frame = new CommandFrame(
					CommunicationType.Plain, getCommandSet());
			transceive(command, frame);
			frame.completeSession();

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "writeRecord RESULT: SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public void writeRecord(final int fileNo, final int offsetInRecord, final byte[] data) {
		if(cardType == CardType.DESFireEV1) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write record!@#$%^&*!@#$%^&*DESFire EV1");
		} else if(cardType == CardType.DESFireEV2) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write record!@#$%^&*!@#$%^&*DESFire EV2");
		}

		try {
			final DESFireFile.FileSettings fileSettings;
			if((fileSettings = getFileSettings(fileNo)) == null) {
				throw new UsageException("getFileSettings returned null");
			}

			if (!(fileSettings.type == DESFireFile.FileType.RecordCyclic || fileSettings.type == DESFireFile.FileType.RecordLinear)) {
				throw new UsageException("Wrong file Type [mType]; record file expected");
			}

			writeRecord(fileNo, offsetInRecord, data, getCommunicationType(fileSettings, (byte) 0x3B));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public byte[] readRecords(final int fileNo, final int offsetRecords,
			final int noOfRecords, final int recordSize, final CommunicationType commType, final int fileSize) {
		try {
			int pICCFileNO = fileNo & 0x7F;
			if ((pICCFileNO > 0x1F) || (pICCFileNO < 0)) {
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			}
			if (offsetRecords < 0 || noOfRecords < 0) {
				throw new UsageException("Offset or length out of range");
			}
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "readRecords parameters:  fileNo: " + fileNo + " offsetRecords: "
					+ offsetRecords + " noOfRecords: " + noOfRecords + " recordSize: " + recordSize
					+ " CommunicationType: " + commType.name() + " filesize : " + fileSize);
			final DESFireCommand command = new DESFireCommand(
					identityByte((byte) 0xBB), CustomModules
							.getUtility().append(new byte[][] { { (byte) fileNo },
									utility.intToBytes(offsetRecords, 3),
									utility.intToBytes(noOfRecords, 3) }),
									plainCommunication(CommunicationType.Plain), getCommandSet());
			if (offsetRecords == 0 && noOfRecords == 0) {
				command.maxLength = fileSize;
			} else {
				if (noOfRecords == 0)
					command.maxLength = fileSize - (offsetRecords) * recordSize;
				else
					command.maxLength = noOfRecords * recordSize;
			}

			final CommandFrame frame = new CommandFrame(commType, getCommandSet());

			if (offsetRecords == 0 && noOfRecords == 0) {
				if (fileSize < 0)
					frame.commandCount = -1;
				else
					frame.commandCount = fileSize;
				frame.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
			} else {
				if (noOfRecords == 0) {
					int value = fileSize - (offsetRecords) * recordSize;
					if(value < 0)
						frame.commandCount = -1;
					else
						frame.commandCount = value;

					frame.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;

				} else {
					int value = (noOfRecords * recordSize);
					if(value < 0)
						frame.commandCount = -1;
					else
						frame.commandCount = value;
				}
			}

			transceive(command, frame);
			frame.completeSession();
			final byte[] data = frame.data;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "readRecords RESULT: " + utility.byteToHexString(data));
			return data;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	CommunicationType plainCommunication(CommunicationType commType) {
		return CommunicationType.Plain;
	}

	@Override
	public byte[] readRecords(final int fileNo, final int offsetRecords,
			final int noOfRecords) {

		if(cardType == CardType.DESFireEV1) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read records!@#$%^&*!@#$%^&*DESFire EV1");
		} else if(cardType == CardType.DESFireEV2) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read records!@#$%^&*!@#$%^&*DESFire EV2");
		}

		try {
			final DESFireFile.FileSettings fileSettings;
			if((fileSettings = getFileSettings(fileNo)) == null) {
				throw new UsageException("getFileSettings returned null");
			}
			if (!(fileSettings.type == DESFireFile.FileType.RecordCyclic || fileSettings.type == DESFireFile.FileType.RecordLinear)) {
				throw new UsageException("Wrong file Type [mType]. record file expected");
			}
			DESFireFile.RecordFileSettings recordFileSettings = (DESFireFile.RecordFileSettings) fileSettings;
			final CommunicationType commType = getCommunicationType(
					fileSettings,
					(byte) 0xBB);
			return readRecords(fileNo, offsetRecords, noOfRecords, recordFileSettings.recordSize, commType, recordFileSettings.recordSize * recordFileSettings.recordCount);
		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public void clearRecordFile(int fileNo) {
		try {
			final DESFireFile.FileSettings fileSettings;
			if((fileSettings = getFileSettings(fileNo)) == null) {
				throw new UsageException("getFileSettings returned null");
			}

			if (!(fileSettings.type == DESFireFile.FileType.RecordCyclic || fileSettings.type == DESFireFile.FileType.RecordLinear)) {
				throw new UsageException("Wrong file Type [mType]; record file expected");
			}
			clearRecordFile(fileNo, getCommunicationType(fileSettings, (byte) 0xEB));
		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public void clearRecordFile(final int fileNo,
			final CommunicationType commType) {

		try {
			int pICCFileNO = fileNo & 0x7F;
			if ((pICCFileNO > 0x1F) || (pICCFileNO < 0)) {
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			}

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "clearRecordFile parameters:  fileNo: " + fileNo
					+ " CommunicationType: " + commType.name());
			final DESFireCommand command = new DESFireCommand(
					(byte) 0xEB, new byte[] { (byte) fileNo },
					CommunicationType.Plain, getCommandSet());
			final CommandFrame frame = new CommandFrame(
					CommunicationType.Plain, getCommandSet());
			transceive(command, frame);
			frame.completeSession();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "clearRecordFile RESULT: SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public void commitTransaction() {

		if(cardType == CardType.DESFireEV1) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Commit Transaction!@#$%^&*!@#$%^&*DESFire EV1");
		}

		try {
			final DESFireCommand command = new DESFireCommand(
					(byte) 0xC7, CommunicationType.Plain,
					getCommandSet());
			final CommandFrame frame = new CommandFrame(
					CommunicationType.Plain, getCommandSet());
			transceive(command, frame);
			frame.completeSession();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "commitTransaction RESULT: SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public void abortTransaction() {
		try {
			final DESFireCommand command = new DESFireCommand(
					(byte) 0xA7, CommunicationType.Plain,
					getCommandSet());
			final CommandFrame frame = new CommandFrame(
					CommunicationType.Plain, getCommandSet());
			transceive(command, frame);
			frame.completeSession();

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "abortTransaction RESULT: SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public void isoSelectFileEFunderDF(byte[] efid) {
		try {
			if (getCommandSet() != CommandSet.ISO) {
				throw new UsageException("Only supported in ISO command mode");
			}

			if (null == efid) {
				throw new UsageException("Elementry file ID [EFID] cannot null");
			}

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "isoSelectFileEFunderDF parameters:  bEFID: " + utility.byteToHexString(efid));
			byte[] apdu = utility.append(new byte[][]{{(byte) 0x00, (byte) 0xa4, 0x00, 0x0c, (byte) efid.length}, utility.reverseBytes(efid)});
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Reverssed bytes : " + utility.byteToHexString(utility.reverseBytes(efid)));
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", utility.byteToHexString(apdu));
			byte[] resp = customModules.getTransceive().apduExchange(apdu);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", utility.byteToHexString(resp));
			checkTrailer(resp);

			currentKeyNo = -1;
			accessLevel = AccessLevel.AES;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "isoSelectFileEFunderDF RESULT: SUCCESS");

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public void isoSelectMasterFile() {
		try {

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "isoSelectMasterFile parameters:  Data Sent: " + utility.byteToHexString(new byte[] {}));

			byte[] apdu = new byte[] {};

			byte[] resp = customModules.getTransceive().apduExchange(apdu);
			checkTrailer(resp);

			currentKeyNo = 0;
			accessLevel = AccessLevel.DES;
			authType = AuthType.Native;
			authenticated = false;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "isoSelectMasterFile RESULT: SUCCESS");

		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException("Incomplete response");
		}

	}

	@Override
	public void isoSelectFile(byte[] fid, byte selectionControl) {
		try {
			if (getCommandSet() != CommandSet.ISO) {
				throw new UsageException("Only supported in ISO command mode");
			} else if (null == fid) {
				throw new UsageException("File ID [fID] cannot not be null");
			}

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "isoSelectFile parameters:  bFID: " + utility.byteToHexString(fid)
					+ " selectionControl: " + selectionControl);
			final byte[] apdu = utility.append(new byte[][]{
					{(byte) 0x00, (byte) 0xa4, selectionControl,
						(byte) 0x0c, (byte) fid.length },
					selectionControl == (byte) 0x04 ? fid : utility.reverseBytes(fid)});
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Reversed bytes : " + utility.byteToHexString(utility.reverseBytes(fid)));
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
					utility.byteToHexString(apdu));
			final byte[] resp = customModules.getTransceive().apduExchange(apdu);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", utility.byteToHexString(resp));
			checkTrailer(resp);

			if (resp.length >= 2) {

				updateAuthAfterSelect(selectionControl);
			}


			currentKeyNo = -1;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "isoSelectFile RESULT: SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public byte[] isoSelectFile(boolean bIsSelectMF, byte selectionControl,
			boolean bFCIRequest, byte[] data) {
		if (getCommandSet() != CommandSet.ISO) {
			throw new UsageException("Only supported in ISO command mode");
		} else if ((null == data) || (0 == data.length)) {
			throw new UsageException(
					"data cannot not be null");
		}

		cmdInProgress = bIsSelectMF;
		if (cmdInProgress)
			currentKeyNo = 0;
		else
			currentKeyNo = CustomModules.getUtility().bytesToInt(data);
		try {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "isoSelectFile parameters:  data: " + utility.byteToHexString(data)
					+ " selectionControl: " + selectionControl + ""
					+ bFCIRequest);

			byte P2 = (byte) ((bFCIRequest) ? (byte) 0x0 : (byte) 0x0c);

			byte[] sndApdu = utility.append(new byte[][] { { (byte) 0x00, (byte) 0xa4,
				selectionControl, P2, (byte) data.length, },
				selectionControl == (byte) 0x04 ? data : utility.reverseBytes(data), new byte[] { (byte) 0x00 } });
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
					utility.byteToHexString(sndApdu));
			byte[] resp = customModules.getTransceive().apduExchange(
					sndApdu);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", utility.byteToHexString(resp));
			checkTrailer(resp);
			if (P2 == 0 && resp != null && resp.length >= 2) {
				if (bIsSelectMF) {
					authenticated = false;
					authType = AuthType.Native;
				} else {

					updateAuthAfterSelect(selectionControl);
				}
				return Arrays.copyOfRange(resp, 0, resp.length - 2);
			} else {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "isoSelectFile RESULT: SUCCESS");
				return null;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	void updateAuthAfterSelect(byte selectionControl) {

		// Update access level
		switch (accessLevel) {
		case AccessLevel.DES:
			accessLevel = AccessLevel.APPLICATION;
			break;
		case AccessLevel.APPLICATION:
			accessLevel = AccessLevel.AES;
			break;
		default:
			break;
		}

		if ((selectionControl != 0x02)
				&& ((selectionControl == 0x00 && accessLevel != AccessLevel.AES) || selectionControl != 0x00)) {

			authType = AuthType.Native;
			authenticated = false;
		}
	}
}

/*
 * Runs EV3C card commands on top of DESFireEV3Impl: it builds DESFireCommand frames for file
 * creation, file settings, data and value access, and MIFARE Classic mapping and licensing, sends
 * each through the inherited transceive, then calls completeSession on the response frame. Most
 * file methods read the inherited state currentKeyNo and authenticatedMode, and set bit 0x80 on
 * the file number when a non-zero key is authenticated in mode 1. The data and value overloads
 * that take no communication type first fetch the file settings with command 0xF5, then pass them
 * to getCommunicationType to pick Plain, MACed or the file's configured mode, so each such call
 * costs one extra card exchange. Log tags, log texts, analytics event names and exception messages
 * all come from one static table filled once when the class loads.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.BackupEV3CDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.EV3CDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.EV3CFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.EV3CTransactionMacFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.RecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.StdEV3CDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.ValueFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3File.EV3FileType;
import com.ralvelor.nfclib.desfire.IDESFireEV1.AuthType;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommunicationType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of IDESFireEV3C.
 * 
 * Applicable for cards which support EV3C command set.
 */
class DESFireEV3CCard extends DESFireEV3Impl implements IDESFireEV3C {

	/**
	 * Table of 159 texts addressed by fixed index (0 to 158) everywhere below; it is only assigned
	 * in the static initializer.
	 */
	private static final String[] strings;

	// Decodes the obfuscated string table.
	static {
		// One source entry per table slot; the index of each entry is the index used by the
		// methods below.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "" };
		// Builds a new array of the same length, so every index used below stays valid as long as
		// the source keeps its 159 entries.
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				// The mask depends only on the character position modulo 5, so the same five masks
				// repeat every five characters: positions 0 and 5 both use 3, and position 7 uses
				// 67.
				switch (pos % 5) {
				case 0:
					mask = 3;
					break;
				case 1:
					mask = 42;
					break;
				case 2:
					mask = 67;
					break;
				case 3:
					mask = 86;
					break;
				default:
					mask = 36;
					break;
				}
				// XOR with the same mask sequence is its own inverse, so running this loop twice
				// over a string gives back the input.
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interning means that equal decoded texts share one String instance.
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}

	/**
	 * The assignment runs after the parent constructor, so it replaces any card type set there.
	 */
	DESFireEV3CCard(CustomModules customModules) {
		super(customModules);
		cardType = CardType.DESFireEV3C;
	}

	@Override
	public String getDeliveryType() {

		// Returns null for any other card type. Total memory picks the format entry: 8192 uses
		// entry 74, 5120 uses entry 72 and 2560 uses entry 73, while any other size returns entry
		// 75 without formatting. Version byte 3 equal to 0x02 sets sec, which chooses the format
		// argument.
		if (getType() == CardType.DESFireEV3C) {
			int memory = getTotalMemory();
			byte EV3CVersion = getVersion()[3];
			boolean sec = (EV3CVersion == 0x02);
			switch (memory) {
			case 8192:
				return String.format(strings[74], sec ? "" : "");
			case 5120:
				return String.format(strings[72], sec ? "" : "");
			case 2560:
				return String.format(strings[73], sec ? "" : "");
			default:
				return strings[75];
			}
		}
		return null;
	}

	@Override
	public void ev2ChangeKey(int keySetNumber, int keyNumber, KeyType keyType, byte[] oldKey, byte[] newKey,
			byte keyVersion) {
		// Delegates to the parent unchanged.
		super.ev2ChangeKey(keySetNumber, keyNumber, keyType, oldKey, newKey, keyVersion);
	}

	@Override
	public EV1KeySettings getKeySettings() {

		try {
			// GetKeySettings (0x45) sends no data, and its communication mode comes from the
			// inherited per-command lookup.
			DESFireCommand command = new DESFireCommand((byte) 0x45,
					getCommunicationType((byte) 0x45), getCommandSet());

			CommandFrame response = new CommandFrame(
					getCommunicationType((byte) 0x45), getCommandSet());
			transceive(command, response);

			// The session is completed before the payload is parsed, so the MAC or cipher state
			// stays in step even when parsing then fails.
			response.completeSession();
			byte[] responseStr = response.data;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[114],
					strings[116] + utility.byteToHexString(responseStr));
			// With key 0 current, only the first response byte is parsed, as PICC-level settings.
			// Otherwise the whole response is parsed as application settings. An empty response
			// raises ArrayIndexOutOfBoundsException, which is reported as
			// InvalidResponseLengthException.
			if (currentKeyNo == 0) {
				return new EV3PICCKeySettings(responseStr[0]);
			}
			return EV3CApplicationKeySettings.parseSettings(responseStr);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(strings[115]);
		}
	}

	@Override
	public EV3CMFCState getMifareClassicCardState() {
		// Probes the state by trying a real changeKey on key number 0x31 with one 16-byte array
		// passed as both key arguments, so a successful probe has sent a key change to the card. A
		// PICCException whose message starts with entry 133 means Killed. Any other PICCException,
		// or success, means Unlocked.
		byte keyNo = 0x31;
		byte keyVersion = 0x00;
		byte[] keyValue = new byte[16];
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[129], strings[128] + keyNo + strings[132]
				+ utility.byteToHexString(keyValue));
		try {
			changeKey(keyNo, KeyType.AES128, keyValue, keyValue, keyVersion);
		} catch (PICCException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[130], strings[131] + e.getMessage());
			if (e.getMessage().startsWith(strings[133])) {
				return EV3CMFCState.Killed;
			}
			return EV3CMFCState.Unlocked;
		}
		return EV3CMFCState.Unlocked;
	}

	@Override
	public void createFile(int fileNumber, EV3CFileSettings fileSettings) {

		// Key 0 is rejected before the settings are null-checked. In mode 1, the byte cast
		// sign-extends the flagged number: file 5 becomes 0x85, which is -123 as an int, and the
		// later (byte) cast turns it back into 0x85.
		try {
			int fileNo = fileNumber;
			if (currentKeyNo == 0) {
				throw new UsageException(strings[147]);
			} else if (authenticatedMode == 1) {
				fileNo = (byte) (fileNo | 0x80);
			}
			// Any ArrayIndexOutOfBoundsException inside this try, not only one caused by the
			// response, is rethrown as InvalidResponseLengthException.
			ArgumentValidator.checkNotNull(fileSettings);
			ArgumentValidator.validateFileNumber(fileNo);
			sendCreateFile(new byte[] { (byte) fileNo }, fileSettings);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(strings[146]);
		}

	}

	@Override
	public void createFile(int fileNumber, byte[] sdmConfigOption, EV3CFileSettings fileSettings) {

		try {
			int fileNo = fileNumber;
			// Same key-0 rule and mode-1 flag as the overload above. The header has three bytes
			// here: the file number followed by the first two SDM option bytes.
			if (currentKeyNo == 0) {
				throw new UsageException(strings[96]);
			} else if (authenticatedMode == 1) {
				fileNo = (byte) (fileNo | 0x80);
			}
			ArgumentValidator.validateOptionBytes(sdmConfigOption);
			ArgumentValidator.checkNotNull(fileSettings);
			ArgumentValidator.validateFileNumber(fileNo);
			ArgumentValidator.validateFileType(fileSettings.fileType);
			ArgumentValidator.checkFileTypeSupported(fileSettings.fileType);
			// If sdmConfigOption is shorter than two bytes, the indexing fails here, and the catch
			// below reports it as InvalidResponseLengthException.
			byte[] newFileNoData = new byte[] { (byte) fileNo, sdmConfigOption[0], sdmConfigOption[1] };
			sendCreateFile(newFileNoData, fileSettings);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(strings[97]);
		}

	}

	/**
	 * Send CreateFile command to PICC
	 * 
	 * @param fileData
	 *            File Data
	 * @param settings
	 *            A EV3CFileSettings object specifying the settings of the new
	 *            file.
	 */
	private void sendCreateFile(byte[] fileData, EV3CFileSettings settings) {

		// Works on a copy, so appending the settings bytes leaves the caller's header array
		// untouched; the logs still print the original header, fileData.
		byte[] data = Arrays.copyOf(fileData, fileData.length);
		byte commandCode;
		// Chooses the create command by file type: 0xCD for standard, 0xCB for backup, 0xCC for
		// value, 0xC0 for cyclic record and 0xC1 for linear record. Each branch appends that
		// type's serialized settings to the header.
		switch (settings.fileType) {
		case DataStandard:
			commandCode = (byte) 0xCD;
			byte[] std = StdEV3CDataFileSettings.toByteArray((StdEV3CDataFileSettings) settings);
			data = utility.append(data, std);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[12],
					strings[13] + utility.byteToHexString(fileData) + strings[17] + utility.byteToHexString(std));

			EV3CDataFileSettings standardSettings = (EV3CDataFileSettings) settings;
			customModules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					strings[8],
					strings[40] + standardSettings.fileSize + strings[60] + standardSettings.changeAccess + strings[28] + standardSettings.readAccess
							+ strings[16] + standardSettings.readWriteAccess + strings[54] + standardSettings.writeAccess + strings[21]
							+ standardSettings.communicationType.name());

			break;
		case DataBackup:
			commandCode = (byte) 0xCB;
			byte[] back = BackupEV3CDataFileSettings.toByteArray((BackupEV3CDataFileSettings) settings);
			data = utility.append(data, back);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[1],
					strings[32] + utility.byteToHexString(fileData) + strings[59] + utility.byteToHexString(back));

			EV3CDataFileSettings backupSettings = (EV3CDataFileSettings) settings;
			customModules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					strings[48],
					strings[53]
							+ backupSettings.fileSize + strings[55] + backupSettings.changeAccess + strings[7] + backupSettings.readAccess
							+ strings[3] + backupSettings.readWriteAccess + strings[41] + backupSettings.writeAccess + strings[23]
							+ backupSettings.communicationType.name());

			break;
		case Value:
			commandCode = (byte) 0xCC;
			byte[] value = ValueFileSettings.toByteArray((ValueFileSettings) settings);
			data = utility.append(data, value);
			customModules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					strings[6],
					strings[61] + utility.byteToHexString(fileData) + strings[18]
							+ utility.byteToHexString(value));

			ValueFileSettings valueSettings = (ValueFileSettings) settings;
			// The limit checks run after the payload is built and logged but before anything is
			// sent, so a rejected value file never reaches the card.
			if (valueSettings.lowerLimit < Integer.MIN_VALUE || valueSettings.lowerLimit == -1) {
				throw new UsageException(strings[38]);
			}
			if (valueSettings.upperLimit < Integer.MIN_VALUE || valueSettings.upperLimit == -1) {
				throw new UsageException(strings[15]);
			}
			customModules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					strings[35],
					strings[62] + valueSettings.lowerLimit + strings[51] + valueSettings.upperLimit
							+ strings[45] + valueSettings.changeAccess + strings[24]
							+ valueSettings.readAccess + strings[26] + valueSettings.readWriteAccess + strings[46] + valueSettings.writeAccess
							+ strings[63] + valueSettings.communicationType.name());
			break;
		case RecordCyclic:
			commandCode = (byte) 0xC0;
			byte[] cyclicRecord = RecordFileSettings.toByteArray((RecordFileSettings) settings);
			data = utility.append(data, cyclicRecord);
			customModules.getLogger()
					.log(ILogger.LogLevel.DEBUG, strings[56],
							strings[25] + utility.byteToHexString(fileData) + strings[47]
									+ utility.byteToHexString(cyclicRecord));

			RecordFileSettings cyclicSettings = (RecordFileSettings) settings;
			customModules.getLogger()
					.log(ILogger.LogLevel.DEBUG, strings[19],
							strings[14] + cyclicSettings.recordSize + strings[29] + cyclicSettings.maxNumberOfRecords + strings[42]
									+ cyclicSettings.currentNumberOfRecords + strings[58] + cyclicSettings.changeAccess + strings[4]
									+ cyclicSettings.readAccess + strings[5] + cyclicSettings.readWriteAccess
									+ strings[30] + cyclicSettings.writeAccess + strings[9]
									+ cyclicSettings.communicationType.name());
			break;
		case RecordLinear:
			commandCode = (byte) 0xC1;
			byte[] linearRecord = RecordFileSettings.toByteArray((RecordFileSettings) settings);
			data = utility.append(data, linearRecord);
			customModules.getLogger()
					.log(ILogger.LogLevel.DEBUG, strings[31],
							strings[27] + utility.byteToHexString(fileData) + strings[37]
									+ utility.byteToHexString(linearRecord));

			RecordFileSettings linearSettings = (RecordFileSettings) settings;

			customModules.getLogger()
					.log(ILogger.LogLevel.DEBUG, strings[11],
							strings[34] + linearSettings.recordSize + strings[22] + linearSettings.maxNumberOfRecords + strings[52]
									+ linearSettings.currentNumberOfRecords + strings[39] + linearSettings.changeAccess + strings[44]
									+ linearSettings.readAccess + strings[43] + linearSettings.readWriteAccess
									+ strings[0] + linearSettings.writeAccess + strings[2]
									+ linearSettings.communicationType.name());
			break;
		case TransactionMac:
			// A transaction MAC file is accepted only with writeAccess 0x0F. It is sent by
			// createTransactionMacFile, and the early return skips the shared send below.
			if (settings.writeAccess != 0x0F) {
				throw new UsageException(strings[10]);
			}

			byte[] tmacb = EV3CTransactionMacFileSettings
					.toByteArray((EV3CTransactionMacFileSettings) settings);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[49],
					strings[36] + utility.byteToHexString(fileData) + strings[50] + utility.byteToHexString(tmacb));
			createTransactionMacFile(fileData, tmacb);
			return;
		default:
			// Any file type not handled above is rejected before anything is sent.
			throw new UsageException(strings[20]);
		}

		// send command payload
		DESFireCommand command = new DESFireCommand(commandCode, data, getCommunicationType(commandCode),
				getCommandSet());
		// The response frame uses the same communication type as the command, so the reply is
		// checked or deciphered in the same mode.
		CommandFrame response = new CommandFrame(getCommunicationType(commandCode), getCommandSet());
		transceive(command, response);
		response.completeSession();

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[33], strings[57]);
	}

	@Override
	public EV3CFileSettings getDESFireEV3CFileSettings(int fileNumber) {

		try {
			int fileNo = fileNumber;
			// Unlike createFile, key 0 is allowed here and only the mode-1 flag applies. OR-ing
			// 0x80 is idempotent: callers that pass an already flagged number (-123) get -123
			// back, so the flag is never applied twice.
			if (currentKeyNo != 0 && authenticatedMode == 1) {
				fileNo = (byte) (fileNo | 0x80);
			}
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[117], strings[121] + fileNo);
			DESFireCommand command = new DESFireCommand((byte) 0xF5,
					new byte[] { (byte) fileNo }, getCommunicationType((byte) 0xF5), getCommandSet());

			CommandFrame response = new CommandFrame(
					getCommunicationType((byte) 0xF5), getCommandSet());
			transceive(command, response);

			// The payload is taken before completeSession. Parsing is handed to
			// DESFireEV3CFileSettingsHelper, and a response that is too short surfaces as
			// InvalidResponseLengthException.
			byte[] responseStr = response.data;
			response.completeSession();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[119],
					strings[118] + CustomModules.getUtility().byteToHexString(responseStr));
			return DESFireEV3CFileSettingsHelper.parse(responseStr);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(strings[120]);
		}
	}

	@Override
	public void changeDESFireEV3CFileSettings(int fileNumber, EV3CFileSettings newSettings) {

		// Logs newSettings before it is validated. A null value is printed by the string
		// concatenation and then left to validateFileSettings.
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[149],
				strings[153] + fileNumber + strings[154] + newSettings);
		ArgumentValidator.validateFileNumberForChange(fileNumber);
		ArgumentValidator.validateFileSettings(newSettings);

		// The current settings are read first because the old change-access right decides how the
		// new settings must travel.
		EV3CFileSettings oldSettings = getDESFireEV3CFileSettings(fileNumber);

		byte[] configData = DESFireEV3CFileSettingsHelper
				.toByteArray(newSettings);
		// The serialized settings are passed through the helper, which adds the EV3C bitmap before
		// the data is sent.
		configData = DESFireEV3CFileSettingsHelper
				.generateFileSettingBitMapForDESFireEV3C(configData, newSettings);

		CommunicationType commType = CommunicationType.Enciphered;
		// A change access of 14 (0x0E) selects Plain. Any other value encrypts the new settings.
		if (oldSettings.changeAccess == 14)
			commType = CommunicationType.Plain;

		// ChangeFileSettings (0x5F) sends the unflagged file number as a plain header and
		// configData as data, and reads the reply in Plain mode whatever the command mode.
		DESFireCommand command = new DESFireCommand((byte) 0x5F, new byte[] { (byte) fileNumber },
				configData, commType, getCommandSet());

		CommandFrame response = new CommandFrame(CommunicationType.Plain, getCommandSet());
		transceive(command, response);
		response.completeSession();
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[150],
				strings[151]);

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[152],
				strings[155]);
	}

	@Override
	public byte[] getFileCounters(int fileNumber) {

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[140], strings[141] + fileNumber);

		// Counters are read enciphered unless the SDM access rights below allow free access.
		CommunicationType commType = CommunicationType.Enciphered;
		EV3CFileSettings settings = getDESFireEV3CFileSettings(fileNumber);

		// only standard data files have counters
		if (settings.fileType != EV3FileType.DataStandard) {
			throw new UsageException(strings[139]);
		}

		// Standard data settings without SDM access rights keep the Enciphered default.
		byte [] sdmAccessRights = ((StdEV3CDataFileSettings) settings).getSdmAccessRights();
		if (sdmAccessRights != null) {
			// The read right is the high nibble of byte 1 and the write right is the low nibble of
			// byte 0. The & 0x0F removes sign extension: 0xF1 shifted right gives -1, and masking
			// leaves 0x0F.
			byte read = (byte) ( (sdmAccessRights[1]>>4) & (byte) 0x0F);
			byte write = (byte) (sdmAccessRights[0] & (byte)0x0f );

			// Either right equal to 0x0E switches to Plain; for example rights {0x3E, 0xF1} give
			// write 0x0E, so the mode is Plain.
			if(read== 0x0E || write == 0x0E)  {
				commType = CommunicationType.Plain;
			}
		}

		// GetFileCounters (0xF6) uses the same mode for the command and the response, and returns
		// the raw counter bytes without parsing them.
		DESFireCommand command = new DESFireCommand(
				(byte) 0xF6, new byte[] { (byte) fileNumber }, commType,
				getCommandSet());

		CommandFrame response = new CommandFrame(
				commType, getCommandSet());
		transceive(command, response);
		byte[] counters = response.data;
		response.completeSession();
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[137],
				strings[138] + CustomModules.getUtility().byteToHexString(counters));

		return counters;
	}

	@Override
	public void writeData(int fileNumber, int offset, byte[] data) {

		// The analytics event is sent before any validation, so calls that later fail are still
		// counted.
		AnalyticsTracker.getInstance().sendEvent(strings[83]);
		try {
			int fileNo = fileNumber;
			if (currentKeyNo != 0 && authenticatedMode == 1) {
				fileNo = (byte) (fileNo | 0x80);
			}

			// The flagged number is passed on, and getDESFireEV3CFileSettings leaves it unchanged
			// because OR-ing 0x80 again has no effect.
			EV3CFileSettings settings = getDESFireEV3CFileSettings(fileNo);
			if (settings == null) {
				throw new UsageException(strings[85]);
			}
			// check file is Data or Backup file
			if (settings.fileType != EV3FileType.DataBackup
					&& settings.fileType != EV3FileType.DataStandard) {
				throw new UsageException(strings[86]);
			}
			// The mode comes from the write rules for command 0x3D: free write or read-write
			// access can make the transfer Plain.
			CommunicationType commType = getCommunicationType(settings, (byte) 0x3D);
			// Calls the parent's four-argument writeData directly, not this class's override, so
			// the flag is applied only once here.
			super.writeData(fileNo, offset, data, commType);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(strings[84]);
		}

	}

	@Override
	public void writeData(int fileNumber, int offset, byte[] data, CommunicationType commType) {

		// No settings lookup or file-type check: the caller's communication type is used as given,
		// and only the mode-1 flag is added.
		AnalyticsTracker.getInstance().sendEvent(strings[87]);
		int fileNo = fileNumber;
		if (currentKeyNo != 0 && authenticatedMode == 1) {
			fileNo = (byte) (fileNo | 0x80);
		}
		super.writeData(fileNo, offset, data, commType);

	}

	/**
	 * get the present comtype based on the params sent and files security
	 * settings
	 * 
	 * @param settings
	 *            a EV3CFileSettings object
	 * @param command
	 *            a byte command code
	 * @return comtype
	 */
	CommunicationType getCommunicationType(EV3CFileSettings settings, byte command) {

		// Picks the transfer mode from the access rights, where 0x0E marks free access. When
		// authenticated, every right in the group must be free for Plain; when not authenticated,
		// any single free right is enough. Example: readAccess 0x0E with readWriteAccess 0x01 on
		// 0xBD gives Plain when unauthenticated but the configured mode when authenticated.
		switch (command) {
		case (byte) 0xB0:
		case (byte) 0xB2:
		case (byte) 0xBB:
		case (byte) 0xBD:
			if (authenticated) {
				if (settings.readWriteAccess == 0x0E && settings.readAccess == 0x0E) {
					return CommunicationType.Plain;
				}
			} else if (settings.readWriteAccess == 0x0E || settings.readAccess == 0x0E) {
				return CommunicationType.Plain;
			}
			return settings.communicationType;
		// This group, which includes 0x0C used by credit, depends only on read-write access and
		// ignores the authentication state.
		case (byte) 0xBA:
		case (byte) 0xC8:
		case (byte) 0xDB:
		case 0x0C:
			if (settings.readWriteAccess == 0x0E) {
				return CommunicationType.Plain;
			}
			return settings.communicationType;
		// Write-side group, used by writeData (0x3D) and limitedCredit (0x1C). It follows the same
		// pattern as the read group, with writeAccess taking the place of readAccess.
		case (byte) 0xD6:
		case (byte) 0xE2:
		case (byte) 0xEB:
		case 0x1C:
		case 0x3B:
		case 0x3D:
			if (authenticated) {
				if (settings.readWriteAccess == 0x0E && settings.writeAccess == 0x0E) {
					return CommunicationType.Plain;
				}
			} else if (settings.readWriteAccess == 0x0E || settings.writeAccess == 0x0E) {
				return CommunicationType.Plain;
			}
			return settings.communicationType;
		// 0xDC, used by debit, considers all three rights.
		case (byte) 0xDC:
			if (authenticated) {
				if (settings.readAccess == 0x0E && settings.readWriteAccess == 0x0E && settings.writeAccess == 0x0E) {
					return CommunicationType.Plain;
				}
			} else if (settings.readAccess == 0x0E || settings.readWriteAccess == 0x0E || settings.writeAccess == 0x0E) {
				return CommunicationType.Plain;
			}
			return settings.communicationType;
		// 0x6C, used by getValue, has its own rules, which also depend on the auth type.
		case 0x6C:
			return updatePerCommandSettings(settings);
		default:
			return settings.communicationType;
		}
	}

	@Override
	public byte[] readData(int fileNumber, int offset, int length) {

		AnalyticsTracker.getInstance().sendEvent(strings[93]);
		try {
			int fileNo = fileNumber;
			if (currentKeyNo != 0 && authenticatedMode == 1) {
				fileNo = (byte) (fileNo | 0x80);
			}
			EV3CFileSettings settings = getDESFireEV3CFileSettings(fileNo);
			if (settings == null) {
				throw new UsageException(strings[92]);
			}
			// check file is Data, Backup or Transaction MAC file
			if (settings.fileType != EV3FileType.DataBackup
					&& settings.fileType != EV3FileType.DataStandard
					&& settings.fileType != EV3FileType.TransactionMac) {
				throw new UsageException(strings[91]);
			}
			// A transaction MAC file has no size in its settings, so it goes through this class's
			// own five-argument overload with fileSize 0.
			if (settings.fileType == EV3FileType.TransactionMac) {
				CommunicationType commType = getCommunicationType(settings, (byte) 0xBD);
				return readData(fileNo, offset, length, commType, 0);
			}

			// Data and backup files pass their configured size to the parent read.
			EV3CDataFileSettings dataSettings = (EV3CDataFileSettings) settings;
			CommunicationType commType = getCommunicationType(settings, (byte) 0xBD);
			return super.readData(fileNo, offset, length, commType, dataSettings.fileSize);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(strings[90]);
		}

	}

	@Override
	public byte[] readData(int fileNumber, int offset, int length, CommunicationType commType, int fileSize) {
		AnalyticsTracker.getInstance().sendEvent(strings[148]);
		int fileNo = fileNumber;

		if (currentKeyNo != 0 && authenticatedMode == 1) {
			fileNo = (byte) (fileNo | 0x80);
		}

		return super.readData(fileNo, offset, length, commType, fileSize);
	}

	@Override
	public void credit(int fileNumber, int value) {

		// The flag is computed first, but validation and the settings lookup use the unflagged
		// number. Only the parent credit call receives fileNo.
		int fileNo = fileNumber;
		if (currentKeyNo != 0 && authenticatedMode == 1) {
			fileNo = (byte) (fileNo | 0x80);
		}

		AnalyticsTracker.getInstance().sendEvent(strings[156]);

		try {
			ArgumentValidator.validateFileNumber(fileNumber);
			ArgumentValidator.validateValue(value, strings[157]);
			EV3CFileSettings settings = getDESFireEV3CFileSettings(fileNumber);
			ArgumentValidator.checkNotNull(settings);

			ArgumentValidator.validateValueFileSettings(settings);
			// With credit's 0x0C rule, free read-write access alone gives Plain, in either
			// authentication state.
			CommunicationType commType = getCommunicationType(settings, (byte) 0x0C);
			super.credit(fileNo, value, commType);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(strings[158]);
		}

	}

	@Override
	public void debit(int fileNumber, int value) {
		int fileNo = fileNumber;
		if (currentKeyNo != 0 && authenticatedMode == 1) {
			fileNo = (byte) (fileNo | 0x80);
		}

		AnalyticsTracker.getInstance().sendEvent(strings[134]);

		try {
			ArgumentValidator.validateFileNumber(fileNumber);
			ArgumentValidator.validateValue(value, strings[136]);
			EV3CFileSettings settings = getDESFireEV3CFileSettings(fileNumber);
			ArgumentValidator.checkNotNull(settings);
			ArgumentValidator.validateValueFileSettings(settings);
			// Debit's 0xDC rule takes all three access rights into account.
			CommunicationType commType = getCommunicationType(settings, (byte) 0xDC);

			super.debit(fileNo, value, commType);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(strings[135]);
		}

	}

	@Override
	public void limitedCredit(int fileNumber, int value) {
		int fileNo = fileNumber;
		if (currentKeyNo != 0 && authenticatedMode == 1) {
			fileNo = (byte) (fileNo | 0x80);
		}

		AnalyticsTracker.getInstance().sendEvent(strings[80]);

		try {
			ArgumentValidator.validateFileNumber(fileNumber);
			ArgumentValidator.validateValue(value, strings[81]);
			EV3CFileSettings settings = getDESFireEV3CFileSettings(fileNumber);
			ArgumentValidator.checkNotNull(settings);
			ArgumentValidator.validateValueFileSettings(settings);
			// Limited credit follows the write-side rules of 0x1C.
			CommunicationType commType = getCommunicationType(settings, (byte) 0x1C);
			super.limitedCredit(fileNo, value, commType);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(strings[82]);
		}
	}

	@Override
	public int getValue(int fileNumber) {
		int fileNo = fileNumber;
		if (currentKeyNo != 0 && authenticatedMode == 1) {
			fileNo = (byte) (fileNo | 0x80);
		}

		AnalyticsTracker.getInstance().sendEvent(strings[110]);

		try {
			// Unlike the other value operations, getValue does no file-number or value validation
			// before the settings lookup.
			EV3CFileSettings settings = getDESFireEV3CFileSettings(fileNumber);
			ArgumentValidator.checkNotNull(settings);
			ArgumentValidator.validateValueFileSettings(settings);
			CommunicationType commType = getCommunicationType(settings, (byte) 0x6C);
			// Calls the getValue overload that takes an explicit mode, with the flagged file
			// number.
			return getValue(fileNo, commType);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(strings[111]);
		}

	}

	/**
	 * Determines the communication type of a GetValue command from the value
	 * file settings and the authentication state.
	 * 
	 * @param settings
	 *            settings of a value file
	 * @return comtype
	 */
	private CommunicationType updatePerCommandSettings(EV3CFileSettings settings) {

		// The cast throws ClassCastException for a file that is not a value file; every caller in
		// this class validates the settings as a value file before getting here.
		ValueFileSettings vfSetting = (ValueFileSettings) settings;

		boolean allAccessFree = settings.readAccess == 0x0E && settings.readWriteAccess == 0x0E
				&& settings.writeAccess == 0x0E;
		boolean freeGetValue = vfSetting.getFreeValueEnabled;

		// Authenticated: free GetValue, a configured Plain mode or all-free rights give Plain
		// under Native auth and MACed under any other auth type. Example: with non-Native auth,
		// free GetValue off, readAccess 0x01 and mode Enciphered, the configured mode Enciphered
		// is used.
		if (authenticated) {
			if (freeGetValue) {
				if (AuthType.Native == authType) {
					return CommunicationType.Plain;
				}
				return CommunicationType.MACed;
			}
			if (CommunicationType.Plain == settings.communicationType || allAccessFree) {
				if (AuthType.Native == authType) {
					return CommunicationType.Plain;
				}
				return CommunicationType.MACed;
			}
		} else if (allAccessFree || freeGetValue) {
			// Unauthenticated access is Plain only when all rights are free or free GetValue is
			// enabled.
			return CommunicationType.Plain;
		}

		return settings.communicationType;
	}

	@Override
	public void changeToMFCStateKilled() {

		// The state check itself runs the changeKey probe on key 0x31 before any of the steps
		// below.
		ArgumentValidator.validateMFCState(getMifareClassicCardState());
		byte keyNo = 0x31;
		byte keyVersion = 0x00;
		byte[] keyValue = new byte[16];
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[102], strings[106] + keyNo + strings[108]
				+ utility.byteToHexString(keyValue));
		// Writes key 0x31 with the same array as both key arguments. The authentication below must
		// follow this step because it uses that same key value.
		changeKey(keyNo, KeyType.AES128, keyValue, keyValue, keyVersion);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[98], strings[103]);
		KeyData masterKey = new KeyData();
		// The algorithm name comes from table entry 101, and the key material is the same array
		// that was written above.
		Key key = new SecretKeySpec(keyValue, strings[101]);
		masterKey.setKey(key);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[99],
				strings[104] + keyNo + strings[100] + key.toString() + strings[107]);
		// Authenticates with key 0x31 and no further argument, so the session afterwards runs
		// under that key.
		authenticateEV2First(keyNo, masterKey, null);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[105], strings[109]);
	}

	@Override
	public void enableMFCLicenseMACKey(byte[] diversifyConstD, byte[] diversifyConstE) {

		ArgumentValidator.validateMFCState(getMifareClassicCardState());

		byte keyNo = 0x32;
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				strings[125],
				strings[122] + keyNo
						+ strings[123] + strings[124]);
		// Key 0x32 receives diversifyConstD and diversifyConstE as its two key arguments, with key
		// version 0. The MFC state must pass validation first.
		changeKey(keyNo, KeyType.AES128, diversifyConstD, diversifyConstE, (byte) 0x00);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[127], strings[126]);

	}

	@Override
	public byte[] constructMFCLicense(EV3CMFCMappingBlockSettings[] configurations) {

		int blockConfigCount = configurations.length;

		// Layout: one count byte, then for each configuration its block number byte followed by
		// its option bytes. Two blocks 4 and 5 give 02 04 opts 05 opts. An empty array gives just
		// 00, and a count of 256 wraps to 00.
		byte[] license = new byte[] { (byte) blockConfigCount };
		for (int i = 0; i < blockConfigCount; i++) {
			license = utility.append(license, (byte) configurations[i].getBlockNumber());
			license = utility.append(license, configurations[i].getBlockOption());
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[78],
				strings[79] + utility.byteToHexString(license));
		return license;
	}

	@Override
	public byte[] computeMFCLicenseMAC(byte[] uidHex, byte[] license, IKeyData masterKey) {

		// The MAC input is 0x01, then the UID, then the license.
		byte[] message = utility.append((byte) 0x01, uidHex);
		message = utility.append(message, license);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[65],
				strings[68] + utility.byteToHexString(message));
		// This IV is only logged and is never passed to the CMAC computation.
		byte[] iv = new byte[16];
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[71], strings[69] + utility.byteToHexString(iv));

		// getCMAC works from the instance key fields, so both fields are swapped to masterKey for
		// the call and restored afterwards, leaving the session keys as they were.
		IKeyData hKey = cachedIv;
		IKeyData lKey = sessionKey;
		cachedIv = masterKey;
		sessionKey = masterKey;
		// compute CMAC
		byte[] cmac = aesCrypto.getCMAC(cachedIv, message);
		cachedIv = hKey;
		sessionKey = lKey;

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[70],
				strings[64] + utility.byteToHexString(cmac));

		// The full 16-byte CMAC is shortened to 8 bytes before it is returned.
		cmac = truncateCMAC(cmac);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[67],
				strings[66] + utility.byteToHexString(cmac));
		return cmac;
	}

	/**
	 * Truncate the 16 byte CMAC value to 8 bytes
	 * 
	 * @param cmac
	 *            CMAC
	 * @return truncated CMAC
	 */
	private byte[] truncateCMAC(byte[] cmac) {

		// Works in place on the caller's array: the write index k = (j-1)/2 is always below the
		// read index j, so no byte is overwritten before it is read. Bytes 00..0F become 01 03 05
		// 07 09 0B 0D 0F. The input needs at least 16 bytes.
		byte[] truncatedMac = cmac;
		int k = 0;
		for (int j = 1; j < 16; j = j + 2) {
			truncatedMac[k] = cmac[j];
			k++;
		}
		truncatedMac = Arrays.copyOfRange(truncatedMac, 0, 8);

		return truncatedMac;
	}

	@Override
	public void createMFCMapping(int fileNumber, EV3CMFCMappingFileSettings fileSettings,
			EV3CMFCMappingBlockSettings[] mappingSettings, byte[] restoreTransferSourceFileSettings,
			byte[] licenseData) {

		DESFireCommand command = null;

		// Bit 0x80 on the file number carries the secondary application indicator.
		ArgumentValidator.validateMFCFileNumber(fileNumber);
		byte fileNo = (byte) fileNumber;
		if (fileSettings.isSecondaryApplicationIndicatorEnabled()) {
			fileNo |= (byte) 0x80;
		}
		// File No
		byte[] commandData = new byte[] { fileNo };

		// FileSettings
		commandData = utility.append(commandData, fileSettings.getFileOptionByte());

		// Length of Block Numbers
		commandData = utility.append(commandData, (byte) mappingSettings.length);

		// List of Block Numbers
		byte[] blockNumbers = new byte[] { (byte) mappingSettings[0].getBlockNumber() };
		// mappingSettings[0] is read without a check, so an empty array throws
		// ArrayIndexOutOfBoundsException. Example: file 3 with the indicator on and blocks 4 and 5
		// gives 83, option byte, 02, 04, 05.
		for (int i = 1; i < mappingSettings.length; i++) {
			blockNumbers = utility.append(blockNumbers, (byte) mappingSettings[i].getBlockNumber());
		}
		commandData = utility.append(commandData, blockNumbers);

		// The restore source file number is present only when command restore is enabled; the
		// restore-transfer source settings are always appended.
		if (fileSettings.isCommandRestoreEnabled()) {
			// Restore Source File No
			commandData = utility.append(commandData, (byte) fileSettings.getRestoreSourceFileNo());
		}
		// Restore Source File Settings
		commandData = utility.append(commandData, restoreTransferSourceFileSettings);

		// Command 0xCF sends commandData as the header and licenseData as the data part,
		// enciphered both ways.
		command = new DESFireCommand((byte) 0xCF,
				commandData, licenseData, CommunicationType.Enciphered, getCommandSet());

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[76],
				strings[77] + utility.byteToHexString(commandData) + utility.byteToHexString(licenseData));

		CommandFrame response = new CommandFrame(CommunicationType.Enciphered, getCommandSet());
		transceive(command, response);
		response.completeSession();

	}

	@Override
	public void restoreTransfer(int destinationFileNo, int sourceFileNo, boolean isSDM,
			boolean sdmWithMirroring) {

		DESFireCommand command = null;

		ArgumentValidator.validateMFCFileNumber(destinationFileNo);
		ArgumentValidator.validateMFCFileNumber(sourceFileNo);
		// isSDM flags the destination with 0x80, and sdmWithMirroring flags the source the same
		// way. Both numbers are validated before they are flagged.
		byte fileNo = (byte) destinationFileNo;
		if (isSDM)
			fileNo |= (byte) 0x80;

		byte source_FileNo = (byte) sourceFileNo;
		if (sdmWithMirroring)
			source_FileNo |= (byte) 0x80;

		byte[] payLoad = new byte[] { fileNo, source_FileNo };

		// RestoreTransfer (0xB1) has no header; the two file numbers form the MACed data.
		command = new DESFireCommand((byte) 0xB1, null, payLoad,
				CommunicationType.MACed, getCommandSet());

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[95],
				strings[94] + utility.byteToHexString(payLoad));

		CommandFrame response = new CommandFrame(CommunicationType.MACed, getCommandSet());
		transceive(command, response);
		response.completeSession();

	}

	@Override
	public void restrictMFCUpdate(EV3CMFCMappingBlockSettings[] mappingSettings,
			byte[] restoreTransferSourceFileSettings, byte[] licenseData) {

		// Identifier 0x00 selects the block-bitmap form of the restriction.
		byte addressIdentifier = 0x00;
		// At least one mapping is required, because element 0 is read without a check.
		byte[] blockNumbers = new byte[] { (byte) mappingSettings[0].getBlockNumber() };
		for (int i = 1; i < mappingSettings.length; i++) {
			blockNumbers = utility.append(blockNumbers, (byte) mappingSettings[i].getBlockNumber());
		}
		byte[] blockBitMap = buildBlockBitmap(blockNumbers);

		sendRestrictMFCUpdate(new byte[] { addressIdentifier }, blockBitMap,
				restoreTransferSourceFileSettings, licenseData);
	}

	@Override
	public void restrictMFCUpdate(EV3CMFCValuePairConfiguration[] updatePermissions,
			byte[] restoreTransferSourceFileSettings, byte[] licenseData) {
		// Identifier 0x01 selects the value-pair form. The pair count is validated before the data
		// is built.
		ArgumentValidator.validateValuePairCount(updatePermissions.length);
		byte addressIdentifier = 0x01;
		byte[] valuePairs = buildValuePairData(updatePermissions);
		sendRestrictMFCUpdate(new byte[] { addressIdentifier }, valuePairs,
				restoreTransferSourceFileSettings, licenseData);
	}

	/**
	 * Send Command to restrict MFC Update
	 */
	private void sendRestrictMFCUpdate(byte[] addressIdentifier, byte[] blockBitMapOrValuePairs,
			byte[] restoreTransferSourceFileSettings, byte[] licenseData) {
		DESFireCommand command = null;
		// command Parameters
		byte[] payload = addressIdentifier;
		// Payload order: the identifier, then the bitmap or value pairs, then the source file
		// settings. The license travels as the command's data part under command 0xBF.
		payload = utility.append(payload, blockBitMapOrValuePairs);
		payload = utility.append(payload, restoreTransferSourceFileSettings);
		command = new DESFireCommand((byte) 0xBF, payload,
				licenseData, CommunicationType.Enciphered, getCommandSet());

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[144],
				strings[145] + utility.byteToHexString(payload) + utility.byteToHexString(licenseData));

		CommandFrame response = new CommandFrame(CommunicationType.Enciphered, getCommandSet());
		transceive(command, response);
		response.completeSession();
	}

	/**
	 * Build Value Pair Data
	 */
	private byte[] buildValuePairData(EV3CMFCValuePairConfiguration[] updatePermissions) {

		// With no pairs, the result is the single byte 00 and no flags byte. Otherwise it is the
		// count, the flags, then each pair's bytes: two pairs give 02 03 pair0 pair1.
		byte[] valuePairsData = new byte[] { 0 }; // No Value Pairs
		if (updatePermissions.length > 0) {
			// Number of Value Pairs is updatePermissions.length
			valuePairsData[0] = (byte) updatePermissions.length;
			// Value Pair Flags
			byte valuePairFlags = computeValuePairFlags(updatePermissions);
			valuePairsData = utility.append(valuePairsData, valuePairFlags);
			for (int i = 0; i < updatePermissions.length; i++) {
				valuePairsData = utility.append(valuePairsData, updatePermissions[i].getValuePair());
			}
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[113],
				strings[112] + utility.byteToHexString(valuePairsData));
		return valuePairsData;
	}

	private byte computeValuePairFlags(EV3CMFCValuePairConfiguration[] updatePermissions) {

		byte valuePairFlags = 0x00;

		// Flags are set only for more than one pair, so a single pair gives 00. Three pairs give
		// 07, and pairs past the eighth add no bit because toBitMask returns 0 from index 8 on.
		if (updatePermissions.length > 1) {
			for (int i = 0; i < updatePermissions.length; i++) {
				valuePairFlags |= toBitMask(i);
			}
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[142], strings[143] + (valuePairFlags));
		return valuePairFlags;

	}

	private byte[] buildBlockBitmap(byte[] blockOptions) {

		// 64 bits in 8 bytes: block b sets bit b mod 8 in byte b/8.
		byte[] blockBitMap = new byte[8];

		for (int i = 0; i < blockOptions.length; i++) {

			if (blockOptions[i] >= 8) {
				// Example: block 21 gives byteCount 2 and bitCount 13; the loop reduces 13 to 5,
				// so byte 2 gets 0x20. Blocks 64 to 127 give byteCount 8 or more and throw
				// ArrayIndexOutOfBoundsException.
				int byteCount = (blockOptions[i] / 8);
				int bitCount = (blockOptions[i] - 8);
				while (bitCount >= 8) {
					bitCount = bitCount - 8;
				}
				blockBitMap[byteCount] |= toBitMask(bitCount);
			} else {
				// Blocks 0 to 7 set their bit in byte 0. A block number above 127 is negative as a
				// byte, lands here, and sets nothing because toBitMask returns 0 for it.
				blockBitMap[0] |= toBitMask(blockOptions[i]);
			}

		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[89],
				strings[88] + utility.byteToHexString(blockBitMap));
		return blockBitMap;
	}

	/**
	 * Maps 0 to 7 to a single-bit mask (1 shifted left by the value) and any other value,
	 * including negatives, to 0. The 0x80 case needs a cast because it is outside the signed byte
	 * range.
	 */
	private byte toBitMask(int value) {
		switch (value) {
		case 0:
			return 0x01;
		case 1:
			return 0x02;
		case 2:
			return 0x04;
		case 3:
			return 0x08;
		case 4:
			return 0x10;
		case 5:
			return 0x20;
		case 6:
			return 0x40;
		case 7:
			return (byte) 0x80;
		default:
			return 0x00;
		}
	}

}

/*
 * Exposes the tag-tamper card's operations by checking arguments, logging them, and handing each
 * one to a command object run through the shared CommandProcessor.INS, or to a CommandChunker for
 * chunked file reads. The constructor must run first: it clears any session held by
 * AuthSessionManager and points the shared logger holder and ChainedTransceiver.INSTANCE2 at this
 * instance's modules. Because that state is global, the most recently built instance decides where
 * every command is sent. Several methods chain calls: reads and writes fetch the card's current
 * file settings first, and the originality check combines UID, version and signature reads.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

/**
 * This class handles the readers interaction with the Ntag424Dna Card. This
 * class implements NTAG424 Dna specific commands.
 *
 */
final class NTAG424DNATTImpl implements INTAG424DNATT {

	/**
	 * Supplies the transceiver, logger and crypto used by every command and authenticator built
	 * here; it is handed on rather than copied.
	 */
	private CustomModules modules;

	/**
	 * Runs chunked file reads, built once in the constructor from the same modules.
	 */
	private CommandChunker dataAccess;

	/**
	 * Cached from the modules so every method logs through one logger.
	 */
	private ILogger logger;

	/**
	 * Resets any authenticated session and wires the logger and transceiver of
	 * the given modules.
	 *
	 * @param dnaModules the modules used for logging, transceiving and crypto
	 */
	NTAG424DNATTImpl(CustomModules dnaModules) {

		// A session left authenticated by an earlier instance is cleared so this instance never
		// starts inside a previous session.
		if (AuthSessionManager.getInstance().isAuthenticated()) {
			AuthSessionManager.getInstance().reset();
		}

		this.modules = dnaModules;

		this.logger = dnaModules.getLogger();
		// Both targets are process-wide singletons, so constructing a second instance rewires
		// logging and transceiving for the first one too.
		DesfireLoggerHolder.getInstance().setLogger(dnaModules.getLogger());
		ChainedTransceiver.INSTANCE2.setApduHandler(this.modules.getTransceive());
		dataAccess = new CommandChunker(dnaModules);

	}

	@Override
	public final IReader getReader() {
		return modules.getTransceive().getReader();
	}

	@Override
	public final void authenticateEV2First(int cardKeyNumber, IKeyData data, byte[] pcdCapability2) {
		String logMessage = "Starting authenticateEV2First parameters: cardKeyNumber :" + cardKeyNumber;
		logMessage += " , KeyData:" + data;
		logMessage += " , PCD Capability2 :" + CustomModules.getUtility().byteToHexString(pcdCapability2);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", logMessage);
		// Card key number and key data are validated before any authenticator is built, so bad
		// input fails without touching the card.
		SecureSessionData.validateKeyData(cardKeyNumber, data);
		// The first-authentication variant passes the PCD capability bytes through; the non-first
		// variant below passes null in their place.
		new DesfireAuthenticator(modules).authenticate((byte) cardKeyNumber, pcdCapability2, data);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "AuthenticateEV2First is successful!! ");
	}

	@Override
	public final void authenticateEV2NonFirst(int cardKeyNumber, IKeyData data) {
		String logMessage = "Starting authenticateEV2NonFirst parameters: cardKeyNumber :" + cardKeyNumber;
		logMessage += " , KeyData:" + data;
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", logMessage);
		SecureSessionData.validateCardKeyData(cardKeyNumber, data);
		// The non-first variant uses the same authenticator switched by enableLegacyMode and sends
		// no capability bytes.
		new DesfireAuthenticator(modules).enableLegacyMode().authenticate((byte) cardKeyNumber, null, data);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "AuthenticateEV2NonFirst is successful!! ");
	}

	@Override
	public final void authenticateLRPFirst(int cardKeyNumber, byte[] key, byte[] pcdCapability2) {
		String logMessage = "Starting authenticateLRPFirst parameters: cardKeyNumber :" + cardKeyNumber;
		// The raw key bytes are never logged, only a placeholder.
		logMessage += " , Key: <hidden>";
		logMessage += " , PCD Capability2 :" + CustomModules.getUtility().byteToHexString(pcdCapability2);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", logMessage);
		SecureSessionData.validateKeyBytes(cardKeyNumber, key);
		new LrpAuthSession(modules).authenticate((byte) cardKeyNumber, pcdCapability2, key);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "AuthenticateLRPFirst is successful!! ");
	}

	@Override
	public final void authenticateLRPNonFirst(int cardKeyNumber, byte[] key) {
		String logMessage = "Starting authenticateLRPNonFirst parameters: cardKeyNumber :" + cardKeyNumber;
		logMessage += " , Key: <hidden>";
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", logMessage);
		SecureSessionData.validateCardKeyBytes(cardKeyNumber, key);
		// Same LRP session class as the first variant, switched by enableLrp and with null
		// capability bytes.
		new LrpAuthSession(modules).enableLrp().authenticate((byte) cardKeyNumber, null, key);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "AuthenticateLRPNonFirst is successful!! ");
	}

	@Override
	public final byte[] getVersion() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Get Version API Start");
		// The response is cast to a byte array; readSignature, isNXP and doOriginalityCheck all
		// call this method and index into its result.
		byte[] response = (byte[]) CommandProcessor.INS.execute(new MFPSessionState());
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Get Version API Response successful :" + CustomModules.getUtility().byteToHexString(response));
		return response;
	}

	@Override
	public final void setPICCConfiguration(boolean enableRandomId) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Invoking setPICCConfiguration... enableRandomID: " + enableRandomId);
		byte[] config;
		// The single option byte is 2 when random ID is requested and 0 otherwise, always sent
		// with option id 0.
		if (enableRandomId) {
			config = new byte[] { 2 };
		} else {
			config = new byte[] { 0 };
		}
		CommandProcessor.INS.execute(new WriteFileDataCommand((byte) 0, config));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "setPICCConfiguration successful!!!");

	}

	@Override
	public final void setTagTamperConfiguration(boolean enableTagTamperFeature, byte tagTamperStatusKey) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"SetTagTamper Configuration " + "Parameter:" + "enableTagTamperFeature" + enableTagTamperFeature
						+ "Tag Tamper Status Key" + tagTamperStatusKey);
		// The helper returns the option id in byte 0 and its payload in the remaining bytes.
		byte[] config = MFPSetConfigDataHelper.generateTagTamperConfigData(enableTagTamperFeature, tagTamperStatusKey);
		byte fileId = config[0];
		// A one-byte result has no payload, so null is passed as data; a three-byte result gives
		// id = byte 0 and a two-byte payload.
		byte[] data = config.length > 1 ? Arrays.copyOfRange(config, 1, config.length) : null;
		CommandProcessor.INS.execute(new WriteFileDataCommand(fileId, data));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "setTagTamperConfiguration successful!!!");

	}

	@Override
	public final void setSecureMessagingConfig(boolean enable) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"SetSecureMessagingConfig parameter:" + "SecureMessagingConfig" + String.valueOf(enable));
		byte[] config = MFPSetConfigDataHelper.generateSecureMessagingConfig(enable);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"SetConfig#SM configuration Data:" + CustomModules.getUtility().byteToHexString(config));
		String emessage = "Invalid Set Config Data!!";
		// An empty helper result is rejected here because byte 0 is read as the option id on the
		// next line.
		if (null == config || config.length == 0) {
			throw new UsageException("Invalid Parameters! " + emessage);
		}
		byte fileId = config[0];
		byte[] data = config.length > 1 ? Arrays.copyOfRange(config, 1, config.length) : null;
		CommandProcessor.INS.execute(new WriteFileDataCommand(fileId, data));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "SetSecureMessagingConfig successful!!!");

	}

	@Override
	public final void setCapabilityData(boolean enableLrpMode, byte[] pdCap2Data) {
		// Exactly two capability bytes are required; null or any other length is rejected before
		// logging or building the config.
		if (null == pdCap2Data || pdCap2Data.length != 2) {
			throw new UsageException("Invalid Parameters! PDCap2Data (PDCap2Data[2bytes] = PDCap2.5[1byte]+ PDCap2.6[1byte])");
		}
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Invoking setCapabilityData : enableLRPMode :" + enableLrpMode + "PDCap2Data :"
						+ CustomModules.getUtility().byteToHexString(pdCap2Data));
		byte[] config = MFPSetConfigDataHelper.generateCapabilityDataConfig(enableLrpMode, pdCap2Data);
		byte fileId = config[0];
		byte[] data = config.length > 1 ? Arrays.copyOfRange(config, 1, config.length) : null;
		CommandProcessor.INS.execute(new WriteFileDataCommand(fileId, data));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "setCapabilityData successful!!");

	}

	@Override
	public final void setFailedAuthenticationCounterConfiguration(boolean enableFailedCounterOption, int totalLimit,
			int decrementValue) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Invoking Set Failed Authentication Counter Configuration... " + "(enableFailedCounterOption: "
						+ enableFailedCounterOption + ", Total limit: " + totalLimit + ", Decrement value: "
						+ decrementValue + ")");
		byte[] config = MFPSetConfigDataHelper.generateFailedAuthenticationCounterConfig(enableFailedCounterOption,
				totalLimit, decrementValue);
		String emessage = "Invalid Set Config Data!!";
		// Same guard as in setSecureMessagingConfig, so an empty config never reaches the index of
		// byte 0.
		if (null == config || config.length == 0) {
			throw new UsageException("Invalid Parameters! " + emessage);
		}
		byte fileId = config[0];
		byte[] data = config.length > 1 ? Arrays.copyOfRange(config, 1, config.length) : null;
		CommandProcessor.INS.execute(new WriteFileDataCommand(fileId, data));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Set Failed Authentication Counter Configuration successful!!!");

	}

	@Override
	public final void setHardwareConfiguration(MFPCard.HardwareOption hardwareConfiguration) {

		// Null is rejected first because toString is called on the option for the log line.
		if (null == hardwareConfiguration) {
			throw new UsageException("Invalid Parameters! hardware option");
		}
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Invoking setHardwareConfiguration... " + "(hardwareConfiguration: "
						+ hardwareConfiguration.toString() + ")");
		byte[] config = MFPSetConfigDataHelper.generateHardwareConfigData(hardwareConfiguration);
		byte fileId = config[0];
		byte[] data = config.length > 1 ? Arrays.copyOfRange(config, 1, config.length) : null;
		CommandProcessor.INS.execute(new WriteFileDataCommand(fileId, data));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Set Hardware Configuration successful!!!");

	}

	@Override
	public final void changeKey(int keyNumber, byte[] currentKey, byte[] newKey, byte keyVersion) {
		// Null or empty keys give the generic data error; the checks that follow then require
		// exactly 16 bytes for each key.
		if ((null == currentKey) || (currentKey.length == 0)) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		if ((null == newKey) || (newKey.length == 0)) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		if(currentKey.length != 16 ) {
			throw new UsageException("Invalid key length");
		}
		if(newKey.length != 16) {
			throw new UsageException("Invalid key length");
		}

		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"ChangeKey Parameters:--- Key Number " + keyNumber + "Current Key <hidden>"
						+ "New Key <hidden>" + "New Key Version "
						+ CustomModules.getUtility().dumpBytes(new byte[] { keyVersion }));
		// Both the current and new key are handed to the command together with the new version
		// byte.
		CommandProcessor.INS.execute(new WriteCrcCommand(keyNumber, currentKey, newKey, keyVersion));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Change key successful!");

	}

	@Override
	public final byte getKeyVersion(int keyNumber) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"GetKeyVersion Parameter:--- Key Number: " + String.valueOf(keyNumber));
		// The int key number is narrowed to a byte, so 257 becomes 1; the command result is a
		// boxed Byte that is unboxed here.
		byte result = ((Byte) CommandProcessor.INS.execute(new GetKeyVersionCommand((byte) keyNumber))).byteValue();
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "GetKeyVersion Response : " + String.valueOf(result));
		return result;
	}

	@Override
	public final void changeFileSettings(int fileNumber, NTAG424DNATTFileSettings fileSettings) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"changeFileSettings Parameters:--- File Number: " + fileNumber + "FileSettings: " + fileSettings);
		// Only file numbers 1 to 3 are accepted; anything else falls through to the exception at
		// the end.
		if ((fileNumber > 0 && fileNumber <= 3)) {
			SecureSessionData.validateSdmTTSettings(fileSettings);
			// SDM settings are allowed only for file 2, so enabling SDM on file 1 or 3 throws
			// before any card traffic.
			if (fileSettings.isSDMEnabled()) {
				if (fileNumber != 2) {
					throw new UsageException("Invalid Parameters! {SDM Enabled for non supported file}");
				}
			}
			// The card's current settings are read first and passed beside the new ones, which
			// costs one extra command exchange.
			NTAG424DNATTFileSettings existingFileSettings = getFileSettings(fileNumber);
			CommandProcessor.INS
					.execute(new ChangeFileSettingsCommand(fileNumber, fileSettings, existingFileSettings));
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Change file setting successful!!");

		} else {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}

	}

	@Override
	public final NTAG424DNATTFileSettings getFileSettings(int fileNumber) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"getFileSettings Parameters:--- File Number: " + String.valueOf(fileNumber));
		// The same 1 to 3 range as the other file methods; raw settings bytes are parsed into the
		// settings object returned.
		if (fileNumber > 0 && fileNumber <= 3) {
			byte[] data = (byte[]) CommandProcessor.INS.execute(new GetFileDataCommand(fileNumber));
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
					"Raw File Settings :" + CustomModules.getUtility().byteToHexString(data));
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Get file setting successful!!");
			return NTAG424DNATTFileSettingsHelper.parse(data);
		} else {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
	}

	@Override
	public final byte[] readData(int fileNumber, int offset, int length) {
		if (fileNumber > 0 && fileNumber <= 3) {

			// Negative offset or length is rejected; a length of zero still goes to the chunker.
			if (offset < 0) {
				throw new UsageException("Invalid Parameters! " + " Offset");
			}
			if (length < 0) {
				throw new UsageException("Invalid Parameters! " + " Length");
			}

			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Read data parameters: " + "FileNumber: " + fileNumber
					+ " offset: " + offset + " length: " + length);
			// Settings are read from the card on each call so the chunker gets the file's real
			// layout.
			byte[] data = dataAccess.readChunked(fileNumber, length, offset, getFileSettings(fileNumber));
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
					"Read data response : " + CustomModules.getUtility().dumpBytes(data));
			return data;
		} else {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}

	}

	/**
	 * Uses the caller's settings instead of reading them from the card, saving one exchange, so
	 * the result depends on those settings matching the card.
	 */
	@Override
	public final byte[] readData(int fileNumber, int offset, int length, NTAG424DNATTFileSettings fileSettings) {
		if (fileNumber > 0 && fileNumber <= 3) {

			if (offset < 0) {
				throw new UsageException("Invalid Parameters! " + " Offset");
			}
			if (length < 0) {
				throw new UsageException("Invalid Parameters! " + " Length");
			}
			// The caller's settings are validated here because no card read takes place to supply
			// them.
			SecureSessionData.validateSdmTTSettings(fileSettings);
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Read data parameters: " + "FileNumber: " + fileNumber
					+ " offset: " + offset + " length: " + length);
			byte[] data = dataAccess.readChunked(fileNumber, length, offset, fileSettings);
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
					"Read data response : " + CustomModules.getUtility().dumpBytes(data));
			return data;

		} else {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}

	}

	@Override
	public final byte[] readData(int fileNumber, int offset, int length, MFPCard.CommunicationMode commMode,
			byte readAccessKeyNo, byte readWriteAccessKeyNo) {
		// Argument checks run in order: file number, offset, length, then a non-null communication
		// mode.
		if (!(fileNumber > 0 && fileNumber <= 3)) {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + " Offset");
		}
		if (length < 0) {
			throw new UsageException("Invalid Parameters! " + " Length");
		}
		if (null == commMode) {
			throw new UsageException("Invalid Parameters! ");
		}
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Read data params (with access rights): " + "FileNumber: " + fileNumber + " offset: " + offset
						+ " length: " + length + " commMode: " + commMode + " readAccess: " + readAccessKeyNo
						+ " readWriteAccess: " + readWriteAccessKeyNo);
		// The card's settings supply the file size; the caller's mode and key numbers are passed
		// to the chunker beside it.
		NTAG424DNATTFileSettings fileSettings = getFileSettings(fileNumber);
		MFPDESFireFile.FileSettings desfireFileSettings = fileSettings;
		SecureSessionData.validateSdmTTSettings(fileSettings);

		byte[] settingsBytes = NTAG424DNATTFileSettings.toByteArray(desfireFileSettings);
		if (null == settingsBytes || settingsBytes.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		// Only data files are accepted; serialized settings must also be non-empty before this
		// type check.
		if (desfireFileSettings.fileType != MFPDESFireFile.FileType.DATA_FILE) {
			throw new UsageException("Invalid file type");
		}
		byte[] data = dataAccess.writeChunked(fileNumber, length, offset, commMode, readAccessKeyNo,
				readWriteAccessKeyNo, SecureSessionData.getFileSize(desfireFileSettings));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Read data response : " + CustomModules.getUtility().dumpBytes(data));
		return data;

	}

	@Override
	public final void writeData(int fileNumber, int offset, byte[] data) {
		// Convenience write that takes mode and key numbers from the card's current settings.
		if (fileNumber > 0 && fileNumber <= 3) {
			if (offset < 0) {
				throw new UsageException("Invalid Parameters! " + " Offset");
			}
			if ((null == data) || (data.length == 0)) {
				throw new UsageException("Invalid Parameters! {data}");
			}
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "WriteData Parameter: " + "FileNumber " + fileNumber
					+ " Offset " + offset + " Data " + CustomModules.getUtility().dumpBytes(data));
			NTAG424DNATTFileSettings fileSettings = getFileSettings(fileNumber);
			MFPDESFireFile.FileSettings desfireFileSettings = fileSettings;
			SecureSessionData.validateSdmTTSettings(fileSettings);

			byte[] settingsBytes = NTAG424DNATTFileSettings.toByteArray(desfireFileSettings);
			if (null == settingsBytes || settingsBytes.length == 0) {
				throw new UsageException("Invalid Parameters! {data}");
			}
			if (desfireFileSettings.fileType != MFPDESFireFile.FileType.DATA_FILE) {
				throw new UsageException("Invalid file type");
			}
			// The file's write-access key goes in the parameter named readAccessKeyNo, and its
			// read-write key in the next one.
			writeData(fileNumber, offset, data, desfireFileSettings.getCommunicationMode(), desfireFileSettings.getWriteAccess(),
					desfireFileSettings.getReadWriteAccess());
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Write data API successful!!");

		} else {
			throw new UsageException("Invalid Parameters! {fileNumber}");

		}
	}

	@Override
	public final void writeData(int fileNumber, int offset, byte[] data, NTAG424DNATTFileSettings fileSettings) {
		if (fileNumber > 0 && fileNumber <= 3) {

			// This variant checks data before offset, the reverse of the other two overloads, so a
			// call failing both reports the data error.
			if ((null == data) || (data.length == 0)) {
				throw new UsageException("Invalid Parameters! {data}");
			}
			if (offset < 0) {
				throw new UsageException("Invalid Parameters! " + " Offset");
			}

			SecureSessionData.validateSdmTTSettings(fileSettings);
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "WriteData Parameter: " + "Offset " + fileNumber
					+ " Offset " + offset + " Data " + CustomModules.getUtility().dumpBytes(data));
			// The caller's settings supply the mode and access keys without reading the card.
			writeData(fileNumber, offset, data, fileSettings.getCommunicationMode(), fileSettings.getWriteAccess(),
					fileSettings.getReadWriteAccess());
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Write data API successful!!");

		} else {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}

	}

	@Override
	public final void writeData(int fileNumber, int offset, byte[] data, MFPCard.CommunicationMode commMode,
			byte readAccessKeyNo, byte readWriteAccessKeyNo) {
		// The other two writeData overloads end here; this is the only one that sends a
		// WriteDataCommand.
		if (fileNumber > 0 && fileNumber <= 3) {
			if (offset < 0) {
				throw new UsageException("Invalid Parameters! " + " Offset");
			}
			if ((null == data) || (data.length == 0)) {
				throw new UsageException("Invalid Parameters! {data}");
			}
			// An Unknown communication mode is rejected like null because the command cannot
			// choose a protection level from it.
			if (commMode == null || (commMode == MFPCard.CommunicationMode.Unknown)) {
				throw new UsageException("Invalid Parameters! { Communication Mode }");
			}
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "WriteData Parameter: " + "FileNumber " + fileNumber
					+ " Offset " + offset + " Data " + CustomModules.getUtility().dumpBytes(data));
			CommandProcessor.INS.execute(new WriteDataCommand(fileNumber, offset, data, commMode, readAccessKeyNo,
					readWriteAccessKeyNo));

			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Write data successful!!");
		} else {

			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
	}

	@Override
	public final void isoSelectPICC() {
		// Runs the select command with no arguments and discards any result.
		CommandProcessor.INS.execute(new SelectNdefApplicationCommand());
	}

	@Override
	public final byte[] isoSelectApplicationByDFName(byte[] dfName) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Invoking isoSelectApplicationByDFName...");
		// The DF name must be 1 to 16 bytes; a 17-byte name or an empty array throws before any
		// command is built.
		if ((null == dfName) || (dfName.length == 0) || (dfName.length > 16)) {
			throw new UsageException("DfName cannot be NULL. It should be {0 < DFName <= 16 bytes}!!!");
		}
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"isoSelectApplicationByDFName Parameters:--- " + "DF Name: "
						+ CustomModules.getUtility().byteToHexString(dfName));

		byte[] data = (byte[]) CommandProcessor.INS.execute(new WriteDataCommand2(dfName));

		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"isoSelectApplicationByDFName RESULT: " + CustomModules.getUtility().dumpBytes(data));

		return data;
	}

	@Override
	public final byte[] isoSelectApplicationByFileID(byte[] fileId) {

		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Invoking isoSelectApplicationByFileID...");

		// A file identifier of one or two bytes is accepted; longer, empty or null identifiers are
		// rejected.
		if (fileId == null || (fileId.length == 0) || fileId.length > 2) {
			throw new UsageException("Invalid ISO File ID!!!");
		}

		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"isoSelectApplicationByFileID Parameters:--- " + "File Identifier: "
						+ CustomModules.getUtility().byteToHexString(fileId));

		byte[] result = (byte[]) CommandProcessor.INS.execute(new WriteReversedDataCommand(fileId));

		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"isoSelectApplicationByFileID RESULT: " + CustomModules.getUtility().byteToHexString(result));
		return result;
	}

	@Override
	public final byte[] isoReadBinary(int offset, int bytesToRead) {

		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"ISOReadBinary Parameters: " + "Offset: " + offset + "BytestoRead: " + bytesToRead);
		// Delegates with a null file id, so range checks and logging happen only in the
		// three-argument overload.
		return isoReadBinary(null, offset, bytesToRead);
	}

	@Override
	public final byte[] isoReadBinary(byte[] fileId, int offset, int bytesToRead) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Invoking ISO Read Binary...");

		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + " Offset");
		}
		if (bytesToRead < 0) {
			throw new UsageException("Invalid Parameters! " + " BytesToRead");
		}
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"ISOReadBinary Parameters: " + "FileID: " + CustomModules.getUtility().byteToHexString(fileId)
						+ "Offset: " + offset + " BytesToRead: " + bytesToRead);
		// A null file id is passed straight into the command, as the two-argument overload does.
		byte[] data = (byte[]) CommandProcessor.INS.execute(new ReadDataCommand(fileId, offset, bytesToRead));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"ISOReadBinary Response: " + CustomModules.getUtility().byteToHexString(data));
		return data;
	}

	@Override
	public final void isoUpdateBinary(byte[] fileId, int offset, byte[] data) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Invoking ISO Update binary...");
		// Offset and data are validated together by the shared helper before the chunked write
		// command is built.
		SecureSessionData.validateDataOffset(offset, data);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"ISOUpdateBinary Parameters: " + "FileID: " + CustomModules.getUtility().byteToHexString(fileId)
						+ "Offset: " + offset + " Data: " + CustomModules.getUtility().byteToHexString(data));
		CommandProcessor.INS.execute(new ChunkedWriteCommand(fileId, offset, data));

	}

	@Override
	public final byte[] readSignature() {

		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", " Read Signature Command Invoked ");
		// The session state is read before getVersion is called, since the exception below depends
		// on both.
		boolean isAuth = AuthSessionManager.getInstance().isAuthenticated();
		// Each byte becomes two hex characters, so characters 28 to 41 are bytes 14 to 20 of the
		// version response, the same seven bytes doOriginalityCheck copies.
		String uid = CustomModules.getUtility().byteToHexString(getVersion()).substring(28, 42);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", " UID: " + uid + " AuthState " + isAuth);
		// An all-zero UID while unauthenticated throws before the signature command is sent; once
		// authenticated, the signature is read regardless.
		if ("00000000000000".equals(uid) && !isAuth) {

			throw new UsageException(
					"PICC is configured for Random ID, an authentication with any authentication key is required");
		}
		byte[] data = (byte[]) CommandProcessor.INS.execute(new GetSignatureCommand());
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				" Read Signature Response: " + CustomModules.getUtility().dumpBytes(data));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", " Signature Length: " + data.length);
		return data;
	}

	@Override
	public final byte[] getFileCounters(int fileNumber) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Invoking Get FIle Counters...");
		if (fileNumber > 0 && fileNumber <= 3) {
			NTAG424DNATTFileSettings existingFileSettings = getFileSettings(fileNumber);
			// File counters are requested only for files whose current settings have SDM enabled.
			if ((null == existingFileSettings) || (!existingFileSettings.isSDMEnabled())) {
				throw new UsageException("Invalid Parameters!  SDM is not enable!");
			}
			SecureSessionData.validateSdmTTSettings(existingFileSettings);
			byte[] response = (byte[]) CommandProcessor.INS
					.execute(new FileCounterCommand(fileNumber, existingFileSettings));
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
					"GetFileCounters Result: " + CustomModules.getUtility().dumpBytes(response));
			return response;
		} else {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}

	}

	@Override
	public final boolean verifySecureDynamicMessagingMacWithAESMode(byte[] sdmInputData, byte[] uid,
			byte[] sdmNfcCounter, byte[] sdmFileReadKey, byte[] macToVerify) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Verifying SDM MAC AES Mode");
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				" SDM MAC I/p :" + CustomModules.getUtility().byteToHexString(sdmInputData));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				" UID :" + CustomModules.getUtility().byteToHexString(uid));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				" SDM CRT :" + CustomModules.getUtility().byteToHexString(sdmNfcCounter));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				" SDM MAC To Verify :" + CustomModules.getUtility().byteToHexString(macToVerify));
		// The uid and counter may be null but not empty; sdmInputData has no guard and is only
		// logged here.
		if (null != uid && uid.length == 0) {
			throw new UsageException("Invalid Parameter:[uid]");
		}
		if (null != sdmNfcCounter && sdmNfcCounter.length == 0) {
			throw new UsageException("Invalid Parameter:[sdmNfcCounter]");
		}
		if (null == sdmFileReadKey) {
			throw new UsageException("Invalid Parameter:[sdmFileReadKey]");
		}
		if (null == macToVerify || macToVerify.length == 0) {
			throw new UsageException("Invalid Parameter: macToVerify");
		}
		// All inputs are passed unchanged to the shared verifier together with the modules for
		// crypto.
		return ResponseAPDU.verifySunMacSv2(modules, sdmInputData, uid, sdmNfcCounter, sdmFileReadKey, macToVerify);
	}

	@Override
	public final boolean verifySecureDynamicMessagingMacWithLRPMode(byte[] sdmInputData, byte[] uid,
			byte[] sdmNfcCounter, byte[] sdmFileReadKey, byte[] macToVerify) {

		// Unlike the AES variant, this one requires non-empty input data and a non-empty key.
		if (null == sdmInputData || sdmInputData.length == 0) {
			throw new UsageException("Invalid Parameter:[sdmInputData]");
		}
		if (null != uid && uid.length == 0) {
			throw new UsageException("Invalid Parameter:[uid]");
		}
		if (null != sdmNfcCounter && sdmNfcCounter.length == 0) {
			throw new UsageException("Invalid Parameter:[sdmNfcCounter]");
		}
		if (null == sdmFileReadKey || sdmFileReadKey.length == 0) {
			throw new UsageException("Invalid Parameter:[sdmFileReadKey]");
		}
		if (null == macToVerify || macToVerify.length == 0) {
			throw new UsageException("Invalid Parameter: macToVerify");
		}
		return ResponseAPDU.verifySunMacSv1(modules, sdmInputData, uid, sdmNfcCounter, sdmFileReadKey, macToVerify);
	}

	@Override
	public final TagTamper getTTStatus() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Invoking Get TT Status...");
		// The command result is cast to TagTamper and both its permanent and current status are
		// logged.
		TagTamper response = (TagTamper) CommandProcessor.INS.execute(new GetTamperStatusCommand());
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Get TT Status Response: " + "Permanent Status: " + response.getPermanentStatus());
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Get TT Status Response: " + "Current Status: " + response.getCurrentStatus());
		return response;
	}

	@Override
	public final byte[] getCardUID() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Invoking Get Card UID...");
		// Reads the UID through a card command, unlike getUID below, which asks the reader.
		byte[] result = (byte[]) CommandProcessor.INS.execute(new GetCardUidCommand());
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"GetCardUID RESULT: " + CustomModules.getUtility().dumpBytes(result));
		return result;
	}

	@Override
	public final String getDeliveryType() {
		// Fixed string, returned without contacting the card.
		return "NT4H2421TT";

	}

	@Override
	public final CardType getType() {
		return CardType.NTAG424DNATagTamper;
	}

	@Override
	public final int getTotalMemory() {
		// Fixed constant, returned without contacting the card.
		return 416;
	}

	@Override
	public final byte[] getUID() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Invoking Get UID...");
		// The UID comes from the reader side rather than from a card command.
		byte[] result = new ReaderUidProvider(modules).getUid();
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"GetUID RESULT: " + CustomModules.getUtility().dumpBytes(result));
		return result;
	}

	@Override
	public final byte[] getManufacturerUID() {
		return getCardUID();

	}

	@Override
	public final boolean isNXP() {
		// True only when the first byte of a fresh version response is 0x04; each call sends a new
		// version command.
		if (getVersion()[0] == 0x04) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean doOriginalityCheck() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Performing Originality check...");
		byte[] cardUid = getCardUID();
		// When the card UID command returns nothing, the seven bytes 14 to 20 of the version
		// response are used instead.
		if (null == cardUid || cardUid.length == 0) {
			cardUid = Arrays.copyOfRange(getVersion(), 14, 21);
		}
		// The signature from readSignature is checked against a fixed hex-encoded key over the
		// UID; readSignature can throw for an unauthenticated random-ID card.
		boolean result = modules.getCrypto().getECDSASecp224CryptoGram().
				verifySignature("048A9B380AF2EE1B98DC417FECC263F8449C7625CECE82D9B916C992DA209D68422B81EC20B65A66B5102A61596AF3379200599316A00A1410",
						readSignature(), cardUid);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", " Originality check result : " + result);
		return result;
	}

	@Override
	public final void writeNDEF(INdefMessage ndefMessage) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Write NDEF start");
		if (ndefMessage == null) {
			throw new UsageException("Invalid Parameters! ");
		}
		byte[] ndefBytes = ndefMessage.toByteArray();
		// The length is written in two bytes, high byte first: a 300-byte message gives 0x01 and
		// 0x2C.
		byte[] twoBytesValueArray = { (byte) (ndefBytes.length >> 8), (byte) (ndefBytes.length) };
		byte[] writeData = CustomModules.getUtility().append(twoBytesValueArray, ndefBytes);
		// The prefixed message is written from offset 0 with a null file id, using the chunked
		// update path.
		isoUpdateBinary(null, 0, writeData);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Write NDEF successful");

	}

	@Override
	public final INdefMessage readNDEF() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Read NDEF start");
		byte[] lengthRaw;
		lengthRaw = isoReadBinary(0, 2);
		// An empty or null length read yields a null message rather than an exception.
		if (null == lengthRaw || lengthRaw.length == 0) {
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Read NDEF result: null");
			return null;
		}
		byte[] ndefLengthRaw = CustomModules.getUtility().reverseBytes(lengthRaw);
		// The two length bytes are reversed before bytesToInt, and that many bytes are read
		// starting after the two-byte prefix.
		byte[] rawMessage = isoReadBinary(2, CustomModules.getUtility().bytesToInt(ndefLengthRaw));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Read NDEF result:" + CustomModules.getUtility().byteToHexString(rawMessage));
		return new NdefMessageWrapper(rawMessage);
	}

}

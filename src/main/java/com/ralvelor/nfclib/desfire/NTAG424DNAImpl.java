/*
 * Implements the card interface for this tag type by checking arguments, logging them and turning
 * each call into a command object run through the shared CommandProcessor.INS singleton. The
 * constructor must run first: it clears any authenticated session left in the AuthSessionManager
 * singleton and points the shared logger holder and ChainedTransceiver.INSTANCE2 at this
 * instance's modules, so later commands go through them. The authentication methods set session
 * state that is held outside this class, and readSignature checks that state. The higher-level
 * calls, such as writeNDEF, readNDEF, the writeData chain and doOriginalityCheck, are built from
 * the lower-level ones here and often read file settings or version data from the card first.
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
 * Package-private and final, so instances can only be created from within this package through the
 * constructor below.
 */
final class NTAG424DNAImpl implements INTAG424DNA {

	/**
	 * Source of the transceiver, logger, utility and crypto helpers that the methods use; set once
	 * in the constructor.
	 */
	private CustomModules customModules;
	private ILogger logger;
	/**
	 * Built in the constructor from the same modules; the read paths here call ChunkedDataCommands
	 * through its static methods.
	 */
	private ChunkedDataCommands dataHelper;
	
	@Override
	public final IReader getReader() {
		// The reader is taken from the transceiver inside the modules rather than from a stored
		// field.
		return customModules.getTransceive().getReader();
	}

	NTAG424DNAImpl(CustomModules customModules) {
		/* Reset Auth session of previous card */
		if (AuthSessionManager.getInstance().isAuthenticated()) {
			AuthSessionManager.getInstance().reset();
		}
		this.customModules = customModules;
		this.logger = customModules.getLogger();
		// The logger holder and ChainedTransceiver.INSTANCE2 are also singletons; creating another
		// instance points them at that instance's modules for every caller.
		DesfireLoggerHolder.getInstance().setLogger(customModules.getLogger());
		ChainedTransceiver.INSTANCE2.setApduHandler(customModules
				.getTransceive());
		dataHelper = new ChunkedDataCommands(customModules);
	}

	@Override
	public final void authenticateEV2First(int keyNo, IKeyData keyData,
			byte[] pdCapBytes) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Starting authenticateEV2First parameters: cardKeyNumber :"
						+ keyNo + " , KeyData:" + keyData
						+ " , PCD Capability2 :"
						+ customModules.getUtility().byteToHexString(pdCapBytes));
		// Validation runs before any card exchange, so bad key data fails without touching the
		// card.
		SecureSessionData.validateKeyData(keyNo, keyData);
		DesfireAuthenticator auth = new DesfireAuthenticator(customModules);
		// The key number is narrowed to a byte, so values above 127 wrap: 200 becomes -56.
		auth.authenticate((byte) keyNo, pdCapBytes, keyData);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"AuthenticateEV2First is successful!! ");
	}

	@Override
	public final void authenticateEV2NonFirst(int keyNo, IKeyData keyData) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Starting authenticateEV2NonFirst parameters: cardKeyNumber :"
						+ keyNo + " , KeyData:" + keyData);
		SecureSessionData.validateCardKeyData(keyNo, keyData);
		DesfireAuthenticator auth = new DesfireAuthenticator(customModules);
		// Non-first authentication sends no capability bytes (null) and switches the authenticator
		// into its legacy mode before running.
		auth.enableLegacyMode().authenticate((byte) keyNo, null, keyData);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"AuthenticateEV2NonFirst is successful!! ");
	}

	@Override
	public final void authenticateLRPFirst(int keyNo, byte[] keyBytes,
			byte[] pdCapBytes) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Starting authenticateLRPFirst parameters: cardKeyNumber :"
						+ keyNo
						+ " , PCD Capability2 :"
						+ customModules.getUtility().byteToHexString(pdCapBytes));
		SecureSessionData.validateKeyBytes(keyNo, keyBytes);
		LrpAuthSession lrpAuthSession = new LrpAuthSession(customModules);
		// The first LRP authentication uses the session's default mode and passes the capability
		// bytes; the non-first variant below enables LRP and passes null instead.
		lrpAuthSession.authenticate((byte) keyNo, pdCapBytes, keyBytes);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"AuthenticateLRPFirst is successful!! ");
	}

	@Override
	public final void authenticateLRPNonFirst(int keyNo, byte[] keyBytes) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Starting authenticateLRPNonFirst parameters: cardKeyNumber :"
						+ keyNo);
		SecureSessionData.validateCardKeyBytes(keyNo, keyBytes);
		LrpAuthSession lrpAuthSession = new LrpAuthSession(customModules);
		lrpAuthSession.enableLrp().authenticate((byte) keyNo, null, keyBytes);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"AuthenticateLRPNonFirst is successful!! ");
	}

	@Override
	public final byte[] getVersion() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Get Version API Start");
		// The command processor returns Object, so the result is cast; readSignature, isNXP and
		// doOriginalityCheck all reuse this raw version array.
		byte[] versionBytes = (byte[]) CommandProcessor.INS
				.execute(new MFPSessionState());
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Get Version API Response successful :"
						+ customModules.getUtility().byteToHexString(
								versionBytes));
		return versionBytes;
	}

	@Override
	public final void setPICCConfiguration(boolean isRandomIDEnabled) {
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"Invoking setPICCConfiguration... enableRandomID: "
						+ isRandomIDEnabled);
		byte[] configData;
		// Random ID enabled maps to config byte 0x2 and disabled maps to 0x0; the single byte is
		// written with tag 0.
		if (isRandomIDEnabled) {
			configData = new byte[] { 0x2 };
		} else {
			configData = new byte[] { 0x0 };
		}
		CommandProcessor.INS.execute(new WriteFileDataCommand((byte) 0,
				configData));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"setPICCConfiguration successful!!!");
	}

	@Override
	public final void setSecureMessagingConfig(boolean isSecureMsgRequired) {
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"SetSecureMessagingConfig parameter:SecureMessagingConfig"
						+ isSecureMsgRequired);
		byte[] configData = MFPSetConfigDataHelper
				.generateSecureMessagingConfig(isSecureMsgRequired);
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"SetConfig#SM configuration Data:"
						+ customModules.getUtility().byteToHexString(configData));
		// The helper output is checked because its first byte is taken as the tag below; an empty
		// array would otherwise fail on index 0.
		if (configData == null || configData.length == 0) {
			throw new UsageException("Invalid Parameters! "
					+ "Invalid Set Config Data!!");
		}
		// The first byte selects the configuration tag and the rest is the payload. For example,
		// {0x05, 0x01, 0x02} gives tag 0x05 with payload {0x01, 0x02}, while a one-byte array
		// sends a null payload.
		byte tagByte = configData[0];
		CommandProcessor.INS
				.execute(new WriteFileDataCommand(tagByte, configData.length > 1 ? Arrays
						.copyOfRange(configData, 1, configData.length) : null));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"SetSecureMessagingConfig successful!!!");
	}

	@Override
	public final void setCapabilityData(boolean isLRPEnabledInCapabilityData,
			byte[] PDCap2Data) {
		// Exactly two capability bytes are required, and this check runs before anything is logged
		// or sent.
		if (PDCap2Data == null || PDCap2Data.length != 2) {
			throw new UsageException(
					"Invalid Parameters! PDCap2Data (PDCap2Data[2bytes] = PDCap2.5[1byte]+ PDCap2.6[1byte])");
		}
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"Invoking setCapabilityData : enableLRPMode :"
						+ isLRPEnabledInCapabilityData
						+ "PDCap2Data :"
						+ customModules.getUtility().byteToHexString(PDCap2Data));
		byte[] configData = MFPSetConfigDataHelper.generateCapabilityDataConfig(
				isLRPEnabledInCapabilityData, PDCap2Data);
		// Same tag-plus-payload split as in setSecureMessagingConfig.
		byte tagByte = configData[0];
		CommandProcessor.INS
				.execute(new WriteFileDataCommand(tagByte, configData.length > 1 ? Arrays
						.copyOfRange(configData, 1, configData.length) : null));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"setCapabilityData successful!!");
	}

	@Override
	public final void setFailedAuthenticationCounterConfiguration(
			boolean isFailedCounterOptionEnabled, int totalFailedLimit,
			int decrementFailedLimit) {
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"Invoking Set Failed Authentication Counter Configuration... (enableFailedCounterOption: "
						+ isFailedCounterOptionEnabled + ", Total limit: "
						+ totalFailedLimit + ", Decrement value: "
						+ decrementFailedLimit + ")");
		byte[] configData = MFPSetConfigDataHelper
				.generateFailedAuthenticationCounterConfig(
						isFailedCounterOptionEnabled, totalFailedLimit,
						decrementFailedLimit);
		// The helper result is checked as in setSecureMessagingConfig; a null or empty result
		// surfaces as this UsageException before any card exchange.
		if (configData == null || configData.length == 0) {
			throw new UsageException("Invalid Parameters! "
					+ "Invalid Set Config Data!!");
		}
		byte tagByte = configData[0];
		CommandProcessor.INS
				.execute(new WriteFileDataCommand(tagByte, configData.length > 1 ? Arrays
						.copyOfRange(configData, 1, configData.length) : null));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Set Failed Authentication Counter Configuration successful!!!");

	}

	@Override
	public final void setHardwareConfiguration(MFPCard.HardwareOption hardwareOption) {
		// Null is rejected before logging, because toString is called on the option.
		if (hardwareOption == null) {
			throw new UsageException("Invalid Parameters! hardware option");
		}
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Invoking setHardwareConfiguration... (hardwareConfiguration: "
						+ hardwareOption.toString() + ")");
		byte[] configData = MFPSetConfigDataHelper
				.generateHardwareConfigData(hardwareOption);
		byte tagByte = configData[0];
		CommandProcessor.INS
				.execute(new WriteFileDataCommand(tagByte, configData.length > 1 ? Arrays
						.copyOfRange(configData, 1, configData.length) : null));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Set Hardware Configuration successful!!!");
	}

	@Override
	public final void changeKey(int cardKeyNumber, byte[] currentKey,
			byte[] newKey, byte newKeyVersion) {
		// Both keys must be non-null and non-empty, then exactly 16 bytes long. Because of this
		// order, a null key reports the data message, while a 15-byte key reports the key-length
		// message.
		if (currentKey == null || currentKey.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		if (newKey == null || newKey.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		if (currentKey.length != 16) {
			throw new UsageException("Invalid key length");
		}
		if (newKey.length != 16) {
			throw new UsageException("Invalid key length");
		}
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"ChangeKey Parameters:--- Key Number "
						+ cardKeyNumber
						+ "New Key Version "
						+ customModules.getUtility().dumpBytes(
								new byte[] { newKeyVersion }));
		// The key number, both keys and the version are packed into one command object, with the
		// key number still an int.
		WriteCrcCommand ChangeKey = new WriteCrcCommand(cardKeyNumber,
				currentKey, newKey, newKeyVersion);
		CommandProcessor.INS.execute(ChangeKey);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Change key successful!");

	}

	@Override
	public final byte getKeyVersion(int cardKeyNumber) {
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"GetKeyVersion Parameter:--- Key Number: "
						+ cardKeyNumber);
		// The result is cast to Byte and unboxed into the primitive return value.
		byte keyVersion = (Byte) CommandProcessor.INS.execute(new GetKeyVersionCommand(
						(byte) cardKeyNumber));
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"GetKeyVersion Response : "
						+ keyVersion);
		return keyVersion;

	}

	@Override
	public final void changeFileSettings(int fileNumber,
			NTAG424DNAFileSettings settings) {
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"changeFileSettings Parameters:--- File Number: "
						+ fileNumber + "FileSettings: " + settings);

		// Only file numbers 1 to 3 are accepted; both 0 and 4 throw.
		if(fileNumber <= 0 || fileNumber > 3) {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
		SecureSessionData.validateSdmSettings(settings);
		// SDM may be enabled only on file 2; this check runs after validateSdmSettings has seen
		// the settings.
		if(settings.isSDMEnabled() && fileNumber != 2) {
			throw new UsageException("Invalid Parameters! {SDM Enabled for non supported file}");
		}
		// The current settings are read from the card first, which costs an extra exchange, and
		// are handed to the command together with the new ones.
		NTAG424DNAFileSettings existingSettings = getFileSettings(fileNumber);
		ChangeFileSettingsCommand changeFileSettingsCommand = new ChangeFileSettingsCommand(
				fileNumber, settings, existingSettings);
		CommandProcessor.INS.execute(changeFileSettingsCommand);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Change file setting successful!!");
	}

	@Override
	public final NTAG424DNAFileSettings getFileSettings(int fileNumber) {
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"getFileSettings Parameters:--- File Number: "
						+ fileNumber);
		if(fileNumber <= 0 || fileNumber > 3) {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
		// The raw bytes are parsed only after both log lines, so a parse failure occurs after the
		// success message has been logged.
		byte[] rawFileSetting = (byte[]) CommandProcessor.INS
				.execute(new GetFileDataCommand(fileNumber));
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"Raw File Settings :"
						+ customModules.getUtility()
								.byteToHexString(rawFileSetting));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Get file setting successful!!");
		return NTAG424DNAFileSettingsHelper.parse(rawFileSetting);
	}

	@Override
	public final byte[] readData(int fileNumber, int offset, int length) {
		if(fileNumber <= 0 || fileNumber > 3) {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + " Offset");
		}
		if (length < 0) {
			throw new UsageException("Invalid Parameters! " + " Length");
		}

		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Read data parameters: FileNumber: " + fileNumber + " offset: "
						+ offset + " length: " + length);
		// Settings are fetched from the card on every call, so readDataChunked sees the file's
		// current configuration.
		NTAG424DNAFileSettings settings = getFileSettings(fileNumber);
		byte[] data = ChunkedDataCommands.readDataChunked(fileNumber, length,
				offset, settings);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Read data response : "
						+ customModules.getUtility().dumpBytes(data));
		return data;
	}

	@Override
	public final byte[] readData(int fileNumber, int offset, int length,
			NTAG424DNAFileSettings settings) {
		if(fileNumber <= 0 || fileNumber > 3) {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + " Offset");
		}
		if (length < 0) {
			throw new UsageException("Invalid Parameters! " + " Length");
		}
		// Settings supplied by the caller replace the card lookup and save one exchange, so they
		// must match the file on the card.
		SecureSessionData.validateSdmSettings(settings);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Read data parameters: FileNumber: " + fileNumber + " offset: "
						+ offset + " length: " + length);
		byte[] data = ChunkedDataCommands.readDataChunked(fileNumber, length,
				offset, settings);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Read data response : "
						+ customModules.getUtility().dumpBytes(data));
		return data;
	}

	@Override
	public final byte[] readData(int fileNumber, int offset, int length,
			MFPCard.CommunicationMode mode, byte readKeyNo, byte writeKeyNo) {
		if(fileNumber <= 0 || fileNumber > 3) {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + " Offset");
		}
		if (length < 0) {
			throw new UsageException("Invalid Parameters! " + " Length");
		}
		if (mode == null) {
			throw new UsageException("Invalid Parameters! ");
		}
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Read data params (with access rights): FileNumber: "
						+ fileNumber + " offset: " + offset + " length: "
						+ length + " commMode: " + mode + " readAccess: "
						+ readKeyNo + " readWriteAccess: " + writeKeyNo);
		// The settings read from the card must be non-null, must serialize to a non-empty array
		// and must describe a data file before the chunked call runs.
		MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);
		if (fileSettings == null) {
			throw new UsageException(
					"Invalid Parameters!  { file number! }");
		}
		byte[] fileSettingsBytes = NTAG424DNAFileSettings.toByteArray(fileSettings);
		if (fileSettingsBytes == null || fileSettingsBytes.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		if (fileSettings.fileType != MFPDESFireFile.FileType.DATA_FILE) {
			throw new UsageException("Invalid file type");
		}
		// The file size derived from the settings is passed to the chunked call along with the
		// mode and key numbers.
		int fileSize = SecureSessionData.getFileSize(fileSettings);
		byte[] data = ChunkedDataCommands.writeDataChunked(fileNumber, length,
				offset, mode, readKeyNo, writeKeyNo, fileSize);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Read data response : "
						+ customModules.getUtility().dumpBytes(data));
		return data;
	}

	@Override
	public final void writeData(int fileNumber, int offset, byte[] data) {
		if(fileNumber <= 0 || fileNumber > 3) {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + " Offset");
		}
		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"WriteData Parameter: FileNumber " + fileNumber + " Offset "
						+ offset + " Data "
						+ customModules.getUtility().dumpBytes(data));
		// Settings are read from the card and passed to the next overload, which derives the
		// communication mode and access numbers from them.
		NTAG424DNAFileSettings settings = getFileSettings(fileNumber);
		writeData(fileNumber, offset, data, settings);
	}

	@Override
	public final void writeData(int fileNumber, int offset, byte[] data,
			NTAG424DNAFileSettings settings) {
		if(fileNumber <= 0 || fileNumber > 3) {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + " Offset");
		}
		if (settings == null) {
			throw new UsageException("Invalid Parameters! file settings!!");
		}
		// The serialized settings must be non-empty and must describe a data file before the write
		// is issued.
		byte[] settingBytes = NTAG424DNAFileSettings.toByteArray(settings);
		if (settingBytes == null || settingBytes.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		if (settings.fileType != MFPDESFireFile.FileType.DATA_FILE) {
			throw new UsageException("Invalid file type");
		}

		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"WriteData Parameter: Offset " + fileNumber + " Offset "
						+ offset + " Data "
						+ customModules.getUtility().dumpBytes(data));
		// The settings' mode and two access values fill the last overload's commMode, readKeyNo
		// and writeKeyNo parameters, in that order.
		writeData(fileNumber, offset, data, settings.getCommunicationMode(),
				settings.getWriteAccess(), settings.getReadWriteAccess());
	}

	@Override
	public  final void writeData(int fileNumber, int offset,
			byte[] dataBytes, MFPCard.CommunicationMode commMode,
			byte readKeyNo, byte writeKeyNo) {
		if(fileNumber <= 0 || fileNumber > 3) {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + " Offset");
		}
		if (dataBytes == null || dataBytes.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
	// An Unknown communication mode is rejected just like null, so only a concrete mode reaches
	// WriteDataCommand.
	if(commMode == null || commMode == MFPCard.CommunicationMode.Unknown) {
			throw new UsageException("Invalid Parameters! { Communication Mode }");
		}
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"WriteData Parameter: FileNumber " + fileNumber + " Offset "
						+ offset + " Data "
						+ customModules.getUtility().dumpBytes(dataBytes));
		CommandProcessor.INS.execute(new WriteDataCommand(
				fileNumber, offset, dataBytes, commMode, readKeyNo,
				writeKeyNo));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Write data successful!!");
	}

	@Override
	public final void isoSelectPICC() {
		// Runs the selection command without logging or returning the response.
		CommandProcessor.INS.execute(new SelectNdefApplicationCommand());
	}

	@Override
	public final byte[] isoSelectApplicationByDFName(byte[] dfName) {
		// The DF name must be 1 to 16 bytes; a 17-byte name throws before any card exchange.
		if (dfName == null || dfName.length == 0 || dfName.length > 16) {
			throw new UsageException("DfName cannot be NULL. It should be "
					+ "{0 < DFName <= 16 bytes}!!!");
		}
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"isoSelectApplicationByDFName Parameters:--- DF Name: "
						+ customModules.getUtility().byteToHexString(dfName));

		byte[] response = (byte[]) CommandProcessor.INS
				.execute(new WriteDataCommand2(dfName));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"isoSelectApplicationByDFName RESULT: "
						+ customModules.getUtility().dumpBytes(response));
		return response;
	}

	@Override
	public final byte[] isoSelectApplicationByFileID(byte[] isoFileIdBytes) {
		// The file ID must be 1 or 2 bytes long.
		if (isoFileIdBytes == null || isoFileIdBytes.length == 0
				|| isoFileIdBytes.length > 2) {
			throw new UsageException("Invalid ISO File ID!!!");
		}
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"isoSelectApplicationByFileID Parameters:--- File Identifier: "
						+ customModules.getUtility().byteToHexString(
								isoFileIdBytes));
		byte[] response = (byte[]) CommandProcessor.INS
				.execute(new WriteReversedDataCommand(isoFileIdBytes));
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"isoSelectApplicationByFileID RESULT: "
						+ customModules.getUtility()
								.byteToHexString(response));
		return response;
	}

	@Override
	public final byte[] isoReadBinary(int offset, int bytesToRead) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"ISOReadBinary Parameters: Offset: " + offset + "BytestoRead: "
						+ bytesToRead);
		// Delegates with a null file ID; the argument checks happen in the overload.
		return isoReadBinary(null, offset, bytesToRead);
	}

	@Override
	public final byte[] isoReadBinary(byte[] cfileId, int offset,
			int bytesToRead) {
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"ISOReadBinary Parameters: FileID: "
						+ customModules.getUtility().byteToHexString(cfileId)
						+ "Offset: " + offset + " BytesToRead: " + bytesToRead);
		// The checks run after logging, so invalid arguments still appear in the debug log; a
		// length of zero passes.
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + " Offset");
		}
		if (bytesToRead < 0) {
			throw new UsageException("Invalid Parameters! "
					+ " BytesToRead");
		}
		byte[] isoReadBinaryResponse = (byte[]) CommandProcessor.INS
				.execute(new ReadDataCommand(cfileId, offset, bytesToRead));
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"ISOReadBinary Response: "
						+ customModules.getUtility().byteToHexString(
								isoReadBinaryResponse));
		return isoReadBinaryResponse;
	}

	@Override
	public final void isoUpdateBinary(byte[] cfileId, int offset, byte[] dataBytes) {
		// Offset and data are validated before logging; ChunkedWriteCommand carries out the write,
		// and nothing is logged after it.
		SecureSessionData.validateDataOffset(offset, dataBytes);
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"ISOUpdateBinary Parameters: FileID: "
						+ customModules.getUtility().byteToHexString(cfileId)
						+ "Offset: " + offset + " Data: "
						+ customModules.getUtility().byteToHexString(dataBytes));
		CommandProcessor.INS
				.execute(new ChunkedWriteCommand(cfileId, offset, dataBytes));		
	}

	@Override
	public final byte[] readSignature() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				" Read Signature Command Invoked ");
		// The auth state is sampled before getVersion, which is an extra card exchange made only
		// to obtain the UID section.
		boolean isAuthSessionPresent = AuthSessionManager.getInstance()
				.isAuthenticated();
		// Hex characters 28 to 41 cover version bytes 14 to 20 at two characters per byte, a
		// 7-byte section. These are the same bytes that doOriginalityCheck copies with
		// copyOfRange(..., 14, 21).
		String uid = customModules.getUtility()
				.byteToHexString(
						getVersion()).substring(28, 42);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", " UID: " + uid
				+ " AuthState " + isAuthSessionPresent);
		// An all-zero UID section with no active session throws, which is the random ID condition
		// named in the message.
		if (uid.equals("00000000000000") && !isAuthSessionPresent) {
			throw new UsageException(
					"PICC is configured for Random ID, an authentication with "
							+ "any authentication key is required");
		}
		byte[] signatureBytes = (byte[]) CommandProcessor.INS
				.execute(new GetSignatureCommand());
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				" Read Signature Response: "
						+ customModules.getUtility().dumpBytes(signatureBytes));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				" Signature Length: " + signatureBytes.length);
		return signatureBytes;
	}

	@Override
	public final byte[] getFileCounters(int fileNumber) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Invoking Get FIle Counters...");
		if(fileNumber <= 0 || fileNumber > 3) {
			throw new UsageException("Invalid Parameters! {fileNumber}");
		}
		NTAG424DNAFileSettings fileSettings = getFileSettings(fileNumber);
		// Counters are read only for files whose settings report SDM enabled; both null settings
		// and SDM turned off throw.
		if(fileSettings != null && fileSettings.isSDMEnabled()) {
			// The freshly read settings are passed along with the file number to the counter
			// command.
			byte[] counterData = (byte[])CommandProcessor.INS.execute(new GetSdmFileSettingsCommand(fileNumber, fileSettings));
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
					"GetFileCounters Result: "
							+ customModules.getUtility().dumpBytes(counterData));
			return counterData;
		}else{
			throw new UsageException("Invalid Parameters!  SDM is not enable!");
		}

	}

	@Override
	public final boolean verifySecureDynamicMessagingMacWithAESMode(
			byte[] macInputBytes, byte[] uid, byte[] sdmCrtBytes,
			byte[] aesKeyBytes, byte[] macToBeMatched) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Verifying SDM MAC AES Mode");
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				" SDM MAC I/p :"
						+ customModules.getUtility()
								.byteToHexString(macInputBytes));
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				" UID :"
						+ customModules.getUtility().byteToHexString(uid));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", " SDM CRT :"
				+ customModules.getUtility().byteToHexString(sdmCrtBytes));
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				" SDM MAC To Verify :"
						+ customModules.getUtility().byteToHexString(
								macToBeMatched));
		// uid and sdmCrtBytes are logged and passed on without checks. The key is checked only for
		// null, while the MAC input and the expected MAC must also be non-empty.
		if (macInputBytes == null || macInputBytes.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		if(aesKeyBytes == null) {
			throw new UsageException("Invalid Parameters! ");
		}
		if (macToBeMatched == null || macToBeMatched.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		// AES verification delegates to ResponseAPDU.verifySunMacSv2, which receives the modules
		// so it can reach the crypto helpers.
		boolean returnData = ResponseAPDU.verifySunMacSv2(customModules, macInputBytes,
				uid, sdmCrtBytes, aesKeyBytes, macToBeMatched);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Verifying SDM MAC AES Mode result:" + returnData);
		return returnData;
	}

	@Override
	public final boolean verifySecureDynamicMessagingMacWithLRPMode(
			byte[] macInputBytes, byte[] uid, byte[] sdmCrtBytes,
			byte[] lrpKeyBytes, byte[] macToBeMatched) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Verifying SDM MAC LRP Mode");
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				" SDM MAC I/p :"
						+ customModules.getUtility()
								.byteToHexString(macInputBytes));
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				" UID :"
						+ customModules.getUtility().byteToHexString(uid));
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", " SDM CRT :"
				+ customModules.getUtility().byteToHexString(sdmCrtBytes));
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				" SDM MAC To Verify :"
						+ customModules.getUtility().byteToHexString(
								macToBeMatched));
		if (macInputBytes == null || macInputBytes.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		// Unlike the AES variant, the LRP key must also be non-empty.
		if(lrpKeyBytes == null || lrpKeyBytes.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		if (macToBeMatched == null || macToBeMatched.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		// LRP verification uses verifySunMacSv1 with the same argument order as the AES path.
		boolean returnData = ResponseAPDU.verifySunMacSv1(customModules, macInputBytes,
				uid, sdmCrtBytes, lrpKeyBytes, macToBeMatched);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Verifying SDM MAC AES Mode result:" + returnData);
		return returnData;
	}

	@Override
	public final byte[] getCardUID() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Invoking Get Card UID...");
		// The card UID comes from a card command, while getUID below asks the reader through
		// ReaderUidProvider.
		byte[] cardUID = (byte[]) CommandProcessor.INS
				.execute(new GetCardUidCommand());
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"GetCardUID RESULT: "
						+ customModules.getUtility().dumpBytes(cardUID));
		return cardUID;
	}

	@Override
	public final String getDeliveryType() {
		// Fixed value, returned without any card exchange.
		return "NT4H2421G0";
	}

	@Override
	public final CardType getType() {
		return CardType.NTAG424DNA;
	}

	@Override
	public final int getTotalMemory() {
		// Fixed value that does not depend on the connected card.
		return 416;
	}

	@Override
	public final byte[] getUID() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Invoking Get UID...");
		byte[] response = new ReaderUidProvider(customModules).getUid();
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"GetUID RESULT: "
						+ customModules.getUtility().dumpBytes(response));
		return response;
	}

	@Override
	public final byte[] getManufacturerUID() {
		// Takes the same card command path as getCardUID, including its logging.
		return getCardUID();
	}

	@Override
	public final boolean isNXP() {
		// Only the first version byte decides the result, which is true only when that byte equals
		// 0x04; an empty version response throws ArrayIndexOutOfBoundsException.
		byte vendorType = this.getVersion()[0];
		boolean isNxPCard = true;
		if (vendorType != 0x04) {
			isNxPCard = false;
		}
		return isNxPCard;
	}

	@Override
	public final boolean doOriginalityCheck() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Performing Originality check...");
		// If the card returns no UID, the 7 version bytes at indices 14 to 20 are used instead,
		// the same range that readSignature inspects.
		byte[] cardUID = getCardUID();
		if (cardUID == null || cardUID.length == 0) {
			cardUID = Arrays.copyOfRange(getVersion(), 14, 21);
		}
		// The signature from readSignature is verified with ECDSA on secp224 against the fixed hex
		// key string and the UID. readSignature may throw on a zero UID when no session is active,
		// so the check then ends with an exception rather than false.
		boolean result = customModules
				.getCrypto()
				.getECDSASecp224CryptoGram()
				.verifySignature(
						"048A9B380AF2EE1B98DC417FECC263F8449C7625CECE82D9B916C992DA209D68422B81EC20B65A66B5102A61596AF3379200599316A00A1410",
						readSignature(), cardUID);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				" Originality check result : " + result);
		return result;
	}

	@Override
	public final void writeNDEF(INdefMessage msg) {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Write NDEF start");
		if(msg == null) {
			throw new UsageException("Invalid Parameters! ");
		}
		byte[] messageByte = msg.toByteArray();
		// The length is stored big-endian in two bytes ahead of the message, so 300 bytes gives
		// {0x01, 0x2C}. Only the low 16 bits are kept, so longer messages get a wrapped prefix.
		byte[] ndefMessageLenBytes = { (byte) (messageByte.length >> 8),
				(byte) (messageByte.length), };
		byte[] data = customModules.getUtility().append(ndefMessageLenBytes,
				messageByte);
		// The prefix and the message are written together from offset 0 through isoUpdateBinary
		// with a null file ID.
		isoUpdateBinary(null, 0, data);
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
				"Write NDEF successful");
	}

	@Override
	public final INdefMessage readNDEF() {
		logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl", "Read NDEF start");
		// The first two bytes hold the length prefix written by writeNDEF; a null or empty read
		// returns null instead of a message.
		byte[] msgLenBytes = isoReadBinary(0, 2);
		if (msgLenBytes == null || msgLenBytes.length == 0) {
			logger.log(ILogger.LogLevel.DEBUG, "NTAG424DNAImpl",
					"Read NDEF result: null");
			return null;
		}
		// The two prefix bytes are reversed before bytesToInt, and the message is then read from
		// offset 2 for the resulting number of bytes.
		msgLenBytes = customModules.getUtility().reverseBytes(msgLenBytes);
		byte[] NDEFMessage = isoReadBinary(2,
				customModules.getUtility().bytesToInt(msgLenBytes));
		logger.log(
				ILogger.LogLevel.DEBUG,
				"NTAG424DNAImpl",
				"Read NDEF result:"
						+ customModules.getUtility().byteToHexString(
								NDEFMessage));
		// The raw message bytes are wrapped without further parsing or length checks here.
		return new NdefMessageWrapper(NDEFMessage);
	}
}

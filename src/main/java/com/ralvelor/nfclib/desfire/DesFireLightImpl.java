/*
 * Implements the DESFire Light card interface by checking and logging arguments, then handing one
 * command object per operation to the shared CommandProcessor.INS, which returns the card's reply.
 * Most file operations come in three overloads that call each other in turn. The form that takes
 * only a file number fetches the settings with getFileSettings. The settings form checks the file
 * type and pulls out the communication mode and access bytes, and the last form sends the command.
 * Configuration setters split a helper-built array into a leading target byte and the remaining
 * data. The NDEF methods are built from ISO select, read-binary and update-binary calls, and
 * formatT4T authenticates with key 0 before it renames and reconfigures the application.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode;
import com.ralvelor.nfclib.desfire.MFPCard.HardwareOption;
import com.ralvelor.nfclib.desfire.MFPCard.RandomIDType;
import com.ralvelor.nfclib.desfire.MFPDESFireFile.DataFileSettings;
import com.ralvelor.nfclib.desfire.MFPDESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.MFPDESFireFile.FileType;
import com.ralvelor.nfclib.desfire.MFPDESFireFile.TransactionMACFileSettings;
import com.ralvelor.nfclib.desfire.MFPDESFireFile.ValueFileSettings;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.ILogger.LogLevel;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Card exchanges go through CommandProcessor.INS, the authenticator objects or ReaderUidProvider
 * rather than through fields here, so session and transport state live in the singletons the
 * constructor configures.
 */
final class DesFireLightImpl implements IDESFireLight {

	/**
	 * Set at the end of the constructor and used by the NDEF and T4T methods; the other methods
	 * call CustomModules.getUtility() directly each time.
	 */
	private IUtility utility;
	private CustomModules customModules;
	private ILogger logger;
	private int counter = 0;
	/**
	 * Used only by getFileSettings to turn the raw settings reply into a FileSettings; chunked
	 * reads go through the static DesfireFileCommands.transceiveChunked instead.
	 */
	private DesfireFileCommands fileCommands;


	// DF name of the card's application as delivered (DESFire Light data sheet)
	private static final byte[] masterDfName = { (byte) 0xA0, 0x00, 0x00, 0x03, (byte) 0x96, 0x56, 0x43, 0x41, 0x03,
			(byte) 0xF0, 0x15, 0x40, 0x00, 0x00, 0x00, 0x0B };
	/**
	 * formatT4T wraps these 16 bytes in an AES SecretKeySpec to authenticate with key 0, once in
	 * the delivered application and once again after the rename.
	 */
	private byte[] defaultKey =
			{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	// DF name of the NFC Forum Type 4 NDEF application
	private static final byte[] emptyDfName = { (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 };

	/**
	 * Passed byte-reversed as the ISO file ID when formatT4T renames the application.
	 */
	private static final byte[] newDfName = { (byte) 0xE1, (byte) 0x10 };
	/**
	 * ISO file ID that formatT4T gives to file 0x1F; isT4T and formatT4T select it, byte-reversed,
	 * to read or write the capability data.
	 */
	private static final byte[] ccFileId = { (byte) 0xE1, (byte) 0x03 };
	/**
	 * ISO file ID that formatT4T gives to file 0x04; it is also written into the capability data
	 * at offsets 9 and 10, and the NDEF read and write paths select it byte-reversed.
	 */
	private static final byte[] ndefFileId = { (byte) 0xE1, (byte) 0x04 };

	DesFireLightImpl(CustomModules customModules) {
		this.customModules = customModules;
		this.logger = customModules.getLogger();
		// Resets the single shared AuthSessionManager instance, so creating a new object here
		// affects every user of that instance; readSignature later reads its authenticated flag.
		AuthSessionManager.getInstance().reset();
		DesfireLoggerHolder.getInstance().setLogger(customModules.getLogger());

		// INSTANCE2 is a static shared object, so the most recently constructed instance decides
		// which transceive handler it uses.
		ChainedTransceiver.INSTANCE2.setApduHandler(this.customModules.getTransceive());
		this.fileCommands = new DesfireFileCommands(customModules);
		this.utility = CustomModules.getUtility();
	}


	@Override
	public final IReader getReader() {
		return customModules.getTransceive().getReader();
	}


	/**
	 * Validates the key number and key data, then runs a fresh DesfireAuthenticator with the
	 * caller's PCD capability bytes. The key number is narrowed to a byte, so only its low eight
	 * bits reach the authenticator. Failures surface as exceptions, and the success line is logged
	 * only when neither the validator nor the authenticator throws.
	 */
	@Override
	public final void authenticateEV2First(int cardKeyNumber, IKeyData keyData, byte[] pcdCapability2) {

		String info = "Starting authenticateEV2First parameters: cardKeyNumber :" + cardKeyNumber + " , KeyData:"
				+ keyData + " , PCD Capability2 :" + CustomModules.getUtility().byteToHexString(pcdCapability2);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		SecureSessionData.validateKeyData(cardKeyNumber, keyData);

		DesfireAuthenticator authenticator = new DesfireAuthenticator(customModules);

		authenticator.authenticate((byte) cardKeyNumber, pcdCapability2, keyData);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "AuthenticateEV2First is successful!! ");
	}


	@Override
	public final void authenticateEV2NonFirst(int cardKeyNumber, IKeyData keyData) {

		String info = "Starting authenticateEV2NonFirst parameters: cardKeyNumber :" + cardKeyNumber + " , KeyData:"
				+ keyData ;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		SecureSessionData.validateCardKeyData(cardKeyNumber, keyData);

		DesfireAuthenticator authenticator = new DesfireAuthenticator(customModules);

		// Differs from authenticateEV2First in three ways: it uses a different validator, it calls
		// enableLegacyMode on the authenticator, and it passes null instead of capability bytes.
		authenticator.enableLegacyMode().authenticate((byte) cardKeyNumber, null, keyData);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "AuthenticateEV2NonFirst is successful!! ");

	}


	/**
	 * Takes the key as raw bytes rather than IKeyData and runs a new LrpAuthSession with the
	 * caller's capability bytes.
	 */
	@Override
	public final void authenticateLRPFirst(int cardKeyNumber, byte[] key, byte[] pcdCapability2) {

		String info = "Starting authenticateLRPFirst parameters: cardKeyNumber :" + cardKeyNumber
				+ " , PCD Capability2 :" + CustomModules.getUtility().byteToHexString(pcdCapability2);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		SecureSessionData.validateKeyBytes(cardKeyNumber, key);

		LrpAuthSession lrpAuth = new LrpAuthSession(customModules);
		lrpAuth.authenticate((byte) cardKeyNumber, pcdCapability2, key);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "AuthenticateLRPFirst is successful!! ");
	}


	@Override
	public final void authenticateLRPNonFirst(int cardKeyNumber, byte[] key) {

		String info = "Starting authenticateLRPNonFirst parameters: cardKeyNumber :" + cardKeyNumber;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		SecureSessionData.validateCardKeyBytes(cardKeyNumber, key);

		LrpAuthSession lrpAuth = new LrpAuthSession(customModules);
		// Unlike authenticateLRPFirst, this calls enableLrp on the session object and passes no
		// capability bytes.
		lrpAuth.enableLrp().authenticate((byte) cardKeyNumber, null, key);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "AuthenticateLRPNonFirst is successful!! ");
	}


	/**
	 * Returns the raw reply of a single command exchange. readSignature, isNXP, getDeliveryType
	 * and doOriginalityCheck each call this again instead of keeping a copy, so each of those
	 * costs one more card round trip.
	 */
	@Override
	public final byte[] getVersion() {

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Get Version API Start");

		MFPSessionState getVersionCmd = new MFPSessionState();

		byte[] response = (byte[]) CommandProcessor.INS.execute(getVersionCmd);

		String strResponse = "Get Version API Response successful :"
				+ CustomModules.getUtility().byteToHexString(response);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", strResponse);

		return response;
	}


	@Override
	public final void setPICCConfiguration(boolean enableRandomID, RandomIDType randomIDType) {

		String info = "Invoking setPICCConfiguration... (enableRandomID: " + enableRandomID + "; RandomIDType: "
				+ randomIDType + ")";
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info );

		if (randomIDType == null) {
			throw new UsageException("Invalid Parameters! {" + "RandomIDType" + "}");
		}
		byte[] pICCConfiguration = MFPSetConfigDataHelper.generatePICCConfiguration(enableRandomID, randomIDType);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "SetConfig #PICC configuration Data:"
				+ CustomModules.getUtility().byteToHexString(pICCConfiguration));

		String invalidSetConfigData = "Invalid Set Config Data!!";

		if (pICCConfiguration == null || pICCConfiguration.length == 0) {
			throw new UsageException("Invalid Parameters! " + invalidSetConfigData);
		}


		// The helper packs the target as the first byte and the payload after it. For example, a
		// three-byte result {a, b, c} sends a with data {b, c}, and a one-byte result sends data
		// null. Every setter below that uses WriteFileDataCommand repeats this split.
		byte fileNumber = pICCConfiguration[0];
		byte[] data = null;

		if (pICCConfiguration.length > 1) {
			data = Arrays.copyOfRange(pICCConfiguration, 1, pICCConfiguration.length);
		} else {
			data = null;
		}
		CommandProcessor.INS.execute(new WriteFileDataCommand(fileNumber, data));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "setPICCConfiguration successful!!!");
	}


	@Override
	public final void setUserATS(byte[] configurationData) {

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "SetUserATS API start");

		String parameterInfo = "SetUserATS parameter:ConfigurationData " + CustomModules.getUtility()
				.byteToHexString(configurationData);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", parameterInfo);

		if (configurationData == null || configurationData.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}
		// Only lengths 5 through 20 inclusive pass; null and empty input is reported separately
		// above with a different message.
		if (configurationData.length < 5 || configurationData.length > 20) {
			throw new UsageException("Invalid Parameters! Invalid ATS");
		}
		CommandProcessor.INS.execute(
				new MfpConfigCommand(configurationData));
	}


	@Override
	public final void setUserSAK(byte userSAK1, byte userSAK2) {

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Invoking SetUserSAK...");

		String parameterInfo = "SetUserSAK parameter:UserSAK1: "
				+ CustomModules.getUtility().byteToHexString(new byte[] {userSAK1}) + ""
				+ CustomModules.getUtility().byteToHexString(new byte[] {userSAK2});
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", parameterInfo);

		// Both SAK bytes go to the command as given; this method does no range check of its own.
		CommandProcessor.INS.execute(
				new SetKeyCommand(userSAK1, userSAK2));
	}


	@Override
	public final void setSecureMessagingConfig(boolean secureMessagingConfig) {

		String info = "SetSecureMessagingConfig parameter:SecureMessagingConfig"
				+ secureMessagingConfig;
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		byte[] configData = MFPSetConfigDataHelper.generateSecureMessagingConfig(secureMessagingConfig);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "SetConfig#SM configuration Data:"
				+ CustomModules.getUtility().byteToHexString(configData));

		String invalidSetConfigData = "Invalid Set Config Data!!";

		if (configData == null || configData.length == 0) {
			throw new UsageException("Invalid Parameters! " + invalidSetConfigData);
		}

		// Same first-byte and remainder split as setPICCConfiguration, with a null payload when
		// the helper returns a single byte.
		byte fileNumberSM = configData[0];
		byte[] dataSM = null;

		if (configData.length > 1) {
			dataSM = Arrays.copyOfRange(configData, 1, configData.length);
		} else {
			dataSM = null;
		}
		CommandProcessor.INS.execute(new WriteFileDataCommand(fileNumberSM, dataSM));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "SetSecureMessagingConfig successful!!!");
	}


	@Override
	public final void setCapabilityData(boolean enableLRPMode, byte[] capabilityData) {

		String info = "Invoking setCapabilityData : enableLRPMode: " + enableLRPMode
				+ "" + CustomModules.getUtility().byteToHexString(capabilityData);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		// capabilityData must be exactly two bytes; null or any other length raises a
		// UsageException with an empty message.
		if (capabilityData == null || capabilityData.length != 2) {
			throw new UsageException("");
		}

		byte[] configData = MFPSetConfigDataHelper.generateCapabilityDataConfig(enableLRPMode,
				capabilityData);

		byte fileNumber = configData[0];
		byte[] data = null;

		if (configData.length > 1) {
			data = Arrays.copyOfRange(configData, 1, configData.length);
		} else {
			data = null;
		}
		CommandProcessor.INS.execute(
				new WriteFileDataCommand(fileNumber, data));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "setCapabilityData successful!!");
	}


	@Override
	public final void setApplicationDFName(byte[] dfName, byte[] isoFileID) {

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Invoking Set Configuration - setApplicationDFName...");

		// A null name or one longer than 16 bytes is rejected, but a zero-length name passes this
		// check.
		if (dfName == null || (dfName != null && dfName.length > 16)) {
			throw new UsageException("DfName cannot be NULL. It should be {0 < DFName <= 16 bytes}!!!");
		}

		// isoFileID may be null; when present it must be exactly two bytes and must not equal
		// 0x0000 or 0xFFFF.
		if (isoFileID != null && isoFileID.length != 2) {
			throw new UsageException("Invalid ISO File ID!!!");
		}
		if (isoFileID != null
				&& (Arrays.equals(isoFileID, new byte[] { 0x00, 0x00 }) || Arrays.equals(isoFileID, new byte[] { })
				|| Arrays.equals(isoFileID, new byte[] { }) || Arrays.equals(isoFileID, new byte[] { (byte) 0xFF, (byte) 0xFF }))) {
			throw new UsageException("Invalid ISO File ID!!!");
		}

		String info = " Input Parameters to the API " + CustomModules.getUtility().dumpBytes(dfName)
				+ CustomModules.getUtility().dumpBytes(isoFileID);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		// Sends the name and the possibly null file ID in one command; formatT4T calls this with
		// emptyDfName and the reversed newDfName.
		CommandProcessor.INS.execute(new AuthenticateCommand(dfName, isoFileID));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Successfully Renamed DF Name");

	}


	/**
	 * Turns the renaming structure into set-configuration bytes and sends them with the usual
	 * first-byte split. formatT4T uses it to give files 0x04 and 0x1F their ISO IDs while keeping
	 * their file numbers.
	 */
	@Override
	public final void setConfigRenameFile(FileRenamingConfigurationStructure renameFileConfiguration) {

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Invoking setConfigRenameFile...");

		if (renameFileConfiguration == null) {
			throw new UsageException("Invalid Parameters! {" + "FileRenamingConfigurationStructure" + "}");
		}

		byte[] dataRenameFile = MFPSetConfigDataHelper.generateSetConfigDataForRenameFile(
				renameFileConfiguration);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "SetConfig #Rename File Data:"
				+ CustomModules.getUtility().byteToHexString(dataRenameFile));

		String invalidSetConfigData = "Invalid Set Config Data!!";

		if (dataRenameFile == null || dataRenameFile.length == 0) {
			throw new UsageException("Invalid Parameters! " + invalidSetConfigData);
		}
		byte fileNumberRenameFile = dataRenameFile[0];
		byte[] command = null;

		if (dataRenameFile.length > 1) {
			command = Arrays.copyOfRange(dataRenameFile, 1, dataRenameFile.length);
		} else {
			command = null;
		}

		CommandProcessor.INS.execute(new WriteFileDataCommand(fileNumberRenameFile, command));

	}


	@Override
	public final void setValueFileConfiguration(ValueFileConfigurationStructure valueFileConfiguration) {

		byte[] dataValueFile = MFPSetConfigDataHelper.generateSetConfigDataForValueFile(valueFileConfiguration);

		if (valueFileConfiguration == null) {
			throw new UsageException("Invalid Parameters! {" + "ValueFileConfigurationStructure" + "}");
		}

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "SetConfig #Value File Data:"
				+ CustomModules.getUtility().byteToHexString(dataValueFile));

		String invalidSetConfigData = "Invalid Set Config Data!!";

		if (dataValueFile == null || dataValueFile.length == 0) {
			throw new UsageException("Invalid Parameters! " + invalidSetConfigData);
		}

		// The first byte is the target and the rest is the payload, as in the other
		// set-configuration methods.
		byte fileNumberValueFile = dataValueFile[0];

		byte[] commandValueFile = null;
		if (dataValueFile.length > 1) {
			commandValueFile = Arrays.copyOfRange(dataValueFile, 1, dataValueFile.length);
		} else {
			commandValueFile = null;
		}
		CommandProcessor.INS.execute(new WriteFileDataCommand(fileNumberValueFile, commandValueFile));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Set Value File Configuration successful!!!");

	}


	@Override
	public final void setFailedAuthenticationCounterConfiguration(boolean enableFailedCounterOption, int totalLimit,
			int decrementValue) {

		String info = "Invoking Set Failed Authentication Counter Configuration... (enableFailedCounterOption: "
				+ enableFailedCounterOption + ", " + "Total limit: " + totalLimit + ", " + "Decrement value: "
				+ decrementValue + ")";
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		// All three arguments go through SecureSessionData.validateLimitedCredit before the helper
		// encodes them into configuration bytes.
		SecureSessionData.validateLimitedCredit(enableFailedCounterOption, totalLimit, decrementValue);
		byte[] data = MFPSetConfigDataHelper.generateFailedAuthenticationCounterConfig(enableFailedCounterOption,
				totalLimit, decrementValue);

		String invalidSetConfigData = "Invalid Set Config Data!!";

		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! " + invalidSetConfigData);
		}
		byte fileNumbFailedAuth = data[0];
		byte[] command = null;

		if (data.length > 1) {
			command = Arrays.copyOfRange(data, 1, data.length);
		} else {
			command = null;
		}
		CommandProcessor.INS.execute(new WriteFileDataCommand(fileNumbFailedAuth, command));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Set Failed Authentication Counter Configuration successful!!!");

	}


	@Override
	public final void setHardwareConfiguration(HardwareOption hardwareConfiguration) {

		String info = "Invoking setHardwareConfiguration... (hardwareConfiguration: " + hardwareConfiguration + ")";
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		if (hardwareConfiguration == null) {
			throw new UsageException("Invalid Parameters! hardware option");
		}
		byte[] data = MFPSetConfigDataHelper.generateHardwareConfigData(hardwareConfiguration);

		// The helper's first byte becomes the target and any remaining bytes the payload, as in
		// the setters above.
		byte hardwareConfig = data[0];
		byte[] param1HwOption = null;

		if (data.length > 1) {
			param1HwOption = Arrays.copyOfRange(data, 1, data.length);
		} else {
			param1HwOption = null;
		}
		CommandProcessor.INS.execute(new WriteFileDataCommand(hardwareConfig, param1HwOption));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Set Hardware Configuration successful!!!");

	}


	/**
	 * Both the current and the new key must be exactly 16 bytes. keyNo is not range-checked in
	 * this method and goes to the command together with the key version.
	 */
	@Override
	public final void changeKey(int keyNo, byte[] currentKey, byte[] newKey, byte keyVersion) {

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Invoking Change Key...");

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

		String info = "ChangeKey Parameters:--- Key Number " + keyNo + "New Key Version "
				+ CustomModules.getUtility().dumpBytes(new byte[] { keyVersion });
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		CommandProcessor.INS.execute(
				new WriteCrcCommand(keyNo, currentKey, newKey, keyVersion));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Change key successful!");
	}


	@Override
	public final byte getKeyVersion(int keyNo) {

		String info = "GetKeyVersion Parameter:--- Key Number: " + keyNo;
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		// The number is narrowed before the range check. For example, keyNo 260 becomes 4 and
		// passes, while 255 becomes -1 and is rejected; only values that narrow to 0 through 4
		// reach the card.
		byte keyNumber = (byte) keyNo;

		if (keyNumber < 0x00 || keyNumber > 0x04) {
			throw new UsageException("Invalid Key Number!!! Possible values are 0x00 to 0x04");
		}

		// The command result is unboxed with a byte cast, so the processor must return a Byte for
		// this command or the cast throws ClassCastException.
		byte keyVersion = (byte) CommandProcessor.INS.execute(
				new GetKeyVersionCommand(keyNumber));

		String keyVersionInfo = "GetKeyVersion Response : " + keyVersion;
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", keyVersionInfo);

		return keyVersion;
	}


	@Override
	public final void changeFileSettings(int fileNo, FileSettings newFileSettings) {

		String info = "changeFileSettings Parameters:--- File Number: " + fileNo + "FileSettings: " + newFileSettings;
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		// Reads the current settings from the card first and passes them along with the new ones,
		// so this method costs two exchanges; getFileSettings repeats the 0..31 check.
		FileSettings existingFileSettings = getFileSettings(fileNo);

		CommandProcessor.INS.execute(
				new ChangeFileSettingsCommand(fileNo, newFileSettings, existingFileSettings));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Change file setting successful!!");
	}


	@Override
	public final FileSettings getFileSettings(int fileNo) {
		String info = "getFileSettings Parameters:--- File Number: " + fileNo;
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}
		// The raw reply is parsed by the fileCommands instance. Every overload in this class that
		// takes only a file number depends on this call to learn the file's mode and access bytes.
		byte[] fileSetting = (byte[]) CommandProcessor.INS.execute(
				new GetFileDataCommand(fileNo));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl",
				"Raw File Settings :" + CustomModules.getUtility().byteToHexString(fileSetting));
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Get file setting successful!!");

		return fileCommands.parseFileSettings(fileSetting);
	}


	@Override
	public final byte[] getFileIDs() {
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "In Get All File IDs ");
		// Both file-ID getters return the reply bytes unchanged after logging them.
		byte[] response = (byte[]) CommandProcessor.INS.execute(new GetFileIdsCommand());
		String info = "GetFileIDs Response: " + CustomModules.getUtility().dumpBytes(response);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);
		return response;
	}


	@Override
	public final byte[] getISOFileIDs() {
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "In Get ISO File IDs ");
		byte[] response = (byte[]) CommandProcessor.INS.execute(
				new GetIsoFileIdsCommand());
		String info = "GetISOFileIDs Response: " + CustomModules.getUtility().dumpBytes(response);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);
		return response;
	}


	@Override
	public final void createTransactionMACFile(int fileNo, TransactionMACFileSettings fileSettings, byte[] transactionMACKey) {

		String info = "Invoking createTransactionMACFile... (File Number: " + fileNo + ")";
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}
		if (fileSettings == null) {
			throw new UsageException("File Settings cannot be null!!!");
		}

		if (fileSettings.getCommunicationMode() == null) {
			throw new UsageException("Communication Mode cannot be null!!!");
		}
		if (transactionMACKey.length != 16) {
			throw new UsageException("Key Data must be 16 bytes long!!!");
		}

		// Only a write-access byte of exactly 0x0F is accepted; any other value stops creation
		// before the command object is built.
		if (fileSettings.getWriteAccess() != 0x0F) {

			throw new UsageException("Write access must be 0x0F!!!");
		}

		String msgInfo = "Creating Transaction MAC file (FileNumber: " + fileNo + ", File settings: "
				+ fileSettings.toString() + ")...";
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", msgInfo);
		CommandProcessor.INS.execute(
				new CreateTransactionMacFileCommand(fileNo, fileSettings, transactionMACKey));

		String msg = "Transaction MAC file created successfully. (File Number: " + fileNo + ")";
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", msg);
	}


	@Override
	public final byte[] deleteTransactionMACFile(int fileNo) {

		String info = "Deleting Transaction MAC file (FileNumber: " + fileNo + ")...";
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", info);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		// Returns the card's reply to the caller; formatT4T calls this for file 0x0F and ignores
		// any exception it throws.
		byte[] response = (byte[]) CommandProcessor.INS.execute(new GetKeyInfoCommand(fileNo));
		String msg = "Transaction MAC file deleted successfully. (FileNumber: " + fileNo + ", Response: "
				+ CustomModules.getUtility().dumpBytes(response) + ")";
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", msg);
		return response;
	}


	/**
	 * Fetches the file's settings from the card, checks offset and length against them, and reads
	 * through DesfireFileCommands.transceiveChunked, which also receives those settings.
	 */
	@Override
	public final byte[] readData(int fileNumber, int offset, int length) {

		String readDataParam = "Read data parameters: FileNumber: " + fileNumber + " offset: " + offset + " length: "
				+ length;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readDataParam);

		if (fileNumber < 0 || fileNumber > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		FileSettings fileSettings = getFileSettings(fileNumber);

		SecureSessionData.validateFileOperation((byte) fileNumber, offset, length, fileSettings);

		byte[] response = DesfireFileCommands.transceiveChunked(fileNumber, length, offset, fileSettings);


		String readDataResponse = "Read data response : " + CustomModules.getUtility().dumpBytes(response);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readDataResponse);
		return response;
	}


	@Override
	public final byte[] readData(int fileNumber, int offset, int length, FileSettings fileSettings) {

		String readDataParam = "Read data params (with FIle Settings): FileNumber: " + fileNumber + " offset: "
				+ offset + " length: " + length;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readDataParam);

		// Uses the caller's settings as given: no card read is made, and the file number gets no
		// 0..31 check, unlike the other two read overloads.
		SecureSessionData.validateFileOperation((byte) fileNumber, offset, length, fileSettings);

		byte[] response = DesfireFileCommands.transceiveChunked(fileNumber, length, offset, fileSettings);

		String readDataResponse = "Read data response : " + CustomModules.getUtility().dumpBytes(response);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readDataResponse);
		return response;
	}


	@Override
	public final byte[] readData(int fileNumber, int offset, int length, CommunicationMode communicationMode,
			byte readAccess, byte readWriteAccess) {

		String readDataParam = "Read data params (with access rights): FileNumber: " + fileNumber + " offset: "
				+ offset + " length: " + length +
				" commMode: " + communicationMode + " readAccess: " + readAccess + " readWriteAccess: " + readWriteAccess;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readDataParam);

		if (fileNumber < 0 || fileNumber > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		// The card's settings are still fetched to check the range and derive the file size, but
		// the read itself uses the caller's mode and access bytes.
		FileSettings fileSettings = getFileSettings(fileNumber);

		SecureSessionData.validateFileOperation((byte) fileNumber, offset, length, fileSettings);

		int size = SecureSessionData.getFileSize(fileSettings);

		byte[] response = DesfireFileCommands.transceiveChunked(fileNumber, length, offset, communicationMode,
				readAccess,
				readWriteAccess, size);

		String readDataResponse = "Read data response : " + CustomModules.getUtility().dumpBytes(response);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readDataResponse);
		return response;
	}


	@Override
	public final void writeData(int fileNum, int offset, byte[] data) {

		String writeDataParam = "WriteData Parameter: Offset " + fileNum + " Offset " + offset + " Data "
				+ CustomModules.getUtility().dumpBytes(data);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", writeDataParam);

		if (fileNum < 0 || fileNum > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + "Offset");
		}

		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		// Settings come from the card, then the settings overload repeats every check above and
		// adds the data-file type check.
		FileSettings fileId_details = getFileSettings(fileNum);

		writeData(fileNum, offset, data, fileId_details);
	}


	@Override
	public final void writeData(int fileNum, int offset, byte[] data, FileSettings fileSetting) {


		String writeDataParam = "WriteData Parameter: Offset " + fileNum + " Offset " + offset + " Data "
				+ CustomModules.getUtility().dumpBytes(data)
				+ " , FileSettings " + fileSetting;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", writeDataParam);

		if (fileNum < 0 || fileNum > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + "Offset");
		}

		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		if (fileSetting == null) {
			throw new UsageException("Invalid Parameters! ");
		}

		// Only FileType.DATA_FILE passes; any other file type is rejected before its access bytes
		// are read.
		if (fileSetting.fileType != FileType.DATA_FILE) {
			throw new UsageException("Invalid file type");
		}

		// Because this is a write, the write-access byte is forwarded together with the read-write
		// byte, not the read-access byte.
		writeData(fileNum, offset, data,
				fileSetting.getCommunicationMode(),
				fileSetting.getWriteAccess(),
				fileSetting.getReadWriteAccess());
	}


	@Override
	public final void writeData(int fileNum, int offset, byte[] data, CommunicationMode communicationMode, byte writeAccess,
			byte readWriteAccess) {

		String writeDataParam = "WriteData Parameter: FileNumber " + fileNum + " Offset " + offset + " Data "
				+ CustomModules.getUtility().byteToHexString(data);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", writeDataParam);

		if (fileNum < 0 || fileNum > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + "Offset");
		}

		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		// Unknown is treated the same as null, so a mode must be set explicitly before the command
		// is built.
		if (communicationMode == null || communicationMode == CommunicationMode.Unknown) {
			throw new UsageException("Invalid Parameters! " + "{ Communication Mode }");
		}

		CommandProcessor.INS.execute(new WriteDataCommand(fileNum, offset, data, communicationMode,
				writeAccess, readWriteAccess));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Write data successful!!");
	}


	@Override
	public final int getValue(int fileNumber) {

		String getValueParam = "Get Value Command Parameter: FileNumber " + fileNumber;
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", getValueParam);

		if (fileNumber < 0 || fileNumber > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		FileSettings fileSettings = getFileSettings(fileNumber);

		SecureSessionData.validateValueFileNumber(fileNumber, fileSettings);

		// The settings are cast to ValueFileSettings after validateValueFileNumber has run. The
		// reply is cast to int, so the processor must return an Integer for this command.
		int value = (int) CommandProcessor.INS.execute(new GetValueCommand(
				(byte) fileNumber, (ValueFileSettings) fileSettings));

		String getValueResponse = "Get Value Response : " + value;
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", getValueResponse);
		return value;
	}


	@Override
	public final void credit(int fileNo, int credit) {

		String creditCommandParam = "Credit Command Parameter: FileNumber " + fileNo
				+ " Value " + credit;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", creditCommandParam);
		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}
		// Negative amounts are rejected, while zero passes and is sent to the card; debit and
		// limitedCredit apply the same rule.
		if (credit < 0) {
			throw new UsageException("Invalid Parameters! " + " Credit or debit value can't be negative !!");
		}

		FileSettings fileSettings = getFileSettings(fileNo);

		SecureSessionData.validateValueFileNumber(fileNo, fileSettings);

		// The credit amount and the settings fetched from the card go to WriteDataCommand3.
		CommandProcessor.INS.execute(new WriteDataCommand3((byte) fileNo, credit, fileSettings));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Credited Successfully !!");
	}


	@Override
	public final void debit(int fileNo, int debit) {

		String debitCommandParam = "Debit Command Parameter: FileNumber " + fileNo
				+ " Value " + debit;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", debitCommandParam);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		if (debit < 0) {
			throw new UsageException("Invalid Parameters! " + " Credit or debit value can't be negative !!");
		}

		FileSettings fileSettings = getFileSettings(fileNo);

		SecureSessionData.validateValueFileNumber(fileNo, fileSettings);

		// Debit sends the same argument shape as credit, but through ReadDataCommand2.
		CommandProcessor.INS.execute(new ReadDataCommand2((byte) fileNo, debit,
				fileSettings));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Debited Successfully !!");
	}


	@Override
	public final void limitedCredit(int fileNo, int credit) {

		String limitedCreditCommandParam = "Limited Credit Command Parameter: FileNumber " + fileNo
				+ " Value " + credit;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", limitedCreditCommandParam);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		if (credit < 0) {
			throw new UsageException("Invalid Parameters! " + " Credit or debit value can't be negative !!");
		}

		FileSettings fileSettings = getFileSettings(fileNo);

		SecureSessionData.validateValueFileNumber(fileNo, fileSettings);

		ValueFileSettings valueFileSettings = (ValueFileSettings) fileSettings;

		// Besides the checks shared with credit, the file's settings must report limited credit as
		// enabled; otherwise no command is sent.
		if (!valueFileSettings.isLimitedCreditValueEnabled()) {
			throw new UsageException("Limited credit not enabled for Value file !!");
		}

		String limitedCreditParam = " Limited credit enabled or not "
				+ valueFileSettings.isLimitedCreditValueEnabled();
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", limitedCreditParam);

		CommandProcessor.INS.execute(new CreditValueCommand((byte) fileNo, credit,
				valueFileSettings));

		String commitSuccess = "Limited Credit Command Successful!!";
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", commitSuccess);
	}


	@Override
	public final byte[] readRecords(int fileNo, int recordNumber, int recordCount) {

		String readRecordWithoutFile = "Read record without FileSettings parameters: FileNumber: " + fileNo
				+ " recordNumber: " + recordNumber + " recordCount: " + recordCount;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readRecordWithoutFile);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		if (recordNumber < 0) {
			throw new UsageException("Invalid Parameters! " + "Record number");
		}

		if (recordCount < 0) {
			throw new UsageException("Invalid Parameters! " + "Record count");
		}

		// Record reads follow the same three-level chain as data reads: settings from the card,
		// then a settings check, then explicit mode and access bytes.
		FileSettings fileSettings = getFileSettings(fileNo);

		return readRecords(fileNo, recordNumber, recordCount, fileSettings);
	}


	@Override
	public final byte[] readRecords(int fileNo, int recordNumber, int recordCount, FileSettings fileSettings) {

		String readRecordParam = "Read record parameters: FileNumber: " + fileNo + " recordNumber: " + recordNumber
				+ " recordCount: "
				+ recordCount + " FileSettings: " + fileSettings;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readRecordParam);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		if (recordNumber < 0) {
			throw new UsageException("Invalid Parameters! " + "Record number");
		}

		if (recordCount < 0) {
			throw new UsageException("Invalid Parameters! " + "Record count");
		}

		// validateRecordFileSettings takes the place of the DATA_FILE check used by writeData; the
		// read and read-write access bytes are forwarded.
		SecureSessionData.validateRecordFileSettings(fileSettings);

		return readRecords(fileNo, recordNumber, recordCount, fileSettings.getCommunicationMode(),
				fileSettings.getReadAccess(),
				fileSettings.getReadWriteAccess());
	}


	@Override
	public final byte[] readRecords(int fileNo, int recordNumber, int recordCount, CommunicationMode commMode,
			byte readAccess, byte readWriteAccess) {

		String readRecordParam = "Read record parameters: FileNumber: " + fileNo + " recordNumber: " + recordNumber
				+ " recordCount: " + recordCount + " CommunicationMode: " + commMode + " Read access: " + readAccess
				+ " ReadWrite access: " + readWriteAccess;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readRecordParam);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		if (recordNumber < 0) {
			throw new UsageException("Invalid Parameters! " + "Record number");
		}

		if (recordCount < 0) {
			throw new UsageException("Invalid Parameters! " + "Record count");
		}

		if (commMode == null || commMode == CommunicationMode.Unknown) {
			throw new UsageException("Invalid Parameters! " + "{ Communication Mode }");
		}

		SecureSessionData.validateAccessRights("Access Rights" + readAccess, readWriteAccess);

		// Returns the reply bytes exactly as the processor hands them back, with no trimming to
		// recordCount.
		byte[] response = (byte[]) CommandProcessor.INS.execute(new ReadRecordCommand(fileNo,
				recordNumber, recordCount, commMode, readAccess, readWriteAccess));

		String readRecordResponse = "Read record response :" + CustomModules.getUtility().byteToHexString(response);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readRecordResponse);

		return response;
	}


	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data) {

		String writeRecordWithoutFIle = "Write record without FileSettings parameters: FileNumber: " + fileNo
				+ " offsetInRecord: " + offset + " data: " + CustomModules.getUtility().byteToHexString(data);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", writeRecordWithoutFIle);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + "Offset");
		}



		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		// Fetches settings from the card before delegating; the settings overload then re-runs the
		// checks above.
		FileSettings fileId_details = getFileSettings(fileNo);

		writeRecord(fileNo, offset, data, fileId_details);
	}


	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data, FileSettings fileSettings) {

		String writeRecordWithFileSettings = "Write record with file settings parameters: FileNumber: " + fileNo
				+ " offsetInRecord: " + offset + " data: " + CustomModules.getUtility().byteToHexString(data)
				+ " file settings: "
				+ fileSettings;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", writeRecordWithFileSettings);


		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + "Offset");
		}



		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		// Record file settings are checked, then the write and read-write access bytes are
		// forwarded to the explicit overload.
		SecureSessionData.validateRecordFileSettings(fileSettings);

		writeRecord(fileNo, offset, data, fileSettings.getCommunicationMode(),
				fileSettings.getWriteAccess(),
				fileSettings.getReadWriteAccess());
	}


	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data, CommunicationMode commMode, byte writeAccess,
			byte readWriteAccess) {

		String writeRecordParam = "Write record parameters: FileNumber: " + fileNo + " offsetInRecord: " + offset
				+ " data: "
				+ CustomModules.getUtility().byteToHexString(data) + " communicationMode: " + commMode
				+ " writeAccess: " + writeAccess + " readWriteAccess: " + readWriteAccess;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", writeRecordParam);


		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + "Offset");
		}

		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		if (commMode == null || commMode == CommunicationMode.Unknown) {
			throw new UsageException("Invalid Parameters! " + "{ Communication Mode }");
		}

		SecureSessionData.validateAccessRights("Access rights", writeAccess, readWriteAccess);

		// FileWriteCommand receives the offset within the record, the data, the mode and both
		// access bytes.
		CommandProcessor.INS.execute(new FileWriteCommand(fileNo,
				offset, data, commMode, writeAccess, readWriteAccess));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Write record successful!");
	}


	@Override
	public final void updateRecord(int fileNo, int recordNumber, int offset, byte[] data) {

		String updateRecordParameter = "Update Record Parameter fileNumber :" + fileNo + " record number : "
				+ recordNumber + " offset : " + offset + " Data : " + CustomModules.getUtility().byteToHexString(data);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", updateRecordParameter);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}
		if (recordNumber < 0) {
			throw new UsageException("Invalid Parameters! " + "Record Number");
		}
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + "Offset");
		}
		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		// Same chain as writeRecord, but the record number is carried through every level as well.
		FileSettings fileSettings = getFileSettings(fileNo);

		updateRecord(fileNo, recordNumber, offset, data, fileSettings);
	}


	@Override
	public final void updateRecord(int fileNo, int recordNumber, int offset, byte[] data, FileSettings fileSettings) {

		String updateRecordParameter = "Update Record  with file settings Parameter fileNumber :" + fileNo
				+ " record number : "
				+ recordNumber + " offset : " + offset + " Data : " + CustomModules.getUtility().byteToHexString(data)
				+ " fileSettings :"
				+ fileSettings;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", updateRecordParameter);

		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}
		if (recordNumber < 0) {
			throw new UsageException("Invalid Parameters! " + "Record Number");
		}
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + "Offset");
		}
		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		SecureSessionData.validateRecordFileSettings(fileSettings);

		updateRecord(fileNo, recordNumber, offset, data, fileSettings.getCommunicationMode(),
				fileSettings.getWriteAccess(),
				fileSettings.getReadWriteAccess());
	}


	@Override
	public final void updateRecord(int fileNo, int recordNumber, int offset, byte[] data, CommunicationMode commMode,
			byte writeAccess, byte readWriteAccess) {

		String updateRecordParameter = "Update Record  with file settings Parameter fileNumber :" + fileNo
				+ " record number : "
				+ recordNumber + " offset : " + offset + " Data : " + CustomModules.getUtility().byteToHexString(data)
				+ " Communication mode :" + commMode + " write access :" + writeAccess + " readWriteAccess "
				+ readWriteAccess;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", updateRecordParameter);


		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}
		if (recordNumber < 0) {
			throw new UsageException("Invalid Parameters! " + "Record Number");
		}
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + "Offset");
		}
		if (data == null || data.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		if (commMode == null || commMode == CommunicationMode.Unknown) {
			throw new UsageException("Invalid Parameters! " + "{ Communication Mode }");
		}


		SecureSessionData.validateAccessRights("Invalid access condition", writeAccess, readWriteAccess);

		// The update goes through CommitReaderIdCommand, which receives the record number in
		// addition to everything a record write sends.
		CommandProcessor.INS.execute(new CommitReaderIdCommand(fileNo,
				recordNumber, offset, data, commMode, writeAccess, readWriteAccess));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Update Record successful!!");
	}


	@Override
	public final void clearRecordFile(int fileNumber) {

		String clearRecordFileParam = "Clear Record file Parameter fileNumber :" + fileNumber;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", clearRecordFileParam);

		if (fileNumber < 0 || fileNumber > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		FileSettings fileSettings = getFileSettings(fileNumber);

		clearRecordFile(fileNumber, fileSettings);
	}


	@Override
	public final void clearRecordFile(int fileNumber, FileSettings fileSettings) {

		String clearRecordFileParam = "Clear Record file with File settings Parameter fileNumber :" + fileNumber
				+ " FileSettings " + fileSettings;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", clearRecordFileParam);

		if (fileNumber < 0 || fileNumber > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}

		SecureSessionData.validateRecordFileSettings(fileSettings);

		// All three access bytes are forwarded to the explicit overload, not only the read-write
		// pair.
		clearRecordFile(fileNumber, fileSettings.getCommunicationMode(),
				fileSettings.getReadAccess(),
				fileSettings.getWriteAccess(),
				fileSettings.getReadWriteAccess());
	}




	@Override
	public final void clearRecordFile(int fileNo, CommunicationMode commMode, byte readAccess, byte writeAccess,
			byte readWriteAccess) {

		String clearRecordFileParam = "Clear Record file with File access Parameter fileNumber :" + fileNo
				+ " Communication mode " + commMode + " readWriteAccess: " + readWriteAccess + " readAccess :"
				+ readAccess + " writeAccess : " + writeAccess;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", clearRecordFileParam);


		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("Invalid Parameters! {" + "fileNumber" + "}");
		}


		if (commMode == null || commMode == CommunicationMode.Unknown) {
			throw new UsageException("Invalid Parameters! " + "{ Communication Mode }");
		}



		SecureSessionData.validateAccessRights("Access right", readAccess, writeAccess, readWriteAccess);


		// The command takes its arguments in the order readAccess, readWriteAccess, writeAccess,
		// which differs from this method's parameter order; keep the two consistent when changing
		// either one.
		CommandProcessor.INS.execute(new ClearRecordFileCommand(fileNo, commMode, readAccess, readWriteAccess, writeAccess));

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Clear record file successful!!");

	}


	@Override
	public final byte[] commitTransaction(boolean isTmcEnabled) {

		String commitTransactionParam = "Read boolean value from Parameter" + isTmcEnabled;
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", commitTransactionParam);

		// The flag is stored in the command object, and the card's reply is returned unchanged.
		CommitTransactionCommand commitTransactionCommand = new CommitTransactionCommand(isTmcEnabled);

		byte[] response = (byte[]) CommandProcessor.INS.execute(commitTransactionCommand);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Committed Successfully");


		return response;
	}


	@Override
	public final void abortTransaction() {

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Abort Transaction API start");

		CommandProcessor.INS.execute(
				new MFPAbortTransactionIDCCommand());

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Aborted Successfully");
	}


	@Override
	public final byte[] commitReaderId(byte[] transactionMACReaderId) {

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "Commit Reader Id API Start");

		String commitReaderIdParam = "Commit Reader Id parameter:Transactionmacreaderid:-"
				+ CustomModules.getUtility().byteToHexString(transactionMACReaderId);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", commitReaderIdParam);

		// The reader ID must be exactly 16 bytes; null or any other length throws before the
		// command is built.
		if (transactionMACReaderId == null || transactionMACReaderId.length != 16) {
			throw new UsageException("Invalid TransactionMACReaderId");
		}

		byte[] response = (byte[]) CommandProcessor.INS.execute(
				new ComputeMacCommand(transactionMACReaderId));

		String resposeString = "Commit Reader Id API Response successful :"
				+ CustomModules.getUtility().byteToHexString(response);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", resposeString);

		return response;
	}


	@Override
	public final void isoSelectPICC() {

		SelectNdefApplicationCommand command = new SelectNdefApplicationCommand();

		CommandProcessor.INS.execute(command);
	}


	@Override
	public final byte[] isoSelectApplicationByDFName(byte[] isoApplicationID) {

		// Accepts 1 to 16 bytes; isT4T, formatT4T and the NDEF methods call this with the fixed DF
		// names defined above.
		if (isoApplicationID == null || isoApplicationID.length == 0
				|| (isoApplicationID != null && isoApplicationID.length > 16)) {
			throw new UsageException("DfName cannot be NULL. It should be {0 < DFName <= 16 bytes}!!!");
		}

		String isoSelectAppByDFName = "isoSelectApplicationByDFName Parameters:--- DF Name: "
				+ CustomModules.getUtility().byteToHexString(isoApplicationID);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", isoSelectAppByDFName);

		byte[] genResult = (byte[]) CommandProcessor.INS.execute(
				new WriteDataCommand2(isoApplicationID));


		String resultIso = "isoSelectApplicationByDFName "
				+ "RESULT: " + CustomModules.getUtility().dumpBytes(genResult);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", resultIso);

		return genResult;
	}


	@Override
	public final byte[] isoSelectApplicationOrFile(byte[] fileID) {

		String isoApplicOrFile = "isoSelectApplicationOrFile Parameters:--- File Identifier: "
				+ CustomModules.getUtility().byteToHexString(fileID);
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", isoApplicOrFile);

		// fileID is passed on without checks. Every caller in this class reverses the two-byte ID
		// with utility.reverseBytes first, so new callers should do the same.
		byte[] genResult = (byte[]) CommandProcessor.INS.execute(new WriteReversedDataCommand(fileID));

		String genResultString = "isoSelectApplicationOrFile "
				+ "RESULT: " + CustomModules.getUtility().byteToHexString(genResult);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", genResultString);

		return genResult;
	}


	@Override
	public final byte[] isoReadBinary( int offset, int bytesToRead) {
		String readBinaryParam = "ISOReadBinary Parameters: Offset: " + offset + "BytestoRead: "
				+ bytesToRead;
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readBinaryParam);

		// Delegates with a null file ID; the NDEF methods select the file with
		// isoSelectApplicationOrFile first and then read through this form.
		return  isoReadBinary(null,offset, bytesToRead);
	}



	@Override
	public final byte[] isoReadBinary(byte[] fileID, int offset, int bytesToRead) {

		String readBinaryParameters = "ISOReadBinary Parameters : FileId "
				+ CustomModules.getUtility().dumpBytes(fileID) + " Offset  " + offset + " BytestoRead "
				+ bytesToRead;

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readBinaryParameters);

		// Zero for either offset or length passes; only negative values are rejected.
		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + " Offset");
		}

		if (bytesToRead < 0) {
			throw new UsageException("Invalid Parameters! " + " BytesToRead");
		}

		byte[] genResult = (byte[]) CommandProcessor.INS.execute(
				new ReadDataCommand(fileID,
						offset, bytesToRead));

		String readBinaryResultString = "ISOReadBinary Response : "
				+ CustomModules.getUtility().byteToHexString(genResult);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", readBinaryResultString);

		return genResult;
	}


	@Override
	public final void isoUpdateBinary(byte[] fileID, int offset, byte[] binaryData) {

		String updateBinaryParameters = "ISOUpdateBinary Parameters : FileId "
				+ CustomModules.getUtility().dumpBytes(fileID) + " Offset  " + offset + " Data "
				+ CustomModules.getUtility().byteToHexString(binaryData);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", updateBinaryParameters);


		if (offset < 0) {
			throw new UsageException("Invalid Parameters! " + " Offset");
		}

		if (binaryData == null || binaryData.length == 0) {
			throw new UsageException("Invalid Parameters! {data}");
		}

		// The whole array goes to a single ChunkedWriteCommand; writeNdefPayload still cuts its
		// payload into 50-byte pieces before calling here.
		ChunkedWriteCommand command = new ChunkedWriteCommand(fileID,
				offset, binaryData);

		CommandProcessor.INS.execute(command);
	}


	@Override
	public final byte[] readSignature() {

		customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl", " Read Signature Command Invoked ");


		// Recorded so the random-ID check below can decide whether an unauthenticated call may go
		// on.
		boolean authState = AuthSessionManager.getInstance().isAuthenticated();

		// UID bytes 14..20 of the GetVersion response, as hex characters
		String uid = CustomModules.getUtility().byteToHexString(getVersion()).substring(28, 42);


		customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl",
				" UID: " + uid + " AuthState " + authState);

		// The exception text links an all-zero UID slice to random-ID mode. In that case the call
		// is refused unless a session is authenticated; with a nonzero slice no session is needed.
		if (uid.equals("00000000000000") && authState != true) {
			throw new UsageException("PICC is configured for Random ID, an authentication with any authentication key is required");
		}

		GetSignatureCommand getSignCommand = new GetSignatureCommand();

		byte[] genResult = (byte[]) CommandProcessor.INS.execute(getSignCommand);

		customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl",
				" Read Signature Response: " + CustomModules.getUtility().dumpBytes(genResult));

		customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl",
				" Signature Length: " + genResult.length);

		return genResult;
	}


	@Override
	public final byte[] getCardUID() {

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "API: getCardUID Start");

		// The card UID comes from a dedicated command through the processor, while getUID asks
		// ReaderUidProvider instead.
		GetCardUidCommand command = new GetCardUidCommand();

		byte[] genResult = (byte[]) CommandProcessor.INS.execute(command);

		String cardUIDResultString = "GetCardUID " + "RESULT: " + CustomModules.getUtility().dumpBytes(genResult);

		customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl", cardUIDResultString);

		return genResult;
	}


	@Override
	public final String getDeliveryType() {
		if (getVersion()[2] == 0x02) {
			return "";
		} else {
			return "";
		}
	}


	@Override
	public final CardType getType() {
		return CardType.DESFireLight;
	}


	@Override
	public final int getTotalMemory() {
		// Fixed value; the card is not queried.
		return 640;
	}


	@Override
	public final byte[] getUID() {
		logger.log(LogLevel.DEBUG, "DESFireLightImpl", "API:getUID Start");

		// The UID comes from a ReaderUidProvider built on customModules, not from a command sent
		// through CommandProcessor.
		ReaderUidProvider uidProvider = new ReaderUidProvider(customModules);
		byte[] uidResult = uidProvider.getUid();

		String uidResultString = "GetUID " + "RESULT: " + CustomModules.getUtility().dumpBytes(uidResult);

		logger.log(LogLevel.DEBUG, "DESFireLightImpl", uidResultString);

		return uidResult;
	}


	@Override
	public final byte[] getManufacturerUID() {
		// Same value and same card exchange as getCardUID.
		return getCardUID();
	}


	@Override
	public final boolean isNXP() {
		// Compares only the first byte of a fresh getVersion reply.
		return getVersion()[0] == (byte) 0x04;
	}


	@Override
	public final boolean doOriginalityCheck() {
		byte[] uidArray = getCardUID();

		// When the UID command returns nothing, falls back to GetVersion bytes 14 through 20
		// (seven bytes), the same span readSignature checks as hex.
		if (uidArray == null || uidArray.length == 0)
			uidArray = Arrays.copyOfRange(getVersion(), 14, 21);

		// readSignature runs inside this call and can throw when a random-ID card has no
		// authenticated session. The signature is verified over uidArray with the secp224 ECDSA
		// verifier from customModules.
		return customModules.getCrypto().getECDSASecp224CryptoGram()
				.verifySignature("", readSignature(), uidArray);
	}


	/**
	 * Returns true only if the whole chain completes and the size fits: select the application,
	 * read the capability data, select the NDEF file, read its size. Any exception, including the
	 * one from the size check, is logged and turned into false.
	 */
	@Override
	public final boolean isT4T() {

		boolean isT4TResult = false;

		try {

			isoSelectApplicationByDFName(emptyDfName);
			isoSelectApplicationOrFile(utility.reverseBytes(ccFileId));

			// Reads four bytes at offset 9 of the capability file, two for the NDEF file ID and
			// two for the maximum size; formatT4T writes ndefFileId at exactly these offsets.
			byte[] ccData = isoReadBinary( 9, 4);
			if (ccData == null)
				return false;

			customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl",
					"isoReadBinary " + "RESULT:" + utility.byteToHexString(ccData));

			byte[] ndefFileIdBytes = Arrays.copyOfRange(ccData, 0, 2);
			byte[] ndefMaxSizeBytes = Arrays.copyOfRange(ccData, 2, 4);
			int maxNDEFSize = CustomModules.getUtility().bytesToInt(utility.reverseBytes(ndefMaxSizeBytes));

			this.isoSelectApplicationOrFile(utility.reverseBytes(ndefFileIdBytes));

			byte[] ndefSizeData = isoReadBinary(0, 2);
			if (ndefSizeData == null) {
				return false;
			}
			int ndefFileSize = CustomModules.getUtility().bytesToInt(utility.reverseBytes(ndefSizeData));

			// The stored length must leave room for its own two-byte prefix. For example, with a
			// maximum of 256, a length of 254 passes and 255 fails.
			if (ndefFileSize > maxNDEFSize - 2) {
				throw new UsageException("NDEF File Size Is less than expected");
			}
			isT4TResult = true;

			customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl", "isT4Tint " + "RESULT: TRUE ");

		} catch (Exception e) {
			customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl",
					"isT4Tint " + "RESULT: " + e.getMessage());
			isT4TResult = false;
		}

		return isT4TResult;
	}


	/**
	 * Runs the format steps only when isT4T returns false; since isT4T turns any exception into
	 * false, a card that failed a read also ends up here.
	 */
	@Override
	public final void formatT4T(int defaultKeyNumber) {

		if (isT4T()) {
			customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl",
					"Card is already NDEF formatted.");
			return;
		}

		// The delivered application is selected and key 0 authenticated with defaultKey before any
		// configuration change is sent.
		this.isoSelectApplicationByDFName(masterDfName);

		SecretKeySpec key = new SecretKeySpec(defaultKey, "AES");
		KeyData defaultKeyData = new KeyData();

		defaultKeyData.setKey(key);

		this.authenticateEV2First(0, defaultKeyData, null);

		// Renames the application to emptyDfName with ISO ID newDfName; the rest of this method
		// and the NDEF methods then select it by emptyDfName.
		this.setApplicationDFName(emptyDfName, utility.reverseBytes(newDfName));

		DataFileSettings dataFileSetting = new DataFileSettings(CommunicationMode.Plain, (byte) 0xE, (byte) 0xE,
				(byte) 0xE, (byte) 0xE);
		// Both files get plain communication and access byte 0xE for all four rights before they
		// receive their ISO IDs.
		this.changeFileSettings(0x04, dataFileSetting);

		this.changeFileSettings(0x1F, dataFileSetting);

		FileRenamingConfigurationStructure config = new FileRenamingConfigurationStructure();

		// File numbers stay the same and only ISO IDs are assigned: ndefFileId to file 0x04 and
		// ccFileId to file 0x1F.
		config.setFirstFileNewNumber((byte) 0x04).setFirstFileOldNumber((byte) 0x04).setFirstFileNewID(ndefFileId);
		config.setSecondFileOldNumber((byte) 0x1F).setSecondFileNewNumber((byte) 0x1F).setSecondFileNewID(ccFileId);

		this.setConfigRenameFile(config);

		// After the rename, the application is selected by its new name and key 0 is authenticated
		// again before the delete.
		this.isoSelectApplicationByDFName(emptyDfName);
		this.authenticateEV2First(0, defaultKeyData, null);

		try {
			// File 0x0F is deleted if present; a failure is ignored so formatting goes on when
			// there is nothing to delete.
			this.deleteTransactionMACFile(0x0F);

		} catch (Exception e) {
			// Deletion fails if file is not present or already deleted
		}

		this.isoSelectApplicationByDFName(emptyDfName);
		this.isoSelectApplicationOrFile(utility.reverseBytes(ccFileId));

		// Written at offset 0 of the capability file; bytes 9 and 10 hold ndefFileId, which isT4T
		// later reads back to find the NDEF file.
		byte[] ccData = new byte[] { (byte) 0x00, (byte) 0x0F, (byte) 0x20, (byte) 0x00, (byte) 0x3B, (byte) 0x00,
				(byte) 0x34, (byte) 0x04, (byte) 0x06, ndefFileId[0], ndefFileId[1], (byte) 0x01, (byte) 0x00,
				(byte) 0x00, (byte) 0x00 };
		this.isoUpdateBinary( null,0, ccData);

		this.isoSelectApplicationOrFile(utility.reverseBytes(ndefFileId));

		// an empty NDEF file: NLEN 0000
		byte[] emptyNdefData = new byte[] { 0x00, 0x00 };
		this.isoUpdateBinary( null, 0, emptyNdefData);

		customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl", "formatT4T " + "RESULT: SUCCESS");
	}


	@Override
	public final void writeNDEF(INdefMessage msg) {

		if (msg == null)
			throw new UsageException("Message [msg] should not be null");

		if (!isT4T())
			throw new UsageException("Tag is not T4T formatted");

		// The message is serialized once, then written with its length in front through
		// writeNdefPayload, which selects the application and NDEF file itself.
		byte[] data = msg.toByteArray();


		customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl",
				"NDEF Message.." + utility.byteToHexString(data));

		customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl",
				"writeNDEF parameters: " + " msg: " + utility.byteToHexString(data));

		// two-byte big-endian length prefix in front of the message
		byte[] lenInBytes = { (byte) (data.length >> 8), (byte) (data.length) };

		// For a 300-byte message the prefix is 0x01, 0x2C and 302 bytes are written; only the low
		// 16 bits of the length fit in the prefix.
		writeNdefPayload(utility.append(lenInBytes, data));


		customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl", "writeNDEF " + "RESULT: SUCCESS");
	}


	/**
	 * Selects the application and NDEF file, then writes the data from offset 0: in one call if it
	 * fits in 50 bytes, otherwise in 50-byte pieces.
	 */
	private void writeNdefPayload(byte[] data) {
		customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl",
				"handleWriteNDEFMessage " + "Begin");

		this.isoSelectApplicationByDFName(emptyDfName);
		this.isoSelectApplicationOrFile(utility.reverseBytes(ndefFileId));

		int chunkSize = 50;
		int totalLen = data.length;
		int chunks = 0;

		if (totalLen <= chunkSize) {
			this.isoUpdateBinary(null,  0, data);
		} else {

			// The same buffer is refilled for every full piece before each isoUpdateBinary call.
			byte[] chunkData = new byte[chunkSize];
			// For 120 bytes, bytes 0..49 go to offset 0 and bytes 50..99 to offset 50, then the
			// last 20 bytes go to offset 100. For exactly 100 bytes the loop runs once and the
			// second 50 bytes form the final piece, so the final piece always holds 1 to 50 bytes.
			while (totalLen > chunkSize) {
				totalLen = totalLen - chunkSize;
				System.arraycopy(data, chunks * chunkSize, chunkData, 0, chunkSize);
				this.isoUpdateBinary( null, chunks * chunkSize, chunkData);
				chunks++;
			}

			byte[] remainChunkData = new byte[totalLen];
			System.arraycopy(data, chunks * chunkSize, remainChunkData, 0, totalLen);
			this.isoUpdateBinary(null, chunks * chunkSize, remainChunkData);
		}

		customModules.getLogger().log(LogLevel.DEBUG, "DESFireLightImpl",
				"handleWriteNDEFMessage " + "Success");
	}


	/**
	 * Reads the two-byte length at offset 0 of the NDEF file, then that many bytes from offset 2,
	 * and wraps them in an NdefMessageWrapper.
	 */
	@Override
	public final INdefMessage readNDEF() {

		if (!isT4T())
			throw new UsageException("Tag is not T4T formatted");

		byte[] ndefFileData = null;
		byte[] msg;


		this.isoSelectApplicationByDFName(emptyDfName);
		this.isoSelectApplicationOrFile(utility.reverseBytes(ndefFileId));

		byte[] ndef_File_Size = isoReadBinary(0, 2);

		if (ndef_File_Size != null) {
			int ndefLength = utility
					.bytesToInt(utility.reverseBytes(ndef_File_Size));

			// A length of zero raises a UsageException, while a null reply to either read returns
			// null instead.
			if (ndefLength > 0x0) {
				ndefFileData = new byte[ndefLength];


				msg = isoReadBinary( 2, ndefLength);

				if (msg != null) {
					// A reply shorter than ndefLength makes System.arraycopy throw
					// IndexOutOfBoundsException.
					System.arraycopy(msg, 0, ndefFileData, 0, ndefLength);

					return new NdefMessageWrapper(ndefFileData);

				}
				return null;
			}
			throw new UsageException("No NDEF message found on the card.");
		}
		return null;
	}
}

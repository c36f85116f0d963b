package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.BackupEV3CDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.CyclicRecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.EV3CFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.EV3CTransactionMacFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.LinearRecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.RecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.StdEV3CDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.ValueFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3File.EV3FileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3File.EV3FileType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Arrays;

/**
 * MIFARE DESFire EV3 on top of the EV2 implementation: EV3 file settings with Secure Dynamic
 * Messaging, file counters, application deletion with the application master key, UpdateRecord
 * and the proximity check in several rounds.
 */
class DESFireEV3Impl extends DESFireEV2Impl implements IDESFireEV3 {

	DESFireEV3Impl(CustomModules customModules) {
		super(customModules);
		cardType = CardType.DESFireEV3;
	}

	/**
	 * The NDEF file takes the free memory less the blocks of the application and of the
	 * capability container (32 bytes each).
	 */
	@Override
	public void formatT4T() {
		formatT4T((getFreeMemory() - 64) / 32 * 32);
	}

	@Override
	public void deleteApplication(int aid, IKeyData keyData, KeyType keyType) {
		deleteApplication(utility.intToBytes(aid, 3), keyData, keyType);
	}

	/**
	 * Selects the application, authenticates with its master key (EV2 for AES keys) and deletes
	 * it.
	 */
	@Override
	public void deleteApplication(byte[] aid, IKeyData keyData, KeyType keyType) {
		if (aid == null || aid.length != 3) {
			throw new UsageException("Application ID [appId] must be 3 bytes");
		}
		if (keyData == null) {
			throw new UsageException("Key information [keyData] cannot be null");
		}
		selectApplication(aid);
		if (keyType == KeyType.AES128) {
			authenticateEV2First(0, keyData, null);
		} else {
			authenticate(0, AuthType.ISO, keyType, keyData);
		}
		deleteApplication(aid);
	}

	@Override
	public EV3FileSettings getDESFireEV3FileSettings(int fileNo) {
		try {
			DESFireCommand command = new DESFireCommand((byte) 0xF5, new byte[] { (byte) fileNo },
					CommunicationType.Plain, getCommandSet());
			CommandFrame response = new CommandFrame(CommunicationType.Plain, getCommandSet());
			transceive(command, response);
			response.completeSession();
			return DESFireEV3CFileSettingsHelper.parse(response.data);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * ChangeFileSettings with the option, the access rights and the SDM settings; enciphered
	 * unless the file's change right is free.
	 */
	@Override
	public void changeDESFireEV3FileSettings(int fileNo, EV3FileSettings settings) {
		if (!(settings instanceof EV3CFileSettings)) {
			throw new UsageException("File settings cannot be null");
		}
		EV3FileSettings old = getDESFireEV3FileSettings(fileNo);
		byte[] configData = DESFireEV3CFileSettingsHelper.generateFileSettingBitMapForDESFireEV3C(
				DESFireEV3CFileSettingsHelper.toByteArray((EV3CFileSettings) settings), (EV3CFileSettings) settings);
		CommunicationType commType = old.changeAccess == 0x0E ? CommunicationType.Plain : CommunicationType.Enciphered;
		DESFireCommand command = new DESFireCommand((byte) 0x5F, new byte[] { (byte) fileNo }, configData, commType,
				getCommandSet());
		CommandFrame response = new CommandFrame(CommunicationType.Plain, getCommandSet());
		transceive(command, response);
		response.completeSession();
	}

	@Override
	public void createFile(int fileNo, EV3FileSettings fileSettings) {
		createEV3File(new byte[] { (byte) fileNo }, fileSettings);
	}

	@Override
	public void createFile(int fileNo, byte[] isoFileID, EV3FileSettings fileSettings) {
		if (isoFileID == null || isoFileID.length != 2) {
			throw new UsageException("iso file ID [isoFID] length must be 2 bytes.");
		}
		createEV3File(new byte[] { (byte) fileNo, isoFileID[0], isoFileID[1] }, fileSettings);
	}

	// the create command of each file type with its settings
	private void createEV3File(byte[] head, EV3FileSettings settings) {
		if (!(settings instanceof EV3CFileSettings)) {
			throw new UsageException("File settings cannot be null");
		}
		byte code;
		byte[] body;
		switch (settings.fileType) {
		case DataStandard:
			code = (byte) 0xCD;
			body = StdEV3CDataFileSettings.toByteArray((StdEV3CDataFileSettings) settings);
			break;
		case DataBackup:
			code = (byte) 0xCB;
			body = BackupEV3CDataFileSettings.toByteArray((BackupEV3CDataFileSettings) settings);
			break;
		case Value:
			code = (byte) 0xCC;
			body = ValueFileSettings.toByteArray((ValueFileSettings) settings);
			break;
		case RecordLinear:
			code = (byte) 0xC1;
			body = LinearRecordFileSettings.toByteArray((RecordFileSettings) settings);
			break;
		case RecordCyclic:
			code = (byte) 0xC0;
			body = CyclicRecordFileSettings.toByteArray((RecordFileSettings) settings);
			break;
		default:
			createTransactionMacFile(head, EV3CTransactionMacFileSettings.toByteArray((EV3CFileSettings) settings));
			return;
		}
		DESFireCommand command = new DESFireCommand(code, utility.append(head, body), getCommunicationType(code),
				getCommandSet());
		CommandFrame response = new CommandFrame(getCommunicationType(code), getCommandSet());
		transceive(command, response);
		response.completeSession();
	}

	/** AES diversification of the key with 0x01 and the diversification data (CMAC). */
	@Override
	public IKeyData getDerivedNXPDAMKey(IKeyData key, byte[] dmDiversification) {
		if (key == null || dmDiversification == null) {
			throw new UsageException("Key and diversification data cannot be null");
		}
		return aesCrypto.getKeyInfo(aesCrypto.getCMAC(key, utility.append((byte) 0x01, dmDiversification)));
	}

	/**
	 * GetFileCounters: the SDM read counter (3 bytes) and 2 reserved bytes; fully enciphered once
	 * authenticated, plain otherwise.
	 */
	@Override
	public byte[] getFileCounters(int fileNo) {
		CommunicationType mode = authenticated ? CommunicationType.Enciphered : CommunicationType.Plain;
		DESFireCommand command = new DESFireCommand((byte) 0xF6, new byte[] { (byte) fileNo }, mode, getCommandSet());
		CommandFrame response = new CommandFrame(mode, getCommandSet());
		transceive(command, response);
		response.completeSession();
		return response.data;
	}

	/**
	 * The SUN MAC check: SessionEncryptKey is the SDM file read key, PiccMasterKey the UID and
	 * DMDDiversification the read counter (most significant byte first) the session MAC key is
	 * derived from; the MAC is over Data.
	 */
	@Override
	public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] SessionEncryptKey, byte[] PiccMasterKey,
			byte[] DMDDiversification, byte[] Data, byte[] incomingMac) {
		if (SessionEncryptKey == null || incomingMac == null || incomingMac.length == 0) {
			throw new UsageException("Invalid Parameter: key or MAC");
		}
		return ResponseAPDU.verifySunMacSv2(customModules, Data, PiccMasterKey, DMDDiversification,
				SessionEncryptKey, incomingMac);
	}

	@Override
	public void createApplication(byte[] aid, EV3ApplicationKeySettings ev3AppKeySettings, byte[] isoDfName,
			byte[] dfNameLength) {
		createApplication(aid, (EV2ApplicationKeySettings) ev3AppKeySettings, isoDfName, dfNameLength);
	}

	@Override
	public void createApplication(byte[] aid, EV3ApplicationKeySettings ev3AppKeySettings) {
		createApplication(aid, (EV2ApplicationKeySettings) ev3AppKeySettings);
	}

	/** damKey is the encrypted default key (EncK), transactionId the DAM MAC. */
	@Override
	public void createMISmartApplication(byte[] aid, EV3ApplicationKeySettings ev3AppKeySettings,
			MISmartApplicationSettings miSmartApplicationSettings, byte[] damKey, byte[] transactionId) {
		createMISmartApplication(aid, (EV2ApplicationKeySettings) ev3AppKeySettings, miSmartApplicationSettings, null,
				null, damKey, transactionId);
	}

	/** As above, with the ISO file id (cardSMNumber) and the ISO DF name (origininsspUserId). */
	@Override
	public void createMISmartApplication(byte[] aid, EV3ApplicationKeySettings ev3AppKeySettings,
			MISmartApplicationSettings miSmartApplicationSettings, byte[] damKey, byte[] transactionId,
			byte[] cardSMNumber, byte[] origininsspUserId) {
		createMISmartApplication(aid, (EV2ApplicationKeySettings) ev3AppKeySettings, miSmartApplicationSettings,
				cardSMNumber, origininsspUserId, damKey, transactionId);
	}

	/** ivKey is the DAM MAC key, ivAAD the encrypted default key, messageBlock the ISO DF name. */
	@Override
	public byte[] generateMISmartAppMAC(byte[] aidVal, EV3ApplicationKeySettings ev3AprKeySettings,
			MISmartApplicationSettings miSmartApplicationSettings, byte[] cardSMNumber, IKeyData ivKey,
			KeyType ivKeyType, byte[] ivAAD, byte[] messageBlock) {
		return generateMISmartAppMAC(aidVal, (EV2ApplicationKeySettings) ev3AprKeySettings, miSmartApplicationSettings,
				cardSMNumber, ivKey, ivKeyType, ivAAD, messageBlock);
	}

	@Override
	public byte[] generateMISmartAppMAC(byte[] aidVal, EV3ApplicationKeySettings ev3AprKeySettings,
			MISmartApplicationSettings miSmartApplicationSettings, byte[] cardSMNumber, IKeyData ivKey,
			KeyType ivKeyType) {
		return generateMISmartAppMAC(aidVal, (EV2ApplicationKeySettings) ev3AprKeySettings, miSmartApplicationSettings,
				cardSMNumber, ivKey, ivKeyType);
	}

	@Override
	public void proximityCheckEV3(IKeyData keyData, int roundsToUse) {
		proximityCheck(keyData, (byte) roundsToUse);
	}

	@Override
	public void updateRecord(int fileNo, int recordNo, int offset, byte[] data) {
		DESFireFile.FileSettings settings = getFileSettings(fileNo);
		if (settings.type != DESFireFile.FileType.RecordCyclic && settings.type != DESFireFile.FileType.RecordLinear) {
			throw new UsageException("Wrong file Type [mType]; record file expected");
		}
		updateRecord(fileNo, recordNo, offset, data, getCommunicationType(settings, (byte) 0xDB));
	}

	/**
	 * UpdateRecord (0xDB): file number, record number (0 is the newest), offset and length in 3
	 * bytes each, then the data.
	 */
	@Override
	public void updateRecord(int fileNo, int recordNo, int offset, byte[] data, CommunicationType communicationType) {
		if (data == null || data.length == 0) {
			throw new UsageException("data cannot not be null");
		}
		if ((fileNo & 0x7F) > 31 || recordNo < 0 || offset < 0) {
			throw new UsageException("File number, record number or offset out of range");
		}
		DESFireCommand command = new DESFireCommand((byte) 0xDB, utility.append(new byte[][] { { (byte) fileNo },
				utility.intToBytes(recordNo, 3), utility.intToBytes(offset, 3), utility.intToBytes(data.length, 3) }),
				data, communicationType, getCommandSet());
		CommandFrame response = new CommandFrame(CommunicationType.Plain, getCommandSet());
		transceive(command, response);
		response.completeSession();
	}
}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class DESFireEV1Impl implements IDESFireEV1 {
	private String authStatusText = "";
	private byte statusFlags = 0;
	byte defaultLength = 0x40;
	byte aesKeyFlag = (byte) 0x80;
	ICryptoGram aesCrypto;
	ICryptoGram aesCbcCrypto;
	ICryptoGram cryptoGramDes;
	private ICryptoGram desCbcCrypto;
	ICrypto crypto;
	IUtility utility;
	IKeyData sessionKey = null;
	private TotalMemSize totalMemSize = TotalMemSize.Unknown;
	private int pendingLength = 0;
	private int memorySize256 = 256;
	private int memorySize512 = 512;
	private int memorySize2304 = 2304;
	private int memorySize4864 = 4864;
	private int memorySize7936 = 7936;
	private int memorySize2560 = 2560;
	private int memorySize5120 = 5120;
	private int memorySize8192 = 8192;
	PICCFrameSize frameSize = PICCFrameSize.PICC_FRAME_SIZE_64;
	CustomModules customModules;

	static final class AuthState {
		int appId;
		int fileId;
		boolean found = false;
	}

	static final class CipherMode {
		public static final int ENCRYPT = 0x01;
		public static final int DECRYPT = 0x02;
		private static final int[] allValues = { ENCRYPT, DECRYPT };

		public static int[] values() {
			return allValues.clone();
		}
	}

	static final class AccessLevel {
		public static final int DES = 0x01;
		public static final int APPLICATION = 0x02;
		public static final int AES = 0x03;
		private static final int[] allValues = { DES, APPLICATION, AES };

		public static int[] values() {
			return allValues.clone();
		}
	}

	int accessLevel = AccessLevel.DES;

	private AuthState authState = null;

	static final class StatusWord {
		private final byte sw1;
		private final byte sw2;

		@Override
		public final boolean equals(final Object obj) {
			// If the passed object is null
			if (obj == null) {
				return Boolean.FALSE;
			}
			StatusWord sw = (StatusWord) obj;
			if (this.sw1 == sw.sw1 && this.sw2 == sw.sw2) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}

		@Override
		public final int hashCode() {
			int hashCode = this.sw1 << 8;
			hashCode = hashCode | (this.sw2 & 0xFF);
			return hashCode;
		}

		public StatusWord(byte _sw1, byte _sw2) {
			this.sw1 = _sw1;
			this.sw2 = _sw2;
		}

		public final byte getSw1() {
			return sw1;
		}

		public final byte getSw2() {
			return sw2;
		}

	}

	DESFireEV1Impl(CustomModules customModules) {
		this.customModules = customModules;
		this.aesCrypto = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
		this.aesCbcCrypto = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
		this.cryptoGramDes = customModules.getCrypto().getTripleDESCrypto(ICrypto.CryptAlgoMode.ECB);
		this.desCbcCrypto = customModules.getCrypto().getTripleDESCrypto(ICrypto.CryptAlgoMode.CBC);
		utility = CustomModules.getUtility();
		cardType = CardType.DESFireEV1;
		crypto = customModules.getCrypto();
	}

	int chunkSize = 64;
	private int maxKeyIndex = 0xFF;
	private int readOffset = 0;
	private int writeOffset = 0;
	private static final byte[] emptyBytes = {};
	private static final byte[] proprietaryFileId = { (byte) 0xE1, 0x10 };
	private static final byte[] ccFileId = { (byte) 0xE1, 0x03 };
	private ProtocolDetails protocolDetails = null;
	private static final byte[] ndefFileId = { (byte) 0xE1, 0x04 };

	int maxFrameLength = 60;

	private static Map<Byte, String> errorCodeMessages;

	private static Map<StatusWord, String> isoStatusMessages;

	private TotalMemSize detectedMemSize = TotalMemSize.Unknown;

	CardType cardType = CardType.UnknownCard;
	private boolean encryptionEnabled = false;
	private byte[] cardUid = null;
	int currentKeyNo = -1;
	boolean cmdInProgress = false;
	AuthType authType = AuthType.Native;
	int authKeyNo = 0;
	byte[] sessionIv = null;

	static {
		errorCodeMessages = new HashMap<Byte, String>();
		errorCodeMessages.put((byte) 0x00, "Operation OK");
		errorCodeMessages.put((byte) 0x0C, "No Changes");
		errorCodeMessages.put((byte) 0x0E, "Out of EEPROM");
		errorCodeMessages.put((byte) 0x1C, "Illegal Command Code");
		errorCodeMessages.put((byte) 0x1E, "Integrity Error");
		errorCodeMessages.put((byte) 0x40, "No Such Key");
		errorCodeMessages.put((byte) 0x7E, "Length Error");
		errorCodeMessages.put((byte) 0x9D, "Permission Denied");
		errorCodeMessages.put((byte) 0x9E, "Parameter Error");
		errorCodeMessages.put((byte) 0xA0, "Application Not Found");
		errorCodeMessages.put((byte) 0xA1, "Application Integrity Error");
		errorCodeMessages.put((byte) 0xAE, "Authentication Error");
		errorCodeMessages.put((byte) 0xAF, "Additional Frame");
		errorCodeMessages.put((byte) 0xBE, "Boundary Error");
		errorCodeMessages.put((byte) 0xC1, "Card Integrity Error");
		errorCodeMessages.put((byte) 0xCA, "Command Aborted");
		errorCodeMessages.put((byte) 0xCD, "Card Disabled Error");
		errorCodeMessages.put((byte) 0xCE, "Count Error");
		errorCodeMessages.put((byte) 0xDE, "Duplicate Error");
		errorCodeMessages.put((byte) 0xEE, "EEPROM Error");
		errorCodeMessages.put((byte) 0xF0, "File Not Found");
		errorCodeMessages.put((byte) 0xF1, "File Integrity Error");
		errorCodeMessages.put((byte) 0x0B, "Unknown Error");

		isoStatusMessages = new HashMap<StatusWord, String>();
		isoStatusMessages.put(new StatusWord((byte) 0x62, (byte) 0x82), "End of file reached before reading Le bytes");
		isoStatusMessages.put(new StatusWord((byte) 0x65, (byte) 0x81), "Memory failure (unsuccessful updating)");
		isoStatusMessages.put(new StatusWord((byte) 0x67, (byte) 0x00), "Wrong length");
		isoStatusMessages.put(new StatusWord((byte) 0x69, (byte) 0x82), "File access not allowed");
		isoStatusMessages.put(new StatusWord((byte) 0x69, (byte) 0x85), "File empty / Access conditions not satisfied");
		isoStatusMessages.put(new StatusWord((byte) 0x6A, (byte) 0x82),
				"Wrong parameters P1 and/or P2 / Application not found / File not found");
		isoStatusMessages.put(new StatusWord((byte) 0x6A, (byte) 0x86), "Wrong parameters P1 and/or P2 / File not found");
		isoStatusMessages.put(new StatusWord((byte) 0x6A, (byte) 0x87), "Wrong parameters Lc inconsistent with P1-P2");
		isoStatusMessages.put(new StatusWord((byte) 0x6B, (byte) 0x00), "Wrong parameters P1 and/or P2 / Wrong length");
		isoStatusMessages.put(new StatusWord((byte) 0x6C, (byte) 0x00), "File not found / Wrong Le field");
		isoStatusMessages.put(new StatusWord((byte) 0x6D, (byte) 0x00), "Instruction not supported");
		isoStatusMessages.put(new StatusWord((byte) 0x6E, (byte) 0x00), "Wrong CLA");
		isoStatusMessages.put(new StatusWord((byte) 0x6F, (byte) 0x00), "No precise diagnostics");
		isoStatusMessages.put(new StatusWord((byte) 0x90, (byte) 0x00), "Correct execution");
	}

	CommandSet commandSet = CommandSet.Native;

	@Override
	public void setCommandSet(final CommandSet commandSet) {
		this.commandSet = commandSet;
	}

	@Override
	public String getDeliveryType() {
		String type = "";
		CardType ct = getType();
		if (ct == CardType.DESFireEV1) {
			byte[] cardVersion = getVersion();
			boolean isEv1 = cardVersion[3] == (byte) 0x02 ? true : false;
			getTotalMemory();
			switch (totalMemSize) {
			case Bits2K:
				type = String.format("", isEv1 ? "" : "");
				break;
			case Bits4K:
				type = String.format("", isEv1 ? "" : "");
				break;
			case Bits8K:
				type = String.format("", isEv1 ? "" : "");
				break;
			case Unknown:
				type = "UNKNOWN";
				break;
			}
			return type;
		} else {
			return null;
		}

	}

	@Override
	public CardDetails getCardDetails() {
		byte version[] = getVersion();
		CardDetails cardDetails = new CardDetails();
		cardDetails.cardName = cardType.getTagName();
		int freememory = getFreeMemory();
		cardDetails.freeMemory = freememory;
		cardDetails.deliveryType = getDeliveryType();
		IReader rdr = getReader();
		if (rdr != null) {
			if (protocolDetails == null) {
				protocolDetails = rdr.getProtocolDetails();
			}
			if (protocolDetails != null) {
				cardDetails.uid = protocolDetails.uid;
				cardDetails.atqa = protocolDetails.atqa;
				cardDetails.historicalBytes = protocolDetails.historicalBytes;
				cardDetails.sak = protocolDetails.sak;
				cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
			}
		}
		if (version != null) {
			cardDetails.vendorID = version[0];
			cardDetails.majorVersion = version[3];
			cardDetails.minorVersion = version[4];
			switch (version[5]) {
			case 0x10:
				cardDetails.totalMemory = 256;
				break;
			case 0x12:
				cardDetails.totalMemory = 512;
				break;
			case 0x16:
				cardDetails.totalMemory = 2 * 1024;
				break;
			case 0x18:
				cardDetails.totalMemory = 4 * 1024;
				break;
			case 0x1A:
				cardDetails.totalMemory = 8 * 1024;
				break;
			default:
				break;
			}
		}
		return cardDetails;
	}

	boolean authenticated = false;

	void authenticateWithType(int iCardkeyNo, AuthType authType, KeyType keyType, IKeyData keyInfo) {
		if (keyInfo == null) {
			throw new UsageException("Key information [keyInfo] cannot be null");
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","Authenticate parameters:"+ "AuthType: " + authType.name() + " iCardkeyNo: " + iCardkeyNo
				+ " KeyType : " + keyType.name());
		try {
			authenticated = false;
			switch (authType) {
			case Native:
				authenticateNative(iCardkeyNo, keyType, keyInfo, authType);
				break;
			case ISO:
				authenticateIso(iCardkeyNo, keyType, keyInfo, authType);
				break;
			case AES:
				authenticateAes(iCardkeyNo, keyType, keyInfo, authType);
				break;
			default:
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","Authentication: wrong Auth Type");
				return;
			}
			this.authKeyNo = iCardkeyNo;
			this.authType = authType;
			authenticated = true;

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	@Override
	public void authenticate(int iCardkeyNo, AuthType authType, KeyType keyType, IKeyData keyInfo) {
		if (cardType == CardType.DESFireEV1) {
			AnalyticsTracker.getInstance()
					.sendEvent("Tag Operation!@#$%^&*!@#$%^&*Authenticate!@#$%^&*!@#$%^&*DESFire EV1");
		} else if (cardType == CardType.DESFireEV2) {
			AnalyticsTracker.getInstance()
					.sendEvent("Tag Operation!@#$%^&*!@#$%^&*Authenticate!@#$%^&*!@#$%^&*DESFire EV2");
		}
		authenticateWithType(iCardkeyNo, authType, keyType, keyInfo);
	}

	@Override
	public IReader getReader() {
		return customModules.getTransceive().getReader();
	}

	// An access right of 0x0E means free access, so such commands can run in plain communication.
	CommunicationType getCommunicationType(DESFireFile.FileSettings fileSettings, byte command) {
		switch (command) {
		case (byte) 0xB0:
		case (byte) 0xB2:
		case (byte) 0xBB:
		case (byte) 0xBD:
			return authenticated ? (fileSettings.readWriteAccess == 0x0E && fileSettings.readAccess == 0x0E
					? CommunicationType.Plain : fileSettings.comSettings)
					: (fileSettings.readWriteAccess == 0x0E || fileSettings.readAccess == 0x0E
							? CommunicationType.Plain : fileSettings.comSettings);
		case (byte) 0xD6:
		case (byte) 0xE2:
		case (byte) 0xEB:
		case 0x1C:
		case 0x3B:
		case 0x3D:
			return authenticated ? (fileSettings.readWriteAccess == 0x0E && fileSettings.writeAccess == 0x0E
					? CommunicationType.Plain : fileSettings.comSettings)
					: (fileSettings.readWriteAccess == 0x0E || fileSettings.writeAccess == 0x0E
							? CommunicationType.Plain : fileSettings.comSettings);
		case (byte) 0xDC:
			return authenticated ? (fileSettings.readAccess == 0x0E && fileSettings.readWriteAccess == 0x0E
					&& fileSettings.writeAccess == 0x0E ? CommunicationType.Plain : fileSettings.comSettings)
					: (fileSettings.readAccess == 0x0E || fileSettings.readWriteAccess == 0x0E
							|| fileSettings.writeAccess == 0x0E ? CommunicationType.Plain : fileSettings.comSettings);
		case 0x0C:
			return authenticated
					? (fileSettings.readWriteAccess == 0x0E ? CommunicationType.Plain : fileSettings.comSettings)
					: (fileSettings.readWriteAccess == 0x0E ? CommunicationType.Plain : fileSettings.comSettings);
		case 0x6C:
			DESFireFile.ValueFileSettings fs = (DESFireFile.ValueFileSettings) fileSettings;
			return authenticated
					? (fileSettings.readAccess == 0x0E && fileSettings.readWriteAccess == 0x0E
							&& fileSettings.writeAccess == 0x0E ? CommunicationType.Plain
									: (fs.getFreeValueEnabled ? CommunicationType.Plain : fileSettings.comSettings))
					: (fileSettings.readAccess == 0x0E || fileSettings.readWriteAccess == 0x0E
							|| fileSettings.writeAccess == 0x0E ? CommunicationType.Plain
									: (fs.getFreeValueEnabled ? CommunicationType.Plain : fileSettings.comSettings));
		default:
			return fileSettings.comSettings;
		}
	}

	final void authenticateNative(int keyNo, KeyType keyType, IKeyData keyInfo, AuthType authType) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateNative parameters: keyNo: "+ String.valueOf(keyNo));
		byte[] randomRndA = this.crypto.generateRandom(8);
		byte[] challenge_cmd_rcved = null;
		switch (getCommandSet()) {
		case Iso:
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateNative - Step 1");
			challenge_cmd_rcved = transceive(new byte[] {}, authType, keyType, keyInfo);
			break;
		case Native:
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateNative - Step 1");
			challenge_cmd_rcved = transceive(utility.append((byte) 0x0A, new byte[] { (byte) keyNo }), authType, keyType,keyInfo);
			break;
		default:
			break;
		}
		byte[] challenge = challenge_cmd_rcved;
		byte[] rndB = utility.rotateOneByteLeft(challenge_cmd_rcved);
		byte[] challengePayload = utility.concat(randomRndA, rndB);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",utility.dumpBytes(challenge_cmd_rcved));
		byte[] challengeResponseData = cryptEcb(challengePayload, CipherMode.ENCRYPT);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",utility.dumpBytes(challengeResponseData));

		byte[] finalResponseData = null;
		switch (getCommandSet()) {
		case Iso:
			final byte[] command_apdu = utility.append(new byte[][] {});
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","cmd transmitting..."+ utility.byteToHexString(command_apdu));
			final byte[] final_response_apdu = customModules.getTransceive().apduExchange(command_apdu);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","rsp receiving..."+ utility.byteToHexString(final_response_apdu));
			checkTrailer(final_response_apdu);
			finalResponseData = Arrays.copyOfRange(final_response_apdu, 0, final_response_apdu.length - 2);
			break;
		case Native:
			// Append the previous encrypted bytes to the new input array
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateNative - Step 2");
			final byte[] cmd_apdu_part2 = utility.append((byte) 0xAF, challengeResponseData);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",""+ "cmd transmitting..."
					+ utility.byteToHexString(cmd_apdu_part2));
			final byte[] rsp_apdu_part2 = customModules.getTransceive().apduExchange(cmd_apdu_part2);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","rsp receiving..."+ utility.byteToHexString(rsp_apdu_part2));
			checkStatusByte(rsp_apdu_part2);
			finalResponseData = Arrays.copyOfRange(rsp_apdu_part2, 1, rsp_apdu_part2.length);
			break;
		default:
			throw new UsageException("Invalid command set");
		}
		byte[] rndAPrime_cmd_rcved = cryptEcb(finalResponseData, CipherMode.ENCRYPT);
		byte[] myRndA = utility.rotateOneByteLeft(randomRndA);
		if (!Arrays.equals(myRndA, rndAPrime_cmd_rcved)) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException("authenticateNative - Step 3");
		}
		byte[] tmpRndArray = new byte[24];
		if (keyType == KeyType.THREEDES) {
			System.arraycopy(randomRndA, 0, tmpRndArray, 0, 4);
			System.arraycopy(challenge, 0, tmpRndArray, 4, 4);
			System.arraycopy(randomRndA, 0, tmpRndArray, 8, 4);
			System.arraycopy(challenge, 0, tmpRndArray, 12, 4);

			System.arraycopy((Arrays.copyOfRange(tmpRndArray, 0, 8)), 0, tmpRndArray, 16, 8);
		} else {
			System.arraycopy(randomRndA, 0, tmpRndArray, 0, 4);
			System.arraycopy(challenge, 0, tmpRndArray, 4, 4);
			System.arraycopy(randomRndA, 4, tmpRndArray, 8, 4);
			System.arraycopy(challenge, 4, tmpRndArray, 12, 4);

			System.arraycopy((Arrays.copyOfRange(tmpRndArray, 0, 8)), 0, tmpRndArray, 16, 8);

		}

		Arrays.fill(sessionIv, (byte) 0);
		sessionKey = cryptoGramDes.getKeyInfo(tmpRndArray);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateNative RESULT:true");
		authenticated = true;
	}

}

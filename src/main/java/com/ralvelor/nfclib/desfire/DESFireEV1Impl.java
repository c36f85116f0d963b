/*
 * Drives a DESFire EV1 card through a shared transceive layer: authentication in three schemes,
 * key and key-settings changes, application and file management, data, value and record file
 * access, ISO 7816 select, read and update commands, and NDEF formatting, reading and writing.
 * Most operations build a DESFireCommand, pair it with a CommandFrame that states how the reply is
 * protected, and pass both to transceive. transceive encrypts or MACs the command, sends it in
 * chunks of maxFrameLength, collects follow-up frames, then decrypts or verifies the reply.
 * Authentication fills the session state that later secure messaging reads and advances
 * (sessionKey, sessionIv, authType, authenticated), and selecting an application or the master
 * file resets it. Status bytes become exceptions through checkStatusByte, checkResponse and
 * checkTrailer, which consult two static message tables.
 */
package com.ralvelor.nfclib.desfire;

import static com.ralvelor.nfclib.interfaces.ILogger.LogLevel.DEBUG;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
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
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * DESFire EV1 implementation class.
 * Implementation of DESFireEV1 interfaces for DESFire implementations.
 */
// DESFire EV1 implementation. The members below handle files and value files
// (create, delete, read, write, get value, credit, debit, limited credit); they build
// command frames and send them through the shared transceive path.
class DESFireEV1Impl implements IDESFireEV1 {
	/**
	 * Text returned by getAuthStatus; it is rewritten on every call to that method, so it only
	 * mirrors the last query.
	 */
	private String authStatusText = "";
	private byte statusFlags = 0;
	// key type flag for 3K3DES PICC keys
	byte defaultLength = 0x40;
	// key type flag for AES PICC keys
	byte aesKeyFlag = (byte) 0x80;
	// Crypto
	ICryptoGram aesCrypto;
	/**
	 * AES in CBC mode; cryptCbcBlock runs through it, and it turns the derived bytes into the
	 * session key after an AES authentication.
	 */
	ICryptoGram aesCbcCrypto;
	/**
	 * Triple DES in ECB mode, used by cryptEcb for native secure messaging, for padding and CMACs
	 * in the DES modes, and to turn derived bytes into DES session keys.
	 */
	ICryptoGram cryptoGramDes;
	/**
	 * Triple DES in CBC mode; cryptCbc runs through it, so it carries the ISO-mode authentication
	 * and secure messaging.
	 */
	private ICryptoGram desCbcCrypto;
	/**
	 * Source of the random challenges (RndA, and the reader-side RndB in the ISO authenticate)
	 * generated by the authentication methods.
	 */
	ICrypto crypto;
	/**
	 * Byte helpers (append, rotate, CRC, integer conversion, hex dumps) used throughout; fetched
	 * once in the constructor.
	 */
	IUtility utility;
	/**
	 * @uml.property name="sessionKey"
	 */
	IKeyData sessionKey = null;
	/**
	 * Written by getTotalMemory from the storage-size byte of the version reply and read by
	 * getDeliveryType right after calling it.
	 */
	private TotalMemSize totalMemSize = TotalMemSize.Unknown;
	/**
	 * @uml.property name="pendingLength"
	 */
	private int pendingLength = 0;
	/**
	 * Byte counts that getTotalMemory returns; for each storage code the lower value of the pair
	 * (2304, 4864, 7936) is chosen when the card type is DESFireEV1, the higher one (2560, 5120,
	 * 8192) otherwise.
	 */
	private int memorySize256 = 256;
	private int memorySize512 = 512;
	private int memorySize2304 = 2304;
	private int memorySize4864 = 4864;
	private int memorySize7936 = 7936;
	private int memorySize2560 = 2560;
	private int memorySize5120 = 5120;
	private int memorySize8192 = 8192;
	PICCFrameSize frameSize = PICCFrameSize.PICC_FRAME_SIZE_64;
	/**
	 * Supplies the crypto factory, the logger and the transceive channel; every card exchange goes
	 * through its getTransceive().
	 */
	CustomModules customModules;

	/**
	 * Result of locateNdefFile, cached in authState; found stays false until a matching
	 * application is seen, so the lookup is repeated on each call until it succeeds, and appId
	 * stays 0 when it never does.
	 */
	static final class AuthState {
		int appId;
		int fileId;
		boolean found = false;
	}

	// Cipher operation mode of operation
	static final class CipherMode {
		/**
		 * Mode selectors for cryptEcb, cryptCbc and cryptCbcBlock; any value other than ENCRYPT
		 * runs the decrypt branch.
		 */
		public static final int ENCRYPT = 1;
		public static final int DECRYPT = 2;
		private static final int[] ALL = { ENCRYPT, DECRYPT };

		/**
		 * Returns a copy so a caller cannot change the shared ALL array.
		 */
		public static int[] values() {
			return ALL.clone();
		}
	}

	// Access level
	static final class AccessLevel {

		/**
		 * Levels stepped through by updateAuthAfterSelect (DES, then APPLICATION, then AES) and
		 * set directly by the select methods.
		 */
		public static final int DES = 1;
		public static final int APPLICATION = 2;
		public static final int AES = 3;

		private static final int[] VALUES = new int[] { 1, 2, 3 };

		/**
		 * Returns a copy so the shared VALUES array cannot be altered.
		 */
		public static int[] values() {
			return VALUES.clone();
		}
	}

	/**
	 * Starts at DES; selectApplication sets DES for application 0 and APPLICATION otherwise,
	 * isoSelectFileEFunderDF sets AES, and updateAuthAfterSelect advances it one step.
	 */
	int accessLevel = AccessLevel.DES;

	/**
	 * Cache for locateNdefFile; null until the first NDEF lookup.
	 */
	private AuthState authState = null;

	/**
	 * Key type for isoStatusMessages; equals and hashCode both use only the two status bytes, so a
	 * freshly built StatusWord finds the entry stored under the same pair.
	 */
	static final class StatusWord {
		private final byte sw1;
		private final byte sw2;

		/**
		 * Two status words are equal when both bytes match; a null argument gives false, and the
		 * Boolean constants unbox to plain booleans.
		 */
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
			// sw1 is sign extended before the shift, so (0x90, 0x00) gives 0xFFFF9000 (-28672);
			// equal pairs still give equal codes, which is all HashMap needs.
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

	/**
	 * Builds the four cipher objects (AES and Triple DES, each in ECB and CBC mode) once per
	 * instance; cardType is fixed to DESFireEV1 here, and the analytics calls and getTotalMemory
	 * branch on it.
	 */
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
	/*NDEF specific*/
	private static final byte[] emptyBytes = {(byte)0xD2,0x76,00,00,(byte)0x85,01,01};
	/**
	 * Reversed before formatT4T passes it as the new application's two-byte ISO file ID.
	 */
	private static final byte[] proprietaryFileId = { (byte) 0xE1, 0x10 };
	/**
	 * ISO ID of the capability container file; NDEF callers reverse it before
	 * isoSelectFileEFunderDF, which reverses again, so the ISO select carries the bytes in this
	 * stored order, while native file creation receives the reversed order.
	 */
	private static final byte[] ccFileId = { (byte) 0xE1, 0x03 };
	/**
	 * Filled from the reader on first need by getCardDetails, getUID and isNXP, then reused.
	 */
	private ProtocolDetails protocolDetails = null;
	/**
	 * Copied into bytes 9 and 10 of the CC data that formatT4T writes; the NDEF read and write
	 * paths fetch those two bytes back from offset 9 to select the NDEF file.
	 */
	private static final byte[] ndefFileId = { (byte) 0xE1, 0x04 };

	/**
	 * Largest chunk handed to getChunk per exchange by transceive, exchange and getDFName;
	 * setConfigurationByte raises it to 124 for some EV2 settings.
	 */
	int maxFrameLength = 60;

	// Error messages keyed by the DESFire status byte
	private static Map<Byte, String> errorCodeMessages;

	// Error messages keyed by the ISO status word (SW1, SW2)
	private static Map<StatusWord, String> isoStatusMessages;

	private TotalMemSize detectedMemSize = TotalMemSize.Unknown;

	/**
	 * Set to DESFireEV1 by the constructor; the analytics calls and getTotalMemory branch on it.
	 */
	CardType cardType = CardType.UnknownCard;
	/**
	 * Set when the NDEF layout is detected or created (detectT4TFormat, detectNdefFormatNative,
	 * formatT4T) and checked by readNDEF and writeNdefMessage before they touch the NDEF file.
	 */
	private boolean encryptionEnabled = false;
	/**
	 * UID read through getCardUid; once set it is returned without another exchange.
	 */
	private byte[] cardUid = null;
	/**
	 * Holds the selected application ID, where 0 is the card level; key-number checks,
	 * applyKeyTypeFlags and the PICC-only commands test it, and ISO selects of a file set it to
	 * -1.
	 */
	int currentKeyNo = -1;
	/**
	 * Set when application 0 is selected and by isoSelectFile with bIsSelectMF.
	 */
	boolean cmdInProgress = false;
	/**
	 * Secure messaging scheme in force: Native until an ISO or AES authentication sets it, and
	 * reset to Native by the application and master-file selects.
	 */
	AuthType authType = AuthType.Native;
	/**
	 * Key number of the last successful authenticateWithType; buildEncipheredFrame and
	 * buildCrc32Frame compare against it to pick the frame layout.
	 */
	int authKeyNo = 0;
	/**
	 * Stays null until an application is selected, which sets it to 8 zero bytes.
	 * @uml.property name="sessionIv"
	 */
	byte[] sessionIv = null;

	static {
		// Single-byte DESFire statuses; 0x00, 0x0C and 0xAF are in the table but checkStatusByte
		// and checkResponse treat them as success before any lookup.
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

		// ISO SW1/SW2 pairs; lookupStatusMessage scans this map, and 0x9000 is present although
		// checkTrailer returns on SW1 0x90 before it would be consulted.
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

	/**
	 * @uml.property name="commandSet"
	 */
	CommandSet commandSet = CommandSet.Native;

	/**
	 * Switches between native framing and ISO-wrapped APDUs for every later command and
	 * authentication; session state is left as it is.
	 */
	@Override
	public void setCommandSet(final CommandSet commandSet) {
		this.commandSet = commandSet;
	}

	/**
	 * Issues GetVersion here and again inside getTotalMemory, so two exchanges; any card type
	 * other than DESFireEV1 returns null without touching the card.
	 */
	@Override
	public String getDeliveryType() {
		String type = "";
		CardType ct = getType();
		if (ct == CardType.DESFireEV1) {
			byte[] cardVersion = getVersion();
			// Index 3 of the version reply is the byte getCardDetails reports as the major
			// version.
			boolean isEv1 = cardVersion[3] == (byte) 0x02 ? true : false;
			// Called for its side effect of setting totalMemSize, which the switch reads.
			getTotalMemory();
			// Storage sizes not listed here (TwoFiftySix, FiveTwelveByte) leave type as the empty
			// string.
			switch (totalMemSize) {
			case TwoK:
				type = String.format("", isEv1 ? "" : "");
				break;
			case FourK:
				type = String.format("", isEv1 ? "" : "");
				break;
			case EightK:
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

	/**
	 * Combines GetVersion, GetFreeMemory, getDeliveryType (two more GetVersion exchanges) and the
	 * reader's protocol details into one CardDetails; the protocol details are cached after the
	 * first fetch.
	 */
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
			// Byte 5 of the version reply is the storage code; for example 0x18 gives 4096, and an
			// unknown code leaves totalMemory at its default.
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

	/**
	 * @uml.property name="authenticated"
	 */
	boolean authenticated = false;

	/**
	 * Clears authenticated before dispatching, so a failed attempt leaves the instance
	 * unauthenticated; only after the chosen method returns are the key number, auth type and flag
	 * recorded. A reply too short for the array copies surfaces as InvalidResponseLengthException
	 * instead of an index error.
	 */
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
			// Reached only when the authentication method returned normally; the ISO variant does
			// not set the flag itself, so this is where its success is recorded.
			this.authKeyNo = iCardkeyNo;
			this.authType = authType;
			authenticated = true;

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	/**
	 * Reports an analytics event for EV1 and EV2 card types (others send none), then
	 * authenticates.
	 */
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
		// Command codes are grouped by the access rights that govern them. When authenticated,
		// Plain is chosen only if every relevant right is free (0x0E); when not, one free right is
		// enough. Example for a read: read access 0x0E and read-write 0x01 gives Plain
		// unauthenticated but the file's comSettings once authenticated.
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
			// Write-type codes (update, append, clear record, limited credit, write record, write
			// data) look at the read-write and write rights.
			return authenticated ? (fileSettings.readWriteAccess == 0x0E && fileSettings.writeAccess == 0x0E
					? CommunicationType.Plain : fileSettings.comSettings)
					: (fileSettings.readWriteAccess == 0x0E || fileSettings.writeAccess == 0x0E
							? CommunicationType.Plain : fileSettings.comSettings);
		case (byte) 0xDC:
			// Debit depends on all three rights, so all must be free when authenticated and any
			// one suffices otherwise.
			return authenticated ? (fileSettings.readAccess == 0x0E && fileSettings.readWriteAccess == 0x0E
					&& fileSettings.writeAccess == 0x0E ? CommunicationType.Plain : fileSettings.comSettings)
					: (fileSettings.readAccess == 0x0E || fileSettings.readWriteAccess == 0x0E
							|| fileSettings.writeAccess == 0x0E ? CommunicationType.Plain : fileSettings.comSettings);
		case 0x0C:
			// Credit uses only the read-write right, and both arms give the same answer.
			return authenticated
					? (fileSettings.readWriteAccess == 0x0E ? CommunicationType.Plain : fileSettings.comSettings)
					: (fileSettings.readWriteAccess == 0x0E ? CommunicationType.Plain : fileSettings.comSettings);
		case 0x6C:
			// Only value files reach this case, since the value-file callers check the type first;
			// a file with getFreeValueEnabled is always read in Plain.
			DESFireFile.ValueFileSettings fs = (DESFireFile.ValueFileSettings) fileSettings;
			return authenticated
					? (fileSettings.readAccess == 0x0E && fileSettings.readWriteAccess == 0x0E
							&& fileSettings.writeAccess == 0x0E ? CommunicationType.Plain
									: (fs.getFreeValueEnabled ? CommunicationType.Plain : fileSettings.comSettings))
					: (fileSettings.readAccess == 0x0E || fileSettings.readWriteAccess == 0x0E
							|| fileSettings.writeAccess == 0x0E ? CommunicationType.Plain
									: (fs.getFreeValueEnabled ? CommunicationType.Plain : fileSettings.comSettings));
		// Any other code uses the communication mode stored in the file settings.
		default:
			return fileSettings.comSettings;
		}
	}

	/**
	 * Three-pass native authentication: the card sends enciphered RndB, the reader answers with
	 * RndA and rotated RndB, and the card returns rotated RndA. The helper transceive resets
	 * sessionIv and installs keyInfo as sessionKey before deciphering RndB, so the step-2 cipher
	 * work uses the caller's key.
	 */
	final void authenticateNative(int keyNo, KeyType keyType, IKeyData keyInfo, AuthType authType) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateNative parameters: keyNo: "+ String.valueOf(keyNo));
		// Eight random bytes; they feed both the challenge answer and the session key.
		byte[] randomRndA = this.crypto.generateRandom(8);
		byte[] challenge_cmd_rcved = null;
		switch (getCommandSet()) {
		case ISO:
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateNative - Step 1");
			// ISO wrapping: CLA 0x90, the native code as INS, P1 and P2 zero, Lc 1, the key
			// number, then Le 0.
			challenge_cmd_rcved = transceive(new byte[] { (byte) 0x90, 0x0A, 0, 0, 1, (byte) keyNo, 0 }, authType, keyType, keyInfo);
			break;
		case Native:
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateNative - Step 1");
			challenge_cmd_rcved = transceive(utility.append((byte) 0x0A, new byte[] { (byte) keyNo }), authType, keyType,keyInfo);
			break;
		default:
			break;
		}
		// transceive already deciphered the card's block, so this is plain RndB rotated one byte
		// left: B0..B7 becomes B1..B7,B0.
		byte[] rndB = utility.rotateOneByteLeft(challenge_cmd_rcved);
		byte[] challengePayload = utility.concat(randomRndA, rndB);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",utility.dumpBytes(challenge_cmd_rcved));
		// cryptEcb in its send direction chains the two 8-byte blocks, so the second ciphertext
		// block depends on the first.
		byte[] challengeResponseData = cryptEcb(challengePayload, CipherMode.ENCRYPT);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",utility.dumpBytes(challengeResponseData));

		byte[] finalResponseData = null;
		switch (getCommandSet()) {
		case ISO:
			// Lc is the ciphertext length, 16 bytes here, and a trailing Le of 0 follows the data.
			final byte[] command_apdu = utility.append(new byte[][] { { (byte) 0x90, (byte) 0xAF, 0, 0, (byte) challengeResponseData.length }, challengeResponseData, { 0 } });
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","cmd transmitting..."+ utility.byteToHexString(command_apdu));
			final byte[] final_response_apdu = customModules.getTransceive().apduExchange(command_apdu);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","rsp receiving..."+ utility.byteToHexString(final_response_apdu));
			// Throws on any trailer other than a 0x90 SW1 or an accepted 0x91 status, so a failed
			// step 2 stops here.
			checkTrailer(final_response_apdu);
			// Drops SW1 and SW2, leaving the enciphered rotated RndA.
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
			// Native replies start with one status byte; anything outside the accepted set throws.
			checkStatusByte(rsp_apdu_part2);
			finalResponseData = Arrays.copyOfRange(rsp_apdu_part2, 1, rsp_apdu_part2.length);
			break;
		default:
			throw new UsageException("Invalid command set");
		}
		// For a single 8-byte block the chain value is zero, so this is a plain block transform of
		// the card's answer.
		byte[] rndAPrime_cmd_rcved = cryptEcb(finalResponseData, CipherMode.ENCRYPT);
		byte[] myRndA = utility.rotateOneByteLeft(randomRndA);
		// The card proves it holds the same key by returning RndA rotated left; a mismatch throws
		// and authenticated stays false.
		if (!Arrays.equals(myRndA, rndAPrime_cmd_rcved)) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException("authenticateNative - Step 3");
		}
		// Session key layout: first four bytes of RndA and RndB, then four more of each, then a
		// copy of the first eight bytes to fill 24. For THREEDES the same four bytes are taken
		// twice, so both halves match; otherwise bytes 4..7 are used.
		byte[] tmpRndArray = new byte[24];
		if (keyType == KeyType.THREEDES) {
			System.arraycopy(randomRndA, 0, tmpRndArray, 0, 4);
			System.arraycopy(challenge_cmd_rcved, 0, tmpRndArray, 4, 4);
			System.arraycopy(randomRndA, 0, tmpRndArray, 8, 4);
			System.arraycopy(challenge_cmd_rcved, 0, tmpRndArray, 12, 4);

			System.arraycopy((Arrays.copyOfRange(tmpRndArray, 0, 8)), 0, tmpRndArray, 16, 8);
		} else {
			System.arraycopy(randomRndA, 0, tmpRndArray, 0, 4);
			System.arraycopy(challenge_cmd_rcved, 0, tmpRndArray, 4, 4);
			System.arraycopy(randomRndA, 4, tmpRndArray, 8, 4);
			System.arraycopy(challenge_cmd_rcved, 4, tmpRndArray, 12, 4);

			System.arraycopy((Arrays.copyOfRange(tmpRndArray, 0, 8)), 0, tmpRndArray, 16, 8);

		}

		// Secure messaging starts from a zero IV; the array exists because the helper transceive
		// allocated it in step 1.
		Arrays.fill(sessionIv, (byte) 0);
		sessionKey = cryptoGramDes.getKeyInfo(tmpRndArray);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateNative RESULT:true");
		authenticated = true;
	}

    /**
     * ISO-style authentication run through native command codes: 0x1A in step 1, CBC ciphers whose
     * IV carries over between steps. It derives and installs the session key but leaves authType
     * and authenticated to authenticateWithType.
     */
    void authenticateIso(int mKeyNo, KeyType mType, IKeyData mData, AuthType mAuthType) {
        byte[] randA;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateISO parameters: keyNo: " + mKeyNo);

        byte[] sessionKey;
        // Three-key Triple DES uses a 16-byte RndA; the other DES variants use 8 and AES128 uses 8
        // here. The local sessionKey array shadows the field, which keeps the caller's key for the
        // cipher calls until the final assignment.
        switch (mType) {
            case THREEDES:
            case TWO_KEY_THREEDES:
                randA = crypto.generateRandom(8);
                sessionKey = new byte[24];
                break;
            case THREE_KEY_THREEDES:
                randA = crypto.generateRandom(16);         //TDES 3Key uses 16bytes rndA
                sessionKey = new byte[24];
                break;
            case AES128:
                randA = crypto.generateRandom(8);
                sessionKey = new byte[16];
                break;
            default:
                throw new UsageException("Invalid key Type [mType]");
        }

        byte[] encryptedPICCRndB;
        byte[] encryptedPICCRndA;
        byte[] rndB;

        // The helper transceive resets sessionIv to eight zero bytes, installs mData as the key
        // and CBC-deciphers the reply, leaving sessionIv at the last ciphertext block.
        switch (getCommandSet()) {
            case Native:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateISO - Step 1");
                encryptedPICCRndB = transceive(utility.append((byte) 0x1a, new byte[]{(byte) mKeyNo}), mAuthType, mType, mData);
                // 0x1a command is sent and RND_B is received from PICC
                break;
            case ISO:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateISO - Step 1");
                encryptedPICCRndB = transceive(new byte[]{(byte) 0x90, 0x1a, 0, 0, 1, (byte) mKeyNo, 0}, mAuthType, mType, mData);
                break;
            default:
                throw new UsageException("Invalid command set");
        }

        // Already deciphered by the helper, so this holds the card's plain random.
        rndB = encryptedPICCRndB;

        byte[] rndBRotated = utility.rotateOneByteLeft(rndB);

        byte[] concatenatedRndAB = utility.concat(randA, rndBRotated);

        // Continues the CBC chain from the IV left by step 1, so reader and card must process the
        // same blocks in the same order.
        byte[] encryptedRndAB = cryptCbc(concatenatedRndAB, CipherMode.ENCRYPT);

        switch (getCommandSet()) {
            case Native:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateISO - Step 2");

                byte[] step2Temp = utility.append((byte) 0xaf, encryptedRndAB);

                byte[] responseData = customModules.getTransceive().apduExchange(step2Temp);
                checkStatusByte(responseData);
                encryptedPICCRndA = Arrays.copyOfRange(responseData, 1, responseData.length);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "PICC enciphered rndA : ", "PICC native enciphered rndA : " + utility.dumpBytes(encryptedPICCRndA));
                break;
            case ISO:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateISO - Step 2");
                // to compute PICC RndA
                byte[] encRndA2 = customModules.getTransceive().apduExchange(CustomModules.getUtility().append(new byte[][]{{(byte) 0x90, (byte) 0xaf, 0, 0, (byte) encryptedRndAB.length}, encryptedRndAB, {0}}));
                checkTrailer(encRndA2);
                encryptedPICCRndA = Arrays.copyOfRange(encRndA2, 0, encRndA2.length - 2);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "PICC enciphered rndA : ", "PICC enciphered rndA : " + utility.dumpBytes(encryptedPICCRndA));
                break;
            default:
                throw new UsageException("Invalid command set.");
        }

        // Deciphering moves sessionIv to the last block of the card's reply.
        byte[] plainPICCRndA2 = cryptCbc(encryptedPICCRndA, CipherMode.DECRYPT);             //after decryption by reader
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "PICC : ", "PICC : " + utility.dumpBytes(plainPICCRndA2));

        byte[] hardCodedPRndA = utility.rotateOneByteLeft(randA);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", utility.dumpBytes(hardCodedPRndA));

        // The card must return RndA rotated left by one byte, otherwise the keys differ and a
        // SecurityException is thrown.
        if (!Arrays.equals(hardCodedPRndA, plainPICCRndA2)) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException("authenticateISO");
        }

        // Three-key variant: bytes 0..3, 6..9 and 12..15 of each random, interleaved A then B,
        // fill all 24 bytes without a copied tail.
        if (mType == KeyType.THREE_KEY_THREEDES) {
            System.arraycopy(randA, 0, sessionKey, 0, 4);
            System.arraycopy(rndB, 0, sessionKey, 4, 4);
            System.arraycopy(randA, 6, sessionKey, 8, 4);
            System.arraycopy(rndB, 6, sessionKey, 12, 4);
            System.arraycopy(randA, 12, sessionKey, 16, 4);
            System.arraycopy(rndB, 12, sessionKey, 20, 4);
        } else if (mType == KeyType.THREEDES) {
            System.arraycopy(randA, 0, sessionKey, 0, 4);
            System.arraycopy(rndB, 0, sessionKey, 4, 4);
            System.arraycopy(randA, 0, sessionKey, 8, 4);
            System.arraycopy(rndB, 0, sessionKey, 12, 4);
            //session key= sessionKey + first 8 bytes of sessionKey

            System.arraycopy(Arrays.copyOfRange(sessionKey, 0, 8), 0, sessionKey, 16, 8);
        } else {
            // Two-key variant: bytes 0..3 then 4..7 of each random, interleaved, with the first 8
            // bytes repeated at the end.
            System.arraycopy(randA, 0, sessionKey, 0, 4);
            System.arraycopy(rndB, 0, sessionKey, 4, 4);
            System.arraycopy(randA, 4, sessionKey, 8, 4);
            System.arraycopy(rndB, 4, sessionKey, 12, 4);
            //session key= sessionKey + first 8 bytes of sessionKey
            System.arraycopy(Arrays.copyOfRange(sessionKey, 0, 8), 0, sessionKey, 16, 8);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Session key length: " + sessionKey.length);

        // Reset so secure messaging after authentication starts from a zero IV.
        Arrays.fill(sessionIv, (byte) 0x00);
        this.sessionKey = cryptoGramDes.getKeyInfo(sessionKey);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateISO RESULT:true");

    }

    /**
     * AES authentication: 0xAA in step 1, 16-byte randoms, and AES-CBC through cryptCbcBlock, with
     * sessionIv chaining across both steps. As with the ISO variant, the caller records the auth
     * type and flag.
     */
    void authenticateAes(int mKeyNo, KeyType mType, IKeyData mData, AuthType mAuthType)

    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateAES parameters: keyNo: " + mKeyNo);

        byte[] randA;
        byte[] encryptedPICCRndA;
        byte[] plainPICCRndA2;

        randA = crypto.generateRandom(16);        //AES uses 16bytes rndA
        // The caller's key stands as the session key during the exchange; the helper transceive
        // sets it again and replaces sessionIv with 16 zero bytes.
        sessionKey = mData;
        byte[] sessionKeyToAllocate = new byte[16];

        byte[] rndB;
        byte[] encryptedPICCRndB;

        switch (getCommandSet()) {
            case Native:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateAES - Step 1");

                encryptedPICCRndB = transceive(utility.append((byte) 0xaa, new byte[]{(byte) mKeyNo}), mAuthType, mType, mData);
                break;
            case ISO:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateAES - Step 1");
                encryptedPICCRndB = transceive(new byte[]{(byte) 0x90, (byte) 0xaa, 0, 0, 1, (byte) mKeyNo, 0}, mAuthType, mType, mData);
                break;
            default:
                throw new UsageException("Invalid command set");
        }

        rndB = encryptedPICCRndB;

        byte[] rndBRotated = utility.rotateOneByteLeft(rndB);

        byte[] concatenatedRndAB = utility.concat(randA, rndBRotated);

        // Encrypts RndA followed by rotated RndB, 32 bytes, continuing the IV chain left by step
        // 1.
        byte[] encryptedRndAB = cryptCbcBlock(concatenatedRndAB, CipherMode.ENCRYPT);

        switch (getCommandSet()) {
            case Native:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateAES - Step 2");
                byte[] step2Temp = utility.append((byte) 0xaf, encryptedRndAB);

                byte[] responseData = customModules.getTransceive().apduExchange(step2Temp);
                checkStatusByte(responseData);
                encryptedPICCRndA = Arrays.copyOfRange(responseData, 1, responseData.length);
                break;
            case ISO:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateAES - Step 2");
                // to compute PICC RndA
                byte[] encRndA2 = customModules.getTransceive().apduExchange(CustomModules.getUtility().append(new byte[][]{{(byte) 0x90, (byte) 0xaf, 0, 0, (byte) encryptedRndAB.length}, encryptedRndAB, {0}}));
                checkTrailer(encRndA2);
                encryptedPICCRndA = Arrays.copyOfRange(encRndA2, 0, encRndA2.length - 2);
                break;
            default:
                throw new UsageException("Invalid command set");
        }

        // Deciphers the card's answer; it must equal RndA rotated left by one byte.
        plainPICCRndA2 = cryptCbcBlock(encryptedPICCRndA, CipherMode.DECRYPT);  //after decryption by reader

        byte[] hardCodedPRndA = utility.rotateOneByteLeft(randA);

        if (!Arrays.equals(hardCodedPRndA, plainPICCRndA2)) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Error:  authentication step 3");
            throw new com.ralvelor.nfclib.exceptions.SecurityException("authenticateAES");

        }


        // AES session key: RndA bytes 0..3, RndB bytes 0..3, RndA bytes 12..15, RndB bytes 12..15,
        // 16 bytes in all.
        System.arraycopy(randA, 0, sessionKeyToAllocate, 0, 4);
        System.arraycopy(rndB, 0, sessionKeyToAllocate, 4, 4);
        System.arraycopy(randA, 12, sessionKeyToAllocate, 8, 4);
        System.arraycopy(rndB, 12, sessionKeyToAllocate, 12, 4);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Session key length: " + sessionKeyToAllocate.length);
        // Zero IV for the first command under the new key.
        Arrays.fill(sessionIv, (byte) 0x00);
        this.sessionKey = aesCbcCrypto.getKeyInfo(sessionKeyToAllocate);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateAES RESULT:true");

    }


    /**
     * Sends command 0x54 with only the first byte of the serialized settings as data, enciphered
     * under the current session, and expects a MACed reply.
     */
    @Override
    public void changeKeySettings(EV1KeySettings keySettings) {

        if (keySettings == null)
            throw new UsageException("keySettings cannot be null");

        // The enciphered form needs a session key, so an unauthenticated call is rejected before
        // any exchange.
        if (!authenticated)
            throw new UsageException("Please authenticate before changing key settings.");

        try {

            byte[] settings = keySettings.toByteArray();
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                    "changeKeySettings : keySettings: " + utility.dumpBytes(keySettings.toByteArray()));

            if ((settings == null) || settings.length == 0) {
                throw new UsageException("keySettings.toByteArray() returns zero bytes");
            }

            // Later bytes of the serialized settings are ignored by this command.
            byte[] cmdParams = new byte[]{settings[0]};
            DESFireCommand command = new DESFireCommand((byte) 0x54, null,
                    cmdParams, CommunicationType.Enciphered, getCommandSet());
            CommandFrame frame = new CommandFrame(CommunicationType.MACed, getCommandSet());
            transceive(command, frame);

            checkResponse(frame);

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "changeKeySetting RESULT:SUCCESS");


        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response");
        }
    }

    /**
     * Sends 0x45 in plain; at the card level (currentKeyNo 0) only the first reply byte is parsed
     * as PICC settings, otherwise the whole reply becomes application key settings.
     */
    @Override
    public EV1KeySettings getKeySettings() {
        try {

            DESFireCommand command = new DESFireCommand((byte) 0x45,
                    CommunicationType.Plain, getCommandSet());

            CommandFrame frame = new CommandFrame(
                    CommunicationType.Plain, getCommandSet());

            transceive(command, frame);
            checkResponse(frame);

            byte[] response = frame.data;
            customModules.getLogger().log(ILogger.LogLevel.DEBUG,"", "getKeySettings RESULT:" + utility.byteToHexString(response));

            if (currentKeyNo == 0x0) {
                return new EV1PICCKeySettings(response[0]);
            } else {
                return EV1ApplicationKeySettings.fromByteArray(response);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response");
        }
    }

    /**
     * Returns the key number as a one-byte array with key-type bits ORed in only at the card
     * level: 0x40 for three-key Triple DES and 0x80 for AES128. For example key 0 with AES128 at
     * the card level gives 0x80, while in an application it stays 0x00; the command argument is
     * not read.
     */
    byte[] applyKeyTypeFlags(byte command, byte parameter, KeyType keyType) {

        switch (keyType) {

            case THREEDES:
            case TWO_KEY_THREEDES:
                if (currentKeyNo == 0) {
                    //for 3DES or DES PICC key, flag is not added.
                    parameter = (byte) parameter;

                }
                break;

            case THREE_KEY_THREEDES:


                if (currentKeyNo == 0) {
                    parameter |= defaultLength;
                }
                break;

            case AES128:
                if (currentKeyNo == 0) {
                    parameter |= aesKeyFlag;
                }
                break;

            default:
                break;

        }
        return new byte[]{parameter};

    }

    /**
     * Builds a native ChangeKey payload. When cmd equals authKeyNo and iControl is 0, the data
     * (plus pad byte) gets its CRC16; otherwise the data is XORed in place with iv and followed by
     * the CRC16 of the result and the CRC16 of the data before the XOR. The frame is padded,
     * enciphered with encryptSession and prefixed with hdr.
     */
    private byte[] buildEncipheredFrame(int iControl, byte cmd, byte[] hdr,
                                        byte[] dataFrame, byte possiblePresence, byte[] iv,
                                        boolean isPadAvailable) {

        byte[] cmdBufWithoutCommand;

        // An 8-byte data frame is sent twice, giving 16 bytes.
        if (dataFrame.length == 8) {
            // an 8 byte data frame is doubled
            cmdBufWithoutCommand = utility.append(new byte[][]{dataFrame, dataFrame});
        } else {
            cmdBufWithoutCommand = dataFrame;
        }

        byte[] frameWithCrc;
        // Distinguishes changing the key that authenticated the session from changing another key,
        // which needs the XOR with iv and the extra CRC.
        if ((cmd == authKeyNo)
                && (iControl == 0)) {
            if (isPadAvailable)
                cmdBufWithoutCommand = utility.append(dataFrame,
                        possiblePresence);
            int crc = utility.crc16(cmdBufWithoutCommand);
            // CRC bytes go low byte first: 0x1234 becomes 0x34, 0x12.
            byte crc16[] = new byte[]{(byte) crc, (byte) (crc >> 8)};
            frameWithCrc = utility.append(new byte[][]{cmdBufWithoutCommand, crc16});
        } else {
            // CRC of the plain data, before it is XORed with the IV
            int plainCrc = utility.crc16(dataFrame);
            // An 8-byte iv repeats every 8 bytes; otherwise iv is indexed with the data position
            // and must be at least as long as dataFrame.
            if (iv.length == 8) {
                for (int k = 0; k < dataFrame.length; k++) {
                    dataFrame[k] = (byte) (dataFrame[k] ^ iv[k % 8]);
                }
            } else {
                for (int k = 0; k < dataFrame.length; k++) {
                    dataFrame[k] = (byte) (dataFrame[k] ^ iv[k]);
                }
            }

            // The pad byte (the key version in changeKeyInternal) is appended after the XOR, so it
            // is not XORed.
            if (isPadAvailable) {
                cmdBufWithoutCommand = utility.append(dataFrame, possiblePresence);
            }

            int crc = utility.crc16(cmdBufWithoutCommand);
            byte crc16[] = new byte[]{(byte) crc, (byte) (crc >> 8)};
            byte[] withCrc = utility.append(new byte[][]{cmdBufWithoutCommand, crc16});
            frameWithCrc = utility.append(new byte[][]{withCrc, {(byte) plainCrc, (byte) (plainCrc >> 8)}});
        }

        // Padding on the CmdData+CRC before encryption
        byte[] paddedFrame = cryptoGramDes.addPadding(frameWithCrc,
                ICryptoGram.PaddingMethod.METHOD1, 0);

        // The frame is padded before encryption so the encrypted length is whole blocks.
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                "DataGram length before encryption: "
                        + paddedFrame.length);

        // encrypt using session key
        byte[] encryptedDataGram = encryptSession(paddedFrame);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                "DataGram length After encryption: " + encryptedDataGram.length
                        + " " + utility.dumpBytes(encryptedDataGram));

        // Add Native Commands header to encryptedDataGram and return
        return utility.append(new byte[][]{hdr, encryptedDataGram});

    }
    /*Builds CRC32 for encipheredCommunication*/

    byte[] buildCrc32Frame(int iControl, byte nam, byte[] hdr, byte[] dataFrame, byte possiblePresence, byte[] iv, boolean isPadAvailable, byte commandCode) {

        // CRC32 counterpart of buildEncipheredFrame for the ISO and AES session types; the
        // checksum also covers the command code and hdr, and the padding follows the block size of
        // the current session cipher.
        byte[] cmdBufWithoutCommand = dataFrame;
        byte[] frameWithCrc;

        // Same-key case: no XOR with iv, and a single CRC32 over command code, header and data
        // (with pad byte).
        if ((nam == authKeyNo) && (iControl == 0)) {

            /**
             *  Data is appended with padding byte.
             */
            if (isPadAvailable)
                cmdBufWithoutCommand = utility.append(dataFrame, possiblePresence);

            int crc = utility.crc32(utility.append(commandCode, hdr, cmdBufWithoutCommand));

            // Four CRC bytes, least significant first; the unsigned shift fills the top byte
            // without sign extension.
            byte crc32[] = new byte[]{(byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >>> 24)};
            frameWithCrc = utility.append(new byte[][]{cmdBufWithoutCommand, crc32});
        } else {
            // CRC32 of the data before the XOR, appended after the main checksum.
            int crc32FirstPart = utility.crc32(dataFrame);
            // An 8-byte iv repeats every 8 bytes; a 24-byte frame with a 16-byte iv wraps after
            // 16; any other pairing indexes iv directly, so iv must be at least as long as the
            // data.
            if (iv.length == 8) {
                for (int k = 0; k < dataFrame.length; k++) {
                    dataFrame[k] = (byte) (dataFrame[k] ^ iv[k % 8]);
                }
            } else if ((dataFrame.length == 24) && (iv.length == 16)) {
                for (int k = 0; k < dataFrame.length; k++) {
                    dataFrame[k] = (byte) (dataFrame[k] ^ iv[k % 16]);
                }
            } else {

                for (int k = 0; k < dataFrame.length; k++) {
                    dataFrame[k] = (byte) (dataFrame[k] ^ iv[k]);
                }
            }

            byte[] xoredData = dataFrame;
            // The main checksum covers command code, header and XORed data, so all three must
            // match what the card receives.
            byte[] rawData = utility.append(commandCode, hdr, xoredData);

            if (isPadAvailable) {
                rawData = utility.append(rawData, possiblePresence);
            }

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                    "crc32 input: length: " + rawData.length);
            int crc = utility.crc32(rawData);

            // The pad byte joins the payload only after the checksum input was built with it, so
            // checksum and payload agree.
            if (isPadAvailable) {
                xoredData = utility.append(dataFrame, possiblePresence);
            }

            byte crc32[] = new byte[]{(byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >>> 24)};
            byte[] withCrc = utility.append(new byte[][]{xoredData, crc32});

            byte firstCrc32[] = new byte[]{(byte) crc32FirstPart, (byte) (crc32FirstPart >> 8), (byte) (crc32FirstPart >> 16), (byte) (crc32FirstPart >>> 24)};
            // Final layout: XORed data (plus pad), CRC32 of command, header and data, then CRC32
            // of the original data.
            frameWithCrc = utility.append(new byte[][]{withCrc, firstCrc32});
        }

        // Padding on the CmdData + CRC before encryption
        byte[] paddedFrame;
        // AES sessions pad to the AES block size, the DES-based ones to the DES block size.
        if (authType == AuthType.AES) {
            paddedFrame = aesCrypto.addPadding(
                    frameWithCrc, ICryptoGram.PaddingMethod.METHOD1, 0);
        } else {
            paddedFrame = cryptoGramDes.addPadding(
                    frameWithCrc, ICryptoGram.PaddingMethod.METHOD1, 0);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                "DataGram length: "
                        + paddedFrame.length);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                "IV Used for Encryption: " + utility.dumpBytes(sessionIv));
        // encrypt using session key
        byte[] encryptedDataGram = encryptSession(paddedFrame);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                "Command Buffer Header: " + hdr.length + " " + utility.dumpBytes(hdr));

        // Add Native Commands header to encryptedDataGram and return
        return utility.append(new byte[][]{hdr, encryptedDataGram});
    }

	/**
	 * Native command codes shared by the application and key commands below.
	 */
	private static final byte CMD_CREATE_APPLICATION = (byte) 0xCA;

	private static final byte CMD_CHANGE_KEY = (byte) 0xC4;

	private static final byte CMD_GET_KEY_VERSION = (byte) 0x64;

	private static final byte CMD_DELETE_APPLICATION = (byte) 0xDA;

	private static final byte CMD_GET_APPLICATION_IDS = (byte) 0x6A;

	private static final byte CMD_GET_VERSION = (byte) 0x60;

	private static final byte CMD_GET_FREE_MEMORY = (byte) 0x6E;

	private static final byte CMD_GET_DF_NAMES = (byte) 0x6D;

	private static final byte CMD_FORMAT_PICC = (byte) 0xFC;

	private static final byte CMD_SELECT_APPLICATION = (byte) 0x5A;

	private static final byte CMD_GET_UID = (byte) 0x51;


	/**
	 * Sends an already framed ChangeKey payload (0xC4) in plain chunks and collects follow-up
	 * frames while frame.success is set, as transceive does. It then advances sessionIv: under AES
	 * a CMAC over the reply minus its last 8 bytes plus the status byte, under ISO the raw reply
	 * data, and under Native nothing.
	 */
	CommandFrame exchange(byte[] data) {
		// wrap the data send in a DESFireCommand
		DESFireCommand cmd = new DESFireCommand(CMD_CHANGE_KEY, 
			data, CommunicationType.Plain, getCommandSet());

		CommandFrame ret = new CommandFrame(
			CommunicationType.Plain, getCommandSet());

		// if the command is bigger the transceive buffersize, make sure it's split up

		while (cmd.hasMore) {
			ret.parseResponse(customModules.getTransceive().apduExchange(cmd
				.getChunk(maxFrameLength)));
		}
		// Reply frames flagged by frame.success ask for another exchange, built by the frame
		// itself.
		while (ret.success) {
			byte[] sendBuffer = ret.buildCommand();
			ret.parseResponse(customModules.getTransceive().apduExchange(
				sendBuffer));
		}
		if (this.authType != AuthType.Native) {
			// An AES reply under 8 bytes carries no MAC, so it is returned without the IV update
			// or the status check.
			if (this.authType == AuthType.AES) {
				// the last 8 bytes should be cutoff
				if (ret.data.length < 8) {
					return ret;
				}
				byte[] sendBuffer = Arrays.copyOfRange(ret.data, 0,
					ret.data.length - 8);
				sendBuffer = utility.append(sendBuffer, ret.statusDetail);
				// The CMAC is chained from the current IV and becomes the new IV; verifying the 8
				// MAC bytes is not done here.
				sessionIv = aesCrypto.getCMAC(sessionKey, sendBuffer,
					sessionIv);
			} else {
				// In ISO mode the reply data itself becomes the next IV.
				sessionIv = ret.data;
			}
		}

		checkResponse(ret);

		return ret;
	}

	/**
	 * Copies both key arrays first because the frame builders XOR their data argument in place, so
	 * the caller's arrays stay unchanged. The frame builder depends on authType: native sessions
	 * use CRC16, ISO and AES sessions CRC32.
	 */
	final CommandFrame changeKeyInternal(
		int keySetNo,
		int keyNo, 
		byte[] newKey, 
		byte[] oldKey, 
		byte keyVersion, 
		KeyType kType,
		byte cmd) {

		newKey = Arrays.copyOfRange(newKey, 0, newKey.length);
		oldKey = Arrays.copyOfRange(oldKey, 0, oldKey.length);

		customModules
			.getLogger()
			.log(ILogger.LogLevel.DEBUG,
				"DESFireEV1",
				"changeKeyHelper parameters: keySetNo: " + keySetNo
					+ " keyNo: " + keyNo + "newKeyVersion: " + keyVersion
					+ " kType: " + kType.name());

		// The key number, with card-level key-type flags, becomes the header placed in front of
		// the ciphertext.
		byte[] newKeyXored = applyKeyTypeFlags((byte) keySetNo,
			(byte) keyNo, kType);

		byte[] sendBuffer = null;
		// Any other auth type leaves sendBuffer null.
		switch (this.authType) {
			case Native:
				sendBuffer = buildEncipheredFrame(keySetNo, (byte) keyNo,
						newKeyXored, oldKey, keyVersion, newKey,
						kType == KeyType.AES128);
				break;
			case ISO:
				sendBuffer = buildCrc32Frame(keySetNo, (byte) keyNo,
						newKeyXored, oldKey, keyVersion, newKey,
						kType == KeyType.AES128, cmd);
				break;
			case AES:
				sendBuffer = buildCrc32Frame(keySetNo, (byte) keyNo,
						newKeyXored, oldKey, keyVersion, newKey,
						kType == KeyType.AES128, cmd);
				break;
			default:
				break;
		}
		CommandFrame ret = exchange(sendBuffer);
		checkResponse(ret);
		// Changing a key at the card level ends the session, so the caller must authenticate again
		// before the next secured command.
		if (currentKeyNo == 0) {
			authenticated = false;
		}
		return ret;
	}
  
	@Override
	public void changeKey(
		int keyNo, 
		KeyType kType,
		byte[] newKey, 
		byte[] oldKey, 
		byte keyVersion) {
		
		// The ChangeKey payload is enciphered with the session key, so a session is required.
		if (!authenticated) {
			throw new UsageException("Please authenticate before changing the key.");
		}

		try {
			// keySetNo 0 selects the frame layout used when keyNo matches the authenticated key.
			CommandFrame ret = changeKeyInternal(0, keyNo, newKey, 
				oldKey, keyVersion, kType, CMD_CHANGE_KEY);

			ret.completeSession();

			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"DESFireEV1", "changeKey RESULT:SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public byte getKeyVersionFor(
		int keyNo) {
		try {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"DESFireEV1",
				"getKeyVersionFor parameters: keyNo: " + keyNo);

			// Key numbers 0..14 are enforced only inside an application; at the card level any
			// value is sent.
			if ((currentKeyNo != 0) && ((keyNo < 0) || (keyNo > 14))) {
				throw new UsageException("Key number [keyNo] has to be between 0 and 14.");
			}

			// Returns the first reply byte, which holds the version of the requested key.
			DESFireCommand cmd = new DESFireCommand(CMD_GET_KEY_VERSION,
				new byte[] { (byte) keyNo }, CommunicationType.Plain,
				getCommandSet());
			CommandFrame frame = new CommandFrame(
				CommunicationType.Plain, getCommandSet());

			transceive(cmd, frame);

			checkResponse(frame);
			byte[] result = frame.data;
			customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
					"DESFireEV1",
					"getKeyVersionFor RESULT:" + utility.byteToHexString(result));
			return result[0];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Creates an application with an ISO file ID and an optional DF name. Only the card level may
	 * create applications, and the settings must announce the ISO file identifier. Data sent:
	 * 3-byte AID, settings bytes, 2-byte ISO ID, then the name.
	 */
	@Override
	public void createApplication(
		byte[] appId, 
		EV1ApplicationKeySettings settings,
		byte[] isoFID, 
		byte[] dfName) {
		
		customModules
			.getLogger()
			.log(ILogger.LogLevel.DEBUG,
				"DESFireEV1",
				"createApplication parameters:"
					+ utility.byteToHexString(settings
						.toByteArray()));
		// appId is checked only after settings have been serialized for the log line.
		if (appId == null){
			throw new UsageException(
				"Application ID [appId] should to be null");
		}
		if (appId.length != 3){
			throw new UsageException("Application ID [appId] must be 3 bytes");
		}
		if (currentKeyNo != 0) {
			throw new UsageException(
					"Application 0 must be selected when using createApplication(...)");
		}
		if (isoFID == null) {
			throw new UsageException("iso file ID [isoFID] should not be null");
		}
		if (isoFID.length != 2) {
			throw new UsageException(
					"iso file ID [isoFID] length must be 2 bytes.");
		}
		// A name longer than 16 bytes is rejected; null passes this test and is handed to append.
		if((dfName != null) && (dfName.length > 16)){
			throw new UsageException("dfName length must be less than or equal to 16 bytes.");
		}
		if (settings.isIsoFileIdentifierPresent() == false) {
			throw new UsageException(
					"Please enable ISO File ID setting in the EV1ApplicationKeySettings");
		}

		// The order of the four parts is the layout the card parses, so it must not change.
		byte[] sendBytes = utility.append(new byte[][] { appId,
			settings.toByteArray(), isoFID, dfName });
		createApplicationRaw(sendBytes);
	}

	/**
	 * Basic creation: only the 3-byte AID and the serialized settings are sent, with no ISO file
	 * ID or name.
	 */
	@Override
	public void createApplication(
		byte[] appId, 
		EV1ApplicationKeySettings settings) {
		
		customModules
			.getLogger()
			.log(ILogger.LogLevel.DEBUG,
				"DESFireEV1",
				"createApplication parameters:"
					+ utility.byteToHexString(settings
						.toByteArray()));

		if (appId == null){
			throw new UsageException("Apllication ID [appId] should not be null");
		}
		if (appId.length != 3){
			throw new UsageException("Application ID [appId] must be 3 bytes");
		}
		if (currentKeyNo != 0) {
			throw new UsageException(
					"Application 0 must be selected when using createApplication(...)");
		}

		byte[] sendBytes = utility.append(new byte[][] { appId,
			settings.toByteArray() });
		createApplicationRaw(sendBytes);
	}

	/**
	 * Shared sender for both createApplication variants; the command goes out in the mode chosen
	 * by getCommunicationType(byte), and the reply is treated as MACed, so transceive verifies a
	 * MAC on any non-empty reply.
	 */
	private void createApplicationRaw(
		byte[] data) {
		
		try {
			DESFireCommand cmd = new DESFireCommand(
				CMD_CREATE_APPLICATION, data,
				getCommunicationType(CMD_CREATE_APPLICATION), 
				getCommandSet());
			CommandFrame frame = new CommandFrame(
				CommunicationType.MACed, getCommandSet());

			transceive(cmd, frame);
			frame.completeSession();
			customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
					"DESFireEV1",
					"createApplicationRaw RESULT:SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public void deleteApplication(
		int appId) {
		
		customModules
			.getLogger()
			.log(ILogger.LogLevel.DEBUG, "DESFireEV1",
				"deleteApplication parameters: appId: " + appId);

		try {
			// The AID is sent as three bytes in intToBytes order.
			deleteApplication(utility.intToBytes(appId, 3));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Validates the 3-byte AID and refuses AID 000000, the card-level application, before sending
	 * 0xDA.
	 */
	@Override
	public void deleteApplication(
		byte[] appId) {
		
		try {
			if (appId == null){
				throw new UsageException("Application ID [appID] should not be null");
			}
			if (appId.length != 3){
				throw new UsageException("Application Id [appID] must be 3 bytes");
			}
			if ((appId[0] == 0x00) && (appId[1] == 0x00) && (appId[2] == 0x00)){
				throw new UsageException("Application 0 cannot be deleted.");
			}
			DESFireCommand cmd = new DESFireCommand(
				CMD_DELETE_APPLICATION, appId,
				getCommunicationType(CMD_DELETE_APPLICATION), 
				getCommandSet());
			CommandFrame frame = new CommandFrame(
				getCommunicationType(CMD_DELETE_APPLICATION),
				getCommandSet());

			transceive(cmd, frame);
			frame.completeSession();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"DESFireEV1",
				"deleteApplication RESULT: result: SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}

	}

	/**
	 * Only the card level lists applications; the reply holds three bytes per AID, and transceive
	 * has already gathered any follow-up frames. Integer division drops a partial trailing group,
	 * so 7 bytes give two IDs.
	 */
	@Override
	public int[] getApplicationIDs() {
		try {
			if (currentKeyNo != 0) {
				throw new UsageException(
					"Application 0 must be selected when using getApplicationIDs()");
			}

			DESFireCommand command = new DESFireCommand(
				CMD_GET_APPLICATION_IDS,
				getCommunicationType(CMD_GET_APPLICATION_IDS), 
				getCommandSet());
			CommandFrame frame = new CommandFrame(
				getCommunicationType(CMD_GET_APPLICATION_IDS),
				getCommandSet());

			transceive(command, frame);
			frame.completeSession();
			byte[] result = frame.data;
			int[] appIDs = new int[result.length / 3];
			for (int i = 0; i < appIDs.length; i++) {
				appIDs[i] = utility.bytesToInt(Arrays.copyOfRange(result,
					i * 3, (i + 1) * 3));
			}

			customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
					"DESFireEV1",
					"getApplicationIDs RESULT: "
						+ utility.byteToHexString(result));

			return appIDs;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Each reply frame holds one entry: 3-byte AID, 2-byte ISO ID, then the name. Frames are
	 * fetched here rather than through transceive, so no secure messaging is applied. Each later
	 * entry is read from where the previous data ended, so parseResponse must append to
	 * frame.data.
	 */
	@Override
	public ArrayList<DirectoryFileNameInfo> getDFName() {
		try {
			if (currentKeyNo != 0) {
				throw new UsageException(
					"Application 0 must be selected when using getDFName()");
			}

			ArrayList<DirectoryFileNameInfo> result = new ArrayList<DirectoryFileNameInfo>();
			DESFireCommand command = new DESFireCommand(
				CMD_GET_DF_NAMES, CommunicationType.Plain,
				getCommandSet());
			CommandFrame frame = new CommandFrame(
				CommunicationType.Plain, getCommandSet());

			// Sends the single command chunk directly; a card with more entries answers with a
			// continuation that the loop below requests.
			frame.parseResponse(customModules.getTransceive().apduExchange(
				command.getChunk(maxFrameLength)));
			frame.completeSession();
			// Entry layout is a 3-byte AID, a 2-byte FID, then the name up to the end of the frame
			// data. A card with no DF names answers with no entry at all.
			if (frame.data.length > 0) {
				result.add(new DirectoryFileNameInfo(utility.bytesToInt(Arrays
					.copyOfRange(frame.data, 0, 3)), utility.bytesToInt(Arrays
					.copyOfRange(frame.data, 3, 5)), Arrays.copyOfRange(
					frame.data, 5, frame.data.length)));
			}

			// Offset where the next frame's entry begins inside the accumulated data.
			int remainingBytes = frame.data.length;

			while (frame.success) {
				byte[] response = customModules.getTransceive().apduExchange(
					frame.buildCommand());
				frame.parseResponse(response);
				// Takes the entry appended by the latest frame: AID at remainingBytes, ISO ID
				// three bytes later, name up to the end.
				result.add(new DirectoryFileNameInfo(utility.bytesToInt(Arrays
					.copyOfRange(frame.data, remainingBytes,
						remainingBytes + 3)), utility.bytesToInt(Arrays
					.copyOfRange(frame.data, remainingBytes + 3,
						remainingBytes + 5)), Arrays.copyOfRange(
					frame.data, remainingBytes + 5, frame.data.length)));
				remainingBytes = frame.data.length;

			}

			frame.completeSession();
			String resultStr = null;
			for (int i = 0; i < result.size(); i++) {
				DirectoryFileNameInfo dfEntry = result.get(i);
				resultStr = (resultStr + "APID" + i + ": "
					+ dfEntry.getAID() + "FID" + i + ": "
					+ dfEntry.getFID() + "DFName" + i + ": " + dfEntry
					.getDFNameAsString())
					+ ("    ");

			}
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"DESFireEV1",
				"getDFName RESULT: " + resultStr);

			return result;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}

	}

	/**
	 * Resets the session before converting the 3-byte ID and delegating; the int overload repeats
	 * the reset.
	 */
	@Override
	public void selectApplication(
		byte[] appId) {
		
		try {
			if (appId.length != 3){
				throw new UsageException("Application ID [appID] must be 3 bytes long.");
			}
			sessionIv = new byte[8];
			authType = AuthType.Native;

			selectApplication(utility.bytesToInt(appId));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * IDs above 0xFFFFFF are rejected. Resetting sessionIv to eight zero bytes and authType to
	 * Native before the exchange makes transceive send and receive this command without any MAC.
	 */
	@Override
	public void selectApplication(
		int appId) {
		
		try {
			if (appId > 0xFFFFFF){
				throw new UsageException("Application ID [appID]has to be a 3 byte value");
			}
			sessionIv = new byte[8];
			authType = AuthType.Native;
			customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"selectApplication parameters: " + appId);

			DESFireCommand cmd = new DESFireCommand(
				CMD_SELECT_APPLICATION, utility.intToBytes(
				appId, 3), CommunicationType.Plain,
				getCommandSet());
			CommandFrame cf = new CommandFrame(
				CommunicationType.Plain, getCommandSet());

			transceive(cmd, cf);

			// In ISO mode the status is checked as an ISO trailer rebuilt from the frame's two
			// status bytes.
			if (getCommandSet() == CommandSet.ISO) {
				checkTrailer(new byte[] { cf.statusCode, cf.statusDetail });
			} else {
				checkResponse(cf);
			}
			// currentKeyNo now tracks the selected application, which later decides the card-level
			// rules.
			currentKeyNo = appId;

			if (currentKeyNo == 0) {
				cmdInProgress = true;
				accessLevel = AccessLevel.DES;
			} else {
				accessLevel = AccessLevel.APPLICATION;
			}
			// Selection always ends the session, whatever authentication existed before.
			authenticated = false;

			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"DESFireEV1", "selectApplication RESULT: true");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Sends 0xFC in plain. Only authentication is checked here although the message also names
	 * application 0. Afterwards currentKeyNo is 0, the card level.
	 */
	@Override
	public void format() {
		try {

			if (!authenticated) {
				throw new UsageException(
					"Require authentication or selected application is not 0");
			}

			DESFireCommand command = new DESFireCommand(
				CMD_FORMAT_PICC, CommunicationType.Plain,
				getCommandSet());
			CommandFrame frame = new CommandFrame(
				CommunicationType.Plain, getCommandSet());

			transceive(command, frame);

			frame.completeSession();
			currentKeyNo = 0;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"DESFireEV1", "format RESULT: true");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public byte[] getVersion() {

		return getVersionRaw(CommunicationType.Plain, CommunicationType.Plain);
	}

	/**
	 * cmdMode protects the request and recvMode the reply; transceive gathers all version frames
	 * into one array.
	 */
	protected final byte[] getVersionRaw(
		CommunicationType cmdMode, 
		CommunicationType recvMode) {
		
		try {
			DESFireCommand command = new DESFireCommand(CMD_GET_VERSION,
				cmdMode, getCommandSet());
			CommandFrame frame = new CommandFrame(recvMode,
				getCommandSet());

			transceive(command, frame);
			frame.completeSession();
			byte[] result = frame.data;
			customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"getVersion RESULT: " + utility.byteToHexString(result));

			return result;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}

	}

	@Override
	public int getFreeMemory() {
		try {
			DESFireCommand command = new DESFireCommand(
				CMD_GET_FREE_MEMORY,
				CommunicationType.Plain, getCommandSet());
			CommandFrame frame = new CommandFrame(
				CommunicationType.Plain, getCommandSet());

			transceive(command, frame);
			frame.completeSession();
			byte[] result = frame.data;
			customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"getFreeMem RESULT: "
						+ utility.byteToHexString(result));
			customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
					"DESFireEV1",
					"getFreeMem RESULT: "
						+ utility.byteToHexString(utility
							.reverseBytes(result)));

			// The reply is converted as received; the second log line only shows the bytes
			// reversed.
			return utility.bytesToInt(result);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	// Private functions

	private byte[] getCardUid() {
		// The UID is read once and cached; reading it needs a session because the reply is
		// enciphered. commandCount 7 tells transceive that seven data bytes precede the checksum,
		// so under Native 9 bytes are kept, the CRC16 checked and 7 returned.
		try {
			if (cardUid == null) {
				if (!authenticated){
					throw new UsageException("Authentication required");
				}

				DESFireCommand cmd = new DESFireCommand(
					CMD_GET_UID,
					getCommunicationType(CMD_GET_UID),
					getCommandSet());

				CommandFrame cf = new CommandFrame(
					CommunicationType.Enciphered,
					getCommandSet());
				cf.commandCount = 7;

				transceive(cmd, cf);
				cf.completeSession();
				byte[] result = cf.data;
				customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
						"DESFireEV1",
						"getCardUID RESULT: "
							+ utility.byteToHexString(result));

				cardUid = result;

				return cardUid;
			} else
				return cardUid;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Sends 0x6F in plain; the reply has one byte per file number, in the same order as
	 * getISOFileIDs, which locateNdefFile relies on.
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
	 * Sends 0x61; each ISO file ID takes two reply bytes, so 6 bytes give 3 IDs and an odd
	 * trailing byte is dropped.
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
				fileIds[i] = utility.bytesToInt(Arrays.copyOfRange(result, (i << 1), (i << 1) + 2));
			}
			return fileIds;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Sends 0xF5 and parses the reply: byte 0 file type, byte 1 communication code, bytes 2 and 3
	 * four access-right nibbles (high nibble of byte 3 first), then 3-byte sizes, or for value
	 * files 4-byte limits and value plus a flag byte. Example: byte 2 0x3E and byte 3 0x12 pass 1,
	 * 2, 3, 0x0E in that order. A short reply becomes InvalidResponseLengthException.
	 */
	@Override
	public FileSettings getFileSettings(int fileNumber) {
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
			FileType fileType = FileType.get(result[0]);
			switch (fileType) {
			case RecordLinear:
				// Record files carry record size, maximum records and current records as three
				// 3-byte fields from offset 4.
				fileSettings = new LinearRecordFileSettings(CommunicationType.fromCode(result[1]),
						(byte) ((result[3] >> 4) & 0xF), (byte) (result[3] & 0xF), (byte) ((result[2] >> 4) & 0xF),
						(byte) (result[2] & 0xF), utility.bytesToInt(Arrays.copyOfRange(result, 4, 7)),
						utility.bytesToInt(Arrays.copyOfRange(result, 7, 10)),
						utility.bytesToInt(Arrays.copyOfRange(result, 10, 13)));
				customModules.getLogger().log(DEBUG, "DESFireEV1",
						"CyclicRecordFileSettings RESULT:  obj5.mMaxNrOfRecords " + ((LinearRecordFileSettings) fileSettings).maxNumberOfRecords + " obj5.mRecordSize "
								+ ((LinearRecordFileSettings) fileSettings).recordSize + " obj5.mcurrNoOfRecords "
								+ ((LinearRecordFileSettings) fileSettings).currentNumberOfRecords + " obj5.mChangeAccess : "
								+ ((LinearRecordFileSettings) fileSettings).changeAccess + " obj5.mReadAccess: "
								+ ((LinearRecordFileSettings) fileSettings).readAccess + " obj5.mReadWriteAccess "
								+ ((LinearRecordFileSettings) fileSettings).readWriteAccess + " obj5.mWriteAccess : "
								+ ((LinearRecordFileSettings) fileSettings).writeAccess + " obj5.mComSettings : "
								+ ((LinearRecordFileSettings) fileSettings).comSettings.name());
				break;
			case DataStandard:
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
			case DataBackup:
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
			case RecordCyclic:
				fileSettings = new CyclicRecordFileSettings(CommunicationType.fromCode(result[1]),
						(byte) ((result[3] >> 4) & 0xF), (byte) (result[3] & 0xF), (byte) ((result[2] >> 4) & 0xF),
						(byte) (result[2] & 0xF), utility.bytesToInt(Arrays.copyOfRange(result, 4, 7)),
						utility.bytesToInt(Arrays.copyOfRange(result, 7, 10)),
						utility.bytesToInt(Arrays.copyOfRange(result, 10, 13)));
				customModules.getLogger().log(DEBUG, "DESFireEV1",
						"CyclicRecordFileSettings RESULT:  obj4.mMaxNrOfRecords " + ((CyclicRecordFileSettings) fileSettings).maxNumberOfRecords + " obj4.mRecordSize "
								+ ((CyclicRecordFileSettings) fileSettings).recordSize + " obj4.mcurrNoOfRecords "
								+ ((CyclicRecordFileSettings) fileSettings).currentNumberOfRecords + " obj4.mChangeAccess :"
								+ ((CyclicRecordFileSettings) fileSettings).changeAccess + " obj4.mReadAccess: "
								+ ((CyclicRecordFileSettings) fileSettings).readAccess + " obj4.mReadWriteAccess "
								+ ((CyclicRecordFileSettings) fileSettings).readWriteAccess + " obj4.mWriteAccess : "
								+ ((CyclicRecordFileSettings) fileSettings).writeAccess + " obj4.mComSettings : "
								+ ((CyclicRecordFileSettings) fileSettings).comSettings.name());
				break;
			case Value:
				// Value files: lower limit, upper limit and a third 4-byte field from offset 4,
				// then bit 0 and bit 1 of byte 16 as two flags.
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

	/**
	 * Reads the current settings first: a free change right (0x0E) lets the new settings go in
	 * plain, otherwise they are enciphered, which needs a session. Sends 0x5F with the file number
	 * as header and the serialized settings as data.
	 */
	@Override
	public void changeFileSettings(int fileNo, FileSettings fileSetting) {
		try {
			FileSettings file = getFileSettings(fileNo);
			if (file != null) {
				byte[] filesettings = serializeSettings(fileSetting);
				customModules.getLogger().log(DEBUG, "DESFireEV1", "changeFileSettings parameters:  fileNo: " + fileNo + " filesettings : "
						+ utility.dumpBytes(filesettings));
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
	 * Delegates to the static serializer on FileSettings.
	 */
	byte[] serializeSettings(FileSettings fileSetting) {
		return FileSettings.toByteArray(fileSetting);
	}

	/**
	 * cmdNo is the file number alone or the file number followed by a 2-byte ISO ID; the
	 * serialized settings are appended and sent with the create code matching the file type.
	 * Unknown types are rejected before anything is sent.
	 */
	void createFileInternal(byte[] cmdNo, FileSettings fileSetting) {
		byte[] newfileSettingsBytes;

		// Works on a copy so the caller's array is never extended.
		byte[] commandPara = Arrays.copyOf(cmdNo, cmdNo.length);

		int fileTypeCode;
		switch (fileSetting.type) {
		case DataBackup:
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
		case RecordCyclic:
			// CreateCyclicRecordFile
			fileTypeCode = 0xC0;
			newfileSettingsBytes = RecordFileSettings.toByteArray((RecordFileSettings) fileSetting);
			commandPara = utility.append(commandPara, newfileSettingsBytes);
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"createFileIntern parameters:  cmdNo: " + utility.byteToHexString(cmdNo) + " FileSettings: " + utility.byteToHexString(newfileSettingsBytes));
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"CyclicRecordFileSettings RESULT:  obj4.mMaxNrOfRecords " + ((RecordFileSettings) fileSetting).maxNumberOfRecords + " obj4.mRecordSize "
							+ ((RecordFileSettings) fileSetting).recordSize + " obj4.mcurrNoOfRecords "
							+ ((RecordFileSettings) fileSetting).currentNumberOfRecords + " obj4.mChangeAccess : "
							+ ((RecordFileSettings) fileSetting).changeAccess + " obj4.mReadAccess: "
							+ ((RecordFileSettings) fileSetting).readAccess + " obj4.mReadWriteAccess "
							+ ((RecordFileSettings) fileSetting).readWriteAccess + " obj4.mWriteAccess :  "
							+ ((RecordFileSettings) fileSetting).writeAccess + " obj4.mComSettings : "
							+ ((RecordFileSettings) fileSetting).comSettings.name());
			break;
		case Value:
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
		case DataStandard:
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
		case RecordLinear:
			// CreateLinearRecordFile
			fileTypeCode = 0xC1;
			newfileSettingsBytes = RecordFileSettings.toByteArray((RecordFileSettings) fileSetting);
			commandPara = utility.append(commandPara, newfileSettingsBytes);
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"createFileIntern parameters:  cmdNo: " + utility.byteToHexString(cmdNo) + " FileSettings: " + utility.byteToHexString(newfileSettingsBytes));
			customModules.getLogger().log(DEBUG, "DESFireEV1",
					"Linear Record FileSettings RESULT:  obj5.mMaxNrOfRecords " + ((RecordFileSettings) fileSetting).maxNumberOfRecords + " obj5.mRecordSize "
							+ ((RecordFileSettings) fileSetting).recordSize + " obj5.mcurrNoOfRecords "
							+ ((RecordFileSettings) fileSetting).currentNumberOfRecords + " obj5.mChangeAccess : "
							+ ((RecordFileSettings) fileSetting).changeAccess + " obj5.mReadAccess: "
							+ ((RecordFileSettings) fileSetting).readAccess + " obj5.mReadWriteAccess "
							+ ((RecordFileSettings) fileSetting).readWriteAccess + " obj5.mWriteAccess : "
							+ ((RecordFileSettings) fileSetting).writeAccess + " obj5.mComSettings : "
							+ ((RecordFileSettings) fileSetting).comSettings.name());
			break;
		default:
			throw new UsageException("Unknown File Type");
		}

		// getCommunicationType(byte) always returns Plain, so the create command and its reply are
		// both plain.
		DESFireCommand cmd = new DESFireCommand((byte) fileTypeCode, commandPara, getCommunicationType((byte) fileTypeCode),
				getCommandSet());

		CommandFrame command = new CommandFrame(getCommunicationType((byte) fileTypeCode), getCommandSet());
		transceive(cmd, command);
		command.completeSession();
		customModules.getLogger().log(DEBUG, "DESFireEV1", "createFileIntern RESULT: SUCCESS ");
	}

	/**
	 * Only the low seven bits are range-checked, so 0x81 passes as file 1 and is sent as 0x81.
	 */
	@Override
	public void createFile(int fileNo, FileSettings fileSetting) {
		try {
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
		// Value files cannot take an ISO ID. Only the first two bytes of ISOFileID are sent, after
		// the file number.
		try {
			if (ISOFileID == null) {
				throw new UsageException("iso file ID [ISOFileID] should not be null");
			}
			if (fileSettings == null) {
				throw new UsageException("FileSettings[file] cannot not be null");
			}
			if(((fileNo & 0x7F) > 31) || ((fileNo & 0x7F) < 0))
				throw new UsageException("file number[fileNo] has to be between 0 and 31(both inclusive)");
			
			if (fileSettings.type == DESFireFile.FileType.Value) {
				throw new UsageException("can not create ValueFile with ISOFID");
			}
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
		
		// Sends 0xDF with the file number; the mode comes from getCommunicationType(byte), which
		// is Plain.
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
					getCommunicationType(DELETE_FILE),
					getCommandSet());
			CommandFrame frame = new CommandFrame(
					getCommunicationType(DELETE_FILE), getCommandSet());
			transceive(command, frame);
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
		// Looks up the file first to accept only backup, standard and TransactionMac files and to
		// pick the mode from the access rights. Data files pass their size as maxOffset, so a
		// length of 0 reads from offset to the end; TransactionMac passes 0, which reads whatever
		// the card sends.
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

			if (fileSettings.type == DESFireFile.FileType.TransactionMac) {
				CommunicationType communicationType = getCommunicationType(
						fileSettings, READ_DATA);
				return readData(fileNo, offset, length, communicationType, 0);

			} else {
				DESFireFile.DataFileSettings dataFileSettings = (DESFireFile.DataFileSettings) fileSettings;
				// Decide the communication type for this command
				CommunicationType communicationType = getCommunicationType(
						fileSettings, READ_DATA);
				return readData(fileNo, offset, length, communicationType,
						dataFileSettings.fileSize);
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
		// Reports an analytics event for EV1 and EV2 card types, then reads through the settings
		// lookup.
		if(cardType == CardType.DESFireEV1){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read data!@#$%^&*!@#$%^&*DESFire EV1");
		}else if(cardType == CardType.DESFireEV2){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read data!@#$%^&*!@#$%^&*DESFire EV2");
		}
		return readFileData(fileNo, offset, length);
	}

	/**
	 * Returns its argument unchanged; the read and write commands pass their code through it.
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
		// Sends fileNo, a 3-byte offset and a 3-byte length. The request always goes in plain, and
		// cType only sets how the reply is checked or deciphered.
		try {
			if ((fileNo & 0x7F) > 31 || (fileNo & 0x7F) < 0)
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
			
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
			byteArray[0] = new byte[1];
			byteArray[0][0] = (byte) fileNo;
			byteArray[1] = utility.intToBytes(offset, 3);
			byteArray[2] = utility.intToBytes(length, 3);

			byte args[] = CustomModules.getUtility().append(byteArray);

			DESFireCommand command = new DESFireCommand(
					identityByte(READ_DATA), args,
					plainCommunication(cType), getCommandSet());
			command.maxLength = length;
			CommandFrame frame = new CommandFrame(
					cType, getCommandSet());

			// With length 0 and no known size the reply length is unknown, so FULL_LENGTH and
			// METHOD2 padding let transceive find the end at the 0x80 marker.
			if (length == 0 && maxOffset == 0) {
				frame.commandCount = FULL_LENGTH;
				frame.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
			} else if (length == 0 && maxOffset != 0) {
				// Remaining bytes from offset: a 32-byte file read from offset 10 expects 22; an
				// offset past the end gives a negative number, replaced by FULL_LENGTH.
				int correctedLength = maxOffset - offset;
				if (correctedLength < 0) {
					frame.commandCount = FULL_LENGTH;
				} else {
					frame.commandCount = correctedLength;
				}
				frame.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
			} else if(length < 0){
				frame.commandCount = FULL_LENGTH;
			} else {
				// A positive length is the exact number of data bytes expected.
				frame.commandCount = length;
			}
			// transceive uses commandCount and paddingMethod to strip padding and checksum from an
			// enciphered reply.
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
		// Sends fileNo, a 3-byte offset and the 3-byte data length as header, then the data, which
		// cType may encipher or MAC. Writing 10 bytes to file 1 at offset 0 gives a 7-byte header.
		// The reply carries no data.
		try {
			if (data == null)
				throw new UsageException("data cannot not be null");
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
			byteArray[2] = utility.intToBytes(data.length, 3);

			byte args[] = CustomModules.getUtility().append(byteArray);

			// Header and data are passed apart so enciphering and MAC handling can treat them
			// differently.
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
		// Checks that the file is a standard or backup data file and derives the mode from its
		// rights for 0x3D before writing.
		try {
			byte commandByte = WRITE_DATA;

			// First Get the file settings
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);

			if (fileSettings == null) {
				throw new UsageException("getFileSettings returned null");
			}
			if (fileSettings.type != DESFireFile.FileType.DataBackup
					&& fileSettings.type != DESFireFile.FileType.DataStandard)
				throw new UsageException("Wrong file Type[mType]; Data file expected");

			// Decide the communication type for this command
			CommunicationType communicationType = getCommunicationType(
					fileSettings, commandByte);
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
		// Reports an analytics event for EV1 and EV2 card types, then writes through the settings
		// lookup.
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
		// Only EV1 sends the analytics event here. The file must be a value file; the mode comes
		// from its rights for 0x6C.
		if(cardType == CardType.DESFireEV1){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Get value!@#$%^&*!@#$%^&*DESFire EV1");
		}
		try{
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);

			if (fileSettings == null) {
				throw new UsageException("getFileSettings returned null");
			}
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
		// Sends 0x6C with the file number in plain; cType governs the reply, which carries a
		// 4-byte value.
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

			DESFireCommand command = new DESFireCommand(GET_VALUE,
					byteArray, CommunicationType.Plain, getCommandSet());
			// commandCount 4 lets transceive keep exactly 4 data bytes plus checksum from an
			// enciphered reply.
			CommandFrame frame;
			frame = new CommandFrame(
					cType, getCommandSet());

			// 4 bytes value
			frame.commandCount = 4;

			transceive(command, frame);
			frame.completeSession();

			// The four bytes are converted in utility.bytesToInt order.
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
		// Reports an analytics event for EV1 and EV2, checks file number and sign, confirms a
		// value file and picks the mode from its rights for 0x0C.
		if(cardType == CardType.DESFireEV1){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Credit !@#$%^&*!@#$%^&*DESFire EV1");
		}else if(cardType == CardType.DESFireEV2){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Credit !@#$%^&*!@#$%^&*DESFire EV2");
		}
		try {
			if (((fileNo & 0x7F) > 31) || ((fileNo & 0x7F) < 0))
				throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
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
		// Sends 0x0C with the file number as header and the amount as 4 bytes of data; cType
		// protects the data and the reply is checked as plain, with a MAC check when an ISO or AES
		// session is active.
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
		// Same layout as credit with command 0xDC; negative amounts are rejected.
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
		
		// Reports an analytics event for EV1 and EV2, confirms a value file and picks the mode
		// from its rights for 0xDC.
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
		// Same layout as credit with command 0x1C.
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
		
		// Reports an analytics event for EV1 and EV2, confirms a value file and picks the mode
		// from its rights for 0x1C.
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

			limitedCredit(fileNo, value, communicationType);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Codes used both as command bytes and as keys for getCommunicationType(FileSettings, byte).
	 */
	private static final byte DELETE_FILE = (byte) 0xDF;
	private static final byte READ_DATA = (byte) 0xBD;
	private static final byte WRITE_DATA = (byte) 0x3D;
	/**
	 * Stored in the frame's commandCount when the reply size is not known in advance. Real lengths are
	 * checked to be non-negative, so -1 cannot clash with one.
	 */
	private static final int FULL_LENGTH = -1;
	/**
	 * Reading a value file; getCommunicationType also honours the free-value flag for this code.
	 */
	private static final byte GET_VALUE = (byte) 0x6C;
	private static final byte CREDIT = (byte) 0x0C;
	private static final byte DEBIT = (byte) 0xDC;
	private static final byte LIMITED_CREDIT = (byte) 0x1C;

	/**
	 * Sends 0x3B with the file number, a 3-byte offset inside the record and the 3-byte data
	 * length as header, then the data under commType.
	 */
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

	/**
	 * Reports an analytics event for EV1 and EV2, confirms a cyclic or linear record file and
	 * picks the mode from its rights for 0x3B.
	 */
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

	/**
	 * Sends 0xBB with a 3-byte record offset and a 3-byte count, always in plain. The expected
	 * reply length follows from the counts: both zero means the whole file (fileSize); a zero
	 * count means the records after the offset; otherwise count times record size.
	 */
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
			// For example 5 records of 16 bytes (fileSize 80) read from record 2 with count 0 give
			// 80 - 2*16 = 48, and a count of 3 gives 3*16 = 48.
			if (offsetRecords == 0 && noOfRecords == 0) {
				command.maxLength = fileSize;
			} else {
				if (noOfRecords == 0)
					command.maxLength = fileSize - (offsetRecords) * recordSize;
				else
					command.maxLength = noOfRecords * recordSize;
			}

			final CommandFrame frame = new CommandFrame(commType, getCommandSet());

			// Open-ended reads use METHOD2 so transceive finds the data end at the 0x80 marker; a
			// negative size becomes -1, meaning unknown.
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

	/**
	 * Always Plain, whatever is passed; the read commands send their request through it.
	 */
	CommunicationType plainCommunication(CommunicationType commType) {
		return CommunicationType.Plain;
	}

	/**
	 * Reports an analytics event for EV1 and EV2, confirms a record file and passes its record
	 * size and the current fill (record size times current records) as file size.
	 */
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
			return readRecords(fileNo, offsetRecords, noOfRecords, recordFileSettings.recordSize, commType, recordFileSettings.recordSize * recordFileSettings.currentNumberOfRecords);
		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Confirms a record file and derives the mode from its rights for 0xEB before delegating.
	 */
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

	/**
	 * Sends 0xEB with the file number in plain and expects a plain reply.
	 */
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

	/**
	 * Sends 0xC7 in plain; only EV1 sends the analytics event.
	 */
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

	/**
	 * Sends 0xA7 in plain with an empty reply expected.
	 */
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

	/**
	 * ISO SELECT (CLA 00, INS A4, P1 00, P2 0C) of an elementary file by its reversed ID.
	 * Afterwards currentKeyNo is -1 and accessLevel AES; the session is left as it is.
	 */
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
			// P2 0x0C asks for no response data, so only the trailer comes back.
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

	/**
	 * Selects file 3F00 with ISO SELECT and returns the instance to the card level: currentKeyNo
	 * 0, DES access level, Native auth and no session. The command set is not checked here.
	 */
	@Override
	public void isoSelectMasterFile() {
		try {

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "isoSelectMasterFile parameters:  Data Sent: " + utility.byteToHexString(new byte[] { 0x3F, 0x00 }));

			byte[] apdu = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00 };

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

	/**
	 * ISO SELECT with caller-chosen P1. With 0x04, selection by name, the bytes go out as given;
	 * any other value sends the ID reversed. After a successful trailer updateAuthAfterSelect
	 * decides whether the session survives.
	 */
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

	/**
	 * ISO SELECT that may request control information: P2 0x00 asks for it and a response without
	 * the trailer is returned; otherwise P2 is 0x0C and null is returned. currentKeyNo becomes 0
	 * for a master-file select, else data converted to an int.
	 */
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

			// bFCIRequest decides whether the card returns file control information.
			byte P2 = (bFCIRequest) ? (byte) 0x0 : (byte) 0x0c;

			byte[] sndApdu = utility.append(new byte[][] { { (byte) 0x00, (byte) 0xa4,
				selectionControl, P2, (byte) data.length, },
				selectionControl == (byte) 0x04 ? data : utility.reverseBytes(data), new byte[] { (byte) 0x00 } });
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
					utility.byteToHexString(sndApdu));
			byte[] resp = customModules.getTransceive().apduExchange(
					sndApdu);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", utility.byteToHexString(resp));
			checkTrailer(resp);
			// Only the FCI path changes the session: a master-file select ends it, any other goes
			// through updateAuthAfterSelect.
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

	/**
	 * Advances accessLevel one step (DES to APPLICATION to AES, then stays at AES), then drops the
	 * session unless selectionControl is 0x02, or is 0x00 with accessLevel now AES. Example: 0x00
	 * from APPLICATION reaches AES and keeps the session; 0x04 always drops it.
	 */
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

	byte defaultOption = (byte) 0x80;


	/**
	 * ISO READ BINARY of the current file. P1 holds offset bits 8..14 with bit 7 clear, P2 the low
	 * byte, Le the byte count; for example offset 300 gives P1 0x01 and P2 0x2C. A bytesToRead of
	 * 256 is sent as Le 0.
	 */
	private byte[] readBinaryIso(int offset, int bytesToRead) {

		try {

			if (getCommandSet() != CommandSet.ISO) {
				throw new UsageException("Only supported in ISO command mode");
			}

			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"isoReadBinary parameters:  offset: " + offset
									+ " bytesToRead: " + bytesToRead);

			int len = bytesToRead;

			// ISO READ BINARY
			DESFireCommand cmd = new DESFireCommand(
					(byte) 0xB0,
					(byte) (offset >> 8 & 0x7F), (byte) offset,
					(byte) bytesToRead, CommunicationType.Plain);

			CommandFrame frame;

			// With a session the reply is treated as MACed and verified by transceive; otherwise
			// it is taken in plain.
			if (authenticated) {
				// Create a MACed command frame.
				frame = new com.ralvelor.nfclib.desfire.CommandFrame(
						CommunicationType.MACed, CommandSet.ISO);
			} else {
				// Create an unprotected command frame.
				frame = new com.ralvelor.nfclib.desfire.CommandFrame(
						CommunicationType.Plain, CommandSet.ISO);
			}

			// The count also tells transceive how many data bytes to expect.
			if (len < 0) {
				frame.commandCount = -1;
			} else {
				frame.commandCount = len;
			}

			transceive(cmd, frame);

			frame.completeSession();

			byte[] result = frame.data;

			customModules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					"DESFireEV1",
					"isoReadBinary RESULT: " + utility.byteToHexString(result));

			return result;

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}

	}

	/**
	 * Reports an analytics event for EV1 and EV2, then reads from the current file.
	 */
	@Override
	public byte[] isoReadBinary(int offset, int bytesToRead) {

		if (cardType == CardType.DESFireEV1) {
			AnalyticsTracker
					.getInstance()
					.sendEvent(
							"Tag Operation!@#$%^&*!@#$%^&*Iso read binary!@#$%^&*!@#$%^&*DESFire EV1");
		} else if (cardType == CardType.DESFireEV2) {
			AnalyticsTracker
					.getInstance()
					.sendEvent(
							"Tag Operation!@#$%^&*!@#$%^&*Iso read binary!@#$%^&*!@#$%^&*DESFire EV2");
		}
		return readBinaryIso(offset, bytesToRead);
	}

	/**
	 * READ BINARY by short file ID: P1 is 0x80 with the low five bits of the first ID byte, as
	 * bFID {0x04, 0xE1} gives P1 0x84. Only one byte of offset fits in P2, so offsets above 255
	 * are truncated.
	 */
	@Override
	public byte[] isoReadBinary(byte[] bFID, int offset, int bytesToRead) {

		if (cardType == CardType.DESFireEV1) {
			AnalyticsTracker
					.getInstance()
					.sendEvent(
							"Tag Operation!@#$%^&*!@#$%^&*Iso read binary!@#$%^&*!@#$%^&*DESFire EV1");
		} else if (cardType == CardType.DESFireEV2) {
			AnalyticsTracker
					.getInstance()
					.sendEvent(
							"Tag Operation!@#$%^&*!@#$%^&*Iso read binary!@#$%^&*!@#$%^&*DESFire EV2");
		}
		try {

			if (getCommandSet() != CommandSet.ISO) {
				throw new UsageException("Only supported in ISO command mode");
			}

			if (offset < 0 || bytesToRead <= 0)
				throw new UsageException("offset or bytesToRead out of range");

			if (bFID == null) {
				throw new UsageException("File Id should not be null");
			}

			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"isoReadBinary parameters:  FID: "
									+ utility.byteToHexString(bFID)
									+ " offset: " + offset + " bytesToRead: "
									+ bytesToRead);

			// The reversed copy puts the caller's first byte at index 1, which feeds the short ID.
			byte[] reverseFid = utility.reverseBytes(bFID);

			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG, "DESFireEV1",
							"Reversed bytes : "
									+ utility.byteToHexString(reverseFid));

			// ISO READ BINARY with the short file identifier in P1
			DESFireCommand cmd = new DESFireCommand(
					(byte) 0xB0,
					(byte) ((byte) 128 | (byte) (reverseFid[1] & 0x1F)),
					(byte) offset, (byte) bytesToRead, CommunicationType.Plain);

			CommandFrame frame;

			if (authenticated) {
				// Create a MACed command frame.
				frame = new com.ralvelor.nfclib.desfire.CommandFrame(
						CommunicationType.MACed, CommandSet.ISO);
			} else {
				// Create an unprotected command frame.
				frame = new com.ralvelor.nfclib.desfire.CommandFrame(
						CommunicationType.Plain, CommandSet.ISO);
			}

			if (bytesToRead < 0) {
				frame.commandCount = -1;
			} else {
				frame.commandCount = bytesToRead;
			}

			transceive(cmd, frame);

			frame.completeSession();

			byte[] result = frame.data;

			customModules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					"DESFireEV1",
					"isoReadBinary RESULT: " + utility.byteToHexString(result));

			return result;

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * ISO UPDATE BINARY of at most 55 bytes. With a null file ID, P1 carries offset bits 8..14 of
	 * the current file; otherwise P1 carries the short file ID and only the low offset byte is
	 * sent. The reply is plain.
	 */
	@Override
	public void isoUpdateBinary(byte[] bFID, int offset, byte[] writeData) {
		try {
			if (getCommandSet() != CommandSet.ISO) {
				throw new UsageException("Only supported in ISO command mode");
			}

			if (writeData == null) {
				throw new UsageException("data should not be null");
			}

			// Callers writing more data split it into 55-byte pieces, as handleWriteNdefIsoMode
			// does.
			if (writeData.length > 55) {
				throw new UsageException(
						"Supported Data Length is less than or equal to 55");
			}

			if (offset < 0) {
				throw new UsageException("offset should be greater than 0");
			}

			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"isoUpdateBinary parameters:  bFID: "
									+ utility.byteToHexString(bFID)
									+ " offset: " + offset + " data: "
									+ utility.byteToHexString(writeData));

			byte[] reverseFid = bFID;

			if (bFID != null) {

				reverseFid = utility.reverseBytes(bFID);

				customModules
						.getLogger()
						.log(ILogger.LogLevel.DEBUG,
								"DESFireEV1",
								"Reversed bytes : "
										+ utility.byteToHexString(reverseFid));
			}

			// A null bFID means no file change, so the full 15-bit offset is usable.
			byte p1 = bFID == null ? (byte) (((byte) (offset >> 8)) & 0x7f)
					: (byte) ((byte) 128 | (byte) (reverseFid[1] & 0x1F));

			// ISO UPDATE BINARY
			DESFireCommand cmd = new DESFireCommand(
					(byte) 0xD6, p1,
					(byte) offset, writeData, CommunicationType.Plain);

			CommandFrame frame = new com.ralvelor.nfclib.desfire.CommandFrame(
					CommunicationType.Plain, getCommandSet());

			transceive(cmd, frame);

			frame.completeSession();

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"isoUpdateBinary RESULT: SUCCESS");

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * ISO READ RECORD (0xB2) with recordNo as P1, referenceControl as P2 and bytesToRead as Le;
	 * reports an analytics event for EV1 and EV2 first.
	 */
	@Override
	public byte[] isoReadRecords(byte recordNo, byte referenceControl,
			int bytesToRead) {
		if (cardType == CardType.DESFireEV1) {
			AnalyticsTracker
					.getInstance()
					.sendEvent(
							"Tag Operation!@#$%^&*!@#$%^&*Iso read records!@#$%^&*!@#$%^&*DESFire EV1");
		} else if (cardType == CardType.DESFireEV2) {
			AnalyticsTracker
					.getInstance()
					.sendEvent(
							"Tag Operation!@#$%^&*!@#$%^&*Iso read records!@#$%^&*!@#$%^&*DESFire EV2");
		}

		try {

			if (getCommandSet() != CommandSet.ISO) {
				throw new UsageException("Only supported in ISO command mode");
			}

			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"isoReadRecords parameters:  recordNr: "
									+ recordNo + " referenceControl: "
									+ referenceControl + " bytesToRead: "
									+ bytesToRead);

			if (bytesToRead < 0)
				throw new UsageException(
						"Bytes to read [bytesToRead] should be greater than 0");

			// ISO READ RECORDS
			DESFireCommand cmd = new DESFireCommand(
					(byte) 0xB2, recordNo,
					referenceControl, (byte) bytesToRead,
					CommunicationType.Plain);

			// Authenticated sessions expect a MACed reply, otherwise plain.
			CommandFrame frame;

			if (authenticated) {
				// Create a MACed command frame.
				frame = new com.ralvelor.nfclib.desfire.CommandFrame(
						CommunicationType.MACed, CommandSet.ISO);
			} else {
				// Create an unprotected command frame.
				frame = new com.ralvelor.nfclib.desfire.CommandFrame(
						CommunicationType.Plain, CommandSet.ISO);
			}

			if (bytesToRead < 0) {
				frame.commandCount = -1;
			} else {
				frame.commandCount = bytesToRead;
			}

			transceive(cmd, frame);

			frame.completeSession();

			byte[] result = frame.data;

			customModules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					"DESFireEV1",
					"isoReadRecords RESULT: " + utility.byteToHexString(result));

			return result;

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}

	}

	/**
	 * ISO APPEND RECORD (0xE2) sending writeData with recordNo and referenceControl as P1 and P2;
	 * the reply is plain.
	 */
	@Override
	public void isoAppendRecord(byte recordNo, byte referenceControl,
			byte[] writeData) {

		try {
			if (getCommandSet() != CommandSet.ISO) {
				throw new UsageException("Only supported in ISO command mode");
			}

			if (writeData == null) {
				throw new UsageException("data cannot be null");
			}

			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							"DESFireEV1",
							"isoAppendRecord parameters: "
									+ " referenceControl: " + referenceControl
									+ " data: "
									+ utility.byteToHexString(writeData));

			// ISO APPEND RECORD
			DESFireCommand cmd = new DESFireCommand(
					(byte) 0xE2, recordNo,
					referenceControl, writeData, CommunicationType.Plain);

			CommandFrame frame = new com.ralvelor.nfclib.desfire.CommandFrame(
					CommunicationType.Plain, getCommandSet());

			transceive(cmd, frame);

			frame.completeSession();

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"isoAppendRecord RESULT : SUCCESS");

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	// ISO mutual authentication: GET CHALLENGE, EXTERNAL AUTHENTICATE with the
	// encrypted randoms, INTERNAL AUTHENTICATE, then session key derivation.
	private void authenticateIso(int cardkeyNo, KeyType mType, IKeyData keyInfo) {

		// Works only in the ISO command set and accepts key numbers 0..14. GET CHALLENGE (0x84)
		// fetches the card's random, EXTERNAL AUTHENTICATE (0x82) sends RndA with that random
		// enciphered, then INTERNAL AUTHENTICATE sends a reader random and gets back the card's
		// second random with it, enciphered. The session key comes from RndA and the card's second
		// random, and authType, authenticated and a zeroed sessionIv are set on success.
		try {
			if (getCommandSet() != CommandSet.ISO) {
				throw new UsageException("Only supported in ISO command mode");
			}

			customModules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG, "DESFireEV1",
							"isoAuthenticate parameters:  cardkeyNo: "
									+ cardkeyNo + " KeyType: " + mType.name());

			int keyNo = cardkeyNo;

			if (keyInfo == null) {
				throw new UsageException(
						"Key information [keyInfo] cannot not be null");
			}

			if (keyNo < 0x00 || keyNo > 0x0E) {
				throw new UsageException(
						"Key number [keyNo] not between 0 and 14");
			}

			DESFireCommand command = null;
			byte[] newKey = null;
			byte[] rndA = null;
			byte[] rndB = null;
			byte[] respData = null;
			int lenRND = 8;

			// DES types use an 8-byte IV, AES a 16-byte one; three-key Triple DES and AES exchange
			// 16-byte randoms, the others 8.
			switch (mType) {
			case THREEDES:
				newKey = new byte[24];
				lenRND = 8;
				sessionIv = new byte[8];
				break;
			case TWO_KEY_THREEDES:
				newKey = new byte[24];
				lenRND = 8;
				sessionIv = new byte[8];
				break;
			case THREE_KEY_THREEDES:
				newKey = new byte[24];
				lenRND = 16;
				sessionIv = new byte[8];
				break;
			case AES128:
				newKey = new byte[16];
				lenRND = 16;
				sessionIv = new byte[16];
				break;
			default:
				throw new UsageException("Invalid key Type [mType]");
			}

			// The caller's key is the cipher key until the derived session key replaces it.
			sessionKey = keyInfo;

			rndA = crypto.generateRandom(lenRND);
			// Generated here and sent in INTERNAL AUTHENTICATE; the card must return it.
			rndB = crypto.generateRandom(lenRND);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"ISO Get Challenge..");
			// Le equals the random length, so the card answers with that many bytes.
			command = new DESFireCommand(
					(byte) 0x84, (byte) 0,
					(byte) 0, (byte) rndA.length, CommunicationType.Plain);

			CommandFrame frame = new com.ralvelor.nfclib.desfire.CommandFrame(
					CommunicationType.Plain, getCommandSet());

			transceive(command, frame);

			frame.completeSession();

			respData = frame.data;

			byte[] sendEncRndBuff = null;
			// RndA first, then the card's random, enciphered in one CBC pass that advances
			// sessionIv.
			byte[] combineRndBuff = utility.concat(rndA, respData);

			switch (mType) {
			case THREEDES:
			case TWO_KEY_THREEDES:
			case THREE_KEY_THREEDES:
				sendEncRndBuff = cryptCbc(combineRndBuff, CipherMode.ENCRYPT);
				break;
			case AES128:
				sendEncRndBuff = cryptCbcBlock(combineRndBuff,
						CipherMode.ENCRYPT);
				break;
			default:
				break;
			}

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"ISO External Authenticate..");
			// P2 is 0 at the card level, otherwise 0x80 with the key number in the low nibble.
			if (sendEncRndBuff != null) {
				command = new DESFireCommand(
						(byte) 0x82,
						(byte) 0x00, currentKeyNo == 0 ? 0x00
								: (byte) (0x80 | (0x0F & (byte) keyNo)),
						sendEncRndBuff, CommunicationType.Plain);
			}

			frame = new com.ralvelor.nfclib.desfire.CommandFrame(
					CommunicationType.Plain, getCommandSet());
			transceive(command, frame);
			frame.completeSession();

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"ISO Internal Authenticate..");
			// Expects twice the random length back: the card's second random, then the reader
			// random.
			command = new DESFireCommand(currentKeyNo == 0 ? 0x00
					: (byte) (0x80 | (0x0F & (byte) keyNo)), rndB,
					(byte) (2 * lenRND), CommunicationType.Plain);

			frame = new com.ralvelor.nfclib.desfire.CommandFrame(
					CommunicationType.Plain, getCommandSet());
			transceive(command, frame);
			frame.completeSession();

			byte[] piccRespData = null;

			switch (mType) {
			case THREEDES:
			case TWO_KEY_THREEDES:
			case THREE_KEY_THREEDES:
				piccRespData = cryptCbc(frame.data, CipherMode.DECRYPT);
				break;
			case AES128:
				piccRespData = cryptCbcBlock(frame.data, CipherMode.DECRYPT);
				break;
			default:
				break;
			}

			// The second half must equal the reader random; the first half is the card's random
			// used for the key.
			byte[] rndARecBA = Arrays.copyOfRange(piccRespData, lenRND,
					2 * lenRND);
			byte[] rndPicc = Arrays.copyOfRange(piccRespData, 0, lenRND);

			// The comparison is skipped for DesFireEV1PredictableChallenge instances.
			if (!(this instanceof DesFireEV1PredictableChallenge)) {

				if ((Arrays.equals(rndARecBA, rndB) == false)) {

					customModules.getLogger().log(ILogger.LogLevel.DEBUG,
							"DESFireEV1", "isoAuthenticate RESULT: FAILED");

					throw new com.ralvelor.nfclib.exceptions.SecurityException(
							"Mismatch in random number exchanged ");
				}
			}

			// THREEDES repeats bytes 0..3 of each random; two-key uses 0..3 then 4..7; three-key
			// takes 0..3, 6..9 and 12..15 of each; AES takes 0..3 and 12..15. The DES types fill
			// the last 8 bytes with the first 8, except three-key, which fills all 24 directly.
			switch (mType) {
			case THREEDES:
				System.arraycopy(rndA, 0, newKey, 0, 4);
				System.arraycopy(rndPicc, 0, newKey, 4, 4);
				System.arraycopy(rndA, 0, newKey, 8, 4);
				System.arraycopy(rndPicc, 0, newKey, 12, 4);
				System.arraycopy(Arrays.copyOfRange(newKey, 0, 8), 0, newKey,
						16, 8);
				authType = AuthType.ISO;
				break;
			case TWO_KEY_THREEDES:
				System.arraycopy(rndA, 0, newKey, 0, 4);
				System.arraycopy(rndPicc, 0, newKey, 4, 4);
				System.arraycopy(rndA, 4, newKey, 8, 4);
				System.arraycopy(rndPicc, 4, newKey, 12, 4);
				System.arraycopy(Arrays.copyOfRange(newKey, 0, 8), 0, newKey,
						16, 8);
				authType = AuthType.ISO;
				break;
			case THREE_KEY_THREEDES:
				System.arraycopy(rndA, 0, newKey, 0, 4);
				System.arraycopy(rndPicc, 0, newKey, 4, 4);
				System.arraycopy(rndA, 6, newKey, 8, 4);
				System.arraycopy(rndPicc, 6, newKey, 12, 4);
				System.arraycopy(rndA, 12, newKey, 16, 4);
				System.arraycopy(rndPicc, 12, newKey, 20, 4);
				authType = AuthType.ISO;
				break;
			case AES128:
				System.arraycopy(rndA, 0, newKey, 0, 4);
				System.arraycopy(rndPicc, 0, newKey, 4, 4);
				System.arraycopy(rndA, 12, newKey, 8, 4);
				System.arraycopy(rndPicc, 12, newKey, 12, 4);
				authType = AuthType.AES;
				break;
			default:
				break;
			}

			authenticated = true;
			if (mType == KeyType.AES128) {
				sessionKey = aesCbcCrypto.getKeyInfo(newKey);
			} else {
				sessionKey = cryptoGramDes.getKeyInfo(newKey);
			}

			// Secure messaging under the new key starts from a zero IV.
			Arrays.fill(sessionIv, (byte) 0);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"isoAuthenticate RESULT: SUCCESS");

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	/**
	 * Reports an analytics event for EV1 and EV2, then runs the ISO mutual authentication.
	 */
	@Override
	public void isoAuthenticate(int keyNo, KeyType mType, IKeyData keyInfo) {
		if (cardType == CardType.DESFireEV1) {
			AnalyticsTracker
					.getInstance()
					.sendEvent(
							"Tag Operation!@#$%^&*!@#$%^&*Iso authenticate!@#$%^&*!@#$%^&*DESFire EV1");
		} else if (cardType == CardType.DESFireEV2) {
			AnalyticsTracker
					.getInstance()
					.sendEvent(
							"Tag Operation!@#$%^&*!@#$%^&*Iso authenticate!@#$%^&*!@#$%^&*DESFire EV2");
		}
		authenticateIso(keyNo, mType, keyInfo);
	}

	/*Find the application that holds the CC file*/
	private AuthState locateNdefFile() {
		// Lists applications at the card level, selects each in turn and compares its ISO file IDs
		// with the CC file ID; a hit records the application and the file number at the same
		// index. The scan goes on after a hit, so callers select authState.appId themselves. A
		// library exception is logged, and found stays false with appId 0.
		if(authState == null || !authState.found) {
			authState = new AuthState();
			List<Integer> list = new ArrayList<Integer>();
			try {
				int[] appid = getApplicationIDs();
				for (int i = 1; i<appid.length; i++) {
					if (i%3 ==0) {
						int [] nAid= Arrays.copyOfRange(appid, i-3, i);
						int invertedVal = utility.bytesToInt(new byte [] {(byte)nAid[0], (byte)nAid[1], (byte)nAid[2]});
						list.add(invertedVal);
					}
				}
				for (int i : appid) {
					selectApplication(i);
					// ccFileId reversed and converted in the same way as the two-byte IDs from
					// getISOFileIDs, so equal IDs compare equal.
					int iso = utility.bytesToInt(utility.reverseBytes(ccFileId));
					int [] iso_fid = getISOFileIDs();
					byte[] fileId = getFileIDs();
					for(int j=0;j< iso_fid.length;j++){
						if(iso == iso_fid[j]) {
							authState.appId = i;
							authState.fileId = fileId[j];
							authState.found = true;
							break;
						}
					}
				}
			} catch (NxpNfcLibException e) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", e.getMessage(), e);
			}
		}
		return  authState;
	}
		
	/**
	 * Draws random values below 0xFFFFFF and redraws while one is in the list built from
	 * getApplicationIDs. On a library exception the error is logged and an unchecked random value
	 * is returned.
	 */
	private Integer findFreeApplicationId(){
		List<Integer> list = new ArrayList<Integer>();
		Random rand = new Random();
		try {
		int[] appid = getApplicationIDs();
		for (int i = 1; i<appid.length; i++) {
			if (i%3 ==0) {
				int [] nAid= Arrays.copyOfRange(appid, i-3, i);
				int invertedVal = utility.bytesToInt(new byte [] {(byte)nAid[0], (byte)nAid[1], (byte)nAid[2]});
				list.add(invertedVal);
			}
		}
		Integer newAIDVal = rand.nextInt(0xFFFFFF);
		while (list.contains(newAIDVal)) {
			newAIDVal = rand.nextInt(0xFFFFFF);
		}
		return newAIDVal;
		} catch (NxpNfcLibException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", e.getMessage(), e);
		}
		return rand.nextInt(0xFFFFFF);
    }

	/**
	 * Uses DefaultKeys.DEFAULT_AUTH_KEY as the card-level key and keeps the application key
	 * unchanged.
	 */
	@Override
	public void formatT4T(int iNDEFFileSize) {
		formatT4T(iNDEFFileSize,cryptoGramDes.getKeyInfo(DefaultKeys.DEFAULT_AUTH_KEY),null);
	}

	/**
	 * Lays out an NDEF application: card-level login, a new application with two two-key Triple
	 * DES keys and ISO IDs, an optional change of its key 0, a 15-byte CC file (file 1) and an
	 * NDEF data file (file 2) starting with a zero length. A card already detected as T4T is left
	 * untouched. Each step depends on the selection and session left by the one before.
	 */
	public void formatT4T(int iNDEFFileSize, IKeyData authKey, byte[] newKey) {
		try {

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "formatT4T parameters:  iNDEFFileSize: "+iNDEFFileSize);

		// isT4T itself selects and deselects applications, so the card-level select below is
		// needed afterwards.
		if (isT4T()) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Card is already NDEF formatted.");
			return;
		}

		
		/*Select the application (AID = 000000)*/
		selectApplication(0);
		
		/*Authenticate the application  : Authentication required to create application and file*/
		authenticateWithType(0x00,AuthType.Native,KeyType.TWO_KEY_THREEDES,authKey);
		
		/*Look for free application ID*/
		int newAid = findFreeApplicationId();
		
		/*Set application key settings*/
		EV1ApplicationKeySettings.Builder settingsBuilder = new EV1ApplicationKeySettings.Builder();
		
		// Both directory access and file management need authentication; the ISO ID flag lets the
		// ISO select paths find the files.
		settingsBuilder.setAuthenticationRequiredForDirectoryConfigurationData(true);
		settingsBuilder.setAuthenticationRequiredForFileManagement(true);
		settingsBuilder.setIsoFileIdentifierPresent(true);
		settingsBuilder.setMaxNumberOfApplicationKeys(2);
		settingsBuilder.setKeyTypeOfApplicationKeys(KeyType.TWO_KEY_THREEDES);
		
				
		EV1ApplicationKeySettings settings = settingsBuilder.build();
		
		/*Create application*/
		createApplication(utility.intToBytes(newAid,3), settings, utility.reverseBytes(proprietaryFileId), emptyBytes);
		
		/*Select the created application*/
		selectApplication(newAid);
		
		/*Get the default authentication key*/
		IKeyData defaultKeyInfo = cryptoGramDes.getKeyInfo(DefaultKeys.DEFAULT_AUTH_KEY);
		
		/*Authenticate the application*/
		authenticate(0x00,AuthType.Native,KeyType.TWO_KEY_THREEDES,defaultKeyInfo);
		
		// With a new key the CC file's fifth settings argument becomes 0 instead of free (0x0E),
		// and the session is renewed under the new key before each file creation.
		if (newKey != null) {
			/*Change the application authentication key as newKey*/
			changeKey(0x00,KeyType.TWO_KEY_THREEDES, DefaultKeys.DEFAULT_OLD_KEY, newKey, (byte)0x00);
			IKeyData newKeyInfo = cryptoGramDes.getKeyInfo(newKey);
			
			/*Re-authenticate the application with new key*/
			authenticate(0x00,AuthType.Native,KeyType.TWO_KEY_THREEDES,newKeyInfo);
			
			/*Create CC file*/
			createFile(1, utility.reverseBytes(ccFileId), new DESFireFile.StdDataFileSettings(CommunicationType.Plain,(byte)14,(byte)14,(byte)14,(byte)0,0x0F));
			
			/*Re-authenticate the application before creation of next file*/
			authenticate(0x00,AuthType.Native,KeyType.TWO_KEY_THREEDES,newKeyInfo);
		}else {
			/*Create CC file*/
			createFile(1, utility.reverseBytes(ccFileId), new DESFireFile.StdDataFileSettings(CommunicationType.Plain,(byte)14,(byte)14,(byte)14,(byte)0x0E,0x0F));
		}
		
		/*Find the free memory available for creation of NDEF data file*/
		if (iNDEFFileSize < 0) {
			// A negative size means all free memory goes to the NDEF file.
			iNDEFFileSize = getFreeMemory();
		}
		
		/*******************************************************************
		 * Write to CC File -> 
		 * 
		 * 1. CC File Size = 0x000F
		 * 
		 * 2. Mapping Version = '20'
		 * 
		 * 3. MLe = '003B'
		 * 
		 * 4. MLc = '0034'; Maximum C-APDU size
		 * 
		 * 5. NDEF File Control TLV
		 * 					5.1 T field of the NDEF File Control TLV = '04'
		 * 					5.2 L field of the NDEF File Control TLV = '06'; The NDEF File Control TLV has a length of 6 bytes
		 * 					5.3 Value field of the NDEF file Control TLV = NDEF file identifier (E104)
		 * 					5.4 Maximum NDEF file size
		 * 					5.5 Read Access Condition = '00'
		 * 					5.6 Write Access Condition
		 ******************************************************************/
		byte[] ndefFileSize = utility.intToBytes(iNDEFFileSize, 2);	// Max. size of data file
		// The 15 bytes fill the CC file created with size 0x0F; ndefFileId sits at offsets 9 and
		// 10, where the NDEF read and write paths fetch it. The two size bytes are placed in the
		// reverse of intToBytes order.
		byte[] tbr = {0x00,0x0f, 0x20, 0x00, 0x3b,0x00,0x34,0x04, 0x06, ndefFileId[0], ndefFileId[1],
				ndefFileSize[1],ndefFileSize[0],0x00, 0x00};
		// Written through the settings lookup, so the mode follows the rights just given to file
		// 1.
		writeFileData(1, 0, tbr);
		
		/*Create NDEF Data File*/
		if (newKey != null) {
				// The fifth settings argument is 0x00 when a new key was set and 14 otherwise, as
				// for the CC file.
				createFile(2, utility.reverseBytes(ndefFileId), new DESFireFile.StdDataFileSettings(CommunicationType.Plain,(byte)14,(byte)14,(byte)14,(byte)0x00,iNDEFFileSize));
		}else {
				createFile(2, utility.reverseBytes(ndefFileId), new DESFireFile.StdDataFileSettings(CommunicationType.Plain,(byte)14,(byte)14,(byte)14,(byte)14,iNDEFFileSize));
		}

		/*Write NDEF file length as zero*/
		writeFileData(2, 0, new byte[]{0x00,0x00});
		
		/*Select the application (AID = 000000)*/
		selectApplication(0);	
		
		//the card is now T4T formatted
		encryptionEnabled = true;
		
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "formatT4T RESULT: SUCCESS");

	  } catch (ArrayIndexOutOfBoundsException e) {
		throw new InvalidResponseLengthException("Incomplete response");
	  }
	}

	/**
	 * ISO-mode NDEF write: master file if needed, application by name, CC file, NDEF file ID read
	 * from CC offset 9, then that file; optional ISO authentication with key 0, then writes in
	 * 55-byte pieces. Example: 130 bytes go as 55 at offset 0, 55 at offset 55 and 20 at offset
	 * 110.
	 */
	void handleWriteNdefIsoMode(byte[] data, IKeyData keyDataInfo, KeyType keyType) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "handleWriteNDEFMessageInISOWrappedMode Begin");

		// Selecting by name from inside another application may fail, so the path starts from the
		// master file unless already at the card level.
		if (currentKeyNo != 0x00) {
			/*Select MasterFile*/
			isoSelectMasterFile();
		}


		/*Select the application*/
		isoSelectFile(emptyBytes, (byte) 0x04);
		/*Select CC File*/
		isoSelectFileEFunderDF(utility.reverseBytes(ccFileId));
		/*Read NDEF file id*/
		byte[] cc_data = isoReadBinary(9, 2);
		if (cc_data!=null){
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","isoReadBinary RESULT:  "+utility.byteToHexString(cc_data));
			/*Select NDEF data file*/
			isoSelectFileEFunderDF(utility.reverseBytes(cc_data));

			if (keyDataInfo != null) {
				authenticateIso(0x00, keyType, keyDataInfo);
			}

			// Matches the 55-byte limit of isoUpdateBinary; offsets above 255 work because a null
			// file ID puts the high offset bits in P1.
			final int MAX_CHUNK_SIZE = 55;
			int remaining = data.length;
			/*Write the data in chunks of at most 55 bytes*/
			if(remaining <= MAX_CHUNK_SIZE){
				isoUpdateBinary(null, 0, data);
			} else {
				// One buffer is reused for every full piece, since each call sends it before the
				// next copy.
				byte[] chunk = new byte[MAX_CHUNK_SIZE];
				int chunkIndex = 0;

				while (remaining > MAX_CHUNK_SIZE) {
					remaining -= MAX_CHUNK_SIZE;
					System.arraycopy(data, chunkIndex * MAX_CHUNK_SIZE, chunk, 0, MAX_CHUNK_SIZE);
					isoUpdateBinary(null, chunkIndex * MAX_CHUNK_SIZE, chunk);
					chunkIndex++;
				}

				byte[] finalChunk = new byte[remaining];
				System.arraycopy(data, chunkIndex * MAX_CHUNK_SIZE, finalChunk, 0, remaining);
				isoUpdateBinary(null, chunkIndex * MAX_CHUNK_SIZE, finalChunk);
			}

		} else{
			throw new UsageException("Reading data from CC file is failed.");
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "handleWriteNDEFMessageInISOWrappedMode Success");
	}

	/**
	 * Native NDEF write: card level if needed, the application found by locateNdefFile, native
	 * login with key 0, then the data goes to file 2 at offset 0, the file number formatT4T uses.
	 */
	final void handleWriteNdefNativeMode(byte[] data, IKeyData keyDataInfo) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "handleWriteNDEFMessageInNativeMode Begin");

		if (currentKeyNo != 0x00) {
			/*Select the application (AID = 000000)*/
			selectApplication(0);
		}

		selectApplication(locateNdefFile().appId);
		if (keyDataInfo != null) {
			authenticateWithType(0x00, AuthType.Native, KeyType.TWO_KEY_THREEDES, keyDataInfo);
		}
		writeFileData(2, 0, data);

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "handleWriteNDEFMessageInNativeMode Success");
	}

	/**
	 * Prefixes the NDEF bytes with a 2-byte big-endian length: a 300-byte message starts 0x01,
	 * 0x2C. A card not yet known to be formatted is probed once with isT4T; if that fails nothing
	 * is written.
	 */
	final void writeNdefMessage(INdefMessage msg, IKeyData authKey, KeyType authkeyType){
		/*Parameter null check*/
		if(msg == null){
			throw new UsageException("Message [msg] should not be null");
		}

		/*Make sure the tag is T4T formatted*/
		if(!encryptionEnabled){
			isT4T();
			if(!encryptionEnabled){
				throw new UsageException("Tag is not T4T formatted");
			}
		}

		/*Length + NDEF Message*/
		byte[] ndefMsg = msg.toByteArray();
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","NDEF Message.."+utility.byteToHexString(ndefMsg));

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","writeNDEFMessage parameters:  msg: "+utility.byteToHexString(ndefMsg));
		byte[] msgLength = new byte[]{(byte) (ndefMsg.length >> 8), (byte) (ndefMsg.length)};
		byte[] data = utility.append(new byte[][]{msgLength,ndefMsg});

		if (getCommandSet() == CommandSet.ISO){
			handleWriteNdefIsoMode(data, authKey, authkeyType);
		}else {
			handleWriteNdefNativeMode(data, authKey);
		}

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "writeNDEFMessage RESULT: SUCCESS");
	}
	/*Write Plain NDEF*/
	@Override
	public void writeNDEF(INdefMessage msg)
	{
		// Reports an analytics event for EV1 and EV2, then writes using the default application
		// key.
		if (cardType == CardType.DESFireEV1) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*DESFire EV1");
		} else if (cardType == CardType.DESFireEV2) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*DESFire EV2");
		}
		writeNdefMessage(msg, cryptoGramDes.getKeyInfo(DefaultKeys.DEFAULT_AUTH_KEY), KeyType.TWO_KEY_THREEDES);

	}
	
	/**
	 * UID from the reader's protocol details, cached after the first call; no card command is
	 * sent, unlike getManufacturerUID.
	 */
	@Override
	public byte[] getUID() {
		if(protocolDetails == null){
			protocolDetails = getReader().getProtocolDetails();
		}
		if(protocolDetails == null){
			return null;
		}
		return protocolDetails.uid;
	}
	
	/**
	 * Reads the UID with an enciphered command, so a session must exist on the first call.
	 */
	@Override
	public byte[] getManufacturerUID() {
		/*Get Card UID*/
		return getCardUid();
	}
	
	/**
	 * Returns true when the first byte of the reader-reported UID is 0x04.
	 */
	@Override
	public boolean isNXP() {
		/*Read Card Info to set the version*/
		if(protocolDetails == null){
			protocolDetails = getReader().getProtocolDetails();
		}
		
		/*Check manufacturer byte 04h for NXP*/
		if(protocolDetails.uid[0] == 0x04){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Sends 0x5C with the first prepared byte as option and the rest enciphered, so a session is
	 * required. Option 0x02 uses METHOD2 padding. After success, EV2 settings whose ats[1] is 0x77
	 * raise maxFrameLength to 124 for later chunking.
	 */
	@Override
	public void setConfigurationByte(EV1PICCConfigurationSettings configSettings) {

		try {

			/*Set Configuration byte*/
			
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "setConfigurationByte parameters: "+CustomModules.getUtility().dumpBytes(configSettings.toByteArray()));
			if(!authenticated)
			{
				throw new UsageException("PICC not authenticated, requires authentication.");
			}
			
			/*Prepare settings*/
			byte[] result = prepareConfigurationBytes(configSettings,configSettings.toByteArray());
	
	
			DESFireCommand command;
			if(result[0] == 0x02){
				command = new DESFireCommand((byte)0x5C, new byte[]{result[0]}, Arrays.copyOfRange(result, 1, result.length), CommunicationType.Enciphered, this.getCommandSet());
				command.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
			}else{
				command = new DESFireCommand((byte)0x5C, new byte[]{result[0]}, Arrays.copyOfRange(result, 1, result.length), CommunicationType.Enciphered, this.getCommandSet());
			}
			
			CommandFrame commandFrame = new CommandFrame(CommunicationType.MACed, this.getCommandSet());
			transceive(command, commandFrame);
	
			commandFrame.completeSession();		
			/*Extract max frame length*/
			if(configSettings instanceof EV2PICCConfigurationSettings && configSettings.ats != null && configSettings.ats[1] == 0x77 ){
				this.maxFrameLength = 124;
			}
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "setConfigurationByte RESULT: SUCCESS");
	
		  } catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		  }
	}

	/**
	 * Returns the serialized settings unchanged; the prepared array must hold the option byte
	 * first.
	 */
	byte[] prepareConfigurationBytes(EV1PICCConfigurationSettings iPiccSettings,byte[] result){
		return result;
	}
	
	/**
	 * Reports an analytics event for EV1 and EV2 card types and confirms the T4T layout. ISO mode
	 * reaches the NDEF file through the master file, the application name and the CC file; native
	 * mode uses locateNdefFile. The first two bytes of the NDEF file give the message length, and
	 * the message follows from offset 2.
	 */
	@Override
	public INdefMessage readNDEF() {
		
		try{
			if (cardType == CardType.DESFireEV1) {
				AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*DESFire EV1");
			} else if (cardType == CardType.DESFireEV2) {
				AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*DESFire EV2");
			}
			/*Make sure the tag is T4T formatted*/
			if(!encryptionEnabled){
				isT4T();
				if(!encryptionEnabled){
					throw new UsageException("Tag is not T4T formatted");
				}
			}
			
			/*Prepare data to read*/
			NdefMessageWrapper msg=null;

			if (getCommandSet() == CommandSet.ISO){
				if (currentKeyNo != 0x00) {
					isoSelectMasterFile();
				}

				/*Select the application*/
				isoSelectFile(emptyBytes, (byte)0x04);
				/*Select CC File*/
				isoSelectFileEFunderDF(utility.reverseBytes(ccFileId));
				/*Read NDEF file id*/
				byte[] cc_data = isoReadBinary(9, 2);
				if (cc_data!=null){
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","isoReadBinary RESULT:  "+utility.byteToHexString(cc_data));
					/*Select NDEF data file*/
					isoSelectFileEFunderDF(utility.reverseBytes(cc_data));
				} else{
					throw new UsageException("Reading data from CC file is failed.");
				}

				byte[] ndefFileSize = isoReadBinary(0, 2);
				if (ndefFileSize!=null){
					// The two length bytes are reversed before conversion, the same as in the
					// native path.
					int ndefLength = utility.bytesToInt(utility.reverseBytes(ndefFileSize));
					if (ndefLength > 0) {
						byte[] readData = new byte[utility.bytesToInt(utility.reverseBytes(ndefFileSize))];
						int idx = 0;
						int chunkSize;

						final int MAX_SIZE = 256;
						// Reads in 256-byte blocks with Le 0. Example: 600 bytes come as 256 from
						// offset 2, 256 from 258 and 88 from 514.
						while (ndefLength > MAX_SIZE) {
							chunkSize = 256;
							ndefLength -= chunkSize;
							byte[] data = isoReadBinary(idx * 256 + 2, 0);
							if (data != null) {
								System.arraycopy(data, 0, readData, idx * 256, chunkSize);
								idx++;
							}
						}

						// The last read copies only the bytes still needed, so a longer reply is
						// cut to the message length.
						chunkSize = ndefLength;
						byte[] data = isoReadBinary(idx * 256 + 2, 0);
						if (data != null){
							System.arraycopy(data, 0, readData, idx * 256, chunkSize);
							msg = new NdefMessageWrapper(readData);
						}

					} else {
						throw new UsageException("No NDEF message found on the card.");
					}
				}

			}else {
				/*Select the application (AID = 000000)*/
				if (currentKeyNo != 0x00) {
					selectApplication(0);
				}
				selectApplication(locateNdefFile().appId);

				// The length is read from offset 0 and reversed before conversion, the same as in
				// the ISO path; length 0 is no message, as there, since a read of length 0 would
				// return the rest of the file.
				byte[] ndefFileSize = readData(2, 0, 2);
				// The length prefix is reversed and converted the same way as in the ISO path.
				int ndefLength = utility.bytesToInt(utility.reverseBytes(ndefFileSize));
				if (ndefLength == 0) {
					throw new UsageException("No NDEF message found on the card.");
				}
				/*Read NDEF file*/
				byte[] readData = readData(2, 2, ndefLength);
				// The message is read from offset 2, right after the length prefix.
				if (readData!= null) {
					msg = new NdefMessageWrapper(readData);
				}
			}

			if(msg != null){
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","readNDEFMessage RESULT: "+utility.byteToHexString(msg.toByteArray()));
			}else{
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","readNDEFMessage RESULT: NULL ");
			}
		return msg;

		} catch (ArrayIndexOutOfBoundsException e) {
		    throw new InvalidResponseLengthException("Incomplete response");
		}
	}
	
	/**
	 * ISO-mode detection: the flag is cleared first and set only when the application, CC file and
	 * NDEF file can all be selected. The final master-file select leaves the card level with no
	 * session. Failures raise exceptions that isT4T logs.
	 */
	void detectT4TFormat() {
		encryptionEnabled =false;
		/*Select the application*/
		if (currentKeyNo != 0x00) {
			isoSelectMasterFile();
		}
		isoSelectFile(emptyBytes, (byte)0x04);

		/*Select CC File*/
		isoSelectFileEFunderDF(utility.reverseBytes(ccFileId));
		/*Read NDEF file id*/
		byte[] cc_data = isoReadBinary(9, 2);
		if (cc_data!=null){
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","isoReadBinary RESULT:"+utility.byteToHexString(cc_data));
			/*Select NDEF File*/
			isoSelectFileEFunderDF(utility.reverseBytes(cc_data));
			encryptionEnabled = true;
			// Leaves the card level selected, the state the NDEF operations expect to start from.
			isoSelectMasterFile();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "isT4Tint RESULT: TRUE ");
		}
	}

	/**
	 * Native detection: finds the NDEF application, reads two bytes at offset 9 of file 1 and, if
	 * any come back, sets the flag and returns to the card level.
	 */
	final void detectNdefFormatNative() {
		encryptionEnabled = false;
		/*Select the application (AID = 000000)*/
		if (currentKeyNo != 0x00) {
			selectApplication(0);
		}
		selectApplication(locateNdefFile().appId);

		/*Read CC file*/
		byte[] cc_data = readFileData(1, 9, 2);
		if(cc_data!= null){
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","readData RESULT:  "+utility.byteToHexString(cc_data));
			encryptionEnabled = true;
			/*Select PICC Level*/
			selectApplication(0);
		}
	}

	byte frameSizeByte = 64;
	byte paddingMarker = -128;
	ICryptoGram cryptoGram3Des;
	private boolean isT4T = false;


	/**
	 * Probes the card through the path matching the command set; any exception during detection is
	 * logged and the cleared flag is returned. The probe changes the selection, and on success the
	 * card is left at the card level without a session.
	 */
	public boolean isT4T() {

		try {
			try {
				if(getCommandSet() == CommandSet.ISO){
					detectT4TFormat();
				}else{
					detectNdefFormatNative();
				}
			} catch (Exception e) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "isT4Tint RESULT: " + e.getMessage());
			}
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "isT4Tint RESULT: " + encryptionEnabled);
			return encryptionEnabled;
		} catch (ArrayIndexOutOfBoundsException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Incomplete response.");
			return false;
		}
	}

	/**
	 * Judges a status in byte 0: 0x00, 0x0C, 0xAF and 0x90 pass, so 0xAF lets chained frames
	 * continue. Known DESFire codes throw InvalidResponseLengthException with the table text;
	 * otherwise the last two bytes are tried as an ISO status word (PICCException), and unknown
	 * codes throw a generic error.
	 */
	static void checkStatusByte(byte[] response) {
		if (response == null) {
			throw new InvalidResponseLengthException("No response bytes received");
		}
		if (response[0] == (byte) 0x0C
				|| response[0] == (byte) 0x00
				|| response[0] == (byte) 0xAF
				|| response[0] == (byte) 0x90) {
			// All is well, return
			return;

		} else if (errorCodeMessages.containsKey(response[0])) {
			// We have a valid message, throw an exception with the appropriate
			// message
			throw new InvalidResponseLengthException(errorCodeMessages.get(response[0]));
		} else {
			String message = lookupStatusMessage(new byte[] { response[0], response[1] });
			if (!message.isEmpty()) {
				throw new PICCException(message);
			}
			// Unknown error code
			throw new InvalidResponseLengthException("Unknown error code.");
		}

	}

	/**
	 * SW1 0x91 passes SW2 to checkStatusByte, so 0x91 0xAE throws with "Authentication Error".
	 * With SW1 0x90 a known DESFire code in SW2 other than the success codes throws PICCException.
	 * Other pairs throw only if found in the ISO table; unknown pairs pass silently.
	 */
	static void checkResponse(CommandFrame frame) {
		if (frame == null) {
			throw new InvalidResponseLengthException("No response bytes received");
		}
		if ((frame.statusCode & 0xFF) == 0x91) {
			checkStatusByte(new byte[]{frame.statusDetail});

		} else if ((frame.statusCode & 0xFF) == 0x90) {
			if (errorCodeMessages.containsKey(frame.statusDetail)
					&& frame.statusDetail != (byte) 0x0C
					&& frame.statusDetail != (byte) 0x00
					&& frame.statusDetail != (byte) 0xAF
					&& frame.statusDetail != (byte) 0x90) {
				throw new PICCException(errorCodeMessages.get(frame.statusDetail) +
						" SW2 = " + frame.statusDetail);
			}

		} else {
			String message = lookupStatusMessage(new byte[] { frame.statusCode, frame.statusDetail });
			if (!message.isEmpty()) {
				throw new PICCException(message);
			} else {
				return;
			}
		}
	}

	/**
	 * Judges the last two bytes of a full response: SW1 0x91 passes SW2 to checkStatusByte, SW1
	 * 0x90 succeeds whatever SW2 holds, and any other pair throws, with the table text if known.
	 * Responses under two bytes always end in an exception, even after a successful one-byte
	 * check.
	 */
	static void checkTrailer(byte[] response) {
		if (response == null) {
			throw new InvalidResponseLengthException("No response bytes received");
		}

		if (response.length != 0 && (response.length < 2)) {
			checkStatusByte(response);
		}

		if (response.length >= 2) {
			if ((response[response.length - 2] & 0xFF) == 0x91) {
				checkStatusByte(Arrays.copyOfRange(response, response.length - 1, response.length));

			} else if ((response[response.length - 2] & 0xFF) == 0x90) {
				return;

			} else {
				String message = lookupStatusMessage(response);
				if (message != "") {
					throw new PICCException(message + " SW1 = " + response[response.length - 2] +
							" SW2 = " + response[response.length - 1]);
				} else {
					// Unknown error code
					throw new InvalidResponseLengthException("Unknown Response");
				}

			}
		} else {
			throw new InvalidResponseLengthException("Response Length is less than 2");
		}
	}

	/**
	 * Linear scan of the ISO table on the last two bytes, so whole responses can be passed;
	 * returns the empty string when no entry matches.
	 */
	private static String lookupStatusMessage(byte[] response) {
		for (StatusWord status : isoStatusMessages.keySet()) {
			if (status.getSw1() == response[response.length - 2] &&
					status.getSw2() == response[response.length - 1]) {
				// We have the message, return it
				return isoStatusMessages.get(status);
			}
		}

		// Unknown error code
		return "";
	}

	/**
	 * Secures the command for its mode, sends it in chunks of maxFrameLength, pulls follow-up
	 * frames while frame.success is set, then processes the reply in the mode of the frame.
	 * sessionIv moves on every enciphered or MACed step, so commands must be sent in the order the
	 * card expects.
	 */
	void transceive(DESFireCommand command, CommandFrame frame) {
		switch (command.communicationType) {
			case Enciphered:
				encryptCommand(command);
				break;
			case MACed:
				command.tail = computeMac(command);
				break;
			case Plain:
				// Under ISO or AES sessions a plain command still runs through computeMac, which
				// advances sessionIv; the MAC itself is not attached.
				if (authType != AuthType.Native && authenticated) {
					computeMac(command);
				}
				break;
		}

		// Each chunk is a separate exchange, and every response is merged into the same frame.
		while (command.hasMore) {
			byte[] command_bytes = command.getChunk(maxFrameLength);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "cmd transmitting..."+utility.byteToHexString(command_bytes));
			byte[] response = customModules.getTransceive().apduExchange(command_bytes);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "rsp receiving..."+utility.byteToHexString(response));
			frame.parseResponse(response);
		}

		// Follow-up requests are built by the frame until it reports no more pending data.
		while (frame.success) {
			byte[] command_bytes = frame.buildCommand();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "requesting additional response..."+utility.byteToHexString(command_bytes));
			byte[] response = customModules.getTransceive().apduExchange(command_bytes);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "additional resp receiving..."
					+utility.byteToHexString(response));
			frame.parseResponse(response);
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "transceive over..");

		// Empty replies skip deciphering and MAC checks, so status-only answers pass here.
		if (frame.data == null) {
			return;
		} else if (frame.data.length == 0) {
			return;
		}

		switch (frame.communicationType) {
			case Enciphered:
				// Deciphering runs through the session cipher, which also advances sessionIv for
				// the CBC modes.
				frame.data = decryptSession(frame.data);

				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Decrypted data..."+utility.byteToHexString(frame.data));
				int data_after = frame.data.length;
				// Data reads (0xBD, 0xBB) cut padding from the end: the checksum is 2 bytes under
				// Native and 4 otherwise, and at least the expected length plus checksum is kept.
				if (command.getCommandByte() == (byte) 0xbd || command.getCommandByte() == (byte) 0xbb) {

					int crcSize = 0;
					int expectedLength = 0;
					int paddingByte = 0x00;

					if (authType == AuthType.Native) {
						crcSize = 2;
					} else {
						crcSize = 4;
					}

					if (frame.commandCount != -1) {
						expectedLength = frame.commandCount;
					}

					// Padding method 2 ends the data with a 0x80 marker, searched for from the end
					if (frame.paddingMethod == ICryptoGram.PaddingMethod.METHOD2) {
						// METHOD2 searches back for the 0x80 marker with no lower bound: 10 data
						// bytes, a 2-byte CRC, 0x80 and zeros in 24 bytes stop at index 12,
						// keeping data and CRC.
						paddingByte = (byte) 0x80;
						expectedLength = 0;
						crcSize = 0;
					}

					if (data_after != 0) {
						if (frame.paddingMethod == ICryptoGram.PaddingMethod.METHOD2) {
							while ((data_after > (expectedLength + crcSize))
									&&
									(frame.data[--data_after] != paddingByte)) {

							}
						} else {
							// METHOD1 strips trailing zero bytes but never below the expected
							// length plus checksum.
							while ((data_after > (expectedLength + crcSize))
									&&
									(frame.data[--data_after] == paddingByte)) {
							}
						}
					}
				} else if (frame.commandCount != -1) {
					// Known length: the data and its checksum, whatever bytes the checksum ends in
					data_after = frame.commandCount + (authType == AuthType.Native ? 2 : 4);
				} else {
					// Length unknown: strip trailing zero padding, keeping at least two bytes
					if (data_after != 0) {
						// Unknown length: trailing zeros are stripped one by one.
						while ((data_after > 2)
								&&
								(frame.data[--data_after - 1] == 0x00)) {
						}

					}
				}
				// Keeps the data and its checksum; the checksum is checked and removed below.
				frame.data = Arrays.copyOfRange(frame.data, 0, data_after);

				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Decrypted data after remove padding..."+utility.byteToHexString(frame.data));

				if (this.authType == AuthType.Native) {
					// Under Native the CRC16 covers the kept bytes; a match drops the last two
					// bytes.
					if (utility.checkCRC16(frame.data)) {
						frame.data = Arrays.copyOfRange(frame.data, 0, data_after - 2);
						return;
					} else {
						throw new com.ralvelor.nfclib.exceptions.SecurityException("Invalid Checksum");
					}
				} else {
					// Under ISO and AES the CRC32 covers data, then the status byte, then the four
					// CRC bytes; a match drops those four bytes.
					if ((frame.data.length > 0)
							&& utility.checkCRC32(utility.append(Arrays.copyOfRange(frame.data, 0, frame.data.length - 4), new byte[]{frame.statusDetail},
							Arrays.copyOfRange(frame.data, frame.data.length - 4, frame.data.length)))) {
						frame.data = Arrays.copyOfRange(frame.data, 0, data_after - 4);
						return;
					}
					// With a known length the data and its CRC are kept whole, so a mismatch is a fault
					if (frame.commandCount != -1) {
						throw new com.ralvelor.nfclib.exceptions.SecurityException("CRC or Padding is not valid.");
					}
				}
				break;

			case MACed:
				// In the ISO command set a reply whose length fits neither an 8- nor a 4-byte MAC
				// after commandCount, with SW1 not 0x91, is returned without verification.
				// Otherwise the MAC must match or a SecurityException is thrown.
				if (((frame.data.length != (frame.commandCount - 8)) && (frame.data.length != (frame.commandCount - 4)))
						&& (getCommandSet() == CommandSet.ISO) && ((frame.statusCode & 0xFF) != 0x91)) {
					return;
				} else if (!verifyMac(frame)) {
					throw new com.ralvelor.nfclib.exceptions.SecurityException("Invalid MAC");
				}
				break;

			case Plain:
				// Under an ISO or AES session even plain replies carry a MAC, which verifyMac
				// checks and strips.
				if (authType != AuthType.Native && authenticated) {
					if (!verifyMac(frame)) {
						throw new com.ralvelor.nfclib.exceptions.SecurityException("Invalid MAC");
					}
				}
				break;
		}
	}

	/**
	 * Command-level mode for application, file and UID commands; always Plain here.
	 */
	CommunicationType getCommunicationType(byte command) {

		return CommunicationType.Plain;
	}

	/**
	 * Splits off the MAC at the end of frame.data and compares it with one computed over the rest:
	 * Native uses a 4-byte CMAC prefix with no IV, AES an 8-byte prefix of a CMAC over data and
	 * status chained from sessionIv, ISO a CMAC over the same input. A match strips the MAC; a
	 * reply shorter than the MAC fails.
	 */
	boolean verifyMac(CommandFrame frame) {

		if(frame==null)
			return false;
		byte[] computedMac = new byte[0];
		byte[] sendMac = new byte[0];

		switch (authType) {
			case Native:
				if (frame.data.length < 4) return false;
				sendMac = Arrays.copyOfRange(frame.data, frame.data.length - 4, frame.data.length);
				computedMac = computeCmacPrefix(Arrays.copyOfRange(frame.data, 0, frame.data.length - 4));
				break;
			case AES:
				if (frame.data.length < 8) return false;
				sendMac = Arrays.copyOfRange(frame.data, frame.data.length - 8, frame.data.length);
				byte[] respMacData = utility.append(Arrays.copyOfRange(frame.data, 0, frame.data.length - 8),
						frame.statusDetail);
				// The full AES CMAC becomes the next IV, even when the comparison below fails.
				sessionIv = aesCrypto.getCMAC(sessionKey, respMacData, sessionIv);
				computedMac = Arrays.copyOfRange(sessionIv, 0, 8);
				break;
			case ISO:
				if (frame.data.length < 8) return false;
				sendMac = Arrays.copyOfRange(frame.data, frame.data.length - 8, frame.data.length);
				byte[] respCmac = utility.append(
						Arrays.copyOfRange(frame.data, 0, frame.data.length - 8),
						frame.statusDetail);
				computedMac = cryptoGramDes.getNISTCMAC(sessionKey, respCmac, sessionIv);

				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "test ", "Mac Data: "+
						utility.dumpBytes(utility.append(Arrays.copyOfRange(frame.data, 0, frame.data.length - 8),
								frame.statusDetail)));
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "test ", "Mac calculated: "+
						CustomModules.getUtility().dumpBytes(computedMac));
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "test ", "IV used for Mac calc : "+
						CustomModules.getUtility().dumpBytes(sessionIv));
				// In ISO mode the received MAC becomes the next IV.
				sessionIv = sendMac;
				break;
		}

		if (Arrays.equals(computedMac, sendMac)) {

			frame.data = Arrays.copyOfRange(frame.data, 0, frame.data.length - computedMac.length);
			return true;
		} else {

			return false;
		}
	}

	/**
	 * Adds a checksum and padding to command.data, then enciphers it under the session. ISO-set
	 * commands whose class byte is not 0x90, and commands without data, are left untouched. With 5
	 * data bytes the buffer is 7 bytes before padding under Native (CRC16) and 9 under ISO or AES
	 * (CRC32).
	 */
	void encryptCommand(DESFireCommand command) {
		int checksum = 0;

		if ((command.commandSet == CommandSet.ISO) && (command.header[0] & 0xFF) != 0x90) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Encryption not in ISO command set supported");
			return;
		}
		if (command.data == null) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "No data to encrypt.");
			return;
		} else if (command.data.length == 0) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "No data to encrypt.");
			return;
		}

		switch (authType) {
			case Native:
				// The native CRC16 covers only the data, not the header.
				checksum = utility.crc16(command.data);
				if (command.paddingMethod == ICryptoGram.PaddingMethod.METHOD2) {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "encrypt - Padding Method 2 Employed.");

					command.data = utility.append(command.data, new byte[]{(byte) checksum, (byte) (checksum >> 8)});

					// Command 0x5C gets METHOD2 padding only when header byte 1 is 0x02, with 1 as
					// the third argument.
					if (command.command == (byte) 0x5c) {
						if (command.header[1] == (byte) 0x02) {
							command.data = cryptoGramDes.addPadding(command.data,
									ICryptoGram.PaddingMethod.METHOD2, 1);
						}
					} else {
						command.data = cryptoGramDes.addPadding(command.data,
								ICryptoGram.PaddingMethod.METHOD2, 0);
					}
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Data After - Padding Method 2 Employed."+utility.byteToHexString(command.data));

				} else {
					command.data = utility.append(command.data, new byte[]{(byte) checksum, (byte) (checksum >> 8)});
					command.data = cryptoGramDes.addPadding(command.data,
							ICryptoGram.PaddingMethod.METHOD1, 0);
				}
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Data After - Padding Method 2 Employed and CRC Added."+utility.byteToHexString(command.data));
				break;
			case AES:
			case ISO:
				// Under ISO and AES the CRC32 covers the header too: in the native set the whole
				// header; in the ISO set the command byte plus header bytes past the first five.
				if (command.commandSet == CommandSet.Native) {
					checksum = utility.crc32(utility.append(command.header, command.data));
				} else if (command.header.length > 5 && command.commandSet == CommandSet.ISO) {
					checksum = utility.crc32(utility.append(command.getCommandByte(),
							Arrays.copyOfRange(command.header, 5, command.header.length),
							command.data));
				} else if ((command.header.length <= 5) && (command.commandSet == CommandSet.ISO)) {

					checksum = utility.crc32(utility.append(command.getCommandByte(), command.data));
				}
				command.data = utility.append(command.data, new byte[]{(byte) checksum, (byte) (checksum >> 8),
						(byte) (checksum >> 16),
						(byte) (checksum >>> 24)});
				if (command.paddingMethod == ICryptoGram.PaddingMethod.METHOD2) {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "encrypt - Padding Method 2 Employed.");
					if (AuthType.AES == authType) {
						command.data = aesCrypto.addPadding(command.data,
								ICryptoGram.PaddingMethod.METHOD2, 0);
					} else {
						command.data = cryptoGramDes.addPadding(command.data,
								ICryptoGram.PaddingMethod.METHOD2, 0);
					}
				} else {
					if (AuthType.AES == authType) {
						command.data = aesCrypto.addPadding(command.data,
								ICryptoGram.PaddingMethod.METHOD1, 0);
					} else {
						command.data = cryptoGramDes.addPadding(command.data,
								ICryptoGram.PaddingMethod.METHOD1, 0);
					}
				}
				// Enciphers and returns, so the shared encryption at the end runs only for Native.
				command.data = encryptSession(command.data);
				return;
		}
		command.data = encryptSession(command.data);
	}

    /**
     * Chains 8-byte blocks starting from a zero value on every call and never reads sessionIv. The
     * send direction XORs each block with the previous output and applies the cipher's decrypt
     * primitive; the other direction deciphers and XORs with the previous input block. For 16
     * bytes: out1 = D(P1), out2 = D(P2 XOR out1). The payload length must be a multiple of 8.
     */
    final byte[] cryptEcb(byte[] payload, int mode)
    {
        if (cryptoGramDes == null)
        {
            throw new com.ralvelor.nfclib.exceptions.SecurityException("cipher not initialized");
        }
        byte[] out = new byte[payload.length];
        byte[] pre = new byte[8]; // chain block
        int offset = 0;
        if (mode == CipherMode.ENCRYPT)// encrypt
        {
            while (offset < payload.length)
            {
                byte[] in = utility.xor(pre, Arrays.copyOfRange(payload, offset, offset + 8));
                byte[] temp = cryptoGramDes.decrypt(sessionKey, null, in);
                System.arraycopy(temp, 0, out, offset, 8);
                System.arraycopy(out, offset, pre, 0, 8);
                offset += 8;
            }
        }
        else
        // decrypt
        {
            while (offset < payload.length)
            {
                byte[] in = Arrays.copyOfRange(payload, offset, offset + 8);
                byte[] temp = cryptoGramDes.decrypt(sessionKey, null, in);
                System.arraycopy(utility.xor(pre, temp), 0, out, offset, 8);
                System.arraycopy(payload, offset, pre, 0, 8);
                offset += 8;
            }
        }
        return out;
    }

    /**
     * CBC under sessionKey from sessionIv. The IV then becomes the last ciphertext block (output
     * when encrypting, input when decrypting), so consecutive calls form one chain.
     */
    final byte[] cryptCbc(byte[] payload, int mode)
    {
        if (desCbcCrypto == null)
        {
            throw new com.ralvelor.nfclib.exceptions.SecurityException("cipher not initialized");
        }
        byte[] out = null;
        if (mode == CipherMode.ENCRYPT)// encrypt
        {
            out = desCbcCrypto.encrypt(sessionKey, sessionIv, payload);
            sessionIv = Arrays.copyOfRange(out, out.length - desCbcCrypto.getBlockSize(),
                                           out.length);
        }
        else
        // decrypt
        {
            out = desCbcCrypto.decrypt(sessionKey, sessionIv, payload);
            sessionIv = Arrays.copyOfRange(payload, payload.length - desCbcCrypto.getBlockSize(),
                                           payload.length);
        }
        return out;
    }


    /**
     * AES-CBC counterpart of cryptCbc: starts from sessionIv and leaves sessionIv at the last
     * 16-byte ciphertext block.
     */
    byte[] cryptCbcBlock(byte[] params, int mode)
    {
        byte[] ret = null;
        if (mode == CipherMode.ENCRYPT)// encrypt
        {
            ret = aesCbcCrypto.encrypt(sessionKey, sessionIv, params);
            sessionIv = Arrays.copyOfRange(ret, ret.length - aesCrypto.getBlockSize(), ret.length);
        }
        else
        // decrypt
        {
            ret = aesCbcCrypto.decrypt(sessionKey, sessionIv, params);
            sessionIv = Arrays.copyOfRange(params, params.length - aesCrypto.getBlockSize(),
                                           params.length);
        }
        return ret;
    }

    /**
     * Picks the cipher for the current authType; null input is rejected.
     */
    final byte[] encryptSession(byte[] params)
    {
        if (params == null)
        {
            throw new UsageException("data cannot be null");
        }
        switch (this.authType)
        {
            case Native:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire ",
                                              "Native change key");
                return this.cryptEcb(params, CipherMode.ENCRYPT);
            case ISO:
                return this.cryptCbc(params, CipherMode.ENCRYPT);
            case AES:
                return cryptCbcBlock(params, CipherMode.ENCRYPT);
            default:
                return null;
        }
    }

    /**
     * Null or empty input is returned as is, so callers can pass empty replies.
     */
    final byte[] decryptSession(byte[] payload)
    {
        if (payload == null)
        {
            return payload;
        }
        if (payload.length == 0)
        {
            return payload;
        }
        switch (this.authType)
        {
            case Native:
                return this.cryptEcb(payload, CipherMode.DECRYPT);
            case ISO:
                return this.cryptCbc(payload, CipherMode.DECRYPT);
            case AES:
                return this.cryptCbcBlock(payload, CipherMode.DECRYPT);
            default:
                return null;
        }

    }

    /**
     * First four bytes of a CMAC over the payload with no IV; native-mode MACs use it.
     */
    final byte[] computeCmacPrefix(byte[] payload)
    {
        byte[] temp = cryptoGramDes.getCMAC(sessionKey, payload);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                                      "cmac key:" + utility.dumpBytes(temp));
        return Arrays.copyOfRange(temp, 0, 4);
    }

    /**
     * Computes the command MAC for the current session. Native: 4-byte CMAC prefix over the data
     * alone, or null without data. ISO: NIST CMAC chained from sessionIv over the header and data
     * (native set) or the command byte, header past five bytes and data (ISO set). AES: the same
     * inputs through the AES CMAC, returning the first 8 bytes. ISO and AES both set sessionIv to
     * the full MAC.
     */
    byte[] computeMac(DESFireCommand context)
    {
        byte[] temp;
        byte[] mac = null;
        switch (this.authType)
        {
            case Native:
                if (context.data == null)
                {
                    return null;
                }
                mac = this.computeCmacPrefix(context.data);
                break;

            case ISO:
                if (context.commandSet == CommandSet.Native)
                {
                    temp = this.utility
                                       .append(new byte[][] { context.header, context.data });
                    mac = this.cryptoGramDes.getNISTCMAC(this.sessionKey, temp,
                                                         this.sessionIv);
                }
                else
                    if (context.header.length > 5 && context.commandSet == CommandSet.ISO)
                    {
                        temp = this.utility.append(context.getCommandByte(), new byte[][] {
                                Arrays.copyOfRange(context.header, 5, context.header.length),
                                context.data });
                        mac = this.cryptoGramDes.getNISTCMAC(this.sessionKey, temp,
                                                             this.sessionIv);

                    }
                    else
                        if (context.header.length <= 5 && context.commandSet == CommandSet.ISO)
                        {
                            temp = this.utility
                                               .append(context.getCommandByte(), context.data);
                            mac = this.cryptoGramDes.getNISTCMAC(this.sessionKey, temp,
                                                                 this.sessionIv);
                        }
                customModules
                             .getLogger()
                             .log(ILogger.LogLevel.DEBUG,
                                  "test ",
                                  "Mac Data: "
                                            + CustomModules
                                                            .getUtility()
                                                            .dumpBytes(this.utility
                                                                                   .append(new byte[][] {
                                                                                           context.header,
                                                                                           context.data })));
                customModules
                             .getLogger()
                             .log(ILogger.LogLevel.DEBUG,
                                  "test ",
                                  "Mac calculated: "
                                          + CustomModules.getUtility()
                                                          .dumpBytes(mac));

                customModules
                             .getLogger()
                             .log(ILogger.LogLevel.DEBUG,
                                  "test ",
                                  "IV used for Mac calc : "
                                          + CustomModules.getUtility()
                                                          .dumpBytes(sessionIv));

                // The whole MAC becomes the next IV, so the next command chains from it.
                this.sessionIv = mac;
                break;
            case AES:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "test ",
                                              "AES MAC calculation used");
                if (context.commandSet == CommandSet.Native)
                {
                    temp = this.utility
                                       .append(new byte[][] { context.header, context.data });
                    mac = this.aesCrypto.getCMAC(this.sessionKey, temp, this.sessionIv);
                }
                else
                    if (context.header.length > 5 && context.commandSet == CommandSet.ISO)
                    {
                        temp = this.utility.append(context.getCommandByte(), new byte[][] {
                                Arrays.copyOfRange(context.header, 5, context.header.length),
                                context.data });
                        mac = this.aesCrypto.getCMAC(this.sessionKey, temp, this.sessionIv);
                    }
                    else
                        if (context.header.length <= 5 && context.commandSet == CommandSet.ISO)
                        {
                            temp = this.utility
                                               .append(context.getCommandByte(), context.data);
                            mac = this.aesCrypto.getCMAC(this.sessionKey, temp, this.sessionIv);
                        }
                // The full CMAC chains forward, while only 8 bytes are sent.
                this.sessionIv = mac;
                mac = Arrays.copyOfRange(mac, 0, 8);
                break;
            default:
                break;
        }
        return mac;
    }

    @Override
    public CommandSet getCommandSet()
    {
        return this.commandSet;
    }

    /**
     * @see com.ralvelor.nfclib.desfire.IDESFireEV1#getAuthStatus()
     */
    @Override
    public String getAuthStatus()
    {

        // "Not Authenticated" appears only for Native without a session; after ISO or AES
        // authentication the type name is shown, even if the session flag was cleared later.
        if (this.authType == AuthType.Native && this.authenticated == false)
        {
            this.authStatusText = "Not Authenticated";
        }
        else
        {
            this.authStatusText = this.authType.toString();
        }
        return this.authStatusText;
    }

    /**
     * @see com.ralvelor.nfclib.desfire.IDESFireEV1#getType()
     */
    @Override
    public CardType getType()
    {
        return this.cardType;
    }

    @Override
    public int getTotalMemory()
    {
        // The storage code at index 5 of the version reply sets pendingLength and totalMemSize. On
        // an EV1 code 0x18 gives 4864 and FourK. A short reply or unknown code returns the
        // previous pendingLength, 0 on the first call.
        byte[] response;
        response = this.getVersion();
        if (response.length > 5)
        {
            switch (response[5])
            {
                case 0x10:
                    this.pendingLength = memorySize256;
                    this.totalMemSize = TotalMemSize.TwoFiftySix;
                    break;

                case 0x12:
                    this.pendingLength = memorySize512;
                    this.totalMemSize = TotalMemSize.FiveTwelveByte;
                    break;

                case 0x16:
                    this.pendingLength = (this.getType() == CardType.DESFireEV1)
                        ? memorySize2304 : memorySize2560;
                    this.totalMemSize = TotalMemSize.TwoK;
                    break;

                case 0x18:
                    this.pendingLength = (this.getType() == CardType.DESFireEV1)
                        ? memorySize4864 : memorySize5120;
                    this.totalMemSize = TotalMemSize.FourK;
                    break;

                case 0x1A:
                    this.pendingLength = (this.getType() == CardType.DESFireEV1)
                        ? memorySize7936 : memorySize8192;
                    this.totalMemSize = TotalMemSize.EightK;

                default:
                    break;
            }
        }
        return this.pendingLength;
    }

    /**
     * 
     * @see com.ralvelor.nfclib.desfire.IDESFireEV1#getKeyVersion(int)
     */
    @Override
    public byte[] getKeyVersion(int keyNo)
    {
        // Like getKeyVersionFor, but returns the whole reply; 100 is the same command code (0x64).
        try
        {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                          "getKeyVersion parameters: keyNo: " + String.valueOf(keyNo));
            if (currentKeyNo != 0 && (keyNo < 0 || keyNo > 14))
            {
                throw new UsageException("Key number [keyNo] has to be between 0 and 14.");
            }

            DESFireCommand dfCmd = new DESFireCommand((byte) 100,new byte[]{
                    (byte) keyNo }, CommunicationType.Plain, getCommandSet());
            CommandFrame dfRsp = new CommandFrame(CommunicationType.Plain, getCommandSet());
            transceive(dfCmd, dfRsp);
            checkResponse(dfRsp);
            byte[] response = dfRsp.data;
            customModules   .getLogger()
                            .log(ILogger.LogLevel.DEBUG,
                                  "DESFireEV1",
                                  "getKeyVersion RESULT:"+ utility.byteToHexString(response));
            return response;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new InvalidResponseLengthException("Incomplete response");
        }
    }

    /**
     * Step 1 of the authentications: sends raw bytes and checks the status (ISO trailer or leading
     * status byte), then strips it. It also resets sessionIv to zero (8 bytes for DES, 16 for
     * AES), installs the given key as sessionKey and deciphers the challenge. Any other auth type
     * returns null.
     */
    public byte[] transceive(byte[] bytesToWrite, AuthType authType, KeyType currentKeyType,
                             IKeyData sessionKey)
    {
        byte[] response;
        byte[] data = null;
        switch (authType)
        {
            case Native:
                switch (getCommandSet())
                {
                    case ISO:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));

                        checkTrailer(response);
                        data = Arrays.copyOfRange(response, 0, response.length - 2);
                        sessionIv = new byte[8];
                        this.sessionKey = sessionKey;
                        // Native challenge: the block transform of cryptEcb, which does not touch
                        // the fresh IV.
                        data = cryptEcb(data, CipherMode.ENCRYPT);
                        break;
                    case Native:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));
                        checkStatusByte(response);
                        data = Arrays.copyOfRange(response, 1, response.length);
                        sessionIv = new byte[8];
                        this.sessionKey = sessionKey;
                        data = cryptEcb(data, CipherMode.ENCRYPT);
                    default:
                        break;
                }
                break;

            case ISO:
                switch (getCommandSet())
                {
                    case ISO:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));

                        checkTrailer(response);
                        data = Arrays.copyOfRange(response, 0, response.length - 2);
                        sessionIv = new byte[8];
                        this.sessionKey = sessionKey;
                        // CBC decryption leaves sessionIv at the last ciphertext block, where step
                        // 2 continues the chain.
                        data = cryptCbc(data, CipherMode.DECRYPT);
                        break;
                    case Native:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));
                        checkStatusByte(response);
                        data = Arrays.copyOfRange(response, 1, response.length);
                        sessionIv = new byte[8];
                        this.sessionKey = sessionKey;
                        data = cryptCbc(data, CipherMode.DECRYPT);
                    default:
                        break;

                }
                break;

            case AES:
                switch (getCommandSet())
                {
                    case ISO:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));

                        checkTrailer(response);
                        data = Arrays.copyOfRange(response, 0, response.length - 2);
                        sessionIv = new byte[16];
                        this.sessionKey = sessionKey;
                        // AES decryption likewise leaves sessionIv at the last 16-byte ciphertext
                        // block for step 2.
                        data = cryptCbcBlock(data, CipherMode.DECRYPT);
                        break;
                    case Native:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));
                        checkStatusByte(response);
                        data = Arrays.copyOfRange(response, 1, response.length);
                        sessionIv = new byte[16];
                        this.sessionKey = sessionKey;
                        data = cryptCbcBlock(data, CipherMode.DECRYPT);
                    default:
                        break;
                }
                break;

            default:
                break;
        }
        return data;
    }
}

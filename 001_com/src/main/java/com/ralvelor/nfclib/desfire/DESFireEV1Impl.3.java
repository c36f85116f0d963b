package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * DESFire EV1 implementation class.
 */
class DESFireEV1Impl implements IDESFireEV1 {

	CustomModules customModules;

	static final class AccessLevel {

		public static final int DES = 1;
		public static final int APPLICATION = 2;
		public static final int AES = 3;

		private static final int[] VALUES = new int[] { 1, 2, 3 };

		/**
		 * Returns a copy, so callers cannot alter the shared table.
		 */
		public static int[] values() {
			return VALUES.clone();
		}
	}

	byte defaultLength = 64;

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

	ICryptoGram aesCrypto;

	ICryptoGram cryptoGramDes;

	int accessLevel = AccessLevel.DES;

	/**
	 * Upper bound on bytes per outgoing chunk in exchange and getDFName.
	 */
	int maxFrameLength = 60;

	private byte[] cardUid = null;

	byte aesKeyFlag = (byte) 0x80;

	ICryptoGram aesCbcCrypto;

	int currentKeyNo = -1;

	boolean cmdInProgress = false;

	IUtility utility;

	AuthType authType = AuthType.Native;

	/**
	 * Stays null until an application is selected, which sets it to 8 zero bytes.
	 */
	byte[] sessionIv = null;

	IKeyData sessionKey = null;

	boolean authenticated = false;

	/**
	 * Sends data under the change-key command code, in chunks of at most maxFrameLength bytes,
	 * then keeps requesting further frames while the card reports success. After that, sessionIv
	 * is advanced according to authType.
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
		while (ret.success) {
			byte[] sendBuffer = ret.buildCommand();
			ret.parseResponse(customModules.getTransceive().apduExchange(
				sendBuffer));
		}
		if (this.authType != AuthType.Native) {
			if (this.authType == AuthType.AES) {
				// the last 8 bytes should be cutoff
				if (ret.data.length < 8) {
					// A response shorter than 8 bytes leaves sessionIv unchanged and skips
					// checkResponse here. changeKeyInternal still checks it after return.
					return ret;
				}
				// Example: with 12 response bytes, the first 4 bytes plus statusDetail (5 bytes)
				// are CMACed under sessionKey, chained from the previous sessionIv.
				byte[] sendBuffer = Arrays.copyOfRange(ret.data, 0,
					ret.data.length - 8);
				sendBuffer = utility.append(sendBuffer, ret.statusDetail);
				sessionIv = aesCrypto.getCMAC(sessionKey, sendBuffer,
					sessionIv);
			} else {
				// Under ISO authentication, the raw response data becomes the next IV.
				sessionIv = ret.data;
			}
		}

		checkResponse(ret);

		return ret;
	}

	final CommandFrame changeKeyInternal(
		int keySetNo,
		int keyNo, 
		byte[] newKey, 
		byte[] oldKey, 
		byte keyVersion, 
		KeyType kType,
		byte cmd) {

		// Works on copies, so the frame builders never touch the caller's arrays. A null key fails
		// here, before anything is sent.
		newKey = Arrays.copyOfRange(newKey, 0, newKey.length);
		oldKey = Arrays.copyOfRange(oldKey, 0, oldKey.length);

		customModules
			.getLogger()
			.log(ILogger.LogLevel.DEBUG,
				"DESFireEV1",
				"changeKeyHelper parameters: keySetNo: " + keySetNo
					+ " keyNo: " + keyNo + "newKeyVersion: " + keyVersion
					+ " kType: " + kType.name());

		byte[] newKeyXored = applyKeyTypeFlags((byte) keySetNo,
			(byte) keyNo, kType);

		byte[] sendBuffer = null;
		switch (this.authType) {
			case Native:
				sendBuffer = buildEncipheredFrame(keySetNo, (byte) keyNo,
						newKeyXored, oldKey, keyVersion, newKey,
						kType == KeyType.AES128);
				break;
			// ISO and AES sessions build the same CRC32 frame. Only Native uses the enciphered
			// frame.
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
		// currentKeyNo holds the application id set by selectApplication. A key change while
		// application 0 is selected clears authenticated, so later calls that need it must
		// authenticate again.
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
		
		if (!authenticated) {
			throw new UsageException("Please authenticate before changing the key.");
		}

		try {
			// This entry point always targets key set 0. Callers must already be authenticated.
			CommandFrame ret = changeKeyInternal(0, keyNo, newKey, 
				oldKey, keyVersion, kType, (byte) CMD_CHANGE_KEY);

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

			// The 0..14 range is only enforced when the selected application is not 0. The value
			// is cast to a single byte, so 256 goes out as 0.
			if ((currentKeyNo != 0) && ((keyNo < 0) || (keyNo > 14))) {
				throw new UsageException("Key number [keyNo] has to be between 0 and 14.");
			}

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
			// An empty response throws ArrayIndexOutOfBoundsException here, which becomes
			// InvalidResponseLengthException.
			return result[0];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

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
		if((dfName != null) && (dfName.length > 16)){
			throw new UsageException("dfName length must be less than or equal to 16 bytes.");
		}
		// The ISO file id is only accepted when the settings announce it.
		if (settings.isIsoFileIdentifierPresent() == false) {
			throw new UsageException(
					"Please enable ISO File ID setting in the EV1ApplicationKeySettings");
		}

		// Payload order is appId (3 bytes), settings, isoFID (2 bytes), then the optional dfName
		// of at most 16 bytes.
		byte[] sendBytes = utility.append(new byte[][] { appId,
			settings.toByteArray(), isoFID, dfName });
		createApplicationRaw(sendBytes);
	}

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

	private void createApplicationRaw(
		byte[] data) {
		
		try {
			DESFireCommand cmd = new DESFireCommand(
				CMD_CREATE_APPLICATION, data,
				getCommunicationType(CMD_CREATE_APPLICATION), 
				getCommandSet());
			// The reply is always parsed as MACed, whatever mode the command itself is sent in.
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
			// The id is encoded into 3 bytes before the byte-array overload validates it.
			deleteApplication(utility.intToBytes(appId, 3));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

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
			// Application 0 is refused before anything is sent to the card.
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
			// Each id takes 3 bytes. Leftover bytes that don't fill a full entry are dropped, so 7
			// bytes yield 2 ids and an empty reply yields an empty array.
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

			// The first frame is exchanged directly instead of through transceive, so each reply
			// can be split into entries as it arrives.
			frame.parseResponse(customModules.getTransceive().apduExchange(
				command.getChunk(maxFrameLength)));
			frame.completeSession();
			// Entry layout is a 3-byte AID, a 2-byte FID, then the name up to the end of the frame
			// data.
			result.add(new DirectoryFileNameInfo(utility.bytesToInt(Arrays
				.copyOfRange(frame.data, 0, 3)), utility.bytesToInt(Arrays
				.copyOfRange(frame.data, 3, 5)), Arrays.copyOfRange(
				frame.data, 5, frame.data.length)));

			int remainingBytes = frame.data.length;

			while (frame.success) {
				byte[] response = customModules.getTransceive().apduExchange(
					frame.buildCommand());
				frame.parseResponse(response);
				// frame.data grows with every reply. The new entry starts where the previous data
				// ended. Example: after 12 bytes, a reply that brings data to 24 bytes gives AID
				// 12..14, FID 15..16 and name 17..23.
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

	@Override
	public void selectApplication(
		byte[] appId) {
		
		try {
			if (appId.length != 3){
				throw new UsageException("Application ID [appID] must be 3 bytes long.");
			}
			// The IV and auth type are reset before delegating, and the int overload resets them
			// again.
			sessionIv = new byte[8];
			authType = AuthType.Native;

			selectApplication(utility.bytesToInt(appId));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public void selectApplication(
		int appId) {
		
		try {
			if (appId > 0xFFFFFF){
				throw new UsageException("Application ID [appID]has to be a 3 byte value");
			}
			// These resets happen before the card answers. A rejected select still drops the old
			// IV and auth type, while currentKeyNo keeps its old value.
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

			// With the ISO command set, only the two status bytes are checked.
			if (getCommandSet() == CommandSet.ISO) {
				checkTrailer(new byte[] { cf.statusCode, cf.statusDetail });
			} else {
				checkResponse(cf);
			}
			currentKeyNo = appId;

			// Application 0 returns to DES access level. Any other application uses
			// application-level access.
			if (currentKeyNo == 0) {
				cmdInProgress = true;
				accessLevel = AccessLevel.DES;
			} else {
				accessLevel = AccessLevel.APPLICATION;
			}
			// Any select ends the previous authentication.
			authenticated = false;

			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"DESFireEV1", "selectApplication RESULT: true");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	@Override
	public void format() {
		try {

			// Formatting requires prior authentication. On success, application 0 is recorded as
			// selected.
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
	 * Lets callers pick separate send and receive modes. getVersion uses Plain for both.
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
			// Logs the same bytes reversed, while the return value decodes them in their received
			// order.
			customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
					"DESFireEV1",
					"getFreeMem RESULT: "
						+ utility.byteToHexString(utility
							.reverseBytes(result)));

			return utility.bytesToInt(result);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	// Private functions

	private byte[] getCardUid() {
		try {
			// The UID is fetched once and cached. Only the first fetch needs authentication.
			if (cardUid == null) {
				if (!authenticated){
					throw new UsageException("Authentication required");
				}

				DESFireCommand cmd = new DESFireCommand(
					CMD_GET_UID,
					getCommunicationType(CMD_GET_UID),
					getCommandSet());

				// The reply is parsed as enciphered, whatever mode the command is sent in.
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

}

/*
 * Runs a two-round challenge-response authentication with a card through a shared command
 * transceiver and derives an AES session key from both sides' random values. initialize sends the
 * first command, checks the card's random, builds the second command carrying the host random and
 * a CMAC, then checks and decrypts the card's final reply. sessionKey is written while the first
 * reply is handled and read while the second is handled, so both handlers must run in that order
 * on one instance. The result is stored in the SessionState singleton. The nested class counts
 * successful authentications in a 3-byte counter.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class DesfireAuthSession implements SecureMessagingHandler {
	private final ICrypto crypto;
	private final ILogger logger;
	/**
	 * Changes the first command's instruction, the expected length of the final reply, and whether
	 * that reply is checked by a MAC tag or compared whole; set it before initialize.
	 */
	private boolean secureMessaging = false;
	private final CommandTransceiver transceiver;
	private int keyNumber;
	/**
	 * Set while the first reply is handled; the CMAC checks and decryptResponse read it
	 * afterwards.
	 */
	private byte[] sessionKey;
	/**
	 * Must be set, as initialize does, before generateSessionKeysForSecureMessaging, which uses it
	 * as the CMAC key.
	 */
	private byte[] cardKey;

	// Log messages are stored XOR-encoded with this repeating key
	private static final char[] MESSAGE_KEY = { 35, 118, 25, 29, 65 };
	/**
	 * Filled once at class load, one entry per encoded literal, in the same order.
	 */
	private static final String[] messages;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "" };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// Position j uses key character j mod 5, so the sixth character reuses the first
				// key value.
				chars[j] = (char) (chars[j] ^ MESSAGE_KEY[j % MESSAGE_KEY.length]);
			}
			messages[i] = new String(chars).intern();
		}
	}

	DesfireAuthSession(CustomModules modules) {
		crypto = modules.getCrypto();
		logger = modules.getLogger();

		// The transceiver is one shared instance, so each new session rebinds its APDU handler for
		// every session that uses it.
		DefaultCommandTransceiver.INS.setApduHandler(modules.getTransceive());
		this.transceiver = DefaultCommandTransceiver.INS;
	}

	@Override
	public void initialize(byte keyNumber, byte[] diversify, Object key) {
		this.keyNumber = keyNumber;
		// A key object that is not a byte array fails here with a ClassCastException before
		// anything is sent.
		this.cardKey = (byte[]) key;
		logMessage(messages[6]);
		logMessage(messages[2] + CustomModules.getUtility().byteToHexString(cardKey));
		logMessage(messages[5] + keyNumber + messages[0] + CustomModules.getUtility().byteToHexString(diversify) + messages[3] + key
				+ messages[4] + secureMessaging);

		ApduCommand2 firstCommand = generateSecureMessagingPart1Command(keyNumber, diversify, key);
		ResponseStatus response = transceiver.transceive(firstCommand);
		logMessage(messages[7] + response);

		Object[] secondCommandObjects = handleSecureMessagingPart1ResponseAndGeneratePart2Command(response);
		// The handler's array holds the command at index 0, the host random at 1 and the card
		// random at 2; the last two are needed again to check the final reply.
		ApduCommand2 secondApduCommand = (ApduCommand2) secondCommandObjects[0];
		response = transceiver.transceive(secondApduCommand);
		logMessage(messages[1] + response);

		handleSecureMessagingPart2Response((byte[]) secondCommandObjects[1], (byte[]) secondCommandObjects[2], response);
	}

	@Override
	public ApduCommand2 generateSecureMessagingPart1Command(byte keyNum, byte[] divInput, Object key) {
		byte[] headerData = new byte[] { keyNum };

		ApduCommand2 apduCommand;
		// In secure messaging mode the command carries only the key number, with no
		// diversification input.
		if (secureMessaging) {
			apduCommand = new ApduCommand2((byte) 0x90, (byte) 0x77, (byte) 0x00, (byte) 0x00);
			apduCommand.setResponse(headerData);
			return apduCommand;
		}

		if (divInput == null) {
			// The default input is 6 bytes, so key number 3 yields data 03 06 02 00 00 00 00 00:
			// key number, length, then input.
			divInput = new byte[] { (byte) 0x02, 0x00, 0x00, 0x00, 0x00, 0x00 };
		}

		byte[] data = CustomModules.getUtility().append(headerData, new byte[] { (byte) divInput.length }, divInput);
		apduCommand = new ApduCommand2((byte) 0x90, (byte) 0x71, (byte) 0x00, (byte) 0x00);
		apduCommand.setResponse(data);
		return apduCommand;
	}

	@Override
	public Object[] handleSecureMessagingPart1ResponseAndGeneratePart2Command(ResponseStatus response) {
		validate(response.getStatusWord());
		byte encryptedCardRandomnumber[] = response.getData();
		// The reply must be exactly 17 bytes and its first byte must be 1; the 16 bytes after it
		// are the card random.
		if (encryptedCardRandomnumber == null || encryptedCardRandomnumber.length != 17) {
			throw new InvalidResponseLengthException(messages[9]);
		}
		if (encryptedCardRandomnumber[0] != 1) {
			throw new InvalidResponseLengthException(messages[11]);
		}
		encryptedCardRandomnumber = Arrays.copyOfRange(encryptedCardRandomnumber, 1, encryptedCardRandomnumber.length);
		logMessage(messages[8] + CustomModules.getUtility().byteToHexString(encryptedCardRandomnumber));
		byte HostChallenge[] = crypto.generateRandom(16);
		logMessage(messages[10] + CustomModules.getUtility().byteToHexString(HostChallenge));
		// Derivation uses cardKey, so initialize must have stored it first.
		byte sessionKey[] = generateSessionKeysForSecureMessaging(HostChallenge, encryptedCardRandomnumber);
		logMessage(messages[12] + CustomModules.getUtility().byteToHexString(sessionKey));
		this.sessionKey = sessionKey;
		byte challenge2Input[] = CustomModules.getUtility().append(HostChallenge, encryptedCardRandomnumber);
		logMessage(messages[13] + CustomModules.getUtility().byteToHexString(challenge2Input));

		CmacEngine engine = new CmacEngine(sessionKey, 0);
		// The CMAC covers host random followed by card random, 32 bytes, and proves the host knows
		// the derived key.
		byte[] tmp = engine.doMac(challenge2Input);

		// Sent with instruction 0xAF as the second round: 16 host random bytes followed by the
		// MAC.
		byte[] cmdData = CustomModules.getUtility().append(HostChallenge, tmp);
		ApduCommand2 apduCommand = new ApduCommand2((byte) 0x90, (byte) 0xAF, (byte) 0x00, (byte) 0x00);
		apduCommand.setResponse(cmdData);
		return new Object[] { apduCommand, HostChallenge, encryptedCardRandomnumber };
	}

	@Override
	public void handleSecureMessagingPart2Response(byte[] HostChallenge, byte[] encryptedCardRandomnumber, ResponseStatus cmd4Response) {
		validate(cmd4Response.getStatusWord());

		byte[] key = cmd4Response.getData();

		if (key == null) {
			throw new InvalidResponseLengthException(messages[15]);
		}

		// Without secure messaging the response also carries a 16 byte MAC tag
		if (key.length != (secureMessaging ? 16 : 32)) {
			throw new InvalidResponseLengthException(messages[15]);
		}

		// Only the first 16 bytes are decrypted; in the 32-byte form the rest is the MAC tag.
		key = Arrays.copyOfRange(key, 0, 16);

		logMessage(messages[14] + CustomModules.getUtility().byteToHexString(key));
		byte MACTag[] = null;
		if (!secureMessaging) {
			MACTag = Arrays.copyOfRange(cmd4Response.getData(), 16, 32);
			logMessage(messages[20] + CustomModules.getUtility().byteToHexString(MACTag));
			// The tag must equal the session-key CMAC of card random, host random and the 16
			// encrypted bytes, 48 bytes in all; a mismatch throws java.lang.SecurityException.
			byte validationInput[] = CustomModules.getUtility().append(encryptedCardRandomnumber, HostChallenge, key);
			logMessage(messages[16] + CustomModules.getUtility().byteToHexString(validationInput));
			CmacEngine engine = new CmacEngine(sessionKey, 0);
			byte calculatedMAC[] = engine.doMac(validationInput);

			logMessage(messages[21] + CustomModules.getUtility().byteToHexString(calculatedMAC));
			boolean MACTagValidationResult = Arrays.equals(MACTag, calculatedMAC);
			if (!MACTagValidationResult) {
				throw new SecurityException(messages[19]);
			}
		}
		key = decryptResponse(key);
		logMessage(messages[18] + CustomModules.getUtility().byteToHexString(key));

		if (secureMessaging) {
			// The card answers the CMAC of RndB || RndA under the session key.
			byte[] expected = new CmacEngine(sessionKey, 0).doMac(
					CustomModules.getUtility().append(encryptedCardRandomnumber, HostChallenge));

			// Compares the whole 16-byte reply, not the decrypted bytes, against the expected
			// CMAC.
			if (!Arrays.equals(cmd4Response.getData(), expected)) {
				throw new SecurityException(messages[17]);
			}

			SessionState.getInstance().setLrpSessionKey(sessionKey, crypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB));
		} else {
			// Only the first 4 decrypted bytes are stored, together with the key number from
			// initialize.
			SessionState.getInstance().authenticateLrp(keyNumber, Arrays.copyOfRange(key, 0, 4), sessionKey,
					crypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB));
		}
	}

	/**
	 * Throws through ResponseValidator when the status word is not accepted, so neither handler
	 * reads data from a failed reply.
	 */
	private static void validate(byte[] status) {
		ResponseValidator.validateResponse(status);
	}

	@Override
	public byte[] generateSessionKeysForSecureMessaging(byte[] HostChallenge, byte[] CardChallenge) {
		logMessage(messages[23]);
		byte keyConstant[] = { (byte) 0x96, 0x69 };
		byte keyGenConstant[] = { (byte) 0x00, (byte) 0x01 };
		byte keyGenConstant1[] = { (byte) 0x00, (byte) 0x80 };
		// With 16-byte host and card randoms the pieces are 2, 6, 10 and 8 bytes, 26 in all, and
		// the 6-byte piece mixes host bytes 2 to 7 with card bytes 0 to 5.
		byte RandA[] = Arrays.copyOfRange(HostChallenge, 0, 2);
		byte RandB[] = Arrays.copyOfRange(HostChallenge, 2, 8);
		byte RandAB[] = CustomModules.getUtility().xor(RandB, Arrays.copyOfRange(CardChallenge, 0, 6));
		byte RandC[] = Arrays.copyOfRange(CardChallenge, 6, 16);
		byte RandD[] = Arrays.copyOfRange(HostChallenge, 8, 16);
		byte keyGenMac[] = CustomModules.getUtility().append(RandA, RandAB, RandC, RandD);
		// Four constant bytes in front and two behind bring the CMAC input to 32 bytes.
		keyGenMac = CustomModules.getUtility().append(keyGenConstant, keyGenConstant1, keyGenMac, keyConstant);
		logMessage(messages[22] + CustomModules.getUtility().byteToHexString(keyGenMac));
		CmacEngine engine = new CmacEngine(cardKey, 0);
		byte[] sessionKey = engine.doMac(keyGenMac);
		return sessionKey;
	}

	private byte[] decryptResponse(byte[] data) {
		// A zero-filled 4-byte IV.
		byte[] iv = new byte[16 / 4];
		Arrays.fill(iv, (byte) 0);
		CipherEngine engine = new CipherEngine(this.sessionKey, 1);
		try {
			byte[] d = engine.doDec(iv, 8, data, false);
			return d;
		} catch (Exception e) {
			logMessage(messages[24] + e.getMessage());
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e);
		}
	}

	/**
	 * Returns this so the mode can be set in the same expression that creates the session.
	 */
	DesfireAuthSession setSecureMessaging(boolean secureMessaging) {
		this.secureMessaging = secureMessaging;
		return this;
	}

	private void logMessage(String message) {
	}

	/**
	 * The second class of this name: the EV1 predictable-challenge card, an earlier form of
	 * DesFireEV1PredictableChallenge on an older shape of DESFireEV1Impl.
	 */
	static class PredictableChallenge extends DESFireEV1Impl implements IDESFireEV1PredictableChallenge {

		public byte[] getVCID() {
			return vcid;

		}

		@Override
		public void setVCUID(byte[] vcid) {
			this.vcid = vcid;

		}

		public byte[] getAID() {
			return aid;

		}

		@Override
		public void setAID(byte[] AID) {
			aid = AID;
		}

		@Override
		public byte[] getAuthenticationCounter() {
			return authenticationCounter;
		}

		@Override
		public void setAuthenticationCounter(byte[] authenticationCounter) {
			this.authenticationCounter = authenticationCounter;

		}

		private byte[] vcid;
		private byte[] aid;
		/**
		 * A 3-byte counter, raised by one after each successful authentication.
		 */
		private byte[] authenticationCounter;

		PredictableChallenge(CustomModules customModules) {
			super(customModules);
		}

		@Override
		void authenticate(int keyNo, IDESFireEV1.AuthType authType, KeyType keyType, IKeyData iKeyData) {
			// Rejects missing key data before anything is logged or sent.
			if (iKeyData == null) {
				throw new UsageException(STRINGS[5]);
			}
			keyData = iKeyData;

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, STRINGS[2], STRINGS[0] + authType.name() + STRINGS[1]
					+ keyNo + STRINGS[3] + keyType.name());

			// An index error while authenticating is reported as a bad response length.
			try {
				// Cleared first, so a failed or unmatched attempt leaves the card marked
				// unauthenticated.
				authenticated = false;

				switch (authType) {
				case Native:
					authenticateNative(keyNo, keyType, iKeyData, authType);
					authenticatedKeyNo = keyNo;
					authenticatedAuthType = authType;
					authenticated = true;
					// Runs only after the authentication call returns without throwing; a counter
					// of 5 becomes 6 and is written back as 3 bytes.
					int counter = CustomModules.getUtility().bytesToInt(authenticationCounter);
					counter++;
					authenticationCounter = CustomModules.getUtility().intToBytes(counter, 3);
					return;
				case ISO:
					authenticateISO(keyNo, keyType, iKeyData, authType);
					authenticatedKeyNo = keyNo;
					authenticatedAuthType = authType;
					authenticated = true;
					counter = CustomModules.getUtility().bytesToInt(authenticationCounter);
					counter++;
					authenticationCounter = CustomModules.getUtility().intToBytes(counter, 3);
					return;
				case AES:
					authenticateAES(keyNo, keyType, iKeyData, authType);
					authenticatedKeyNo = keyNo;
					authenticatedAuthType = authType;
					authenticated = true;
					counter = CustomModules.getUtility().bytesToInt(authenticationCounter);
					counter++;
					authenticationCounter = CustomModules.getUtility().intToBytes(counter, 3);
					return;
				// An auth type outside the three cases leaves authenticated false and only logs.
				default:
					break;
				}
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, STRINGS[4], STRINGS[7]);
			} catch (ArrayIndexOutOfBoundsException e) {
				// Any index error during authentication surfaces as
				// InvalidResponseLengthException.
				throw new InvalidResponseLengthException(STRINGS[6]);
			}
		}



		private static final String[] STRINGS;

		// Decodes the string table.
		static {
			// Eight slots, filled by the decode loop below.
			String[] s = new String[8];

			String s1 = "";

			int i = -1;
			String target[] = s;
			decode:
			while (true) {
				String s3 = s1;
				char ac[] = s3.toCharArray();
				int j = ac.length;
				for (int k = 0; j > k; k++) {
					char c = ac[k];
					int key;
					// The XOR key cycles through 45, 7, 9, 21 and 92 by character position mod 5.
					switch (k % 5) {
					case 0:
						key = 45;
						break;
					case 1:
						key = 7;
						break;
					case 2:
						key = 9;
						break;
					case 3:
						key = 21;
						break;
					default:
						key = 92;
						break;
					}
					ac[k] = (char) (c ^ key);
				}

				String s2 = new String(ac).intern();

				// Each pass decodes one string; the state in i picks its slot and the next state,
				// and case 6 leaves the loop.
				switch (i) {

				case 0:
					target[1] = s2;
					s1 = "";
					target = s;
					i = 2;
					break;
				case 1:
					target[2] = s2;
					s1 = "";
					target = s;
					i = 3;
					break;
				case 2:
					target[3] = s2;
					s1 = "";
					target = s;
					i = 4;
					break;
				case 3:
					target[4] = s2;
					s1 = "";
					target = s;
					i = 5;
					break;
				case 4:
					target[5] = s2;
					s1 = "";
					target = s;
					i = 6;
					break;
				case 5:
					target[6] = s2;
					s1 = "";
					target = s;
					i = 7;
					break;
				case 6:
					target[7] = s2;
					break decode;

				default:
					target[0] = s2;
					s1 = "";
					target = s;
					i = 1;
					break;
				}
			}
			// Assigned once, after the loop ends.
			STRINGS = s;
		}
	}
}

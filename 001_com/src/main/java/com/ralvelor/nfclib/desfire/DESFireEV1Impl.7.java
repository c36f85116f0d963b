package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

class DESFireEV1Impl implements IDESFireEV1 {

	ICrypto crypto;
	IUtility utility;
	ICryptoGram cryptoGramDes;
	ICryptoGram aesCbcCrypto;

	static final class CipherMode {
		public static final int ENCRYPT = 1;
		public static final int DECRYPT = 2;
		private static final int[] ALL = { ENCRYPT, DECRYPT };

		/**
		 * Returns a copy so callers cannot change the shared array.
		 */
		public static int[] values() {
			return ALL.clone();
		}
	}

	CardType cardType = CardType.UnknownCard;
	byte defaultOption = (byte) 0x80;
	int currentKeyNo = -1;
	AuthType authType = AuthType.Native;
	byte[] sessionIv = null;
	IKeyData sessionKey = null;
	boolean authenticated = false;

	CustomModules customModules;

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

			// Reads are MACed whenever a session is authenticated and plain otherwise.
			if (authenticated) {
				// Create a MACed command frame.
				frame = new com.ralvelor.nfclib.desfire.CommandFrame(
						CommunicationType.MACed, CommandSet.ISO);
			} else {
				// Create an unprotected command frame.
				frame = new com.ralvelor.nfclib.desfire.CommandFrame(
						CommunicationType.Plain, CommandSet.ISO);
			}

			// A negative length is stored as -1; no range check is made in this path.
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

	@Override
	public byte[] isoReadBinary(int offset, int bytesToRead) {

		// Analytics are sent only for EV1 and EV2; other card types read without an event.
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

			// Zero and negative lengths are rejected here, unlike the FID-less overload.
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

	@Override
	public void isoUpdateBinary(byte[] bFID, int offset, byte[] writeData) {
		try {
			if (getCommandSet() != CommandSet.ISO) {
				throw new UsageException("Only supported in ISO command mode");
			}

			if (writeData == null) {
				throw new UsageException("data should not be null");
			}

			// Writes are limited to 55 data bytes per command.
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

			// Without a FID, P1 carries offset bits 8-14 as in a plain read; with one, it carries
			// the short file identifier and bit 7 set.
			byte p1 = bFID == null ? (byte) (((byte) (offset >> 8)) & 0x7f)
					: (byte) ((byte) 128 | (byte) (reverseFid[1] & 0x1F));

			// ISO UPDATE BINARY
			DESFireCommand cmd = new DESFireCommand(
					(byte) 0xD6, p1,
					(byte) offset, writeData, CommunicationType.Plain);

			// Updates always use a plain frame, even when a session is authenticated.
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

			// Zero is allowed here; the length is sent as a single byte.
			if (bytesToRead < 0)
				throw new UsageException(
						"Bytes to read [bytesToRead] should be greater than 0");

			// ISO READ RECORDS
			DESFireCommand cmd = new DESFireCommand(
					(byte) 0xB2, recordNo,
					referenceControl, (byte) bytesToRead,
					CommunicationType.Plain);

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

	@Override
	public void isoAppendRecord(byte recordNo, byte referenceControl,
			byte[] writeData) {

		try {
			if (getCommandSet() != CommandSet.ISO) {
				throw new UsageException("Only supported in ISO command mode");
			}

			// The record data must be present; record number and reference control go unchanged
			// into P1 and P2.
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

			// Appends always use a plain frame, regardless of authentication.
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

			// Only key numbers 0 to 14 are accepted.
			if (keyNo < 0x00 || keyNo > 0x0E) {
				throw new UsageException(
						"Key number [keyNo] not between 0 and 14");
			}

			DESFireCommand command = null;
			byte[] newKey = null;
			byte[] rndA = null;
			byte[] rndB = null;
			byte[] respData = null;
			// The random length follows the cipher block: 8 bytes for DES and two-key 3DES, 16 for
			// three-key 3DES and AES, because the three-key derivation below reads up to rndA[15].
			int lenRND = 8;

			switch (mType) {
			case DES:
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

			// The exchange below runs with sessionKey holding the supplied key; it is replaced by
			// the derived key only after the echo check passes.
			sessionKey = keyInfo;

			rndA = crypto.generateRandom(lenRND);
			rndB = crypto.generateRandom(lenRND);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"ISO Get Challenge..");
			command = new DESFireCommand(
					(byte) 0x84, (byte) 0,
					(byte) 0, (byte) rndA.length, CommunicationType.Plain);

			CommandFrame frame = new com.ralvelor.nfclib.desfire.CommandFrame(
					CommunicationType.Plain, getCommandSet());

			transceive(command, frame);

			frame.completeSession();

			respData = frame.data;

			byte[] sendEncRndBuff = null;
			byte[] combineRndBuff = utility.concat(rndA, respData);

			switch (mType) {
			case DES:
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
			if (sendEncRndBuff != null) {
				// P2 is 0x00 while currentKeyNo is 0, otherwise 0x80 with the key number in the
				// low nibble, e.g. key 3 gives 0x83.
				command = new DESFireCommand(
						(byte) 0x82,
						(byte) 0x00, (byte) (currentKeyNo == 0 ? 0x00
								: (byte) (0x80 | (0x0F & (byte) keyNo))),
						sendEncRndBuff, CommunicationType.Plain);
			}

			frame = new com.ralvelor.nfclib.desfire.CommandFrame(
					CommunicationType.Plain, getCommandSet());
			transceive(command, frame);
			frame.completeSession();

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"ISO Internal Authenticate..");
			// The expected reply length is twice the random length, e.g. 32 bytes for AES.
			command = new DESFireCommand((byte) (currentKeyNo == 0 ? 0x00
					: (byte) (0x80 | (0x0F & (byte) keyNo))), rndB,
					(byte) (2 * lenRND), CommunicationType.Plain);

			frame = new com.ralvelor.nfclib.desfire.CommandFrame(
					CommunicationType.Plain, getCommandSet());
			transceive(command, frame);
			frame.completeSession();

			byte[] piccRespData = null;

			switch (mType) {
			case DES:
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

			// The decrypted reply is the card random followed by the echo of rndB; the card random
			// feeds the key derivation.
			byte[] rndARecBA = Arrays.copyOfRange(piccRespData, lenRND,
					2 * lenRND);
			byte[] rndPicc = Arrays.copyOfRange(piccRespData, 0, lenRND);

			// Instances of DesFireEV1PredictableChallenge skip the echo check; all others throw on
			// a mismatch before any session state is marked authenticated.
			if (!(this instanceof DesFireEV1PredictableChallenge)) {

				if ((Arrays.equals(rndARecBA, rndB) == false)) {

					customModules.getLogger().log(ILogger.LogLevel.DEBUG,
							"DESFireEV1", "isoAuthenticate RESULT: FAILED");

					throw new com.ralvelor.nfclib.exceptions.SecurityException(
							"Mismatch in random number exchanged ");
				}
			}

			// Session key layout from rndA (A) and the card random (P): DES gives A0-3 P0-3 A0-3
			// P0-3 and then bytes 0-7 again, so all three 8-byte parts are equal.
			switch (mType) {
			case DES:
				System.arraycopy(rndA, 0, newKey, 0, 4);
				System.arraycopy(rndPicc, 0, newKey, 4, 4);
				System.arraycopy(rndA, 0, newKey, 8, 4);
				System.arraycopy(rndPicc, 0, newKey, 12, 4);
				System.arraycopy(Arrays.copyOfRange(newKey, 0, 8), 0, newKey,
						16, 8);
				authType = AuthType.ISO;
				break;
			// Two-key 3DES gives A0-3 P0-3 A4-7 P4-7 followed by a copy of bytes 0-7, i.e. K1 K2
			// K1 in 24 bytes.
			case TWO_KEY_THREEDES:
				System.arraycopy(rndA, 0, newKey, 0, 4);
				System.arraycopy(rndPicc, 0, newKey, 4, 4);
				System.arraycopy(rndA, 4, newKey, 8, 4);
				System.arraycopy(rndPicc, 4, newKey, 12, 4);
				System.arraycopy(Arrays.copyOfRange(newKey, 0, 8), 0, newKey,
						16, 8);
				authType = AuthType.ISO;
				break;
			// Three-key 3DES takes three 4-byte pairs from offsets 0, 6 and 12 of each random,
			// filling all 24 bytes with no copy step.
			case THREE_KEY_THREEDES:
				System.arraycopy(rndA, 0, newKey, 0, 4);
				System.arraycopy(rndPicc, 0, newKey, 4, 4);
				System.arraycopy(rndA, 6, newKey, 8, 4);
				System.arraycopy(rndPicc, 6, newKey, 12, 4);
				System.arraycopy(rndA, 12, newKey, 16, 4);
				System.arraycopy(rndPicc, 12, newKey, 20, 4);
				authType = AuthType.ISO;
				break;
			// AES uses A0-3 P0-3 A12-15 P12-15, giving a 16-byte key.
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

			// Set only after a successful exchange, so later ISO reads switch to MACed frames.
			authenticated = true;
			if (mType == KeyType.AES128) {
				sessionKey = aesCbcCrypto.getKeyInfo(newKey);
			} else {
				sessionKey = cryptoGramDes.getKeyInfo(newKey);
			}

			// The IV restarts at zero for the new session.
			Arrays.fill(sessionIv, (byte) 0);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
					"isoAuthenticate RESULT: SUCCESS");

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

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

}

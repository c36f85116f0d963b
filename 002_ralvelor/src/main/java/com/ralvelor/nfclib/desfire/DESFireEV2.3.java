package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * EV2 card variant on top of DESFireEV1. It adds a secure-messaging flag and a cached IV, and the
 * DAM MAC methods below snapshot and restore both.
 */
public class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

	private boolean secureMessaging = false;
	private byte[] cachedIv = null;

	@Override
	public void createApplication(int aid, byte keySettings1, byte keySettings2, byte keySetVersion,
			byte numberOfKeySets, byte maxKeySize, byte appKeySetSettings, boolean isContactLess,
			boolean useExtKeySet, byte[] isoFileId, byte[] dfName) throws IOException, DESFireException {
		try {
			// The application id must fit in three bytes; anything above 0xFFFFFF is rejected.
			if (aid > 16777215) {
				throw new DESFireException(decodeString((byte) stringData[27], (byte) stringData[130], 1473), 2);
			}
			// Between 2 and 16 key sets are accepted.
			if (numberOfKeySets < 2 || numberOfKeySets > 16) {
				throw new DESFireException(decodeString((byte) stringData[27], (byte) stringData[130], 427), 2);
			}
			// This overload always sends the key-set bytes, so it requires bit 0x10 of
			// keySettings2 to be set by the caller rather than setting it itself.
			if ((keySettings2 & 0x10) == 0) {
				throw new DESFireException(decodeString((byte) stringData[999], (byte) stringData[130], 2342), 2);
			}
			// keySettings3 starts at 0x01, becomes 0x03 for contactless and gains 0x04 for an
			// extended key set. For example, contactless with an extended set gives 0x07, and
			// neither gives 0x01.
			byte keySettings3 = 1;
			if (isContactLess) {
				keySettings3 = 3;
			}
			if (useExtKeySet) {
				keySettings3 |= 4;
			}
			byte[] payload = { keySettings3, keySetVersion, numberOfKeySets, maxKeySize, appKeySetSettings };
			// Bit 5 of the second key settings byte marks an ISO file id in the payload
			if (isoFileId != null) {
				keySettings2 |= 0x20;
			}
			// A DF name is only accepted together with an ISO file id, which precedes it in the
			// payload.
			if (isoFileId == null && dfName != null) {
				throw new DESFireException(decodeString((byte) stringData[341], (byte) stringData[130], 3528), 2);
			}
			if (isoFileId != null) {
				if (isoFileId.length < 2) {
					throw new DESFireException(decodeString((byte) stringData[9], (byte) stringData[130], 1281), 2);
				}
				// Payload order: keySettings3, key set version, key set count, max key size, key
				// set settings, ISO file id, DF name.
				payload = CustomModules.getUtility().append(new byte[][] { payload, isoFileId });
			}
			if (dfName != null) {
				// A DF name must be 1 to 16 bytes.
				if (dfName.length > 16 || dfName.length <= 0) {
					throw new DESFireException(decodeString((byte) stringData[964], (byte) stringData[130], 1657), 2);
				}
				payload = CustomModules.getUtility().append(new byte[][] { payload, dfName });
			}

			// Application id, least significant byte first
			byte[] aidBytes = new byte[3];
			// Example: aid 0x123456 gives {0x56, 0x34, 0x12}.
			for (int i = 0; i < 3; i++) {
				aidBytes[i] = (byte) (aid >> (i << 3));
			}

			sendCreateApplication(aidBytes, keySettings1, keySettings2, payload);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new DESFireException(decodeString((byte) stringData[332], (byte) stringData[48], 2465), 0);
		}
	}

	/**
	 * DAM application without key-set data. keyType.code is merged into keySettings2, and
	 * keySettings3 is passed as 0.
	 */
	@Override
	public final void createDAMApplication(byte[] aid, byte keySettings1, byte keySettings2,
			DESFireEV1.KeyType keyType, byte[] damSlotNo, byte damSlotVersion, byte[] quotaLimit, byte[] isoFileId,
			String dfName, byte[] encK, byte[] damMac) throws IOException, DESFireException,
			GeneralSecurityException {
		try {
			if (encK == null) {
				throw new NullPointerException(decodeString((byte) stringData[1563], (byte) stringData[130], 3978));
			}
			if (damMac == null) {
				throw new NullPointerException(decodeString((byte) stringData[1563], (byte) stringData[130], 180));
			}
			if (aid == null) {
				throw new NullPointerException(decodeString((byte) stringData[48], (byte) stringData[130], 1975));
			}
			if (aid.length != 3) {
				throw new DESFireException(decodeString((byte) stringData[2051], (byte) stringData[130], 141), 2);
			}
			// Quota limit and slot number need at least two bytes; longer arrays pass the check
			// and are forwarded whole.
			if (quotaLimit == null || quotaLimit.length < 2) {
				byte tagByte1 = (byte) stringData[737];
				byte tagByte2 = (byte) stringData[130];
				throw new DESFireException(decodeString(tagByte1, tagByte2, (short) (tagByte2 | 0xeb4)), 2);
			}
			if (damSlotNo == null || damSlotNo.length < 2) {
				throw new DESFireException(decodeString((byte) stringData[1111], (byte) stringData[130], 1736), 2);
			}
			byte typedKeySettings2 = (byte) (keySettings2 | keyType.code);
			byte[] optionalData = null;
			if (isoFileId == null && dfName != null) {
				throw new DESFireException(decodeString((byte) -stringData[607], (byte) stringData[130], 577), 2);
			}
			if (isoFileId != null) {
				if (isoFileId.length != 2) {
					throw new DESFireException(decodeString((byte) stringData[800], (byte) stringData[130], 1617), 2);
				}
				typedKeySettings2 |= 0x20;
				// Without key-set data, the optional data starts directly with the two-byte ISO
				// file id.
				optionalData = CustomModules.getUtility().append(new byte[][] { null, isoFileId });
			}
			if (dfName != null) {
				byte[] dfNameBytes;
				// The name is encoded with String.getBytes(), the platform default charset, and
				// the 1 to 16 limit applies to the encoded bytes, not to the characters.
				if ((dfNameBytes = dfName.getBytes()).length <= 0 || dfNameBytes.length > 16) {
					throw new DESFireException(decodeString((byte) stringData[964], (byte) stringData[130], 2877), 2);
				}
				optionalData = CustomModules.getUtility().append(new byte[][] { optionalData, dfNameBytes });
			}
			authenticateEV22(aid, damSlotNo, damSlotVersion, quotaLimit, keySettings1, typedKeySettings2, (byte) 0,
					optionalData, encK, damMac);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new DESFireException(decodeString((byte) stringData[332], (byte) stringData[48], 2465), 0);
		}
	}

	/**
	 * Returns a CMAC over the DAM creation data, keyed with the DAM key from the key store. encK
	 * must be exactly 32 bytes; a null encK fails with a NullPointerException at the length check.
	 */
	@Override
	public byte[] generateDAMMAC(byte damKeyNumber, byte damKeyVersion, byte[] aid, byte[] damSlotNo,
			byte damSlotVersion, byte[] quotaLimit, byte keySettings1, byte keySettings2,
			DESFireEV1.KeyType keyType, byte[] isoFileId, String dfName, byte[] encK)
			throws GeneralSecurityException, SmartCardException {
		if (aid == null) {
			throw new NullPointerException(decodeString((byte) stringData[150], (byte) stringData[130], 3178));
		}
		if (aid.length != 3) {
			throw new DESFireException(decodeString((byte) stringData[1563], (byte) stringData[130], 3875), 2);
		}
		if (encK.length != 32) {
			throw new DESFireException(decodeString((byte) stringData[170], (byte) stringData[130],
					(short) stringData[2051]), 2);
		}
		byte[] optionalData = null;
		byte typedKeySettings2 = (byte) (keySettings2 | keyType.code);
		if (isoFileId != null) {
			if (isoFileId.length != 2) {
				throw new DESFireException(decodeString((byte) stringData[457], (byte) stringData[407], 777), 2);
			}
			// Bit 0x20 of the typed key settings marks the ISO file id, matching the bit the
			// card-side creation call sets.
			optionalData = CustomModules.getUtility().append(new byte[][] { null, isoFileId });
			typedKeySettings2 |= 0x20;
		}
		if (isoFileId == null && dfName != null) {
			throw new DESFireException(decodeString((byte) -stringData[1457], (byte) stringData[130], 2757), 2);
		}
		if (dfName != null) {
			byte[] dfNameBytes;
			if ((dfNameBytes = dfName.getBytes()).length <= 0 || dfNameBytes.length > 16) {
				throw new DESFireException(decodeString((byte) stringData[248], (byte) stringData[407], 2087), 2);
			}
			optionalData = CustomModules.getUtility().append(new byte[][] { optionalData, dfNameBytes });
		}
		byte[] key = modules.getKeyStore().getKey(damKeyNumber, damKeyVersion);

		// Cache the session state; the MAC is computed outside of any secure session
		byte[] keyBufferCopy = Arrays.copyOfRange(savedKeyBuffer, 0, savedKeyBuffer.length);
		byte[] ivBufferCopy = Arrays.copyOfRange(savedIvBuffer, 0, savedIvBuffer.length);
		byte[] cachedIvCopy = null;
		if (cachedIv != null && cachedIv.length != 0) {
			// The cached IV is saved and restored only when it is non-null and non-empty;
			// otherwise whatever computeCmac leaves in it stays.
			cachedIvCopy = Arrays.copyOfRange(cachedIv, 0, cachedIv.length);
		}
		boolean savedSecureChannel = this.secureChannel;
		boolean savedSecureMessaging = secureMessaging;
		int savedCommandCounter = commandCounter;
		DESFireEV1.AuthType savedAuthType = authType;
		secureMessaging = false;
		this.secureChannel = false;
		authType = DESFireEV1.AuthType.Native;

		// 0xC9 followed by the command data
		byte[] macInput = CustomModules.getUtility().append((byte) -55,
				new byte[][] { aid, damSlotNo, { damSlotVersion }, quotaLimit, { keySettings1, typedKeySettings2 },
						optionalData, encK });
		ILogger logger = modules.getLogger();
		ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
		// Debug log of the MAC input length and its hex dump.
		String tag = decodeString((byte) stringData[129], (byte) stringData[1563], 3331);
		StringBuilder builder = new StringBuilder();
		byte tagByte1 = (byte) stringData[47];
		byte tagByte2 = (byte) stringData[1563];
		StringBuilder sizeBuilder = builder.append(decodeString(tagByte1, tagByte2, (short) (tagByte2 | 0xf58)))
				.append(macInput.length);
		byte tagByte3 = (byte) stringData[19];
		logger.log(level, tag,
				sizeBuilder.append(decodeString(tagByte3, (byte) tagByte3, (short) stringData[1818]))
						.append(CustomModules.getUtility().dumpBytes(macInput)).toString());
		byte[] cmac = computeCmac(macInput, key,
				(DESFireEV1.KeyType.AES.code & keyType.code) == DESFireEV1.KeyType.AES.code);

		// Restore the session state
		savedKeyBuffer = Arrays.copyOfRange(keyBufferCopy, 0, keyBufferCopy.length);
		savedIvBuffer = Arrays.copyOfRange(ivBufferCopy, 0, ivBufferCopy.length);
		if (cachedIvCopy != null) {
			cachedIv = Arrays.copyOfRange(cachedIvCopy, 0, cachedIvCopy.length);
		}
		this.secureChannel = savedSecureChannel;
		secureMessaging = savedSecureMessaging;
		commandCounter = savedCommandCounter;
		authType = savedAuthType;
		return cmac;
	}

	/**
	 * DAM application with key-set data. Bit 0x10 is always forced on here, and keySettings3
	 * travels as its own argument, not inside the optional data.
	 */
	@Override
	public void createDAMApplication(byte[] aid, byte keySettings1, byte keySettings2, DESFireEV1.KeyType keyType,
			byte[] damSlotNo, byte damSlotVersion, byte[] quotaLimit, byte keySetVersion, byte numberOfKeySets,
			byte maxKeySize, byte appKeySetSettings, boolean isContactLess, boolean useExtKeySet, byte[] isoFileId,
			String dfName, byte[] encK, byte[] damMac) throws IOException, DESFireException,
			GeneralSecurityException {
		try {
			if (encK == null) {
				throw new NullPointerException(decodeString((byte) stringData[1563], (byte) stringData[130], 3978));
			}
			if (damMac == null) {
				throw new NullPointerException(decodeString((byte) stringData[1563], (byte) stringData[130], 180));
			}
			if (aid == null) {
				throw new NullPointerException(decodeString((byte) stringData[48], (byte) stringData[130], 1975));
			}
			if (aid.length != 3) {
				throw new DESFireException(decodeString((byte) stringData[2051], (byte) stringData[130], 141), 2);
			}
			if (quotaLimit == null || quotaLimit.length < 2) {
				byte tagByte1 = (byte) stringData[737];
				byte tagByte2 = (byte) stringData[130];
				throw new DESFireException(decodeString(tagByte1, tagByte2, (short) (tagByte2 | 0xeb4)), 2);
			}
			if (damSlotNo == null || damSlotNo.length < 2) {
				throw new DESFireException(decodeString((byte) stringData[1111], (byte) stringData[130], 1736), 2);
			}
			// keyType code, key-set flag 0x10 and, below, the ISO flag 0x20 are all merged into
			// keySettings2.
			byte typedKeySettings2 = (byte) (keySettings2 | keyType.code | 0x10);
			byte keySettings3 = 1;
			if (isContactLess) {
				keySettings3 = 3;
			}
			if (useExtKeySet) {
				keySettings3 |= 4;
			}
			// Optional data starts with the four key-set bytes, then the ISO file id, then the DF
			// name.
			byte[] optionalData = { keySetVersion, numberOfKeySets, maxKeySize, appKeySetSettings };
			if (isoFileId == null && dfName != null) {
				throw new DESFireException(decodeString((byte) -stringData[607], (byte) stringData[130], 577), 2);
			}
			if (isoFileId != null) {
				if (isoFileId.length != 2) {
					throw new DESFireException(decodeString((byte) stringData[800], (byte) stringData[130], 1617), 2);
				}
				optionalData = CustomModules.getUtility().append(new byte[][] { optionalData, isoFileId });
				typedKeySettings2 |= 0x20;
			}
			if (dfName != null) {
				byte[] dfNameBytes;
				if ((dfNameBytes = dfName.getBytes()).length <= 0 || dfNameBytes.length > 16) {
					throw new DESFireException(decodeString((byte) stringData[964], (byte) stringData[130], 216), 2);
				}
				optionalData = CustomModules.getUtility().append(new byte[][] { optionalData, dfNameBytes });
			}
			authenticateEV22(aid, damSlotNo, damSlotVersion, quotaLimit, keySettings1, typedKeySettings2,
					keySettings3, optionalData, encK, damMac);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new DESFireException(decodeString((byte) stringData[332], (byte) stringData[48], 2465), 0);
		}
	}

	@Override
	public final byte[] generateDAMMAC(byte damKeyNumber, byte damKeyVersion, byte[] aid, byte[] damSlotNo,
			byte damSlotVersion, byte[] quotaLimit, byte keySettings1, byte keySettings2,
			DESFireEV1.KeyType keyType, byte keySetVersion, byte numberOfKeySets, byte maxKeySize,
			byte appKeySetSettings, boolean isContactLess, boolean useExtKeySet, byte[] isoFileId, String dfName,
			byte[] encK) throws GeneralSecurityException, SmartCardException {
		if (aid == null) {
			throw new NullPointerException(decodeString((byte) stringData[150], (byte) stringData[130], 3178));
		}
		if (aid.length != 3) {
			throw new DESFireException(decodeString((byte) stringData[1563], (byte) stringData[130], 3875), 2);
		}
		if (encK.length != 32) {
			throw new DESFireException(decodeString((byte) stringData[170], (byte) stringData[130],
					(short) stringData[2051]), 2);
		}
		// This must produce the same keySettings2 as the matching createDAMApplication, or the MAC
		// will not match the sent data.
		byte typedKeySettings2 = (byte) ((byte) (keySettings2 | keyType.code) | 0x10);
		byte keySettings3 = 1;
		if (isContactLess) {
			keySettings3 = 3;
		}
		if (useExtKeySet) {
			keySettings3 |= 4;
		}
		byte[] optionalData = { keySetVersion, numberOfKeySets, maxKeySize, appKeySetSettings };
		if (isoFileId != null) {
			if (isoFileId.length != 2) {
				throw new DESFireException(decodeString((byte) stringData[457], (byte) stringData[407], 777), 2);
			}
			optionalData = CustomModules.getUtility().append(new byte[][] { optionalData, isoFileId });
			typedKeySettings2 |= 0x20;
		}
		if (isoFileId == null && dfName != null) {
			throw new DESFireException(decodeString((byte) stringData[575], (byte) stringData[130], 2484), 2);
		}
		if (dfName != null) {
			byte[] dfNameBytes;
			if ((dfNameBytes = dfName.getBytes()).length <= 0 || dfNameBytes.length > 16) {
				throw new DESFireException(decodeString((byte) stringData[42], (byte) stringData[407], 374), 2);
			}
			optionalData = CustomModules.getUtility().append(new byte[][] { optionalData, dfNameBytes });
		}
		byte[] key = modules.getKeyStore().getKey(damKeyNumber, damKeyVersion);

		// Cache the session state; the MAC is computed outside of any secure session
		byte[] keyBufferCopy = Arrays.copyOfRange(savedKeyBuffer, 0, savedKeyBuffer.length);
		byte[] ivBufferCopy = Arrays.copyOfRange(savedIvBuffer, 0, savedIvBuffer.length);
		byte[] cachedIvCopy = null;
		if (cachedIv != null && cachedIv.length != 0) {
			cachedIvCopy = Arrays.copyOfRange(cachedIv, 0, cachedIv.length);
		}
		boolean savedSecureChannel = this.secureChannel;
		boolean savedSecureMessaging = secureMessaging;
		int savedCommandCounter = commandCounter;
		DESFireEV1.AuthType savedAuthType = authType;
		secureMessaging = false;
		this.secureChannel = false;
		authType = DESFireEV1.AuthType.Native;

		// 0xC9 followed by the command data
		byte[] macInput = CustomModules.getUtility().append((byte) -55,
				new byte[][] { aid, damSlotNo, { damSlotVersion }, quotaLimit,
						{ keySettings1, typedKeySettings2, keySettings3 }, optionalData, encK });
		ILogger logger = modules.getLogger();
		ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
		String tag = decodeString((byte) stringData[129], (byte) stringData[1563], 3331);
		StringBuilder builder = new StringBuilder();
		byte tagByte1 = (byte) stringData[47];
		byte tagByte2 = (byte) stringData[1563];
		StringBuilder sizeBuilder = builder.append(decodeString(tagByte1, tagByte2, (short) (tagByte2 | 0xf58)))
				.append(macInput.length);
		byte tagByte3 = (byte) stringData[19];
		logger.log(level, tag,
				sizeBuilder.append(decodeString(tagByte3, (byte) tagByte3, (short) stringData[1818]))
						.append(CustomModules.getUtility().dumpBytes(macInput)).toString());
		byte[] cmac = computeCmac(macInput, key,
				(DESFireEV1.KeyType.AES.code & keyType.code) == DESFireEV1.KeyType.AES.code);

		// Restore the session state
		savedKeyBuffer = Arrays.copyOfRange(keyBufferCopy, 0, keyBufferCopy.length);
		savedIvBuffer = Arrays.copyOfRange(ivBufferCopy, 0, ivBufferCopy.length);
		if (cachedIvCopy != null) {
			cachedIv = Arrays.copyOfRange(cachedIvCopy, 0, cachedIvCopy.length);
		}
		this.secureChannel = savedSecureChannel;
		secureMessaging = savedSecureMessaging;
		commandCounter = savedCommandCounter;
		authType = savedAuthType;
		return cmac;
	}

	/**
	 * Raw variant: keySettings2 is passed through untouched, so the caller must already have set
	 * the key type, 0x10 and 0x20 bits. The DF name is taken as bytes.
	 */
	@Override
	public void createDAMApplication(byte[] aid, byte keySettings1, byte keySettings2, byte[] damSlotNo,
			byte damSlotVersion, byte[] quotaLimit, byte keySetVersion, byte numberOfKeySets, byte maxKeySize,
			byte appKeySetSettings, boolean isContactLess, boolean useExtKeySet, byte[] isoFileId, byte[] dfName,
			byte[] encK, byte[] damMac) throws IOException, DESFireException, GeneralSecurityException {
		try {
			if (encK == null) {
				throw new NullPointerException(decodeString((byte) stringData[1563], (byte) stringData[130], 3978));
			}
			if (damMac == null) {
				throw new NullPointerException(decodeString((byte) stringData[1563], (byte) stringData[130], 180));
			}
			if (aid == null) {
				throw new NullPointerException(decodeString((byte) stringData[48], (byte) stringData[130], 1975));
			}
			if (aid.length != 3) {
				throw new DESFireException(decodeString((byte) stringData[2051], (byte) stringData[130], 141), 2);
			}
			if (quotaLimit == null || quotaLimit.length < 2) {
				byte tagByte1 = (byte) stringData[737];
				byte tagByte2 = (byte) stringData[130];
				throw new DESFireException(decodeString(tagByte1, tagByte2, (short) (tagByte2 | 0xeb4)), 2);
			}
			if (damSlotNo == null || damSlotNo.length < 2) {
				throw new DESFireException(decodeString((byte) stringData[1111], (byte) stringData[130], 1736), 2);
			}
			byte keySettings3 = 1;
			if (isContactLess) {
				keySettings3 = 3;
			}
			if (useExtKeySet) {
				keySettings3 |= 4;
			}
			byte[] optionalData = { keySetVersion, numberOfKeySets, maxKeySize, appKeySetSettings };
			if (isoFileId == null && dfName != null) {
				throw new DESFireException(decodeString((byte) stringData[75], (byte) stringData[130], 4033), 2);
			}
			if (isoFileId != null) {
				if (isoFileId.length != 2) {
					throw new DESFireException(decodeString((byte) stringData[800], (byte) stringData[130], 1617), 2);
				}
				optionalData = CustomModules.getUtility().append(new byte[][] { optionalData, isoFileId });
			}
			if (dfName != null) {
				// The DF name byte array must be 1 to 16 bytes long.
				if (dfName.length <= 0 || dfName.length > 16) {
					throw new DESFireException(decodeString((byte) stringData[964], (byte) stringData[130], 2877), 2);
				}
				optionalData = CustomModules.getUtility().append(new byte[][] { optionalData, dfName });
			}
			authenticateEV22(aid, damSlotNo, damSlotVersion, quotaLimit, keySettings1, keySettings2, keySettings3,
					optionalData, encK, damMac);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new DESFireException(decodeString((byte) stringData[332], (byte) stringData[48], 2465), 0);
		}
	}

	/**
	 * Unlike the overloads above, keySettings2 is used as given and the AES choice is read from
	 * keySettings2 itself. Session state is saved and restored only while a secure channel or
	 * secure messaging is active, and the flags are left on during the MAC.
	 */
	@Override
	public final byte[] generateDAMMAC(byte damKeyNumber, byte damKeyVersion, byte[] aid, byte[] damSlotNo,
			byte damSlotVersion, byte[] quotaLimit, byte keySettings1, byte keySettings2, byte keySetVersion,
			byte numberOfKeySets, byte maxKeySize, byte appKeySetSettings, boolean isContactLess,
			boolean useExtKeySet, byte[] isoFileId, byte[] dfName, byte[] encK)
			throws GeneralSecurityException, SmartCardException {
		if (aid == null) {
			throw new NullPointerException(decodeString((byte) stringData[0], (byte) stringData[407], 2933));
		}
		if (aid.length != 3) {
			throw new DESFireException(decodeString((byte) stringData[1818], (byte) stringData[407], 2428), 2);
		}
		if (encK.length != 32) {
			throw new DESFireException(decodeString((byte) stringData[48], (byte) stringData[407], 1940), 2);
		}
		byte[] optionalData = { keySetVersion, numberOfKeySets, maxKeySize, appKeySetSettings };
		byte keySettings3 = 1;
		if (isContactLess) {
			keySettings3 = 3;
		}
		if (useExtKeySet) {
			keySettings3 |= 4;
		}
		if (isoFileId == null && dfName != null) {
			throw new DESFireException(decodeString((byte) -stringData[1457], (byte) stringData[130], 2757), 2);
		}
		if (isoFileId != null) {
			if (isoFileId.length != 2) {
				throw new DESFireException(decodeString((byte) stringData[457], (byte) stringData[407], 777), 2);
			}
			optionalData = CustomModules.getUtility().append(new byte[][] { optionalData, isoFileId });
		}
		if (dfName != null) {
			if (dfName.length <= 0 || dfName.length > 16) {
				throw new DESFireException(decodeString((byte) stringData[9], (byte) stringData[407], 3641), 2);
			}
			optionalData = CustomModules.getUtility().append(new byte[][] { optionalData, dfName });
		}
		// numberOfKeySets must be 0 to 14 here; any other value, including a negative byte, is
		// rejected only after the optional data has been built.
		if (numberOfKeySets >= 0 && numberOfKeySets <= 14) {
			byte[] key = modules.getKeyStore().getKey(damKeyNumber, damKeyVersion);

			// Cache the session data while a session is active
			byte[] keyBufferCopy = null;
			byte[] ivBufferCopy = null;
			DESFireEV1.AuthType savedAuthType = DESFireEV1.AuthType.Native;
			int savedCommandCounter = -1;
			// With no active session nothing is copied, so the restore step below is skipped as
			// well.
			if (secureChannel || secureMessaging) {
				keyBufferCopy = Arrays.copyOfRange(savedKeyBuffer, 0, savedKeyBuffer.length);
				ivBufferCopy = Arrays.copyOfRange(savedIvBuffer, 0, savedIvBuffer.length);
				savedCommandCounter = commandCounter;
				savedAuthType = authType;
			}
			byte[] cmac = computeCmac(CustomModules.getUtility()
					.append((byte) -55, new byte[][] { aid, damSlotNo, { damSlotVersion }, quotaLimit,
							{ keySettings1, keySettings2, keySettings3 }, optionalData, encK }), key,
					(keySettings2 & DESFireEV1.KeyType.AES.code) == DESFireEV1.KeyType.AES.code);
			if (secureChannel || secureMessaging) {
				savedKeyBuffer = Arrays.copyOfRange(keyBufferCopy, 0, keyBufferCopy.length);
				savedIvBuffer = Arrays.copyOfRange(ivBufferCopy, 0, ivBufferCopy.length);
				commandCounter = savedCommandCounter;
				authType = savedAuthType;
			}
			return cmac;
		}
		throw new DESFireException(decodeString((byte) -stringData[10], (byte) stringData[130], 997), 2);
	}

}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The Class DESFireEV2.
 */
public class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {
	
	/** The secure messaging. */
	private boolean secureMessaging = false;

	/** The transaction id. */
	private byte transactionId[] = null;

	/** The command counter. */
	private int commandCounter = 0;
	
	/** The cached iv. */
	private byte[] cachedIv = null;
	
	/** Value derived from the A5 5A label, used as IV when encrypting with type 1. */
	private byte [] sessionKeyEnc = null;
	
	/** Value derived from the 5A A5 label, used as IV for the other encryption types. */
	private byte [] sessionKeyMac = null;

	/** Value mixed into a string decoding argument. */
	private static int decodeBase = 47;
	
	/*
	 * Sends a command (all its frames), collects the response frames and
	 * verifies or decrypts the response data according to its communication type.
	 */
	@Override
	final void transceiveChained(final ApduCommand command, final DESFireResponse response) throws IOException, DESFireException {
		try {
			byte[] apdu;
			switch (command.communicationType) {
				case Enciphered:
					prepareSecureCommand(command);
				break;
				
				case MACed:
					// The MAC is built only once per command, so a resent command keeps it.
					if (!command.macDone) {
						command.mac = buildSecureCommand(command);
					}
				break;
				
				case Plain:
					if (authType != AuthType.Native && encryptionEnabled) {
						// The return value is not used for plain commands.
						buildSecureCommand(command);
					}
				break;
				
				default:
				break;
			}
			while (command.hasMoreFrames) {
				apdu = command.buildCommand();
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331),
						decodeString(key[933], key[130], 2410) + CustomModules.getUtility().byteToHexString(apdu));

				byte[] responseBytes = modules.getTransceive().apduExchange(apdu);

				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331),
						decodeString(key[47], key[341], 949) + CustomModules.getUtility().byteToHexString(responseBytes));
				response.addFrame(responseBytes);
			}

			// Extra frames are requested only when the response is incomplete or carries data.
			if ((!response.complete) || ((response.responseData != null) && (response.responseData.length != 0))) {
				while (response.complete) {
					apdu = response.buildCommand();
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331),
							decodeString(key[150], key[341], 3082) + CustomModules.getUtility().byteToHexString(apdu));

					byte[] responseBytes = modules.getTransceive().apduExchange(apdu);

					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331),
							decodeString(key[454], key[2372], 3502) + CustomModules.getUtility().byteToHexString(responseBytes));

					response.addFrame(responseBytes);
				}
				if (this.secureMessaging) {
					
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331),
							decodeString(key[2051], key[142], (short) (key[142] | 0xa5d)) + commandCounter);
					// The counter is advanced before both derivations, so both values always use
					// the new count.
					commandCounter += 1;
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331),
							decodeString(key[2051], key[1818], (short) (key[1818] | 0x40)) + commandCounter);
					
					
					// The input is two label bytes, the transaction id, the counter as 2 bytes and
					// 8 zero bytes. With a 4-byte transaction id it is 2 + 4 + 2 + 8 = 16 bytes.
					byte[] encSessionInput = CustomModules
						.getUtility().append((new byte[][] { { (byte) 0xA5, (byte) 0x5A },
						transactionId, encodeCounter(commandCounter,2), { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } }));
					// The IV is zeroed before each derivation. The parent's encryptData is called
					// directly, so the override below does not replace this IV.
					Arrays.fill(this.sessionIv, (byte) 0);
					this.sessionKeyEnc = super.encryptData(encSessionInput, 1);
					
					
					byte[] macSessionInput = CustomModules
							.getUtility().append((new byte[][] { { (byte) 0x5A, (byte) 0xA5 },
									transactionId, encodeCounter(commandCounter,2), { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } }));
					Arrays.fill(this.sessionIv, (byte) 0);
					this.sessionKeyMac  = super.encryptData(macSessionInput, 1);	
						
				}
				if ((response.responseData != null) && (response.responseData.length != 0)) {
					byte[] responseData;
					int i;
					switch (response.communicationType) {
						case Enciphered:
							if (this.secureMessaging) {
								// check the MAC
								if (!verifyMac(response)) {
									throw new DESFireException(decodeString(key[65], (byte) -key[607], 1713), 1);
								}
								// The last 8 bytes are the MAC checked above; only the bytes
								// before them are decrypted.
								response.responseData = decryptData(Arrays.copyOfRange(response.responseData, 0, response.responseData.length - 8));
								// drop the last byte, then trailing zero bytes
								i = response.responseData.length;
								if (i != 0) {
									do {
										i--;
									} while (response.responseData[i - 1] == 0);
								}
								response.responseData = Arrays.copyOfRange(response.responseData, 0, i);
								// An expectedLength of -1 means no length is imposed. A larger
								// value makes copyOfRange pad with zero bytes.
								if (response.expectedLength != -1)
									response.responseData = Arrays.copyOfRange(response.responseData, 0, response.expectedLength);
							} else {
								response.responseData = decryptData(response.responseData);
								// drop trailing bytes, keeping at least two
								i = response.responseData.length;
								if (i != 0) {
									do {
										// At least two bytes are kept so the Native branch still
										// has its 2-byte CRC16 to check.
										if (i <= 2) {
											break;
										}
										i--;
									} while (response.responseData[i - 1] == 0);
								}
								response.responseData = Arrays.copyOfRange(response.responseData, 0, i);
								if (authType == AuthType.Native) {
									if (CustomModules.getUtility().checkCRC16(response.responseData)) {
										response.responseData = Arrays.copyOfRange(response.responseData, 0, i - 2);
									} else {
										throw new DESFireException(decodeString(key[78], (byte) -key[607], 2572), 1);
									}
								} else {
									// The CRC32 covers the data, then statusLow, then the 4
									// trailing CRC bytes.
									responseData = Arrays.copyOfRange(response.responseData, 0, response.responseData.length - 4);
									if (CustomModules.getUtility()
										.checkCRC32(CustomModules.getUtility().append(new byte[][] { responseData, { response.statusLow },
										Arrays.copyOfRange(response.responseData, response.responseData.length - 4, response.responseData.length) })
										))
										{
										response.responseData = Arrays.copyOfRange(response.responseData, 0, i - 4);
									} else if (response.expectedLength != -1) {
										response.responseData = Arrays.copyOfRange(response.responseData, 0, response.expectedLength);
									}
								}
							}
						break;
						case MACed:
							// A statusHigh of -111 is 0x91 as a signed byte.
							if ((response.responseData.length == response.expectedLength - 8) ||
								(response.responseData.length == response.expectedLength - 4) ||
								(this.commandSet != DESFireEV1.CommandSet.ISO) || (response.statusHigh == -111) ) {
								if (!verifyMac(response)) {
									throw new DESFireException(decodeString(key[65], (byte) -key[607], 1713), 1);
								}
							}
						break;
						
						case Plain:
							if ((authType != AuthType.Native) && (encryptionEnabled) &&
								(!verifyMac(response))) {
								throw new DESFireException(decodeString(key[65], (byte) -key[607], 1713), 1);
							}
						break;
						
					default:
					break;
					
					}
				}
			}
		} catch (GeneralSecurityException err) {
			// Security failures are rethrown as DESFireException with code 1.
			throw new DESFireException(err, decodeString(key[129], (byte) -key[607], 3761), 1);
		}
	}
	
	/*
	 * Pads data to the cipher block size; with secure messaging the padding starts with 0x80.
	 */
	@Override
	final byte[] padData(final byte[] plainText, final int paddedLenIn) {
		// Null and empty input are returned unchanged.
		if (plainText == null) {
			return plainText;
		}
		if (plainText.length == 0) {
			return plainText;
		}
		int paddedLen = 0;
		// Blocks are 16 bytes for AES and 8 otherwise. For example, 5 bytes with paddedLenIn 4
		// under AES give (16 - 9 % 16) % 16 = 7, so the buffer is 16 bytes; bytes after the copied
		// data stay zero.
		if (authType == AuthType.AES) {
			paddedLen = (16 - (plainText.length + paddedLenIn) % 16) % 16;
		} else {
			paddedLen = (8 - (plainText.length + paddedLenIn) % 8) % 8;
		}
		if (paddedLen > 0) {
			byte[] algoInput = new byte[plainText.length + paddedLenIn + paddedLen];
			System.arraycopy(plainText, 0, algoInput, 0, plainText.length);
			// Without secure messaging the padding is all zero bytes.
			if (this.secureMessaging) {
				algoInput[plainText.length] =  (byte) 0x80;
			}
			return algoInput;
		} 
		// When the input is already block-aligned, secure messaging still adds a whole 16-byte
		// block so the 0x80 marker has room. For example, 16 bytes become 32.
		if (this.secureMessaging) {
			byte[] algoInput = new byte[plainText.length + paddedLenIn+ 16];
			System.arraycopy(plainText, 0, algoInput, 0, plainText.length);
			algoInput[plainText.length] =  (byte) 0x80;
			return algoInput;
		}
		return plainText;
	}
	
	/*
	 * With secure messaging, selects the derived IV before encrypting.
	 */
	@Override
	final byte[] encryptData(final byte[] apdu, int intType) throws GeneralSecurityException {
		
		// Type 1 copies sessionKeyEnc into the IV and any other type copies sessionKeyMac. Both
		// are assigned only in transceiveChained after a secure response, so they must be set
		// before this runs.
		if (this.secureMessaging) {
			if (intType == 1) {
				this.sessionIv = Arrays.copyOfRange(this.sessionKeyEnc, 0, this.sessionKeyEnc.length);
			} else {
				this.sessionIv = Arrays.copyOfRange(this.sessionKeyMac, 0, this.sessionKeyMac.length);
			}
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331),
				decodeString(key[1818], (byte) -key[542], 3442) + CustomModules.getUtility().byteToHexString(this.sessionIv));
		return super.encryptData(apdu,intType);
	}
	
	/**
	 * Compute cmac.
	 * @param value the value
	 * @param keyIn the key
	 * @param aesSession the aes session
	 * @return the first 8 bytes of the MAC
	 * @throws GeneralSecurityException
	 */
	private byte[] computeCmac(byte[] value,byte[] keyIn, boolean aesSession) throws GeneralSecurityException {
		byte[] cmac;
		byte []ivBackup = null;
		if(aesSession) {
			this.sessionIv = new byte[16];
		} else {
			this.sessionIv = new byte[8];
		}
		Arrays.fill(this.sessionIv, (byte) 0);
		// The caller's session key is restored before returning.
		byte[] backupKey =  Arrays.copyOfRange(this.sessionKey, 0, this.sessionKey.length);
		// cachedIv is swapped for keyIn only when it is already set, and it is restored
		// afterwards.
		if(this.cachedIv != null) {
			ivBackup = Arrays.copyOfRange(this.cachedIv, 0, this.sessionKey.length);
			this.cachedIv = Arrays.copyOfRange(keyIn, 0, keyIn.length);
		}
		this.sessionKey = Arrays.copyOfRange(keyIn, 0, keyIn.length);
		// A DES key shorter than 24 bytes gets its first 8 bytes appended. A 16-byte K1 K2 becomes
		// K1 K2 K1.
		if(!aesSession && this.sessionKey.length < 24) {
			this.sessionKey = CustomModules.getUtility().append((new byte[][] { this.sessionKey, Arrays.copyOfRange(this.sessionKey, 0, 8) }));
		}
		if(aesSession) {
			this.sessionIv = new byte[16];
			Arrays.fill(this.sessionIv, (byte) 0);
			cmac = cipher.getCMAC(this.sessionKey, value);
		} else {
			cmac = computeDesCmac(value);
		}
		if(aesSession) {
			// keep the odd-indexed bytes of the MAC
			int intr =0;
			for(int i = 1; i < 16; i = i + 2) {
				cmac[intr] = cmac[i];
				intr=intr+1;
			}
		}
		// Both branches return 8 bytes.
		byte [] macBufferRet = Arrays.copyOfRange(cmac, 0, 8);
		this.sessionKey =  Arrays.copyOfRange(backupKey, 0, backupKey.length);
		if(ivBackup != null)
		this.cachedIv = ivBackup;
		return macBufferRet;
	}
	
	
	@Override
	public final byte[] generateDAMEncKey(final byte damKeyNo,final byte damKeyVer,final byte masterKeyNo,final byte masterKeyVer) throws SmartCardException {	
		byte[] masterKey = modules.getKeyStore().getKey(masterKeyNo, masterKeyVer);
		byte[] masterKeyV = CustomModules.getUtility().append(masterKey, masterKeyVer);
		IKeyConstants.KeyType masterKeyType = modules.getKeyStore().getKeyEntry(damKeyNo).getKeyType();
		byte[] sKey = new byte[7];
		try {
			SecureRandom.getInstance(decodeString(key[112], key[27], (short) (decodeBase | 0xa40))).nextBytes(sKey);
		} catch (NoSuchAlgorithmException e){
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331), decodeString(key[20], key[936], 2010));
			// The method returns null when the random algorithm is unavailable.
			return null;
		}
		// The 32-byte buffer holds 7 random bytes, the master key and its version, then zeros. A
		// 16-byte key fills 7 + 16 + 1 = 24 bytes, leaving 8 zeros.
		byte[] damParameter = new byte[32];
		Arrays.fill(damParameter,(byte)0x00);
		byte[] pad = CustomModules.getUtility().append(new byte[][] { sKey, masterKeyV });
		System.arraycopy(pad, 0, damParameter, 0, pad.length);
		byte[] damKey = modules.getKeyStore().getKey(damKeyNo, damKeyVer);
		byte[] ivBackup = null;
		byte[] sessionKeyBackup = null;
		byte[] aesIvBackup = null;
		AuthType authTypeBackup = AuthType.Native;
		int keyIndexBackup=-1;
		boolean secureException=false;
		boolean encryptException=false;

		// Session state is saved only while a session is active and restored below, so using the
		// DAM key leaves the session unchanged.
		if(encryptionEnabled || this.secureMessaging) {
			ivBackup = Arrays.copyOfRange(this.sessionIv, 0, this.sessionIv.length);
			sessionKeyBackup = Arrays.copyOfRange(this.sessionKey, 0, this.sessionKey.length);
			encryptException=encryptionEnabled;
			secureException=this.secureMessaging;
			keyIndexBackup=keyIndex;
			authTypeBackup=authType;
			if(this.cachedIv != null && this.cachedIv.length != 0)
			aesIvBackup= Arrays.copyOfRange(this.cachedIv, 0, this.cachedIv.length);
		}
		if(this.modules.getKeyStore().getKeyEntry(damKeyNo).getKeyType() == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128
				|| this.modules.getKeyStore().getKeyEntry(damKeyNo).getKeyType() == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
			this.sessionIv = new byte[16];
		} else {
			this.sessionIv = new byte[8];
		}
		Arrays.fill(this.sessionIv, (byte) 0);
		this.sessionKey =  Arrays.copyOfRange(damKey, 0, damKey.length);
		byte labelByte = key[19];
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331),
				new StringBuilder().append(decodeString(key[2027], key[1563], 3420)).append(32)
				.append(decodeString(labelByte, labelByte, (short) key[1818])).toString());
		try {
			// The cipher follows the key type of the damKeyNo entry. Other types return the buffer
			// unencrypted.
			switch (masterKeyType) {
			case KEYSTORE_KEY_TYPE_2K3DES:
				damParameter = super.encryptTripleDes(damParameter,1);
				break;
			case KEYSTORE_KEY_TYPE_DES:
				damParameter = super.encryptSingleDes(damParameter,1);
				break;
			case KEYSTORE_KEY_TYPE_AES128:
				damParameter = super.encryptData(damParameter,1);
				break;
			default:
				break;
			}
		} catch (GeneralSecurityException e) {

			// An encryption failure is only logged, and the buffer is returned as it stands.
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331), e.getMessage(), e);
		}
		if(encryptionEnabled || this.secureMessaging) {
			this.sessionIv = Arrays.copyOfRange(ivBackup, 0, ivBackup.length);
			this.sessionKey =  Arrays.copyOfRange(sessionKeyBackup, 0, sessionKeyBackup.length);
			encryptionEnabled=encryptException;
			keyIndex=keyIndexBackup;
			authType = authTypeBackup;
			this.secureMessaging=secureException;
			if(aesIvBackup != null) {
				this.cachedIv = Arrays.copyOfRange(aesIvBackup, 0, aesIvBackup.length);
			}
		}

		return damParameter;
	}
	
	
	@Override
	public String getLibraryVersion() {
		return decodeString(key[22], key[556], 3770);
	}
	
	@Override
	public boolean isCardDESFireEV1() {
		
		return false;
	}
	
	@Override
	public boolean isCardDESFireEV2() {		
		byte versionBytes[] = null;
		try {
			versionBytes = getVersion();
		} catch (DESFireException e) {
			//assume failure to getVersion means it is not a DESF
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331), e.getMessage(),e);
			return false;
		} catch (IOException e) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331), e.getMessage(),e);
			return false;
		}
		
		// A version reply of 3 bytes or fewer leads to a reconnect in the ISO command set and one
		// retry; failures there are only logged.
		if (versionBytes.length <= 3) {//card may need to be reset to ISO level if in NATIVE
			try {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331), decodeString(key[454], key[673], 1779));
				this.getReader().close();
				this.getReader().connect();
				setCommandSet(CommandSet.ISO);
				versionBytes = getVersion();
			} catch (Exception e) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331), e.getMessage(),e);
			}
		}
		
		if (versionBytes.length > 3) {
			// Byte 3 of the version reply equal to 0x12 identifies EV2.
			switch (versionBytes[3]) {
			case 0x12://DESFire EV2
				return true;
			default:
				return false;
			}
		} else {
			return false;
		}
	}

	/*
	 * Builds a string from the encoded table.
	 */
	private static String decodeString(byte length, short seed, int offset) {
		// The result has length + 1 characters. The first is seed + 32, and each next one is the
		// previous minus (table[offset] + 1), reading the table from offset + 4.
		int current = seed;
		int last = length;
		int index = 0;
		byte[] table = key;
		offset += 4;
		last++;
		current += 32;
		byte[] out = new byte[last];
		last--;
		while (true) {
			out[index] = (byte) current;
			if (index++ == last) {
				return new String(out, 0).intern();
			}
			byte step = table[offset];
			offset++;
			current = current + -step - 1;
		}
	}
}

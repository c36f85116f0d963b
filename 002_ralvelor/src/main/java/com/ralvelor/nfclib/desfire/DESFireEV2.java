package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Adds EV2 authentication to DESFireEV1: a transaction identifier, a command counter and two
 * derived session keys, plus command bytes with bit 7 set while authenticated in mode 1.
 *
 * This class implements API for MIFARE DESFire EV2 cards on top of DESFireEV1.
 * EV2 card variant on top of DESFireEV1. It adds a secure-messaging flag and a cached IV, and the
 * DAM MAC methods below snapshot and restore both.
 * Extends DESFireEV1 so that, with a nonzero securityLevel and authenticatedMode 1, every file and
 * value operation sends its file number with bit 7 set. After each call returns, it passes that
 * operation's TMI record to TMIUtils.collectTMI.
 * Adds secure-messaging state: a command counter and transaction identifier that go into every MAC
 * input, and record-file commands that change their file number when authenticated in mode 0x01.
 */
public class DESFireEV2 extends DESFireEV1 implements IDESFireEV2{

    // 1 while the secondary application is active, 0 otherwise
    /**
     * Only the value 1 switches the overrides below to file numbers with bit 7 set.
     * When this is 0x01 and currentKeyNo is not 0, record-file commands set bit 7 of the file
     * number.
     */
    private int authenticatedMode = 0;
    /**
     * Set true only at the end of a successful authenticateEV2 that does not reset; a continued
     * authentication (contAuthenticate) is refused while it is false.
     * When true, the command codes listed in getCommunicationType and the delegated-info request are
     * sent MACed. Every application select clears it.
     */
    private boolean secureMessaging = false;
    
    /** The transaction id. */
    private byte[] transactionId = null;
    /**
     * Starts at 0 after a first (non-continued) authenticateEV2. transceiveChained and
     * transceiveSecure advance it after exchanges that return data, and it enters every
     * secure-messaging MAC input and session vector as two bytes. The DAM MAC methods save and
     * restore it because they send nothing to the card.
     */
    private int commandCounter = 0;
    /**
     * After a successful authenticateEV2 it holds the CMAC of the 5A A5 session vector.
     * calculateMacByType uses it as the CMAC key while secureMessaging is true. computeCmac and
     * the DAM methods swap it out for a while and then put it back.
     */
    private byte[] cachedIv = null;
    /** Value derived from the A5 5A label, used as IV when encrypting with type 1. */
    private byte[] sessionKeyEnc = null;
    /** Value derived from the 5A A5 label, used as IV for the other encryption types. */
    private byte[] sessionKeyMac = null;
    /**
     * Mixed into one decodeString offset in authenticateEV2's logging.
     */
    private static int offsetBase = 47;

  /**
   * Stores various data elements related to Delegated Application Management
   * (DAM) slot.
   * Immutable holder; as a non-static inner class, it can only be created through a DESFireEV2
   * instance.
   * 
   *
   */
  public class DelegatedInfo {
    /**
     * Set once by the constructor. getDelegatedInfo fills them from the card answer: version from
     * byte 0, quota from bytes 1-2, free blocks from bytes 3-4 and the application id from bytes
     * 5-7.
     */
    private byte damSlotVersion = 0;
    private short quotaLimit = 0;
    private short freeBlocks = 0;
    private int appId = 0;

    /**
     * Creates a delegated information with given parameters.
     * 
     * @param damSlotVersion
     * @param quotaLimit
     * @param freeBlocks
     * @param appId
     */
    public DelegatedInfo(byte damSlotVersion, short quotaLimit, short freeBlocks, int appId) {
      super();
      this.damSlotVersion = damSlotVersion;
      this.quotaLimit = quotaLimit;
      this.freeBlocks = freeBlocks;
      this.appId = appId;
    }

    /**
     * Returns the DAM slot version.
     * 
     * @return DAM slot version.
     */
    public final byte getDamSlotVersion() {
      return damSlotVersion;
    }

    /**
     * Returns the quota limit for the slot.
     * 
     * @return Quota limit.
     */
    public final short getQuotaLimit() {
      return quotaLimit;
    }

    /**
     * Returns the total number of free blocks (including any quota reserved) in
     * the slot.
     * 
     * @return free blocks.
     */
    public final short getFreeBlocks() {
      return freeBlocks;
    }

    /**
     * Returns the application ID.
     * 
     * @return application ID.
     */
    public final int getAppId() {
      return appId;
    }
  }

    /**
     * The command byte gets bit 7 only when authState is nonzero and authenticatedMode is 1, so
     * 0x3D goes out as 0xBD. In any other state the code passes through unchanged. issueCommand
     * below applies the same rule.
     */
    @Override
    final void sendCommand(int command) throws DESFireException, IOException {
        super.sendCommand((authState != 0 &&
                authenticatedMode == 1) ?
                (byte) (command | 0x80) : command);
    }

    @Override
    final void issueCommand(int command) throws DESFireException, IOException {
        super.issueCommand((authState != 0 &&
                authenticatedMode == 1) ?
                (byte) (command | 0x80) : command);
    }

    /**
     * loginCommandReceived is fixed from the state at entry: the connection is not authenticated
     * and the code is 1 to 4. In that case resetAuthentication runs after the parent call returns,
     * and it does not run if the parent throws. The bit-7 rule matches sendCommand.
     */
    @Override
    final void sendCommandAndCheckAuth(int command) throws DESFireException, IOException {
        byte loginCommandReceived = (authState == 0 &&
        	((command == 1) || 
        	(command == 2) ||
        	(command == 3) ||
        	(command == 4))) ? (byte) 1 : 0;
        super.sendCommandAndCheckAuth((authState != 0 &&
                authenticatedMode == 1) ?
                (byte) (command | 0x80) : command);
        if (loginCommandReceived == 1) {
            resetAuthentication();
        }
    }

    /**
     * The parent's three-argument form builds the byte, with isTransactionMACFileEnabled passed
     * through. This method then sets bit 4 when multiAppKeySetting is true, so 0x03 becomes 0x13.
     */
    @Override
    public byte formatApplicationKeySettingTwo(byte keyCount, byte maxKeys, boolean multiAppKeySetting, boolean isTransactionMACFileEnabled) {
        byte applicationKeySettings = super.formatApplicationKeySettingTwo(keyCount, maxKeys, isTransactionMACFileEnabled);
        return multiAppKeySetting ? (byte) (applicationKeySettings | (1 << 4)) : applicationKeySettings;
    }

    /**
     * The card first sends its encrypted challenge. The host answers with its random A followed by
     * the card's random B rotated left, and the card returns A rotated, which proves it holds the
     * same key. Both randoms then feed the session-key derivation. A cmdset of 1 to 4 runs the
     * full exchange but ends by clearing all authentication state instead of starting secure
     * messaging.
     */
    @Override
    public final void authenticateEV2(boolean contAuthenticate, int keyNumber, byte version, int cmdset, byte[] input, byte option, byte[] randA)
            throws IOException, GeneralSecurityException, SmartCardException {
        try {
            // A continued authentication needs a running secure-messaging session. The check runs
            // before any logging, key loading or card traffic.
            if (contAuthenticate && !secureMessaging) {
                throw new SmartCardException(decodeString((byte) encodedTable[122], (byte) encodedTable[457], 1331), 2);
            }
            // A null input counts as no extra data, so the first frame carries a zero length byte
            // and no bytes after it.
            if (input == null) {
                input = new byte[0];
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331),
                    decodeString((byte) encodedTable[170], (byte) encodedTable[2372], 3340) + contAuthenticate
                    + decodeString((byte) encodedTable[14], (byte) encodedTable[1580], 3052) + keyNumber
                    + decodeString((byte) encodedTable[120], (byte) encodedTable[1580], 1845) + version
                    + decodeString((byte) encodedTable[129], (byte) encodedTable[130], 661) + cmdset
                    + decodeString((byte) encodedTable[6], (byte) encodedTable[1192], (short) encodedTable[1818]) + (byte) input.length
                    + decodeString((byte) encodedTable[112], (byte) -encodedTable[693], 2662) + CustomModules.getUtility().byteToHexString(input)
                    + decodeString((byte) encodedTable[17], (byte) -encodedTable[867], (short) ((byte) -encodedTable[867] | 0x8a2)) + option
                    + decodeString((byte) encodedTable[129], (byte) encodedTable[212], 2401) + CustomModules.getUtility().byteToHexString(randA)
                    + decodeString((byte) encodedTable[120], (byte) -encodedTable[638], (short) ((byte) -encodedTable[638] | 0x392)) + false);
            // fixedCmd begins as the key byte the caller asked for. It is what the card receives,
            // and on success it is stored in authenticatedKeyNo.
            int fixedCmd = cmdset;
            // Authenticating with one of these key numbers drops the authentication state afterwards
            boolean resetAfterAuth = false;
            // For these four values the method still exchanges both frames and derives keys, but
            // resetAuthentication discards them before returning, and no license count is taken.
            if (cmdset == 1 || cmdset == 2 || cmdset == 3 || cmdset == 4) {
                resetAfterAuth = true;
            }
            if (!resetAfterAuth && contAuthenticate && !secureMessaging) {
                throw new DESFireException(decodeString((byte) 99, (byte) encodedTable[1563], 478), 2);
            }
            // The key is loaded using the caller's keyNumber, version, option and randA. The
            // key-type check on the next line reads the keystore entry for the same keyNumber.
            byte[] key = loadKey(keyNumber, version, option, randA);
            // Only AES-128 keystore entries are accepted. Other types fail with code 2 before
            // anything is sent.
            if (modules.getKeyStore().getKeyEntry(keyNumber).getKeyType() != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128) {
                throw new DESFireException(decodeString((byte) encodedTable[999], (byte) encodedTable[1563], (short) ((byte) encodedTable[1563] | 0x5d0)), 2);
            }
            // With an authenticated session in mode 1, the key byte goes out with bit 7 set, so
            // key 2 becomes 0x82. The resetting cmdset values 1 to 4 are sent unchanged.
            if (authState != 0 && !resetAfterAuth && authenticatedMode == 1) {
                fixedCmd = (byte) (cmdset | 0x80);
            }
            // Secure messaging is switched off before the exchange so that the session being
            // replaced takes no part in it. If a later step throws, the flag stays false.
            secureMessaging = false;
            // Both fields start as copies of the long-term key. Derived values replace them only
            // once the card's answer has been checked.
            sessionKey = Arrays.copyOf(key, key.length);
            cachedIv = Arrays.copyOf(key, key.length);
            byte[] cardResponse;
            if (!contAuthenticate) {
                // The first frame is 0x71, the key byte, the input length and the input bytes. Key
                // 0 with no input gives 71 00 00.
                byte[] cmd = CustomModules.getUtility().append((byte) 113, new byte[][]{{(byte) fixedCmd, (byte) input.length}, input});
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[143], (byte) encodedTable[170], 762) + CustomModules.getUtility().byteToHexString(cmd));
                // In the ISO command set the native frame is wrapped, and the two trailing status
                // bytes are cut from the answer. In native mode the leading status byte is cut
                // instead.
                if (getCommandSet() == DESFireEV1.CommandSet.ISO) {
                    byte[] response = modules.getTransceive().apduExchange(wrapNativeCommand(cmd));
                    checkResponse(response);
                    cardResponse = Arrays.copyOfRange(response, 0, response.length - 2);
                } else {
                    byte[] response = modules.getTransceive().apduExchange(cmd);
                    checkResponse(response);
                    cardResponse = Arrays.copyOfRange(response, 1, response.length);
                }
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[616], (byte) encodedTable[170], 291) + CustomModules.getUtility().byteToHexString(cardResponse));
            } else {
                // A continued authentication sends 0x77 and the key byte only, with no length byte
                // or extra data.
                byte[] cmd = CustomModules.getUtility().append((byte) 119, new byte[]{(byte) fixedCmd});
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[332], (byte) encodedTable[628], 3742) + CustomModules.getUtility().byteToHexString(cmd));
                if (getCommandSet() == DESFireEV1.CommandSet.ISO) {
                    byte[] response = modules.getTransceive().apduExchange(wrapNativeCommand(cmd));
                    checkResponse(response);
                    cardResponse = Arrays.copyOfRange(response, 0, response.length - 2);
                } else {
                    byte[] response = modules.getTransceive().apduExchange(cmd);
                    checkResponse(response);
                    cardResponse = Arrays.copyOfRange(response, 1, response.length);
                }
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[556], (byte) encodedTable[628], (short) encodedTable[20]) + CustomModules.getUtility().byteToHexString(cardResponse));
            }
            // scratch is a fresh 16-byte buffer. It is zeroed again before each cryptographic step
            // below.
            scratch = new byte[16];

            Arrays.fill(scratch, (byte) 0);
            byte[] inputEncrypted = new byte[16];
            // These 16 fresh random bytes are the host's random A. They are used three ways: in
            // the reply, for the rotation check and in the key derivation.
            new SecureRandom().nextBytes(inputEncrypted);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[352], (byte) encodedTable[341], 2461) + inputEncrypted.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(inputEncrypted));
            // Mode 2 of encryptGeneric turns the card's 16-byte answer into the card's random B.
            byte[] randB = super.encryptGeneric(cardResponse, 2);
            
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[352], (byte) encodedTable[341], (short) (offsetBase | 0x880)) + randB.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(randB));
            // Rotating B left by one byte moves b0 to the end, giving b1..b15 b0. Appended after
            // A, it forms the 32-byte reply.
            byte[] rotatedB = CustomModules.getUtility().rotateOneByteLeft(randB);
            byte[] xor = CustomModules.getUtility().concat(inputEncrypted, rotatedB);

            Arrays.fill(scratch, (byte) 0);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[129], (byte) encodedTable[341], (short) ((byte) encodedTable[341] | 0xa24)) + xor.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(xor));
            // Mode 1 of encryptGeneric turns the 32-byte reply into what goes out with the
            // additional-frame code 0xAF.
            byte[] encryptedXor = super.encryptGeneric(xor, 1);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[22], (byte) encodedTable[626], 1805) + encryptedXor.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(encryptedXor));
            try {
                byte[] plain_text;
                // Native mode sends AF and the 32 bytes. ISO mode wraps them as 90 AF 00 00, Lc
                // 0x20 (16 shifted left once), the data and Le 00. The status bytes are then cut
                // from the opposite end in each case.
                switch (communicationType) {
                    case Native: {
                        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[78], (byte) encodedTable[2372], 2195));
                        byte[] response = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) -81, encryptedXor));
                        checkResponse(response);
                        plain_text = Arrays.copyOfRange(response, 1, response.length);
                        break;
                    }

                    case ISO: {
                        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[78], (byte) encodedTable[2372], 2195));
                        byte[] response = modules.getTransceive().apduExchange(CustomModules.getUtility().append(new byte[][]{{-112, -81, 0, 0, (byte) (inputEncrypted.length << 1)}, encryptedXor, {0}}));
                        checkResponseIso(response);
                        plain_text = Arrays.copyOfRange(response, 0, response.length - 2);
                        break;
                    }

                    // Other communication types fail with code 3, after the first frame has
                    // already reached the card.
                    default:
                        throw new DESFireException(decodeString((byte) encodedTable[964], (byte) encodedTable[2372], 814), 3);
                }

                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[352], (byte) encodedTable[341], 2238) + plain_text.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(plain_text));
                Arrays.fill(scratch, (byte) 0);
                // Mode 2 yields the card's final answer. On a first authentication it starts with
                // the 4-byte transaction identifier, followed by A rotated in bytes 4 to 19.
                byte[] decryptedText = super.encryptGeneric(plain_text, 2);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[129], (byte) -encodedTable[693], (short) ((byte) -encodedTable[693] | 0xcaa)) + decryptedText.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(decryptedText));
                byte[] receivedA;
                // A continued authentication answers with A rotated alone, so the whole decrypted
                // text is compared.
                if (contAuthenticate) {
                    receivedA = decryptedText;
                } else {
                    // the first authentication answers with TI (4 bytes) followed by the rotated RndA
                    receivedA = Arrays.copyOfRange(decryptedText, 4, 20);
                }
                // The host rotates its own A the same way. Only an exact 16-byte match passes.
                byte[] rotatedA = CustomModules.getUtility().rotateOneByteLeft(inputEncrypted);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[14], (byte) encodedTable[341], 272) + CustomModules.getUtility().byteToHexString(rotatedA));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[14], (byte) encodedTable[341], 136) + CustomModules.getUtility().byteToHexString(receivedA));
                // On a mismatch, all authentication state is cleared before the code-1 exception,
                // so the caller has to start a fresh, non-continued authentication.
                if (!Arrays.equals(rotatedA, receivedA)) {
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[142], (byte) encodedTable[457], (short) ((byte) encodedTable[457] | 0x60a)));
                    resetAuthentication();
                    throw new DESFireException(decodeString((byte) -encodedTable[542], (byte) encodedTable[9], 2242), 1);
                }
                // Only a first authentication takes the new transaction identifier and restarts
                // the counter at 0. A continued one keeps both.
                if(!contAuthenticate){
                    transactionId = Arrays.copyOfRange(decryptedText, 0, 4);
                    commandCounter = 0;
                }

                // session vectors: 0xA55A / 0x5AA5 || 00 01 00 80 || mix of RndA and RndB
                Arrays.fill(scratch, (byte) 0);

                // Each input is 32 bytes: the 6-byte label, A[0..1] (2), A[2..7] xor B[0..5] (6),
                // B[6..15] (10) and A[8..15] (8). The two inputs differ only in their first two
                // bytes.
                byte[] key1 = CustomModules.getUtility().append(new byte[][]{
                        {-91, 90, 0, 1, 0, -128},
                        Arrays.copyOfRange(inputEncrypted, 0, 2), CustomModules.getUtility().xor(Arrays.copyOfRange(inputEncrypted, 2, 8), Arrays.copyOfRange(randB, 0, 6)),
                        Arrays.copyOfRange(randB, 6, 16), Arrays.copyOfRange(inputEncrypted, 8, 16)});
                byte[] key2 = CustomModules.getUtility().append(new byte[][]{
                        {90, -91, 0, 1, 0, -128},
                        Arrays.copyOfRange(inputEncrypted, 0, 2), CustomModules.getUtility().xor(Arrays.copyOfRange(inputEncrypted, 2, 8), Arrays.copyOfRange(randB, 0, 6)),
                        Arrays.copyOfRange(randB, 6, 16), Arrays.copyOfRange(inputEncrypted, 8, 16)});

                Arrays.fill(scratch, (byte) 0);
                // Both CMACs are keyed with sessionKey while it still holds the long-term key.
                // That is why both are computed before the next assignment replaces it.
                byte[] cmac = crypto.getCMAC(sessionKey, key1);
                Arrays.fill(scratch, (byte) 0);
                cachedIv = crypto.getCMAC(sessionKey, key2);

                // From here on sessionKey is the derived encryption key. cachedIv holds the
                // derived MAC key that calculateMacByType uses during secure messaging.
                sessionKey = cmac;
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[454], (byte) encodedTable[457], (short) ((byte) encodedTable[457] | 0xc98)));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[332], (byte) encodedTable[457], 4014));

                if(!contAuthenticate){
                    // keys derived from the transaction identifier and the command counter
                    byte[] ses1 = CustomModules.getUtility().append(new byte[][]{
                            {-91, 90},
                            transactionId, encodeCounter(commandCounter, 2), {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}});
                    Arrays.fill(scratch, (byte) 0);
                    // Each 16-byte vector (2-byte label, 4-byte TI, 2-byte counter of 0, 8 zeros)
                    // is encrypted under the new sessionKey. This step has to come after the
                    // assignment above.
                    sessionKeyEnc = encryptWithSessionKey(ses1);
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[17], (byte) encodedTable[48], (short) ((byte) encodedTable[48] | 0x388)));

                    byte[] ses2 = CustomModules.getUtility().append(new byte[][]{
                            {90, -91},
                            transactionId, encodeCounter(commandCounter, 2), {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,}});
                    Arrays.fill(scratch, (byte) 0);
                    sessionKeyMac = encryptWithSessionKey(ses2);
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[120], (byte) encodedTable[9], (short) ((byte) encodedTable[9] | 0x881)));
                }

                Arrays.fill(scratch, (byte) 0);
                // The reset runs after the derivation, so the new keys, TI and counter are
                // discarded. The method returns without setting secureMessaging or counting a
                // license use.
                if (resetAfterAuth) {
                    resetAuthentication();
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[936], (byte) encodedTable[2372], 1069));
                    return;
                }

                // Secure messaging starts only here, after every check has passed.
                // authenticatedKeyNo receives the byte actually sent, including bit 7 if it was
                // set.
                secureMessaging = true;
                authenticatedKeyNo = fixedCmd;
                authType = DESFireEV1.AuthType.AES;

                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[936], (byte) encodedTable[2372], 1069));
                // Counted once for each successful authentication that does not reset.
                LicenseManager.incrementCounter();
                return;

            } catch (GeneralSecurityException e) {
                // Cryptographic failures during the exchange become code 1 with the cause
                // attached. secureMessaging stays false from the earlier step.
                throw new DESFireException(e, decodeString((byte) encodedTable[47], (byte) encodedTable[2372], 277), 1);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Index errors while slicing short card answers are reported as DESFireException code
            // 0. The other methods in this class use the same handler.
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465), 0);
        }
    }

    /**
     * Sends 0xFC in frames, using the communication type getCommunicationType picks; that is MACed
     * while secure messaging is on. After the response is processed, authState is set to 0, and
     * secureMessaging, keys and counter keep their values.
     */
    @Override
    public void format() throws IOException, DESFireException {
        try {
            final ApduCommand apduCommand =
                    new ApduCommand((byte) 0xFC, getCommunicationType((byte) 0xFC), getCommandSet());
            DESFireResponse response = new DESFireResponse
                    (getCommunicationType((byte) 0xFC), getCommandSet());
            transceiveChained(apduCommand, response);
            response.processFrames();
            authState = 0;
            modules.getInternalLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331),
                    decodeString((byte) encodedTable[933], (byte) encodedTable[118], 1137));
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465),
                    0);
        }
    }

    // four zero bytes, the length byte, the data and a trailing zero byte
    private static byte[] prefixWithLength(byte[] iv) {
        // Worked example: a 3-byte input gives 00 00 00 00 03 x y z 00, nine bytes in all. The
        // length is cast to a byte, so only its low 8 bits are kept.
        byte[] ivprefix = Arrays.copyOf(new byte[]{}, 4);
        ivprefix = CustomModules.getUtility().append(ivprefix, (byte) iv.length);
        byte[] iv_length =
                CustomModules.getUtility().append(new byte[][]{ivprefix, iv});
        iv_length = CustomModules.getUtility().append(new byte[][]{iv_length, {0}});
        return iv_length;
    }

    /**
     * Encrypts with the current sessionKey, using the transformation and key algorithm named by
     * decodeString. authenticateEV2 calls it only after sessionKey holds the derived key, and
     * always with one 16-byte block.
     */
    private byte[] encryptWithSessionKey(byte[] lc_e_depl_ks) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(
                decodeString((byte) encodedTable[269], (byte) encodedTable[1818], 923));
        byte algorithmKey = (byte) encodedTable[1818];
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(sessionKey, decodeString((byte) encodedTable[13], algorithmKey,
                        (short) (algorithmKey | 0xa4c))));
        return cipher.doFinal(lc_e_depl_ks);
    }

    /**
     * Bit 7 is added under the same condition as the command overrides, so key 1 becomes 0x81. The
     * parent performs the exchange.
     */
    @Override
    public final byte[] getKeyVersion(int keyNo) throws IOException, DESFireException {
        int no = keyNo;
        if (authState != 0 && authenticatedMode == 1) {
            // flag the key number while authenticated in EV2 mode
            no = (byte) (keyNo | 0x80);
        }
        return super.getKeyVersion(no);
    }

    /**
     * The key byte gets bit 7 in an authenticated mode-1 session and always gets bit 6. Key 3
     * gives 0x43 without authentication and 0xC3 in mode 1. The request goes out plain and the
     * answer is processed as MACed.
     */
    @Override
    public byte[] getKeySetVersion(byte keyNo, byte keyType, boolean useMac) throws IOException, DESFireException {
        try{
            byte no = keyNo;
            if (authState != 0 && authenticatedMode == 1) {
                no = (byte) (keyNo | 0x80);
            }
            no = (byte) (no | 0x40);
            byte firstKey = (byte) encodedTable[48];
            byte secondKey = (byte) encodedTable[407];
            modules.getLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331),
                    decodeString(firstKey, secondKey, (short) (secondKey | 0xc90)) + no);
            // The 0 to 14 range check applies only while authenticated. It tests the caller's
            // keyNo, not the flagged byte that is sent.
            if (authState != 0) {
                if (keyNo < 0 || keyNo > 14) {
                    throw new DESFireException(
                            decodeString((byte) encodedTable[27], (byte) encodedTable[407], 3210), 2);
                }
            }
            ApduCommand cmd = new ApduCommand((byte) 0x64, new byte[]{no, keyType},
                    CommunicationType.Plain, getCommandSet());
            DESFireResponse response = new DESFireResponse(CommunicationType.MACed,
                    getCommandSet());
            transceiveChained(cmd, response);
            response.processFrames();
            byte[] keyVersionsData = response.responseData;
            modules.getLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331),
                    decodeString((byte) encodedTable[65], (byte) encodedTable[407], 963) +
                            CustomModules.getUtility().byteToHexString(keyVersionsData));
            return keyVersionsData;
        }catch (ArrayIndexOutOfBoundsException e) {
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465),
                    0);
        }
    }

    /**
     * The current settings are read from the card first. Transaction-MAC files go to the parent's
     * seven-argument form, with the file's present communication type in place of commType. Other
     * files send 0x5F with the file number, enciphered unless the file's present mode is plain,
     * and the answer is read plain.
     */
    @Override
    public final void changeFileSettings(final int fileNo, final CommunicationType commType,
                                         final int readKey, final int writeKey,
                                         final int readWriteKey,
                                         final int changeKey, final byte fileOption,
                                         final byte[] additionalAccessRights)
            throws IOException, DESFireException {
        try{
            DESFireFile.FileSettings fileSettings;
            // A null settings object becomes a NullPointerException before any change command is
            // sent.
            if((fileSettings = getFileSettings(fileNo))== null) {
                throw new NullPointerException(
                        decodeString((byte) -encodedTable[600], (byte) encodedTable[130], 3782));
            }

            if (fileSettings.fileType == DESFireFile.FileType.TransactionMac) {
                super.changeFileSettings(fileNo, commType, readKey, writeKey, readWriteKey,
                        changeKey, fileSettings.communicationType);
                return;
            }
            ApduCommand apdu;
            if (fileSettings.communicationType == CommunicationType.Plain) {
                apdu = new ApduCommand((byte) 0x5F, new byte[]{(byte) fileNo},
                        CustomModules.getUtility().append(new byte[][]{}), CommunicationType.Plain, commandSet);
            } else {
                apdu = new ApduCommand((byte) 0x5F, new byte[]{(byte) fileNo},
                        CustomModules.getUtility().append(new byte[][]{}), CommunicationType.Enciphered, commandSet);
            }
            DESFireResponse response =
                    new DESFireResponse(CommunicationType.Plain, commandSet);
            transceiveChained(apdu, response);
            response.processFrames();
            modules.getLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331),
                    decodeString((byte) encodedTable[1818], (byte) encodedTable[130], 3114));
        }catch (ArrayIndexOutOfBoundsException e) {
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465),
                    0);
        }
    }

    /**
     * Only authState changes, to -1. Because the overrides test authState != 0, that value still
     * counts as authenticated. Keys, counter and secureMessaging keep their values.
     */
    @Override
    public final void deSelectApp() {
        authState = -1;
    }

    /**
     * Key set 0 is passed to buildChangeKeyCommand, which sends the command and returns the
     * response. Only the frame processing and logging happen here.
     */
    @Override
    public final void changeKey(final int keyNoToBeChanged, final int keyNoOfAppMaster,
                                final byte oldValue, final int newKeyType,
                                final byte newKeyVersion, final KeyType newKeyAesDes,
                                final byte keyEncAlgorithm, final byte keyMacAlgorithm,
                                final byte[] newKey)
            throws IOException, GeneralSecurityException, SmartCardException {

        try{
            final DESFireResponse response =
                    buildChangeKeyCommand(0, keyNoToBeChanged,
                            keyNoOfAppMaster, oldValue, newKeyType, newKeyVersion, newKeyAesDes,
                            keyEncAlgorithm, keyMacAlgorithm, newKey);
            response.processFrames();
            modules.getLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331),
                    decodeString((byte) encodedTable[65], (byte) encodedTable[130], 1258));
        }catch (ArrayIndexOutOfBoundsException e) {
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465),
                    0);
        }
    }

    /**
     * Without secure messaging the parent handles the exchange. Otherwise the input goes out under
     * code 0xC6 as plain frames, continuation frames are fetched, and when data comes back the
     * counter and both session vectors are advanced in the same way as in transceiveChained.
     */
    @Override
    final DESFireResponse transceiveSecure(byte[] input) throws
            DESFireException, IOException {
        if (!secureMessaging) {
            return super.transceiveSecure(input);
        }
        final ApduCommand cmd = new ApduCommand((byte) 0xC6, input,
                CommunicationType.Plain, getCommandSet());
        DESFireResponse response = new DESFireResponse
                (CommunicationType.Plain, getCommandSet());
        // All command frames are sent before any response continuation is requested. The second
        // loop runs until the response reports no more frames.
        while (cmd.hasNext) {
            response.addFrame(modules.getTransceive().apduExchange(cmd.buildApdu()));
        }
        while (response.hasMoreFrames) {
            response.addFrame(modules.getTransceive().apduExchange(response.buildCommand()));
        }
        response.processFrames();
        // The counter advances only when the response carries data. Counter 258 gives the bytes 02
        // 01.
        if (secureMessaging && response.responseData != null) {
            commandCounter++;
            // derive fresh session keys from the transaction id and the counter (little endian)
            byte[] counterBytes = new byte[2];
            for (int i = 0; i < 2; i++) {
                counterBytes[i] = (byte) (commandCounter >> (i << 3));
            }
            byte[] encInput = CustomModules.getUtility().append(new byte[][]{
                    new byte[]{(byte) 0xA5, (byte) 0x5A},
                    transactionId,
                    counterBytes,
                    new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00}});
            // initVector is zeroed before each vector so that each one is a single-block
            // encryption under a zero IV. Calling super.encryptData skips this class's override,
            // which would otherwise load the previous vectors as the IV.
            Arrays.fill(initVector, (byte) 0);
            try {
                sessionKeyEnc = super.encryptData(encInput, 1);
            } catch (GeneralSecurityException e) {
                throw new DESFireException(e.getMessage(), 1);
            }
            byte[] macInput = CustomModules.getUtility().append(new byte[][]{
                    new byte[]{(byte) 0x5A, (byte) 0xA5},
                    transactionId,
                    counterBytes,
                    new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00}});
            Arrays.fill(initVector, (byte) 0);
            try {
                sessionKeyMac = super.encryptData(macInput, 1);
            } catch (GeneralSecurityException e) {
                throw new DESFireException(e.getMessage(), 1);
            }
        }
        return response;
    }

    /**
     * Same as changeKey, but the caller chooses the key set that buildChangeKeyCommand targets.
     */
    @Override
    public final void ev2ChangeKey(final int keySetNo, final int keyNoToBeChanged,
                                   final int keyNoOfAppMaster, final byte oldValue,
                                   final int newKeyType, final byte newKeyVersion,
                                   final KeyType newKeyAesDes, final byte keyEncAlgorithm,
                                   final byte keyMacAlgorithm, final byte[] newKey)
            throws IOException, GeneralSecurityException, SmartCardException {
        try{
            final DESFireResponse response =
                    buildChangeKeyCommand(keySetNo, keyNoToBeChanged,
                            keyNoOfAppMaster, oldValue, newKeyType, newKeyVersion, newKeyAesDes,
                            keyEncAlgorithm, keyMacAlgorithm, newKey);
            response.processFrames();
            modules.getLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331),
                    decodeString((byte) encodedTable[676], (byte) encodedTable[626], 3475));
        }catch (ArrayIndexOutOfBoundsException e) {
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465),
                    0);
        }
    }

    /**
     * Sends 0x56 with the key-set byte (bit 7 in an authenticated mode-1 session) and a type byte,
     * MACed in both directions, and finishCommand completes the response. The type byte comes from
     * cryptoMethod.value: -128 (0x80) gives 2, 64 gives 1, and 0 or any other value gives 0.
     */
    @Override
	public final void initializeKeySet(byte selectedKeySet, KeyType cryptoMethod) throws
	        DESFireException, IOException {
        byte no = selectedKeySet;
        try{
            if (authState != 0 && authenticatedMode == 1) {
                no = (byte) (selectedKeySet | 0x80);
            }
            byte k;
            switch (cryptoMethod.value) {
                case -128:
                    k = 2;
                    break;
                case 0:
                    k = 0;
                    break;
                case 64:
                    k = 1;
                    break;
                default:
                    k = 0;
                    break;
            }
            ApduCommand command = new ApduCommand((byte) 0x56,
                    null, new byte[]{no, k}, CommunicationType.MACed, commandSet);
            DESFireResponse response = new DESFireResponse(CommunicationType.MACed,
                    commandSet);
            transceiveChained(command, response);
            finishCommand(response);
            modules.getLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331),
                    decodeString((byte) encodedTable[209], (byte) -encodedTable[867], 3610));
        }catch (ArrayIndexOutOfBoundsException e) {
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465),
                    0);
        }
    }

    /**
     * Sends 0x57 with the key-set byte, flagged in the same way as initializeKeySet, followed by
     * verifyKC unchanged. MACed in both directions.
     */
    @Override
	public final void finalizeKeySet(byte selectedKeySet, byte verifyKC) throws
	DESFireException, IOException {
        byte no = selectedKeySet;
        try{
            if (authState != 0 && authenticatedMode == 1) {
                no = (byte) (selectedKeySet | 0x80);
            }
            ApduCommand command = new ApduCommand((byte) 0x57,
                    null, new byte[]{no, verifyKC}, CommunicationType.MACed, commandSet);
            DESFireResponse response = new DESFireResponse(CommunicationType.MACed,
                    commandSet);
            transceiveChained(command, response);
            finishCommand(response);
            modules.getLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331),
                    decodeString((byte) encodedTable[0], (byte) encodedTable[118], 3147));
        }catch (ArrayIndexOutOfBoundsException e) {
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465),
                    0);
        }
    }

    /**
     * Sends 0x55 with the key-set byte alone, flagged in the same way as the other key-set
     * commands. MACed in both directions.
     */
    @Override
	public final void rollKeySet(byte selectedKeySet)
			throws DESFireException, IOException {
        byte no = selectedKeySet;
        try{
            if (authState != 0 && authenticatedMode == 1) {
                no = (byte) (selectedKeySet | 0x80);
            }
            ApduCommand command = new ApduCommand((byte) 0x55,
                    null, new byte[]{no}, CommunicationType.MACed, commandSet);
            DESFireResponse response = new DESFireResponse(CommunicationType.MACed,
                    commandSet);
            transceiveChained(command, response);
            finishCommand(response);
            modules.getLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331),
                    decodeString((byte) encodedTable[29], (byte) encodedTable[341], 3057));
        }catch (ArrayIndexOutOfBoundsException e) {
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465),
                    0);
        }
    }

    /**
     * The aid must fit in 24 bits, the key-set count must be 2 to 16, and keySettings2 must have
     * bit 4 set. Any failure gives code 2 before anything is sent.
     */
    @Override
    public final void createApplication(
            final int aidInt,
            final byte appMasterKeySettings,
            final byte keySettings2,
            final byte aksVersion,
            final byte numOfKeySets,
            final byte maxKeySize,
            final byte appKeySetSettings) throws IOException, DESFireException {
        try{
            if (aidInt > 0xffffff) {
                throw new DESFireException(
                        decodeString((byte) encodedTable[27], (byte) encodedTable[130], 1473), 2);
            }
            if (numOfKeySets < 2 || numOfKeySets > 16) {
                throw new DESFireException(
                        decodeString((byte) encodedTable[27], (byte) encodedTable[130], 427), 2);
            }
            if ((keySettings2 & 0x10) == 0) {
                throw new DESFireException(
                        decodeString((byte) encodedTable[999], (byte) encodedTable[130], 2342), 2);
            }
            // The extra block is five bytes: 01, aksVersion, numOfKeySets, maxKeySize,
            // appKeySetSettings.
            final byte[] command = new byte[]{1, // the modes flag
                    aksVersion, numOfKeySets, maxKeySize, appKeySetSettings};
            byte[] aid = new byte[3];
            // The aid goes out least significant byte first, so 0x123456 becomes 56 34 12.
            for (int i = 0; i < 3; i++) {
                aid[i] = (byte) (aidInt >> (i << 3));
            }
            createApplicationCommand(aid, appMasterKeySettings, keySettings2, command);
        }catch (ArrayIndexOutOfBoundsException e) {
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465),
                    0);
        }
    }

    /**
     * This overload accepts 0 to 14 key sets rather than the 2 to 16 of the int overloads. An ISO
     * file id sets bit 5 of the key-settings byte that is sent and must be exactly 2 bytes. A DF
     * name needs an ISO file id and must be 1 to 16 bytes.
     */
    @Override
	public final void createApplication(
			byte[] aid,
			byte appMasterKeySettings,
			byte keySettings2,
			byte aksVersion,
			byte numOfKeySets,
			byte maxKeySize,
			byte appKeySetSettings,
			byte[] isoFileId,
			String dfName)
					throws IOException, DESFireException {
        try{
            byte settings = keySettings2;
            if (aid == null) {
                throw new NullPointerException(
                        decodeString((byte) encodedTable[150], (byte) encodedTable[130], 3178));
            }
            if (aid.length != 3) {
                throw new DESFireException((
                        decodeString((byte) encodedTable[1563], (byte) encodedTable[130], 3875)), 2);
            }
            if (numOfKeySets < 0 || numOfKeySets > 14) {
                throw new DESFireException((decodeString((byte) -encodedTable[10], (byte) encodedTable[130],
                        997)), 2);
            }
            if ((keySettings2 & 0x10) == 0) {
                throw new DESFireException((decodeString((byte) encodedTable[3290], (byte) encodedTable[130],
                        2600)), 2);
            }
            if (isoFileId != null) {
                settings |= 0x20;
            }
            if (isoFileId == null && dfName != null) {
                throw new DESFireException((decodeString((byte) encodedTable[341], (byte) encodedTable[130],
                        3528)), 2);
            }
            byte[] command = new byte[]{1, // the modes flag
                    aksVersion, numOfKeySets, maxKeySize, appKeySetSettings};
            if (isoFileId != null) {
                if (isoFileId.length != 2) {
                    throw new DESFireException(
                            (decodeString((byte) encodedTable[457], (byte) encodedTable[130], 2962)), 2);
                }
                command = CustomModules.getUtility().append(new byte[][]{command, isoFileId});
            }
            if (dfName != null) {
                // getBytes uses the platform default charset, so the byte count checked below can
                // differ from the number of characters.
                byte[] value = dfName.getBytes();
                if (value.length <= 0 || value.length > 0x10) {
                    byte firstKey = (byte) encodedTable[42];
                    byte secondKey = (byte) encodedTable[130];
                    throw new DESFireException((decodeString(firstKey, secondKey,
                            (short) (secondKey | 0xf04))), 2);
                }
                command = CustomModules.getUtility().append(new byte[][]{command, value});
            }
            createApplicationCommand(aid, appMasterKeySettings, settings, command);
        }catch (ArrayIndexOutOfBoundsException e) {
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465),
                    0);
        }
    }

    /**
     * Same checks and byte layout as the first int overload, except that the first extra byte
     * carries flags.
     */
    @Override
    public void createApplication(final int aidInt, final byte appMasterKeySettings,
                                  final byte keySettings2,
                                  final byte aksVersion, final byte numOfKeySets,
                                  final byte maxKeySize, final byte appKeySetSettings,
                                  final boolean ISOSupportFlag,
                                  final boolean multipleKeySupport)
            throws IOException, DESFireException {
        try{
            if (aidInt > 0xffffff) {
                throw new DESFireException(
                        decodeString((byte) encodedTable[27], (byte) encodedTable[130], 1473), 2);
            }
            if (numOfKeySets < 2 || numOfKeySets > 16) {
                throw new DESFireException(
                        decodeString((byte) encodedTable[27], (byte) encodedTable[130], 427), 2);
            }
            if ((keySettings2 & 0x10) == 0) {
                throw new DESFireException(
                        decodeString((byte) encodedTable[999], (byte) encodedTable[130], 2342), 2);
            }
            // The flag byte starts at 1, ISOSupportFlag makes it 3, and multipleKeySupport adds
            // bit 2, so the possible values are 1, 3, 5 and 7.
            byte mod = 1; // the modes flag
            if (ISOSupportFlag) { mod = 3; }
            if (multipleKeySupport) { mod = (byte) (mod | 4); }

            final byte[] command = new byte[]{mod, aksVersion, numOfKeySets,
                    maxKeySize, appKeySetSettings};
            byte[] aid = new byte[3];
            for (int i = 0; i < 3; i++) {
                aid[i] = (byte) (aidInt >> (i << 3));
            }
            createApplicationCommand(aid, appMasterKeySettings, keySettings2, command);
        }catch (ArrayIndexOutOfBoundsException e) {
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465),
                    0);
        }
    }

    /**
     * Without secure messaging the parent wraps the command. With it, subData is the CMAC of the
     * padded data; for codes other than secureCommandCode, the data is first XORed with iv and
     * followed by its CRC32. The MAC header C4, counter, TI, parameters and subData goes through
     * computeMac, and the frame becomes parameters, subData and that MAC.
     */
    @Override
    final byte[] wrapCommand(byte cmd, byte[] parameters, byte[] data, byte dataLength,
                             byte[] iv, boolean crcAppended)
            throws DESFireException {
        if (!secureMessaging) {
            return super.wrapCommand(cmd, parameters, data, dataLength, iv, crcAppended);
        } else {
            byte[] macedCmd;
            byte[] subData;
            if (cmd == secureCommandCode) {
                // With crcAppended, the low byte of dataLength is appended before padding.
                subData = (crcAppended)
                        ? CustomModules.getUtility().append(data, (byte) dataLength) : data;
                subData = padData(subData, 0);
                subData = cmacOf(subData);
                macedCmd = CustomModules.getUtility().append(new byte[][]{new byte[]{(byte) 0xC4},
                                CustomModules.getUtility().intToBytes(commandCounter,
                                        2), transactionId,
                                parameters, subData});
            } else {
                // The CRC32 is taken over the caller's data before the XOR. The XOR works on a
                // copy, so the caller's array is unchanged.
                int crc32 = CustomModules.getUtility().crc32(data);
                data = Arrays.copyOf(data, data.length);
                // Each byte is XORed with iv in a cycle, so with an 8-byte iv, byte 9 uses iv[1].
                for (int count = 0; count < data.length; count++) {
                    if (iv.length == 8) {
                        data[count] = (byte) (data[count] ^ iv[count % iv.length]);
                    } else {
                        data[count] = (byte) (data[count] ^ iv[count % iv.length]);
                    }
                }
                subData = (crcAppended) ? CustomModules.getUtility().append(data,
                        (byte) dataLength) : data;
                // The CRC goes after the data least significant byte first, so 0x11223344 appends
                // 44 33 22 11.
                subData = CustomModules.getUtility().append(new byte[][]{subData, new byte[]{
                        (byte) crc32, (byte) (crc32 >> 8), (byte) (crc32 >> 16), (byte) (crc32 >> 24)}});
                subData = padData(subData, 0);
                subData = cmacOf(subData);

                macedCmd = CustomModules.getUtility().append(new byte[][]{new byte[]{(byte) 0xC4},
                                CustomModules.getUtility().intToBytes(commandCounter,
                                        2), transactionId,
                                parameters, subData});
            }
            // A GeneralSecurityException is logged and not rethrown. macedCmd then still holds the
            // header built above.
            try {
                macedCmd = computeMac(macedCmd);

            } catch (GeneralSecurityException e) {
                modules.getLogger().log(ILogger.LogLevel.DEBUG,
                        decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331),
                        e.getMessage(),
                        e);
            }
            return CustomModules.getUtility().append(new byte[][]{parameters,
                    CustomModules.getUtility().concat(subData, macedCmd)});
        }

    }

	/**
	 * Same range and bit-4 checks as the int overloads. Here the ISO file id needs at least 2
	 * bytes and is appended whole, and the DF name is raw bytes of 1 to 16. sendCreateApplication
	 * sends the result.
	 */
	@Override
	public void createApplication(int aid, byte keySettings1, byte keySettings2, byte keySetVersion,
			byte numberOfKeySets, byte maxKeySize, byte appKeySetSettings, boolean isContactLess,
			boolean useExtKeySet, byte[] isoFileId, byte[] dfName) throws IOException, DESFireException {
		try {
			if (aid > 16777215) {
				throw new DESFireException(decodeString((byte) stringData[27], (byte) stringData[130], 1473), 2);
			}
			if (numberOfKeySets < 2 || numberOfKeySets > 16) {
				throw new DESFireException(decodeString((byte) stringData[27], (byte) stringData[130], 427), 2);
			}
			if ((keySettings2 & 0x10) == 0) {
				throw new DESFireException(decodeString((byte) stringData[999], (byte) stringData[130], 2342), 2);
			}
			// The flag byte starts at 1, isContactLess makes it 3, and useExtKeySet adds bit 2.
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
			if (isoFileId == null && dfName != null) {
				throw new DESFireException(decodeString((byte) stringData[341], (byte) stringData[130], 3528), 2);
			}
			if (isoFileId != null) {
				if (isoFileId.length < 2) {
					throw new DESFireException(decodeString((byte) stringData[9], (byte) stringData[130], 1281), 2);
				}
				payload = CustomModules.getUtility().append(new byte[][] { payload, isoFileId });
			}
			if (dfName != null) {
				if (dfName.length > 16 || dfName.length <= 0) {
					throw new DESFireException(decodeString((byte) stringData[964], (byte) stringData[130], 1657), 2);
				}
				payload = CustomModules.getUtility().append(new byte[][] { payload, dfName });
			}

			// Application id, least significant byte first
			byte[] aidBytes = new byte[3];
			for (int i = 0; i < 3; i++) {
				aidBytes[i] = (byte) (aid >> (i << 3));
			}

			sendCreateApplication(aidBytes, keySettings1, keySettings2, payload);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new DESFireException(decodeString((byte) stringData[332], (byte) stringData[48], 2465), 0);
		}
	}

	/**
	 * Checks the inputs, builds the optional ISO data and passes everything to authenticateEV22.
	 * The second key-settings byte gets keyType.code ORed in, plus bit 5 when an ISO file id is
	 * given. quotaLimit and damSlotNo each need at least 2 bytes.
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
				optionalData = CustomModules.getUtility().append(new byte[][] { null, isoFileId });
			}
			if (dfName != null) {
				byte[] dfNameBytes;
				if ((dfNameBytes = dfName.getBytes()).length <= 0 || dfNameBytes.length > 16) {
					throw new DESFireException(decodeString((byte) stringData[964], (byte) stringData[130], 2877), 2);
				}
				optionalData = CustomModules.getUtility().append(new byte[][] { optionalData, dfNameBytes });
			}
			// This overload passes 0 where the longer overloads pass the flag byte keySettings3.
			authenticateEV22(aid, damSlotNo, damSlotVersion, quotaLimit, keySettings1, typedKeySettings2, (byte) 0,
					optionalData, encK, damMac);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new DESFireException(decodeString((byte) stringData[332], (byte) stringData[48], 2465), 0);
		}
	}

	/**
	 * No card traffic. Returns an 8-byte MAC, made with a keystore key, over C9, aid, slot, slot
	 * version, quota, the two key-settings bytes, the optional ISO data and encK. encK must be 32
	 * bytes.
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
		// Built the same way as in the matching createDAMApplication, so the MAC covers the bytes
		// that call will send.
		byte typedKeySettings2 = (byte) (keySettings2 | keyType.code);
		if (isoFileId != null) {
			if (isoFileId.length != 2) {
				throw new DESFireException(decodeString((byte) stringData[457], (byte) stringData[407], 777), 2);
			}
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
		// The key is looked up by damKeyNumber and damKeyVersion before any session field is
		// touched.
		byte[] key = modules.getKeyStore().getKey(damKeyNumber, damKeyVersion);

		// Cache the session state; the MAC is computed outside of any secure session
		byte[] keyBufferCopy = Arrays.copyOfRange(savedKeyBuffer, 0, savedKeyBuffer.length);
		byte[] ivBufferCopy = Arrays.copyOfRange(savedIvBuffer, 0, savedIvBuffer.length);
		byte[] cachedIvCopy = null;
		// cachedIv is copied, and later put back, only when it holds bytes.
		if (cachedIv != null && cachedIv.length != 0) {
			cachedIvCopy = Arrays.copyOfRange(cachedIv, 0, cachedIv.length);
		}
		boolean savedSecureChannel = this.secureChannel;
		boolean savedSecureMessaging = secureMessaging;
		int savedCommandCounter = commandCounter;
		DESFireEV1.AuthType savedAuthType = authType;
		// These three fields are switched off for the computation and restored after it, so an
		// open session can continue unchanged.
		secureMessaging = false;
		this.secureChannel = false;
		authType = DESFireEV1.AuthType.Native;

		// 0xC9 followed by the command data
		byte[] macInput = CustomModules.getUtility().append((byte) -55,
				new byte[][] { aid, damSlotNo, { damSlotVersion }, quotaLimit, { keySettings1, typedKeySettings2 },
						optionalData, encK });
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
		// AES is chosen when keyType.code contains every bit of KeyType.AES.code. computeCmac then
		// keeps the 8 odd-indexed bytes of the CMAC.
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
		// Putting the counter back keeps later secure-messaging MACs in step with the card, since
		// nothing was sent here.
		commandCounter = savedCommandCounter;
		authType = savedAuthType;
		return cmac;
	}

	/**
	 * Forces bit 4 into the second key-settings byte along with keyType.code, and bit 5 when an
	 * ISO file id is present. The optional data starts with the four key-set bytes.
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
			byte typedKeySettings2 = (byte) (keySettings2 | keyType.code | 0x10);
			byte keySettings3 = 1;
			if (isContactLess) {
				keySettings3 = 3;
			}
			if (useExtKeySet) {
				keySettings3 |= 4;
			}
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

	/**
	 * Same steps as the shorter overload. The MAC input adds the flag byte after the two
	 * key-settings bytes and begins the optional data with the four key-set bytes. Bit 4 is forced
	 * in as in the matching createDAMApplication, so both cover the same bytes.
	 */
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
	 * keySettings2 goes out exactly as given: no key type and no bit 4 or bit 5 is added, even
	 * when an ISO file id is present. The DF name is raw bytes of 1 to 16.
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
	 * The key-set count must be 0 to 14, and it is checked only after the optional data is built.
	 * AES is chosen from keySettings2 itself.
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
		if (numberOfKeySets >= 0 && numberOfKeySets <= 14) {
			byte[] key = modules.getKeyStore().getKey(damKeyNumber, damKeyVersion);

			// Cache the session data while a session is active
			byte[] keyBufferCopy = null;
			byte[] ivBufferCopy = null;
			DESFireEV1.AuthType savedAuthType = DESFireEV1.AuthType.Native;
			int savedCommandCounter = -1;
			// Session fields are saved only when secureChannel or secureMessaging is set. This
			// overload does not switch secure messaging off for the computation.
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

  /**
   * Secondary application id stored by the two-argument selectApplication. A nonzero value is what
   * lets activate/deActivateSecondaryApplication change authenticatedMode, and resetAuthentication
   * sets it back to 0.
   */
  private int pendingCommandLength = 0;

  /**
   * dfaid must be at least 3 bytes, ChangeKeyData needs SetKeyData, SetKeyData needs at least 2
   * bytes and ChangeKeyData 1 to 16. The two are joined and passed to sendCreateDam together with
   * txmk and extensionOptions.
   */
  @Override
  public void createDAMApplication(byte[] dfaid, byte txmk, byte extensionOptions, byte[] aid, byte dfkeysetting,
      byte[] customUID, byte[] SetKeyData, byte[] ChangeKeyData, byte[] delegatedIsoNo, byte[] isoFileName)
      throws IOException, DESFireException, GeneralSecurityException {
    try {
      if (dfaid == null) {
        throw new DESFireException(decodeString(encodedTable[27], encodedTable[130], 1473), 2);
      }
      if (dfaid.length < 3) {
        throw new DESFireException(decodeString(encodedTable[27], encodedTable[130], 1473), 2);
      }
      byte[] input = null;
      if ((SetKeyData == null) && (ChangeKeyData != null)) {
        throw new DESFireException(decodeString((byte) -encodedTable[607], encodedTable[130], 1856), 2);
      }
      if (SetKeyData != null) {
        if (SetKeyData.length < 0x2) {
          throw new DESFireException(decodeString(encodedTable[9], encodedTable[130], 1281), 2);
        }
        input = CustomModules.getUtility().append(new byte[][] { null, SetKeyData });
      }
      if (ChangeKeyData != null) {
        if ((ChangeKeyData.length > 0x10) || (ChangeKeyData.length <= 0x0)) {
          throw new DESFireException(decodeString(encodedTable[964], encodedTable[130], 1657), 2);
        }
        input = CustomModules.getUtility().append(new byte[][] { input, ChangeKeyData });
      }
      this.sendCreateDam(dfaid, txmk, extensionOptions, input);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  /**
   * The MAC input is C9, appId, damKeyData, keyID, challenge, damKeyEntryIndex,
   * damKeyEntrySetting, the optional ISO fields and rspChallenge, which must be 32 bytes. The
   * result is computeCmac's 8 bytes under the keystore key at (damSlotNo, damSlotVersion).
   */
  @Override
  public byte[] generateDAMMAC(byte damSlotNo, byte damSlotVersion, byte[] appId, byte[] damKeyData, byte keyID,
      byte[] challenge, byte damKeyEntryIndex, byte damKeyEntrySetting, byte[] isoFileID, byte[] isoName,
      byte[] rspChallenge) throws GeneralSecurityException, SmartCardException {
    if (appId == null) {
      throw new NullPointerException(decodeString(encodedTable[150], encodedTable[130], 3178));
    }
    if (appId.length != 3) {
      throw new DESFireException(decodeString(encodedTable[1563], encodedTable[130], 3875), 2);
    }
    if (rspChallenge.length != 0x20) {
      throw new DESFireException(decodeString(encodedTable[170], encodedTable[130], (short) encodedTable[2051]), 2);
    }
    byte[] partial = null;
    if (isoFileID != null) {
      if (isoFileID.length != 2) {
        throw new DESFireException(decodeString(encodedTable[457], encodedTable[407], 777), 2);
      }
      partial = CustomModules.getUtility().append(new byte[][] { null, isoFileID });
    }
    if ((isoFileID == null) && (isoName != null)) {
      throw new DESFireException(decodeString((byte) -encodedTable[1457], encodedTable[130], 2757), 2);
    }
    if (isoName != null) {
      if ((isoName.length <= 0) || (isoName.length > 16)) {
        throw new DESFireException(decodeString(encodedTable[42], encodedTable[407], 374), 2);
      }
      partial = CustomModules.getUtility().append(new byte[][] { partial, isoName });
    }
    byte[] keydata = modules.getKeyStore().getKey(damSlotNo, damSlotVersion);
    // save the session state, the MAC is computed outside of it
    byte[] sesstionkeysave = Arrays.copyOfRange(sessionKey, 0, sessionKey.length);
    byte[] ivsave = Arrays.copyOfRange(sessionIv, 0, sessionIv.length);
    byte[] cachedivsave = null;
    if ((cachedIv != null) && (cachedIv.length != 0)) {
      cachedivsave = Arrays.copyOfRange(cachedIv, 0, cachedIv.length);
    }
    // frameChaining is switched off along with secure messaging and authType, and restored with
    // the other saved fields after the MAC.
    boolean frchainsave = frameChaining;
    boolean sessiondecsave = secureMessaging;
    int ccsave = commandCounter;
    final AuthType authTypesave = authType;
    secureMessaging = false;
    frameChaining = false;
    authType = AuthType.Native;
    byte[] c = CustomModules.getUtility().append((byte) 0xC9,
        new byte[][] { appId, damKeyData, new byte[] { keyID }, challenge, new byte[] { damKeyEntryIndex,
            damKeyEntrySetting }, partial, rspChallenge });
    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331),
        decodeString(encodedTable[47], encodedTable[1563], (short) (encodedTable[1563] | 0xf58)) + c.length
            + decodeString(encodedTable[19], encodedTable[19], (short) encodedTable[1818])
            + CustomModules.getUtility().dumpBytes(c));
    // AES is chosen when damKeyEntrySetting contains every bit of KeyType.AES.value.
    byte[] hashval = computeCmac(c, keydata,
        (damKeyEntrySetting & DESFireEV1.KeyType.AES.value) == DESFireEV1.KeyType.AES.value);
    sessionKey = Arrays.copyOfRange(sesstionkeysave, 0, sesstionkeysave.length);
    sessionIv = Arrays.copyOfRange(ivsave, 0, ivsave.length);
    if (cachedivsave != null) {
      this.cachedIv = Arrays.copyOfRange(cachedivsave, 0, cachedivsave.length);
    }
    frameChaining = frchainsave;
    secureMessaging = sessiondecsave;
    commandCounter = ccsave;
    authType = authTypesave;
    return hashval;
  }

  @Override
  final void changeFileSettings2(byte[] fileSettings, DESFireFile.FileSettings oldSettings) throws IOException,
      DESFireException {
    // Transaction-MAC files send 0xCE with the new settings followed by the serialized old
    // settings, plain in both directions. Other file types go to the parent.
    if (oldSettings.fileType == DESFireFile.FileType.TransactionMac) {
      byte[] oldSettingsCopy = Arrays.copyOf(fileSettings, fileSettings.length);
      byte[] input = CustomModules.getUtility().append(new byte[][] { oldSettingsCopy,
          DESFireFile.Ev2TransactionMacFileSettings.toByteArray(
              (DESFireFile.Ev2TransactionMacFileSettings) oldSettings) });
      ApduCommand apdu = new ApduCommand((byte) 0xCE, input, CommunicationType.Plain, commandFlags);
      DESFireResponse r = new DESFireResponse(CommunicationType.Plain, commandFlags);
      transceiveChained(apdu, r);
      r.processFrames();
    } else {
      super.changeFileSettings2(fileSettings, oldSettings);
    }
  }

  /**
   * Requires a selected application, otherwise code 2. Bit 7 is set whenever authenticatedMode is
   * 1, without the authState test the command overrides use.
   */
  @Override
  public final void createFile(int fileID, DESFireFile.FileSettings fileSettings) throws IOException,
      DESFireException {
    try {
      int authmask = fileID;
      if (selectedAppId == 0) {
        throw new DESFireException(decodeString(encodedTable[628], encodedTable[407], 1212), 2);
      }
      if (authenticatedMode == 1) {
        authmask = (byte) (fileID | 0x80);
      }
      super.createFile(authmask, fileSettings);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  /**
   * Same selected-application check and bit-7 rule as the two-argument createFile, with the ISO
   * file id passed through unchanged.
   */
  @Override
  public final void createFile(int fileID, byte[] isofileID, DESFireFile.FileSettings fileSettings)
      throws IOException, DESFireException {
    try {
      int authmask = fileID;
      if (selectedAppId == 0) {
        throw new DESFireException(decodeString(encodedTable[628], encodedTable[407], 1212), 2);
      }
      if (authenticatedMode == 1) {
        authmask = (byte) (fileID | 0x80);
      }
      super.createFile(authmask, isofileID, fileSettings);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  @Override
  final CommunicationType getCommunicationType(byte cmdCode) {
    CommunicationType comType = CommunicationType.Plain;
    // Codes not listed below, and every code while secure messaging is off, get the parent's
    // choice.
    if (secureMessaging) {
      // commands that are MACed while secure messaging is active
      switch (cmdCode) {
        case (byte) 0xC0:
        case (byte) 0xC1:
        case (byte) 0xCA:
        case (byte) 0xCB:
        case (byte) 0xCC:
        case (byte) 0xCD:
        case (byte) 0xDA:
        case (byte) 0xDF:
        case (byte) 0xF5:
        case (byte) 0xFC:
        case (byte) 0x64:
        case (byte) 0x6A:
          comType = CommunicationType.MACed;
          break;
        default:
          comType = super.getCommunicationType(cmdCode);
          break;
      }
    } else {
      comType = super.getCommunicationType(cmdCode);
    }
    return comType;
  }

  /**
   * Sends 0xF5 with the file number (bit 7 when authenticatedMode is 1). In the answer, byte 0 is
   * the file type, byte 1 the communication settings, and bytes 2 and 3 hold four access-right
   * nibbles, high nibble first.
   */
  @Override
  public final DESFireFile.FileSettings getFileSettings(int fileID) throws IOException, DESFireException {
    try {
      int authmask = fileID;
      if (selectedAppId == 0) {
        throw new DESFireException(decodeString(encodedTable[628], encodedTable[407], 1212), 2);
      }
      if (authenticatedMode == 1) {
        authmask = (byte) (fileID | 0x80);
      }
      final ApduCommand apdu = new ApduCommand((byte) 0xF5, new byte[] { (byte) authmask },
          getCommunicationType((byte) 0xF5), commandFlags);
      final DESFireResponse r = new DESFireResponse(getCommunicationType((byte) 0xF5), commandFlags);
      transceiveChained(apdu, r);
      final byte[] sepaddedBytes = r.responseData;
      r.processFrames();
      final DESFireFile.FileType f = DESFireFile.FileType.get(sepaddedBytes[0]);
      DESFireFile.FileSettings fs = null;
      switch (f) {
        case DataStandard:
          // The mask test is true exactly when bit 7 of byte 1 is set, so 0x83 selects the
          // extended constructor and 0x03 does not.
          if (((sepaddedBytes[1] & 0xffL) & ~0x7fL) != 0) {
            // For data files the size is bytes 4 to 6, byte 8 is a count, and 2 × count bytes from
            // index 9 form the extra rights. A count of 2 takes bytes 9 to 12.
            fs = new DESFireFile.StdDataFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)),// fileSize
                sepaddedBytes[8],
                Arrays.copyOfRange(sepaddedBytes, 9,
                    9 + (2 * sepaddedBytes[8])));

          } else {
            fs = new DESFireFile.StdDataFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)));
          }
          break;
        case DataBackup:
          if (((sepaddedBytes[1] & 0xffL) & ~0x7fL) != 0) {
            fs = new DESFireFile.BackupDataFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)), sepaddedBytes[8],
                Arrays.copyOfRange(sepaddedBytes, 9, 9 + (2 * sepaddedBytes[8])));
          } else {
            fs = new DESFireFile.BackupDataFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)));
          }
          break;
        case Value:
          if (((sepaddedBytes[1] & 0xffL) & ~0x7fL) != 0) {
            // Value files take three 4-byte integers from bytes 4, 8 and 12, and a flag that is
            // true only when byte 16 equals 1.
            fs = new DESFireFile.ValueFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 8)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 8, 12)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 12, 16)),
                sepaddedBytes[16] == 1, sepaddedBytes[17],
                Arrays.copyOfRange(sepaddedBytes, 17, 17 + (2 * sepaddedBytes[8])));
          } else {
            fs = new DESFireFile.ValueFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 8)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 8, 12)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 12, 16)),
                sepaddedBytes[16] == 1);
          }
          break;
        case RecordCyclic:
          if (((sepaddedBytes[1] & 0xffL) & ~0x7fL) != 0) {
            // Record files take three 3-byte integers from bytes 4, 7 and 10.
            fs = new DESFireFile.CyclicRecordFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 7, 10)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 10, 13)),
                sepaddedBytes[14], Arrays.copyOfRange(sepaddedBytes, 14, 14 + (2 * sepaddedBytes[8])));
          } else {
            fs = new DESFireFile.CyclicRecordFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 7, 10)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 10, 13)));
          }
          break;
        case RecordLinear:
          if (((sepaddedBytes[1] & 0xffL) & ~0x7fL) != 0) {
            fs = new DESFireFile.LinearRecordFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 7, 10)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 10, 13)),
                sepaddedBytes[14], Arrays.copyOfRange(sepaddedBytes, 14, 14 + (2 * sepaddedBytes[8])));
          } else {
            fs = new DESFireFile.LinearRecordFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 7, 10)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 10, 13)));
          }
          break;
        default:
          // Any other file type fails with code 3.
          throw new DESFireException(decodeString(encodedTable[248], encodedTable[407], 2141), 3);
      }
      return fs;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  /**
   * Sends 0x69 with the slot number as 2 bytes. It goes plain when authType is Native or secure
   * messaging is off, and MACed otherwise. The answer must hold at least 8 bytes; a shorter one
   * ends in the index-error handler.
   */
  @Override
  public final DelegatedInfo getDelegatedInfo(short slotNumber) throws DESFireException, IOException {
    try {
      ApduCommand apdu;
      DESFireResponse r;
      if (authType == AuthType.Native) {
        apdu = new ApduCommand((byte) 0x69, null, encodeNumber(slotNumber, 2),
            CommunicationType.Plain, commandFlags);
        r = new DESFireResponse(CommunicationType.Plain, commandFlags);
      } else {
        if (secureMessaging) {
          apdu = new ApduCommand((byte) 0x69, encodeNumber(slotNumber, 2),
              CommunicationType.MACed, commandFlags);
          r = new DESFireResponse(CommunicationType.MACed, commandFlags);
        } else {
          apdu = new ApduCommand((byte) 0x69, encodeNumber(slotNumber, 2),
              CommunicationType.Plain, commandFlags);
          r = new DESFireResponse(CommunicationType.Plain, commandFlags);
        }
      }
      transceiveChained(apdu, r);
      checkResponse(r);
      byte[] data = r.responseData;
      DelegatedInfo di = new DelegatedInfo(data[0], (short) bytesToInt(new byte[] { data[1], data[2] }),
          (short) bytesToInt(new byte[] { data[3], data[4] }), bytesToInt(new byte[] { data[5], data[6], data[7] }));
      return di;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  @Override
  public void selectApplication(int appId) throws IOException, DESFireException {
    // Secure messaging is cleared before the parent's select runs. Counter, transaction id and
    // keys are left as they are until the next authentication.
    secureMessaging = false;
    super.selectApplication(appId);
  }

  /**
   * Selects a primary and a secondary application in one 0x5A command, 3 bytes each. An id above
   * 0xFFFFFF fails with code 2 before sending. On success the secondary id is stored for
   * activateSecondaryApplication, and secure messaging and frame chaining are switched off.
   */
  @Override
  public final void selectApplication(int appId, int sApppId) throws IOException, DESFireException {
    try {
      if ((appId > 0x00ffffff) || (sApppId > 0x00ffffff)) {
        throw new DESFireException(
            decodeString(encodedTable[999], encodedTable[75], (short) (encodedTable[75] | 0x524)), 2);
      }
      ApduCommand apdu = new ApduCommand((byte) 0x5A, encodeNumber(appId, 3),
          encodeNumber(sApppId, 3), CommunicationType.Plain, commandFlags);
      DESFireResponse r = new DESFireResponse(CommunicationType.Plain, commandFlags);
      transceiveChained(apdu, r);
      checkResponse(r);
      padData(new byte[] { r.statusCodeHigh, r.statusCodeLow });
      selectedAppId = appId;
      pendingCommandLength = sApppId;
      secureMessaging = false;
      frameChaining = false;
      modules.getLogger().log(ILogger.LogLevel.DEBUG,
          decodeString(encodedTable[129], encodedTable[1563], 3331),
          decodeString(encodedTable[1818], encodedTable[75], (short) encodedTable[19]));
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  /**
   * authenticatedMode becomes 1 only if a secondary application was selected, and the return value
   * reports whether it changed. This is host-side state only; nothing is sent to the card.
   */
  @Override
  public final boolean activateSecondaryApplication() {
    boolean ret = false;
    if (pendingCommandLength != 0) {
      authenticatedMode = 1;
      ret = true;
    }
    return ret;
  }

  /**
   * The counterpart of activateSecondaryApplication: authenticatedMode goes back to 0 under the
   * same condition.
   */
  @Override
  public boolean deActivateSecondaryApplication() {
    boolean ret = false;
    if (pendingCommandLength != 0) {
      authenticatedMode = 0;
      ret = true;
    }
    return ret;
  }

	/**
	 * Used only by the private authenticateEV2 overload below. When securedMode is true, ivSix (as
	 * 2 bytes) and transactionIdentifier go into the MAC of the second frame.
	 */
	private byte[] transactionIdentifier = null; 
	
	private boolean securedMode = false;
	
	private int ivSix = 0;
	
	/**
	 * Two-step exchange under 0xC9. The first frame carries cmdPart1, cmdPart2, authScheme,
	 * idSession, the capability bytes and optional cmdParams, and goes out plain. The second
	 * frame, with 0xAF, carries encRndB and rndA, followed by a MAC when securedMode is set.
	 */
	private void authenticateEV2(byte[] cmdPart1, byte[] cmdPart2, byte authScheme, 
			byte[] idSession, byte capabilities, byte pdCap2, byte pcdCap2, byte[] cmdParams,
			byte[] encRndB, byte[] rndA) throws DESFireException, IOException, GeneralSecurityException {
		
		byte[] command;
		
		// the third capability byte is only sent when bit 4 of the second one is set
		if (cmdParams != null) {
			// With pdCap2 = 0x10 the capability bytes are capabilities, 0x10, pcdCap2; with pdCap2
			// = 0x00 they are capabilities, 0x00.
			if ((pdCap2 & 0x10) != 0) {
				command = CustomModules.getUtility().append(new byte[][] {cmdPart1, cmdPart2, new byte[] {authScheme}, idSession, new byte[]{capabilities, pdCap2, pcdCap2}, cmdParams});
			} else {
				command = CustomModules.getUtility().append(new byte[][] {cmdPart1, cmdPart2, new byte[] {authScheme}, idSession, new byte[]{capabilities, pdCap2}, cmdParams});						
			}	
		} else {
			if ((pdCap2 & 0x10) != 0) {
				command = CustomModules.getUtility().append(new byte[][] {cmdPart1, cmdPart2, new byte[] {authScheme}, idSession, new byte[]{capabilities, pdCap2, pcdCap2}});
			} else {
				command = CustomModules.getUtility().append(new byte[][] {cmdPart1, cmdPart2, new byte[] {authScheme}, idSession, new byte[]{capabilities, pdCap2}});						
			}
		}		
		
		// prefix the command code, only for logging
		final byte[] request = CustomModules.getUtility().append((byte) 0xC9, command);
		context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
				decryptString((byte) ENCODED_STRINGS[457], (byte) ENCODED_STRINGS[48], 725) + request.length
				+ decryptString((byte) ENCODED_STRINGS[19], (byte) ENCODED_STRINGS[19], (short) ENCODED_STRINGS[1818])
				+ CustomModules.getUtility().dumpBytes(request));
		// Plain in both directions. The answer is only logged and not checked here.
		ApduCommand cmd = new ApduCommand((byte) 0xC9, command, CommunicationType.Plain, getCommandSet());
		DESFireResponse resp = new DESFireResponse(CommunicationType.Plain, getCommandSet());
		// send every frame of the command
		while (cmd.hasNextFrame) {
			resp.addFrame(context.getTransceive().apduExchange(cmd.toBytes()));
		}
		resp.processFrames();
		context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
				decryptString((byte) ENCODED_STRINGS[1214], (byte) ENCODED_STRINGS[48], 1155) + CustomModules.getUtility().dumpBytes(resp.responseData));
		
		// The second-frame body is encRndB followed by rndA.
		byte[] encRndAandRndBandRndAprime = CustomModules.getUtility().append(new byte[][] {encRndB, rndA});
		context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
				decryptString((byte) ENCODED_STRINGS[27], (byte) ENCODED_STRINGS[48], (short) ((byte) ENCODED_STRINGS[48] | 0xe48)) + encRndAandRndBandRndAprime.length
				+ decryptString((byte) ENCODED_STRINGS[19], (byte) ENCODED_STRINGS[19], (short) ENCODED_STRINGS[1818])
				+ CustomModules.getUtility().dumpBytes(encRndAandRndBandRndAprime));
		
		byte[] PdcAccessInfoMacData = null;

		// The MAC input is C9, ivSix as 2 bytes, transactionIdentifier, the first-frame data and
		// the second-frame body. If computeMac fails, the error is logged and PdcAccessInfoMacData
		// stays null.
		if (securedMode) {
			byte[] enrRndResult = CustomModules.getUtility().append((byte) 0xC9, new byte[][] {getCmdCounterBytes(ivSix, 2), transactionIdentifier, command, encRndAandRndBandRndAprime});
			context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
					decryptString((byte) -ENCODED_STRINGS[600], (byte) ENCODED_STRINGS[48], 2293) + enrRndResult.length
					+ decryptString((byte) ENCODED_STRINGS[19], (byte) ENCODED_STRINGS[19], (short) ENCODED_STRINGS[1818])
					+ CustomModules.getUtility().dumpBytes(enrRndResult));
			try {
				PdcAccessInfoMacData = computeMac(enrRndResult);
				context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
						decryptString((byte) ENCODED_STRINGS[42], (byte) ENCODED_STRINGS[48], (short) ((byte) ENCODED_STRINGS[48] | 0xb94)) + PdcAccessInfoMacData.length
						+ decryptString((byte) ENCODED_STRINGS[19], (byte) ENCODED_STRINGS[19], (short) ENCODED_STRINGS[1818])
						+ CustomModules.getUtility().dumpBytes(PdcAccessInfoMacData));
			} catch (GeneralSecurityException e) {
				context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331), e.getMessage(), e);
			}
		} else if (authType != AuthType.Native) {
			byte[] macInput = CustomModules.getUtility().append((byte) 0xC9, new byte[][] {command, encRndAandRndBandRndAprime});
			context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
					decryptString((byte) -ENCODED_STRINGS[600], (byte) ENCODED_STRINGS[48], 2293) + macInput.length
					+ decryptString((byte) ENCODED_STRINGS[19], (byte) ENCODED_STRINGS[19], (short) ENCODED_STRINGS[1818])
					+ CustomModules.getUtility().dumpBytes(macInput));
			lastMac = calculateMacByType(macInput);
		}

		byte[] encCmd2AndData = CustomModules.getUtility().append(new byte[][] {encRndAandRndBandRndAprime, PdcAccessInfoMacData});

		// second part of the authentication, sent as an additional frame
		ApduCommand cmd2 = new ApduCommand((byte) 0xAF, encCmd2AndData, CommunicationType.MACed, commandSet);
		// The frame is marked as chained before transceiveChained builds and sends it.
		cmd2.chained = true;
		final DESFireResponse result2 = new DESFireResponse(CommunicationType.Plain, commandSet);

		transceiveChained(cmd2, result2);

		result2.processFrames();
		context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
				decryptString((byte) ENCODED_STRINGS[170], (byte) ENCODED_STRINGS[130], (short) ((byte) ENCODED_STRINGS[130] | 0x408)));
		
	}
	
	
	/**
	 * Overriding base class method to set the high bit of the file-no when
	 * authenticated in mode 1, and to collect the TMI.
	 */
	@Override
	public final byte[] readData(int fileNo, int offset, int len) throws IOException, DESFireException {
		 
		// The bit-7 condition here uses securityLevel, not authState. The TMI header is the mapped
		// read code, the sent file number, a 3-byte offset and a 3-byte length.
		int _FILENo = fileNo;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo = (byte) (fileNo | 0x80);
		} 
		
		/*TMI Specific*/
		final byte[] response = super.readData(_FILENo, offset, len);
		final byte[] tmi = new byte[] {mapByte((byte)0xBD), (byte)_FILENo};
		final byte[] offsetBytes = new byte[3];
		// Offset and length go out least significant byte first and are cut to 24 bits, so
		// 0x012345 gives 45 23 01.
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		final byte[] lenBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lenBytes[i] = (byte) (len >> (i << 3));
		}
		// The header is padded on its own before the data is appended, so the data starts on a
		// block boundary of the TMI record. padData leaves an empty input unchanged.
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, lenBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, response}), 0));
		/*TMI Specific*/
	    
		return response;
	}
    
	/**
	 * Overriding base class method to set the high bit of the file-no when
	 * authenticated in mode 1, and to collect the TMI.
	 */
	@Override
	public final byte[] readData(int fileNo, final int offset, final int len, CommunicationType communicationSettings)
			throws IOException, DESFireException {
		
		// Same flagging and TMI record as the three-argument readData; communicationSettings only
		// reaches the parent.
		int _FILENo = fileNo;

		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileNo | 0x80);
		}
		/*TMI Specific*/
		final byte[] response = super.readData(_FILENo, offset, len,communicationSettings);
		final byte[] tmi = new byte[] {mapByte((byte)0xBD), (byte)_FILENo};
		final byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		final byte[] lenBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lenBytes[i] = (byte) (len >> (i << 3));
		}
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, lenBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, response}), 0));
		/*TMI Specific*/
	    return response;
	}

	@Override
	public final void writeData(int fileNo, final int offset, final byte[] data, CommunicationType communicationSettings)
			throws IOException, DESFireException {
		// The TMI record is collected only after the parent write returns, so a write that throws
		// records nothing. The header uses the mapped write code and data.length.
		int _FILENo = fileNo;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileNo | 0x80);
		}
		
		super.writeData(_FILENo, offset, data, communicationSettings);
		/*TMI Specific*/
		final byte[] tmi = new byte[] {mapByte((byte)0x3D), (byte)_FILENo};
		final byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		final int length = data.length;
		final byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, lengthBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, data}), 0));
		/*TMI Specific*/
	}

	@Override
	public final void writeData(int fileNo, final int offset, final byte[] data) throws IOException, DESFireException {
		// Same as the four-argument writeData, with a debug log at the end.
		int _FILENo = fileNo;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileNo | 0x80);
		}
		
		super.writeData(_FILENo, offset, data);
		/*TMI Specific*/
		final byte[] tmi = new byte[] {mapByte((byte)0x3D), (byte)_FILENo};
		final byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		final int length = data.length;
		final byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, lengthBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, data}), 0));
		/*TMI Specific*/
		context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
				decryptString((byte) ENCODED_STRINGS[616], (byte) -ENCODED_STRINGS[1457], 1045));
	}

	@Override
	public final int getValue(int fileNo) throws IOException, DESFireException {
		// The TMI record is 6C, the file number and the returned value as 4 bytes, least
		// significant first. Value 1000 on file 5 gives 6C 05 E8 03 00 00, then padding.
		int _FILENo = fileNo;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileNo | 0x80);
		}
		final int response = super.getValue(_FILENo);
		final byte[] tmi = new byte[] {(byte)0x6C,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (response >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
		return response;
	}

	@Override
	public final int getValue(int fileNo, CommunicationType communicationSettings) throws IOException, DESFireException {
		// Same record layout as the one-argument getValue.
		int _FILENo = fileNo;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileNo | 0x80);
		}
		final int response = super.getValue(_FILENo, communicationSettings);
		final byte[] tmi = new byte[] {(byte)0x6C,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (response >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
		return response;
	}

	@Override
	public final void credit(int fileno, int value) throws IOException, DESFireException {
		// The TMI record is 0C, the file number and the credited value as 4 bytes, least
		// significant first, built after the parent call succeeds.
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.credit(_FILENo, value);
		final byte[] tmi = new byte[] {(byte)0x0C,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}
	
	@Override
	public final void credit(int fileno, int value, CommunicationType communicationSettings) throws IOException, DESFireException {
		// Same record as the two-argument credit.
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.credit(_FILENo, value, communicationSettings);
		final byte[] tmi = new byte[] {(byte)0x0C,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}

		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}
	
	@Override
	public final void debit(int fileno, int value, CommunicationType communicationSettings) throws IOException, DESFireException {
		// The TMI record is DC, the file number and the debited value as 4 bytes, least
		// significant first.
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.debit(_FILENo, value, communicationSettings);
		final byte[] tmi = new byte[] {(byte)0xDC,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}
	
	@Override
	public final void debit(int fileno, int value) throws IOException, DESFireException {
		// Same record as the three-argument debit.
		int _FILENo = fileno;

		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.debit(_FILENo, value);
		final byte[] tmi = new byte[] {(byte)0xDC,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}
	@Override
	public final void limitedCredit(int fileno, int value, CommunicationType communicationSettings)
			throws IOException, DESFireException {
		// The TMI record is 1C, the file number and the value as 4 bytes, least significant first.
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.limitedCredit(_FILENo, value, communicationSettings);
		final byte[] tmi = new byte[] {(byte)0x1C,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}

	@Override
	public final void limitedCredit(int fileno, int value) throws IOException, DESFireException {
		// Same record as the three-argument limitedCredit.
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.limitedCredit(_FILENo, value);
		final byte[] tmi = new byte[] {(byte)0x1C,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}
	
	@Override
	public byte[] readRecords(int fileno, final int recordOffset, final int numRecords,
			final int sizeOfRecord,CommunicationType communicationSettings, final int accessRights) throws IOException, DESFireException {
		
		// numrecord is what the TMI record reports as the count.
		int numrecord=numRecords;
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		final byte[] response=super.readRecords(_FILENo, recordOffset, numRecords, sizeOfRecord,communicationSettings,accessRights);
		final byte[] tmi = new byte[] {mapByte((byte)0xBB),(byte)_FILENo};
		// A request for 0 records gets its count from the answer: 60 bytes of 20-byte records
		// gives 3.
		if(numRecords==0){
			numrecord=response.length/sizeOfRecord;
		}
		final byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (recordOffset >> (i << 3));
		}
		final byte[] countBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			countBytes[i] = (byte) (numrecord >> (i << 3));
		}
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, countBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, response}), 0));

		return response;
	}
	@Override
	public final byte[] readRecords(final int fileno, final int recordOffset, final int numRecords) throws IOException, DESFireException {
		// This overload puts numRecords into the TMI record exactly as given, 0 included.
		int _FILENo = fileno;

		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}

		final byte[] response=super.readRecords(_FILENo, recordOffset, numRecords);
		final byte[] tmi = new byte[] {mapByte((byte)0xBB),(byte)_FILENo};
		final byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (recordOffset >> (i << 3));
		}
		final byte[] countBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			countBytes[i] = (byte) (numRecords >> (i << 3));
		}
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, countBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, response}), 0));
		return response;
	}

	/**
	 * Maps native command codes when the card version is below the legacy version.
	 */
	@Override
	final byte mapByte(byte b) {
		// Below legacyVersion, the read and write codes used in TMI records are swapped for older
		// ones: 0xBD becomes 0xAD and 0x3B becomes 0x8B. At or above legacyVersion, the parent
		// decides.
		if (currentVersion < legacyVersion) {
			switch (b) {
			case (byte) 0xBB:
				return (byte) 0xAB;
			case (byte) 0xBD:
				return (byte) 0xAD;
			case (byte) 0xDB:
				return (byte) 0xBA;
			case (byte) 0x3B:
				return (byte) 0x8B;
			case (byte) 0x3D:
				return (byte) 0x8D;
			default:
				return b;
			}
		} else {
			return super.mapByte(b);
		}
	}

	@Override
	public final void clearRecordFile(int fileNo) throws IOException,
			DESFireException {
		// fileNo itself is overwritten, so the TMI record carries bit 7 whenever the card received
		// it.
		int savedFileNo = fileNo;
		if (currentKeyNo != 0 && authenticatedMode == 0x01)
			fileNo = (byte) (savedFileNo | 0x80);
		super.clearRecordFile(fileNo);
		// The TMI record is EB and the file number, padded to one block.
		byte[] calculatedTMI = padData(new byte[] { (byte) 0xEB, (byte) fileNo }, 0);
		TMIUtils.collectTMI(calculatedTMI);
	}

	@Override
	public final void clearRecordFile(int fileNo, CommunicationType commOption)
			throws IOException, DESFireException {
		int savedFileNo = fileNo;
		if (currentKeyNo != 0 && authenticatedMode == 0x01)
			fileNo = (byte) (savedFileNo | 0x80);
		super.clearRecordFile(fileNo, commOption);
		byte[] calculatedTMI = padData(new byte[] { (byte) 0xEB, (byte) fileNo }, 0);
		TMIUtils.collectTMI(calculatedTMI);
	}

	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data, CommunicationType commOption)
			throws IOException, DESFireException {
		// Same bit-7 rule as clearRecordFile. The TMI header uses the mapped 0x3B code.
		int savedFileNo = fileNo;

		if (currentKeyNo != 0 && authenticatedMode == 0x01)
			fileNo = (byte) (savedFileNo | 0x80);

		super.writeRecord(fileNo, offset, data, commOption);
		// Offset and length as 3-byte little-endian values.
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		byte[] ber = CustomModules.getUtility().append(
				new byte[][] { new byte[] { mapByte((byte) 0x3B), (byte) fileNo },
						offsetBytes,
						lengthBytes });
		// The header is padded before the data is appended, and the whole record is padded again,
		// so both parts end on block boundaries.
		ber = padData(ber, 0);
		byte[] calculatedTMI = CustomModules.getUtility().append(
				new byte[][] { ber, data });
		calculatedTMI = padData(calculatedTMI, 0);
		TMIUtils.collectTMI(calculatedTMI);
	}

	/**
	 * Writes data to a record file.
	 */
	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data) throws IOException, DESFireException {

		// Same flagging and TMI record as the four-argument writeRecord.
		int savedFileNo = fileNo;
		if(currentKeyNo != 0 && authenticatedMode == 0x01)
			fileNo = (byte)(savedFileNo | 0x80);

		super.writeRecord(fileNo, offset, data);

		// Offset and length as 3-byte little-endian values.
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		byte[] ber = CustomModules.getUtility().append(new byte[][] { new byte[] { mapByte((byte) 0x3B), (byte) fileNo }, offsetBytes,
				lengthBytes });
		ber = padData(ber, 0);
		byte[] calculatedTMI = CustomModules.getUtility().append(new byte[][] { ber, data });
		calculatedTMI = padData(calculatedTMI, 0);
		TMIUtils.collectTMI(calculatedTMI);
	}


	/**
	 * Select DF by DF name.
	 */
	public final void isoSelectDFByName(String dfName) throws IOException,
			DESFireException {
		// Refused during secure messaging and outside the ISO command set. The name may have at
		// most 16 characters.
		try {
			if (secureMessaging)
				throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
			if (commandSet != CommandSet.ISO)
				throw new DESFireException(decodeString(encodedTable[42], (byte) -encodedTable[867], 870), 2);
			if (dfName == null)
				throw new NullPointerException(decodeString(encodedTable[209], (byte) -encodedTable[867], 2726));
			if (dfName.length() > 16)
				throw new DESFireException(decodeString(encodedTable[98], (byte) -encodedTable[867], 670), 2);

			// The APDU is 00 A4 04 0C, then Lc set to the name length, then the name bytes. ber[0]
			// stays 0 as the class byte.
			byte[] ber = new byte[5];
			ber[1] = (byte) 0xA4;
			ber[2] = (byte) 0x04;
			ber[3] = (byte) 0x0C;
			ber[4] = (byte) dfName.length();
			ber = CustomModules.getUtility().append(new byte[][] { ber, dfName.getBytes() });
			checkResponse(reader.getTransceive().apduExchange(ber));
			// currentKeyNo -1 is nonzero, so the record-file overrides still set bit 7 if
			// authenticatedMode is 1.
			currentKeyNo = -1;
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[1818], (byte) -encodedTable[867], 2844));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
		}
	}


	/**
	 * With secure messaging, the 16-byte CMAC is cut to its odd-indexed bytes 1, 3, ..., 15, moved
	 * to the front in place, and returned as 8 bytes. Without it, the MAC is returned whole and
	 * cut to 8 bytes only for AES.
	 */
	private byte[] computeMac(byte[] buffer) throws GeneralSecurityException {
		if (secureMessaging) {
			byte[] cmac = calculateMacByType(buffer);
			// Keep the odd-indexed bytes of the CMAC.
			int m32Index = 1;
			int temp = 0;
			while (m32Index < 16) {
				cmac[temp] = cmac[m32Index];
				m32Index += 2;
				temp++;
			}

			return Arrays.copyOfRange(cmac, 0, 8);
		} else {
			byte[] cmac = calculateMacByType(buffer);

			if (authType == AuthType.AES)
				cmac = Arrays.copyOfRange(cmac, 0, 8);
			return cmac;
		}
	}

	/**
	 * Native and ISO sessions use nativeMac and isoMac. AES with secure messaging keys the CMAC
	 * with cachedIv and resets iv to 16 zero bytes; without secure messaging it uses sessionKey
	 * and the running iv. For an authType not listed, cmac stays null.
	 */
	private byte[] calculateMacByType(byte[] buffer) throws GeneralSecurityException {
		byte[] cmac = null;
		switch (authType) {
		case Native:
			cmac = nativeMac(buffer);
			break;
		case ISO:
			cmac = isoMac(buffer);
			break;
		case AES:
			if (secureMessaging) {
				iv = new byte[16];
				Arrays.fill(iv, (byte) 0);
				cmac = cipher.getCMAC(cachedIv, buffer);
			} else
				cmac = cipher.getCMAC(sessionKey, buffer, iv);

			break;
		}
		return cmac;
	}

	/**
	 * Computes the MAC of a command.
	 */
	@Override
	final byte[] buildSecureCommand(ApduCommand command)
			throws GeneralSecurityException {

		// Only AES with secure messaging is handled here; every other case goes to the parent. The
		// trailer reference is saved so it can be put back on the command before returning.
		byte[] cmac = null;
		byte[] savedData = command.trailer;

		switch (authType) {
		case Native:
			break;
		case ISO:
			break;
		case AES:
			if (secureMessaging) {
				byte[] commandPayload = null;
				if (command.commandSet == CommandSet.Native) {
					// Native command behavior in secure messaging.
					if ((command.payload.length == 1 && command.trailer == null)) {
						commandPayload = CustomModules.getUtility().append(command.getPrefix(), new byte[][] {
								CustomModules.getUtility().intToBytes(commandCounter, 2), transactionId });
					} else {
						commandPayload = CustomModules.getUtility().append(
								command.getPrefix(),
								new byte[][] {
										CustomModules.getUtility().intToBytes(commandCounter, 2),
										transactionId,
										Arrays.copyOfRange(command.payload, 1,
												command.payload.length),
										command.trailer });
					}
					reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331),
							decodeString(encodedTable[143], encodedTable[83], 1458) +
									commandPayload.length + decodeString(encodedTable[19], encodedTable[19], (short) encodedTable[1818]) + CustomModules.getUtility()
											.dumpBytes(commandPayload));
					cmac = computeMac(commandPayload);
				} else {
					// ISO command behavior in secure messaging.
					if (command.payload.length > 5
							&& command.commandSet == CommandSet.ISO) {
						byte[] mData = Arrays.copyOfRange(
								command.payload, 5, command.payload.length);

						commandPayload = CustomModules.getUtility().append(
								command.getPrefix(),
								new byte[][] {
										CustomModules.getUtility().intToBytes(commandCounter, 2),
										transactionId,
										mData, command.trailer });
						cmac = computeMac(commandPayload);
					} else if (command.payload.length <= 5
							&& command.commandSet == CommandSet.ISO) {
						commandPayload = CustomModules.getUtility().append(
								command.getPrefix(),
								new byte[][] {
										CustomModules.getUtility().intToBytes(commandCounter, 2),
										transactionId, command.trailer });

						cmac = computeMac(commandPayload);
					}
				}
				command.trailer = savedData;
				return cmac;
			}
		}
		return super.buildSecureCommand(command);
	}

	/**
	 * Verify MAC in response
	 */
	@Override
	final boolean verifyMac(DESFireResponse response)
			throws GeneralSecurityException {
		// A null response fails the check.
		if (response == null)
			return false;

		switch (authType) {
		case Native:
			break;
		case ISO:
			break;
		case AES:
			// AES answers shorter than 8 bytes fail before any MAC work, whether or not secure
			// messaging is on.
			if (response.responseData.length < 8)
				return false;

			byte[] cmac = null;
			// The card's MAC is the last 8 bytes, computed over statusLow, counter, TI and the
			// rest of the data. transceiveChained advances the counter before calling here, so the
			// new value is the one compared. On a match the MAC bytes are removed.
			if (secureMessaging) {
				byte[] receivedMac = Arrays.copyOfRange(response.responseData,
						response.responseData.length - 8,
						response.responseData.length);
				byte[] buffer = CustomModules.getUtility().append(
						response.statusLow,
						new byte[][] {
								CustomModules.getUtility().intToBytes(commandCounter, 2),
								transactionId,
								Arrays.copyOfRange(response.responseData, 0,
										response.responseData.length - 8) });
				cmac = computeMac(buffer);
				if (!Arrays.equals(cmac, receivedMac)) {
					return false;
				} else {
					response.responseData = Arrays.copyOfRange(
							response.responseData, 0, response.responseData.length
									- cmac.length);
				}
				return true;
			}
		}
		return super.verifyMac(response);
	}

	/**
	 * Add padding and Command MAC
	 */
	@Override
	final void prepareSecureCommand(ApduCommand command)
			throws DESFireException {
		// ISO frames whose first byte is not 0x90 return at once, without the parent's
		// preparation. So do commands with a null or empty trailer.
		if(command.commandSet == CommandSet.ISO && command.payload[0] != (byte) 0x90){
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[39], encodedTable[457], 3378));
			return;
		}
		else if (command.trailer == null) {
			if (command.payload == null) {
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
				return;
			}
			if (command.payload.length == 0) {
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
				return;
			}
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
			return;
		}
		if (command.trailer.length == 0) {
			if (command.payload == null) {
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
				return;
			}
			if (command.payload.length == 0) {
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
				return;
			}
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
			return;
		}
		switch (authType) {
		case Native:
			break;
		case ISO:
			break;
		case AES:
			// For AES with secure messaging, the trailer is padded, then enciphered, then MACed
			// into securedData before the parent's step runs.
			if (secureMessaging) {
				command.trailer = prepareData(command.trailer, 0);
				command.trailer = encipherData(command.trailer);
				try {
					command.securedData = buildSecureCommand(command);
				} catch (GeneralSecurityException gex) {
					reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), gex.getMessage(), gex);
				}
			}
		}
		super.prepareSecureCommand(command);
	}

	/**
	 * Read data from cyclic file.
	 */
	@Override
	public byte[] isoReadRecords(byte fileNo, byte index, int size)
			throws IOException, DESFireException {
		// ISO-level commands are refused with code 2 while secure messaging is active; the same
		// guard sits in each ISO override below.
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		return super.isoReadRecords(fileNo, index, size);
	}

	/**
	 * Append record data to a cyclic file.
	 */
	@Override
	public void isoAppendRecord(byte fileNo, byte recordSize, byte[] data)
			throws IOException, DESFireException {
		// Same secure-messaging guard as isoReadRecords.
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		super.isoAppendRecord(fileNo, recordSize, data);
	}

	/**
	 * Resets the authentication state to its defaults.
	 */
	public final void resetAuthentication() {
		// Also sets commandSet back to Native and clears the secondary application id, so
		// activateSecondaryApplication returns false until the two-id select is repeated.
		currentKeyNo = 0;
		pendingCommandLength = 0;
		authenticatedMode = 0;
		authType = AuthType.Native;
		authSlot = 0;
		iv = null;
		ivReady = false;
		sessionKey = null;
		commandSet = CommandSet.Native;
		secureMessaging = false;
		commandCounter = 0;
		transactionId = null;
		cachedIv = null;
		sessionKeyEnc = null;
		sessionKeyMac = null;

	}

	/**
	 * Select file by file name (ISO Command).
	 */
	@Override
	public final void isoSelectFile(byte[] fileName, byte offset)
			throws IOException, DESFireException {
		// Refused with code 2 during secure messaging.
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		super.isoSelectFile(fileName, offset);
	}

	/**
	 * Select DF by file id (ISO Command).
	 */
	@Override
	public final void isoSelectFileEFunderDF(byte[] fileID) throws IOException,
			DESFireException {
		// Refused with code 2 during secure messaging.
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		super.isoSelectFileEFunderDF(fileID);
	}

	/**
	 * Select Master File (ISO command).
	 */
	@Override
	public final void isoSelectMasterFile() throws IOException,
			DESFireException {
		// Refused with code 2 during secure messaging.
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		super.isoSelectMasterFile();
	}

	/**
	 * Read from an Elementary File (ISO command).
	 *
	 * @return data from standard file or backup file.
	 */
	@Override
	public final byte[] isoReadBinary(int offset, int length)
			throws IOException, DESFireException {
		// Refused with code 2 during secure messaging.
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		return super.isoReadBinary(offset, length);
	}

	@Override
	public byte[] isoReadBinary(byte[] sfidMode, int offset, int length)
			throws IOException, DESFireException {
		// Refused with code 2 during secure messaging.
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);

		return super.isoReadBinary(sfidMode, offset, length);
	}

	/**
	 * Write data to an Elementary File.
	 */
	@Override
	public final void isoUpdateBinary(byte[] sfid, int offset, byte[] data)
			throws IOException, DESFireException {
		// Refused with code 2 during secure messaging.
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		super.isoUpdateBinary(sfid, offset, data);
	}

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
			// Enciphered commands are padded and enciphered, and MACed commands get a MAC unless
			// macDone is set. Plain commands call buildSecureCommand only with a non-Native
			// authType and encryptionEnabled.
			switch (command.communicationType) {
				case Enciphered:
					prepareSecureCommand(command);
				break;
				
				case MACed:
					if (!command.macDone) {
						command.mac = buildSecureCommand(command);
					}
				break;
				
				case Plain:
					if (authType != AuthType.Native && encryptionEnabled) {
						buildSecureCommand(command);
					}
				break;
				
				default:
				break;
			}
			// Every command frame is exchanged and its answer added before any continuation is
			// requested.
			while (command.hasMoreFrames) {
				apdu = command.buildCommand();
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331),
						decodeString(key[933], key[130], 2410) + CustomModules.getUtility().byteToHexString(apdu));

				byte[] responseBytes = modules.getTransceive().apduExchange(apdu);

				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331),
						decodeString(key[47], key[341], 949) + CustomModules.getUtility().byteToHexString(responseBytes));
				response.addFrame(responseBytes);
			}

			// A complete answer with no data skips the continuation loop, the counter step and
			// every check, so a bare status does not advance commandCounter.
			if ((!response.complete) || ((response.responseData != null) && (response.responseData.length != 0))) {
				while (!response.complete) {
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
					// The counter advances before the response MAC is checked, so verifyMac and
					// the next command both use the new value; after the first command, counter 0
					// becomes 1.
					commandCounter += 1;
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331),
							decodeString(key[2051], key[1818], (short) (key[1818] | 0x40)) + commandCounter);
					
					
					byte[] encSessionInput = CustomModules
						.getUtility().append((new byte[][] { { (byte) 0xA5, (byte) 0x5A },
						transactionId, encodeCounter(commandCounter,2), { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } }));
					// sessionIv is zeroed before each vector. super.encryptData skips this class's
					// override, which would otherwise load the old vectors as the IV.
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
							// With secure messaging, the MAC is checked over the still-encrypted
							// data, and its 8 bytes are cut before decryption.
							if (this.secureMessaging) {
								// check the MAC
								if (!verifyMac(response)) {
									throw new DESFireException(decodeString(key[65], (byte) -key[607], 1713), 1);
								}
								response.responseData = decryptData(Arrays.copyOfRange(response.responseData, 0, response.responseData.length - 8));
								// drop the last byte, then trailing zero bytes
								i = response.responseData.length;
								if (i != 0) {
									do {
										i--;
									} while (response.responseData[i - 1] == 0);
								}
								response.responseData = Arrays.copyOfRange(response.responseData, 0, i);
								if (response.expectedLength != -1)
									response.responseData = Arrays.copyOfRange(response.responseData, 0, response.expectedLength);
							} else {
								// Without secure messaging, zero bytes are stripped but at least 2
								// are kept. Native sessions then need a valid CRC16 and drop its 2
								// bytes. Other sessions check a CRC32 over data, statusLow and the
								// last 4 bytes, dropping those 4 when it passes.
								response.responseData = decryptData(response.responseData);
								// drop trailing bytes, keeping at least two
								i = response.responseData.length;
								if (i != 0) {
									do {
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
							// The MAC is checked when the data is 8 or 4 bytes short of
							// expectedLength, outside the ISO command set, or when statusHigh is
							// -111 (0x91).
							if ((response.responseData.length == response.expectedLength - 8) ||
								(response.responseData.length == response.expectedLength - 4) ||
								(this.commandSet != DESFireEV1.CommandSet.ISO) || (response.statusHigh == -111) ) {
								if (!verifyMac(response)) {
									throw new DESFireException(decodeString(key[65], (byte) -key[607], 1713), 1);
								}
							}
						break;
						
						case Plain:
							// Plain answers are MAC-checked only with a non-Native authType and
							// encryptionEnabled.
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
			// Cryptographic failures anywhere in the exchange become code 1 with the cause
			// attached.
			throw new DESFireException(err, decodeString(key[129], (byte) -key[607], 3761), 1);
		}
	}
	
	/*
	 * Pads data to the cipher block size; with secure messaging the padding starts with 0x80.
	 */
	@Override
	final byte[] padData(final byte[] plainText, final int paddedLenIn) {
		// Null and empty inputs come back unchanged, with no padding block even during secure
		// messaging.
		if (plainText == null) {
			return plainText;
		}
		if (plainText.length == 0) {
			return plainText;
		}
		int paddedLen = 0;
		// AES pads to 16-byte blocks, other types to 8; paddedLenIn counts bytes already reserved.
		// Twenty bytes under AES give (16 - 20 % 16) % 16 = 12, so 32 bytes in all.
		if (authType == AuthType.AES) {
			paddedLen = (16 - (plainText.length + paddedLenIn) % 16) % 16;
		} else {
			paddedLen = (8 - (plainText.length + paddedLenIn) % 8) % 8;
		}
		if (paddedLen > 0) {
			byte[] algoInput = new byte[plainText.length + paddedLenIn + paddedLen];
			System.arraycopy(plainText, 0, algoInput, 0, plainText.length);
			// With secure messaging the padding starts with 0x80. Without it, the padding is all
			// zeros.
			if (this.secureMessaging) {
				algoInput[plainText.length] =  (byte) 0x80;
			}
			return algoInput;
		} 
		// Under secure messaging an input that is already aligned still gets a full 16-byte block
		// starting with 0x80. Outside secure messaging it is returned as is.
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
		
		// With secure messaging, mode 1 uses sessionKeyEnc and every other mode uses sessionKeyMac
		// as the IV. The vector is copied, so the stored one keeps its value after the parent
		// encrypts.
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
		// Installs keyIn as sessionKey, and as cachedIv when that is non-null, with a zero IV of
		// 16 or 8 bytes, computes the MAC and then restores sessionKey and cachedIv. sessionIv is
		// not restored.
		byte[] cmac;
		byte []ivBackup = null;
		if(aesSession) {
			this.sessionIv = new byte[16];
		} else {
			this.sessionIv = new byte[8];
		}
		Arrays.fill(this.sessionIv, (byte) 0);
		byte[] backupKey =  this.sessionKey == null ? null : Arrays.copyOfRange(this.sessionKey, 0, this.sessionKey.length);
		if(this.cachedIv != null) {
			ivBackup = Arrays.copyOfRange(this.cachedIv, 0, this.sessionKey.length);
			this.cachedIv = Arrays.copyOfRange(keyIn, 0, keyIn.length);
		}
		this.sessionKey = Arrays.copyOfRange(keyIn, 0, keyIn.length);
		// DES keys shorter than 24 bytes are extended with their first 8 bytes, so 16 bytes become
		// 24.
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
		// For AES the 8 odd-indexed bytes are moved to the front. Either way the first 8 bytes are
		// returned.
		if(aesSession) {
			// keep the odd-indexed bytes of the MAC
			int intr =0;
			for(int i = 1; i < 16; i = i + 2) {
				cmac[intr] = cmac[i];
				intr=intr+1;
			}
		}
		byte [] macBufferRet = Arrays.copyOfRange(cmac, 0, 8);
		this.sessionKey =  backupKey == null ? null : Arrays.copyOfRange(backupKey, 0, backupKey.length);
		if(ivBackup != null)
		this.cachedIv = ivBackup;
		return macBufferRet;
	}
	
	
	@Override
	public final byte[] generateDAMEncKey(final byte damKeyNo,final byte damKeyVer,final byte masterKeyNo,final byte masterKeyVer) throws SmartCardException {	
		// The master key is followed by its version byte. The cipher choice below follows the key
		// type of the damKeyNo entry.
		byte[] masterKey = modules.getKeyStore().getKey(masterKeyNo, masterKeyVer);
		byte[] masterKeyV = CustomModules.getUtility().append(masterKey, masterKeyVer);
		IKeyConstants.KeyType masterKeyType = modules.getKeyStore().getKeyEntry(damKeyNo).getKeyType();
		// The random part is 7 bytes from a SecureRandom instance named by decodeString.
		byte[] sKey = new byte[7];
		try {
			// If that algorithm is not available, the method logs and returns null before touching
			// any session field.
			SecureRandom.getInstance(decodeString(key[112], key[27], (short) (decodeBase | 0xa40))).nextBytes(sKey);
		} catch (NoSuchAlgorithmException e){
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(key[129], key[1563], 3331), decodeString(key[20], key[936], 2010));
			return null;
		}
		// The 32-byte block is the 7 random bytes, the master key and its version, then zero fill.
		// A 16-byte master key fills 7 + 16 + 1 = 24 bytes, followed by 8 zeros.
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

		// Session fields are saved and put back only when encryption or secure messaging is in
		// use. Otherwise sessionKey and sessionIv keep the DAM key and zero IV afterwards.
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
		// AES-128 and AES-192 entries get a 16-byte IV; every other type gets 8 bytes.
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
			// The cipher follows the key type of the damKeyNo entry. Other types return null.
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
				damParameter = null;
				break;
			}
		} catch (GeneralSecurityException e) {

			// An encryption error is logged and not rethrown, and the session fields are still put
			// back below.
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
		// The version text is built by decodeString.
		return decodeString(key[22], key[556], 3770);
	}
	
	@Override
	public boolean isCardDESFireEV1() {
		
		// This class reports false unconditionally.
		return false;
	}
	
	@Override
	public boolean isCardDESFireEV2() {		
		// Reads the card version. An IOException or DESFireException from that read means false.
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
		
		// An answer of 3 bytes or fewer triggers a reconnect in the ISO command set and one more
		// read. Errors during that retry are only logged.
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
		
		// Only byte 3 equal to 0x12 counts as a match. If the retry failed, the short first answer
		// is kept and the method returns false.
		if (versionBytes.length > 3) {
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
		// Builds length + 1 bytes. The first is seed + 32, and each next one is the previous minus
		// table[offset + 4 + k] minus 1. The bytes are read as chars with a zero high byte and
		// interned.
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

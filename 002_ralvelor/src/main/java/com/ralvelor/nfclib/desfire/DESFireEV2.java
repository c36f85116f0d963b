package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Adds EV2 authentication to DESFireEV1: a transaction identifier, a command counter and two
 * derived session keys, plus command bytes with bit 7 set while authenticated in mode 1.
 */
public class DESFireEV2 extends DESFireEV1 implements IDESFireEV2{

    private int authenticatedMode = 0;
    /**
     * Set true only at the end of a successful authenticateEV2 that does not reset; a continued
     * authentication (contAuthenticate) is refused while it is false.
     */
    private boolean secureMessaging = false;
    
    private byte[] transactionId = null;
    private int commandCounter = 0;
    private byte[] cachedIv = null;
    private byte[] sessionKeyEnc = null;
    private byte[] sessionKeyMac = null;
    private static int offsetBase = 47;

    /**
     * Immutable holder; as a non-static inner class, it can only be created through a DESFireEV2
     * instance.
     */
    public class DelegatedInfo {
        private byte damSlotVersion = 0;
        private short quotaLimit = 0;
        private short freeBlocks = 0;
        private int appId = 0;

        public DelegatedInfo(byte damSlotVersion, short quotaLimit, short freeBlocks, int appId) {
            this.damSlotVersion = damSlotVersion;
            this.quotaLimit = quotaLimit;
            this.freeBlocks = freeBlocks;
            this.appId = appId;
        }

        public final byte getDamSlotVersion() {
            return damSlotVersion;
        }

        public final short getQuotaLimit() {
            return quotaLimit;
        }

        public final short getFreeBlocks() {
            return freeBlocks;
        }

        public final int getAppId() {
            return appId;
        }
    }

    @Override
    final void sendCommand(int command) throws DESFireException, IOException {
        // The byte cast makes the marked value negative once widened back to int, e.g. 0x0A
        // becomes 0x8A, passed as -118; only the low byte matches the marked code.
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

    @Override
    final void sendCommandAndCheckAuth(int command) throws DESFireException, IOException {
        // Computed before the send so it reflects the state the command went out in; commands 1 to
        // 4 sent while unauthenticated clear the authentication afterwards.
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

    @Override
    public byte formatApplicationKeySettingTwo(byte keyCount, byte maxKeys, boolean multiAppKeySetting, boolean isTransactionMACFileEnabled) {
        byte applicationKeySettings = super.formatApplicationKeySettingTwo(keyCount, maxKeys, isTransactionMACFileEnabled);
        // Bit 4 marks the multi-application key setting, e.g. 0x03 becomes 0x13.
        return multiAppKeySetting ? (byte) (applicationKeySettings | (1 << 4)) : applicationKeySettings;
    }

    @Override
    public final void authenticateEV2(boolean contAuthenticate, int keyNumber, byte version, int cmdset, byte[] input, byte option, byte[] randA)
            throws IOException, GeneralSecurityException, SmartCardException {
        try {
            if (contAuthenticate && !secureMessaging) {
                throw new SmartCardException(decodeString((byte) encodedTable[122], (byte) encodedTable[457], 1331), 2);
            }
            // A null input is sent as an empty payload with length byte 0.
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
            int fixedCmd = cmdset;
            // Authenticating with one of these key numbers drops the authentication state afterwards
            boolean resetAfterAuth = false;
            if (cmdset == 1 || cmdset == 2 || cmdset == 3 || cmdset == 4) {
                resetAfterAuth = true;
            }
            if (!resetAfterAuth && contAuthenticate && !secureMessaging) {
                throw new DESFireException(decodeString((byte) 99, (byte) encodedTable[1563], 478), 2);
            }
            byte[] key = loadKey(keyNumber, version, option, randA);
            // Only AES-128 key entries are accepted here.
            if (modules.getKeyStore().getKeyEntry(keyNumber).getKeyType() != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128) {
                throw new DESFireException(decodeString((byte) encodedTable[999], (byte) encodedTable[1563], (short) ((byte) encodedTable[1563] | 0x5d0)), 2);
            }
            if (authState != 0 && !resetAfterAuth && authenticatedMode == 1) {
                // Same bit 7 marking as sendCommand, but never for the cmdset values that reset
                // afterwards.
                fixedCmd = (byte) (cmdset | 0x80);
            }
            // Cleared before any exchange so a failure part way leaves secure messaging off.
            secureMessaging = false;
            // Both start as copies of the stored key; sessionKey and cachedIv are replaced by the
            // CMAC results below.
            sessionKey = Arrays.copyOf(key, key.length);
            cachedIv = Arrays.copyOf(key, key.length);
            byte[] cardResponse;
            if (!contAuthenticate) {
                // Native first-step frame: 0x71, command byte, payload length, payload.
                byte[] cmd = CustomModules.getUtility().append((byte) 113, new byte[][]{{(byte) fixedCmd, (byte) input.length}, input});
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[143], (byte) encodedTable[170], 762) + CustomModules.getUtility().byteToHexString(cmd));
                if (getCommandSet() == DESFireEV1.CommandSet.ISO) {
                    byte[] response = modules.getTransceive().apduExchange(wrapNativeCommand(CustomModules.getUtility().append(new byte[][]{{(byte) fixedCmd, (byte) input.length}, input})));
                    checkResponse(response);
                    // ISO replies end with two status bytes; native replies start with one status
                    // byte. Either way only the card's data is kept.
                    cardResponse = Arrays.copyOfRange(response, 0, response.length - 2);
                } else {
                    byte[] response = modules.getTransceive().apduExchange(cmd);
                    checkResponse(response);
                    cardResponse = Arrays.copyOfRange(response, 1, response.length);
                }
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[616], (byte) encodedTable[170], 291) + CustomModules.getUtility().byteToHexString(cardResponse));
            } else {
                // Continued authentication uses 0x77 with the command byte and no payload.
                byte[] cmd = CustomModules.getUtility().append((byte) 119, new byte[]{(byte) fixedCmd});
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[332], (byte) encodedTable[628], 3742) + CustomModules.getUtility().byteToHexString(cmd));
                if (getCommandSet() == DESFireEV1.CommandSet.ISO) {
                    byte[] response = modules.getTransceive().apduExchange(wrapNativeCommand(cmd));
                    cardResponse = Arrays.copyOfRange(response, 1, response.length);
                    checkResponse(cardResponse);
                } else {
                    byte[] response = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 113, new byte[][]{{(byte) fixedCmd, (byte) input.length}, input}));
                    checkResponse(response);
                    cardResponse = Arrays.copyOfRange(response, 1, response.length);
                }
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[556], (byte) encodedTable[628], (short) encodedTable[20]) + CustomModules.getUtility().byteToHexString(cardResponse));
            }
            scratch = new byte[16];

            Arrays.fill(scratch, (byte) 0);
            byte[] inputEncrypted = new byte[16];
            // inputEncrypted holds 16 fresh random bytes. They are the challenge this side checks
            // the card against and they feed the session vectors.
            new SecureRandom().nextBytes(inputEncrypted);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[352], (byte) encodedTable[341], 2461) + inputEncrypted.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(inputEncrypted));
            // Mode 2 is applied to data received from the card and mode 1 to data sent to it.
            byte[] randB = super.encryptGeneric(cardResponse, 2);
            
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[352], (byte) encodedTable[341], (short) (offsetBase | 0x880)) + randB.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(randB));
            byte[] rotatedB = CustomModules.getUtility().rotateOneByteLeft(randB);
            // Plain concatenation giving 32 bytes: the 16 random bytes followed by the card value
            // rotated one byte left, e.g. 01 02 .. 10 becomes 02 .. 10 01.
            byte[] xor = CustomModules.getUtility().concat(inputEncrypted, rotatedB);

            // scratch is zeroed before every cryptographic call so each starts from the same
            // all-zero state.
            Arrays.fill(scratch, (byte) 0);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[129], (byte) encodedTable[341], (short) ((byte) encodedTable[341] | 0xa24)) + xor.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(xor));
            byte[] encryptedXor = super.encryptGeneric(xor, 1);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[22], (byte) encodedTable[626], 1805) + encryptedXor.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(encryptedXor));
            try {
                byte[] plain_text;
                switch (communicationType) {
                    case Native: {
                        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[78], (byte) encodedTable[2372], 2195));
                        // 0xAF (-81) frame carrying the 32 encrypted bytes.
                        byte[] response = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) -81, encryptedXor));
                        checkResponse(response);
                        plain_text = Arrays.copyOfRange(response, 1, response.length);
                        break;
                    }

                    case ISO: {
                        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[78], (byte) encodedTable[2372], 2195));
                        // ISO frame: CLA 0x90, INS 0xAF, P1 and P2 zero, Lc = 16 << 1 = 32, data,
                        // Le 0.
                        byte[] response = modules.getTransceive().apduExchange(CustomModules.getUtility().append(new byte[][]{{-112, -81, 0, 0, (byte) (inputEncrypted.length << 1)}, encryptedXor, {0}}));
                        checkResponseIso(response);
                        plain_text = Arrays.copyOfRange(response, 0, response.length - 2);
                        break;
                    }

                    default:
                        // Any other communication type is rejected with code 3.
                        throw new DESFireException(decodeString((byte) encodedTable[964], (byte) encodedTable[2372], 814), 3);
                }

                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[352], (byte) encodedTable[341], 2238) + plain_text.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(plain_text));
                Arrays.fill(scratch, (byte) 0);
                byte[] decryptedText = super.encryptGeneric(plain_text, 2);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[129], (byte) -encodedTable[693], (short) ((byte) -encodedTable[693] | 0xcaa)) + decryptedText.length + decodeString((byte) encodedTable[13], (byte) encodedTable[19], (short) ((byte) encodedTable[19] | 0xc68)) + CustomModules.getUtility().byteToHexString(decryptedText));
                byte[] receivedA;
                if (contAuthenticate) {
                    // A continued authentication returns only the rotated challenge, with no
                    // transaction identifier in front.
                    receivedA = decryptedText;
                } else {
                    // the first authentication answers with TI (4 bytes) followed by the rotated RndA
                    receivedA = Arrays.copyOfRange(decryptedText, 4, 20);
                }
                byte[] rotatedA = CustomModules.getUtility().rotateOneByteLeft(inputEncrypted);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[14], (byte) encodedTable[341], 272) + CustomModules.getUtility().byteToHexString(rotatedA));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[14], (byte) encodedTable[341], 136) + CustomModules.getUtility().byteToHexString(receivedA));
                // The card must send back this side's challenge rotated one byte left; on mismatch
                // the authentication is cleared and code 1 is thrown.
                if (!Arrays.equals(rotatedA, receivedA)) {
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[142], (byte) encodedTable[457], (short) ((byte) encodedTable[457] | 0x60a)));
                    resetAuthentication();
                    throw new DESFireException(decodeString((byte) -encodedTable[542], (byte) encodedTable[9], 2242), 1);
                }
                // Only a first authentication starts a new transaction; a continued one keeps the
                // identifier and counter.
                if(!contAuthenticate){
                    transactionId = Arrays.copyOfRange(decryptedText, 0, 4);
                    commandCounter = 0;
                }

                // session vectors: 0xA55A / 0x5AA5 || 00 01 00 80 || mix of RndA and RndB
                Arrays.fill(scratch, (byte) 0);

                // Each vector is 32 bytes: 6 fixed, 2 from A[0..1], 6 from A[2..7] XOR B[0..5], 10
                // from B[6..15], 8 from A[8..15].
                byte[] key1 = CustomModules.getUtility().append(new byte[][]{
                        {-91, 90, 0, 1, 0, -128},
                        Arrays.copyOfRange(inputEncrypted, 0, 2), CustomModules.getUtility().xor(Arrays.copyOfRange(inputEncrypted, 2, 8), Arrays.copyOfRange(randB, 0, 6)),
                        Arrays.copyOfRange(randB, 6, 16), Arrays.copyOfRange(inputEncrypted, 8, 16)});
                byte[] key2 = CustomModules.getUtility().append(new byte[][]{
                        {90, -91, 0, 1, 0, -128},
                        Arrays.copyOfRange(inputEncrypted, 0, 2), CustomModules.getUtility().xor(Arrays.copyOfRange(inputEncrypted, 2, 8), Arrays.copyOfRange(randB, 0, 6)),
                        Arrays.copyOfRange(randB, 6, 16), Arrays.copyOfRange(inputEncrypted, 8, 16)});

                Arrays.fill(scratch, (byte) 0);
                // Both CMACs must use the stored key, so they run before sessionKey is
                // overwritten; swapping 238 and 240 would derive cachedIv from the new key.
                byte[] cmac = crypto.getCMAC(sessionKey, key1);
                Arrays.fill(scratch, (byte) 0);
                cachedIv = crypto.getCMAC(sessionKey, key2);

                sessionKey = cmac;
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[454], (byte) encodedTable[457], (short) ((byte) encodedTable[457] | 0xc98)));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[332], (byte) encodedTable[457], 4014));

                // Each 16-byte block is 2 fixed bytes, the 4-byte transaction identifier, 2
                // counter bytes and 8 zero bytes. They are encrypted with the new sessionKey, so
                // this must follow 240.
                if(!contAuthenticate){
                    // keys derived from the transaction identifier and the command counter
                    byte[] ses1 = CustomModules.getUtility().append(new byte[][]{
                            {-91, 90},
                            transactionId, encodeCounter(commandCounter, 2), {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}});
                    Arrays.fill(scratch, (byte) 0);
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
                // For cmdset 1 to 4 the keys are derived but the authentication is cleared, secure
                // messaging stays off and the license counter is not incremented.
                if (resetAfterAuth) {
                    resetAuthentication();
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[936], (byte) encodedTable[2372], 1069));
                    return;
                }

                secureMessaging = true;
                authenticatedKeyNo = fixedCmd;
                authType = DESFireEV1.AuthType.AES;

                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) encodedTable[129], (byte) encodedTable[1563], 3331), decodeString((byte) encodedTable[936], (byte) encodedTable[2372], 1069));
                // Counted only after a full, non-resetting authentication.
                LicenseManager.incrementCounter();
                return;

            } catch (GeneralSecurityException e) {
                // Any cryptographic failure during the exchange becomes a DESFireException with
                // code 1.
                throw new DESFireException(e, decodeString((byte) encodedTable[47], (byte) encodedTable[2372], 277), 1);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A card reply too short for the slices above ends here as a DESFireException with
            // code 0, not as an index exception.
            throw new DESFireException(decodeString((byte) encodedTable[332], (byte) encodedTable[48], 2465), 0);
        }
    }

}

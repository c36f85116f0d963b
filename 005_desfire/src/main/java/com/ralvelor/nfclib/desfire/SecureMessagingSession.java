/*
 * Runs a two-pass AES mutual authentication with a card over APDUs and installs the resulting
 * session keys. initialize drives every step in order: it sends the opening command, decrypts the
 * card's 16-byte challenge, and answers with its own random number plus the rotated challenge. It
 * then checks that the card's reply contains its own rotated random number and derives the
 * encryption and MAC session keys by CMAC. Encryption uses AES-CBC with a fresh zero IV on each
 * call under keyData. The secureMessaging flag switches both the opening command and how the final
 * reply is parsed.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class SecureMessagingSession implements SecureMessagingHandler {

    private final ICrypto crypto;

    private final ICryptoGram cbcCrypto;

    private final ICryptoGram ecbCrypto;

    private final CommandTransceiver transceiver;

    private final ILogger logger;

    /**
     * AES key used both for the zero-IV CBC exchange and for the CMAC key derivation; it is only
     * assigned in initialize, so the handlers below depend on initialize having set it first.
     */
    private IKeyData keyData;

    /* Selects the follow-up authentication command (0x77) instead of the first one (0x71). */
    private boolean secureMessaging = false;

    /* Key number of the current session. */
    private int sessionKeyNumber;

    /* Encoded string table, decoded when the class is loaded. */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * XORs each character with a key picked by its position modulo 5, where positions 3 and 4
     * share the default key, then interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 116;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Binds the shared static ApduDesfireTransceiver.INS to this module's transceive handler, so
     * building another session rebinds the same instance.
     */
    SecureMessagingSession(CustomModules modules) {
        this.crypto = modules.getCrypto();
        this.cbcCrypto = crypto.getAESCrypto(ICrypto.CryptAlgoMode.CBC);
        this.ecbCrypto = crypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        this.logger = modules.getLogger();
        ApduDesfireTransceiver.INS.setApduHandler(modules.getTransceive());
        this.transceiver = ApduDesfireTransceiver.INS;
    }


    /**
     * The array returned by the part-1 handler carries the command, this side's random number and
     * the card's decrypted challenge, in that order, and the casts below rely on that order.
     */
    @Override
    public void initialize(byte keyNumber, byte[] keyVersion, Object keyData) {

        logMessage(STRINGS[15]);
        logMessage(STRINGS[13] + keyNumber + STRINGS[14] + CustomModules.getUtility().byteToHexString(keyVersion) + STRINGS[16] + keyData + STRINGS[17] + secureMessaging);
        sessionKeyNumber = keyNumber;
        ApduCommand2 part1CommandData = generateSecureMessagingPart1Command(keyNumber, keyVersion, keyData);
        ResponseStatus response = transceiver.transceive(part1CommandData);
        // Assigned after the first exchange but before the reply is decrypted; a keyData that is
        // not an IKeyData fails here with a ClassCastException.
        this.keyData = (IKeyData) keyData;
        Object[] objects = handleSecureMessagingPart1ResponseAndGeneratePart2Command(response);
        ResponseStatus r = transceiver.transceive((ApduCommand2) objects[0]);

        handleSecureMessagingPart2Response((byte[]) objects[1], (byte[]) objects[2], r);

    }

    @Override
    public ApduCommand2 generateSecureMessagingPart1Command(byte keyNumber, byte[] keyVersion, Object key) {
        ApduCommand2 apduCommand = null;
        byte[] version;
        byte[] keyNo = new byte[]{keyNumber};

        // A null version is treated as empty, so key 2 with no version gives the data {02, 00},
        // and with version {01} gives {02, 01, 01}.
        if (keyVersion == null) {
            version = new byte[0];
        } else {
            version = keyVersion;
        }

        // The follow-up form sends only the key number and ignores the version.
        if (this.secureMessaging) {
            apduCommand = new ApduCommand2((byte) 0x90, (byte) 0x77, (byte) 0x00, (byte) 0x00);
            apduCommand.setResponse(keyNo);
            return apduCommand;
        }

        byte[] data = CustomModules.getUtility().append(keyNo,
                new byte[]{(byte) version.length}, version);
            apduCommand = new ApduCommand2((byte) 0x90, (byte) 0x71,
                (byte) 0x0, (byte) 0x0);
        apduCommand.setResponse(data);
        return apduCommand;
    }

    @Override
    public Object[] handleSecureMessagingPart1ResponseAndGeneratePart2Command(ResponseStatus response) {

        logBytes(response.getStatusWord());
        byte[] encryptedResponseData;
        byte[] decryptedResponseData = null;
        encryptedResponseData = response.getData();
        byte[] rndB = null;
        byte[] decryptedData = null;
        if (encryptedResponseData == null) {
            throw new InvalidResponseLengthException(STRINGS[5]);
        }
        // The challenge must be exactly one 16-byte AES block; a missing or differently sized
        // reply is rejected before any decryption.
        if (encryptedResponseData.length == 0x10) {
            rndB = encryptedResponseData;
            decryptedResponseData = decrypt(encryptedResponseData);
            rndB = decryptedResponseData;
        } else {
            throw new InvalidResponseLengthException(STRINGS[5]);
        }
        logMessage(STRINGS[6] + CustomModules.getUtility().byteToHexString(rndB));

        // The challenge is rotated one byte left, so bytes b0..b15 become b1..b15,b0, which proves
        // to the card that it was decrypted.
        byte[] rndBChain = CustomModules.getUtility().rotateOneByteLeft(rndB);
        decryptedData = crypto.generateRandom(16);
        logMessage(STRINGS[8] + CustomModules.getUtility().byteToHexString(decryptedData));

        // Own random (16 bytes) followed by rotated challenge (16 bytes) gives a 32-byte,
        // two-block payload for the 0xAF command.
        rndBChain = CustomModules.getUtility().concat(decryptedData, rndBChain);
        byte[] encryptedRndAData = encrypt(rndBChain);
        logMessage(STRINGS[7] + CustomModules.getUtility().byteToHexString(encryptedRndAData));
        ApduCommand2 apduCommand = new ApduCommand2((byte) 0x90, (byte) 0xAF, (byte) 0x00, (byte) 0x00);
        apduCommand.setResponse(encryptedRndAData);
        return new Object[]{apduCommand, decryptedData, rndB};
    }


    @Override
    public void handleSecureMessagingPart2Response(byte[] rndA, byte[] rndB, ResponseStatus response) {
        logBytes(response.getStatusWord());
        byte[] dataBuffer = null;

        // In follow-up mode the whole decrypted reply is compared with the rotated random; the
        // first pass instead expects extra data around it.
        if (secureMessaging) {
            dataBuffer = decrypt(response.getData());
            logMessage(STRINGS[11] + CustomModules.getUtility().byteToHexString(dataBuffer));

        } else {
            byte[] decryptedResponseData = decrypt(response.getData());
            logMessage(STRINGS[12] + CustomModules.getUtility().byteToHexString(decryptedResponseData));

            // The first pass needs exactly 32 decrypted bytes: bytes 0 to 3 go to SessionState
            // together with the key number, and bytes 4 to 19 must hold the rotated random.
            if (decryptedResponseData.length != 2 * 16) {
                throw new InvalidResponseLengthException(STRINGS[10]);
            }
            SessionState.getInstance().init(sessionKeyNumber,
                    Arrays.copyOfRange(decryptedResponseData, 0, 4));
            dataBuffer = Arrays.copyOfRange(decryptedResponseData, 4, 20);
        }

        byte[] rndAHex = CustomModules.getUtility().rotateOneByteLeft(rndA);

        // A mismatch means the card did not know the key, so no session keys are derived.
        if (!Arrays.equals(rndAHex, dataBuffer)) {
            throw new SecurityException(STRINGS[9]);
        }
        generateSessionKeysForSecureMessaging(rndA, rndB);

    }

    /**
     * Only passes the two status-word bytes to ResponseValidator.validateResponse, before the data
     * is used.
     */
    private static void logBytes(byte[] swTwoBytes) {
        ResponseValidator.validateResponse(swTwoBytes);
    }

    @Override
    public byte[] generateSessionKeysForSecureMessaging(byte[] rndA, byte[] rndB) {

        logMessage(STRINGS[3]);

        byte[] sessionEncKey;
        byte[] sessionMacKey;

        // The two derivation inputs differ only in these leading label bytes, which keeps the
        // encryption and MAC keys distinct.
        byte[] sessionEncKeyStringPart = new byte[]{(byte) 0xA5, (byte) 0x5A};
        byte[] sessionMacKeyStringPart = new byte[]{(byte) 0x5A, (byte) 0xA5};

        byte[] sessionConstantData1 = new byte[]{(byte) 0x00, (byte) 0x01};
        byte[] sessionConstantData2 = new byte[]{(byte) 0x00, (byte) 0x80};

        /*Session vector = RndA[15:14] || (RndA[13:8] XOR RndB[15:10]) || RndB[9:0] || RndA[7:0]*/
        byte[] sessionVectoraData = CustomModules.getUtility().append(Arrays.copyOfRange(rndA, 0, 2), CustomModules.getUtility().xor(Arrays.copyOfRange(rndA, 2, 8), Arrays.copyOfRange(rndB, 0, 6)), Arrays.copyOfRange(rndB, 6, 16), Arrays.copyOfRange(rndA, 8, 16));

        // Label (2) + constants (2 + 2) + vector (26) gives 32 bytes of CMAC input.
        byte[] sessionEncKeyRawData = CustomModules.getUtility().append(sessionEncKeyStringPart, sessionConstantData1, sessionConstantData2, sessionVectoraData);
        logMessage(STRINGS[0] + CustomModules.getUtility().byteToHexString(sessionEncKeyRawData));

        byte[] sessionMacKeyRawData = CustomModules.getUtility().append(sessionMacKeyStringPart, sessionConstantData1, sessionConstantData2, sessionVectoraData);
        logMessage(STRINGS[2] + CustomModules.getUtility().byteToHexString(sessionMacKeyRawData));

        // Both session keys are CMACs of their 32-byte input under the long-term key and are then
        // handed to SessionState with both ciphers.
        sessionEncKey = ecbCrypto.getCMAC(keyData, sessionEncKeyRawData);
        logMessage(STRINGS[4] + CustomModules.getUtility().byteToHexString(sessionEncKey));

        sessionMacKey = ecbCrypto.getCMAC(keyData, sessionMacKeyRawData);
        logMessage(STRINGS[1] + CustomModules.getUtility().byteToHexString(sessionMacKey));
        SessionState.getInstance().authenticateAes(sessionEncKey, sessionMacKey, cbcCrypto, ecbCrypto);
        // The keys go into SessionState rather than back to the caller, so callers get null.
        return null;
    }

    private byte[] encrypt(byte[] data) {
        return crypt(data, true);
    }

    private byte[] decrypt(byte[] data) {
        return crypt(data, false);
    }

    private byte[] crypt(byte[] data, boolean encrypt) {
        // A new zero IV is built on each call, so each message is encrypted on its own with no
        // chaining across messages.
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0x00);
        if (encrypt) {
            return cbcCrypto.encrypt(keyData, iv, data);
        } else {
            return cbcCrypto.decrypt(keyData, iv, data);
        }
    }

    /**
     * Returns this so the flag can be set while chaining calls, before initialize.
     */
    SecureMessagingSession setSecureMessaging(boolean secureMessaging) {
        this.secureMessaging = secureMessaging;
        return this;
    }

    private void logMessage(String log) {
    }
}

/*
 * Runs a two-round mutual authentication with the card and hands the resulting session key to
 * AuthSessionManager. authenticate reads the card's 16-byte RndB, draws a random RndA, derives a
 * session key by CMAC and answers with RndA plus a CMAC. The card's second reply is checked
 * against CMACs under that key. enableLrp, called before authenticate, switches the first command
 * and this check, and picks continueLrpAuth over startLrpAuth.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

final class LrpAuthSession {

    private final ApduTransceiver communicator;
    private ICrypto crypto;
    private ILogger logger;
    private int keyNo;
    private byte[] sessionKey;
    private boolean lrpMode = false;
    private byte[] payload;

    /**
     * The transceiver is the shared DefaultApduTransceiver.INSTANCE, and each new session replaces
     * its handler, so the most recently built session's transceive module serves every session.
     */
    LrpAuthSession(CustomModules customModules) {
        crypto = customModules.getCrypto();
        logger = customModules.getLogger();
        DefaultApduTransceiver apduWrapper = DefaultApduTransceiver.INSTANCE;
        apduWrapper.setApduHandler(customModules.getTransceive());
        communicator = apduWrapper;
    }

    /**
     * uid must be a byte array: it is cast here and later used as the key of the CMAC that derives
     * the session key.
     */
    public final void authenticate(byte keyNo, byte[] key, Object uid) {
        this.keyNo = keyNo;
        payload = (byte[]) uid;
        CustomModules.getUtility().byteToHexString(payload);
        CustomModules.getUtility().byteToHexString(key);

        ApduCommand2 cmd;

        // With lrpMode set, only the key number is sent; otherwise the data is keyNo, the key
        // length, then the key bytes.
        if (lrpMode) {
            cmd = new ApduCommand2((byte) 0x90, (byte) 0x77, (byte) 0x00,
                    (byte) 0x00);
            cmd.setData(new byte[]{ keyNo });
        } else {
            if (key == null) {
                // A null key is replaced by a fixed six-byte value, so the length byte sent is 6.
                key = new byte[]{2, 0, 0, 0, 0, 0};
            }
            byte[] data = CustomModules.getUtility().append(new byte[][]{new byte[]{keyNo},
                    new byte[]{(byte) key.length}, key});
            cmd = new ApduCommand2((byte) 0x90, (byte) 0x71, (byte) 0x00,
                    (byte) 0x00);
            cmd.setData(data);
        }
        ResponseAPDU response = communicator.transceive(cmd);
        ApduCommand2.checkResponse(response.getStatusWord());

        byte[] responseDat = response.getData();
        // The first reply must be 17 bytes: a leading 0x01 followed by the 16-byte RndB.
        if (responseDat == null || responseDat.length != 17) {
            throw new InvalidResponseLengthException("Invalid length of response!");
        }
        if (responseDat[0] != 0x01) {
            throw new InvalidResponseLengthException("Invalid response received!");
        }
        byte[] encRndB = Arrays.copyOfRange(responseDat, 1, responseDat.length);
        CustomModules.getUtility().byteToHexString(encRndB);
        byte[] randomA = crypto.generateRandom(16);
        CustomModules.getUtility().byteToHexString(randomA);

        byte[] fixL = {(byte) 0x96, 0x69};
        byte[] fixK1 = {0x00, 0x01};
        byte[] fixK2 = {0x00, (byte) 0x80};

        byte[] initPartA = Arrays.copyOfRange(randomA, 0, 2);

        // Bytes 2..7 of RndA are XORed with bytes 0..5 of RndB; the other parts of each go into
        // the input unmixed.
        byte[] midPartA = Arrays.copyOfRange(randomA, 2, 8);
        byte[] midPartB = Arrays.copyOfRange(encRndB, 0, 6);
        byte[] xoredPart = CustomModules.getUtility().xor(midPartA, midPartB);

        byte[] lrpMidB = Arrays.copyOfRange(encRndB, 6, 16);
        byte[] partBackA = Arrays.copyOfRange(randomA, 8, 16);

        // Session key: CMAC over the fixed prefix, the mixed random numbers and the fixed suffix
        byte[] cmacInput = CustomModules.getUtility().append(
                new byte[][]{fixK1, fixK2, initPartA, xoredPart, lrpMidB, partBackA, fixL});

        // The input is 2+2+2+6+10+8+2 = 32 bytes, so CmacCalculator chains one block and masks the
        // second with K1.
        CustomModules.getUtility().byteToHexString(cmacInput);
        CmacCalculator cmac = new CmacCalculator(payload);
        byte[] sk = cmac.generateCmac(cmacInput);
        CustomModules.getUtility().byteToHexString(sk);
        sessionKey = sk;
        byte[] concat = CustomModules.getUtility().append(new byte[][]{randomA, encRndB});
        CustomModules.getUtility().byteToHexString(concat);
        byte[] aegsCmac = new CmacCalculator(sessionKey).generateCmac(concat);
        // The second command carries RndA followed by the session-key CMAC of RndA || RndB.
        byte[] argPayload = CustomModules.getUtility().append(new byte[][]{randomA, aegsCmac});

        ApduCommand2 authCmd = new ApduCommand2((byte) 0x90, (byte) 0xAF, (byte) 0x00,
                (byte) 0x00);
        authCmd.setData(argPayload);

        Object[] pair = new Object[3];
        pair[0] = authCmd;
        pair[1] = randomA;
        pair[2] = encRndB;

        ApduCommand2 cmd1 = (ApduCommand2) pair[0];
        byte[] rndA = (byte[]) pair[1];
        byte[] rndB = (byte[]) pair[2];
        response = communicator.transceive(cmd1);
        ApduCommand2.checkResponse(response.getStatusWord());

        responseDat = response.getData();

        // The second reply is 16 bytes in LRP mode and 32 otherwise; in the 32-byte case, bytes
        // 16..31 are a tag over RndB || RndA || the first 16 bytes.
        if (responseDat == null || responseDat.length != (lrpMode ? 16 : 32)) {
            throw new InvalidResponseLengthException("Invalid length of response!");
        }
        byte[] encrpResponse = Arrays.copyOfRange(responseDat, 0, 16);
        CustomModules.getUtility().byteToHexString(encrpResponse);
        if (!lrpMode) {
            byte[] tag = Arrays.copyOfRange(responseDat, 16, 32);
            CustomModules.getUtility().byteToHexString(tag);
            byte[] responseArray = CustomModules.getUtility()
                    .append(new byte[][]{rndB, rndA, encrpResponse});
            CustomModules.getUtility().byteToHexString(responseArray);

            byte[] resultant = new CmacCalculator(sessionKey).generateCmac(responseArray);
            CustomModules.getUtility().byteToHexString(resultant);
            // RndB comes before RndA here, the reverse of the order in the tag sent with the
            // second command.
            if (!Arrays.equals(tag, resultant)) {
                throw new SecurityException("Mismatch in random challenge exchanged!");
            }
        }
        if (lrpMode) {
            // The card answers the CMAC of RndB || RndA under the session key.
            byte[] expected = new CmacCalculator(sessionKey).generateCmac(
                    CustomModules.getUtility().append(new byte[][]{rndB, rndA}));
            if (!Arrays.equals(encrpResponse, expected)) {
                throw new SecurityException(
                        "Error in Non first LRP authentication. Challenge mismatch!");
            }
            AuthSessionManager lrpManager  = AuthSessionManager.getInstance();
            lrpManager.continueLrpAuth(sessionKey, crypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB));
        } else {
            // The first 16 bytes are decrypted under the session key, and their first four bytes
            // go to startLrpAuth with the key number.
            byte[] adata = cipherWithZeroIv(encrpResponse);
            CustomModules.getUtility().byteToHexString(adata);
            AuthSessionManager sessionManager = AuthSessionManager.getInstance();
            byte[] shortedKey = Arrays.copyOfRange(adata, 0, 4);
            sessionManager.startLrpAuth(this.keyNo, shortedKey, sessionKey, crypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB));
        }
    }

    /**
     * Decrypts with an LrpCipher keyed by sessionKey, so it needs authenticate to have set that
     * key first. Any failure is rethrown as the library's SecurityException.
     */
    private byte[] cipherWithZeroIv(byte[] data) {
        byte[] d = new byte[4];
        Arrays.fill(d, (byte) 0);
        LrpCipher engine = new LrpCipher(sessionKey);
        try {
            return engine.decrypt(d, data);
        } catch (Exception ex) {
            ex.getMessage();
            throw new com.ralvelor.nfclib.exceptions.SecurityException(ex);
        }
    }
    /**
     * Returns this so the call can be chained before authenticate.
     */
    final LrpAuthSession enableLrp() {
        lrpMode = true;
        return this;
    }
}

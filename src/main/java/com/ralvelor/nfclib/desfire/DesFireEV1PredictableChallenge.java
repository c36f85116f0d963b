/*
 * Derives a per-card key from a caller-supplied VCUID, AID and authentication counter, on top of
 * the DESFire EV1 commands it extends. Callers set all three values first. authenticateWithType
 * runs one of the inherited AES, ISO or native authentications and, when it succeeds, increments
 * the counter kept here. transceive sends a command APDU, then builds the derivation input from
 * the current VCUID, AID and counter and returns a CMAC-based key. Both methods replace the
 * inherited sessionKey, and key derivation also replaces sessionIv, so inherited operations that
 * run later see those values.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

final class DesFireEV1PredictableChallenge extends DESFireEV1Impl implements
        IDESFireEV1PredictableChallenge {

    /**
     * Stored by reference through setVCUID; transceive refuses to run while this, aid or
     * authenticationCounter is null.
     */
    private byte[] vcuid;
    private byte[] aid;
    /**
     * Three-byte counter that is part of the derivation input, so every successful authentication
     * changes the input transceive uses for the same VCUID and AID.
     */
    private byte[] authenticationCounter;

    @Override
    public final void setVCUID(byte[] vcuid) {
        this.vcuid = vcuid;
    }

    @Override
    public final void setAID(byte[] aid) {
        this.aid = aid;
    }

    @Override
    public final byte[] getAuthenticationCounter() {
        return authenticationCounter;
    }

    @Override
    public final void setAuthenticationCounter(byte[] authCounter) {
        this.authenticationCounter = authCounter;
    }

    DesFireEV1PredictableChallenge(CustomModules customModules) {
        super(customModules);
    }

    @Override
    final void authenticateWithType(int iCardkeyNo, AuthType authType, KeyType kType,
            IKeyData keyData) {
        if (null == keyData) {
            throw new UsageException("Key information [keyInfo] cannot be null");
        }
        sessionKey = keyData;
        customModules
                .getLogger()
                .log(ILogger.LogLevel.DEBUG,
                        "DESFireEV1PredictableChallenge",
                        "Authenticate parameters:" + "AuthType: " + authType.name()
                                + " iCardkeyNo: " + iCardkeyNo + " KeyType : " + kType.name());
        try {
            // Cleared first so that a thrown authentication or an unknown auth type leaves the
            // object unauthenticated; authKeyNo, authType and the counter change only after the
            // inherited call returns.
            authenticated = false;
            switch (authType) {
                case AES:
                    authenticateAes(iCardkeyNo, kType, keyData, authType);
                    authKeyNo = iCardkeyNo;
                    this.authType = authType;
                    authenticated = true;
                    // Needs a non-null counter set through setAuthenticationCounter; for example,
                    // a counter reading 5 is written back as the 3-byte encoding of 6.
                    int count = CustomModules.getUtility().bytesToInt(authenticationCounter);
                    count += 1;
                    authenticationCounter = CustomModules.getUtility().intToBytes(count, 3);
                    break;
                case ISO:
                    authenticateIso(iCardkeyNo, kType, keyData, authType);
                    authKeyNo = iCardkeyNo;
                    this.authType = authType;
                    authenticated = true;
                    count = CustomModules.getUtility().bytesToInt(authenticationCounter);
                    count += 1;
                    authenticationCounter = CustomModules.getUtility().intToBytes(count, 3);
                    break;
                case Native:
                    authenticateNative(iCardkeyNo, kType, keyData, authType);
                    authKeyNo = iCardkeyNo;
                    this.authType = authType;
                    authenticated = true;
                    count = CustomModules.getUtility().bytesToInt(authenticationCounter);
                    count += 1;
                    authenticationCounter = CustomModules.getUtility().intToBytes(count, 3);
                    break;
                // No authentication runs here, so authenticated stays false and the counter is not
                // incremented.
                default:
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG,
                            "DESFireEV1PredictableChallenge", "Authentication: wrong Auth Type");
                    break;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // A short PICC reply that overruns an array index during authentication is reported as
            // an invalid response length.
            throw new InvalidResponseLengthException("Incomplete response received from PICC.");
        }
    }

    /**
     * Returns the derived key, not the card's reply, and null when authType matches no case;
     * keyType only matters for ISO.
     */
    @Override
    public final byte[] transceive(byte[] cmd, AuthType authType, KeyType keyType, IKeyData keyData) {
        byte[] responseCgram = null;
        // Checked before any exchange, so no APDU is sent while derivation input is missing.
        if (vcuid == null || aid == null || authenticationCounter == null) {
            throw new UsageException(
                    "VCUID or AID or Authentication Counter Required for Predictable Challenge is null");
        }

        customModules
                .getLogger()
                .log(ILogger.LogLevel.DEBUG, "DESFireEV1PredictableChallenge",
                        "cmd transmitting..." + utility.byteToHexString(cmd));
        byte[] responseRawFrame = customModules.getTransceive().apduExchange(cmd);
        customModules
                .getLogger()
                .log(ILogger.LogLevel.DEBUG, "DESFireEV1PredictableChallenge",
                        "rsp receiving..." + utility.byteToHexString(responseRawFrame));

        byte[] desiredKey = null;
        sessionKey = keyData;
        switch (authType) {
            case AES:
                // The input is 0x00 followed by the card data from getCardUid; the AES CMAC uses a
                // fresh 16-byte zero IV, which also becomes the session IV.
                byte[] input = utility.append((byte) 0x00, getCardUid());
                sessionIv = new byte[16];
                Arrays.fill(sessionIv, (byte) 0);
                desiredKey = aesCrypto.getCMAC(sessionKey, input, sessionIv);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                        "cmac key derived");
                responseCgram = desiredKey;
                customModules
                        .getLogger()
                        .log(ILogger.LogLevel.DEBUG, "",
                                "AES Type: Native Result derived");
                break;

            case ISO:
                input = getCardUid();
                // Each ISO key half is a DES CMAC over the card data, prefixed with a
                // distinguishing byte: 0x00 for the first half and 0x01 for the second.
                desiredKey = createApplicationRaw(utility.append((byte) 0x00, input));

                // Only three-key 3DES gets the second CMAC appended; other key types return the
                // single 0x00-based result.
                if (keyType == KeyType.THREE_KEY_THREEDES) {
                    byte[] rawKey2 = createApplicationRaw(utility.append((byte) 0x01, input));
                    desiredKey = utility.append(desiredKey, rawKey2);
                }
                responseCgram = desiredKey;
                customModules
                        .getLogger()
                        .log(ILogger.LogLevel.DEBUG, "",
                                "ISO Type: Native Result derived");
                break;

            case Native:
                input = utility.append((byte) 0x00, getCardUid());
                // Native uses the DES CMAC with an 8-byte zero IV over the same 0x00-prefixed
                // input as AES.
                sessionIv = new byte[8];
                Arrays.fill(sessionIv, (byte) 0);
                desiredKey = cryptoGramDes.getNISTCMAC(sessionKey, input, sessionIv);
                responseCgram = desiredKey;
                customModules
                        .getLogger()
                        .log(ILogger.LogLevel.DEBUG, "",
                                "Auth Type: Native Result derived");
                break;

            default:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Not a Valid Crypto Type");
                break;
        }

        return responseCgram;
    }

    /**
     * The order 0x01, VCUID, AID, counter is part of every derived key; changing it changes every
     * key transceive returns.
     */
    private byte[] getCardUid() {
        return utility.append((byte) 0x01, vcuid, aid, authenticationCounter);
    }

    /**
     * Resets sessionIv to eight zero bytes on each call, so both ISO halves start from a zero IV
     * instead of chaining.
     */
    private byte[] createApplicationRaw(byte[] uid) {

        sessionIv = new byte[8];
        Arrays.fill(sessionIv, (byte) 0);
        byte[] cmacKey1 = cryptoGramDes.getNISTCMAC(sessionKey, uid, sessionIv);
        customModules.getLogger()
                .log(ILogger.LogLevel.DEBUG, "", "cmac key derived");

        return cmacKey1;
    }
}

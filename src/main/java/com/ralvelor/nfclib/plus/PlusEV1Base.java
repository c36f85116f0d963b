/*
 * Extends the Plus base card with the EV1 forms of authentication and messaging. The first byte of
 * the cap2 input to authenticateFirst turns secure messaging on or off. That flag then picks
 * either the EV1 or the inherited formulas for command and response IVs and for session-key
 * derivation, built from the random numbers, transactionId and sessionEncKey. transceive sends
 * frames raw in the native command set, or wraps them in ISO APDUs and reshapes the reply so
 * callers always see a status byte first. getVersion and readSignature append a truncated CMAC
 * while authenticated and rely on stripResponse to drop the trailing MAC; ISO select and
 * authenticate are handed to an IsoCommandHelper.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * Common implementation for PLUS card type
 * 
 */

abstract class PlusEV1Base extends PlusBaseCard {

    /**
     * Logger TAG
     */
    private String logTag = "AbstractPlusEV1";

    /**
     * Native by default; setCommandSet switches transceive to ISO wrapping.
     */
    private IPlus.CommandSet commandSet = IPlus.CommandSet.Native;
    /**
     * Set again on each authenticateFirst call and read by the IV and session-key overrides.
     */
    private boolean secureMessaging = false;
    private IsoCommandHelper isoHelper = null;

    /**
     * True only after authenticateFirst completes, until resetAuth; getVersion, readSignature and
     * stripResponse use it to add and remove the 8-byte MAC.
     */
    private boolean authenticated = false;

    PlusEV1Base(CustomModules mModules) {
        super(mModules);
        isoHelper = new IsoCommandHelper(customModules);

    }

    @Override
    public void authenticateFirst(int keyno, IKeyData key, byte[] cap2In) {

        if (cap2In == null) {
            cap2In = new byte[0];
        }

        // Secure messaging is on only when cap2 has at least one byte and that byte is 1; null,
        // empty or any other first byte turns it off.
        if (cap2In.length > 0) {
            if (cap2In[0] == 1) {
                secureMessaging = true;
            } else {
                secureMessaging = false;
            }
        } else {
            secureMessaging = false;
        }
        // The flag is set before delegating, so the overridden IV and key-derivation methods read
        // the new mode if the base authentication calls them; if the base call throws,
        // authenticated keeps its old value.
        super.authenticateFirst(keyno, key, cap2In);
        authenticated = true;
    }

    @Override
    public void resetAuth() {
        super.resetAuth();
        authenticated = false;
    }

    @Override
    final byte[] computeResponseIv(byte[] rndA, byte[] rndB, boolean firstAuth) {
        byte[] rspIv;
        if (secureMessaging) {

            // With secure messaging, the first authentication uses an all-zero 16-byte IV.
            if (firstAuth) {
                rspIv = new byte[16];
            } else {
                // Later response IVs encrypt 5A A5 || transactionId || rndB || rndA || six zero
                // bytes under sessionEncKey with a zero IV; the command IV uses the mirrored
                // header A5 5A and puts rndA before rndB, so the two IVs differ.
                byte[] mCmdIvData = CustomModules
                        .getUtility()
                        .append(new byte[][] {
                                new byte[] { (byte) 0x5A, (byte) 0xA5 },
                                transactionId, rndB, rndA,
                                new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });

                customModules
                        .getLogger()
                        .log(ILogger.LogLevel.DEBUG,
                                logTag,
                                "EV1 secure messaging enabled:mCmdIvData"
                                        + CustomModules.getUtility().byteToHexString(mCmdIvData));

                byte[] tmpIvNew = new byte[16];
                rspIv = this.aesCrypto.encrypt(sessionEncKey, tmpIvNew,
                        mCmdIvData);
            }

        } else {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                    "Response IV :EV1 secure messaging not enabled");
            // Without secure messaging the inherited formula is used.
            rspIv = super.computeResponseIv(rndA, rndB, false);
        }
        return rspIv;
    }

    @Override
    final byte[] computeCommandIv(byte[] rndA, byte[] rndB, boolean firstAuth) {

        byte[] cmdIv;

        if (secureMessaging) {

            if (firstAuth) {
                cmdIv = new byte[16];

            } else {
                byte[] mCmdIvData = CustomModules
                        .getUtility()
                        .append(new byte[][] {
                                new byte[] { (byte) 0xA5, (byte) 0x5A },
                                transactionId, rndA, rndB,
                                new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                        "EV1 secure messaging enabled:mCmdIvData:"
                                + CustomModules.getUtility().byteToHexString(mCmdIvData));
                byte[] tmpIvNew = new byte[16];

                // compute the cmd IV
                cmdIv = this.aesCrypto.encrypt(sessionEncKey, tmpIvNew,
                        mCmdIvData);
            }

        } else {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                    "CommandIV:EV1 secure messaging not enabled");
            cmdIv = super.computeCommandIv(rndA, rndB, false);
        }

        return cmdIv;
    }

    public byte[] getVersion() {

        byte[] respData;

        byte cmd = 0x60;
        byte[] cmdData = null;

        cmdData = new byte[] { cmd };

        // When authenticated, the truncated CMAC over the command byte, the two-byte
        // commandCounter and transactionId under sessionMacKey is appended; only this first frame
        // carries it.
        if (authenticated) {
            byte[] fullMacData = CustomModules
                    .getUtility()
                    .append(new byte[][] { cmdData,
                            CustomModules.getUtility().intToBytes(commandCounter,2),
                            transactionId });

            byte[] cmac = cryptoGram.getCMAC(sessionMacKey, fullMacData);

            customModules
                    .getLogger()
                    .log(ILogger.LogLevel.DEBUG, logTag,
                            "CMAC:" + CustomModules.getUtility().dumpBytes(cmac));

            byte[] tmCMAC = truncateCmac(cmac);
            cmdData = CustomModules.getUtility().append(
                    new byte[][] { cmdData, tmCMAC });
        }
        // The version arrives in three frames. The first two replies must start with 0xAF, and
        // each later frame is requested with a lone 0xAF command. The third reply must carry the
        // ack code, and the stripped payloads are joined in order.
        respData = stripResponse(transceive(cmdData));

        cmd = (byte) 0xAF;
        cmdData = new byte[] { cmd };
        byte[] tmpRespData = stripResponse(transceive(cmdData));
        respData = CustomModules.getUtility().append(
                new byte[][] { respData, tmpRespData });

        tmpRespData = stripResponse(transceive(cmdData));
        respData = CustomModules.getUtility().append(
                new byte[][] { respData, tmpRespData });

        return respData;
    }

    /**
     * Removes the leading status byte. A reply starting with 0xAF is returned without removing a
     * MAC. A first byte other than the ack code raises PICCException with the mapped message. An
     * ack reply also loses its last 8 bytes while authenticated; for example, a 13-byte reply
     * yields bytes 1 to 4.
     */
    private byte[] stripResponse(byte[] respData) {
        byte[] data;
        if (respData == null || respData.length == 0) {
            throw new PICCException("Incomplete response received");
        }

        if (respData[0] == (byte) 0xAF) {
            return Arrays.copyOfRange(respData, 1, respData.length);
        }

        if (respData[0] != PlusStatusCodes.ackIso4Code) {
            throw new PICCException("Response : "
                    + PlusStatusCodes.responseMessages.get(respData[0]));
        }

        if (authenticated) {
            data = Arrays.copyOfRange(respData, 1, respData.length - 8);
        } else {
            data = Arrays.copyOfRange(respData, 1, respData.length);
        }

        return data;

    }

    @Override
    final void deriveSessionKeys(byte[] rndA, byte[] rndB) {
        // generate the session keys:

        if (secureMessaging) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                    "using secure messaging");
            IUtility utility = CustomModules.getUtility();

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                    "rndA1 " + utility.dumpBytes(rndA));
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                    "rndB1 " + utility.dumpBytes(rndB));

            // The two headers differ only in their first two bytes, so SV1 and SV2 share the same
            // 26-byte random-number tail and are each 32 bytes long.
            byte[] sv1Header = new byte[] { (byte) 0xA5, (byte) 0x5A, 0x00,
                    0x01, 0x00, (byte) 0x80 };
            byte[] sv2Header = new byte[] { (byte) 0x5A, (byte) 0xA5, 0x00,
                    0x01, 0x00, (byte) 0x80 };

            // Needs 16-byte rndA and rndB; bytes 2 to 7 of rndA are XORed with bytes 0 to 5 of
            // rndB.
            byte[] rndA1 = Arrays.copyOfRange(rndA, 2, 8);
            byte[] rndB1 = Arrays.copyOfRange(rndB, 0, 6);
            rndA1 = utility.xor(rndA1, rndB1);

            byte[] rndA2 = Arrays.copyOfRange(rndA, 8, 16);
            byte[] rndB2 = Arrays.copyOfRange(rndB, 6, 16);

            // The tail is rndA[0..1] || (rndA[2..7] XOR rndB[0..5]) || rndB[6..15] || rndA[8..15],
            // which is 2 + 6 + 10 + 8 = 26 bytes.
            byte[] xxorBytes = utility.append(new byte[][] {
                    new byte[] { rndA[0], rndA[1] }, rndA1, rndB2, rndA2 });
            byte[] sv1den = utility.append(new byte[][] { sv1Header, xxorBytes });
            byte[] sv2den = utility.append(new byte[][] { sv2Header, xxorBytes });

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                    "SV2 " + utility.dumpBytes(sv2den));
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                    "SV1 " + utility.dumpBytes(sv1den));

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                    "length of SV1" + String.valueOf(sv1den.length));

            // The current key is saved first because sessionEncKey is overwritten next, and the
            // MAC key must be derived from the same old key.
            IKeyData sessionKey = sessionEncKey;// initial session key
            sessionEncKey = cryptoGram.getKeyInfo(cryptoGram.getCMAC(
                    sessionKey, sv1den));
            sessionMacKey = cryptoGram.getKeyInfo(cryptoGram.getCMAC(
                    sessionKey, sv2den));
        } else {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                    "not using secure messaging");
            super.deriveSessionKeys(rndA, rndB);
        }
    
    }

    @Override
    byte[] transceive(byte[] buffer) {
        byte[] wResponse;
        byte[] newbuffer = null;

        if (IPlus.CommandSet.ISO != commandSet) {
            wResponse = customModules.getTransceive().apduExchange(buffer);
        } else {
            // ISO mode wraps a native frame as CLA 90, INS set to the native command byte, P1 P2
            // 00 00, then Lc and the remaining bytes if any, and Le 00. For example, {3C, 00}
            // becomes 90 3C 00 00 01 00 00, and {60} becomes 90 60 00 00 00; the buffer must hold
            // at least the command byte.
            newbuffer = new byte[] { (byte) 0x90, buffer[0], 0x00, 0x00 };

            if (buffer.length > 1) {
                wResponse = customModules
                        .getTransceive()
                        .apduExchange(
                                CustomModules
                                        .getUtility()
                                        .append(new byte[][] {
                                                newbuffer,
                                                new byte[] { (byte) (buffer.length - 1) },
                                                Arrays.copyOfRange(buffer, 1,
                                                        buffer.length),
                                                new byte[] { 0x00 } }));
            } else {
                wResponse = customModules.getTransceive().apduExchange(
                        CustomModules.getUtility().append(
                                new byte[][] { newbuffer, new byte[] { 0x00 } }));
            }

            // check the status code

            byte[] status = Arrays.copyOfRange(wResponse,
                    wResponse.length - 2, wResponse.length);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                    CustomModules.getUtility().dumpBytes(status));
            // Only the status words 91 90 and 91 AF pass. Any other returns just the second status
            // byte, which callers then meet as the first byte and reject.
            if (status[0] != (byte) 0x91
                    || (status[1] != (byte) 0x90 && status[1] != (byte) 0xAF)) {
                return new byte[] { status[1] };
            }
            // The reply is reshaped to native form, second status byte first and then the data;
            // for example, d1 d2 91 AF becomes AF d1 d2, so stripResponse behaves the same in both
            // command sets.
            wResponse = CustomModules.getUtility().append(
                    new byte[][] { new byte[] { status[1] },
                            Arrays.copyOfRange(wResponse, 0, wResponse.length - 2) });
        }
        return wResponse;
    }

    /**
     * This API is used to set command set for APDU communication 
     * Currently supporting ISO, Native
     * Default set is Native
     */

    public void setCommandSet(IPlus.CommandSet commandSet) {
        this.commandSet = commandSet;
    }

    public void isoSelect(byte[] dfName) {
        isoHelper.selectApplication(dfName);

    }

    /**
     * With a key, the select stores the session block that isoExternalAuthenticate needs; a null
     * key makes it a plain select.
     */
    public void isoSelect(byte[] dfNmae, IKeyData keyData) {
        isoHelper.selectApplicationWithKey(dfNmae, keyData);
    }

    public void isoExternalAuthenticate(IKeyData KeyData) {
        isoHelper.externalAuthenticate(KeyData);
    }

    @Override
    public CardType getType() {
        // Subclasses that do not override getType report this type.
        return CardType.PlusEV1SL3;
    }

    /**
     * Immutable pair of bytes that compares equal when both bytes match.
     */
    static final class BytePair {
        private final byte m_first;
        private final byte m_second;

        /**
         * Create a custom byte pair
         * 
         * @param A
         *            the first byte in the pair
         * @param B
         *            the second byte in the pair
         */
        public BytePair(byte A, byte B) {
            m_first = A;
            m_second = B;

        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == null)
                return false;
            BytePair other = (BytePair) obj;
            if (m_first != other.m_first || m_second != other.m_second)
                return false;
            return true;
        }

        @Override
        public final int hashCode() {
            // The first byte is shifted up by 8 (sign-extended) and the second adds its unsigned
            // low 8 bits; for example, (0x01, (byte) 0xFF) hashes to 0x01FF = 511, and equal pairs
            // always hash alike.
            return (m_first << 8) | (m_second & 0xFF);
        }

    }

    @Override
    public boolean doOriginalityCheck() {
        // Authenticates with the first-authentication flag, a fixed AES key parsed from hex, key
        // address 0x8000 and an empty cap2; divInput stays null and is only logged.
        int addr = 0x8000;
        byte[] divInput = null;
        byte[] pcdCap2In = new byte[0];

        byte[] authKey = CustomModules.getUtility().stringToBytes("F34F9727FD4D6BAD6EDD5104C45F3307");
        IKeyData keyData = aesCrypto.getKeyInfo(authKey);

        authenticate(true, keyData, addr, pcdCap2In);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                "originalityCheck  ->  firstAuth : " +  true
                        + " divInput : " +
                        CustomModules.getUtility().byteToHexString(divInput)
                        + " pcdCap2In : "
                        + CustomModules.getUtility().byteToHexString(pcdCap2In));

        // The result is true whenever authenticate returns normally.
        return true;
    }

    /**
     * Checks the signature from readSignature against uID with a fixed secp224 public key and
     * returns the verifier's result. A null or empty uID raises UsageException before the card is
     * contacted.
     */
    public final boolean doAsymmetricOriginalityCheck(byte[] uID) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                "doOriginalityCheck...");
        if (uID == null || uID.length == 0) {
            throw new UsageException("Invalid Argument :uID");
        }

        boolean result = false;
        byte[] sig = readSignature();

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                CustomModules.getUtility().dumpBytes(sig));

        String msg = "Signature can't verified";
        final String pubKeyStr = "044409ADC42F91A8394066BA83D872FB1D16803734E911170412DDF8BAD1A4DADFD0416291AFE1C748253925DA39A5F39A1C557FFACD34C62E";

        boolean willReturn = customModules.getCrypto().getECDSASecp224CryptoGram()
                .verifySignature(pubKeyStr, sig, uID);

        if (willReturn) {
            msg = "signature verified with NXP Public key";
            result = true;
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
                "doOriginalityCheck " + "RESULT: verified" + msg);

        return result;

    }

    public final byte[] readSignature() {

        byte[] respData;
        byte cmd = (byte) 0x3C;
        byte offset = 0x00;

        // Command 3C with offset 00; when authenticated, the same counter-and-transaction CMAC as
        // in getVersion is appended.
        byte[] cmdData = new byte[] { cmd, offset };

        if (authenticated) {
            byte[] fullMacData = CustomModules.getUtility().append(new byte[][] { cmdData, CustomModules.getUtility().intToBytes(commandCounter, 2), transactionId });
            byte[] cmac = cryptoGram.getCMAC(sessionMacKey, fullMacData);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "CMAC:" + CustomModules.getUtility().dumpBytes(cmac));
            byte[] tmCMAC = truncateCmac(cmac);
            cmdData = CustomModules.getUtility().append(new byte[][] { cmdData, tmCMAC });
        }

        respData = transceive(cmdData);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Read Signature : " +CustomModules.getUtility().byteToHexString(respData) );

        if (respData == null || respData.length == 0) {
            throw new PICCException("Incomplete response received");
        }

        // A reply starting with 0xAF fails this check, so the signature must arrive in a single
        // frame.
        if (respData[0] != PlusStatusCodes.ackIso4Code) {
           
            throw new PICCException("Response : " + PlusStatusCodes.responseMessages.get(respData[0]) );
        }

        // The signature is everything after the status byte. As in stripResponse, the trailing MAC
        // is removed while authenticated.
        return stripResponse(respData);
    }
    
      @Override
    public int getTotalMemory() {
        byte[] version = getVersion();
        if (version.length > 5) {
            // Byte 5 of the version picks the size: 0x10, 0x12, 0x16, 0x18 and 0x1A map to 256
            // bytes, 512 bytes, 2K, 4K and 8K, so 0x18 gives FourK. A short version or an unknown
            // code keeps the earlier totalMemSize.
            int size = version[5];
            switch (size) {
                case 0x10:
                    totalMemSize = TotalMemSize.TwoFiftySix;
                    break;
                case 0x12:
                    totalMemSize = TotalMemSize.FiveTwelveByte;
                    break;
                case 0x16:
                    totalMemSize = TotalMemSize.TwoK;
                    break;
                case 0x18:
                    totalMemSize = TotalMemSize.FourK;
                    break;
                case 0x1A:
                    totalMemSize = TotalMemSize.EightK;
                    break;
                default:
                    break;
            }
        }
        return totalMemSize.getMemorySizeInBytes();   
    }
    
    
    @Override
    public boolean isNXP() {
       
            try {
                byte[] version = getVersion();
                // True only when the version is exactly 28 bytes and starts with 0x04; a caught
                // library exception also yields false.
                if ((version == null) || (version.length != 28) || (version[0] != 0x04)) {
                    return false;
                } 
            } catch (NxpNfcLibException ex) {
                return false;
            } 
            return true;
        }

}

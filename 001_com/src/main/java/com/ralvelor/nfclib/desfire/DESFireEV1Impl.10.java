package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

class DESFireEV1Impl implements IDESFireEV1
{
    private String            authStatusText    = "";
    byte                      defaultLength     = 64;
    byte                      aesKeyFlag        = (byte) 0x80;

    CardType                  cardType          = CardType.UnknownCard;
    /**
     * Stays -1 until set; getKeyVersion skips its key number range check only when this is 0.
     */
    int                       currentKeyNo      = -1;
    AuthType                  authType          = AuthType.Native;

    // Crypto
    ICryptoGram aesCrypto;
    ICryptoGram               aesCbcCrypto;
    ICryptoGram               cryptoGramDes;
    ICrypto                   crypto;
    IUtility                  utility;

    /**
     * @uml.property name="sessionKey"
     */
    IKeyData                  sessionKey        = null;

    /**
     * @uml.property name="sessionIv"
     */
    byte[]                    sessionIv         = null;

    /**
     * @uml.property name="authenticated"
     */
    boolean                   authenticated     = false;

    /**
     * @uml.property name="pendingLength"
     */
    private int               pendingLength     = 0;

    private int               memorySize256     = 256;
    private int               memorySize512     = 512;
    private int               memorySize2304    = 2304;
    private int               memorySize4864    = 4864;
    private int               memorySize7936    = 7936;
    private int               memorySize2560    = 2560;
    private int               memorySize5120    = 5120;
    private int               memorySize8192    = 8192;

    PICCFrameSize             frameSize         = PICCFrameSize.PICC_FRAME_SIZE_64;
    private ICryptoGram       desCbcCrypto;

    /**
     * @uml.property name="commandSet"
     */
    CommandSet                commandSet        = CommandSet.Native;

    CustomModules             customModules;

    // Access level
    static final class AccessLevel
    {
        public static final int DES         = 1;
        public static final int APPLICATION = 2;
        public static final int AES         = 3;
        private static final int[] VALUES   = new int[] { DES, APPLICATION, AES };

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] values()
        {
            return VALUES.clone();
        }
    }

    // Cipher operation mode of operation

    static final class CipherMode
    {
        public static final int ENCRYPT = 1;
        public static final int DECRYPT = 2;
        private static final int[] VALUES = new int[] { ENCRYPT, DECRYPT };

        public static int[] values()
        {
            // Returns a copy so callers cannot change the shared array.
            return VALUES.clone();
        }
    }


    final byte[] cryptEcb(byte[] payload, int mode)
    {
        if (cryptoGramDes == null)
        {
            throw new com.ralvelor.nfclib.exceptions.SecurityException("cipher not initialized");
        }
        // Payload length must be a multiple of 8. With 12 bytes, copyOfRange zero-pads the second
        // block to 8, but copying it to offset 8 of a 12-byte out throws
        // ArrayIndexOutOfBoundsException.
        byte[] out = new byte[payload.length];
        // The chain starts as eight zero bytes on every call, so nothing carries over between
        // calls, unlike the CBC paths, which keep sessionIv.
        byte[] pre = new byte[8]; // chain block
        int offset = 0;
        if (mode == CipherMode.ENCRYPT)// encrypt
        {
            while (offset < payload.length)
            {
                // In both directions every block goes through the cipher's decrypt operation. In
                // encrypt mode the plain block is XORed with the previous output block first, so
                // the chain runs on output blocks.
                byte[] in = utility.xor(pre, Arrays.copyOfRange(payload, offset, offset + 8));
                byte[] temp = cryptoGramDes.decrypt(sessionKey, null, in);
                System.arraycopy(temp, 0, out, offset, 8);
                System.arraycopy(out, offset, pre, 0, 8);
                offset += 8;
            }
        }
        else
        // decrypt
        {
            while (offset < payload.length)
            {
                byte[] in = Arrays.copyOfRange(payload, offset, offset + 8);
                byte[] temp = cryptoGramDes.decrypt(sessionKey, null, in);
                // Decrypt mode XORs after the cipher and chains on the input block, the inverse of
                // the encrypt loop.
                System.arraycopy(utility.xor(pre, temp), 0, out, offset, 8);
                System.arraycopy(payload, offset, pre, 0, 8);
                offset += 8;
            }
        }
        return out;
    }

    final byte[] cryptCbc(byte[] payload, int mode)
    {
        if (desCbcCrypto == null)
        {
            throw new com.ralvelor.nfclib.exceptions.SecurityException("cipher not initialized");
        }
        byte[] out = null;
        if (mode == CipherMode.ENCRYPT)// encrypt
        {
            out = desCbcCrypto.encrypt(sessionKey, sessionIv, payload);
            // The last output block becomes the next IV, so successive calls continue one CBC
            // chain. Payload must hold at least one block, or the start index goes negative.
            sessionIv = Arrays.copyOfRange(out, out.length - desCbcCrypto.getBlockSize(),
                                           out.length);
        }
        else
        // decrypt
        {
            out = desCbcCrypto.decrypt(sessionKey, sessionIv, payload);
            // On decrypt the IV comes from the input's last block, which is still ciphertext, so
            // both directions chain on the same bytes.
            sessionIv = Arrays.copyOfRange(payload, payload.length - desCbcCrypto.getBlockSize(),
                                           payload.length);
        }
        return out;
    }


    /**
     * AES counterpart of cryptCbc. It has no null check on aesCbcCrypto, and the IV slice takes
     * aesCrypto's block size, so the two ciphers must share a block size.
     */
    byte[] cryptCbcBlock(byte[] params, int mode)
    {
        byte[] ret = null;
        if (mode == CipherMode.ENCRYPT)// encrypt
        {
            ret = aesCbcCrypto.encrypt(sessionKey, sessionIv, params);
            sessionIv = Arrays.copyOfRange(ret, ret.length - aesCrypto.getBlockSize(), ret.length);
        }
        else
        // decrypt
        {
            ret = aesCbcCrypto.decrypt(sessionKey, sessionIv, params);
            sessionIv = Arrays.copyOfRange(params, params.length - aesCrypto.getBlockSize(),
                                           params.length);
        }
        return ret;
    }

    /**
     * Null throws here, while decryptSession returns it. An unknown authType yields null.
     */
    final byte[] encryptSession(byte[] params)
    {
        if (params == null)
        {
            throw new UsageException("data cannot be null");
        }
        switch (this.authType)
        {
            case Native:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire ",
                                              "Native change key");
                return this.cryptEcb(params, CipherMode.ENCRYPT);
            case ISO:
                return this.cryptCbc(params, CipherMode.ENCRYPT);
            case AES:
                return cryptCbcBlock(params, CipherMode.ENCRYPT);
            default:
                return null;
        }
    }

    /**
     * Null and empty input come back as is and leave the cipher state unchanged.
     */
    final byte[] decryptSession(byte[] payload)
    {
        if (payload == null)
        {
            return payload;
        }
        if (payload.length == 0)
        {
            return payload;
        }
        switch (this.authType)
        {
            case Native:
                return this.cryptEcb(payload, CipherMode.DECRYPT);
            case ISO:
                return this.cryptCbc(payload, CipherMode.DECRYPT);
            case AES:
                return this.cryptCbcBlock(payload, CipherMode.DECRYPT);
            default:
                return null;
        }

    }

    /**
     * Keeps the first 4 bytes of the CMAC. An 8-byte CMAC yields bytes 0 to 3.
     */
    final byte[] computeCmacPrefix(byte[] payload)
    {
        byte[] temp = cryptoGramDes.getCMAC(sessionKey, payload);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                                      "cmac key:" + utility.dumpBytes(temp));
        return Arrays.copyOfRange(temp, 0, 4);
    }

    /**
     * Returns the MAC for the current authType and updates sessionIv as a side effect in ISO and
     * AES modes. Native mode returns null when there is no data and leaves the IV alone.
     */
    byte[] computeMac(DESFireCommand context)
    {
        byte[] temp;
        byte[] mac = null;
        switch (this.authType)
        {
            case Native:
                if (context.data == null)
                {
                    return null;
                }
                mac = this.computeCmacPrefix(context.data);
                break;

            case ISO:
                if (context.commandSet == CommandSet.Native)
                {
                    temp = this.utility
                                       .append(new byte[][] { context.header, context.data });
                    mac = this.cryptoGramDes.getNISTCMAC(this.sessionKey, temp,
                                                         this.sessionIv);
                }
                else
                    if (context.header.length > 5 && context.commandSet == CommandSet.ISO)
                    {
                        // ISO framing drops the first five header bytes and puts the command byte
                        // in front. The MAC input is the command byte, then the header from index
                        // 5, then the data.
                        temp = this.utility.append(context.getCommandByte(), new byte[][] {
                                Arrays.copyOfRange(context.header, 5, context.header.length),
                                context.data });
                        mac = this.cryptoGramDes.getNISTCMAC(this.sessionKey, temp,
                                                             this.sessionIv);

                    }
                    else
                        if (context.header.length <= 5 && context.commandSet == CommandSet.ISO)
                        {
                            // A header of five bytes or fewer contributes only the command byte.
                            temp = this.utility
                                               .append(context.getCommandByte(), context.data);
                            mac = this.cryptoGramDes.getNISTCMAC(this.sessionKey, temp,
                                                                 this.sessionIv);
                        }
                customModules
                             .getLogger()
                             .log(ILogger.LogLevel.DEBUG,
                                  "test ",
                                  "Mac Data: "
                                            + CustomModules
                                                            .getUtility()
                                                            .dumpBytes(this.utility
                                                                                   .append(new byte[][] {
                                                                                           context.header,
                                                                                           context.data })));
                customModules
                             .getLogger()
                             .log(ILogger.LogLevel.DEBUG,
                                  "test ",
                                  "Mac calculated: "
                                          + CustomModules.getUtility()
                                                          .dumpBytes(mac));

                customModules
                             .getLogger()
                             .log(ILogger.LogLevel.DEBUG,
                                  "test ",
                                  "IV used for Mac calc : "
                                          + CustomModules.getUtility()
                                                          .dumpBytes(sessionIv));

                // The MAC becomes the IV for the next command, chaining MACs across the session.
                // The IV log above must stay ahead of this line to show the IV actually used.
                this.sessionIv = mac;
                break;
            case AES:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "test ",
                                              "AES MAC calculation used");
                if (context.commandSet == CommandSet.Native)
                {
                    temp = this.utility
                                       .append(new byte[][] { context.header, context.data });
                    mac = this.aesCrypto.getCMAC(this.sessionKey, temp, this.sessionIv);
                }
                else
                    if (context.header.length > 5 && context.commandSet == CommandSet.ISO)
                    {
                        temp = this.utility.append(context.getCommandByte(), new byte[][] {
                                Arrays.copyOfRange(context.header, 5, context.header.length),
                                context.data });
                        mac = this.aesCrypto.getCMAC(this.sessionKey, temp, this.sessionIv);
                    }
                    else
                        if (context.header.length <= 5 && context.commandSet == CommandSet.ISO)
                        {
                            temp = this.utility
                                               .append(context.getCommandByte(), context.data);
                            mac = this.aesCrypto.getCMAC(this.sessionKey, temp, this.sessionIv);
                        }
                // The full 16-byte CMAC is kept as the next IV, while only its first 8 bytes are
                // returned.
                this.sessionIv = mac;
                mac = Arrays.copyOfRange(mac, 0, 8);
                break;
            default:
                break;
        }
        return mac;
    }

    @Override
    public CommandSet getCommandSet()
    {
        return this.commandSet;
    }

    /**
     * @see com.ralvelor.nfclib.desfire.IDESFireEV1#getAuthStatus()
     */
    @Override
    public String getAuthStatus()
    {

        // Only native mode reflects the authenticated flag. ISO and AES report the type name even
        // when not authenticated.
        if (this.authType == AuthType.Native && this.authenticated == false)
        {
            this.authStatusText = "Not Authenticated";
        }
        else
        {
            this.authStatusText = this.authType.toString();
        }
        return this.authStatusText;
    }

    /**
     * @see com.ralvelor.nfclib.desfire.IDESFireEV1#getType()
     */
    @Override
    public CardType getType()
    {
        return this.cardType;
    }

    @Override
    public int getTotalMemory()
    {
        byte[] response;
        // Each call sends a GetVersion command to the card.
        response = this.getVersion();
        if (response.length > 5)
        {
            // Byte 5 of the version response selects the size. An unknown code or a response of 5
            // bytes or fewer leaves pendingLength at its previous value, which is 0 before any
            // match.
            switch (response[5])
            {
                case 0x10:
                    this.pendingLength = memorySize256;
                    break;

                case 0x12:
                    this.pendingLength = memorySize512;
                    break;

                case 0x16:
                    // The same code maps to a smaller size on EV1: 0x16 gives 2304 on EV1 and 2560
                    // otherwise.
                    this.pendingLength = (this.getType() == CardType.DESFireEV1)
                        ? memorySize2304 : memorySize2560;
                    break;

                case 0x18:
                    this.pendingLength = (this.getType() == CardType.DESFireEV1)
                        ? memorySize4864 : memorySize5120;
                    break;

                case 0x1A:
                    this.pendingLength = (this.getType() == CardType.DESFireEV1)
                        ? memorySize7936 : memorySize8192;

                default:
                    break;
            }
        }
        return this.pendingLength;
    }

    /**
     * 
     * @see com.ralvelor.nfclib.desfire.IDESFireEV1#getKeyVersion(int)
     */
    @Override
    public byte[] getKeyVersion(int keyNo)
    {
        try
        {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                          "getKeyVersion parameters: keyNo: " + String.valueOf(keyNo));
            // The range check applies unless currentKeyNo is 0. In that case any keyNo is sent
            // with only its low 8 bits.
            if (currentKeyNo != 0 && (keyNo < 0 || keyNo > 14))
            {
                throw new UsageException("Key number [keyNo] has to be between 0 and 14.");
            }

            DESFireCommand dfCmd = new DESFireCommand((byte) 100,new byte[]{
                    (byte) keyNo }, CommunicationType.Plain, getCommandSet());
            CommandFrame dfRsp = new CommandFrame(CommunicationType.Plain, getCommandSet());
            transceive(dfCmd, dfRsp);
            checkResponse(dfRsp);
            byte[] response = dfRsp.data;
            customModules   .getLogger()
                            .log(ILogger.LogLevel.DEBUG,
                                  "DESFireEV1",
                                  "getKeyVersion RESULT:"+ utility.byteToHexString(response));
            return response;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // A response indexed past its end surfaces as InvalidResponseLengthException, not as
            // an array error.
            throw new InvalidResponseLengthException("Incomplete response");
        }
    }

    /**
     * Sends raw bytes, strips the status, and passes the body through the cipher for the given
     * authType. The authType argument shadows the field, and the field is left unchanged.
     */
    public byte[] transceive(byte[] bytesToWrite, AuthType authType, KeyType currentKeyType,
                             IKeyData sessionKey)
    {
        byte[] response;
        // Stays null for an authType outside the three handled.
        byte[] data = null;
        switch (authType)
        {
            case Native:
                switch (getCommandSet())
                {
                    case ISO:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));

                        // With the ISO command set the status is a 2-byte trailer at the end,
                        // checked and then cut off.
                        checkTrailer(response);
                        data = Arrays.copyOfRange(response, 0, response.length - 2);
                        // The IV is reset and the key installed before the cipher call, because
                        // the crypt methods read these fields. The sessionKey field stays replaced
                        // for later calls.
                        sessionIv = new byte[8];
                        this.sessionKey = sessionKey;
                        // Native auth sends the body through the ECB encrypt path; ISO and AES use
                        // CBC decrypt.
                        data = cryptEcb(data, CipherMode.ENCRYPT);
                        break;
                    case Native:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));
                        // With the native command set the status is the first byte instead.
                        checkStatusByte(response);
                        data = Arrays.copyOfRange(response, 1, response.length);
                        sessionIv = new byte[8];
                        this.sessionKey = sessionKey;
                        data = cryptEcb(data, CipherMode.ENCRYPT);
                    default:
                        break;
                }
                break;

            case ISO:
                switch (getCommandSet())
                {
                    case ISO:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));

                        checkTrailer(response);
                        data = Arrays.copyOfRange(response, 0, response.length - 2);
                        sessionIv = new byte[8];
                        this.sessionKey = sessionKey;
                        data = cryptCbc(data, CipherMode.DECRYPT);
                        break;
                    case Native:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));
                        checkStatusByte(response);
                        data = Arrays.copyOfRange(response, 1, response.length);
                        sessionIv = new byte[8];
                        this.sessionKey = sessionKey;
                        data = cryptCbc(data, CipherMode.DECRYPT);
                    default:
                        break;

                }
                break;

            case AES:
                switch (getCommandSet())
                {
                    case ISO:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));

                        checkTrailer(response);
                        data = Arrays.copyOfRange(response, 0, response.length - 2);
                        // AES chains on 16-byte blocks, so the IV is 16 zero bytes instead of 8.
                        sessionIv = new byte[16];
                        this.sessionKey = sessionKey;
                        data = cryptCbcBlock(data, CipherMode.DECRYPT);
                        break;
                    case Native:
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "cmd transmitting..." + utility.byteToHexString(bytesToWrite));
                        response = customModules.getTransceive().apduExchange(bytesToWrite);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1",
                                "rsp receiving..." + utility.byteToHexString(response));
                        checkStatusByte(response);
                        data = Arrays.copyOfRange(response, 1, response.length);
                        sessionIv = new byte[16];
                        this.sessionKey = sessionKey;
                        data = cryptCbcBlock(data, CipherMode.DECRYPT);
                    default:
                        break;
                }
                break;

            default:
                break;
        }
        return data;
    }
}

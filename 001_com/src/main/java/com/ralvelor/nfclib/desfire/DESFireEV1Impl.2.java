package com.ralvelor.nfclib.desfire;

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

class DESFireEV1Impl implements IDESFireEV1 {

    // key type flag for 3K3DES PICC keys
    byte defaultLength = 64;
    // key type flag for AES PICC keys
    byte aesKeyFlag = -128;
    ICryptoGram aesCrypto;
    ICryptoGram aesCbcCrypto;
    ICryptoGram cryptoGramDes;
    ICrypto crypto;
    IUtility utility;
    IKeyData sessionKey = null;
    CustomModules customModules;

    static final class CipherMode {
        public static final int ENCRYPT = 0x1; //1
        public static final int DECRYPT = 0x2; // 2
        private static final int[] ALL = {ENCRYPT, DECRYPT};

        public static int[] values() {
            return ALL.clone();
        }
    }

    int currentKeyNo = -1;
    IDESFireEV1.AuthType authType = IDESFireEV1.AuthType.Native;
    int authKeyNo = 0;
    byte[] sessionIv = null;
    boolean authenticated = false;

    void authenticateIso(int mKeyNo, KeyType mType, IKeyData mData, AuthType mAuthType) {
        byte[] randA;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateISO parameters: keyNo: " + mKeyNo);

        byte[] sessionKey;
        switch (mType) {
            case THREEDES:
            case TWO_KEY_THREEDES:
                randA = crypto.generateRandom(8);
                sessionKey = new byte[24];
                break;
            case THREE_KEY_THREEDES:
                randA = crypto.generateRandom(16);         //TDES 3Key uses 16bytes rndA
                sessionKey = new byte[24];
                break;
            case AES:
                randA = crypto.generateRandom(8);
                sessionKey = new byte[16];
                break;
            default:
                throw new UsageException("Invalid key Type [mType]");
        }

        byte[] encryptedPICCRndB;
        byte[] encryptedPICCRndA;
        byte[] rndB;

        switch (getCommandSet()) {
            case NativeCommands:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateISO - Step 1");
                encryptedPICCRndB = authTransceive(utility.append((byte) 0x1a, new byte[]{(byte) mKeyNo}), mAuthType, mType, mData);
                // 0x1a command is sent and RND_B is received from PICC
                break;
            case ISO7816Commands:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateISO - Step 1");
                encryptedPICCRndB = authTransceive(utility.append(), mAuthType, mType, mData);
                break;
            default:
                throw new UsageException("Invalid command set");
        }

        rndB = encryptedPICCRndB;

        byte[] rndBRotated = utility.rotateOneByteLeft(rndB);

        byte[] concatenatedRndAB = utility.concat(randA, rndBRotated);

        byte[] encryptedRndAB = cryptCbc(concatenatedRndAB, CipherMode.ENCRYPT);

        switch (getCommandSet()) {
            case NativeCommands:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateISO - Step 2");

                byte[] step2Temp = utility.append((byte) 0xaf, encryptedRndAB);

                byte[] responseData = customModules.getTransceive().apduExchange(step2Temp);
                checkStatusByte(responseData);
                encryptedPICCRndA = Arrays.copyOfRange(responseData, 1, responseData.length);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "PICC enciphered rndA : ", "PICC native enciphered rndA : " + utility.dumpBytes(encryptedPICCRndA));
                break;
            case ISO7816Commands:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateISO - Step 2");
                // to compute PICC RndA
                byte[] encRndA2 = customModules.getTransceive().apduExchange(CustomModules.getUtility().append());
                checkTrailer(encRndA2);
                encryptedPICCRndA = Arrays.copyOfRange(encRndA2, 0, encRndA2.length - 2);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "PICC enciphered rndA : ", "PICC enciphered rndA : " + utility.dumpBytes(encryptedPICCRndA));
                break;
            default:
                throw new UsageException("Invalid command set.");
        }

        byte[] plainPICCRndA2 = cryptCbc(encryptedPICCRndA, CipherMode.DECRYPT);             //after decryption by reader
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "PICC : ", "PICC : " + utility.dumpBytes(plainPICCRndA2));

        byte[] hardCodedPRndA = utility.rotateOneByteLeft(randA);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", utility.dumpBytes(hardCodedPRndA));

        if (!Arrays.equals(hardCodedPRndA, plainPICCRndA2)) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException("authenticateISO");
        }

        if (mType == KeyType.THREE_KEY_THREEDES) {
            System.arraycopy(randA, 0, sessionKey, 0, 4);
            System.arraycopy(rndB, 0, sessionKey, 4, 4);
            System.arraycopy(randA, 6, sessionKey, 8, 4);
            System.arraycopy(rndB, 6, sessionKey, 12, 4);
            System.arraycopy(randA, 12, sessionKey, 16, 4);
            System.arraycopy(rndB, 12, sessionKey, 20, 4);
        } else if (mType == KeyType.THREEDES) {
            System.arraycopy(randA, 0, sessionKey, 0, 4);
            System.arraycopy(rndB, 0, sessionKey, 4, 4);
            System.arraycopy(randA, 0, sessionKey, 8, 4);
            System.arraycopy(rndB, 0, sessionKey, 12, 4);
            //session key= sessionKey + first 8 bytes of sessionKey

            System.arraycopy(Arrays.copyOfRange(sessionKey, 0, 8), 0, sessionKey, 16, 8);
        } else {
            System.arraycopy(randA, 0, sessionKey, 0, 4);
            System.arraycopy(rndB, 0, sessionKey, 4, 4);
            System.arraycopy(randA, 4, sessionKey, 8, 4);
            System.arraycopy(rndB, 4, sessionKey, 12, 4);
            //session key= sessionKey + first 8 bytes of sessionKey
            System.arraycopy(Arrays.copyOfRange(sessionKey, 0, 8), 0, sessionKey, 16, 8);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Session key length: " + sessionKey.length);

        Arrays.fill(sessionIv, (byte) 0x00);
        this.sessionKey = cryptoGramDes.getKeyInfo(sessionKey);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateISO RESULT:true");

    }

    void authenticateAes(int mKeyNo, KeyType mType, IKeyData mData, AuthType mAuthType)

    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateAES parameters: keyNo: " + mKeyNo);

        byte[] randA;
        byte[] encryptedPICCRndA;
        byte[] plainPICCRndA2;

        randA = crypto.generateRandom(16);        //AES uses 16bytes rndA
        sessionKey = mData;
        byte[] sessionKeyToAllocate = new byte[16];

        byte[] rndB;
        byte[] encryptedPICCRndB;

        switch (getCommandSet()) {
            case NativeCommands:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateAES - Step 1");

                encryptedPICCRndB = authTransceive(utility.append((byte) 0xaa, new byte[]{(byte) mKeyNo}), mAuthType, mType, mData);
                break;
            case ISO7816Commands:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateAES - Step 1");
                encryptedPICCRndB = authTransceive(utility.append(), mAuthType, mType, mData);
                break;
            default:
                throw new UsageException("Invalid command set");
        }

        rndB = encryptedPICCRndB;

        byte[] rndBRotated = utility.rotateOneByteLeft(rndB);

        byte[] concatenatedRndAB = utility.concat(randA, rndBRotated);

        byte[] encryptedRndAB = cryptCbcBlock(concatenatedRndAB, CipherMode.ENCRYPT);

        switch (getCommandSet()) {
            case NativeCommands:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateAES - Step 2");
                byte[] step2Temp = utility.append((byte) 0xaf, encryptedRndAB);

                byte[] responseData = customModules.getTransceive().apduExchange(step2Temp);
                checkStatusByte(responseData);
                encryptedPICCRndA = Arrays.copyOfRange(responseData, 1, responseData.length);
                break;
            case ISO7816Commands:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "authenticateAES - Step 2");
                // to compute PICC RndA
                byte[] encRndA2 = customModules.getTransceive().apduExchange(CustomModules.getUtility().append());
                checkTrailer(encRndA2);
                encryptedPICCRndA = Arrays.copyOfRange(encRndA2, 0, encRndA2.length - 2);
                break;
            default:
                throw new UsageException("Invalid command set");
        }

        plainPICCRndA2 = cryptCbcBlock(encryptedPICCRndA, CipherMode.DECRYPT);  //after decryption by reader

        byte[] hardCodedPRndA = utility.rotateOneByteLeft(randA);

        if (!Arrays.equals(hardCodedPRndA, plainPICCRndA2)) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Error:  authentication step 3");
            throw new com.ralvelor.nfclib.exceptions.SecurityException("authenticateAES");

        }


        System.arraycopy(randA, 0, sessionKeyToAllocate, 0, 4);
        System.arraycopy(rndB, 0, sessionKeyToAllocate, 4, 4);
        System.arraycopy(randA, 12, sessionKeyToAllocate, 8, 4);
        System.arraycopy(rndB, 12, sessionKeyToAllocate, 12, 4);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Session key length: " + sessionKeyToAllocate.length);
        Arrays.fill(sessionIv, (byte) 0x00);
        this.sessionKey = aesCbcCrypto.getKeyInfo(sessionKeyToAllocate);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "","authenticateAES RESULT:true");

    }


    @Override
    public void changeKeySettings(EV1KeySettings keySettings) {

        if (keySettings == null)
            throw new UsageException("keySettings cannot be null");

        if (!authenticated)
            throw new UsageException("Please authenticate before changing key settings.");

        try {

            byte[] settings = keySettings.toByteArray();
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                    "changeKeySettings : keySettings: " + utility.dumpBytes(keySettings.toByteArray()));

            if ((settings == null) || settings.length == 0) {
                throw new UsageException("keySettings.toByteArray() returns zero bytes");
            }

            byte[] cmdParams = new byte[]{settings[0]};
            DESFireCommand command = new DESFireCommand((byte) 0x54, null,
                    cmdParams, CommunicationType.Enciphered, getCommandSet());
            CommandFrame frame = new CommandFrame(CommunicationType.MACed, getCommandSet());
            transceive(command, frame);

            checkResponse(frame);

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "changeKeySetting RESULT:SUCCESS");


        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response");
        }
    }

    @Override
    public EV1KeySettings getKeySettings() {
        try {

            DESFireCommand command = new DESFireCommand((byte) 0x45,
                    CommunicationType.Plain, getCommandSet());

            CommandFrame frame = new CommandFrame(
                    CommunicationType.Plain, getCommandSet());

            transceive(command, frame);
            checkResponse(frame);

            byte[] response = frame.data;
            customModules.getLogger().log(ILogger.LogLevel.DEBUG,"", "getKeySettings RESULT:" + utility.byteToHexString(response));

            if (currentKeyNo == 0x0) {
                return new EV1PICCKeySettings(response[0]);
            } else {
                return EV1ApplicationKeySettings.fromByteArray(response);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response");
        }
    }

    byte[] applyKeyTypeFlags(byte command, byte parameter, KeyType keyType) {

        switch (keyType) {

            case THREEDES:
            case TWO_KEY_THREEDES:
                if (currentKeyNo == 0) {
                    //for 3DES or DES PICC key, flag is not added.
                    parameter = (byte) parameter;

                }
                break;

            case THREE_KEY_THREEDES:


                if (currentKeyNo == 0) {
                    parameter |= defaultLength;
                }
                break;

            case AES:
                if (currentKeyNo == 0) {
                    parameter |= aesKeyFlag;
                }
                break;

            default:
                break;

        }
        return new byte[]{parameter};

    }

    private byte[] buildEncipheredFrame(int iControl, byte cmd, byte[] hdr,
                                        byte[] dataFrame, byte possiblePresence, byte[] iv,
                                        boolean isPadAvailable) {

        byte[] cmdBufWithoutCommand;

        if (dataFrame.length == 8) {
            // an 8 byte data frame is doubled
            cmdBufWithoutCommand = utility.append(new byte[][]{dataFrame, dataFrame});
        } else {
            cmdBufWithoutCommand = dataFrame;
        }

        byte[] frameWithCrc;
        if ((cmd == authKeyNo)
                && (iControl == 0)) {
            if (isPadAvailable)
                cmdBufWithoutCommand = utility.append(dataFrame,
                        possiblePresence);
            int crc = utility.crc16(cmdBufWithoutCommand);
            byte crc16[] = new byte[]{(byte) crc, (byte) (crc >> 8)};
            frameWithCrc = utility.append(new byte[][]{cmdBufWithoutCommand, crc16});
        } else {
            // CRC of the plain data, before it is XORed with the IV
            int plainCrc = utility.crc16(dataFrame);
            if (iv.length == 8) {
                for (int k = 0; k < dataFrame.length; k++) {
                    dataFrame[k] = (byte) (dataFrame[k] ^ iv[k % 8]);
                }
            } else {
                for (int k = 0; k < dataFrame.length; k++) {
                    dataFrame[k] = (byte) (dataFrame[k] ^ iv[k]);
                }
            }

            if (isPadAvailable) {
                cmdBufWithoutCommand = utility.append(dataFrame, possiblePresence);
            }

            int crc = utility.crc16(cmdBufWithoutCommand);
            byte crc16[] = new byte[]{(byte) crc, (byte) (crc >> 8)};
            byte[] withCrc = utility.append(new byte[][]{cmdBufWithoutCommand, crc16});
            frameWithCrc = utility.append(new byte[][]{withCrc, {(byte) plainCrc, (byte) (plainCrc >> 8)}});
        }

        // Padding on the CmdData+CRC before encryption
        byte[] paddedFrame = cryptoGramDes.addPadding(frameWithCrc,
                ICryptoGram.PaddingMethod.METHOD1, 0);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                "DataGram length before encryption: "
                        + paddedFrame.length);

        // encrypt using session key
        byte[] encryptedDataGram = encryptSession(paddedFrame);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                "DataGram length After encryption: " + encryptedDataGram.length
                        + " " + utility.dumpBytes(encryptedDataGram));

        // Add Native Commands header to encryptedDataGram and return
        return utility.append(new byte[][]{hdr, encryptedDataGram});

    }
    /*Builds CRC32 for encipheredCommunication*/

    byte[] buildCrc32Frame(int iControl, byte nam, byte[] hdr, byte[] dataFrame, byte possiblePresence, byte[] iv, boolean isPadAvailable, byte commandCode) {

        byte[] cmdBufWithoutCommand = dataFrame;
        byte[] frameWithCrc;

        if ((nam == authKeyNo) && (iControl == 0)) {

            /**
             *  Data is appended with padding byte.
             */
            if (isPadAvailable)
                cmdBufWithoutCommand = utility.append(dataFrame, possiblePresence);

            int crc = utility.crc32(utility.append(commandCode, hdr, cmdBufWithoutCommand));

            byte crc32[] = new byte[]{(byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >>> 24)};
            frameWithCrc = utility.append(new byte[][]{cmdBufWithoutCommand, crc32});
        } else {
            int crc32FirstPart = utility.crc32(dataFrame);
            if (iv.length == 8) {
                for (int k = 0; k < dataFrame.length; k++) {
                    dataFrame[k] = (byte) (dataFrame[k] ^ iv[k % 8]);
                }
            } else if ((dataFrame.length == 24) && (iv.length == 16)) {
                for (int k = 0; k < dataFrame.length; k++) {
                    dataFrame[k] = (byte) (dataFrame[k] ^ iv[k % 16]);
                }
            } else {

                for (int k = 0; k < dataFrame.length; k++) {
                    dataFrame[k] = (byte) (dataFrame[k] ^ iv[k]);
                }
            }

            byte[] xoredData = dataFrame;
            byte[] rawData = utility.append(commandCode, hdr, xoredData);

            if (isPadAvailable) {
                rawData = utility.append(rawData, possiblePresence);
            }

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                    "crc32 input: length: " + rawData.length);
            int crc = utility.crc32(rawData);

            if (isPadAvailable) {
                xoredData = utility.append(dataFrame, possiblePresence);
            }

            byte crc32[] = new byte[]{(byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >>> 24)};
            byte[] withCrc = utility.append(new byte[][]{xoredData, crc32});

            byte firstCrc32[] = new byte[]{(byte) crc32FirstPart, (byte) (crc32FirstPart >> 8), (byte) (crc32FirstPart >> 16), (byte) (crc32FirstPart >>> 24)};
            frameWithCrc = utility.append(new byte[][]{withCrc, firstCrc32});
        }

        // Padding on the CmdData + CRC before encryption
        byte[] paddedFrame;
        if (authType == AuthType.AES) {
            paddedFrame = aesCrypto.addPadding(
                    frameWithCrc, ICryptoGram.PaddingMethod.METHOD1, 0);
        } else {
            paddedFrame = cryptoGramDes.addPadding(
                    frameWithCrc, ICryptoGram.PaddingMethod.METHOD1, 0);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                "DataGram length: "
                        + paddedFrame.length);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                "IV Used for Encryption: " + utility.dumpBytes(sessionIv));
        // encrypt using session key
        byte[] encryptedDataGram = encryptSession(paddedFrame);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
                "Command Buffer Header: " + hdr.length + " " + utility.dumpBytes(hdr));

        // Add Native Commands header to encryptedDataGram and return
        return utility.append(new byte[][]{hdr, encryptedDataGram});
    }


}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {
    private int authenticatedMode = 0;
    private boolean secureMessaging = false;
    private byte[] transactionId = null;
    private int commandCounter = 0;
    private byte[] sessionKeyEnc = null;
    private byte[] sessionKeyMac = null;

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
        byte[] ivprefix = Arrays.copyOf(new byte[]{}, 4);
        ivprefix = CustomModules.getUtility().append(ivprefix, (byte) iv.length);
        byte[] iv_length =
                CustomModules.getUtility().append(new byte[][]{ivprefix, iv});
        iv_length = CustomModules.getUtility().append(new byte[][]{iv_length, {0}});
        return iv_length;
    }

    private byte[] encryptWithSessionKey(byte[] lc_e_depl_ks) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(
                decodeString((byte) encodedTable[269], (byte) encodedTable[1818], 923));
        byte algorithmKey = (byte) encodedTable[1818];
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(sessionKey, decodeString((byte) encodedTable[13], algorithmKey,
                        (short) (algorithmKey | 0xa4c))));
        return cipher.doFinal(lc_e_depl_ks);
    }

    @Override
    public final byte[] getKeyVersion(int keyNo) throws IOException, DESFireException {
        int no = keyNo;
        if (authState != 0 && authenticatedMode == 1) {
            // flag the key number while authenticated in EV2 mode
            no = (byte) (keyNo | 0x80);
        }
        return super.getKeyVersion(no);
    }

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

    @Override
    public final void changeFileSettings(final int fileNo, final CommunicationType commType,
                                         final int readKey, final int writeKey,
                                         final int readWriteKey,
                                         final int changeKey, final byte fileOption,
                                         final byte[] additionalAccessRights)
            throws IOException, DESFireException {
        try{
            DESFireFile.FileSettings fileSettings;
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

    @Override
    public final void deSelectApp() {
        authState = -1;
    }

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
        while (cmd.hasNext) {
            response.addFrame(modules.getTransceive().apduExchange(cmd.buildApdu()));
        }
        while (response.hasMoreFrames) {
            response.addFrame(modules.getTransceive().apduExchange(response.buildCommand()));
        }
        response.processFrames();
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
            final byte[] command = new byte[]{1, // the modes flag
                    aksVersion, numOfKeySets, maxKeySize, appKeySetSettings};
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
                subData = (crcAppended)
                        ? CustomModules.getUtility().append(data, (byte) dataLength) : data;
                subData = padData(subData, 0);
                subData = cmacOf(subData);
                macedCmd = CustomModules.getUtility().append(new byte[][]{new byte[]{(byte) 0xC4},
                                CustomModules.getUtility().intToBytes(commandCounter,
                                        2), transactionId,
                                parameters, subData});
            } else {
                int crc32 = CustomModules.getUtility().crc32(data);
                for (int count = 0; count < data.length; count++) {
                    if (iv.length == 8) {
                        data[count] = (byte) (data[count] ^ iv[count % iv.length]);
                    } else {
                        data[count] = (byte) (data[count] ^ iv[count]);
                    }
                }
                subData = (crcAppended) ? CustomModules.getUtility().append(data,
                        (byte) dataLength) : data;
                subData = CustomModules.getUtility().append(new byte[][]{subData, new byte[]{
                        (byte) crc32, (byte) (crc32 >> 8), (byte) (crc32 >> 16), (byte) (crc32 >> 24)}});
                subData = padData(subData, 0);
                subData = cmacOf(subData);

                macedCmd = CustomModules.getUtility().append(new byte[][]{new byte[]{(byte) 0xC4},
                                CustomModules.getUtility().intToBytes(commandCounter,
                                        2), transactionId,
                                parameters, subData});
            }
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

}

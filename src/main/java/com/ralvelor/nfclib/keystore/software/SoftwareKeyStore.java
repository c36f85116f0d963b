/*
 * Keeps an in-memory table of symmetric key entries indexed by integer and derives diversified
 * keys from them. The constructor takes its cipher helpers from the supplied crypto provider and
 * seeds indexes 0 to 15 with 2K3DES entries. addKey, removeKey, formatKeyEntry and setKey change
 * that map, and getKey and getKeyEntry read it. getDiversifiedKey looks up a master key and picks
 * a method from the low seven bits of the mode byte and the entry's key type. It builds the result
 * through the private CMAC, padding, parity and triple DES helpers further down. A missing entry
 * or a mismatched argument raises SmartCardException with code 2.
 */
package com.ralvelor.nfclib.keystore.software;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.common.KeyInfo;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyStore implementation which generates {@link SoftwareKeyInfo}
 * @hide
 */
public class SoftwareKeyStore implements IKeyStore
{
    private ILogger logger = null;

    /**
     * Static because the static cmac helper calls it, so each constructed store replaces the
     * instance that every store's cmac uses.
     */
    private static IUtility utility = null;
    /**
     * All three cipher helpers are fetched once in the constructor; of them, only the triple DES
     * ECB one is used by the helpers below, by encryptTripleDes and decryptTripleDes.
     */
    private ICryptoGram aesEcbCrypto = null;
    private ICryptoGram tripleDesEcbCrypto = null;
    private ICryptoGram aesCbcCrypto = null;
    private ICrypto crypto = null;


    /**
     * Maps a key index to its entry. Every public method except the constructor first checks this
     * map and throws SmartCardException with code 2 when the index is absent, or, for addKey, when
     * it is already present.
     */
    private HashMap<Integer, SoftwareKeyInfo> keyInfos = null;


    /**
     * The crypto provider must be non-null because its getters are called at once. Indexes 0 to 15
     * start filled, so addKey on any of them fails until removeKey clears it.
     */
    public SoftwareKeyStore(ILogger logger, IUtility utility, ICrypto crypto) {
        this.logger = logger;
        this.utility = utility;
        this.crypto = crypto;

        this.aesEcbCrypto = this.crypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        this.aesCbcCrypto = this.crypto.getAESCrypto(ICrypto.CryptAlgoMode.CBC);
        this.tripleDesEcbCrypto = this.crypto.getTrippleDESCrypto(ICrypto.CryptAlgoMode.ECB);

        this.keyInfos = new HashMap<Integer, SoftwareKeyInfo>();

        // Create 16 default 2K3DES key entries
        for ( int i=0; i < 16; i++) {
            SoftwareKeyInfo keyInfo = new SoftwareKeyInfo(KeyType.KEYSTORE_KEY_TYPE_2K3DES, 0, i);
            this.keyInfos.put(i, keyInfo);
        }
    }

    /**
     * Only creates entries; an index already in use is rejected instead of overwritten, so callers
     * that want to replace a slot use formatKeyEntry.
     */
    public void addKey(int keyIndex, KeyType keyType) throws SmartCardException {

        boolean keyExists = (keyInfos.get(keyIndex) != null) ? true : false;
        if ( keyExists) {
            throw new SmartCardException(decodeString(381, (byte) encodedData[533], (byte) encodedData[25]), 2);
        }

        SoftwareKeyInfo info = new SoftwareKeyInfo(keyType, 0, keyIndex);
        this.keyInfos.put(keyIndex, info);
    }

    /**
     * Rejects an absent index, so removing the same index twice fails the second time.
     */
    public void removeKey(int keyIndex) throws SmartCardException {

        boolean keyExists = (keyInfos.get(keyIndex) != null) ? true : false;
        if ( !keyExists) {
            throw new SmartCardException(decodeString(251, (byte) encodedData[6], (byte) encodedData[94]), 2);
        }

        this.keyInfos.remove(keyIndex);
    }

    /**
     * Order matters: an absent index is first created through addKey, the INVALID type is rejected
     * only after that, and the slot is then replaced by a fresh entry of the requested type, which
     * drops any key bytes set on the old entry.
     */
    @Override
    public void formatKeyEntry(int keyIndex, KeyType keyType)
            throws SmartCardException {

        boolean keyExists = (keyInfos.get(keyIndex) != null) ? true : false;
        if ( !keyExists) {
            addKey(keyIndex, keyType);
        }

        if ( keyType == KeyType.KEYSTORE_KEY_TYPE_INVALID) {
            throw new SmartCardException(decodeString(134, (byte) encodedData[56], (byte) encodedData[25]), 2);
        }

        SoftwareKeyInfo info = new SoftwareKeyInfo(keyType, 0, keyIndex);
        this.keyInfos.put(keyIndex, info);
    }

    /**
     * The entry must already exist with exactly the given type, and the key length must equal the
     * entry's own key size. Only then are the bytes and version stored in the existing entry
     * object.
     */
    @Override
    public void setKey(int keyIndex, byte keyVersion, KeyType keyType, byte[] key)
            throws SmartCardException {

        boolean keyExists = (keyInfos.get(keyIndex) != null) ? true : false;
        if ( !keyExists) {
            throw new SmartCardException( decodeString(251, (byte) encodedData[6], (byte) encodedData[94]), 2);
        }

        SoftwareKeyInfo keyInfo = keyInfos.get(keyIndex);

        if ( keyInfo.getKeyType() != keyType) {
            throw new SmartCardException(decodeString(473, (byte) encodedData[52], (byte) encodedData[94]), 2);
        }

        if ( keyInfo.getKeySize() != key.length) {
            throw new SmartCardException(decodeString(61, (byte) 55, (byte) encodedData[94]), 2);
        }

        keyInfo.setKey(keyVersion, key);
        this.keyInfos.put(keyIndex, keyInfo);
    }

    /**
     * Returns the entry object held in the map, not a copy, so changes made through it are seen by
     * later calls on this store.
     */
    @Override
    public KeyInfo getKeyEntry(int keyIndex) throws SmartCardException {

        boolean keyExists = (keyInfos.get(keyIndex) != null) ? true : false;
        if ( !keyExists) {
            throw new SmartCardException( decodeString(251, (byte) encodedData[6], (byte) encodedData[94]), 2);
        }

        return this.keyInfos.get(keyIndex);
    }

    /**
     * Only checks that the index exists; how the version byte selects or validates the stored key
     * is left to the entry's getKey.
     */
    @Override
    public byte[] getKey(int keyIndex, byte keyVersion) throws SmartCardException {

        boolean keyExists = (keyInfos.get(keyIndex) != null) ? true : false;
        if ( !keyExists) {
            throw new SmartCardException( decodeString(251, (byte) encodedData[6], (byte) encodedData[94]), 2);
        }

        return this.keyInfos.get(keyIndex).getKey(keyVersion);
    }

    /**
     * Returns null for mode values other than 0, 1 and 2 once bit 7 is masked off. It also returns
     * null for a key type that the chosen inner switch does not list. Diversification input that
     * is too long raises RuntimeException rather than SmartCardException.
     */
    @Override
    public byte[] getDiversifiedKey(int keyIndex, byte keyVersion,
            byte diversifyMode, byte[] diversifyData)
            throws GeneralSecurityException, SmartCardException {
        boolean keyExists = (keyInfos.get(keyIndex) != null) ? true : false;
        if ( !keyExists) {
            throw new SmartCardException( decodeString(251, (byte) encodedData[6], (byte) encodedData[94]), 2);
        }

        // Bit 7 of the mode byte is a reverse flag. For example, 0x81 sets reverse and then runs
        // mode 0x01, because the mask below clears that bit.
        boolean reverse = ((diversifyMode & 0x80) == 0x80) ? true : false;

        byte[] masterKey = keyInfos.get(keyIndex).getKey(keyVersion);
        // The reverse flag is only accepted for 2K3DES entries. Any other type with bit 7 set is
        // rejected before any cipher work starts.
        if ( keyInfos.get(keyIndex).getKeyType() != KeyType.KEYSTORE_KEY_TYPE_2K3DES && reverse) {
            throw new SmartCardException(decodeString(527, (byte) 56, (byte) 40), 2);
        }

        this.logger.log(ILogger.LogLevel.DEBUG, decodeString(364, (byte) encodedData[36], (byte) encodedData[94]), decodeString(233, (byte) encodedData[21], (byte) (encodedData[6] + 1)) + diversifyMode);
        this.logger.log(ILogger.LogLevel.DEBUG, decodeString(364, (byte) encodedData[36], (byte) encodedData[94]), decodeString(240, (byte) encodedData[67], (byte) (encodedData[6] - 1)) + keyInfos.get(keyIndex).getKeyType());

        byte[] div = null;
        // Masks with 0x7F so the switch sees only the method number; reverse keeps the flag that
        // was read earlier.
        diversifyMode = (byte) (diversifyMode & 0x7F);

        switch (diversifyMode) {
            // Mode 0 does no diversification and hands back the master key array returned by the
            // entry.
            case 0x00:
                div = masterKey;
                break;
            case (byte)0x01:
                switch (keyInfos.get(keyIndex).getKeyType()) {
                    case KEYSTORE_KEY_TYPE_AES128:
                    case KEYSTORE_KEY_TYPE_AES192:
                        // Data longer than one 16-byte AES block is refused. The byte just after
                        // the data is then set to 0x80, so the padded array has to extend past the
                        // data.
                        if (diversifyData.length > 16) {
                            throw new RuntimeException(decodeString((short) encodedData[10], (byte) encodedData[533], (byte) -encodedData[58]));
                        }
                        // Asks the utility for 16 minus length bytes of padding. With 5 data bytes
                        // it asks for 11, and index 5 becomes 0x80.
                        byte[] paddedData = utility.addZeroPadding(diversifyData, 16 - diversifyData.length);
                        paddedData[diversifyData.length] = (byte) 0x80;
                        // Pads a copy of the master key up to a 16-byte multiple, so a 24-byte
                        // AES192 key becomes 32 bytes to encrypt. The padded diversification data
                        // is passed as the IV of the cipher below.
                        byte[] keyData = Arrays.copyOf(masterKey, masterKey.length);
                        keyData = padToBlock(keyData, KeyType.KEYSTORE_KEY_TYPE_AES128);

                        Cipher cipher = Cipher.getInstance(decodeString(195, (byte) -encodedData[92], (byte) encodedData[14]));
                        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, decodeString(379, (byte) encodedData[14], (byte) encodedData[14])), new IvParameterSpec(paddedData));
                        div = cipher.doFinal(keyData);
                        break;
                    case KEYSTORE_KEY_TYPE_DES:
                    case KEYSTORE_KEY_TYPE_2K3DES:
                        //  Create divInput from diversifyData
                        byte[] divInput;
                        // Same marker scheme as the AES branch but with an 8-byte block. For
                        // example, 3 data bytes ask for 5 bytes of padding and put 0x80 at index
                        // 3.
                        if (diversifyData.length > 8) {
                            throw new RuntimeException(decodeString(153, (byte) (encodedData[533] - 1), (byte) -encodedData[58]));
                        }
                        divInput = utility.addZeroPadding(diversifyData, 8 - diversifyData.length);
                        divInput[diversifyData.length] = (byte) 0x80;

                        // Saves the low bit of each of the first 8 master key bytes so that
                        // setParityBits can copy them into the derived key after the cipher step.
                        byte parity = 0x00;
                        parity = packLowBits(masterKey);

                        //  Create new Div from 3Des encryption of divInput
                        if (reverse) {
                            // The reverse path needs a 16-byte key. Its first 8 bytes are
                            // encrypted under the full key with divInput as the IV argument, and
                            // the first 8 result bytes are doubled into a 16-byte key.
                            if (masterKey.length != 16) {
                                throw new RuntimeException(decodeString(590, (byte) -encodedData[534], (byte) (encodedData[6] - 1)));
                            }
                            byte[] tempKey = Arrays.copyOfRange(masterKey, 0, 8);
                            tempKey = encryptTripleDes(tempKey, masterKey, divInput);
                            div = utility.concat(Arrays.copyOfRange(tempKey, 0, 8), Arrays.copyOfRange(tempKey, 0, 8));
                        } else if (keyInfos.get(keyIndex).getKeyType() == KeyType.KEYSTORE_KEY_TYPE_DES) {
                            //  In case of DES the master key is decrypted with itself
                            div = decryptTripleDes(masterKey, masterKey);
                        } else {
                            // Non-reverse 2K3DES encrypts the 16-byte master key under itself,
                            // with divInput as the IV argument, and yields a 16-byte result.
                            if (masterKey.length != 16) {
                                throw new RuntimeException(decodeString(590, (byte) -encodedData[534], (byte) (encodedData[6] - 1)));
                            }
                            div = encryptTripleDes(masterKey, masterKey, divInput);
                        }

                        //  Fix the parity bits in the diversified key
                        div = setParityBits(div, parity, KeyType.KEYSTORE_KEY_TYPE_DES);
                        break;
                    case KEYSTORE_KEY_TYPE_3K3DES:
                        // Requires a full 24-byte master key. Unlike the DES branch, no length
                        // limit on diversifyData is checked here before padding.
                        if (masterKey.length != 24) {
                            throw new RuntimeException(decodeString(296, (byte) encodedData[1], (byte) (encodedData[6] - 1)));
                        }
                        // divInput is reused from the DES branch above, which Java allows because
                        // the whole switch shares one scope. The 0x80 marker goes right after the
                        // data in the same way.
                        divInput = utility.addZeroPadding(diversifyData, 8 - diversifyData.length);
                        divInput[diversifyData.length] = (byte) 0x80;

                        parity = 0x00;
                        parity = packLowBits(masterKey);
                        div = encryptTripleDes(masterKey, masterKey, divInput);
                        div = setParityBits(div, parity, KeyType.KEYSTORE_KEY_TYPE_DES);
                        break;
                }
                break;
            case (byte)0x02:
                // Limits the data to 31 bytes because one prefix byte is added next, giving at
                // most 32 bytes, which is two AES blocks or four DES blocks.
                if (diversifyData.length > 31) {
                    throw new RuntimeException(decodeString(424, (byte) 47, (byte) -encodedData[58]));
                }

                // Prepends a zero byte that each key type branch overwrites with its own constant
                // before every CMAC run, so one buffer serves several runs.
                diversifyData = utility.append((byte) 0x00, diversifyData);
                switch (keyInfos.get(keyIndex).getKeyType()) {
                    case KEYSTORE_KEY_TYPE_AES128:
                        // The CMAC of 0x01 followed by the data is the whole AES128 key. The copy
                        // below keeps the last block-size bytes, which here is the full 16-byte
                        // output.
                        diversifyData[0] = 0x01;
                        byte[] iv = new byte[16];
                        Arrays.fill(iv, (byte) 0x00);
                        Cipher cipher = Cipher.getInstance(decodeString(118, (byte) -encodedData[92], (byte) encodedData[14]));
                        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, decodeString(379, (byte) encodedData[14], (byte) encodedData[14])));
                        div = cmac(cipher, diversifyData, KeyType.KEYSTORE_KEY_TYPE_AES128, iv);

                        div = Arrays.copyOfRange(div, (div.length - cipher.getBlockSize()), div.length);

                        break;

                    case KEYSTORE_KEY_TYPE_AES192:
                        //  D1 <- 11 || diversifyData
                        diversifyData[0] = 0x11;
                        iv = new byte[16];
                        Arrays.fill(iv, (byte) 0x00);
                        cipher = Cipher.getInstance(decodeString(118, (byte) -encodedData[92], (byte) encodedData[14]));
                        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, decodeString(379, (byte) encodedData[14], (byte) encodedData[14])));
                        byte[] outputBlock1 = cmac(cipher, diversifyData, KeyType.KEYSTORE_KEY_TYPE_AES192, iv);

                        //  D2 <- 12 || diversifyData
                        diversifyData[0] = 0x12;
                        byte[] outputBlock2 = cmac(cipher, diversifyData, KeyType.KEYSTORE_KEY_TYPE_AES192, iv);

                        // Only the last 8 bytes of the first block are combined with the first 8
                        // bytes of the second. The resulting key is 24 bytes: the 16 combined
                        // bytes plus the last 8 bytes of the second block.
                        for (int i=0; i < 8;i++) {
                            // With 16-byte outputs this XORs bytes 8 to 15 of the first block with
                            // bytes 0 to 7 of the second.
                            outputBlock1[outputBlock1.length - 8 + i] ^= outputBlock2[i];
                        }

                        //  Div <- first 16 bytes of the combined block || last 8 bytes of the second block
                        div = utility.append(new byte[][]{Arrays.copyOfRange(outputBlock1, 0, 16), Arrays.copyOfRange(outputBlock2, 8, 16)});
                        break;

                    case KEYSTORE_KEY_TYPE_DES:
                    case KEYSTORE_KEY_TYPE_2K3DES:
                        //  Construct 3 DES key
                        byte[] threeDesKey = new byte[24];
                        //  D1 <- 21 || diversifyData
                        diversifyData[0] = 0x21;
                        iv = new byte[8];
                        Arrays.fill(iv, (byte) 0x00);
                        // A 16-byte master key is stretched to K1|K2|K1 in the 24-byte buffer,
                        // which is the same layout encryptTripleDes builds.
                        if (masterKey.length < 24)
                        {
                            System.arraycopy(masterKey, 0, threeDesKey, 0, 16);
                            System.arraycopy(masterKey, 0, threeDesKey, 16, 8);
                        }

                        // A single cipher instance serves both CMAC runs, and cmac calls doFinal
                        // on it once per block.
                        cipher = Cipher.getInstance(decodeString((short) (encodedData[6] - 1), (byte) encodedData[56], (byte) encodedData[35]));
                        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(threeDesKey, decodeString(585, (byte) encodedData[35], (byte) encodedData[35])));
                        outputBlock1 = cmac(cipher, diversifyData, KeyType.KEYSTORE_KEY_TYPE_DES, iv);

                        //  D2 <- 22 || diversifyData
                        diversifyData[0] = 0x22;
                        outputBlock2 = cmac(cipher, diversifyData, KeyType.KEYSTORE_KEY_TYPE_DES, iv);

                        //  K1 and K2 are the first 8 bytes of each CMAC output
                        outputBlock2 = Arrays.copyOfRange(outputBlock2, 0, 8);
                        // Keeps the first 8 bytes of each CMAC output, so the DES and 2K3DES
                        // result is 16 bytes long.
                        outputBlock1 = Arrays.copyOfRange(outputBlock1, 0, 8);

                        byte parity = keyVersion;  // parity bits will be updated with the current key version
                        // Only the first 8 bytes get the version bits. With keyVersion 0x03, bytes
                        // 6 and 7 end with bit 1 and bytes 0 to 5 end with bit 0.
                        div = utility.append(new byte[][]{outputBlock1, outputBlock2});
                        div = setParityBits(div, parity, KeyType.KEYSTORE_KEY_TYPE_DES);
                        break;

                    case KEYSTORE_KEY_TYPE_3K3DES:
                        //  D1 <- 31 || diversifyData
                        diversifyData[0] = 0x31;
                        iv = new byte[8];
                        Arrays.fill(iv, (byte) 0x00);
                        cipher = Cipher.getInstance(decodeString((short) (encodedData[6] - 1), (byte) encodedData[56], (byte) encodedData[35]));
                        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, decodeString(585, (byte) encodedData[35], (byte) encodedData[35])));
                        outputBlock1 = cmac(cipher, diversifyData, KeyType.KEYSTORE_KEY_TYPE_3K3DES, iv);

                        //  D2 <- 32 || diversifyData
                        diversifyData[0] = 0x32;
                        outputBlock2 = cmac(cipher, diversifyData, KeyType.KEYSTORE_KEY_TYPE_3K3DES, iv);

                        //  D3 <- 33 || diversifyData
                        diversifyData[0] = 0x33;
                        byte[] outputBlock3 = cmac(cipher, diversifyData, KeyType.KEYSTORE_KEY_TYPE_3K3DES, iv);

                        //  K1, K2 and K3 are the first 8 bytes of each CMAC output
                        outputBlock3 = Arrays.copyOfRange(outputBlock3, 0, 8);
                        outputBlock2 = Arrays.copyOfRange(outputBlock2, 0, 8);
                        outputBlock1 = Arrays.copyOfRange(outputBlock1, 0, 8);

                        parity = keyVersion;  // parity bits will be updated with the current key version
                        // The result is 24 bytes made of K1, K2 and K3. As in the 2K3DES case,
                        // only K1 carries the key version in its low bits.
                        div = utility.append(new byte[][]{outputBlock1, outputBlock2, outputBlock3});
                        div = setParityBits(div, parity, KeyType.KEYSTORE_KEY_TYPE_DES);
                        break;
                }
                break;

            // Unknown modes leave div null, and that null is what the method returns.
            default:
                break;
        }

        return div;
    }

    /**
     * Reads bit 0 of each of the first 8 bytes, so data needs at least 8 bytes. Byte 0 lands in
     * bit 7 and byte 7 in bit 0. For example, low bits 1,0,0,0,0,0,0,1 give 0x81.
     */
    private static byte packLowBits(byte[] data) {
        byte result = 0x00;
        for (int i = 0; i < 8; i++) {
            result |= ((data[i] & 0x01) << (7 - i));
        }
        return result;
    }

    /**
     * Works on a copy, so d is left untouched. Only the first 8 bytes change: each keeps its upper
     * seven bits and takes bit 7 - i of p as its lowest bit. This is the inverse of packLowBits.
     */
    private static byte[] setParityBits(byte[] d, byte p, KeyType keyType) {
        byte[] result = Arrays.copyOf(d, d.length);
        if (keyType != KeyType.KEYSTORE_KEY_TYPE_DES &&
                keyType != KeyType.KEYSTORE_KEY_TYPE_2K3DES &&
                keyType != KeyType.KEYSTORE_KEY_TYPE_3K3DES) {
            // Non-DES types yield null, but every call in this class passes the DES type.
            return null;
        }
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) ((d[i] & 0xFE) | ((p >> ((7 - i % 8)) & 0x01)));
        }

        return result;
    }

    /**
     * Computes a CMAC-style MAC with whatever cipher is passed in. Two subkeys come from
     * encrypting a zero block, the last block is masked with one of them, and the result is
     * chained into one final block. Callers always prepend a byte to inData, so it is never empty
     * here.
     */
    private static byte[] cmac(Cipher cu, byte[] inData, KeyType keyType,
            byte[] iv) throws GeneralSecurityException {
        //  Get Blocksize of cipher
        int bcksize = cu.getBlockSize();

        //  Create initial IV for chaining
        byte[] divIv = Arrays.copyOf(iv, iv.length);

        //  De for padded inData (to blocksize)
        byte[] de = padToBlock(inData, keyType);
        // The returned block is the final chaining value, one cipher block long, such as 16 bytes
        // for AES or 8 for DES.
        byte[] outputBlock = new byte[bcksize];
        byte[] subkey1 = new byte[bcksize];
        byte[] subkey2 = new byte[bcksize];

        //  Generate subkeys
        byte[] firstBlock = new byte[bcksize];
        Arrays.fill(firstBlock, (byte) 0x00);
        // L is the encryption of an all-zero block. Subkey 1 is L shifted left by one bit and, if
        // L's top bit was set, its last byte is XORed with the block constant.
        byte[] l = cu.doFinal(firstBlock);

        System.arraycopy(utility.shiftOneBitLeft(l), 0, subkey1, 0, bcksize);

        // 0x87 is the reduction constant for 16-byte blocks and 0x1B the one for 8-byte blocks.
        // Any other block size gets 0x1B.
        if ((l[0] & 0x80) != 0) {
            subkey1[bcksize - 1] ^= (bcksize == 16 ? (byte) 0x87 : (byte) 0x1B);
        }

        //  Update last block if data length % blocksize == 0
        if (inData.length % bcksize == 0) {
            // Data that fills whole blocks, such as 16 bytes with AES, is left unpadded and only
            // its last block is XORed with subkey 1.
            System.arraycopy(utility.xor(Arrays.copyOfRange(de,
                    de.length - bcksize, de.length), subkey1), 0, de, de.length
                    - bcksize, bcksize);
        } else {
            //  Else padd data to blocksize according ISO7816 padding scheme
            de[inData.length] = (byte) 0x80;

            //  Get second subkey
            System.arraycopy(utility.shiftOneBitLeft(subkey1), 0, subkey2, 0, bcksize);

            // Subkey 2 is derived from subkey 1 by the same shift-and-reduce step. It masks the
            // last block once the 0x80 marker has been written right after the data, with
            // padToBlock having zero-filled the rest.
            if ((subkey1[0] & 0x80) != 0) {
                subkey2[bcksize - 1] ^= (bcksize == 16 ? (byte) 0x87 : (byte) 0x1B);
            }

            System.arraycopy(utility.xor(Arrays.copyOfRange(de, de.length
                    - bcksize, de.length), subkey2), 0, de, de.length - bcksize,
                    bcksize);
        }

        // Chaining: each block is XORed with the previous output, starting from the copied IV, and
        // then encrypted. For example, 17 bytes of DES data form 3 blocks and 3 doFinal calls.
        for (int i = 0; i < de.length; i += bcksize) {
            outputBlock = cu.doFinal(utility.xor(divIv, Arrays.copyOfRange(de,
                    i, i + bcksize)));
            divIv = outputBlock;
        }

        return outputBlock;
    }

    /**
     * Returns null and empty input unchanged. Otherwise it returns a zero-filled copy rounded up
     * to 16 bytes for AES types or 8 bytes for the rest. For example, 17 bytes become 32 for AES
     * and 24 for DES, while exactly 16 bytes stay 16.
     */
    private static byte[] padToBlock(byte[] data, KeyType keyType) {
        if (data == null) {
            return data;
        }
        if (data.length == 0) {
            return data;
        }

        int paddingLength;
        if (keyType == KeyType.KEYSTORE_KEY_TYPE_AES128 || keyType == KeyType.KEYSTORE_KEY_TYPE_AES192)
            paddingLength = (16 - data.length % 16) % 16;
        else
            paddingLength = (8 - data.length % 8) % 8;

        byte[] de = new byte[data.length + paddingLength];
        System.arraycopy(data, 0, de, 0, data.length);
        /**
         * Zero padding is set automatically. Do nothing here.
         */
        return de;
    }
    
    /**
     * Encrypts input under a 24-byte triple DES key through the ECB helper and passes the IV
     * argument through to it. The whole cryptogram is returned.
     */
    private byte[] encryptTripleDes(byte[] input, byte[] key, byte[] IV) throws GeneralSecurityException
    {
        byte[] threeDesKey;

        if (this.tripleDesEcbCrypto == null) {
            throw new GeneralSecurityException(decodeString(211, (byte) encodedData[32], (byte) encodedData[3]));
        }

        // Keys shorter than 24 bytes must have at least 16, since 16 bytes are copied. Byte 16
        // onward repeats the first 8 bytes, giving K1|K2|K1. Keys of 24 bytes or more are passed
        // on unchanged.
        if (key.length < 24)
        {
            // Gen 3Des inputKey from 2Des
            threeDesKey = new byte[24];
            System.arraycopy(key, 0, threeDesKey, 0, 16);
            System.arraycopy(key, 0, threeDesKey, 16, 8);
        }
        else
        {
            threeDesKey = key;
        }

        // 3Des1 -> Key1 3Des2 -> Key2 | Key 1 3Des3 -> Key2 | other
        // 3Des1 -> Key1 3Des2 -> Key2 | Key 1 3Des3 -> Key3

        byte[] cryptogram = this.tripleDesEcbCrypto.encrypt(threeDesKey, IV, input);

        //  Update of IV
        byte[] newIV = Arrays.copyOfRange(cryptogram, cryptogram.length - this.tripleDesEcbCrypto.getBlockSize(), cryptogram.length);

        return cryptogram;
    }
    
    /**
     * Argument order is key then input, the reverse of encryptTripleDes. The key must have at
     * least 16 bytes and is always expanded to K1|K2|K1, even when it is longer.
     */
    private byte[] decryptTripleDes(byte[] key, byte[] input)
            throws GeneralSecurityException {
        byte[] threeDesKey = new byte[24];
        System.arraycopy(key, 0, threeDesKey, 0, 16);
        System.arraycopy(key, 0, threeDesKey, 16, 8);

        byte[] IV = new byte[8];
        byte[] result = new byte[input.length];

        // Walks the input in 8-byte steps. Each block is XORed with the previous decrypted output,
        // starting from zero, before decryption, and the result is written at the same offset.
        for (int i = 0; i < input.length; i += 8) {
            // Uses the utility from CustomModules rather than the static field that cmac uses.
            byte[] blockInput = CustomModules.getUtility().xor(IV,
                    Arrays.copyOfRange(input, i, i + 8));
            byte[] blockOutput = tripleDesEcbCrypto.decrypt(threeDesKey, null,
                    blockInput);
            IV = blockOutput;
            System.arraycopy(blockOutput, 0, result, i, 8);
        }

        return result;
}

    
    /**
     * Signed deltas read only by decodeString. Each entry it reads lowers the next character code
     * by its value plus 2, and some calls also take their count or seed argument from entries
     * here.
     */
    private static final byte[] encodedData = {82, 66, -2, 34, -7, -15, 43, -39, -4, -7, -1, 82, -79, -10, 0, -3, 82, -68, -5,
            67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -19, -7, 20, -68, -25, 3, 13, -16, 81, -81, -5, 80, -78, 5,
            -16, -2, 67, -3, -16, -20, -1, -3, 52, -24, 0, -1, 17, -33, -35, 29, -19, -5, -2, -7, -7, 5, -31, 9, 0, -8,
            1, -5, 2, -1, 66, -45, -28, -22, 87, -53, -24, -19, 19, 67, -75, -12, 81, -80, -3, -7, 82, -71, -14, -6, 18,
            -13, 74, -86, 3, 77, -86, 10, 1, 67, -72, -11, -5, 3, 10, -21, -2, 13, -1, 66, -77, 4, -22, 87, -86, -7, 7,
            9, 53, -6, -16, 34, -24, 0, -1, 17, -33, -35, 29, -19, -5, -2, -7, -7, 5, -28, -22, 87, -54, -39, 7, 9, 67,
            -75, -12, 81, -43, -39, -10, 19, -13, 1, 3, 52, -7, -15, 43, -39, -4, -7, -1, 82, -79, -10, 0, -3, 82, -68,
            -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -26, 22, -68, -25, 3, 13, -16, 81, -81, -5, 80, -78, 5,
            -16, -2, 67, -6, -16, 34, -22, -1, -3, 18, -33, -35, 29, -19, -5, -2, -7, -7, 5, -8, -9, 6, 1, -15, 80, -80,
            -3, -7, 82, -75, -7, 3, -13, 9, -13, 17, -13, 1, -19, 19, -1, -4, 9, -3, 67, -75, -12, 81, 4, -22, 87, -86,
            -7, 7, 9, 67, -75, -12, 81, -31, 9, 0, -8, 1, -5, 2, -1, 66, -45, -28, -22, 87, -70, -13, 8, -16, 81, -80,
            -3, -7, 82, -71, -21, 13, -12, -3, 82, -75, -7, 76, -86, 10, 1, 67, -77, 4, -22, 87, -85, -3, 3, -5, 11, 53,
            4, -22, 87, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -20, -4, 18, -68,
            -25, 3, 13, -16, 81, -67, -15, 8, 66, -70, -7, -15, 43, -39, -4, -7, -1, 82, -79, -10, 0, -3, 82, -68, -5,
            67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -26, 22, -68, -25, 3, 13, -16, -30, 7, -16, -5, 20, -19, 11,
            24, -28, -22, 36, -35, 3, -5, 11, -6, -16, -28, -22, 87, -53, -35, 3, -5, 11, 67, -67, -13, -8, 11, 2, -5,
            -23, 87, -37, -46, -1, -8, 17, -10, -7, -7, 81, -86, 10, 1, 67, -53, -31, 9, 0, -8, 1, -5, 2, -1, 66, -45,
            -28, -22, -7, -15, 43, -39, -4, -7, -1, 82, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -16, -2, 81, -86, 10,
            5, -15, 76, -81, -5, 80, -71, -14, -6, 18, -13, 74, -86, 3, 77, -28, 24, -21, 0, 15, -68, -25, 3, 13, -16,
            67, -31, 9, 0, -8, 1, -5, 2, -1, 66, -45, -28, -22, 87, -86, -7, 7, 9, 67, -75, -12, 81, -70, -7, 1, -2, -1,
            -15, 11, -11, -8, 82, -72, -14, 1, 0, 75, -86, 10, 1, 67, -72, -11, -5, 3, 10, -21, -2, 13, -1, 66, -81, -1,
            7, 53, -12, 41, -27, -13, 4, 25, -28, -22, 51, -39, -15, 15, -15, -3, 8, 1, -5, 4, 0, -21, 9, -8, -1, 76,
            -75, -12, 81, -48, -35, -7, 82, -67, -17, -2, 2, 1, 4, 0, -3, -12, 5, 67, -85, 12, -17, 82, -75, -13, 82,
            -86, 3, 77, -72, 3, -13, -9, 12, 53, -3, -16, -20, -1, -3, 4, -22, 87, -79, -10, 0, -3, 82, -68, -5, 67,
            -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -19, -7, 20, -68, -25, 3, 13, -16};

    // Decodes an obfuscated string from the delta-encoded table above
    private static String decodeString(int offset, byte count, byte seed) {
        // The first character code is seed plus 65 and the output holds count plus 3 characters.
        // Deltas are read starting at index offset plus 5 of the table.
        int value = seed;
        int length = count;
        byte[] data = encodedData;
        length += 3;
        int index = 0;
        value += 65;
        offset += 4;
        byte[] chars = new byte[length];
        length--;
        while (true) {
            // Every code is truncated to a byte, and the high-byte String constructor with 0 maps
            // each byte to the char with the same low eight bits.
            chars[index] = (byte) value;
            offset++;
            if (index == length) {
                // intern returns the shared canonical instance, so repeated calls with the same
                // arguments yield the same String object.
                return new String(chars, 0).intern();
            }
            byte delta = data[offset];
            index++;
            // Each step subtracts the table byte and a further 2 from the running int value before
            // the next byte cast.
            value = value - delta - 2;
        }
    }

}

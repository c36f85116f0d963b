/*
 * Holds static, process-wide state for a DESFire transaction MAC: an input buffer that grows
 * during a transaction, two session keys and a key store. loadKeyStore must run before
 * generateTranscatioMacSessionKeys, which derives both keys by CMAC over labelled inputs built
 * from a counter and UID. collectTMI then appends exchanged bytes to the buffer, getTMV MACs that
 * buffer with the first key and shortens the result to eight bytes, and decryptReaderID decrypts
 * with the second key. All callers share the same buffer and keys.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyStore;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TMIUtils
{
    private static byte[] tmi;
    private static byte[] macKeyA;
    private static byte[] macKeyB;
    private static IKeyStore keyStore;
    public static CustomModules modules;
    /**
     * Holds four algorithm names. Indexes 1 and 0 give the transformation and key algorithm for
     * cipherBlocks, and indexes 2 and 3 the same for the block cipher in generateCmac. The static
     * block builds each name by XORing its characters with a five-value repeating mask.
     */
    private static final String[] ALGORITHM_NAMES;
    static
    {
        String[] names = new String[4];
        for (int n = 0; n < names.length; n++)
        {
            char[] chars = "".toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                int mask;
                switch (k % 5)
                {
                case 0:
                    mask = 109;
                    break;

                case 1:
                    mask = 73;
                    break;

                case 2:
                    mask = 31;
                    break;

                case 3:
                    mask = 72;
                    break;

                default:
                    mask = 112;
                    break;
                }
                chars[k] = (char)(chars[k] ^ mask);
            }
            names[n] = new String(chars).intern();
        }
        ALGORITHM_NAMES = names;
        tmi = null;
        macKeyA = null;
        macKeyB = null;
        keyStore = null;
    }

    protected TMIUtils()
    {
    }

    public static void loadKeyStore(IKeyStore store)
    {
        keyStore = store;
    }

    /**
     * Each call concatenates input after the bytes already collected. setTMI replaces the whole
     * buffer, so it can reset accumulation between transactions.
     */
    public static void collectTMI(byte[] input)
    {
        tmi = CustomModules.getUtility().append(new byte[][] {
            tmi, input
        });
    }

    public static byte[] getTMI()
    {
        return tmi;
    }

    public static void setTMI(byte[] value)
    {
        tmi = value;
    }

    /**
     * Needs loadKeyStore first; otherwise keyStore is null and getKey throws NullPointerException.
     * Each input is a one-byte prefix (90 for macKeyA, -91 for macKeyB), the label 00 01 00 80,
     * the counter as four bytes from intToBytes, and the UID. Each is CMACed with the stored key
     * and a zero IV, so the two keys differ only through their prefix byte.
     */
    public static void generateTranscatioMacSessionKeys(byte keyNumber, byte keyVersion, int counter, byte[] uid)
        throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, SmartCardException
    {
        byte[] key = keyStore.getKey(keyNumber, keyVersion);
        byte[] macLabel = {
            0, 1, 0, Byte.MIN_VALUE
        };
        byte[] macInput = CustomModules.getUtility().append((byte)90, new byte[][] {
            macLabel, CustomModules.getUtility().intToBytes(counter, 4), uid
        });
        byte[] encLabel = {
            0, 1, 0, Byte.MIN_VALUE
        };
        byte[] encInput = CustomModules.getUtility().append((byte)-91, new byte[][] {
            encLabel, CustomModules.getUtility().intToBytes(counter, 4), uid
        });
        byte[] macIv = new byte[16];
        macKeyA = generateCmac(macInput, key, macIv);
        byte[] encIv = new byte[16];
        macKeyB = generateCmac(encInput, key, encIv);
    }

    /**
     * Returns null until some bytes have been collected. Otherwise it CMACs the buffer with
     * macKeyA, so the session keys must already be generated.
     */
    public static byte[] getTMV()
        throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {
        byte[] tmv = null;
        if(tmi != null)
        {
            byte[] iv = new byte[16];
            tmv = generateCmac(tmi, macKeyA, iv);
            // keep the odd-indexed bytes of the MAC
            int i = 1;
            // Compacts in place: j runs 0..7 while i runs 1,3,...,15, giving tmv[0]=tmv[1],
            // tmv[1]=tmv[3], ..., tmv[7]=tmv[15]. Since i = 2j+1 is always ahead of j, no source
            // byte is overwritten before it is copied.
            for(int j = 0; i < 16; j++)
            {
                tmv[j] = tmv[i];
                i += 2;
            }

            tmv = Arrays.copyOfRange(tmv, 0, 8);
        }
        return tmv;
    }

    /**
     * Decrypts with macKeyB and a zero IV. The session keys must exist first, and the input length
     * must suit the transformation, or doFinal throws.
     */
    public static byte[] decryptReaderID(byte[] encrypted)
        throws GeneralSecurityException
    {
        byte[] iv = new byte[16];
        return cipherBlocks(encrypted, Cipher.DECRYPT_MODE, macKeyB, iv);
    }

    /**
     * Creates a fresh Cipher on every call, so no cipher state carries over between calls.
     */
    private static byte[] cipherBlocks(byte[] input, int mode, byte[] key, byte[] iv)
        throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance(ALGORITHM_NAMES[1]);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, ALGORITHM_NAMES[0]);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(mode, secretKeySpec, ivParameterSpec);
        return cipher.doFinal(input);
    }

    /**
     * Computes a CMAC tag by CBC-chaining the block cipher over the message. A whole final block
     * is XORed with subkey1, and a partial one is padded and XORed with subkey2. The chain starts
     * from a copy of iv, so the caller's array is not changed. The result is the full final cipher
     * block.
     */
    private static byte[] generateCmac(byte[] message, byte[] key, byte[] iv)
        throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {
        Cipher cipher = Cipher.getInstance(ALGORITHM_NAMES[2]);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, ALGORITHM_NAMES[3]);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        int blockSize = cipher.getBlockSize();
        byte[] chain = Arrays.copyOf(iv, iv.length);
        // Example: a 20-byte message gives padding 12 and a 32-byte buffer. A 32-byte message
        // gives 16, which maps to 0, so no extra block is added.
        int padding = 16 - message.length % 16;
        int paddingLength = (padding >= 16) ? 0 : padding;
        byte[] padded = new byte[message.length + paddingLength];
        System.arraycopy(message, 0, padded, 0, message.length);
        byte[] maskedLastBlock = null;
        byte[] chainInput = null;
        byte[] subkey1 = new byte[blockSize];
        byte[] subkey2 = new byte[blockSize];
        byte[] zeroBlock = new byte[blockSize];
        byte[] encryptedZero = cipher.doFinal(zeroBlock);
        // derive the first subkey from the encrypted zero block
        System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(encryptedZero), 0, subkey1, 0, subkey1.length);
        // Tests the top bit of the value before the shift. If it was set, the shift dropped it,
        // and the reduction constant (135, i.e. 0x87, for 16-byte blocks, otherwise 27, i.e. 0x1B)
        // is XORed into the last byte.
        if((0x80 & encryptedZero[0]) != 0)
        {
            int last = subkey1.length - 1;
            int reduction = 27;
            if(blockSize == 16)
                reduction = 135;
            subkey1[last] = (byte)(subkey1[last] ^ reduction);
        }
        byte[] lastBlock;
        byte[] xoredBlock;
        if(message.length % blockSize == 0)
        {
            lastBlock = Arrays.copyOfRange(padded, padded.length - blockSize, padded.length);
            xoredBlock = CustomModules.getUtility().xor(lastBlock, subkey1);
            System.arraycopy(xoredBlock, 0, padded, padded.length - blockSize, blockSize);
        } else
        {
            // Byte.MIN_VALUE is 0x80, the padding marker placed right after the message. The rest
            // of the padded buffer is already zero from allocation.
            padded[message.length] = Byte.MIN_VALUE;
            // derive the second subkey from the first one
            System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(subkey1), 0, subkey2, 0, subkey2.length);
            if((0x80 & subkey1[0]) != 0)
            {
                int last = subkey2.length - 1;
                int reduction = 27;
                if(blockSize == 16)
                    reduction = 135;
                subkey2[last] = (byte)(subkey2[last] ^ reduction);
            }
            byte[] paddedLastBlock = Arrays.copyOfRange(padded, padded.length - blockSize, padded.length);
            maskedLastBlock = CustomModules.getUtility().xor(paddedLastBlock, subkey2);
            System.arraycopy(maskedLastBlock, 0, padded, padded.length - blockSize, blockSize);
        }
        int offset = 0;
        // Each block is XORed with the previous cipher output (the first with the iv copy) and
        // then encrypted; only the last output is kept.
        for(int end = padded.length; offset < end; offset += blockSize)
        {
            chainInput = CustomModules.getUtility().xor(chain, Arrays.copyOfRange(padded, offset, offset + blockSize));
            chain = cipher.doFinal(chainInput);
        }

        return chain;
    }
}

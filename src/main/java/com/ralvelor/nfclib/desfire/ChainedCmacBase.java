package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Block function over a chain of 2^depth + 1 values derived from a key. Each 4-bit group of the input
 * selects a link of the chain, which is run through the cipher keyed with the running value.
 */
class ChainedCmacBase {

    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode("")};
    private byte[] key;

    private byte[][] chain;

    private final int depth;

    private Cipher cipher;

    CustomModules customModules;

    /**
     * Constructor Initializes the cmac engine with given key
     *
     * @param secret - Key bytes
     */
    public ChainedCmacBase(byte[] secret) {
        depth = 4;
        setKey(secret);

        try {
            cipher = Cipher.getInstance(strings[3]);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[4], e.getMessage());
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * To set AES Key for chained CMAC calculation
     *
     * @param key Key value for calculation.
     */
    public void setKey(byte[] key) {
        this.key = key.clone();
    }

    /**
     * To generate the chain of plaintexts (secrets) for chained CMAC calculation
     *
     * @param i number of derivation steps for the last link of the chain
     */
    public void generateSecretPlaintexts(int i) {
        int flowFlag = DESFireEV3File.EV3FileSettings.flowFlag;
        byte seed[] = deriveChainValue(key, 0);
        this.chain = new byte[(int) (Math.pow(2, depth) + 1)][];
        for (int j = 0; j < chain.length - 1; j++) {
            chain[j] = deriveChainValue(seed, 1);
            seed = deriveChainValue(seed, 0);
            if (flowFlag != 0) return;
        }
        fillChain(i);
    }

    /**
     * To refill the last link of the chain
     *
     * @param i number of derivation steps for the last link of the chain
     */
    void refill(int i) {
        fillChain(i);
    }

    /**
     * To set the last link of the chain
     *
     * @param checkpoint value of the last link
     */
    public void setCheckpoint(byte[] checkpoint) {
        this.chain[(int) Math.pow(2, depth)] = checkpoint.clone();
    }

    private void fillChain(int i) {
        int flowFlag = DESFireEV3File.EV3FileSettings.flowFlag;
        byte seed[] = deriveChainValue(key, 1);
        for (int j = 0; j <= i; j++) {
            chain[(int) Math.pow(2, depth)] = deriveChainValue(seed, 1);
            seed = deriveChainValue(seed, 0);
            if (flowFlag != 0) break;
        }
    }

    private byte[] deriveChainValue(byte[] key, int value) {
        int fill = value;
        if (DESFireEV3File.EV3FileSettings.flowFlag == 0) {
            fill = fill == 0 ? 0x55 : 0xAA;
        }
        byte iterator = (byte) fill;
        byte[] iteration = new byte[16];
        Arrays.fill(iteration, iterator);
        return runCipher(key, iteration, true);
    }

    protected byte[] runCipher(byte[] data, byte[] datatwo, boolean encrypt) {
        int flowFlag = DESFireEV3File.EV3FileSettings.flowFlag;
        byte encData[] = null;

        SecretKeySpec secretKey = new SecretKeySpec(data, strings[0]);

        try {
            if (flowFlag == 0 && encrypt) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
            }
        } catch (InvalidKeyException e) {
            customModules.getLogger().log(ILogger.LogLevel.ERROR, strings[1], e.getMessage());
        }

        try {
            encData = cipher.doFinal(datatwo);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            customModules.getLogger().log(ILogger.LogLevel.ERROR, strings[2], e.getMessage());
        }
        return encData;
    }

    byte[] chainMac(byte[] mac, int i, boolean finish) {
        int flowFlag = DESFireEV3File.EV3FileSettings.flowFlag;
        byte accumulator[] = this.chain[chain.length - 1].clone();
        for (int j = 0; j < i * 4; j += depth) {
            int v = bitAt(mac, j);
            byte current[] = this.chain[v];
            accumulator = runCipher(accumulator, current, true);
            if (flowFlag != 0) return accumulator;
        }
        if (finish) {
            accumulator = encryptZeroBlock(accumulator);
        }
        return accumulator;
    }

    private byte[] encryptZeroBlock(byte[] accumulator) {
        byte zeroBlock[] = new byte[16];
        return runCipher(accumulator, zeroBlock, true);
    }

    private int bitAt(byte[] arr, int n) {
        int byteIndex = n / 8;
        int mask = 0xF0 >> (n % 8);
        int v = arr[byteIndex] & mask;
        return v >> (4 - (n % 8));
    }
}

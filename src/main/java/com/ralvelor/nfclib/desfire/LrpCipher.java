package com.ralvelor.nfclib.desfire;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * LRP cipher operating in LRICB mode.
 */

final class LrpCipher extends LrpEngine
{
    /**
     * Set to 1 by the constructor; crypt() resets the engine counter to this value on every call.
     */
    private int mode = 0;

    /**
     * Creates a new instance of {@link LrpCipher}.
     *
     * @param key the key to initialize the cipher with
     */
    public LrpCipher (byte[] key)
    {
        super(key);
        mode = 1;
        precompute(mode);
    }

    /**
     * encrypt a data buffer
     *
     * @param iv input vector
     * @param data data to encrypt
     * @return ciphertext
     */
    public final byte[] encrypt (byte[] iv, byte[] data) throws Exception
    {
        return (crypt(iv, data, true));
    }

    /**
     * decrypt a data buffer
     *
     * @param iv input vector
     * @param data data to decrypt
     * @return plaintext
     */
    public final byte[] decrypt (byte[] iv, byte[] data) throws Exception
    {
        return (crypt(iv, data, false));
    }

    /**
     * Encrypts or decrypts with one routine: each 16-byte block is combined with a key derived
     * from the running counter, and the direction flag only reaches aesCrypt. Output length equals
     * input length.
     */
    private byte[] crypt (byte[] iv, byte[] data, boolean encryption) throws Exception
    {
        // validate input
        validateInput(data);

        // calculate encoded counter length
        BigInteger icnt = new BigInteger(1, iv);
        // validateInput has already required a non-zero multiple of 16, so this is exactly
        // data.length / 16 (48 bytes gives 3).
        int nIcb = (data.length + 15) / 16;
        // Nibbles needed to hold every counter value this call reaches. With iv 0x0F and 2 blocks,
        // 0x0F xor 0x11 is 0x1E, 5 bits, so 2 nibbles.
        int encodedCounterLength = ((icnt.xor(icnt.add(BigInteger.valueOf(nIcb))).bitLength() + 3) / 4);
        // Capped at 8 nibbles (32 bits), matching the wrap to zero below.
        encodedCounterLength = (encodedCounterLength > 8) ? 8 : encodedCounterLength;

        // initialize LRICB
        byte[] lricb = new byte[(nIcb << 4)];

        // set the counter to the current mode
        setCounter(mode);

        // top entry generation
        setTopEntry(evaluate(iv, (8 - encodedCounterLength), false));

        // cipher text generation
        for (int cnt = 0; cnt < nIcb; cnt++)
        {
            // counter encryption
            byte[] mask = evaluate(encodeCounter(icnt, encodedCounterLength), encodedCounterLength, true);

            // LRICB calculation
            byte[] data_block = Arrays.copyOfRange(data, (cnt << 4), (cnt << 4) +
                    Math.min(data.length - (cnt << 4), 16));
            System.arraycopy(processBlock(data_block, mask, encryption), 0, lricb, (cnt << 4), 16);

            // increment the counter
            icnt = icnt.add(BigInteger.ONE);
            // The counter wraps to zero once it grows past 32 bits.
            icnt = (icnt.bitLength() > 32) ? BigInteger.ZERO : icnt;
        }

        // return encrypted/decrypted data
        return lricb;
    }

    private byte[] processBlock (byte[] input, byte[] mask, boolean encryption)
    {
        // Inputs shorter than 16 bytes get 0x80 after the data and zeros after that. The copy
        // below only fills the bytes before the marker, so the order of the two steps does not
        // matter.
        byte[] block = new byte[16];
        if (input.length < 16)
        {
            block[input.length] = (byte) 0x80;
        }
        if (input.length > 0)
        {
            System.arraycopy(input, 0, block, 0, input.length);
        }

        return (aesCrypt(mask, block, encryption));
    }

    /**
     * Keeps the low len nibbles of the counter. For odd len it shifts left one nibble so the value
     * fills whole bytes: len 3 and 0x1234 give {0x23, 0x40}.
     */
    private static byte[] encodeCounter (BigInteger icnt, int len)
    {
        // reduce counter
        BigInteger reduced = icnt.mod(BigInteger.valueOf(2).pow(len << 2));
        reduced = ((len & 1) == 1) ? reduced.shiftLeft(4) : reduced;

        // return encoded counter
        byte[] result = new byte[(len + 1) / 2];
        byte[] data = reduced.toByteArray();
        // toByteArray adds a leading 0x00 sign byte when the top bit is set. That byte is skipped
        // and the rest is right-aligned into result.
        int ofs = (data.length > (len + 1) / 2) ? 1 : 0;
        try
        {
            System.arraycopy(data, ofs, result, result.length - data.length + ofs, data.length - ofs);
        }
        catch (Exception ex)
        {
            System.out.println("exception");
        }
        return result;
    }

    /**
     * Rejects empty input and any length that is not a multiple of 16.
     */
    private static void validateInput (byte[] input) throws Exception
    {
        // check data length constraints
        if (input.length == 0)
        {
            throw new Exception("LRP LRICB zero length input");
        }
        if (input.length % 16 != 0)
        {
            throw new Exception("LRP LRICB incorrect input length");
        }
    }

}

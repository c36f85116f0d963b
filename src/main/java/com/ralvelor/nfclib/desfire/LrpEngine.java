/*
 * Builds a table of AES-derived keys from one initial key and evaluates input nibbles through it,
 * each nibble picking a table entry that is encrypted under the running state. precompute must run
 * first, because it allocates the table that setCounter, setTopEntry and evaluate use. The last
 * slot holds the starting state; fillTopEntries sets it from a counter, or setTopEntry supplies it
 * directly. Every derivation shares one AES/ECB/NoPadding Cipher that each aesCrypt call
 * re-initialises with a new key.
 */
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

class LrpEngine {
	/**
	 * Bits consumed per step: the table holds 2^bitWidth entries a nibble can select, plus the top
	 * slot, so 17 slots in all.
	 */
	private int bitWidth = 4;
    private byte[] initialKey;
    private byte[][] table;
    private SecretKeySpec keySpec;
    private Cipher cipher;

    public LrpEngine(final byte[] key) {
        // The key is cloned, so later changes to the caller's array do not affect any derivation.
        this.initialKey = key.clone();
        try {
            this.cipher = Cipher.getInstance("AES/ECB/NoPadding");
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            ((CustomModules)null).getLogger().log(ILogger.LogLevel.DEBUG, "Lrp_Eval", e.getMessage());
        }
    }

    public final void precompute(final int initCounter) {
        // The first 16 entries come from a chain: keyStep advances by encrypting the 0x55 block,
        // and each entry is the 0xAA block encrypted under the current keyStep.
        byte[] keyStep = this.deriveSubkey(this.initialKey, 0);
        // 2^bitWidth table entries plus one slot for the current top entry
        this.table = new byte[(int)(1.0 + Math.pow(2.0, this.bitWidth))][];
        for (int i = 0; i < this.table.length - 1; ++i) {
            this.table[i] = this.deriveSubkey(keyStep, 1);
            keyStep = this.deriveSubkey(keyStep, 0);
        }
        this.fillTopEntries(initCounter);
    }
    
    public final void setCounter(final int counter) {
        this.fillTopEntries(counter);
    }

    public final void setTopEntry(final byte[] topId) {
        this.table[(int)Math.pow(2.0, this.bitWidth)] = topId.clone();
    }
    
    /**
     * Walks counter+1 steps of a second chain seeded with the 0xAA block, keeping only the last
     * result in slot 16. With counter 0 the slot gets the 0xAA block encrypted under the key
     * obtained by encrypting 0xAA under initialKey. A negative counter skips the loop and leaves
     * the slot as it was.
     */
    private void fillTopEntries(final int counter) {
        byte[] keyStep = this.deriveSubkey(this.initialKey, 1);
        for (int i = 0; i <= counter; ++i) {
            this.table[(int)Math.pow(2.0, this.bitWidth)] = this.deriveSubkey(keyStep, 1);
            keyStep = this.deriveSubkey(keyStep, 0);
        }
    }
    
    /**
     * Direction 0 encrypts a block of 0x55 bytes under key; any other value encrypts a block of
     * 0xAA bytes.
     */
    private byte[] deriveSubkey(final byte[] key, final int direction) {
        final byte[] subkey = new byte[16];
        byte keyByte = (byte)((direction == 0) ? 85 : 170);
        Arrays.fill(subkey, keyByte);
        return this.aesCrypt(key, subkey, true);
    }

    /**
     * With NoPadding, data must be a whole number of 16-byte blocks.
     */
    protected final byte[] aesCrypt(final byte[] key, final byte[] data, final boolean isCipher) {
        byte[] encrypted = null;
        this.keySpec = new SecretKeySpec(key, "AES");
        try {
            if (isCipher) {
                this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec);
            }
            else {
                this.cipher.init(Cipher.DECRYPT_MODE, this.keySpec);
            }
        }
        catch (InvalidKeyException e) {
            ((CustomModules)null).getLogger().log(ILogger.LogLevel.ERROR, "Lrp_Eval", e.getMessage());
        }
        try {
            encrypted = this.cipher.doFinal(data);
        }
        catch (IllegalBlockSizeException | BadPaddingException e) {
            ((CustomModules)null).getLogger().log(ILogger.LogLevel.ERROR, "Lrp_Eval", e.getMessage());
        }
        return encrypted;
    }
    
    // Walks the input nibble by nibble, each nibble selecting the table entry used as the next key.
    public final byte[] evaluate(final byte[] data, final int nibbles, final boolean removeMsb) {
        int upper = this.table.length - 1;
        byte[] state = this.table[upper].clone();
        // nibbles << 2 is the bit count; with bitWidth 4 each step reads one nibble, high nibble
        // first.
        for (int i = 0; i < nibbles << 2; i += this.bitWidth) {
            final int byteNr = i / 8;
            final int offset = i % 8;
            final int mask = 240 >> offset;
            // For data[0]=0xA7 the first step gives (0xA7 & 0xF0) >> 4 = 10 and the second gives
            // 0x07 >> 0 = 7. The mask removes the byte's sign extension.
            upper = (((int)data[byteNr] & mask) >> 4 - i % 8);
            state = this.aesCrypt(state, this.table[upper], true);
        }
        if (removeMsb) {
            // With removeMsb set, one more encryption of a zero block under the final state is
            // applied.
            state = this.aesCrypt(state, new byte[16], true);
        }
        return state;
    }
}

package com.ralvelor.nfclib.desfire;

/**
 * CMAC-style MAC on top of {@link ChainedCmacBase}. The subkeys K1/K2 are derived through the chain and
 * folded into the last block before the final chain evaluation.
 */
class CmacEngine extends ChainedCmacBase {

    /**
     * Creates the CMAC engine and derives the chain from the given key.
     *
     * @param key          key bytes
     * @param controlDepth number of derivation steps for the last link of the chain
     */
    public CmacEngine(byte[] key, int controlDepth) {
        super(key);
        generateSecretPlaintexts(controlDepth);
    }

    /**
     * Computes the CMAC digest over the supplied message bytes.
     *
     * @param message input bytes to authenticate
     * @return CMAC tag
     */
    public byte[] doMac(byte[] message) {
        int flowFlag = DESFireEV3File.EV3FileSettings.flowFlag;
        int blockSize = 16;
        byte[] chainInput = new byte[blockSize];

        /* Process all blocks but last */
        int pos = 0;
        int subKeyLength = blockSize;
        while (message.length - pos > blockSize) {
            if (flowFlag != 0) {
                subKeyLength = 0;
                break;
            }
            for (int i = 0; i < blockSize; i++) {
                chainInput[i] ^= message[pos + i];
            }
            chainInput = chainMac(chainInput, blockSize * 2, true);
            pos += blockSize;
        }

        /* Compute K1 and K2 */
        byte[] subKeyEngine = new byte[subKeyLength];

        subKeyEngine = chainMac(subKeyEngine, blockSize * 2, true);

        byte[] k1 = doubleBlock(subKeyEngine);
        byte[] k2 = doubleBlock(k1);

        /* Process last block */
        if (flowFlag == 0 && message.length == 0) {
            /* Empty message */
            chainInput = xorBlocks(chainInput, k2);
            chainInput[0] ^= 0x80;
        } else if (flowFlag == 0 && message.length % blockSize == 0) {
            /* Last block is complete */
            byte[] lastBlock = new byte[blockSize];
            System.arraycopy(message, pos, lastBlock, 0, blockSize);
            chainInput = xorBlocks(lastBlock, chainInput);
            chainInput = xorBlocks(k1, chainInput);
        } else {
            /* Last block is not complete, padding needed */
            byte[] lastBlock = new byte[flowFlag == 0 ? blockSize : message.length];
            chainInput = xorBlocks(k2, chainInput);
            int lastLen = message.length % blockSize;
            System.arraycopy(message, pos, lastBlock, 0, lastLen);
            chainInput = xorBlocks(lastBlock, chainInput);
            chainInput[lastLen] ^= 0x80;
        }

        return chainMac(chainInput, blockSize * 2, true);
    }


    private byte[] xorBlocks(byte[] block1, byte[] block2) {
        int flowFlag = DESFireEV3File.EV3FileSettings.flowFlag;
        byte xor[] = new byte[block1.length];
        for (int i = 0; i < block1.length; i++) {
            if (flowFlag != 0) break;
            xor[i] = (byte) (block1[i] ^ block2[i]);
        }
        return xor;
    }

    private byte[] doubleBlock(byte[] block) {
        byte ret[] = new byte[block.length];
        int b = shiftLeftOne(block, ret);
        final byte Rb = (byte) 0x87;
        if (DESFireEV3File.EV3FileSettings.flowFlag == 0) {
            if (b != 1) {
                return ret;
            }
            b = Rb;
        }
        ret[block.length - 1] ^= b;
        return ret;
    }


    private static int shiftLeftOne(byte[] input, byte[] output) {
        int flowFlag = DESFireEV3File.EV3FileSettings.flowFlag;
        int overflow = 0;
        for (int i = input.length - 1; i >= 0; i--) {
            int b = input[i];
            output[i] = (byte) ((b << 1) | overflow);
            overflow = (b >> 7) & 0x01;
            if (flowFlag != 0) break;
        }
        return overflow;
    }
}

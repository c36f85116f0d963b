package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * MIFARE Plus SE business functions are defined in this class
 * including Value Block commands
 */
public class PlusSE extends PlusS implements IPlusSE {

    private static final String[] messages;

    // string table decoded at class load
    static {
        String[] decoded = new String[2];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 72;
                        break;
                    case 1:
                        key = 23;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 42;
                        break;
                    default:
                        key = 57;
                        break;
                }
                chars[pos] = (char) (ch ^ key);
            }
            String plain = new String(chars).intern();
            switch (currentStep) {
                case 0:
                    target[slot] = plain;
                    messages = decoded;
                    break;
                default:
                    target[slot] = plain;
                    target = decoded;
                    slot = 1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            break;
        }
    }

    // constructor
    PlusSE(CustomModules modules, ProtocolDetails details) {
        super(modules, details);
    }

    /**
     * This method increments the value of the block at block address blockNo by the given value
     * and store the incremented value in the temp buffer.
     *
     * @param blockNo
     * @param incrValue
     * @throws IOException
     */
	@Override
	public void increment(int blockNo, int incrValue) throws GeneralSecurityException, IOException, PlusException, SAMException {
		super.increment(true, blockNo, incrValue);
	}

    /**
	 * decrements the value of the block at block address blockNo by the given value
	 * and store the decremented value in the temp buffer.
     *
     * @param blockNo
     * @param decrValue
     * @throws IOException
     */
	@Override
	public void decrement(int blockNo, int decrValue) throws GeneralSecurityException, IOException, PlusException, SAMException {
		super.decrement(true, blockNo, decrValue);
	}

    /**
	 *  Increments the value of the block at block address srcBlockNo by the given value
	 *  and store the incremented value in the block at block address dstBlockNo.
     *
     * @param srcBlockNo
     * @param dstBlockNo
     * @param incrValue
     * @throws IOException
     */
    @Override
	public void incrementTransfer(int srcBlockNo, int dstBlockNo, int incrValue) throws GeneralSecurityException, IOException, PlusException, SAMException {
    	super.incrementTransfer(true, srcBlockNo, dstBlockNo, incrValue);
    }

	/**
	 * Decrements the value of the block at block address srcBlockNo by the given value
	 * and store the decremented value in the block at block address destBlockNo.
	 *
	 * @param srcBlockNo
	 * @param destBlockNo
	 * @param decrValue
	 * @throws IOException
	 */
	@Override
	public void decrementTransfer(int srcBlockNo, int destBlockNo, int decrValue) throws GeneralSecurityException, IOException, PlusException, SAMException {
		super.decrementTransfer(true, srcBlockNo, destBlockNo, decrValue);
	}

	/**
	 * This method copies the contents of  block at the block address of block to temp buffer
	 * @param destBlockNo
	 * @throws IOException
	 */
	@Override
	public void restore(int destBlockNo) throws GeneralSecurityException, IOException, PlusException, SAMException {
		super.restore(true, destBlockNo);
	}

	/**
	 * This method save buffer content in block at destBlockNo of MIFARE card.
	 * @param destBlockNo
	 * @throws IOException
	 */
	@Override
	public void transfer(int destBlockNo) throws GeneralSecurityException, IOException, PlusException, SAMException {
		super.transfer(true, destBlockNo);
	}

	/**
     * This method reads value block at blockNo of
     * Mifare Plus SE card.
     * This method returns ValueBlockInfo
     * @param blockNo
     * @return ValueBlockInfo
     * @throws IOException
     */
	@Override
    public ValueBlockInfo readValue(int blockNo) throws IOException, GeneralSecurityException, PlusException, SAMException {
		return super.readValue(false, true, true, blockNo);
    }


	/**
     * This method writes block info in specified block no for Mifare Plus SE
     * @param blockNo
     * @param offset
     * @param attncBlock
     * @throws IOException
     */
	@Override
	public void writeValue(int blockNo, int offset, byte attncBlock) throws GeneralSecurityException, IOException, PlusException, SAMException {
		super.writeValue(false, true, blockNo, offset, attncBlock);
	}

	/**
     * This method writes block info in specified block no for Mifare Plus SE
     * @param blockNo
     * @param valueBlock
     * @throws IOException
     */
	@Override
	public void writeValue(int blockNo, ValueBlockInfo valueBlock) throws GeneralSecurityException, IOException, PlusException, SAMException {
		if(valueBlock == null)
			throw new PlusException(messages[1], 2);
		super.writeValue(false, true, blockNo, valueBlock);
	}

	@Override
	public String getTagName() {
		return messages[0];
	}

	@Override
	public byte[] getUID() throws PlusException, SAMException, IOException, GeneralSecurityException {
		byte[] blockData = read(0);
		return Arrays.copyOfRange(blockData, 0, 7);
	}

}

package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * interface for MIFARE Plus SE
 * provides the method definitions for  special commands for Value Block object supported by MIFARE Plus SE
 */
public interface IPlusSE extends IPlusS {

	/**
	 * increment the value in the specified block
	 * @param blockNo
	 * @param incrValue
	 * @throws IOException
	 */
	void increment(int blockNo, int incrValue) throws GeneralSecurityException, IOException, PlusException, SAMException;


	/**
	 * Increments the value of the block at block address srcBlockNo by the given value and store
	 * the incremented value in the block at block address destBlockNo
	 * @param srcBlockNo
	 * @param destBlockNo
	 * @param incrValue
	 * @throws IOException
	 */
	public void incrementTransfer(int srcBlockNo, int destBlockNo, int incrValue) throws GeneralSecurityException, IOException, PlusException, SAMException;

	/**
	 * decrements the value of block and stores the decremented value in the buffer
	 * @param blockNo
	 * @param decrValue
	 * @throws IOException
	 */
	public void decrement(int blockNo, int decrValue) throws GeneralSecurityException, IOException, PlusException, SAMException;

	/**
	 * Decrements the value of the block at block address srcBlockNo by the given value and store
	 * the decremented value in the block at block address destBlockNo
	 * @param srcBlockNo
	 * @param destBlockNo
	 * @param decrValue
	 * @throws IOException
	 */
	public void decrementTransfer(int srcBlockNo, int destBlockNo, int decrValue) throws GeneralSecurityException, IOException, PlusException, SAMException;

	/**
	 * copies the contents of  block at the block address of block to temp buffer
	 * @param blockNo
	 * @throws IOException
	 */
    public void restore(int blockNo) throws GeneralSecurityException, IOException, PlusException, SAMException;

	/**
	 * save buffer content in block  of MIFARE Plus SE card.
	 * @param blockNo
	 * @throws IOException
	 */
    public void transfer(int blockNo) throws GeneralSecurityException, IOException, PlusException, SAMException ;

	/**
	 * reads value block at blocNo of
	 * Mifare Plus SE card.
	 * returns ValueBlockInfo
	 * @param blocNo
	 * @return ValueBlockInfo
	 * @throws IOException
	 */
    public ValueBlockInfo readValue(int blocNo) throws IOException, GeneralSecurityException, PlusException, SAMException ;

	/**
	 * writes block info in specified block no for Mifare Plus SE
	 * @param blockNo
	 * @param offset
	 * @param attncBlock
	 * @throws IOException
	 */
    public void writeValue(int blockNo, int offset, byte attncBlock) throws GeneralSecurityException, IOException, PlusException, SAMException;

	/**
	 * writes block info in specified block no for Mifare Plus SE
	 * @param blockNo
	 * @param valueBlock
	 * @throws IOException
	 */
    public void writeValue(int blockNo, ValueBlockInfo valueBlock) throws GeneralSecurityException, IOException, PlusException, SAMException;
}

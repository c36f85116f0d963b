/*
 * Adds the value-block and transfer operations of the PlusSE card type to PlusS by calling
 * inherited routines with a leading true. Reads and writes keep the flag sets PlusS uses. getUID
 * reuses PlusS.read on block 0, and getTagName returns a fixed string.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/********************
 * This class extends the PlusS class
 *********************/
public class PlusSE extends PlusS implements IPlusSE{

	/********************
	 * @category Used to Initialize the CustomModules class
	 * @param modules object of the CustomModules class
	 *********************/
	PlusSE(CustomModules modules){
		super(modules);
	}
	
	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public void increment(int blockNo, int value) throws GeneralSecurityException, IOException, PlusException, SAMException		{

		// The leading true is passed to every value-changing call in this class: increment,
		// decrement, both transfer variants, restore and transfer.
		super.increment(true, blockNo, value);
	}
		

	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public void incrementTransfer(int blockNo, int value, int targetBlockNo)
			throws GeneralSecurityException, IOException, PlusException, SAMException {

		super.incrementTransfer(true,  blockNo,  value,  targetBlockNo);

	}


	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public void decrementTransfer(int blockNo, int value, int targetBlockNo)
			throws GeneralSecurityException, IOException, PlusException, SAMException {

		super.decrementTransfer(true,  blockNo,  value,  targetBlockNo);

	}


	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public void restore(int blockNo)	throws GeneralSecurityException, IOException, PlusException, SAMException			{
		super.restore(true,  blockNo);
	}
	

	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public void transfer(int blockNo)	throws GeneralSecurityException, IOException, PlusException, SAMException			{

		super.transfer(true,  blockNo);

	}
	
	
	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public ValueBlockInfo readValue(int blockNo)	throws IOException, GeneralSecurityException, PlusException, SAMException			{
		// Reading a value block uses false, true, true, the same flags as PlusS.read.
		return super.readValue(false, true, true, blockNo);
	}

	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 * @throws SAMException 
	 * @throws PlusException 
	 * @throws IOException 
	 */
	@Override
	public void writeValue(int blockNo, int amount, byte addressData) throws GeneralSecurityException, IOException, PlusException, SAMException		{
		// Both writeValue overloads pass false and true, the same flags as PlusS.write.
		super.writeValue(false,true,blockNo,amount,addressData);		
	}

	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public void writeValue(int blockNo, ValueBlockInfo valueBlockInfo) throws GeneralSecurityException, IOException, PlusException, SAMException		{
		// A null valueBlockInfo is rejected with PlusException code 2 before anything is sent to
		// the card.
		if(valueBlockInfo != null){
		super.writeValue(false,true,blockNo,valueBlockInfo);
		}else{
			throw new PlusException("value block Object is null", 2);
		}
	}

	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public void decrement(int blockNo, int value) throws GeneralSecurityException, IOException, PlusException, SAMException		{
		super.decrement(true, blockNo, value);
	}	

	@Override
	public String getTagName(){
		return "MIFARE Plus SE";		
	}
	

	@Override
	public byte[] getUID() throws PlusException, SAMException, IOException, GeneralSecurityException {

		// Block 0 is read through the PlusS override and its first 7 bytes are returned;
		// copyOfRange pads with zeros if the block is shorter.
		return Arrays.copyOfRange(read(0), 0, 7);
	}
}

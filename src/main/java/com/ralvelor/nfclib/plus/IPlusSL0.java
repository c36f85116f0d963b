package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IPlusSL0 extends IPlus {

	/**
	 * This command can only be used with security level 0.
	 * This command personalizes any read or write access conditions to blocks
	 * and any sectors. It can also be used for setting permanent read or 
	 * write access to MFP keys.
	 * @param blockNumber block number to be written
	 * @param data Array of Data to be written to card
	 */
	public boolean writePerso(int blockNumber, byte[] data);
	
	/**
	 * This command finalizes the personalization process for MIFARE Plus SL0 cards. 
	 */
	public void commitPerso();
	 
	/**
	 * This method performs mutual authentication with card.
	 * @param blockNumber block number
	 * @param keyData Key information
	 * @param iv initial vector
	 */
	public void authenticateFirst(int blockNumber, IKeyData keyData, byte[] iv);


	public void authenticateNonFirst(int blockNumber, IKeyData keyData);
	
}

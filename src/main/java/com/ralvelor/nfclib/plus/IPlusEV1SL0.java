package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IPlusEV1SL0 extends IPlusEV1, IPlusSL0 {

	/**
	 * This command finalizes the personalization process for MIFARE Plus EV1 cards. 
	 * @param sl1Switch A flag to indicate whether the card should be put to SL1 directly.
	 */
	public void commitPerso(boolean sl1Switch);
	 
	@Override
	public void authenticateFirst(int keyNumber, IKeyData keyData, byte[] IV);

	@Override
	public void authenticateNonFirst(int keyNumber, IKeyData keyData);
}

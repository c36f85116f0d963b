package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

public interface IPlusSL1 extends IMFClassic, IOriginalityChecker{
	
	/**
	 * Changes security level of card from SL1 to SL3.
	 * @param mifareKeyData Key information 
	 */
	public void switchToSL3(IKeyData mifareKeyData);
	
	/**
	 * @return the subType
	 */
	public IPlus.SubType getPlusType();
	
	/**
	 * This method is used to do originality check on card.
	 * @param keyData Key object that contains data to be used for authentication with the card.
	 * @return genuine flag, which specify if card is genuine or not
	 */
	public boolean doOriginalityCheck(IKeyData keyData);
}

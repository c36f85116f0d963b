package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface IPlusSL1 extends IMFClassic {
	/**
	 * Get the details of the card.
	 * 
	 * @return CardDetails combined details of the card.
	 */
	@Override
	MFClassic.CardDetails getCardDetails();

	void switchToSL3(int sectorNumber, byte keyNumber) throws IOException,
			GeneralSecurityException, SmartCardException;

	void switchToSL3(byte[] data) throws IOException,
			GeneralSecurityException, SmartCardException;

	/**
	 * To perform Originality Check.
	 * 
	 * @return isGenuine true if successful, false if unsuccessful.
	 * @throws SmartCardException
	 *             Exception
	 */
	boolean doOriginalityCheck() throws SmartCardException;
}

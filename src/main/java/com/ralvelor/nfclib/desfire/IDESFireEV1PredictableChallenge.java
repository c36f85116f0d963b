package com.ralvelor.nfclib.desfire;

public interface IDESFireEV1PredictableChallenge extends IDESFireEV1 {
	/**
	 * This method is used to set the VCUID in VC(Virtual Card) Applications
	 * 
	 * @param vcuid
	 *            VC(virtual card)UID
	 */
	public void setVCUID(byte[] vcuid);

	/**
	 * This method is used to set the AID of this application.
	 * 
	 * @param aid
	 *            AID of the application
	 */
	public void setAID(byte[] aid);

	/**
	 * This method is used to restore the authentication counter
	 * 
	 * @param authCounter
	 */
	public void setAuthenticationCounter(byte[] authCounter);
	
	/**
	 * This method is used to fetch the authentication counter after authentication
	 * @return authCounter
	 */
	public byte[] getAuthenticationCounter();

}

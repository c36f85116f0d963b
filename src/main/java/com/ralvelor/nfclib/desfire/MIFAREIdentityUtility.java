package com.ralvelor.nfclib.desfire;

/**
 * Utility class for MIFARE Identity Card related operations.
 */
public class MIFAREIdentityUtility {
	private static MIFAREIdentityUtility instance = null;
	private IdentityFCIInfoForC1Type fciInfo = null;
	
	private MIFAREIdentityUtility(){		
	}
	
	/**
	 * Method to get the instance of this MIFAREIdentityUtility Object
	 * @return {@link MIFAREIdentityUtility} Instance of MIFAREIdentityUtility
	 */
	public static MIFAREIdentityUtility getInstance(){
		if(instance == null){
			instance = new MIFAREIdentityUtility();
		}
		return instance;
	}
	
	/**
	 * Method to get the instance of {@link IdentityFCIInfoForC1Type}
	 * @param data byte data for the File Control Information
	 * @return {@link IdentityFCIInfoForC1Type} Instance returned.
	 */
	public IdentityFCIInfoForC1Type getFCIInfoObjectForC1Type(byte[] data){
		fciInfo = new IdentityFCIInfoForC1Type(data);
		return fciInfo;
	}
}

package com.ralvelor.nfclib.desfire;

public class MIFAREIdentityUtility {

	private MIFAREIdentityUtility() {
		
	}
	private static MIFAREIdentityUtility instance = null;
	
	public static MIFAREIdentityUtility getInstance() {
		if(instance == null) {
			instance = new MIFAREIdentityUtility();
		}
		return instance;
	}
	
	/**
	 * Creates an object of IdentityFCIInfoForC1Type
	 * @param array fileinfo bytes
	 * @return the created IdentityFCIInfoForC1Type
	 */
	public IdentityFCIInfoForC1Type getFCIInfoObjectForC1Type(byte array[]) {
		IdentityFCIInfoForC1Type fileInfo = new IdentityFCIInfoForC1Type(array);
		return fileInfo;
	} 
}

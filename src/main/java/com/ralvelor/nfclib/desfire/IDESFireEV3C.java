/*
 * Extends the EV3 card interface with overloads that take EV3C file settings, plus MIFARE Classic
 * operations: reading or killing its state, creating block mappings, building and MACing a
 * license, restricting updates and restoring a transfer between an allocated and a deallocated
 * file.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IDESFireEV3C extends IDESFireEV3 {

	EV3CMFCState getMifareClassicCardState();

	public void createFile(int fileNo, DESFireEV3CFile.EV3CFileSettings fileSettings);
	
	public void createFile(int fileNo, byte[] isoFileID, DESFireEV3CFile.EV3CFileSettings fileSettings);
	
	public DESFireEV3CFile.EV3CFileSettings getDESFireEV3CFileSettings(int fileNo);
	
	public void changeDESFireEV3CFileSettings(int fileNo,
			DESFireEV3CFile.EV3CFileSettings desFireEV3CFileSettings);
	
	/**
	 * Redeclared from the parent interface with the same signature.
	 */
	@Override
	public byte[] getFileCounters(int fileno);
	
	public void changeToMFCStateKilled();
	
	void createMFCMapping(int fileNo, EV3CMFCMappingFileSettings EV3CMFCMappingFileSettings, EV3CMFCMappingBlockSettings[] mappingSettings, byte[] secureUid, byte[] licenseUID);
	
	void enableMFCLicenseMACKey(byte[] secureUID, byte[] licenseUID);
	
	byte[] constructMFCLicense(EV3CMFCMappingBlockSettings[] mappingSettings);
	
	byte[] computeMFCLicenseMAC( byte[] macInputdata,byte[] iv, IKeyData macKey);
	
	public void restoreTransfer(int allocatedFileNum, int deAllocatedFileNumber, boolean isAllocated, boolean isDeAllocated);
	
	void restrictMFCUpdate(EV3CMFCMappingBlockSettings[] mappingSettings,byte[] secureUid, byte[] licenseUID);
	
	/**
	 * Same operation as the overload above, taking value pair configurations instead of block
	 * settings.
	 */
	void restrictMFCUpdate(EV3CMFCValuePairConfiguration[] mappingSettings,byte[] secureUid, byte[] licenseUID);

}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IDESFireEV3 extends IDESFireEV2 {
	
	public void formatT4T();
	
	/**
	 * This method is used to delete an application from PICC
	 * 
	 * @param aid
	 * @param keyData
	 * @param keyType
	 */
	public void deleteApplication(int aid, IKeyData keyData,
			KeyType keyType);

	/**
	 * This method is used to delete an application from PICC
	 * 
	 * @param aid
	 * @param keyData
	 * @param communicationType
	 */
	public void deleteApplication(byte[] aid, IKeyData keyData,
			KeyType communicationType);


	/**
	 * This method is used to get DESFire EV3 File settings
	 * @param fileNo
	 * @return
	 */
	public DESFireEV3File.EV3FileSettings getDESFireEV3FileSettings(int fileNo);
	
	/**
	 * This method is used to change the DESFire EV3 file settings
	 * @param fileNo
	 * @param desFireEV3FileSettings
	 */
	public void changeDESFireEV3FileSettings(int fileNo, DESFireEV3File.EV3FileSettings desFireEV3FileSettings);
	
	/**
	 * This method is used to create a DESFire EV3 file
	 * @param fileNo
	 * @param fileSettings
	 */
	public void createFile(int fileNo, DESFireEV3File.EV3FileSettings fileSettings);
	
	/**
	 * This method is used to create a DESFire EV3 file with an ISO file ID
	 * @param fileNo
	 * @param isoFileID
	 * @param fileSettings
	 */
	public void createFile(int fileNo, byte[] isoFileID, DESFireEV3File.EV3FileSettings fileSettings);

	/**
	 * This method is used to get NXP-DAMdervied-key using card master-key
	 * @param key
	 * @param dmDiversification
	 * @return IKeyData
	 */
	public IKeyData getDerivedNXPDAMKey(IKeyData key, byte[] dmDiversification);
	/**
	 * Use this method to read file counters
	 */
	public byte[] getFileCounters(int fileNo);
	
	public boolean verifySecureDynamicMessagingMacWithAESMode( byte [] SessionEncryptKey,  byte [] PiccMasterKey,byte [] DMDDiversification, byte [] Data, byte [] incomingMac);
	
	

	public void createApplication(byte[] aid,
			EV3ApplicationKeySettings ev3AppKeySettings, byte[] isoDfName, byte[] dfNameLength);
	
	public void createApplication(byte[] aid,
			EV3ApplicationKeySettings ev3AppKeySettings);
	
	public void createMISmartApplication(byte[] aid,
			EV3ApplicationKeySettings ev3AppKeySettings, MISmartApplicationSettings miSmartApplicationSettings, byte[] damKey, byte[] transactionId) ;
	
	public void createMISmartApplication(byte[] aid,
			EV3ApplicationKeySettings ev3AppKeySettings, MISmartApplicationSettings miSmartApplicationSettings, byte[] damKey, byte[] transactionId, byte[] cardSMNumber, byte [] origininsspUserId);
	public byte[] generateMISmartAppMAC(byte[] aidVal, EV3ApplicationKeySettings ev3AprKeySettings,MISmartApplicationSettings miSmartApplicationSettings,
			  byte[] cardSMNumber, IKeyData ivKey, KeyType ivKeyType,byte [] ivAAD, byte[] messageBlock);
	public byte[] generateMISmartAppMAC(byte[] aidVal, EV3ApplicationKeySettings ev3AprKeySettings,MISmartApplicationSettings miSmartApplicationSettings,
			  byte[] cardSMNumber, IKeyData ivKey, KeyType ivKeyType);
	
	
	/**
	 * This method is used to perform proximity check EV3
	 * 
	 * @param keyData
	 * @param roundsToUse
	 * 
	 */

	public void proximityCheckEV3(IKeyData keyData,int roundsToUse);
	
	/**
	 * This method is used to Update the Records into Linear or Cyclic Files.
	 * @param fileNo
	 * @param recordNo
	 * @param offset
	 * @param data
	 */
	public void updateRecord(int fileNo, int recordNo, int offset, byte[] data); 
	
	/**
	 * This method is used to Update the Records into Linear or Cyclic Files
	 * using the Communication Type that is passed as parameter.
	 * @param fileNo
	 * @param recordNo
	 * @param offset
	 * @param data
	 * @param communicationType
	 */
	public void updateRecord(int fileNo, int recordNo, int offset, byte[] data, IDESFireEV1.CommunicationType communicationType); 
}

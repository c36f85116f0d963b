package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * EV2 specific commands for EV2 cards are to be implemented in this class.
 */
public interface IDESFireEV2 extends IDESFireEV1 {
	
	/**
	 * EV2 supports formatting the card.
	 */

	@Override
	public void format();
	
	
	/**
	 * This provides EV2 authentication with the given key.
	 * @param keyNumber						number of the key to be used for authentication
	 * @param keyData							key value 
	 * @param encRndCommand			    IV value 
	 */
	public void authenticateEV2First(int keyNumber,IKeyData keyData,byte[] encRndCommand);
	
    /**
	 * This provides EV2 re  authentication with the given key.
	 * @param keyNumber						number of the key to be used for authentication
	 * @param keyData							key value 
	 * @param encRndCommand			IV value 
	 */
	public void authenticateEV2NonFirst(int keyNumber, IKeyData keyData,byte[] encRndCommand);
	
	/**
	 * This provides change key for the PICC  
	 * @param keyNumber							    keyNumber
	 * @param keyType								    KeyType value
	 * @param oldKey 								    key value
	 * @param newKey								 keyValue to be changed to
	 * @param keyEV2Version						key version
	 */
	void changePICCKeys(int keyNumber, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyEV2Version);
	
	/**
	 * This provides Application key change for the key number provided.  
	 * @param keyNumber							    target key number
	 * @param oldKeyNumber						    old key number with which it is authentciated
	 * @param keyType								    KeyType value
	 * @param oldKey 									key value with which it is authentciated
	 * @param newKey									keyValue to be changed to
	 * @param keyVersion								key version
	 */
	void ev2ChangeKey(int keyNumber, int oldKeyNumber, KeyType keyType, byte[] oldKey, byte[] newKey,byte keyVersion);
	
	/**
	 * This provides the list of key set versions for the Key Set provided. 
	 * @param keysetNumber								 KeySet number
	 */
	byte[] getKeySetVersion(byte keysetNumber, byte numberOfKeys, boolean minifiedInfoRequired);
	
	
	/**
	 * This provides the key set initialization.
	 * @param keysetNumber						KeySet number
	 * @param keyType							key type of the keys in the key set
	 */
	void initializeKeySet(byte keysetNumber, KeyType keyType);
	
	/**
	 * This provides key set Finalization.
	 * @param keysetNumber					 		KeySet number
	 * @param keyVersion							  key version for all the keys of the key set
	 */
	void finalizeKeySet(byte keysetNumber,byte keyVersion);
	
	/**
	 * This provides key set rolling.
	 * @param keysetNumber						KeySet number
	 */
	void rollKeySet(byte keysetNumber);
	
	
	
	/**
	 * This provides application creation on the PICC. 
	 * @param appId								 		Application ID
	 * @param appKeySettings							Application Key settings
	 * @param parentOid								    isoFileIdentifier
	 * @param isoFileAID								 application Aid
	 */
	void createApplication(byte[] appId, EV2ApplicationKeySettings appKeySettings, byte[] parentOid, byte[] isoFileAID);
	
	/**
	 * This provides application creation on the PICC. 
	 * @param appId								   Application ID
	 * @param appKeySettings							Application Key settings
	 */
	void createApplication(byte[] appId, EV2ApplicationKeySettings appKeySettings);
	
	/**
	 * This provides MISmart application creation on the PICC and creates MISmart application. 
	 * @param appId								   Application ID
	 * @param appKeySettings						Application Key settings
	 * @param mismartAppSettings				    Application settings specific toMISmart App
	 * @param isoFileIdentifier					    isoFileIdentifier
	 * @param isoFileAID							application Aid
	 */
	void createMISmartApplication(byte[] appId, EV2ApplicationKeySettings appKeySettings,
			MISmartApplicationSettings mismartAppSettings, byte[] isoFileIdentifier,
			byte[] isoFileAID);
	
	/**
	 * This provides interface to create MISmart application on the PICC.
	 * @param appId							 		Application ID
	 * @param appKeySettings						ApplicationKey settings
	 * @param mismartAppSettings					              MISmartApplication Settings
	 * @param isoFileIdentifier							          isoFileIdentifier
	 * @param isoFileAID		application Aid
	 */
	void createMISmartApplication(byte[] appId,
			EV2ApplicationKeySettings appKeySettings,
			MISmartApplicationSettings mismartAppSettings,
			byte[] isoFileIdentifier, 
			byte[] isoFileAID, 
			byte[] mac, 
			byte[] encryptedDefaultKey);
	
	byte[] generateMISmartAppMAC(byte[] appId, EV2ApplicationKeySettings appKeySettings, MISmartApplicationSettings mismartAppSettings, byte[] uid, IKeyData key, KeyType keyType, byte[] isoFileIdentifier, byte[] isoFileAID);
	
    byte[] generateMISmartAppMAC(byte[] appId, EV2ApplicationKeySettings appKeySettings, MISmartApplicationSettings mismartAppSettings, byte[] uid, IKeyData key, KeyType keyType);
		
    /**
	 * This provides app selection for primary and secondary 
	 * applications.
	 * @param appId							   			Appication ID
	 * @param keysetNumber							    keySet number
	 */
	void selectApplication(int appId,int keysetNumber);
	
	/**
	 * This provides app activation for secondary application.
	 */
	boolean activateSecondaryApplication();
	
	/**
	 * This provides app deactivation for secondary application.
	 */
	boolean deActivateSecondaryApplication();
	
	
	
	
	
	/**
	 * This API used to get Information regarding Delegated application of the card.
	 * @return {@link DelegatedInfo}
	 * @see {@link DelegatedInfo}
	 */
	
	DelegatedInfo getDelegatedInfo(short appId);
	
	/**
	 * This class contains information about delegated application.
	 */
	public static class DelegatedInfo {

		private byte damSlotVersion = 0;
		private short quotaLimit = 0;
		private short freeBlocks = 0;
		private int appId = 0;

		public DelegatedInfo(byte damSlotVersion, short quotaLimit,
				short freeBlocks, int appId) {
			super();
			this.damSlotVersion = damSlotVersion;
			this.quotaLimit = quotaLimit;
			this.freeBlocks = freeBlocks;
			this.appId = appId;
		}

		public final byte getDamSlotVersion() {
			return damSlotVersion;
		}
		public final short getQuotaLimit() {
			return quotaLimit;
		}
		public final short getFreeBlocks() {
			return freeBlocks;
		}
		public final int getAppId() {
			return appId;
		}
	}
	
	/**
	 * This api is used to generate encrypted default key value.
	 * 
	 */
	byte[] generateEncryptedMISmartAppDefaultKey(IKeyData key,KeyType keyType,byte[] uid,byte KeyNo);
	
	
	/**
	 * This ReadSignature api is used to read the signature of the card.
	 * 
	 */
	byte[] readSignature();
	
	
	/**
	 * This doAsymmetricOriginality api is used to check the originality signature of the card.
	 * 
	 */
	boolean doAsymmetricOriginalityCheck(byte[] signature);

}

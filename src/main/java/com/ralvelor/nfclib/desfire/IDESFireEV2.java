package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * This adds EV2 features to the EV1 interface: keysets, delegated info, MISmart applications,
 * virtual cards and originality checks.
 */
public interface IDESFireEV2 extends IDESFireEV1{
	
	/**
	 * UNKNOWN is the value outside the two named subtypes.
	 */
	public static enum SubType{
		DESFireEV2,MIFAREIdentity,UNKNOWN;
	}
	
	public SubType getSubType();
    
    public void authenticateEV2First(int commMode, IKeyData keyData, byte[] randomB);
    
    /**
     * This overload is deprecated in favour of the two-argument authenticateEV2NonFirst.
     */
    @Deprecated
    public void authenticateEV2NonFirst(int commMode, IKeyData keyData, byte[] encRpCCiphertext);
    
    
    /** Performs the non-first EV2 authentication with the card.
     * @param commMode The communication setting for the application.
     * @param keyData The key data used for authentication.
     */
    public void authenticateEV2NonFirst(int commMode, IKeyData keyData);
    
    @Override
    public void format();
    
    /** Changes the value of the PICC Master keys.
     * @param keyNo The key number of the target PICC key.
     * @param keyType The key Type.
     * @param oldKey The old key data.
     * @param newKey The new key data.
     * @param newKeyVersion The version for the new key.
     */
    public void changePICCKeys(int keyNo, KeyType keyType, byte[] oldKey,
    		byte[] newKey, byte newKeyVersion);
    
    /**
     * This is like changeKey, but targets a key inside the given keyset.
     */
    public void ev2ChangeKey(int keySetNo, int keyNo,KeyType keyType,
    		byte[] oldKey, byte[] newKey, byte newKeyVersion);

    /**
     * Keyset and key numbers are bytes here, while ev2ChangeKey takes ints.
     */
    public byte getKeyVersionFromKeySet(byte keySetNo, byte keyNo);
    
    public byte[] getAllKeySetVersion();
    
    /**
     * initializeKeySet, finalizeKeySet and rollKeySet each take a keyset number. finalizeKeySet
     * also takes the version to assign.
     */
    public void initializeKeySet(byte keySetNumber, KeyType keyType);
    
    public void finalizeKeySet(byte keySetNumber, byte keySetVersion);
    
    public void rollKeySet(byte keySetNumber);
    
    /**
     * These overloads take EV2ApplicationKeySettings, whose encoding adds the capability and
     * keyset bytes.
     */
    public void createApplication(byte[] applicationID, EV2ApplicationKeySettings appKeySettings,
            byte[] isoFileId, byte[] isoDFName);
    
    public void createApplication(byte[] applicationID, EV2ApplicationKeySettings appKeySettings);
    
    public void createMISmartApplication(byte[] applicationID, EV2ApplicationKeySettings appKeySettings, MISmartApplicationSettings misSettings, byte[] iso7816ApplicationID, byte[] isoDFName);
    
    /**
     * This overload also carries the two MISmart parameters. The other form omits them.
     */
    public void createMISmartApplication(byte[] applicationID, EV2ApplicationKeySettings appKeySettings, MISmartApplicationSettings misSettings, byte[] iso7816ApplicationID, byte[] isoDFName, byte[] miSmartParam1, byte[] miSmartParam2);
    
    /** Generates the Mac value for a MISmart Application with the given parameters
     * @param applicationID The application ID of the application.
     * @param appKeySettings The key settings for the application.
     * @param misSettings The MISmart Application settings.
     * @param iso7816ApplicationID The ISO7816 file ID.
     * @param keyData The default MISmartApplication Key data.
     * @param keyType The default MISmartApplication Key Type.
     * @param miSmartParam1 The first MISmart parameter.
     * @param miSmartParam2 The second MISmart parameter.
     * @return The generated MAC
     */
    public byte[] generateMISmartAppMAC(byte[] applicationID, EV2ApplicationKeySettings appKeySettings, MISmartApplicationSettings misSettings, byte[] iso7816ApplicationID, IKeyData keyData, KeyType keyType,byte[] miSmartParam1, byte[] miSmartParam2);
    /**
     * Generates a MAC for creating a MISmart appplication.
     * @param applicationID The application ID of the application.
     * @param appKeySettings The key settings for the application.
     * @param misSettings The MISmart Application settings.
     * @param iso7816ApplicationID The ISO7816 file ID.
     * @param keyData The default MISmartApplication Key data.
     * @param keyType The default MISmartApplication Key Type.
     * @return The generated MAC
     */
    public byte[] generateMISmartAppMAC(byte[] applicationID, EV2ApplicationKeySettings appKeySettings, MISmartApplicationSettings misSettings, byte[] iso7816ApplicationID, IKeyData keyData, KeyType keyType);
    
    /**
     * slotNo is a short. The result holds the slot version, quota, free blocks and application ID.
     */
    public DelegatedInfo getDelegatedInfo(short slotNo);
    
    /**Selects the application with the ID and the given application keyset number.
     * @param appID The application ID.
     * @param keySetNumber The application keyset number to select.
     */
    public void selectApplication(int appID, int keySetNumber);
    
    // EV2 Commands
    public boolean activateSecondaryApplication();
    
    public boolean deActivateSecondaryApplication();
    
    /**
     * This returns the encrypted form of applicationKey for the given key type and version.
     */
    public byte[] generateEncryptedMISmartAppDefaultKey(IKeyData cardRandomKey,
    		KeyType keyType, byte[] applicationKey, byte keyVersion);
    
    public byte[] readSignature();
    
    public boolean doAsymmetricOriginalityCheck(byte[] oririginalKey);
    
    public IKeyData getDerivedSymmetricOriginalityKey(IKeyData masterKey,byte param1, byte[] derivationParam);
    
    /**
     * globalCounterLimit is passed as raw bytes, and the response is returned unparsed.
     */
    public byte[] commitReaderId(byte[] globalCounterLimit);
    
    public byte[] commitAndGetTransactionMac();
    
    public void proximityCheck(IKeyData keyData, int key);

    public void changeMISMARTKey(int applicationPublicKeyNumber, KeyType keyType,
    		byte[] oldPublicKey, byte[] newPublicKey, byte newKeyVersion);
    
    public void changeVCKey(int virtualCardKeyNumber, byte[] oldKey, byte[] newKey, byte newVersion);

    // Virtual Card Methods
    /**
     * Selects a virtual card.
     *
     * @param VCID VC IID
     * @param keyData The key data
     * @param masterKey The master key data
     * @return the response data
     */
    public byte[]  selectVirtualCard(byte[] VCID, IKeyData keyData, IKeyData masterKey);
    
    /**
     * Gets the key set version.
     *
     * @param keySetNo keyset No
     * @param keyNo    key No
     * @param keySetQuery whether the key set is queried
     * @return key version
     */
    public byte[] getKeySetVersion(byte keySetNo, byte keyNo, boolean keySetQuery);

    public void setPICCFrameSize(PICCFrameSize frameSize);

    /**
     * Whether the card answers GetVersion as a DESFire EV2 (hardware major version 0x12).
     */
    public boolean isCardDESFireEV2();

    /**
     * Value holder whose fields are set only in the constructor and exposed read-only.
     */
    public static class DelegatedInfo {
		private byte damSlotVersion = 0;
		private short quotaLimit = 0;
		private short freeBlocks = 0;
		private int appId = 0;
		public DelegatedInfo(byte dAMSlotVersion, short quotaLimit,
				short freeBlocks, int appId) {
			super();
			damSlotVersion = dAMSlotVersion;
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
}

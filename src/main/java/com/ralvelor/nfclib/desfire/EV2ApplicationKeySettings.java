package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Adds the EV2 capability flags and keyset parameters to the EV1 key settings. They are serialized
 * after the EV1 bytes, and only when at least one EV2 flag is set.
 */
public class EV2ApplicationKeySettings extends EV1ApplicationKeySettings {

	boolean applicationCapabilityDataSet = false;
	boolean applicationVCKeysSet = false;
	boolean applicationKeySetsSet;
	int activeKeySetVersion; 
	int numberOfKeySets; 
	int maxKeySize; 
	byte rollKeysetAccessRight;

	// setters of the EV3 settings' parser and builder
	void setApplicationCapabilityData(boolean value) {
		applicationCapabilityDataSet = value;
	}

	void setApplicationVCKeys(boolean value) {
		applicationVCKeysSet = value;
	}

	void setApplicationKeySets(boolean value) {
		applicationKeySetsSet = value;
	}

	void setActiveKeySetVersion(int value) {
		activeKeySetVersion = value;
	}

	void setNumberOfKeySets(int value) {
		numberOfKeySets = value;
	}

	void setMaxKeySize(int value) {
		maxKeySize = value;
	}

	void setMaxKeySizeFromByte(byte value) {
		maxKeySize = value;
	}

	void setRollKeysetAccessRight(byte value) {
		rollKeysetAccessRight = value;
	}

	/** The two EV1 bytes, without the EV2 capability and key set bytes. */
	byte[] toByteArrayEV2() {
		return super.toByteArray();
	}
	
	/**
	 * Package-private EV2ApplicationKeySettings Constructor
	 * Creates an Empty object
	 */
	EV2ApplicationKeySettings() {
		
	}

	/**
	 * Paramatrized EV2ApplicationKeySettings Constructor 
	 * @param applicationAccessRight
	 * @param appKeySettings
	 * @param appCapabilityData
	 * @param appDirAccessRight
	 * @param appKeysetAccessRight
	 */
	public EV2ApplicationKeySettings(byte applicationAccessRight, byte appKeySettings, byte appCapabilityData, 
			byte appDirAccessRight, byte appKeysetAccessRight, byte rollKeysetAccessRight, byte applicationKeysetVersion) {

		super(applicationAccessRight, appKeySettings);
		
		// Bit 0x10 of the key settings byte marks that a capability byte follows. Without it all
		// three EV2 flags stay false and appCapabilityData is ignored.
		if ((appKeySettings & 16) == 16) {
			// if further access rights
			applicationKeySetsSet = (appCapabilityData & 0x01) == 0x01;
			applicationVCKeysSet  = (appCapabilityData & 0x02) == 0x02;
			applicationCapabilityDataSet = (appCapabilityData & 0x04) == 0x04;
		}
		// The keyset values are kept only when the keysets flag (capability bit 0x01) is set;
		// otherwise they stay 0. They are stored by position: appDirAccessRight goes to
		// activeKeySetVersion, appKeysetAccessRight to numberOfKeySets, rollKeysetAccessRight to
		// maxKeySize, and applicationKeysetVersion to rollKeysetAccessRight.
		if (isApplicationKeySetsSet()) {
			this.activeKeySetVersion = appDirAccessRight;
			this.numberOfKeySets = appKeysetAccessRight;
			this.maxKeySize = rollKeysetAccessRight;
			this.rollKeysetAccessRight = applicationKeysetVersion;
		}
	}
	
	/**
	 * Paramatrized EV2ApplicationKeySettings Constructor 
	 * @param temp
	 */
	public EV2ApplicationKeySettings(byte[] temp) {
		super(temp);
		// temp must hold at least two bytes, because temp[1] is read before the length check. The
		// capability byte temp[2] is read only when bit 0x10 of temp[1] is set.
		if (((temp[1] & 0x10) == 0x10)
				&& temp.length >= 3) {
			// if further access rights
			applicationKeySetsSet = ((temp[2] & 0x1) == 0x1);
			applicationVCKeysSet = ((temp[2] & 0x2) == 0x2);
			applicationCapabilityDataSet = ((temp[2] & 0x4) == 0x4);
		}
		// Each trailing keyset byte is read only if the array reaches it, so a short array leaves
		// later fields at 0. Bytes are signed, so a value of 0x80 becomes -128.
		if (isApplicationKeySetsSet() && temp.length >= 4) {
			activeKeySetVersion = (int) temp[3];
		}
		
		if (isApplicationKeySetsSet() && temp.length >= 5) {
			numberOfKeySets = (int) temp[4];
		}
		
		if (isApplicationKeySetsSet() && temp.length >= 6) {
			maxKeySize = (int) temp[5];
		}

		if (isApplicationKeySetsSet() && temp.length >= 7) {
			// Only the low three bits are kept. For example, 0x1D gives 0x05.
			rollKeysetAccessRight = (byte) (temp[6] & 0x07);
		}
	}
	
	/*
	 * Method to parse raw-data key setting response from PICC to EV2ApplicationKeySettings. 
	 * */
	static EV2ApplicationKeySettings fromByteArray2(byte[] keySettings) {
		// This parses the raw response layout. Byte 0 holds flags in its low nibble and the key
		// change right in its high nibble. Byte 1 holds the key count and key type. Byte 2 onward
		// are the keyset fields, with no capability byte in between. At least two bytes are
		// required.
		EV2ApplicationKeySettings appKeySettings = new EV2ApplicationKeySettings();
		 
		byte zeroNibbleMask = (byte) (0x0F & keySettings[0]);
		if ((zeroNibbleMask & 8) == 8)
			appKeySettings.appKeySettingsChangeable = true;
		else
			appKeySettings.appKeySettingsChangeable = false;

		if ((zeroNibbleMask & 1) == 1)
			appKeySettings.appMasterKeyChangeable = true;
		else
			appKeySettings.appMasterKeyChangeable = false;
		
		// Bits 0x2 and 0x4 are inverted: a set bit means authentication is not required.
		if ((zeroNibbleMask & 4) == 4)
			appKeySettings.authenticationRequiredForFileManagement = false;
		else
			appKeySettings.authenticationRequiredForFileManagement = true;
		
		if ((zeroNibbleMask & 2) == 2)
			appKeySettings.authenticationRequiredForFileConfigurationData = false;
		else
			appKeySettings.authenticationRequiredForFileConfigurationData = true;
		
		// The high nibble becomes the key change access right. For example, 0xE5 gives 0x0E.
		appKeySettings.appKeyChangeAccessRight = (byte) (((0xF0 & keySettings[0]) >> 4) & 0x0F);
		
		// The low nibble is the key count. For example, 0x85 gives 5. The same byte is also passed
		// to parseKeyType.
		appKeySettings.maxNumberOfApplicationKeys = (byte)(keySettings[1] & 0x0F);
		
		appKeySettings.keyTypeOfApplicationKeys = EV1ApplicationKeySettings.parseKeyType(keySettings[1]);
		
		// The response carries no ISO file identifier information, so this is always false here.
		appKeySettings.isoFileIdentifierPresent = false;
		
		// Unlike the byte[] constructor, byte 2 is taken directly as the active keyset version.
		if (keySettings.length >= 3)
			appKeySettings.activeKeySetVersion = (int) keySettings[2];
		
		// The keysets flag is inferred from the presence of a fourth byte. The VC and capability
		// flags are never set by this parser.
		if (keySettings.length >= 4) {
			appKeySettings.applicationKeySetsSet = true;
			appKeySettings.numberOfKeySets = (int) keySettings[3];
		}
		
		if (keySettings.length >= 5)
			appKeySettings.maxKeySize = (int) keySettings[4];

		if (keySettings.length >= 6) {
			appKeySettings.rollKeysetAccessRight = (byte) (keySettings[5] & 0x07);
		}
		
		return appKeySettings;
	}
	
	/**
	 * Constructs a byte value from this EV2ApplicationKeySettings.
	 * 
	 * @return a byte array from this application key settings.
	 */
	@Override
	public byte[] toByteArray() {
		// Output is the EV1 bytes, then one capability byte when any EV2 flag is set, then four
		// keyset bytes only when keysets are enabled. With VC keys only, this gives EV1 + {0x02}.
		// With keysets, it gives EV1 + {0x01, version, count, size, roll}.
		byte[] arKeySettings = super.toByteArray();
		boolean allFlags = false;
		if (applicationCapabilityDataSet || applicationVCKeysSet || applicationKeySetsSet) {
			// This relies on the EV1 encoding having at least two bytes. Byte 1 gets 0x10 to
			// announce the capability byte.
			arKeySettings[1] = (byte) (arKeySettings[1] | 0x10);
			allFlags = true;
		}
		
		byte ev2Flags = 0;
		// The int fields are cast to byte, keeping only their low 8 bits. For example, 300 becomes
		// 0x2C.
		byte[] arKeySetSettings = new byte[]{(byte) activeKeySetVersion, (byte) numberOfKeySets, 
							(byte) maxKeySize, rollKeysetAccessRight};
		boolean all = false;
		if (applicationCapabilityDataSet){
			ev2Flags |= 0x0004;
		}
		if (applicationVCKeysSet) {
			ev2Flags |= 0x0002;
		}
		if (applicationKeySetsSet) {
			ev2Flags |= 0x0001;
			all = true;
		}
		
		byte[] finalKeySettings = null;
		// With no EV2 flag set, the result is exactly the EV1 encoding.
		if (!allFlags)
			finalKeySettings = arKeySettings;
		else {
			if (all)
				finalKeySettings = CustomModules.getUtility().append(arKeySettings,
					new byte[] {ev2Flags}, arKeySetSettings);
			else
				finalKeySettings = CustomModules.getUtility().append(arKeySettings, 
					new byte[] {ev2Flags});
		}
		return finalKeySettings;
	}
	
	/**Get application capability flag
	 * 
	 * @return boolean.true/false
	 */
	public boolean isApplicationCapabilityDataSet() {
		return applicationCapabilityDataSet;
	}

	/**Set application capability flag
	 * @param applicationCapabilityDataSet the applicationCapabilityDataSet to set
	 */
	final void setApplicationCapabilityDataSet(boolean applicationCapabilityDataSet) {
		this.applicationCapabilityDataSet = applicationCapabilityDataSet;
	}

	/**Get the VC support status of the application.
	 * @return the applicationVCKeysSet
	 */
	public boolean isApplicationVCKeysSet() {
		return applicationVCKeysSet;
	}

	/**Set the VC support status of the application.
	 * @param applicationVCKeysSet the applicationVCKeysSet to set
	 */
	final void setApplicationVCKeysSet(boolean applicationVCKeysSet) {
		this.applicationVCKeysSet = applicationVCKeysSet;
	}

	public boolean isApplicationKeySetsSet() {
		return applicationKeySetsSet;
	}

	/**Sets whether application keysets are enabled in this application. If not,
	 * the parameters specific to application keysets are not serialized. 
	 * @param applicationKeySetsSet the applicationKeySetsSet to set
	 */
	final void setApplicationKeySetsSet(boolean applicationKeySetsSet) {
		this.applicationKeySetsSet = applicationKeySetsSet;
	}

	public int getActiveKeySetVersion() {
		return activeKeySetVersion;
	}

	public int getNumberOfKeySets() {
		return numberOfKeySets;
	}

	public int getMaxKeySize() {
		return maxKeySize;
	}

	/**Gets the access right for rolling the application keyset.
	 * @return the rollKeysetAccessRight
	 */
	public byte getRollKeysetAccessRight() {
		return rollKeysetAccessRight;
	}
	
	/**
	 * The overrides return this Builder so chained calls keep access to the EV2 setters. The
	 * keyset defaults of 2 sets and key size 24 are serialized only if keysets are enabled.
	 */
	public static class Builder extends EV1ApplicationKeySettings.Builder {
		private boolean applicationCapabilityData = false;
		private boolean applicationVCKeys = false;
		private boolean applicationKeySets = false;
		private int activeKeySetVersion = 0;
		/**
		 * This default equals the lower bound enforced by setNumberOfKeySets.
		 */
		private int numberOfKeySets = 2;
		private int maxKeySize = 24;
		private byte rollKeysetAccessRight = 0;
		
		@Override
		public EV2ApplicationKeySettings.Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
			super.setAppMasterKeyChangeable(appMasterKeyChangeable);
			return this;
		}

		@Override
		public EV2ApplicationKeySettings.Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean authReqDirConfData) {
			super.setAuthenticationRequiredForDirectoryConfigurationData(authReqDirConfData);
			return this;
		}

		@Override
		public EV2ApplicationKeySettings.Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
			super.setAppKeySettingsChangeable(appKeySettingsChangeable);
			return this;
		}

		@Override
		public EV2ApplicationKeySettings.Builder setAuthenticationRequiredForFileManagement(
				boolean authReqFileMgmt) {
			super.setAuthenticationRequiredForFileManagement(authReqFileMgmt);
			return this;
		}

		@Override
		public EV2ApplicationKeySettings.Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
			super.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			return this;
		}

		@Override
		public EV2ApplicationKeySettings.Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplcationKeys) {
			super.setMaxNumberOfApplicationKeys(maxNumberOfApplcationKeys);
			return this;
		}

		@Override
		public EV2ApplicationKeySettings.Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
			super.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			return this;
		}

		@Override
		public EV2ApplicationKeySettings.Builder setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
			super.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			return this;
		}

		/**
		 * Sets the application capability data flag of the application.
		 * @param applicationCapabilityData True if the capability data flag should be set
		 * @return a Builder.
		 */
		public EV2ApplicationKeySettings.Builder setApplicationCapabilityData(boolean applicationCapabilityData) {
			this.applicationCapabilityData = applicationCapabilityData;
			return this;
		}

		/**
		 * Sets the VC keys flag of the application.
		 * @param applicationVCKeys True, if the VC keys flag should be set.
		 * @return a Builder
		 */
		public EV2ApplicationKeySettings.Builder setApplicationVCKeys(boolean applicationVCKeys) {
			this.applicationVCKeys = applicationVCKeys;
			return this;
		}

		/** 
		 * Sets the status of the application for multiple key sets feature. If enabled, the other key set
		 * settings are included as well.
		 * @param applicationKeySets True, if the application should support multiple key sets
		 * @return A Builder
		 */
		public EV2ApplicationKeySettings.Builder setApplicationKeySets(boolean applicationKeySets) {
			this.applicationKeySets = applicationKeySets;
			return this;
		}

		/**
		 * Sets the version of the application key set that is active (selected) for usage. 
		 * This is only relevant if {@link #setApplicationKeySets(boolean)} has value 'true'.
		 * @param activeKeySetVersion The application key set version to be active.
		 * @return a Builder.
		 */
		public EV2ApplicationKeySettings.Builder setActiveKeySetVersion(int activeKeySetVersion) {
			this.activeKeySetVersion = activeKeySetVersion;
			return this;
		}
		
		
		/**
		 * This is an alias for {@link #setActiveKeySetVersion(int)}
		 * @param activeKeySetVersion The application keyset version to be active.
		 * @return a Builder.
		 */
		public EV2ApplicationKeySettings.Builder setApplicationKeySetVersion(int activeKeySetVersion) {
			// This writes the same field as setActiveKeySetVersion, so the last call of either
			// wins.
			this.activeKeySetVersion = activeKeySetVersion;
			return this;
		}

		/**
		 * This APIs sets the number of key sets that are supported by the application, if they are enabled.  In order to 
		 * enable them, use the {@link #setApplicationKeySets(boolean)} API.
		 * The possible values are from 2 to 16.(inclusive)
		 * @param numberOfKeySets The number of key sets required.
		 * @return a Builder.
		 * @throws UsageException The parameter is beyond the range [2,16]
		 */
		public EV2ApplicationKeySettings.Builder setNumberOfKeySets(int numberOfKeySets) {
			// This is the only range check in the Builder. Version, key size and roll access right
			// are stored unchecked.
			if (numberOfKeySets < 2 || numberOfKeySets > 16) {
				throw new UsageException("Number of Key sets should be from 2 to 16.");
			}
			this.numberOfKeySets = numberOfKeySets;
			return this;
		}

		/**
		 * Sets the maximum length of the application keys.
		 * @param maxKeySize The maximum key size.
		 * @return a Builder.
		 */
		public EV2ApplicationKeySettings.Builder setMaxKeySize(int maxKeySize) {
			this.maxKeySize = maxKeySize;
			return this;
		}

		/**
		 * Sets the access right for rolling the application keyset.
		 * @param rollKeysetAccessRight The access right for rolling the keyset.
		 * @return a Builder.
		 */
		public EV2ApplicationKeySettings.Builder setRollKeysetAccessRight(byte rollKeysetAccessRight) {
			this.rollKeysetAccessRight = rollKeysetAccessRight;
			return this;
		}

		/**
		 * Generates and returns the built EV2ApplicationKeySettings object.
		 * @return the built EV2ApplicationKeySettings
		 */
		@Override
		public EV2ApplicationKeySettings build() {
			// Keyset values are copied even when keysets are disabled. toByteArray then leaves
			// them out.
			EV2ApplicationKeySettings obj = new EV2ApplicationKeySettings();
			obj.setApplicationVCKeysSet(this.applicationVCKeys);
			obj.setApplicationKeySetsSet(this.applicationKeySets);
			obj.setApplicationCapabilityDataSet(this.applicationCapabilityData);
			obj.activeKeySetVersion = this.activeKeySetVersion;
			obj.numberOfKeySets = this.numberOfKeySets;
			obj.maxKeySize = this.maxKeySize;
			obj.rollKeysetAccessRight = this.rollKeysetAccessRight;
			obj.authenticationRequiredForFileManagement =  this.authenticationRequiredForFileManagement;
			// The Builder's directory configuration flag is stored in the object's file
			// configuration data field.
			obj.authenticationRequiredForFileConfigurationData = this.authenticationRequiredForDirectoryConfigurationData;
			obj.appKeySettingsChangeable = this.appKeySettingsChangeable;
			obj.appMasterKeyChangeable = this.appMasterKeyChangeable;
			obj.appKeyChangeAccessRight = this.appKeyChangeAccessRight;
			obj.maxNumberOfApplicationKeys = this.maxNumberOfApplicationKeys;
			obj.isoFileIdentifierPresent = this.isoFileIdentifierPresent;
			obj.keyTypeOfApplicationKeys = this.keyTypeOfApplicationKeys;
			return obj;
		}
	}

}

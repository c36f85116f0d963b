/*
 * Holds the key settings of an application, plus one extra option (deleting it with the
 * application master key), and converts them between fields and a byte array. fromByteArray
 * decodes the settings bytes into a new instance. toByteArray adds to the EV2 encoding a flag byte
 * and, when key sets are enabled, four more bytes. The nested Builder collects values, checks two
 * ranges and copies everything into a new instance in build, which is the only shown caller of
 * setAppDeletionWithAppMasterKey2.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

public class EV3ApplicationKeySettings extends EV2ApplicationKeySettings{
	
	/**
	 * Defaults to false; it is set from the builder through the package-private setter and written
	 * as bit 0x10 of the flag byte in toByteArray.
	 */
	protected boolean appDeletionWithAppMasterKey = false;
	
	/**
	 * Package-private constructor used by fromByteArray and Builder.build, which fill the fields
	 * through setters afterwards.
	 */
	EV3ApplicationKeySettings() {
		super();
	}

	public EV3ApplicationKeySettings(byte bSettings,byte bNKeys,byte bType,byte rk,byte change,byte read,byte write){
		super(bSettings,bNKeys,bType,rk,change,read,write);
	}
	public EV3ApplicationKeySettings(byte[] bSettings){
		super(bSettings);
	}
	
	public boolean isAppDeletionWithAppMasterKey() {
		return appDeletionWithAppMasterKey;
	}
	void setAppDeletionWithAppMasterKey2(boolean appDeletionWithAppMasterKey) {
		this.appDeletionWithAppMasterKey = appDeletionWithAppMasterKey;
	}

	/**
	 * Decodes the settings bytes into a new instance; bS must hold at least two bytes, or the
	 * indexing of bS[1] throws.
	 */
	static EV3ApplicationKeySettings fromByteArray(byte[] bS) {
		EV3ApplicationKeySettings ev1AppKeySettings = new EV3ApplicationKeySettings();
		byte bSettings = (byte) (bS[0] & 0x0F);
		if ((bSettings & 0x08) == 0x08) {
			ev1AppKeySettings.setAppKeySettingsChangeable(true);
		}else {
			ev1AppKeySettings.setAppKeySettingsChangeable(false);

		}
		if ((bSettings & 0x01) == 0x01) {
				ev1AppKeySettings.setAppMasterKeyChangeable(true);

		}else {
			ev1AppKeySettings.setAppMasterKeyChangeable(false);

		}	
		// The two file bits are inverted, so a set bit means no authentication is required.
		// Example: bS[0]=0x2B has low nibble 0xB, so settings are changeable (0x08), the master
		// key is changeable (0x01), configuration data needs no authentication (0x02) and file
		// management needs it (0x04 clear).
		if ((bSettings & 0x02) == 0x02){
				ev1AppKeySettings.setAuthenticationRequiredForFileConfigurationData(false);
		}else {
			ev1AppKeySettings.setAuthenticationRequiredForFileConfigurationData(true);

		}	
		if ((bSettings & 0x04) == 0x04) {
				ev1AppKeySettings.setAuthenticationRequiredForFileManagement(false);
		}else {
			ev1AppKeySettings.setAuthenticationRequiredForFileManagement(true);

		}	
		// Takes the high nibble; the & 0x0F drops the sign bits the shift brings in when bS[0] is
		// 0x80 or above, so 0xA0 gives 0x0A and 0x2B gives 2.
		bSettings = (byte) (bS[0] & 0xF0);
		bSettings = (byte) ((bSettings >> 4) & 0x0F);
		ev1AppKeySettings.appKeyChangeAccessRight = bSettings;
		// The low nibble of bS[1] is the key count, while the whole byte goes to parseKeyType.
		ev1AppKeySettings.setMaxNumberOfApplicationKeys((byte) (bS[1] & 0x0F));
		ev1AppKeySettings.setKeyTypeOfApplicationKeys(parseKeyType(bS[1]));
		ev1AppKeySettings.setIsoFileIdentifierPresent(false);
		// Trailing bytes are read only when present: the third is the active key set version, the
		// fourth the key set count (which also enables key sets), the fifth the maximum key size
		// and the sixth the roll access right masked to its low three bits.
		if (bS.length >= 0x03) {
			ev1AppKeySettings.setActiveKeySetVersion((int) (bS[2]));
		}
		if (bS.length >= 0x04) {
			ev1AppKeySettings.setApplicationKeySets(true);
			ev1AppKeySettings.setNumberOfKeySets((int) (bS[3]));
		}
		if (bS.length >= 0x05) {
			ev1AppKeySettings.setMaxKeySizeFromByte(bS[4]);
		}
		
		if (bS.length >= 0x06) {
			ev1AppKeySettings.setRollKeysetAccessRight((byte)(bS[5] & 0x07));
		}
		return ev1AppKeySettings;
	}
	
	@Override
	public byte[] toByteArray() {
		// Starts from the EV2 encoding and appends EV3 data only when at least one extra option is
		// enabled.
		byte[] bSettings = super.toByteArrayEV2();
		byte settingFlag = 0;
		boolean byte2 = false;
		boolean keySetsPresent = false;
		// Mark in the second byte that the additional settings byte follows
		if (applicationCapabilityDataSet || applicationVCKeysSet || applicationKeySetsSet || this.appDeletionWithAppMasterKey) {
			bSettings[1] |= 0x10;
			byte2 = true;
		}
		// The four key set bytes are in the order fromByteArray reads its third to sixth bytes;
		// each int is cast down to its low byte.
		byte[] setting = {
				(byte) activeKeySetVersion, (byte) numberOfKeySets, (byte) maxKeySize, rollKeysetAccessRight }; 
		
		// Flag bits are 0x10 for deletion with the master key, 0x04 for capability data, 0x02 for
		// VC keys and 0x01 for key sets.
		if ((this.appDeletionWithAppMasterKey)) {
			settingFlag |= 0x10;
		}
		if ((applicationCapabilityDataSet)) {
			settingFlag |= 0x04;
		}
		if ((applicationVCKeysSet)) {
			settingFlag |= 0x02;
		}
		if ((applicationKeySetsSet)) {
			settingFlag |= 0x01;
			keySetsPresent = true;
		}
				
		// Example: with only key sets enabled, the result is the EV2 bytes with 0x10 set in the
		// second byte, then 0x01, then the four key set bytes; with only deletion enabled, it is
		// the EV2 bytes, then 0x10.
		if(!byte2) {
			return bSettings;
		}
		if(keySetsPresent) {
			return CustomModules.getUtility().append(bSettings,new byte[]{settingFlag},setting);
		}
		
		return CustomModules.getUtility().append(bSettings,new byte[]{settingFlag});
	}
	
/**
 * The overrides only narrow the return type, so chained calls keep returning this builder.
 */
public static class Builder extends EV1ApplicationKeySettings.Builder{
		
		private boolean appDeletionWithAppMasterKey = false;
		private boolean applicationCapabilityData = false;
		private boolean applicationVCKeys = false;
		private boolean applicationKeySets = false;
		private int activeKeySetVersion = 0;
		/**
		 * The defaults lie inside the ranges the setters enforce: two key sets and a maximum key
		 * size of 24.
		 */
		private int numberOfKeySets = 2;
		private int maxKeySize = 24;
		private byte rollKeysetAccessRight = 0;
		
		@Override
		public Builder setAppMasterKeyChangeable(boolean value){
			super.setAppMasterKeyChangeable(value);
			return this;
		}
		
		@Override
		public Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean value){
			super.setAuthenticationRequiredForDirectoryConfigurationData(value);
			return this;
		}
		
		@Override
		public Builder setAppKeySettingsChangeable(boolean value){
			super.setAppKeySettingsChangeable(value);
			return this;
		}
		
		@Override
		public Builder setAuthenticationRequiredForFileManagement(boolean value){
			super.setAuthenticationRequiredForFileManagement(value);
			return this;
		}
		
		@Override
		public Builder setAppKeyChangeAccessRight(byte value){
			super.setAppKeyChangeAccessRight(value);
			return this;
		}
		@Override
		public Builder setMaxNumberOfApplicationKeys(int value){
			super.setMaxNumberOfApplicationKeys(value);
			return this;
		}
		@Override
		public Builder setIsoFileIdentifierPresent(boolean value){
			super.setIsoFileIdentifierPresent(value);
			return this;
		}
		@Override
		public Builder setKeyTypeOfApplicationKeys(KeyType value){
			super.setKeyTypeOfApplicationKeys(value);
			return this;
		}
		
		public Builder setApplicationCapabilityData(boolean value){
			this.applicationCapabilityData = value;
			return this;
		}
		public Builder setApplicationVCKeys(boolean value){
			this.applicationVCKeys = value;
			return this;
		}
		public Builder setApplicationKeySets(boolean value){
			this.applicationKeySets = value;
			return this;
		}
		public Builder setActiveKeySetVersion(int value){
			this.activeKeySetVersion = value;
			return this;
		}
		/**
		 * Writes the same field as setActiveKeySetVersion.
		 */
		public Builder setApplicationKeySetVersion(int value){
			this.activeKeySetVersion = value;
			return this;
		}
		public Builder setNumberOfKeySets(int numberOfKeySets) {
			// Accepts 2 to 16 inclusive; any other value throws UsageException and leaves the
			// stored value unchanged.
			if (numberOfKeySets < 2 || numberOfKeySets > 16){
				throw new UsageException(lookupStrings[0]);
			}
			this.numberOfKeySets = numberOfKeySets;
			return this;
		}
		
		/**
		 * Only the upper bound is checked, so zero or negative values are stored.
		 */
		public Builder setMaxKeySize(int value) {
			// Values above 24 are not allowed.
			if(value > 24){
				throw new UsageException(lookupStrings[1]);
			}
			this.maxKeySize = value;
			return this;
		}
		public Builder setRollKeysetAccessRight(byte value){
			this.rollKeysetAccessRight = value;
			return this;
		}
		
		/**
		 * @param appDeletionWithAppMasterKey the appDeletionWithAppMasterKey to set
		 */
		public Builder setAppDeletionWithAppMasterKey(boolean appDeletionWithAppMasterKey) {
			this.appDeletionWithAppMasterKey = appDeletionWithAppMasterKey;
			return this;
		}
		
		@Override
		public EV3ApplicationKeySettings build(){
			// Copies every collected value into a new instance; the builder's directory
			// configuration flag becomes the file configuration data flag, the setting
			// fromByteArray reads from bit 0x02.
			EV3ApplicationKeySettings ev3AppKeySettings = new EV3ApplicationKeySettings();
			ev3AppKeySettings.setApplicationVCKeys(this.applicationVCKeys);
			ev3AppKeySettings.setApplicationKeySets(this.applicationKeySets);
			ev3AppKeySettings.setApplicationCapabilityData(this.applicationCapabilityData);
			ev3AppKeySettings.setActiveKeySetVersion(this.activeKeySetVersion);
			ev3AppKeySettings.setNumberOfKeySets(this.numberOfKeySets);
			ev3AppKeySettings.setMaxKeySize(this.maxKeySize);
			ev3AppKeySettings.setRollKeysetAccessRight(this.rollKeysetAccessRight);
			ev3AppKeySettings.setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			ev3AppKeySettings.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
			ev3AppKeySettings.setAppKeySettingsChangeable(appKeySettingsChangeable);
			ev3AppKeySettings.setAppMasterKeyChangeable(this.appMasterKeyChangeable);
			ev3AppKeySettings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			ev3AppKeySettings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			ev3AppKeySettings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			ev3AppKeySettings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			// The package-private setter is used, so only code in this package can set the
			// deletion option.
			ev3AppKeySettings.setAppDeletionWithAppMasterKey2(this.appDeletionWithAppMasterKey);
			return ev3AppKeySettings;
		}
		
		/**
		 * Decodes the string literals used by this builder.
		 */
		private static final String[] lookupStrings;

		static {
			// Message table for the two UsageException throws above: index 0 serves
			// setNumberOfKeySets and index 1 serves setMaxKeySize.
			String[] encoded = { "", "" };
			lookupStrings = new String[encoded.length];
			for (int index = 0; index < encoded.length; index++) {
				char[] chars = encoded[index].toCharArray();
				for (int pos = 0; pos < chars.length; pos++) {
					int mask;
					// Each character is XORed with one of five masks, chosen by its position
					// modulo 5, and each resulting string is interned.
					switch (pos % 5) {
						case 0:
							mask = 74;
							break;
						case 1:
							mask = 12;
							break;
						case 2:
							mask = 85;
							break;
						case 3:
							mask = 1;
							break;
						default:
							mask = 115;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ mask);
				}
				lookupStrings[index] = new String(chars).intern();
			}
		}
	}
}

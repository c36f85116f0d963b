package com.ralvelor.nfclib.desfire;

/**
 * Holds a single configuration. Each setter overwrites configurationType, so toByteArray encodes
 * only the kind set last. Without any setter it yields {0x00, 0x00}.
 */
public class EV1PICCConfigurationSettings
{
	boolean randomIdEnabled = false;
	boolean formatEnabled = false;
	byte[] appDefaultKey;
	byte appDefaultKeyVersion;
	byte[] ats;
	byte configurationType;

	
	/**
	 * Used for configure Random ID/Format Configuration.
	 * Configuration type is set to 0x00 for both Random ID and Format configurations.
	 * 
	 * @param isRandomIdEnabled is set to enable the random ID
	 * @param isFormatEnabled is set to enable the FORMAT command
	 */
	public void setRandomIDAndFormatConfiguration(boolean isRandomIdEnabled,
			boolean isFormatEnabled) {
		this.randomIdEnabled = isRandomIdEnabled;
		this.formatEnabled = isFormatEnabled;
		this.configurationType = 0x00;
	}
	
	/**
	 * Used for configuring the Application default key and its version. 
	 * Configuration type is set to 0x01 if Application default key needs to be configured
	 * @param defaultKey to set application default key (at most 24 bytes)
	 * @param keyVersion to set application default key version (single byte)
	 */
	public void setAppDefaultKey(byte[] defaultKey,byte keyVersion) {
		appDefaultKey = defaultKey;
		appDefaultKeyVersion = keyVersion;
		configurationType = 0x01;
	}
	
	/**
	 * Updates ATS on PICC.
	 * Configuration type is set to 0x02 if ATS needs to be configured on the card
	 * @param tempATS contains the ATS bytes
	 */
	public void setATS(byte[] tempATS) {
		ats = tempATS;
		configurationType = 0x02;
	}
	
	/**
	 * Produces 2 bytes for type 0x00, 26 bytes for type 0x01, and the ATS length + 1 for type
	 * 0x02.
	 */
	byte[] toByteArray(){
		byte[] configData = null;
		int index;
		switch(configurationType){
	
		case 0x00:
			// Bit 1 is random ID and bit 0 is format; with both enabled the result is {0x00,
			// 0x03}.
			byte config = 0x00;
			if(randomIdEnabled)
				config = (byte)(config | 0x02);
			if(formatEnabled)
				config = (byte)(config | 0x01);
			configData = new byte[]{configurationType,config};
			break;
		case 0x01:
			// The key occupies indices 1 to 24 and is zero-padded when shorter; a key over 24
			// bytes fails with an index error. The version is always at index 25.
			configData = new byte[26];
			configData[0] = configurationType;
			for (index = 1; index <= appDefaultKey.length; index++) {
				configData[index] = appDefaultKey[index -1];
			}
			configData[25] = appDefaultKeyVersion;
			break;
		case 0x02:
			configData = new byte[ats.length+1];
			configData[0] = configurationType;
			for (index = 1; index <= ats.length; index++) {
				configData[index] = ats[index - 1];
			}
			break;
		}
		return configData;
	}
}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * Each setter selects one configurationType, and toByteArray encodes only that type. Only the last
 * setter called before serializing takes effect.
 */
public class EV2PICCConfigurationSettings extends EV1PICCConfigurationSettings {
	
	private boolean vcConfigurationEnabled = false;
	private boolean picConfigurationEnabled = false;
	
	private byte sak1 ;
	private byte sak2 ;

	private boolean secureMessagingOption1 = false;
	private boolean secureMessagingOption2 = false;
	private boolean secureMessagingOption3 = false;
	
	private byte pcdCap1 ;
	private byte pcdCap2 ;
	private byte pcdCap3 ;
	
	private byte[] vcIID;
	private byte[] isoDfName;
	byte[] miSmartParam1, miSmartParam2;

	KeyType keyType;
	IKeyData keyData;
	/**
	 * Prepares a PICC configuration setting to configure VC and PIC settings.
	 * The random ID and format settings are sent along with it. 
	 * @param vcConfigurationEnabled True if VC should be enabled.
	 * @param picConfigurationEnabled True if PIC should be enabled.
	 */
	public void setVCAndPICConfigurations(boolean vcConfigurationEnabled, boolean picConfigurationEnabled){
		this.vcConfigurationEnabled = vcConfigurationEnabled;
		this.picConfigurationEnabled = picConfigurationEnabled;
		// Type 0 also encodes the randomIdEnabled and formatEnabled values inherited from EV1.
		this.configurationType = 0x0;
	}
	
	/**
	 * Prepares the settings to changed the SAK values of the card.
	 * Note that both the values need to be set appropriately.
	 * @param sak1 The new SAK1 value.
	 * @param sak2 The new SAK2 value.
	 */
	public void setSAK(byte sak1, byte sak2) {
		this.sak1 = sak1;
		this.sak2 = sak2;
		this.configurationType = 0x3;
	}
	
	/**
	 * Prepares the secure messaging configuration. 
	 * @param secureMessagingOption1 The first secure messaging option.
	 * @param secureMessagingOption2 The second secure messaging option.
	 * @param secureMessagingOption3 The third secure messaging option.
	 */
	public void setSecureMessagingConfig(boolean secureMessagingOption1,
			boolean secureMessagingOption2, boolean secureMessagingOption3) {
		this.secureMessagingOption1 = secureMessagingOption1;
		this.secureMessagingOption2 = secureMessagingOption2;
		this.secureMessagingOption3 = secureMessagingOption3;
		this.configurationType = 0x4;
	}
	
	/**Configures the PCD Capabilities.
	 * @param pcdCap1 The value of PCD Capability 1
	 * @param pcdCap2 The value of PCD Capability 2
	 * @param pcdCap3 The value of PCD Capability 3
	 */
	public void setPCDCap(byte pcdCap1, byte pcdCap2, byte pcdCap3) {
		this.pcdCap1 = pcdCap1;
		this.pcdCap2 = pcdCap2;
		this.pcdCap3 = pcdCap3;
		this.configurationType = 0x5;
	}
	
	/**Sets the Virtual Card Identifier(VCIID).
	 * @param vcIID The Virtual card Identifier data
	 */
	public void setVCIID(byte[] vcIID) {
		this.vcIID = vcIID;
		this.configurationType = 0x6;
	}
	/**Sets the ISO DF Name.
	 * @param isoDfName The ISO DF Name.
	 */
	public void setISODFName(byte[] isoDfName) {
		this.isoDfName = isoDfName;
		// VCIID, ISO DF name and the MISmart parameters all share type 6. In toByteArray, vcIID
		// takes precedence, then isoDfName, then the MISmart parameters, so the later setters
		// clear the earlier ones.
		this.vcIID = null;
		this.configurationType = 0x6;
	}
	
	/**Sets the ISO DF Name for the MISmart application.
	 * @param keyData The key data.
	 * @param keyType The key type.
	 * @param miSmartParam1 The first MISmart parameter.
	 * @param miSmartParam2 The second MISmart parameter, sent as the ISO DF Name.
	 */
	public void setISODFNameForMiSmartApplication(IKeyData keyData, KeyType keyType, byte[] miSmartParam1,
				byte[] miSmartParam2) {
		this.keyData = keyData;
		this.keyType = keyType;
		this.miSmartParam1 = miSmartParam1;
		this.miSmartParam2 = miSmartParam2;
		this.vcIID = null;
		this.isoDfName = null;
		this.configurationType = 0x6;
	}
	
	@Override
	final byte[] toByteArray() {
		byte[] configBytes = null;
		byte configFlags = 0x0;
		switch(configurationType){
		case 0x0:
			// The flag bits are 0x8 VC, 0x4 PIC, 0x2 random ID and 0x1 format. VC plus format
			// gives 0x09.
			if(vcConfigurationEnabled)configFlags |= 0x8;
			if(picConfigurationEnabled)configFlags |= 0x4;
			if(randomIdEnabled)configFlags |= 0x2;
			if(formatEnabled)configFlags |= 0x1;
			configBytes = new byte[]{configurationType,configFlags};
			break;
		case 0x1:
			configBytes = new byte[26];
			configBytes[0] = configurationType;
			// The frame is 26 bytes: the type, the key from index 1, and the version at index 25.
			// A key longer than 24 bytes overruns into or past index 25, and a shorter key leaves
			// zero padding.
			for(int i = 1 ; i <=appDefaultKey.length;i++){
				configBytes[i] = appDefaultKey[i-1];
			}
			configBytes[25] = appDefaultKeyVersion;
			break;
		case 0x2:
			configBytes = new byte[ats.length+1];
			configBytes[0] = configurationType;
			for(int i = 1 ; i <=ats.length ; i ++){
				configBytes[i] = ats[i-1];
			}
			break;
		case 0x3:
			configBytes = new byte[]{configurationType,sak1,sak2};
			break;
		case 0x4:
			// Byte 1 is always zero. The three options sit in byte 2 as 0x04, 0x02 and 0x01.
			if(secureMessagingOption1)configFlags |= 0x4;
			if(secureMessagingOption2)configFlags |= 0x2;
			if(secureMessagingOption3)configFlags |= 0x1;
			configBytes = new byte[]{configurationType,0x0,configFlags};
			break;
		case 0x5:
			// The frame is 11 bytes, with the capabilities at offsets 4, 9 and 10. All other bytes
			// are zero.
			configBytes = new byte[11];
			configBytes[0] = this.configurationType;
			configBytes[4] = pcdCap1;
			configBytes[9] = pcdCap2;
			configBytes[10] = pcdCap3;
			break;
		case 0x6:
			if(vcIID!=null) {
				// The frame is 18 bytes: the type, a length byte, then up to 16 data bytes, zero
				// padded. Longer data makes arraycopy throw IndexOutOfBoundsException.
				configBytes = new byte[2 + 16];
				configBytes[0] = configurationType;
				configBytes[1] = (byte) vcIID.length;
				System.arraycopy(vcIID, 0, configBytes, 2, vcIID.length);
			}
			else if(isoDfName!=null) {
				configBytes = new byte[2 + 16];
				configBytes[0] = configurationType;
				configBytes[1] = (byte) isoDfName.length;
				System.arraycopy(isoDfName, 0, configBytes, 2, isoDfName.length);
			}
			else if(miSmartParam1!=null && miSmartParam2!=null){
				configBytes = new byte[26];
				configBytes[0] = configurationType;
				configBytes[1] = (byte) miSmartParam2.length;
				System.arraycopy(miSmartParam2, 0, configBytes, 2, miSmartParam2.length);
			}
		}
		// This is null for type 6 when no data was set, and for any type not handled above.
		return configBytes;
	}
}

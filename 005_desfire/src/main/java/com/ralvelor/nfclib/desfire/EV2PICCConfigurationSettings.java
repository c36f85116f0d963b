package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * configOption is shared with the parent and selects the block that toByteArray writes. Every
 * setter here overwrites it, so only the data of the last setter called is serialized.
 */
public class EV2PICCConfigurationSettings extends EV1PICCConfigurationSettings {

	boolean virtualCardConfigurationEnabled = false;

	boolean picConfigurationEnabled = false;
	
	byte sakFirstByte;
	
	byte sakSecondByte;

	boolean secureMessagingFlag1 = false;

	boolean secureMessagingFlag2 = false;

	boolean secureMessagingFlag3 = false;
	
	byte pcdCapability1;
	
	byte pcdCapability2;

	byte pcdCapability3;

	byte[] vcIdentifier = null;

	byte[] isoDfName = null;
	
	byte[] miSmartFirstBytes;

	byte[] miSmartSecondBytes;

	KeyType keyType;

	IKeyData keyData;
	/**
	 * Constructor
	 */
	public EV2PICCConfigurationSettings(){
	}
	
	/** 
	 * This function sets the virtual card configuration and pic configuration
	 * @param virtualConfigurationEnabled 		Enable Virtual card configuration
	 * @param piccConfigurationEnabled 			Enable PIC configuration
	 */
	public void setVCAndPICConfigurations(boolean virtualConfigurationEnabled,boolean piccConfigurationEnabled){
		virtualCardConfigurationEnabled = virtualConfigurationEnabled;
		picConfigurationEnabled = piccConfigurationEnabled;
		// Option 0 also packs randomIdEnabled and formatCardDisabled from the parent into the same
		// byte.
		configOption = 0;
		
	}
	
	/** 
	 * This function sets the SAK 
	 * @param sakFirstByte 		SAK 1 Byte
	 * @param sakSecondByte 	SAK 2 Byte
	 */

	public void setSAK(byte sakFirstByte,byte sakSecondByte){
		this.sakFirstByte = sakFirstByte;
		this.sakSecondByte = sakSecondByte;
		configOption = 3;
	}
	
	/** 
	 * This function sets the secure messaging configuration 
	 * @param lenCapability 			Secure Messaging Flag 1
	 * @param ridRequest 				Secure Messaging Flag 2
	 * @param pcdCapabilityRequest 		Secure Messaging Flag 3
	 */
	public void setSecureMessagingConfig(boolean lenCapability,boolean ridRequest,boolean pcdCapabilityRequest){
		secureMessagingFlag1 = lenCapability;
		secureMessagingFlag2 = ridRequest;
		secureMessagingFlag3 = pcdCapabilityRequest;
		configOption = 4;
	}
	
	/** 
	 * This function sets the PCD capability.
	 * @param pcdCapability1 PCD Capability Value.
	 * @param pcdCapability2 PCD Capability Value.
	 * @param pcdCapability3 PCD Capability Value.
	 */
	public void setPCDCap(byte pcdCapability1, byte pcdCapability2,
			byte pcdCapability3){
		this.pcdCapability1 = pcdCapability1;
		this.pcdCapability2 = pcdCapability2;
		this.pcdCapability3 = pcdCapability3;
		configOption = 5;
	}
	
	/** 
	 * This function sets the VC IID
	 * @param vcId VC IID.
	 */
	
	public void setVCIID(byte[] vcId){
		// toByteArray takes vcIdentifier first, then isoDfName, then the MiSmart data; the
		// setters of the later ones clear the earlier ones, so the last call wins.
		this.vcIdentifier = vcId;
		configOption = 6;
	}
	
	/** 
	 * This function sets the ISO DF Name 
	 * @param isoDFNameData ISO DF Name.
	 */
	public void setISODFName(byte[] isoDFNameData){
		isoDfName = isoDFNameData;
		vcIdentifier = null;
		configOption = 6;
	}
	
	/** 
	 * This function sets the ISO DF name data for the MiSmart application.
	 * Only the second byte array is serialized, and only when the first one is set.
	 * @param defaultDFName Key data.
	 * @param keyType Key type.
	 * @param appSettings First byte array.
	 * @param appLockStatus Second byte array.
	 */
	public void setISODFNameForMiSmartApplication(IKeyData defaultDFName,KeyType keyType, byte[] appSettings,byte[] appLockStatus){
		keyData = defaultDFName;
		this.keyType = keyType;
		miSmartFirstBytes = appSettings;
		miSmartSecondBytes = appLockStatus;
		vcIdentifier = null;
		isoDfName = null;
		configOption = 6;
	}
	
	/**
	 * Serializes the configuration chosen by the last setter: the option byte followed by its data.
	 * Returns null for an unknown option or missing data.
	 */
	@Override
	byte[] toByteArray(){
		byte tempByte = 0;
		byte[] temp = null;
		switch(configOption){
		case 2:
			temp = new byte[ats.length+1];
			temp[0] = configOption;
			for(int i=1;i<=ats.length;i++){
				temp[i] = ats[i-1];
			}
			break;
		case 1:
			// The layout is the option byte, then the key from index 1, then the version at index
			// 25. A key shorter than 24 bytes leaves zero padding.
			temp = new byte[26];
			temp[0] = configOption;
			for(int i=1;i<=defaultKey.length;i++){
				temp[i] = defaultKey[i-1];
			}
			temp[25] = defaultKeyVersion;
			break;

		case 0:
			if(virtualCardConfigurationEnabled){
				// For example, VC enabled with random ID on gives {0x00, 0x0A}.
				tempByte |= 0x08;
			}
			if(picConfigurationEnabled){
				tempByte |=0x04;
			}
			if(randomIdEnabled){
				tempByte |= 0x02;
			}
			if(formatCardDisabled){
				tempByte |=0x01;
			}
			temp = new byte[]{configOption,tempByte};
			
			break;
		case 3:
			temp = new byte[]{configOption,sakFirstByte,sakSecondByte};
			break;
		case 4:
			if(secureMessagingFlag1){
				tempByte |= 0x04;
			}
			if(secureMessagingFlag2){
				tempByte |=0x02;
			}
			if(secureMessagingFlag3){
				tempByte |=0x01;
			}
			// Byte 1 is always zero. The three flags sit in byte 2 as 0x04, 0x02 and 0x01.
			temp = new byte[]{configOption,0,tempByte};
			break;
		case 5:
			// The length is fixed at 11 bytes. The capabilities go to indices 4, 9 and 10, and all
			// other bytes after the option stay zero.
			temp = new byte[11];
			temp[0] = configOption;
			temp[4] = pcdCapability1;
			temp[9] = pcdCapability2;
			temp [10] = pcdCapability3;
			break;
		case 6:
			if(vcIdentifier != null){
				// Eighteen bytes hold the option, a length byte and up to 16 data bytes, zero
				// padded. A longer array makes System.arraycopy throw IndexOutOfBoundsException.
				temp = new byte[18];
				temp[0] = configOption;
				temp[1] = (byte) vcIdentifier.length;
				System.arraycopy(vcIdentifier, 0, temp, 2, vcIdentifier.length);
				
			}  
			
			else if(isoDfName != null){
				temp = new byte[18];
				temp[0] = configOption;
				temp[1] = (byte) isoDfName.length;
				System.arraycopy(isoDfName, 0, temp, 2, isoDfName.length);
			}
			
			
			else if(miSmartFirstBytes != null){
				if (miSmartSecondBytes != null) {
					// Twenty-six bytes leave room for the option, a length byte and up to 24 bytes
					// of miSmartSecondBytes.
					temp = new byte[26];
					temp[0] = configOption;
					temp[1] = (byte) miSmartSecondBytes.length;
					System.arraycopy(miSmartSecondBytes, 0, temp, 2,
							miSmartSecondBytes.length);
				} else
					return null;
			}
			else{
				return null;
			}
			break;
		}
		return temp;
	}
}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * The <b>EV3CPICCConfigurationSettings</b> class describes the settings which are stored 
 * in the data block sent with Set Configuration (Load Configuration) command for EV3C.
 * <br> 
 * <b>An Object of this class can be created</b> and the 
 * <br>
 * parameters of Set Configuration can be set using this object <br>
 *
 */
public class EV3CPICCConfigurationSettings extends EV3PICCConfigurationSettings {

    boolean nuidEnabled;

    /**
     * Sets whether NUID is enabled.
     * @param enableNUID true if NUID is enabled, false otherwise
     */
    public void setEnableNUID(boolean enableNUID) {
        this.nuidEnabled = enableNUID;
        //Set the command code for NUID
        this.commandCode = 0x00;
    }
	
	/**
	  * Gets the byte array for the corresponding Set Configuration command settings. 
	  *
	  * @return	 byte[] containing Set Configuration Settings to be written in PICC configuration file,
	  *          or null for an unsupported command code
	 */
	@Override
	byte[] toByteArray(){
		byte[] commandSettings = null;
		
		switch(this.commandCode){
			case 2:
				commandSettings  = new byte[this.customBytes.length + 1];
				commandSettings[0] = this.commandCode;
				for(int index=1; index <= this.customBytes.length; index++){
					commandSettings[index] = this.customBytes[index-1];
				}
				break;
				
			/**
			  * Concatenate 
			  * 1) commandCode
			  * 2) zero byte
			  * 3) secureMessagingCapability1
			  */
			case 4:
				byte secureMessagingCapability1 = 0x00;

				if(this.secureMessagingFlag1){
					secureMessagingCapability1 |= 0x04;
				}
				if(this.secureMessagingFlag2){
					secureMessagingCapability1 |= 0x02;
				}
				if(this.secureMessagingFlag3){
					secureMessagingCapability1 |= 0x01;
				}
				
				commandSettings = new byte[]{this.commandCode, (byte)0x00 ,secureMessagingCapability1};
				break;
				
			/**
			  * 11 bytes: commandCode followed by the parameter bytes at
			  * positions 2, 4, 6, 9 and 10, all other bytes are zero
			  */
			case 5:
				commandSettings = new byte[11];
				commandSettings[0] = this.commandCode;
				commandSettings[2] = this.parameterByte2;
				commandSettings[4] = this.parameterByte4;
				commandSettings[6] = this.parameterByte6;
				commandSettings[9] = this.parameterByte9;
				commandSettings[10] = this.parameterByte10;
				break;
				
			/**
			  * Concatenate 
			  * 1) commandCode
			  * 2) length of the data block
			  * 3) the first data block that is set
			  */
			case 6:
				if(this.primaryBlock != null){
					commandSettings = new byte[18];
					commandSettings[0] = this.commandCode;
					commandSettings[1] = (byte)this.primaryBlock.length;
					System.arraycopy(this.primaryBlock, 0, commandSettings, 2, this.primaryBlock.length);
				}else if(this.secondaryBlock != null){
					commandSettings = new byte[18];
					commandSettings[0] = this.commandCode;
					commandSettings[1] = (byte)this.secondaryBlock.length;
					System.arraycopy(this.secondaryBlock, 0, commandSettings, 2, this.secondaryBlock.length);
				}else if(this.tertiaryBlock != null && this.extendedBlock != null){
					commandSettings = new byte[26];
					commandSettings[0] = this.commandCode;
					commandSettings[1] = (byte)this.extendedBlock.length;
					System.arraycopy(this.extendedBlock, 0, commandSettings, 2, this.extendedBlock.length);
				}
				break;
				
			/**
			  * Concatenate 
			  * 1) commandCode
			  * 2) sakFirstByte 
			  * 3) sakSecondByte 
			  */
			case 3:
				commandSettings = new byte[]{this.commandCode, this.sakFirstByte, this.sakSecondByte};
				break;
			
			/**
	         * Concatenate 
	         * 1) commandCode
	         * 2) trailingBytes 
	         * 3) extraByte as the last of 26 bytes
	         */
			case 1:
				commandSettings = new byte[26];
				commandSettings[0] = this.commandCode;
				for(int index=1; index <= trailingBytes.length; index++){
					commandSettings[index] = this.trailingBytes[index-1];
				}
				commandSettings[25] = extraByte;
				break;
			
			/**
			  * Concatenate 
			  * 1) commandCode
			  * 2) combination of orOf bit settings
			  */
			case 0:
				byte anticollisionCombination = 0x00; 		
				if(nuidEnabled)
					anticollisionCombination |= 0x40;
				if(this.virtualCardConfigurationEnabled)
					anticollisionCombination |= 0x08;
				if(this.picConfigurationEnabled)
					anticollisionCombination |= 0x04;
				if(this.virtualCardEnabled){
					if(this.useLegacyRandomID){
						anticollisionCombination |= 0x22;
					}else{
						anticollisionCombination |= 0x02;
					}
				}
				if(this.anticollisionOptionEnabled){
					anticollisionCombination |= 0x01;
				}
				
				commandSettings = new byte[2];
				commandSettings[0] = this.commandCode;
				commandSettings[1] = anticollisionCombination;
				
				break;
			case 12 :
				int atqaLength = atqa.length;
				if(atqaLength == 2){
					commandSettings = new byte[atqaLength + 1];
					commandSettings[0] = this.commandCode;
					for(int index=1; index <= atqa.length; index++){
						commandSettings[index] = atqa[index-1];
					}
				}else{
					throw new UsageException(lengthErrorMessage);
				}
				break;
				
			default:break;
		}
	
		return commandSettings;
	}

	private static final String lengthErrorMessage;
	static{
		char[] page = "".toCharArray();
		int pageIndex=0;
		for(int i=0, length=page.length;length>i;i++){
			page[i] = (char)(((char)page[i])^(pageIndex%5==0?(int)0x70:(pageIndex%5==1?0x31:(pageIndex%5==2?0x72:(pageIndex%5==3?0x1D:0x46)))));
			pageIndex++;
		}
		  
		lengthErrorMessage = new String(page).intern();
	}

}

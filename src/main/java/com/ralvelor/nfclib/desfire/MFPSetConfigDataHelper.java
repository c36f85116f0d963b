package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

/**
 * This Class provides the GSC Card specific Contents generator API.
 * This Class should be used only with MFP SetConfig command
 */
public final class MFPSetConfigDataHelper
{

    /**
     * Instructs PICC to enable random ID in the UID and SEL_RES responses. 
     * For the random ID option the actual UID must not be used. Please Note that this key type options are 
     * applicable only for GSC Card.
     * @param randomIDEnabled Boolean variable to enable/Disable Random ID
     * @param type RandomIDType {@link MFPCard.RandomIDType} for the PICC configuration.   
     * @return Settings for PICCConfiguration  
     * @throws UsageException
     */
    public static byte[] generatePICCConfiguration(boolean randomIDEnabled, MFPCard.RandomIDType type)    {            
        byte piccConfig = 0;

        if (randomIDEnabled && type == null)
            throw new UsageException("Invalid Parameters! {RandomIDType}");
        
        byte randomID = 0x22;
        byte isoCompliant = 0x02;


        if(randomIDEnabled) {
            switch (type) {
            case ISOCompliantRandomID:
                piccConfig =  (byte) (piccConfig | isoCompliant);
                break;
            case LegacyRandomID:
                piccConfig = (byte) (piccConfig | randomID);
                break;

            default:
                piccConfig = (byte) (piccConfig);
                break;
            }
        }

		byte[] configData = new byte[2];
		configData[0] = (byte) (0 & 0x00FF);
		configData[1] = (byte) (piccConfig & 0x00FF);
        return configData;
    }

	/**
     * Instructs PICC to to Enable or disable secure messaging. 
     * @param enable boolean, true if secure messaging is required, false otherwise.
     * @return  Settings for Secure Messaging   
     * @throws UsageException
     */
    public static byte[] generateSecureMessagingConfig(boolean enable)    {
        byte command = 0x04;
        byte[] secureMessaging = new byte[2];
        if(enable)
            secureMessaging[1] = 0x04;
        else 
            secureMessaging[1] = 0x00;
        
        secureMessaging[0] = 0x00;
        return CustomModules.getUtility().append(command, secureMessaging);
    }

	/**
     * Configures the failed authentication counters for the application key and for the PICC master key
     * With the same counter settings (limit and negative flag). Once the limit is reached 
     * the PICC responds with permission denied for each authentication error. 
     * To reactivate the PICC call this method to re-enable the display function.
     * Please Note that this setting is applicable only for GSC cards. 
     * @param enableLimitCredit boolean !!
     * @param attemptLimit int !!
     * @param timeoutValue int
     * @return Settings for Number of attempts allowed for limited credit
     * @throws UsageException
     */
    public static byte[] generateFailedAuthenticationCounterConfig(boolean enableLimitCredit, int attemptLimit, int timeoutValue) 
    {
        SecureSessionData.validateLimitedCredit(enableLimitCredit,attemptLimit, timeoutValue );
        byte command = 0x0a;       
        byte[] limitedCreditConfig;
        limitedCreditConfig = new byte[6];
        byte[] attemptCounter;
        byte[] timer;
        attemptCounter = CustomModules.getUtility().intToBytes(attemptLimit, 2);
        timer = CustomModules.getUtility().intToBytes(timeoutValue, 2);

        byte isCreditLimitEnable = 0;
        
        if(enableLimitCredit)
        {
        	isCreditLimitEnable = (byte)(isCreditLimitEnable | 0x01);
        }

        limitedCreditConfig[0] = command;
        limitedCreditConfig[1] = isCreditLimitEnable;
        System.arraycopy(attemptCounter, 0, limitedCreditConfig, 2, 2);
        System.arraycopy(timer, 0, limitedCreditConfig, 4, 2);
        return limitedCreditConfig;
    }

    /**
     * Configures the PICC hardware option like standard back modulation or strong back modulation. 
     * Please note that this configuration option is applicable only for GSC Card.
     * @param option  HardwareOption { @link MFPCard.HardwareOption }
     * @return return value to as per configuration
     */
    public static byte[] generateHardwareConfigData(MFPCard.HardwareOption option) {
        byte command = 0x0b;
        byte hardwareOption = 0x00;
        switch (option) {
        case StrongBackModulation:
            hardwareOption = (byte) (hardwareOption | 0x01);
            break;
        default:
            hardwareOption = (byte) (hardwareOption | 0x00);
            break;
        }
        byte[] hardwareSetting = new byte[2];
        hardwareSetting[0] = command;
                hardwareSetting[1] = hardwareOption;
        return hardwareSetting;
    }

    /**
     * Configures the card to support native MF4Mobile application.
     * @param enable
     * @param data data[0] corresponds to UseCase_MifareDesfire
     * data[1] corresponds to UseCase_ISO7816
     */
    public static byte[] generateCapabilityDataConfig(boolean enable, byte[] data) 
    {
        byte[] capabilityData = new byte[11];
        byte command = 0x05;
        capabilityData[0] = command;
        if(enable == true)
            capabilityData[5] = 0x02;
        capabilityData[9] = data[0];
		capabilityData[10] = data[1];
        return capabilityData;
    }

    /**
     * Enables or disables the Tag Tamper. Also, applies tag tamper permission.
     * @param enable enable or disable TagTamper configuration
     * @param permission TagTamperPermission for the TagTamper configuration.
     * @return Bytes to be send to configure TagTamper configuration
     */
    public static byte[] generateTagTamperConfigData(boolean enable, byte permission) 
    {
        byte[] tagTamperConfigData = new byte[3];
        tagTamperConfigData[0] = (byte) 0x07;     
        if(enable)
            tagTamperConfigData[1] = (byte) 0x01;
        else
            tagTamperConfigData[1] = (byte) 0x00;
        tagTamperConfigData[2] = permission;
        return tagTamperConfigData;
    }

    /**
     * Generates the byte array content which is required to issue the RenameFile command. 
     * 
     * @param configFileRenaming { @link FileRenamingConfigurationStructure } 
     * @return byte array for the File renaming configuration.
     */
    public static byte[] generateSetConfigDataForRenameFile(FileRenamingConfigurationStructure configFileRenaming) {
        byte[] configData = null;
        if (configFileRenaming == null)
            throw new UsageException("Invalid Parameters! configFileRenaming structure !!");
        if ((configFileRenaming.getFirstFileOldNumber() == -1 && configFileRenaming.getFirstFileNewNumber() != -1) 
        || (configFileRenaming.getFirstFileNewNumber() == -1 && configFileRenaming.getFirstFileOldNumber() != -1)
        || (configFileRenaming.getFirstFileNewNumber() == -1 && configFileRenaming.getFirstFileOldNumber() == -1)) 
            throw new UsageException("Invalid Parameters! configFileRenaming {First File Old and New Number} !!");
        if (configFileRenaming.getFirstFileOldNumber() < 0 
                || configFileRenaming.getFirstFileOldNumber() > 31)
            throw new UsageException("Invalid Parameters! {First file Old Number}");
        if (configFileRenaming.getFirstFileNewNumber() < 0
                || configFileRenaming.getFirstFileNewNumber() > 31)
            throw new UsageException("Invalid Parameters! {First file New Number}");
        if ((configFileRenaming.getSecondFileOldNumber() == -1 && configFileRenaming.getSecondFileNewNumber() != -1) 
            || (configFileRenaming.getSecondFileNewNumber() == -1 && configFileRenaming.getSecondFileOldNumber() != -1)) 
            throw new UsageException("Invalid Parameters! configFileRenaming {Second File Old and New Number} !!");
        if (configFileRenaming.getSecondFileOldNumber() != -1 
                && (configFileRenaming.getSecondFileOldNumber() < 0
                || configFileRenaming.getSecondFileOldNumber() > 31))
            throw new UsageException("Invalid Parameters! {Second file Old Number}");
        if (configFileRenaming.getSecondFileNewNumber() != -1 
                && (configFileRenaming.getSecondFileNewNumber() < 0
                || configFileRenaming.getSecondFileNewNumber() > 31))
            throw new UsageException("Invalid Parameters! {Second file New Number}");
        if (configFileRenaming.getFirstFileNewID() != null) {
            if (configFileRenaming.getFirstFileNewID().length != 2) 
                throw new UsageException("Invalid Parameters! configFileRenaming {Invalid First File new ID length} !!");
            if (Arrays.equals(configFileRenaming.getFirstFileNewID(), new byte[] {0x00,0x00})
                || Arrays.equals(configFileRenaming.getFirstFileNewID(), new byte[] {})
                || Arrays.equals(configFileRenaming.getFirstFileNewID(), new byte[] {})
                || Arrays.equals(configFileRenaming.getFirstFileNewID(), new byte[] {(byte)0xFF,(byte)0xFF} ))
                throw new UsageException("Invalid Parameters! configFileRenaming {Invalid First File ID} !!");
        }
        if (configFileRenaming.getSecondFileNewID() != null && configFileRenaming.getFirstFileNewID() == null) 
            throw new UsageException("Invalid Parameters! configFileRenaming {Invalid First File new ID } !!");
        if (configFileRenaming.getFirstFileNewID() != null && configFileRenaming.getSecondFileOldNumber() != -1 
        && configFileRenaming.getSecondFileNewNumber() != -1 && configFileRenaming.getSecondFileNewID() == null) 
            throw new UsageException("Invalid Parameters! configFileRenaming {Invalid First File new ID } !!");
        if (configFileRenaming.getSecondFileNewID() != null) {
            if (configFileRenaming.getSecondFileNewID().length != 2) 
                throw new UsageException("Invalid Parameters! configFileRenaming {Invalid Second File new ID length} !!");
            if (Arrays.equals(configFileRenaming.getSecondFileNewID(), new byte[] {0x00,0x00})
                || Arrays.equals(configFileRenaming.getSecondFileNewID(), new byte[] {})
                || Arrays.equals(configFileRenaming.getSecondFileNewID(), new byte[] {})
                || Arrays.equals(configFileRenaming.getSecondFileNewID(), new byte[] {(byte)0xFF,(byte)0xFF}))
                throw new UsageException("Invalid Parameters! configFileRenaming {Invalid Second File ID} !!");
        }
        boolean newFileSelectionKey = configFileRenaming.getSecondFileNewNumber() != -1;
        boolean newFIDSelectionKey = configFileRenaming.getFirstFileNewID() != null||
        configFileRenaming.getSecondFileNewID() != null;
        int offset = 2;
        byte valueSelect = 0x00;
        int byteLength = 2;
        if (newFIDSelectionKey) {
            valueSelect = (byte) (valueSelect | 0x01);
            byteLength = 4;
        }
        if (newFileSelectionKey) {
            valueSelect = (byte) (valueSelect | 0x02);
            int iLength = 2;
            if (newFIDSelectionKey)
                iLength = 4;
            byteLength += iLength;
        }
        System.out.println("Total Length:" + byteLength);
        configData = new byte[byteLength + 2];
        configData[0] = 0x08; // configuration command
        configData[offset - 1] = valueSelect;
        configData[offset++] = configFileRenaming.getFirstFileOldNumber();
        configData[offset++] = configFileRenaming.getFirstFileNewNumber();
        if (newFIDSelectionKey) {
            byte[] byteFID = CustomModules.getUtility().reverseBytes(
                    configFileRenaming.getFirstFileNewID());
            System.arraycopy(byteFID, 0, configData, offset, byteFID.length);
            offset += 2;
        }
        if (newFileSelectionKey) {
            configData[offset] = configFileRenaming.getSecondFileOldNumber();
            offset++;
            configData[offset] = configFileRenaming.getSecondFileNewNumber();
            if (newFIDSelectionKey) {
                byte[] byteFID = CustomModules.getUtility().reverseBytes(
                        configFileRenaming.getSecondFileNewID());
                System.arraycopy(byteFID, 0, configData, (offset + 1),
                        byteFID.length);
            }
        }
        return configData;
    }
    
    /**
     * Generates the byte array to issue Set Configuration Command on Value file for setting following configurations.
     * <br/><br/>FreeGetValue Key - This field defines whether the GetValue command can be issued using the CommMode.Plain.
     * <br/><br/>LimitedCredit Key if this key is enabled then the credit command is enabled/disabled from any permission level provided the file access is granted. 
     * A limited increase in value is then allowed by subtracting the Limited Credit value from the current file value.
     * After this subtraction, the value is rejected in case of a negative result.
     * The data of LimitedCreditValue is a 4-byte signed integer and LSB is stored first. <br/><br/>
     * 
     * @param valueFileConfig { @link ValueFileConfigurationStructure }
     * @return byte array to be send to card
     */
    public static byte[] generateSetConfigDataForValueFile(ValueFileConfigurationStructure valueFileConfig) {
        byte command = 0x09;
        byte[] byteSendData = null;
        if (valueFileConfig != null) {
            int fileNumber = valueFileConfig.getFileNumber();
            if (fileNumber < 0 || fileNumber > 31)
                throw new UsageException("Invalid Parameters! {fileNumber}");
            if(valueFileConfig.getLowerLimit() > valueFileConfig.getUpperLimit()){
                throw new UsageException("Lower limit must be less than or equal to Upper limit!!!");
            }
            if(valueFileConfig.getValue() < valueFileConfig.getLowerLimit() ||
                    valueFileConfig.getValue() > valueFileConfig.getUpperLimit()){
                throw new UsageException("Value must be in the range (LowerLimit < Value < UpperLimit" );
            }

            byte fid = (byte) valueFileConfig.getFileNumber();
            byte[] lowerLimit;
            byte[] upperLimit;
            byte[] value;

            boolean isGetValueFreeAccess = valueFileConfig.isSetFreeAccessToGetValueCommand();
            boolean enableLimitedCredit = valueFileConfig.isEnableLimitedCreditCommand();
            
            byteSendData = new byte[15];
            int index = 0;

            lowerLimit = CustomModules.getUtility().intToBytes(valueFileConfig.getLowerLimit(), 4);
            upperLimit = CustomModules.getUtility().intToBytes(valueFileConfig.getUpperLimit(), 4);
            value = CustomModules.getUtility().intToBytes(valueFileConfig.getValue(), 4);
            int configuration = 0;
            if(isGetValueFreeAccess == false && enableLimitedCredit == false) {
                configuration = 0;
            } else if(isGetValueFreeAccess == false && enableLimitedCredit == true) {
                configuration = 1;
            } else if(isGetValueFreeAccess == true && enableLimitedCredit == false) {
                configuration = 2;
            } else if(isGetValueFreeAccess == true && enableLimitedCredit == true) {
                configuration = 3;
            }
            byteSendData[index++] = command;
            byteSendData[index++] = fid;
            System.arraycopy(lowerLimit, 0, byteSendData,  index, 4);
            index += 4;
            System.arraycopy(upperLimit, 0, byteSendData,  index, 4);
            index += 4;
            System.arraycopy(value, 0, byteSendData,  index, 4);
            index += 4;
            
            byteSendData[index] = (byte)configuration;
            
            return byteSendData;
           
            
        } else {
            throw new UsageException("Value FIle Configuration cannot be NULL!!!");
        }
    }
}

package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

      /**@class INTAGI2Cplus
       * @brief Generic interface for NTAG I2C plus Functionalities. */
   
     public interface INTAGI2Cplus extends  IOriginalityChecker, INTagI2C{


	 /**
     		  * @fn programPWDPack
     		  
     		  * @brief This function is used to program both a 32-bit password use for authentication (pwd)
     		  * and a 16-bit value returned by ntag i2c plus after successful authentication (pack). <br>
     		  * @param pwd : Proposed password to be use for authentication.
     		  * @param pack : Authentication Acknowledges sent by ntag after successful authentication.
     		  */
	 public void programPWDPack(byte[] pwd, byte[] pack);

	 /**
     		  * @fn enablePasswordProtection
     		  
     		  * @fbrief Enables password protection for read and write mode if flag is true. Also
     		  * defines from which page is the protection applied. 
     		  * @param flag : whether to enable protection or not 
     		  * @param startPage: The page from where protection is required
     		  */
	 public void enablePasswordProtection(boolean flag, int startPage);
	 
	 /**
      		  * @fn setNegativePwdLimit
      		  
      		  * @fbrief Sets the maximum number of negative password authentication tries accepted by ntag i2c plus cards.
      		  * and the maximum negative attempt can be equal to 7. if user is entering a value which is more than
      		  * 7. it will programme ntag I2C plus card as 7 tries (00000111b) & remaining bit will be ignored.
      		  */
	 public void setNegativePwdLimit(byte maxLimit);

		 /**
     		  * @fn authenticatePwd
     		  
     		  * @fbrief Authenticates the password if the password provided by user matches the one stored in the card. 
     		  * @param pwd : Proposed password to be use for authentication.
     		  * @param pack : Authentication Acknowledges sent by ntag after successful authentication
     		  */

	  public void authenticatePwd(byte[] pwd, byte[] pack);
	  
	  /**
      		  * @fn enableConfigPwdProtection
      		  
      		  * @fbrief Enables password protection for memory write operation only if flag is true
      		  
      		  * @param flag : whether to enable password protection  or not for this operation
      		  */
	 public void enableConfigPwdProtection(boolean flag);
	 
	 /**
      		  * @fn fastWrite
      		  
      		  * @fbrief This function performs fast write command by sending bulk of data to the tag. 
      		  
      		  * @param data : Contains start page & bulk of data to be written
      		  */
	 public void fastWrite(byte[] data);

	  /**
      		  * @fn getConfiguration
      		  
      		  * @fbrief This function provides the configuration of the card by reading the 
      		  * (4x4)bytes Configuration register. 
      		  * @return bytes of registers
      		  */
	 public byte[] getConfiguration();
	 
	 /**enablePwdProtection2k
      	 *enable password protection of the first 2k user memory pages.
      	 * @param protectionBit: Element from PasswordProtectionBit enum.<br>
      	 * 
      	 */
	 public void enablePwdProtection2k(NTAGI2Cplus.PasswordProtectionBit protectionBit);

	 /**enablePwdSRAMProtection
    	 *enable password protection of the SRAM in pass-through mode.
    	 * @param protectionValue : Element from PassThroughModePWDProtection enum.<br>
    	 */
	 public void enablePwdSRAMProtection(NTAGI2Cplus.PassThroughModePWDProtection  protectionValue);	 

	 /**enablePwdI2CProtection
	 *enable password protection of the memory access on I2C.
	 * @param protectionValue : Element from ProtectionI2C enum.<br>
	 */

	 public void enablePwdI2CProtection(NTAGI2Cplus.ProtectionI2C  protectionValue);	  


	 /**enableNfcDisSector1
	 *configures the NFC access to sector 1.
	 * @param option : Element from NfcDisSec1 enum.<br>
	 */
	 public void enableNfcDisSector1(NTAGI2Cplus.NfcDisSec1  option);

	 /**readSignature
      	 *This function reads 32 bytes of ECC signature of the UID from pages 0x1B to 0x1F 
      	 
      	 */
	 public byte[] readSignature();

	 /**
	  * This function returns the protection bits of the tag.
	  */
	 public byte[] getProtectionBits();

	  }

package com.ralvelor.nfclib.ntag;

     /**@class INTagI2C
       * @brief Generic interface for NTAG I2C Functionalities. */
   
     public interface INTagI2C extends INTag {

	   
	    /**
	     * @fn getCardDetails
	     * @brief This function return the current properties of the card.
	     * @return CardDetails.
	     */
	  public  NTagI2C.CardDetails getCardDetails();
	    
        /**
   	     * @fn getVersion
   	     * @brief This function returns hardware and software version numbers of the tag.
   	     * @return version information.
   	     */
   	   public  byte[] getVersion();
   	   
   	   /**
   	    * fastRead
   	    * This function performs fast read operation on specified pages of the tag
   	    * @param firstPage : Start page to be read
   	    * @param numberPages : number of pages to be read
   	    * @return Complete data read from card
   	    */
   	    public byte[] fastRead(int firstPage,int numberPages);
   	    
	    /**
	      * @fn sectorSelect
	      * @brief This function  provides to make System Configuration page(0xFF) of the tag as the current operating 
	      * block. This is used for multi block tag
	      * @param sectorNumber :  Sector Select (Block to be set)
	      */
		   public void  sectorSelect(byte sectorNumber);
	       
	    /**
	       * @fn lockBlockOfPage
	       * @brief This function locks the particular block(page), that is given in the parameter
	       * @param pageNo  : page No. to lock the page of tag.
	       */
	      public void    lockBlockOfPage(int pageNo);
	      
	      
	      /**
	       * @fn isBlockOfPageLocked
	       * @brief This function checks whether is locked or not.
	       * @param pageNo  : Page no. to check whether it is locked or not. 
	       * @return True : If the page locked.<br>
	       * 		   False : If page is not locked.
	       */
	       public boolean isBlockOfPageLocked(int pageNo);
		
		  
		/**
		 * @fn blockDynamicLocking
		 * @brief  This function locks the dynamic pages.
		 * @param blockNo blockNo block No that zero base index.for pages 0x08 to 0x0F is blockNo=0 and for pages 0x10 to 
		 * 0x1F is blockNo=1.
		 */
		 public void blockDynamicLocking(int blockNo);	
		 
		 /**
		  * @fn getConfigBytes
		  * @fbrief This function reads the contents of both configuration pages of ntag I2C card. 
		  */
		  public byte[] getConfigBytes();
		  
		  
		  /**
			 * @fn writeConfigBytes
			 * @fbrief Writes both configuration pages of the tag.
			 * @param configPageData : Data for both config pages(16 bytes)
			 */
		   public void writeConfigBytes(byte[] configPageData); 
		   
		   
		   /**
		    * @fn getSessionBytes
		    * @fbrief This function reads the contents of Session pages of ntag I2C card. 
		    */
			public byte[] getSessionBytes(); 
		   
		   /**
		    * @fn enableSoftResetI2cRepeatedStart
		    * @brief Enable Soft reset with I2C repeated start
		    * @param flag Bit to enable or disable the configuration
		    */
		    
		    public void enableSoftResetI2cRepeatedStart(boolean flag);
		    
		    /**
		     * @fn enableI2CClockStretching
		     * @brief  Enable or disable clock stretching for response from the tag on I2C
		     * @param flag Bit to enable or disable the configuration
		     */
		    
		    public void enableI2CClockStretching(boolean flag);
		    
		    
		    /**
		     * @fn enablePassMode
		     * @brief enable passmode of the tag
		     * @param flag Bit to enable or disable the configuration
		     */
		    public void enablePassMode(boolean flag); 
		    
		    
		    
		    /**
		     * @fn enableSRamMirroring
		     * @brief This function is used to enable SRAM mirroring.
		     * @param flag Bit to enable or disable the configuration
		     */
		    
		    public void enableSRamMirroring(boolean flag);
		    
		    /**
		     * @fn setSRamMirrorPage
		     * @brief This function is used to set page for SRAM Mirroring by the tag
		     * @param pageNo Page number to be used for SRAM Mirroring
		     */
		    
		    public void setSRamMirrorPage(int pageNo); 
		    
		    
		    /**
		     * @fn setConfigFDON
		     * @brief To define recall of the configuration bits from EEPROM when the field detection turns on from off. 
		     * @param value Value to Set FDON 
		     */
		    
		    public void setConfigFDON(NTagI2C.FieldDetectOnOptions value);
		    
		    /**
		     * @fn setConfigFDOFF
		     * @brief to define SRAM mirroring behavior when the field is switched off.
		     * @param value value to set FDOFF
		     */
		    
		    public void setConfigFDOFF(NTagI2C.FieldDetectOFFOptions value);
		    
		   
		    
		    /**
		    * @fn enablePassModeDataDirection
		    * @brief Used to make pass mode direction passive. This can be helful to avoid timing issues.
		    * @param flag Bit to make pass mode direction passive
		    */
		    public void enablePassModeDataDirection(boolean flag);
		    
		    
		    /**
		     * @fn readFixedSramMirrorData
		     * @brief If SRAM is not mirrored then this command returns fixed values.
		     * @return fixed ASCII hex string of length 8 bytes
		     */
		    public byte[] readFixedSramMirrorData(); 
		    
		    /**
		     * @fn setLastNDEFPage
		     * @brief This is used to programme last NDEF page of the data section.
		     * @param pageNo
		     */
		    public void setLastNDEFPage(int pageNo);
		    
		    
		    /**
		     * @fn setWatchDogTimer
		     * @brief Used to program Watchdog timer for the host
		     * @param watchDogReset
		     * @param CDRegWriteProtect
		     */
		    
		    public void setWatchDogTimer(byte watchDogReset, byte CDRegWriteProtect);
		    
		    
		    /**
		     * @fn configRegLock
		     * @brief This is used to disable the write access on CD or FD config Reg.
		     * @param regLock
		     */
		    
		    public void configRegLock(byte regLock);
		    
		    
		    /**
		     * @fn makeCardReadOnly
		     * @brief This method makes the card as read only. After executing this command nothing on the card can be modified.
		     *        This operation is irrerversible, the read-only bit will be set permanently.
		     */
		      
		    public void makeCardReadOnly();
		    
		    /**
		     * @fn lockTheBlockingOfAllDynamicPages
		     * @brief  This function provides the feature to block the locking of all dynamic pages, after that no page can be locked or unlocked.
		     */
		    
		    public void  lockTheBlockingOfAllDynamicPages();
    
}

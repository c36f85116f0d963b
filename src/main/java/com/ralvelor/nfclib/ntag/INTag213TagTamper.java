package com.ralvelor.nfclib.ntag;

      /**@class INTag213TagTamper
       * @brief Generic interface for NTAG 213 Tag Tamper Functionalities. */
   
     public interface INTag213TagTamper extends INTag210u{
    
    /**
 	 * @fn lockBlockOfPage
 	 * @brief This function locks the particular block(page), that is given in the parameter
 	 * @param pageNo  : page No. to lock the page of tag.
     */
    public void  lockBlockOfPage(int pageNo);
    
    
    /**
 	 * @fn isBlockOfPageLocked
 	 * @brief This function checks whether is locked or not.
 	 * @param pageNo  : Page no. to check whether it is locked or not. 
 	 * @return True : If the page locked.<br>
 	 * 		   False : If page is not locked.
     */
    boolean   isBlockOfPageLocked(int pageNo);
	
	
	/**
	 * @fn blockDynamicLocking
	 * @brief  This function locks the dynamic pages.
	 * @param blockNo blockNo block No that zero base index.for pages 0x10 to 0x1F is blockNo=0 and for pages 0x20 
	 * to 0x2F is blockNo=1.
	 */
      void   blockDynamicLocking(int blockNo);


	/**
	 * @fn makeCardReadOnly
	 * @brief This method makes the card as read only. After executing this command nothing on the card can be modified. 
	 *        This operation is irrerversible, the read-only bit will be set permanently.
	 */
      @Override
      void  makeCardReadOnly();
      
    /**
     * @fn lockTheBlockingOfAllDynamicPages
     * @brief  This function provides the feature to block the locking of all dynamic pages, after that no page can be locked or unlocked.
     */
     void   lockTheBlockingOfAllDynamicPages ();

     
     /**
      * @fn programPWDPack
      * @brief This function is used to program both a 32-bit password use for authentication (pwd)
      * and a 16-bit value returned by the tag after successful authentication (pack). <br>
      * @param pwd : Proposed password to be use for authentication.
      * @param pack : Authentication Acknowledges sent by ntag after successful authentication.
      */
     public void programPWDPack(byte[] pwd, byte[] pack);

     /**
      * @fn enableMirroring
      * @brief  This function provide to enable the mirror data value with data mode & mirror page number. 
      * @param mirrorType : Type of Mirrors to enable 
      * @param startPage : page from where we have to write mirror data<br>
      * @param byteOffset : byte offset from the page number passed above<br> 
      */
     public void enableMirroring(MirrorType mirrorType, int startPage,byte byteOffset);
     
     /**
      * @fn setMirrorPage
      * @fbrief enable the mirror data value with the mirror page number.
      * @param pageNo : The page no from where the mirror pages start
      */
     public void setMirrorPage(int pageNo);
     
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
     * @fbrief Sets the maximum number of negative password authentication tries accepted by ntag210u cards.
     * and the maximum negative attempt can be equal to 7. if user is entering a value which is more than
     * 7. it will programme NTAG210u card as 7 tries (00000111b) & remaining bit will be ignored.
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
     * @fn getVersion
     * @fbrief api that initiates the exchange of version information between the PCD and the 
     * card. 
     */
    @Override
    public byte[] getVersion();

    /**
     * @fn enableConfigPwdProtection
     * @fbrief Enables password protection for memory write operation only if flag is true
     * @param flag : whether to enable password protection  or not for this operation
     */
    public void enableConfigPwdProtection(boolean flag);
    
    /**
     * @fn readSignature
     * @fbrief  This function reads 32 bytes of ECC signature of the UID.
     */
     @Override
     public byte[] readSignature();
     
     /**
 	 * @fn fastRead
 	 * @fbrief Reads the pages in range startPageNumber to lastPageNumber.<br>
 	 *         For Ex. To retrieve data from page 40 to 45 use startPageNumber=40 lastPageNumber =45.
 	 * @param startPageNumber : Start page number from which data should be read
 	 */
     public byte[] fastRead(int startPageNumber,int lastPageNumber);

     /**
 	  * @fn getConfigBytes
 	  * @fbrief This function reads the contents of both configuration pages of ntag21x card. 
 	  */
 	 public byte[] getConfigBytes();

 	/**
 	 * @fn writeConfigBytes
 	 * @fbrief Writes both configuration pages of the tag.
 	 * @param configPageData : Data for both config pages(16 bytes)
 	 */
 	public void writeConfigBytes(byte[] configPageData); 


 	/**
 	 * @fn lockTheConfiguration
 	 * @brief This method makes AUTHLIM, NFC_CNT_ENABLE, NFC_CNT_PWD_PROT, NFC_CNT_PWD_PROT, MIRROR, 
 	 * RF_UID_MIRROR and PWD write accesss conditions to key_11b
 	 * After executing this command,we can not modify AUTHLIM,MIRROR,PASSWORD,AND PACK bit.If we 
 	 * modify anything at the time can generate a tearing event.  
 	 */

 	public void lockTheConfiguration();



     /**
      * @fn readTTStatus
      * @fbrief Performs the TTStatus command and the response of this command gives the information 
      * about TagTampering configuration and the actual status of the Tag Tamper detection 
      */
     public byte[] readTTStatus();

     /**
      * @fn writeCompatibility
      * @fbrief Each time whenever we change the state of the configuration byte, the application needs to 
      * call this COMPATIBILITY_WRITE command.
      */
     public void writeCompatibility(int startPage,byte[] tt_message);
     
     /**
      * @fn readCounter
      * @fbrief Reads the counter value of the NTAG213TT card
      */
     public byte[] readCounter();
     
     /**
      * @fn writeCustomTTMessage
      * @fbrief With this command, the Originality Check value of the plain tag UID is 
      * transmitted to the custom TT MSG register  
      */
     public void writeCustomTTMessage(byte[] tt_message);
     

     
     /**
      * @fn enableCounter
      * @brief  This function provides to enable the counter validation command.
      * @param flag : if true , function will enable the counter <br>
                 if false, function will disable counter validation bit.
      */
      void enableCounter(boolean flag);
     
     /**
 	  * @fn isPwdAuthenticated
 	  * @brief returns true if password is authenticated against all sectors else false
 	  */
 	 public boolean isPwdAuthenticated();


     

     /**
      * @{@link MirrorType} 
      * @enum MirrorType
       * @brief This enum used to mirror Type & how and where to copy the data. 
       */
    
     public static enum MirrorType
     {
    	 /**
    	  * 	Mirror feature disabled 
    	  */
		 NO_ASCII_MIRROR((byte)0x00),
		 /**
		  * The values form a bit set: 0x01 marks the UID, 0x02 the NFC counter and 0x04 the TT
		  * field, and each combined constant is the OR of the parts in its name. getValue returns
		  * the stored byte, not ordinal(), so reordering constants does not change its result, but
		  * a new constant must keep its byte matching its name. The unqualified MirrorType in
		  * enableMirroring above resolves to this nested enum, not NTag210.MirrorType.
		  */
		 UID_ASCII_MIRROR((byte)0x01),
		 NFC_CNT_ASCII_MIRROR((byte)0x02),
		 /**
		  * 0x03 = 0x01 | 0x02: UID and NFC counter together.
		  */
		 UID_NFC_CNT_ASCII_MIRROR((byte)0x03),
		 /**
		  * TT alone is 0x04, the bit that sets these constants apart from the first four.
		  */
		 TT_ASCII_MIRROR((byte)0x04),
		 UID_TT_ASCII_MIRROR((byte)0x05),
		 /**
		  * 0x06 = 0x02 | 0x04: NFC counter and TT, without the UID.
		  */
		 NFC_CNT_TT_ASCII_MIRROR((byte)0x06),
		 /**
		  * 0x07 = 0x01 | 0x02 | 0x04 is the highest value; every constant fits in the low three
		  * bits, 0 to 7.
		  */
		 UID_NFC_CNT_TT_ASCII_MIRROR((byte)0x07);
    
    	 /**
    	  * The zero initializer is always overwritten by the constructor; the field is not final,
    	  * but nothing here assigns it after construction.
    	  */
    	 private byte value = 0;
    	 
    	 
    	 /**
    	  * Enum constructors are implicitly private, so the eight constants above are the only
    	  * instances; the byte is stored without a range check.
    	  */
    	 MirrorType(byte tag){
    		 value = tag; 
    	 }
	    
    	 /**
    	  * Static and package-private, so only classes in com.ralvelor.nfclib.ntag can read the byte. A
    	  * null argument throws NullPointerException. Nested in an interface, the enum itself is
    	  * implicitly public and static.
    	  */
    	 static byte getValue(MirrorType fileType){
    		 return fileType.value; 
    	 }
		 
     }
     
    

	
       

}

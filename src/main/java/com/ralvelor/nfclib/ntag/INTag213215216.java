package com.ralvelor.nfclib.ntag;

     /**
      * @brief Generic interface for NTAG 213 / 215/216 Functionalities.
      * @class  INTag213215216 
      */
     public interface INTag213215216 extends INTag212 
    {

    
    /**
     * @fn 	getCardDetails
     * @brief This function return the current properties of the card.
     * @return CardDetails.
     */
    @Override
    public NTag210.CardDetails getCardDetails();
    
    /**
	 * @fn counterRead
	 * @brief This function will provide the current value of one way NFC counter.
	 */
     int counterRead();
       
	
	/**
	 * @fn enableCounter
	 * @brief  This function provides to enable the counter validation command.
	 * @param flag : if true , function will enable the counter <br>
	               if false, function will disable counter validation bit.
	 */
	 void enableCounter(boolean flag);
	
	
	/**
	 * @fn enableMirroring
	 * @brief  This function provide to enable the mirror data value with data mode & mirror page number. 
	 * @param mirrorType : Type of Mirrors to enable 
	 * @param startPage : page from where we have to write mirror data<br>
	 * @param byteOffset : byte offset from the page number passed above<br> 
	 */
	@Override
	public void enableMirroring(NTag210.MirrorType mirrorType, int startPage,byte byteOffset);
	
	/**
	 * @fn enableModulation
	 * @brief Enable the modulation of RF for tag detection.
	 * @param flag : if true , function will modulate the signal<br>
	               if false, function will stop modulate the signal
	 */
	
	 void enableModulation(boolean flag);
		 
	 /**
	  * @fn enableCounterPwdProtection
	  * @brief Function to enable counter password protection
	  * @param flag : whether to enable counter password protection or not
	  */
	 public void enableCounterPwdProtection(boolean flag);
	 
	 /**
	  * @fn makeCardReadOnly
	  * @brief This method makes the card as read only. After executing this command nothing on the card can be modified. 
	  *        This operation is irrerversible, the read-only bit will be set permanently.
	  */
	 @Override
	 public void makeCardReadOnly();
	 
	 /**
	  * @fn lockTheBlockingOfAllDynamicPages
	  * @brief  This function provides the feature to block the locking of all dynamic pages, after that no page can be locked or unlocked.
	  */
	 @Override
	 public void lockTheBlockingOfAllDynamicPages ();



	  /**
	   * 
	   * @fn setMemProtectionAndPwdVerificationForReadWriteAccess
	   * @brief this function provide to set READ/ WRITE proction for the operation like<br>
	   * Read Only, Read & Write.
	   * @param startPage : start page from which protection will be applied<br>
	   * @param isProtected : if true, then establish the protection on the card
	   */
	   public void setMemProtectionAndPwdVerificationForReadWriteAccess(byte startPage,boolean isProtected);
	  
	  /**
	   * 
	   * @fn setStartPageAddressForPwdAuth
	   *  
	   * @brief this function sets the start page from which password authentication is required.
	   * @param startPage 
	   */
	    public void setStartPageAddressForPwdAuth(byte startPage); 
	    
	    /**
	     * @fn setPwdProtectionForReadWriteAccess
	     * 
	     * @brief this function is use to establish password protection for Read, & Write operations.
	     * @param flag : if true = enable , else disable the Password Protection
	     */
	    public void setPwdProtectionForReadWriteAccess(boolean flag);

	     

	   


}

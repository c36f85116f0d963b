package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

      /**@class INTag210
       * @brief Generic interface for NTAG 210 Functionalities. */
   
     public interface INTag210 extends INTag, IOriginalityChecker{

    /**
     * @fn getCardDetails
     * @brief This function return the current properties of the card.
     * @return CardDetails.
     */
    public NTag210.CardDetails getCardDetails();

	
	 /**
	  * @fn programPWDPack
	  * @brief This function is used to program both a 32-bit password use for authentication (pwd)
	  * and a 16-bit value returned by the tag after successful authentication (pack). <br>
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
	 * @fn enableMirroring
	 * @brief  This function provide to enable the mirror data value with data mode & mirror page number. 
	 * @param mirrorType : Type of Mirrors to enable 
	 * @param startPage : page from where we have to write mirror data<br>
	 * @param byteOffset : byte offset from the page number passed above<br> 
	 */
	public void enableMirroring(NTag210.MirrorType mirrorType, int startPage,byte byteOffset);
	 
	 /**
	  * @fn setMirrorPage
	  * @fbrief enable the mirror data value with the mirror page number.
	  * @param pageNo : The page no from where the mirror pages start
	  */
	 public void setMirrorPage(int pageNo);
	 
	 /**
	  * @fn setNegativePwdLimit
	  
	  * @fbrief Sets the maximum number of negative password authentication tries accepted by ntag210 cards.
	  * and the maximum negative attempt can be equal to 7. if user is entering a value which is more than
	  * 7. it will programme NTAG210 card as 7 tries (00000111b) & remaining bit will be ignored.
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
	  * @fn isPwdAuthenticated
	  * @brief returns whether the password has been authenticated.
	  */
	 public boolean isPwdAuthenticated();
	 
	 /**
	  * @fn getVersion
	  * @fbrief api that initiates the exchange of version information between the PCD and the 
	  * card. 
	  */
	 public byte[] getVersion();
	 
	 /**
	  * @fn enableConfigPwdProtection
	  * @fbrief Enables password protection for memory write operation only if flag is true
	  * @param flag : whether to enable password protection  or not for this operation
	  */
	 public void enableConfigPwdProtection(boolean flag);
	 
	 /**
	  * @fn readSignature
	  * @brief This function reads the ECC signature of the UID.
	  */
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
	  * @fn makeCardReadOnly 
	  * @brief This method makes the card as read only. After executing this command nothing on the 
	  * card can be modified. <br> This operation is irrerversible, the read-only bit will be set permanently.
	  */
	  public void makeCardReadOnly();
	  
	  /**
	   * @fn lockTheConfiguration
	   * @brief This method makes AUTHLIM, NFC_CNT_ENABLE, NFC_CNT_PWD_PROT, NFC_CNT_PWD_PROT, MIRROR, 
	   * RF_UID_MIRROR and PWD write accesss conditions to key_11b
	   * After executing this command,we can not modify AUTHLIM,MIRROR,PASSWORD,AND PACK bit.If we 
	   * modify anything at the time can generate a tearing event.  
	   */

	  public void lockTheConfiguration();



       
}

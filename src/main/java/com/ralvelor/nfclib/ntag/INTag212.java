package com.ralvelor.nfclib.ntag;

      /**
       * @brief Generic interface for NTAG 212 Functionalities. 
       * @class INTag212
       */
     public interface INTag212 extends INTag210{

    /**
     * @fn getCardDetails
     * @brief This function return the current properties of the card.
     * @return CardDetails.
     */
    @Override
    public NTag210.CardDetails getCardDetails();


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
    boolean  isBlockOfPageLocked(int pageNo);
	
	
	/**
	 * @fn blockDynamicLocking
	 * @brief  This function locks the dynamic pages.
	 * @param blockNo block No that zero base index.for pages 0x10 to 0x1F is blockNo=0 and for pages 0x20 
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
     

}

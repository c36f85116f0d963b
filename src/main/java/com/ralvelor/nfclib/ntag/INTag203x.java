package com.ralvelor.nfclib.ntag;

/**
  * @class INTag203x
  * @brief Generic interface for NTAG 203x (DF & AF) Functionalities.
 */
 public interface INTag203x extends INTag{
	
	
	
    /**
     * @fn getCardDetails
     * @brief This function return the current properties of the card.
     * @return CardDetails.
     */
    public NTag203x.CardDetails getCardDetails();
	
	
	 /** Get the current value from NFC-Counter.
	  * 
	  * @return the current value of the NFC-Counter. 
	  */
      int counterRead();

	/**
	 * Counter Increment Command, that increase the counter of an NFC tag.
	 * @param increaseBy increase of the Cur_Val of the tag.
	 */
     void counterIncrement(int increaseBy);

	/**
	 * This method will block/lock the dynamic pages based on the Block number
	 * @param blockNo Block no
	 */
      void lockBlockOfPage(int blockNo);


	/**
	 * @fn isBlockOfPageLocked
	 * @brief This function checks whether is locked or not.
	 * @param blockNo  : Block no. to check whether it is locked or not. 
	 * @return True : If the page locked.<br>
	 * 		   False : If page is not locked.
	 */
      boolean isBlockOfPageLocked(int blockNo);
	
	
	/**
	 * @fn blockDynamicLocking
	 * @brief  This function locks the dynamic pages of a ntag 203x.
	 * @param blocksNo blocks No that zero base index.
	*/
      void blockDynamicLocking(int blocksNo);
	
	/**
	 * @fn makeCardReadOnly
	 * @brief This method makes the card as read only. After executing this command nothing on the card can be modified. 
	 *        This operation is irrerversible, the read-only bit will be set permanently.
	 */
      void makeCardReadOnly();
	
	/**
	 * @fn lockTheBlockingOfAllDynamicPages
	 * @brief  This function provides the feature to block the locking of all dynamic pages, after that no page can be locked or unlocked.
	 */
      void lockTheBlockingOfAllDynamicPages ();




  }

package com.ralvelor.nfclib.ntag;

      /**@class INTag213F216F
       * @brief Generic interface for NTAG 213F / 216F Functionalities. */
   
     public interface INTag213F216F extends INTag213215216{

	
	/**
	 * @fn enableSleepMode
	 * @brief  This function provides to enable the Sleep Mode bit of the card.If user sets the bit, Sleep mode will be discarde after power off.
	 * @param flag : if true , function will enable the Sleep mode bit <br>
	               if false, function will disable Sleep mode bit.
	 */
	 void enableSleepMode(boolean flag);


	/**
	 * @fn enableFieldConfiguration
	 * @brief  This function provides to enable the field detection bits(CFG0 (bit 6) & CFG1 (bit 7))of the card. 
	 * @param mode : Mode to enable/configure Field detection bit
	 */
	void enableFieldConfiguration(NTag213F216F.FieldDetectConfig mode);
	
	/**
	 * @fn makeCardReadOnly
	 * @brief This method makes the card as read only. After executing this command nothing on the card can be modified. 
	 *        This operation is irrerversible, the read-only bit will be set permanently.
	 */
	@Override
	public void makeCardReadOnly();

  }

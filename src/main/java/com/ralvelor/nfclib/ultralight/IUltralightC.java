package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * UltralightC Card Operation Interface
 *
 */
public interface IUltralightC extends IUltralight{
   
  
	/**
	 * This API will generatelocking for 16 pages block containing the page address.  Please note this can not be undone. 
	 * @param  pages  size of pages lock blocked 
	 * @throws TagOperationException,if locking fails
	 */
    public void lockBlockOfPage(int pages);
    
    
    /**
	 * This API gives call status if the page address given is greater than or less than 0x10. Please note this check whether the page in the first block of 16 pages or second.
	 * @param  pages  size of pages lock blocked 
	 * @throws TagOperationException,if call fails
	 * @return status
	 */
    public boolean isBlockOfPageLocked(int pages);
    
    /**
	 * This API will authenticate with the card using 3DES keys
	 * @param keyData 
	 * @throws TagOperationException,if fails
	 * 
	 */
    public void authenticate(IKeyData keyData);
    
    /**
	 * This API will program 3DES key.Please note this is irreversible.Do keep it as it is operated in Ultralight emulation mode.
	 * @param  temporary master key 
	 * @throws TagOperationException,if fails
	 */
    public void program3DESkey(byte[] keyBytes);
    
    
    /**
	 * This API sets the first page and bit to check in configuration file, which UL Mode identifies as read only.
	 * @param  firstReadOnlyPage 
	 * @param initBits 
	 * @throws TagOperationException,if fails
	 */
    public void configurationMemoryAccess(int firstReadOnlyPage, byte initBits);
    
    /**
	 * This API reads the counter value which is of 24 bit length.
	 * @return counter value
	 * @throws TagOperationException,if fails
	 */
    public int  counterRead();
    
    /**
	 * This API sets the increment value to the counter.Please note that this is irreversible.
	 * @param  increment value 
	 * @throws TagOperationException,if fails
	 */
    public void counterIncrement(int incrementValue);
    
    /**
	 * This API will lock blocking of all dynamic pages from 0x10 onwards.Please note that this is irreversible.
	 * @throws TagOperationException,if fails
	 */
    
    public void lockBlockingOfAllDynamicPages();

}

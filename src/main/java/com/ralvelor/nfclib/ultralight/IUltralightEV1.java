package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

/**
 * UltralightEv1 Card Operation Interface
 *
 */
public interface IUltralightEV1 extends IOriginalityChecker,IUltralight{

	/**
	 * This API will lock blocking of all pages from 0x10 onwards.Please note that this is irreversible
	 * @throws TagOperationException,if fails
	 */
    public void lockBlockingOfAllDynamicPages();
    
    /**
	 * This API will generate locking for 16 pages block containing the page address.  Please note this can not be undone. 
	 * @param  pages  size of pages lock blocked 
	 * @throws TagOperationException,if locking fails
	 */
    public void lockBlockOfPage(int pages);
    
    /**
	 * This API will check block locking status for 16 pages block containing the page address.  Please note this can not be undone. 
	 * @param  pages  Check status till pages of blocked memory  
	 * @throws TagOperationException,if operation  fails
	 */
    public boolean isBlockOfPageLocked(int pages);
    
    /**
	 * This API will read the counter.  
	 * @param 0x02 for counter1 and 0x03 for counter 2  
	 * @throws TagOperationException,if operation  fails
	 */
    public int counterRead(int CounterType);
    
    /**
	 * This API will increment Counter type with a integer  increment value 
	 * @param 0x02 for counter1 and 0x03 for counter 2 
	 * @throws TagOperationException,if operation  fails
	 */
    public void counterIncrement(int CounterType,int incrementValue);
    
    /**
	 * This API will check the for tearing events.Typically not required for UL type 2 cards  
	 * @param 0x02 for counter1 and 0x03 for counter 2 
	 * @throws TagOperationException,if operation  fails
	 */
    public boolean checkTearingEvent(int CounterType);
    
    /**
	 * This API will authenticate password with card.  
	 * @param  Provided password 
	 * @throws TagOperationException,if operation  fails
	 */
    public byte[] authenticatePwd(byte[] pwd);
    
    /**
	 * This API will the program password before authenticatiing. Please note this can not be undone. 
	 * @param  Provided passwordToProgram 
	 * @throws TagOperationException,if operation  fails
	 */
    public void programPwd(byte[] passwordToProgram);
    
    /**
	 * This API will program pack. Please note this can not be undone. 
	 * @param  pack value
	 * @throws TagOperationException,if operation  fails
	 */
    public void programPack(byte[] pack);
    
    /**
	 * This API will enable the password protection in card.Please note this can not be undone. 
	 * @param readAuthrequest against writing
	 * @param  page number to start protecting card
	 * @throws TagOperationException,if operation  fails
	 */
    public void enablePasswordProtection(boolean protectReading,int startingPageNumber);
   
    /**
	 * This API will read the card signature.
	 * @return signature data
	 * @throws TagOperationException,if signature reading  fails
	 */
    public byte[] readSignature();
    
    /**
	 * This API will read the card version.
	 * @return cardVersion
	 * @throws TagOperationException,if card version reading  fails
	 */
    public byte[] getVersion();
    
    /**
	 * This API will read multiple pages cards.
	 * @param start Page number to read 
	 * @param end Page number to read
	 * @return multiple pages data
	 * @throws TagOperationException,if reading multiple pages  fails
	 */
    public byte[] fastRead(int startingPage,int endPage);
    
    /**
	 * This API locks configuration pages from 0x30 onwards .PLease note that this is irreversible
	 *
	 * @throws TagOperationException,if call fails
	 */
    public void lockTheConfiguration();
    
    /**
 	 * This API sets the maximum allowed negative password verification limit before returning the available errors.
 	 * @param limit , value between 01 to 255 
 	 * @throws TagOperationException,if call fails
 	 */
     
    public void setNegativePwdLimit(byte limit);
    
}

package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;
import com.ralvelor.nfclib.ndef.IType2NdefSupport;

/**
 * Ultralight Card Operation Interface
 *
 */
public interface IUltralight extends ICard,INdefOperations, IType2NdefSupport{



	/**
	 * Interface fields are implicitly public static final, so this byte is a shared compile-time
	 * constant.
	 */
	static final byte  NXP_MANUFACTURER_ID = (byte)0x4;

	/**
	 * Reads one page of data from card.
	 *
	 * @param pageAddress,address of the page which needs to be read
	 * @return byte array read
	 * @throws TagOperationException
	 */
    public byte[] read(int pageAddress);
    
    
	/**
	 * Writes four pages of data starting from page address to card
	 *
	 * @param pageAddress,address of the page which needs to be write
	 * @param pageDataToWrite,data to write
	 * @throws TagOperationException,if write fails
	 */
    public void write(int pageAddress, byte[] pageDataToWrite);
    
    /**
	 * This API generates static locking for  mentioned pages number to avoid writing again.Please note this can not be undone. 
	 * @param  pages  size of pages are irreversibly locked.  
	 * @throws TagOperationException,if locking fails
	 */
    public void blockStaticLocking(int pages);
    
    /**
	 * Returns the IReader interface handle used to communicate with the Card.
	 * @return Reference to the IReader interface.
	 */
    public IReader getReader();
   
    /**
	 * This API gives call status if the page address given is locked or not
	 *
	 * @param pageAddress,address of the page which needs to be read
	 * @return true if page address is locked
	 * @throws TagOperationException
	 */
    public boolean isPageLocked(int pageAddress);
    
    
    /**
	 * This API will make a specific page static locked for writing.Please note this can not be undone.
	 *
	 * @param pageAddress,address of the page which needs to be locked
	 * @throws TagOperationException,if locking fails
	 */
    public void lockPage(int pageAddress);

	/**
	 * This API will read the user memory  area. Please note , this will read only
	 *user memory area[0x04 to 0x0f ] user can read entire UL using read(int pageAddress) API.
	 *@return user memory  in byte array
	 */
   public byte[] readAll();
   
    /**
	 * This API clears user memory area. Please note , this will clear only
	 *user memory area[0x04 to 0x0f ]
	 *
	 */
   public void clear();
   
    /**
	 * This API programs 8 byte OTP area. Please note, this is irreversible.
	 *@param bytes to program
	 *@throws TagOperationException, if OTP write fails
	 */
   public void writeOTPBytes(byte[] otpBytes); 
   
   /**
	 * get User memory size
	 *
	 * @return user memory size
	 */   
   public int getUserMemory();
   
  
   /**
	 * get card details
	 *
	 * @return returns CardDetails
	 */
   public CardDetails getCardDetails();
   /**
    * Formats the card with  default NDEF file content.
    * Please note, making call this with empty card can create problem.
    * @throws TagOperationException,if fromting fails
    */
   public void format();
   
   /**
    * Make the card readonly . Please note that this is irreversible.
    * @throws TagOperationException,if makeReadOnly fails
    */
   public void makeCardReadOnly();
   
   /**
    * This API disables locking and configuration pages.Please note that this is irreversible.
    * @throws TagOperationException,if disableLockingAndConfig fails
    */
   public void disableLockingAndConfiguration();
   
   
   /**
    * This API locks blocking of all static pages of UL  and CC page [0x02 to 0x03].Please note that this is irreversible.
    * @throws TagOperationException,if lockBlockingOfAllStaticPagesAndCCPage fails
    */
   public void lockBlockingOfAllStaticPagesAndCCPage();
   
    /**
     * Classes nested in an interface are implicitly public and static, so CardDetails can be
     * created without an IUltralight instance. All fields are public and mutable, and a holder can
     * change them after getCardDetails returns.
     */
    public class CardDetails{
  	   
  	   /**
  	    * The int fields start at -1 so a value that was never set can be told apart from a real
  	    * zero size or ID. Check for -1 before doing arithmetic with them.
  	    */
  	   public int vendorID = -1;
       public String cardName = "";
       public String deliveryType = "";
       /**
        * uid and atqa stay null until assigned, so readers must check for null before reading
        * their length.
        */
       public byte[] uid = null;
       public int maxTransceiveLength = -1;
       public int totalMemory =-1;
       public int freeMemory =-1;
       public byte[] atqa = null;
       /**
        * A short holds the full 0 to 255 range without sign wrap. The default of 0 looks the same
        * as a reported SAK of 0.
        */
       public short sak = 0;
    }
    
    
   

}

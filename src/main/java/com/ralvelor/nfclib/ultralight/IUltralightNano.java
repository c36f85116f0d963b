package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

/**
 * UltralightNano Card Operation Interface
 *
 */
public interface IUltralightNano extends IOriginalityChecker,IUltralight{

	
	/**
 	 * This API will do the originality check using the private key provided.
 	 * @param  Hex string of private key to do the originality keycheck
 	 * @throws TagOperationException,if operation  fails
 	 */
 
    public boolean doOriginalityCheck(String privatekey);
 
    /**
  	 * This API will read the 56 byte signature .
  	 * @return 56 byte signature
  	 * @throws TagOperationException,if operation  fails
  	 */
  
    public byte[] readSignature();
    
    
    /**
   	 * This API will writefirst  40 bytes of signature.Please note this is irreversible.Do keep it as it is operated in Ultralight emulation mode.
   	 * @param  first 40 bytes of the signature out of 56 bytes.
   	 * @throws TagOperationException,if operation  fails
   	 */
   
    public void writeSignature(byte[] first40Bytes);
    
    /**
  	 * This API will lock first  40 bytes of signature.Please note this is irreversible
  	 * @param locksignatureType can be LOCKSIGNATURE_TYPE_LOCKCONTROL_LOCKIDENTIFIER_PAGE and LOCKSIGNATURE_TYPE_LOCKPAGE_AND_IDENTIFIER
  	 * @throws TagOperationException,if operation fails
  	 */
    public void lockSignature(UltralightNano.LockSignatureType locksignatureType);
    
    
    /**
	 * This API will read the card version.
	 * @return cardVersion
	 * @throws TagOperationException,if card version reading  fails
	 */
    public byte[] getVersion();
    
    /**
 	 * This API will do the originality check using the signature provided.
 	 * @param  Signature byte array to do the originality keycheck
 	 * @throws TagOperationException,if operation  fails
 	 */
 
    public boolean doOriginalityCheck(byte[] signature);
}

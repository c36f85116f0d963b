package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

      /**@class INTag210u
       * @brief Generic interface for NTAG 210u Functionalities. */
   
     public interface INTag210u extends INTag,IOriginalityChecker{

    
    /**
     * @fn doOriginalityCheck
     * @brief This function perform the originality check of the card. <br/>
     * verify that it is a genuine NXP chip or not, Work only for NXP ICs.
     * @param signature : signature of the card.
     */
     public boolean doOriginalityCheck(String signature);
     
     
     /**
      * @fn readSignature
      * @brief  This function reads 32 bytes of ECC signature of the UID.
      */
      public byte[] readSignature();
      
      /**
       * @fn writeSignature
       * @brief This function writes the signature to the tag.
       * @param signature : signature to be written.
       */
      public void writeSignature(byte[] signature);
      
      /**
       * @fn lockSignature
       * @brief This function locks the signature BLOCK/GROUP of the tag,<br>
       * which is set by lockSignatureType i.e SOFT_LOCK/PERMANENT_LOCK.
       * @param lockSignatureType SOFT_LOCK: used to lock the signature SOFT<br>
       * PERMANENT_LOCK: used to lock the signature PERMANENTLY.
       */
      public void lockSignature(NTag210u.LockSignatureType lockSignatureType);
      

       /**
       * @fn getVersion
       * @fbrief api that initiates the exchange of version information between the PCD and the 
       * card. 
       * @return version information
       */
        public byte[] getVersion();
        
        
        /**
   	     * @fn doOriginalityCheck
   	     * @brief This function perform the originality check of the tag. This function ensures that tag is genuine to NXP.
   	     * @return Returns TRUE if tag is genuine; returns FALSE if tag is not genuine.
   	     */
   	    boolean   doOriginalityCheck(byte[] random);
   	    
   	    
   	    /**
   	     * @fn makeCardReadOnly 
   	     * @brief This method makes the card as read only. After executing this command nothing on the 
   	     * card can be modified. <br> This operation is irrerversible, the read-only bit will be set permanently.
   	     */
   	      public void makeCardReadOnly();

        
        
       
}

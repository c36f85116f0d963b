package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;
import com.ralvelor.nfclib.ndef.IType2NdefSupport;

      /**@class INTag
       * @brief Generic interface for NTAG Functionalities. */
   
     public interface INTag extends ICard, INdefOperations,IType2NdefSupport
    { 
        /**
         * @fn read
         * @brief This function provides to read the data from the EEPROM of tag from the given page number.
         * @param pageNumber : page address of the tag to read from (4 bytes)
         * @return byte array of the page address (4bytes)
         */
         byte[] read(int pageNumber);
        
         /**
          * @fn getReader
          * @brief This function provides the object that has performed the activation of the tag. It provides access to the methods 
          * required for the target discovery.
          * @return Object of IReader.
          */
         IReader getReader();
         
        /**
         * @fn write
         * @brief This function provides to write one page data in the EEPROM of tag from the given page number.
         * @brief User can write only in the user memory pages.
         * @param pageNumber : page address to write
         * @param pageData  : Data which will be written on the card
         */
        void write(int pageNumber,byte[] pageData);
        
        /**
         * @fn clear
         * @brief This function provides to clear the data from the EEPROM of tag. This clear all data from the tag.
         */
        void clear();

        
        /**
         *
         * @fn lockPage
         * @brief This function locks the particular page, that is given in the parameter
         * @param pageNo  : page No. to lock the page of tag.
         */
        void  lockPage(int pageNo);
        
        /**
         *
         * @fn blockStaticLocking
         * @brief  This function locks the particular block of static pages(pages 0x003 ro 0x0F) given in parameter.
         * @param blockNo block No that zero base index.for pages 0x00 to 0x07 is blockNo=0 and for pages 0x08 to 
         * 0x0F is blockNo=1.
         */
        void   blockStaticLocking(int blockNo);
        
        
        /**
         *
         * @fn isPageLocked
         * @brief This function checks whether is locked or not.
         * @param pageNo  : Page no. to check whether it is locked or not. 
         */
        boolean isPageLocked(int pageNo);
        
        
        /**
         *
         * @fn lockTheBlockingOfAllStaticPagesAndCCPage
         * @brief This function provides the feature to block the locking of all static pages and CC of page of 
         * to make the static pages and CC page are permanent lock, after that no page can be locked or unlocked.
         */
        void   lockTheBlockingOfAllStaticPagesAndCCPage();
        
        /**
         * @fn disableLockingAndConfiguration
         * @brief This function disable the static, dynamic locking bits and alsoall the future 
         * feature configuration.
         */
        void  disableLockingAndConfiguration();
        
        
        /**
         * @fn writeOTPBytes
         * @brief This function provides to write the four bytes of the 0x03 index page 
         * for the user memory specified by the user.
         * @param pageData  : data which will be written on the card
         */
        void  writeOTPBytes(byte[] pageData);
        
        /**
	 	 *
	 	 * @fn getFirstUserpage
         * @brief This function returns the first start user page of the tag;
	 	 */
        int  getFirstUserpage();
        
        
        /**
	 	 *
	 	 * @fn getLastUserPage
         * @brief This function returns the last user page of the tag;
	 	 */
        int  getLastUserPage();
        
        
    }

package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

public class Ultralight implements IUltralight{

    byte[] cachedConfigBytes = null;

    private byte[] lockStatusBytes = null;

    CardType cardType = CardType.UnknownCard;

    int totalMemory = 0;
    int userMemory = 0;
    int readStartPage = 0; // First readable page
    int lastReadPage = 0; // Last readable page
    int writeStartPage = 0; //First writable page
    int writeEndPage =0; // Last writable page
    int userStartPage = 0; // First user memory page
    int userEndPage = 0 ; // Last user memory page

    CustomModules customModules;

    String deliveryType = "";

    Ultralight(CustomModules customModules){


        if(customModules ==  null)
        {
            throw new NullPointerException("customModules is null!");
        }
        this.customModules = customModules;
        this.readStartPage =0;
        this.lastReadPage =15;
        this.writeStartPage =2;
        this.writeEndPage =15;
        this.userStartPage =4;
        this.userEndPage = 15;
        this.userMemory = 48;
        this.totalMemory =64;
        this.cardType = CardType.Ultralight;
        this.deliveryType ="";
    }

    /**
     *  Returns the reader used to communicate with the connected tag.
     * 	@return IReader of the connected tag.
     */
    @Override
    public IReader getReader() {
        return customModules.getTransceive().getReader();
    }
    /**
     * Check TAG is NXP NTAG or Ultralight.
     * <br>
     * Check whether the connected TAG is NXP product or not.
     * The first byte of page 0 holds the manufacturer ID.
     * If manufacturer ID is 0x04, then it means the card is NXP product.
     *<br>
     * @return true if the connected TAG is an NXP product, false otherwise.
     */
    @Override
    public boolean isNXP() {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","");
        byte[] readPage0 = readPage(0);

        if(readPage0[0] == (byte)0x04)
        {
            return true;
        }

        return false;
    }

    /**
     * Get used connected TAG UID.
     * <br>
     * This function will return the current connected tag's UID
     *<br>
     * @return UID of the connected TAG returned as byte array without any modification to any index or any values.
     */
    @Override
    public byte[] getUID() { return getReader().getProtocolDetails().uid; }
    // ------------------------------------------------------------------------------------------------------//

    //***********************************  Reading Data from the page ***************************************//
    final byte[]  readPage(int startoffset)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","Read Parameter: PageNumber: "+ startoffset );

        if(!isValidReadPage(startoffset))
        {
            throw new UsageException("Invalid Page Number");
        }

        return customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte)startoffset));
    }
    /**
     * Read 4 pages.
     *<br>
     * This function will read 4 pages from the specified start page.
     *<br>
     * @param startPage - The start page from where the 4 pages are to be read.
     * @return 4 blocks of pages read as byte array.
     */
    @Override
    public byte[]  read(int startPage)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","Read Parameter: PageNumber: "+ startPage );

        if(cardType == CardType.Ultralight) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Ultralight");
        } else if( cardType == CardType.UltralightC) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Ultralight C");
        } else if( cardType == CardType.UltralightEV1_11||  cardType == CardType.UltralightEV1_21 ) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Ultralight EV1");
        }
        return readPage(startPage);
    }
    //***********************************  Write Data to the page ******************************************//
    final void writePage(int pageNumber, byte[] data)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","Write Parameters: PageNumber: "+
                pageNumber + "data"+ CustomModules.getUtility().dumpBytes(data));

        if(!isValidWritePage(pageNumber))
        {
            throw new UsageException("Invalid Page Number ");
        }
        if(data.length != 4)
        {
            throw new UsageException("Data Length is Wrong");
        }

        customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2,(byte)pageNumber, data));

    }
    /**
     * Write a blocks of a page.
     *<br>
     * This function writes data to the specified page.
     *<br>
     * @param page - The page address where data to be written.
     * <br>
     * @param data - data to be written on page.
     * <br>
     * @throws UsageException - if data length is not 4 bytes.
     * <br>
     */
    @Override
    public void write(int page, byte[] data) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight",
                "Write Parameters: PageNumber: " + page + "data" + CustomModules.getUtility().dumpBytes(data));
        if (cardType == CardType.Ultralight) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Ultralight");
        } else if( cardType == CardType.UltralightC) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Ultralight C");
        } else if( cardType == CardType.UltralightEV1_11 ||  cardType == CardType.UltralightEV1_21) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Ultralight EV1");
        }

        writePage(page, data);
    }
    /**
     * Finds whether the page is locked.
     *<br>
     * This function will check the whether the page is in locked state or not.
     *<br>
     * @param pageNumber - Page address to know the locking status.
     *<br>
     * @return true if pageAddress is locked, false otherwise.
     */
    @Override
    public  boolean isPageLocked(int pageNumber) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight","Is PageLocked Parameter: PageNumber: " + Integer.valueOf(pageNumber));
        if(!isValidWritePage(pageNumber) || pageNumber<2) {
            throw new UsageException("Invalid Page Number");
        }
        if(cachedConfigBytes == null){
            //get Lock Page configuration
            byte[] tmpLockData = CustomModules.getUtility().append((byte) 0x30, (byte) 0x02);
            cachedConfigBytes = Arrays.copyOfRange(customModules.getTransceive().apduExchange(tmpLockData), 0, 4);
        }
        lockStatusBytes = cachedConfigBytes;
        if (pageNumber < 8) {
            if ((lockStatusBytes[2] & (byte) (1 << pageNumber)) != 0) {
                return true;
            }
            return false;
        } else {
            if ((lockStatusBytes[3] & (byte) (1 << (pageNumber - 8))) != 0) {
                return true;
            }
            return false;
        }
    }
    /**
     * Lock a page.
     * <br>
     *This function is used to lock a page.
     *
     * @param pageNumber - Lock which pageAddress for the write protection.
     */
    @Override
    public void lockPage(int pageNumber) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight","LockPage Parameter: PageNUmber: " + Integer.valueOf(pageNumber));
        if(!isValidWritePage(pageNumber) || pageNumber < 2)
            throw new UsageException("Invalid Page Number");

        byte[] tmpLockData = Arrays.copyOfRange(customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte)0x02)), 0, 4);

        if (pageNumber <= 7){
            tmpLockData[2] |= (1 << pageNumber);
        }else{
            tmpLockData[3] |= (1 << (pageNumber-8));
        }
        writeConfigPage(2, tmpLockData);
        cachedConfigBytes = tmpLockData;
        return;

    }

    /**
     * Make static pages locking bits to blocked.
     * <br>
     *This function is used to make static pages locking bits to blocked.
     *
     *@param pageAdress - Page address till locking bits should be blocked.
     */
    @Override
    public void blockStaticLocking(int pageAdress){
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","blockStaticLocking PARAMETERS: address: "+ pageAdress );

        if(pageAdress > 15 || pageAdress < 3){
            throw new UsageException("blockStaticLocking  is Not possible for the page address "
                    + "greater than 15 or less than 3, use blockDynamicLocking method.");
        }
        if(cachedConfigBytes == null)
        {
            byte[] tmpconfigData = readPage(2);
            cachedConfigBytes = tmpconfigData;
        }

        byte[] tmpconfigData = Arrays.copyOfRange(cachedConfigBytes,0,cachedConfigBytes.length);
        if(pageAdress == 3){
            tmpconfigData[2] |= 0x01;
        } else if(pageAdress > 3 && pageAdress <= 9){
            tmpconfigData[2] |= 0x02;
        }else{
            tmpconfigData[2] |= 0x04;
        }

        writeConfigPage(2, Arrays.copyOfRange(tmpconfigData, 0, 4));
        cachedConfigBytes = tmpconfigData;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","blockStaticLocking  RESULT" +"SUCCESS" );
    }

    /**
     * Reads the block bit of page 2 byte 2 that blockStaticLocking sets for the page: 0x01 for
     * page 3, 0x02 for pages 4 to 9 and 0x04 for pages 10 to 15. No block bit covers page 2.
     */
    final boolean isBlockStaticLocked(int pageAdress) {
        byte[] staticLock = readPage(2);
        int blockBit = pageAdress == 3 ? 0x01 : (pageAdress <= 9 ? 0x02 : 0x04);
        return pageAdress > 2 && (staticLock[2] & blockBit) != 0;
    }

    /**
     *  Reads all the memory pages.
     * <br>
     * This function is intended to read all the readable pages data, from page 0 up to the
     * last readable page of the tag.
     *
     * @return all the readable blocks of pages data as byte array.
     */
    @Override
    public byte[] readAll() {

        if(cardType == CardType.Ultralight) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read all!@#$%^&*!@#$%^&*Ultralight");
        } else if( cardType == CardType.UltralightC) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read all!@#$%^&*!@#$%^&*Ultralight C");
        } else if( cardType == CardType.UltralightEV1_11 || cardType == CardType.UltralightEV1_21) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read all!@#$%^&*!@#$%^&*Ultralight EV1");
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight","READ ALL DATA" );

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight","Read First Page Number!: 0");
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight","Read Last Page Number!: "+lastReadPage);

        return readPages(lastReadPage);
    }

    /**
     *  Set the user memory bytes to 0x00.
     *  <br>
     * The function clear's the memory, but NDEF TLV bytes is not considered. So, a tag which is
     * formatted in to NDEF tag need to be re formatted with NDEF library. 
     */
    @Override
    public void clear() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight" ,"CLEARED MEMORY" );

        // writing zeros to all the user memory pages which are not locked, user memory pages start from page4
        // to pages based on the tag type
        byte[] data = {0x00, 0x00, 0x00, 0x00};
        for(int page= getUserMemoryFirstPage();page<=getUserMemoryLastPage();page++) {
            if (!isPageLocked(page))
                writePage((byte)page, data);
        }
    }

    /*
     *************************** T2T RELATED INTERFACE***************************
     *******************************************************************************
     */

    /**
     * Formats the tag to NFC Forum Type 2 tag format.<br>
     * <br>
     * The OTP bytes will be auto calculated based on the tag, applying default values
     * to READ ACCESS and WRITE ACCESS Bits<br>
     * <br>
     * Size = (userEndPage + 1 - userStartPage) / 2 <br>
     * READ ACCESS = 0x0 <br>
     * WRITE ACCESS = 0x0 <br>
     * <br>
     * @throws NxpNfcLibException if format fails.
     */
    @Override
    public void formatT2T() {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","FORMAT T2T" );

        if (isT2T())
            return;

        int size = (userEndPage + 1 - userStartPage) / 2;

        byte[] otpBytes = new byte[] { (byte) 0xE1,0x10, (byte)size,(byte)0x00};
        writeOTPBytes(otpBytes);

        // empty NDEF message TLV (0x03, length 0) followed by the terminator TLV (0xFE)
        byte[] ndefInit = {0x03, 0x00, (byte) 0xFE, 0x00};

        writePage(userStartPage, ndefInit);
    }


    /**
     * Formats the tag to NFC Forum Type 2 tag format.
     * <br>
     * Card Format will fail if page 3 (Capability Container) cannot be read;
     * in that case, application will receive a SecurityException.<br>
     * <br>
     * @param size - T2T area size.
     *
     * @param readAccess - Read Access Bits.
     * <br>
     * @param writeAccess - Write Access Bits.
     * <br>
     *
     * @throws NxpNfcLibException if format fails.
     */
    @Override
    public void formatT2T(int size, byte readAccess,byte writeAccess) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" ,"FORMAT T2T : T2T Area Size:"+size+" , ReadAccess :"+readAccess+" , WriteAccess :"+writeAccess );

        if(!canReadCapabilityContainer()){
            throw new SecurityException("Either Read or Write access denied in Capability Container");
        }

        if (isT2T())
            return;

        int mLInCards = size/8;

        // capability container: magic number, mapping version 1.0, data area size in 8-byte units,
        // read access in the upper and write access in the lower nibble
        byte[] otpBytes = { (byte) 0xE1, 0x10, (byte) mLInCards, (byte) ((readAccess << 4) | (writeAccess & 0x0F)) };
        writeOTPBytes(otpBytes);

        // empty NDEF message TLV (0x03, length 0) followed by the terminator TLV (0xFE)
        byte[] ndefInit = {0x03, 0x00, (byte) 0xFE, 0x00};

        writePage(userStartPage, ndefInit);
    }

    private boolean canReadCapabilityContainer(){
        try {
            read(0x03);
        } catch (NxpNfcLibException e) {
            return false;
        }
        return true;

    }

    /**
     * Writes initial OTP bytes, the same can be locked subsequently.<br>
     * <br>
     * Capability Container Bytes should be the same format as required for T2T.
     * <br>
     * <br>
     * Example :- <br>
     * byte[] initData = new byte[] {(byte) 0xE1, 0x10, (byte) 0x12, (byte) 0x0F};
     * <br>
     * <br>
     * @param initData - Initialization data.
     *
     * @throws UsageException if data length is not 4 bytes.
     */
    @Override
    public void writeOTPBytes(byte[] initData) {
        if (initData.length != 4)
            throw new UsageException("Data length should be 4 bytes");

        writePage(0x03, initData);

    }

    /**
     * Check the tag is formatted as per NFC Forum Type 2 tag format.
     * <br>
     * Check will be performed by verifying the first byte of the capability container (page 3).
     * <br>
     * @return true on correctly formatted tags, false otherwise.
     */
    @Override
    public boolean isT2T() {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","" );
        byte[] containerData;
        if(((containerData = readPage(0x03))!= null) && (containerData.length > 4))
        {
            if (containerData[0] == (byte) 0xE1)
            {
                return true ;
            }
            else {
                return false ;
            }
        } else {
            return false ;
        }
    }

    /**
     * Returns the total memory of the tag.
     * <BR>
     * @return total memory of the tag in bytes.
     */
    @Override
    public  int getTotalMemory() {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" ,"Get Total Memory" );
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" ,"Total Memory Size: "+totalMemory);

        return totalMemory;
    }

    @Override
    public int getUserMemory(){
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" ,"Get User Memory Of Tag: " );

        return userMemory;
    }

    /**
     * Writes the message to the tag.
     * <br>
     * This function will internally write the length and message Termination bytes (0xFE)
     * <BR>
     * @param message - An NDEF message object to be written.
     * <br>
     * @throws UsageException if Ndef Message length is greater than the supported tag memory size.
     * <br>
     */
    @Override
    public  void writeNDEF(INdefMessage message) {
        if(cardType == CardType.Ultralight) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*Ultralight");
        } else if( cardType == CardType.UltralightC) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*Ultralight C");
        } else if( cardType == CardType.UltralightEV1_11 ||  cardType == CardType.UltralightEV1_21) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*Ultralight EV1");
        }
        byte[] capContData;
        if((capContData = read(0x03))!= null && (capContData.length > 4))
        {
            // the capability container must carry the T2T magic byte
            if((capContData[0] ==  (byte) 0xE1))
            {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" ,"IS T2T ? True");
                int t2tAreaSize = capContData[2]<< 3 ;
                customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" , "T2T Area Size:"+t2tAreaSize);
                byte[] data = message.toByteArray();
                int ndefSize=data.length;
                int validsize =t2tAreaSize-2;
                if(ndefSize > validsize)
                {
                    throw new UsageException("NDEF Size must be less than "+(t2tAreaSize-2)+" "+"Bytes");
                }
                boolean addTerminatorTLV=true;
                if(ndefSize == validsize) {
                    addTerminatorTLV=false;
                }
                writeNdefBytes(data,addTerminatorTLV);
            }
            else
                throw new UsageException("Card in not NDEF formatted.");
        }
        else
            throw new UsageException("Card in not NDEF formatted.");
    }

    /**
     * reads the message from the tag.
     * <BR>
     *This function will internally derive the length and message from the T2T TLV format before reading the data bytes
     * <BR>
     * @return An NDEF message object.
     */
    @Override
    public   INdefMessage readNDEF() {
        if(cardType == CardType.Ultralight) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*Ultralight");
        } else if( cardType == CardType.UltralightC) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*Ultralight C");
        } else if( cardType == CardType.UltralightEV1_11 ||  cardType == CardType.UltralightEV1_21) {
            //SENDING DATA TO REFERENCE LIBRARY ANALYTICS
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*Ultralight EV1");
        }
        byte[] messageData = readPage(getUserMemoryFirstPage());
        if(messageData[0] != (byte)0x03)
        {
            throw new UsageException("No Ndef Message TLV is found , Card is not ndef formatted.");
        }

        int valueLen=0;
        if(messageData[1] == (byte)0xFF)
        {
            valueLen = CustomModules.getUtility().bytesToInt(new byte[]{messageData[3],messageData[2]});
            customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" ,"NDEF Message Length to be Read : "+ valueLen);
        }
        else
        {
            valueLen = CustomModules.getUtility().bytesToInt(new byte[]{messageData[1]});
        }

        int offset =2;
        if(valueLen >= 255){
            offset = 4;
        }


        byte[] dataBytes = null;
        int i;
        for(i=0;i<(valueLen+ offset)/16;i++){
            dataBytes = CustomModules.getUtility().append(dataBytes,readPage(getUserMemoryFirstPage()+(i*4)));
        }
        if(((valueLen+ offset)%16)>0){
            dataBytes = CustomModules.getUtility().append(dataBytes,readPage(getUserMemoryFirstPage()+(i*4)));
        }

        dataBytes = Arrays.copyOfRange(dataBytes,offset,valueLen+offset);
        return new NdefMessageWrapper(dataBytes);
    }

    /**
     * The function will return all the card details.
     * <br>
     * @return CardDetails object which holds all card details such as UID, Card Type, Total memory and Free memory available.
     */
    @Override
    public CardDetails getCardDetails(){
        CardDetails cardDetails = new CardDetails();

        cardDetails.cardName = cardType.getTagName();
        cardDetails.vendorID = 4;

        ProtocolDetails details = getReader().getProtocolDetails();
        if (details != null){
            cardDetails.uid = details.uid;
            cardDetails.atqa = details.atqa;
            cardDetails.sak = details.sak;
            cardDetails.maxTransceiveLength = details.maxTransceiveLength;
        }

        cardDetails.deliveryType = getDeliveryType();
        cardDetails.totalMemory = getTotalMemory();
        cardDetails.freeMemory = getUserMemory();

        return cardDetails;
    }

    /**
     * Clears the user memory of the tag.
     */
    @Override
    public void format() {
        this.clear();
    }

    /*
     ********************* PRIVATE OR RESTRICTED FUNCTIONALITY **********************
     *******************************************************************************
     */

    private int getUserMemoryFirstPage()
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight","Get User Memory First Page: "+userStartPage );
        return userStartPage;
    }

    private int getUserMemoryLastPage()
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","Get User Memory Last Page: "+ userEndPage );
        return userEndPage;
    }

    /**
     * Check whether the specified page address is valid or not.
     * <br>
     *
     * @param pageAddress - valid pageAddress value
     * <br>
     * @return true if pageAddress is valid, false otherwise.
     */
    final boolean isValidReadPage(int pageAddress)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight","Is Valid Read Page Parameters: Page Number: "+Integer.valueOf(pageAddress) );
        return CustomModules.getUtility().checkRange(0, lastReadPage, pageAddress);
    }
    /**
     * Check whether the specified pageAddress is valid or not.
     *<br>
     * @param pageAddress - valid pageAddress value
     * @return true if pageAddress is valid , false otherwise.
     */

    final boolean isValidWritePage(int pageAddress)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight","Is Valid Write Page Parameters: PageNumber: "+Integer.valueOf(pageAddress));
        return CustomModules.getUtility().checkRange(writeStartPage, writeEndPage, pageAddress);
    }
    private void checkWritePageAddress(int pageAddress) {
        if ( !(pageAddress >= writeStartPage && pageAddress <= writeEndPage )) {
            String ErrorMsg=String.format("Page address is not valid , Valid page address is from %d to %d and"+
                            "User page address is from %d to %d",writeStartPage, writeEndPage, userStartPage, userEndPage);
            throw new UsageException(ErrorMsg);

        }
    }

    /**
     * Writes a configuration page and verifies it by reading it back.
     * @param startOffset - page address to be written.
     * @param datatobeWritten - 4 bytes of page data.
     */
    final void writeConfigPage(int startOffset, byte[] datatobeWritten)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" ,"write PARAMETERS: address: "+ startOffset + "data: "+ CustomModules.getUtility().dumpBytes(datatobeWritten));

        checkWritePageAddress(startOffset);

        if(datatobeWritten.length != 4)
        {
            throw new UsageException("Data length Should be 4 bytes");
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" ,"configWrite: Data to be transceived: "+CustomModules.getUtility().dumpBytes(datatobeWritten));

        customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2,(byte)startOffset, datatobeWritten));

        //reading back the config Written
        byte[] dataConfig = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte)startOffset));

        dataConfig = Arrays.copyOfRange(dataConfig, 0, 4);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","configWrite: Data to be readAgain: "+ CustomModules.getUtility().dumpBytes(dataConfig));

        if(!(Arrays.equals(datatobeWritten, dataConfig)))
        {
            throw new NxpNfcLibException("Writing the configuration is failed...");
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","write RESULT: SUCCESS " );
    }
    /**
     *This function is intended to read all the number pages and return as byte array buffer.
     *Internally this function will use read(int page) sdk, so that offloads returning data
     *functionality and segmentation logic.
     * @param endPage - End page number; pages are read from page 0 in groups of 4.
     *<br>
     * @return array , read content of the actual data
     */
    private byte[] readPages(int endPage)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" ,"Read PARAMETERS: startPage: 0endPage: "+ endPage );

        byte[] data=null;
        int k;
        int startPage=0;
        int m=(endPage+1)/4;

        for(k=0;k<m;k++){
            data = CustomModules.getUtility().append(data,read(startPage+(k*4)));
        }
        if((endPage+1)%4>0)
        {
            data = CustomModules.getUtility().append(data,read(startPage+(k*4)));
        }


        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" ,"read RESULT: data" + CustomModules.getUtility().dumpBytes(data));
        return data;
    }

    /**
     * Write Ndef TLV to the card
     *<br>
     *@param messageBytes - Ndef Message bytes
     *@param writeTerminator - whether the terminator TLV (0xFE) is appended
     *This function is used to write Ndef message to the card.
     *
     */

    private void writeNdefBytes(byte[] messageBytes,boolean writeTerminator){

        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","WriteNDEF PARAMETER: NdefMessage msg: "+ CustomModules.getUtility().byteToHexString(messageBytes) );
        byte[] dataBytes = null;

        if(writeTerminator) {
            dataBytes = CustomModules.getUtility().append(new byte[]{0x03,(byte) messageBytes.length}, messageBytes, new byte[]{(byte) 0xFE});
        } else {
            dataBytes = CustomModules.getUtility().append(new byte[]{0x03,(byte) messageBytes.length}, messageBytes);
        }


        // the TLV is written from the page following the capability container (page 3)
        if(dataBytes.length%4==0)
        {
            for(int i=0;i<dataBytes.length/4;i++)
            {
                writePage(0x03+1+i , Arrays.copyOfRange(dataBytes, i*4,(i+1)*4));
            }
        }
        else if(dataBytes.length%4!=0)
        {
            for(int i=0;i<(dataBytes.length/4)+1;i++)
            {
                writePage(0x03+1+i , Arrays.copyOfRange(dataBytes, i*4,(i+1)*4));
            }
        }
    }




    /**
     *Marks all the static locking pages and CC page as read only,
     *so that no further writes will be possible.
     *<br>
     * This API must be used only if non re-writable NDEF is required.
     */
    @Override
    public void lockBlockingOfAllStaticPagesAndCCPage() {
        byte[] tmpconfigData = readPage(2);
        tmpconfigData = Arrays.copyOfRange(tmpconfigData,0,tmpconfigData.length);
        tmpconfigData[2] |= (byte)0x07;
        writeConfigPage(2, Arrays.copyOfRange(tmpconfigData, 0, 4));
    }

    /**
     *Marks all user memory pages are read only, so that no further write's to the card
     *will be possible.
     *<br>
     *This API must be used only if non re-writable NDEF is required.
     */
    @Override
    public void makeCardReadOnly() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","Making Card Read Only :");

        if(cachedConfigBytes == null)
        {
            byte[] tmpconfigData = readPage(2);
            cachedConfigBytes = tmpconfigData;
        }
        byte[] tmpconfigData = Arrays.copyOfRange(cachedConfigBytes,0,cachedConfigBytes.length);
        tmpconfigData[2] |= (byte)(0xF8);
        tmpconfigData[3] |= (byte)(0xFF);
        writeConfigPage(2, Arrays.copyOfRange(tmpconfigData, 0, 4));
        cachedConfigBytes = tmpconfigData;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight" ,"makeCardReadOnly RESULT" +"SUCCESS");

    }
    /**
     *The function will disable the locking mechanism and card configuration function's
     *by blocking the locking bits of all static pages and the CC page.
     */

    @Override
    public void disableLockingAndConfiguration() {
        lockBlockingOfAllStaticPagesAndCCPage();
    }

    /**
     * TAG card delivery type.
     * @return - delivery type of the tag
     */
    @Override
    public String getDeliveryType() {
        return deliveryType;
    }

    @Override
    public CardType getType(){
        return cardType;
    }


    @Override
    public byte[] getManufacturerUID() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","get ManufacturerUID" );
        byte[] data = readPage(0);
        if(data == null || data.length <= 8)
            customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight","NXPMANUFACTID RESULT: "+ CustomModules.getUtility().dumpBytes(data));
        else
            data = CustomModules.getUtility().append(Arrays.copyOfRange(data,0,3),Arrays.copyOfRange(data,4,8));
        return data;
    }
}

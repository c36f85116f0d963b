package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

/**
 * NTag213 Tag Tamper card object implementation.
 * <p>
 * Calling NTagFactory getNTAG213TagTamper method will get the
 * object of this class i.e INTag213TagTamper type. Constructor of this class
 * is package private. Using this obj, user can perform NTag213 Tag Tamper Card
 * operations like write, read, etc...
 * </p>
 * */
final class NTag213TagTamper extends NTag210u implements INTag213TagTamper {

	//----------------Constants
	private static final byte[] SIGNATURE = {0x00, 0x04, 0x04, 0x02, 0x03, 0x00, (byte) 0x0F, 0x03}; 	
	//----------------Data Members
	private boolean pwdAuthenticated = false;	
	/**
	 * Page layout used here: lock bytes at 40, configuration at 41 and 42, password at 43, PACK at
	 * 44, and the custom TT message at 45, which is also maxPage.
	 */
	private int lockBytesPage = 40; //Page No of Lock Bytes of NTAG 213 TagTamper	
	private int configPage2 = 41;	
	private int passwordPage = 43;
	private int packPage = 44;
	
	/**
	 * One static lock bit covers 2 pages. One dynamic lock bit covers dynamicLockDivisor *
	 * lockBlockSize2 = 4 pages.
	 */
	private int lockBlockSize2 = 2;
	private int dynamicLockDivisor = 2;
	/**
	 * Returns the bytes identifying the NTAG 213 TT Tag.
	 * @return Identifying bytes of the NTAG213 TT Tag.
	 */
	static byte[] getSignature(){
		return SIGNATURE;
	}
	/**
	 * Constructor of NTag213TagTamper Class.
	 * <p>Constructor is declared as package scope one. So object of this
	 * class cannot be created directly & can be only tapped through Factory</p>
	 * @param ct CustomModules reference for exchanging.
	 * */
	NTag213TagTamper(CustomModules ct){
		super(ct);
		// These assignments run after super(ct) and replace the NTag210u limits. There are 36 user
		// pages (4..39), giving 36 * 4 = 144 bytes. There are 46 pages (0..45), giving 46 * 4 =
		// 184 bytes.
		lowerPageLimit = 184;
		maxNdefLength = 144;
		counter = 46;
		extraCount = 36;
		firstUserPage = 4;
		lastUserPage = 39;
		maxPage = 45;
		cardType = CardType.NTag213TagTamper;
		label = "NT2H1311TTDU[F/D]";
    }

	/**
	 * Get the details like memory sizes, name and UID of the card
	 * @return CardDetails
	 */
	@Override
	public NTag203x.CardDetails getCardDetails() {
		NTag203x.CardDetails cardDetails = new NTag203x.CardDetails();
		CardType type = CardType.NTag213TagTamper;
		cardDetails.userMemory = 144;
		cardDetails.totalMemory = 184;
		cardDetails.cardName = type.getTagName();
		cardDetails.deliveryType = "NT2H1311TTDU[F/D]";
		cardDetails.vendorID = 4;
		ProtocolDetails pd = getReader().getProtocolDetails();
		if (pd != null)
		{
			cardDetails.uid = pd.uid;
			cardDetails.atqa = pd.atqa;
			cardDetails.sak = pd.sak;
			cardDetails.maxTransceiveLength = pd.maxTransceiveLength;
		}
		return cardDetails;
	}

	/**
	 * Gets the version information of the card.
	 * <p>Calling this get version will get the version related details of the
	 * card</p>
	 * */
	@Override
	public byte[] getVersion(){
		byte versionCmd = 0x60;
		byte[] cmdAPDU = {versionCmd};
		return exchangeApdu(cmdAPDU);
	}

	/**
	 * PWD_WRITE & PACK_WRITE command writes a 4 byte password and 2 byte Password Acknowledge to their dedicated blocks.
     * @param pwd 32 bit password as a byte array. It must be byte array of size 4.
	 * @param pack 16 bit Password Acknowledge as a byte array . It must be byte array of size 2.
	 * */
	@Override
	public void programPWDPack(byte[] pwd, byte[] pack){
		if(pwd.length == 4 && pack.length == 2)
		{
			writeConfig(passwordPage, pwd, false);
			// copyOfRange pads the 2-byte PACK with two zero bytes so that a full 4-byte page is
			// written.
			pack = Arrays.copyOfRange(pack, 0, 4);
			writeConfig(packPage, pack, false);
		}
		else
			throw new UsageException("Either Password length or Password Ack length is not valid "+
									" Valid values for pwd is 32 bit and pack is 16 bit.");
	}

	/**
	 * This command reads out the 16-bit NFC tag counter value. ulConfiguration bit(4) determines if the NFC
     * tag counter is active, NFC_CNT_EN.
	 * @return NFC tag counter value as a byte array.
	 */
	@Override
	public byte[] readCounter(){
		byte[] readCountCmd = new byte[]{(byte)0x39, (byte)0x02};
		return exchangeApdu(readCountCmd);
	}

	/**
	 * This command performs the password verification with the password information provided in the command and the password stored in
     * the configuration. The password length is 4 bytes. After a successful authentication the protected pages are no longer
     * checked before access.
	 * @param pwd 32 bit password as a byte array. It must be byte array of size 4.
     * @param pwdAck 16 bit Password Acknowledge as a byte array . It must be byte array of size 2.
	 */
	@Override
	public void authenticatePwd(byte[] pwd, byte[] pwdAck){
		if(pwd.length != 4)
			throw new UsageException("Password length is not valid "+
					" Valid values for pwd is 32 bit.");
		byte authCmd = 0x1B;
		byte[] authAPDU = {authCmd};
		authAPDU = CustomModules.getUtility().append(authAPDU, pwd);
		pwdAuthenticated = false;
		byte[] result = exchangeApdu(authAPDU);
		// The reply must be exactly 2 bytes and equal pwdAck; otherwise pwdAuthenticated stays
		// false.
		if(result.length != 2)
			throw new SecurityException("PACK length Error.");
		if(!Arrays.equals(result, pwdAck))
		    throw new SecurityException("Password Acknowledgement error.");
		
		pwdAuthenticated = true;
	}
	/** Returns the password authentication status
     * @return true if authenticatePwd() command is successful.
     *  */
    @Override
	public boolean isPwdAuthenticated(){
    	return pwdAuthenticated;
    }
	/**
	 * The Region between address stating page and address ending page is returned. Both page addresses are validated
	 * and, unless password authentication was done, checked against the password protection of the tag.
	 * @param startingPageAddr first page address to read.
	 * @param endingPageAddr last page address to read.
	 * @return Data read from the given range of pages.
	 */
    @Override
    public byte[] fastRead(int startingPageAddr, int endingPageAddr) {
    	// Protection covers every page from the limit upward, so for start <= end, checking both
    	// ends covers the whole range.
    	validatePageAddress(startingPageAddr);
    	validatePageAddress(endingPageAddr);
    	prepareWrite(startingPageAddr, true);
		prepareWrite(endingPageAddr, true);

    	byte[] readCmd = {(byte)0x3A, (byte)startingPageAddr, (byte)endingPageAddr };

    	return exchangeApdu(readCmd);
	}
	
	/**
	 * It writes one page of the NTAG 213 TagTamper card.
     * @param page - page which needs to be written.
     * @param data - data need to be written . It must be byte array of size 4.
	 */
	@Override
	public void writeCompatibility(int page, byte[] data){
		super.writeCompatibility(page, data);
	}	
	
	/**
	 * This command is used to read one page of the memory.
	 * @param page - page which needs to be read.
	 * @return Single page data as byte array.
	 */
	@Override
	public byte[] read(int page){
		return super.read(page);		
	}	
	
	/**
	 * This command reads out the tag tampering status.
	 * @return Tag tampering status as a byte array.
	 */
	@Override
	public byte[] readTTStatus(){
		byte versionCmd = (byte)0xA4;
		byte[] cmdAPDU = {versionCmd,0};
		return exchangeApdu(cmdAPDU);
	}
	
	/**
	 * lastResponse caches the configuration read. Once it is set, the card is not read again, so
	 * changes made outside this object are not seen.
	 */
	@Override
	public byte[] getConfigBytes() {

		byte[] configBytes = null;
		if(lastResponse == null) {
			configBytes = readPage(configPage2);
			lastResponse = configBytes;
			// Only the first 8 bytes are returned, which are pages 41 and 42.
			configBytes = Arrays.copyOfRange(configBytes, 0, 8); //only the two configuration pages are returned
		}
		else {
			configBytes = Arrays.copyOfRange(lastResponse, 0, 8); //only the two configuration pages are returned
		}

		return configBytes;
	}
	
	@Override
	public void writeConfigBytes(byte[] configBytes) {
		if(configBytes.length != 8)
			throw new UsageException("Only 8 Byte ( 2 Pages ) configuration bytes are allowed.");
		
		writeConfig(configPage2, Arrays.copyOfRange(configBytes, 0, 4), true);
		// Page 41 is written before page 42.
		writeConfig(configPage2+1, Arrays.copyOfRange(configBytes, 4, 8), true);
		
		//The next access reads the configuration page again.
		lastResponse = null;
	}
	
	@Override
	public void lockTheConfiguration() {
		byte[] mirrorBytes = readPage(configPage2+1);
		byte[] mirrorBytesTemp = Arrays.copyOfRange(mirrorBytes, 0, mirrorBytes.length);		
		// Sets bit 6 of the first byte of page 42, keeping all other bits. This path neither reads
		// nor updates lastResponse.
		mirrorBytesTemp[0] |= 0x40;
		writeConfig((byte)(configPage2+1), Arrays.copyOfRange(mirrorBytesTemp, 0, 4), true);
	}
	
	@Override
	public void enableCounter(boolean enable) {
		if(lastResponse == null) 
			lastResponse = readPage(configPage2);
		
		byte[] configBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
		// Bit 4 of byte 4, the first byte of page 42, holds the counter enable. The mask 0xef
		// clears only that bit.
		if(enable)
			configBytes[4] |= 0x10;
		else
			configBytes[4] &= 0xef;
		
		writeConfig(configPage2+1, Arrays.copyOfRange(configBytes, 4, 8), true);
		lastResponse = configBytes;
	}
	
	@Override
	public void enableMirroring(MirrorType mirrorType, int mirrorPage, byte mirrorByteInPage) {
		if(mirrorType == null)
			throw new UsageException("MirrorType cannot be null");
		if(mirrorByteInPage > 3 || mirrorByteInPage < 0)
			throw new UsageException("Byte Position in a mirror page should be between 0 and 3");
		
		if(lastResponse == null) 
			lastResponse = readPage(configPage2);
		
		byte[] configBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
		int length = 0;
		switch(mirrorType) {
		case NO_ASCII_MIRROR:
			length = 0;
			break;
		case UID_ASCII_MIRROR:
			// length is the mirrored text size plus its start offset within the page. For example,
			// UID_ASCII_MIRROR at byte 3 gives length 17, so pages = 4 + 1 = 5.
			length = mirrorByteInPage + 14;
			break;
		case NFC_CNT_ASCII_MIRROR:
			length = mirrorByteInPage + 6;
			break;
		case UID_NFC_CNT_ASCII_MIRROR:
			length = mirrorByteInPage + 21;
			break;
		case TT_ASCII_MIRROR:
			length = mirrorByteInPage + 8;
			break;
		case UID_TT_ASCII_MIRROR:
			length = mirrorByteInPage + 23;
			break;
		case NFC_CNT_TT_ASCII_MIRROR:
			length = mirrorByteInPage + 15;
			break;
		case UID_NFC_CNT_TT_ASCII_MIRROR:
			length = mirrorByteInPage + 30;
			break;
			// An unlisted type returns without writing anything.
			default:
				return;
		}
		
		if(length != 0) {
			int pages = length/4 + (length%4 > 0 ? 1:0);			
			// The mirror must end at or before lastUserPage (39).
			if(mirrorPage < 4 || mirrorPage+pages > this.lastUserPage+1)
				throw new UsageException("Mirror Page Address is invalid ,"
						+"  accepted values are from 04h to "+(lastUserPage + 1 - pages));
			
					
			// Byte 0 holds the mirror type in bits 7..5 and the byte position in bits 4..3. Its
			// earlier contents are replaced, so type value 1 at byte 2 gives 0x20 | 0x10 = 0x30.
			configBytes[0] = (byte) (MirrorType.getValue(mirrorType)<<5);
			configBytes[0] |= (byte)(mirrorByteInPage<<3);
			configBytes[2] = (byte) mirrorPage;
		}
		else {
			// With no mirror, the byte position and the mirror page are both cleared.
			configBytes[0] = (byte) (MirrorType.getValue(mirrorType)<<5);
			configBytes[2] = 0;
		}
		
		writeConfig(configPage2, Arrays.copyOfRange(configBytes, 0, 4), true);
		lastResponse = configBytes;
	}
	
	@Override
	public void setMirrorPage(int mirrorPage) {
		// Only the page range is checked here; the length of the active mirror is not.
		if(mirrorPage < 4 || mirrorPage > 39)
			throw new UsageException("Mirror Page Address is invalid , "
					+" accepted values are from 04h to 27h");
		
		if(lastResponse == null) 
			lastResponse = readPage(configPage2);
		
		byte[] configBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);		
		configBytes[2] = (byte) mirrorPage;
		writeConfig(configPage2, Arrays.copyOfRange(configBytes, 0, 4), true);
		lastResponse = configBytes;
	}
	
	@Override
	public void enablePasswordProtection(boolean enable, int fromPage) {
		if(fromPage < 0 || fromPage > 255)
			throw new UsageException("mFromPageAddress is Invalid , acceptable values are from 00h to FFh");
		
		if(lastResponse == null) 
			lastResponse = readPage(configPage2);
		
		byte[] configBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);		
		// Byte 3 of page 41 is the first protected page, and prepareWrite treats every page >=
		// this value as protected.
		configBytes[3] = (byte)fromPage;
		
		writeConfig(configPage2, Arrays.copyOfRange(configBytes, 0, 4), true);
		
		// Enabling sets bit 7 of byte 4. Disabling clears only that bit.
		if(enable)
			configBytes[4] |= 0x80;
		else
			configBytes[4] &= 0x7f;
		
		writeConfig(configPage2+1, Arrays.copyOfRange(configBytes, 4, 8), true);
		
		lastResponse = configBytes;
	}
	
	@Override
	public void setNegativePwdLimit(byte limit) {
		if(limit < 0 || limit > 7)
			throw new UsageException("limit is Invalid , acceptable values are from 00h to 07h");
		
		if(lastResponse == null) 
			lastResponse = readPage(configPage2);
		
		byte[] configBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
		// The limit replaces bits 2..0 of byte 4; the other bits remain as they are.
		configBytes[4] = (byte)((configBytes[4] & 0xf8) | limit);
		writeConfig(configPage2+1, Arrays.copyOfRange(configBytes, 4, 8), true);
		
		lastResponse = configBytes;
	}
	
	@Override
	public void enableConfigPwdProtection(boolean enable) {
		if(lastResponse == null) 
			lastResponse = readPage(configPage2);
		
		byte[] configBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
		byte byteValue = configBytes[3];
		
		int fromPage = CustomModules.getUtility().bytesToInt(new byte[]{byteValue});
		if(enable) {			
			// Enabling moves the first protected page down to 41 so that the configuration is
			// covered. Disabling moves it to 46, past the last page, when it was at or below 41.
			if(fromPage > configPage2)
				configBytes[3] = (byte)configPage2;
			writeConfig(configPage2, Arrays.copyOfRange(configBytes, 0, 4), true);
		}
		else {
			
			if(fromPage <= configPage2 )
				configBytes[3] = (byte)(configPage2+5);
			writeConfig(configPage2, Arrays.copyOfRange(configBytes, 0, 4), true);
		}
		
		lastResponse = configBytes;
	}
	
	@Override
	public void writeCustomTTMessage(byte[] msg) {
		if(lastResponse == null) 
			lastResponse = readPage(configPage2);
		
		byte[] configBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
		configBytes = Arrays.copyOfRange(configBytes, 1, 2);
		int bits = CustomModules.getUtility().bytesToInt(configBytes);
		
		validateDataPage(45); //page 45 holds the custom tag tampering message
		prepareWrite(45, false); //check that writing page 45 is allowed
		// The values 0, 1, 8 and 9 are exactly the combinations of bits 0 and 3, so any other bit
		// set in byte 1 of page 41 blocks the write.
		if(bits == 0 || bits == 1 || bits == 8 || bits == 9) {
			if(msg != null && msg.length == 4) {
				byte ttMsgCmd = (byte)0xA2;
				byte[] ttMsgAPDU = {ttMsgCmd, 45};
				ttMsgAPDU = CustomModules.getUtility().append(ttMsgAPDU, msg);
				exchangeApdu(ttMsgAPDU);				
			}
			else
				throw new UsageException("TT message length Should be 4 byte");
		}
		else
			throw new UsageException("Either TT_LOCK bit, TT_EN bit or both are set.");
	}
	
	@Override
	public void lockBlockOfPage(int pageNo) {
		if(pageNo == lockBytesPage)
			throw new UsageException("Locking Block of Page is only possible "
					+"for page address from 16 to 39, excluding Page No  "+lockBytesPage);
		else if (pageNo < 16 || pageNo > 39)
			throw new UsageException("Locking Block of Page is only possible "
					+"for page address from 16 to 39, excluding Page No  "+lockBytesPage);
		
		byte[] lockBytes = readPage(lockBytesPage);
		lockBytes = Arrays.copyOfRange(lockBytes, 0, 4);
		
		// For example, pages 16 and 17 map to block 0, bit 0 of byte 0, while page 39 maps to
		// (39-16)/2 = 11, bit 3 of byte 1.
		int blockNo = (pageNo -16) / lockBlockSize2;
		//one bit is used for locking block
		
		int byteNumber = (blockNo /8);		
		blockNo = blockNo % 8;
		
		int bitNumber = blockNo;
		
		lockBytes[byteNumber] |= (1<<bitNumber);
		writeConfig(lockBytesPage, Arrays.copyOfRange(lockBytes, 0, 4), true);
	}

	@Override
	public boolean isBlockOfPageLocked(int pageNo){
		if(pageNo == lockBytesPage)
			throw new UsageException("Checking the status of a Block of Page is only possible "
					+"for page address from 16 to 39, excluding Page No  "+lockBytesPage);
		else if (pageNo < 16 || pageNo > 39)
			throw new UsageException("Checking the status of a Block of Page is only possible "
					+"for page address from 16 to 39, excluding Page No  "+lockBytesPage);

		byte[] lockBytes = readPage(lockBytesPage);
		lockBytes = Arrays.copyOfRange(lockBytes, 0, 4);
		int blockNo = (pageNo -16) / lockBlockSize2;
		// Uses the same page-to-bit mapping as lockBlockOfPage.
		byte bitNumber = (byte) (1 << (blockNo % 8));
		byte lockByte = lockBytes[blockNo /8];
		if ((lockByte & bitNumber) == bitNumber){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void blockDynamicLocking(int pageNo) {
		if(pageNo == lockBytesPage)
			throw new UsageException("Blocking of locking for block of Page is only possible "
					+"for page address from 16 to 39, excluding Page No  "+lockBytesPage);
		else if (pageNo < 16 || pageNo > 39)
			throw new UsageException("Blocking of locking for block of Page is only possible "
					+"for page address from 16 to 39, excluding Page No  "+lockBytesPage);
		
		byte[] lockBytes = readPage(lockBytesPage);
		lockBytes = Arrays.copyOfRange(lockBytes, 0, 4);
		// Pages 16..19 map to bit 0 of byte 2, and page 39 maps to 23/4 = 5, bit 5.
		int blockNo = (pageNo-16)/(dynamicLockDivisor*lockBlockSize2);				
		lockBytes[2] |= (1<<(blockNo));
		writeConfig(lockBytesPage, Arrays.copyOfRange(lockBytes, 0, 4), true);
	}
	@Override
	public void lockTheBlockingOfAllDynamicPages() {
		byte[] lockBytes = readPage(lockBytesPage);
		lockBytes = Arrays.copyOfRange(lockBytes, 0, 4);
		
		// 63 sets all six bits 0..5 computed by blockDynamicLocking.
		lockBytes[2] |= 63;
		writeConfig(lockBytesPage, Arrays.copyOfRange(lockBytes, 0, 4), true);
	}
	@Override
	void prepareWrite(int pageNo, boolean isReadOperation) {
		// After authentication no checks run at all, including those of the superclass.
		if(pwdAuthenticated)
			return;
		else{
			if(lastResponse == null) {
				byte configCmd = 0x30;
				lastResponse = exchangeApdu(new byte[]{configCmd, (byte)configPage2});
			}
			// The configuration read must return exactly 16 bytes; any other length stops the
			// access.
			if(lastResponse == null || lastResponse.length != 16)
				throw new UsageException("Error while reading configuration page(s).Please try to authenticate.");
			
			byte[] configBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);		
			int limit = CustomModules.getUtility().bytesToInt(new byte[]{configBytes[3]});
			
			// From the limit upward, writes always need authentication, while reads need it only
			// when bit 7 of byte 4 is set.
			if(pageNo >= limit) {
				if(!isReadOperation)
					throw new UsageException("Writing Page "+pageNo+" Requires Authentication.");
				else if((configBytes[4] & 0x80) == 0x80)
					throw new UsageException("Reading Page "+pageNo+" Requires Authentication.");
			}
			
			super.prepareWrite(pageNo, isReadOperation);
		}
	}
}

package com.ralvelor.nfclib.ntag;

import com.selvarel.util.CharPermutation;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

public class NTAGI2Cplus extends NTagI2C implements INTAGI2Cplus {

	private int passwordPage	= 0;
	private int packPage		= 0;
	private int pendingState 	= 0;
	
	private byte[] passwordProtectionCache = null;
	/** Cached protection page (PT_I2C, page E7h) of the 2K tag, read on first use. */
	private byte[] protectionBitsCache = null;
	/** Cached configuration pages (8 bytes), read on first use. */
	private byte[] configBytes = null;
	/** GET_VERSION answers of the NTAG I2C plus 1k and 2k. */
	private static final byte[] emptyBytes = new byte[]{0x00, 0x04, 0x04, 0x05, 0x02, 0x02, 0x13, 0x03};
	private static final byte[] emptyArray = new byte[]{0x00, 0x04, 0x04, 0x05, 0x02, 0x02, 0x15, 0x03};
	private boolean authenticated = false;	
	private int passwordConfigPage 		 = 0; // starting address of password and config area
	private int nfcDiscSectorPage		= 0;
	private int pendingPage 			= 0;
	private int spareValue				= 0;
	private int pwdProtection2kPage 	= 0;

	static byte[] getEmptyBytes() {
		return emptyBytes;
	}

	static byte[] getEmptyArray() {
		return emptyArray;
	}
	
	/**
	 * Constructor for ntag card type.
	 * Initializes the card type based on card type.
	 *
	 * @param customModules the custom modules
	 * @param type the type
	 */
	NTAGI2Cplus(CustomModules customModules, CardType type) {
		super(customModules, type);
		cardType = type; 
		passwordConfigPage = 0xE3; // Password config page 227
		nfcDiscSectorPage= 0xE4; // nfcdiscsector Page 228
		passwordPage = 0xE5;	// Password Page 229
		packPage =0xE6;			// Pack page 230
		pwdProtection2kPage = 0xE7;  // initialize the password protection page
		
		if(cardType == CardType.NTagI2CPlus1K){
			currentSector = 0;
			lockBlockPages = 16;
			lockBytesPerBlock=2;
			dynamicLockPage = 226;		// Page Address of LOCK Bytes.
			dynamicLockMaskHigh = 0x3F;
			lowerPageLimit = 1024; 		// 1KB is 1024.
			maxNdefLength = 888;
			counter = 227;
			extraCount  = 222;
			firstUserPage = 4;
			lastUserPage = 225;
			maxPage = 237;  
			configPage = 232;		// Page to be read for the configuration page
			sessionPage = 236;
			label = "";
		}else if(cardType == CardType.NTagI2CPlus2K){
			currentSector = 0;
			lockBlockPages = 32;
			lockBytesPerBlock=2;
			dynamicLockMaskHigh = 0x7f;
			lowerPageLimit = 2048; 		// 2KB is 2048.
			maxNdefLength = 1912;
			counter = 512;
			dynamicLockPage = 226;		// Page Address of LOCK Bytes.
			configPage = 232;		// Page to be read for the configuration page
			sessionPage = 236;
			extraCount = 478;
			firstUserPage = 4; 
			lastUserPage = 225;
			maxPage = 237; 
			label = "";
		}
	}

	/**
	 * Will programs the PASSWORD to the card for protection.
	 *
	 * @param password 4 bytes password which has to be programmed to protect the card.
	 * @param passwordAcknowledge 2 bytes password Acknowledgement to be programmed.
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	@Override
	public void programPWDPack(byte[] password, byte[] passwordAcknowledge) {
		switch(password.length == 4?'G':'\u001E'){
			default:
				throw new UsageException("Either Password length or Password Ack length is not valid " 
						+ " Valid values for pwd is 32 bit and pack is 16 bit.");
			case'G':}
		if(passwordAcknowledge.length !=2)
			throw new UsageException("Either Password length or Password Ack length is not valid " 
					+ " Valid values for pwd is 32 bit and pack is 16 bit.");

		writeConfig(passwordPage, password, false);
		writeConfig(packPage,Arrays.copyOfRange(passwordAcknowledge,0,4),false);

	}

	/**
	 * Sets the first protected page and enables or disables the password protection.
	 *
	 * @param enable the enable is true then password protection is enabled
	 * 				 if the enable is false then password protection is disabled.
	 * @param fromPageAddress page number from where the password protection is set.
	 * @throws NxpNfcLibException
	 */
	@Override
	public void enablePasswordProtection(boolean enable, int fromPageAddress) {
		if(fromPageAddress < 0 || fromPageAddress > 255)
			throw new UsageException("mFromPageAddress is Invalid , acceptable values are from 00h to FFh");
		
		
		if(passwordProtectionCache == null)
				passwordProtectionCache = readPage(passwordConfigPage);
		
			byte[] configBytes = Arrays.copyOfRange(passwordProtectionCache, 0, passwordProtectionCache.length);
		
			configBytes[3] = (byte)fromPageAddress;
			
			writeConfig(passwordConfigPage, Arrays.copyOfRange(configBytes, 0, 4), true);
					
			if(enable){
				configBytes[4] |= (byte)0x80 ;
				
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","write PARAMETERS: " +"configBytes[4] |= 0x80: "+ 
							CustomModules.getUtility().dumpBytes(configBytes));
				
				writeConfig(passwordConfigPage + 1, Arrays.copyOfRange(configBytes, 4, 8), true);
			}else{
				configBytes[4] &= (byte)0x7F ;				
				
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","write PARAMETERS: " +"configBytes[4] &= 0x7F: " +
							CustomModules.getUtility().dumpBytes(configBytes) );
					
				writeConfig(passwordConfigPage + 1, Arrays.copyOfRange(configBytes, 4, 8), true);
			}
			passwordProtectionCache = configBytes;
	
	}
	/**
	 * Will be used to verify the uid and signature with NXP public key.
	 * @return true, if successful
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	@Override
	public boolean doOriginalityCheck() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","doOriginalityCheck...");
		boolean status = false;
		String message = "verified";

		try {
			final byte[] sign = readSignature();
			final byte[] uid = getManufacturerUID();
			final boolean sig = modules.getCrypto().getECDSASecp128CryptoGram().verifySignature(decryptString("").intern(),sign, uid);

			switch(sig?0:86){
				case 86:
					message = "Signature can't verified";
					break;
				case 0:;
				default:
					message = "signature verified with NXP Public key";
					status = true;
			}
		}
		catch (NxpNfcLibException ex) {
			message = "Tag does not support Read Signature command";
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","doOriginalityCheck RESULT: verified" + message);

		return status;        
	}

	/**
	 * This will read the signature form ntag and returns the same.
	 *
	 * @return the signature bytes
	 * @throws NxpNfcLibException
	 */
	@Override
	public byte[] readSignature() {

		// READ_SIG, address 00h
		final byte[] apdu = {(byte) 0x3C, 0x00};

		return exchangeApdu(apdu);

	}
	
	/**
	 * Authenticates with the password and checks the returned password acknowledgement.
	 *
	 * @throws NxpNfcLibException
	 */
	@Override
	public void authenticatePwd(byte[] password, byte[] pack){
		
		if(password.length !=4)
			throw new UsageException("Password length is not valid "	+ " Valid values for pwd is 32 bit.");
		
		byte[] cmd = CustomModules.getUtility().append(new byte[] {(byte)0x1B}, password);	
		
		byte[] packResp = exchangeApdu(cmd);
		
		if(packResp.length !=2)
			throw new SecurityException("PACK length Error.");	
				
		if(!Arrays.equals(packResp, pack)){
			throw new SecurityException("Password Acknowledgement error.");
		}
		authenticated = true;
		
	}
	
	/**
	 * Moves the start of the password protection to the password config page,
	 * or past it when the protection is disabled.
	 *
	 * @param param the param
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	@Override
	public void enableConfigPwdProtection(boolean param) {

		
		if(passwordProtectionCache == null)
			passwordProtectionCache = readPage(passwordConfigPage);
		
			byte[] configBytes = Arrays.copyOfRange(passwordProtectionCache, 0, passwordProtectionCache.length);
			
			/**
			 *  configBytes[3] holds the first page protected by the password
			 */
			
			int configBytesInt = CustomModules.getUtility().bytesToInt(new byte[]{configBytes[3]});

			if(param){
				if(configBytesInt > passwordConfigPage)
					configBytes[3] = (byte)passwordConfigPage;

				writeConfig(passwordConfigPage, Arrays.copyOfRange(configBytes, 0, 4), true);
			}else{
				if (configBytesInt <= passwordConfigPage){
					configBytes[3] = (byte)(passwordConfigPage + 5);
				}
					writeConfig(passwordConfigPage, Arrays.copyOfRange(configBytes, 0, 4), true);
			}
			passwordProtectionCache = configBytes;	
	}
	
	/**
	 * Command explanation is the FAST_WRITE command.
	 * Fast write can write 64 bytes only at a time. fast wite is only possible if pass through mode is enabled.
	 *
	 * @param data the data
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	@Override
	public void fastWrite(byte[] data){

		if(cardType == CardType.NTagI2CPlus1K||cardType == CardType.NTagI2CPlus2K)
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Fast write!@#$%^&*!@#$%^&*NTagI2C Plus");

		if(configBytes == null)
			configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);

		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);

			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","configBytes PARAMETERS: " + 
					CustomModules.getUtility().dumpBytes(configBytes));
		
		if(((byte)(configBytes[0] >> 6) &0x01) == 0x00)
			throw new UsageException("Pass through mode is not enabled");
			
		if(data != null && data.length == 64){
			
			final byte[] apdu = CustomModules.getUtility().append(new byte[] {(byte)0xA6,(byte) 0xF0, (byte)0xFF}, data);

			exchangeApdu(apdu);
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","fastWrite RESULT: SUCCESS ");

		}else{
			throw new UsageException("Data length Should be 64 bytes");
		}


	}
	/**
	 * Command explanation is the FAST_READ command.
	 * Reads the pages from the start address to the end address.
	 *
	 * @param startAddress the start address
	 * @param endAddress the end address
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	@Override
	public byte[] fastRead(int startAddress, int endAddress){
		
		if(cardType == CardType.NTagI2CPlus1K || cardType == CardType.NTagI2CPlus2K)
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Fast read!@#$%^&*!@#$%^&*NTagI2C Plus");
		
		final byte[] apdu = new byte[] {
				(byte) 0x3A, (byte)(startAddress & 0xFF), (byte)(endAddress & 0xFF)};

		return exchangeApdu(apdu);
	}
	
	/**
	 * Sets the limit of negative password attempts.
	 *
	 * @param limit :: Value for the limit
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	@Override
	public void setNegativePwdLimit(byte limit) {

		if(limit < 0x00 || limit >0x07){
			throw new UsageException("limit is Invalid , acceptable values are from 00h to 07h");
		}else{
			if(passwordProtectionCache == null)
				passwordProtectionCache = readPage(passwordConfigPage);

				byte[] configBytes = Arrays.copyOfRange(passwordProtectionCache, 0, passwordProtectionCache.length);
				
				configBytes[4] = (byte)((configBytes[4] & 0xF8) | limit);

				writeConfig(passwordConfigPage+1, Arrays.copyOfRange(configBytes, 4, 8), true);

				passwordProtectionCache = configBytes;
		}

	}
	/**
	 * Locks the blocking of all static pages, the CC page and all dynamic pages.
	 *
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	@Override
	public void disableLockingAndConfiguration() {
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();
	}

	@Override
	/**
	 * Command explanation is the WRITE command.
	 * Sets the block lock bits in the dynamic lock bytes.
	 *
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	public void lockTheBlockingOfAllDynamicPages() {
		boolean switchFlag = false;
		int currentSector = this.currentSector;
		if(getType()== CardType.NTagI2CPlus2K && this.currentSector != 0){
			sectorSelect((byte)0);
			switchFlag = true;
		}
		if(cachedData == null)
			cachedData = readPage(dynamicLockPage);

			byte[] tempLockBytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Bytes of passwordProtectionCache[0] : "	+ 
					CustomModules.getUtility().dumpBytes(tempLockBytes));
			
			if(cardType== CardType.NTagI2CPlus1K)
				tempLockBytes[2] |= (byte) 0x7f;
			else if(cardType== CardType.NTagI2CPlus2K)
				tempLockBytes[2] |= 0xFF;
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Bytes of passwordProtectionCache[0] : "	+ 
					CustomModules.getUtility().dumpBytes(new byte[] {tempLockBytes[2]}));
			
			try {
				writeConfig(dynamicLockPage, Arrays.copyOfRange(tempLockBytes, 0, 4), true);	
			} catch (NxpNfcLibException e) {
				e.printStackTrace();
				throw e;
			}
			cachedData = tempLockBytes;
			if(switchFlag){
				sectorSelect((byte)currentSector);
			}
	}

	/**
	 * Enable pwd protection 2k.
	 *
	 * @param param the param
	 */
	@Override
	public void enablePwdProtection2k(PasswordProtectionBit param) 
	{
		protectionBitsCache = readPage(pwdProtection2kPage);
		byte[] configBytes = Arrays.copyOfRange(protectionBitsCache, 0,protectionBitsCache.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Bytes of passwordProtectionCache[0] : " 
			+ CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));
		/* Clear bit 3 and the bits above it */
		configBytes[0] &= (byte)0x07;
		/** Enable the protection checks */
		configBytes[0] |= (byte)(param.configBits << 3);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Config bit 3 of passwordProtectionCache[0] : " +
			CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));
		writeConfig(pwdProtection2kPage, Arrays.copyOfRange(configBytes, 0, 4), true);
		protectionBitsCache = configBytes;

	}
	
	/**
	 * Enable pwd sram protection.
	 *
	 * @param param the param
	 */
	@Override
	public void enablePwdSRAMProtection(PassThroughModePWDProtection param) 
	{
			protectionBitsCache = readPage(pwdProtection2kPage);
			byte[] configBytes = Arrays.copyOfRange(protectionBitsCache, 0,protectionBitsCache.length);
		  	modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Bytes of passworProtectionCache[0] : " 
				+ CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));
			/* Clear bit 2 and the bits from 4 up */			
			configBytes[0] &= (byte)0x0B;
			
			/** Enable the protection checks */
			configBytes[0] |= (byte)(param.sramProtectionBits << 2);

		  	modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Config bit 5 of passwordProtectionCache[0] : " + 
			CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

			writeConfig(pwdProtection2kPage, Arrays.copyOfRange(configBytes, 0, 4), true);
			protectionBitsCache = configBytes;

	}

	/**
	 * Enable NFC Disabled Sector 1 Access.
	 *
	 * @param param the param
	 */
		@Override
		public void enableNfcDisSector1(NfcDisSec1 param) 
		{
			if(getType() == CardType.NTagI2CPlus2K) 
			{
				if(getType() == CardType.NTagI2CPlus2K)
				{
					byte[] accessBytes = readPage(nfcDiscSectorPage);
					byte[] configBytes = Arrays.copyOfRange(accessBytes, 0,accessBytes.length);
			  		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Bytes of nfcDiscSector[0] : " 
						+ CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

						/* Clear bit 5 */
						configBytes[0] &= (byte)0xDF;
						
						/** Enable the protection checks */
						configBytes[0] |= (byte)(param.accessBits << 5);

				  	modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Config bit 5 of nfcDiscSector[0] : " +
						CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

					writeConfig(nfcDiscSectorPage, Arrays.copyOfRange(configBytes, 0, 4), true);
					passwordProtectionCache = null;
				}
			}
		}
		
		/**
		 * Enable pwd protection for I2C.
		 *
		 * @param param the param
		 */
		@Override
		public void enablePwdI2CProtection(ProtectionI2C param) 
		{
			protectionBitsCache = readPage(pwdProtection2kPage);
			byte[] configBytes = Arrays.copyOfRange(protectionBitsCache, 0,protectionBitsCache.length);

	  		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Bytes of passwordProtectionCache[0] : " + 
				CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

				/* Clear bits 0 and 1 */
				configBytes[0] &= (byte)0x0C;
				
				/** Enable the protection checks */
				configBytes[0] |= param.i2cProtectionBits;

		  		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Config bit 1 and bit 0 of passwordProtectionCache[0] : " + 
					CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

			writeConfig(pwdProtection2kPage, Arrays.copyOfRange(configBytes, 0, 4), true);
			protectionBitsCache = configBytes;


		}
	
	/**
	 * Command explanation is the WRITE command which can set the current sector of the tag.
	 *
	 * @param sectorNumber the sector number
	 * @throws NxpNfcLibException the nxp nfc lib exception if other than 0 and 3 is send 
	 */
	@Override
	public void sectorSelect(byte sectorNumber) {

		if(currentSector == sectorNumber)
			return;
		
		
        if(getType() == CardType.NTagI2CPlus1K){
        	if((sectorNumber == 0) || (sectorNumber == 3)){
        	}else
        		throw new UsageException("Switching to sector other than 0 and 3 is Not valid.");
        }  else if(getType() == CardType.NTagI2CPlus2K){
        	
        	
        	if((sectorNumber == 0) || (sectorNumber == 3)  || (sectorNumber == 1)){
        	}else
        		throw new UsageException("Switching to sector other than 0 , 3 and 1 is Not valid.");
        	
        	
        }
		 
        exchangeApdu(new byte[]{(byte) 0xC2, (byte) 0xFF});
		

        try {
			try {
				exchangeApdu(new byte[]{sectorNumber, (byte) 0x00, (byte) 0x00, (byte) 0x00});
			}
			catch (Exception e) {                        
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Exception occurred due to second part of sector select" + sectorNumber);
			}
		}catch(NxpNfcLibException te) {
			// ignored
		} 

		currentSector = sectorNumber;
		
		if(getType() == CardType.NTagI2CPlus2K){
			 switch (currentSector) {
			 
	            case 0:
	            	// update the card parameters
	            	firstUserPage = 0x04;
	            	lastUserPage = 0xE1;
	            	maxPage = 0xED;  
	            	minPage = 0;
	            	minLockablePage=0x02;
	            	break;
	            case 3:
	            	firstUserPage = 0xF8;
	            	lastUserPage = 0xF9;
	            	maxPage = 0xF9;
	            	minPage = 0xF8;
	            	minLockablePage=0xF8;
	                break;
	            case 1:
	            	firstUserPage = 0x00;
	            	lastUserPage = 0xFF;
	            	maxPage = 0xFF;  
	            	minPage = 0;
	            	minLockablePage=0;
	                break;
	            default:
	            	 throw new UsageException("Switching to sector other than 0 , 3 and 1 is Not valid.");
	        }
		}else if(getType() == CardType.NTagI2CPlus1K){
			 
			 switch (currentSector) {
			 
	            case 0:
	            	// update the card parameters
	            	firstUserPage = 0x04;
	            	lastUserPage = 0xE1;
	            	maxPage = 0xED;
	            	minPage = 0;
	            	minLockablePage=0x02;
	            	break;
	            case 3:
	            	firstUserPage = 0xF8;
	            	lastUserPage = 0xF9;
	            	maxPage = 0xF9;
	            	minPage = 0xF8;
	            	minLockablePage=0xF8;
	                break;
	            default:
	            	 throw new UsageException("Switching to sector other than 0 and 3 is Not valid.");
	        }
		}
	}
	
	/**
	 * Command explanation is the WRITE command.
	 * Writes zeros to the user pages.
	 * Configuration and session registers are not be reset.
	 *
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	@Override
	public void clear() {

		if(cardType == CardType.NTagI2CPlus2K){

			int currentSector = this.currentSector;

			sectorSelect((byte)0x00);

			byte[] emptyPage = {0, 0, 0, 0};
			for (int page = firstUserPage; page <= lastUserPage; page++) {
				writePage(page, emptyPage);
			}

			sectorSelect((byte)0x01);

			for (int page = firstUserPage; page <= lastUserPage; page++) {
				writePage(page, emptyPage);
			}

			sectorSelect((byte)currentSector);


		}else{

			byte[] emptyPage = {0, 0, 0, 0};
			for (int page = firstUserPage; page <= lastUserPage; page++) {
				writePage(page, emptyPage);
			}
		}

	} 
	
	/**
	 * Command explanation is the WRITE command.
	 * Locks the block of pages that contains the given page.
	 * 
	 * @param pageNumber
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	@Override
	public void lockBlockOfPage(int pageNumber) {
		boolean switchFlag = false;
		int currentSector = this.currentSector;
		int spareValue = 0;
		if(getType() == CardType.NTagI2CPlus2K){
			spareValue = 0x100;
			if(this.currentSector == 1){
				pageNumber = pageNumber + spareValue;
			}
		}
		
		if((pageNumber==dynamicLockPage) ||  (pageNumber<16) ||  (pageNumber>lastUserPage+spareValue))
			throw new UsageException("Block of Page is only possible for page address from 16 to " + lastUserPage 
					+" , excluding Page No  " + dynamicLockPage);
		
			if(cachedData == null || (getType()== CardType.NTagI2CPlus2K && this.currentSector != 0))
					if(getType()== CardType.NTagI2CPlus2K)
					{
						if(this.currentSector != 0){ 
							sectorSelect((byte)0);
							switchFlag = true;
						}
						cachedData = readPage(dynamicLockPage);
					}
					else{
						cachedData =  readPage(dynamicLockPage);
					}

			byte[] tempLockBytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
						
			int currentBlock = (pageNumber - 16) / (lockBlockPages);
			
			tempLockBytes[ (currentBlock/8) ] |= (1 << (currentBlock%8));
			
			writeConfig(dynamicLockPage, Arrays.copyOfRange(tempLockBytes, 0, 4), true);
			cachedData = tempLockBytes;
			
			if(switchFlag){
				sectorSelect((byte)currentSector);
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","lockBlockOfPage : mDynLockBytesCache  " + 
			CustomModules.getUtility().dumpBytes(cachedData));
	}


	/**
	 * Checks whether the block of pages that contains the given page is locked.
	 * 
	 * @param pageNumber
	 * @return true, if the block is locked
	 * @throws NxpNfcLibException
	 */
	@Override
	public boolean isBlockOfPageLocked(int pageNumber) {
		boolean checkBitStatus;
		boolean switchFlag = false;
		int currentSector = this.currentSector;
		int spareValue = 0;
		if(getType() == CardType.NTagI2CPlus2K){
			spareValue = 0x100;
			if( this.currentSector == 1){
				pageNumber = pageNumber + spareValue;
			}
		}
		if((pageNumber==dynamicLockPage) ||  (pageNumber<16) ||  (pageNumber>lastUserPage+spareValue))
			throw new UsageException("Checking Block of Page Status is only possible for page address from 16 to "+lastUserPage 
					+ " , excluding Page No  " + dynamicLockPage);
		
			if(cachedData == null){
					if(this.getType() == CardType.NTagI2CPlus2K){
							if( this.currentSector != 0)
							{
							sectorSelect((byte)0);
							switchFlag = true;
							}
					}
					
				cachedData = readPage(dynamicLockPage);

			}
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","isBlockOfPageLocked : mDynLockBytesCache  " + 
					CustomModules.getUtility().dumpBytes(cachedData));
			
			byte[] tempLockBytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
			int currentBlock = (pageNumber - 16) / (lockBlockPages);
			
			byte check = (byte) (1 << (currentBlock%8));
			
			checkBitStatus = (tempLockBytes[currentBlock/8] & check) == check;
			
			if(switchFlag){
				sectorSelect((byte)currentSector);
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","isBlockOfPageLocked : check  " + check);

			return checkBitStatus;
			
	}

	/**
	 * Sets the block locking bit for the group of blocks that contains the given page.
	 * 
	 * @param pageNumber
	 * @throws NxpNfcLibException
	 */
	@Override
	public void blockDynamicLocking(int pageNumber) {
		boolean switchFlag = false;
		int currentSector = this.currentSector;
		int spareValue = 0;
			if(getType() == CardType.NTagI2CPlus2K){
				spareValue = 0x100;
				if( this.currentSector == 1){
					pageNumber = pageNumber + spareValue;
				}
			}
			if((pageNumber==dynamicLockPage) )
				throw new UsageException("Block of Page is only possible for page address from 16 to "+lastUserPage 
						+ " , excluding Page No  " + dynamicLockPage);

			if(pageNumber>=16 && pageNumber<=lastUserPage+spareValue ){
				if(cachedData == null || (getType() == CardType.NTagI2CPlus2K && this.currentSector != 0)) {
					if(getType() == CardType.NTagI2CPlus2K){
						if( this.currentSector != 0){
						sectorSelect((byte)0);							 
						switchFlag = true;
						}
					}
					
					cachedData = readPage(dynamicLockPage);
				}
				byte[] tempLockBytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
				
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","blockDynamicLocking:lockBytes  " + 
				CustomModules.getUtility().dumpBytes(tempLockBytes));
				
				int currentBlock = (pageNumber - 16) / (lockBytesPerBlock * lockBlockPages);				
				tempLockBytes[2] |= (1 << currentBlock);
				
				writeConfig(dynamicLockPage, Arrays.copyOfRange(tempLockBytes, 0, 4), true);
				cachedData = tempLockBytes;
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","mDynLockBytesCache  " + 
						CustomModules.getUtility().dumpBytes(cachedData));
						if(switchFlag){
							sectorSelect((byte)currentSector);
						}
			}else{
				throw new UsageException("Block of Page is only possible for page address from 16 to "+lastUserPage +" , excluding Page No  " + dynamicLockPage);
			}
	}

	@Override
	public byte[] getConfigBytes() {
		if(configBytes == null)
		configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);

		return Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);
	}
	

	
	@Override
	public byte[] getConfiguration(){

		if(passwordProtectionCache == null){
			passwordProtectionCache = readPage(dynamicLockPage+1);
		}
		
		return Arrays.copyOfRange(passwordProtectionCache, 0, 8);
	}

	@Override
	public byte[] getProtectionBits(){

		
		byte[] result;
		if(protectionBitsCache == null){
			protectionBitsCache = readPage(dynamicLockPage+5);
			
			result = Arrays.copyOfRange(protectionBitsCache, 0, 4);
		}else{
			result = Arrays.copyOfRange(protectionBitsCache, 0, 4);
		}

		return result;
	}
	
	@Override
	public void writeConfigBytes(byte[] bytes){
		
		if(bytes.length != 8){
			throw new UsageException("Only 8 Byte ( 2 Pages ) configuration bytes are allowed.");
		}
		
		writeConfig(configPage, Arrays.copyOfRange(bytes, 0, 4), true);
		writeConfig(configPage + 1, Arrays.copyOfRange(bytes, 4, 8), true);		
		this.configBytes = bytes;
		
	}
	
	@Override
	public byte[] getSessionBytes(){
		byte[] result;
		
		result = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)sessionPage}), 0,8);

		return result;
	}
	@Override
	public void enableSoftResetI2cRepeatedStart(boolean enable) {

		if(configBytes == null) {
			configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);
		}

		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);
		
		if(enable == true){
			configBytes[0] |= 0x80;
		}else{
			configBytes[0] &= 0x7F;
		}
		
		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);
		this.configBytes = configBytes;
	}
	
	@Override
	public void enableI2CClockStretching(boolean enable) {
		if(configBytes == null) {
			configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);
		}

		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);
		
		if(enable == true){
			configBytes[5] |= (byte)0x01;
		}else{
			configBytes[5] = (byte)0x00;
		}
		
		writeConfig(configPage + 1, Arrays.copyOfRange(configBytes, 4, 8), true);
		this.configBytes = configBytes;
	}
	
	@Override
	public void enablePassMode(boolean enable) {
		if(configBytes == null) {
			configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);	
		}

		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);
		
		if(enable == true) {
			configBytes[0] |= (byte)0x40;
		}else{
			configBytes[0] &= (byte)0xBF;
		}		
		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);
		this.configBytes = configBytes;
	}
	
	@Override
	/**
	 * Command explanation is the WRITE command.
	 * Enables or disables the SRAM mirroring in the configuration register.
	 * 
	 * @throws NxpNfcLibException
	 */
	public void enableSRamMirroring(boolean enable) {
		if(configBytes == null) {
			configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);
		}
		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);
		if(enable){			
			configBytes[0] |= 0x02;
		}	else {
		configBytes[0] &= 0xFD;
		}
		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true); 
		this.configBytes = configBytes;
		
	}
	
	@Override
	/**
	 * Command explanation is the WRITE command.
	 * Sets the SRAM mirror page in the configuration register.
	 * 
	 * @throws NxpNfcLibException
	 */
	public void setSRamMirrorPage(int sramPageNumber) {
		
	if(configBytes == null) {
		configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);
		}

		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);

		configBytes[2] = (byte) sramPageNumber;

		if((configBytes[0] & 0x40) == 0x40)
			throw new UsageException("Pass through Mode is Enabled and Mirror Page address is Fixed to F0 to FFH in Sector 0 in I2CPLUS");
		
		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);

		this.configBytes = configBytes;
		
	}

	@Override
	public void setConfigFDON(NTagI2C.FieldDetectOnOptions options) {
		if(configBytes == null) {
			configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);
		}

		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);

		configBytes[0] &= 0xF3;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Clearing 2 and 3rd bits configBytes[0] : " + 
				CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

		configBytes[0] |= options.value << 2;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Configuring 2 and 3rd bits configBytes[0] : " + 
				CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);
		this.configBytes = configBytes;
	}

	@Override
	public void setConfigFDOFF(NTagI2C.FieldDetectOFFOptions options) {
		if(configBytes == null) {
			configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);
		}

		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);

		configBytes[0] &= 0xCF;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Clearing 4 and 5 th bits configBytes[0] : " + 
				CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

		configBytes[0] |= options.value << 4;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Configuring 4 and 5 th bits configBytes[0] : " + 
				CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);
		this.configBytes = configBytes;
	}
	
	@Override
	public void enablePassModeDataDirection(boolean enable) {
		if(configBytes == null) {
			configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);
		}

		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);
		
		if(enable == true){
			configBytes[0] |= (byte)0x01;
		}else{
			configBytes[0] &= (byte)0xFE;
		}
		
		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);
		this.configBytes = configBytes;
	}
	
	@Override
	public byte[] readFixedSramMirrorData() {
		byte[] result = null;
		// reads the pages F0h to FEh, four pages per read
		for(int index = 0xF0; index < 0xFF; index += 4) {
			result = CustomModules.getUtility().append(result, exchangeApdu(new byte[]{(byte) 0x30, (byte) index}));
		}

		return result;
	}
	
	@Override
	public void setWatchDogTimer(byte lsb, byte msb) {

		if(configBytes == null) {
			configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);
		}

		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);
		
		configBytes[3] = lsb;
		configBytes[4] = msb;
		
		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);
		writeConfig(configPage + 1, Arrays.copyOfRange(configBytes, 4, 8), true);
		this.configBytes = configBytes;
	}
	
	@Override
	public void configRegLock(byte permission) {
		
		if(configBytes == null) {
			configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);
		}

		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);
		
		configBytes[6] = permission;
		
		writeConfig(configPage + 1, Arrays.copyOfRange(configBytes, 4, 8), true);
		this.configBytes = configBytes;

	}
	
	
	@Override
	public void setLastNDEFPage(int page) {
		
		validateDataPage(page);
		
		if(configBytes == null) {
			configBytes = Arrays.copyOfRange(exchangeApdu(new byte[]{(byte) 0x30, (byte)configPage}), 0,8);
		}

		byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);
		
		configBytes[1] = (byte)page;
		
		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);
		this.configBytes = configBytes;
	}
	
	
	@Override
	public INdefMessage readNDEF() {
		byte[] ndef = new byte[0];
		int ofs = 2;
		int sectorBackup = 0;
		
		switch (cardType == CardType.NTagI2CPlus1K?'I':'4') {	
			case'4':
				if (cardType != CardType.NTagI2CPlus2K) 
					break;
			case'I':AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*NTagI2C Plus");
		}

		sectorBackup  = this.currentSector;

		if (getType() == CardType.NTagI2CPlus2K) 
		{
			if(this.currentSector != 0)
			{ 
				sectorSelect((byte)0); // Select the sector to fetch the NDef Data; it sets the last user page E1h
			}
			firstUserPage = 0x07;
		}

		if(!isT2T()) {
			throw new UsageException("Card is Not Ndef Formatted.");
		}
		if(!checkAccess(true, false)) {
			throw new UsageException("Read Access is Denied.");
		}

		final byte[] result = readPage(firstUserPage);

		if(result[0] != (byte)0x03) {
			throw new UsageException("No Ndef Message TLV is found , Card is not ndef formatted.");
		}

		
		int ndefMsgLength;
	    switch(result[1] == (byte)0xFF?'%':'\u0017'){
			case'%':
				ndefMsgLength = CustomModules.getUtility().bytesToInt(new byte[] {result[3], result[2]});
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","NDEF Message Length to be Read : " + ndefMsgLength);	
				break;
			default:ndefMsgLength = CustomModules.getUtility().bytesToInt(new byte[] {result[1]});
				break;
		}

		ndef = new byte[]{};

		if(ndefMsgLength >= 0xFF){
			ofs =4;
		}
		// the message does not fit in the user pages of this sector: read them and continue in sector 1
		if((ndefMsgLength + ofs) > ((lastUserPage+1) - firstUserPage) << 2 ){
			for (int r = firstUserPage; r <= lastUserPage; r+=4) {
				if(r <= lastUserPage)	{
				ndef = CustomModules.getUtility().append(ndef, readPage(r));
				}
			}
			ndef = Arrays.copyOfRange(ndef, 0, ndef.length - 4);
			sectorSelect((byte)1);
		}

		int remainingLength = ndefMsgLength - ndef.length;
		int requiredReadPageCount =  (remainingLength + ofs)/16;

		for (int i = 0; i < requiredReadPageCount; i++) {

			ndef = CustomModules.getUtility().append(ndef , readPage(firstUserPage + (i << 2)));

			// at read 224 in sector 0 the last 8 bytes are dropped
			if(( i == 224 ) && currentSector == 0){
				ndef = Arrays.copyOfRange(ndef, 0, ndef.length - 8);
			}
		}
		
		if((remainingLength + ofs) % 16 > 0){
			ndef = CustomModules.getUtility().append(ndef , readPage(firstUserPage + (requiredReadPageCount << 2)));
		}

		/**
		 * Remove extra TLV and start bytes and end bytes.
		 */
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","NDEF Message Read Data Length : " + ndef.length);	
		
		ndef = Arrays.copyOfRange(ndef, ofs, ofs + ndefMsgLength);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","NDEF Message Read Data Length After copy: " + ndef.length);
		
		if(currentSector != sectorBackup)
		{
			sectorSelect((byte)sectorBackup);
		}
		
		// An empty NDEF TLV, as formatT2T writes, reads as one empty record.
		return ndef.length == 0 ? NdefMessageWrapper.getEmptyNdefRecord() : new NdefMessageWrapper(ndef);
	}	

	@Override
	public void writeNDEF(INdefMessage ndefMessage) {
		boolean isSwitchRequired = false; 
		int sectorBackup = 0;
		switch (cardType == CardType.NTagI2CPlus1K?'S':7) {
			case 7:
				if (cardType != CardType.NTagI2CPlus2K) {
					break;
				}
			case'S':
				AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*NTagI2C Plus");
		}

		sectorBackup = this.currentSector;
		if(getType() == CardType.NTagI2CPlus2K) 
		{
			if(this.currentSector != 0)
			{
				sectorSelect((byte)0);
				isSwitchRequired = true;
			}
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","write PARAMETERS: " +"NdefMessage: " + CustomModules.getUtility().dumpBytes(ndefMessage.toByteArray()));

		if((!isT2T())){
			throw new UsageException("Card is Not Ndef Formatted.");
		}else if(!checkAccess(false, true)){
			throw new SecurityException("Write Access is Denied.");
		}

		byte[] ndef_message = {};

		final byte[] mByte = {
				(byte)0x03,(byte)0xFF
		};
		
		final byte[] command = {
				(byte)0x03, (byte) ndefMessage.toByteArray().length
		};

		final byte[] twoByteNdefMessageLength = CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(ndefMessage.toByteArray().length, 2));

		byte[] actualCommand  = (ndefMessage.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[] {(byte)0xFF}))
				?CustomModules.getUtility().append(mByte,twoByteNdefMessageLength)
				:command;

		if(ndefMessage.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[] {(byte)0xFF}))
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",""+CustomModules.getUtility().dumpBytes(actualCommand));

		String errorMessage = String.format("NDEF message is more then " + lowerPageLimit 
				+ ".", maxNdefLength);


		ndef_message =CustomModules.getUtility().append(
				actualCommand,	ndefMessage.toByteArray()); 

		if (ndef_message.length < maxNdefLength){
			ndef_message =CustomModules.getUtility().append(ndef_message,
					new byte[]{(byte)0xFE});
		}

		if(ndef_message.length > maxNdefLength)
			throw new SecurityException(String.format("NDEF TLV length should be less than %d bytes.", maxNdefLength));

		int pageNumber = 0;
		int index = 0;
		
		switch (lowerPageLimit == 2048?'W':'\u0006') {
			case'W':
				firstUserPage = 7;
				// NULL TLVs; the NDEF TLV then starts at page 7
				this.writePage(6, new byte[]{0x00, 0x00, 0x00, 0x00}); 
				this.writePage(7, new byte[]{0x00, 0x00, 0x00, 0x00});
		}

		for (int i = 0; i < (ndef_message.length/4); i++, pageNumber++,index=index+4) {
			if((pageNumber + firstUserPage) > 225)
				if(currentSector == 0){
					sectorSelect((byte)1);
					isSwitchRequired = true;
					pageNumber = 0;
				}

			if(pageNumber<0xFF) 
				this.writePage(pageNumber + firstUserPage, Arrays.copyOfRange(ndef_message, index, index+4));
			else
				throw new SecurityException(String.format(errorMessage, maxNdefLength));
		}

		int remaining = ndef_message.length%4;

		if(remaining > 0){
			if((pageNumber + firstUserPage) > 225)
				if(currentSector == 0){
					sectorSelect((byte)1);
					isSwitchRequired = true;
					pageNumber = 0;
				}
			byte[] temp = Arrays.copyOfRange(ndef_message, ndef_message.length - remaining, ndef_message.length);
			this.writePage(pageNumber + firstUserPage, Arrays.copyOfRange(temp, 0, 4));
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","writeNDEF RESULT: SUCCESS ");
		
		if(isSwitchRequired == true)
		{
			sectorSelect((byte)sectorBackup);
		}
	}
	
	@Override
	public void formatT2T() {
		boolean isSwitchRequired = false;
		int sectorBackup = this.currentSector;
		
		if(getType() == CardType.NTagI2CPlus2K){
			if(currentSector != 0){ 
				sectorSelect((byte)0);
				isSwitchRequired = true;
			}
		}
		
		if(checkAccess(true, true)) {
			this.clear();
			
			if(lowerPageLimit == 2048){
				// NULL TLVs before the NDEF area at page 7, which gets an empty NDEF TLV and the terminator TLV
				final byte[] mByte = {0x00, 0x00, 0x00, 0x00};
				final byte[] fByte = {0x00, 0x00, 0x00, 0x00};
				final byte[] lByte = {0x00, 0x00, 0x00, 0x00};
				final byte[] snByte = {0x03, 0x00, (byte) 0xFE, 0x00};
				this.writePage(0x04, mByte);
				this.writePage(0x05, fByte);
				this.writePage(0x06, lByte);
				this.writePage(0x07, snByte);
			}else
				// empty NDEF TLV followed by the terminator TLV
				this.writePage(firstUserPage, new byte[] {0x03, 0x00, (byte) 0xFE, 0x00});
		}else{
			throw new SecurityException("Either Read or Write access denied in Capability Container");
			}
		
		if(isSwitchRequired == true)
		{
			sectorSelect((byte)sectorBackup);
		}
	}


	/**
	 * Checks if is high level capability container Readable or Writable.
	 *
	 * @param isRead the is read
	 * @param isWrite the is write
	 * @return true, if successful
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	@Override
	final boolean checkAccess(boolean isRead, boolean isWrite) {
		boolean checkAccess;
		boolean isSwitchRequired = false;
		int sectorBackup = this.currentSector;
		
		if(capabilityContainer == null){
				try{
					if(getType() == CardType.NTagI2CPlus2K)
					{
						if(this.currentSector != 0){
							sectorSelect((byte)0); // Select the sector to fetch the NDef Data;
							isSwitchRequired = true;
							
						}
					}
					
					checkAccess = super.checkAccess(isRead, isWrite);
					
					if(isSwitchRequired == true)
					{
						sectorSelect((byte)sectorBackup);
					}
					
				} catch (Exception e) {
					checkAccess = false;
				} 
		}else{
			checkAccess = super.checkAccess(isRead, isWrite);	
			}

		return checkAccess;
	}

	/**
	 * Checks if is t2t.
	 *
	 * @return true, if is t2t
	 * @throws NxpNfcLibException the nxp nfc lib exception
	 */
	@Override
	public boolean isT2T() {

		boolean isT2t = false;

		boolean isSwitchRequired = false;
		int sectorBackup = this.currentSector;
		
		try
		{
			if(getType() == CardType.NTagI2CPlus2K){
				if(currentSector != 0){
					sectorSelect((byte)0); // Select the sector to fetch the NDef Data;
					isSwitchRequired = true;
				}
			}

			isT2t = super.isT2T();	
		
			if(isSwitchRequired == true){
				sectorSelect((byte)sectorBackup);
				}
		
		}catch (Exception e) {  
			isT2t = false;
		}  
		
		return isT2t;

	}

	
	private static long decryptKey;

	static {
		initDecryptKey();
	}

	private static String decryptString(String A) {
		char[] D = (char[]) null;
		if (A != null)
			D = A.toCharArray();
		final char[] E = CharPermutation.permute(decryptKey, D);
		for (int C = 4; C < E.length; C++) {
			E[C] = (char) (E[C] ^ E[C % 4] ^ (C - 4) * decryptKey);
		}
		return new String(E, 4, E.length - 4);
	}

	static void initDecryptKey() {
		decryptKey = -7101584360282444148L;
	}
	
	public enum PasswordProtectionBit
	{
			NO_PWD_AUTH_2K_PROT((byte)0x00),
			PWD_AUTH_2K_PROT((byte)0x01);
	
		PasswordProtectionBit(byte value){
			this.configBits = value;
		}
			byte configBits = 0;
	}
	
	
	public enum NfcDisSec1
	{
			ACCESS_SECTOR_1((byte)0x00),
			NO_ACCESS_SECTOR_1((byte)0x01);
			
	NfcDisSec1(byte value){
			accessBits = value;
		}
		byte accessBits = 0;
	}
	
	public enum PassThroughModePWDProtection
	{
			NO_PWD_SRAM_PROT((byte)0x00),
			PWD_SRAM_PROT((byte)0x01);
	
		PassThroughModePWDProtection(byte value){
			this.sramProtectionBits = value;
		}
		byte sramProtectionBits = 0;	
	}

	public enum ProtectionI2C
	{
			FULL_MEM_I2C_PROT((byte)0x00),
			RWR_I2C_PROT((byte)0x01),
			RWNAK_I2C_PROT((byte)0x02);
	
		ProtectionI2C(byte value){
			this.i2cProtectionBits = value;
		}
		byte i2cProtectionBits = 0;	
}
}

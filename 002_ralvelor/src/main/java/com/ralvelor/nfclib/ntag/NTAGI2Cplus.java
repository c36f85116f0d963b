/*
 * Drives NTAG I2C plus 1K and 2K tags on top of the inherited NTagI2C command layer. It covers
 * password setup and PWD_AUTH, the originality signature check, configuration and protection bits,
 * dynamic lock bits, sector switching, and NDEF read, write and format. Most setters do a
 * read-modify-write: they take a cached page image (accessConfig, protectionConfig, configCache or
 * dynamicLockBytes), reading the tag only when that cache is null, change bits in a copy, write it
 * back with writePageVerified and only then replace the cache. On the 2K variant, work on sector 0
 * structures first switches to sector 0 through sectorSelect and switches back afterwards.
 * sectorSelect also resets firstPage and lastPage, which the NDEF loops and the lock range checks
 * read.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Adds NTAG I2C plus commands to NTagI2C; the page fields set in the constructor hold the fixed
 * addresses 227 to 231 used for AUTH0, ACCESS, PWD, PACK and PT_I2C.
 */
public class NTAGI2Cplus extends NTagI2C implements INTAGI2Cplus   {

	// public key for the originality signature check
	private static String originalityPublicKey;

	private int pwdPage = 0;
	private int packPage = 0;

	private int pageCounter = 0;
	/**
	 * Cached image of the read starting at the AUTH0 page. Bytes 0 to 3 are that page and bytes 4
	 * to 7 are the ACCESS page after it, so byte 3 is written by enablePasswordProtection and byte
	 * 4 by setNegativePwdLimit. Null means not yet read; enableNfcDisSector1 sets it back to null
	 * after writing the ACCESS page so that the next user re-reads it.
	 */
	private byte[] accessConfig = null;
	// protection page (PT_I2C) of the 2K tag, kept apart from the AUTH0 and ACCESS pages above
	private byte[] protectionConfig = null;
	/**
	 * Set to true only by a successful authenticatePwd.
	 */
	private boolean authenticated = false;
	private int auth0Page = 0;
	private int accessPage = 0;
	private int pageIndex = 0;
	private int pageOffset = 0;
	private int protectionPage = 0;
	private static final byte[] STRING_DATA = {};
	private static int stringSeed = 83;

	static {
		// Loads the public key used by doOriginalityCheck once, when the class is initialised.
		originalityPublicKey = decodeString(STRING_DATA[1300], STRING_DATA[267], (short) 1391);
	}

	/**
	 * Constructor for initializing a {@linkplain NTAGI2Cplus} instance.
	 *
	 */
	NTAGI2Cplus(CustomModules customModules, INTag.NTagType tagType) {
		super(customModules, tagType);

		this.tagType = tagType;

		// These five consecutive page addresses are the same for both variants; the two branches
		// below differ in sizes, limits, lock granularity and delivery type.
		auth0Page = 227;
		accessPage = 228;
		pwdPage = 229;
		packPage = 230;
		protectionPage = 231;

		// The page bounds set here (firstPage 4, lastPage 225, logicalLastPage 237) match what
		// sectorSelect installs for sector 0, and selectedSector starts at 0, so a new object
		// agrees with a tag in its default sector. lockBlockSize 16 means each dynamic lock bit in
		// lockBlockOfPage covers 16 pages.
		if(tagType == INTag.NTagType.NTAGI2CPLUS_1K){
			selectedSector = 0;	// default sector
			lockBlockSize = 16;
			lockBlockCount = 2;
			dynamicLockPage = 226;   // 0xE2
			blockLimit = 63;
			memorySize = 1024;
			maxNdefSize = 888;
			totalPages = 227;
			lastUserPage = 222;
			firstPage = 4;
			lastPage = 225;
			logicalLastPage = 237;
			configPageAddress = 232;
			sessionConfigAddress = 236;

			byte[] factorySignature = NTagFactory.ntagI2cPlus1kSignature;
			tagDeliveryType = decodeString(STRING_DATA[373], STRING_DATA[78], (short) (STRING_DATA[78] | 0x1b));
			// The 1K branch returns here; a tag type other than the two plus variants runs neither
			// branch and keeps the superclass values.
			return;

		}else if(tagType == INTag.NTagType.NTAGI2CPLUS_2K){
			selectedSector = 0;	// default sector
			// On the 2K tag each dynamic lock bit covers 32 pages, and with lockBlockCount 2 each
			// bit used by blockDynamicLocking covers 2 * 32 = 64 pages.
			lockBlockSize = 32;
			lockBlockCount = 2;
			blockLimit = 127;
			memorySize = 2048;
			maxNdefSize = 1912;
			totalPages = 512;
			dynamicLockPage = 226;    // 0xE2

			configPageAddress = 232;
			sessionConfigAddress = 236;
			// lastUserPage 478 counts across both user sectors, while lastPage stays at the sector
			// 0 limit of 225 until sectorSelect changes it.
			lastUserPage = 478;

			firstPage = 4;
			lastPage = 225;
			logicalLastPage = 237;

			byte[] factorySignature = NTagFactory.ntagI2cPlus2kSignature;
			tagDeliveryType = decodeString(STRING_DATA[373], STRING_DATA[78], (short) STRING_DATA[150]);

		}
	}



	/**
	 * Programs PWD and PACK value in the configuration pages.
	 */
	@Override
	public void programPWDPack(byte[] pwd, byte[] pack) throws SmartCardException, IOException{

		// Both arrays are checked before any write, so a wrong length leaves the tag untouched; a
		// null array raises NullPointerException at the length check.
		if ((pwd.length != 4 || pack.length != 2)) {

			throw new SmartCardException(decodeString(STRING_DATA[21], (short) 106, (short) 1831), 2);
		}

		// No cache field is updated for PWD or PACK.
		writePageVerified(pwdPage, pwd, false);
		// copyOfRange past the end pads with zeros, so the 2-byte PACK becomes a full 4-byte page:
		// {0x12, 0x34} is written as {0x12, 0x34, 0x00, 0x00}.
		writePageVerified(packPage, Arrays.copyOfRange(pack, 0, 4), false);
	}




	/**
	 * Enables / disables the password protection for Reader and/or Writer and sets byte 3 of the AUTH0 page.
	 */
	@Override
	public void enablePasswordProtection(boolean reader, int tries) throws SmartCardException, IOException {

		// tries ends up as byte 3 of the AUTH0 page, so only 0 to 255 fit; 256 would wrap to 0 and
		// is rejected here instead.
		if((tries < 0) || (tries > 255)) {
			throw new SmartCardException(decodeString(STRING_DATA[10], STRING_DATA[267], (short) 1038), 2);
		}

		// Reads the AUTH0 page only once; later calls reuse the cached eight bytes, including the
		// ACCESS page at index 4 to 7.
		if(accessConfig == null) {
			accessConfig = read(auth0Page);
		}

		// Working on a copy keeps accessConfig unchanged until both pages have been written.
		byte[] temp = Arrays.copyOfRange(accessConfig,0,accessConfig.length);

		temp[3] = (byte) tries;
		writePageVerified(auth0Page, Arrays.copyOfRange(temp,0,4), true);

		if(reader)	{

			// For example 0x05 becomes 0x85; bits 0 to 6, including the limit set by
			// setNegativePwdLimit, are kept.
			temp[4] |= (1 << 7);// set bit 7 of byte 4

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[6], (byte) -STRING_DATA[359], (short) 1610)
					+ CustomModules.getUtility().dumpBytes(temp));

			// Byte 4 is the first byte of the ACCESS page, so bytes 4 to 7 go to auth0Page + 1.
			writePageVerified(auth0Page + 1 , Arrays.copyOfRange(temp,4,8), true);

		}else{
			// For example 0x85 becomes 0x05, with the low seven bits unchanged.
			temp[4] = (byte) (temp[4] & 0x7F);// clear bit 7 of byte 4

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[6], (byte) -STRING_DATA[359], (short) 1259)
					+ CustomModules.getUtility().dumpBytes(temp));

			writePageVerified(auth0Page + 1 , Arrays.copyOfRange(temp,4,8), true);
		}
		accessConfig = temp;

	}


	/**
	 * Verifies the originality signature of the tag.
	 */
	@Override
	public boolean doOriginalityCheck() throws NoSuchAlgorithmException,SmartCardException, IOException {

		// Reads the signature first, then verifies it over the tag UID with the stored public key;
		// the boolean from the crypto module is returned unchanged.
		byte[] signature = readSignature();

		return modules.getCrypto().checkEcdaSignature(originalityPublicKey, signature, getUID());
	}


	/**
	 * Reads the signature stored on the tag.
	 */
	@Override
	public byte[] readSignature() throws SmartCardException, IOException {

		// The command bytes are sent as given and the raw response is returned without any length
		// or status check.
		byte[] cmd = new byte[]  {};

		byte[] response = sendApdu(cmd);

		return response;
	}


	/**
	 * Authenticates using password
	 * @param pwd array of 4 bytes
	 * @param pack expected PACK response
	 */
	@Override
	public void authenticatePwd(byte[] pwd, byte[] pack) throws SmartCardException, IOException {

		// Checked before sending, so a password of the wrong length never reaches the tag.
		if(pwd.length!= 4) {

			throw new SmartCardException(decodeString((byte) -STRING_DATA[130], (short) 57, (short) 978), 2);

		}

		// 0x1B = PWD_AUTH
		byte[] cmd = CustomModules.getUtility().append(new byte[][] { { 27 }, pwd });

		// Only a 2-byte answer is accepted; any other length throws with code 1 rather than the
		// argument-error code 2 used above.
		byte[] response = sendApdu(cmd);

		if (response.length != 2) {
			throw new SmartCardException(decodeString((byte) -STRING_DATA[130], STRING_DATA[82], (short) (STRING_DATA[82] | 0x550)), 1);

		}

		// the response must match the expected PACK
		if (!Arrays.equals(response, pack)) {

			// Arrays.equals compares length and content, so a null pack or a pack of other than
			// two bytes always fails here.
			throw new SmartCardException(decodeString((byte) -STRING_DATA[130], STRING_DATA[727], (short) 1940), 1);

		}

		authenticated = true;	// Authentication Succeeded

	}


	/**
	 * Enable/ Disable read / write protection of config pages.
	 */
	@Override
	public void enableConfigPwdProtection(boolean enable) throws SmartCardException, IOException{

		// Shares the AUTH0 page cache with enablePasswordProtection and setNegativePwdLimit.
		if(accessConfig == null) {
			accessConfig = read(auth0Page);
		}

		byte[] temp = Arrays.copyOfRange(accessConfig,0,accessConfig.length);

		int value = 0;
		// value is byte 3 of the AUTH0 page as converted by bytesToInt; it is compared with
		// auth0Page, 227.
		value = CustomModules.getUtility().bytesToInt(new byte[] {(byte) (temp[3] )});	

		if(enable) {

			// Enabling only lowers byte 3: 240 becomes 227, so the range starting at auth0Page is
			// covered, while a value already at or below 227 is left as is. The page is written in
			// every case.
			if(auth0Page < value)
				temp[3] = (byte) (auth0Page);

			writePageVerified(auth0Page, Arrays.copyOfRange(temp,0,4), true);

		}else{				
			// Disabling only raises byte 3: 227 or 100 becomes 232 (auth0Page + 5), one past
			// protectionPage 231; a value above 227 is kept.
			if(value <= auth0Page)
				temp[3] = (byte) (auth0Page + 5 );

			writePageVerified(auth0Page, Arrays.copyOfRange(temp,0,4), true);
		}

		accessConfig = temp;
	}


	/**
	 * Writes 64 bytes of data with a single FAST_WRITE command. <br/>
	 * Requires the pass-through bit in the config bytes to be set.
	 */
	@Override
	public void fastWrite(byte[] data) throws SmartCardException, IOException {

		// Reads from the first config page once; the first 8 bytes are the two config pages, and
		// every config setter below reuses them.
		if(configCache == null) {

			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}

		byte[] temp = Arrays.copyOfRange(configCache,0,configCache.length);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[31], STRING_DATA[31], (short) 785) + CustomModules.getUtility().dumpBytes(temp));

		// bit 6 of the first config byte must be set
		if((byte) ( (temp[0] >> 6) & 0x01) == 0x00){
			// Bit 6 is the bit enablePassMode sets; this check runs before the data check, so
			// while the bit is clear even valid data is refused.
			throw new SmartCardException(decodeString((byte) -STRING_DATA[130], STRING_DATA[145], (short) 518), 2);

		}

		// Exactly 64 bytes, sixteen 4-byte pages for 0xF0 to 0xFF; null or any other length is
		// rejected with code 2.
		if(data != null && data.length == 64){			

			// FAST_WRITE (0xA6) from page 0xF0 to 0xFF
			byte[] apdu = CustomModules.getUtility().append(new byte[][] { { -90, -16, -1 }, data });

			// The response is discarded; only an exception from sendApdu signals failure.
			sendApdu(apdu);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[5], STRING_DATA[270], (short) STRING_DATA[24]));		

		}else{
			throw new SmartCardException(decodeString(STRING_DATA[235], STRING_DATA[8], (short) 808), 2);
		}
	}

	/**
	 * Reads the pages from block1 to block2 with a single FAST_READ command.
	 */
	@Override
	public byte[] fastRead(int block1, int block2) throws SmartCardException, IOException {

		// 0x3A = FAST_READ
		byte[] cmd = new byte[] { 58, (byte) block1, (byte) block2 };

		// block1 and block2 were narrowed to bytes, so a page such as 0x1E0 goes out as 0xE0; the
		// response is returned unchecked.
		byte [] response = sendApdu(cmd);

		return response;

	}



	/**
	 * Configure Negative password limit NC_REG , AUTHLIM bits in AUTH1 byte.
	 * @param NC_REG_value limit between 0 and 7
	 */
	@Override
	public void setNegativePwdLimit(byte NC_REG_value) throws SmartCardException, IOException{

		// The limit occupies the low 3 bits of the ACCESS page's first byte, so only 0 to 7 fit.
		if (NC_REG_value < 0 || NC_REG_value > 7) {
			throw new SmartCardException(decodeString(STRING_DATA[164], STRING_DATA[192], (short) 1676), 2);
		}			
		if(accessConfig == null) {
			accessConfig = read(auth0Page);
		}						
		byte[] temp = Arrays.copyOfRange(accessConfig,0,accessConfig.length);
		// Keeps bits 3 to 7, including the bit 7 flag from enablePasswordProtection: 0x80 with
		// value 5 gives 0x85.
		temp[4] = (byte) ((temp[4] & 0xF8) | NC_REG_value);
		writePageVerified(auth0Page + 1, Arrays.copyOfRange(temp,4,8), true);	
		accessConfig = temp;
	}


	/**
	 * Locks the blocking of all static pages including the CC page and of all dynamic pages.
	 * @throws IOException 
	 * @throws SmartCardException 
	 */
	@Override
	public void disableLockingAndConfiguration() throws SmartCardException, IOException{

		// Static locking runs through the inherited method before the dynamic lock bits are set.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();

	}


	/**
	 * by setting the proper bits in DYNAMIC_LOCK_BYTES
	 * */
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException {

		// The dynamic lock bytes are read and written in sector 0, so on the 2K tag the current
		// sector is remembered and restored once the write has succeeded.
		boolean switched = false;
		int originalSectorSelected = super.selectedSector;
		if(getType() == INTag.NTagType.NTAGI2CPLUS_2K && super.selectedSector != 0x00) {
			sectorSelect((byte) 0x00);
			switched = true;
		}
		// A cached image is reused even if it was read much earlier.
		if(dynamicLockBytes == null) {
			try {
				dynamicLockBytes = read(dynamicLockPage);
			} catch (SmartCardException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		byte[] temp = Arrays.copyOfRange(dynamicLockBytes, 0, dynamicLockBytes.length);		

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[1012], STRING_DATA[175], (short) (STRING_DATA[175] | 0x484)) + CustomModules.getUtility().dumpBytes(temp));

		// byte 2 holds the block-locking bits

		if(tagType == INTag.NTagType.NTAGI2CPLUS_1K) {

			// 0x7F sets bits 0 to 6, one per 32-page group that blockDynamicLocking can reach on
			// the 1K tag (its highest page 0xE1 gives bit 6); 0xFF covers all eight 64-page groups
			// of the 2K tag.
			temp[2] = (byte) (temp[2] | 0x7F);							

		}else if(tagType == INTag.NTagType.NTAGI2CPLUS_2K)	{

			temp[2] = (byte) (temp[2] | 0xFF);

		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[1012], STRING_DATA[175], (short) (STRING_DATA[175] | 0x484)) + CustomModules.getUtility().dumpBytes(new byte[]{temp[2]}));

		try {
			// Errors are printed and rethrown; in that case dynamicLockBytes keeps its old image.
			writePageVerified(dynamicLockPage, Arrays.copyOfRange(temp,0,4), true);
		} catch (SmartCardException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} 
		dynamicLockBytes = temp;
		if(switched) {
			sectorSelect((byte) originalSectorSelected);
		}
	}


	/**
	 * NTAG I2C Plus 2K only<br/>
	 * Password protection bit will enable Password verification bit
	 * */
	@Override
	public void enablePwdProtection2k(PasswordProtectionBit pwdProtBit)	throws SmartCardException, IOException {

		// Re-reads the PT_I2C page on every call instead of trusting protectionConfig, then
		// refreshes the cache.
		protectionConfig = read(protectionPage);
		byte[] temp = Arrays.copyOfRange(protectionConfig, 0, protectionConfig.length);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[1012], STRING_DATA[175], (short) (STRING_DATA[175] | 0x484)) + CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));

		// Bit 3 holds the password protection bit
		temp[0] = (byte) (temp[0] & (0x07));
		// The mask 0x07 keeps bits 0 to 2 and clears bits 3 to 7, so 0x3E becomes 0x06 and, with
		// PWD_AUTH_2K_PROT, 0x0E.
		temp[0] = (byte) (temp[0] | (pwdProtBit.code << 3));

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[192], STRING_DATA[322], (short) (STRING_DATA[322] | 0x452)) + CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));

		// Only the first 4 bytes, the PT_I2C page itself, are written back.
		writePageVerified(protectionPage, Arrays.copyOfRange(temp, 0, 4), true);
		protectionConfig = temp;
	}



	/**
	 * NTAG I2C Plus 2K only
	 * */
	@Override
	public void enablePwdSRAMProtection(PassThroughModePWDProtection pthModePwdProtBit) throws SmartCardException, IOException {

		// Like enablePwdProtection2k, always re-reads the page; this method does not check the tag
		// type.
		protectionConfig = read(protectionPage);
		byte[] temp = Arrays.copyOfRange(protectionConfig, 0, protectionConfig.length);

	   modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[1012], STRING_DATA[175], (short) (STRING_DATA[175] | 0x484)) + CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));

		// Bit 2 determines SRAM protection.
		temp[0] = (byte) (temp[0] & (0x0B));
		// The mask 0x0B keeps bits 0, 1 and 3 and clears bit 2 and bits 4 to 7: 0x0F becomes 0x0B,
		// then PWD_SRAM_PROT sets it back to 0x0F.
		temp[0] = (byte) (temp[0] | (pthModePwdProtBit.code << 2));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[192], STRING_DATA[322], (short) 885) + CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));
		writePageVerified(protectionPage, Arrays.copyOfRange(temp, 0, 4), true);
		protectionConfig = temp;
	}



	/**
	 * NTAG I2C Plus 2k only
	 * This function is used to enable the NFC Access Disable bit in Sector one. If bit is enabled, 
	 * then NFC access of 1st Sector is disabled
	 */
	@Override
	public void enableNfcDisSector1(NfcDisSec1 NfcDisSec1Bit) throws SmartCardException, IOException {			

		// On a 1K tag the call returns without touching the tag or throwing.
		if(this.getType() == INTag.NTagType.NTAGI2CPLUS_2K ) {  

			// Reads the ACCESS page directly; the AUTH0 page cache is not used as the source.
			byte[] access = read(accessPage);
			byte[] temp = Arrays.copyOfRange(access, 0, access.length);

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[1012], STRING_DATA[150], (short) (STRING_DATA[150] | 0x47)) + CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));

			// To set or clear 5th Bit
			temp[0] = (byte) (temp[0] & (0xDF));
			// Only bit 5 is cleared, so every other ACCESS bit, including the limit and the bit 7
			// flag, survives: 0x85 with NO_ACCESS_SECTOR_1 becomes 0xA5.
			temp[0] = (byte) (temp[0] | (byte) (NfcDisSec1Bit.code << 5));
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[192], (byte) (STRING_DATA[156] - 1), (short) 1225) + CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));
			writePageVerified(accessPage, Arrays.copyOfRange(temp, 0, 4), true);
			// accessConfig holds this page at bytes 4 to 7, which are now stale, so the cache is
			// dropped and re-read on next use.
			accessConfig = null;
		}else {
			return;
		}

	}




	/**
	 * NTAG I2C Plus 2K only<br/>
	 * This function lets user to enable / disable I2C read and write access permissions
	 * 
	 * @param PROT You may select I2C access permissions based on below<br/>
	 * FULL_MEM_I2C_PROT   - All NTAG I2C Sector1 memory can be read from I2C interface<br/>                                          
	 * RWR_I2C_PROT        - All NTAG I2C Sector1 memory is Read Only from I2C Interface <br/>
	 * RWNAK_I2C_PROT      - All NTAG I2C Sector1 memory with no access from I2C Interface<br/>
	 */
	@Override
	public void enablePwdI2CProtection(ProtectionI2C PROT) throws SmartCardException, IOException {

		// Always re-reads the PT_I2C page; this method does not check the tag type.
		protectionConfig = read(protectionPage);
		byte[] temp = Arrays.copyOfRange(protectionConfig, 0, protectionConfig.length);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[1012], STRING_DATA[175], (short) (STRING_DATA[175] | 0x484)) + CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));

		//Bits 0 and 1 of the first byte
		temp[0] = (byte) (temp[0] & (0x0C));
		// The mask 0x0C keeps bits 2 and 3, the bits set by enablePwdSRAMProtection and
		// enablePwdProtection2k, and clears bits 0, 1 and 4 to 7; RWNAK_I2C_PROT on 0x0D gives
		// 0x0E.
		temp[0] = (byte) (temp[0] | (PROT.code));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[192], STRING_DATA[21], (short) 549) + CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));
		writePageVerified(protectionPage, Arrays.copyOfRange(temp, 0, 4), true); 
		protectionConfig = temp;
	}


	/**
	 * Choose the NTAGI2C Sector for which you perform read and write operations
	 */
	@Override
	public void sectorSelect(byte sector)throws SmartCardException, IOException {


		// Selecting the current sector sends nothing, and the page bounds stay as they are.
		if( super.selectedSector == sector) {
			return;
		}else{
			if(this.getType() == INTag.NTagType.NTAGI2CPLUS_1K ) {

				// The 1K tag accepts sectors 0 and 3 only, the 2K tag 0, 1 and 3; other tag types
				// skip validation.
				if(sector != 0x00 && sector != 0x03){

					throw new SmartCardException(decodeString(STRING_DATA[112], STRING_DATA[1735], (short) (stringSeed | 0x180)), 2);
				}

			}else if(this.getType() == INTag.NTagType.NTAGI2CPLUS_2K ) {

				if(sector != 0x00 && sector != 0x03 && sector != 0x01 ){

					throw new SmartCardException(decodeString(STRING_DATA[112], STRING_DATA[192], (short) 1456), 2);
				}
			}
		}

		byte[] cmd = new byte[] {(byte) 0xC2, (byte) 0xFF};
		// First packet of the two-step select; an exception here propagates and nothing changes.
		sendApdu(cmd);

		// the sector counts as switched only when the second packet raises an exception
		try {

			cmd = new byte[] {sector, (byte) 0x00 , (byte) 0x00, (byte) 0x00};
			// If this packet gets a normal reply, selectedSector keeps its old value and the
			// switch below reinstalls that sector's bounds.
			sendApdu(cmd);

		}catch (Throwable e) {	
			// Any Throwable counts as success here, not only IOException.
			super.selectedSector = sector;	
		}

		// Page bounds follow the selected sector; NDEF reading and writing and the lock range
		// checks use these fields. Sector 0 spans pages 0x04 to 0xE1, 222 pages.
		if(getType() == INTag.NTagType.NTAGI2CPLUS_2K ) {

			switch (super.selectedSector) {

			case 0:	
				firstPage = 0x04;	
				lastPage = 0xE1;
				logicalLastPage = 0xED;
				lockPage = 0x00;
				staticLockPage = 0x02;
				break;

			// Sector 1 is treated as all user memory, pages 0x00 to 0xFF.
			case 1:		
				firstPage = 0x00;	
				lastPage = 0xFF;	
				logicalLastPage = 0xFF;	
				lockPage = 0x00;
				staticLockPage = 0x00; 
				break;

			// Sector 3 bounds cover only pages 0xF8 and 0xF9.
			case 3:
				firstPage = 0xF8;	
				lastPage = 0xF9;	
				logicalLastPage = 0xF9;	
				lockPage = 0xF8; 
				staticLockPage = 0xF8;			
				break;

			default:
				throw new SmartCardException(decodeString(STRING_DATA[112], STRING_DATA[192], (short) 1456), 2);
			}


		}else if(getType() == INTag.NTagType.NTAGI2CPLUS_1K ) {

			switch (super.selectedSector) {

			case 0:	
				firstPage = 0x04;	
				lastPage = 0xE1;
				logicalLastPage = 0xED;
				lockPage = 0x00;
				staticLockPage = 0x02;
				break;

			case 3:
				firstPage = 0xF8;	
				lastPage = 0xF9;	
				logicalLastPage = 0xF9;	
				lockPage = 0xF8; 
				staticLockPage = 0xF8;
				break;

			default:
				throw new SmartCardException(decodeString(STRING_DATA[112], STRING_DATA[1735], (short) (stringSeed | 0x180)), 2);
			}
		}
	}


	/**
	 * Erases the user memory. On the 2K variant both sector 0 and sector 1 are erased
	 * and the previously selected sector is selected again.
	 */
	@Override
	public void clear() throws SmartCardException, IOException {

		// Only the 2K tag has a second user sector to erase.
		if(tagType == INTag.NTagType.NTAGI2CPLUS_2K ){	

			int originalSectorSelected = super.selectedSector;

			// sectorSelect runs before each zeroUserPages call so that the page bounds are those
			// of the sector being erased.
			sectorSelect((byte) 0x00);			
			super.zeroUserPages();				

			sectorSelect((byte) 0x01);			
			super.zeroUserPages();

			// On success the caller's sector is selected again.
			sectorSelect((byte) originalSectorSelected);	

		}else
			super.zeroUserPages();	
	}



	/**
	 * Lock pages based on block size. 
	 * Note: pages below 0x10 and the dynamic lock page cannot be locked via this method.
	 */
	@Override
	public void lockBlockOfPage(int pageId) throws SmartCardException, IOException{

		boolean switched = false;
		int originalSectorSelected = super.selectedSector;
		int addFactor = 0;

		// On the 2K tag pages are numbered across both sectors: a page in sector 1 gets 0x100
		// added, so page 0x50 there is handled as 0x150.
		if(getType() == INTag.NTagType.NTAGI2CPLUS_2K){

			addFactor = 0x100;

			if(super.selectedSector == 0x01) 
				pageId = pageId + 0x100;
		}

		// Accepts pages from 0x10 up to lastPage plus the offset: 0x10 to 0x1E1 in sector 0 of a
		// 2K tag, 0x10 to 0x1FF in sector 1, and 0x10 to 0xE1 on the 1K tag. The dynamic lock page
		// itself is refused.
		if((pageId >= 0x10 && pageId <= (lastPage + addFactor)) && (pageId != dynamicLockPage)) {

			// When another sector is selected on the 2K tag the cache is not trusted: the code
			// switches to sector 0 and re-reads.
			if(dynamicLockBytes == null || (getType() == INTag.NTagType.NTAGI2CPLUS_2K && super.selectedSector != 0x00)) {
				if(getType() == INTag.NTagType.NTAGI2CPLUS_2K && super.selectedSector != 0x00 ) {

					sectorSelect((byte) 0x00);
					switched = true;
				}
				dynamicLockBytes = read(dynamicLockPage);

			}
			byte[] lockBits = Arrays.copyOfRange(dynamicLockBytes, 0, dynamicLockBytes.length);			

			// The bit index counts lock blocks from page 0x10. 2K example: page 0x150 gives 0x140
			// / 32 = 10, which is bit 2 of byte 1. 1K example: page 0x30 gives 32 / 16 = 2, which
			// is bit 2 of byte 0.
			int lockBit = ((pageId - 0x10) / super.lockBlockSize);

			lockBits[lockBit/8] |= (1 << (lockBit % 8)); 

			writePageVerified(dynamicLockPage, Arrays.copyOfRange(lockBits, 0, 4), true);
			// The cache is updated only after the verified write.
			dynamicLockBytes = lockBits;

			// The original sector is restored before logging.
			if(switched) {
				sectorSelect((byte) originalSectorSelected);
			}

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[164], STRING_DATA[80], (short) 837)
					+ CustomModules.getUtility().dumpBytes(dynamicLockBytes));		

		}else
			throw new SmartCardException(decodeString(STRING_DATA[1012], STRING_DATA[1100], (short) 368) + lastPage + decodeString((byte) (stringSeed + 4), STRING_DATA[72], (short) (STRING_DATA[72] | 0x362)) + decodeString((byte) (stringSeed + 4), STRING_DATA[85], (short) 969) + dynamicLockPage, 2);

	}


	/**
	 * Checks whether particular page/ block is locked or not
	 */
	@Override
	public boolean isBlockOfPageLocked(int pageId) throws SmartCardException, IOException{

		boolean isLocked = false;
		boolean switched = false;
		int originalSectorSelected = super.selectedSector;
		int addFactor = 0;

		if(getType() == INTag.NTagType.NTAGI2CPLUS_2K){

			//Here, if page lies in second sector
			addFactor = 0x100;

			if(super.selectedSector == 0x01) 
				pageId = pageId + 0x100;
		}

		if((pageId >= 0x10 && pageId <= (lastPage + addFactor)) && (pageId != dynamicLockPage)) {

			// Unlike lockBlockOfPage, a cached image is used as is even when another sector is
			// selected; the tag is read only when no image exists.
			if(dynamicLockBytes == null ) {
				if(getType() == INTag.NTagType.NTAGI2CPLUS_2K && super.selectedSector != 0x00 ) {

					sectorSelect((byte) 0x00);
					switched = true;
				}
				dynamicLockBytes = read(dynamicLockPage);
			}

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[82], (byte) -STRING_DATA[359], (short) 426)
					+ CustomModules.getUtility().dumpBytes(dynamicLockBytes));		


			byte[] lockBits = Arrays.copyOfRange(dynamicLockBytes, 0, dynamicLockBytes.length);		

			//Each bit of the dynamic lock bytes covers one lock block.
			int lockBit = ((pageId - 0x10) / super.lockBlockSize);		

			// Verifying Bit sets to 1 for corresponding page.			
			byte bitVerify = (byte) (1 << (lockBit % 8));

			// Both operands are sign-extended alike, so bit 7 works too: the byte 0x80 is -128 on
			// both sides. For example, byte 1 = 0x04 and lockBit 10 give bitVerify 0x04, so the
			// page is reported locked.
			if((lockBits[lockBit/8] & bitVerify) == bitVerify) {
				isLocked = true;
			}

			if(switched) {
				sectorSelect((byte) originalSectorSelected);
			}

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[82], STRING_DATA[125], (short) 1582)
					+ bitVerify);		

		}else
			throw new SmartCardException(decodeString(STRING_DATA[192], STRING_DATA[1300], (short) 1300) + lastPage + decodeString((byte) (stringSeed + 4), STRING_DATA[72], (short) (STRING_DATA[72] | 0x362)) + decodeString((byte) (stringSeed + 4), STRING_DATA[85], (short) 969) + dynamicLockPage, 2);

		// False means the bit is clear; an out-of-range page throws instead of returning false.
		return isLocked;

	}


	/**
	 * This method will enable Dynamic Locking 
	 * Note that user should prevent blocking CC Bytes and Static Lock bytes. 
	 */
	@Override
	public void blockDynamicLocking(int pageId) throws SmartCardException, IOException{

		boolean switched = false;
		int originalSectorSelected = super.selectedSector;
		int addFactor = 0;

		// Same page numbering and range check as lockBlockOfPage.
		if(getType() == INTag.NTagType.NTAGI2CPLUS_2K){

			addFactor = 0x100;

			if(super.selectedSector == 0x01) 
				pageId = pageId + 0x100;
		}

		if((pageId >= 0x10 && pageId <= (lastPage + addFactor)) && (pageId != dynamicLockPage)) {

			if(dynamicLockBytes == null || (getType() == INTag.NTagType.NTAGI2CPLUS_2K && super.selectedSector != 0x00)) {
				if(getType() == INTag.NTagType.NTAGI2CPLUS_2K && super.selectedSector != 0x00 ) {

					sectorSelect((byte) 0x00);
					switched = true;
				}							
				dynamicLockBytes = read(dynamicLockPage);
			}
			byte[] lockBits = Arrays.copyOfRange(dynamicLockBytes, 0, dynamicLockBytes.length);

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[317], STRING_DATA[727], (short) 270)
					+ CustomModules.getUtility().dumpBytes(lockBits));

			// byte 2 holds the block-locking bits
			int LOCK_LIMITER_BIT = ((pageId - 0x10) / (lockBlockCount * super.lockBlockSize));

			// Each bit covers lockBlockCount * lockBlockSize pages: 32 on 1K, so page 0x50 gives
			// 64 / 32 = bit 2; 64 on 2K, so page 0x1E0 gives 464 / 64 = bit 7. The highest pages
			// map to bit 6 and bit 7, matching 0x7F and 0xFF in lockTheBlockingOfAllDynamicPages.
			lockBits[2] |= (1 << LOCK_LIMITER_BIT); 


			// The whole first page of the lock image is written, carrying bytes 0 and 1 unchanged.
			writePageVerified(dynamicLockPage, Arrays.copyOfRange(lockBits, 0, 4), true);
			dynamicLockBytes = lockBits;

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[10], STRING_DATA[118], (short) (STRING_DATA[118] | 0xaa))
					+ CustomModules.getUtility().dumpBytes(dynamicLockBytes));


			if(switched) {
				sectorSelect((byte) originalSectorSelected);
			}


		}else
			throw new SmartCardException(decodeString(STRING_DATA[1012], STRING_DATA[1100], (short) 368) + lastPage + decodeString((byte) (stringSeed + 4), STRING_DATA[72], (short) (STRING_DATA[72] | 0x362)) + decodeString((byte) (stringSeed + 4), STRING_DATA[85], (short) 969) + dynamicLockPage, 2);

	}	


	/**
	 * Returns Config bytes.
	 */
	@Override
	public byte[] getConfigBytes() throws SmartCardException, IOException{

		// Fills, when empty, the config cache shared by every config setter.
		if(configCache == null) {
			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress  });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}

		// Returns a copy, so callers cannot alter configCache through the result.
		byte[] output = Arrays.copyOfRange(configCache, 0, configCache.length);

		return output;

	}


	/**
	 * Returns the first 8 bytes read from the page after the dynamic lock page.
	 * */
	@Override
	public byte[] getConfiguration() throws SmartCardException, IOException {

		if(accessConfig == null) {

			// dynamicLockPage + 1 is 227, the same AUTH0 page the setters cache, so both paths
			// fill the same accessConfig.
			accessConfig = read(dynamicLockPage + 1);

			// Eight bytes: the AUTH0 page and the ACCESS page after it.
			byte[] output = Arrays.copyOfRange(accessConfig, 0, 8);
			return output;
		}else{

			byte[] output = Arrays.copyOfRange(accessConfig, 0, 8);
			return output;
		}
	}


	/**
	 * Returns the Protection Bits
	 * */
	@Override
	public byte[] getProtectionBits() throws SmartCardException, IOException {

		if(protectionConfig == null) {

			// dynamicLockPage + 5 is 231, the PT_I2C page; unlike the enable methods, this uses
			// the cache when present.
			protectionConfig = read(dynamicLockPage + 5);

			byte[] output = Arrays.copyOfRange(protectionConfig, 0, 4);
			return output;
		}else{

			byte[] output = Arrays.copyOfRange(protectionConfig, 0, 4);
			return output;
		}

	}


	/**
	 * Writes the 8 config bytes to the two config pages.<br/>
	 * The written bytes are also cached.
	 */
	@Override
	public void writeConfigBytes(byte[] configBytes) throws SmartCardException, IOException {

		// Length is checked first, so a wrong length writes nothing.
		if(configBytes.length != 8){			
			throw new SmartCardException(decodeString(STRING_DATA[322], STRING_DATA[192], (short) 602), 2);

		}
		// Two page writes; if the second fails, the first page is already written and configCache
		// keeps its old value.
		writePageVerified(configPageAddress,Arrays.copyOfRange(configBytes, 0, 4), true);
		writePageVerified(configPageAddress+ 0x01,Arrays.copyOfRange(configBytes, 4, 8), true);


		// The caller's array itself becomes the cache, so changing it afterwards also changes what
		// later setters start from.
		configCache = configBytes;

	}



	/**
	 *  Returns the NTAG I2C Plus session config bytes.
	 *  */
	@Override
	public byte[] getSessionBytes() throws SmartCardException, IOException {		
		// Read each time; no session value is cached.
		byte[] configAddresses = sendApdu(new byte[] { 48, (byte) sessionConfigAddress });

		byte[] output = Arrays.copyOfRange(configAddresses, 0, 8);

		return output;
	}




	/**
	 *Controls the handling of SOFTRESET and I2CREPEATEDSTART commands.
	 * */
	@Override
	public void enableSoftResetI2cRepeatedStart(boolean enable)	throws SmartCardException, IOException {

		if(configCache == null) {

			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}

		byte[] temp = Arrays.copyOfRange(configCache,0,configCache.length);

		// Bit 7 of config byte 0: 0x01 becomes 0x81 when enabling, and 0x81 goes back to 0x01 when
		// disabling.
		if(enable)
			temp[0] |= 0x80;
		else
			temp[0] = (byte) (0x7F & temp[0]);	
		// Byte 0 is in the first config page, so only that page is written.
		writePageVerified(configPageAddress,Arrays.copyOfRange(temp, 0, 4), true);

		configCache = temp;

	}



	/**
	 * Enables/disables the I2C clock stretching feature.
	 * */
	@Override
	public void enableI2CClockStretching(boolean enable)throws SmartCardException, IOException{


		if(configCache == null) {
			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}

		byte[] temp = Arrays.copyOfRange(configCache,0,configCache.length);

		// Enabling sets bit 0 of byte 5, so 0x02 becomes 0x03, but disabling clears the whole
		// byte, so 0x03 becomes 0x00.
		if(enable)
			temp[5] |= 0x01;
		else
			temp[5] = 0x00;
		// Byte 5 lies in the second config page, written as bytes 4 to 7.
		writePageVerified(configPageAddress+0x01,Arrays.copyOfRange(temp, 4, 8), true);

		configCache = temp;

	}


	/**
	 * Enables or disables pass-through mode (bit 6 of the first config byte).
	 * */
	@Override
	public void enablePassMode(boolean enable)throws SmartCardException, IOException{


		if(configCache == null) {
			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}

		byte[] temp = Arrays.copyOfRange(configCache,0,configCache.length);

		// Bit 6 of byte 0 is the bit fastWrite requires and setSRamMirrorPage refuses to work
		// with.
		if(enable)
			temp[0] |= 0x40;
		else
			temp[0] = (byte) (0xBF & temp[0]);	
		writePageVerified(configPageAddress,Arrays.copyOfRange(temp, 0, 4), true);

		configCache = temp;

	}


	/**
	 * Enables or disables SRAM mirroring (bit 1 of the first config byte).
	 * */
	@Override
	public void enableSRamMirroring(boolean enable) throws SmartCardException, IOException {


		if(configCache == null) {
			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}

		byte[] temp = Arrays.copyOfRange(configCache,0,configCache.length);

		// Bit 1 of byte 0: for example 0x40 becomes 0x42 when enabling.
		if(enable)
			temp[0] |= 0x02;
		else
			temp[0] = (byte) (0xFD & temp[0]);	
		writePageVerified(configPageAddress,Arrays.copyOfRange(temp, 0, 4), true);

		configCache = temp;

	}


	/**
	 * Sets the SRAM mirror page (byte 2 of the config bytes).
	 * */	
	@Override
	public void setSRamMirrorPage(int PageAddress) throws SmartCardException, IOException {


		if(configCache == null) {
			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}


		byte[] temp = Arrays.copyOfRange(configCache,0,configCache.length);

		// The page address is narrowed to a byte: 0xF0 stays 0xF0, and 0x1F0 also becomes 0xF0.
		temp[2] = (byte) PageAddress;

		// Refused while bit 6 of byte 0 is set; the throw comes before the final assignment, so
		// configCache keeps its old value.
		if( (0x40 & temp[0]) == 0x40){		
			throw new SmartCardException(decodeString((byte) -STRING_DATA[130], (short) 93,
				   (short) 689), 2);
		}else{				
			writePageVerified(configPageAddress, Arrays.copyOfRange(temp, 0, 4), true);
		}
		configCache = temp;

	}


	/**
	 * Access control FDON field detect for polling
	 * Please refer nfc datasheet
	 * */
	@Override
	public void setConfigFDON(NTagI2C.FieldDetectOnOptions code) throws SmartCardException, IOException{

		if(configCache == null) {
			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}

		byte[] temp = Arrays.copyOfRange(configCache,0,configCache.length);

		// Clears bits 2 and 3 so that the option code can be placed there.
		temp[0] = (byte) (temp[0] & (0xF3));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[192], STRING_DATA[321], (short) 325)
				+ CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));


		// The code is shifted into bits 2 and 3: 0x0F is cleared to 0x03, then code 2 gives 0x0B.
		// Only those two bits were cleared, so a code above 3 would also set bit 4 or higher.
		temp[0] = (byte) (temp[0] | (code.code << 2));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[192], STRING_DATA[322], (short) 1103)
				+ CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));


		writePageVerified(configPageAddress,Arrays.copyOfRange(temp, 0, 4), true);						
		configCache = temp;

	}

	/**
	 * Control FDOFF field detect Off
	 * */
	@Override
	public void setConfigFDOFF(NTagI2C.FieldDetectOFFOptions code) throws SmartCardException, IOException{

		if(configCache == null) {
			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}

		byte[] temp = Arrays.copyOfRange(configCache, 0, configCache.length);

		// Same pattern for bits 4 and 5: 0x3F is cleared to 0x0F, and code 1 shifted by 4 gives
		// 0x1F.
		temp[0] = (byte) (temp[0] & (0xCF));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[192], (byte) -STRING_DATA[359], (short) ((byte) -STRING_DATA[359] | 0x5c1))
				+ CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));

		temp[0] = (byte) (temp[0] | (code.code << 4));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[192], STRING_DATA[373], (short) (STRING_DATA[373] | 0x6d2))
				+ CustomModules.getUtility().dumpBytes(new byte[] {temp[0]}));



		writePageVerified(configPageAddress,Arrays.copyOfRange(temp, 0, 4), true);						
		configCache = temp;

	}


	/**
	 * Toggles bit 0 of config byte 0 with the same cached read-modify-write as the other config
	 * setters; for example 0x40 becomes 0x41 when enabling.
	 */
	@Override
	public void enablePassModeDataDirection(boolean enable)throws SmartCardException, IOException{

		if(configCache == null) {
			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}

		byte[] temp = Arrays.copyOfRange(configCache,0,configCache.length);

		if(enable)
			temp[0] |= 0x01;
		else
			temp[0] = (byte) (0xFE & temp[0]);	
		writePageVerified(configPageAddress,Arrays.copyOfRange(temp, 0, 4), true);

		configCache = temp;

	}

	/**
	 * Reads the SRAM mirror data from page 0xF0 up to page 0xFF.
	 * */
	@Override
	public byte[] readFixedSramMirrorData() throws SmartCardException, IOException{

		// temp takes 240, 244, 248 and 252, and 256 ends the loop, so four reads cover pages 0xF0
		// to 0xFF; nothing is cached.
		int temp = 240;
		byte[] sramData = null;

		while(temp < 255) {
			sramData =  CustomModules.getUtility().append(new byte[][] {sramData, sendApdu(new byte[] {48, (byte) temp})});
			temp += 4 ; // each read returns four pages
		}

		return sramData;
	}


	/**
	 * Sets the last NDEF page (byte 1 of the config bytes).
	 * */
	@Override
	public void setLastNDEFPage(int pageAddress) throws SmartCardException, IOException{

		// The page is checked by the inherited validateReadPage before any config read or write.
		validateReadPage(pageAddress);

		if(configCache == null) {
			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}

		byte[] temp = Arrays.copyOfRange(configCache,0,configCache.length);

		// Narrowed to a byte, like the mirror page.
		temp[1] = (byte) pageAddress;

		writePageVerified(configPageAddress,Arrays.copyOfRange(temp, 0, 4), true);

		configCache = temp;
	}

	/**
	 * Writes the watchdog settings: WDT_ON into byte 3 and WDT_MS into byte 4 of the config bytes.
	 * */
	@Override
	public void setWatchDogTimer(byte WDT_ON, byte WDT_MS) throws SmartCardException, IOException{

		if(configCache == null) {
			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}

		byte[] temp = Arrays.copyOfRange(configCache,0,configCache.length);

		// Byte 3 ends the first config page and byte 4 starts the second, so both pages are
		// written.
		temp[3] = WDT_ON;
		temp[4] = WDT_MS;

		writePageVerified(configPageAddress,Arrays.copyOfRange(temp, 0, 4), true);
		writePageVerified(configPageAddress+0x01,Arrays.copyOfRange(temp, 4, 8), true);
		configCache = temp;

	}

	/**
	 *  Writes the CONFIG_REG_LOCK byte (byte 6 of the config bytes).
	 * */
	@Override
	public void configRegLock(byte lock) throws SmartCardException, IOException{

		if(configCache == null) {
			byte[] configAddresses = sendApdu(new byte[] { 48, (byte) configPageAddress });
			configCache = Arrays.copyOfRange(configAddresses, 0, 8);
		}		

		byte[] temp = Arrays.copyOfRange(configCache,0,configCache.length);

		// Byte 6 lies in the second page, and only that page is written.
		temp[6] = lock;

		writePageVerified(configPageAddress + 0x01, Arrays.copyOfRange(temp, 4, 8), true);		
		configCache = temp;

	}


	/**
	 * Read NDEF message of NTAG I2C Plus.
	 */
	@Override
	public INdefMessage readNDEF() throws SmartCardException, IOException, FormatException {					

		// The NDEF TLV is read starting in sector 0, so on the 2K tag the current sector is saved
		// and switched.
		boolean switched = false;
		int originalSectorSelected = super.selectedSector;
		if(getType()== INTag.NTagType.NTAGI2CPLUS_2K && super.selectedSector != 0x00){
			sectorSelect((byte) 0x00);
			switched = true;
		}

		if (!isT2T()) {
			throw new SmartCardException(decodeString(STRING_DATA[192], STRING_DATA[270], (short) 300), 2);
		}

		if(!loadCapabilityContainer(true, false)){
			throw new SmartCardException(decodeString(STRING_DATA[321], STRING_DATA[50], (short) 205), 2);
		}


		// Reads from firstPage, 4 in sector 0; byte 0 must be the NDEF TLV tag 0x03.
		byte[] firstBlockTemp = read(firstPage);

		if (firstBlockTemp[0] != 3) {

			throw new SmartCardException(decodeString(STRING_DATA[373], STRING_DATA[1012], (short) 1731), 2);			
		}

		int ndefLength = 0;
		// 0xFF in byte 1 marks the 3-byte length form, and the length is then built from bytes 2
		// and 3; otherwise byte 1 alone is the length.
		if (firstBlockTemp[1] == (byte) 0xFF) {

			ndefLength = CustomModules.getUtility().bytesToInt(new byte[] { firstBlockTemp[3], firstBlockTemp[2] });
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)),
					decodeString(STRING_DATA[373], STRING_DATA[81], (short) 657) + ndefLength);

		} else {
			ndefLength = CustomModules.getUtility().bytesToInt(new byte[] { firstBlockTemp[1] });
		}

		byte[] final_array = new byte[] {};

		// extraTLV is the header size: 2 for the tag and a one-byte length, 4 for the tag, 0xFF
		// and two length bytes. The larger form is chosen from 255 on, the same threshold
		// writeNDEF uses.
		int extraTLV = 0x02;
		if (ndefLength >= 0xFF) {
			extraTLV = 0x04; // three-byte length field
		}

		// Message plus header must fit in maxNdefSize: on 1K, 886 bytes + 2 = 888 passes, while
		// 887 + 4 = 891 fails.
		if (ndefLength < 0 || (ndefLength + extraTLV) > maxNdefSize) {
			throw new SmartCardException(String.format(decodeString(STRING_DATA[373],
					STRING_DATA[373], (short) 226), 
					maxNdefSize), 2);
		}

		// the message does not fit into the rest of this sector: read it up to the last page, then switch to sector 1
		if((ndefLength + extraTLV) > ((lastPage + 1 - firstPage) << 2)){

			// Sector 0 holds (225 + 1 - 4) * 4 = 888 bytes, so with maxNdefSize 888 this branch is
			// reached only on the 2K tag. Pages 4, 8, ... 0xE0 are read; with 16-byte reads that
			// is 56 reads, 896 bytes, trimmed by 8 to 888 because the read at 0xE0 runs past
			// lastPage.
			for (int temp = firstPage; temp <= lastPage; temp = temp + 4) {

				final_array = CustomModules.getUtility().append(new byte[][] { final_array, read(temp) });

				// drop the last 8 bytes read at page 0xE0
				if(temp == 0xE0 && super.selectedSector == 0){
					byte[] trimmed = new byte[final_array.length - 8];
					System.arraycopy(final_array, 0, trimmed, 0, trimmed.length);
					final_array = trimmed;
				}
			}

			// After this, firstPage is 0, and the remaining bytes are read from the start of
			// sector 1.
			sectorSelect((byte) 0x01);

		}

		// The full message length is kept for the final copy, while ndefLength becomes the count
		// still to read.
		int temp = ndefLength;

		// On the single-sector path final_array is still empty, so ndefLength is unchanged.
		ndefLength = ndefLength - final_array.length;

		int pageadd;
		// Reads whole 16-byte chunks, then one more for any remainder. 1K example: a 20-byte
		// message with extraTLV 2 needs 22 bytes, so one loop read at page 4, and since 22 % 16 =
		// 6, one more at page 8.
		for (pageadd = 0; pageadd < ((ndefLength + extraTLV) / 16); pageadd++) {

			final_array = CustomModules.getUtility().append(new byte[][] { final_array, read(firstPage + (pageadd << 2)) });
			if(pageadd == 0xE0 && super.selectedSector == 0){
				byte[] trimmed = new byte[final_array.length - 8];
				System.arraycopy(final_array, 0, trimmed, 0, trimmed.length);
				final_array = trimmed;
			}
		}

		if ((ndefLength + extraTLV) % 16 > 0) {						

			byte[] dataRead = read(firstPage + (pageadd << 2));
			final_array = CustomModules.getUtility().append(new byte[][] { final_array, dataRead });

		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)),
				decodeString(STRING_DATA[373], STRING_DATA[145], (short) 928) + final_array.length);


		// skip the TLV header
		byte[] readMSG = Arrays.copyOfRange(final_array, extraTLV, extraTLV + temp);
		// In the example above readMSG is bytes 2 to 21 of the 32 bytes read, exactly the 20
		// message bytes.
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)),
				decodeString(STRING_DATA[373], (byte) -STRING_DATA[130], (short) 122) + readMSG.length);

		// The sector is restored only when this method switched it at the start.
		if(switched)
			sectorSelect((byte) originalSectorSelected);

		return new NdefMessageWrapper(readMSG);
	}




	/**
	 *  Writes the NDEF message, continuing in sector 1 when sector 0 is full.
	 *  Note that user should prevent blocking CC Bytes and Static Lock bytes. 	  
	 */
	@Override
	public void writeNDEF(INdefMessage message) throws SmartCardException, IOException{

		// Writing starts in sector 0 on the 2K tag.
		boolean switched = false;
		int originalSectorSelected = super.selectedSector;
		if(getType() == INTag.NTagType.NTAGI2CPLUS_2K ){
			if(super.selectedSector != 0x00){	
				sectorSelect((byte) 0x00);
				switched = true;
			}

		}

		byte[] ndefPayload = null;
		// message.toByteArray() is called several times below, and the header and body agree only
		// if each call returns the same bytes.
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), decodeString(STRING_DATA[6], STRING_DATA[727], (short) 1552) 
				+ CustomModules.getUtility().dumpBytes(message.toByteArray()));


		if(!isT2T()){

			throw new SmartCardException(decodeString(STRING_DATA[192], STRING_DATA[270], (short) 300), 2);

		}


		if(!loadCapabilityContainer(false, true)){

			throw new SmartCardException(decodeString(STRING_DATA[156], STRING_DATA[1524], (short) 164), 2);

		}

		// Messages of 255 bytes or more use the 3-byte length form, matching the threshold in
		// readNDEF.
		if((message.toByteArray().length ) >= CustomModules.getUtility().bytesToInt(new byte[] {(byte) 0xFF})){

			byte[] preFix = new byte[] {0x03, (byte) 0xFF};
			byte[] msgLenBytes = CustomModules.getUtility().intToBytes(message.toByteArray().length, 2);
			// The two length bytes from intToBytes are reversed before they follow 0x03 0xFF.
			byte[] msgLenBytesReversed = CustomModules.getUtility().reverseBytes(msgLenBytes);
			ndefPayload = CustomModules.getUtility().append(new byte[][] { preFix, msgLenBytesReversed });
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)),
					decodeString(STRING_DATA[373], STRING_DATA[18], (short) (STRING_DATA[18] | 0x3b8)) + CustomModules.getUtility().dumpBytes(ndefPayload));
		}else{

			ndefPayload = new byte[2];
			ndefPayload[0] = 0x03;
			// A single length byte, for example 0x14 for a 20-byte message.
			ndefPayload[1] = (byte) message.toByteArray().length;												

		}

		ndefPayload = CustomModules.getUtility().append(new byte[][] {ndefPayload,  message.toByteArray()});
		int index = 0;
		int contents = 0x00;	
		// The 0xFE terminator is added only if there is room, so a payload of exactly maxNdefSize
		// bytes is written without it.
		if(ndefPayload.length < maxNdefSize){
			ndefPayload = CustomModules.getUtility().append(new byte[][] {ndefPayload, new byte[] { (byte) 0xFE } });
		}
		// Checked after the terminator: on 1K, a 20-byte message becomes 2 + 20 + 1 = 23 bytes and
		// passes, while an 885-byte message gives 4 + 885 = 889 bytes, gets no terminator and
		// fails.
		if (ndefPayload.length > maxNdefSize) {
			throw new SmartCardException(String.format(decodeString(STRING_DATA[373],
					STRING_DATA[373], (short) 226), 
					maxNdefSize), 2);
		}

		// Writes whole 4-byte pages in order; the 23 bytes above give 5 full pages, at pages 4 to
		// 8 of sector 0.
		for (int i = 0; i < ndefPayload.length / 4; i++) {

			// Crossing lastPage switches to sector 1, where firstPage is 0, so index 0 addresses
			// page 0 there. On 2K, sector 0 takes 222 pages (888 bytes), and the 223rd page goes
			// to page 0 of sector 1.
			if( (index + firstPage) > lastPage ){
				sectorSelect((byte) 0x01);
				index = 0;
			}

			write(index + firstPage, Arrays.copyOfRange(ndefPayload, contents, contents + 0x04));				

			index++;						
			contents = contents + 0x04;
		}

		// The remaining 1 to 3 bytes, 3 in the 23-byte example, go to one more page.
		int extrapages = ndefPayload.length % 4;

		//Finding remaining bytes after perfectly divisible by 4 and storing that to final block.

		if (extrapages > 0) {

			if( (index + firstPage) > lastPage ){
				sectorSelect((byte) 0x01);
				index = 0;
			}
			byte[] page = Arrays.copyOfRange(ndefPayload, ndefPayload.length - extrapages, ndefPayload.length);
			// copyOfRange pads the tail with zeros to a full page, for example 3 bytes plus one
			// 0x00.
			write(index + firstPage, Arrays.copyOfRange(page, 0, 4));				

		}			
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(STRING_DATA[373], STRING_DATA[6], (short) (STRING_DATA[6] | 0x16d)), 
				decodeString(STRING_DATA[6], STRING_DATA[270], (short) (stringSeed | 0x620))
				);

		// Restores the caller's sector only if it was switched at entry.
		if(switched)
			sectorSelect((byte) originalSectorSelected);

	}


	/**
	 * Format the NTAG I2C Plus memory for NFC operations.
	 * */
	@Override
	public void formatT2T() throws SmartCardException, IOException{

		// Formatting works on sector 0; on the 2K tag, clear() below also erases sector 1 and then
		// returns to sector 0, the sector selected at that point.
		boolean switched = false;
		int originalSectorSelected = super.selectedSector;
		if(getType() == INTag.NTagType.NTAGI2CPLUS_2K ){
			if(super.selectedSector != 0x00){	
				sectorSelect((byte) 0x00);
				switched = true;
			}
		}

		if(!loadCapabilityContainer(true, true)){

			throw new SmartCardException(decodeString(STRING_DATA[21], STRING_DATA[57], 
					(short) -STRING_DATA[359]), 2);

		}
		clear();  // erases the user memory
		// Writes an empty NDEF TLV, tag 0x03 with length 0, at the first user page; readNDEF reads
		// this as a zero-length message.
		write(firstPage, new byte[] { 0x03, 0x00, 0x00, 0x00 });

		if(switched)
			sectorSelect((byte) originalSectorSelected);

	}



	/**
	 * Loads the capability container, switching to sector 0 first when needed.
	 */
	@Override
	final boolean loadCapabilityContainer(boolean reRead, boolean isFormatting){

		// The sector switch happens only while no capability container is cached; once one exists,
		// the superclass is called in whatever sector is selected.
		int originalSectorSelected = super.selectedSector;
		boolean switched = false;
		boolean loaded = false;

		if(super.capabilityContainer == null){

			try{
				if(getType() == INTag.NTagType.NTAGI2CPLUS_2K ){
					if(super.selectedSector != 0x00){	
						sectorSelect((byte) 0x00);
						switched = true;
					}
				}

				loaded = super.loadCapabilityContainer(reRead, isFormatting);

				if(switched)
					sectorSelect((byte) originalSectorSelected);

			}catch(Exception e){
				// Any exception, including one from sectorSelect, is turned into false.
				return false;
			}
		}else{
			loaded = super.loadCapabilityContainer(reRead, isFormatting);
		}
		return loaded;
	}

	/**
	 * Returns true if the selected NTAG is type 2 tag, false otherwise.
	 * 
	 */
	@Override
	public boolean isT2T(){		

		// Checks in sector 0 on the 2K tag and restores the sector afterwards; any exception makes
		// the result false instead of propagating.
		int originalSectorSelected = super.selectedSector;
		boolean switched = false;
		boolean t2t = false;
		try{

			if(getType() == INTag.NTagType.NTAGI2CPLUS_2K ){

				if(super.selectedSector != 0x00){	
					sectorSelect((byte) 0x00);
					switched = true;
				}							
			}

			t2t = super.isT2T();

			if(switched)
				sectorSelect((byte) originalSectorSelected);

		}catch(Exception e){

			return false;
		}
		return t2t;
	}




	/**<br/>
	 * FULL_MEM_I2C_PROT
	 * RWR_I2C_PROT
	 * RWNAK_I2C_PROT 
	 * */
	public enum ProtectionI2C{

		/**
		 * Codes 0 to 2 are placed directly in bits 0 and 1 of the PT_I2C byte by
		 * enablePwdI2CProtection.
		 */
		FULL_MEM_I2C_PROT((byte) 0),
		RWR_I2C_PROT((byte) 1),
		RWNAK_I2C_PROT((byte) 2);

		ProtectionI2C(byte i){
			this.code = i;
		}
		byte code = 0x00;
	}


	/**<br/>
	 * NO_PWD_SRAM_PROT
	 * PWD_SRAM_PROT
	 * */
	public enum PassThroughModePWDProtection {

		/**
		 * The code is shifted into bit 2 of the PT_I2C byte by enablePwdSRAMProtection.
		 */
		NO_PWD_SRAM_PROT((byte) 0x00),
		PWD_SRAM_PROT((byte) 0x01);

		PassThroughModePWDProtection(byte i){
			this.code = i;
		}
		byte code = 0x00;
	}



	/**<br/>
	 * ACCESS_SECTOR_1 -             NFC access of the user memory in Sector 1 is enabled<br/>
	 * NO_ACCESS_SECTOR_1 -        NFC access of the user memory in Sector 1 is disabled<br/>
	 * */
	public enum NfcDisSec1{

		/**
		 * The code is shifted into bit 5 of the ACCESS byte by enableNfcDisSector1.
		 */
		ACCESS_SECTOR_1((byte) 0x00),
		NO_ACCESS_SECTOR_1((byte) 0x01);

		byte code = 0x00;

		NfcDisSec1(byte i){
			this.code = i;
		}
	}


	/**<br/>
	 * NO_PWD_AUTH_2K_PROT - No password authentication command - Sector1 memory pages can be accessed in terms I2C Access Protection and NFC access disable settings.<br/>                                             
	 * PWD_AUTH_2K_PROT       - Password authentication for Sector0 will also grant access to pages of Sector1. 
	 * */
	public enum PasswordProtectionBit {

		/**
		 * The code is shifted into bit 3 of the PT_I2C byte by enablePwdProtection2k.
		 */
		NO_PWD_AUTH_2K_PROT((byte) 0x00),
		PWD_AUTH_2K_PROT((byte) 0x01);


		PasswordProtectionBit(byte i){
			this.code = i;
		}

		byte code = 0x00;
	}



	// decodes an encoded string from STRING_DATA
	private static String decodeString(short keyOffset, short lengthOffset, short dataIndex) {
		 // Builds a string of lengthOffset + 4 characters from STRING_DATA. The first byte is 119
		 // - keyOffset; each next byte is the previous one plus the next STRING_DATA byte, read
		 // from index dataIndex + 5 onward, plus one.
		 int x = dataIndex;
		 int length = lengthOffset;
		 x += 4;
		 length += 4;
		 byte[] data = STRING_DATA;
		 int y = 0; 
		 int key = 119 - keyOffset;
		 byte[] decrypted = new byte[length]; 
		 length--;

		 while (true) {  
			 decrypted[y] = (byte) key;

			if (y == length) {
				// The hibyte constructor maps each byte to a char with a zero high byte, and the
				// result is interned, so equal results share one instance.
				return new String(decrypted, 0).intern();
			}

			x++;
			y++;
			key = key + data[x] + 1;
		}

	}	
}

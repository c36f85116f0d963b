package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * NTAG210 implementation.<br>
 * Includes methods to configure the tag, read/write to the tag and security functions.
 */
public class NTag210 extends AbstractNTag implements INTag210 {

	byte[] page2Cache = null;
	private int packLength = 2;
	byte[] versionBytes = null;


	int pwdPage = 0x12;
	int packPage = 0x13;
	private int pwdLength = 2;

	int configPage = 0x10;

	private int pageOffset = 0; 
	private boolean pwdAuthenticated = false;

	public static enum MirrorType {
		NO_ASCII_MIRROR((byte)0x00),
		UID_ASCII_MIRROR ((byte)0x01),
		NFC_CNT_ASCII_MIRROR((byte)0x02),
		UID_NFC_CNT_ASCII_MIRROR((byte)0x03);
		private byte code = 0;

		MirrorType (byte b) {
			this.code = b;
		}
		static byte getCode(MirrorType m) {
			return m.code;
		}
	}

	public class CardDetails {
		public int vendorID = -1;
		public String cardName = "";
		public String deliveryType = "";
		public byte[] uid = null;
		public int maxTransceiveLength = -1;
		public int totalMemory = -1;
		public byte[] version = null;
		public int userMemory = 0x00;
		public byte[] atqa = null;
		public short sak = 0x00;
	}


	NTag210(CustomModules modules) {
		super(modules); 
		lowerPageLimit = 0x50;
		maxNdefLength = 48;
		counter = 0x14;
		extraCount = 12;
		firstUserPage = 4;
		lastUserPage = 15;
		maxPage = 19;
		cardType=CardType.NTag210;

		label="NT2L1011G0DU[F/D]";


		// Each instance keeps its own version bytes; subclass constructors replace them.
		versionBytes = getDefaultVersion();
	}


	private static final byte[] defaultVersion = {
			0x00,
			0x04,
			0x04,
			0x01 ,
			0x01,
			0x00,
			0x0B,
			0x03,
	};

	static byte[] getDefaultVersion() {
		return defaultVersion ;
	}

	@Override
	public CardDetails getCardDetails() {
		CardDetails details = new CardDetails();
		// 48 bytes is 12 user pages (4 to 15) of 4 bytes each.
		details.userMemory = maxNdefLength;
		// 0x50 is 80 bytes, which is 20 pages (0 to 19) of 4 bytes each.
		details.totalMemory = lowerPageLimit;
		details.version = versionBytes;
		details.cardName = cardType.getTagName();
		details.deliveryType = label; 
		details.vendorID = 0x04;
		ProtocolDetails protocolDetails = getReader().getProtocolDetails();
		if(protocolDetails != null) {
			details.uid = protocolDetails.uid;
			details.atqa = protocolDetails.atqa;
			details.sak = protocolDetails.sak;
			details.maxTransceiveLength = protocolDetails.maxTransceiveLength;
		}
		return details;
	}

	/**
	 * Set new password and PACK acknowledgement.
	 * 
	 * @param password Four byte password to be written to the tag.
	 * @param packAck Two byte PACK.
	 */
	@Override
	public void programPWDPack(byte[] password, byte[] packAck) {
		if (password.length != 4 || packAck.length != packLength)
			throw new UsageException("Either Password length or Password Ack length is not valid  Valid values for pwd is 32 bit and pack is 16 bit.");
		// write PWD
		writeConfig(pwdPage, password, false);
		// copyOfRange pads past the source length with zeros, so the two PACK bytes are written as
		// a four-byte page ending in two zero bytes.
		byte[] packedData = Arrays.copyOfRange(packAck, 0, 4);
		writeConfig(packPage, packedData, false);

	}  

	@Override
	public void enableMirroring(MirrorType mirrorType, int mirrorPage, byte pageByte) { 
		//Check Valid Values are passed
		if (mirrorType == MirrorType.UID_ASCII_MIRROR
				|| mirrorType == MirrorType.NO_ASCII_MIRROR ) {
			if (mirrorType != MirrorType.NO_ASCII_MIRROR) {
				if ( (mirrorPage < 0x04) || (mirrorPage > 0x0C)) 
					throw new UsageException("Mirror Page Address is invalid ,  accepted values are from 04h to 0Ch");
				if ( (pageByte > 3) || (pageByte < 0) ) 
					throw new UsageException("Byte Position in a mirror page should be between 0 and 3");

			} 

			// get Configuration r/w Byte from Configuration
			if (lastResponse == null) {
				lastResponse = readPage(configPage);
			}
			// Each configuration edit works on a copy of the cached pages, writes only the changed
			// page, and then stores the copy back. The cache thus follows what was written to the
			// tag.
			byte[] wrData = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
			//---------Validations Done-----------------------//
			if (mirrorType == MirrorType.UID_ASCII_MIRROR) {
				// The byte position goes into bits 4-5 of configuration byte 0. For example,
				// pageByte 2 gives 0x20. Byte 0 is cleared first, so its other bits are lost.
				byte bitS = (byte)(pageByte << 4);
				wrData[0] = 0; // reset mirror byte
				wrData[0] |= bitS; //set selected value
				wrData[0] |= (byte)(MirrorType.getCode(mirrorType) << 6); //enable mirror
				wrData[2] = (byte)mirrorPage;
			} else {
				wrData[0] = 0;
				wrData[2] = 0;
			}
			writeConfig(configPage, Arrays.copyOfRange(wrData, 0, 4), true);
			lastResponse = wrData;
		}
	}
	/**
	 *  MirrorPage Parameter defines the Page, where the ASCII mirror (UID/NFC counter) shall be inserted.
	 * @param mirrorPage : Valid values can be from 0x04 to 0x0C
	 */

	@Override
	public void setMirrorPage(int mirrorPage) {
		//Check Valid Values are passed
		if ( (mirrorPage < 0x04) || (mirrorPage > 0x0C)) 
			throw new UsageException("Mirror Page Address is invalid ,  accepted values are from 04h to 0Ch");
		if (lastResponse == null)
			lastResponse = readPage(configPage);

		byte[] wrData = null ;
		wrData = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
		//---------Validations Done-----------------------//
		wrData[2] = (byte)mirrorPage;
		writeConfig(configPage, Arrays.copyOfRange(wrData, 0, 4), true);
		lastResponse = wrData;
	}

	/**
	 * Method to enable password protection.
	 * @param isWriteProtect 
	 * 			True to protect read and write, False to protect only write
	 * @param fromPage 
	 * 			Start page address to be protected, 00h to FFh
	 */
	@Override
	public void enablePasswordProtection(boolean isWriteProtect, int fromPage) {
		if (fromPage < 0 || fromPage > 0xFF) {
			throw new UsageException("mFromPageAddress is Invalid , acceptable values are from 00h to FFh");
		}
		if (lastResponse == null) {
			//get config bytes
			lastResponse = readPage(configPage);
		}
		byte[] bsAuthReg = null;
		bsAuthReg = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		// Byte 3 of the first configuration page is the first protected page.
		bsAuthReg[3] = (byte)fromPage;
		//Write auth register
		writeConfig(configPage, Arrays.copyOfRange(bsAuthReg, 0, 4), true);
		// Only bit 7 of byte 4 is cleared; any other bits stored there are kept.
		if (!isWriteProtect) {
			bsAuthReg[4] &= 0x7F;
		} else {
			bsAuthReg[4] |= 0x80;
		}
		//Write auth protect bits
		writeConfig(configPage + 1, Arrays.copyOfRange(bsAuthReg, 4, 8), true);
		lastResponse = bsAuthReg;
	}

	/**
	 * Sets the limit of negative password verification attempts.
	 * @param limit
	 * 			Values from 00h to 07h
	 */
	@Override
	public void setNegativePwdLimit(byte limit) {

		// The limit must fit in three bits, 0 to 7.
		if ((limit < 0) || (limit > 7))
			throw new UsageException("limit is Invalid , acceptable values are from 00h to 07h");

		if (lastResponse == null) {
			//get config bytes regarding password management
			lastResponse = readPage(configPage);
		}
		byte[] bsAuthReg = null;
		bsAuthReg = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		// The old limit bits are cleared before the new limit is ORed in, so any value can
		// replace the stored one.
		bsAuthReg[4] = (byte) ((bsAuthReg[4] & ~0x07) | limit);
		//write limit bytes pages protection. 
		writeConfig(configPage + 1, Arrays.copyOfRange(bsAuthReg, 4, 8), true);
		lastResponse = bsAuthReg;
	}

	/**
	 * Verifies the password and checks the PACK(password ACK) to make sure the authentication was successful.
	 * @param pwd Password size for NTAG210 is of 4 bytes.
	 * @param packExpected Expected Pack value of NTAG210 is of 2 bytes.
	 */
	@Override
	public void authenticatePwd(byte[] pwd, byte[] packExpected) {

		byte[] packGen = null;
		//password check of valid or not.
		if (pwd.length != 4) {
			throw new UsageException("Password length is not valid  Valid values for pwd is 32 bit.");
		}
		// The command is the byte 0x1B followed by the four password bytes. The tag must answer
		// with exactly two bytes, which must equal packExpected. A null packExpected therefore
		// always fails.
		pwdAuthenticated = false;
		packGen = exchangeApdu(CustomModules.getUtility().append(new byte[][]{{0x1b}, pwd}));

		if (packGen.length != 2) throw new SecurityException("PACK length Error.");
		//Compare PACK Values.
		if (!Arrays.equals(packGen, packExpected))  
			throw new SecurityException("Password Acknowledgement error.");
		pwdAuthenticated = true;
	}

	/**This function returns the Info about Tag Type and limits
	 * 
	 * @return version bytes
	 */
	@Override
	public byte[] getVersion() {
		byte[] apduResp = null;

		apduResp = exchangeApdu(new byte[] {

				0x60 });

		return apduResp;
	}
	/**
	 * API to Enable or Disable Configuration Pages Protection.
	 * @param enableProtection
	 * 			True to enable protection, False to disable protection
	 */
	@Override
	public void enableConfigPwdProtection(boolean enableProtection) {
		if (lastResponse == null) {
			//get config bytes
			lastResponse = readPage(configPage);
		}
		byte[] bsAuthReg = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
		int val = CustomModules.getUtility().bytesToInt(new byte[]{bsAuthReg[3]});
		if (enableProtection) {
			// Set start Address of Page address to Config Page to protect
			if (val > configPage) {
				bsAuthReg[3] = (byte)(configPage);
			} 
			//Write auth register
			writeConfig(configPage, Arrays.copyOfRange(bsAuthReg, 0, 4), true);
		} else {
			// If protection starts at or before the Configuration page,
			// move the protected start address beyond the configuration pages
			if (val <= configPage) {
				// 0x10 + 4 = 0x14, the first page after the password (0x12) and PACK (0x13) pages.
				// This leaves both configuration pages and both secret pages unprotected.
				bsAuthReg[3] = (byte)(configPage + 4);
			} 
			//Write auth register
			writeConfig(configPage, Arrays.copyOfRange(bsAuthReg, 0, 4), true);
		}
		lastResponse = bsAuthReg;

	}

	/** Reads the originality signature from the tag.
	 * 
	 * @return Signature 
	 */
	@Override
	public byte[] readSignature() {
		return exchangeApdu(new byte[] {
				(byte)0x3c, 0x00});
	}
	/** Fast Read of NTAG21x
	 * 
	 * @param startPage
	 * @param endPage
	 * @return byte[]
	 */
	@Override
	public byte[] fastRead(int startPage, int endPage) {
		validatePageAddress(startPage);
		validatePageAddress(endPage);

		// Both ends go through the access check as reads, so the range is refused if either end
		// page is read-protected.
		prepareWrite(startPage, true);
		prepareWrite(endPage, true);

		return exchangeApdu(new byte[] {
				(byte) 0x3a,(byte) startPage,( byte) endPage});


	}




	/**
	 * This function will verify the tag against NXP public key.
	 * 
	 * @return true if Tag signed by NXP else false
	 */
	@Override
	public boolean doOriginalityCheck() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "doOriginalityCheck...");
		boolean retVal = false;
		byte[] manufacturerUid = null;
		byte[] manufacturerUidSign = null;
		String resultMessage = "Tag does not support Read Signature command";
		try {
			// request signature  
			manufacturerUidSign = readSignature();
			//get the Manufacturer UID.
			manufacturerUid = getManufacturerUID();
			//Verify with NXP public key 
			retVal = modules.getCrypto().getECDSASecp128CryptoGram().verifySignature(decodeString((byte) 0, (short) -69, -1120357646, 1769798023, -20).intern(), manufacturerUidSign, manufacturerUid);
			if (retVal) {
				resultMessage = "signature verified with NXP Public key";
				retVal = true;
			}
			else {
				resultMessage = ("Signature can't be verified" );
				retVal = false;
			}
		} catch (NxpNfcLibException e) {
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "doOriginalityCheck RESULT: verified" +  resultMessage);
		return retVal;
	}

	/**
	 * Method to get full configuration bytes.
	 * @return existing configuration bytes.
	 */
	@Override
	public byte[] getConfigBytes() {
		byte[] bytes = null;
		if (lastResponse == null) {
			lastResponse = readPage(configPage);
		}
		//8 Bytes is for 2 pages
		bytes = Arrays.copyOfRange(lastResponse, 0, 8);
		return bytes;
	}

	/**
	 * Method to write full configuration block.
	 * @param configBytes 
	 * 			configuration block read bytes and modifies that
	 */
	@Override
	public void writeConfigBytes(byte[] configBytes) {
		// The argument must be exactly two pages (8 bytes). Bytes 0-3 go to the first
		// configuration page and bytes 4-7 to the second.
		if (configBytes.length != 8 ) {
			throw new UsageException("Only 8 Byte ( 2 Pages ) configuration bytes are allowed.");
		}

		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);
		writeConfig(configPage + 1, Arrays.copyOfRange(configBytes, 4, 8), true);
		lastResponse = null;
	}
	/**
	 * Checks whether accessing a page requires password authentication, i.e. whether the page
	 * is at or beyond the protected page threshold held in the Auth0 byte of the configuration page.
	 */
	@Override
	final void prepareWrite(int pageAddress, boolean isCalledForRead){
		// Once authenticatePwd has succeeded, every later access check is skipped until the next
		// authenticatePwd call, which clears the flag first.
		if (pwdAuthenticated) {
			return;
		}
		// The configuration is fetched with the raw one-byte 0x30 read, which returns four pages
		// (16 bytes). Byte 3 is the first protected page and byte 4 holds the read-protect bit,
		// which is why the length is checked below.
		if (lastResponse == null) {
			// read the configuration pages
			lastResponse = exchangeApdu(new byte[] {(byte) 0x30, (byte)(configPage)});
		}
		if (lastResponse != null && lastResponse.length == 16) {
			byte[] bsAuthReg = Arrays.copyOfRange(lastResponse, 0, lastResponse.length); 

			//Get Page Address of Threshold
			int val = CustomModules.getUtility().bytesToInt(new byte[]{bsAuthReg[3]});
			// Pages at or beyond the threshold are protected. For example, with byte 3 = 0x10,
			// page 0x0F passes and page 0x10 needs a password.
			if (!(pageAddress < val)) {
				String error = null;
				if (isCalledForRead) {
					error ="Reading Page " + pageAddress + " Requires Authentication.";
					//Reading is only blocked when read protection is enabled
					if ((bsAuthReg[4] & 0x80) == 0x80 ){
						throw new UsageException(error);
					}
				} else {
					//Page in which we want write is protected
					error = "Writing Page " + pageAddress + " Requires Authentication.";
					throw new UsageException(error);
				}
			}
			super.prepareWrite(pageAddress, isCalledForRead);
		} else {
			throw new UsageException("Error while reading configuration page(s).Please try to authenticate.");
		}
	}



	/**
	 * Makes the tag Read Only
	 */
	@Override
	public void makeCardReadOnly() {
		// Set the lock bits in page 2
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Making Card Read Only :");
		if (page2Cache == null) {
			page2Cache = readPage(2);
		}
		byte[] configBytes = Arrays.copyOfRange(page2Cache, 0, page2Cache.length);
		// Lock bits are only ever set, never cleared. The upper nibble of byte 2 and all of byte 3
		// of page 2 end up set.
		configBytes[2] |= (byte) 0xF0;
		configBytes[3] |= 0xFF;
		writeConfig(2, Arrays.copyOfRange(configBytes, 0, 4), true);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "write RESULT: SUCCESS true");
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "lockPage RESULT" + "SUCCESS");
	}

	@Override
	public boolean isPageLocked(int adrr) {
		return super.isPageLocked(adrr);
	}

	@Override
	public void disableLockingAndConfiguration() {
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheConfiguration();
	}

	@Override
	public void lockTheConfiguration() {
		byte[] block = null;
		// Read the second configuration page and set its configuration lock bit
		byte[] data = readPage(configPage+1);
		block = Arrays.copyOfRange(data, 0 ,data.length);
		// Bit 0x40 of byte 0 in the second configuration page is set. All other bits are kept as
		// read.
		block[0] |= 0x40;
		writeConfig((byte) (configPage+1), Arrays.copyOfRange(block, 0, 4), true);
	}

	@Override
	public String getDeliveryType() {
		return label;
	}

	@Override
	public int getTotalMemory() {
		return lowerPageLimit;
	}

	/**
	 * @return if card is authenticated using <b>authenticatePwd()</b> method
	 */
	@Override
	public boolean isPwdAuthenticated() {
		return pwdAuthenticated;
	}


	private static byte[] encodedBytes;
	private static short[] encodedShorts;
	private static int decodeShift;
	private static int decodeKey;
	private static int decodeBase;

	static {
		initDecodeTables();
	}

	static void initDecodeTables() {
		decodeKey=19;
		decodeShift=-1769798023;
		encodedBytes=new byte[] {47, 64, 56, 70, 79, 56, 72, 82, 53, 68, 82, 77, 50, 68, 81, 70, 56, 87, 63, 75, 70, 68, 71, 52, 82, 56, 67, 87, 71, 67, 52, 87, 52, 78, 69, 74, 56, 78, 71, 54, 70, 84, 53, 90, 68, 51, 68, 86, 51, 68, 72, 85, 52, 86, 52, 83, 67, 74, 55, 85, 49, 86, 64, 74, 69, 73};
		decodeBase=1120357694;
	}

	static private String decodeString(byte seed, short seedShort, int base, int xor, int key) {
		StringBuilder returnString = new StringBuilder();
		int length = key + decodeKey;
		// a length of -1 means the real length is stored in the table
		boolean lengthFromTable = length == -1;

		if (lengthFromTable) {
			if (encodedBytes != null) {
				length = (byte) (encodedBytes[xor + decodeShift] + decodeKey);
			} else {
				length = (short) (encodedShorts[xor + decodeShift] + decodeKey);
			}
		}

		if (length > 0) {
			int index = xor + length - 2 + decodeShift + (lengthFromTable ? 1 : 0);
			char current = (char) (base + decodeBase);
			returnString.append(current);
			for (int i = 1; i < length; i++) {
				if (encodedBytes != null) {
					current += (byte) (encodedBytes[index--] + seedShort) ^ seed;
				} else {
					current += (short) (encodedShorts[index--] + seedShort) ^ seed;
				}
				returnString.append(current);
			}
		}

		return returnString.toString();
	}

}

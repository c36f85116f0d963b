/*
 * Drives NTagI2C1K and NTagI2C2K tags on top of AbstractNTag's frame exchange and page helpers,
 * adding sector switching, configuration, lock and NDEF handling. The constructor fixes the memory
 * geometry for the card type, and sectorSelect rewrites the page limits whenever currentSector
 * changes. Configuration setters read the 8 configuration bytes, change a copy, write it back with
 * writeConfig and keep it in lastResponse. Lock methods work the same way with the dynamic lock
 * page, which is cached in cachedData. On the 2K tag, methods switch to sector 1 for configuration
 * and locks, or to sector 0 for NDEF work, and then go back to the sector they found.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

/**
 * Implementation for I2C based NTAG cards: NT3H1101W0F[HK/TT] and NT3H1201W0F[HK/TT].
 */
public class NTagI2C extends AbstractNTag implements INTagI2C {

	/**
	 * Page whose bytes 2 and 3 makeCardReadOnly sets; it is read and written in whatever sector is
	 * current.
	 */
	private int staticLockPage = 2;
	/**
	 * ORed into byte 0 of the dynamic lock page by makeCardReadOnly.
	 */
	private byte dynamicLockMaskLow = (byte) 0xFF;
	/**
	 * ORed into byte 1 of the dynamic lock page by makeCardReadOnly; the constructor sets 0x3F for
	 * the 1K tag and 0x7F for the 2K tag.
	 */
	byte dynamicLockMaskHigh = 0x3F;

	/**
	 * Cache of the static lock page, filled by the first makeCardReadOnly call and reused
	 * afterwards without a fresh read.
	 */
	private byte[] staticLockBytes = null;
	/**
	 * Holds the version of this NTagI2C, set by the constructor for its card type, and
	 * getCardDetails reports that value.
	 */
	private byte[] versionBytes = null;

	/**
	 * Fixed version byte sequences; the constructor assigns the B variant of the matching size to
	 * versionBytes, and the package-level getters below return all four.
	 */
	private static final byte[] ntagI2C1KVersionA = {0, 4, 4, 5, 2, 0 , 0x13, 3};
	private static final byte[] ntagI2C1KVersionB = {0, 4, 4, 5, 2, 1 , 0x13, 3};
	private static final byte[] ntagI2C2KVersionA = {0, 4, 4, 5, 2, 0 , 0x15, 3};
	private static final byte[] ntagI2C2KVersionB = {0, 4, 4, 5, 2, 1 , 0x15, 3};

	/**
	 * Returns the shared static array itself, so a caller that writes into it changes the value
	 * every later caller sees.
	 */
	static byte[] getNtagI2C1KVersionA(){
		return ntagI2C1KVersionA;
	}

	static byte[] getNtagI2C1KVersionB(){
		return ntagI2C1KVersionB;
	}

	static byte[] getNtagI2C2KVersionA(){
		return ntagI2C2KVersionA;
	}

	static byte[] getNtagI2C2KVersionB(){
		return ntagI2C2KVersionB;
	}


    /**
	 * This class contains the Card Details.
	 */
	public class CardDetails{
		/**
		 * getCardDetails always sets 0x04 here; -1 remains only on an instance that was never
		 * filled.
		 */
		public int vendorID = -1;
		/**
		 * Filled from cardType.getTagName(), while deliveryType carries the part label.
		 */
		public String cardName = "";
		public String deliveryType = "";
		/**
		 * {@link ProtocolDetails#uid}
		 */
		public byte[] uid = null;
		/**
		 * {@link ProtocolDetails#maxTransceiveLength}
		 */
		public int maxTransceiveLength = -1;
		/**
		 * This field provides the total memory available in the tag.
		 */
		public int totalMemory = -1;
		/**
		 * This field provides the version details of the tag.
		 */

		public byte[] version = null;
		/**
		 * This field provides the total user memory available in the tag.
		 */
		public int userMemory = 0;
		/**
		 * {@link ProtocolDetails#atqa}
		 */
		public byte[] atqa = null;
		/**
		 * {@link ProtocolDetails#sak}
		 */
		public short sak = 0;
	};

	
	/**
	 * Choices for the field-detect-on condition; setConfigFDON shifts value left by 2 into bits 2
	 * and 3 of configuration byte 0, so the codes 0 to 3 fit exactly.
	 */
	public enum FieldDetectOnOptions{
	
		/**
		 * Field Presence.
		 */
		BY_FIELD_PRESENCE((byte) (0x00&0xff)),
		
		/**
		 * Valid start of frame.
		 */
		BY_VALID_SOF((byte) (0x01 & 0xff)),
		
		/**
		 * Tag Selection
		 */
		BY_SELECTION_OF_TAG((byte)(0x02 & 0xff)),
		
		/**
		 * Data is ready to read.
		 */
		IF_DATA_IS_READY_TO_READ((byte)(0x03 & 0xff));
		
		FieldDetectOnOptions(byte option){
			this.value = option;
		}
		
		/**
		 * Two-bit code read directly by setConfigFDON; package-private so the setter can reach it.
		 */
		byte value = 0x00;
	};
	
	
	/**
	 * Choices for the field-detect-off condition; setConfigFDOFF shifts value left by 4 into bits
	 * 4 and 5 of configuration byte 0.
	 */
	public enum FieldDetectOFFOptions{
		
		/**
		 * Field switched off.
		 */
		IF_FIELD_SWITHCED_OFF((byte)(0x00 & 0xff)),
		
		/**
		 * Tag set to halt.
		 */
		IF_TAG_IS_SET_TO_HALT((byte)(0x01 & 0xff)),	

		/**
		 * Full NDEF message read.
		 */
		FULL_NDEF_MESG_READ((byte)(0x02 & 0xff)),
		
		/**
		 * Data read or written by I2C.
		 */
		DATA_READ_WRITE_BY_I2C((byte)(0x03 & 0xff)),
		
		/**
		 * Field off corresponding to the condition FD_ON = 0b00, 0b01 or 0b10.
		 */
		IF_FD_ON_EQUAL_TO_00_01_10((byte)(0x03 & 0xff));
		
		FieldDetectOFFOptions(byte option){
			this.value = option;
		}
		
		/**
		 * Two-bit code read directly by setConfigFDOFF.
		 */
		byte value = 00;
	};

	/**
	 * First of the two pages holding the 8 configuration bytes, 0xE8 for both sizes; on the 2K tag
	 * it is reached in sector 1.
	 */
	int configPage = 0x00;

	/**
	 * Page read by getSessionBytes after switching to sector 3.
	 */
	int sessionPage = 0x00;

	/**
	 * Number of pages covered by one dynamic lock bit: 16 on the 1K tag, 32 on the 2K tag.
	 */
	int lockBlockPages = 0x00;

	/**
	 * Multiplier used by blockDynamicLocking, so that one of its bits covers lockBytesPerBlock
	 * times lockBlockPages pages.
	 */
	int lockBytesPerBlock = 0x00;

	/**
	 * Page holding the dynamic lock bytes: 0xE2 on the 1K tag, and 0xE0 in sector 1 on the 2K tag.
	 */
	int dynamicLockPage = 0x00;

	/**
	 * Sector the tag is taken to be in. It starts at 0 and sectorSelect changes it, and every
	 * save-and-restore step below reads it.
	 */
	int currentSector = 0x00;

	/**
	 * Sets the memory geometry for the given card type; for any other type only the module and
	 * cardType are set and the inherited defaults remain. Both sizes start in sector 0 with user
	 * pages 4 to 0xE1.
	 */
	NTagI2C(CustomModules module,CardType type) {

		super(module);

		cardType = type;

		if (cardType == CardType.NTagI2C1K) {

			currentSector = 0;
			lockBlockPages = 0x10;
			lockBytesPerBlock = 0x02;
			dynamicLockPage = 0xE2;

			dynamicLockMaskHigh = (byte) (0xFF & 0x3F);

			// lowerPageLimit is reported as total memory and maxNdefLength as user memory;
			// maxNdefLength also caps the TLV that writeNDEF accepts.
			lowerPageLimit = 0x0400;
			maxNdefLength = 0x0378;
			counter = 0x00E3;

			extraCount = 0x00DE;

			firstUserPage = 0x04;
			lastUserPage = 0xE1;
			maxPage = 0xE9;
			configPage = 0xE8;
			sessionPage = 0xF8;
			this.versionBytes = ntagI2C1KVersionB;
			label = "NT3H1101W0F[HK/TT]";

		} else if (cardType == CardType.NTagI2C2K) {

			currentSector = 0;
			lockBlockPages = 0x20;
			lockBytesPerBlock = 0x02;
			dynamicLockMaskHigh = (byte) (0xFF & 0x7F);

			lowerPageLimit = 0x0800;
			maxNdefLength = 0x0770;
			counter = 0x0200;
			dynamicLockPage = 0x00E0;
			configPage = 0xE8;
			sessionPage = 0xF8;
			extraCount = 0x01DC;
			firstUserPage = 0x04;
			lastUserPage = 0xE1;
			// maxPage 0xFF matches what sectorSelect sets for sector 0 of the 2K tag, as 0xE9 does
			// for the 1K tag.
			maxPage = 0xFF;
			this.versionBytes = ntagI2C2KVersionB;
			label = "NT3H1201W0F[HK/TT]";
		}
	}

	/**
	 * Builds a fresh snapshot. Memory sizes, version and names come from constructor fields, and
	 * vendorID is fixed at 0x04. Protocol fields are copied only when the reader reports details;
	 * otherwise uid and atqa stay null, sak 0 and maxTransceiveLength -1.
	 */
	@Override
	public CardDetails getCardDetails() {

		CardDetails cardDetails = new CardDetails();

		cardDetails.userMemory = this.maxNdefLength;
		cardDetails.totalMemory = this.lowerPageLimit;
		// The array is shared with the static version table, not copied.
		cardDetails.version = this.versionBytes;
		cardDetails.cardName = this.cardType.getTagName();
		cardDetails.deliveryType = this.label;
		cardDetails.vendorID = 0x04;

		ProtocolDetails protocolDetails = getReader().getProtocolDetails();
		if (protocolDetails != null) {
			cardDetails.uid = protocolDetails.uid;
			cardDetails.atqa = protocolDetails.atqa;
			cardDetails.sak = protocolDetails.sak;
			cardDetails.maxTransceiveLength = protocolDetails.maxTransceiveLength;
		}

		return cardDetails;
	}

	/**
	 * Sends a one-byte frame and returns the tag's raw response; it does not use versionBytes,
	 * which getCardDetails reports instead.
	 */
	@Override
	public byte[] getVersion() {

		byte[] captData = new byte[] { 0x60 };

		return exchangeApdu(captData);

	}
	/**
	 * This method reads continuous data pages from the start page to the end page.
	 * @param startPageAddress  start page
	 * @param endPageAddress end page
	 * @return the data read
	 */
	@Override
	public byte[] fastRead(int startPageAddress, int endPageAddress) {

		// Each address is checked on its own and then cast to a single byte for the frame.
		validatePageAddress(startPageAddress);
		validatePageAddress(endPageAddress);

		byte[] captData = new byte[] { 0x3A, (byte) (startPageAddress), (byte) (endPageAddress) };

		return exchangeApdu(captData);
	}
	
	/**
	 * This method is used to select a particular sector in memory.<br/>  
	 * Initially the sector is 0.
	 * @param sectorno sector number
	 */
	@Override
    public void sectorSelect(byte sectorno) {
		
		// Returning here sends no frame and leaves the page limits as they are.
		if(currentSector == sectorno) {
			// same sector need not update
			return;
		}
		
		// The 1K tag accepts sectors 0 and 3, the 2K tag 0, 1 and 3; other card types skip this
		// check.
		if(getType() == CardType.NTagI2C1K) {
			
			if(sectorno != 0 && sectorno != 3) {				
				throw new UsageException("Switching to sector other than 0 and 3 is Not valid.");
			}
		}else if(getType() == CardType.NTagI2C2K) {
			
			if(sectorno != 0 && sectorno != 3 && sectorno != 1) {
				throw new UsageException("Switching to sector other than 0 , 3 and 1 is Not valid.");
			}
		}
		
		// The switch takes two exchanges: this first frame, then a frame carrying the sector
		// number padded to four bytes.
		byte[] captData = new byte[] { (byte) 0xC2, (byte) 0xFF };
		exchangeApdu(captData);
		
		// Any failure of the second frame is logged at debug level and swallowed, so currentSector
		// is still updated as if the switch succeeded.
		try {
			
			captData = new byte[] { sectorno,0x00, 0x00, 0x00 };
			
			exchangeApdu(captData);
			
		} catch (NxpNfcLibException e) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Exception occurred due to second part of sector select" + sectorno);
		} catch (Exception e) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag","Exception occurred due to second part of sector select" + sectorno);
		}
		
		currentSector = sectorno;
		
		// Rewrites the page window that writePage, clear and the NDEF methods rely on for the new
		// sector.
		if(getType() == CardType.NTagI2C2K) {
	
			if (currentSector == 0x00) {

				firstUserPage = 0x04;
				lastUserPage = 0xE1;
				maxPage = 0xFF;
				minPage = 0x00;
				minLockablePage = 0x02;
				
			}else if (currentSector == 0x01) {
			
				// User data in sector 1 of the 2K tag starts at page 0, so writeNDEF and readNDEF
				// continue there with firstUserPage 0.
				firstUserPage = 0x00;
				lastUserPage = 0xDF;
				maxPage = 0xE9;
				minPage = 0x00;
				minLockablePage = 0x00;
				
			} else if (currentSector == 0x03) {

				// Sector 3 exposes only pages 0xF8 and 0xF9, the window that getSessionBytes
				// reads.
				firstUserPage = 0xF8;
				lastUserPage = 0xF9;
				maxPage = 0xF9;
				minPage = 0xF8;
				minLockablePage = 0xF8;

			} else {
				throw new UsageException("Switching to sector other than 0 , 3 and 1 is Not valid.");
			}
		
		} else if(getType() == CardType.NTagI2C1K) {
			
			 if(currentSector == 0x00){
				
				firstUserPage = 0x04;
				lastUserPage = 0xE1;
				maxPage = 0xE9;
				minPage = 0x00;
				minLockablePage = 0x02;
				
			} else if(currentSector == 0x03) {
				
				firstUserPage = 0xF8;
				lastUserPage = 0xF9;
				maxPage = 0xF9;
				minPage = 0xF8;
				minLockablePage = 0xF8;
				
			} else {
				throw new UsageException("Switching to sector other than 0 and 3 is Not valid.");
			}
	 	}
	}

	/**
	 * Outside the 2K tag, fills firstUserPage to lastUserPage of the current sector with zero
	 * pages through writeAll. On the 2K tag it zeroes sector 0 pages 4 to 0xE1 and sector 1 pages
	 * 0 to 0xDF, then returns to the starting sector.
	 */
	@Override
	public void clear() {

		if (!(cardType == CardType.NTagI2C2K)) {

			writeAll(firstUserPage, lastUserPage, new byte[] { 0x00, 0x00, 0x00, 0x00 });
			return;

		}
		
		int prevSector = currentSector;

		sectorSelect((byte) 0x00);

		writeAll(firstUserPage, lastUserPage, new byte[] { 0x00, 0x00, 0x00, 0x00 });

		sectorSelect((byte) 0x01);

		writeAll(firstUserPage, lastUserPage, new byte[] { 0x00, 0x00, 0x00, 0x00 });

		sectorSelect((byte) prevSector);
	}

	/**
	 * Sets the dynamic lock bit for the block that contains pageAddress. On the 2K tag, a page
	 * given while in sector 1 becomes a linear address by adding 0x100, and the limits gain the
	 * same offset. Valid addresses therefore run from 0x10 to lastUserPage + offset, excluding the
	 * lock page itself.
	 */
	@Override
	public void lockBlockOfPage(int pageAddress) {

		int prevSector = currentSector;
		int offset = 0x00;

		int rawPageAddress = pageAddress;

		boolean ntag2kSectorOff = false;

		if (cardType == CardType.NTagI2C2K) {

			offset = 0x100;

			if (currentSector == 0x01) {

				rawPageAddress = pageAddress + 0x100;
			}
		}

		// Example on the 1K tag: page 0x0F is rejected as below 0x10, 0xE2 because it is the lock
		// page, and 0xE3 because it is above lastUserPage 0xE1.
		if (rawPageAddress == dynamicLockPage + offset || rawPageAddress < 0x10
				|| rawPageAddress > lastUserPage + offset) {

			throw new UsageException("Block of Page is only possible for page address from 16 to " + lastUserPage
					+ " , excluding Page No  " + dynamicLockPage);
		}

		// The dynamic lock page is read once and kept in cachedData. Later calls reuse it, but on
		// the 2K tag the sector is switched on every call, since the page is written there.
		if ((cardType == CardType.NTagI2C2K) && (currentSector != 0x01)) {

			sectorSelect((byte) 0x01);

			ntag2kSectorOff = true;
		}

		if (cachedData == null) {

			cachedData = this.readPage(dynamicLockPage);
		}

		// Works on a copy, so the cache changes only after writeConfig returns; an exception
		// leaves cachedData as it was.
		byte[] rawData = Arrays.copyOfRange(cachedData, 0, cachedData.length);

		// There is one lock bit per 16 pages (32 on the 2K), counted from page 16. Example: page
		// 0x25 gives (0x25 - 0x10) / 16 = 1, bit 1 of byte 0. Linear page 0x1A0 gives 12, bit 4 of
		// byte 1.
		int bitNo = ((rawPageAddress - 0x10) / lockBlockPages);

		rawData[bitNo / 8] |= 1 << (bitNo % 8);

		// Only the first four bytes, one page, are written back.
		writeConfig(dynamicLockPage, Arrays.copyOfRange(rawData, 0x00, 0x04), true);

		cachedData = rawData;
		
		if(ntag2kSectorOff == true) {
			
			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Pages 3 to 15 use the inherited check. Every other page goes to isBlockOfPageLocked, which
	 * throws for any page below 3 because it is below 0x10.
	 */
	@Override
	public boolean isPageLocked(int pageAddress) {

		if (pageAddress <= 0x0f && pageAddress >= 0x03) {

			return super.isPageLocked(pageAddress);
		}

		return isBlockOfPageLocked(pageAddress);
	}

	/**
	 * Answers from cachedData when it is filled. Only when the cache is empty does it read the
	 * lock page, switching the 2K tag to sector 1 for that read. Address mapping and range check
	 * match lockBlockOfPage.
	 */
	@Override
	public boolean isBlockOfPageLocked(int pageAddress) {

		int prevSector = currentSector;

		int offset = 0x00;
		int rawPageAddress = pageAddress;

		boolean locked = false;

		boolean ntag2kSectorOff = false;		
		
		if (cardType == CardType.NTagI2C2K) {

			offset = 0x100;

			if (currentSector == 0x01) {
				rawPageAddress = pageAddress + 0x100;
			}
		}

		if (rawPageAddress == dynamicLockPage + offset|| rawPageAddress < 0x10 
				|| rawPageAddress > lastUserPage + offset) {
			
			throw new UsageException("Checking Block of Page Status is only possible for page address from 16 to " + lastUserPage
					+ " , excluding Page No  " + dynamicLockPage);
		}

		if (cachedData == null) {

			if ((cardType == CardType.NTagI2C2K) && (currentSector != 0x01)) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			cachedData = this.readPage(dynamicLockPage);
		}
		
		byte[] rawData = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		
		// Same bit numbering as lockBlockOfPage. Example on the 2K tag: linear page 0x30 gives
		// (0x30 - 0x10) / 32 = 1, so bit 1 of byte 0 is tested.
		int bitNo = ((rawPageAddress - 0x10) / lockBlockPages);

		byte mask = (byte) (1 << (bitNo % 8));
		
		if ((rawData[(bitNo / 8)] & mask) == mask) {
			locked = true;
		}
		
		if(ntag2kSectorOff == true) {
			sectorSelect((byte) prevSector);
		}
		return locked;
	}

	/**
	 * Sets a bit in byte 2 of the dynamic lock page for the region that holds pageAddress. It uses
	 * the same address mapping, range check, sector switch and cache as lockBlockOfPage.
	 */
	@Override
	public void blockDynamicLocking(int pageAddress) {

		int prevSector = currentSector;

		int offset = 0x00;
		int rawPageAddress = pageAddress;

		boolean ntag2kSectorOff = false;
		
		if (cardType == CardType.NTagI2C2K) {

			offset = 0x100;

			if (currentSector == 0x01) {
				rawPageAddress = pageAddress + 0x100;
			}
		}

		if (rawPageAddress == dynamicLockPage + offset 
				|| rawPageAddress < 0x10 
				|| rawPageAddress > lastUserPage + offset) {

			throw new UsageException("Block of Page is only possible for page address from 16 to " + lastUserPage
					+ " , excluding Page No  " + dynamicLockPage);
		}

		if ((cardType == CardType.NTagI2C2K) && (currentSector != 0x01)) {

			sectorSelect((byte) 0x01);

			ntag2kSectorOff = true;
		}

		if (cachedData == null) {

			cachedData = this.readPage(dynamicLockPage);
		}

		byte[] rawData = Arrays.copyOfRange(cachedData, 0, cachedData.length);

		// Each bit of byte 2 covers the pages of 2 lock bits (32, or 64 on the 2K), from page 16.
		// Example: page 0x50 gives 0x40 / 32 = 2, so bit 2 is set.
		int bitNo = ((rawPageAddress - 0x10) / (lockBytesPerBlock * lockBlockPages));

		rawData[0x02] |= (1 << bitNo);

		writeConfig(dynamicLockPage, Arrays.copyOfRange(rawData, 0x00, 0x04), true);

		cachedData = rawData;
		
		if(ntag2kSectorOff == true) {
			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Returns a copy of the cached 8 configuration bytes and reads the configuration page only
	 * when lastResponse is empty. Unlike the setters, it reuses the cache on the 2K tag as well.
	 */
	@Override
	public byte[] getConfigBytes() {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			// Only the first 8 bytes, the two configuration pages, are kept.
			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] rawBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}

		return rawBytes;
	}

	/**
	 * Writes two pages, bytes 0 to 3 and then 4 to 7, and makes the caller's array itself the
	 * cache, so later changes to that array show up in getConfigBytes.
	 */
	@Override
	public void writeConfigBytes(byte[] configBytes) {

		if (configBytes.length != 8) {

			throw new UsageException("Only 8 Byte (2 Pages) configuration bytes are allowed.");
		}

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

			sectorSelect((byte) 0x01);

			ntag2kSectorOff = true;
		}

		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);

		writeConfig(configPage + 0x01, Arrays.copyOfRange(configBytes, 4, 8), true);

		lastResponse = configBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Always switches to sector 3 and back, reads sessionPage and returns its first 8 bytes; it
	 * bypasses the lastResponse cache.
	 */
	@Override
	public byte[] getSessionBytes() {

		int prevSector = currentSector;

		sectorSelect((byte) 0x03);

		byte[] captData = new byte[] { 0x30, (byte) sessionPage };

		byte[] rawBytes = Arrays.copyOfRange(exchangeApdu(captData), 0, 8);

		sectorSelect((byte) prevSector);

		return rawBytes;
	}

	/**
	 * Read-modify-write of bit 7 of configuration byte 0. Like the other setters, it re-reads the
	 * configuration page every time on the 2K tag, but on the 1K tag only when lastResponse is
	 * empty.
	 */
	@Override
	public void enableSoftResetI2cRepeatedStart(boolean enable) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null || cardType == CardType.NTagI2C2K) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] rawBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		if (enable) {

			rawBytes[0] |= 0x80;
		} else {

			rawBytes[0] &= 0x7F;
		}

		writeConfig(configPage, Arrays.copyOfRange(rawBytes, 0, 4), true);

		lastResponse = rawBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Changes bit 0 of configuration byte 5 and writes only the second configuration page.
	 */
	@Override
	public void enableI2CClockStretching(boolean enable) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null || cardType == CardType.NTagI2C2K) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;

			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] rawBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		if (enable) {

			rawBytes[0x05] |= 0x01;
		} else {

			// Disabling sets the whole of byte 5 to zero, not just bit 0.
			rawBytes[0x05] = 0x00;
		}

		writeConfig(configPage + 0x01, Arrays.copyOfRange(rawBytes, 0x04, 0x08), true);

		lastResponse = rawBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Read-modify-write of bit 6 of configuration byte 0; writePage and setSRamMirrorPage test
	 * this same bit.
	 */
	@Override
	public void enablePassMode(boolean enable) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null || cardType == CardType.NTagI2C2K) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] rawBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		if (enable) {

			rawBytes[0] |= 0x40;
		} else {

			rawBytes[0] &= 0xBF;
		}

		writeConfig(configPage, Arrays.copyOfRange(rawBytes, 0, 4), true);

		lastResponse = rawBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Read-modify-write of bit 1 of configuration byte 0.
	 */
	@Override
	public void enableSRamMirroring(boolean enable) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null || cardType == CardType.NTagI2C2K) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] rawBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		if (enable) {

			rawBytes[0] |= 0x02;
		} else {

			rawBytes[0] &= 0xFD;
		}

		writeConfig(configPage, Arrays.copyOfRange(rawBytes, 0, 4), true);

		lastResponse = rawBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Stores the page in configuration byte 2, but refuses when bit 6 of byte 0, the bit that
	 * enablePassMode sets, is on.
	 */
	@Override
	public void setSRamMirrorPage(int pageAddres) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null || cardType == CardType.NTagI2C2K) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] rawBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		rawBytes[0x02] = (byte) pageAddres;

		// On refusal the sector is restored before throwing and the changed copy is dropped, so
		// lastResponse keeps the value that was read.
		if ((rawBytes[0x00] & 0x40) == 0x40) {

			if (ntag2kSectorOff == true) {

				sectorSelect((byte) prevSector);
			}

			throw new UsageException("Pass through Mode is Enabled and Mirror Page address "
					+ "is Fixed to F0 to FFH in Sector 0 in I2C1K Or Sector 1 in I2C2K");
		}

		writeConfig(configPage, Arrays.copyOfRange(rawBytes, 0, 4), true);

		lastResponse = rawBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Clears bits 2 and 3 of configuration byte 0, then ORs in the option. Example: byte 0xFF with
	 * BY_SELECTION_OF_TAG (2) becomes 0xFF & 0xF3 = 0xF3, then 0xF3 | 0x08 = 0xFB.
	 */
	@Override
	public void setConfigFDON(FieldDetectOnOptions fieldDetectOnOptions) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null || cardType == CardType.NTagI2C2K) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] configBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		configBytes[0] &= 0xF3;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Clearing 2 and 3rd bits configBytes[0] : " + CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

		configBytes[0] |= (fieldDetectOnOptions.value << 2);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Configuring 2 and 3rd bits configBytes[0] : " + CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);

		lastResponse = configBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Same pattern on bits 4 and 5, with mask 0xCF and the option shifted by 4. Example: byte 0x00
	 * with FULL_NDEF_MESG_READ (2) becomes 0x20.
	 */
	@Override
	public void setConfigFDOFF(FieldDetectOFFOptions fieldDetectOFFOptions) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null || cardType == CardType.NTagI2C2K) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] configBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		configBytes[0] &= 0xCF;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Clearing 4 and 5 th bits configBytes[0] : " + CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

		configBytes[0] |= (fieldDetectOFFOptions.value << 4);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Configuring 4 and 5 th bits configBytes[0] : " + CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

		writeConfig(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);

		lastResponse = configBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Read-modify-write of bit 0 of configuration byte 0.
	 */
	@Override
	public void enablePassModeDataDirection(boolean enable) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null || cardType == CardType.NTagI2C2K) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] rawBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		if (enable) {

			rawBytes[0] |= 0x01;
		} else {

			rawBytes[0] &= 0xFE;
		}

		writeConfig(configPage, Arrays.copyOfRange(rawBytes, 0, 4), true);

		lastResponse = rawBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Reads from page 0xF0 in steps of 4 while below 0xFF, which gives four reads at 0xF0, 0xF4,
	 * 0xF8 and 0xFC, appended in that order. On the 2K tag the reads happen in sector 1.
	 */
	@Override
	public byte[] readFixedSramMirrorData() {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

			sectorSelect((byte) 0x01);

			ntag2kSectorOff = true;
		}

		byte[] rawBytes = null;

		for (int index = 0xF0; index < 0xFF; index += 4) {

			rawBytes = CustomModules.getUtility()
					.append(new byte[][] { rawBytes, exchangeApdu(new byte[] { 0x30, (byte) index }) });
		}

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}

		return rawBytes;
	}

	/**
	 * Validates the page first, then stores it in configuration byte 1 and writes the first
	 * configuration page.
	 */
	@Override
	public void setLastNDEFPage(int pageAddress) {

		validateDataPage(pageAddress);

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null || cardType == CardType.NTagI2C2K) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] rawBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		rawBytes[0x01] = (byte) pageAddress;

		writeConfig(configPage, Arrays.copyOfRange(rawBytes, 0, 4), true);

		lastResponse = rawBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * The two values land in bytes 3 and 4, which fall on different configuration pages, so both
	 * pages are written.
	 */
	@Override
	public void setWatchDogTimer(byte watchDogTimer, byte watchDogTimerPreScaler) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null || cardType == CardType.NTagI2C2K) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] rawBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		rawBytes[0x03] = watchDogTimer;

		rawBytes[0x04] = watchDogTimerPreScaler;

		writeConfig(configPage, Arrays.copyOfRange(rawBytes, 0, 4), true);

		writeConfig(configPage + 0x01, Arrays.copyOfRange(rawBytes, 4, 8), true);

		lastResponse = rawBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Stores data in configuration byte 6 and writes only the second configuration page.
	 */
	@Override
	public void configRegLock(byte data) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (lastResponse == null || cardType == CardType.NTagI2C2K) {

			if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

				sectorSelect((byte) 0x01);

				ntag2kSectorOff = true;
			}

			byte[] captData = new byte[] { 0x30, (byte) configPage };

			lastResponse = exchangeApdu(captData);

			lastResponse = Arrays.copyOfRange(lastResponse, 0x00, 0x08);
		}

		byte[] rawBytes = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);

		rawBytes[0x06] = data;

		writeConfig(configPage + 0x01, Arrays.copyOfRange(rawBytes, 0x04, 0x08), true);

		lastResponse = rawBytes;

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Reads the NDEF TLV from the start of user memory. The 2K tag is moved to sector 0 first, and
	 * the format and access checks run there before any page is read.
	 */
	@Override
	public INdefMessage readNDEF() {
		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (getType() == CardType.NTagI2C2K && currentSector != 0x00) {

			sectorSelect((byte) 0x00);

			ntag2kSectorOff = true;
		}

		if (!isT2T())
			throw new UsageException("Card is Not Ndef Formatted.");

		if (!checkAccess(true, false)) {
			throw new SecurityException("Read Access is Denied.");
		}
		
		byte[] rawData = readPage(firstUserPage);

		int messageLength = 0;

		// Byte 0 must be 0x03. The length is byte 1, or, when byte 1 is 0xFF, the next two bytes,
		// passed to bytesToInt as byte 3 and then byte 2.
		if (rawData[0] == 0x3) {

			if (rawData[1] == (byte) 0xFF) {

				messageLength = CustomModules.getUtility()
						.bytesToInt(new byte[] { rawData[3], rawData[2] });

				modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
						"NDEF Message Length to be Read : " + String.valueOf(messageLength));

			} else {

				messageLength = CustomModules.getUtility().bytesToInt(new byte[] { rawData[1] });
			}

		} else {

			throw new UsageException("No Ndef Message TLV is found , Card is not ndef formatted.");
		}

		rawData = new byte[] {};

		int defaultPayloadOffset = 2;

		// Offset of the message inside the TLV: 2 for the short form, 4 for lengths of 255 or
		// more.
		if (messageLength >= 255) {

			defaultPayloadOffset = 4;
		}

		int payloadLen = defaultPayloadOffset + messageLength;

		// Bytes from firstUserPage up to page 255 at 4 bytes a page, for example (256 - 4) * 4 =
		// 1008. A longer TLV is read across into sector 1.
		int rawDataLength = 256  - firstUserPage;

		rawDataLength = (rawDataLength << 2);

		if (payloadLen > rawDataLength) {

			for (int i = firstUserPage; i < 256; i += 4) {

				rawData = CustomModules.getUtility().append(new byte[][] { rawData, readPage(i) });
			}

			sectorSelect((byte) 0x01);
		}

		int pendingToRead = messageLength;

		pendingToRead = pendingToRead - rawData.length;

		 int index = 0x00;

		 // Counts 16 bytes, 4 pages, per readPage call, then adds one call for a partial chunk.
		 // Example: a 48-byte message with offset 2 gives 50 / 16 = 3 reads at pages 4, 8 and 12;
		 // 50 % 16 = 2 adds a read at page 16; bytes 2 to 49 are the message.
		 for (; index < ((pendingToRead + defaultPayloadOffset) / 16); ++index) {

			rawData = CustomModules.getUtility().append(new byte[][] { rawData, readPage(firstUserPage + (index << 2)) });
		 }

		 if (((pendingToRead + defaultPayloadOffset) % 16) > 0) {

			rawData = CustomModules.getUtility().append(new byte[][] { rawData, readPage(firstUserPage + (index << 2)) });
		 }

		 modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "NDEF Message Read Data Length : " + rawData.length);

		 byte[] ndefMessage = Arrays.copyOfRange(rawData, defaultPayloadOffset, messageLength + defaultPayloadOffset);

		 modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "NDEF Message Read Data Length After copy: " + ndefMessage.length);

		 if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		 }

		 // An empty NDEF TLV, as formatT2T writes, reads as one empty record.
		 return ndefMessage.length == 0 ? NdefMessageWrapper.getEmptyNdefRecord() : new NdefMessageWrapper(ndefMessage);
	}

	/**
	 * Writes message as an NDEF TLV from firstUserPage. The TLV is 0x03, a length, the message,
	 * and a 0xFE terminator when the result is still shorter than maxNdefLength. A TLV longer than
	 * maxNdefLength is refused before any page is written.
	 */
	@Override
	public void writeNDEF(INdefMessage message) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (getType() == CardType.NTagI2C2K && currentSector != 0x00) {

			sectorSelect((byte) 0x00);
			ntag2kSectorOff = true;
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
				"write PARAMETERS: NdefMessage: " + CustomModules.getUtility().dumpBytes(message.toByteArray()));

		if (!isT2T())
			throw new UsageException("Card is Not Ndef Formatted.");

		if (!checkAccess(false, true)) {
			throw new SecurityException("Write Access is Denied.");
		}

		byte[] header = null;

		// Long form: 0x03, 0xFF and the 2-byte length from intToBytes with its bytes reversed.
		// Short form: 0x03 and a one-byte length.
		if ((message.toByteArray().length) >= CustomModules.getUtility().bytesToInt(new byte[] { (byte) 0xFF })) {

			header = CustomModules.getUtility()
					.append(new byte[][] { { 0x03, (byte) 0xFF }, CustomModules.getUtility()
							.reverseBytes(CustomModules.getUtility().intToBytes(message.toByteArray().length, 2)) });

			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
					"NDEF TLV : " + CustomModules.getUtility().dumpBytes(header));

		} else {
			header = new byte[] { 0x03, (byte) message.toByteArray().length };
		}

		byte[] rawBytes = CustomModules.getUtility().append(new byte[][] { header, message.toByteArray() });

		if (rawBytes.length < maxNdefLength) {

			rawBytes = CustomModules.getUtility().append(new byte[][] { rawBytes, { (byte) 0xFE } });
		}

		if (rawBytes.length > maxNdefLength) {

			throw new UsageException(String.format("NDEF TLV length should be less than %d bytes.", maxNdefLength));
		}

		// Example: a 20-byte message gets a 2-byte header (22 bytes), then the terminator (23
		// bytes), giving 5 whole pages and 3 bytes left over.
		int numberOfBlocks = (rawBytes.length / 4);

		int blockToWrite = 0x00;

		for (int i = 0x00, dataIndex = 0x00; i < numberOfBlocks; ++i, ++blockToWrite, dataIndex += 4) {

			// Pages past 0xFF continue in sector 1 from page 0, since sectorSelect sets
			// firstUserPage to 0 there.
			if ((firstUserPage + blockToWrite) > 0xFF) {

				sectorSelect((byte) 0x01);

				blockToWrite = 0x00;
			}

			writePage(blockToWrite + firstUserPage, Arrays.copyOfRange(rawBytes, dataIndex, dataIndex + 4));
		}

		numberOfBlocks = (rawBytes.length % 4);

		if (numberOfBlocks > 0x00) {

			// The leftover bytes go into one last page. copyOfRange pads them with zeros to 4
			// bytes, so the 3 leftover bytes of the example are written followed by one 0x00.
			rawBytes = Arrays.copyOfRange(rawBytes, rawBytes.length - numberOfBlocks, rawBytes.length);

			writePage(blockToWrite + firstUserPage, Arrays.copyOfRange(rawBytes, 0, 4));
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "writeNDEF RESULT: SUCCESS ");

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Needs both read and write access, then zeroes user memory through clear and writes an empty
	 * TLV (0x03, length 0) to the first user page. clear returns to sector 0 because that sector
	 * was current when it was called, so this write lands in sector 0 on the 2K tag.
	 */
	@Override
	public void formatT2T() {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (getType() == CardType.NTagI2C2K && currentSector != 0x00) {

			sectorSelect((byte) 0x00);

			ntag2kSectorOff = true;
		}

		if (!(checkAccess(true, true))) {

			throw new SecurityException("Either Read or Write access denied in Capability Container");
		}

		clear();
		writePage(firstUserPage, new byte[] { 0x03, 0x00, 0x00, 0x00 });

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * Delegates to the inherited check. While capabilityContainer is still empty, the 2K tag is
	 * moved to sector 0 for the check and any exception becomes false. Once it is filled, the
	 * inherited check is called directly and its exceptions pass through.
	 */
	@Override
	boolean checkAccess(boolean isReadAccess, boolean isWriteAccess) {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		boolean flag = false;

		if (capabilityContainer == null) {

			try {

				if (getType() == CardType.NTagI2C2K && currentSector != 0x00) {

					sectorSelect((byte) 0x00);

					ntag2kSectorOff = true;
				}

				flag = (super.checkAccess(isReadAccess, isWriteAccess));

				if (ntag2kSectorOff == true) {

					sectorSelect((byte) prevSector);
				}

			} catch (Exception e) {
				flag = false;
			}
		} else {

			flag = (super.checkAccess(isReadAccess, isWriteAccess));
		}

		return flag;
	}

	/**
	 * Runs the inherited check in sector 0 on the 2K tag and turns any exception into false.
	 */
	@Override
	public boolean isT2T() {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		boolean flag = false;

		try {

			if (getType() == CardType.NTagI2C2K && currentSector != 0x00) {

				sectorSelect((byte) 0x00);

				ntag2kSectorOff = true;
			}

			flag = super.isT2T();

			if (ntag2kSectorOff == true) {

				sectorSelect((byte) prevSector);
			}

		} catch (Exception e) {
			flag = false;
		}

		return flag;
	}

	/**
	 * ORs static lock bytes 2 and 3 with 0xF0 and 0xFF. It then ORs bytes 0 and 1 of the dynamic
	 * lock page with the type's masks, doing that step in sector 1 on the 2K tag.
	 */
	@Override
	public void makeCardReadOnly() {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Making Card Read Only :");

		if (staticLockBytes == null) {

			staticLockBytes = this.readPage(staticLockPage);
		}

		byte[] rawData = Arrays.copyOfRange(staticLockBytes, 0, staticLockBytes.length);

		rawData[0x02] |= 0xF0;
		rawData[0x03] |= 0xFF;

		writeConfig(staticLockPage, Arrays.copyOfRange(rawData, 0x00, 0x04), true);

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

			sectorSelect((byte) 0x01);

			ntag2kSectorOff = true;
		}

		if (cachedData == null) {

			cachedData = this.readPage(dynamicLockPage);
		}

		rawData = Arrays.copyOfRange(cachedData, 0, cachedData.length);

		rawData[0] |= dynamicLockMaskLow;
		rawData[1] |= dynamicLockMaskHigh;

		writeConfig(dynamicLockPage, Arrays.copyOfRange(rawData, 0x00, 0x04), true);

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "write RESULT: SUCCESS " + true);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "lockPage RESULTSUCCESS");
	}

	/**
	 * Calls lockTheBlockingOfAllStaticPagesAndCCPage first, then lockTheBlockingOfAllDynamicPages.
	 */
	@Override
	public void disableLockingAndConfiguration() {

		lockTheBlockingOfAllStaticPagesAndCCPage();

		lockTheBlockingOfAllDynamicPages();
	}

	/**
	 * Reads the dynamic lock page fresh, without cachedData, and ORs byte 2 with 0x7F on the 1K
	 * tag or 0xFF on the 2K tag; other types write the page back unchanged.
	 */
	@Override
	public void lockTheBlockingOfAllDynamicPages() {

		int prevSector = currentSector;

		boolean ntag2kSectorOff = false;

		if (cardType == CardType.NTagI2C2K && currentSector != 0x01) {

			sectorSelect((byte) 0x01);

			ntag2kSectorOff = true;
		}

		byte[] lockData = this.readPage(dynamicLockPage);

		byte[] rawData = Arrays.copyOfRange(lockData, 0, lockData.length);

		if (cardType == CardType.NTagI2C1K) {

			rawData[0x02] |= 0x7F;

		} else if (cardType == CardType.NTagI2C2K) {

			rawData[0x02] |= 0xFF;
		}

		writeConfig(dynamicLockPage, Arrays.copyOfRange(rawData, 0x00, 0x04), true);

		if (ntag2kSectorOff == true) {

			sectorSelect((byte) prevSector);
		}
	}

	/**
	 * When bit 6 of configuration byte 0 is set, checks the page against minLockablePage to
	 * maxPage of the current sector and sends its own write frame; otherwise it defers to the
	 * inherited writePage. The bit comes from getConfigBytes, which returns the cached copy when
	 * one exists.
	 */
	@Override
	final void writePage(int pageAddress, byte[] data) {

		if (data == null || data.length != 4) {

			throw new UsageException("Data length Should be 4 bytes");
		}

		byte[] rawBytes = getConfigBytes();

		byte nsDef = (byte) (((rawBytes[0] >> 0x06) & 0x01));

		if (nsDef == 0x01) {

			// addresses from -16 to -1 are accepted without range check
			if ((pageAddress >= 0x00 || pageAddress < -16) 
					&& (pageAddress > maxPage || pageAddress < minLockablePage)) {

				// Example in sector 0 of the 1K tag, where the window is 2 to 0xE9: page 0xEA
				// lands here, while page 2 passes.
				throw new UsageException(
						String.format("Page address is not valid , Valid page address is from %d to %d "
								+ "andUser page address is from %d to %d",minLockablePage, maxPage, firstUserPage, lastUserPage));
			}

			final byte[] captData = CustomModules.getUtility()
					.append(new byte[][] { { (byte) 0xA2, (byte) pageAddress }, data });

			exchangeApdu(captData);

		} else {

			super.writePage(pageAddress, data);
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "write RESULT: SUCCESS ");
	}

	/**
	 * Logs, sends an analytics event chosen by card type (none for other types), then writes one
	 * 4-byte page through writePage.
	 */
	@Override
	public void write(int address, byte[] data) {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
				"write PARAMETERS: address: " + address + "data: " + CustomModules.getUtility().dumpBytes(data));

		if (cardType == CardType.NTagI2C1K || cardType == CardType.NTagI2C2K) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*NTagI2C");
		} else if (cardType == CardType.NTagI2CPlus1K || cardType == CardType.NTagI2CPlus2K) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*NTagI2C plus");
		}
		writePage(address, data);
	}

	/**
	 * Returns the part label set in the constructor, the same value getCardDetails reports as
	 * deliveryType.
	 */
	@Override
	public String getDeliveryType() {
		return label;
	}

	/**
	 * Returns lowerPageLimit, the same value getCardDetails reports as totalMemory.
	 */
	@Override
	public int getTotalMemory() {
		return lowerPageLimit;
	}


}

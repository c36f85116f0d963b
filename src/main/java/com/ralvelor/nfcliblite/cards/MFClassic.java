package com.ralvelor.nfcliblite.cards;

import android.nfc.Tag;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

/**
 * Wraps a MIFARE Classic card to store a short message in one sector. Blocks 0-2 of that sector
 * hold a header followed by the message, and block 3 is the sector trailer with key A. All
 * instances share one static card handle.
 */
public final class MFClassic {
	public static final String TAG = "MFCLASSIC_LITE";
	
	/**
	 * Static, so each call to getInstance replaces it, and any earlier instance then acts on the
	 * most recently discovered tag.
	 */
	private static com.ralvelor.nfclib.classic.MFClassic classicCard = null;
	private byte[] header = null;
	private byte sector = 0;
	private boolean authenticated = false;
	/**
	 * Six 0xFF bytes. Used for the first authentication in personalize and for sector 0 in
	 * getCardDetails.
	 */
	private byte[] defaultKey = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
	private static final byte[] encodedStrings = {11, 91, 16, -61, -19, 1, -18, 4, -4, 81, -47, -40, 7, 10, -4, -14, 81, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68, -67, -4, -16, -4, 17, -1, -10, 77, -18, 16, -66, -14, 9, 67, -18, -5, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -74, -11, 82, -83, 12, -13, -5, 11, -10, 12, 0, 67, -67, -4, -2, -10, -4, 12, 68, -83, 12, 3, -4, -6, -6, 6, 70, -69, 2, -20, 18, 50, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9, 5, 66, -69, 2, -20, 18, 64, -77, 6, -10, 6, -14, 11, 71, -78, -9, 1, -2, 83, -67, -4, 68, -77, 6, -15, -1, 82, -85, 11, 6, -14, 77, -21, -2, 20, -67, -24, 4, 14, -15, 68, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -74, -11, 82, -83, 12, -13, -5, 11, -10, 12, 0, 67, -67, -4, -2, -10, -4, 12, 68, -88, 4, 8, -12, 10, -6, 6, 70, -69, 2, -20, 18, 50, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9, 5, 66, -44, -27, -21, 88, -45, -26, -10, 6, -14, 11, 71, -78, -9, 1, -2, 83, -67, -4, 68, -23, 21, -67, -24, 4, 14, -15, 82, -77, -4, 0, 6, 56, 6, 2, -10, 10, -19, -1, 9, 5, -29, 18, 2, -12, 14, -28, 2, 0, 6, 70, -66, -16, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -42, 4, 21, -7, 46, -38, -52, 20, -3, -12, -5, 10, -7, 0, 77, -48, -21, -1, -19, 2, 12, 0, 53, -1, -1};
	
	private MFClassic() {

	}
	
	/**
	 * A method used to get or create instance of class.
	 * @param tag - discovered tag
	 * @return instance of the class - {@link MFClassic}
	 *          
	 */
	public static MFClassic getInstance(Tag tag) {
		classicCard = (com.ralvelor.nfclib.classic.MFClassic) com.ralvelor.nfclib.classic.MFClassic.get(tag);
		if (classicCard != null) {
			return new MFClassic();
		}
		// When the library reports no MIFARE Classic card, the shared handle is left null as well.
		return null;
	}

	// formatting the mifare classic card to store NDEF data
	/**
	 *  A method used to format a mifare classic Card.
	 *  @param sectorNumber - sector number of the mifare classic card 
	 *  @param newKeyA - new Key A to be written in the sector trailer
	 *  @param header - header information to be stored in block zero of the sector.
	 */
	public final void personalize(byte sectorNumber,byte[] header, byte[] newKeyA) throws SmartCardException {
		// Sector 0 is rejected because getCardDetails reads the manufacturer data from its block
		// 0. Sectors above 15 are also rejected.
		if (sectorNumber <= 0 || sectorNumber > 15) {
			throw new SmartCardException(decodeString(encodedStrings[46], encodedStrings[32], -encodedStrings[207]), 2);
		}

		// Key A must be exactly 6 bytes. A null key throws NullPointerException here rather than
		// SmartCardException.
		if (newKeyA.length != 6) {
			throw new SmartCardException(decodeString(encodedStrings[50], encodedStrings[50] | 0xb2, (encodedStrings[50] | 0xb2) & 0x69), 2);
		}

		try {
			// Cleared first, so a failure at any later step leaves the instance unauthenticated.
			authenticated = false;

			// step-1) Authenticate the sector with the default key
			classicCard.authenticateSectorWithKeyA(sectorNumber, defaultKey);

			//step-2) Write new Key A
			writeTrailer(sectorNumber, newKeyA);

			// step-3) Authenticate the sector with new Key A
			classicCard.authenticateSectorWithKeyA(sectorNumber, newKeyA);

			// step-4) Preparing header and write to first block of sector
			byte[] dataBlocks = new byte[29 - 1 * 16];
			Arrays.fill(dataBlocks, (byte) 0);

			// 29 - 16 = 13 zero bytes follow the header, so a 3-byte header fills exactly one
			// 16-byte block.
			byte[] dataWithHeader = Utilities.append(header, dataBlocks);
			classicCard.writeBlock(0 + classicCard.sectorToBlock(sectorNumber), dataWithHeader);

			//step-5) Assigning global sector value and header
			this.header = Arrays.copyOfRange(header, 0, header.length);
			// Set only after every card operation has succeeded. write and read depend on the
			// sector and header stored here.
			this.authenticated = true;
			this.sector = sectorNumber; 
			//step-6) Done, card is ready for use
		} 
		catch (NxpNfcLibException ioex)
		{
			ioex.printStackTrace(); 
			// Error code 3 marks I/O failures, and code 2 marks rejected arguments or state.
			throw new SmartCardException (ioex.getMessage()+ decodeString(encodedStrings[12], 262, encodedStrings[39]), 3);
		}
	}

	/**
	 * Replaces only key A, which is bytes 0-5 of block 3 (the sector trailer). Bytes 6-15, the
	 * access bits and key B, are kept as read from the card, so 6 key bytes + 10 kept bytes = 16.
	 * The sector must already be authenticated.
	 */
	private static void writeTrailer(byte sectorNumber, byte[] KeyA) {

		byte[] currentTrailer = classicCard
				.readBlock(3 + classicCard.sectorToBlock(sectorNumber));

		byte[] newTrailer = Arrays.copyOfRange(currentTrailer, 6, 16);
		byte[] finalTrailer = Utilities.append(KeyA, newTrailer);

		classicCard.writeBlock(3 + classicCard.sectorToBlock(sectorNumber),
				finalTrailer);

	}

	/**
	 * A method used to write the NDEF Data on A given Mifare Classic Card.
	 * @param ndefMsg - byte data to be stored in mifare classic card
	 */
	public final void write(byte[] ndefMsg) throws SmartCardException {
		// True only after personalize, authenticate or updateApplicationMasterKey has succeeded.
		if(authenticated){
			// 45 bytes plus a 3-byte header is 48 bytes, which fills exactly blocks 0-2 and leaves
			// the trailer in block 3 untouched.
			if (ndefMsg.length > 45) {

				throw new SmartCardException(decodeString(encodedStrings[50], -encodedStrings[17], -encodedStrings[11]), 2);
			}

			byte[] dataWithHeader = Utilities.append(this.header, ndefMsg);

			int i = 0, j = 0;
			// Holds a byte count: the bytes left over after the full blocks. For example, 20
			// message bytes + 3 header bytes = 23, which gives one full block and 7 bytes
			// zero-padded into block 1.
			int paddedBlocks = dataWithHeader.length % 16;

			byte[] zeroByte16 = new byte[16];

			try {
				// Data spans at least one full block: write block by block from the sector's first block
				if ((dataWithHeader.length / 16) > 0) {

					Arrays.fill(zeroByte16, (byte) 0);


					for (i = 0; i < dataWithHeader.length / 16; i++) {

						byte[] temp = Arrays.copyOfRange(dataWithHeader, j, j + 16);

						classicCard.writeBlock(i + classicCard.sectorToBlock(sector), temp);


						j += 16;

					}
					// extra bytes for last block to store
					if (paddedBlocks > 0) {

						// padding zeros to extra bytes for last block to store
						byte[] tempEx = Arrays.copyOfRange(dataWithHeader, j, j + paddedBlocks);
						System.arraycopy(tempEx, 0, zeroByte16, 0, tempEx.length);

						// i now equals the number of full blocks, so this writes the block right
						// after them.
						classicCard.writeBlock(i + classicCard.sectorToBlock(sector), zeroByte16);

					}
				} else {
					// Data fits in one block: write it zero padded to the sector's first block
					System.arraycopy(dataWithHeader, 0, zeroByte16, 0, dataWithHeader.length);
					classicCard.writeBlock(0 + classicCard.sectorToBlock(sector), zeroByte16);
				}
			}
			catch (NxpNfcLibException ioex) 
			{
				ioex.printStackTrace();
				throw new SmartCardException (ioex.getMessage()+ decodeString(encodedStrings[12], 262, encodedStrings[39]), 3);
			}

		}
		else{
			throw new SmartCardException(decodeString(encodedStrings[0], 137, 33), 2);
		}	
	}

	/**
	 * A method used to read the data from a given Mifare Classic Card.
	 * @param len - number of bytes of message to be read.
	 */
	public final byte[] read(int len) throws SmartCardException {
		if(authenticated){
			// Uses the same 45-byte limit as write.
			if (len > 45) {
				throw new SmartCardException(decodeString(encodedStrings[50],-encodedStrings[17], -encodedStrings[11]), 2);
			}

			int i = 0;
			// The 3-byte header comes first. For example, len 40 reads 43 / 16 = 2 full blocks, plus
			// a third because 43 % 16 = 11. That is 48 bytes, 45 after dropping the header, trimmed
			// to 40.
			int paddedBytes = (len + 3) % 16;
			byte[] readBlock = null;

			try {
				// At least one full block requested: read block by block
				if (((len + 3) / 16) > 0) {

					for (i = 0; i < (len + 3) / 16; i++) {
						byte[] temp = classicCard.readBlock(i + classicCard.sectorToBlock(sector));
						readBlock = Utilities.append(readBlock, temp);
					}

					if (paddedBytes > 0) {
						byte[] tempEx = classicCard.readBlock(i + classicCard.sectorToBlock(sector));
						readBlock = Utilities.append(readBlock, tempEx);
					}
				} else {

					// For len below 13 only block 0 is read. A negative len also gets here, and
					// the final Arrays.copyOfRange then throws IllegalArgumentException.
					byte[] temp = classicCard.readBlock(0 + classicCard.sectorToBlock(sector));
					readBlock = temp;

				}
			}
			catch (NxpNfcLibException ioex) {
				ioex.printStackTrace();
				throw new SmartCardException (ioex.getMessage()+ decodeString(encodedStrings[12], 262, encodedStrings[39]), 3);
				}

			// Strip the 3-byte header and trim to the requested length

			return Arrays.copyOfRange(Arrays.copyOfRange(readBlock, 3, readBlock.length), 0,len);

		}
		else {
			throw new SmartCardException(decodeString(encodedStrings[0], -encodedStrings[269], -encodedStrings[269] - 5), 2);
		}	
	}
	
	/**
	 * A method used to authenticate a sector and check its header on a given Mifare Classic Card.
	 * @param sectorNumber - sector number of the mifare classic card 
	 * @param header - header information expected in block zero of the sector.
	 * @param keyA - Key A 
	 */
	public final void authenticate(byte sectorNumber,byte[] header, byte[] keyA)
			throws SmartCardException {

		if (sectorNumber <= 0 || sectorNumber > 15) {

			throw new SmartCardException(decodeString(encodedStrings[46], encodedStrings[32], -encodedStrings[207]), 2);
		}
		if (keyA.length != 6) {

			throw new SmartCardException(decodeString(encodedStrings[50], encodedStrings[50] | 0xb2, (encodedStrings[50] | 0xb2) & 0x69), 2);
		}

		try {

			// If authentication or the read fails, authenticated, header and sector all keep their
			// earlier values.
			classicCard.authenticateSectorWithKeyA(sectorNumber, keyA);
			// Read Block-0 for NDEF header bytes
			byte[] readBlock = classicCard.readBlock(0 + classicCard.sectorToBlock(sectorNumber));

			// Only the first 3 bytes of block 0 are compared, so a header of any other length
			// never matches.
			if (Arrays.equals(header, Arrays.copyOfRange(readBlock, 0, 3))) {

				this.header = Arrays.copyOfRange(header, 0, header.length);
				this.authenticated = true;
				this.sector = sectorNumber;
			} else {

				// On a mismatch only the flag is cleared; sector and header keep their earlier
				// values.
				authenticated = false;
				throw new SmartCardException(decodeString(encodedStrings[44], encodedStrings[44] | 0xf2, encodedStrings[12]),2);
			}
		}
		catch(NxpNfcLibException ioex)
		{
			ioex.printStackTrace();
			throw new SmartCardException(ioex.getMessage() +decodeString(encodedStrings[12], 262, encodedStrings[39]), 3);

		}
	}
	/**
	 * A method used to change the keys of a Mifare Classic Card.
	 * @param sectorNumber - sector number of the mifare classic card 
	 * @param currentKeyA - existing keyA.
	 * @param newKeyA - new KeyA to be written.
	 */
	public final void updateApplicationMasterKey(byte sectorNumber,byte[] currentKeyA, byte[] newKeyA ) throws SmartCardException {

		if (sectorNumber <= 0 || sectorNumber > 15) {

			throw new SmartCardException(decodeString(encodedStrings[46], encodedStrings[32], -encodedStrings[207]), 2);
		}

		if (currentKeyA.length != 6 || newKeyA.length != 6) {

			throw new SmartCardException(decodeString(encodedStrings[50], encodedStrings[50]| 0xb2, (encodedStrings[50]| 0xb2) & 0x69), 2);
		}

		try {

			// The same key-A swap as in personalize: authenticate with the old key, rewrite the
			// trailer, then authenticate with the new key, which is now the key A stored on the
			// card.
			classicCard.authenticateSectorWithKeyA(sectorNumber,currentKeyA);
			writeTrailer(sectorNumber, newKeyA);
			classicCard.authenticateSectorWithKeyA(sectorNumber,newKeyA);

			// header is left as set by an earlier personalize or authenticate.
			this.authenticated = true;
			this.sector = sectorNumber;
		}
		catch(NxpNfcLibException ioex)
		{
			ioex.printStackTrace();

			throw new SmartCardException(ioex.getMessage() +decodeString(encodedStrings[12], 262, encodedStrings[39]), 3);
		}
	}
	/**
	 * A method used to get the details of a Mifare Classic Card.
	 */
	public final CardDetails getCardDetails() 
			throws SmartCardException {

		try {


			// Authenticate sector-0 to read manufacturer block with inbuilt
			// default keys
			classicCard.authenticateSectorWithKeyA(0, defaultKey);
			// read manufacturer data at block-0 using keys
			byte[] blockZero = classicCard.readBlock(0);
			// Drops the first 4 bytes of block 0 and reports the rest as manufacturer data.
			byte[] dataBlocks = Arrays.copyOfRange(blockZero, 4,
					blockZero.length);

			// store manufacturer data in card details
			CardDetails details = new CardDetails();

			details.cardName = classicCard.getTagName();

			// Any size not listed leaves totalMemory at -1.
			switch (classicCard.getTotalMemory()) {
			case 1024:
				details.totalMemory = 1024;
				break;
			case 2048:
				details.totalMemory = 2048;
				break;
			case 4096:
				details.totalMemory = 4096;
				break;
			case 320:
				details.totalMemory = 320;
				break;
			}

			details.vendorID = 4;
			details.sManFactData = Utilities.dumpBytes(dataBlocks);

			return details;

		}
		catch(NxpNfcLibException ioex)
		{
			ioex.printStackTrace();
			throw new SmartCardException(ioex.getMessage() + decodeString(encodedStrings[12], 262, encodedStrings[39]), 3);

		}

	}

	/**
	 * A method used to erase the data blocks of a sector of a Mifare Classic Card.
	 * @param sectorNumber - sector number of the mifare classic card 
	 * @param currentKeyA - existing keyA.
	 */
	
	public final void format(byte sectorNumber, byte[] currentKeyA) throws SmartCardException {

		if (sectorNumber <= 0 || sectorNumber > 15) {

			throw new SmartCardException(decodeString(encodedStrings[46], encodedStrings[32], -encodedStrings[207]), 2);
		}

		if (currentKeyA.length != 6) {

			throw new SmartCardException(decodeString(encodedStrings[50], encodedStrings[50]| 0xb2, (encodedStrings[50]| 0xb2) & 0x69), 2);
		}

		try {

			// Authenticates before clearing the flag, so a wrong key leaves the flag as it was.
			classicCard.authenticateSectorWithKeyA(sectorNumber, currentKeyA);
			this.authenticated = false;
			byte[] dataBlocks = new byte[16];
			// Blocks 0-2 get 0xFF; the loop stops before the trailer in block 3.
			Arrays.fill(dataBlocks, (byte) 0xFF);

			//skipping trailer block =3
			for (int i = 0; i < 3 ; i++) {				
					try {
						classicCard.writeBlock(i + classicCard.sectorToBlock(sectorNumber), dataBlocks);
					}
					catch(NxpNfcLibException ioex)
					{
						ioex.printStackTrace();
						throw new SmartCardException(ioex.getMessage() + decodeString(encodedStrings[12], 262, encodedStrings[39]), 3);
					}
			}
			// Rewrites the trailer with the same key A, keeping the access bits and key B.
			this.writeTrailer(sectorNumber, currentKeyA);
		
		}
		catch(NxpNfcLibException ioex) {
			ioex.printStackTrace(); 
			throw new SmartCardException(ioex.getMessage() +decodeString(encodedStrings[12], 262, encodedStrings[39]), 3);
		}
	}

	/**
	 * A method used to get Unique Id of mifare classic card.
	 * @return UID - Unique Id of the card
	 */
	public final byte[] getUID() throws SmartCardException {

		return classicCard.getUID();
	}
	/**
	 *  A method used to set timeout for mifare classic card.
	 *  @param timeout- time in milli sec
	 */
	public final void setTimeOut(int timeout) {

		classicCard.getReader().setTimeout(timeout);
	}
	/**
	 *  A method used to get timeout for mifare classic card.
	 *  @return timeout- time in milli sec
	 */
	public final int getTimeOut() {

		return (int) classicCard.getReader().getTimeout();
	}
	/**
	 * A method used to connect to the mifare classic card.
	 */
	public final void connect() throws IOException {

		classicCard.getReader().connect();
	}
	/**
	 * A method used to disconnect from mifare classic card.
	 */
	public final void close() throws IOException {

		classicCard.getReader().close();
	}
	/**
	 * An inner (non-static) class, so creating one needs an MFClassic instance. -1, "" and "NA"
	 * mark fields that were not filled in.
	 */
	public class CardDetails {
		public String cardName;
		public int totalMemory;
		public int vendorID;
		public String sManFactData;

		public CardDetails() {
			this.totalMemory = -1;
			this.vendorID = -1;
			this.cardName = "";
			this.sManFactData = "NA";
		}
	}

	/**
	 * Builds a string of length + 14 bytes from encodedStrings. new String(byte[], int) takes each
	 * byte as the low 8 bits of a char with a zero high byte, with no charset.
	 */
	private static String decodeString(int seed, int offset, int length) {
		offset += 4;
		length += 14;
		int current = 87 - 2 * seed;
		int index = 0;
		byte[] decoded = new byte[length];

		do {

			decoded[index++] = (byte) current;
			++offset;
			if (index == length) {
				break;
			}

			current = current - encodedStrings[offset] - 1;

		} while (true);

		return new String(decoded, 0);
	}
}

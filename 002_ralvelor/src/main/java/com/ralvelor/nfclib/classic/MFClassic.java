package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ClassicException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

/**
 *Provides the access to perform the operations on MIFARE Classic card.
 *<p>This class provides low level calls on MIFARE Classic based cards and also some high level functions
 *	(personalize, authenticate, read, write, format) that simplify storing data behind a magic number in a sector.</p>
 */
public class MFClassic implements IMFClassic {

	/**
	 * Session state of the magic-number API. authenticate() and personalize() set it, and read()
	 * and write() require it.
	 */
	private boolean authenticated = false;
	/**
	 * Magic number of the current session, always written back at the start of the sector by
	 * write().
	 */
	private byte[] cachedData = null;
	/**
	 * Sector used by read() and write(). It changes only on a successful authenticate, personalize
	 * or key update.
	 */
	private byte currentSector = 0;
	private byte sectorCount;
	/**
	 * Offset of the sector trailer from the sector's first block: 3 for 4-block sectors, 15 for
	 * 16-block sectors.
	 */
	private int trailerOffset = 3;
	/**
	 * Six 0xFF bytes, the factory default key that personalize() expects on an unused sector.
	 */
	private byte[] defaultKey = { (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF };
	public class CardDetails
	{
		public CardDetails() 
		{
			// -1, empty strings and null mark fields that getCardDetails() could not fill.
			vendorID = -1;
			cardName = "";
			deliveryType="";
			uid=null;
			maxTranscieveLength = -1;
			totalMemory = -1;
		}
		/**Holds the vendor ID */
		public int vendorID;
		/**Holds the Common Name of the Card  */
		public String cardName;
		/** Holds the Delivery Type of the Card  */
		public String deliveryType;
		/** Holds the UID */
		public byte[] uid;
		/** MaxTranscieveLength*/
		public int maxTranscieveLength;
		/**Holds the total memory in Bytes */
		public int totalMemory;

	}
	/**
	 * Static UID of the last tag passed to get(), shared by every instance.
	 */
	protected static byte[] id = null;
	protected static MifareClassic mfClassic = null;
	private ClassicReader reader = null;
	/**
	 * Checks for proper support of Tag for this technology
	 * @param tag the allocated technology tag
	 * @return boolean
	 */
	public static boolean isClassic(Tag tag) {
		if (tag == null) {
			return false;
		}
		// This check also stores the tag's NfcA in the static nfcaTech that getTagName(), getSAK()
		// and personalizedUid() use.
		nfcaTech = NfcA.get(tag);
		if (nfcaTech == null) {
			return false;
		}
		if (MifareClassic.get(tag) == null) {
			return false;
		}
		return true;
	}

	/**Gets the instance of MFClassic technology
	 * @param tag   an object on which mifare classic card is opened
	 * @return    instance on which the operations are to be
	 *         performed, or null if not available
	 */
	public static IMFClassic get(Tag tag) {
		MFClassic mfClassic = null;

		if (tag == null) {
			throw new NullPointerException();
		}
		// Returns null instead of throwing when the library has no registered activity.
		if(NxpNfcLib.getInstance().isActivityRegistered() == false)
			return null;
		nfcaTech = NfcA.get(tag);
		if (nfcaTech == null) {
			return null;
		}
		// id, mfClassic and nfcaTech are static, so every get() or isClassic() call replaces the
		// values that all instances read.
		id = nfcaTech.getTag().getId();
		MFClassic.mfClassic = MifareClassic.get(tag);
		if (MFClassic.mfClassic == null) {
			return null;
		}
		mfClassic = new MFClassic(MFClassic.mfClassic);

		try {
			// The wrapped MifareClassic is handed back closed, so the caller must connect it
			// before any card operation.
			MFClassic.mfClassic.close();
		} catch (IOException e) {
			NxpLogUtils.e(decodeString(encodedStrings[147], encodedStrings[341], 697), e.getMessage(), e);
		}
		return (IMFClassic) mfClassic;
	}

	/**
	 * Constructor to get the instance of MFClassic technology.
	 * 
	 * @param mfClassic
	 *            an object on which mifare classic card is opened
	 */
	public MFClassic(MifareClassic mfClassic) {
		MFClassic.mfClassic = mfClassic;
		// Stored as a byte. The largest MIFARE Classic layout has 40 sectors, which fits.
		sectorCount = (byte) MFClassic.mfClassic.getSectorCount();
		reader = new  ClassicReader(mfClassic);
	}
	@Override
	/**
	 * Get the type of the transceived Classic card.
	 * 
	 * @return a valid MifareClassic type, such as
	 *         {@link MifareClassic#TYPE_CLASSIC}
	 */
	public final int getType() {
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[64], encodedStrings[23], (short) (encodedStrings[23] | 0x1e2)) + mfClassic.getType());
		return mfClassic.getType();
	}

	@Override
	/**
	 * Returns the memory size of the card in bytes
	 * @return the memory size of the card in bytes
	 */
	public final int getSize() {
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[64], encodedStrings[23], (short) (encodedStrings[23] | 0x1ca)) + mfClassic.getSize());
		return mfClassic.getSize();
	}

	/**
	 * Returns the tag delivery type of the tranceived card
	 * @return the tag delivery type of the tranceived card
	 */
	@Override
	public String getTagDeliveryType(){
		switch (getSize())
		{
		case MifareClassic.SIZE_MINI:
			return decodeString(encodedStrings[3], encodedStrings[341], 994);
		case MifareClassic.SIZE_1K:
			return decodeString(encodedStrings[3], encodedStrings[341], encodedStrings[170]);
		case MifareClassic.SIZE_2K:
			// The 2K size returns an empty string, unlike the other sizes.
			return "";
		case MifareClassic.SIZE_4K:
			return decodeString(encodedStrings[3], encodedStrings[341], 877);
		default:
			return decodeString((byte) -encodedStrings[628], encodedStrings[679], 907);
		}
	}

	@Override
	/**
	 * returns the number of sectors in this tag.
	 * 
	 * @return The number of sectors in this tag
	 */
	public int getSectorCount() {
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString((byte) (encodedStrings[99] - 1), encodedStrings[23], (short) (encodedStrings[23] | 0x3e2)) + mfClassic.getSectorCount());
		return mfClassic.getSectorCount();
	}

	@Override
	/**
	 * returns the number of blocks in this tag.
	 * 
	 * @return The number of blocks in this tag.
	 */
	public int getBlockCount() {
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[99], encodedStrings[23], 1071) + mfClassic.getBlockCount());
		return mfClassic.getBlockCount();
	}

	@Override
	/**
	 * returns the number of blocks in specified sector.
	 * 
	 * @param sector index of sector to retrieve block count for
	 * @return the number of blocks in that sector.
	 * @throws IndexOutOfBoundsException if sector is out of bounds
	 */
	public int getBlockCountInSector(int sector) {
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[16], encodedStrings[23], (short) (encodedStrings[23] | 0x16d)) + sector);
		return mfClassic.getBlockCountInSector(sector);
	}

	@Override
	/**
	 * returns the sector that contains a given block.
	 * 
	 * @param block index of block to lookup sector index for
	 * @return sector that contains block
	 * @throws IndexOutOfBoundsException if block is out of bounds
	 */
	public int blockToSector(int block) {
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[649], encodedStrings[1], 195) + block);
		return mfClassic.blockToSector(block);
	}

	@Override
	/**
	 * returns the first block index of a given sector.
	 * 
	 * @param sector index of sector to lookup block index for
	 * @return first block index belonging to sector
	 * @throws IndexOutOfBoundsException if sector is out of bounds
	 */
	public int sectorToBlock(int sector) {
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[21], encodedStrings[43], 1161) + sector);
		return mfClassic.sectorToBlock(sector);
	}

	@Override
	/**
	 * Authenticate a sector with key A.
	 * @param sectorIndex The sector index.
	 * @param key TheKey A used for authentication.
	 * @throws IOException if the tag write or communication fails
	 * @throws ClassicException if the authentication fails.
	 */
	public void authenticateSectorWithKeyA(int sectorIndex, byte[] key) throws IOException,ClassicException{
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[46], encodedStrings[940], 432) + sectorIndex
						+ decodeString(encodedStrings[3], encodedStrings[43], (short) (stringSeed | 0x1a))
						+ Utilities.dumpBytes(key));
		// Android reports a rejected key as false rather than throwing. Here that becomes a
		// ClassicException with code 2, while transport errors still come out as IOException.
		boolean authCheck = mfClassic.authenticateSectorWithKeyA(sectorIndex, key);

		if (authCheck) {
			NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
					decodeString(encodedStrings[38], encodedStrings[254], (short) (stringSeed | 0x208)) + authCheck);
		}else{
			throw new ClassicException(decodeString(encodedStrings[254], encodedStrings[332], (short) (stringSeed | 0x31a)), 2);
		}
	}

	@Override
	/**
	 * Authenticate a sector with key B.
	 * 
	 * @param sector index of sector to authenticate
	 * @param key   The key B used for authentication.
	 * @throws IOException if the tag write or communication fails
	 * @throws ClassicException if the authentication fails.
	 */
	public void authenticateSectorWithKeyB(int sector, byte[] key) throws IOException,ClassicException{
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[18], encodedStrings[43], 335) + sector
						+ decodeString(encodedStrings[3], encodedStrings[43], (short) (stringSeed | 0x1a))
						+ Utilities.dumpBytes(key));
		boolean authCheck = mfClassic.authenticateSectorWithKeyB(sector,
				key);

		if (authCheck) {
			NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
					decodeString(encodedStrings[38], encodedStrings[254], (short) (stringSeed | 0x208)) + authCheck);
		}else{
			throw new ClassicException(decodeString(encodedStrings[254], encodedStrings[332], (short) (stringSeed | 0x31a)), 2);
		}

	}

	@Override
	/**
	 * Reads block.
	 * @param blockIndex index of block to read
	 * @return the 16 bytes of data read from the block
	 * @throws IOException if the tag read or communication fails
	 */
	public byte[] readBlock(int blockIndex) throws IOException{
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[226], encodedStrings[170], 809) + blockIndex);
		return mfClassic.readBlock(blockIndex);
	}

	@Override
	/**
	 * Writes block.
	 * @param blockIndex index of block to write to
	 * @param data is the 16 bytes of data to write to the block
	 * @throws IOException if the tag write or communication fails
	 */
	public void writeBlock(int blockIndex, byte[] data) throws IOException{
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[226], encodedStrings[8], (short) (encodedStrings[8] | 0x220)) + blockIndex
						+ decodeString((byte) -encodedStrings[628], encodedStrings[43], 815)
						+ Utilities.dumpBytes(data));
		mfClassic.writeBlock(blockIndex, data);
	}

	@Override
	/**
	 * Increment the value in blockIndex, and store the result in the temporary block on the
	 * tag.
	 * @param blockIndex is the index of the block containing a value to increment by delta.
	 * @param delta     the value to add to the value in from block.
	 * @throws IOException if the tag write or communication fails
	 */
	public void increment(int blockIndex, int delta) throws IOException{
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[1], encodedStrings[21], (short) (encodedStrings[667] - 1)) + blockIndex
						+ decodeString(encodedStrings[217], encodedStrings[43], 884) + delta);
		mfClassic.increment(blockIndex, delta);
	}

	@Override
	/**
	 * Decrement the value of blockIndex, and store the result in the temporary block on the
	 * tag.
	 * @param blockIndex is the index of the block containing a value to decrement by delta.
	 * @param delta     the value to remove from the value in from block.
	 * @throws IOException if the tag write or communication fails
	 */
	public void decrement(int blockIndex, int delta) throws IOException{
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[1], encodedStrings[577], (short) (encodedStrings[577] | 0x268)) + blockIndex
						+ decodeString(encodedStrings[217], encodedStrings[43], 884) + delta);
		mfClassic.decrement(blockIndex, delta);
	}

	@Override
	/**
	 * Transfer the temporary block into blockIndex.<br/>
	 * This is only useful after issuing a {@link #increment(int, int)} or
	 * {@link #decrement(int, int)} command, since they store their result in a
	 * temporary block inside the tag.
	 * @param blockIndex is the index to write the temporary block to. This should be a value or
	 *             sector trailer belonging to the last authenticated sector.
	 * @throws IOException if the tag write or communication fails
	 */
	public void transfer(int blockIndex)throws IOException {
		NxpLogUtils.i(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[940], encodedStrings[45], 689) + blockIndex);
		mfClassic.transfer(blockIndex);
	}

	@Override
	/**
	 * Restore the contents of blockIndex into the temporary block of the tag. This can
	 * be used to reset the contents of a value block after an unwanted {@link #increment} or
	 * {@link #decrement}.
	 * @param blockIndex is the block with contents to restore into the temporary block of the
	 *             tag.
	 * @throws IOException if the tag write or communication fails
	 */
	public void restore(int blockIndex) throws IOException{
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString((byte) -encodedStrings[380], encodedStrings[170], (short) (encodedStrings[170] | 0x3d8)) + blockIndex);
		mfClassic.restore(blockIndex);
	}

	@Override
	/**
	 * Send raw data/commands to the tag and receive the response.<br/>
	 * This is equivalent to calling:-
	 * <ul>
	 * <li>
	 * {@link MifareClassic#transceive(byte[])} on the object given to
	 * {@link #MFClassic(MifareClassic)}</li>
	 * </ul>
	 * If the card is removed during reception of the response then {@link IOException} is thrown.
	 *
	 * @param data bytes to send
	 * @return byte[] the response data
	 * @throws IOException if the tag write or communication fails
	 */
	public byte[] transceive(byte[] data) throws IOException{
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[226], encodedStrings[45], 776) + Utilities.dumpBytes(data));
		return mfClassic.transceive(data);
	}

	@Override
	/**
	 * Returns the maximum data that can be transceived in a single transceive call.
	 * @return the maximum data that can be transceived in a single transceive call.
	 */
	public int getMaxTransceiveLength(){
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[46], encodedStrings[23], 1122) + mfClassic.getMaxTransceiveLength());

		return mfClassic.getMaxTransceiveLength();
	}

	@Override
	public void setAuthConfig(int blockIndex, byte[] key, byte[] ac, byte[] customData) throws IOException{

		if (key == null||ac==null||customData==null) {
			throw new IllegalArgumentException();
		}

		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[49], encodedStrings[36], (short) (encodedStrings[36] | 0x4bb)) + blockIndex
				+ decodeString(encodedStrings[3], encodedStrings[49], 658) + Utilities.dumpBytes(key)
				+ decodeString(encodedStrings[341], encodedStrings[940], 826) + Utilities.dumpBytes(ac)
				+ decodeString(encodedStrings[3], encodedStrings[49], 889) + Utilities.dumpBytes(customData));
		// the sector trailer is the fourth block of the sector
		int sectorTrailer = sectorToBlock(blockIndex) + 3;
		// Only nulls are checked. The trailer is 16 bytes only when key, ac and customData add up
		// to 15 bytes around the fixed byte, e.g. 6 + 3 + 1 + 6.
		byte[] trailer = Utilities.append(key, ac, new byte[] { 0x69 },
				customData);
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[23], encodedStrings[1], 283) + Utilities.dumpBytes(trailer));
		// This overwrites the whole trailer, keys and access bits included, without reading it
		// first.
		writeBlock(sectorTrailer, trailer);
	}

	@Override
	/**
	 * Returns the tagName of the tag
	 * @return the tagName of the tag
	 */
	public String getTagName() {
		String tagName;

		// Maps the SAK byte to a name and also sets tagVariant and memorySize as side effects. An
		// unlisted SAK throws a RuntimeException, which getCardDetails() catches.
		switch (nfcaTech.getSak()) {
		case 0x09:
			tagName = decodeString(encodedStrings[102], encodedStrings[341], (short) -encodedStrings[380]);
			tagVariant = 0;
			memorySize=320;
			break;
		case 0x08:
		case 0x01:
			tagName = decodeString((byte) (encodedStrings[99] - 1), encodedStrings[341], (short) (encodedStrings[341] | 0x385));
			tagVariant = 0;
			memorySize=1024;
			break;
		case 0x18:
			tagName = decodeString((byte) (encodedStrings[99] - 1), encodedStrings[341], (short) (encodedStrings[341] | 0x395));
			tagVariant = 0;
			memorySize=4096;
			break;
		case 0x38:
			tagName = decodeString((byte) (encodedStrings[99] - 1), encodedStrings[341], (short) (encodedStrings[341] | 0x395));
			tagVariant = 0;
			memorySize=4096;
			break;
		case 0x10:
			tagName = decodeString(encodedStrings[38], encodedStrings[341], 1174);
			tagVariant = 1;
			memorySize=2048;
			break;
		case 0x11:
			tagName = decodeString(encodedStrings[38], encodedStrings[341], (short) (encodedStrings[341] | 0x1d5));
			tagVariant = 1;
			memorySize=4096;
			break;
		case 0x98:
		case 0xB8:
			tagName = decodeString((byte) (encodedStrings[341] - 1), encodedStrings[341], (short) (stringSeed | 0x300));
			tagVariant = 2;
			memorySize=4096;
			break;
		case 0x28:
			tagName = decodeString((byte) (encodedStrings[99] - 1), encodedStrings[341], (short) (encodedStrings[341] | 0x385));
			tagVariant = 0;
			memorySize=1024;
			break;
		case 0x88:
			tagName = decodeString((byte) (encodedStrings[99] - 1), encodedStrings[341], (short) (encodedStrings[341] | 0x385));
			tagVariant = 0;
			memorySize=1024;
			break;
		default:
			throw new RuntimeException(
					decodeString(encodedStrings[46], encodedStrings[102], 246) + nfcaTech.getSak());
		}
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString((byte) -encodedStrings[628], encodedStrings[102], encodedStrings[537]) + tagVariant);
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString((byte) -encodedStrings[628], encodedStrings[50], 603) + memorySize);
		return tagName;
	}

	@Override
	public void personalizedUid(byte privateId) throws IOException{
		byte[] cmdPersonalizeUID=new byte[2];
		cmdPersonalizeUID[0]=(byte)0x40;
		cmdPersonalizeUID[1]=privateId;
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[254], encodedStrings[679], (short) -encodedStrings[67]) + Utilities.dumpBytes(cmdPersonalizeUID));
		// Android lets only one technology of a tag be connected at a time, so MifareClassic is
		// closed before NfcA connects, and reconnected after NfcA closes.
		mfClassic.close();
		try {
		nfcaTech.connect();
		// If the NfcA connection does not come up, the command is not sent and only a log line is
		// written.
		if(nfcaTech.isConnected()){
			byte[] responsePersonalize = nfcaTech.transceive(cmdPersonalizeUID);
			NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
					decodeString((byte) (encodedStrings[99] - 1), (byte) (encodedStrings[99] - 1), 560) + Utilities.dumpBytes(responsePersonalize));
		}else{
			NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
					decodeString(encodedStrings[102], encodedStrings[45], 450));
		}
		} finally {
		nfcaTech.close();
		mfClassic.connect();
		}
	}

	@Override
	public byte[] getUID() {
		NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697),
				decodeString(encodedStrings[3], encodedStrings[679], 640) + Utilities.dumpBytes(id));
		return id;
	}


	@Override
	public byte[] getATQA() {
		return nfcaTech.getAtqa();
	}

	@Override
	public short getSAK() {
		return nfcaTech.getSak();
	}

	@Override
	public byte[] getManufacturerData() throws SmartCardException {
		try {
			// Android requires the sector to be authenticated before a block read, so sector 0
			// must be open before this call.
			return readBlock(0);
		} catch (IOException e) {
			throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
		}
	}

	/**
	 * Authenticates the sector with the default key, replaces that key with the
	 * given key and writes the magic number into the first block of the sector.
	 * 
	 * @param sector
	 *            index of the sector to personalize.
	 * @param magicNo
	 *            magic number written at the start of the sector.
	 * @param key
	 *            new six byte key of the sector.
	 * @throws SmartCardException
	 */
	@Override
	public void personalize(byte sector, byte[] magicNo, byte[] key)
			throws SmartCardException {
		// Sector 0 is never accepted, so block 0 cannot be changed by this method.
		if (sector > 0 && sector <= sectorCount) {
			if (key.length != 6) {
				throw new SmartCardException(decodeString(encodedStrings[16], encodedStrings[341], 872), 2);
			}
			try {
				// Cleared first so that a failure part way through leaves read() and write()
				// refusing to run.
				authenticated = false;
				// A sector that has not been personalized is expected to still open with the
				// all-0xFF default key A.
				authenticateSectorWithKeyA(sector, defaultKey);
				// Replaces key A in the trailer. From here on, the sector opens only with the new
				// key.
				writeKeysToTrailer(sector, key);
				// Authenticates again with the new key, because the key changed in the trailer.
				// This must succeed before the magic-number block can be written.
				authenticateSectorWithKeyA(sector, key);
				// 3 magic bytes plus 13 zero bytes make one 16 byte block. This holds only when
				// magicNo is exactly 3 bytes long.
				byte[] padding = new byte[13];
				Arrays.fill(padding, (byte) 0);
				writeBlock(0 + sectorToBlock(sector), Utilities.append(magicNo, padding));
				// Copy of the magic number that write() puts in front of the caller's data.
				cachedData = Arrays.copyOfRange(magicNo, 0, magicNo.length);
				authenticated = true;
				currentSector = sector;
			} catch (IOException e) {
				throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
			}
		} else {
			throw new SmartCardException(decodeString(encodedStrings[23], encodedStrings[50], 597) + sectorCount, 2);
		}
	}

	/**Current NfcA technology of the tag */
	protected static NfcA nfcaTech = null;
	/**
	 * Set only by getTagName(), and 0 until it runs.
	 */
	int tagVariant;

	/**
	 * Set only by getTagName(). It is separate from getSize(), which asks Android for the size.
	 */
	int memorySize;
	private static final byte[] encodedStrings = {62, 21, -18, 48, 13, -16, 50, -53, 0, 11, 28, -27, -21, 53, -45, 0, 7, -4, 1, 70,
			-49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -84, 13, 1, -18, 4, -4, 40, -38, 9, -2, -20, 87, -27, 3,
			2, 4, -18, 12, 36, -49, -29, -10, 1, 82, -19, -26, -84, 13, 1, -18, 4, -4, 29, -28, 44, -43, -4, 11, -9, 74,
			-1, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -84, 13, 1, -18, 4, -4, 40, -38, 9, -2, -20, 61, 1,
			-16, 38, -21, -24, 35, -31, 16, -14, -6, 15, -3, -5, -14, 16, 24, -26, -10, 6, -14, 11, 71, -49, 14, -18,
			16, -13, 7, -16, 14, -14, -2, 24, 25, -85, 1, 16, -14, -6, 15, -3, -5, -14, 16, 24, -26, -10, 6, -14, 11,
			45, 1, -16, 49, -43, -4, 11, -9, 39, -45, -7, 6, -7, 83, -27, 25, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10,
			-7, 0, 77, -74, -11, 82, -83, 12, -13, -5, 11, -10, 12, 0, 67, -67, -4, -2, -10, -4, 12, 68, -88, 4, 8, -12,
			10, -6, 6, 70, -69, 2, -20, 18, 50, 1, -16, 32, -19, 1, -18, 4, -4, 46, -45, -7, 6, -7, 83, -27, 25, 6, 20,
			-35, 32, 1, 12, -15, -2, 4, -4, 12, 68, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -67, -11, -4,
			11, -9, 33, -38, 9, -2, -20, 61, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9, 5, 66, -21, -24, 3, 2, 4,
			-18, 12, 36, -36, -42, 10, -19, -1, 9, 5, 66, -18, -27, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0,
			77, -39, -28, -9, -4, 6, 0, 6, 2, -4, -2, -9, 8, 3, 2, 4, -18, 12, 36, -49, -3, 2, 46, -21, -24, 5, -21, 54,
			33, -27, -1, -87, 20, -12, -10, 15, 42, 6, 20, -35, 27, 6, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9,
			5, 66, -44, -27, -21, 88, -45, -26, -10, 6, -14, 11, 71, -78, -9, 1, -2, 83, -67, -4, 68, -23, 21, -67, -24,
			4, 14, -15, 82, -77, -4, 0, 6, 56, -3, -1, -3, -15, -1, 48, -56, 4, 14, 68, -27, -1, -69, 2, -20, 18, 38,
			12, 3, -4, 33, -43, -4, 11, -9, 74, -1, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -67, -11, -4,
			11, -9, 33, -38, 9, -2, -20, 61, 1, 16, -14, -6, 15, -3, -5, -14, 16, 68, -49, 14, -18, 16, -13, 7, -16, 14,
			-14, -2, 24, 25, -85, 1, 16, -14, -6, 15, -3, -5, -14, 16, 42, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10,
			-7, 0, 77, -74, -11, 82, -83, 12, -13, -5, 11, -10, 12, 0, 67, -67, -4, -2, -10, -4, 12, 68, -83, 12, 3, -4,
			-6, -6, 6, 70, -69, 2, -20, 18, 50, 6, 2, -42, 10, -19, -1, 9, 5, 1, 16, -14, -6, 12, 0, -14, 81, -49, 14,
			-18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -67, -11, -4, 11, -9, 33, -38, 9, -2, -20, 61, 5, -21, 55, 32,
			-27, 16, -14, 8, 2, -4, 5, 1, -20, 10, -7, 0, 19, 25, -21, 4, 67, -27, 25, -2, 1, -16, 12, -9, 7, -10, -7,
			83, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -67, -11, -4, 11, -9, 33, -38, 9, -2, -20, 61, -23,
			-18, 20, 68, -27, 25, -19, 1, -18, 4, -4, 81, -47, -40, 7, 10, -4, -14, 81, -84, 10, -8, -7, 8, 7, 67, -67,
			-4, 68, -67, -4, -16, -4, 17, -1, -10, 77, -18, 16, -66, -14, 9, 67, -20, 1, -20, 85, -71, -13, 2, 1, 76,
			-68, 1, -18, 13, 67, -27, 25, 4, 8, -12, 14, 34, -43, -4, 11, -9, 74, -49, 14, -18, 16, -13, 7, -16, 14,
			-14, -2, 24, 25, -67, -11, -4, 11, -9, 33, -38, 9, -2, -20, 61, 3, 2, 4, -18, 12, 36, -49, -29, -10, 1, 82,
			-21, -24, 1, -16, 31, -38, 8, 10, 68, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -53, -38, 8, 10,
			42, 1, -16, 32, -23, -18, 20, 68, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -52, -23, -18, 20, 42,
			1, 16, -14, -6, 15, -7, 3, -18, 16, 68, -70, -14, -1, 2, -4, 80, -1, -1, -21, 0, 11, 2, -10, -7, 10, 5, 1,
			-20, 14, 17, -19, 1, -18, 4, -4, 26, -19, -12, 11, 28, -27, -21, 55, 32, -1, -49, 14, -18, 16, -13, 7, -16,
			14, -14, -2, 24, 25, -84, 13, 1, -18, 4, -4, 40, -38, 9, -2, -20, 61, 1, -16, 49, -43, -4, 11, -9, 39, -45,
			-7, 6, -7, 42, -38, 26, -19, 1, -18, 4, -4, 81, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -84, 13,
			1, -18, 4, -4, 40, -38, 9, -2, -20, 87, -27, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 17, -19, 1,
			-18, 4, -4, 26, -19, -12, 11, 28, -27, -21, 54, 33, -1, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25,
			-84, 13, 1, -18, 4, -4, 40, -38, 9, -2, -20, 61, -11, -4, 11, -9, 22, -28, 27, -19, 1, -18, 4, -4, 81, -49,
			14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -69, 2, -20, 18, 64, -67, -11, -4, 11, -9, 74, -27, -14, -7,
			70, -74, -6, 10, -13, -4, -1, 12, 1, -18, 7, -14, 88, -70, -10, -8, 7, 7, -14, 16, -20, 14, 0, 67, -66, -19,
			82, -46, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9, 5, 54, 11, -52, 17, -11, 42, -30, 28, -11, -4, 11,
			-9, 22, -28, 27, -19, 1, -18, 4, -4, 81, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -67, -11, -4,
			11, -9, 33, -38, 9, -2, -20, 61, -1, -44, -27, -21, 62, -28, 2, 0, 6, 70, -66, -16, -1, 3, 2, 5, 1, -20, 10,
			-7, 0, 77, -42, 4, 21, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9, 5, 66, -69, 2, -20, 18, 64, -77, 6,
			-10, 6, -14, 11, 71, -78, -9, 1, -2, 83, -67, -4, 68, -77, 6, -15, -1, 82, -85, 11, 6, -14, 77, -21, -2, 20,
			-67, -24, 4, 14, -15, 68, -38, 8, 10, 68, -27, 25, -6, 10, -16, 12, -9, 7, -10, -7, 83, -49, 14, -18, 16,
			-13, 7, -16, 14, -14, -2, 24, 25, -67, -11, -4, 11, -9, 33, -38, 9, -2, -20, 61, 11, 4, 35, -9, -44, -19,
			-10, 9, 67, -85, 4, 78, -68, 1, -18, 13, 58, 8, -27, 25, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9, 5,
			66, -46, -29, -6, 4, 6, 20, -35, 29, 4, -7, 46, -38, -52, 20, -3, -12, -5, 10, -7, 0, 77, -48, -21, -1, -19,
			2, 12, 0, 53, -1, -1};

	private static int stringSeed = 133;

	/**
	 * Decodes a string from the encoded table.
	 */
	private static String decodeString(short lengthSeed, byte valueSeed, int offsetSeed) {
		int position = 0;
		int value = 119 - valueSeed;
		int index = 1218 - offsetSeed;
		int length = 54 - lengthSeed;
		byte[] table = encodedStrings;
		byte[] result = new byte[length];
		// Builds length bytes, where each byte is the previous one minus the next table entry
		// minus 1. length (54 - lengthSeed) must be at least 1.
		while (true) {
			int current = position;
			index++;
			position++;
			result[current] = (byte) value;
			if (position == length) {
				// This String constructor uses each byte as the low 8 bits of a char. Interning
				// makes repeated calls return the same instance.
				return new String(result, 0).intern();
			}
			value = value - table[index] - 1;
		}
	}

	/**
	 * Return the card details.
	 * @return CardDetails
	 */
	@Override
	public CardDetails getCardDetails() {
		CardDetails details = new CardDetails();
		// Any RuntimeException, such as an unknown SAK from getTagName(), stops filling here. The
		// caller then gets the fields filled so far, with the constructor defaults for the rest.
		try{
			details.cardName = getTagName();
			details.deliveryType = getTagDeliveryType();
			ProtocolDetails pd = getReader().getProtocolDetails();
			if(pd != null)
			{
				details.uid = pd.uid;
				details.maxTranscieveLength = pd.maxTransceiveLength;
			}
			// Sizes not listed leave totalMemory at -1.
			switch (getSize())
			{
			case MifareClassic.SIZE_MINI:
				details.totalMemory = 320;
				break;
			case MifareClassic.SIZE_1K:
				details.totalMemory = 1024;
				break;
			case MifareClassic.SIZE_2K:
				details.totalMemory = 2048;
				break;
			case MifareClassic.SIZE_4K:
				details.totalMemory = 4096;
				break;
			}
			details.vendorID = 4;

		}catch (RuntimeException e) {
			NxpLogUtils.e(decodeString(encodedStrings[147], encodedStrings[341], 697), e.getMessage(), e);
		}
		return details;
	}

	/**
	 * Write up to 45 bytes of data after the magic number of the
	 * authenticated sector. This method requires successful
	 * authentication with {@link #authenticate(byte, byte[], byte[]) authenticate}
	 * or {@link #personalize(byte, byte[], byte[]) personalize}.
	 * {@link #sectorToBlock(int) SectorToBlock} method is used to write
	 * data at block in this method.
	 * 
	 * @param data
	 *            at most 45 bytes of data.
	 * @throws SmartCardException
	 */
	@Override
	public void write(byte[] data) throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(
					decodeString(encodedStrings[16], encodedStrings[332], 1056), 2);
		} else if (data.length > 45) {
			throw new SmartCardException(decodeString(encodedStrings[8], encodedStrings[341], (short) (stringSeed + 1)), 2);
		}

		// The stored bytes are the magic number kept in cachedData followed by the caller's data,
		// written from the sector's first block onward. For example, a 3 byte magic number plus 20
		// data bytes gives 23 bytes: one full block, then a second block holding 7 bytes and 9
		// zero bytes.
		byte[] finalData = Utilities.append(cachedData, data);
		// Number of bytes left over after the full 16 byte blocks; they go into one zero-padded
		// block after the last full one.
		int remainder = finalData.length % 16;
		int count = 0;
		int index = 0;
		byte[] buffer = new byte[16];

		// When magic plus data fit in fewer than 16 bytes, the else branch writes a single
		// zero-padded block at the start of the sector.
		if (finalData.length / 16 > 0) {
			Arrays.fill(buffer, (byte) 0);
			for (int i = 0; i < finalData.length / 16; i++) {
				try {
					writeBlock((i + sectorToBlock(currentSector)),
							Arrays.copyOfRange(finalData, count, count + 16));
				} catch (IOException e) {
					throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
				}
				count = count + 16;
				// index ends at the last full block written, so the tail goes into the block right
				// after it.
				index = i;
			}

			// buffer is a new array and starts as zeros, so bytes after the remainder are written
			// as 0.
			System.arraycopy(
					Arrays.copyOfRange(finalData, count, count + remainder), 0,
					buffer, 0, remainder);
			try {
				writeBlock((index + 1 + sectorToBlock(currentSector)), buffer);
			} catch (IOException e) {
				throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
			}
		} else {
			System.arraycopy(finalData, 0, buffer, 0, finalData.length);
			try {
				writeBlock((0 + sectorToBlock(currentSector)), buffer);
			} catch (IOException e) {
				throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
			}
		}
	}

	/**
	 * Read up to 45 bytes of data stored after the magic number of the
	 * authenticated sector.
	 * 
	 * @param size
	 *            is data size to be read.
	 * @return the data read.
	 * @throws SmartCardException
	 */
	@Override
	public byte[] read(int size) throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(decodeString(encodedStrings[16], encodedStrings[332], (short) (stringSeed | 0x262)), 2);
		} else if (size > 45) {
			throw new SmartCardException(decodeString(encodedStrings[8], encodedStrings[341], (short) (stringSeed + 1)), 2);
		}
		int remainder = size % 16;
		int index = 0;
		byte[] finalData = null;

		// Only sizes of 32 or more take the multi-block branch. For example, size 40 reads blocks
		// 0 and 1, then block 2 for the remainder of 8: 48 bytes, or 45 after the magic number is
		// dropped. Any smaller size reads only the sector's first block.
		if (size / 16 > 1) {
			// The loop update sets index to the new i, so after the loop index equals size / 16
			// and points at the block after the last full one.
			for (int i = 0; i < size / 16; i++, index = i) {
				try {
					finalData = Utilities.append(finalData,
							readBlock((index + sectorToBlock(currentSector))));
				} catch (IOException e) {
					throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
				}
			}

			if (remainder > 0) {
				try {
					finalData = Utilities.append(finalData,
							readBlock((index + sectorToBlock(currentSector))));
				} catch (IOException e) {
					throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
				}
			}
		} else {
			try {
				finalData = readBlock((index + sectorToBlock(currentSector)));
			} catch (IOException e) {
				throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
			}
		}
		// skip the three byte magic number
		finalData = Arrays.copyOfRange(finalData, 3, finalData.length);
		// Arrays.copyOfRange fills any bytes past the end of finalData with zeros, so the result
		// is always exactly size bytes long.
		return Arrays.copyOfRange(finalData, 0, size);
	}

	/**
	 * This method is used to authenticate required sector and check the
	 * magic-number. This method must be used before using {@link #read(int)}
	 * and {@link #write(byte[])} methods.
	 * 
	 * @param sector
	 *            will be first authenticated.
	 * @param magicNo
	 *            is three byte magic-number
	 * @param key
	 *            of the sector.
	 * @throws SmartCardException
	 */
	@Override
	public void authenticate(byte sector, byte[] magicNo, byte[] key)
			throws SmartCardException {
		// The sector is range-checked before the key. Error code 2 marks bad arguments or a failed
		// check, and code 3 wraps an IOException.
		if (sector > 0 && sector <= sectorCount) {
			if (key.length != 6) {
				throw new SmartCardException( decodeString(encodedStrings[16], encodedStrings[341], 872), 2);
			}
			try {
				authenticateSectorWithKeyA(sector, key);
			} catch (IOException e) {
				throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
			}

			byte[] ma;
			try {
				// Compares only the first 3 bytes of the sector's first block. Arrays.equals also
				// compares lengths, so a magicNo of any other length never matches.
				ma = Arrays.copyOfRange(
						readBlock(0 + sectorToBlock(sector)), 0, 3);
				if (Arrays.equals(magicNo, ma)) {
					cachedData = Arrays.copyOfRange(magicNo, 0, magicNo.length);
					authenticated = true;
					currentSector = sector;
				} else {

					// A mismatch ends any earlier session. An IOException, by contrast, leaves
					// authenticated and currentSector as they were.
					authenticated = false;
					throw new SmartCardException(decodeString(encodedStrings[254], encodedStrings[211], 154), 2);
				}
			} catch (IOException e) {
				throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
			}
		} else {
			throw new SmartCardException(decodeString(encodedStrings[23], encodedStrings[50], 597) + sectorCount, 2);
		}
	}

	/**
	 * This method is used to authenticate required sector and check the
	 * magic-number. This method must be used before using {@link #read(int)}
	 * and {@link #write(byte[])} methods.
	 * 
	 * @param sector
	 *            will be first authenticated.
	 * @param magicNo
	 *            is three byte magic-number.
	 * @param keyNumberStored 
	 *            Input Key Number in the library KeyStore
	 * @param keyVersionStored 
	 *            Input Key Version of the above Key
	 * 
	 * @throws SmartCardException
	 */
	@Override
	public void authenticate(byte sector, byte[] magicNo, int keyNumberStored, byte keyVersionStored)
	throws SmartCardException {
		if (sector > 0 && sector <= sectorCount) {
			// The key comes from the library key store and must be 6 bytes, just like a key passed
			// in directly.
			byte[] key = NxpNfcLib.getInstance().getKeyStore().getKey(keyNumberStored, keyVersionStored);
			if (key.length != 6) {
				throw new SmartCardException( decodeString(encodedStrings[16], encodedStrings[341], 872), 2);
			}
			try {
				authenticateSectorWithKeyA(sector, key);
			} catch (IOException e) {
				throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
			}

			byte[] ma;
			try {
				ma = Arrays.copyOfRange(
						readBlock(0 + sectorToBlock(sector)), 0, 3);
				if (Arrays.equals(magicNo, ma)) {
					cachedData = Arrays.copyOfRange(magicNo, 0, magicNo.length);
					authenticated = true;
					currentSector = sector;
				} else {

					authenticated = false;
					throw new SmartCardException(decodeString(encodedStrings[254], encodedStrings[211], 154), 2);
				}
			} catch (IOException e) {
				throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
			}
		} else {
			throw new SmartCardException(decodeString(encodedStrings[23], encodedStrings[50], 597) + sectorCount, 2);
		}
	}

	/**
	 * This method is used to update the application master key of the sector.
	 * Old key is used for authentication and new key is used to write at block.
	 * 
	 * @param sectorIndex
	 *            index of the sector for which the Key needs to be updated.
	 * @param oldAppMasterKey
	 *            Old key is used for authentication
	 * @param newAppMasterKey
	 *            New key is used to write at block.
	 * @throws SmartCardException
	 */
	@Override
	public void updateApplicationMasterKey(byte sectorIndex,
			byte[] oldAppMasterKey, byte[] newAppMasterKey)
			throws SmartCardException {

		// Both keys are length-checked only after the sector range check passes.
		if (sectorIndex > 0 && sectorIndex <= sectorCount) {
			if (oldAppMasterKey.length != 6 || newAppMasterKey.length != 6) {
				throw new SmartCardException(decodeString(encodedStrings[16], encodedStrings[341], 872), 2);
			}
		}
		else
		{
			throw new SmartCardException(decodeString(encodedStrings[23], encodedStrings[50], 597) + sectorCount, 2);
		}

		try {
			authenticateSectorWithKeyA(sectorIndex, oldAppMasterKey);
			writeKeysToTrailer(sectorIndex, newAppMasterKey);
			authenticateSectorWithKeyA(sectorIndex, newAppMasterKey);
			// The session is opened without checking the magic number, and cachedData keeps
			// whatever value it had before.
			authenticated = true;
			currentSector = sectorIndex;
		} catch (IOException ex) {
			throw new SmartCardException(ex, ex.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
		}
	}

	@Override
	/**
	 * This method clears the data blocks of a MIFARE Classic sector and
	 * writes the key into its sector trailer.
	 * 
	 * @param sectorIndex
	 *            is index of Mifare Classic sector
	 * @param key
	 *            is MIFARE Classic sector key.
	 * @throws SmartCardException
	 */
	public void format(byte sectorIndex, byte[] key)
			throws SmartCardException {
		if (sectorIndex > 0 && sectorIndex <= sectorCount) {
			if (key.length != 6) {
				throw new SmartCardException(decodeString(encodedStrings[16], encodedStrings[341], 872), 2);
			}
		} else {
			throw new SmartCardException(decodeString(encodedStrings[23], encodedStrings[50], 597) + sectorCount, 2);
		}
		try {
			// sectors above 31 hold 16 blocks, the others 4
			if (sectorIndex > 31) {
				// Stored in the field, so later personalize() and updateApplicationMasterKey()
				// calls use the same trailer offset through writeKeysToTrailer.
				trailerOffset = 15;
			} else {
				trailerOffset = 3;
			}
			// The sector must already open with key; format() does not reset a sector from an
			// unknown key.
			authenticateSectorWithKeyA(sectorIndex, key);
			// Any open magic-number session ends here, because block 0 of the sector, which holds
			// the magic number, is about to be zeroed.
			authenticated = false;
			byte[] empty = new byte[16];
			Arrays.fill(empty, (byte) 0);
			// Zeroes every data block of the sector, stopping just before the trailer.
			for (int i = 0; i < trailerOffset; i++) {
				try {
					writeBlock((i + sectorToBlock(sectorIndex)), empty);
				} catch (IOException e) {
					throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
				}
			}
			// The trailer is rewritten last, so a write failure above leaves the old key in place.
			writeKeysToTrailer(sectorIndex, key);
		} catch (IOException e) {
			throw new SmartCardException(e, e.getMessage() + decodeString(encodedStrings[723], encodedStrings[217], encodedStrings[8]), 3);
		}
	}

	/**
	 * Read-modify-write of the sector trailer. Bytes 0..5 become newKey (key A) and bytes 6..15
	 * are kept from the card, so the access bits and key B stay unchanged.
	 */
	private void writeKeysToTrailer(byte sec, byte[] newKey) throws IOException {
		// Uses the trailerOffset field as format() last set it (3 until then), not a value
		// computed for sec.
		byte[] tempTrailer = readBlock(trailerOffset + sectorToBlock(sec));
		byte[] modifyNdef = Utilities.append(newKey,
				Arrays.copyOfRange(tempTrailer, 6, 16));
		writeBlock(trailerOffset + sectorToBlock(sec), modifyNdef);
	}

	@Override
	public IReader getReader() 
	{
		return reader;
	}

	@Override
	public boolean isFnUID(byte[] uidOfCard) {
		// Only the low four bits of the first UID byte are tested. A null or empty array throws.
		if (0x0f == (uidOfCard[0] & 0x0f)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isRandomUID(byte[] uidOfCard) {
		// A null or empty array throws.
		if (0x08 == uidOfCard[0]) {
			return true;
		}
		return false;
	}

	@Override
	public byte[] getManufacturerUID() throws SmartCardException {
		byte[] manUID = new byte[7];
		byte[] manData = getManufacturerData();
		// A failed copy is only logged, and the method returns 7 zero bytes. An exception from
		// getManufacturerData() still reaches the caller.
		try {
			System.arraycopy(manData, 0, manUID, 0, 7);
		} catch (Exception e) {
			NxpLogUtils.d(decodeString(encodedStrings[147], encodedStrings[341], 697), e.getMessage(), e);
		}
		return manUID;
	}

}

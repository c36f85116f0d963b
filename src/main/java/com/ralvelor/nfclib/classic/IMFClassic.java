package com.ralvelor.nfclib.classic;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * Interface representing a MIFARE Classic Card. This class contains all the classic card
 * specific methods and a reference to an {@link IReader} class for
 * protocol specific calls.
 *
 */
public interface IMFClassic extends ICard{

	/**
	 * Get the number of available sectors depending on the card type.
	 *
	 * @return number of sectors
	 */
	int getSectorCount();

	/**
	 * Get the number of available blocks depending on the card type.
	 *
	 * @return number of blocks, in range [20-256]
	 */
	int getBlockCount();

	/**
	 * Get the number of available blocks for a specific sector.
	 *
	 * @param sectorIndex Absolute index of the sector within the tag
	 * @return number of blocks, in range [4-16]
	 * @throws RuntimeException if sector is not available
	 */
	int getBlockCountInSector(int sectorIndex);

	/**
	 * Convert block index within a tag to sector index.
	 *
	 * @param blockIndex Absolute block index within the tag
	 * @return the sector containing <code>blockIndex</code>
	 */
	int blockToSector(int blockIndex);

	/**
	 * Convert the sector index to its first block index within the whole tag.
	 *
	 * @param sectorIndex Sector index within the tag
	 * @return block index of the first block in <code>sectorIndex</code>
	 * @throws RuntimeException if the block is not available
	 */
	int sectorToBlock(int sectorIndex);

	/**
	 * Authenticate a sector with key A.
	 * <p>
	 * Requires {@link android.Manifest.permission#NFC} permission.
	 * <p>
	 * Only one sector can be authenticated at a time.
	 * <p>
	 * Successful authentication of a sector block with key A does not always
	 * imply all other blocks in the same sector can be accessed.
	 * The set of accessible blocks depend on the configuration of the
	 * sector trailer, and the type of {@link IMFClassic} tag.
	 * <p>
	 * Authenticating one sector will invalidate the authentication of
	 * any other sector.
	 * <p>
	 * This is an I/O operation and will block until complete. It must
	 * not be called from the main application thread.
	 * <p>
	 * Note that intermediate exchanges with the tag will be done on connect.
	 *
	 * @param sectorIndex Absolute index of the sector to authenticate,
	 *                        between 0 (inclusive) and {@link #getSectorCount()}
	 *                        (exclusive).
	 * @param key 6-byte authentication key
	 * @throws com.ralvelor.nfclib.exceptions.SecurityException on authentication failure
	 */
	void authenticateSectorWithKeyA(int sectorIndex, byte[] key);

	/**
	 * Authenticate a sector with key B.
	 * <p>
	 * Requires {@link android.Manifest.permission#NFC} permission.
	 * <p>
	 * Only one sector can be authenticated at a time.
	 * <p>
	 * Successful authentication of a sector block with key B does not always
	 * imply all other blocks in the same sector can be accessed.
	 * The set of accessible blocks depend on the configuration of the
	 * sector trailer, and the type of {@link IMFClassic} tag.
	 * <p>
	 * This is an I/O operation and will block until complete. It must
	 * not be called from the main application thread.
	 * <p>
	 * Note that intermediate exchanges with the tag will be done on connect.
	 *
	 * @param sectorIndex Absolute index of the sector to authenticate,
	 *                        between 0 (inclusive) and {@link IMFClassic#getSectorCount()}
	 *                        (exclusive).
	 * @param key 6-byte authentication key
	 * @throws com.ralvelor.nfclib.exceptions.SecurityException on authentication failure
	 */
	void authenticateSectorWithKeyB(int sectorIndex, byte[] key);

	/**
	 * Read 16-byte from a block that has already been authenticated.
	 * <p>
	 * Only a single block is read.
	 * <p>
	 * The {@link IMFClassic} tag must be authenticated for
	 * the appropriate sector before reading.
	 * <p>
	 * This is an I/O operation and will block until complete.
	 *
	 * @param blockIndex Absolute address of the block to read.
	 * @return 16-byte block
	 * @throws NxpNfcLibException if authentication is required
	 * @throws NxpNfcLibException on failure
	 */
	byte[] readBlock(int blockIndex);

	/**
	 * Writes 16-byte to the specified block.
	 * <p>
	 * Only a single block is written.
	 * <p>
	 *
	 * @param blockIndex Absolute address of the block to write.
	 * @param data 16-byte data to write to the block specified
	 * @throws NxpNfcLibException if authentication is required
	 * @throws NxpNfcLibException on failure
	 */
	void writeBlock(int blockIndex, byte[] data);

	/**
	 * Increment the value of a block by the specified value.
	 * <p>
	 * {@link IMFClassic} Value blocks are used to
	 * manage balances in an atomic way by providing the
	 * {@link #increment}, {@link #decrement}, {@link #restore}, and {@link #transfer}
	 * commands.
	 * <p>
	 * Increment is only valid on value blocks.
	 * <p>
	 * Increment stores the new value in the internal transfer buffer.
	 *
	 * @param blockIndex Absolute address of the block to increment.
	 * @param value Amount of change desired to the block's value.
	 * @throws NxpNfcLibException if authentication is required
	 * @throws NxpNfcLibException on failure
	 */
	void increment(int blockIndex, int value);

	/**
	 * Decrement the value of a block by the specified value.
	 * <p>
	 * {@link IMFClassic} Value blocks are used to
	 * manage balances in an atomic way by providing the
	 * {@link #increment}, {@link #decrement}, {@link #restore}, and
	 * {@link #transfer} commands.
	 * <p>
	 * After manipulating the target block's value in the
	 * tag transfer buffer, the {@link #transfer} command
	 * will need to be issued to commit the changes.
	 * <p>
	 * {@link #decrement} is only valid on value blocks.
	 * <p>
	 * {@link #decrement} stores the new value in the internal transfer buffer.
	 *
	 * @param blockIndex Absolute address of the block to increment.
	 * @param value Amount of change desired to the block's value.
	 * @throws NxpNfcLibException if authentication is required
	 * @throws NxpNfcLibException on failure
	 */
	void decrement(int blockIndex, int value);

	/**
	 * Write the value from the tag transfer buffer to the specified block.
	 * <p>
	 * This is usually set after incrementing or decrementing.
	 * <p>
	 * {@link #transfer} is only valid on value blocks.
	 *
	 * @param blockIndex Absolute address of the block to write to.
	 * @throws NxpNfcLibException if authentication is required
	 * @throws NxpNfcLibException on failure
	 */
	void transfer(int blockIndex);

	/**
	 * Copy the value of the specified block into the tag transfer buffer.
	 * <p>
	 * This is usually done to copy the value of one sector into a different sector.
	 * <p>
	 * {@link #restore} is only valid on value blocks.
	 *
	 * @param blockIndex Absolute address of the block to copy from.
	 * @throws NxpNfcLibException if authentication is required
	 * @throws NxpNfcLibException on failure
	 */
	void restore(int blockIndex);

	/**
	 * Send raw NfcA data to a tag and receive the response.
	 * <p>
	 * Basic tag operation can be achieved through
	 * {@link #readBlock}, {@link #writeBlock} etc. For
	 * more advanced commands, this function can be used.
	 * <p>
	 * For example, {@link #transceive} can be used to send command which are not in
	 * available in the Android API
	 * <p>
	 * {@link #transceive} does not start with the Anti-Collision and Select
	 * commands. For example if {@link #transceive} is called impmediately
	 * after the discovery of a Tag, the appropriate anti-collision and select commands
	 * shall be sent first before the {@link #transceive}
	 * command.
	 * <p>
	 * This is an I/O operation and will block until complete. It must
	 * not be called from the main application thread.
	 *
	 * @param data The raw data to be sent
	 * @return The raw data to be received
	 * @throws NxpNfcLibException if the tag is lost, out of range or
	 *                              doesn't respond within the timeout.
	 * @throws NxpNfcLibException on other errors
	 */
	byte[] transceive(byte[] data);

	/**
	 * Get the maximum number of bytes supported by transceive.
	 * <p>
	 * @return max number of bytes supported by {@link #transceive}
	 * @throws RuntimeException on failure
	 */
	int getMaxTransceiveLength();

	/**
	 * Update the authentication configuration of the specified sector.
	 * <p>
	 * @param sectorIndex Sector index of the sector to configure
	 * @param keyA  Authentication key A to be configured.
	 * @param keyAC Access condition to be configured.
	 * @param keyB  Authentication key B to be configured
	 * @throws RuntimeException on failure or invalid parameters
	 */
	void setAuthConfig(int sectorIndex, byte[] keyA, byte[] keyAC, byte[] keyB);

	/**
	 * Update uid for the specified Mifare Classic Card
	 * <p>
	 * @param uid UID to supply to the Mifare Classic Card
	 * @throws RuntimeException on failure or invalid parameters
	 */
	void personalizedUid(byte uid);

	/**
	 * Returns manufacturer serial number (UID).
	 * <p>
	 *
	 * @return The byte[] of manufacturer serial number (UID).
	 */
	@Override
	byte[] getUID();

	/**
	 * Returns ATQA details
	 * <p>
	 * @return The byte[] of ATQA.
	 */
	byte[] getATQA();

	/**
	 * Returns SAk details
	 * <p>
	 *
	 * @return The short of SAK.
	 */
	short getSAK();

	/**
	 * Returns ManuFacturerData details
	 * <p>
	 *
	 * @return The byte[]  of ManuFacturerData.
	 */
	byte[] getManufacturerData();

	/**
	 * Returns a Object containing of Classic Card
	 * @return Returns {@link CardDetails} object
	 */
	CardDetails getCardDetails();

	/**
	 * In MFClassic this is the reader built on the same MifareClassic handle. Calling connect()
	 * and close() on it controls whether block I/O on the card object can run.
	 */
	IReader getReader();

	/*API to check the UID type*/
	boolean isFNUID(byte[] uid);

	/**
	 * Both UID checks read only uid[0], so uid must be non-null and hold at least one byte.
	 */
	boolean isRandomUID(byte[] uid);

	/**
	 * Class containing the card details.
	 *
	 */
	class CardDetails{
		/**
		 * The values -1, "" and null mark fields that getCardDetails did not fill, for example
		 * after it stopped on an unknown SAK.
		 */
		public int vendorID = -1;
		public String cardName = "";
		public String deliveryType = "";
		/**
		 * Taken from the reader's protocol details, which report the tag ID from Android.
		 */
		public byte[] uid = null;
		/**
		 * The spelling is kept as it stands. The field is public, so renaming it changes the API
		 * for callers.
		 */
		public int maxTranscieveLength = -1;
		/**
		 * Filled only when the size matches one of the four MifareClassic size constants. Any
		 * other size leaves -1.
		 */
		public int totalMemory = -1;
	}
}

/*
 * Implements the ICODE SLIX2 custom commands as byte frames. Each public method builds a parameter
 * array and passes it, with a command code and request flags, to the inherited sendCommand, which
 * returns the tag's response. Most commands use flags 32 (0x20), and each password command starts
 * its payload with a one-byte password identifier. The counter methods instead use the inherited
 * readData and writeData on block 0x4F: a 24-bit little-endian value is read, changed and written
 * back. The constructor sets the card type and the memory geometry on inherited fields, which the
 * rest of the class relies on.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;

/**
 * This class implements ICodeSLIX2 functionalities.
 */
public class ICodeSLIX2 extends ICodeTransceiver implements IICodeSLIX2 {

	/**
	 * Counter address.
	 */
	private byte counterAddress = (byte) 0x4F;

	private static final String TAG = "ICodeSLIX2";

	/**
	 * ICodeSlix2 constructor.
	 *
	 * @param module the module
	 */
	ICodeSLIX2(CustomModules module) {
		super(module);
		cardType = CardType.ICodeSLIX2;
		// Four-byte blocks times 80 blocks give 320 bytes, addressed as blocks 0 to 79, so the
		// counter block 0x4F (79) is the last one.
		blockSize = 4;
		numBlocks = 80;
	}

	@Override
	public byte[] writeEASId(byte[] newEasId) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "" + CustomModules.getUtility().dumpBytes(newEasId));
		// The EAS ID bytes are sent exactly as given, with no length check here.
		return sendCommand((byte) 0xA7, (byte) 32, newEasId);
	}

	@Override
	public void setPasswordEASAFI(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "setPasswordEasAfi");

		// The payload is the identifier byte followed by the password, so a 4-byte XORed password
		// becomes {0x10, p0, p1, p2, p3}.
		byte[] privacyPwd = new byte[password.length + 1];
		privacyPwd[0] = 0x10;
		System.arraycopy(password, 0, privacyPwd, 1, password.length);

		sendCommand((byte) 0xB3, (byte) 32, privacyPwd);
	}

	@Override
	public void setPasswordDestroy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "setPasswordDestroy");
		byte[] privacyPwd = new byte[password.length + 1];
		// The Destroy, Privacy, Read, Write and Signature passwords use the same frame with
		// identifiers 8, 4, 1, 2 and 32.
		privacyPwd[0] = 8;
		System.arraycopy(password, 0, privacyPwd, 1, password.length);
		sendCommand((byte) 0xB3, (byte) 32, privacyPwd);
	}

	@Override
	public void setPasswordPrivacy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "setPasswordPrivacy");
		byte[] privacyPwd = new byte[password.length + 1];
		privacyPwd[0] = 4;
		System.arraycopy(password, 0, privacyPwd, 1, password.length);
		sendCommand((byte) 0xB3, (byte) 32, privacyPwd);
	}

	@Override
	public void setPasswordRead(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "setPasswordRead");

		byte[] privacyPwd = new byte[password.length + 1];
		privacyPwd[0] = 1;
		System.arraycopy(password, 0, privacyPwd, 1, password.length);

		sendCommand((byte) 0xB3, (byte) 32, privacyPwd);
	}

	@Override
	public void setPasswordWrite(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "setPasswordWrite");

		byte[] privacyPwd = new byte[password.length + 1];
		privacyPwd[0] = 2;
		System.arraycopy(password, 0, privacyPwd, 1, password.length);

		sendCommand((byte) 0xB3, (byte) 32, privacyPwd);

	}

	@Override
	public void setPasswordSignature(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "setPasswordSignature");

		byte[] privacyPwd = new byte[password.length + 1];
		privacyPwd[0] = 32;
		System.arraycopy(password, 0, privacyPwd, 1, password.length);

		sendCommand((byte) 0xB3, (byte) 32, privacyPwd);
	}

	@Override
	public void writePasswordRead(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "writePasswordRead");

		byte[] privacyPwd = new byte[password.length + 1];
		privacyPwd[0] = 1;
		System.arraycopy(password, 0, privacyPwd, 1, password.length);

		// WRITE PASSWORD uses the same identifier-plus-bytes layout as SET PASSWORD, but carries
		// the new password instead of the XORed one.
		sendCommand((byte) 0xB4, (byte) 32, privacyPwd);
	}

	// write password write
	@Override
	public void writePasswordWrite(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "writePasswordWrite");

		byte[] privacyPwd = new byte[password.length + 1];
		privacyPwd[0] = 2;
		System.arraycopy(password, 0, privacyPwd, 1, password.length);

		sendCommand((byte) 0xB4, (byte) 32, privacyPwd);
	}

	@Override
	public void lockPasswordRead() {

		// A lock sends only the identifier byte of the password it locks.
		sendCommand((byte) 0xB5, (byte) 32, new byte[] { 0x1 });
	}

	@Override
	public void lockPasswordWrite() {

		sendCommand((byte) 0xB5, (byte) 32, new byte[] { 0x2 });
	}

	@Override
	public void writePasswordEASAFI(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "writePasswordEasAfi");

		byte[] privacyPwd = new byte[password.length + 1];
		privacyPwd[0] = 0b00010000;

		System.arraycopy(password, 0, privacyPwd, 1, password.length);
		sendCommand((byte) 0xB4, (byte) 32, privacyPwd);
	}

	@Override
	public void writePasswordDestroy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "writePasswordDestroy");

		byte[] privacyPwd = new byte[password.length + 1];
		privacyPwd[0] = 8;
		System.arraycopy(password, 0, privacyPwd, 1, password.length);

		sendCommand((byte) 0xB4, (byte) 32, privacyPwd);
	}

	@Override
	public void writePasswordPrivacy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "writePasswordPrivacy");

		byte[] privacyPwd = new byte[password.length + 1];
		privacyPwd[0] = 4;
		System.arraycopy(password, 0, privacyPwd, 1, password.length);

		sendCommand((byte) 0xB4, (byte) 32, privacyPwd);
	}

	@Override
	public void lockPasswordEASAFI() {
		sendCommand((byte) 0xB5, (byte) 32, new byte[] { 0b00010000 });
	}

	@Override
	public void lockPasswordDestroy() {
		sendCommand((byte) 0xB5, (byte) 32, new byte[] { 8 });
	}

	@Override
	public void lockPasswordPrivacy() {
		sendCommand((byte) 0xB5, (byte) 32, new byte[] { 0x4 });
	}

	/**
	 * Sends an inventory read command.
	 *
	 * @param flags       request flags; bit 0x10 puts the dsfid in front of the data
	 * @param dsfid       the dsfid
	 * @param isAddressed sets the top bit of the mask length and sends maskLength after it
	 * @param maskLength  byte sent after the mask length; bit 0x10 leaves out the block range
	 * @param uid         the mask value
	 * @param firstBlock  first block number
	 * @param numBlocks   number of blocks
	 * @return the response
	 */
	@Override
	public byte[] inventoryRead(byte flags, byte dsfid, boolean isAddressed, byte maskLength,
			byte[] uid, byte firstBlock, byte numBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "inventoryRead PARAMETERS: flags :" + flags + "mask: "
				+ CustomModules.getUtility().dumpBytes(uid) + "firstblocknumber " + firstBlock
				+ "numberofblocks: " + numBlocks);

		byte sMaskLength = 0;

		if (uid != null) {
			// Multiplication binds tighter than the shift, so this is uid.length * 8, the mask
			// length in bits; a 4-byte mask gives 32 (0x20). A mask of 16 bytes gives 128, which
			// wraps in the byte cast to 0x80.
			sMaskLength = (byte) (uid.length * 2 << 2);
		}

		boolean isAFI = (flags & 0x10) != 0;
		boolean isBitLengthEasParamPresent = (maskLength & 0x10) != 0;

		// The null check comes after the shift step, which skips null itself.
		if (uid == null) {
			throw new InvalidResponseLengthException("invalid mask length error.");
		}
		int length;
		// Room is made for the optional dsfid byte, the mask-length byte and the mask.
		if (isAFI) {
			length = 2 + uid.length;
		} else {
			length = 1 + uid.length;
		}
		if (isAddressed) {
			// The top bit marks an addressed request, and one extra byte is reserved for
			// maskLength right after the mask-length byte.
			sMaskLength |= 0x80;
			length += 1;
		}

		byte[] data = new byte[length];

		int dataIndex = 0;

		if (isAFI) {
			data[dataIndex] = dsfid;
			dataIndex++;
		}

		int maskLengthInBits = CustomModules.getUtility().bytesToInt(new byte[] { sMaskLength });

		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "maskLength: " + String.valueOf(maskLengthInBits));

		// With a zero mask length the slots stay zero and no mask is copied. An empty mask that
		// still reaches this branch is refused below.
		if (maskLengthInBits > 0) {
			data[dataIndex] = sMaskLength;
			dataIndex++;

			if (isAddressed) {
				data[dataIndex] = maskLength;
				dataIndex++;
			}
			if (uid.length != 0) {
				System.arraycopy(uid, 0, data, dataIndex, uid.length);
			} else {
				throw new InvalidResponseLengthException("invalid mask length error.");
			}
		}
		byte[] result = null;

		// Bit 0x10 of maskLength drops the block range. Otherwise firstBlock and numBlocks are
		// appended unchanged. For example, flags 0x10, a 2-byte mask, not addressed, blocks 0 and
		// 3 give {dsfid, 0x10, u0, u1, 0x00, 0x03}.
		if (isBitLengthEasParamPresent) {
			result = sendCommand((byte) 0xA0, flags, data);
		} else {

			byte[] baseData = CustomModules.getUtility().append(firstBlock, numBlocks);
			byte[] finalData = CustomModules.getUtility().append(new byte[][] { data, baseData });
			result = sendCommand((byte) 0xA0, flags, finalData);
		}
		return result;
	}

	/**
	 * Fast inventory read.
	 *
	 * @param flags      request flags
	 * @param dsfId      DsfId sent first when flag 0x10 is set
	 * @param afi        the afi
	 * @param uid        the mask value
	 * @param firstBlock first block number
	 * @param numBlocks  number of blocks
	 * @return the byte[]
	 */
	@Override
	public byte[] fastInventoryRead(byte flags, byte dsfId, byte afi, byte[] uid,
			byte firstBlock, byte numBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "inventoryRead PARAMETERS: flags :" + flags + "mask: "
				+ CustomModules.getUtility().dumpBytes(uid) + "firstblocknumber " + firstBlock
				+ "numberofblocks: " + numBlocks);

		// Bit 0x04 is always forced on, whatever the caller passes.
		flags |= 0x04;

		boolean isAFI = (flags & 0x10) != 0;

		int length;
		if (isAFI) {
			// The mask is sent only when afi is non-zero, and uid must then be non-null.
			length = 2 + (afi != 0 ? uid.length : 0);
		} else {
			length = 1 + (afi != 0 ? uid.length : 0);
		}

		byte[] data = new byte[length];

		int dataIndex = 0;

		if (isAFI) {
			data[dataIndex] = dsfId;
			dataIndex++;
		}

		// Here the afi byte takes the place that the mask-length byte holds in inventoryRead, and
		// the mask follows it.
		if (afi != 0) {
			data[dataIndex] = afi;
			dataIndex++;
			System.arraycopy(uid, 0, data, dataIndex, uid.length);
		}

		byte baseData[] = CustomModules.getUtility().append(firstBlock, numBlocks);

		byte[] finalData = CustomModules.getUtility().append(new byte[][] { data, baseData });
		return sendCommand((byte) 0xA1, flags, finalData);
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlock, int noOfBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "getMultipleBlockSecurityStatus flags: " + flags
				+ "firstBlocknum: " + firstBlock + " numBlocks: " + noOfBlocks);

		// The block count is sent minus one, so blocks 4 to 7 (firstBlock 4, noOfBlocks 4) go out
		// as {4, 3}. A count of zero wraps to 0xFF.
		byte[] com_param = new byte[] { (byte) firstBlock, (byte) (noOfBlocks - 1) };
		return sendCommand((byte) 0x2C, flags, com_param);
	}

	@Override
	public byte[] readMultipleBlocks(byte flags, byte firstBlock, byte noOfBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "readMultipleBlocks flags: " + flags + "firstBlocknum: "
				+ firstBlock + " numBlocks: " + noOfBlocks);
		// A count of zero returns a fixed two-byte array without contacting the tag.
		boolean readAll = noOfBlocks == 0 ? false : true;
		if (!readAll) {
			return new byte[] { 0x1, 0x2 };
		} else {
			// As in the security status query, the tag receives the count minus one.
			return sendCommand((byte) 0x23, flags, new byte[] { firstBlock, (byte) (noOfBlocks - 1) });

		}

	}

	/**
	 * Password protect AFI.
	 *
	 * @return the byte[]
	 */
	@Override
	public byte[] passwordProtectAFI() {
		byte[] result = null;

		boolean isAddressed = true;
		if (isAddressed) {

			byte[] data = new byte[0];
			// PROTECT AFI is sent with flags 0x60 and no payload.
			result = sendCommand((byte) 0xA6, (byte) 96, data);
		} else {

			result = sendCommand((byte) 0x75, (byte) 127, new byte[0]);
		}
		return result;
	}

	/**
	 * Sends the destroy command.
	 *
	 * @param password the XOR password
	 * @return the byte[]
	 */
	@Override
	public byte[] destroy(byte[] password) {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "destroy");

		// The password goes out unchanged, so the caller must already have XORed it.
		return sendCommand((byte) 0xB9, (byte) 32, password);
	}

	/**
	 * Enable privacy.
	 *
	 * @param password the XOR password
	 * @return the byte[]
	 */
	@Override
	public byte[] enablePrivacy(byte[] password) {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "enablePrivacy");

		return sendCommand((byte) 0xBA, (byte) 32, password);
	}

	/**
	 * 64 bit password protection.
	 */
	@Override
	public void sixtyFourBitPasswordProtection() {

		if (true) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "sixtyfourbitPasswordProtection");
			// The command carries no payload, only flags 0x20.
			sendCommand((byte) 0xBB, (byte) 32, new byte[0]);
		} else if (true) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "sixtyfourbitPasswordProtection");
			sendCommand((byte) 0x74, (byte) 17, new byte[0]);
		}
	}

	/**
	 * Protects the page.
	 *
	 * @param pageNum          page number in memory
	 * @param protectionStatus protection status to set
	 */
	@Override
	public void protectPage(byte pageNum, byte protectionStatus) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "protectPage: pageNum" + pageNum + "protectionStatus: "
				+ protectionStatus);

		byte[] com_param = new byte[] { pageNum, protectionStatus };
		// The payload is exactly two bytes: the page number, then the protection condition.
		sendCommand((byte) 0xB6, (byte) 32, com_param);
	}

	/**
	 * Locks the page protection condition.
	 *
	 * @param pageNum page number in memory
	 * @return the byte[]
	 */
	@Override
	public byte[] lockPageProtectionCondition(byte pageNum) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "lockPageProtectionCondition: pageNum" + pageNum);

		byte[] com_param = new byte[] { pageNum };
		return sendCommand((byte) 0xB7, (byte) 32, com_param);
	}

	@Override
	public byte[] getMultipleBlockProtectionStatus(int firstBlockNum, int noOfBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "getMultipleBlockProtectionStatus firstBlocknum: "
				+ firstBlockNum + "numBlocks: " + noOfBlocks);

		// The block count is again sent minus one, for example 8 blocks from block 0 as {0, 7}.
		byte com_param[] = new byte[] { (byte) firstBlockNum, (byte) (noOfBlocks - 1) };
		return sendCommand((byte) 0xB8, (byte) 32, com_param);
	}

	/**
	 * Read signature.
	 *
	 * @return the byte[]
	 */
	@Override
	public byte[] readSignature() {

		byte[] result = null;

		if (true) {
			// READ SIGNATURE takes no parameters; the raw response is what doOriginalityCheck
			// verifies.
			result = sendCommand((byte) 0xBD, (byte) 32, new byte[0]);
		} else if (true) {
			result = sendCommand((byte) 0x2c, (byte) 8, new byte[1]);
		}

		return result;
	}

	/**
	 * Read a single card counter.
	 *
	 * @return the counter value.
	 */
	@Override
	public int readCounter() {
		byte[] result = null;
		int counterValue = 0;

		if (true) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "readCounter ");

			byte[] address = new byte[] { 0, 0, 0, 0 };
			// The counter block is read with flags 32. Its first three bytes hold the counter,
			// least significant byte first.
			result = readData((byte) 32, counterAddress);

			if (result.length != 0) {
				System.arraycopy(result, 0, address, 0, 3);

				// The swaps turn {b0, b1, b2} into {0, b2, b1, b0} for a big-endian getInt. For
				// example, {0x05, 0x01, 0x00} reads as 0x000105 = 261.
				address[3] = address[0];
				address[0] = address[2];
				address[2] = address[1];
				address[1] = address[0];
				address[0] = (byte) 0;

				ByteBuffer wrapped = ByteBuffer.wrap(address); // big-endian by default
				counterValue = wrapped.getInt();

				modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "counterRead RESULT: counterValue" + counterValue);
			} else
				throw new InvalidResponseLengthException("Response length is zero");
		} else if (true) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "readCounter ");

			byte[] address = new byte[] { 0, 0, 0, 0 };
			result = readData((byte) 31, counterAddress);

			if (result.length != 0) {
				System.arraycopy(result, 0, address, 0, 3);

				address[3] = address[0];
				address[0] = address[2];
				address[2] = address[1];
				address[1] = address[0];
				address[0] = (byte) 0;

				ByteBuffer wrapped = ByteBuffer.wrap(address); // big-endian by default
				counterValue = wrapped.getInt();

				modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "counterRead RESULT: counterValue" + counterValue);
			} else
				throw new InvalidResponseLengthException("Response length is zero");
		}

		return counterValue;

	}

	/**
	 * Increment the card counter.
	 *
	 * @param value the amount to add to the counter.
	 */
	@Override
	public void incrementCounter(int value) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "incrementCounter : PARAM" + value);
		byte[] address = new byte[] { 0, 0, 0, 0 };
		// The block needs at least four bytes, since bytes 0 to 3 are used below.
		byte[] result = readData((byte) 32, counterAddress);

		if (result.length != 0) {

			System.arraycopy(result, 0, address, 0, 3);

			int counterValue = 0;

			address[3] = address[0];
			address[0] = address[2];
			address[2] = address[1];
			address[1] = address[0];
			address[0] = (byte) 0;

			ByteBuffer wrapped = ByteBuffer.wrap(address); // big-endian by default
			counterValue = wrapped.getInt();

			modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "increment " + counterValue);

			wrapped = ByteBuffer.allocate(4);
			// The sum is stored big-endian. Only its low three bytes survive the reordering, so a
			// result above 0xFFFFFF loses its top byte.
			wrapped.putInt(counterValue + value);

			address = wrapped.array();

			modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
					"increment bytes: " + CustomModules.getUtility().dumpBytes(address));

			// back to little-endian, keeping the fourth byte of the block as read
			address[0] = address[3];
			// For example, 261 + 1 = 262 (0x000106) is written as {0x06, 0x01, 0x00, result[3]}.
			address[3] = result[3];
			byte b = address[1];
			address[1] = address[2];
			address[2] = b;
			writeData((byte) 32, counterAddress, address);

		} else
			throw new InvalidResponseLengthException("Response length is zero");

	}

	/**
	 * Verifies the Signature on a card.
	 *
	 * @return true if signature verifies, false otherwise.
	 */
	@Override
	public boolean doOriginalityCheck() {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "originalityCheck  ");

		// The signature is read first and then the UID, because the verifier checks the signature
		// over the UID.
		byte[] signature = readSignature();
		byte[] uid = getUID();

		// The ECDSA secp128 verifier receives the key string, the signature and the UID, and its
		// boolean is returned unchanged.
		boolean verify = modules.getCrypto().getECDSASecp128CryptoGram()
				.verifySignature(xorDecode("").intern(), signature, uid);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "originalityCheck verification " + verify);

		return verify;
	}

	/**
	 * EAS Alarm.
	 *
	 * @param flags the flags
	 * @param easId the eas id
	 * @param uid   data sent after the eas id
	 * @return the byte[]
	 */
	@Override
	public byte[] easAlarm(byte flags, byte easId, byte[] uid) {
		byte[] param1 = new byte[] {};

		boolean easIdValue = (flags & 0x40) != 0;

		// Only with the option flag 0x40 set are the mask-length byte and the mask sent; otherwise
		// the payload is empty.
		if (easIdValue) {
			param1 = CustomModules.getUtility().append(easId, uid);
		}
		// Bit 0x20 is always added after the option check, so the caller cannot clear it.
		flags |= 0x20;
		return sendCommand((byte) 0xA5, flags, param1);

	}

	/**
	 * Password protect EAS.
	 *
	 * @return the byte[]
	 */
	@Override
	public byte[] passwordProtectEas() {
		// Both this method and getRandomNumber only delegate to ICodeTransceiver.
		return super.passwordProtectEas();
	}

	/**
	 * get the random number.
	 *
	 * @return the random number
	 */
	@Override
	public byte[] getRandomNumber() {
		return super.getRandomNumber();
	}

	/**
	 * The public key of the ICODE originality signature.
	 */
	static String originalityKey() {
		// Gives other classes in the package the same key string that doOriginalityCheck passes to
		// the verifier.
		return xorDecode("").intern();
	}

	private static String xorDecode(final String key) {
		final char[] chars = key == null ? null : key.toCharArray();
		final char xorkey = chars[0];
		final char[] dc = new char[chars.length - 1];
		for (int i = 1; i < chars.length; i++) {
			dc[i - 1] = (char) (chars[i] ^ (i * xorkey) ^ xorKey);
		}
		return new String(dc);
	}

	/**
	 * XOR obfuscation key long.
	 */
	private static long xorKey = -2032810679961022887L;

}

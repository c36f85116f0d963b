/*
 * Builds tag command frames for SLIX-2 tags and hands them to the inherited sendCommand,
 * sendPrefixedCommand, sendPrefixedCommandAlt and sendSingleByteCommand helpers, returning the
 * tag's response where the method has a result. Every text passed to the logger, and the key used
 * for the originality check, is decoded once in the static initializer from masked character
 * arrays. The counter methods share block 0x20: they read it with readSingleBlock, rebuild an int
 * from its first three bytes, and incrementCounter writes the updated bytes back with
 * writeSingleBlock. doOriginalityCheck combines readSignature and getUID with the crypto module's
 * signature check.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

/**
 * 
 * This class contains ICode SLIX-2 New commands.
 * 
 */

public class ICodeSLIX2 extends ICodeCommandSender implements IICodeSLIX2 {
	/**
	 * Key text given to checkEcdaSignature in doOriginalityCheck; it is set by the static
	 * initializer before any instance exists.
	 */
	static String PUBLIC_KEY;
	/**
	 * Passed as the second argument to both readSingleBlock and writeSingleBlock for the counter
	 * block, so reading and writing use the same option.
	 */
	byte blockOption = 0x4F;
	/**
	 * Logger texts looked up by fixed index all through the class; the 74 entries must keep their
	 * order, and indices used must stay below 74.
	 */
	private static final String[] LOG_STRINGS;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "" };
		// Each entry is decoded at class load, so the array positions match the ones in encoded.
		LOG_STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			LOG_STRINGS[i] = decode(encoded[i]);
		}
		PUBLIC_KEY = decode("");
	}

	// Reverses the XOR masking of the stored strings
	private static String decode(String encoded) {
		// The text is copied into a char array so each character can be changed in place.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask depends only on the character's position modulo 5, so the pattern repeats
			// every five characters; for example, index 7 gives 7 % 5 = 2 and uses 66.
			switch (i % 5) {
			case 0:
				mask = 24;
				break;
			case 1:
				mask = 45;
				break;
			case 2:
				mask = 66;
				break;
			case 3:
				mask = 86;
				break;
			default:
				mask = 83;
				break;
			}
			// XOR with the same mask undoes itself, and every character gets exactly one mask.
			chars[i] = (char) (chars[i] ^ mask);
		}
		// intern returns the canonical instance, so equal decoded texts share one object.
		return new String(chars).intern();
	}

	ICodeSLIX2(CustomModules customModules,ProtocolDetails protocolDetails) {
		super(customModules,protocolDetails);
		// Set after the superclass constructor has run, so this assignment is the value left in
		// place.
		icodeType = ICode.Icodetype.SLIX2;
	}
	
	@Override
	public byte[] writeEasId(byte[] selectedEASId) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[35], LOG_STRINGS[34]+ CustomModules.getUtility().dumpBytes(selectedEASId));
		// Command 0xA7 with flag byte 0x20; the EAS id bytes are sent as given.
		return sendCommand((byte)0xA7,(byte)0x20,selectedEASId);
	}
	
	@Override
	public void setPasswordEasAfi(byte[] passwordEASAFI) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[8], LOG_STRINGS[9]);
		// The set-password methods differ only in the one-byte identifier they send: 0x01 read,
		// 0x02 write, 0x04 privacy, 0x08 destroy, 0x10 EAS/AFI and 0x20 signature.
		sendPrefixedCommand((byte)0x10,passwordEASAFI);
	}
	
	@Override
	public void setPasswordDestroy(byte[] destroyPassword) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[47], LOG_STRINGS[46]);
		sendPrefixedCommand((byte)0x08,destroyPassword);
	}
	
	@Override
	public void setPasswordPrivacy(byte[] privacyPassword) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[25], LOG_STRINGS[26]);
		sendPrefixedCommand((byte)0x04,privacyPassword);
	}
	
	@Override
	public void setPasswordRead(byte[] readPassword) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[1], LOG_STRINGS[0]);
		sendPrefixedCommand((byte)0x01,readPassword);
	}
	
	@Override
	public void setPasswordWrite(byte[] writePassword) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[40], LOG_STRINGS[41]);
		sendPrefixedCommand((byte)0x02,writePassword);
	}
	
	@Override
	public void setPasswordSignature(byte[] privacyPassword) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[51], LOG_STRINGS[52]);
		// Whatever the parameter is called, these bytes go out under identifier 0x20, not the 0x04
		// used by setPasswordPrivacy.
		sendPrefixedCommand((byte)0x20,privacyPassword);
	}
	
	@Override
	public void writePasswordRead(byte[] newreadPassword) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[22], LOG_STRINGS[21]);
		// The write-password methods use sendPrefixedCommandAlt with the same identifier values as
		// the matching set methods.
		sendPrefixedCommandAlt((byte)0x01,newreadPassword);
	}
	
	@Override
	public void writePasswordWrite(byte[] newWritePassword) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[39], LOG_STRINGS[38]);
		sendPrefixedCommandAlt((byte)0x02,newWritePassword);
	}
	
	@Override
	public void lockPasswordRead() throws IOException, SmartCardException {
		// The lock methods send only the identifier byte and log nothing.
		sendSingleByteCommand((byte)0x01);
	}
	
	@Override
	public void lockPasswordWrite() throws IOException, SmartCardException {
		sendSingleByteCommand((byte)0x02);
	}
	
	@Override
	public void writePasswordEasAfi(byte[] newPasswordEASAFI) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[5], LOG_STRINGS[4]);
		sendPrefixedCommandAlt((byte)0x10,newPasswordEASAFI);
	}
	
	@Override
	public void writePasswordDestroy(byte[] newDestroyPassword) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[36], LOG_STRINGS[37]);
		sendPrefixedCommandAlt((byte)0x08,newDestroyPassword);
	}
	
	@Override
	public void writePasswordPrivacy(byte[] newPrivacyPassword) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[23], LOG_STRINGS[24]);
		sendPrefixedCommandAlt((byte)0x04,newPrivacyPassword);
	}
	
	@Override
	public void lockPasswordEasAfi() throws IOException, SmartCardException  {
		sendSingleByteCommand((byte)0x10);
	}
	
	@Override
	public void lockPasswordDestroy() throws IOException, SmartCardException {
		sendSingleByteCommand((byte)0x08);
	}
	
	@Override
	public void lockPasswordPrivacy() throws IOException, SmartCardException {
		sendSingleByteCommand((byte)0x04);
	}
	
	@Override
	public byte[] inventoryRead(byte requestFlags, byte afiByte,boolean isAdvanceRequest, byte advanceFlags, byte[] maskBytes,byte dsfidByte,byte totalEasCount) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[27], LOG_STRINGS[33] +requestFlags+LOG_STRINGS[30]+ CustomModules.getUtility().dumpBytes(maskBytes) + LOG_STRINGS[29]+ dsfidByte +LOG_STRINGS[31] +totalEasCount);
		byte maskLen = 0;
		if (maskBytes != null)
			maskLen = (byte) (maskBytes.length * 8); // Mask Length in bits
		
		// Bit 0x10 of the request flags decides whether the AFI byte leads the parameters.
		boolean hasAfi = (requestFlags & 0x10) != 0;
		// Bit 0x10 of advanceFlags decides whether the DSFID and EAS count trailer is left off.
		boolean omitTrailer = (advanceFlags & 0x10) != 0;
		
		// AFI (optional), mask length, advance flags (optional), mask bytes
		int calcLen = hasAfi ? 2 : 1;
		// One byte for the mask length, one more when AFI is present, plus the mask bytes.
		calcLen = calcLen + (maskBytes != null ? maskBytes.length : 0);
		if (isAdvanceRequest) {
			// An advance request sets the top bit of the mask-length byte and reserves a byte for
			// advanceFlags. With AFI, a 2-byte mask and advance, calcLen is 2 + 2 + 1 = 5 and
			// param becomes afi, 0x90, advanceFlags, m0, m1.
			maskLen |= 0x80;
			calcLen = calcLen + 1;
		}
		byte[] param = new byte[calcLen];
		int byteCopied = 0;
		if (hasAfi) {
			param[byteCopied] = afiByte;
			byteCopied++;
		}
		int maskBits = CustomModules.getUtility().bytesToInt(new byte[]{maskLen});
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[32], LOG_STRINGS[28] +maskBits);
		// When maskBits is zero, the reserved length slot keeps the zero it got when the array was
		// created, so a zero mask length is still sent.
		if(maskBits>0) {
			param[byteCopied] = maskLen;
			byteCopied++;
			if (isAdvanceRequest) {
				param[byteCopied] = advanceFlags;
				byteCopied++;
			}
			if (maskBytes != null)
				System.arraycopy(maskBytes, 0, param, byteCopied, maskBytes.length);
		}
		
		// Command 0xA0; unless omitted, the DSFID byte and then totalEasCount are appended after
		// the parameters.
		if(omitTrailer)
			return sendCommand((byte) 0xA0, requestFlags, param);
		else
			return sendCommand((byte) 0xA0, requestFlags, CustomModules.getUtility().append(new byte[][] {param, CustomModules.getUtility().append(dsfidByte, totalEasCount) }));
	}
	
	@Override
	public byte[] fastInventoryRead(byte requestFlags, byte afiByte,byte maskBits, byte[] maskBytes,byte dsfidByte,byte totalEasCount) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[55], LOG_STRINGS[53] + requestFlags+LOG_STRINGS[57]+CustomModules.getUtility().dumpBytes(maskBytes) + LOG_STRINGS[54] + dsfidByte+LOG_STRINGS[56] +totalEasCount);
		// Bit 0x04 is always forced on, before the AFI bit is tested and before sending.
		requestFlags = (byte)(requestFlags|0x04);
		boolean hasAfi = (requestFlags & 0x10) != 0;
		// AFI -- optional, 1 byte
		// Masklen - 1 byte
		// maskByte
		// DSFID --1 byte
		// totalEasCount  -- 1 byte
		
		int param1_len = hasAfi ? 2 : 1;
		// Unlike inventoryRead, maskBits comes from the caller rather than from the mask length,
		// and mask bytes are counted only when maskBits is nonzero.
		param1_len = param1_len + (maskBytes != null && maskBits != 0 ? maskBytes.length : 0);
		byte[] param1 = new byte[param1_len];
		int byteCopied=0;
		if (hasAfi) {
			param1[byteCopied] = afiByte;
			byteCopied++;
		}
		
		// A nonzero maskBits needs a non-null maskBytes, because arraycopy is called with it
		// unconditionally here.
		if(maskBits!=0) {
			param1[byteCopied] = maskBits; //Masklen
			byteCopied++;
			System.arraycopy(maskBytes, 0, param1, byteCopied, maskBytes.length);
		}
		// Command 0xA1; the DSFID and EAS count trailer is always appended.
		return sendCommand((byte) 0xA1, requestFlags, CustomModules.getUtility().append(new byte[][] { param1, CustomModules.getUtility().append(dsfidByte, totalEasCount) }));
	}
	
	@Override
	public byte [] getMultipleBlockSecurityStatus(byte flags, int startingBlockNumber, int blocks) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[58], LOG_STRINGS[61] +flags+LOG_STRINGS[60] + startingBlockNumber +LOG_STRINGS[59]+ blocks);
		// Only the low eight bits of the start are sent, and the count goes as blocks - 1: start 4
		// with 3 blocks gives 0x04, 0x02, while 0 blocks gives 0xFF.
		byte[] datatoSend = { (byte) startingBlockNumber, (byte) (blocks - 1) };
		return sendCommand((byte) 0x2C, flags, datatoSend);
	}
	
	@Override
	public byte[] readMultipleBlocks(byte flags, int startingBlockNumber, int blocks) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[44], LOG_STRINGS[43] +flags+LOG_STRINGS[45] + startingBlockNumber +LOG_STRINGS[42]+ blocks);
		if(blocks==0){
			// No blocks requested: fixed response without sending a command
			return new byte[]{0x01, 0x02};
		}
		// Same start and count encoding as getMultipleBlockSecurityStatus, sent as command 0xA3's
		// neighbour 0x23.
		byte[] datatoSend = { (byte) startingBlockNumber, (byte) (blocks - 1) };
		return sendCommand((byte) 0x23, flags, datatoSend);
	}
	
	@Override
	public byte [] passwordProtectAfi() throws IOException, SmartCardException{
		byte [] param={};
		// This command uses flag byte 0x60 instead of the 0x20 used by the other SLIX-2 commands,
		// and sends no payload.
		byte flag=(byte)0x60;
		return sendCommand((byte)0xA6,flag,param);
	}
	
	@Override
	public byte[] destroy(byte[] datatoSend)  throws IOException, SmartCardException{
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[3], LOG_STRINGS[2] +CustomModules.getUtility().dumpBytes(datatoSend));
		// Command 0xB9; the bytes are sent as given, and the response is returned unchanged.
		return sendCommand((byte) 0xB9, (byte) 0x20, datatoSend);
	}
	
	@Override
	public byte[] enablePrivacy(byte[] datatoSend)  throws IOException, SmartCardException{
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[72], LOG_STRINGS[73] +CustomModules.getUtility().dumpBytes(datatoSend));
		// Command 0xBA, built the same way as destroy.
		return sendCommand((byte) 0xBA, (byte) 0x20, datatoSend);
	}
	
	
	@Override
	public void sixtyfourbitPasswordProtection() throws IOException, SmartCardException{
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[20], LOG_STRINGS[19] );
		byte[] datatoSend= {};
		// The tag's response is discarded.
		sendCommand((byte) 0xBB,(byte)0x20, datatoSend);
	}
	
	@Override
	public void protectPage(byte pageAddress, byte protection) throws IOException, SmartCardException{
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[64], LOG_STRINGS[62] +pageAddress+ LOG_STRINGS[63]+ protection);
		// Command 0xB6 with exactly two bytes: the page address, then the protection value.
		byte[] dataToSend = { pageAddress, protection };
		sendCommand((byte) 0xB6,(byte) 0x20, dataToSend);
	}
	
	@Override
	public byte[] lockPageProtectionCondition(byte pageAddress) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[7], LOG_STRINGS[6] + pageAddress);
		byte[] datatoSend = { (byte) pageAddress };
		return sendCommand((byte) 0xB7,(byte) 0x20, datatoSend);
	}
	
	@Override
	public byte[] getMultipleBlockProtectionStatus(int startingBlockNumber,int blocks) throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[48], LOG_STRINGS[49] +startingBlockNumber+LOG_STRINGS[50] + blocks);
		// Uses fixed flag 0x20, not caller flags, with the same count - 1 encoding as the block
		// reads.
		byte[] datatoSend = { (byte) startingBlockNumber, (byte) (blocks - 1)};
		return sendCommand((byte) 0xB8, (byte)0x20, datatoSend);
	}

	@Override
	public byte [] readSignature() throws IOException, SmartCardException{
		byte[] datatoSend ={};
		// Command 0xBD with no payload; the raw response is what doOriginalityCheck verifies.
		return sendCommand((byte) 0xBD,(byte)0x20, datatoSend);
	}
	
	@Override
	public int readCounter() throws SmartCardException, IOException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[10], LOG_STRINGS[12]);
		byte[] counterVal = { 0x00, 0x00, 0x00, 0x00 };
		byte[] responseData = null;
		byte blocks = 0x20;
		responseData = readSingleBlock(blocks,blockOption);
		
		// An empty response raises code 2; a non-empty response shorter than three bytes fails
		// inside arraycopy instead.
		if (responseData.length != 0) {
			System.arraycopy(responseData, 0, counterVal, 0, 3);
		} else {
			throw new SmartCardException(LOG_STRINGS[13], 2);
		}
		
		// Reorder the three little-endian counter bytes into a big-endian int
		counterVal[3] = counterVal[0];
		counterVal[0] = counterVal[2];
		counterVal[2] = counterVal[1];
		counterVal[1] = counterVal[0];
		counterVal[0] = 0;
		ByteBuffer buffer = ByteBuffer.wrap(counterVal);
		int current = buffer.getInt();
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[11], LOG_STRINGS[14]+ current);
		return current;
	}
	
	@Override
	public void incrementCounter(int by) throws SmartCardException, IOException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[67], LOG_STRINGS[65] + by);
		byte[] counterVal = { 0x00, 0x00, 0x00, 0x00 };
		
		byte[] responseData = null;
		byte blocks = 0x20;
		// Same block and option as readCounter, so the value read here is the one that readCounter
		// reports.
		responseData = readSingleBlock(blocks,blockOption);
		
		if (responseData.length != 0) {
			System.arraycopy(responseData, 0, counterVal, 0, 3);
		} else {
			throw new SmartCardException(LOG_STRINGS[66], 2);
		}
		
		counterVal[3] = counterVal[0];
		counterVal[0] = counterVal[2];
		counterVal[2] = counterVal[1];
		counterVal[1] = counterVal[0];
		counterVal[0] = 0;
		ByteBuffer buffer = ByteBuffer.wrap(counterVal);
		int current = buffer.getInt();

		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[70],LOG_STRINGS[68] + current);

		// Plain int addition, so a negative value lowers the counter.
		current += by;

		buffer = ByteBuffer.allocate(4);
		byte[] newValue = buffer.putInt(current).array();

		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[69], LOG_STRINGS[71] + CustomModules.getUtility().dumpBytes(newValue));

		// Back to little-endian order, keeping the block's fourth byte
		newValue[0] = newValue[3];
		newValue[3] = responseData[3];
		byte temp = newValue[1];
		newValue[1] = newValue[2];
		newValue[2] = temp;
		writeSingleBlock(blocks,blockOption,newValue);
	}
	
	@Override
	public boolean doOriginalityCheck() throws IOException, SmartCardException {
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[17],LOG_STRINGS[18]);
		// The signature is read before the UID, and the two are passed to the check together with
		// PUBLIC_KEY.
		byte[] responseData = readSignature();
		byte[] uid = getUID();
		boolean status = false;
		try {
			status = context.getCrypto().checkEcdaSignature(PUBLIC_KEY, responseData, uid);
		} catch (NoSuchAlgorithmException e) {
			// If the algorithm is missing, status stays false and that is the value returned.
			e.getStackTrace();
		}
		context.getLogger().log(ILogger.LogLevel.DEBUG, LOG_STRINGS[16],LOG_STRINGS[15] + status);
		return status;
	}
	
	@Override
	public byte[] easAlarm(byte flags, byte afi, byte[] mask) throws IOException, SmartCardException {
		byte[] data = new byte[] {};
		// AFI and mask are sent only when flag bit 0x40 is set; otherwise the payload is empty.
		if ((flags&0x40) != 0) {
			data = CustomModules.getUtility().append(afi, mask);
		}
		// Command 0xA5, with bit 0x20 forced into the caller's flags.
		return sendCommand((byte)0xA5, (byte) (flags | 0x20), data);
	}
}

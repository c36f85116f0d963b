package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/**
 * Adds password, EAS and page-read commands. The password IDs used here are 16 for EAS/AFI, 8 for
 * destroy and 4 for privacy.
 */
abstract class ICodeLCommon extends ICodePasswordCommands implements
		IEasOperations {

	public ICodeLCommon(CustomModules customModules, ProtocolDetails detail) {
		super(customModules, detail);

	}

	/**
	 * The bytes are sent as given; no XOR is applied in this class.
	 */
	public void setPasswordEasAfi(byte[] xorPassword) throws IOException,
			SmartCardException {
		this.customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeLCommon.class.getSimpleName(),
				"setPasswordEasAfi");
		setPassword((byte) 16, xorPassword);
	}

	public void setPasswordDestroy(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeLCommon.class.getSimpleName(),
				"setPasswordDestroy");
		setPassword((byte) 8, xorPassword);
	}

	public void setPasswordPrivacy(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeLCommon.class.getSimpleName(),
				"setPasswordPrivacy");
		setPassword((byte) 4, xorPassword);
	}

	public void writePasswordEasAfi(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeLCommon.class.getSimpleName(),
				"writePasswordEasAfi");
		writePassword((byte) 16, xorPassword);
	}

	public void writePasswordDestroy(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeLCommon.class.getSimpleName(),
				"writePasswordDestroy");
		writePassword((byte) 8, xorPassword);
	}

	public void writePasswordPrivacy(byte[] xorPassword) throws IOException,
			SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeLCommon.class.getSimpleName(),
				"writePasswordPrivacy");
		writePassword((byte) 4, xorPassword);
	}

	/**
	 * The lock calls log nothing, unlike the set and write calls.
	 */
	public void lockPasswordEasAfi() throws IOException, SmartCardException {
		lockPassword((byte) 16);
	}

	public void lockPasswordDestroy() throws IOException, SmartCardException {
		lockPassword((byte) 8);
	}

	public void lockPasswordPrivacy() throws IOException, SmartCardException {
		lockPassword((byte) 4);
	}

	/**
     * Writes the EAS ID of the tag.
     * 
     * @param easId  the ID that is written in to the EAS ID memory.
     * 
     * @return the tag's response.
     * @throws IOException for any technical error.
     * @throws SmartCardException if the operation fails.
     * 
     * @see IICode#setEas(byte)
     */
	public byte[] writeEasId(byte[] easId) throws IOException,
			SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				ICodeLCommon.class.getSimpleName(),
				"writeEasId easId: " + CustomModules.getUtility().dumpBytes(easId));
		// easId is passed through unchanged, with no length check here.
		return rawCmd((byte) 0xA7, (byte) 32, easId);

	}

	/**
	 * Reads multiple blocks from one or more tags using one single command.
	 * 
	 * @param param
	 *            request flags; bit 0x10 means the AFI field is present.
	 * @param afi
	 *            AFI sent when the AFI flag is set.
	 * @param blockNo
	 *            first block number
	 * @param noOfBlocks
	 *            number of blocks to read
	 * @param masklength
	 *            masklength
	 * @param maskValue
	 *            maskValue
	 * @return blockdata as array of bytes.
	 * @throws IOException
	 *             for any technical error.
	 * @throws SmartCardException
	 *             if the operation fails.
	 */
	public byte[] inventoryPageRead(byte param, byte afi, byte blockNo,
			byte noOfBlocks, byte masklength, byte[] maskValue)
			throws IOException, SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeLCommon.class.getSimpleName(),
				"inventoryPageRead " + "flags: " + param + "afi: " + afi
						+ "firstBlockNo: " + blockNo + "noOfBlocks: "
						+ noOfBlocks + "masklength: " + masklength
						+ "maskValue: "
						+ CustomModules.getUtility().dumpBytes(maskValue));

		// Bit 0x04 is forced on whatever flags the caller passed.
		param = (byte) (param | 0x04);

		// Tested after 0x04 is forced, so the AFI byte is sent only when the caller set 0x10.
		boolean isAfiReq = ((param & 0x10) != 0);

		int offset = (maskValue != null && masklength > 0 ? maskValue.length : 0);
		// Sized from maskValue (only when masklength is positive), not masklength: one byte for
		// the mask length, plus one when AFI is present. For example, the AFI flag with a 2-byte
		// mask gives 4 bytes. Appending blockNo and noOfBlocks then gives afi, masklength,
		// mask[0], mask[1], blockNo, noOfBlocks.
		byte[] inventoryData = new byte[isAfiReq ? 2 + offset : 1 + offset];

		int index = 0;
		if (isAfiReq) {
			inventoryData[index] = afi;
			index++;
		}

		// With masklength 0 the length slot keeps its default 0, so a zero length is still sent.
		// Byte values 0x80 and up are negative here and are handled like 0. A positive masklength
		// with a null maskValue throws NullPointerException.
		if (masklength > 0) {
			inventoryData[index] = masklength;
			index++;
			System.arraycopy(maskValue, 0, inventoryData, index,
					maskValue.length);
		}
		return rawCmd((byte) 0xB0, param,
				CustomModules.getUtility().append(inventoryData,
						new byte[] { blockNo, noOfBlocks }));
	}

	/**
	 * Fast variant of inventoryPageRead, built the same way but sent with its
	 * own command code.
	 * 
	 * @param param
	 *            request flags; bit 0x10 means the AFI field is present.
	 * @param afi
	 *            AFI sent when the AFI flag is set.
	 * @param blockNo
	 *            first block number
	 * @param noOfBlocks
	 *            number of blocks to read
	 * @param masklength
	 *            masklength
	 * @param maskValue
	 *            maskValue
	 * @return blockdata as array of bytes.
	 * @throws IOException
	 *             for any technical error.
	 * @throws SmartCardException
	 *             if the operation fails.
	 */
	public byte[] fastinventoryPageRead(byte param, byte afi, byte blockNo,
			byte noOfBlocks, byte masklength, byte[] maskValue)
			throws IOException, SmartCardException {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				ICodeLCommon.class.getSimpleName(),
				"fastinventoryPageRead " + "flags: " + param + "afi: " + afi
						+ "firstBlockNo: " + blockNo + "noOfBlocks: "
						+ noOfBlocks + "masklength: " + masklength
						+ "maskValue: "
						+ CustomModules.getUtility().dumpBytes(maskValue));

		// The payload is built exactly as in inventoryPageRead; only command code 0xB1 differs.
		param = (byte) (param | 0x04);

		boolean isAfiReq = ((param & 0x10) != 0);

		int offset = (maskValue != null && masklength > 0 ? maskValue.length : 0);
		byte[] inventoryData = new byte[isAfiReq ? 2 + offset : 1 + offset];

		int index = 0;
		if (isAfiReq) {
			inventoryData[index] = afi;
			index++;
		}

		if (masklength > 0) {
			inventoryData[index] = masklength;
			index++;
			System.arraycopy(maskValue, 0, inventoryData, index,
					maskValue.length);
		}

		return rawCmd((byte) 0xB1, param,
				CustomModules.getUtility().append(inventoryData,
						new byte[] { blockNo, noOfBlocks }));

	}

	public byte[] easAlarm(byte param, byte afi, byte[] maskValue)
			throws IOException, SmartCardException {

		byte[] returnData = new byte[0];
		// afi and maskValue are sent only when bit 0x40 of param is set. Otherwise the command
		// carries no payload.
		if ((param & 0x40) != 0) {
			returnData = CustomModules.getUtility().append(afi, maskValue);
		}

		// 0x20 is ORed into the caller's flags, so that bit is always set.
		return rawCmd((byte) 0xA5,
				(byte) (0x20 | param), returnData);

	}
}

package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 *ICodeSLIX class can be used for ICODE SLIX card operations.
 */

public class ICodeSLIX extends ICodeTransceiver implements IICodeSLIX{
	
	ICodeSLIX(CustomModules customModules) 
	{
		super(customModules);
		this.modules = customModules;

		cardType = CardType.ICodeSLIX;
		blockSize = 4;
		// SLIX memory is 28 blocks of 4 bytes, 112 bytes in all.
		numBlocks = 28;
	
	}
	
	/**
	 * ISO 15693 Set Password command
	 * 
	 * Configures the selected password.
	 * 
	 * @param xorPassword
	 *            password
	 */
	@Override
	public void setPasswordEASAFI(byte[] xorPassword)
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG,ICodeSLIX.class.getSimpleName(), "setPasswordEasAfi xorPassword: "+
				CustomModules.getUtility().dumpBytes(xorPassword));

		// The payload is the identifier byte followed by the password, so a 4-byte password gives
		// 5 bytes.
		byte[] passwords = new byte[1 + xorPassword.length];
		// password identifier of the EAS/AFI password
		passwords[0] = 0x10;
		System.arraycopy(xorPassword, 0, passwords, 1, xorPassword.length);
		// The tag's reply is not returned to the caller.
		sendRawCommand((byte) 0xB3, IICode.NFCV_FLAG_ADDRESS, passwords);
	}

	/**
	 * ISO 15693 Write Password command
	 * 
	 * Stores a new password in volatile memory.
	 * 
	 * @param password
	 *            password
	 */

	@Override
	public void writePasswordEASAFI(byte[] password)
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG,ICodeSLIX.class.getSimpleName(), "writePasswordEasAfi password: "+
				CustomModules.getUtility().dumpBytes(password));

		byte[] passwords = new byte[1 + password.length];
		// Uses the same identifier as setPasswordEASAFI.
		passwords[0] = 0x10;
		System.arraycopy(password, 0, passwords, 1, password.length);
		sendRawCommand((byte) 0xB4, IICode.NFCV_FLAG_ADDRESS, passwords);
	}

	/**
	 * ISO 15693 Lock Password command
	 * 
	 * Disables further modification of the corresponding password.
	 */
	@Override
	public void lockPasswordEASAFI()
	{
		// The lock carries only the identifier byte, with no password.
		sendRawCommand((byte) 0xB5, IICode.NFCV_FLAG_ADDRESS, new byte[] { 0x10 });
	}


	/**
	 * ISO 15693 Read Multiple Blocks command
	 * 
	 * Reads one or several blocks from the VICC.
	 * 
	 * @param flags
	 *            flags
	 * @param firstBlocknumber
	 *            block number
	 * @param numberofblocks
	 *            number of blocks
	 * @return card response
	 */
	@Override
	public byte[] readMultipleBlocks(byte flags, int firstBlocknumber,
			int numberofblocks) 
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG,ICodeSLIX.class.getSimpleName(), "readMultipleBlocks flags: "+flags+"firstBlocknumber: "+firstBlocknumber+" numberofBlocks: "+numberofblocks);

		// A count of 0 is answered locally with code 0x02, because count minus one would wrap to
		// 0xFF.
		if (numberofblocks == 0) {
			return new byte[]{IICode.NFCV_FLAG_ERROR, 0x02}; // Invalid number of blocks
		}

		// Both ints are cut to one byte, so block 300 goes out as 0x2C and a count of 4 as 0x03.
		byte[] offset = new byte[] { (byte) firstBlocknumber, (byte) (numberofblocks - 1)};
		return sendRawCommand((byte) 0x23, flags, offset);
	
	}

	/**
	 * ISO 15693 Get Multiple Block Security Status command
	 * 
	 * Reads one or several Block security status from the VICC.
	 * 
	 * @param flags
	 *            flags
	 * @param firstBlocknumber
	 *            block number
	 * @param numberofblocks
	 *            number of blocks
	 * @return card response
	 */

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags,
			int firstBlocknumber, int numberofblocks) 
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG,ICodeSLIX.class.getSimpleName(), "getMultipleBlockSecurityStatus flags: "+flags+"firstBlocknumber: "+firstBlocknumber+" numberofBlocks: "+numberofblocks);

		// There is no zero check here, so a count of 0 goes out as 0xFF.
		byte[] offset = new byte[] { (byte) firstBlocknumber, (byte) (numberofblocks - 1)};
		return sendRawCommand((byte) 0x2C, flags, offset);
	}
	


	/**
	 *  ISO 15693 Password Protect AFI command
	 *  
	 *   @return card response
	 */
	@Override
	public byte[] passwordProtectAFI()
	{		
		// Flags are fixed at 0x60, which is NFCV_FLAG_ADDRESS together with NFCV_FLAG_OPTION.
		return sendRawCommand((byte) 0xA6, (byte)0x60, new byte[]{});
		
	}

	/**
	 * ISO 15693 Inventory Read command.
	 * <p>
	 * Perform inventory operation and read data block data of multiple vicc in a single iso15693 command.
	 * </p>
	 *
	 * @param flags            request flags
	 * @param afi              application family identifier value
	 * @param maskLength       mask length
	 * @param mask             mask
	 * @param firstBlockNumber first block number
	 * @param numberOfBlocks   number of blocks
	 * @return card response
	 */
	@Override
	public byte[] inventoryRead(byte flags, byte afi, byte maskLength,
			byte[] mask, byte firstBlockNumber, byte numberOfBlocks) {

		modules.getLogger().log(ILogger.LogLevel.DEBUG,ICodeSLIX.class.getSimpleName(),
				"inventoryRead PARAMETERS: flags :"+flags+"mask: "+
						CustomModules.getUtility().dumpBytes(mask)+"firstblocknumber "+firstBlockNumber+"numberofblocks: "+numberOfBlocks);

		// Forcing the inventory flag makes bit 0x10 mean AFI.
		flags |= IICode.NFCV_FLAG_INVENTORY;
		boolean isAfiPresent = (flags & IICode.NFCV_FLAG_AFI) != 0;
		int len = isAfiPresent ? 2 : 1;
		len += maskLength > 0 ? mask.length : 0;
		byte[] params = new byte[len];

		int ofs = 0;
		if (isAfiPresent) {
			params[0] = afi;
			ofs += 1;
		}

		if (maskLength > 0) {
			params[ofs++] = maskLength;
			System.arraycopy(mask, 0, params, ofs, mask.length);
		}

		// The count is sent as given, unlike readMultipleBlocks, which subtracts one.
		byte[] payload = CustomModules.getUtility().append(params, CustomModules.getUtility().append(firstBlockNumber, numberOfBlocks));

		return sendRawCommand((byte) 0xA0, flags, payload);
	}

	/**
	 * ISO 15693 Fast Inventory Read command
	 *
	 * Fast read operation allows for reading one or multiple blocks of data from multiple vicc in a single iso15693 command.
	 *
	 * @param flags
	 *            flags
	 * @param afi
	 *            application family identifier value
	 * @param maskLength
	 *            mask length
	 * @param mask
	 *            mask
	 * @param firstBlockNumber
	 *            first block number
	 * @param numberOfBlocks
	 *            number of blocks
	 * @return card response
	 */
	@Override
	public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength,
			byte[] mask, byte firstBlockNumber, byte numberOfBlocks) {

		modules.getLogger().log(ILogger.LogLevel.DEBUG,ICodeSLIX.class.getSimpleName(),
				"inventoryRead PARAMETERS: flags :"+flags+"mask: "+
						CustomModules.getUtility().dumpBytes(mask)+"firstblocknumber "+firstBlockNumber+"numberofblocks: "+numberOfBlocks);

		flags |= IICode.NFCV_FLAG_INVENTORY;
		boolean isAfiPresent = (flags & IICode.NFCV_FLAG_AFI) != 0;
		int len = isAfiPresent ? 2 : 1;
		len += maskLength > 0 ? mask.length : 0;
		byte[] params = new byte[len];

		int ofs = 0;
		if (isAfiPresent) {
			params[0] = afi;
			ofs += 1;
		}

		if (maskLength > 0) {
			params[ofs++] = maskLength;
			System.arraycopy(mask, 0, params, ofs, mask.length);
		}

		// Both fields are sent unchanged, the same as inventoryRead in this class.
		byte[] payload = CustomModules.getUtility().append(params, CustomModules.getUtility().append(firstBlockNumber, numberOfBlocks));

		return sendRawCommand((byte) 0xA1, flags, payload);
	}
}

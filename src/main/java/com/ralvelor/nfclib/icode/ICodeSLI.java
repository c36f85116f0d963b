package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

public class ICodeSLI extends ICode implements IICodeSLI
{
    /**
     * SLI memory is 28 blocks of 4 bytes, 112 bytes in all.
     */
    ICodeSLI(CustomModules customModules)
    {
        super(customModules);

        cardType = CardType.ICodeSLI;
        blockSize = 4;
        numBlocks = 28;
    }



	/**
	 * ISO 15693 Read Multiple Blocks command
	 *
	 * Reads one or several blocks from the VICC.
	 *
	 * @param flags
	 *            flags
	 * @param firstBlockNumber
	 *            block number
	 * @param numberOfBlocks
	 *            number of blocks
	 * @return card response
	 */
    @Override
    public byte[] readMultipleBlocks (byte flags, byte firstBlockNumber,
                                      byte numberOfBlocks)
    {
        modules.getLogger().log(ILogger.LogLevel.DEBUG,ICodeSLI.class.getSimpleName(),"readMultipleBlocks flags: "
                +flags+"firstBlockNumber: "+firstBlockNumber+" numberOfBlocks: "+numberOfBlocks);

        // A count of 0 is answered locally with an error-flag response and code 0x02, without
        // contacting the tag. Sent as count minus one, it would go out as 0xFF.
        if (numberOfBlocks == 0) {
            return new byte[]{IICode.NFCV_FLAG_ERROR, 0x02}; // Invalid number of blocks
        }

        // The count is sent as numberOfBlocks - 1, so 4 blocks go out as 0x03.
        return sendRawCommand((byte) 0x23, flags, new byte[]{
                firstBlockNumber,
                (byte) (numberOfBlocks - 1)});
    }


	/**
	 * ISO 15693 Get Multiple Block Security Status command
	 *
	 * Reads one or several Block security status from the VICC.
	 *
	 * @param flags
	 *            flags
	 * @param firstblocknumber
	 *            block number
	 * @param numberofblocks
	 *            number of blocks
	 * @return card response
	 */
    @Override
    public byte[] getMultipleBlockSecurityStatus (byte flags, int firstblocknumber,
                                                  int numberofblocks)
    {
        modules.getLogger().log(ILogger.LogLevel.DEBUG,ICodeSLI.class.getSimpleName(),"getMultipleBlockSecurityStatus flags: "+flags
                +"firstBlockNumber: "+firstblocknumber+" numberOfBlocks: "+numberofblocks);

        // Both ints are cut to one byte. There is no zero check here, so a count of 0 goes out as
        // 0xFF.
        return sendRawCommand((byte) 0x2C, flags, new byte[]{
                (byte) firstblocknumber,
                (byte) (numberofblocks - 1)});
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

        modules.getLogger().log(ILogger.LogLevel.DEBUG,ICodeSLI.class.getSimpleName(),"inventoryRead PARAMETERS: flags :"+flags+"mask: "+
                CustomModules.getUtility().dumpBytes(mask)+"firstblockNumber "+firstBlockNumber+"numberofblocks: "+numberOfBlocks);

        // The inventory flag is forced on, so bit 0x10 is read as the AFI flag rather than the
        // select flag.
        flags |= NFCV_FLAG_INVENTORY;
        boolean isAfiPresent = (flags & NFCV_FLAG_AFI) != 0;
        // Layout is an optional AFI byte, one mask-length byte, then the mask. AFI with a 2-byte
        // mask gives 4 bytes. mask must be non-null, and a maskLength of 0 still sends one 0x00
        // length byte.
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

        // Inventory Read sends the count minus one.
        byte[] payload = CustomModules.getUtility().append(params, CustomModules.getUtility().append(firstBlockNumber, (byte) (numberOfBlocks - 1)));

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

        modules.getLogger().log(ILogger.LogLevel.DEBUG,ICodeSLI.class.getSimpleName(),"inventoryRead PARAMETERS: flags :"+flags+"mask: "+
                CustomModules.getUtility().dumpBytes(mask)+"firstblocknumber "+firstBlockNumber+"numberofblocks: "+numberOfBlocks);

        flags |= NFCV_FLAG_INVENTORY;
        boolean isAfiPresent = (flags & NFCV_FLAG_AFI) != 0;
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

        // Fast Inventory Read sends the count minus one.
        byte[] payload = CustomModules.getUtility().append(params, CustomModules.getUtility().append(firstBlockNumber,(byte)(numberOfBlocks - 1)));

        return sendRawCommand((byte) 0xA1, flags, payload);
    }
}

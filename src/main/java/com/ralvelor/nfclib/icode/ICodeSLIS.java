/*
 * Models an ICODE SLI-S tag with 40 blocks of 4 bytes. It adds read EPC, destroy and
 * enable-privacy commands, each sent through the inherited sendRawCommand.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

public class ICodeSLIS extends ICodeSCommon implements IICodeSLIS
{
    ICodeSLIS(CustomModules customModules)
    {
        super(customModules);

        cardType = CardType.ICodeSLIS;
        blockSize = 4;
        numBlocks = 40;
    }

    /**
	 * ISO 15693 Read EPC command
	 *
	 * @param flags
	 *            flags
	 * @return card response
	 */
    @Override
    public byte[] readEPC(byte flags)
    {
        // Read EPC takes no parameters, so only the caller's flags go out, with an empty payload.
        return sendRawCommand((byte) 0xA8, flags, new byte[]{});
    }

    @Override
    public byte[] destroy()
    {
        // Destroy and enable privacy always use the addressed flag and ignore caller flags.
        return sendRawCommand((byte) 0xB9, IICode.NFCV_FLAG_ADDRESS, new byte[]{});
    }

    @Override
    public byte[] enablePrivacy()
    {
        return sendRawCommand((byte) 0xBA, IICode.NFCV_FLAG_ADDRESS, new byte[]{});
    }
}

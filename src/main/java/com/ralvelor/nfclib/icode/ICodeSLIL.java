/*
 * Models an ICODE SLI-L tag and sends its destroy and enable-privacy commands as addressed raw
 * commands with no payload.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

public class ICodeSLIL extends ICodeLCommon implements IICodeSLIL
{
    ICodeSLIL(CustomModules customModules)
    {
        super(customModules);

        cardType = CardType.ICodeSLIL;
        blockSize = 4;
        // Eight blocks of four bytes give 32 bytes of memory.
        numBlocks = 8;
    }

    @Override
    public byte[] destroy()
    {
        return sendRawCommand((byte) 0xB9, IICode.NFCV_FLAG_ADDRESS, new byte[]{});
    }

    @Override
    public byte[] enablePrivacy()
    {
        return sendRawCommand((byte) 0xBA, IICode.NFCV_FLAG_ADDRESS, new byte[]{});
    }
}

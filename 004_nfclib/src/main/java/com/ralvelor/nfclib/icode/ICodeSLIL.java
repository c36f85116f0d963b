/*
 * Sends two fixed commands for a tag recorded as SLI_L, codes 0xB9 and 0xBA, each with option byte
 * 0x20 and no parameter bytes, through the inherited sendCommand.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

public class ICodeSLIL extends AbstractICodeCommands implements IICodeSLIL {

	public ICodeSLIL(CustomModules lib, ProtocolDetails details) {
		super(lib, details);
		icodeType = Icodetype.SLI_L;
	}

	@Override
	public byte[] destroy() throws IOException, SmartCardException {
		return sendCommand((byte)0xB9, (byte)0x20, new byte[0]);
	}

	@Override
	public byte[] enablePrivacy() throws IOException, SmartCardException {
		return sendCommand((byte)0xBA, (byte)0x20, new byte[0]);
	}
}

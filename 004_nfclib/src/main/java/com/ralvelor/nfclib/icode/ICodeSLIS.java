/*
 * Sends three commands for a tag recorded as SLI_S through the inherited sendCommand, each with no
 * parameter bytes; destroy and enablePrivacy use fixed option 0x20.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

public class ICodeSLIS extends ICodeBaseSmall implements IICodeSLIS {



	public ICodeSLIS(CustomModules lib, ProtocolDetails details) {
		super(lib, details);
		icodeType = Icodetype.SLI_S;
	}

	@Override
	public byte[] readEPC(byte options) throws IOException, SmartCardException {
		// Unlike the two methods below, this passes the caller's options through instead of a
		// fixed value.
		return sendCommand((byte)0xA8, options, new byte[0]);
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

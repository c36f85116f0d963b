/*
 * Adds the SLIX-L commands for AFI password protection, destroy and enabling privacy to the
 * command set of AbstractICodeCommands. Each command is sent through sendCommand with a fixed
 * command code, a fixed flags byte and a payload. Log text comes from a four-entry strings table
 * built by the static initializer.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class ICodeSLIXL extends AbstractICodeCommands implements IICodeSLIXL {

	/**
	 * Only the variant type is set here; customModules is used as the superclass leaves it.
	 */
	public ICodeSLIXL(CustomModules customModules, ProtocolDetails protocolDetails) {
		super(customModules, protocolDetails);
		this.icodeType = ICode.Icodetype.SLIX_L;
	}
	

	@Override
	public byte[] passwordProtectAfi() throws IOException, SmartCardException {
		return sendCommand((byte)0xA6, (byte)0x60, new byte[0]);
	}


	@Override
	public byte[] destroy(byte[] destroyPassword) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[1], strings[0]);
		// The destroy password is passed unchanged as the payload, with flags fixed at 0x20.
		return sendCommand((byte)0xB9, (byte)0x20, destroyPassword);
	}


	@Override
	public byte[] enablePrivacy(byte[] privacyPassword) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[3], strings[2]);
		return sendCommand((byte)0xBA, (byte)0x20, privacyPassword);
	}

	/**
	 * Log-message table of four entries, filled only by the static initializer.
	 */
	private static final String[] strings;

	static {
		String[] candidates = new String[4];
		String[] target = candidates;
		int index = 0;
		String raw = "";
		int state = -1;

		while (true) {
			int previousState = state;
			char[] chars = raw.toCharArray();
			int n = chars.length;

			for (int i = 0; (n = n) > i; i++) {
				char ch = chars[i];
				char key;

				switch (i % 5) {
				case 0:
					key = 'n';
					break;
				case 1:
					key = '{';
					break;
				case 2:
					key = 'H';
					break;
				case 3:
					key = 'g';
					break;
				default:
					key = '#';
				}

				chars[i] = (char) (ch ^ key);
			}

			String decoded = new String(chars).intern();
			int len = n;

			// Same fill order as the other tables: state -1 fills slot 0, states 0 and 1 fill
			// slots 1 and 2, and state 2 fills slot 3 and exits.
			switch (previousState) {
			case 0:
				target[index] = decoded;
				target = candidates;
				index = 2;
				raw = "";
				state = 1;
				continue;
			case 1:
				target[index] = decoded;
				target = candidates;
				index = 3;
				raw = "";
				state = 2;
				continue;
			case 2:
				target[index] = decoded;
				break;
			default:
				target[index] = decoded;
				target = candidates;
				index = 1;
				raw = "";
				state = 0;
				continue;
			}

			strings = candidates;
			break;
		}
	}
}

/*
 * Sends the tag's password commands through rawCmd, always with flags 0x20 (written as 32 in three
 * places). setPassword and writePassword put a one-byte password identifier before the password
 * bytes, lockPassword sends the identifier alone, and getRandomNumber and passwordProtectEas send
 * an empty payload. Subclasses choose the identifier: ICodeLCommon passes 16, 8 and 4, and
 * ICodeSCommon adds 1 and 2.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

abstract class ICodePasswordCommands extends ICode implements IPasswordOperations {

	public ICodePasswordCommands(CustomModules customModules,
			ProtocolDetails detail) {
		super(customModules, detail);
		this.customModules = customModules;

	}

	protected void setPassword(byte passwdId, byte[] password)
			throws IOException, SmartCardException {
		// The payload is the identifier followed by the password, so identifier 4 with a 4-byte
		// password gives 5 bytes. A null password throws NullPointerException here, before
		// anything is sent.
		byte[] data = new byte[password.length + 1];
		data[0] = passwdId;
		System.arraycopy(password, 0, data, 1, password.length);
		rawCmd((byte) 0xB3, (byte) 32, data);
	}

	protected void writePassword(byte passwdId, byte[] password)
			throws IOException, SmartCardException {
		byte[] data = new byte[password.length + 1];
		data[0] = passwdId;
		System.arraycopy(password, 0, data, 1, password.length);
		rawCmd((byte) 0xB4, (byte) 32, data);
	}

	protected void lockPassword(byte passwdId) throws IOException,
			SmartCardException {
		byte[] data = new byte[] { passwdId };
		rawCmd((byte) 0xB5, (byte) 32, data);
	}

	/**
	 * Requests a random number from the tag, used for password protection.
	 * 
	 * @throws IOException
	 *             for any technical error.
	 * @throws SmartCardException
	 *             if the operation fails.
	 */
	public byte[] getRandomNumber() throws IOException, SmartCardException {
		return rawCmd((byte) 0xB2, (byte) 0x20,
				new byte[0]);
	}

	public byte[] passwordProtectEas() throws IOException, SmartCardException {
		return rawCmd((byte) 0xA6, (byte) 0x20,
				new byte[0]);
	}

}

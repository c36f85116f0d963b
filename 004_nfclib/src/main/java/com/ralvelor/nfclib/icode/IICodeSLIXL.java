/*
 * Declares ICODE SLIX-L operations on top of the password command set: AFI password protection,
 * plus destroy and privacy mode, each taking a password.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

public interface IICodeSLIXL extends ICodePasswordCommands {

	public byte[] passwordProtectAfi() throws IOException,SmartCardException;
	
	public byte[] destroy(byte[] password) throws IOException,
			SmartCardException;
	
	public byte[] enablePrivacy(byte[] password) throws IOException, SmartCardException; 
}

package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/** This interface defines the methods which can be performed on the SLIX-L type cards.
 * 
 *
 */
public interface IICodeSLIXL extends IICodeLCommon {
	
	/**
	 * Sends command 0xA6 with no password; compare destroy and enablePrivacy, which take one.
	 */
	public byte[] passwordProtectAfi() throws IOException, SmartCardException;
	/** Sends the destroy command to the tag.
	 * @param apassword password to be sent to the tag.
	 * @return the response of the tag.
	 * Cmd: 0xB9
	 */
	public byte[] destroy(byte apassword[]) throws IOException, SmartCardException;
	/** This enables the privacy mode of the tag.
	 * @param apassword password to be sent to the tag.
	 * */
	public byte[] enablePrivacy(byte apassword[]) throws IOException, SmartCardException;

}

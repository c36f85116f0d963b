package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * <b>This interface provides the Icode Security Commands</b>
 * 
 */
interface ICodeSecurity extends IICode {

	byte EASAFI_PASSWORD_IDENTIFIER = (byte) 0x10;
	byte PRIVACY_PASSWORD_IDENTIFIER = (byte) 0x04;
	byte DESTROY_PASSWORD_IDENTIFIER = (byte) 0x08;
	byte READ_PASSWORD_IDENTIFIER = (byte) 0x01;
	byte WRITE_PASSWORD_IDENTIFIER = (byte) 0x02;

	/**
	 * This command is used to obtain a 16-bit password pseudo-random number.
	 * 
	 * @return pseudo random number
	 * @throws SmartCardException
	 * @throws IOException
	 */
	byte[] getRandomNumber() throws IOException, SmartCardException;

	/**
	 * Enable EAS and AFI protection option permanently. Once EAS and AFI
	 * protection is permanently enabled, the systems EAS/AFI is protected by a
	 * pseudo-random 16-bit password.
	 * 
	 * @return pseudo random number
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] passwordProtectEas() throws IOException, SmartCardException;

}

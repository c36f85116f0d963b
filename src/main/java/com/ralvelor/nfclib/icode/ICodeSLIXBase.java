package com.ralvelor.nfclib.icode;

/**
 * Commands that every ICODE with the NXP custom command set answers: the random number used to
 * XOR a password, and the password protection of the EAS.
 */
public interface ICodeSLIXBase extends IICode {

	/**
	 * GET RANDOM NUMBER (0xB2). A new 16 bit random number is returned on every call; the
	 * passwords of the SET PASSWORD command are XORed with it.
	 *
	 * @return the two random bytes of the tag
	 */
	public byte[] getRandomNumber();

	/**
	 * PASSWORD PROTECT EAS (0xA6, option flag clear): after it, the EAS commands need the
	 * EAS/AFI password.
	 *
	 * @return response from the tag
	 */
	public byte[] passwordProtectEas();
}

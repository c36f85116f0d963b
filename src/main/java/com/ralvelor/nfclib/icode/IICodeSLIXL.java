package com.ralvelor.nfclib.icode;

/**
 * This method is spelled passwordProtectAfi, while IICodeSLIX, IICodeSLIX2 and IICodeSLIXS use
 * passwordProtectAFI, so code written against those interfaces will not compile against this one.
 */
public interface IICodeSLIXL extends ICodeLCommands {

	/**
	 * Password Protects the AFI(Application family identifier)and
	 * EAS(electronic article surveillance) from being modified
	 */
	public byte[] passwordProtectAfi();

	/**
	 * Permanently removes the tag
	 * @param flags - flags
	 */
	public byte[] destroy(byte[] flags);

	/**
	 * Sets the tags in privacy mode
	 * @param flags - flags
	 */
	public byte[] enablePrivacy(byte[] flags);

}

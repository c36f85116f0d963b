package com.ralvelor.nfclib.icode;

/**
 * <p>
 * This card variant has an additional privacy mode as per which card state can be
 * made PRIVATE or PUBLIC.
 * <p>
 * In addition to these card variant specific features, some of commands are
 * offered in the {@link IICodeSLI} interface.
 * <p>
 * There are many operations specific to this card variant. Please have a look
 * at the methods of this interface for details. <br>
 */

public interface IICodeSLIXS extends ICodeSCommands {
	/**
	 * Password Protects the AFI(Application family identifier) and EAS
	 * (electronic article surveillance) from being modified
	 */
	public byte[] passwordProtectAFI();

	/**
	 * Permanently removes the tag from the field
	 * @param password password
	 */
	public byte[] destroy(byte[] password);

	/**
	 * Sets the tags in privacy mode
	 * @param password password
	 */
	public byte[] enablePrivacy(byte[] password);

}

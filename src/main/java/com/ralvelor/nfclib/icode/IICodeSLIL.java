package com.ralvelor.nfclib.icode;

/**
 * ICODE SLI-L: the L password commands, destroy and privacy.
 */
public interface IICodeSLIL extends ICodeLCommands {

	/**
	 * DESTROY (0xB9): the tag answers no command afterwards. Needs the Destroy password set.
	 *
	 * @return response from the tag
	 */
	public byte[] destroy();

	/**
	 * ENABLE PRIVACY (0xBA): the tag keeps quiet until the Privacy password is given.
	 *
	 * @return response from the tag
	 */
	public byte[] enablePrivacy();
}

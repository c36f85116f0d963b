package com.ralvelor.nfclib.icode;

/**
 * <p>
 * This card variant has an additional privacy mode as per which card state can be
 * made PRIVATE or PUBLIC.
 * <p>
 * In addition to these card variant specific features, some of commands are
 * offered in the {@link IICode} interface.
 * <p>
 * There are many operations specific to this card variant. Please have a look
 * at the methods of this interface for details. <br>
 */

public interface IICodeSLIS extends ICodeSCommands {
	/**
	 * A tag in 'quiet' state (reachable only when PRIVACY mode is active) will
	 * respond to this command to transition the state <br>
	 * <blockquote> 
	 * INPUT PARAMS<br>
	 * data See below <br> 
	 * <ul style="list-style-type:none"> 
	 * <li>RFUI(0) <br> 
	 * <li>option Indicates whether the tag is to send back EPC and PC ( A 20bit value) 
	 *            (1) or only the EPC (0)</li>
	 * <li> ADDRESS MODE (1) <br></ul><br> 
	 * </blockquote>
	 * 
	 */

	public byte[] readEPC(byte flags);

	/**
	 * The tag responds to this command if 32bit password macthes with the one
	 * stored in the well known memory location for the tag. Upon success the
	 * tag physically breaks off a piece of its antenna causing its operation to
	 * fail, any further communication to the tag can never succeed.
	 * 
	 */

	public byte[] destroy();

	/**
	 * A tag in 'quiet' state (reachable only when PRIVACY mode is active) will
	 * respond to this command with message "Correctly read". This causes the
	 * state of a tag to transition from QUIET to READY.
	 */

	public byte[] enablePrivacy();

}

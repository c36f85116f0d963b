package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * Extends ICodeProtectionCommands, not IICode. Here readEPC and destroy take no password.
 */
public interface IICodeSLIS extends ICodeProtectionCommands {

	/**
	 * The read EPC command reads the electronic product code from
	 * the Icode and must be used in conjunction with the select command.
	 * 
	 * @return
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] readEPC(byte flags) throws IOException, SmartCardException;
   
    /**
     * The destroy command destroys the tag forever and cannot be undone.
     * 
     * The 4-byte destroy password sent with the request data must be correct.
     * 
     * If the master AFI has been set, either the command or the password
     * (slightly different) must have the correct AFI.
     * 
     * @return LSB bit 0 is set if the destroy password check fails, bit 1 is set if AFI protection is in effect and the AFI
     *         values do not match. All other bits are zero.
     */
    public byte[] destroy() throws IOException, SmartCardException;
    
   /**
    * Takes no password, unlike the enablePrivacy(byte[]) forms in SLIX2, SLIXL and SLIXS.
    */
   public byte[] enablePrivacy() throws IOException, SmartCardException;

}

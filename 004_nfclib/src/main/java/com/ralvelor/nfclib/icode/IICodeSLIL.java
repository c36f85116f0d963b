package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * Exposes operation specific to ICODE SLIL product
 *
 * 
 */
public interface IICodeSLIL extends ICodePasswordCommands {

    /**
     * The destroy command destroys the tag forever and cannot be undone.
     * 
     * The 4-byte destroy password sent with the request data must be correct.
     * 
     * If the master AFI has been set, either the command or the password
     * (slightly different) must have the correct AFI.
     * 
     * @return LSB bit 0-if destroy password failed; bit 1- if LSB bit 0 is
     *         successful ;bit 1- set if AFI protection failed.
     */
    public byte[] destroy() throws IOException, SmartCardException;
    
    /**
     * The enable privacy command stops the response for any inventory request.
     * 
     * This command executes only after a successful password authentication
     * with the PrivacyKey has taken place.
     */
    public byte[] enablePrivacy() throws IOException, SmartCardException;

   
}

package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/** This interface provides the methods specific to SLIS icode type cards.
 * 
 *
 */
public interface IICodeSLIS extends IICodeSCommon {
	
	/**
     * This method is used to read the EPC MemoryArea.
     * 
     * @param flags flags of the command
     * @return EPC Memory contents
     * @throws IOException
     * @throws SmartCardException
     *
     */
    public byte[] readEPC(byte flags) throws IOException, SmartCardException;
    
    /** 
     * This is used to destroy the tag.
     * @return response of the operation.
     */
    public byte[] destroy() throws IOException, SmartCardException;
    /** 
     * This enables the privacy mode of the tag.
     * @return response of the operation.
     */
    public byte[] enablePrivacy() throws IOException, SmartCardException;
}

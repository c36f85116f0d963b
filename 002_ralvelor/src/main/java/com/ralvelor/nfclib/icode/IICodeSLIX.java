/*
 * Lists the operations callers can use on a SLIX tag: managing the EAS/AFI password, reading
 * blocks and their security status, AFI password protection, and two inventory reads.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

public interface IICodeSLIX extends IICodeSLIXCommon {
	
	/** This function is used to set the EAS/AFI password of the tag.
	 * @param apasswd - password bytes.
	 */
    public void setPasswordEasAfi(byte[] apasswd) throws IOException, SmartCardException;
    /**
     * Writes a new EAS/AFI password to the tag.
     */
    public void writePasswordEasAfi(byte[] apassword) throws IOException, SmartCardException;
    public void lockPasswordEasAfi() throws IOException, SmartCardException;
    /**
     * Reads a run of blocks; the first parameter is sent as the command's flags byte, not as a
     * count.
     */
    public byte[] readMultipleBlocks(byte anoOfBlocks,int astartBlockNo, int anoOfBlocksToRead) throws IOException, SmartCardException;
    public byte[] getMultipleBlockSecurityStatus(byte aFlags,int anoOfBlocks, int aStartBlock) throws IOException, SmartCardException;
    public byte[] passwordProtectAfi() throws IOException, SmartCardException;
    /**
     * Takes no separate AFI-present flag: whether aAfi is sent is read from the flags.
     */
    public byte[] inventoryRead(byte aflag,byte aAfi,byte anoOfMaskBits,byte[] aMask,byte alen, byte aBroadcastCmd) throws IOException, SmartCardException;
    public byte[] fastInventoryRead(byte aflag,byte aAfi,byte anoOfMaskBits,byte[] aMask,byte alen, byte aBroadcastCmd) throws IOException, SmartCardException;
}

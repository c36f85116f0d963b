/*
 * Lists the operations for SLIX2 tags, a superset of the SLIX interface. It adds per-purpose
 * passwords, 64-bit password protection, page protection, a counter, a signature and EAS alarms.
 * It also holds byte constants for use as option arguments.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

public interface IICodeSLIX2 extends IICodeSLIXCommon {
	
    /**
     * Interface fields are implicitly public, static and final. READ_PASSWORD_SIGNATURE shares the
     * value 0x20 with ENABLE_QUIET_MODE, so a value cannot show which of the two was meant.
     */
    public static byte READ_PASSWORD_SIGNATURE  = 0x20;
	public static byte ENABLE_EAS_MODE  = 0x01;

	public static byte ENABLE_UID_MODE = 0x02;
	public static byte ENABLE_SKIP_MODE = 0x10;
	public static byte ENABLE_QUIET_MODE = 0x20;
	/**
	 * 0x30 is the bitwise OR of ENABLE_SKIP_MODE (0x10) and ENABLE_QUIET_MODE (0x20).
	 */
	public static byte ENABLE_PERSISTENT_MODE = 0x30;
	
	public byte[] writeEasId(byte[] apassword) throws IOException, SmartCardException;
	/** This function is used to set the respective password of the tag.
	 * @param apasswd - password bytes.
	 */
    public void setPasswordEasAfi(byte[] apasswd) throws IOException, SmartCardException;
    /**
     * Each setPassword method selects one tag password, and the write and lock methods below
     * follow the same pattern for their own password.
     */
    public void setPasswordDestroy(byte[] apasswd) throws IOException, SmartCardException;
    public void setPasswordPrivacy(byte[] apasswd) throws IOException, SmartCardException;
    public void setPasswordRead(byte[] apasswd) throws IOException, SmartCardException;
    public void setPasswordWrite(byte[] apasswd) throws IOException, SmartCardException;
    public void setPasswordSignature(byte[] apasswd) throws IOException, SmartCardException;
    
    public void writePasswordRead(byte[] apassword) throws IOException, SmartCardException;
    public void writePasswordWrite(byte[] apassword) throws IOException, SmartCardException;
    public void lockPasswordRead() throws IOException, SmartCardException;
    public void lockPasswordWrite() throws IOException, SmartCardException;
    
    public void writePasswordEasAfi(byte[] apassword) throws IOException, SmartCardException;
    public void writePasswordDestroy(byte[] apassword) throws IOException, SmartCardException;
    public void writePasswordPrivacy(byte[] apassword) throws IOException, SmartCardException;
    public void lockPasswordEasAfi() throws IOException, SmartCardException;
    public void lockPasswordDestroy() throws IOException, SmartCardException;
    public void lockPasswordPrivacy() throws IOException, SmartCardException;
    
   

    
    /**
     * Unlike fastInventoryRead and the SLIX version, this form takes an explicit aAFIPresent flag
     * instead of reading AFI presence only from aflag.
     */
    public byte[] inventoryRead(byte aflag,byte aAfi,boolean aAFIPresent,byte anoOfMaskBits,byte[] aMask,byte alen, byte aBroadcastCmd) throws IOException, SmartCardException;
    public byte[] fastInventoryRead(byte aflag,byte aAfi,byte anoOfMaskBits,byte[] aMask,byte alen, byte aBroadcastCmd) throws IOException, SmartCardException;
    public byte[] getMultipleBlockSecurityStatus(byte aFlags,int anoOfBlocks, int aStartBlock) throws IOException, SmartCardException;
    public byte[] readMultipleBlocks(byte anoOfBlocks,int astartBlockNo, int anoOfBlocksToRead) throws IOException, SmartCardException;
    public byte[] passwordProtectAfi() throws IOException, SmartCardException;
    
    public byte[] destroy(byte apassword[])throws IOException, SmartCardException;
    /** This enables the privacy mode of the tag.*/
    public byte[] enablePrivacy(byte apassword[])throws IOException, SmartCardException; 
    public void sixtyfourbitPasswordProtection() throws IOException, SmartCardException;
     
    /**
     * Sets a protection condition for one page, while lockPageProtectionCondition fixes that
     * page's condition afterward.
     */
    public void protectPage(byte apage,byte aCondition) throws IOException, SmartCardException;
    public byte[] lockPageProtectionCondition(byte apage) throws IOException, SmartCardException;
    
    public byte[] getMultipleBlockProtectionStatus(int aFirstBlockNo, int anoOfBlocksToRead) throws IOException, SmartCardException;
    
    public byte[] readSignature() throws IOException, SmartCardException;
    /**
     * Returns the counter as an int, and incrementCounter takes the amount to add as an int.
     */
    public int readCounter() throws IOException, SmartCardException;
    public void incrementCounter(int aCounterValue) throws IOException, SmartCardException;
    
    /**
     * Returns a boolean result instead of response bytes.
     */
    public boolean doOriginalityCheck() throws IOException, SmartCardException ;
    public byte[] easAlarm(byte aBitRate, byte anoOfMaskBits,byte[] aDataString) throws IOException, SmartCardException;

}

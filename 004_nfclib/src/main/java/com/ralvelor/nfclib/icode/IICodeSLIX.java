package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * SLIX variant. Password handling is limited to the EAS/AFI password, which comes as
 * setPasswordEasAfi, writePasswordEasAfi and lockPasswordEasAfi. The lock is documented as a
 * one-time operation. readMultipleBlocks and getMultipleBlockSecurityStatus take int start and
 * length. The inventory reads take byte start block and block count and, unlike the SLIX2
 * inventoryRead, no boolean slot mode, so all singulation options must be carried in the flag
 * byte. passwordProtectAfi returns the tag response as a byte array.
 */
public interface IICodeSLIX extends ICodeSecurity {

	/**
	 * This command is used to write Icode tag password.
	 * 
	 * @param easAfiPassword
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public void setPasswordEasAfi(byte[] easAfiPassword) throws IOException
            , SmartCardException ;
	
	/**
	 * This command is used to write the SLIX tag password in Authentication mode.
	 * 
	 * @param easAfiPassword
	 * @throws IOException
	 * @throws SmartCardException
	 */
	
	public void writePasswordEasAfi(byte[] easAfiPassword) throws IOException
	, SmartCardException ;


	/**
	 * This command is used to Lock SLIX tag password in authentication Mode.
	 * This is a one time operation.
	 * 
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public void lockPasswordEasAfi() throws IOException
	, SmartCardException ;
	
    /**
     * This command is used to read the selected Icode block.
     * 
     * @param flags
     * @param startBlock
     * @param len
     * @return the byte[] block data
     * @throws IOException
     * @throws SmartCardException
     */
	public byte[] readMultipleBlocks(byte flags, int startBlock, int len)
			throws IOException, SmartCardException;
	
	/**
	 * This command allows user to query block level security status for
	 * reading/writing on unencrypted channel suitable only on block where user
	 * lock bits are set.
	 * 
	 * @param flags
	 * @param startBlock
	 * @param len
	 * @return
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] getMultipleBlockSecurityStatus(byte flags, int startBlock, int len)
			throws IOException, SmartCardException;
	
	/**
	 * This command is used to  turn On   password protection  for  the SLIX tag.
	 * 
	 * @return response from the tag
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] passwordProtectAfi() throws IOException
	, SmartCardException;
	
    /**
     * The inventoryRead and fastInventoryRead commands perform a singulation process of 16 or 1 slots
     * respectively. They avoid to send command for addressed modes and hence produce lesser load on the
     * air. The inventoryRead command is addressed to singulate for a particular AFI. In addition to reading the
     * UID, intventoryRead command aso reads thedefinedrange of block data from the selected memory
     * subsection (slot). The tag response is much faster than the previous command did.
     */
    public byte[] inventoryRead(byte flag, byte afi, byte maskLen, byte[] maskMask, byte starblock, byte noOfBlocks)
            throws IOException, SmartCardException;
    /**
     * The inventoryRead and fastInventoryRead commands perform a singulation process of 16 or 1 slots
     * respectively. They avoid to send command for addressed modes and hence produce lesser load on the
     * air. The inventoryRead command is addressed to singulate for a particular AFI. In addition to reading the
     * UID, intventoryRead command aso reads thedefinedrange of block data from the selected memory
     * subsection (slot). The tag response is much faster than the previous command did.
     */
    public byte[] fastInventoryRead(byte flag, byte afi,  byte maskLen, byte[] maskMask,byte starblock, byte noOfBlocks)
            throws IOException, SmartCardException;	
}

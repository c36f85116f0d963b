package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * SLI variant of the ICODE commands. Its inventory reads take no slot flag, and the byte in third
 * position is named mask where IICodeDNA puts maskLength.
 */
public interface IICodeSLI extends IICode {
	
	/**
	 * Block number and count are ints here, unlike the byte start block and length of the
	 * inventory reads below.
	 */
	public byte[] readMultipleBlocks(byte flags, int blockNumber, int numberOfBlocks)
    		throws IOException, SmartCardException;
	
    public byte[] getMultipleBlockSecurityStatus(byte flags, int blockNumber, int numberOfBlocks)
            throws IOException, SmartCardException;
    
    /**
     * The inventoryRead and fastInventoryRead commands perform a singulation process of 16 or 1 slots
     * respectively. They avoid to send command for addressed modes and hence produce lesser load on the
     * air. The inventoryRead command is addressed to singulate for a particular AFI. In addition to reading the
     * UID, intventoryRead command aso reads thedefinedrange of block data from the selected memory
     * subsection (slot). The tag response is much faster than the previous command did.
     * This command executes only successfully if no icode is already selected!
     *
     * The command read multiple blocks is used to read multiple icode blocks over an unencrypted
     * channel. The Icode card returns with the read data in the response.
     */
    public byte[] inventoryRead(byte flag, byte aFI, byte mask, byte[] uID, byte firstBlock, byte len)
            throws IOException, SmartCardException;
    /**
     * The inventoryRead and fastInventoryRead commands perform a singulation process of 16 or 1 slots
     * respectively. They avoid to send command for addressed modes and hence produce lesser load on the
     * air. The inventoryRead command is addressed to singulate for a particular AFI. In addition to reading the
     * UID, intventoryRead command aso reads thedefinedrange of block data from the selected memory
     * subsection (slot). The tag response is much faster than the previous command did.
     */
    public byte[] fastInventoryRead(byte flag, byte aFI, byte mask, byte[] uID, byte firstBlock, byte len)
            throws IOException, SmartCardException;	
	

}

package com.ralvelor.nfclib.desfire;

/**
 * The constants used in Desfire family cards.
 */
public interface IDESFireConstants {
	/**
	 * Desfire memory size enum. 
	 *
	 */
    public enum MemSize{
        /**
    	 * Desfire 256 byte card memory
    	 */
    	TwoFiftySix,
    	/**
    	 * Desfire 512 byte card memory
    	 */
        FiveTwelveByte,
        /**
    	 * Desfire 2k byte card memory
    	 */
        TwoK,
        /**
    	 * Desfire 4k byte card memory
    	 */
    	FourK,
    	/**
    	 * Desfire 8k byte card memory
    	 */
    	EightK,
    	/**
    	 * Desfire unknown size of card memory
    	 */
    	UNKNOWN
    }
	
    
    /**
     * DESfire card footprint type
     */
    public enum Type {
    	/**
    	 * Desfire D40
    	 */
    	DESFIRE_D40,
    	/**
    	 * Desfire EV1
    	 */
        DESFIRE_EV1,

        /**
    	 * Desfire EV2
    	 */
        DESFIRE_EV2,

        /**
    	 * SMX Emulator
    	 */
        SMX_EMU,
        
        /**
    	 * LEGIC ATC4096
    	 */
        LEGIC_ATC4096,
    	
    	/**
    	 * Unknown card
    	 */
    	UNKNOWN
    } 
}

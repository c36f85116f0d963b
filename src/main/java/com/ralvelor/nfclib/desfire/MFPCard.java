package com.ralvelor.nfclib.desfire;

/**
 * 
 * Holds the enums used for MIFARE Plus / NTAG card operations
 */
public final class MFPCard {
	

	
	/** An Emum for Communication mode
	 *
	 */
	public enum CommunicationMode{
		/**
		 * Unknown has no code of its own: toByteArray in MFPDESFireFile encodes it as 0, the same
		 * as Plain.
		 */
		Plain,MAC,Encrypted,Unknown;
	}
	
	/** An Emum for Authentication State
	 *
	 */
	public enum AuthState{
		AESAuthMode,LRPAuthMode,NoAuth,Unknown
	}
	
	/** An Emum for Key Type
	 *
	 */
	public enum KeyType{
		AES,Unknown
	}
	
	/** An Emum for APDU Format
	 *
	 */
	public enum APDUFormat{
		ISO,Native;
	}
	
	/** An Emum for Random ID type
	 *
	 */
	public enum RandomIDType{
		ISOCompliantRandomID,LegacyRandomID;
	}
	
	/**
	 * Card hardware option
	 *
	 */
	public enum HardwareOption {
		StandardBackModulation,
		StrongBackModulation;
	}

}

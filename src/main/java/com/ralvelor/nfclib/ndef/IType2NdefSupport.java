package com.ralvelor.nfclib.ndef;

/**@class IType2NdefSupport   
 * @brief Generic interface for providig the Type 2 NDEF specific operations namely formatting
 *  and verifying the type of tag.
 */
public interface IType2NdefSupport {

	/**
	 * @fn isT2T
	 * @brief Check whether the tag is configured as type2 tag. 
	 * @return True if the tag is configured as Type2NDEF, i.e. the first byte of the message should be 0xE1
	 *		   False if the tag is not configured as Type2NDEF, i.e who first byte of the message should not be 0xE1
	 */
	public boolean isT2T();

	/**
	 * @fn formatT2T
	 * @brief Format the Tag to support Type2 NDEF Message, byDefault the capabilty container 
	 * 		is set to the maximum no. of bytes minus X, where x is the count of practical override 
	 * 		bytes i.e. 2/3 locked, SAK byte changed or UIDs changed.
	 * 		tag should be locked to keep Capability container constant with the tag.
	 */
	public void formatT2T();

	/**
	 * @fn formatT2T
	 * @brief Format the Tag to support Type2 NDEF Message 
	 * @param[in] capabilityContainer : Used to set the Capability container value (no. of pages* 8)
	 * @param[in] version : Value of version byte
	 * @param[in] lockBits : Bitmap specifying which pages of the tag are locked.
	 *		 or 0x00 if no pages are locked.
	 */
	public void formatT2T(int capabilityContainer, byte version, byte lockBits);
}

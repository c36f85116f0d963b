package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * This class represents the FCI info structure.
 *	The card returns the info in FCI ISO format and hence a class encapsulating this data is added and
 *	the user of this API can create an object of this class by passing the FCI ISO. 
 *
 */
public class IdentityFCIInfoForC1Type {
	private byte[] fciData = null;
	private int mstTokenSize = 0;
	private byte mstAccessKeyVersion = 0x00;
	private byte offlineTransactionKeyVersion = 0x00;
	private boolean secureMessagingSupported = false;
	private boolean staticKeyBasedDynamicEncryptionSupported = false;
	private boolean mstStaticallySigned = false;
	private boolean eccDynamicAuthenticationSupported = false;
	private boolean offlineTransactionKeyIsDiversified = false;
	private boolean mstAccessKeyIsDiversified = false;
	private String identityType = "";
	private boolean offlineTransactionIsAllowed = false;
	/**
	 * The constructor of this FCI info class.
	 * This parses the data send by the MFID card to software card.
	 * @param fci - FCI info sent by MFID cards.
	 */
	public IdentityFCIInfoForC1Type(byte[] fci) {
		// The FCI is copied so that later changes to the caller's array do not reach the parsed
		// fields. A null fci throws NullPointerException here. An array shorter than 9 bytes
		// throws ArrayIndexOutOfBoundsException, because indices up to 8 are read.
		fciData = new byte[fci.length];
		System.arraycopy(fci, 0, fciData, 0, fci.length);
		
		// Java bytes are signed, so 0xC1 reads as -63. The 0xFF mask turns it back into 193 for
		// the comparison. Any other value at index 2 is rejected.
		if ((((fci[2]) & 0x00FF)) != 0xC1){
			throw new UsageException("Wrong FCI data.");
		}
		
		// The size byte is read as unsigned, so a size byte of 0x80 or above gives a size from
		// 128 to 255; for example, 0xC8 gives 200.
		mstTokenSize = fciData[4] & 0xFF;
		mstAccessKeyVersion = fciData[5];
		offlineTransactionKeyVersion = fciData[6];
		
		// Byte 8 carries capability bits: bit 0 for secure messaging, bit 1 for static key dynamic
		// encryption, bit 4 for statically signed MST, and bit 5 for ECC dynamic authentication. A
		// clear bit leaves the field at its initial value.
		if ((fciData[8] & 0x01) ==0x01 ) {
			secureMessagingSupported = true;
		}
		
		if ((fciData[8] & 0x02) ==0x02  ) {
			staticKeyBasedDynamicEncryptionSupported = true;
		}
		
		if ((fciData[8] & 0x10) ==0x10 ) {
			mstStaticallySigned = true;
		}
		if ((fciData[8] & 0x20) ==0x20 ) {
			eccDynamicAuthenticationSupported = true;
		}
		
		// Byte 7 carries key and identity bits: bit 0 for offline transaction key diversified, bit
		// 1 for MST access key diversified, bits 2 to 5 for the identity type, and bit 7 for
		// offline transactions allowed.
		if ((fciData[7] & 0x01) ==0x01 ) {
			offlineTransactionKeyIsDiversified = true;
		}
		if ((fciData[7] & 0x02) ==0x02 ) {
			mstAccessKeyIsDiversified = true;
		}
		// check bits bitOFF = bit5... bitOFF=bit2
		if ((fciData[7] & 0x3C) ==0x00 ) {
			// Only the all-clear pattern of bits 2 to 5 is recognised. Any other pattern, such as
			// 0x04 in byte 7, leaves identityType at its initial value.
			identityType = "MIFARE IDentity EV0";
		}
		// The mask keeps only bit 7, so sign widening of the byte does not disturb the test; both
		// 0x80 and 0xFF count as set.
		if ((fciData[7] & 0x80) ==0x80 ) {
			offlineTransactionIsAllowed = true;
		}
	}
	/**
	 * returns the MST/Certificate token size.
	 * @return mstTokenSize
	 */
	public int getMstTokenSize() {
		return mstTokenSize;
	}

	/**
	 * returns Key version of access key used for MST update
	 * @return mstAccessKeyVersion
	 */
	public byte getMstAccessKeyVersion() {
		return mstAccessKeyVersion;
	}

	/**
	 * Applicable when offline transaction key is diversified. i.e.: the program_offline_transaction_key used and the version can be used after applying the diversification algorithm..
	 * @return offlineTransactionKeyVersion
	 */
	public byte getOfflineTransactionKeyVersion() {
		return offlineTransactionKeyVersion;
	}

	/**
	 * Returns true if secure messaging is supported by mfid card type.
	 * @return secureMessagingSupported
	 */
	public boolean isSecureMessagingSupported() {
		return secureMessagingSupported;
	}

	/**
	 * Applicable only if secure messaging is supported And mst_access_key_is_diveersified field and offline_transaction_key_is_diversified fields are set to 1.
	 * @return staticKeyBasedDynamicEncryptionSupported
	 */
	public boolean isStaticKeyBasedDynamicEncryptionSupported() {
		return staticKeyBasedDynamicEncryptionSupported;
	}

	/**
	 * @return mstStaticallySigned
	 */
	public boolean isMSTStaticallySigned() {
		return mstStaticallySigned;
	}

	/**
	 * Applicable only if secure messaging is supported And mst_access_key_is_diveersified field and offline_transaction_key_is_diversified fields are set to 1.
	 * @return eccDynamicAuthenticationSupported
	 */
	public boolean isECCDynamicAuthenticationSupported() {
		return eccDynamicAuthenticationSupported;
	}

	/**
	 * Returns true if Offline Transaction key is diversified, otherwise false.
	 * If offline_transaction_key_is_diversified is set then a diversification algorithm needs to be applied on the program_offline_transaction_key. Refer datasheet for more details.
	 * @return offlineTransactionKeyIsDiversified
	 */
	public boolean isOfflineTransactionKeyIsDiversified() {
		return offlineTransactionKeyIsDiversified;
	}

	/**
	 * Returns true if MST access key is diversified, otherwise false.
	 * If mst_access_key_is_diversified is set then a diversification algorithm needs to be applied on the mst_access_key. Refer datasheet for more details.
	 * @return mstAccessKeyIsDiversified
	 */
	public boolean isMSTAccessKeyIsDiversified() {
		return mstAccessKeyIsDiversified;
	}

	/**
	 * returns the identityType supported by mfid: "MIFARE IDentity EV0" if bits 2..5 of byte 7 are clear, otherwise empty.
	 * @return identityType
	 */
	public String getIdentityType() {
		return identityType;
	}

	/**
	 * Returns true if offline transactions are allowed, otherwise false.
	 * offline_transaction_key is not programmed then this bit is set to 0 . The field offline_transaction_key_is_diversified is also set to 0.
	 * @return offlineTransactionIsAllowed
	 */
	public boolean isOfflineTransactionIsAllowed() {
		return offlineTransactionIsAllowed;
	}
}

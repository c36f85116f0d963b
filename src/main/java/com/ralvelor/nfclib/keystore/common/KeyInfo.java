package com.ralvelor.nfclib.keystore.common;

/**
*
* KeyInfo holds the info of a key and it has the following attributes
* 1. Key Number 2. Number of Key Versions 3. Key Type 4. Key Size
* 5. Referenced KUC number
*
*/
public class KeyInfo {

	/**
	 * -1 and KEYSTORE_KEY_TYPE_INVALID mark values not yet known. The constructor sets only
	 * number, type and KUC reference, so key size and version count stay -1 until a subclass fills
	 * them.
	 */
	protected int keyNumber = -1;

	protected int keySize = -1;

	protected IKeyConstants.KeyType keyType = IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_INVALID;

	protected int noOfVersions = -1;

	protected int refKucNo = -1;

	public KeyInfo(IKeyConstants.KeyType keyType, int kucNo, int keyNumber) {
		this.keyNumber = keyNumber;
		this.refKucNo = kucNo;
		this.keyType = keyType;
	}

	public int getKeyNumber() {
		return this.keyNumber;
	}

	public int getKeySize() {
		return this.keySize;
	}

	public int getNoOfVersions() {
		return this.noOfVersions;
	}

	public int getRefKucNo() {
		return refKucNo;
	}

	public IKeyConstants.KeyType getKeyType() {
		return keyType;
	}
}

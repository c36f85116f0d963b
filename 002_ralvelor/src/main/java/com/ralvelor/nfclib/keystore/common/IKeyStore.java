package com.ralvelor.nfclib.keystore.common;

import com.ralvelor.nfclib.exceptions.SmartCardException;

/**
 * Key storage addressed by an integer key index. getKey also selects by key version. Every
 * operation reports failure through SmartCardException, so callers must handle it even where an
 * implementation does nothing.
 */
public interface IKeyStore {
	
	/**
	 * Format the key entry with the specified key index.
	 * @param keyIndex The key index
	 * @param kEnum The key type
	 */
	public void formatKeyEntry(int keyIndex, IKeyConstants.KeyType kEnum) throws SmartCardException;
	
	/**
	 * Set the key with the specified key details into the specified key index.
	 * @param keyIndex The key index
	 * @param kVer The key version
	 * @param kEnum The key type
	 * @param key The key bytes
	 */
	public void setKey(int keyIndex, byte kVer, IKeyConstants.KeyType kEnum, byte[] key) throws SmartCardException;
	
	/**
	 * Get the key entry details for the specified key index.
	 * @param keyIndex The key index
	 * @return Key info
	 * @see KeyInfo
	 */
	public KeyInfo getKeyEntry(int keyIndex) throws SmartCardException;
	
	/**
	 * Get the key for the specified key version at the specified key index.
	 * @param keyIndex The key index
	 * @param keyVersion The key version
	 * @return Key bytes
	 */
	public byte[] getKey(int keyIndex, byte keyVersion) throws SmartCardException;
}

package com.ralvelor.nfclib.keystore.common;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.security.GeneralSecurityException;

/**
 * Key store contract where an entry is addressed by its key number and a key within it by a
 * one-byte version. Failures surface as SmartCardException; getDiversifiedKey can also throw
 * GeneralSecurityException from the derivation.
 */
public interface IKeyStore {
	/**
	 * Method to set a key of given type in the key store.
	 * 
	 * @param keyNumberToBeChanged
	 * @param keyVersion
	 * @param keyType
	 * @param key
	 * @throws SmartCardException
	 */
	public void setKey(int keyNumberToBeChanged, byte keyVersion,
			IKeyConstants.KeyType keyType, byte[] key) throws SmartCardException;

	/**
	 * Method to get a single key entry
	 * 
	 * @param keyNumberToBeChanged
	 * @return KeyInfo
	 * @throws SmartCardException
	 */
	public KeyInfo getKeyEntry(int keyNumberToBeChanged)
			throws SmartCardException;

	/**
	 * Method to get the key of the given key version
	 * 
	 * @param keyNumberToBeChanged
	 * @return
	 * @throws SmartCardException
	 */
	public byte[] getKey(int keyNumberToBeChanged, byte keyVersionNo)
			throws SmartCardException;

	/**
	 * Method to get a key diversified with the given UID.
	 * 
	 * @param uid
	 * @return
	 * @throws GeneralSecurityException
	 * @throws SmartCardException
	 */
	public byte[] getDiversifiedKey(int keyNumberToBeChanged, byte keyVersion,
			byte saltingSelector, byte[] uid) throws GeneralSecurityException,
			SmartCardException;

	/**
	 * Formats the given key entry with the given key type.
	 * 
	 * @param keyNumberToBeFormatted
	 * @param keyType
	 */
	public void formatKeyEntry(int keyNumberToBeFormatted, IKeyConstants.KeyType keyType)
			throws SmartCardException;

}

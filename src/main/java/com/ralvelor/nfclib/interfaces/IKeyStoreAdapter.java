package com.ralvelor.nfclib.interfaces;

public interface IKeyStoreAdapter {
	/**
	 * Method declartation for initializing the key store
	 */
	void initialize();
	/**
	 * Method declaration for storing the key in the key store
	 * @param keyIdentifier A string representing the key alias name
	 * @param data The IKeyData to be stored in the key store
	 */
	void setKey(String keyIdentifier, IKeyData data);
	/**
	 * Method declaration for returning the key from the key store
	 * @param keyIdentifier A string representing the key alias name
	 * @return data The IKeyData to be returned from the key store
	 */
	IKeyData getKey(String keyIdentifier);
};

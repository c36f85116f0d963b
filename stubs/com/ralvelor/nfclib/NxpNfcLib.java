package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.common.IKeyStore;

/**
 * Stands in for the Android entry com.ralvelor.nfclib.NxpNfcLib of 002_ralvelor as long as that
 * class is not compiled: only the members that compiled classes call. No activity is registered
 * through it. To be deleted when the entry itself is compiled.
 */
public final class NxpNfcLib {

	private static NxpNfcLib instance = null;
	// Key Store: Hardware/Software based
	private static IKeyStore keyStore = null;

	private NxpNfcLib() {
	}

	public static NxpNfcLib getInstance() {
		if (instance == null) {
			keyStore = new CustomModules().getKeyStore();
			instance = new NxpNfcLib();
		}
		return instance;
	}

	public final boolean isActivityRegistered() {
		return false;
	}

	/**
	 * Sets the key store that the library's classes read their keys from, as the entry does.
	 */
	public final void loadKeyStore(final IKeyStore keyStorePara) {
		keyStore = keyStorePara;
	}

	/**
	 * The key store last loaded, at first the software key store of the modules.
	 */
	public final IKeyStore getKeyStore() {
		return keyStore;
	}
}

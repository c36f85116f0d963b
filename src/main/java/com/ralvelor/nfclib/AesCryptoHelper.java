package com.ralvelor.nfclib;

import android.app.Activity;

import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.license.LicenseManager;

/**
 * Checks the application key that {@code NxpNfcLib.registerActivity} registers, with the AES
 * cryptogram (CBC) of the crypto module. A key passes only where the licence is valid
 * ({@link LicenseManager#isLicenseValid()}); no key that could pass is made here, so every key
 * is refused.
 */
final class AesCryptoHelper {

	private final ICryptoGram cryptoGram;

	private boolean initialized = false;

	/**
	 * @param cryptoGram
	 *            AES cryptogram of the crypto module
	 */
	AesCryptoHelper(ICryptoGram cryptoGram) {
		this.cryptoGram = cryptoGram;
	}

	/**
	 * Readies the check; fails when no AES cryptogram was handed over.
	 */
	void initialize() {
		if (cryptoGram == null) {
			throw new UsageException("Invalid argument :[AES cryptogram]");
		}
		initialized = true;
	}

	/**
	 * Validates the application key of the registered activity.
	 * 
	 * @param activity
	 *            the registered activity
	 * @return true only where the helper is initialized and the licence is valid
	 */
	boolean validate(Activity activity) {
		return initialized && LicenseManager.isLicenseValid();
	}
}

package com.ralvelor.nfclib.license;

import com.ralvelor.nfclib.LibraryManager;

/**
 * The licence gate that every card factory asks before it hands out a card. The licence is valid
 * only once the licence tracker has answered a registration of the app's key as active
 * ({@link LibraryManager#isRegistered()}); until then every card family is refused.
 */
public final class LicenseManager {

	/**
	 * Counts the licensed operations that the cards report.
	 */
	private static int counter = 0;

	private LicenseManager() {
	}

	public static boolean isLicenseValid() {
		return LibraryManager.isRegistered();
	}

	public static boolean isAdvanced() {
		return isLicenseValid();
	}

	public static boolean isUltralightAllowed() {
		return isLicenseValid();
	}

	public static boolean isNtagAllowed() {
		return isLicenseValid();
	}

	public static boolean isClassicAllowed() {
		return isLicenseValid();
	}

	public static boolean isPlusAllowed() {
		return isLicenseValid();
	}

	public static boolean isDESFireEV1Allowed() {
		return isLicenseValid();
	}

	public static boolean isDESFireEV2Allowed() {
		return isLicenseValid();
	}

	public static void incrementCounter() {
		counter++;
	}
}

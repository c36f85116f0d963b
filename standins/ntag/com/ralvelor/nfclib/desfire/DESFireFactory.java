/*
 * Build-time stand-in for com.ralvelor.nfclib.desfire.DESFireFactory (005_desfire), which the
 * DESFire family builds. NTagFactory.isTagNTAG413DNA calls it. Only the two members that call
 * uses; it refuses like every factory while the licence is invalid. Drop this file and its
 * <include> line once the DESFire family's DESFireFactory is in the build.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.license.LicenseManager;

public class DESFireFactory {

	private static DESFireFactory instance = null;

	DESFireFactory() {
	}

	public static DESFireFactory getInstance() {
		if (!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException("Licence is not valid.");
		}
		if (instance == null) {
			instance = new DESFireFactory();
		}
		return instance;
	}

	public boolean isCardNTag413DNA(CustomModules customModules) {
		return false;
	}
}

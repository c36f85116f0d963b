package com.ralvelor.nfclib;

/**
 * Stands in for the Android entry com.ralvelor.nfclib.NxpNfcLib of 002_ralvelor as long as that
 * class is not compiled: only the members that compiled classes call. No activity is registered
 * through it. To be deleted when the entry itself is compiled.
 */
public final class NxpNfcLib {

	private static NxpNfcLib instance = null;

	private NxpNfcLib() {
	}

	public static NxpNfcLib getInstance() {
		if (instance == null)
			instance = new NxpNfcLib();
		return instance;
	}

	public final boolean isActivityRegistered() {
		return false;
	}
}

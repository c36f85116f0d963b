package com.ralvelor.nfclib.desfire;

/**
 * State of the MIFARE Classic emulation of a DESFire EV3C card.
 */
public enum EV3CMFCState {
	Unlocked, Killed
}

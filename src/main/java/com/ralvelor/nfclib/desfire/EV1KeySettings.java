package com.ralvelor.nfclib.desfire;

/**
 * Base of the DESFire key settings (PICC and application level). Each kind gives its settings
 * as the bytes that the card's ChangeKeySettings and CreateApplication commands carry.
 */
public abstract class EV1KeySettings {

	/**
	 * @return the key settings as sent to the card
	 */
	public abstract byte[] toByteArray();
}

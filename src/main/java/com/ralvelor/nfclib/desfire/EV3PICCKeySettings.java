package com.ralvelor.nfclib.desfire;

/**
 * PICC master key settings of a DESFire EV3 card, read from the GetKeySettings answer.
 */
public class EV3PICCKeySettings extends EV1PICCKeySettings {

	public EV3PICCKeySettings(byte keySettings) {
		super(keySettings);
	}
}

package com.ralvelor.nfclib.classic;

import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

/**
 * Interface representing a MIFARE Classic EV1 Card (1K and 4K): a MIFARE Classic card that
 * also carries the NXP originality signature.
 *
 */
public interface IMFClassicEV1 extends IOriginalityChecker, IMFClassic {

	/**
	 * Checks the NXP originality signature of the card. The card must be connected through
	 * {@link #getReader()}; the check authenticates the signature sector, so the sector
	 * authenticated before is no longer.
	 *
	 * @return true if the signature of the card is verified with the NXP public key, else false
	 */
	@Override
	boolean doOriginalityCheck();
}

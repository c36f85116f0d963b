package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * 
 * Interface defining commands for NTag213F NTag216F cards. Extends
 * {@link INTag213215216} interface
 */
public interface INTag213F216F extends INTag213215216 {

	// Enables or disables sleep mode.
	public void enableSleepMode(boolean enable) throws SmartCardException, IOException;

	// Sets the field detect configuration.
	public void enableFieldConfiguration(NTag213F216F.FieldDetectConfig fieldDetectConfig)
			throws SmartCardException, IOException;

	/**
	 * A call to this function will make the card read-only.
	 * 
	 * @throws IOException
	 * @throws SmartCardException
	 * 
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException;

}

package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.hardware.HardwareKeyStore;

/**
 * Receives the key store on a connected SAM, or null when no SAM AV2 is connected.
 */
public interface IHardwareKeystoreConnectedCallback {

	void onHardwareKeyStoreConnected(HardwareKeyStore keyStore);
}

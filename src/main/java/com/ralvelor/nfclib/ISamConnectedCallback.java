package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.hardware.SamAV1;
import com.ralvelor.nfclib.keystore.hardware.SamAV2;

/**
 * Receives the SAM once the connection to it is made; the method called tells its version.
 */
public interface ISamConnectedCallback {

	void onSAMAv1Connected(SamAV1 sam);

	void onSAMAv2Connected(SamAV2 sam);
}

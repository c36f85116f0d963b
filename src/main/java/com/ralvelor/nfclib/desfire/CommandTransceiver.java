/*
 * Exchanges one ApduCommand2 and returns the resulting response status.
 */
package com.ralvelor.nfclib.desfire;

interface CommandTransceiver {
    ResponseStatus transceive(ApduCommand2 apduCommand2);
}

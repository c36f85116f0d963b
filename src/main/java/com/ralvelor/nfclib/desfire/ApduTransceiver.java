package com.ralvelor.nfclib.desfire;

/**
 * Sends one command APDU to the card and returns its response.
 */
interface ApduTransceiver {

	ResponseAPDU transceive(ApduCommand2 command);
}

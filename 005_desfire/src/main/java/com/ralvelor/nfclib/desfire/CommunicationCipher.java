/*
 * Enciphers an outgoing secure APDU, then deciphers the response paired with that command.
 */
package com.ralvelor.nfclib.desfire;

interface CommunicationCipher {
    SecureApduCommand encipherCommunicationData(SecureApduCommand secureApduCommand);
    ResponseStatus decipherCommunicationData(SecureApduCommand secureApduCommand, ResponseStatus responseStatus);
}

/*
 * Pass-through CommunicationCipher: each method returns the object it received, leaving command
 * and response bytes untouched.
 */
package com.ralvelor.nfclib.desfire;

class PlainCommunicationCipher implements CommunicationCipher {
    @Override
    public SecureApduCommand encipherCommunicationData(SecureApduCommand command) {
        return command;
    }

    @Override
    public ResponseStatus decipherCommunicationData(SecureApduCommand command, ResponseStatus response) {
        return response;
    }

}

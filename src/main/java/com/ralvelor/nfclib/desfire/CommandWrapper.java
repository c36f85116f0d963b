package com.ralvelor.nfclib.desfire;

/**
 * Secure messaging of the current session: protects each command before it is sent and checks
 * and unprotects its response.
 */
interface CommandWrapper {

	ApduCommand wrapCommand(ApduCommand command);

	ResponseAPDU unwrapResponse(ApduCommand command, ResponseAPDU response);
}

/*
 * Two-part handshake: initialize, build the part-1 command, turn its response into the part-2
 * step, handle the part-2 response with both random values, then derive session keys from them.
 */
package com.ralvelor.nfclib.desfire;

interface SecureMessagingHandler
{
	void initialize(byte keyNumber, byte[] keyData, Object parameters);
	ApduCommand2 generateSecureMessagingPart1Command(byte keyNumber, byte[] keyData, Object parameters);
	Object[] handleSecureMessagingPart1ResponseAndGeneratePart2Command(ResponseStatus responseStatus);
	void handleSecureMessagingPart2Response(byte[] randomA, byte[] randomB, ResponseStatus responseStatus);
	byte[] generateSessionKeysForSecureMessaging(byte[] randomA, byte[] randomB);
}

/*
 * Contract for a multi-step card command: build an APDU per format, feed each response back until
 * execution is over, then collect the result.
 */
package com.ralvelor.nfclib.desfire;

interface ApduCommand {
    boolean isExecutionOver();
    SecureApduCommand generateAPDU(MFPCard.APDUFormat apduFormat);
    void handleResponse(ResponseStatus responseStatus);
    boolean isAuthenticationRequired();
    MFPCard.CommunicationMode getCommandCommunicationMode(boolean isPlainCommunicationAllowed);
    MFPCard.CommunicationMode getResponseCommunicationMode(boolean isPlainCommunicationAllowed);
    Object returnResponse();
}

package com.ralvelor.nfclib.desfire;

/**
 * Contract of a command run by {@link CommandProcessor}: whether it needs authentication, the
 * next APDU, the communication modes of the command and of its response, the response handling
 * and the result.
 */
interface SessionHandler {

    boolean isCompleted();

    ApduCommand buildCommand();

    boolean requiresAuthentication();

    MFPCard.CommunicationMode getCommunicationMode(boolean isSessionEstablished);

    MFPCard.CommunicationMode getResponseCommunicationMode(boolean isSessionEstablished);

    void handleResponse(ResponseAPDU response);

    Object getExtraData();
}

/*
 * Runs one SessionHandler until it reports completion. It first rejects handlers that need
 * authentication when AuthSessionManager has no session. Each loop step builds an APDU, sets its
 * request and response modes from the current session state, and wraps it with the current
 * session. It then exchanges the APDU through ChainedTransceiver.INSTANCE2, unwraps the reply and
 * passes it to the handler. When the loop ends, it returns the handler's extra data.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

enum CommandProcessor {

    INS;
    
    private ApduTransceiver transceiver = ChainedTransceiver.INSTANCE2;
    private MFPCard.APDUFormat apduFormat = MFPCard.APDUFormat.ISO;

    final Object execute(SessionHandler sessionHandler) {
        
        if (sessionHandler.requiresAuthentication() && !AuthSessionManager.getInstance().isAuthenticated()) {
            throw new UsageException("Authentication required!!!");
        }
        
        while (!sessionHandler.isCompleted()) {
            
            ApduCommand cmd = sessionHandler.buildCommand();
            
            // The modes are set on the command before wrapping, so the session wrapper gets them
            // together with the APDU.
            cmd.requestCommMode = sessionHandler.getCommunicationMode(AuthSessionManager.getInstance().isAuthenticated());
            cmd.responseCommMode = sessionHandler.getResponseCommunicationMode(AuthSessionManager.getInstance().isAuthenticated());
            
            cmd = AuthSessionManager.getInstance().getSession().wrapCommand(cmd);
            
            ResponseAPDU resp = this.transceiver.transceive(cmd);
            
            // The reply is unwrapped against the same wrapped command that was sent.
            resp = AuthSessionManager.getInstance().getSession().unwrapResponse(cmd, resp);
            
            sessionHandler.handleResponse(resp);
        }
        
        return sessionHandler.getExtraData();
    }
}

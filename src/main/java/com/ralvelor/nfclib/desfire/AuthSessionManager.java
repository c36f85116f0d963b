/*
 * Holds, in one process-wide instance, the authentication state, the key context and the
 * CommandWrapper. CommandProcessor uses that wrapper to wrap every APDU and unwrap every reply.
 * The start and continue methods switch to secure messaging, while reset and resetIfKeyMatches
 * return to a PlainSession and drop the context. startAesAuth and continueLrpAuth need an existing
 * context, set by setAuthContext or startLrpAuth; without one they return and change nothing.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICryptoGram;

final class AuthSessionManager {
    
    private static final AuthSessionManager INSTANCE = new AuthSessionManager();
    
    /**
     * This is null whenever a reset has cleared the session.
     */
    private SecureSessionData authContext;
    private CommandWrapper session = new PlainSession();
    
    private MFPCard.AuthState authState = MFPCard.AuthState.NoAuth;
    
    static AuthSessionManager getInstance() {
        return INSTANCE;
    }
    
    final void setAuthContext(int keyNo, byte[] keyValue) {
        this.authContext = new SecureSessionData(keyNo, keyValue);
    }

    final void startAesAuth(byte[] serverChallenge, byte[] terminalChallenge, ICryptoGram crypto, ICryptoGram aes) {
        // With no context set, the call returns quietly and the state stays NoAuth.
        if(this.authContext == null) return;
        this.authState = MFPCard.AuthState.AESAuthMode;
        this.authContext.deriveSessionKeys(aes, serverChallenge, terminalChallenge);
        this.session = new SecureMessagingWrapper(this.authContext, crypto, aes);
    }
 
    
    final void startLrpAuth(int keyNo, byte[] serverChallenge, byte[] terminalChallenge, ICryptoGram lrpWrapper) {
        this.authContext = new SecureSessionData(keyNo, serverChallenge, terminalChallenge);
        
        this.authState = MFPCard.AuthState.LRPAuthMode;
        
        // The first LRP session is created with useInitialCounter. continueLrpAuth later replaces
        // it with one that does not use it.
        this.session = new SecureMessaging(this.authContext, lrpWrapper).useInitialCounter();
        
    }
    
    final void continueLrpAuth(byte encKey[],ICryptoGram lrpWrapper){
    	if(this.authContext == null) return;
    	
    	this.authState = MFPCard.AuthState.LRPAuthMode;
    	this.authContext.setSecureSessionMasterKeyLRP(encKey);
    	// A new wrapper is built so that it uses the context after the LRP master key has been
    	// set.
    	this.session = new SecureMessaging(this.authContext, lrpWrapper);
    
    }
    
    final CommandWrapper getSession() {
        return this.session;
    }
    
    final boolean isAuthenticated() {
        // Both NoAuth and Unknown count as not authenticated.
        return (authState != MFPCard.AuthState.NoAuth && authState != MFPCard.AuthState.Unknown);
    }
    
    final void resetIfKeyMatches(int keyNo) {
        // The session is cleared only when the current context uses the given key number; a
        // session under another key stays in place.
        if(this.authContext != null && this.authContext.getKeyNumber() == keyNo) {
            this.authState = MFPCard.AuthState.NoAuth;
            this.session = new PlainSession();
            this.authContext = null;
        }
    }
    
    final void reset() {
        this.authState = MFPCard.AuthState.NoAuth;
        this.session = new PlainSession();
        this.authContext = null;
    }
}

/*
 * Holds one shared authentication state for the card session: the current auth mode, the cipher
 * used for communication and the session keys. init must run before authenticateAes or
 * setLrpSessionKey, since both do nothing while no keys exist, whereas authenticateLrp builds its
 * own keys. Each successful authenticate call swaps the plain cipher for a secure one. reset
 * returns to NoAuth with a plain cipher and drops the keys, and invalidateForKey does so only for
 * the matching key number.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICryptoGram;

final class SessionState {
  private static final SessionState INSTANCE = new SessionState();
  
  /**
   * Gets the singleton SessionState instance.
   * 
   * @return the SessionState instance.
   */
  static SessionState getInstance() {
    return INSTANCE;
  }
  
  public MFPCard.AuthState getAuthState() {
    return authState;
  }
  
  /**
   * Starts in the same state that reset restores: NoAuth with a plain cipher.
   */
  private MFPCard.AuthState authState = MFPCard.AuthState.NoAuth;
  
  private CommunicationCipher session = new PlainCommunicationCipher();
  private SessionKeys keys;
  
  void init(int keyNumber, byte[] actual) {
    this.keys = new SessionKeys(keyNumber, actual);
  }
  
  void authenticateAes(final byte[] sessionKey1, final byte[] sessionKey2, final ICryptoGram cryptogram1,
      final ICryptoGram cryptogram2) {
    // Without a prior init there is nothing to fill in, so the call leaves mode and cipher
    // unchanged.
    if (this.keys == null) {
      return;
    }
    this.authState = MFPCard.AuthState.AESAuthMode;
    this.keys.setKeys(cryptogram2, sessionKey1, sessionKey2);
    this.session = new SecureChannel(this.keys, cryptogram1, cryptogram2);
  }
  
  void authenticateLrp(int keyNumber, byte[] data, byte[] sessionMasterKey,
      final ICryptoGram cryptogram) {
    this.keys = new SessionKeys(keyNumber, data, sessionMasterKey);
    this.authState = MFPCard.AuthState.LRPAuthMode;
    // The message counter starts at 1 here, while setLrpSessionKey builds its channel without
    // calling setCounter.
    this.session = new SecureMessaging(keys, cryptogram).setCounter(1);
  }
  
  void setLrpSessionKey(byte[] sessionKey, final ICryptoGram cryptogram) {
    if (this.keys == null) {
      return;
    }
    this.authState = MFPCard.AuthState.LRPAuthMode;
    
    this.keys.setSecureSessionMasterKeyLRP(sessionKey);
    this.session = new SecureMessaging(this.keys, cryptogram);
  }
  
  CommunicationCipher getSession() {
    return session;
  }
  
  boolean isAuthenticated() {
    // Unknown counts as unauthenticated, so only the other modes return true.
    return (authState != MFPCard.AuthState.NoAuth && authState != MFPCard.AuthState.Unknown);
  }
  
  void invalidateForKey(final int keyNumber) {
    // With keys for key 0, invalidateForKey(0) resets and invalidateForKey(1) keeps the session;
    // with no keys it never resets.
    if (this.keys != null && this.keys.getKeyNumber() == keyNumber) {
      this.reset();
    }
  }
  
  void reset() {
    authState = MFPCard.AuthState.NoAuth;
    session = new PlainCommunicationCipher();
    keys = null;
  }
}

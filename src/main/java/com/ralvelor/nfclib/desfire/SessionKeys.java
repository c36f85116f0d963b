/*
 * Holds the key material for one authentication: the key number, the data passed at construction,
 * an optional LRP master key, two session keys with key info derived from them, and a counter.
 * Both constructors reject null or empty data with a UsageException and start the counter at 0.
 * setKeys fills in the session keys later, and toString joins hex dumps of the fields with label
 * strings from a table that the class builds when it loads.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * represents a set of session keys for AES or LRP.
 */
class SessionKeys {
  
  private byte[] sessionKey1;
  private IKeyData keyInfo1;
  private byte[] sessionKey2;
  private IKeyData keyInfo2;
  private final int keyNumber;
  /**
   * Built once in the static block; its entries serve as exception messages and toString labels.
   */
  private static final String[] STRINGS;
  
  static {
    String[] encoded = {"", "", "", "", "", "", "", "", ""};
    STRINGS = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      STRINGS[i] = decode(encoded[i]);
    }
  }
  
  // XORs each character with a repeating five-value key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles with the position: characters 0 and 5 use 53, 1 and 6 use 9, 4 and 9 use
      // 33.
      switch (i % 5) {
        case 0:
          key = 53;
          break;
        case 1:
          key = 9;
          break;
        case 2:
          key = 124;
          break;
        case 3:
          key = 16;
          break;
        default:
          key = 33;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interned, so equal results share one String instance.
    return new String(chars).intern();
  }
  
  /**
   * Stores the caller's array itself, so later changes to it show through.
   */
  public void setSecureSessionMasterKeyLRP(byte[] secureSessionMasterKeyLRP) {
    this.masterKeyLrp = secureSessionMasterKeyLRP;
  }
  
  private final byte[] data;
  private byte[] masterKeyLrp;
  private int counter;
  
  SessionKeys(int keyNumber, final byte[] data) {
    if (null == data || data.length == 0) {
      throw new UsageException(STRINGS[8]);
    }
    // Kept by reference, unlike the session keys, which setKeys copies.
    this.data = data;
    counter = 0;
    masterKeyLrp = null;
    this.keyNumber = keyNumber;
  }
  
  /**
   * Used for LRP; masterKeyLrp is not checked and may be null.
   */
  SessionKeys(int keyNumber, final byte[] data, byte[] masterKeyLrp) {
    if (null == data || data.length == 0) {
      throw new UsageException(STRINGS[0]);
    }
    this.data = data;
    counter = 0;
    this.masterKeyLrp = masterKeyLrp;
    this.keyNumber = keyNumber;
  }
  
  IKeyData getKeyInfo1() {
    return keyInfo1;
  }
  
  IKeyData getKeyInfo2() {
    return keyInfo2;
  }
  
  void setKeys(final ICryptoGram cryptogram, final byte[] sessionKey1, final byte[] sessionKey2) {
    // Clones, so callers can't alter stored keys afterwards; key info is derived from the copies,
    // and a null key throws at clone.
    this.sessionKey1 = sessionKey1.clone();
    this.sessionKey2 = sessionKey2.clone();
    keyInfo1 = cryptogram.getKeyInfo(this.sessionKey1);
    keyInfo2 = cryptogram.getKeyInfo(this.sessionKey2);
  }
  
  byte[] getData() {
    return data;
  }
  
  @Override
  public String toString() {
    return STRINGS[1] + CustomModules.getUtility().byteToHexString(data) + STRINGS[6] + CustomModules.getUtility().byteToHexString(masterKeyLrp) + STRINGS[3] + counter + STRINGS[7]
        + CustomModules.getUtility().byteToHexString(sessionKey1) + STRINGS[5] + keyInfo1 + STRINGS[4] + CustomModules.getUtility().byteToHexString(sessionKey2) + STRINGS[2] + keyInfo2 + '}';
  }
  
  int getCounter() {
    return counter;
  }
  
  /**
   * There is no bound check, so past Integer.MAX_VALUE the counter wraps to a negative value.
   */
  void incrementCounter() {
    counter++;
  }
  
  byte[] getMasterKeyLrp() {
    return masterKeyLrp;
  }
  
  public int getKeyNumber() {
    return keyNumber;
  }
}

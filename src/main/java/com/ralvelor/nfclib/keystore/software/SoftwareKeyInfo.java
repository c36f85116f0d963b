/*
 * Holds the versioned key bytes for one software key-store entry. The constructor and setKeyType
 * size the entry from its key type, and the constructor fills it with zeroed buffers for versions
 * 0 to n-1. setKey and getKey find a buffer by its version number. setKeyType can add or drop
 * versions and resizes every buffer to the new key size.
 */
package com.ralvelor.nfclib.keystore.software;

import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.KeyInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class SoftwareKeyInfo extends KeyInfo {

    /**
     * keyData and keyNumbers are parallel lists: the version at index i of keyNumbers owns the
     * bytes at index i of keyData.
     */
    protected ArrayList<byte[]> keyData = null;
    protected ArrayList<Byte> keyNumbers = null;

    public SoftwareKeyInfo(IKeyConstants.KeyType kt, int kuc, int kn) {
        super(kt,kuc, kn);
        keyData = new ArrayList<byte[]>();
        keyNumbers = new ArrayList<Byte>();

        // For example, AES192 gives two 24-byte versions, while any type not listed falls to the
        // default of three 16-byte versions.
        switch (keyType) {
        case KEYSTORE_KEY_TYPE_AES192:
            keySize = 24;
            noOfVersions = 2;
            break;
        case KEYSTORE_KEY_TYPE_3K3DES:
            keySize = 24;
            noOfVersions = 2;
            break;
        case KEYSTORE_KEY_TYPE_MIFARE:
            keySize = 6;
            noOfVersions = 3;
            break;
        default:
            keySize = 16;
            noOfVersions = 3;
            break;

        }
        for (byte i = 0; i < noOfVersions; i++) {

            byte[] keyBuffer = new byte[keySize];
            Arrays.fill(keyBuffer, (byte) 0x00);
            keyData.add(keyBuffer);
            keyNumbers.add(i);
        }
    }

    /**
     * Stores the given array itself with no length check; an unknown version number leaves the
     * entry unchanged.
     */
    public void setKey(int kn, byte[] key) {
        for (int i = 0; i < keyNumbers.size(); i++) {
            byte given_kn = keyNumbers.get(i);
            if (given_kn == kn) {
                keyData.set(i, key);
                break;
            }
        }
    }

    /**
     * Returns null when no stored version equals kn.
     */
    public byte[] getKey(int kn) {
        for (int i = 0; i < keyNumbers.size(); i++) {
            Byte given_kn = keyNumbers.get(i);
            if (given_kn.byteValue() == kn) {
                return keyData.get(i);
            }
        }
        return null;
    }

    public void setKeyType(IKeyConstants.KeyType kt) {
        switch (kt) {
        case KEYSTORE_KEY_TYPE_AES192:
            noOfVersions = 2;
            keySize = 24;
            break;
        case KEYSTORE_KEY_TYPE_3K3DES:
            noOfVersions = 2;
            keySize = 24;
            break;
        case KEYSTORE_KEY_TYPE_MIFARE:
            noOfVersions = 3;
            keySize = 6;
            break;

        default:
            noOfVersions = 3;
            keySize = 16;

        }

        keyType = kt;
        // Reading index 0 relies on the list never being empty, which holds because every type
        // keeps at least two versions.
        if (keyNumbers.size() == noOfVersions && keyData.get(0).length == keySize) {
            return;
        }
        // Case of upgrading the keyType

        if (keyNumbers.size() <= noOfVersions) {
            // New versions are numbered by the current list size, so numbering stays 0..n-1; going
            // from 2 to 3 versions adds version 2.
            for (int i = 0, k = noOfVersions - keyNumbers.size(); i < k; i++) {

                keyNumbers.add((byte) keyNumbers.size());
                byte[] keyBuffer = new byte[keySize];
                Arrays.fill(keyBuffer, (byte) 0x00);
                keyData.add(keyBuffer);

            }
        } else {
            // during the time of down grading of the key type,
            // we have to pull out the extra key versions and the data
            // belongs to that key versions.
            for (int i = 0, k = keyNumbers.size() - noOfVersions; i < k; i++) {
                keyNumbers.remove(keyNumbers.size() - 1);
                keyData.remove(keyData.size() - 1);
            }
        }
        for (int i = 0; i < keyData.size(); i++) {
            // Arrays.copyOf truncates or zero-pads each buffer, so a 24-byte key cut to 16 keeps
            // its first 16 bytes.
            byte x[] = Arrays.copyOf(keyData.get(i), keySize);
            keyData.set(i, x);
        }

    }

    public void setKuc(int kuc){
    	refKucNo = kuc;
    }
}

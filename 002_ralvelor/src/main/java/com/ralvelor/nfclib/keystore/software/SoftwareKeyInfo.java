/*
 * Keeps key slots in memory, each a byte array paired with a version byte, where version 0 marks a
 * free slot. The key type sets the slot count and key length: two 24-byte slots for AES192 and
 * 3K3DES, three 6-byte slots for MIFARE, and three 16-byte slots otherwise. setKeyType reshapes
 * the existing slots to match a new type.
 */
package com.ralvelor.nfclib.keystore.software;

import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.KeyInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class SoftwareKeyInfo extends KeyInfo{

	protected ArrayList<byte[]> mKeys = null;
	protected ArrayList<Byte> mVersions = null;
	
	public SoftwareKeyInfo(IKeyConstants.KeyType keyType, int addSetting, int mRefKucNo) {
		super(keyType, addSetting, mRefKucNo);
		mKeys = new ArrayList<byte[]>();
		mVersions = new ArrayList<Byte>();
		
		switch (this.mKType) {
		case KEYSTORE_KEY_TYPE_AES192:
		case KEYSTORE_KEY_TYPE_3K3DES:
			mNoOfVersions = 2;
			mKeySize = 24;
			break;			
		case KEYSTORE_KEY_TYPE_MIFARE:
			mNoOfVersions = 3;
			mKeySize = 6;
			break;
		default:
			mNoOfVersions = 3;
			mKeySize = 16;
			break;
		}

		for (byte i = 0; i < mNoOfVersions; i++) {
			byte[] aBytes = new byte[mKeySize];
			Arrays.fill(aBytes, (byte) 0x00);
			mKeys.add(aBytes);
			//0 means version is invalid
			mVersions.add((byte) 0);
		}
	}
	
	/**
	 * Writes into the first slot whose version is 0 and tags it with iVersion cast to a byte. The
	 * array is stored as given and its length is not checked. If no slot is free, the call does
	 * nothing. Example: versions [0,0,0] become [5,0,0] after setKey(5, k).
	 */
	public void setKey(int iVersion,byte data[]){
		for (int version = 0; version < mVersions.size(); version++) {
			if(mVersions.get(version) == 0){
				mKeys.set(version, data);
				mVersions.set(version, (byte)iVersion);
				break;
			}
		}
	}
	
	/**
	 * Returns the key of the first slot whose version equals (byte) iVersion, or null if none
	 * matches; getKey(0) returns a free zero-filled slot when one exists.
	 */
	public byte[] getKey(int iVersion){
		for (int version = 0; version < mVersions.size(); version++) {
			if(mVersions.get(version) == (byte) iVersion){
				return mKeys.get(version);
			}
		}
		return null;
	}

	public void setKeyType(IKeyConstants.KeyType keyType) {

		switch (keyType) {
		
		case KEYSTORE_KEY_TYPE_AES192:
		case KEYSTORE_KEY_TYPE_3K3DES:
			mNoOfVersions = 2;
			mKeySize = 24;
			break;
		case KEYSTORE_KEY_TYPE_MIFARE:
			mNoOfVersions = 3;
			mKeySize = 6;
			break;
		default:
			mNoOfVersions = 3;
			mKeySize = 16;
			break;
		}

		this.mKType = keyType;

		if (mVersions.size() == mNoOfVersions && mKeys.get(0).length == mKeySize)
			return;

		// The count is only ever 2 or 3, so shrinking drops the last slot and growing appends one
		// slot with version 0, which leaves it free for setKey.
		if (mVersions.size() > mNoOfVersions) {
			int difference = mVersions.size() - mNoOfVersions;
			while (difference > 0) {
				mVersions.remove(mVersions.size() - 1);
				mKeys.remove(mKeys.size() - 1);
				difference--;
			}
		}

		else {
			int difference = (int) mNoOfVersions - mVersions.size();

			int iVersion = 0;
			while (difference > 0) {
				mVersions.add((byte) iVersion);
				byte[] aBytes = new byte[mKeySize];
				Arrays.fill(aBytes, (byte) 0x00);
				mKeys.add(aBytes);
				iVersion++;
				difference--;
			}
		}

		// Copies every key to mKeySize, cutting or zero-padding its tail; for example, a 16-byte
		// key becomes 24 bytes when switching to AES192.
		for (int i = 0; i < mKeys.size(); i++) {
			mKeys.set(i, Arrays.copyOf(mKeys.get(i), mKeySize));
		}

	}

	public void setKuc(int newKucNo) {
		mRefKucNo = newKucNo;
	}
	
	
}

/*
 * Holds one Key; anyone may set it, but only same-package code can read it.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IKeyData;

import java.security.Key;

public class KeyData implements IKeyData {
	
	private Key key;
	
	Key getKey(){
		return this.key;
	}

	public void setKey(Key key) {
		this.key = key;
	}
}

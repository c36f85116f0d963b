package com.ralvelor.nfclib.ndef;

/**
 * NFC Forum Type 4 tag formatting of a DESFire card.
 */
public interface IDESFireNdefSupport extends IType4NdefSupport {
}

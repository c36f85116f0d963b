/*
 * Adapts an Android NfcA connection to the library's IReader interface. It forwards each call and
 * rethrows IOException as ReaderException with the original cause and message. ATQA and SAK come
 * straight from the NfcA object, so unlike the IsoDep reader the constructor needs only the tag
 * technology.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

public class NfcAReader implements IReader {
    /**
     * The NfcA this reader was constructed with.
     */
    private NfcA nfcA = null;

    public NfcAReader(NfcA p_nfcA) {
	this.nfcA = p_nfcA;
    }

    @Override
    public void connect() throws ReaderException {
	try {
	    this.nfcA.connect();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public void close() throws ReaderException {
	try {
	    this.nfcA.close();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public boolean isConnected() {
	return this.nfcA.isConnected();
    }

    @Override
    public void setTimeout(long timeout) {
	// Narrowed to int because NfcA takes an int, so values beyond the int range wrap.
	this.nfcA.setTimeout((int) timeout);
    }

    @Override
    public long getTimeout() {
	return this.nfcA.getTimeout();
    }

    @Override
    public byte[] transceive(byte[] command) throws ReaderException {
	try {
	    return this.nfcA.transceive(command);
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
	ProtocolDetails protocolDetails = new ProtocolDetails();

	protocolDetails.atqa = this.nfcA.getAtqa();
	protocolDetails.maxTransceiveLength = this.nfcA
		.getMaxTransceiveLength();
	// Explicitly null because NfcA exposes no historical bytes, so callers must check before using
	// this field.
	protocolDetails.historicalBytes = null;
	protocolDetails.uid = this.nfcA.getTag().getId();
	protocolDetails.sak = this.nfcA.getSak();
	return protocolDetails;
    }
}

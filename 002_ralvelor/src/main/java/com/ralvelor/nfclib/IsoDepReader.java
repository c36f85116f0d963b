/*
 * Adapts an Android IsoDep connection to the library's IReader interface. Each call forwards to
 * IsoDep, and every IOException is rethrown as ReaderException with the original cause and
 * message. ATQA and SAK are not read from IsoDep but kept from construction. getProtocolDetails
 * merges them with the historical bytes, UID and maximum transceive length, which it reads from
 * the tag at call time.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

public class IsoDepReader implements IReader {
    /**
     * The tag, ATQA and SAK this reader was constructed with.
     */
    private byte[] atqa = null;
    /**
     * The -1 is overwritten by the constructor before any method can read it.
     */
    private short sak = -1;
    private IsoDep isoDep = null;

    public IsoDepReader(IsoDep isodep, byte[] atqa, short sak) {
	this.isoDep = isodep;
	this.atqa = atqa;
	this.sak = sak;
    }

    @Override
    public void connect() throws ReaderException {
	try {
	    this.isoDep.connect();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public void close() throws ReaderException {
	try {
	    this.isoDep.close();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public boolean isConnected() {
	return this.isoDep.isConnected();
    }

    @Override
    public void setTimeout(long timeout) {
	// The cast keeps only the low 32 bits, so a timeout above Integer.MAX_VALUE wraps to a
	// different, possibly negative, value before IsoDep sees it.
	this.isoDep.setTimeout((int) timeout);
    }

    @Override
    public long getTimeout() {
	return this.isoDep.getTimeout();
    }

    @Override
    public byte[] transceive(byte[] command) throws ReaderException {
	try {
	    return this.isoDep.transceive(command);
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
	ProtocolDetails protocolDetails = new ProtocolDetails();

	protocolDetails.atqa = this.atqa;
	protocolDetails.historicalBytes = this.isoDep
		.getHistoricalBytes();
	protocolDetails.uid = this.isoDep.getTag().getId();
	protocolDetails.maxTransceiveLength = this.isoDep
		.getMaxTransceiveLength();
	protocolDetails.sak = this.sak;
	return protocolDetails;
    }
}

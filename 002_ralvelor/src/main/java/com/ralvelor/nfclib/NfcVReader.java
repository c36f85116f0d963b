/*
 * Adapts an Android NfcV connection to the library's IReader interface. It forwards connect, close
 * and transceive and rethrows IOException as ReaderException. This reader offers no way to set or
 * read a timeout. Its protocol details carry NfcV's response flags and DSFID in place of ATQA and
 * SAK, which are left unassigned.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcV;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

public class NfcVReader implements IReader {
    /**
     * The NfcV this reader was constructed with.
     */
    private NfcV nfcV = null;

    public NfcVReader(NfcV p_nfcV) {
	this.nfcV = p_nfcV;
    }

    @Override
    public void connect() throws ReaderException {
	try {
	    this.nfcV.connect();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public void close() throws ReaderException {
	try {
	    this.nfcV.close();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public boolean isConnected() {
	return this.nfcV.isConnected();
    }

    @Override
    public void setTimeout(long timeout) {
	// Throws an unchecked RuntimeException rather than ReaderException. Code that calls setTimeout
	// on any IReader is therefore not forced to handle it, and fails at run time when given this
	// reader.
	throw new RuntimeException(
		"NFC V Reader does not support setTimeOut functionality");
    }

    @Override
    public long getTimeout() {
	throw new RuntimeException(
		"NFC V Reader does not support getTimeOut functionality");
    }

    @Override
    public byte[] transceive(byte[] command) throws ReaderException {
	try {
	    return this.nfcV.transceive(command);
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
	ProtocolDetails protocolDetails = new ProtocolDetails();
	protocolDetails.maxTransceiveLength=this.nfcV.getMaxTransceiveLength();
	protocolDetails.nfcVResponseFlags = this.nfcV.getResponseFlags();
	protocolDetails.historicalBytes = null;
	protocolDetails.dsfid = this.nfcV.getDsfId();
	protocolDetails.uid = this.nfcV.getTag().getId();
	return protocolDetails;
    }
}

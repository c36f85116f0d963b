package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * IReader over Android NfcA. Each IOException is rethrown as ReaderException with the original as
 * cause.
 */
public class NfcAReader implements IReader {
    /**
     * Static: the NfcA from the most recently constructed reader is used by all instances.
     */
    private static NfcA nfcA = null;

    public NfcAReader(NfcA p_nfcA) {
	NfcAReader.nfcA = p_nfcA;
    }

    @Override
    public void connect() throws ReaderException {
	try {
	    NfcAReader.nfcA.connect();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public void close() throws ReaderException {
	try {
	    NfcAReader.nfcA.close();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public boolean isConnected() {
	return NfcAReader.nfcA.isConnected();
    }

    @Override
    public void setTimeout(long timeout) {
	// The long is cast to int, so values above Integer.MAX_VALUE wrap around.
	NfcAReader.nfcA.setTimeout((int) timeout);
    }

    @Override
    public long getTimeout() {
	return NfcAReader.nfcA.getTimeout();
    }

    @Override
    public byte[] transceive(byte[] command) throws ReaderException {
	try {
	    return NfcAReader.nfcA.transceive(command);
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
	ProtocolDetails protocolDetails = new ProtocolDetails();

	protocolDetails.atqa = NfcAReader.nfcA.getAtqa();
	protocolDetails.maxTransceiveLength = NfcAReader.nfcA
		.getMaxTransceiveLength();
	// NfcA gives no historical bytes, so this stays null; ATQA and SAK are read from the tag
	// itself.
	protocolDetails.historicalBytes = null;
	protocolDetails.uid = NfcAReader.nfcA.getTag().getId();
	protocolDetails.sak = NfcAReader.nfcA.getSak();
	return protocolDetails;
    }
}

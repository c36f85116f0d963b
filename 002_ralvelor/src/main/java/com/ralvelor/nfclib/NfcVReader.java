package com.ralvelor.nfclib;

import android.nfc.tech.NfcV;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * IReader over Android NfcV. Transceive errors become ReaderException; timeouts are not supported.
 */
public class NfcVReader implements IReader {
    /**
     * Static: the NfcV from the most recently constructed reader is used by all instances.
     */
    private static NfcV nfcV = null;

    public NfcVReader(NfcV p_nfcV) {
	NfcVReader.nfcV = p_nfcV;
    }

    @Override
    public void connect() throws ReaderException {
	try {
	    NfcVReader.nfcV.connect();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public void close() throws ReaderException {
	try {
	    NfcVReader.nfcV.close();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public boolean isConnected() {
	return NfcVReader.nfcV.isConnected();
    }

    @Override
    public void setTimeout(long timeout) {
	// An unchecked RuntimeException, not ReaderException, so callers catching only ReaderException
	// will not catch it.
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
	    return NfcVReader.nfcV.transceive(command);
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
	// ATQA and SAK are not set for NfcV; response flags and DSFID are filled instead.
	ProtocolDetails protocolDetails = new ProtocolDetails();
	protocolDetails.maxTransceiveLength=NfcVReader.nfcV.getMaxTransceiveLength();
	protocolDetails.nfcVResponseFlags = NfcVReader.nfcV.getResponseFlags();
	protocolDetails.historicalBytes = null;
	protocolDetails.dsfid = NfcVReader.nfcV.getDsfId();
	protocolDetails.uid = NfcVReader.nfcV.getTag().getId();
	return protocolDetails;
    }
}

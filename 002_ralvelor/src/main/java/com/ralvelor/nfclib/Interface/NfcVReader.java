/*
 * Wraps an Android NfcV tag as an IReader. Connect, close and transceive pass through, with each
 * IOException rethrown as ReaderException. Both timeout methods instead throw an unchecked
 * RuntimeException, so callers must either avoid them or catch it.
 */
package com.ralvelor.nfclib.Interface;

import android.nfc.tech.NfcV;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

public class NfcVReader implements IReader{
	/**
	 * The tag given to this NfcVReader instance.
	 */
	private NfcV nfcV = null;

	public NfcVReader(NfcV nfcV){
		this.nfcV=nfcV;
	}
	@Override
	public void connect() throws ReaderException {
		try {
			nfcV.connect();
		} catch (IOException e) {
			throw new ReaderException(e, e.getMessage());
		}
	}

	@Override
	public void close() throws ReaderException {
		try {
			nfcV.close();
		} catch (IOException e) {
			throw new ReaderException(e, e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {
		return nfcV.isConnected();
	}

	@Override
	public void setTimeout(long timeout) {
		throw new RuntimeException("NFC V Reader does not support setTimeOut functionality");
	}

	@Override
	public long getTimeout() {
		throw new RuntimeException("NFC V Reader does not support getTimeOut functionality");
	}

	@Override
	public byte[] transceive(byte[] dataIn) throws ReaderException {
		try {
			return nfcV.transceive(dataIn);
		} catch (IOException e) {
			throw new ReaderException(e, e.getMessage());
		}
	}

	/**
	 * Fills the NfcV-specific fields, response flags and DSFID, rather than ATQA and SAK, which
	 * keep whatever ProtocolDetails starts with. Historical bytes are set to null explicitly.
	 */
	@Override
	public ProtocolDetails getProtocolDetails() {
		ProtocolDetails protocolDetails = new ProtocolDetails();
		
		protocolDetails.maxTransceiveLength = nfcV.getMaxTransceiveLength();
		protocolDetails.nfcVResponseFlags = nfcV.getResponseFlags();
		protocolDetails.historicalBytes = null;
		protocolDetails.dsfid = nfcV.getDsfId();
		protocolDetails.uid = nfcV.getTag().getId();
		return protocolDetails;
	}

}

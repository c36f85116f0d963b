/*
 * Wraps an Android NfcA tag as an IReader, passing each call through to the tag and rethrowing
 * each IOException as ReaderException with the same message.
 */
package com.ralvelor.nfclib.Interface;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

public class NfcAReader implements IReader{
	/**
	 * The tag given to this NfcAReader instance.
	 */
	private NfcA nfcA = null;

	public NfcAReader(NfcA nfcA) {
		this.nfcA=nfcA;
	}

	@Override
	public void connect() throws ReaderException {
		try {
			nfcA.connect();
		} catch (IOException e) {
			throw new ReaderException(e, e.getMessage());
		}
	}

	@Override
	public void close() throws ReaderException {
		try {
			nfcA.close();
		} catch (IOException e) {
			throw new ReaderException(e, e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {
		return nfcA.isConnected();
	}

	@Override
	public void setTimeout(long timeout) {
		// Narrowing to int wraps values above Integer.MAX_VALUE instead of clamping them.
		nfcA.setTimeout((int)timeout);
	}

	@Override
	public long getTimeout() {
		return nfcA.getTimeout();
	}

	@Override
	public byte[] transceive(byte[] dataIn) throws ReaderException {
		try {
			return nfcA.transceive(dataIn);
		} catch (IOException e) {
			throw new ReaderException(e, e.getMessage());
		}
	}

	/**
	 * Every field here is read from the tag itself, ATQA and SAK included, unlike the IsoDep
	 * reader, which stores those two. Historical bytes are set to null because NfcA offers none.
	 */
	@Override
	public ProtocolDetails getProtocolDetails() {
		ProtocolDetails protocolDetails = new ProtocolDetails();
		
		protocolDetails.atqa = nfcA.getAtqa();
		protocolDetails.maxTransceiveLength = nfcA.getMaxTransceiveLength();
		protocolDetails.historicalBytes = null;
		protocolDetails.uid = nfcA.getTag().getId();
		protocolDetails.sak = nfcA.getSak();
		return protocolDetails;
	}
}

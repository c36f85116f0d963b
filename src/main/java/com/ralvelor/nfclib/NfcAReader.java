/*
 * Adapts Android's NfcA tag technology to the IReader interface for ISO 14443-3 tags. Connect,
 * close, transceive and timeout calls pass straight to the wrapped NfcA, and any IOException is
 * rethrown as NxpNfcLibException. Protocol details are read from the tag once and cached.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * NFC A interface, this class implements generalized methods of IReader interface
 * required to perform transactions for ISO14443-3 tags on Android 
 */
public class NfcAReader implements IReader {

	private NfcA nfcA = null;

	private ProtocolDetails protocolDetails = null;

	/**
	 * Constructor
	 *  @param nfcA
	 *            NfcA Object required to interact
	 */
	public NfcAReader(NfcA nfcA) {
		this.nfcA = nfcA;
	}

	@Override
	public void connect() 
	{
		try {
			nfcA.connect();
		} catch (IOException e) {
			// Only the IOException's message is passed on, not the exception itself.
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public void close() 
	{
		try {
			nfcA.close();
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public boolean isConnected() 
	{
		return nfcA.isConnected();
	}

	@Override
	public long getTimeout() 
	{
		return nfcA.getTimeout();
	}

	@Override
	public void setTimeout(long timeoutInMillis) 
	{
		// NfcA takes its timeout as an int, so the long is narrowed here.
		nfcA.setTimeout((int) timeoutInMillis);
	}

	@Override
	public byte[] transceive(byte[] cmdApdu) 
	{
		try {
			return nfcA.transceive(cmdApdu);
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		// Filled on the first call only; later calls return the same object without querying the
		// tag again.
		if (protocolDetails == null) {
			protocolDetails = new ProtocolDetails();
			protocolDetails.atqa = nfcA.getAtqa();
			protocolDetails.maxTransceiveLength = nfcA
					.getMaxTransceiveLength();
			// NfcA exposes no historical bytes, so this stays null.
			protocolDetails.historicalBytes = null;
			protocolDetails.uid = nfcA.getTag().getId();
			protocolDetails.sak = nfcA.getSak();
			return protocolDetails;
		} else {
			return protocolDetails;
		}
	}

}

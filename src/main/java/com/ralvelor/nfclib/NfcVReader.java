/*
 * Adapts Android's NfcV tag technology to the IReader interface for ISO 15693 tags. Connect, close
 * and transceive pass straight to the wrapped NfcV, and any IOException is rethrown as
 * NxpNfcLibException. Both timeout methods always throw, so callers must not rely on timeouts with
 * this reader. Protocol details are read once and cached.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcV;

import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * NFC V interface of ISO 15693, this class implements generalized methods of IReader interface
 * required to perform transactions for ISO15693 tags on Android
 */
public class NfcVReader implements IReader {

	private NfcV nfcV = null;

	private ProtocolDetails protocolDetails = null;

	/**
	 * Constructor
	 * 
	 * @param nfcV
	 *            NfcV Object required to interact
	 */
	public NfcVReader(NfcV nfcV) {
		this.nfcV = nfcV;
	}

	@Override
	public void connect() 
	{
		try {
			nfcV.connect();
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public void close() 
	{
		try {
			nfcV.close();
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public boolean isConnected() 
	{

		return nfcV.isConnected();
	}

	@Override
	public long getTimeout() {
		// Reading the timeout throws NxpNfcLibException, while setting it throws
		// NotSupportedException, so callers catching one type will not catch the other.
		throw new NxpNfcLibException(
				"NFC V Reader does not support getTimeOut functionality");
	}

	@Override
	public void setTimeout(long timeoutInMillis) {
		throw new NotSupportedException(
				"NFC V Reader does not support setTimeOut functionality");
	}

	@Override
	public byte[] transceive(byte[] cmdApdu) {
		try {
			return nfcV.transceive(cmdApdu);
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		// Built on the first call and then reused. Unlike the NFC-A readers, ATQA and SAK are not
		// set here; response flags and DSFID are set instead.
		if (protocolDetails == null) {
			protocolDetails = new ProtocolDetails();
			protocolDetails.maxTransceiveLength = nfcV
					.getMaxTransceiveLength();
			protocolDetails.nfcVResponseFlags = nfcV.getResponseFlags();
			protocolDetails.historicalBytes = null;
			protocolDetails.dsfid = nfcV.getDsfId();
			protocolDetails.uid = nfcV.getTag().getId();
			return protocolDetails;
		} else {
			return protocolDetails;
		}
	}

}

/*
 * Adapts a MifareClassic handle to IReader, passing connect, close, timeout and transceive through
 * and wrapping IOException in NxpNfcLibException. MFClassic builds one over its own handle, so
 * both objects see the same connection state.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

public class MFClassicReader implements IReader {

    protected MifareClassic mfClassic = null;

    public MFClassicReader(MifareClassic tech){
    	mfClassic = tech;
    }
    
	@Override
	public void close() {
		try {
			mfClassic.close();
		} catch (IOException e) {
			// Only the message is kept here, while connect and transceive also pass the
			// IOException on as the cause.
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public void connect() {
		try {
			mfClassic.connect();
		} catch (IOException e) {
			throw new NxpNfcLibException(e,e.getMessage());
		}
	}

	@Override
	public long getTimeout() {
		return mfClassic.getTimeout();
	}

	@Override
	public void setTimeout(long timeout) {
		 // The long is cast to int, so values above Integer.MAX_VALUE wrap around.
		 mfClassic.setTimeout((int)timeout);
	}

	@Override
	public boolean isConnected() {
		return mfClassic.isConnected();
	}

	@Override
	public byte[] transceive(byte[] data) {
		try {
			return mfClassic.transceive(data);
		} catch (IOException e) {
			throw new NxpNfcLibException(e,e.getMessage());
		}
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		ProtocolDetails protocolDetails = new ProtocolDetails();
		protocolDetails.maxTransceiveLength = mfClassic.getMaxTransceiveLength();
		// No historical bytes are reported, and the uid is read from the tag on each call.
		protocolDetails.historicalBytes = null;
		protocolDetails.uid = mfClassic.getTag().getId();
		return protocolDetails;
	}
}

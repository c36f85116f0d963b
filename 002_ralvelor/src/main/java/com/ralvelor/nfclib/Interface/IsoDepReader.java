/*
 * Wraps an Android IsoDep tag as an IReader. Connect, close, transceive and timeout calls pass
 * straight to the tag, and each IOException is rethrown as ReaderException with the same message.
 * ATQA and SAK are not read from the tag; they are kept from the constructor and merged with live
 * tag values in getProtocolDetails.
 */
package com.ralvelor.nfclib.Interface;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

public class IsoDepReader implements IReader {
	/**
	 * The tag, ATQA and SAK given to this IsoDepReader instance.
	 */
	private IsoDep isoDep = null;
	private byte[] atqa = null;
	private short sak = -1;

	public IsoDepReader(IsoDep isoDep, byte[] atqa, short sak) {
		this.isoDep = isoDep;
		this.atqa = atqa;
		this.sak = sak;
	}

	@Override
	public void connect() throws ReaderException {
		try {
			isoDep.connect();
		} catch (IOException e) {
			throw new ReaderException(e, e.getMessage());
		}

	}

	@Override
	public void close() throws ReaderException {
		try {
			isoDep.close();
		} catch (IOException e) {
			throw new ReaderException(e, e.getMessage());
		}

	}

	@Override
	public boolean isConnected() {
		return isoDep.isConnected();
	}

	@Override
	public void setTimeout(long timeout) {
		// The long is narrowed to int, so a value above Integer.MAX_VALUE wraps around instead of
		// being clamped.
		isoDep.setTimeout((int)timeout);
	}

	@Override
	public long getTimeout() {
		return isoDep.getTimeout();
	}

	@Override
	public byte[] transceive(byte[] dataIn) throws ReaderException {
		try {
			return isoDep.transceive(dataIn);
		} catch (IOException e) {
			throw new ReaderException(e, e.getMessage());
		}

	}

	/**
	 * Builds a new ProtocolDetails on each call: historical bytes, UID and maximum transceive
	 * length are read from the tag at that moment, while ATQA and SAK come from the stored fields.
	 */
	@Override
	public ProtocolDetails getProtocolDetails() {
		ProtocolDetails protocolDetails = new ProtocolDetails();
		protocolDetails.atqa = atqa;
		protocolDetails.historicalBytes = isoDep.getHistoricalBytes();
		protocolDetails.uid = isoDep.getTag().getId();
		protocolDetails.maxTransceiveLength = isoDep.getMaxTransceiveLength();
		protocolDetails.sak = sak;
		return protocolDetails;
	}

}

package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * IReader over Android IsoDep. Each IOException is rethrown as ReaderException with the original
 * as cause.
 */
public class IsoDepReader implements IReader {
    /**
     * Static fields: constructing another reader replaces the tag, ATQA and SAK used by every
     * existing instance.
     */
    private static byte[] atqa = null;
    private static short sak = -1;
    private static IsoDep isoDep = null;

    public IsoDepReader(IsoDep isodep, byte[] atqa, short sak) {
	IsoDepReader.isoDep = isodep;
	IsoDepReader.atqa = atqa;
	IsoDepReader.sak = sak;
    }

    @Override
    public void connect() throws ReaderException {
	try {
	    IsoDepReader.isoDep.connect();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public void close() throws ReaderException {
	try {
	    IsoDepReader.isoDep.close();
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public boolean isConnected() {
	return IsoDepReader.isoDep.isConnected();
    }

    @Override
    public void setTimeout(long timeout) {
	// The long is cast to int, so values above Integer.MAX_VALUE wrap around.
	IsoDepReader.isoDep.setTimeout((int) timeout);
    }

    @Override
    public long getTimeout() {
	return IsoDepReader.isoDep.getTimeout();
    }

    @Override
    public byte[] transceive(byte[] command) throws ReaderException {
	try {
	    return IsoDepReader.isoDep.transceive(command);
	} catch (IOException e) {
	    throw new ReaderException(e, e.getMessage());
	}
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
	ProtocolDetails protocolDetails = new ProtocolDetails();

	// ATQA and SAK come from the constructor; historical bytes, UID and maximum length are read
	// from the tag.
	protocolDetails.atqa = IsoDepReader.atqa;
	protocolDetails.historicalBytes = IsoDepReader.isoDep
		.getHistoricalBytes();
	protocolDetails.uid = IsoDepReader.isoDep.getTag().getId();
	protocolDetails.maxTransceiveLength = IsoDepReader.isoDep
		.getMaxTransceiveLength();
	protocolDetails.sak = IsoDepReader.sak;
	return protocolDetails;
    }
}

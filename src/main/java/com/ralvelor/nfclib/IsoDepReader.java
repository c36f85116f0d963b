package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * Isodep interface of ISO 14443-4, corresponds to IsoDep of Android, this class
 * implements generalized methods of IReader interface required to perform
 * transactions for ISO14443-4 tags on Android
 */
public class IsoDepReader implements IReader {

	private byte atqa[] = null;
	private short sak = -1;
	private IsoDep isoDep = null;


	private ProtocolDetails protocolDetails = null;

	/**
	 * Constructor
	 * 
	 * @param isoDep
	 *            IsoDep Object required to interact
	 * @param atqa
	 *            byte array of ATQA
	 * @param sak
	 *            short value of sak
	 */

	public IsoDepReader(IsoDep isoDep, byte atqa[], short sak) {
		this.isoDep = isoDep;
		this.atqa = atqa;
		this.sak = sak;
	}

	@Override
	public void connect() 
	{
		try {
			isoDep.connect();
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public void close() {
		try {
			isoDep.close();
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public boolean isConnected() 
	{
		return isoDep.isConnected();
	}

	@Override
	public long getTimeout() 
	{
		return isoDep.getTimeout();
	}

	@Override
	public void setTimeout(long timeoutInMillis) 
	{
		isoDep.setTimeout((int) timeoutInMillis);
	}

	@Override
	public byte[] transceive(byte[] cmdApdu) 
	{
		try {
			return isoDep.transceive(cmdApdu);
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}

	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		if (protocolDetails == null) {
			protocolDetails = new ProtocolDetails();
			protocolDetails.atqa = atqa;
			protocolDetails.historicalBytes = isoDep.getHistoricalBytes();
			protocolDetails.uid = isoDep.getTag().getId();
			protocolDetails.maxTransceiveLength = isoDep
					.getMaxTransceiveLength();
			protocolDetails.sak = sak;
			return protocolDetails;
		} else {
			return protocolDetails;
		}
	}

}

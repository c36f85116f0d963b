/*
 * Sends command APDUs through an IReader and connects lazily on the first exchange.
 */
package com.ralvelor.nfclib.Interface;

import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IReader;

public class AndroidApduHandler implements IApduHandler {

	private IReader reader = null;

	public AndroidApduHandler(IReader reader) {
		this.reader = reader;

	}

	@Override
	public byte[] apduExchange(byte[] cmdBytes) {
		byte[] result = null;

			if (!reader.isConnected()) {
				reader.connect();
				// A timeout of 500 is tried only right after a fresh connect. Any failure is
				// swallowed, so readers without timeout support still exchange APDUs.
				try {
					reader.setTimeout(500L);
				} catch (Throwable t) {
				}

			}
			// A reader error (NxpNfcLibException) reaches the caller unchanged.
			result = reader.transceive(cmdBytes);
		return result;
	}

	public IReader getReader() {
		return reader;
	}

}

package com.ralvelor.nfclib.Interface;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * Adapts an IReader to IApduHandler, connecting the reader on the first exchange that finds it
 * closed.
 */
public class AndroidApduHandler implements IApduHandler {

	private IReader reader = null;

	public AndroidApduHandler(IReader reader) {
		this.reader = reader;

	}

	@Override
	public byte[] apduExchange(byte[] cmdBytes) throws IOException {
		byte[] result = null;

		try {
			if (!reader.isConnected()) {
				reader.connect();
				try {
					// Set only right after a fresh connect. Any failure is swallowed because
					// NfcVReader throws from setTimeout, and exchanges must still proceed on it.
					reader.setTimeout(500L);
				} catch (Throwable t) {
				}

			}
			result = reader.transceive(cmdBytes);
		} catch (ReaderException e) {
			// Only ReaderException is mapped to IOException. Runtime exceptions from the reader
			// pass through unchanged.
			throw new IOException();
		}
		return result;
	}

	public IReader getReader() {
		return reader;
	}

}

/*
 * Declares a link to a card reader: connect, send raw command bytes with transceive and receive
 * the reply, query connection state and close, with an adjustable timeout.
 */
package com.ralvelor.nfclib.sysinterfaces;

import com.ralvelor.nfclib.Interface.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;

public interface IReader
{
	void connect() throws ReaderException;

	void close() throws ReaderException;

	boolean isConnected();
	
	void setTimeout(long timeout);
	
	long getTimeout();

	byte[] transceive(byte[] input) throws ReaderException;

	ProtocolDetails getProtocolDetails();
}

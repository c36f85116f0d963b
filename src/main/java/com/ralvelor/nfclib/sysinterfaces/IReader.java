/*
 * Defines a reader link: connect, exchange raw command bytes through transceive, and close, with a
 * settable timeout and protocol details.
 */
package com.ralvelor.nfclib.sysinterfaces;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;

public interface IReader 
{
	public void connect() throws ReaderException;
	public void close() throws ReaderException;
	public boolean isConnected();
	public void setTimeout(long timeout);
	public long getTimeout( );
	public byte[] transceive(byte[] command) throws ReaderException;
	public ProtocolDetails getProtocolDetails();
}

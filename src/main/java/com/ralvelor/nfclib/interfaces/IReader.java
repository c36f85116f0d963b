/*
 * Reader link that is opened with connect, exchanges raw command bytes through transceive under a
 * settable timeout, and is released with close.
 */
package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.ProtocolDetails;

public interface IReader
{
	public void connect();
	public void close();
	public boolean isConnected();
	public void setTimeout(long l);
	public long getTimeout();
	public byte[] transceive(byte[] cmd);
	public ProtocolDetails getProtocolDetails();
};

package com.ralvelor.nfclib.interfaces;

/**
 * Exchanges command and response APDUs with the card through a reader.
 */
public interface IApduHandler
{
	byte[] apduExchange(byte[] command);

	IReader getReader();
}

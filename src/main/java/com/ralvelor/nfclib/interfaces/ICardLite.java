/*
 * Card access by page: write data, read a byte count, authenticate a page, and expose the
 * underlying reader.
 */
package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.CardType;

public interface ICardLite{

	public IReader getReader();
	public void write(int page, byte[] data);
	public byte[] read(int page, int bytesCount);
	public void authenticate(int page, byte[] data);
	public CardType getCardType();
}

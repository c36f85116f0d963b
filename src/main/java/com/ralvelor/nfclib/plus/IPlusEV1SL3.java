package com.ralvelor.nfclib.plus;

/**
 * MIFARE Plus EV1 card in security level 3: the EV1 commands and the security level 3 commands.
 */
public interface IPlusEV1SL3 extends IPlusEV1, IPlusSL3 {

	/**
	 * Commits the reader ID of the terminal to the card.
	 * @param recordNumber record number, sent as 2 bytes
	 * @param readerID the reader ID
	 */
	public void commitReaderID(int recordNumber, byte[] readerID);
}

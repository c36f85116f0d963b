/*
 * Reports malformed NDEF data as a library exception that carries only a message.
 */
package com.ralvelor.nfclib.ndef;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * Malformed NDEF data.
 */
public class FormatException extends NxpNfcLibException {

	private static final long serialVersionUID = 1L;

	/**
	 * Passes the message straight to the base exception.
	 */
	public FormatException(String message) {
		super(message);
	}
}

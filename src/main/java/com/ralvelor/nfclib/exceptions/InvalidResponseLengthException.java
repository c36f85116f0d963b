package com.ralvelor.nfclib.exceptions;

/**
 * Exception signalling that Terminal has received invalid length of response from
 *  PICC. 
 * 
 *
 */
public class InvalidResponseLengthException extends NxpNfcLibException {
	/**
	 * Unchecked, so a bad response length propagates unless a caller catches it explicitly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for class.
	 * 
	 * @param message specific message as per exception origin.
	 */
	public InvalidResponseLengthException(String message) {
		super(message);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 */
	public InvalidResponseLengthException(Throwable t) {
		super(t);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 * @param message specific message as per exception origin.
	 */
	public InvalidResponseLengthException(Throwable t, String message) {
		// The cause comes first, and the base class reorders it into RuntimeException's (message,
		// cause).
		super(t, message);
	}
	
}

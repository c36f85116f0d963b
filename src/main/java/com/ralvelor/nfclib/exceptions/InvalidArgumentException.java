package com.ralvelor.nfclib.exceptions;

/**
 * Exception signalling that one or many of the arguments passed to the 
 * api/function is invalid.
 *
 */


public class InvalidArgumentException extends NxpNfcLibException {
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Static and public, so this is one process-wide setting, not an option of each exception.
	 */
	public static boolean traceEnabled = false;
	
	/**
	 * Constructor for class.
	 * 
	 * @param message specific message as per exception origin.
	 */
	public InvalidArgumentException(String message) {
		super(message);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 */
	public InvalidArgumentException(Throwable t) {
		super(t);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 * @param message specific message as per exception origin.
	 */
	public InvalidArgumentException(Throwable t, String message) {
		// The cause comes first, and NxpNfcLibException passes it on as (message, cause).
		super(t, message);
	}
	
}

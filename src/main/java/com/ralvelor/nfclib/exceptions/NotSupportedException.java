package com.ralvelor.nfclib.exceptions;

/**
 * Exception signalling that the called function is not supported by the underlying
 * framework / platform.
 *
 */
public class NotSupportedException extends NxpNfcLibException {
	/**
	 * Unchecked through NxpNfcLibException, so unsupported calls need no throws clause.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for class.
	 * 
	 * @param message specific message as per exception origin.
	 */
	public NotSupportedException(String message) {
		super(message);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 */
	public NotSupportedException(Throwable t) {
		super(t);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 * @param message specific message as per exception origin.
	 */
	public NotSupportedException(Throwable t, String message) {
		// The cause comes first, and NxpNfcLibException reorders it into (message, cause).
		super(t, message);
	}

}

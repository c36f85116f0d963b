package com.ralvelor.nfclib.exceptions;

/**
 * Exception to be used across all related to the interaction
 * with PICC.
 * 
 *
 */

public class PICCException extends NxpNfcLibException {

	/**
	 * Unchecked, so card-interaction failures need no throws clause.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor for class.
	 * 
	 * @param message specific message as per exception origin.
	 */
	public PICCException(final String message) {
		super(message);
	}

	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 */
	public PICCException(Throwable t) {
		super(t);
	}

	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 * @param message specific message as per exception origin.
	 */
	public PICCException(Throwable t, String message) {
		// The cause comes first, and the base class reorders it into (message, cause).
		super(t, message);
	}
}

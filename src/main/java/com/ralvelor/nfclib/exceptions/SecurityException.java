package com.ralvelor.nfclib.exceptions;

/**
 * Exception to be used by framework APIs working in secure environment who are 
 * not able to perform some Secure functions.
 *
 */
public class SecurityException extends NxpNfcLibException {
	/**
	 * Where this class is imported or in its package, the simple name hides
	 * java.lang.SecurityException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for class.
	 * 
	 * @param message specific message as per exception origin.
	 */
	public SecurityException(String message) {
		super(message);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 */
	public SecurityException(Throwable t) {
		super(t);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 * @param message specific message as per exception origin.
	 */
	public SecurityException(Throwable t, String message) {
		// The cause comes first, and NxpNfcLibException swaps it into (message, cause).
		super(t, message);
	}

}

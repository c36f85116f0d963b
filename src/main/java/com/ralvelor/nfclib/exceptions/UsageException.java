package com.ralvelor.nfclib.exceptions;

/**
 * Exception to be used by framework APIs for signaling that a function 
 * performed some unsupported task.
 *
 */
public class UsageException extends NxpNfcLibException {
	/**
	 * Unchecked through NxpNfcLibException, so misuse surfaces at runtime.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for class.
	 * 
	 * @param message specific message as per exception origin.
	 */
	public UsageException(String message) {
		super(message);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 */
	public UsageException(Throwable t) {
		super(t);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 * @param message specific message as per exception origin.
	 */
	public UsageException(Throwable t, String message) {
		// The cause comes first, and the base class reorders it into (message, cause).
		super(t, message);
	}

}

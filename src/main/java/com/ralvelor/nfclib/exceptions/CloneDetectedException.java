package com.ralvelor.nfclib.exceptions;

/**
 * Exception indicating the CloneDetection has occurred on the tag.
 */
public class CloneDetectedException extends NxpNfcLibException {
	/**
	 * Unchecked through NxpNfcLibException, so callers need not declare or catch it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for class.
	 * 
	 * @param message specific message as per exception origin.
	 */
	public CloneDetectedException(String message) {
		super(message);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 */
	public CloneDetectedException(Throwable t) {
		super(t);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 * @param message specific message as per exception origin.
	 */
	public CloneDetectedException(Throwable t, String message) {
		// The cause comes first here, and the base class reorders it for RuntimeException.
		super(t, message);
	}
}

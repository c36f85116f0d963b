package com.ralvelor.nfclib.exceptions;

/**
 * Base exception for all exceptions raised by the NFC Library.
 *
 */
public class NxpNfcLibException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static and public, so this one setting is shared by all library exceptions.
	 */
	public static boolean verboseEnabled = false;

	/**
	 * Constructor for class.
	 * 
	 * @param message specific message as per exception origin.
	 */
	public NxpNfcLibException(String message) {
		super(message);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 */
	public NxpNfcLibException(Throwable t) {
		// RuntimeException sets the message to the cause's toString(), or null when t is null.
		super(t);
	}
	
	/**
	 * Constructor for class.
	 * 
	 * @param t cause of this exception
	 * @param message specific message as per exception origin.
	 */
	public NxpNfcLibException(Throwable t, String message) {
		// This takes the cause first while RuntimeException takes it second, and every subclass's
		// two-argument constructor relies on this swap.
		super(message, t);
	}

}

package com.ralvelor.nfclib.cloud;

/**
 * Thrown by CloudHttpClient when the server answers with a status code other than 200 or 409;
 * the client keeps the code, so the caller can still map it with resolveStatus.
 */
public class ServerResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for class.
	 * 
	 * @param message specific message as per exception origin.
	 */
	public ServerResponseException(String message) {
		super(message);
	}
}

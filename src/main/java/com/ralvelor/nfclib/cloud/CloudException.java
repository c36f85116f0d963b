package com.ralvelor.nfclib.cloud;

/**
 * Unchecked exception of the cloud layer; the DESFire file commands catch it around their
 * response handling and pass it on.
 */
public class CloudException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}

package com.ralvelor.nfclib;

/**
 * Thrown by the detection of NxpNfcLib once a card was reported through the callback, to end the
 * probing of the tag.
 */
final class SmartCardDetectedSignal extends Exception {

	private static final long serialVersionUID = 1L;

}

/*
 * Checked exception outside the SmartCardException hierarchy, built from a message with or without
 * a cause.
 */
package com.ralvelor.nfclib.exceptions;

public class ReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReaderException(String string){
	super(string);
    }

	public ReaderException(Throwable cause,String string){
		// The cause comes first in this signature but is passed second, matching Exception's
		// order.
		super(string,cause);
	}
}

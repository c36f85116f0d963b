/*
 * Checked exception that carries only a message.
 */
package com.ralvelor.nfclib.exceptions;

public class CloneDetectedException extends Exception {

    private static final long serialVersionUID = 1L;

    public CloneDetectedException(String string){
	super(string);
    }

}

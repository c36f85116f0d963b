/*
 * Forwards a message and an exception type to SmartCardException, adding no fields or behavior.
 */
package com.ralvelor.nfclib.exceptions;

public class UltralightException extends SmartCardException {
    private static final long serialVersionUID = 1L;
    
    public UltralightException(String string, int exceptionType) {
    	   super(string, exceptionType);
     }
}

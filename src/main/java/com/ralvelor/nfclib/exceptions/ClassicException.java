/*
 * Forwards a message and an exception type to SmartCardException, adding no fields or behavior.
 */
package com.ralvelor.nfclib.exceptions;

public class ClassicException extends SmartCardException {
    private static final long serialVersionUID = 1L;
    
    public ClassicException(String string, int exceptionType) {
    	   super(string, exceptionType);
     }
}

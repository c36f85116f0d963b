/*
 * SmartCardException subclass whose constructors forward a message and type, optionally with an
 * error code; without one, getErrorCode returns -1.
 */
package com.ralvelor.nfclib.exceptions;

public class PlusException extends SmartCardException {
    private static final long serialVersionUID = 1L;

    public PlusException(String string, int exceptionType) {
        super(string, exceptionType);
    }

    public PlusException(String string, int errorCode, int exceptionType) {
        super(string, errorCode, exceptionType);
    }
}

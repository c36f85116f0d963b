/*
 * Base checked exception for card operations, carrying a message, one of the four EXCEPTIONTYPE
 * codes and an optional error code. The message is kept in its own field and returned by
 * getMessage.
 */
package com.ralvelor.nfclib.exceptions;

public class SmartCardException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int EXCEPTIONTYPE_TAG_RESPONSE = 0;
    public static final int EXCEPTIONTYPE_SECURITY = 1;
    public static final int EXCEPTIONTYPE_USAGE = 2;
    public static final int EXCEPTIONTYPE_UNKNOWN = 3;

    private final int exceptionType;
    private final String message;
    /**
     * Stays -1 unless the three-argument constructor supplies a value.
     */
    private int errorCode = -1;
    
    /**
     * SmartCardRunTimeException's constructors read and increment this counter.
     */
    public static int constructionCount;

    public SmartCardException(Throwable innerEx, String string, int exceptionType) {
	super(string, innerEx);
	this.exceptionType = exceptionType;
	this.message = string;

    }

    /**
     * The message is not passed to super here, so the getMessage override is what returns it.
     */
    public SmartCardException(String string, int exceptionType) {
	this.exceptionType = exceptionType;
	this.message = string;
    }

    public SmartCardException(String string, int errorCode, int exceptionType) {
	this.exceptionType = exceptionType;
	this.message = string;
	this.errorCode = errorCode;
    }

    public int getErrorCode() {
	return this.errorCode;
    }

    public final int getExcetionType() {
	return this.exceptionType;
    }
    
    @Override
	public String getMessage() {
		return message;
	}
}

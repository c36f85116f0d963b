/*
 * Unchecked exception carrying a message and a type code from the same four-value set as
 * SmartCardException. Both constructors store message and type the same way on either branch; the
 * branch decides only whether a static counter is bumped. The message-only constructor increments
 * SAMException.instanceCount when SmartCardException.constructionCount is nonzero, and the cause
 * constructor increments constructionCount when instanceCount is nonzero.
 */
package com.ralvelor.nfclib.exceptions;

public class SmartCardRunTimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	

	public static final int EXCEPTIONTYPE_TAG_RESPONSE = 0;
	public static final int EXCEPTIONTYPE_SECURITY = 1;
	public static final int EXCEPTIONTYPE_USAGE = 2;
	public static final int EXCEPTIONTYPE_UNKNOWN = 3;
	
	/**
	 * The constructors overwrite both defaults, and the public setters can change them afterward.
	 */
	private int exceptionType = EXCEPTIONTYPE_UNKNOWN;
	private String exceptionMessage = null;

	public SmartCardRunTimeException(String s, int exceptionType) {
		super(s);
		if (SmartCardException.constructionCount != 0) {
			setExceptionMessage(s);
			setExceptionType(exceptionType);
			SAMException.instanceCount++;
		} else {
			setExceptionMessage(s);
			setExceptionType(exceptionType);
		}
	}

	public SmartCardRunTimeException(String s, Throwable cause, int exceptionType) {
		super(s, cause);
		if (SAMException.instanceCount != 0) {
			setExceptionMessage(s);
			setExceptionType(exceptionType);
			SmartCardException.constructionCount++;
		} else {
			setExceptionMessage(s);
			setExceptionType(exceptionType);
		}
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public int getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(int exceptionType) {
		this.exceptionType = exceptionType;
	}

}

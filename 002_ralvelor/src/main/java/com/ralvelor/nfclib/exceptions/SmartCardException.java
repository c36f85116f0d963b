package com.ralvelor.nfclib.exceptions;

/**
 * Class for handling smartCard Exceptions.
 *
 */
public class SmartCardException extends Exception {
    /**
     * To signify that tag response was not proper.
     */
    public static final int EXCEPTIONTYPE_TAG_RESPONSE = 0;
    
    /**
     * to signify that this was an exception during any security related operations.
     */
    public static final int EXCEPTIONTYPE_SECURITY = 1;
    

    /**
     * Exception generated due to api usage error.
     */
    public static final int EXCEPTIONTYPE_USAGE =2;

    /**
     * Unknown exception.
     */
    public static final int EXCEPTIONTYPE_UNKNOWN = 3;
    
    /**
     * The type is stored as given and is not checked against the four constants.
     */
    private final int exceptionType;
    private final String message;
    /**
     * Stays -1 unless the three-argument constructor is used.
     */
    private int errorCode = -1;

    /**
     * 
     * @param throwable the throwable exception
     * @param reason the reason.
     * @param excType the type of exception EXCEPTIONTYPE_TAG_RESPONSE,EXCEPTIONTYPE_SECURITY,EXCEPTIONTYPE_USAGE,EXCEPTIONTYPE_UNKNOWN. 
     * 
     */
    public SmartCardException(final Throwable throwable,final String reason,final int excType) {
        super(reason, throwable);
        this.exceptionType = excType;
        this.message = reason;
    }

    /**
     * Constructs an instance with reason specified and exception type.
     *
     * @param reason the details of the cause.
     * @param excType the type of exception EXCEPTIONTYPE_TAG_RESPONSE,EXCEPTIONTYPE_SECURITY,EXCEPTIONTYPE_USAGE,EXCEPTIONTYPE_UNKNOWN.
     */
    
    public SmartCardException(final String reason, final int excType) {
        // No message or cause is passed to Exception; getMessage below still returns the stored
        // reason.
        super();
        this.exceptionType = excType;
        this.message = reason;
    }

    /**
     * 
     * @param reason the details of the cause.
     * @param errcode error code
     * @param excType excType the type of exception EXCEPTIONTYPE_TAG_RESPONSE,EXCEPTIONTYPE_SECURITY,EXCEPTIONTYPE_USAGE,EXCEPTIONTYPE_UNKNOWN.
     */
    public SmartCardException(final String reason,final int errcode,final int excType) {
        super();
        this.exceptionType = excType;
        this.message = reason;
        this.errorCode = errcode;
    }
    /**
     * 
     * @return error code corresponding to excpetion.
     */
    public int getErrorCode() {
    	return this.errorCode;
    }
    
    /**
     * 
     * @return the exception type.
     */
    public final int getExcetionType() {
        return exceptionType;        
    }
    /**
     * 
     * @return the reason message corresponding to the exception.
     */
    @Override
    public String getMessage() {
        // Returns the reason exactly as passed, which may be null.
        return message;
    }
    
}

package com.ralvelor.nfclib.exceptions;

/**
 * This class defines a Runtime exception class.
 *
 */

public class SmartCardRunTimeException extends RuntimeException {
    /**To signify that the response received was not proper from the smart card.*/
    public static final int EXCEPTIONTYPE_TAG_RESPONSE = 0;
    
    /**To signify that this is an exception related to security. */
    public static final int EXCEPTIONTYPE_SECURITY = 1;
    /** To signify that this is an exception related to wrong usage. */

    public static final int EXCEPTIONTYPE_USAGE =2;

    /** To signify that exception is unknown in nature. */
    public static final int EXCEPTIONTYPE_UNKNOWN = 3;
    
    /**
     * The default of UNKNOWN is always replaced, because both constructors call setExceptionType.
     */
    private int exceptionType = 3;
    private String exceptionMessage = null;

    /**
     * Constructs an instance with reason specified and exception type.
     *
     * @param reason the details of the cause.
     * @param exType the type of exception EXCEPTIONTYPE_TAG_RESPONSE,EXCEPTIONTYPE_SECURITY,EXCEPTIONTYPE_USAGE,EXCEPTIONTYPE_UNKNOWN.
     */
    
    public SmartCardRunTimeException(final String reason,final int exType) {
        super(reason);
        // These setters are public and not final, so a subclass override runs here before the
        // subclass's own fields are initialised.
        setExceptionMessage(reason);
        setExceptionType(exType);
    }
    /**
     * Constructs an instance with reason specified and exception type.
     *
     * @param throwable the throwable exception
     * @param reason the details of the cause.
     * @param exType the type of exception EXCEPTIONTYPE_TAG_RESPONSE,EXCEPTIONTYPE_SECURITY,EXCEPTIONTYPE_USAGE,EXCEPTIONTYPE_UNKNOWN.
     */
    public SmartCardRunTimeException(final String reason, final Throwable throwable,final int exType) {
        super(reason, throwable);
        setExceptionMessage(reason);
        setExceptionType(exType);
    }

    /**
     * This will provide the details of the exception occurred.
     * @return the message
     */
    public String getExceptionMessage() {
 
        return exceptionMessage;
    }
    /**
     * this will set the details of the exception that has occurred.
     * @param exceptionMessage the message to set
     */
    public void setExceptionMessage(final String exceptionMessage) {
 
        // Only the copy returned by getExceptionMessage changes; getMessage keeps the reason given
        // to the constructor.
        this.exceptionMessage = exceptionMessage;
    }
/**
 * This will provide the type of the exception that has occurred.
 * 
 * @return the type of exception EXCEPTIONTYPE_TAG_RESPONSE,EXCEPTIONTYPE_SECURITY,EXCEPTIONTYPE_USAGE,EXCEPTIONTYPE_UNKNOWN
 *      
 */
    public int getExceptionType() {
 
        return exceptionType;
    }
 /**
  * This will set the exception type for the exception that has occurred.
  * 
  * @param exceptionType the exceptionType to set
  */
    public void setExceptionType(final int exceptionType) {
 
        // The value is not checked against the EXCEPTIONTYPE constants.
        this.exceptionType = exceptionType;
    }
    
    

}

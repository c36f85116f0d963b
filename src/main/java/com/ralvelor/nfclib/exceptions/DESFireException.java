package com.ralvelor.nfclib.exceptions;

public class DESFireException extends SmartCardException {

    private static final long serialVersionUID = 1L;
    private byte sw1 = -1;
    private byte sw2 = -1;

    /**
     * This Constructor for exception type
     * 
     * @param innerEx
     * @param string
     * @param exceptionType
     */
    public DESFireException(Throwable innerEx, String string,
	    int exceptionType) {
	super(innerEx, string, exceptionType);

    }

    /**
     * This Constructor is for exception type.
     * 
     * @param string
     * @param exceptionType
     */
    public DESFireException(String string, int exceptionType) {
	super(string, exceptionType);

    }
    
    /**
     * This Constructor is for exception type.
     * @param string
     * @param exceptionType
     */
    public DESFireException(String string, int errorCode, int exceptionType) {
	super(string, errorCode, exceptionType);

    }

    /**
     * This function is to Set SW1 Byte
     * 
     * @param sw1
     */
    public void setSW1(byte sw1) {
	this.sw1 = sw1;
    }

    /**
     * This function is to Set SW2 Byte
     * 
     * @param sw2
     */
    public void setSW2(byte sw2) {
	this.sw2 = sw2;
    }

    /**
     * This function is for SW1
     * 
     * @return
     */
    public byte getSW1() {
	return this.sw1;
    }

	/**
	 * This function is to get SW2
	 * 
	 * @return
	 */
    public byte getSW2() {
	return this.sw2;
    }
}

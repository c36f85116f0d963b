/*
 * SmartCardException subclass that can also carry the two status bytes of a card reply, set
 * together through setSW.
 */
package com.ralvelor.nfclib.exceptions;

public class SAMException extends SmartCardException {

    private static final long serialVersionUID = 1L;
    /**
     * Both bytes read as -1 (0xFF) until setSW is called.
     */
    private byte sw1 = -1;
    private byte sw2 = -1;
    
    /**
     * Incremented by SmartCardRunTimeException's message-only constructor when
     * SmartCardException.constructionCount is nonzero.
     */
    public static int instanceCount;
    
    public SAMException(Throwable cause, String message, int exceptionType) {
	super(cause, message, exceptionType);
    }
    
    public SAMException(String string, int exceptionType) {
	super(string, exceptionType);
    }
    
    public SAMException(String string, int errorCode, int exceptionType) {
	super(string, errorCode, exceptionType);
    }

    public void setSW(byte[] sw) {
	// The array must hold at least two bytes, or an ArrayIndexOutOfBoundsException is thrown.
	this.sw1 = sw[0];
	this.sw2 = sw[1];
    }

    public byte getSW1() {
	return this.sw1;
    }

    public byte getSW2() {
	return this.sw2;
    }

}

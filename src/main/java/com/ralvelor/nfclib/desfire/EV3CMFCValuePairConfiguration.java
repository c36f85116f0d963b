package com.ralvelor.nfclib.desfire;

public class EV3CMFCValuePairConfiguration {
    
    private byte firstValue;
    private byte secondValue;
    
    /**
     * 
     * @param firstValue The firstValue to set.
     * @param secondValue The secondValue to set.
     */
    public EV3CMFCValuePairConfiguration(byte firstValue, byte secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }
    
    /**
     * 
     * @return The ValuePair Array
     */
    public byte[] getValuePair(){
        return new byte[]{firstValue, secondValue};
    }

}

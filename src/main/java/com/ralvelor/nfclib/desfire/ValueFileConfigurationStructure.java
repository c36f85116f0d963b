/*
 * Holds a value file's configuration as fixed fields: file number, lower and upper limits, value,
 * and two command flags. The private constructor means instances come only from getInstance, and
 * every getter returns a field just as it was stored.
 */
package com.ralvelor.nfclib.desfire;

/**
 *        Class that holds the Value File Configuration structure
 */
public final
class ValueFileConfigurationStructure {

    private final int fileNumber;
    private final int lowerLimit;
    private final int upperLimit;
    private final int value;
    private final boolean freeAccessToGetValue;
    private final boolean enableLimitedCredit;

	private ValueFileConfigurationStructure(int fileNumber, int lowerLimit, int upperLimit, int value,
                                            boolean freeAccessToGetValue, boolean enableLimitedCredit){
        this.fileNumber = fileNumber;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.value = value;
        this.freeAccessToGetValue = freeAccessToGetValue;
        this.enableLimitedCredit = enableLimitedCredit;
    }

    public final int getFileNumber(){
        return fileNumber;
    }

    public final int getLowerLimit(){
        return this.lowerLimit;
    }

    public final int getUpperLimit(){
        return this.upperLimit;
    }

    public final int getValue(){
        return this.value;
    }

    public final boolean isSetFreeAccessToGetValueCommand(){
        return this.freeAccessToGetValue;
    }

    public final boolean isEnableLimitedCreditCommand(){
        return this.enableLimitedCredit;
    }

    public final byte[] generateByteArrayRepresentation(){
        return null;
    }

    /**
     * Stores the six arguments as given, with no checks, so any rule between lowerLimit,
     * upperLimit and value is left to the caller.
     */
    public static final ValueFileConfigurationStructure getInstance(int fileNumber,int lowerLimit,int upperLimit,int value,
                                                                    boolean freeAccessToGetValue,boolean enableLimitedCredit){
        return new ValueFileConfigurationStructure(fileNumber,lowerLimit,upperLimit,value,freeAccessToGetValue,enableLimitedCredit);
    }
}

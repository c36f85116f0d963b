/*
 * Holds a value and a destination block number for value-block operations; both are set only by
 * the constructor and stay 0 with the empty constructor.
 */
package com.ralvelor.nfclib.plus;

public class ValueBlockInfo {
    private int dataValue;
    private int destBlockNo;

    public ValueBlockInfo() {}

    public ValueBlockInfo(int dataValue, int destBlockNo) {
        this.dataValue = dataValue;
        this.destBlockNo = destBlockNo;
    }

    public int getDestBlockNo() {
        return this.destBlockNo;
    }

    public int getDataValue() {
        return this.dataValue;
    }
}

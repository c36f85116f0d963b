/*
 * Package-private contract for NTag variants that can lock page blocks and stop further dynamic
 * locking, adding these operations to INTag210 and redeclaring makeCardReadOnly and
 * getCardDetails, the latter typed as NTag210.CardDetails.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

interface NTagPageLocking extends INTag210 {

    public void lockBlockOfPage(int pageNo) throws SmartCardException,IOException;

    public boolean isBlockOfPageLocked(int pageNo) throws SmartCardException,IOException;

    public void blockDynamicLocking(int pageNo) throws SmartCardException,IOException;
    
    @Override
    public void makeCardReadOnly();

    public void lockTheBlockingOfAllDynamicPages() throws SmartCardException,IOException;
    
    @Override
    NTag210.CardDetails getCardDetails();
}

/*
 * Sends APDU bytes through an injected IApduHandler and logs the outgoing and incoming bytes at
 * debug level. It then splits the reply into data and a 2-byte status word. setApduHandler must be
 * called before transceive, because transceive calls the handler directly. INSTANCE is the shared
 * instance, and the protected constructor lets subclasses extend it.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class DefaultApduTransceiver implements ApduTransceiver {

    public static final DefaultApduTransceiver INSTANCE = new DefaultApduTransceiver();

    private String className=this.getClass().getSimpleName();	
    private ILogger logger = DesfireLoggerHolder.getInstance().getLogger();
    
    private IApduHandler apduHandler;

    protected DefaultApduTransceiver() {
        super();
    }
    
    final void setApduHandler(IApduHandler apduHandler) {
        this.apduHandler = apduHandler;
    }

    @Override
    public ResponseAPDU transceive(ApduCommand2 apdu) {
        
        String hexBuffer="PCD ==> PICC:"+CustomModules.getUtility().byteToHexString(apdu.toBytes());
        logger.log(ILogger.LogLevel.DEBUG,className, hexBuffer);
        
        byte resp[] = this.apduHandler.apduExchange(apdu.toBytes());
        
        hexBuffer="PICC ==> PCD:"+CustomModules.getUtility().byteToHexString(resp);
        logger.log(ILogger.LogLevel.DEBUG,className, hexBuffer);
        
        // A reply shorter than 2 bytes cannot hold a status word, so it is rejected.
        if (resp == null || resp.length < 2) {
            throw new InvalidResponseLengthException("Invalid length of response!");
        }

        ResponseAPDU ret;
        // A reply of exactly 2 bytes carries only a status word, so the data is null. For example,
        // a 5-byte reply gives data in bytes 0-2 and the status in bytes 3-4.
        if (resp.length == 2) {
            ret = new ResponseAPDU(null, resp[0], resp[1]);
        } else {
            ret = new ResponseAPDU(Arrays.copyOfRange(resp, 0, resp.length - 2), Arrays.copyOfRange(resp, resp.length - 2, resp.length));
        }

        return ret;
    }

}

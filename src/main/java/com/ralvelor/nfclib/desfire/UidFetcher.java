/*
 * Reads the card UID from the protocol details of the reader held by the transceive module,
 * returning null when the reader or its details are absent.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.interfaces.IReader;

class UidFetcher {
    
    private final CustomModules modules;

    public UidFetcher(CustomModules modules) {
        this.modules = modules;
    }
    
    /**
     * Callers must null-check the result before using the array.
     */
    public byte[] getUID() {
        IReader reader = getReader();
        if(reader == null) {
            return null;
        }
        ProtocolDetails protocolDetails = reader.getProtocolDetails();

        if(protocolDetails!=null) {
            protocolDetails = reader.getProtocolDetails();
        } else {
            return null;
        }

        return protocolDetails.uid;
    }

    /**
     * Looked up on each call rather than cached, so it follows the transceive module's current
     * reader.
     */
    public IReader getReader() {
        return modules.getTransceive().getReader();
    }
}

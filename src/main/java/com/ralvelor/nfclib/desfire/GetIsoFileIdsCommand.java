/*
 * Requests ISO file IDs with CLA 0x90 and INS 0x61, without authentication. The request and the
 * response are MACed when dataEncrypted is true and plain otherwise. The raw response is logged at
 * DEBUG and its first eight bytes are kept as extra data.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

final class GetIsoFileIdsCommand extends MfpCommand {
    
    private final byte reserved1 = 0;
    private final byte reserved2 = 0;
    private byte[] responseData;
    private ILogger logger;

    GetIsoFileIdsCommand() {
    	this.logger = DesfireLoggerHolder.getInstance().getLogger();
    }

    @Override
    public final ApduCommand buildCommand() {
        return new com.ralvelor.nfclib.desfire.ApduCommand((byte)-112, (byte)0x61, (byte)0x0, (byte)0x0);
    }

    @Override
    public final boolean requiresAuthentication() {
        return false;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean dataEncrypted) {
        // The same rule picks the mode for the request and the response, so the two always match.
        return dataEncrypted ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean dataEncrypted) {
        return dataEncrypted ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final Object getExtraData() {
        return this.responseData;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        ApduCommand2.checkResponse(response.getStatusWord());
        byte[] responseData = response.getData();
        StringBuilder sb = new StringBuilder("ISO File IDs Response ");
        sb.append(CustomModules.getUtility().dumpBytes(responseData));
        this.logger.log(ILogger.LogLevel.DEBUG, "MFPGetISOFileIDCommand", sb.toString());
        // Bytes beyond eight are dropped. Shorter or null data leaves responseData unchanged but
        // still completes the command, so getExtraData can return null after a successful status.
        if (responseData != null && responseData.length >= 8 ) {
        	
        	this.responseData = Arrays.copyOfRange(responseData, 0, 8);
            
        }
        
        this.setCompleted(true);
		
    }

}

package com.ralvelor.nfclib.desfire;

/**
 * This class provides Config Settings for the NTAG413DNA Configuration information as per <b>MFPSetConfigData</b> command  
 */
public final class NTAG413DNAConfigurationSettings {

    private boolean secureMessaging = false;
    private byte cmd = -1;
       
    public final boolean isSecureMessagingEnable() {
        return secureMessaging;
    }

    public final void setSecureMessaging(boolean enable) {
        this.secureMessaging = enable;
        cmd = 0x04;
    }
    
    /**
     * Returns the byte stream to be consumed directly by MFPSetConfigDataHelper.
     * @return byte array
     */
    public final byte[] toByteArray() {
        switch (cmd) {
        case 0x04:                            
        	byte[] secureMessaging = new byte[3];
        	secureMessaging[0] = cmd;
        	int isSecureMessaging = this.isSecureMessagingEnable() ? 0x04 : 0x00;
        	secureMessaging[1] = 0x00;
        	secureMessaging[2] = (byte) isSecureMessaging;        	
        	return secureMessaging;
        default:
            break;
        }
        return null;
    }
    
}

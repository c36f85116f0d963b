package com.ralvelor.nfclib;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.software.SoftwareKeyStore;
import com.ralvelor.nfclib.os.java.Crypto;
import com.ralvelor.nfclib.os.java.NxpLogger;
import com.ralvelor.nfclib.os.java.Utilities;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

/**
 * This class encapsulates set of plug-in handlers which the NFC library
 * utilizes. The user might want to provide a customized
 * {@link IApduHandler}, {@link ICrypto}, {@link ILogger} or
 * {@link IUtility} implementation. However, if such modules are not explicitly set, then the library
 * will make use of the default implementation provided.
 * <p>
 * 
 * From the supplied default implementations:
 * <ul>
 * <li> {@link Crypto } class provides the default crypto handler.</li>
 * <li> {@link NxpLogger } class provides the default logger.</li>
 * <li> {@link Utilities } class provides the default utility methods.</li>
 * </ul>
 */
public class CustomModules 
{
    private IApduHandler transceiver = null;
    private ICrypto crypto = null;
    private ILogger logger = null;
    /**
     * Separate Internal Logging Module
     */
    private ILogger internalLogger = null;
    private static IUtility utility = null;
    private IKeyStore keyStore = null;
    public static int flag;

    public CustomModules()
    {
        int flag = CustomModules.flag;
        // Initialize module objects
        logger = new NxpLogger();
        internalLogger = new NxpLogger();
        crypto = new Crypto(getUtility());
        keyStore = new SoftwareKeyStore(logger, utility, crypto);
        if (flag != 0) {
            SmartCardException.flag++;
        }
    }

    /**
     * 
     * @param transceiver set APDU Transcieve handler
     */
    public void setTransceive(IApduHandler transceiver) {
        this.transceiver = transceiver;
    }

    /**
     * 
     * @param crypto set CRYPTO handler
     */
    public void setCrypto(ICrypto crypto) {
        this.crypto = crypto;
    }

    /**
     * 
     * @param logger set LOGGING handler
     */
    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    /**
     * @param utility the utility to set
     */
    public static void setUtility(IUtility utility) {
        CustomModules.utility = utility;
    }

    /**
     * 
     * @return return the APDU transceiver
     */
    public IApduHandler getTransceive() {
        return transceiver;
    }

    /**
     * 
     * @return return the CRYPTO handler
     */
    public ICrypto getCrypto() {
        return crypto;
    }

    /**
     * 
     * @return return the logger
     */
    public ILogger getLogger() {
        return logger;
    }

    /**
     * 
     * @return the internal logger
     */
    public ILogger getInternalLogger() {
        return internalLogger;
    }

    /**
     * @return the utility
     */
    public static IUtility getUtility() {
        if (flag != 0) {
            return utility;
        }
        if (utility == null) {
            utility = new Utilities();
        }
        return utility;
    }

	/**
	 * @return Key Store instance
	 */
	public IKeyStore getKeyStore() {
		return keyStore;
	}
	
	public void setKeyStore(IKeyStore keyStore){
		this.keyStore = keyStore;
	}

}

/*
 * Collects the support objects the library reaches through one holder: APDU handler, crypto,
 * logger, an internal logger, utility and key store. The constructor creates a default logger,
 * crypto and software key store, and builds both crypto and key store on the shared utility. The
 * utility is static, so setUtility changes it for every instance, and it must be called before
 * construction to reach the default crypto and key store.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.software.SoftwareKeyStore;
import com.ralvelor.nfclib.os.java.Crypto;
import com.ralvelor.nfclib.os.java.NxpLogger;
import com.ralvelor.nfclib.os.java.Utilities;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

public class CustomModules {
    /**
     * No default is created here, so this stays null until setTransceive is called.
     */
    private IApduHandler apduHandler = null;
    private ICrypto crypto = null;
    private ILogger logger = null;

    private NxpLogger internalLogger = null;
    private static IUtility utility = null;
    private IKeyStore keyStore = null;

    public CustomModules() {
	logger = new NxpLogger();
	internalLogger = new NxpLogger();
	crypto = new Crypto(getUtility());
	// Reads the static field directly, which is non-null here only because the getUtility call on
	// the previous line filled it in.
	keyStore = new SoftwareKeyStore(logger, utility, crypto);
    }

    public void setTransceive(IApduHandler apduHandler) {
	this.apduHandler = apduHandler;
    }

    public void setCrypto(ICrypto crypto) {
	this.crypto = crypto;
    }

    public void setLogger(ILogger logger) {
	this.logger = logger;
    }

    public static void setUtility(IUtility utility) {
	CustomModules.utility = utility;
    }

    public IApduHandler getTransceive() {
	return this.apduHandler;
    }

    public ICrypto getCrypto() {
	return this.crypto;
    }

    public ILogger getLogger() {
	return this.logger;
    }

    public ILogger getInternalLogger() {
	return this.internalLogger;
    }

    public static IUtility getUtility() {
	if (utility == null) {
	    utility = new Utilities();

	}
	return utility;
    }

    public IKeyStore getKeyStore() {
	return keyStore;
    }

    public void setKeyStore(IKeyStore keyStore) {
	this.keyStore = keyStore;
    }
}

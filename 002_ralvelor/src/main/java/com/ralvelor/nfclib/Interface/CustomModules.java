package com.ralvelor.nfclib.Interface;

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
 * Custom definition of ISO Transceiver, Logger, Utility 
 *
 */
public class CustomModules {
	/**
	 * Per-instance modules, unlike the static ones below.
	 */
	private IApduHandler transceive = null;
	private ICrypto crypto = null;
	/**
	 * Static logger, utility and key store are shared by every CustomModules, so setting them
	 * through one instance affects all.
	 */
	private static ILogger logger = null;
	private NxpLogger internalLogger = null;
	private static IUtility utility = null; 
	private static IKeyStore keyStore=null;

	/**
	 * Default constructor for custom module. Associates Crypto and KeyStore
	 * with default definitions.
	 */
	public CustomModules() {
		if(utility == null) {
			utility = new Utilities();
		}
		// The shared logger gets a default only when none is set, so a logger given to setLogger
		// is kept when later CustomModules are built, including the lazy builds in getUtility and
		// getKeyStore.
		if(logger == null) {
			logger = new NxpLogger();
		}
		internalLogger = new NxpLogger();
		// Crypto needs the utility, so the utility is created first. The key store needs both, so
		// it is created last.
		crypto = new Crypto(utility);//Default crypto
		if (null==keyStore){
			keyStore = new SoftwareKeyStore(getLogger(),utility,crypto);//Default keyStore
		}
	}

	public void setTransceive(IApduHandler transceive) {
		this.transceive = transceive;
	}

	/**
	 * Does not rebuild the key store, which keeps the crypto it was created with.
	 */
	public void setCrypto(ICrypto crypto) {
		this.crypto = crypto;
	}

	public void setLogger(ILogger logger) {
		CustomModules.logger = logger;
	}

	public static void setUtility(IUtility utility) {
		CustomModules.utility = utility;
	}

	public IApduHandler getTransceive() {
		return transceive;
	}

	public ICrypto getCrypto() {
		return crypto;
	}

	public ILogger getLogger() {
		return logger;
	}

	public ILogger getInternalLogger()
	{
		return internalLogger;
	}

	public static IUtility getUtility() {
		if(null == utility) {
			// Built only for its side effect of filling the static fields. The instance itself is
			// discarded.
			new CustomModules();
		}
		return utility;
	}

	public static IKeyStore getKeyStore() {
		if(null == keyStore) {
			new CustomModules();
		}
		return keyStore;
	}

	/**
	 * Passing null makes the next getKeyStore build a default SoftwareKeyStore.
	 */
	public static void setmKeyStore(IKeyStore keyStore) {
		CustomModules.keyStore = keyStore;
	}


}

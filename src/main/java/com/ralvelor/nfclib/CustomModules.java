package com.ralvelor.nfclib;

import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.defaultimpl.NxpLogger;
import com.ralvelor.nfclib.defaultimpl.Utilities;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.software.SoftwareKeyStore;

/**
 * 
 * CustomModules class for supporting Other Modules 
 * 
 * 
 */
public class CustomModules {

	/**
	 * Stays null until setTransceive is called, so getTransceive returns null before that.
	 */
	private IApduHandler transceiver = null;

	private ICrypto crypto = null;
	private ILogger logger = null;
	private ILogger externalLogger = null;
	private static IUtility utility = null;
	private IKeyStore keyStore = null;

	public static int initCount = 0;

	private static boolean verboseFlipped = false;

	/**
	 * default constructor for setting Crypto Implementation. This is used to
	 * perform common operations.
	 */
	public CustomModules() {
		int count = initCount;

		logger = new NxpLogger();
		// getUtility runs first, so while initCount is zero a default Utilities is created here if
		// none was set.
		crypto = new Crypto(getUtility());
		// The external logger is a separate NxpLogger from logger; setExternalLogger replaces only
		// this one.
		externalLogger = new NxpLogger();
		// The software key store works on the byte-key cryptograms of the system interfaces.
		com.ralvelor.nfclib.os.java.Utilities storeUtility = new com.ralvelor.nfclib.os.java.Utilities();
		keyStore = new SoftwareKeyStore(new com.ralvelor.nfclib.os.java.NxpLogger(), storeUtility,
				new com.ralvelor.nfclib.os.java.Crypto(storeUtility));
		if (count != 0 && !verboseFlipped) {
			verboseFlipped = true;
			NxpNfcLibException.verboseEnabled = !NxpNfcLibException.verboseEnabled;
		}
	}

	/**
	 * Sets the transceive instance to be used to perform command/response level
	 * operations.
	 * 
	 * @param transceive
	 *            An instance of the {@link IApduHandler} interface
	 * 
	 */
	public void setTransceive(IApduHandler transceive) {
		this.transceiver = transceive;
	}

	/**
	 * Sets the Crypto instance.
	 * 
	 * @param crypto
	 */
	public void setCrypto(ICrypto crypto) {
		// Replaces the constructor-built Crypto for this instance only.
		this.crypto = crypto;
	}

	/**
	 * Set External-Logger.
	 * 
	 * @param logger
	 */
	public void setExternalLogger(ILogger logger) {
		this.externalLogger = logger;
	}

	/**
	 * Sets the IUtility instance
	 * 
	 * @param utility
	 */
	public static void setUtility(IUtility utility) {
		// The field is static, so this affects every CustomModules and LibraryManager.getUtility.
		CustomModules.utility = utility;
	}

	/**
	 * Returns the current transceive instance.
	 * 
	 * @return the {@link IApduHandler} instance
	 * 
	 */
	public IApduHandler getTransceive() {
		return transceiver;
	}

	public ICrypto getCrypto() {
		return crypto;
	}

	/**
	 * Returns an available instance of {@link ILogger}
	 * 
	 * @return the {@link ILogger} instance
	 */
	public ILogger getLogger() {
		return logger;
	}

	/**
	 * Returns an available instance of {@link ILogger}
	 * 
	 * @return the {@link ILogger} instance
	 */
	public ILogger getExternalLogger() {
		return externalLogger;
	}

	/**
	 * The internal logger of the line-B classes is the external logger.
	 */
	public ILogger getInternalLogger() {
		return externalLogger;
	}

	public void setLogger(ILogger logger) {
		this.logger = logger;
	}

	/**
	 * Creates the default Utilities lazily only while initCount is zero; otherwise returns the
	 * stored value as is, null if none was ever set or created.
	 */
	public static IUtility getUtility() {
		if (initCount != 0)
			return utility;
		if (null == utility)
			utility = new Utilities();
		return utility;
	}

	/**
	 * @return Key Store instance
	 */
	public IKeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(IKeyStore keyStore) {
		this.keyStore = keyStore;
	}
}

package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

/**
 * Entry point wrapping a CustomModules. Setters delegate, so a modules object passed in sees every
 * change made here.
 */
public class LibraryManager {
    private CustomModules modules = null;

    public LibraryManager() {
	// Builds default modules: NxpLogger, Crypto and SoftwareKeyStore.
	modules = new CustomModules();
    }

    public LibraryManager(CustomModules modules) {
	this.modules = modules;
    }

    public CustomModules getSupportModules() {
	return modules;
    }

    /***
     * Get NxpNfcLib version Code
     * @return The version of the currently used library
     */
    public static String getLibraryVersion() {
	return "4.00.JXX.1552";
    }

    public IUtility getUtility() {
	// Static, so the same utility is returned for every manager.
	return CustomModules.getUtility();
    }

    public void setKeyStore(IKeyStore keyStore) {
	modules.setKeyStore(keyStore);
    }

    public IKeyStore getKeyStore() {
	return modules.getKeyStore();
    }

    /**
     * Sets the logger used by the library.
     *
     * @param logger
     *                Logger instance
     */
    public void setLogger(ILogger logger) {
	modules.setLogger(logger);
    }

    /**
     * Sets the handler used to transceive APDUs.
     *
     * @param apduHandler
     *                APDU handler instance
     */
    public void setApduHandler(IApduHandler apduHandler) {
	modules.setTransceive(apduHandler);
    }
}

package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

/**
 * General Library Manager. Allows applications to initialize the configuration modules required and
 * also allows getting the version of the Library
 */
public class LibraryManager {

    private CustomModules supportModules = null;
    
    private final static String libraryVersion = "";

    /**
     * Constructor
     */
    public LibraryManager() {
        supportModules = new CustomModules();
    }

    /**
     * Constructor
     * 
     * @param modules
     *            the modules
     */
    public LibraryManager(CustomModules modules) {
        supportModules = modules;
    }

    /**
     * Return the support modules currently being used by the library.
     * @return the modules
     */
    public CustomModules getSupportModules() {
        return supportModules;
    }

    /**
     * Return the library version.
     * @return String of library version
     */
    public static String getLibraryVersion() {
        return libraryVersion;
    }

	/**
	 * @return the utility
	 */
	public IUtility getUtility() {
		return supportModules.getUtility();
	}
	
	 /**
     * 
     * @param keyStore set KeyStore handler
     */
    public void setKeyStore(IKeyStore keyStore) {
        supportModules.setKeyStore(keyStore);
    }
	
    public IKeyStore getKeyStore(){
	    	return supportModules.getKeyStore();
    	}
    
	/**
     * set LOGGING handler
     * @param logger
     */
    public void setLogger(ILogger logger) {
        supportModules.setLogger(logger);
    }
    
    /**
     * 
     * @param transceiver
     */
    public void setApduHandler(IApduHandler transceiver){
        supportModules.setTransceive(transceiver);
    }
}

package com.ralvelor.nfclib.Interface;

import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

public class LibraryManager {
    /**
     * Shared CustomModules state comes through statics, so the static methods below act on every
     * LibraryManager at once.
     */
    private CustomModules supportModules = null;

    /**
     * Constructor for LibraryManager with custom module definition. Library uses the custom implementations for ISO transceiver, 
     * Logger, Utility etc. functionality, if these are defined.
     *  
     * @param customModule is an instance of {@link CustomModules}
     */
    public LibraryManager(CustomModules customModule) {
		super();
		this.supportModules = customModule;
	}

	/**
	 * Default constructor for LibraryManager.
	 */
	public LibraryManager() {
		super();
		// Creating the default modules also resets the shared logger; see CustomModules.
		this.supportModules= new CustomModules();
	}

	public CustomModules getSupportModules() {
		return supportModules;
	}	
    
    /**
     * Gets the version of nfclib being used by the application.
     * @return the  library version number
     */
    public static String getLibraryVersion()
    {
    	// Fixed at build time, so it changes only with the library itself.
    	return "03.00.JXX.1533";
    }
    
    
    /**
     * Gets {@link IUtility} instance
     * @return the IUtility instance
     */
    public static IUtility getUtility()
    {
    	return CustomModules.getUtility();
    }
    
    /**
     * Sets KeyStore instance e.g SoftwareKeyStore
     * @param keyStore instance {@link IKeyStore}
     */
    public static void setKeyStore( IKeyStore keyStore)
    {
    	// Replaces the key store for all managers, since it is held statically.
    	CustomModules.setmKeyStore(keyStore);
    }

    /**
     * Gets set KeyStore instance
     * @return the KeyStore instance
     * @see #setKeyStore(IKeyStore)
     */
    public static IKeyStore getKeyStore()
    {
    	return CustomModules.getKeyStore();
    }

    /** sets Logger instance
     * @param logger instance of {@link ILogger} implementation
     */
    public void setLogger(ILogger logger) {
		// Stored in a static field, so this logger applies to every CustomModules until one is
		// next constructed.
		supportModules.setLogger(logger);
	}

    /**
     * Sets Apdu handler instance
     * @param apduHandler instance {@link IApduHandler}
     */	
	public void setApduHandler(IApduHandler apduHandler) {
		supportModules.setTransceive(apduHandler);
	}	
	
}

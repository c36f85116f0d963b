package com.ralvelor.nfclib;

import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * This class is for support modules 
 *
 * 
 */
public class LibraryManager {

	/**
	 * With the one-argument constructor this is the caller's instance, so the setters below change
	 * it for the caller too.
	 */
	private CustomModules modules = null;

	/**
	 * Parametrized constructor to instantiate {@link LibraryManager} with a
	 * {@link CustomModules} instance.
	 * 
	 * @param supportModules
	 *            {@link CustomModules} instance
	 */
	public LibraryManager(CustomModules supportModules) {
		this.modules = supportModules;
	}

	/**
	 * Default constructor to instantiate {@link LibraryManager} and
	 * {@link CustomModules}
	 */
	public LibraryManager() {
		this.modules = new CustomModules();
	}

	/**
	 * Get the {@link CustomModules} instance encapsulated in
	 * {@link LibraryManager}.
	 * 
	 * @return the {@link CustomModules} instance
	 */
	public CustomModules getSupportModules() {
		return this.modules;
	}

	/**
	 * Get the {@link IUtility} instance currently set in the SDK
	 * 
	 * @return the {@link IUtility} instance currently set in the SDK
	 */
	public IUtility getUtility() {
		// Reads the static utility, so the result does not depend on this manager's modules.
		return CustomModules.getUtility();
	}

	
	/**
	 * Set Logger Implementation
	 * @param logger
	 */
	public void setLogger(ILogger logger){
		// Only the external logger is replaced; getLogger on the modules still returns the
		// internal NxpLogger.
		modules.setExternalLogger(logger);
	}

	/**
	 * Set APDU transceive Implementation
	 * @param handler
	 */
	public void setApduHandler(IApduHandler handler){
		modules.setTransceive(handler);
	}
	
}

package com.ralvelor.nfclib;

import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.defaultimpl.NxpLogger;
import com.ralvelor.nfclib.defaultimpl.Utilities;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * This object act as container for custom modules(Crypto/APDU Handler) that
 * should be replaced with default modules provided in the library(if any).
 */
public class CustomModules 
{
	private IApduHandler transceive = null;

	private ICrypto crypto = null;

	private ILogger logger = null;
	
	private ILogger fallbackLogger = null;

	private static IUtility utility = null;

	public CustomModules() {
		logger = new NxpLogger();
		crypto = new Crypto(getUtility());
		fallbackLogger = new NxpLogger();
	}

	/**
	 * Set the Apdu Handler, this function shall be used to set Apdu Handler.
	 * 
	 * @param transceive
	 *            Reference to the Apdu Handler.
	 */
	public void setTransceive(IApduHandler transceive) 
	{
		this.transceive = transceive;
	}

	/**
	 * Set the Crypto, this function shall be used to set Crypto.
	 * 
	 * @param crypto
	 *            Reference to the Crypto module.
	 */
	public void setCrypto(ICrypto crypto) 
	{
		this.crypto = crypto;
	}

	/**
	 * Set the Utility Module, this function shall be used to set Utility module.
	 * 
	 * @param utility
	 *            Reference to the Utility module.
	 */
	public static void setUtility(IUtility utility) 
	{
		CustomModules.utility = utility;
	}

	/**
	 * Get the Apdu Handler.
	 */
	public IApduHandler getTransceive() 
	{
		return transceive;
	}

	/**
	 * Get the Crypto Module.
	 */
	public ICrypto getCrypto() 
	{
		return crypto;
	}

	/**
	 * Get the Logger Object
	 * 
	 * @return Logger
	 */
	public ILogger getLogger() 
	{
		return logger;
	}

	/**
	 * Get the Utility Module.
	 */
	public static IUtility getUtility() 
	{
		if (utility == null) 
		{
			utility = new Utilities();
		}

		return utility;
	}

}

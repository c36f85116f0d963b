package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

public class PlusFactory {

	private static PlusFactory instance = null;

	/**
	 * Method which returns the instance of PlusFactory
	 */
	public static PlusFactory getInstance() {
		if(!LicenseManager.isLicenseValid()){
			throw new NxpNfcLibException("TapLinX registration failed after Free Trail. Provide Valid License Key");
		}
		if (instance == null) {
			instance = new PlusFactory();
			return instance;
		}
		return instance;
	}

	public IPlusX getPlusX(CustomModules module) {
		// A null module returns null before any license check is made.
		if (module == null) return null;

		if(LicenseManager.isPlusAllowed() == false){
			throw new RuntimeException("Plus module is not allowed with this license file.");
		}

		// An advanced license returns PlusX directly, and any other license wraps it in BasicPlusX.
		if(LicenseManager.isAdvanced()){
			return new PlusX(module);
		}
		else {
			return new PlusXDelegate(new PlusX(module));
		}
	}

	public IPlusS getPlusS(CustomModules  module) {
		if (module == null) return null;

		if(LicenseManager.isPlusAllowed() == false){
			throw new RuntimeException("Plus module is not allowed with this license file.");
		}
		return new PlusS(module);
	}

	public IPlusSE getPlusSE(CustomModules module) {
		if (module == null) return null;

		if(LicenseManager.isPlusAllowed() == false){
			throw new RuntimeException("Plus module is not allowed with this license file.");
		}
		return new PlusSE(module);
	}

	/**
	 * This API is required to initialize the SAM AV2 instance inside the PLUS module.
	 * 
	 * @param samAv2 Instance for SAM AV2 implementation.
	 * @param iPlusX2 Instance for PlusX interface.
	 */
	public void initializeSAM(ISamAV2 samAv2,IPlusX iPlusX2){
		// The SAM and PlusX are stored statically for all helper calls. The argument must be a
		// PlusCard, or the cast throws ClassCastException after both fields have already been set.
		PlusSamHelper.plusX = iPlusX2;
		PlusSamHelper.samAv2 = samAv2;
		((PlusCard)iPlusX2).mIsHardwareKeyStorePresent = true;
	}

	/**
	 * This method returns the help object on MIFARE Plus cards of Security Level 3.
	 * 
	 * @return IPlusSL3 object
	 */
	public IPlusSL3 getPlusSL3(CustomModules customModules) {
		if(customModules == null)
		{
			return null;
		}
		else if(!LicenseManager.isPlusAllowed())
		{
			throw new NxpNfcLibException("Plus module is not allowed.");
		}
		
		if(LicenseManager.isAdvanced())
		{
			return new PlusSL3Card(customModules);
		}
		return null;
	}

	/**
	 * This method returns help object of MIFARE Plus cards of Security level 0.
	 * 
	 * @return IPlusSL0 object
	 */
	public IPlusSL0 getPlusSL0(CustomModules customModules) {
		if(customModules == null)
		{
			return null;
		}
		
		if(!LicenseManager.isPlusAllowed()){
			throw new NxpNfcLibException("Plus module is not allowed with this license file.");
		}
		return new PlusSL0Card(customModules);
	}	

	// This method returns help object on MIFARE Plus EV1 cards of Security Level 3.
	public IPlusEV1SL3 getPlusEV1SL3(CustomModules customModules){
		if(customModules == null)
		{
			return null;
		}
		if(!LicenseManager.isPlusAllowed()){
			throw new NxpNfcLibException("Plus module is not allowed with this license file.");
		}		
		return new PlusEV1SL3Card(customModules);
	}

	// This method returns the help object on MIFARE Plus EV1 cards of Security Level 0.
	public IPlusEV1SL0 getPlusEV1SL0(CustomModules customModules){
		if(customModules == null)
		{
			return null;
		}else if(!LicenseManager.isPlusAllowed()){
			throw new NxpNfcLibException("Plus module is not allowed with this license file.");
		}
		return new PlusEV1SL0Impl(customModules);
	}	
	

	/**
	 * This API returns true if card is Plus SL0 
	 */
	public boolean isCardPlusSL0(CustomModules customModules){
		
		byte[] response = null;

		byte[] cmdVersion = { PlusBaseCard.versionCode };
		
		response = customModules.getTransceive().apduExchange(cmdVersion);
		if (response.length == 1) {
			byte[] sl3Response = {PlusBaseCard.sl3ResponseCode};
			if(!Arrays.equals(response, sl3Response)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This API returns true if card is Plus SL3 
	 */
	public boolean isCardPlusSL3(CustomModules customModules){
		
		byte[] response = null;

		byte[] cmdVersion = { PlusBaseCard.versionCode };
		
		response = customModules.getTransceive().apduExchange(cmdVersion);
		if (response.length == 1) {
			byte[] sl3Response = {PlusBaseCard.sl3ResponseCode};
			if(Arrays.equals(response, sl3Response)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This API returns true if card is Plus EV1 SL0
	 */
	public boolean isCardPlusEV1SL0(CustomModules customModules){
		if(isCardPlusEV1(customModules)){
			if(isCardPlusSL0(customModules)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This API returns true if card is Plus EV1 SL3
	 */
	public boolean isCardPlusEV1SL3(CustomModules customModules){
		if(isCardPlusEV1(customModules)){
			if(isCardPlusSL3(customModules)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This API returns true if card is Plus EV1
	 */
	public boolean isCardPlusEV1(CustomModules customModules){
		PlusEV1SL3Card plusEV1SL3 = new PlusEV1SL3Card(customModules);
		byte[] response = null;
		try {
			response = plusEV1SL3.getVersion();
			if(response != null && response.length==28){// Plus EV1 version gives 28 bytes
				if(response[0]==0x04 &&
						response[1]==(byte)0x02 &&
							response[3]==0x11){
					return true;
				}
			}
		}catch (NxpNfcLibException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "PlusFactory", " card is not plus Ev1 ");
			return false;
		}
		return false;
	}
}

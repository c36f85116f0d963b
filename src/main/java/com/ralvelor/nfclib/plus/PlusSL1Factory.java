package com.ralvelor.nfclib.plus;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.ClassicFactory;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.license.LicenseManager;

public class PlusSL1Factory {

	private static PlusSL1Factory instance = null;

	/**
	 * Returns the instance of PlusSL1Factory.
	 */
	public static synchronized PlusSL1Factory getInstance() {
		if(!LicenseManager.isLicenseValid()){
			throw new NxpNfcLibException("TapLinX registration failed after Free Trail. Provide Valid License Key");
		}
		if (instance == null) {
			instance = new PlusSL1Factory();
			return instance;
		}
		return instance;
	}

	/**
	 * Returns Plus SL1 object backed by the given MifareClassic object.
	 * 
	 * @param nfcTagObject
	 *            Android's MifareClassic object 
	 * @return IPlusSL1, Object of Plus SL1 for the given tag.
	 */	public IPlusSL1 getPlusSL1(CustomModules customModules, MifareClassic nfcTagObject) {
	
	if(!LicenseManager.isPlusAllowed()){
		throw new RuntimeException("Access for Plus EV1 SL1 module is not allowed.");
	}
	IMFClassic mfc = ClassicFactory.getInstance().getClassic(nfcTagObject);
	
	return new PlusSL1Wrapper(customModules, mfc);
}
	/**
	 * Returns the Plus SL1 object.
	 * @return  IPlusSL1, object of IPlusSL1 of the given tag.
	 */
	public IPlusSL1 getPlusSL1(CustomModules customModules) {
		if(!LicenseManager.isPlusAllowed()){
			throw new RuntimeException("Access for Plus EV1 SL1 module is not allowed.");
		}
		return new PlusSL1Wrapper(customModules);
	}

	/**
	 * Returns Plus EV1 SL1 object backed by the given MifareClassic object.
	 * 
	 * @param nfcTagObject
	 *            Android's MifareClassic object 
	 *            
	 * @return IPlusEV1SL1, Object of Plus EV1 for the given tag.
	 */
	public IPlusEV1SL1 getPlusEV1SL1(CustomModules customModules, MifareClassic nfcTagObject) {
		if(!LicenseManager.isPlusAllowed()){
			throw new RuntimeException("Access for Plus EV1 SL1 module is not allowed.");
		}		
		IMFClassic mfc = ClassicFactory.getInstance().getClassic(nfcTagObject);
		
		return new PlusEV1SL1Wrapper(customModules, mfc);		 	
	}

	/**
	 * Returns the Plus EV1 SL1 object.
	 * @return  IPlusEV1SL1, object of IPlusEV1SL1 of the given tag.
	 */
	public IPlusEV1SL1 getPlusEV1SL1(CustomModules customModules) {
		if(!LicenseManager.isPlusAllowed()){
			throw new RuntimeException("Access for Plus EV1 SL1 module is not allowed.");
		}
		return new PlusEV1SL1Wrapper(customModules);
	}	
}

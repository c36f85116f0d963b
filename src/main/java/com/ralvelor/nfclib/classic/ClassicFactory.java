package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.license.LicenseManager;

/**
 * Factory class for the Mifare Classic (these cards
 * include the Classic 1K and Classic 4K as well as the
 * Mini). This class will get the specific interface type
 * of the Mifare Classic card.
 *
 */
public class ClassicFactory {

    private static ClassicFactory instance = null;

    private ClassicFactory(){

    }
    
    /**
     * Get the ClassicFactory instance.
     * <p>
     * This is how to get MIFARE Classic ClassicFactory.
     * </p>
     * 
     * @return the ClassicFactory instance
     */
    public static synchronized ClassicFactory getInstance() {
    	// Validate the License
        if (!LicenseManager.isLicenseValid())
            throw new NxpNfcLibException("TapLinX registration failed after Free Trail. Provide Valid License Key");
        
        // The license is checked before the cached instance is returned, so every call fails once
        // the license becomes invalid, even after earlier successful calls.
        if(instance == null) {
            instance = new ClassicFactory();
            return instance;
        } else
            return instance;
    }
    
    /**
     * Get MIFARE Classic Object.
     * <p>
     * This is how to get MIFARE Classic Object. Should be used for MIFARE Classic only.
     * </p>
     * 
     * @param TagHandler 
     * @return MIFARE Classic Object.
     */
    public IMFClassic getClassic(MifareClassic TagHandler) {
    	
    	//Validate if Classic module can be accessible
    	if(!LicenseManager.isClassicAllowed())
    		throw new RuntimeException("Access for Classic module is not allowed.");
    	
        // TagHandler must be non-null, because the constructor reads its sector count.
        return new MFClassic(TagHandler);
    }

    /**
     * Get MIFARE Classic EV1 Object.
     * <p>
     * This is how to get MIFARE Classic EV1 From the Factory using input TagHandler
     * </p>
     * 
     * @param TagHandler Mifare Classic Tag Object
     * @return MIFARE Classic EV1 Object.
     */
    public IMFClassicEV1 getClassicEV1(MifareClassic TagHandler) {
        
    	//Validate if Classic module can be accessible
    	if(!LicenseManager.isClassicAllowed())
    		throw new RuntimeException("Access for Classic module is not allowed.");
    	
        // Same Classic license gate as getClassic, checked on every call.
        return new MFClassicEV1(TagHandler);

    }
}

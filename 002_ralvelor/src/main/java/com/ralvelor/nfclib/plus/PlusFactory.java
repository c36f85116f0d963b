package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;

public class PlusFactory {

  /**
   * This holds the factory instance.
   */
  private static PlusFactory instance = null;

  /**
   * Gets the single instance of PlusFactory
   * 
   * @return single instance of PlusFactory
   */
  public static PlusFactory getInstance() {
    // The license is checked on every call, even after the instance exists.
    if(!LicenseManager.isLicenseValid()){
      throw new RuntimeException("Invalid License");
    }
    if (instance == null) { instance = new PlusFactory(); }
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

}

package com.ralvelor.nfclib.Interface;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.icode.IICodeSLI;
import com.ralvelor.nfclib.icode.IICodeSLIL;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXL;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.ntag.INTag203x;
import com.ralvelor.nfclib.ntag.INTag210;
import com.ralvelor.nfclib.ntag.INTag213215216;
import com.ralvelor.nfclib.ntag.INTag213F216F;
import com.ralvelor.nfclib.ntag.INTagI2C;
import com.ralvelor.nfclib.plus.IPlusS;
import com.ralvelor.nfclib.plus.IPlusSL1;
import com.ralvelor.nfclib.plus.IPlusX;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;

/**
 * One callback per supported card type, each receiving the instance for that card. As a plain
 * interface, every implementer must define all methods, even for card types it ignores, and adding
 * a method here breaks every existing implementer.
 */
public interface Inxpnfclibcallback {

	/**
	 * Callback method which is called when a UltraLight card is detected.
	 * The parameter {@link IUltralight} provides reference to the operating card and allows accessing its APIs. 
	 * @param ultralight UltraLight class instance
	 */
	public void onUltraLightCardDetected(IUltralight ultralight);

	/**
	 * Callback method which is called when a UltraLight EV1 card is detected.
	 * The parameter {@link IUltralightEV1} provides reference to the operating card and allows accessing its APIs. 
	 * @param ultralight UltraLightEV1 class instance
	 */
	public void onUltraLightEV1CardDetected(IUltralightEV1 ultralight);
	
	/**
	 * Callback method which is called when a UltraLight C card is detected.
	 * The parameter {@link IUltralightC} provides reference to the operating card and allows accessing its APIs. 
	 * @param ultralightC UltraLightC class instance
	 */
	public void onUltraLightCCardDetected(IUltralightC ultralightC);
	
	/**
	 * Callback method which is called when a Classic card is detected.
	 * The parameter {@link IMFClassic} provides reference to the operating card and allows accessing its APIs. 
	 * @param mifareclassic Classic class instance 
	 */
	public void onClassicCardDetected(IMFClassic mifareclassic);

	/**
	 * Callback method which is called when a NTAG203 card is detected.
	 * @param ntag203x NTAG203X class instance 
	 */
	public void onNTag203xCardDetected(INTag203x ntag203x);
	
	/**
	 * Callback method which is called when a NTAG210 card is detected.
	 * @param ntag210 NTAG210 class instance
	 */
	public void onNTag210CardDetected(INTag210 ntag210);
	
	/**
	 * Callback method which is called when a NTAG21X card is detected. 
	 * @param ntag213215216 NTAG21X class instance 
	 */
	public void onNTag213215216CardDetected(INTag213215216 ntag213215216);
	
	/**
	 * Callback method which is called when a NTAG21XF card is detected. 
	 * @param ntag213f216f NTAG21XF class instance 
	 */
	public void onNTag213F216FCardDetected(INTag213F216F ntag213f216f);
	
	/**
	 * Callback method which is called when a NTAGI2C card is detected. 
	 * @param ntagi2c NTAGI2C class instance 
	 */
	public void onNTagI2CCardDetected(INTagI2C ntagi2c);
	
	/** Callback method which is called when a ICODE SLI card is detected.
     *
     * @param iCodeSLI ICode SLI card instance
     */
	public void onICodeSLIDetected(IICodeSLI iCodeSLI);

    /** Callback method which is called when a ICODE SLI-S card is detected.
     *
     * @param iCodeSLIS ICode SLI-S card instance
     */
	public void onICodeSLISDetected(IICodeSLIS iCodeSLIS);

    /** Callback method which is called when a ICODE SLI-L card is detected.
     *
     * @param iCodeSLIL ICode SLI-L card instance
     */
	public void onICodeSLILDetected(IICodeSLIL iCodeSLIL);

    /** Callback method which is called when a ICODE SLIX card is detected.
     *
     * @param iCodeSLIX ICode SLIX card instance
     */
	public void onICodeSLIXDetected(IICodeSLIX iCodeSLIX);
	
	/** Callback method which is called when a ICODE SLIX-S card is detected.
     *
     * @param iCodeSLIXS ICode SLIX-S card instance
     */
	public void onICodeSLIXSDetected(IICodeSLIXS iCodeSLIXS);

    /** Callback method which is called when a ICODE SLIX-L card is detected.
     *
     * @param iCodeSLIXL ICode SLIX-L card instance
     */
	public void onICodeSLIXLDetected(IICodeSLIXL iCodeSLIXL);

    /**
     * Callback method which is called when a PLUSSL1 card is detected.
     * @param plusSL1 PlusSL1 class instance
     */
    public void onPlusSL1CardDetected(IPlusSL1 plusSL1);
    
    /**
     * Callback method which is called when a DESFireEV1 card is detected. 
     * @param desfireEV1 DESFireEV1 class instance 
     */
    public void onDESFireEV1CardDetected(IDESFireEV1 desfireEV1);

    /**
     * Same pattern as the callbacks above for IPlusX, IPlusS and IICodeSLIX2 instances. These
     * three must also be implemented by every implementer.
     */
    public void onPlusXCardDetected(IPlusX plusX);
    public void onPlusSCardDetected(IPlusS plusS);
    public void onICodeSLIX2Detected(IICodeSLIX2 iCodeSLIX2);
}

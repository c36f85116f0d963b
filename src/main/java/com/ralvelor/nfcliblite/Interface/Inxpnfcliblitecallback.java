/*
 * Declares one detection callback per supported card family, each receiving that card's interface
 * object so a listener can work with the tag directly. Nxpnfcliblitecallback gives all nineteen
 * methods an empty body, so a listener can extend it and override only the families it cares about
 * instead of implementing every one.
 */
package com.ralvelor.nfcliblite.Interface;

import com.ralvelor.nfclib.classic.IMFClassic;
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
import com.ralvelor.nfclib.plus.IPlusSL1;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;
import com.ralvelor.nfcliblite.cards.IDESFireEV1;
import com.ralvelor.nfcliblite.cards.IPlus;

public interface Inxpnfcliblitecallback {

    /**
     * Ultralight, Ultralight C and Ultralight EV1 are separate callbacks, so handling every
     * Ultralight variant needs all three overridden.
     */
    public void onUltraLightCardDetected(IUltralight c);

    public void onClassicCardDetected(IMFClassic c);

    /**
     * DESFire and Plus cards arrive as the lite interfaces from com.ralvelor.nfcliblite.cards. Every
     * other card type uses the com.ralvelor.nfclib interfaces.
     */
    public void onDESFireCardDetected(IDESFireEV1 c);

    public void onUltraLightEV1CardDetected(IUltralightEV1 c);

    public void onUltraLightCCardDetected(IUltralightC c);

    public void onPlusCardDetected(IPlus c);

    public void onNTag203xCardDetected(INTag203x c);

    public void onNTag210CardDetected(INTag210 c);

    public void onNTag213215216CardDetected(INTag213215216 c);

    public void onNTag213F216FCardDetected(INTag213F216F c);

    public void onNTagI2CCardDetected(INTagI2C c);

    /**
     * The ICode callbacks drop the word Card from their names, unlike the others, so an override
     * must follow this spelling exactly or it becomes a new method.
     */
    public void onICodeSLIDetected(IICodeSLI cardobj);

    public void onICodeSLISDetected(IICodeSLIS cardobj);

    public void onICodeSLILDetected(IICodeSLIL cardobj);

    public void onICodeSLIXDetected(IICodeSLIX cardobj);

    public void onICodeSLIXSDetected(IICodeSLIXS cardobj);

    public void onICodeSLIXLDetected(IICodeSLIXL cardobj);

    public void onPlusSL1CardDetected(IPlusSL1 cardobj);

    public void onICodeSLIX2Detected(IICodeSLIX2 cardobj);

}

/*
 * Declares the callback contract for reporting detected NFC cards: each method hands the
 * implementer one object typed to a single card family, and one method hands over the raw platform
 * tag instead. The interface declares no default methods, so a concrete implementer must define
 * all 22 methods, even for card families it ignores.
 */
package com.ralvelor.nfcliblite;

import android.nfc.Tag;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.icode.IICodeSLI;
import com.ralvelor.nfclib.icode.IICodeSLIL;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXL;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.ntag.INTAGI2Cplus;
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

/**
 * Every member is implicitly public and abstract, so the explicit public modifiers below change
 * nothing.
 */
public interface Inxpnfcliblitecallback
{
    public void onUltraLightCardDetected(IUltralight ultralightcard);
    public void onClassicCardDetected(IMFClassic classiccard);
    public void onClassicEV1CardDetected(IMFClassicEV1 classicev1card);
    /**
     * The DESFire EV1 and Plus parameter types come from com.ralvelor.nfcliblite.cards, unlike the
     * other card types, which come from com.ralvelor.nfclib packages.
     */
    public void onDESFireCardDetected(IDESFireEV1 iDesfireEV1);
    public void onUltraLightEV1CardDetected(IUltralightEV1 ultralightev1card);
    public void onUltraLightCCardDetected(IUltralightC ultralightccard);
    /**
     * Receives an IPlus. onPlusSL1CardDetected below takes the separate IPlusSL1 type, so Plus
     * handling may need logic in both methods.
     */
    public void onPlusCardDetected(IPlus nfcPlus);
    public void onNTag203xCardDetected(INTag203x ntag203xcard);
    public void onNTag210CardDetected(INTag210 ntag210card);
    public void onNTag213215216CardDetected(INTag213215216 ntag213215216card);
    public void onNTag213F216FCardDetected(INTag213F216F ntag213f216fcard);
    public void onNTagI2CCardDetected(INTagI2C nTagI2C);
    /**
     * Takes INTAGI2Cplus, a different type from the INTagI2C that onNTagI2CCardDetected takes.
     */
    public void onNTagI2CplusCardDetected(INTAGI2Cplus nTagI2Cplus);
    public void onICodeSLIDetected(IICodeSLI icodesli);
    public void onICodeSLISDetected(IICodeSLIS icodeslis);
    public void onICodeSLILDetected(IICodeSLIL icodeslil);
    public void onICodeSLIXDetected(IICodeSLIX icodesli);
    public void onICodeSLIXSDetected(IICodeSLIXS icodeslis);
    public void onICodeSLIXLDetected(IICodeSLIXL icodeslil);
    public void onPlusSL1CardDetected(IPlusSL1 plusSL1card);
    public void onICodeSLIX2Detected(IICodeSLIX2 icodeslix2);


    /**
     * Receives only the android.nfc.Tag, with no typed card wrapper, so an implementer that wants
     * more detail must inspect the tag itself, for example through getTechList().
     */
    public void onCardNotSupported(Tag tag);


}

/*
 * Declares the callbacks that report card detection. There is one method per supported card type,
 * each handed an object typed to that card's interface, plus one for a tag that matched no type.
 * The methods share no state and carry no required call order.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.desfire.IDESFireEV2;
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
import com.ralvelor.nfclib.plus.IPlusS;
import com.ralvelor.nfclib.plus.IPlusSE;
import com.ralvelor.nfclib.plus.IPlusSL1;
import com.ralvelor.nfclib.plus.IPlusX;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;

/**
 * No method has a default body, so an implementing class must define all 25, leaving empty the
 * ones it does not care about.
 */
public interface Inxpnfclibcallback {
    /**
     * The parameter is already the typed card object, so a handler can issue that card's commands
     * directly without casting or wrapping the tag itself.
     */
    void onUltraLightCardDetected(IUltralight ultralight);

    void onUltraLightCCardDetected(IUltralightC ultralightC);

    void onUltraLightEV1CardDetected(IUltralightEV1 ultralightEV1);

    void onClassicCardDetected(IMFClassic mfClassic);

    void onDESFireEV2CardDetected(IDESFireEV2 ev2Card);

    void onNTag203xCardDetected(INTag203x Tag203x);

    void onNTag210CardDetected(INTag210 Tag210);

    void onNTag213215216CardDetected(INTag213215216 Tag213215216);

    void onNTag213F216FCardDetected(INTag213F216F Tag213F216F);

    void onNTagI2CCardDetected(INTagI2C tagI2C);

    void onNTagI2CplusCardDetected(INTAGI2Cplus tagI2Cplus);

    void onICodeSLIDetected(IICodeSLI iCodeSLI);

    void onICodeSLISDetected(IICodeSLIS iCodeSLIS);

    void onICodeSLILDetected(IICodeSLIL iCodeSLIL);

    void onICodeSLIXDetected(IICodeSLIX iCodeSLIX);

    void onICodeSLIXSDetected(IICodeSLIXS iCodeSLIXS);

    void onICodeSLIXLDetected(IICodeSLIXL iCodeSLIXL);

    void onPlusSL1CardDetected(IPlusSL1 plusSL1Card);

    void onDESFireEV1CardDetected(IDESFireEV1 desfireEV1);

    void onPlusXCardDetected(IPlusX plusXCard);

    void onPlusSECardDetected(IPlusSE plusSECard);

    void onPlusSCardDetected(IPlusS plusSCard);

    void onICodeSLIX2Detected(IICodeSLIX2 iCodeSLIX2);

    void onClassicEV1CardDetected(IMFClassicEV1 mfClassicEV1);

    /**
     * Receives the raw Android Tag instead of a library card object, so the handler can still
     * inspect its technology list or UID to decide what to do with it.
     */
    void onCardNotSupported(Tag tag);
}

/*
 * Supplies an empty body for each card-detection callback it overrides, so a subclass only needs
 * to override the card types it handles. Every other detected type is then silently ignored. The
 * class is abstract, so callers must subclass it before passing it where an Inxpnfclibcallback is
 * expected.
 */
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
 * Default implementation of Inxpnfclibcallback.
 *
 */
public abstract class Nxpnfclibcallback implements Inxpnfclibcallback {


    /**
     * Does nothing when an Ultralight card is reported unless a subclass overrides it; the same
     * holds for each handler below.
     */
    @Override
    public void onUltraLightCardDetected(IUltralight ultralight) {
    }

    @Override
    public void onPlusSL1CardDetected(IPlusSL1 iPlusSL1) {

    }

    @Override
    public void onUltraLightEV1CardDetected(IUltralightEV1 ultralightEV1) {
    }

    @Override
    public void onUltraLightCCardDetected(IUltralightC ultralightC) {
    }

    @Override
    public void onClassicCardDetected(IMFClassic mfClassic) {
    }

    @Override
    public void onNTag203xCardDetected(INTag203x ntag203x) {
    }

    @Override
    public void onDESFireEV1CardDetected(IDESFireEV1 desFireEV1) {
    }

    @Override
    public void onPlusXCardDetected(IPlusX iPlusX) {
    }

    @Override
    public void onPlusSCardDetected(IPlusS iPlusS) {
    }

    @Override
    public void onNTag210CardDetected(INTag210 ntag210) {

    }

    @Override
    public void onNTag213215216CardDetected(INTag213215216 ntag213215216) {

    }

    @Override
    public void onNTag213F216FCardDetected(INTag213F216F ntag213215216) {

    }

    @Override
    public void onNTagI2CCardDetected(INTagI2C entagI2C) {

    }

    @Override
    public void onICodeSLIDetected(IICodeSLI iicodeSLI) {

    }

    @Override
    public void onICodeSLISDetected(IICodeSLIS iISLIS) {

    }

    @Override
    public void onICodeSLILDetected(IICodeSLIL iISLIL) {

    }

    @Override
    public void onICodeSLIXDetected(IICodeSLIX iISLIX) {

    }

    @Override
    public void onICodeSLIXSDetected(IICodeSLIXS iISLIXS) {

    }

    @Override
    public void onICodeSLIXLDetected(IICodeSLIXL iISLIXL) {

    }

    /**
     * To replace any of these handlers, a subclass must use the exact parameter type shown; a
     * method taking another type would be a separate overload and never called through the
     * interface.
     */
    @Override
    public void onICodeSLIX2Detected(IICodeSLIX2 iISLIXL) {

    }
}

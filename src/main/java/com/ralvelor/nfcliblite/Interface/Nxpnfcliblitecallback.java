/*
 * Gives every callback of Inxpnfcliblitecallback an empty body, so a subclass overrides only the
 * card types it handles and any other detected card is silently ignored. The class is abstract
 * without abstract methods, so it must be subclassed, for example anonymously, before it can be
 * instantiated.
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

public abstract class Nxpnfcliblitecallback implements Inxpnfcliblitecallback {
	public void onUltraLightCardDetected(IUltralight c){}

	public void onUltraLightCCardDetected(IUltralightC c){}

	public void onUltraLightEV1CardDetected(IUltralightEV1 c){}

	public void onClassicCardDetected(IMFClassic c){}

	public void onDESFireCardDetected(IDESFireEV1 c){}

	public void onNTag203xCardDetected(INTag203x c){}

	public void onNTag210CardDetected(INTag210 c){}

	public void onNTag213215216CardDetected(INTag213215216 c){}

	public void onNTag213F216FCardDetected(INTag213F216F c){}

	public void onNTagI2CCardDetected(INTagI2C c){}

	public void onICodeSLIDetected(IICodeSLI cardobj){}

	public void onICodeSLISDetected(IICodeSLIS cardobj){}

	public void onICodeSLILDetected(IICodeSLIL cardobj){}

	public void onICodeSLIXDetected(IICodeSLIX cardobj){}

	public void onICodeSLIXSDetected(IICodeSLIXS cardobj){}

	public void onICodeSLIXLDetected(IICodeSLIXL cardobj){}

	/**
	 * This receives the lite IPlus from com.ralvelor.nfcliblite.cards, while onPlusSL1CardDetected
	 * receives the nfclib IPlusSL1.
	 */
	public void onPlusCardDetected(IPlus c){}

	public void onPlusSL1CardDetected(IPlusSL1 cardobj){}

	public void onICodeSLIX2Detected(IICodeSLIX2 cardobj){}

}

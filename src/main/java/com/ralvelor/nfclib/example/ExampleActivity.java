/*
 * Shows a single text view that reports on each tapped card. The activity registers itself with
 * the library's shared instance using the fixed key, and keeps foreground dispatch on only while
 * it is resumed. Each new intent goes to filterIntent together with the callback, and a library
 * exception raised there is caught and its message shown. Each card-detected handler hands its
 * card to one of two show overloads, and an unsupported tag shows its ID instead.
 */
package com.ralvelor.nfclib.example;

import android.app.Activity;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import com.ralvelor.nfclib.Inxpnfclibcallback;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.desfire.IDESFireEV2;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.icode.IICodeSLI;
import com.ralvelor.nfclib.icode.IICodeSLIL;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXL;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.interfaces.ICard;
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
import com.ralvelor.nfclib.utils.Utilities;

/**
 * Example of an app on the library: it registers with {@link NxpNfcLib}, receives the tags of the
 * foreground dispatch as intents and hands them to {@code filterIntent}. The callback shows what
 * the detected card offers (type, UID, memory); a refusal of the library shows its message.
 */
public class ExampleActivity extends Activity {

	/** The application key of a licence; none is issued here, so the card factories refuse. */
	static final String APP_KEY = "no licence key";

	/**
	 * The shared library instance is taken once, when the activity is constructed, and every
	 * lifecycle method uses it.
	 */
	private final NxpNfcLib library = NxpNfcLib.getInstance();
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = new TextView(this);
		status.setText("Tap a card");
		setContentView(status);
		// onCreate runs before onResume, so this activity and key are registered before onResume
		// starts the dispatch.
		library.registerActivity(this, APP_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dispatch is turned on here and off in onPause, so tags arrive as intents only while the
		// activity is in the foreground.
		library.startForeGroundDispatch();
	}

	@Override
	protected void onPause() {
		// Dispatch is stopped before super.onPause, while the activity is still resumed.
		library.stopForeGroundDispatch();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			// A refusal by the library surfaces here as NxpNfcLibException, and the catch shows
			// its message. Other exceptions are not caught.
			library.filterIntent(intent, callback);
		} catch (NxpNfcLibException e) {
			status.setText("Refused: " + e.getMessage());
		}
	}

	/**
	 * Handles every card type the callback passes as an ICard. The UID is shown through
	 * Utilities.dumpBytes, and memory is shown as the card's total in bytes.
	 */
	private void show(ICard card) {
		status.setText(card.getType() + "\nUID " + Utilities.dumpBytes(card.getUID()) + "\nMemory "
				+ card.getTotalMemory() + " bytes");
	}

	/**
	 * Shows the same three facts as the ICard overload, taken from the fields of a CardDetails
	 * object instead of getters.
	 */
	private void show(IPlusS.CardDetails card) {
		status.setText(card.cardName + "\nUID " + Utilities.dumpBytes(card.uid) + "\nMemory "
				+ card.totalMemory + " bytes");
	}

	/**
	 * These handlers write to status, which onCreate assigns. They run only from filterIntent
	 * inside onNewIntent, so status is already set by then.
	 */
	private final Inxpnfclibcallback callback = new Inxpnfclibcallback() {
		public void onUltraLightCardDetected(IUltralight card) { show(card); }
		public void onUltraLightCCardDetected(IUltralightC card) { show(card); }
		public void onUltraLightEV1CardDetected(IUltralightEV1 card) { show(card); }
		public void onClassicCardDetected(IMFClassic card) { show(card); }
		public void onClassicEV1CardDetected(IMFClassicEV1 card) { show(card); }
		public void onDESFireEV1CardDetected(IDESFireEV1 card) { show(card); }
		public void onNTag203xCardDetected(INTag203x card) { show(card); }
		public void onNTag210CardDetected(INTag210 card) { show(card); }
		public void onNTag213215216CardDetected(INTag213215216 card) { show(card); }
		public void onNTag213F216FCardDetected(INTag213F216F card) { show(card); }
		public void onNTagI2CCardDetected(INTagI2C card) { show(card); }
		public void onNTagI2CplusCardDetected(INTAGI2Cplus card) { show(card); }
		public void onICodeSLIDetected(IICodeSLI card) { show(card); }
		public void onICodeSLISDetected(IICodeSLIS card) { show(card); }
		public void onICodeSLILDetected(IICodeSLIL card) { show(card); }
		public void onICodeSLIXDetected(IICodeSLIX card) { show(card); }
		public void onICodeSLIXSDetected(IICodeSLIXS card) { show(card); }
		public void onICodeSLIXLDetected(IICodeSLIXL card) { show(card); }
		public void onICodeSLIX2Detected(IICodeSLIX2 card) { show(card); }
		public void onPlusSL1CardDetected(IPlusSL1 card) { show(card); }
		// The X, S and SE handlers pass getCardDetails() rather than the card itself, so they use
		// the CardDetails overload.
		public void onPlusXCardDetected(IPlusX card) { show(card.getCardDetails()); }
		public void onPlusSCardDetected(IPlusS card) { show(card.getCardDetails()); }
		public void onPlusSECardDetected(IPlusSE card) { show(card.getCardDetails()); }
		public void onDESFireEV2CardDetected(IDESFireEV2 card) { show(card); }

		// An unsupported tag gets no card object, so only its raw ID bytes are shown.
		public void onCardNotSupported(Tag tag) {
			status.setText("Card not supported: " + Utilities.dumpBytes(tag.getId()));
		}
	};
}

package com.ralvelor.nfclib.keystore.hardware;

import android.smartcardio.Card;
import android.smartcardio.CardTerminal;
import android.smartcardio.TerminalFactory;

import com.ralvelor.nfclib.ISamConnectedCallback;

import org.robolectric.RuntimeEnvironment;

/**
 * Puts a scripted SAM AV2 (key entry 0: the given AES key) into the reader and connects to it as
 * SAMFactory.getSAM does, for tests of other packages.
 */
public final class ScriptedSamReader {
	private ScriptedSamReader() {
	}

	public static SamAV2 connectAv2(byte[] aesKey) throws Exception {
		TerminalFactory.detachAll();
		TerminalFactory.attach(new CardTerminal(new Card(new ScriptedSam(true, 0x20, aesKey))));
		final SamAV2[] connected = new SamAV2[1];
		SAMFactory.getInstance().callback = new ISamConnectedCallback() {
			@Override
			public void onSAMAv1Connected(SamAV1 sam) {
			}

			@Override
			public void onSAMAv2Connected(SamAV2 sam) {
				connected[0] = sam;
			}
		};
		new SamBase(RuntimeEnvironment.getApplication(), new SamBase.ConnectionListener(SAMFactory.getInstance())).connect();
		return connected[0];
	}
}

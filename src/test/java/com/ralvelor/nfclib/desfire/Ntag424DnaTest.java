package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;

import org.junit.Before;
import org.junit.Test;

public class Ntag424DnaTest {

	private ScriptedDnaCard card;
	private CustomModules modules;
	private NTAG424DNAImpl tag;

	@Before
	public void setUp() {
		card = new ScriptedDnaCard(false);
		modules = new CustomModules();
		modules.setTransceive(card);
		tag = new NTAG424DNAImpl(modules);
	}

	private IKeyData key(byte[] bytes) {
		return modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB).getKeyInfo(bytes);
	}

	@Test
	public void authenticatesWithAesAndReadsVersionAndUidUnderSecureMessaging() {
		byte[] plainVersion = tag.getVersion();
		tag.isoSelectApplicationByDFName(ScriptedDnaCard.NDEF_DF_NAME);
		tag.authenticateEV2First(0, key(new byte[16]), null);
		assertArrayEquals(plainVersion, tag.getVersion());
		assertArrayEquals(card.uid, tag.getCardUID());
		assertEquals(0, tag.getKeyVersion(0));
	}
}

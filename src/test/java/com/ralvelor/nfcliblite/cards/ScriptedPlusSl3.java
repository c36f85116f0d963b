package com.ralvelor.nfcliblite.cards;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IReader;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A MIFARE Plus X in security level 3, as its data sheet describes it: first authentication
 * (70h, 72h) giving the transaction identifier and the session keys, reads 30h-37h and writes
 * A0h-A3h with the read and write counters, MACs of 8 bytes (the odd bytes of the CMAC) and
 * AES-CBC on the counter IVs. The AES keys of the sectors (4000h + 2n) start as FF..FF. Numbers
 * go low byte first.
 */
final class ScriptedPlusSl3 implements IApduHandler, IReader {

	static final byte[] DEFAULT_KEY = new byte[16];
	static {
		Arrays.fill(DEFAULT_KEY, (byte) 0xFF);
	}

	final Map<Integer, byte[]> mem = new HashMap<Integer, byte[]>();
	private final ProtocolDetails details = new ProtocolDetails();
	private byte[] authKey, rndB, ti, kEnc, kMac, chain;
	private int r, w;

	ScriptedPlusSl3() {
		details.uid = new byte[] { 0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 };
		details.atqa = new byte[] { 0x44, 0x00 };
		details.sak = 0x20;
		details.maxTransceiveLength = 253;
		details.historicalBytes = new byte[] { (byte) 0xC1, 0x05, 0x2F, 0x2F, 0x01, (byte) 0xBC, (byte) 0xD6 };
	}

	byte[] block(int address) {
		byte[] b = mem.get(address);
		return b != null ? b : address >= 0x4000 ? DEFAULT_KEY : new byte[16];
	}

	@Override
	public byte[] apduExchange(byte[] c) {
		int op = c[0] & 0xFF;
		if (op == 0x70) {
			authKey = block(u16(c, 1));
			rndB = new byte[16];
			new SecureRandom().nextBytes(rndB);
			return cat(ok(), aes(true, authKey, null, rndB));
		}
		if (op == 0x72) {
			byte[] p = aes(false, authKey, null, Arrays.copyOfRange(c, 1, c.length));
			byte[] rndA = Arrays.copyOf(p, 16);
			if (!Arrays.equals(Arrays.copyOfRange(p, 16, 32), rotate(rndB))) {
				return new byte[] { 0x06 };
			}
			ti = new byte[] { 1, 2, 3, 4 };
			r = w = 0;
			chain = null;
			byte[] sv1 = new byte[16], sv2 = new byte[16];
			for (int i = 0; i < 5; i++) {
				sv1[i] = rndA[i + 11];
				sv1[i + 5] = rndB[i + 11];
				sv1[i + 10] = (byte) (rndA[i + 4] ^ rndB[i + 4]);
				sv2[i] = rndA[i + 7];
				sv2[i + 5] = rndB[i + 7];
				sv2[i + 10] = (byte) (rndA[i] ^ rndB[i]);
			}
			sv1[15] = 0x11;
			sv2[15] = 0x22;
			kEnc = aes(true, authKey, null, sv1);
			kMac = aes(true, authKey, null, sv2);
			return cat(ok(), aes(true, authKey, null, cat(ti, rotate(rndA), new byte[12])));
		}
		if (ti == null) {
			return new byte[] { 0x06 };
		}
		if (op >= 0x30 && op <= 0x37) {
			// bit 0: response MAC, bit 1: plain, bit 2: no command MAC
			if ((op & 4) == 0 && !Arrays.equals(Arrays.copyOfRange(c, 4, 12),
					mac(cat(new byte[] { c[0] }, le(r), ti, Arrays.copyOfRange(c, 1, 4))))) {
				return new byte[] { 0x08 };
			}
			byte[] data = new byte[0];
			for (int i = 0; i < (c[3] & 0xFF); i++) {
				data = cat(data, block(u16(c, 1) + i));
			}
			r++;
			if ((op & 2) == 0) {
				data = aes(true, kEnc, cat(le(r), le(w), le(r), le(w), le(r), le(w), ti), data);
			}
			// a response without MAC is covered by the MAC of the next read that has one
			chain = cat(chain == null ? cat(ok(), le(r), ti) : chain, Arrays.copyOfRange(c, 1, 4), data);
			if ((op & 1) == 0) {
				return cat(ok(), data);
			}
			byte[] m = mac(chain);
			chain = null;
			return cat(ok(), data, m);
		}
		if (op >= 0xA0 && op <= 0xA3) {
			byte[] data = Arrays.copyOfRange(c, 3, c.length - 8);
			if (!Arrays.equals(Arrays.copyOfRange(c, c.length - 8, c.length),
					mac(cat(new byte[] { c[0] }, le(w), ti, Arrays.copyOfRange(c, 1, 3), data)))) {
				return new byte[] { 0x08 };
			}
			if ((op & 2) == 0) {
				data = aes(false, kEnc, cat(ti, le(r), le(w), le(r), le(w), le(r), le(w)), data);
			}
			for (int i = 0; i < data.length / 16; i++) {
				mem.put(u16(c, 1) + i, Arrays.copyOfRange(data, 16 * i, 16 * i + 16));
			}
			w++;
			return (op & 1) == 1 ? cat(ok(), mac(cat(ok(), le(w), ti))) : ok();
		}
		return new byte[] { 0x0B };
	}

	private byte[] mac(byte[] data) {
		CMac m = new CMac(new AESEngine());
		m.init(new KeyParameter(kMac));
		m.update(data, 0, data.length);
		byte[] full = new byte[16];
		m.doFinal(full, 0);
		byte[] odd = new byte[8];
		for (int i = 0; i < 8; i++) {
			odd[i] = full[2 * i + 1];
		}
		return odd;
	}

	private static byte[] aes(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(iv == null ? new byte[16] : iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] rotate(byte[] b) {
		return cat(Arrays.copyOfRange(b, 1, b.length), new byte[] { b[0] });
	}

	private static byte[] cat(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] part : parts) {
			int at = all.length;
			all = Arrays.copyOf(all, at + part.length);
			System.arraycopy(part, 0, all, at, part.length);
		}
		return all;
	}

	private static byte[] le(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	private static int u16(byte[] c, int at) {
		return (c[at] & 0xFF) | (c[at + 1] & 0xFF) << 8;
	}

	private static byte[] ok() {
		return new byte[] { (byte) 0x90 };
	}

	@Override
	public IReader getReader() {
		return this;
	}

	@Override
	public void connect() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void setTimeout(long l) {
	}

	@Override
	public long getTimeout() {
		return 0;
	}

	@Override
	public byte[] transceive(byte[] cmd) {
		return apduExchange(cmd);
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		return details;
	}
}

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

/**
 * A DESFire EV1 card with AES keys only, as its data sheet describes it: SelectApplication,
 * AuthenticateAES, GetFileSettings, ReadData and WriteData of standard data files, native or
 * wrapped in ISO 7816 (CLA 90h). After authentication every plain answer carries the first 8
 * bytes of the CMAC chained through the session IV; enciphered data carry a CRC32 (without final
 * inversion) and zero padding, enciphered in CBC on the same IV.
 */
final class ScriptedAesDesfire implements IApduHandler, IReader {

	static final byte[] UID = { 0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 };

	/** Per application: its AES keys. Files: number to {comm, read, write, readWrite, change} and data. */
	final Map<Integer, byte[][]> keys = new HashMap<Integer, byte[][]>();
	final Map<Integer, Map<Integer, int[]>> settings = new HashMap<Integer, Map<Integer, int[]>>();
	final Map<Integer, Map<Integer, byte[]>> data = new HashMap<Integer, Map<Integer, byte[]>>();
	private int selected = 0;
	private int authKey = -1;
	private byte[] sessionKey, iv, rndB, chain;

	ScriptedAesDesfire(byte[] piccKey) {
		keys.put(0, new byte[][] { piccKey });
	}

	/** An application with one enciphered standard data file 0 that only key 0 may use. */
	void addApplication(int aid, byte[] key0, int fileSize) {
		keys.put(aid, new byte[][] { key0 });
		settings.put(aid, new HashMap<Integer, int[]>());
		data.put(aid, new HashMap<Integer, byte[]>());
		settings.get(aid).put(0, new int[] { 3, 0, 0, 0, 0 });
		data.get(aid).put(0, new byte[fileSize]);
	}

	@Override
	public byte[] apduExchange(byte[] apdu) {
		boolean wrapped = apdu.length >= 5 && apdu[0] == (byte) 0x90;
		int ins = (wrapped ? apdu[1] : apdu[0]) & 0xFF;
		byte[] body = wrapped ? Arrays.copyOfRange(apdu, 5, 5 + (apdu.length > 5 ? apdu[4] & 0xFF : 0))
				: Arrays.copyOfRange(apdu, 1, apdu.length);
		byte[] frame = answer(ins, body);
		if (frame.length == 1 && frame[0] != 0 && frame[0] != (byte) 0xAF) {
			authKey = -1;
		}
		return wrapped ? cat(Arrays.copyOfRange(frame, 1, frame.length), new byte[] { (byte) 0x91, frame[0] }) : frame;
	}

	/** Status first, then data. */
	private byte[] answer(int ins, byte[] body) {
		switch (ins) {
		case 0x5A:
			selected = int3(body, 0);
			authKey = -1;
			return keys.containsKey(selected) ? new byte[] { 0 } : new byte[] { (byte) 0xA0 };
		case 0xAA: {
			authKey = -1;
			rndB = new byte[16];
			new SecureRandom().nextBytes(rndB);
			byte[] enc = aes(Cipher.ENCRYPT_MODE, keys.get(selected)[body[0]], new byte[16], rndB);
			chain = enc;
			iv = new byte[] { body[0] };
			return cat(new byte[] { (byte) 0xAF }, enc);
		}
		case 0xAF: {
			int keyNo = iv[0];
			byte[] key = keys.get(selected)[keyNo];
			byte[] plain = aes(Cipher.DECRYPT_MODE, key, chain, body);
			byte[] rndA = Arrays.copyOf(plain, 16);
			if (!Arrays.equals(rotl(rndB), Arrays.copyOfRange(plain, 16, 32))) {
				return new byte[] { (byte) 0xAE };
			}
			byte[] answer = aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOfRange(body, 16, 32), rotl(rndA));
			sessionKey = cat(Arrays.copyOfRange(rndA, 0, 4), Arrays.copyOfRange(rndB, 0, 4),
					Arrays.copyOfRange(rndA, 12, 16), Arrays.copyOfRange(rndB, 12, 16));
			iv = new byte[16];
			authKey = keyNo;
			return cat(new byte[] { 0 }, answer);
		}
		case 0xF5: {
			macIn(ins, body);
			int[] s = settings.get(selected).get((int) body[0]);
			int size = data.get(selected).get((int) body[0]).length;
			return macOut(new byte[] { 0x00, (byte) s[0], (byte) (s[3] << 4 | s[4]), (byte) (s[1] << 4 | s[2]),
					(byte) size, (byte) (size >> 8), (byte) (size >> 16) });
		}
		case 0xBD: {
			macIn(ins, body);
			int[] s = settings.get(selected).get((int) body[0]);
			if (authKey < 0 || (authKey != s[1] && authKey != s[3])) {
				return new byte[] { (byte) 0x9D };
			}
			int off = int3(body, 1), len = int3(body, 4);
			byte[] out = Arrays.copyOfRange(data.get(selected).get((int) body[0]), off, off + len);
			byte[] plain = pad(cat(out, le(crc32(cat(out, new byte[] { 0 })))));
			byte[] ct = aes(Cipher.ENCRYPT_MODE, sessionKey, iv, plain);
			iv = Arrays.copyOfRange(ct, ct.length - 16, ct.length);
			return cat(new byte[] { 0 }, ct);
		}
		case 0x3D: {
			int[] s = settings.get(selected).get((int) body[0]);
			if (authKey < 0 || (authKey != s[2] && authKey != s[3])) {
				return new byte[] { (byte) 0x9D };
			}
			int off = int3(body, 1), len = int3(body, 4);
			byte[] ct = Arrays.copyOfRange(body, 7, body.length);
			byte[] plain = aes(Cipher.DECRYPT_MODE, sessionKey, iv, ct);
			iv = Arrays.copyOfRange(ct, ct.length - 16, ct.length);
			byte[] in = Arrays.copyOf(plain, len);
			byte[] crc = le(crc32(cat(new byte[] { (byte) ins }, Arrays.copyOf(body, 7), in)));
			if (!Arrays.equals(crc, Arrays.copyOfRange(plain, len, len + 4))) {
				return new byte[] { 0x1E };
			}
			System.arraycopy(in, 0, data.get(selected).get((int) body[0]), off, len);
			return macOut(new byte[0]);
		}
		default:
			return new byte[] { 0x1C };
		}
	}

	private void macIn(int ins, byte[] body) {
		if (authKey >= 0) {
			iv = cmac(cat(new byte[] { (byte) ins }, body));
		}
	}

	private byte[] macOut(byte[] out) {
		if (authKey < 0) {
			return cat(new byte[] { 0 }, out);
		}
		iv = cmac(cat(out, new byte[] { 0 }));
		return cat(new byte[] { 0 }, out, Arrays.copyOf(iv, 8));
	}

	private byte[] cmac(byte[] in) {
		byte[] k1 = subkey(aes(Cipher.ENCRYPT_MODE, sessionKey, null, new byte[16]));
		byte[] last = k1;
		byte[] padded = in.clone();
		if (in.length == 0 || in.length % 16 != 0) {
			padded = Arrays.copyOf(in, (in.length / 16 + 1) * 16);
			padded[in.length] = (byte) 0x80;
			last = subkey(k1);
		}
		for (int i = 0; i < 16; i++) {
			padded[padded.length - 16 + i] ^= last[i];
		}
		byte[] ct = aes(Cipher.ENCRYPT_MODE, sessionKey, iv, padded);
		return Arrays.copyOfRange(ct, ct.length - 16, ct.length);
	}

	private static byte[] subkey(byte[] l) {
		byte[] k = new byte[16];
		for (int i = 0; i < 16; i++) {
			k[i] = (byte) (l[i] << 1 | (i < 15 ? (l[i + 1] & 0xFF) >>> 7 : 0));
		}
		if (l[0] < 0) {
			k[15] ^= (byte) 0x87;
		}
		return k;
	}

	private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] in) {
		try {
			Cipher c = Cipher.getInstance(iv == null ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
			if (iv == null) {
				c.init(mode, new SecretKeySpec(key, "AES"));
			} else {
				c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			}
			return c.doFinal(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int crc32(byte[] in) {
		int crc = 0xFFFFFFFF;
		for (byte b : in) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xEDB88320 : 0);
			}
		}
		return crc;
	}

	private static byte[] pad(byte[] in) {
		return Arrays.copyOf(in, (in.length + 15) / 16 * 16);
	}

	private static byte[] rotl(byte[] b) {
		byte[] r = Arrays.copyOfRange(b, 1, b.length + 1);
		r[b.length - 1] = b[0];
		return r;
	}

	private static byte[] le(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	private static int int3(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16;
	}

	static byte[] cat(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] part : parts) {
			int at = all.length;
			all = Arrays.copyOf(all, at + part.length);
			System.arraycopy(part, 0, all, at, part.length);
		}
		return all;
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
		authKey = -1;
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
		ProtocolDetails d = new ProtocolDetails();
		d.uid = UID.clone();
		d.maxTransceiveLength = 253;
		return d;
	}
}

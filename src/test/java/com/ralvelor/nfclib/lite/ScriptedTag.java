package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IReader;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Type 2 tag in the field as the reader sees it. A refused command gets no answer (a NAK), which the
 * reader reports as a failed exchange.
 */
public abstract class ScriptedTag implements IApduHandler, IReader {

	final byte[] uid;
	private boolean connected = false;

	ScriptedTag(byte[] uid) {
		this.uid = uid;
	}

	/** The answer to one frame; null is a NAK. */
	abstract byte[] answer(byte[] frame);

	public CustomModules modules() {
		CustomModules modules = new CustomModules();
		modules.setTransceive(this);
		return modules;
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

	static byte[] cipher(String algorithm, int mode, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance(algorithm);
			String name = algorithm.substring(0, algorithm.indexOf('/'));
			if (iv == null) {
				c.init(mode, new SecretKeySpec(key, name));
			} else {
				c.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(iv));
			}
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] apduExchange(byte[] command) {
		connected = true;
		byte[] r = answer(command);
		if (r == null) {
			throw new NxpNfcLibException("Transceive failed");
		}
		return r;
	}

	@Override
	public IReader getReader() {
		return this;
	}

	@Override
	public void connect() {
		connected = true;
	}

	@Override
	public void close() {
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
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
		d.uid = uid.clone();
		d.maxTransceiveLength = 253;
		return d;
	}

	/**
	 * A Type 2 tag (MIFARE Ultralight C or EV1, NTAG 21x, NTAG I2C and I2C plus): READ (30h, four
	 * pages), WRITE (A2h), GET_VERSION (60h), PWD_AUTH (1Bh, answers the PACK) and the Ultralight C
	 * 3DES AUTHENTICATE (1Ah, AFh). Page 3 (OTP) bits are one-way; pages from AUTH0 on are written
	 * only after authentication.
	 */
	public static final class Type2 extends ScriptedTag {
		final byte[][] page;
		final byte[] version;
		int auth0 = 0x100;
		byte[] pwd = null;
		byte[] pack = null;
		/** Ultralight C: 16-byte 3DES key. */
		byte[] key = null;
		boolean authenticated = false;
		private byte[] rndB = null;
		private byte[] encRndB = null;

		public Type2(int pages, byte[] version) {
			super(new byte[] { 0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 });
			page = new byte[pages][4];
			this.version = version;
		}

		private byte[] des(int mode, byte[] iv, byte[] data) {
			return cipher("DESede/CBC/NoPadding", mode, cat(key, Arrays.copyOf(key, 8)), iv, data);
		}

		private static byte[] rotateLeft(byte[] b) {
			byte[] r = Arrays.copyOfRange(b, 1, b.length + 1);
			r[b.length - 1] = b[0];
			return r;
		}

		@Override
		byte[] answer(byte[] c) {
			int a = c.length > 1 ? c[1] & 0xFF : 0;
			switch (c[0] & 0xFF) {
			case 0x30: {
				byte[] out = new byte[16];
				for (int i = 0; i < 4; i++) {
					System.arraycopy(page[(a + i) % page.length], 0, out, i * 4, 4);
				}
				return out;
			}
			case 0xA2:
				if (a < 3 || a >= page.length || (a >= auth0 && !authenticated)) {
					return null;
				}
				for (int i = 0; i < 4; i++) {
					page[a][i] = (byte) (a == 3 ? page[a][i] | c[2 + i] : c[2 + i]);
				}
				return new byte[] { 0x0A };
			case 0x60:
				return version;
			case 0x1B:
				if (pwd == null || !Arrays.equals(pwd, Arrays.copyOfRange(c, 1, 5))) {
					return null;
				}
				authenticated = true;
				return pack;
			case 0x1A: {
				if (key == null) {
					return null;
				}
				rndB = new byte[8];
				new SecureRandom().nextBytes(rndB);
				encRndB = des(Cipher.ENCRYPT_MODE, new byte[8], rndB);
				return cat(new byte[] { (byte) 0xAF }, encRndB);
			}
			case 0xAF: {
				if (rndB == null || c.length != 17) {
					return null;
				}
				byte[] enc = Arrays.copyOfRange(c, 1, 17);
				byte[] plain = des(Cipher.DECRYPT_MODE, encRndB, enc);
				if (!Arrays.equals(rotateLeft(rndB), Arrays.copyOfRange(plain, 8, 16))) {
					return null;
				}
				authenticated = true;
				byte[] out = des(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(enc, 8, 16),
						rotateLeft(Arrays.copyOfRange(plain, 0, 8)));
				return cat(new byte[] { 0x00 }, out);
			}
			default:
				return null;
			}
		}
	}
}

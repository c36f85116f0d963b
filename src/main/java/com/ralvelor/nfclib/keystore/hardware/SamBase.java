package com.ralvelor.nfclib.keystore.hardware;

import android.content.Context;
import android.smartcardio.CardChannel;
import android.smartcardio.CardException;
import android.smartcardio.CardTerminal;
import android.smartcardio.CommandAPDU;
import android.smartcardio.TerminalFactory;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.hardware.SamAV2.CommunicationType;
import com.ralvelor.nfclib.utils.Utilities;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SAM layer: the connection to the SAM in the reader, the APDU exchange with the host
 * protection of a SAM AV2 (plain, MACed or enciphered, with its command counter), the host
 * session crypto, and the SAM commands that SamAV1 (through HostAuthenticator) and SamAV2 share.
 */
class SamBase extends HardwareDeviceBase {

	/** The channel to the SAM, opened by connect() and used by every SAM object made on it. */
	private static CardChannel channel = null;

	private Context context = null;
	private ConnectionListener listener = null;

	/** Type of the host key: AES for an AV2 session, DES, 3DES or AES for an AV1 session. */
	KeyType keyType = null;
	/** Host key during an authentication, then the session key (Ke of an AV2 session). */
	byte[] sessionKey = null;
	/** MAC session key Km of an AV2 session. */
	byte[] sessionKey2 = null;
	/** IV of the ciphering in an AV1 session; null outside one. */
	byte[] iv = null;
	/** Key type set of the AV1 host key's entry (0: DESFire native, 1: ISO 10116, 2: with CRC32). */
	int keyTypeSet = 0;
	/** 1 when the AV1 host key keeps its IV from command to command (key entry SET 0x04). */
	byte authFlag = 0;
	/** Commands enciphered in the AV1 session since its authentication. */
	int sequence = 0;
	/** Host protection of the AV2 session: a CommunicationType value. */
	byte commMode = 0;
	/** Command counter of the AV2 host protection, 0 after each host authentication. */
	int counter = 0;
	/** IV of encryptBlock and decryptBlock. */
	byte[] scratch = new byte[16];
	/** Key number of the MIFARE Plus authentication in progress. */
	int mfpKeyNo = 0;
	/** Whether the last MIFARE Plus authentication through the SAM succeeded. */
	boolean authenticated = false;

	SamBase() {
	}

	SamBase(Context context, ConnectionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Tells the factory which SAM is connected: GetVersion's last byte is 0xA2 for a SAM AV2 in AV2
	 * mode; any other SAM is handed over as an AV1.
	 */
	static final class ConnectionListener {

		private final SAMFactory factory;

		ConnectionListener(SAMFactory factory) {
			this.factory = factory;
		}

		final void onConnected(SamBase sam) throws SAMException {
			ResponseFrame frame = new ResponseFrame();
			byte[] version = sam.sendCommand(new SamCommand((byte) 0x60, (byte) 0x00), frame);
			sam.finishFrame(frame);
			if (version.length > 30 && version[30] == (byte) 0xA2) {
				factory.callback.onSAMAv2Connected(new SamAV2());
			} else {
				factory.callback.onSAMAv1Connected(new SamAV1(new HostAuthenticator()));
			}
		}
	}

	/**
	 * Connects to the SAM in the first reader attached and tells the listener.
	 */
	final void connect() throws CardException, SAMException {
		List<CardTerminal> terminals = TerminalFactory.getDefault(context).terminals();
		if (terminals.isEmpty()) {
			throw new CardException("No SAM reader attached");
		}
		channel = terminals.get(0).connect("*").getBasicChannel();
		listener.onConnected(this);
	}

	private static byte[] exchange(byte[] apdu) throws SAMException {
		if (channel == null) {
			throw new SAMException("SAM not connected", 3);
		}
		try {
			return channel.transmit(new CommandAPDU(apdu)).getBytes();
		} catch (CardException e) {
			throw new SAMException(e, e.getMessage(), 3);
		}
	}

	/**
	 * Sends the command as it is, without host protection.
	 *
	 * @return the response data; the status stays in the frame
	 */
	final byte[] sendCommand(SamCommand command, ResponseFrame frame) throws SAMException {
		frame.addFrame(exchange(command.toByteArray()));
		return frame.buffer;
	}

	/**
	 * Checks the status of a frame that sendCommand filled and lets go of its data.
	 */
	final void finishFrame(ResponseFrame frame) throws SAMException {
		verifyResponse(frame);
		frame.buffer = null;
	}

	/**
	 * Accepts 90 00 and 90 AF (the next part of the command is awaited).
	 *
	 * @throws SAMException carrying the status word otherwise
	 */
	final void verifyResponse(ResponseFrame frame) throws SAMException {
		if (statusOk(frame)) {
			return;
		}
		byte[] sw = { frame.statusByte1, frame.statusByte2 };
		SAMException e = new SAMException("SAM status " + Utilities.dumpBytes(sw), 0);
		e.setSW(sw);
		throw e;
	}

	private static boolean statusOk(ResponseFrame frame) {
		return frame.statusByte1 == (byte) 0x90 && (frame.statusByte2 == 0x00 || frame.statusByte2 == (byte) 0xAF);
	}

	/**
	 * Sends the command under the host protection of the session. MACed: Lc grows by 8 and the MAC
	 * (odd bytes of the CMAC with Km over INS, counter, P1, P2, Lc and data) follows the data.
	 * Enciphered: the data is padded (80 00 ..) and enciphered with Ke in CBC, the IV being Ke
	 * enciphering 01 01 01 01 || counter twice, then MACed. A response with status 90 00 or 90 AF
	 * ends with its MAC over SW1 SW2, counter and data; enciphered data is deciphered with the IV
	 * made from 02 02 02 02 || counter. Each protected exchange counts one.
	 *
	 * @return the response data; the status stays in the frame
	 */
	final byte[] transceive(SamCommand command, ResponseFrame frame) throws SAMException {
		byte[] apdu = command.toByteArray();
		if (commMode == CommunicationType.Plain.value) {
			frame.addFrame(exchange(apdu));
			return frame.buffer;
		}
		byte[] header = SamUtils.parseCommandHeader(apdu);
		if (header == null) {
			throw new SAMException("SAM command length error", 2);
		}
		byte[] data = header[1] == 1 ? Arrays.copyOfRange(apdu, 5, 5 + (header[0] & 0xFF)) : new byte[0];
		byte[] count = { (byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter };
		try {
			boolean enciphered = commMode == CommunicationType.Enciphered.value;
			if (enciphered && data.length > 0) {
				data = aes(Cipher.ENCRYPT_MODE, sessionKey, sessionIv((byte) 0x01, count),
						Utilities.addZeroPadding(Utilities.append(data, (byte) 0x80), 15 - data.length % 16));
			}
			byte lc = (byte) (data.length + 8);
			byte[] mac = Utilities.getOddBytes(cmac(sessionKey2,
					Utilities.append(new byte[][] { { apdu[1] }, count, { apdu[2], apdu[3], lc }, data })));
			frame.addFrame(exchange(Utilities.append(new byte[][] { { apdu[0], apdu[1], apdu[2], apdu[3], lc }, data,
					mac, header[2] == 1 ? new byte[] { 0x00 } : null })));
			counter++;
			byte[] response = frame.buffer;
			// An error status comes without MAC.
			if (!statusOk(frame)) {
				return response;
			}
			if (response.length < 8) {
				throw new SAMException("SAM response MAC missing", 2);
			}
			byte[] responseData = Arrays.copyOf(response, response.length - 8);
			mac = Utilities.getOddBytes(cmac(sessionKey2, Utilities.append(new byte[][] {
					{ frame.statusByte1, frame.statusByte2 }, count, responseData })));
			if (!Arrays.equals(mac, Arrays.copyOfRange(response, response.length - 8, response.length))) {
				throw new SAMException("SAM response MAC error", 2);
			}
			if (enciphered && responseData.length > 0) {
				responseData = SamUtils.removePadding(
						aes(Cipher.DECRYPT_MODE, sessionKey, sessionIv((byte) 0x02, count), responseData));
			}
			frame.buffer = responseData;
			return responseData;
		} catch (GeneralSecurityException e) {
			throw new SAMException(e, e.getMessage(), 1);
		}
	}

	private byte[] sessionIv(byte fill, byte[] count) throws GeneralSecurityException {
		byte[] block = Utilities.append(new byte[][] { { fill, fill, fill, fill }, count, { fill, fill, fill, fill }, count });
		return aes(Cipher.ENCRYPT_MODE, sessionKey, new byte[16], block);
	}

	private static byte[] aes(int mode, byte[] key, byte[] initVector, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(initVector));
		return cipher.doFinal(data);
	}

	/**
	 * AES CMAC (NIST SP 800-38B).
	 */
	private static byte[] cmac(byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] k1 = subKey(aes(Cipher.ENCRYPT_MODE, key, new byte[16], new byte[16]));
		byte[] k2 = subKey(k1);
		int blocks = Math.max(1, (data.length + 15) / 16);
		byte[] last = Arrays.copyOfRange(data, (blocks - 1) * 16, blocks * 16);
		boolean complete = data.length == blocks * 16;
		if (!complete) {
			last[data.length - (blocks - 1) * 16] = (byte) 0x80;
		}
		byte[] input = Utilities.append(Arrays.copyOf(data, (blocks - 1) * 16), last);
		for (int i = 0; i < 16; i++) {
			input[input.length - 16 + i] ^= complete ? k1[i] : k2[i];
		}
		byte[] out = aes(Cipher.ENCRYPT_MODE, key, new byte[16], input);
		return Arrays.copyOfRange(out, out.length - 16, out.length);
	}

	private static byte[] subKey(byte[] l) {
		byte[] k = new byte[16];
		for (int i = 0; i < 16; i++) {
			k[i] = (byte) ((l[i] << 1) | (i < 15 ? (l[i + 1] & 0xFF) >>> 7 : 0));
		}
		if ((l[0] & 0x80) != 0) {
			k[15] ^= (byte) 0x87;
		}
		return k;
	}

	/**
	 * CMAC with the session key.
	 */
	final byte[] computeCmac(byte[] data) throws GeneralSecurityException {
		return cmac(sessionKey, data);
	}

	/**
	 * Enciphers with the session key in CBC, the IV being scratch.
	 */
	final byte[] encryptBlock(byte[] data) throws GeneralSecurityException {
		return aes(Cipher.ENCRYPT_MODE, sessionKey, scratch, data);
	}

	/**
	 * Deciphers with the session key in CBC, the IV being scratch.
	 */
	final byte[] decryptBlock(byte[] data) throws GeneralSecurityException {
		return aes(Cipher.DECRYPT_MODE, sessionKey, scratch, data);
	}

	/**
	 * The key Kxe of the third part of an authentication, from the session key (the host key Kx):
	 * Kx enciphers SV = rnd1[7..11] || rnd2[7..11] || (rnd1[0..4] XOR rnd2[0..4]) || 0x91. An
	 * AES192 key takes a second SV, with the rnd windows one byte lower, the XOR window one byte
	 * higher and 0x92, and the two blocks
	 * overlap by 8 bytes, XORed.
	 *
	 * @param rnd1 the host's random
	 * @param rnd2 the SAM's random (at least 12 bytes)
	 */
	final byte[] computeSessionKey(byte[] rnd1, byte[] rnd2, KeyType keyType) throws GeneralSecurityException {
		return deriveKxe(sessionKey, rnd1, rnd2, keyType);
	}

	private static byte[] deriveKxe(byte[] key, byte[] rnd1, byte[] rnd2, KeyType keyType) throws GeneralSecurityException {
		byte[] kxe = aes(Cipher.ENCRYPT_MODE, key, new byte[16], sessionVector(rnd1, rnd2, 7, (byte) 0x91));
		if (keyType == KeyType.KEYSTORE_KEY_TYPE_AES192) {
			byte[] second = aes(Cipher.ENCRYPT_MODE, key, new byte[16], sessionVector(rnd1, rnd2, 6, (byte) 0x92));
			kxe = Arrays.copyOf(kxe, 24);
			for (int i = 0; i < 8; i++) {
				kxe[8 + i] ^= second[i];
			}
			System.arraycopy(second, 8, kxe, 16, 8);
		}
		return kxe;
	}

	private static byte[] sessionVector(byte[] rnd1, byte[] rnd2, int from, byte constant) {
		byte[] sv = new byte[16];
		System.arraycopy(rnd1, from, sv, 0, 5);
		System.arraycopy(rnd2, from, sv, 5, 5);
		for (int i = 0; i < 5; i++) {
			sv[10 + i] = (byte) (rnd1[7 - from + i] ^ rnd2[7 - from + i]);
		}
		sv[15] = constant;
		return sv;
	}

	/**
	 * Lengths of an AV1 host authentication with a key of the type: {key length, random number
	 * length, cipher block length, CRC length}. The key type set of the SAM's key entry (0: DESFire
	 * native, 1: ISO 10116, 2: with CRC32) selects the CRC of the DES keys.
	 */
	final int[] getParameters(KeyType type, int keyTypeSet) {
		int crcLength = keyTypeSet == 0 ? 2 : 4;
		switch (type) {
		case KEYSTORE_KEY_TYPE_DES:
		case KEYSTORE_KEY_TYPE_2K3DES:
			return new int[] { 16, 8, 8, crcLength };
		case KEYSTORE_KEY_TYPE_3K3DES:
			return new int[] { 24, 16, 8, 4 };
		case KEYSTORE_KEY_TYPE_AES128:
			return new int[] { 16, 16, 16, 4 };
		case KEYSTORE_KEY_TYPE_AES192:
			return new int[] { 24, 16, 16, 4 };
		default:
			return new int[] { 0, 0, 0, 0 };
		}
	}

	/**
	 * ORs the SET flags; the two bytes of SET, low byte first.
	 */
	public byte[] getSetFlag(short... flags) {
		short set = 0;
		for (short flag : flags) {
			set |= flag;
		}
		return new byte[] { (byte) set, (byte) (set >> 8) };
	}

	private byte[] command(byte ins, byte p1, byte p2, byte[] data, boolean le) throws SAMException {
		byte[] header = { (byte) 0x80, ins, p1, p2 };
		if (data != null) {
			header = Utilities.append(header, (byte) data.length);
		}
		ResponseFrame frame = new ResponseFrame();
		byte[] response = transceive(new SamCommand(Utilities.append(header, data, le ? new byte[] { 0x00 } : null)), frame);
		verifyResponse(frame);
		return response;
	}

	/**
	 * GetKeyEntry: versions, DF_AID, DF key number, change key, KUC, SET (and ExtSET in AV2 mode)
	 * of the SAM's key entry.
	 */
	public byte[] getKeyEntry(int keyNo) throws SAMException {
		return command((byte) 0x64, (byte) keyNo, (byte) 0x00, null, true);
	}

	/**
	 * ChangeKeyEntry: writes a key entry of the SAM with the keys of an entry of the library's key
	 * store (NxpNfcLib), one key per version given (VerA, VerB, VerC; two for 24-byte keys). In
	 * an AV1 session the entry data and its CRC are enciphered with the session key.
	 *
	 * @param keyNo the SAM's key entry (P1)
	 * @param keyVersion version of the key store entry's key that changed; every version given is
	 *            sent
	 * @param keyStoreNo the key store entry holding the keys
	 * @param proMas the programming mask (P2): which parts are updated
	 * @param dfAid DF_AID, 3 bytes
	 * @param dfKeyNo DF_KeyNo
	 * @param keyNoCek KeyNoCEK, the key entry that changes this one
	 * @param keyVCek KeyVCEK
	 * @param refNoKuc RefNoKUC, 0xFF for none
	 * @param set SET, 2 bytes low first
	 * @param versions the key versions
	 * @param extSet ExtSET (AV2 mode)
	 */
	public void changeKeyEntry(int keyNo, int keyVersion, int keyStoreNo, byte proMas, byte[] dfAid, byte dfKeyNo,
			byte keyNoCek, byte keyVCek, byte refNoKuc, byte[] set, byte[] versions, byte extSet)
			throws GeneralSecurityException, SmartCardException {
		IKeyStore keyStore = NxpNfcLib.getInstance().getKeyStore();
		int count = keyStore.getKeyEntry(keyStoreNo).getKeyType() == KeyType.KEYSTORE_KEY_TYPE_AES192
				|| keyStore.getKeyEntry(keyStoreNo).getKeyType() == KeyType.KEYSTORE_KEY_TYPE_3K3DES ? 2 : 3;
		byte[] keys = new byte[0];
		for (int i = 0; i < count; i++) {
			keys = Utilities.append(keys, Arrays.copyOf(keyStore.getKey(keyStoreNo, versions[i]), 48 / count));
		}
		byte[] data = Utilities.append(new byte[][] { keys, dfAid, { dfKeyNo, keyNoCek, keyVCek, refNoKuc }, set,
				Arrays.copyOf(versions, count) });
		if (iv == null) {
			command((byte) 0xC1, (byte) keyNo, proMas, Utilities.append(data, extSet), false);
			return;
		}
		data = Utilities.append(data, crc(data));
		int block = iv.length;
		data = Utilities.addZeroPadding(data, (block - data.length % block) % block);
		if (authFlag == 0) {
			Arrays.fill(iv, (byte) 0x00);
		}
		data = av1Crypt(Cipher.ENCRYPT_MODE, data);
		System.arraycopy(data, data.length - block, iv, 0, block);
		sequence++;
		command((byte) 0xC1, (byte) keyNo, proMas, data, false);
	}

	/**
	 * CRC of the AV1 key entry data, low byte first: CRC16 with DESFire native DES keys, CRC32
	 * otherwise.
	 */
	private byte[] crc(byte[] data) {
		if (getParameters(keyType, keyTypeSet)[3] == 2) {
			int crc = CustomModules.getUtility().crc16(data);
			return new byte[] { (byte) crc, (byte) (crc >> 8) };
		}
		int crc = CustomModules.getUtility().crc32(data);
		return new byte[] { (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >> 24) };
	}

	private byte[] av1Crypt(int mode, byte[] data) throws GeneralSecurityException {
		if (iv.length == 16) {
			return aes(mode, sessionKey, iv, data);
		}
		byte[] key = sessionKey.length == 16 ? Utilities.append(sessionKey, Arrays.copyOf(sessionKey, 8)) : sessionKey;
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	/**
	 * LockUnlock: a mutual AES authentication with a key of the SAM (the same key in the library's
	 * key store entry) that unlocks the SAM (mode 0x00), locks it (0x01, 0x02 naming the unlock key)
	 * or activates the AV2 mode (0x03, with MaxChainBlocks). The SAM sends Rnd2; the host
	 * answers the MAC over Rnd2 || mode || MaxChainBlocks (zeros unless mode 0x03) and Rnd1; the SAM
	 * its MAC over Rnd1 || mode || ... and RndB enciphered with Kxe; the host RndA || RndB rotated by
	 * two; the SAM RndA rotated by two. The host session ends.
	 */
	final void lockUnlock(byte mode, int keyNo, int keyVersion, int unlockKeyNo, int unlockKeyVersion,
			int keyStoreNo, int keyStoreVersion, byte[] maxChainBlocks) throws GeneralSecurityException, SmartCardException {
		IKeyStore keyStore = NxpNfcLib.getInstance().getKeyStore();
		byte[] key = keyStore.getKey(keyStoreNo, (byte) keyStoreVersion);
		KeyType type = keyStore.getKeyEntry(keyStoreNo).getKeyType();
		byte[] data = { (byte) keyNo, (byte) keyVersion };
		if (mode == 0x02) {
			data = Utilities.append(data, new byte[] { (byte) unlockKeyNo, (byte) unlockKeyVersion });
		}
		byte[] tail = mode == 0x03 ? maxChainBlocks : new byte[3];
		if (mode == 0x03) {
			data = Utilities.append(data, maxChainBlocks);
		}
		commMode = CommunicationType.Plain.value;
		byte[] rnd2 = command((byte) 0x10, mode, (byte) 0x00, data, true);
		if (rnd2.length != 12) {
			throw new SAMException("SAM response length error", 2);
		}
		byte[] rnd1 = Utilities.generateRandom(12);
		byte[] mac = Utilities.getOddBytes(cmac(key, Utilities.append(new byte[][] { rnd2, { mode }, tail })));
		byte[] response = command((byte) 0x10, (byte) 0x00, (byte) 0x00, Utilities.append(mac, rnd1), true);
		if (response.length != 24) {
			throw new SAMException("SAM response length error", 2);
		}
		mac = Utilities.getOddBytes(cmac(key, Utilities.append(new byte[][] { rnd1, { mode }, tail })));
		if (!Arrays.equals(mac, Arrays.copyOf(response, 8))) {
			throw new SAMException("SAM response MAC error", 2);
		}
		byte[] kxe = deriveKxe(key, rnd1, rnd2, type);
		byte[] rndB = aes(Cipher.DECRYPT_MODE, kxe, new byte[16], Arrays.copyOfRange(response, 8, 24));
		byte[] rndA = Utilities.generateRandom(16);
		response = command((byte) 0x10, (byte) 0x00, (byte) 0x00,
				aes(Cipher.ENCRYPT_MODE, kxe, new byte[16], Utilities.append(rndA, Utilities.rotateTwoByteLeft(rndB))), true);
		if (response.length != 16
				|| !Arrays.equals(aes(Cipher.DECRYPT_MODE, kxe, new byte[16], response), Utilities.rotateTwoByteLeft(rndA))) {
			throw new SAMException("SAM response authentication error", 2);
		}
		endSession();
	}

	private void endSession() {
		sessionKey = null;
		sessionKey2 = null;
		iv = null;
		commMode = CommunicationType.Plain.value;
		counter = 0;
	}

	/**
	 * KillAuthentication: P1 0x00 ends every authentication, the host session with it; 0x01 only
	 * the PICC authentication.
	 */
	public void killAuthentication(byte p1) throws SAMException {
		byte[] apdu = { (byte) 0x80, (byte) 0xCA, p1, 0x00 };
		ResponseFrame frame = new ResponseFrame();
		transceive(new SamCommand(apdu), frame);
		verifyResponse(frame);
		if (p1 == 0x00) {
			endSession();
		}
	}

	/**
	 * EncipherData with the PICC session key; P1 0xAF when more data follows.
	 */
	public byte[] encipherData(byte p1, byte[] data) throws SAMException {
		return command((byte) 0xED, p1, (byte) 0x00, data, true);
	}

	/**
	 * DecipherData with the PICC session key.
	 *
	 * @param le the expected length (Le)
	 */
	public byte[] decipherData(byte[] data, int le) throws SAMException {
		ResponseFrame frame = new ResponseFrame();
		byte[] response = transceive(new SamCommand(Utilities.append(new byte[][] {
				{ (byte) 0x80, (byte) 0xDD, 0x00, 0x00, (byte) data.length }, data, { (byte) le } })), frame);
		verifyResponse(frame);
		return response;
	}

	/**
	 * GenerateMAC with the PICC session key; P1 0xAF when more data follows.
	 */
	public byte[] generateMac(byte p1, byte[] data) throws SAMException {
		return command((byte) 0x7C, p1, (byte) 0x00, data, true);
	}

	/**
	 * VerifyMAC: the data followed by the MAC to check; P1 0xAF when more data follows.
	 */
	public void verifyMac(byte p1, byte[] data) throws SAMException {
		command((byte) 0x5C, p1, (byte) 0x00, data, false);
	}

	/**
	 * DumpSessionKey: the session key of the PICC authentication (P1 0x01: enciphered).
	 */
	public byte[] dumpSessionKey(byte p1) throws SAMException {
		return command((byte) 0xD5, p1, (byte) 0x00, null, true);
	}
}

package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * This class implements ICodeDNA functionalities: AES authentication of ISO/IEC 29167-10 through
 * the ISO 15693 AUTHENTICATE command, the configuration blocks, the 16 bit counter in the last
 * block, the signature and the protections.
 */
public class ICodeDNA extends ICodeTransceiver implements IICodeDNA {

	private static final String TAG = "ICodeDNA";

	/**
	 * Counter address (the last of the 64 blocks).
	 */
	private byte counterAddress = (byte) 0x3F;

	/**
	 * ISO 15693 AUTHENTICATE command and the crypto suite identifier of AES-128.
	 */
	private static final byte AUTHENTICATE = (byte) 0x35;
	private static final byte CSI_AES = (byte) 0x00;

	/**
	 * First message byte: AuthMethod (2 bits), Step or CustomData, RFU.
	 */
	private static final byte TAM1 = (byte) 0x00;
	private static final byte MAM1 = (byte) 0x80;
	private static final byte MAM2 = (byte) 0x90;

	/**
	 * Constants at the head of the encrypted blocks.
	 */
	private static final byte[] C_TAM1 = { (byte) 0x96, (byte) 0xC5 };
	private static final byte[] C_MAM1 = { (byte) 0xDA, (byte) 0x83 };
	private static final byte[] C_MAM2 = { (byte) 0xDA, (byte) 0xC0 };

	ICodeDNA(CustomModules module) {
		super(module);
		cardType = CardType.ICodeDNA;
		blockSize = 4;
		// DNA memory is 64 blocks of 4 bytes; the last one holds the counter.
		numBlocks = 64;
	}

	/**
	 * READ CONFIG (0xC0): one block of the configuration memory.
	 */
	@Override
	public byte[] readConfigurationBlock(byte blockNo, byte option, byte flags) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "readConfigurationBlock " + blockNo);
		return sendCommand((byte) 0xC0, (byte) (flags | option), new byte[] { blockNo, 0x00 });
	}

	/**
	 * WRITE CONFIG (0xC1): one block of the configuration memory.
	 */
	@Override
	public void writeConfigurationBlock(byte blockNo, byte option, byte[] data) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "writeConfigurationBlock " + blockNo);
		sendCommand((byte) 0xC1, (byte) (IICode.NFCV_FLAG_ADDRESS | option),
				CustomModules.getUtility().append(blockNo, data));
	}

	/**
	 * Tag authentication (TAM1): the tag answers AES-ENC(key, C_TAM1 || TRnd (4 bytes) ||
	 * IChallenge (10 bytes)) to the challenge of the reader.
	 *
	 * @param tamState
	 *            sent as the KeyID of the message
	 * @param keyData
	 *            the AES key
	 * @param flags
	 *            request flags
	 */
	@Override
	public void authenticateTAM(byte tamState, IKeyData keyData, byte flags) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "authenticateTAM key " + tamState);
		byte[] iChallenge = modules.getCrypto().generateRandom(10);
		byte[] plain = decryptAnswer(keyData, authenticate(flags, TAM1, tamState, iChallenge));

		if (!Arrays.equals(C_TAM1, Arrays.copyOfRange(plain, 0, 2))
				|| !Arrays.equals(iChallenge, Arrays.copyOfRange(plain, 6, 16))) {
			throw new SecurityException("TAM1: tag response does not match the challenge");
		}
	}

	/**
	 * Mutual authentication. MAM1: the tag answers AES-ENC(key, C_MAM1 || IChallenge (first 8
	 * bytes) || TChallenge (6 bytes)). MAM2: the reader proves the key with AES-DEC(key, C_MAM2 ||
	 * TChallenge || IChallenge (first 8 bytes)), which the tag checks by encrypting.
	 *
	 * @param mamState
	 *            sent as the KeyID of the message
	 * @param keyData
	 *            the AES key
	 * @param flags
	 *            request flags
	 */
	@Override
	public void authenticateMAM(byte mamState, IKeyData keyData, byte flags) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "authenticateMAM key " + mamState);
		byte[] iChallenge = modules.getCrypto().generateRandom(10);
		byte[] plain = decryptAnswer(keyData, authenticate(flags, MAM1, mamState, iChallenge));

		if (!Arrays.equals(C_MAM1, Arrays.copyOfRange(plain, 0, 2))
				|| !Arrays.equals(Arrays.copyOfRange(iChallenge, 0, 8), Arrays.copyOfRange(plain, 2, 10))) {
			throw new SecurityException("MAM1: tag response does not match the challenge");
		}
		byte[] tChallenge = Arrays.copyOfRange(plain, 10, 16);

		byte[] iResponse = aes().decrypt(keyData, null, CustomModules.getUtility()
				.append(new byte[][] { C_MAM2, tChallenge, Arrays.copyOfRange(iChallenge, 0, 8) }));
		sendCommand(AUTHENTICATE, flags,
				CustomModules.getUtility().append(CSI_AES, MAM2, iResponse));
	}

	private byte[] authenticate(byte flags, byte step, byte keyId, byte[] iChallenge) {
		byte[] message = CustomModules.getUtility().append(CSI_AES, step,
				new byte[] { keyId }, iChallenge);
		byte[] answer = sendCommand(AUTHENTICATE, flags, message);
		if (answer == null || answer.length < 16) {
			throw new InvalidResponseLengthException("AUTHENTICATE: response is shorter than one AES block");
		}
		// the last 16 bytes are the tag response
		return Arrays.copyOfRange(answer, answer.length - 16, answer.length);
	}

	private byte[] decryptAnswer(IKeyData keyData, byte[] tResponse) {
		return aes().decrypt(keyData, null, tResponse);
	}

	private ICryptoGram aes() {
		return modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
	}

	@Override
	public byte[] readMultipleBlocks(byte flags, byte firstBlock, byte noOfBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "readMultipleBlocks flags: " + flags + "firstBlocknum: "
				+ firstBlock + " numBlocks: " + noOfBlocks);
		return sendCommand((byte) 0x23, flags, new byte[] { firstBlock, (byte) (noOfBlocks - 1) });
	}

	/**
	 * INVENTORY READ (0xA0).
	 */
	@Override
	public byte[] inventoryRead(byte flags, byte afi, boolean isMask, byte maskLength,
			byte[] maskValue, byte pageNo, byte ntfybyte) {
		flags |= IICode.NFCV_FLAG_INVENTORY;
		byte[] params = inventoryParams(flags, afi, isMask ? maskLength : 0, maskValue);
		return sendCommand((byte) 0xA0, flags,
				CustomModules.getUtility().append(params, new byte[] { pageNo, ntfybyte }));
	}

	/**
	 * FAST INVENTORY READ (0xA1).
	 */
	@Override
	public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] maskValue,
			byte pageNo, byte ntfybyte) {
		flags |= IICode.NFCV_FLAG_INVENTORY;
		byte[] params = inventoryParams(flags, afi, maskLength, maskValue);
		return sendCommand((byte) 0xA1, flags,
				CustomModules.getUtility().append(params, new byte[] { pageNo, ntfybyte }));
	}

	// optional AFI, mask length, mask
	private byte[] inventoryParams(byte flags, byte afi, byte maskLength, byte[] maskValue) {
		byte[] params = new byte[] { maskLength };
		if (maskLength != 0) {
			params = CustomModules.getUtility().append(params, maskValue);
		}
		if ((flags & IICode.NFCV_FLAG_AFI) != 0) {
			params = CustomModules.getUtility().append(afi, params);
		}
		return params;
	}

	/**
	 * PROTECT PAGE (0xB6).
	 */
	@Override
	public void protectPage(byte blkNo, byte cntrlByte) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "protectPage: pageNum" + blkNo + "protectionStatus: "
				+ cntrlByte);
		sendCommand((byte) 0xB6, IICode.NFCV_FLAG_ADDRESS, new byte[] { blkNo, cntrlByte });
	}

	/**
	 * LOCK PAGE PROTECTION CONDITION (0xB7).
	 */
	@Override
	public byte[] lockPageProtectionCondition(byte blockIndex) {
		return sendCommand((byte) 0xB7, IICode.NFCV_FLAG_ADDRESS, new byte[] { blockIndex });
	}

	/**
	 * READ SIGNATURE (0xBD): the 32 byte originality signature over the UID.
	 */
	@Override
	public byte[] readSignature() {
		return sendCommand((byte) 0xBD, IICode.NFCV_FLAG_ADDRESS, new byte[0]);
	}

	/**
	 * WRITE EAS ID (0xA7).
	 */
	@Override
	public byte[] writeEASId(byte[] data) {
		return sendCommand((byte) 0xA7, IICode.NFCV_FLAG_ADDRESS, data);
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, int bNo, int noOfBlocks) {
		return sendCommand((byte) 0x2C, flags, new byte[] { (byte) bNo, (byte) (noOfBlocks - 1) });
	}

	/**
	 * PROTECT EAS (0xA6, option flag clear).
	 */
	@Override
	public void protectEAS() {
		passwordProtectEas();
	}

	/**
	 * GET NXP SYSTEM INFORMATION (0xAB): protection pointer and conditions, lock bits, feature
	 * flags.
	 */
	@Override
	public byte[] getNXPSystemInformation() {
		return sendCommand((byte) 0xAB, IICode.NFCV_FLAG_ADDRESS, new byte[0]);
	}

	/**
	 * PROTECT AFI (0xA6 with the option flag set).
	 */
	@Override
	public byte[] protectAfi() {
		return sendCommand((byte) 0xA6, (byte) 0x60, new byte[0]);
	}

	/**
	 * The counter block: counter value least significant byte first, then the protection byte.
	 */
	@Override
	public int readCounter() {
		int counterValue = counterValue(readData(IICode.NFCV_FLAG_ADDRESS, counterAddress));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "counterRead RESULT: counterValue" + counterValue);
		return counterValue;
	}

	@Override
	public void incrementCounter(int value) {
		byte[] block = readData(IICode.NFCV_FLAG_ADDRESS, counterAddress);
		int counterValue = counterValue(block) + value;
		writeData(IICode.NFCV_FLAG_ADDRESS, counterAddress, new byte[] { (byte) counterValue,
				(byte) (counterValue >> 8), (byte) (counterValue >> 16), block[3] });
	}

	private static int counterValue(byte[] block) {
		return (block[0] & 0xFF) | (block[1] & 0xFF) << 8 | (block[2] & 0xFF) << 16;
	}

	@Override
	public void enableCounterProtection() {
		writeCounterProtection((byte) 0x01);
	}

	@Override
	public void disableCounterProtection() {
		writeCounterProtection((byte) 0x00);
	}

	private void writeCounterProtection(byte protection) {
		byte[] block = readData(IICode.NFCV_FLAG_ADDRESS, counterAddress);
		block[3] = protection;
		writeData(IICode.NFCV_FLAG_ADDRESS, counterAddress, block);
	}

	/**
	 * Verifies the signature with the ICODE originality key, which the project keeps only in
	 * ICodeSLIX2.
	 */
	@Override
	public boolean doOriginalityCheck() {
		return modules.getCrypto().getECDSASecp128CryptoGram()
				.verifySignature(ICodeSLIX2.originalityKey(), readSignature(), getUID());
	}
}

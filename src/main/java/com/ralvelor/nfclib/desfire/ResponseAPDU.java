package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Represents an Response APDU
 * 
 *
 */

final class ResponseAPDU {

	/**
	 * This is the data bytes returned by card in response to APDU command's
	 */
	private byte[] data;

	/**
	 * Status word-1
	 */
	private byte sw1;

	/**
	 * Status word-2 , sw1 and sw2 make complete Status word
	 */
	private byte sw2;

	ResponseAPDU() {
	}

	/** Verify SUN mac.
	 *
	 * @param customModules Reference to sdk context.
	 * @param sunMacEmptyInput Input for the SUN MAC calculation; when empty, the MAC over an empty message is checked.
	 * @param CANbytes CAN bytes.
	 * @param uidBytes UID bytes.
	 * @param cardKey Card Key.
	 * @param canMac MAC to be verified.
	 *
	 * @throws NxpNfcLibException <ul>
	 * <li> Exception raised by the APIs internally called. </li>
	 * </ul>
	 */
	static boolean verifySunMacSv2(CustomModules customModules,
		byte[] sunMacEmptyInput,  byte[] CANbytes,
		byte[] uidBytes,  byte[] cardKey,  byte[] canMac) {
		try {
			// Starts with a fixed 6-byte prefix. The CAN bytes and then the UID in reversed byte
			// order are appended, each only when non-empty.
			byte[] sessionKeyInputSv2 = new byte[]{(byte) 0x3C, (byte) 0xC3, 0x00, 0x01, 0x00, (byte) 0x80};

			if (CANbytes != null && CANbytes.length > 0) {
				sessionKeyInputSv2 = CustomModules.getUtility().append(
					sessionKeyInputSv2, CANbytes);
			}
			if (uidBytes != null && uidBytes.length > 0) {
				sessionKeyInputSv2 = CustomModules.getUtility().append(sessionKeyInputSv2, CustomModules.getUtility().reverseBytes(uidBytes));
			}

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "SUN MESSAGE", "SUN:MESSAGE:SV2: " + CustomModules.getUtility().byteToHexString(sessionKeyInputSv2));

			ICryptoGram crm = customModules.getCrypto().getAESCrypto(
				ICrypto.CryptAlgoMode.ECB);

			// The vector is padded before the CMAC with the card key, and that CMAC becomes the
			// session key for the message MAC.
			sessionKeyInputSv2 = crm.addPadding(sessionKeyInputSv2, ICryptoGram.PaddingMethod.METHOD1,0);

			byte[] cmacKeyBytes = crm.getCMAC(
				crm.getKeyInfo(cardKey),
				sessionKeyInputSv2);

			IKeyData sessionkeyInputSv2Keydata = crm.getKeyInfo(cmacKeyBytes);
			byte[] calculatedMac;
			// A null or empty input takes a separate path that computes the CMAC of an empty
			// message with the session key.
			if (sunMacEmptyInput == null || sunMacEmptyInput.length == 0) {
				return verifyTruncatedCmac(cmacKeyBytes, canMac);
			} else {
				calculatedMac = crm.getCMAC(sessionkeyInputSv2Keydata,
					sunMacEmptyInput);
			}
			byte[] finalMAC = calculatedMac;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "SUN MESSAGE", "SUN:MESSAGE:Cal MAC: " + CustomModules.getUtility().byteToHexString(finalMAC));
			// keep the odd-indexed bytes of the CMAC
			for (int i = 1, j = 0; i < 16; j++, i += 2) {
				finalMAC[j] = finalMAC[i];
			}
			// After the loop, bytes 0..7 hold CMAC bytes b1 b3 b5 b7 b9 b11 b13 b15, and the copy
			// drops the rest. The loop rewrites calculatedMac in place because finalMAC is the
			// same array.
			calculatedMac = Arrays.copyOfRange(finalMAC, 0, 8);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "SUN MESSAGE", "SUN:MESSAGE:Cal t-MAC: " + CustomModules.getUtility().byteToHexString(calculatedMac));
			// canMac must equal these 8 bytes exactly; null or any other length gives false.
			if (Arrays.equals(canMac, calculatedMac)) {
				return true;
			} else {
				return false;
			}
		} catch (NxpNfcLibException nxpLibException) {
			// Library exceptions pass through unchanged, and other runtime exceptions are not
			// caught.
			throw nxpLibException;
		}
	}

	/**
	 * Computes the AES CMAC of an empty message with the given key and
	 * compares its truncated form with the expected MAC.
	 */
	private static boolean verifyTruncatedCmac(byte[] cmacKeyBytes,
		byte[] truncatedNDEFMessageMac) {
			// Computes the AES-CMAC of an empty message. L = E(K, zero block), K1 = L << 1 and K2
			// = K1 << 1, each XORed with Rb when the bit shifted out was 1. The result is E(K, K2
			// XOR 0x80 00..00). zeroBlock and sessionkeyInputSv2 end up holding K1 and K2.
			byte[] zeroBlock = new byte[16];
			byte[] sessionkeyInputSv2 = new byte[16];
			byte[] Rb = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x87};
			byte[] lastByte1 = new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		try {
			int LEN = 8;
			Cipher cipher = Cipher.getInstance("AES/" +
				ICrypto.CryptAlgoMode.ECB.toString() + "/NoPadding");
			final SecretKeySpec myKeySpec = new SecretKeySpec(cmacKeyBytes, "AES");

			cipher.init(Cipher.ENCRYPT_MODE, myKeySpec);
			byte[] L = cipher.doFinal(new byte[cipher.getBlockSize()]);
			byte k0[]= CustomModules.getUtility().shiftOneBitLeft(L);
			System.arraycopy(k0, 0, zeroBlock, 0, 16);
			// Tests the top bit of L from before the shift, which decides whether Rb is folded
			// into K1.
			if ((L[0] & 0x80) != 0) {
				zeroBlock = CustomModules.getUtility().xor(zeroBlock, Rb);
			}
			k0 = CustomModules.getUtility().shiftOneBitLeft(zeroBlock);
			System.arraycopy(k0, 0, sessionkeyInputSv2, 0, zeroBlock.length);
			// Applies the same rule to K2, using the top bit of K1.
			if ((zeroBlock[0] & 0x80) != 0) {
				sessionkeyInputSv2 = CustomModules.getUtility().xor(sessionkeyInputSv2, Rb);
			}
			// The empty message pads to one block of 0x80 followed by zeros. As an incomplete
			// block, it is combined with K2, not K1.
			byte[] calculatedMac = cipher.doFinal(CustomModules.getUtility().xor(sessionkeyInputSv2, lastByte1));
			for (int i = 1, j = 0; i < 16; j++, i += 2) {
				calculatedMac[j] = calculatedMac[i];
			}
			byte[] truncatedMAC = Arrays.copyOfRange(calculatedMac, 0, LEN);
			return Arrays.equals(truncatedNDEFMessageMac, truncatedMAC);
		} catch (IllegalBlockSizeException e) {
			// Every JCE failure is rethrown as the library's SecurityException with the original
			// message.
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

	}

	/** Verify SUN mac.
	 *
	 * @param customModules Reference to sdk context.
	 * @param sunMacEmptyInput Input for the SUN MAC calculation.
	 * @param CANbytes CAN bytes.
	 * @param uidBytes UID bytes.
	 * @param cardKey Card Key.
	 * @param canMac MAC to be verified.
	 *
	 * @throws NxpNfcLibException <ul>
	 *            <li> Exception raised by the APIs internally called. </li>
	 *            </ul>
	 */
	static boolean verifySunMacSv1(CustomModules customModules,
		byte[] sunMacEmptyInput, byte[] CANbytes,
		byte[] uidBytes, byte[] cardKey, byte[] canMac) {
		try {
			// The 16-byte vector has 4 fixed bytes, then CAN from index 4, then the reversed UID
			// right after CAN, then 2 fixed trailing bytes. Unused bytes stay zero.
			byte[] sessionKeyInputSv2 = new byte[16];
			sessionKeyInputSv2[0] = (byte) 0x00;
			sessionKeyInputSv2[1] = (byte) 0x01;
			sessionKeyInputSv2[2] = (byte) 0x00;
			sessionKeyInputSv2[3] = (byte) 0x80;

			if (CANbytes != null && CANbytes.length > 0) {
				System.arraycopy(CANbytes, 0, sessionKeyInputSv2, 4, CANbytes.length);
			}

			if (uidBytes != null && uidBytes.length > 0) {

				byte[] tempUID = CustomModules.getUtility().reverseBytes(uidBytes);
				// CAN plus UID must fit in 12 bytes, or arraycopy throws
				// ArrayIndexOutOfBoundsException. For example, an 8-byte CAN and a 7-byte UID do
				// not fit.
				System.arraycopy(tempUID, 0, sessionKeyInputSv2, 4 + ((CANbytes == null) ? 0 : CANbytes.length), tempUID.length);
			}
			// These are written after the UID copy, so the last two bytes always hold the trailer
			// even when CAN plus UID exceed 10 bytes.
			sessionKeyInputSv2[sessionKeyInputSv2.length - 2] = (byte) 0x1E;
			sessionKeyInputSv2[sessionKeyInputSv2.length - 1] = (byte) 0xE1;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "SUN MESSAGE", "SUN:MESSAGE:Final SV: " + CustomModules.getUtility().byteToHexString(sessionKeyInputSv2));
			CmacCalculator cmac = new CmacCalculator(cardKey);
			byte[] cmacKeyBytes = cmac.generateCmac(sessionKeyInputSv2);

			cmac = new CmacCalculator(cmacKeyBytes);
			// Unlike verifySunMacSv2, there is no separate branch for empty input; the input goes
			// to CmacCalculator as given.
			byte[] calculatedMac = cmac.generateCmac(sunMacEmptyInput);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "SUN MESSAGE", "CMAC:" + CustomModules.getUtility().byteToHexString(calculatedMac));

			// keep the odd-indexed bytes of the CMAC
			for (int i = 1, j = 0; i < 16; j++, i += 2) {
				calculatedMac[j] = calculatedMac[i];
			}
			calculatedMac = Arrays.copyOfRange(calculatedMac, 0, 8);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "SUN MESSAGE", "t-CMAC:" + CustomModules.getUtility().byteToHexString(calculatedMac));

			if (Arrays.equals(canMac, calculatedMac)) {
				return true;
			} else {
				return false;
			}
		} catch (NxpNfcLibException nxpLibException) {
			throw nxpLibException;
		}
	}

	ResponseAPDU(byte[] data, byte sw1, byte sw2) {
		this.data = data;
		this.sw1 = sw1;
		this.sw2 = sw2;
	}

	/**
	 * Overloaded constructor
	 *
	 * @param data Data part of response frame
	 * @param statusWord Status word
	 */
	ResponseAPDU(byte[] data, byte[] statusWord) {
		// The status word must be exactly 2 bytes. data is not checked and may be null.
		if (statusWord == null || statusWord.length != 2) {
			throw new InvalidResponseLengthException(
				"Invalid length of response!");
		}
		this.data = data;
		this.sw1 = statusWord[0];
		this.sw2 = statusWord[1];
	}

	/**
	 *
	 * @return Returns data
	 */
	final byte[] getData() {
		return data;
	}

	/**
	 * @return Status word i.e. 2 bytes
	 */
	final byte[] getStatusWord() {
		// A new array is built on every call, so callers cannot change sw1 or sw2 through it.
		byte[] statusWord = new byte[2];
		statusWord[0] = sw1;
		statusWord[1] = sw2;

		return statusWord;
	}

	/**
	 *
	 * @return Returns SW1 byte
	 */
	final byte getSw1() {
		return sw1;
	}

	/**
	 * 
	 * @return Returns SW2 byte
	 */
	final byte getSw2() {
		return sw2;
	}

	@Override
	public final String toString() {
		return "ResponseAPDU [data="
			+ CustomModules.getUtility().byteToHexString(data) + ", SW1="
			+ CustomModules.getUtility().byteToHexString(new byte[] {sw1}) + ", SW2="
			+ CustomModules.getUtility().byteToHexString(new byte[] {sw2}) + "]";
	}
}

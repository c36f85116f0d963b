/*
 * Drives a contactless smart card over an IsoDep link. It sends personalisation writes and their
 * commit, runs a two-step mutual authentication that sets up a session, sends MAC-protected and
 * optionally enciphered block reads and writes, and probes the card for its type, memory size and
 * layer. A first authentication must come before any read or write, because it sets cardRandom,
 * encKey, macKey and the two counters that every later command puts into its MAC input and IV. The
 * single iv field is shared by cbcCrypt, the key derivation and the MAC routine, so each user sets
 * or zeroes it just before use. A counter moves only after the card answers with status 0x90; any
 * other status becomes a PlusException that carries the message mapped from that byte. Debug text,
 * error messages, cipher names and the originality key are rebuilt at run time from a difference
 * table by decodeString.
 */
package com.ralvelor.nfclib.plus;

import android.annotation.SuppressLint;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.Interface.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.common.KeyStoreFactory;
import com.ralvelor.nfclib.keystore.software.SoftwareKeyStore;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.auth.AuthenticationException;

/**
 * This class provides APIs for doing various operations on MIFARE PlusS and
 * MIFARE PlusX tags.
 */
public class Plus {

	/**
	 * Starts at 1 and is changed only by the probe in getCardDetails: 1 when the card answers
	 * CMD_VC_DESEL with exactly RESP_COND_NOK, 2 for any other answer. An IOException during the
	 * probe leaves the earlier value.
	 */
	private int layerVersion = 1;
	/**
	 * Set only by detectMemSize, which stores TwoK or FourK. getCardDetails reads it afterwards to
	 * fill totalMemory, so a value from an earlier probe stays until the next probe.
	 */
	private MemSize memSize;
	/**
	 * Stays 0 until detectCardType finds a match: 1 when the historical bytes equal MF_PLUS_S_ATS,
	 * 2 when they equal MF_PLUS_X_ATS. A card that matches neither leaves the earlier value in
	 * place.
	 */
	private int cardType;

	/**
	 * Every card exchange goes through this link, so it must be assigned before connect, the
	 * probes, authentication, read or write. connect, close, setTimeout and the probes also call
	 * it directly.
	 */
	IsoDep isoDep = null;
	NfcA nfcA = null;
	/**
	 * AuthType has only AES, so addPadding always takes its 16-byte branch.
	 */
	private AuthType authType = AuthType.AES;
	/**
	 * sessionKey holds the key fetched from the key store by performAuthentication, and encKey and
	 * macKey are derived from it at the end of a successful authentication. iv is one chaining
	 * buffer shared by cbcCrypt, the key derivations and cmacChain. It is null until the first
	 * authentication, and each user sets or zeroes it first because the last user leaves its own
	 * value in it.
	 */
	private byte[] sessionKey = null, encKey = null, macKey = null, iv = null;
	/**
	 * Four bytes taken from the card's answer to a first authentication. write and readInternal
	 * put them into every MAC header and IV, and a following authentication reads them, so a first
	 * authentication must run before any of these.
	 */
	private byte[] cardRandom = null;
	/**
	 * Reset to 0 by a first authentication and raised by one after each write the card accepts
	 * with 0x90. Its two bytes go into the write header and into every IV built from the counters.
	 */
	private int writeCounter = 0;
	/**
	 * Reset to 0 by a first authentication and raised by one after each accepted read. The raise
	 * happens before the response MAC input is built, so the response is checked against the new
	 * count.
	 */
	private int readCounter = 0;
	/**
	 * Bytes 26 to 31 of the decrypted step-2 answer of a first authentication.
	 */
	public byte[] pcdCap2Out = null;
	/**
	 * Bytes 20 to 25 of that same decrypted answer.
	 */
	public byte[] pdCap2 = null;
	private byte[] uid = null;
	/**
	 * Any value above zero makes the next readInternal start a fresh chainBuffer. The first read
	 * sets it to 0; after that a new chain starts only when chainBuffer is null.
	 */
	private int pendingChunks = 1;
	/**
	 * Holds the response MAC input across reads: a 7-byte prefix of status, read counter and
	 * cardRandom, then the block number, block count and data of each read. It is cleared after a
	 * matching MAC in an enciphered read and by a first authentication.
	 */
	private byte[] chainBuffer = null;
	private CommandBuffer simulator = null;
	
	/**
	 * When true, the card methods do no I/O: writePerso returns false, commitPerso,
	 * authenticateSL3 and write return early, and readInternal hands its arguments to
	 * CommandBuffer.read and returns null.
	 */
	boolean layer4Comm = false;

	/**
	 * Status and command bytes used when probing the card.
	 */
	protected static final byte RESP_COND_NOK = (byte) 0x0B,
			CMD_VC_DESEL = (byte) 0x48;
	
	/** Holds the ATS historical bytes of PlusX card */
	public static final byte[] MF_PLUS_X_ATS = new byte[] { (byte) 0xC1,
			(byte) 0x05, (byte) 0x2F, (byte) 0x2F, (byte) 0x01, (byte) 0xBC,
			(byte) 0xD6 };
	/** Holds the ATS historical bytes of PlusS card */
	public static final byte[] MF_PLUS_S_ATS = new byte[] { (byte) 0xC1,
			(byte) 0x05, (byte) 0x2F, (byte) 0x2F, (byte) 0x00, (byte) 0x35,
			(byte) 0xC7 };

	/**
	 * Utility class for holding card details
	 */
	public class CardDetails {
		/**
		 * A default marks a value getCardDetails could not fill: -1 for numbers, an empty string
		 * for text and null for the historical bytes. sdeliveryType becomes null when the card
		 * type is not matched.
		 */
		public int totalMemory = -1;
		public int vendorID = -1;
		public String cardName = "";
		public String sdeliveryType = "";
		public byte[] historicalBytes = null;
		public String securityLevel = "";
	}

	/**
	 * This defines different MemSize type
	 */
	public enum MemSize {
		/**
		 * detectMemSize only ever yields TwoK or FourK.
		 */
		OneK,
		TwoK,
		FourK,
		EightK,
		UNKNOWN
	}

	/**
	 * This defines different authentication type
	 */
	public enum AuthType {
		AES
	}

	/* Encoded string data read by decodeString. */
	private static final byte[] stringTable = {94, 55, 101, 67, 5, -53, 52, -14, 1, 0, 14, -81, 67, 11, 4, -11, 9, -74, 27, -25,
			52, -3, -14, 10, 6, -9, 7, 0, -77, 38, 46, 1, -2, 4, -6, -20, 32, -3, 10, -1, 38, -71, 13, -1, 1, -3, 12,
			-83, 81, -10, 14, 2, -3, -78, 67, 11, 4, -11, 9, -74, 45, -23, 7, -25, -3, -9, -1, -26, -6, 27, -25, -11, 3,
			-34, 55, 16, 14, -8, -2, 4, -3, 0, -53, 42, -10, 16, 8, -8, 5, -14, 0, -67, 84, 2, -1, -12, -3, 13, -68, 66,
			6, -68, -8, 27, -25, 67, 11, 4, -11, 9, -28, 34, -78, 27, 34, 6, -83, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1,
			-68, 22, 34, 6, -83, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, -68, 21, 34, 6, -83, 34, 35, 9, 4, 2, 9, -10,
			-6, 0, 4, -1, -68, 18, 53, 0, -11, -28, 27, 21, -88, 1, 27, -25, -11, 3, -34, 38, 46, 1, -2, 4, -6, -5, 1,
			-21, 72, -4, -65, 18, 19, -12, 2, -35, 38, -28, 36, 46, -75, -11, 51, -3, -9, -1, -24, -8, 1, 27, -25, 20,
			-1, 20, -85, 71, 13, -2, -1, -76, 36, 31, 18, -13, -67, 1, 27, -25, 11, -11, 3, -34, 74, 6, -9, 19, -85, 87,
			-20, 12, 10, -15, -68, 27, -25, 10, -10, -66, 37, 30, 20, -18, -64, 27, -25, 20, 15, -2, 0, 0, 6, -13, -68,
			27, -25, -14, 4, 1, 2, 0, -67, 69, -2, 20, -18, -64, 27, -25, 1, -27, 80, 7, 0, -83, 81, -12, 2, -32, 31,
			16, -61, 30, 39, 0, -83, 27, -25, 67, 11, 4, -11, 9, -28, 34, -78, 27, -25, 81, -12, 2, -32, 31, 16, -61,
			24, 38, -77, 27, -25, 34, 6, -83, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, -68, 17, -6, -5, 1, -21, 72, -4,
			-65, 18, 19, -12, 2, -35, 38, -28, 36, 46, -75, -11, 53, -10, 52, 1, -41, 29, -9, -34, -25, 86, 1, -43, -6,
			-5, 1, 33, -1, 16, -61, 75, 1, -43, -12, 2, 32, -1, 16, -61, -8, -8, 1, 27, -25, 4, -8, -1, 3, 6, -12, 12,
			-2, 12, 6, -53, 38, -2, -1, 9, -74, 1, 14, 18, -29, 1, 71, 4, 10, 2, 2, -50, 53, 0, -11, -71, 27, -25, 25,
			16, -18, -64, 67, 11, 4, -11, 9, -74, 87, -20, 12, 10, -15, -68, 27, -25, 5, 15, -10, -6, -15, 32, 3, -3,
			-6, 34, -78, 84, -2, -10, -1, 7, -7, 12, -75, 84, -2, -10, -1, 7, -7, 12, -75, 81, -14, 4, 1, 6, 6, -6, -70,
			1, 13, -1, 1, -3, 12, -83, 81, -10, 14, 2, -3, -78, 67, 11, 4, -11, 9, -74, 45, -24, 8, -25, 42, -10, 13,
			-10, 2, 0, -67, 46, 21, 3, -66, 52, 19, 15, 1, -9, 7, 0, -77, 76, -5, 21, -88, 27, -25, 1, -27, 80, 7, 0,
			-83, 81, -11, -32, 31, 16, -61, -17, 27, -25, -12, -3, 4, -67, 27, -25, 1, 70, 10, -10, 16, 8, -8, 5, -14,
			0, -67, 27, -4, -8, 12, -14, -68, 81, -10, 14, 2, -3, -78, 67, 11, 4, -11, 9, -74, 45, -23, 7, -25, 36, 1,
			6, 6, -6, -70, 84, -2, -10, -1, 7, -7, 12, -75, 81, -14, 4, 1, 6, 6, -6, -70, 67, 11, 4, -11, 9, -28, 40,
			-7, -10, 4, 14, -81, 27, -25, -3, -2, -4, 18, -12, -36, 49, 29, 10, -1, -82, 66, 21, 0, -11, -2, 10, 7, -10,
			-5, -1, 20, -14, -68, 14, -12, 66, 21, 0, -11, -28, 27, 21, -88, 30, 1, -28, 79, 8, -8, 1, 11, -11, 3, -34,
			87, -20, 12, 10, -15, -68, 27, -25, 34, -78, 46, -11, 3, -34, 48, 0, -45, 36, 11, -8, -35, 27, -25, 2, -18,
			20, 2, -1, -82, 68, 13, -10, 2, -68, 88, -13, 12, -11, -71, 46, -11, 3, -34, 80, 0, -77, 83, -12, 15, -2, 0,
			0, 6, -13, -68, 27, -25, 4, 6, -12, 12, -75, 67, 20, -14, 1, 0, 14, -81, 27, -25, 21, 0, -11, -2, 10, 7,
			-10, -5, -1, 20, -14, -35, 5, 15, -50, 14, -12, 47, 34, -27, 35, -17, 6, -38, 44, -4, 9, 4, -8, 12, -11, 6,
			-39, 52, -20, 3, 12, 5, -10, 7, 0, -77, 88, -14, -2, 10, -77, 72, -1, 10, -8, 14, -16, 20, -10, 6, -6, -70,
			83, -16, 14, -9, 12, -1, -76, 79, 8, -7, -10, 4, 14, 2, -4, -8, 12, -14, -20, 22, 14, 2, -3, -78, 27, -25,
			1, 77, -10, 25, -19, 14, -61, 16, 45, -1, 1, -76, 27, -25, -11, 3, -34, 80, 0, -77, 83, -12, 15, -2, 0, 0,
			6, -13, -68, 68, -1, 12, -8, 19, -8, -10, 20, -14, 0, -67, 27, -25, -12, 15, -2, 0, 0, 6, -13, -68, 71, 13,
			-2, -1, -76, 68, -1, 18, -13, -67, 74, 6, -77, 68, -1, 19, -13, -68, 80, -8, -69, 47, 2, -46, 46, 21, 3,
			-66, 80, 0, -77, 68, 13, -1, 1, -11, 14, -9, -41, -25, 79, 8, -7, -42, 43, 4, -11, 9, 9, -82, 27, 13, -1, 1,
			-3, 12, -35, 22, 14, 2, -3, -78, 27, -25, 42, -10, 16, 8, -8, 5, -14, 0, -67, 83, -3, -9, -34, 18, 29, -9,
			-33, -26, -6, 27, -25, 20, -1, 20, -85, 71, 13, -2, -1, -76, 68, -1, 18, -13, -67, 27, -25, 38, 9, -20, 12,
			-2, -4, -67, 36, 45, -1, 1, -11, 14, -9, -67, 38, 46, 1, -2, 4, -3, -9, -2, -32, 1, 27, -25, 5, 15, -35, 23,
			-1, 0, -18, 32, 34, -30, 18, 4, 1, 6, 6, -6, -5, 21, -43, 21, 3, -25, 38, -77, 27, -25, 3, 4, -4, 9, -42,
			36, 13, 0, 1, -8, -1, 18, 12, 5, 13, 0, -11, 3, -34, 80, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13, -68, 67, 11,
			4, -11, 9, -74, 27, -25, -6, -20, 35, -2, -3, 10, -1, 38, -71, 34, -78, 80, -8, -69, 67, 11, 4, -11, 9, 9,
			-82, 84, -10, 8, 7, -8, -7, -67, 67, 4, -68, 18, -16, -3, -9, -34, 18, 29, -9, -33, -16, -16, 1, 27, -25,
			38, 14, -16, 14, 2, -9, -2, 4, -3, 0, -67, 34, 53, 0, -11, -28, 27, 21, -88, 27, -25, 2, -1, 16, 8, -8, 5,
			-14, 0, -67, 51, 29, -9, -34, -15, -16, 1, 27, -25, -7, 16, -18, -23, 14, -53, 1, 27, -25, 77, -6, 10, -6,
			14, -11, -71, 27, -25, -11, 3, -34, 68, -1, 12, -8, -66, 69, -2, 20, -18, -64, 27, -25, 27, 21, -43, -11, 3,
			-34, 1, 27, -25, -11, 3, -34, 83, -12, 15, -2, 0, 0, 6, -13, -68, 67, 11, 4, -11, 9, -74, 27, -25, -29, 43,
			-8, -33, 52, -14, 1, -69, 67, 11, 4, -11, 9, -74, 27, -25, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7,
			0, -77, 38, 46, 1, -2, 4, -81, 2, 1, 1, 48, 8, -8, 5, -83, 27, -25, -14, 4, 1, 2, 0, -31, 30, 20, -18, -64,
			27, -25, 3, -12, 18, -12, 7, 7, -1, -82, 46, -11, 3, -34, 27, -25, 83, -12, -3, 4, -22, -11, 3, 35, 0, -67,
			27, 19, -1, 19, -2, -8, 12, 6, -88, 45, 26, 18, -16, 8, -75, 17, 19, -1, 19, -2, -8, 12, 6, -88, 45, 26, 18,
			-16, 8, -75, 20, -4, -8, 12, -14, -20, 22, 14, 2, -3, -78, 27, -25, 3, 4, -4, 9, -42, 36, 13, 0, 1, -8, -1,
			18, 21, 24, -14, 5, 9, -7, -76, 18, 6, -21, 67, 24, -4, -14, 15, -82, 68, -1, 14, -77, 67, 4, -68, 88, -4,
			-8, 12, 1, -14, 10, -77, 74, 6, -77, 70, -3, 3, 6, -71, 67, 11, 4, -11, 9, -73, 1, -1, 4, -6, -10, -1, 20,
			-14, 0, -67, 46, -11, 3, -34, 87, -20, 12, 10, -15, -68, 27, -25, -11, 3, -34, 38, 46, 1, -2, 4, -81, 2, 1,
			1, -12, 15, -2, 0, 0, 6, -13, -68, 71, 13, -2, -1, -76, 68, -1, 18, -13, -67, 27, -25, 69, 2, 15, 2, -17,
			11, 4, -11, 9, -74, 27, -25, -5, 15, 2, -4, 4, -12, -68, 79, 2, 6, -83, 84, -13, 16, 5, 15, -35, 21, 0, 2,
			-19, 32, 34, -30, 18, 4, 1, 6, 6, -6, 29, -10, 9, 6, -77, 84, 2, -1, -12, -3, 13, -76, 69, -2, 20, -18, -64,
			1, 27, -25, 42, -10, 13, -10, 2, 0, -67, 52, 19, 15, 1, -9, 7, 0, -77, 76, -5, 21, -88, 27, -25, 43, 4, -11,
			9, 4, 8, -7, -10, 4, 14, -81, 38, 46, 1, -2, 4, 13, -1, 1, -3, 12, -35, 22, 14, 2, -3, -78, 27, -25, 1, 77,
			-10, 25, -19, 14, -61, 16, 45, -1, 1, -76, 27, -25, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -17, -6,
			-24, -18, 1, 14, 18, -29, 71, 4, 10, 2, 2, -50, 53, 0, -11, -71, 27, -25, -4, -8, 12, -14, -68, 81, -10, 14,
			2, -3, -78, 67, 11, 4, -11, 9, -74, 45, -24, -18, 27, -25, 29, -10, 9, 6, -77, 53, -10, -40, 27, -25, 13, 1,
			3, 1, -20, 5, -3, 17, -10, 16, 2, -15, 12, -9, 16, 0, -14, 15, -19, 4, 1, 1, 15, -12, -1, 17, 4, -18, 0, 21,
			1, -2, 20, -18, -64, 27, -25, 34, -1, 16, 8, -8, 5, -14, 0, -67, 84, 2, -1, -12, -3, 13, -68, 72, 7, 0, -74,
			-8, 1, 27, -25, 29, -10, 9, 6, -77, 51, -3, -9, -1, -33, 1, 27, -25, -6, -20, 35, -2, -3, 10, -1, -28, -5,
			45, -1, 1, -11, 14, -9, -67, 48, 40, -16, 14, -11, 7, 4, 9, -86, 38, 46, 1, -2, 4, 53, 0, -11, -2, 10, 7,
			-10, -5, -1, 20, -14, -68, 1, 52, 35, -17, 1, 3, 15, 1, -12, 16, -8, -61, -13, 69, 6, 14, -44, 38, 3, 6, 0,
			-83, 27, -25, 76, -5, 21, -42, 40, -7, -10, 4, 14, -81, 27, -25, 38, -2, -1, 9, -74, 42, 14, -53, 27, -25,
			2, -18, 20, 2, -1, -82, 68, 13, -10, 2, -68, 27, -25, 10, -10, 16, 8, -8, 5, -14, 0, -67, 84, 2, -1, -12,
			-3, 13, -76, 69, -2, 20, -18, -64, 1, 27, -25, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, -68, 42, 11, -3, -27, 28,
			-8, 12, -14, -68, 68, 13, 7, -6, 7, -14, 14, -81, 87, -20, 12, 10, -15, -68, 27, -25, 35, 9, 4, 2, 9, -10,
			-6, 0, 4, -1, -68, 42, 11, -3, -26, -7, 16, -18, -64, 42, 14, -53, 27, -25, 70, 10, -10, 16, 8, -8, 5, -14,
			0, -67, 27, -25, 34, -1, 16, 8, -8, 5, -83, 83, -12, 15, -2, 0, 0, 6, -13, -68, 1, 27, -25, 69, -2, 20, -18,
			-64, 27, -25, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 38, 46, 1, -2, 4, -6, -20, 32, -3, 10,
			-1, -28, -5, 31, 10, -8, 14, -8, -5, -66, 38, 46, 1, -2, 4, -6, -20, 35, -2, -3, 10, -1, -26, -7, 19, 10,
			-9, -67, 53, 28, -78, 36, 31, 18, -13, -67, 1, 27, -25, -5, 21, -51, 42, -10, -25, 38, -77, 27, -25, -12,
			-3, 4, -67, 68, 13, 7, -6, 7, -14, 14, -81, 87, -20, 12, 10, -15, -68, 27, -25, 29, -9, -34, -25, -6, 1, 27,
			-25, -6, -37, 49, -3, 10, -1, 27, 21, -51, 10, -10, -34, 1, 27, -25, 14, -53, 1, 27, -25, 78, -43, 35, -19,
			32, -42, 45, -1, -8, -67, 27, 29, 10, -1, 18, 18, -16, 13, -7, 16, -14, 14, -81, 38, 46, 1, -2, 4, -81, 2,
			1, 1, 76, -5, 21, -34, 16, 14, 2, -9, 7, 0, -77, 27, -25, 42, 4, -4, -11, 20, -83, 38, 46, 1, -2, 4, -6,
			-20, 32, -3, 10, -1, -26, -7, -3, -2, -4, 18, -12, -36, 49, 29, 10, -1, -82, -13, 10, -9, -67, 85, -4, -78,
			68, -1, 18, -13, -67, 27, -25, 87, -20, 12, 10, -15, -68, 27, -25, -13, 16, -31, 22, 5, -7, 11, 7, 0, -83,
			49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 85, -10, 5, -7, 11, 7, 0, -57, 35, -12, -68, 88, -4, -8,
			12, -14, -31, 52, -3, -83, 74, 6, 3, 6, 0, -83, 27, -25, 1, 66, -29, 43, -8, -67, 27, -25, 7, -46, 38, 52,
			-20, 3, 12, 5, -10, 7, 0, -77, 48, 21, 1, 19, -2, -12, 0, -53, 1, 1};
	/**
	 * Mixed into several decodeString offsets with | or +, so changing it changes which run of the
	 * table those calls read.
	 */
	private static int tableOffset = 88;

	/**
	 * Maps the card's status byte to the text added to PlusException messages. A status with no
	 * entry gives null from get, and string concatenation turns that into the text null.
	 */
	private static HashMap errorNames = new HashMap<Byte, String>();
	/**
	 * Text form of the key that doOriginalityCheck loads; Utilities.stringToBytes turns it into
	 * key bytes.
	 */
	private static String originalityKey;
	static {
		// Filled once when the class loads; decodeString and the table are static, so no instance
		// is needed.
		errorNames.put((byte) 0x00, decodeString(stringTable[75], stringTable[30], 1878));
		errorNames.put((byte) 0x01, decodeString(stringTable[75], stringTable[30], stringTable[30] | 0x7d1));
		errorNames.put((byte) 0x04, decodeString(stringTable[75], stringTable[30], 2063));
		errorNames.put((byte) 0x05, decodeString(stringTable[75], stringTable[30], 2079));
		errorNames.put((byte) 0x0A, decodeString(stringTable[252], stringTable[364], 374));
		errorNames.put((byte) 0x90, decodeString(stringTable[252], stringTable[364], 338));
		errorNames.put((byte) 0x06, decodeString(stringTable[188], stringTable[364], 276));
		errorNames.put((byte) 0x07, decodeString(stringTable[145], stringTable[118], 490));
		errorNames.put((byte) 0x08, decodeString(stringTable[86], stringTable[60], 2021));
		errorNames.put((byte) 0x09, decodeString(stringTable[75], stringTable[111], stringTable[111] | 0x285));
		errorNames.put((byte) 0x0A, decodeString(stringTable[10], stringTable[244], stringTable[244] | 0x858));
		errorNames.put((byte) 0x0B, decodeString(stringTable[207], -stringTable[353], 1236));
		errorNames.put((byte) 0x0C, decodeString(stringTable[13], stringTable[29], stringTable[29] | 0x48));
		errorNames.put((byte) 0x0F, decodeString(stringTable[46], stringTable[288], tableOffset | 0xa1));
		originalityKey = decodeString(stringTable[217], stringTable[310], stringTable[310] | 0x225);
	}

	/**
	 * Package-private, so instances are created inside this package. Whoever creates one must set
	 * isoDep before calling any card method.
	 */
	Plus() {
	}

	/**
	 * Sends a personalisation write for blockNumber: the byte 0xA8, the block number as two bytes
	 * from Utilities.intToBytes, then value as given, with no padding or length check. Returns
	 * true on status 0x90 and throws PlusException with code 0 for any other status.
	 */
	public boolean writePerso(int blockNumber, byte[] value)
	throws IOException, PlusException {
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[1287], stringTable[233], stringTable[233] | 0x520) + true
				+ decodeString(stringTable[10], stringTable[9], stringTable[9] | 0x641) + blockNumber
				+ decodeString(stringTable[86], stringTable[9], stringTable[99]) + Utilities.dumpBytes(value));
		// Checked before the null test, so in layer4Comm mode a null value is accepted and false
		// is returned.
		if(layer4Comm){
			NxpLogUtils.d("PLUS_SAM_HELPER","writePerso :  layer4Comm : " +layer4Comm+ " blockNumber : "+blockNumber+ " value : "+Utilities.dumpBytes(value));
			return false;
		}
		// The debug output above already used value, so a null value gets here only after that
		// output has run.
		if (value == null) {
			throw new NullPointerException();
		}
		byte[] bnum = Utilities.intToBytes(blockNumber, 2);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[145], stringTable[233], 1644) + Utilities.dumpBytes(Utilities.append(
				(byte) 0xA8, bnum, value)));

		// Example: 16 data bytes give a 19-byte command, 0xA8 followed by the two block-number
		// bytes and the data.
		byte[] apdu = isoDep.transceive(Utilities.append((byte) 0xA8, bnum,
				value));
		// Only the first response byte is checked; the message text for it comes from errorNames.
		if (apdu[0] != (byte) 0x90) {
			throw new PlusException(
					decodeString(stringTable[23], -stringTable[408], 1942)
					+ (String) errorNames.get(apdu[0]), 0);
		}
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[46], stringTable[233], 885) + Utilities.dumpBytes(apdu));
		return true;
	}

	/**
	 * Sends the one-byte commit command 0xAA that follows the personalisation writes, and throws
	 * PlusException if the status byte is not 0x90.
	 */
	public final void commitPerso() throws IOException, PlusException {
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[18], stringTable[3], 663) + true);
		if(layer4Comm){
			return;
		}
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[129], stringTable[3], stringTable[3] | 0x824) + Utilities.dumpBytes(Utilities.append(
				(byte) 0xAA)));

		byte[] apdu = isoDep.transceive(Utilities.append((byte) 0xAA));
		if (apdu[0] != (byte) 0x90) {
			throw new PlusException(
					decodeString(stringTable[23], -stringTable[408], 1942)
					+ (String) errorNames.get(apdu[0]), 0);
		}
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[42], stringTable[3], 1286) + Utilities.dumpBytes(apdu));
	}

	/**
	 * This function is used to authenticate MIFARE PlusS or MIFARE PlusX card
	 * with SL3 authentication.
	 *
	 * @param aesAuthentication
	 *            true for a first authentication, false for a following one
	 * @param keyNumber
	 *            key block number sent to the card
	 * @param keyVersion
	 *            key store entry of the key
	 * @param rndC
	 *            version of the key store entry
	 * @param rndB
	 *            diversification input, or null to use the key as stored
	 * @param ssc
	 *            capability bytes sent with a first authentication (at most 6)
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws AuthenticationException
	 * @throws SmartCardException
	 */
	public void authenticateSL3(boolean aesAuthentication,
			int keyNumber, int keyVersion, byte rndC, byte[] rndB,
			byte[] ssc) throws IOException, GeneralSecurityException,
			AuthenticationException, SmartCardException {
		
		// In layer4Comm mode no authentication runs, so the session fields keep the values they
		// had.
		if(layer4Comm){
			return;
		}
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[217], -stringTable[186], tableOffset | 0x224) + aesAuthentication
				+ decodeString(stringTable[23], stringTable[9], stringTable[9] | 0x76c) + keyNumber
				+ decodeString(stringTable[46], stringTable[9], stringTable[9] | 0x1b1) + keyVersion
				+ decodeString(stringTable[42], stringTable[9], stringTable[9] | 0x7b) + rndC
				+ decodeString(stringTable[13], stringTable[9], stringTable[9] | 0x1bc) + Utilities.dumpBytes(rndB)
				+ decodeString(stringTable[46], stringTable[9], stringTable[9] | 0x762) + Utilities.dumpBytes(ssc));

		// All session state (counters, cardRandom, keys, iv) is set by performAuthentication; this
		// wrapper only adds debug output.
		performAuthentication(aesAuthentication, keyNumber, keyVersion,
				rndC, rndB, ssc);
	}

	/* Not supported; always returns null. */
	public byte[] multiBlockRead(boolean authentication, boolean mac,
			boolean encipher, int blockNumberOffset, int noOfBlocks) throws IOException, PlusException,
			GeneralSecurityException, AuthenticationException, SAMException {
		return null;

	}

	/* Not supported; does nothing. */
	public void multiBlockWrite(boolean authentication, boolean mac, int blockNumberOffset, int noOfBlocks, byte[] data)
			throws IOException, PlusException, GeneralSecurityException,
			SAMException {
	}

	/**
	 * This function writes a value of up to 16 bytes to passed block number
	 * after authentication.
	 *
	 * @param blockNumber
	 *            block number to write
	 * @param value
	 *            value to write
	 * @throws IOException
	 * @throws PlusException
	 * @throws GeneralSecurityException
	 * @throws SAMException
	 */
	public void write(boolean cmac, boolean encipher, int blockNumber, byte[] value) throws GeneralSecurityException,
	IOException, PlusException, SAMException {
		// Keeps the caller's array for the debug output, because value is replaced below by padded
		// and possibly encrypted copies.
		byte[] originalValue = value;

		/* Add padding start */
		if (value != null) {
			// A value longer than one 16-byte block is rejected with code 2 before any I/O; a null
			// value skips this check.
			if (value.length > 16) {
				throw new PlusException(decodeString(stringTable[30], stringTable[60], tableOffset | 0x305), 2);
			}
			// A shorter value is zero-filled to 16 bytes, so 5 bytes gain 11 zero bytes. A full
			// 16-byte value is used as is.
			if ((value.length % 16) != 0) {
				value = addPadding(value);
				NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
						decodeString(stringTable[46], stringTable[276], 952) + Utilities.dumpBytes(value));
			}
		}
		/* Add padding end */

		if(layer4Comm){
			// The length check and padding above still run in layer4Comm mode, so a value that is
			// too long throws even though nothing is sent.
			return;
		}
		// The command byte depends on the two flags. With encipher it is 0xA1 with cmac and 0xA3
		// without; otherwise 0xA0 with cmac and 0xA2 without. The byte cast makes the int negative
		// (0xA1 becomes -95), which is what the debug output shows, and the later (byte) casts
		// give back the original byte.
		int APDU_CMD = -1;

		if (encipher) {
			if (cmac)
				APDU_CMD = (byte) 0xA1;
			else
				APDU_CMD = (byte) 0xA3;
		}
		else {
			if (cmac)
				APDU_CMD = (byte) 0xA0;
			else
				APDU_CMD = (byte) 0xA2;
		}

		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[1834], stringTable[665], stringTable[1834]) + APDU_CMD
				+ decodeString(stringTable[23], stringTable[9], stringTable[9] | 0x76c) + blockNumber
				+ decodeString(stringTable[46], stringTable[9], stringTable[9] | 0x2fa) + blockNumber
				+ decodeString(stringTable[26], stringTable[9], stringTable[9] | 0x11b) + Utilities.dumpBytes(originalValue)
				+ decodeString(stringTable[46], stringTable[9], stringTable[9] | 0x13a) + cmac);

		// MAC header buffer. The command byte, write counter (2), cardRandom (4) and block number
		// (2) fill nine bytes; the last two slots belong to the 11-byte header form. The same
		// array is reused later for the response MAC input.
		byte[] cond = new byte[11];

		byte[] header;
		byte[] command = null;
		byte[] cmacInput = null;
		byte[] responseCMAC = null;
		byte CC_HasBlockNo = 0;

		/*Add padding start*/
		if (value.length == 4) {
			value = addPadding(value);
			value[4] = (byte) 0x80;
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[46], stringTable[276], 952) + Utilities.dumpBytes(value));
		}
		/*Add padding end*/

		if ((APDU_CMD == (byte) 0xB6) || (APDU_CMD == (byte) 0xB7) || (APDU_CMD == (byte) 0xB8) || (APDU_CMD == (byte) 0xB9))
		{

			byte[] blkNumBytes = Utilities.intToBytes(blockNumber, 2);
			cond[9] = blkNumBytes[0];
			cond[10] = blkNumBytes[1];

			CC_HasBlockNo = 1;
		}

		// With cmac set, the padded value is encrypted with encKey before it is sent. The IV is
		// cardRandom in bytes 0 to 3, then the read counter and write counter, two bytes each,
		// repeated three times. This writes into the shared iv field, so an authentication must
		// have created it.
		if ((cmac) && (value != null)) {
			System.arraycopy(cardRandom, 0, iv, 0, 4);

			byte[] tmpRandomIV = Utilities.intToBytes(readCounter, 2);
			byte[] tmpWriteCounter = Utilities.intToBytes(writeCounter, 2);

			System.arraycopy(tmpRandomIV, 0, iv, 4, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 6, 2);
			System.arraycopy(tmpRandomIV, 0, iv, 8, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 10, 2);
			System.arraycopy(tmpRandomIV, 0, iv, 12, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 14, 2);
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[16], stringTable[807], 1060) + Utilities.dumpBytes(iv));

			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[207], stringTable[665], 720) + Utilities.dumpBytes(value));
			// From here value holds the encrypted bytes, and those bytes go into both the MAC
			// input and the command.
			value = aesCrypt(value, Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, decodeString(stringTable[51], stringTable[364], 1760)), iv);
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[310], stringTable[267], 398) + Utilities.dumpBytes(value));
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[23], stringTable[267], 1952) + Utilities.dumpBytes(value));
		}

		// The MAC routine starts its chain from the iv field, so the field is zeroed here after
		// the encryption above has used it.
		Arrays.fill(iv, (byte) 0x00);

		/*
		 * Command buffer : 01 CMD : APDU_CMD (1 byte) 02 CMD : write counter
		 * (2 byte) 03 CMD : card Random (4 byte) 07 CMD : block number (2
		 * byte)
		 */

		cond[0] = (byte) APDU_CMD;
		// Header for the command MAC: cond[0] is the command byte, followed by the current write
		// counter, the four cardRandom bytes and the block number. The counter is the value before
		// this write, because it is raised only after the card accepts.
		byte[] tmpWriteCounter = Utilities.intToBytes(writeCounter, 2);
		cond[1] = tmpWriteCounter[0];
		cond[2] = tmpWriteCounter[1];
		cond[3] = cardRandom[0];
		cond[4] = cardRandom[1];
		cond[5] = cardRandom[2];
		cond[6] = cardRandom[3];
		byte[] blkNumBytes = Utilities.intToBytes(blockNumber, 2);
		cond[7] = blkNumBytes[0];
		cond[8] = blkNumBytes[1];

		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[75], -stringTable[186], 998) + Utilities.dumpBytes(cond));

		if (CC_HasBlockNo == 1) {
			header = Arrays.copyOf(cond, 11);
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[10], stringTable[538], 1485) + Utilities.dumpBytes(header));
		}
		else {
			header = Arrays.copyOf(cond, 9);
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[10], stringTable[538], 1485) + Utilities.dumpBytes(header));
		}
		// The MAC input is the header followed by the data as sent. Example: a 9-byte header plus
		// 16 data bytes makes 25 bytes, which cmacChain pads to 32 and handles as two blocks.
		cmacInput = Utilities.append(header, value);

		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[161], stringTable[60], 1778) + Utilities.dumpBytes(cmacInput));

		if (value != null) {
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[252], stringTable[60], 1042) + Utilities.dumpBytes(cmacInput)
					+ decodeString(stringTable[16], stringTable[9], stringTable[9] | 0x41b) + cmacInput.length);
			// compressToEight cuts the 16-byte MAC to 8 bytes before it is appended to the
			// command.
			responseCMAC = compressToEight(encryptWithMacKey(cmacInput));
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[46], stringTable[118], 1546) + Utilities.dumpBytes(responseCMAC));
		}

		if ((APDU_CMD == (byte) 0xB6) || (APDU_CMD == (byte) 0xB7) || (APDU_CMD == (byte) 0xB8) || (APDU_CMD == (byte) 0xB9))
		{
			byte[] blkNumBytes2 = Utilities.intToBytes(blockNumber, 2);
			if (value != null) {
				command = new byte[(5 + value.length)];
				command[0] = (byte) APDU_CMD;
				command[1] = blkNumBytes[0];
				command[2] = blkNumBytes[1];
				command[3] = blkNumBytes2[0];
				command[4] = blkNumBytes2[1];
				System.arraycopy(value, 0, command, 5, value.length);
			}
		}
		else {
			// Command as sent: command byte, two block-number bytes, the data, then the 8-byte MAC
			// appended at send time. A 16-byte value gives 3 + 16 + 8 = 27 bytes.
			if (value != null) {
				command = new byte[(3 + value.length)];
				command[0] = (byte) APDU_CMD;
				command[1] = blkNumBytes[0];
				command[2] = blkNumBytes[1];
				System.arraycopy(value, 0, command, 3, value.length);
			}
		}

		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[10], stringTable[697], stringTable[276]) + Utilities.dumpBytes(Utilities.append(command, responseCMAC)));

		byte[] buf = isoDep.transceive(Utilities.append(command, responseCMAC));
		// Any status other than 0x90 throws PlusException with code 0 and leaves writeCounter
		// unchanged.
		if (buf[0] != (byte) 0x90) {
			throw new PlusException(decodeString(stringTable[23], -stringTable[408], 1942) + (String) errorNames.get(buf[0]), 0);
		}
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[75], -stringTable[408], 1252) + Utilities.dumpBytes(buf));
		// The counter moves only after the card accepts, so it stays in step with the card for the
		// next MAC header and IV.
		writeCounter++;
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[145], stringTable[1], 359) + writeCounter);
		// A response longer than the status byte gets a MAC recomputed over the status, the new
		// write counter and cardRandom, written into the first seven bytes of cond. The rest of
		// cond still holds the request's block number. The result goes to the debug output next to
		// the status byte.
		if (buf.length != 1) {

			cond[0] = buf[0];
			// Here the counter's low byte is written first and its high byte second, using direct
			// shifts rather than Utilities.intToBytes.
			cond[1] = (byte) writeCounter;
			cond[2] = (byte) (writeCounter >> 8);
			cond[3] = cardRandom[0];
			cond[4] = cardRandom[1];
			cond[5] = cardRandom[2];
			cond[6] = cardRandom[3];

			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[207], stringTable[60], tableOffset | 0x3a2) + Utilities.dumpBytes(cond));
			Arrays.fill(iv, (byte) 0x00);
			responseCMAC = compressToEight(encryptWithMacKey(cond));
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[111], stringTable[697], 1519) + Utilities.dumpBytes(Utilities.append(buf[0],responseCMAC)));

		}
		else {
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[42], stringTable[697], 411) + buf[0]);
		}
	}

	/* This method compresses the 16 bytes to 8 bytes for CMAC calculation. */
	private static byte[] compressToEight(byte[] response16Bytes) {

		// Keeps the odd-indexed bytes 1, 3, 5 and so on up to 15 of the 16-byte input. For input
		// bytes b0 to b15 the result is b1, b3, b5, b7, b9, b11, b13, b15. Input shorter than 16
		// bytes throws ArrayIndexOutOfBoundsException.
		byte[] compressed = new byte[8];
		int j = 0;
		for (int i = 1; i < 16; i += 2) {
			compressed[j++] = response16Bytes[i];
		}
		compressed = Arrays.copyOfRange(compressed, 0, 8);

		return compressed;
	}

	/* Zero-pads data to the cipher block size; null and empty input are returned as is. */
	private byte[] addPadding(byte[] data) {
		// Null or empty input is returned unchanged; any other input is copied and never changed
		// in place.
		if (data == null || data.length == 0) {
			return data;
		}
		int padLength;
		if (authType == AuthType.AES) {
			// The pad length is the distance to the next multiple of 16. 25 bytes gives (16 - 9) %
			// 16 = 7, so 32 bytes; 32 bytes gives 0 and a copy of the same size. The pad bytes are
			// zeros, and cmacChain writes its 0x80 marker over the first of them.
			padLength = (16 - data.length % 16) % 16;
		} else {
			padLength = (8 - data.length % 8) % 8;
		}
		byte[] padded = new byte[data.length + padLength];
		System.arraycopy(data, 0, padded, 0, data.length);
		return padded;
	}

	/**
	 * This function reads/dump a block value begining at passed block number
	 * after authentication.
	 *
	 * @param blockNumber
	 * @param nbrOfBlocks
	 *            0 or 1
	 * @return bytes array of read block value
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws PlusException
	 * @throws AuthenticationException
	 * @throws SAMException 
	 */
	@Deprecated
	public byte[] read(final boolean cmac, final boolean encipher,
			final boolean response_CMAC, final int blockNumber, final byte nbrOfBlocks)
	throws IOException, GeneralSecurityException, PlusException,
	AuthenticationException, SAMException {
		// Only 0 or 1 blocks pass; any other count throws PlusException with code 2 before any
		// I/O.
		if (nbrOfBlocks > 1 || nbrOfBlocks < 0) {
			throw new PlusException(decodeString(stringTable[310], stringTable[30], stringTable[30] | 0x441), 2);
		}
		return readInternal(cmac, encipher, response_CMAC, blockNumber,
				nbrOfBlocks);
	}

	/**
	 * This function reads/dump a block value begining at passed block number
	 * after authentication.
	 *
	 * @param blockNumber
	 * @return bytes array of read block value
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws PlusException
	 * @throws AuthenticationException
	 * @throws SAMException 
	 */
	public byte[] read(final boolean cmac, final boolean encipher,
			final boolean response_CMAC, final int blockNumber)
	throws IOException, GeneralSecurityException, PlusException,
	AuthenticationException, SAMException {
		// Always asks for exactly one block.
		return readInternal(cmac, encipher, response_CMAC, blockNumber,
				(byte) 1);
	}

	private byte[] readInternal(final boolean cmac, final boolean encipher,
			final boolean response_CMAC, int blockNumber, byte nbrOfBlocks)
	throws IOException, GeneralSecurityException, PlusException,
	AuthenticationException, SAMException {
		// In layer4Comm mode the request goes to the static CommandBuffer.read and this method
		// returns null instead of block data; no counter changes.
		if(layer4Comm){
			CommandBuffer.read(cmac, encipher, response_CMAC, blockNumber, nbrOfBlocks);
			return null;
			
		}
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[161], -stringTable[616], -stringTable[616] | 0x62c) + cmac
				+ decodeString(stringTable[13], stringTable[9], stringTable[9] | 0x39e) + encipher
				+ decodeString(stringTable[13], stringTable[9], stringTable[9] | 0x9b) + response_CMAC
				+ decodeString(stringTable[16], stringTable[9], stringTable[9] | 0x828) + blockNumber
				+ decodeString(stringTable[13], stringTable[9], stringTable[9] | 0x511) + nbrOfBlocks);

		// cond holds the 10-byte MAC input: command or status byte, read counter, cardRandom,
		// block number and block count. This local iv hides the field of the same name and stays
		// all zeros unless cmac is set.
		byte[] cond = new byte[10];
		byte[] iv = new byte[16];
		byte[] tmpReadCounter = Utilities.intToBytes(this.readCounter, 2);

		byte[] tmpWriteCounter = Utilities.intToBytes(this.writeCounter, 2);
		int APDU_CMD;

		// The command byte is 0x30, plus 1 with encipher, plus 2 when cmac is off and plus 4 when
		// response_CMAC is off. Example: encipher and cmac on with response_CMAC off gives 0x30 +
		// 1 + 4 = 0x35.
		if (!encipher)
		{
			if (!cmac)
			{
				if (response_CMAC) {
					APDU_CMD = 0x32;
				}
				else {
					APDU_CMD = 0x36;
				}
			}
			else if (response_CMAC) {
				APDU_CMD = 0x30;
			}
			else {
				APDU_CMD = 0x34;
			}
		}
		else if (!cmac)
		{
			if (response_CMAC) {
				APDU_CMD = 0x33;
			}
			else {
				APDU_CMD = 0x37;
			}
		}
		else if (response_CMAC) {
			APDU_CMD = 0x31;
		}
		else {
			APDU_CMD = 0x35;
		}
		byte[] BlkNumBytes = Utilities.intToBytes(blockNumber, 2);

		byte[] apdu = null;

		// With response_CMAC the request itself carries a MAC. Its header uses the current read
		// counter, which must match the card's count at this moment.
		if (response_CMAC)
		{
			cond[0] = (byte) APDU_CMD;
			cond[1] = tmpReadCounter[0];
			cond[2] = tmpReadCounter[1];
			cond[3] = cardRandom[0];
			cond[4] = cardRandom[1];
			cond[5] = cardRandom[2];
			cond[6] = cardRandom[3];
			cond[7] = BlkNumBytes[0];
			cond[8] = BlkNumBytes[1];

			cond[9] = nbrOfBlocks;
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[75], stringTable[92], 2189) + Utilities.dumpBytes(cond));
			// The field iv is the starting chain value of the MAC routine, so it is zeroed first.
			Arrays.fill(this.iv, (byte) 0x00);
			byte[] responseEnCond = compressToEight(encryptWithMacKey(cond));

			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[145], stringTable[92], 815) + Utilities.dumpBytes(responseEnCond));

			// Twelve bytes: command byte, two block-number bytes, block count and the 8-byte
			// compressed MAC.
			byte[] encryptedCommand = new byte[12];
			encryptedCommand[0] = (byte) APDU_CMD;
			encryptedCommand[1] = BlkNumBytes[0];
			encryptedCommand[2] = BlkNumBytes[1];
			encryptedCommand[3] = nbrOfBlocks;

			System.arraycopy(responseEnCond, 0, encryptedCommand, 4, responseEnCond.length); // 8 bytes CMAC
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[10], stringTable[697], stringTable[276]) + Utilities.dumpBytes(encryptedCommand));

			apdu = isoDep.transceive(encryptedCommand);
			if (apdu[0] != (byte) 0x90) {
				throw new PlusException(decodeString(stringTable[23], -stringTable[408], 1942) + (String) errorNames.get(apdu[0]), 0);
			}
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[207], -stringTable[616], 782) + Utilities.dumpBytes(apdu));
		}
		else
		{
			// Without response_CMAC the request is only the command byte, the block number and the
			// block count.
			byte[] tmpApdu = new byte[4];
			tmpApdu[0] = (byte) APDU_CMD; //Cmd buffer
			tmpApdu[1] = BlkNumBytes[0];
			tmpApdu[2] = BlkNumBytes[1];
			tmpApdu[3] = nbrOfBlocks;

			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[252], stringTable[30], stringTable[30] | 0x5d0) + Utilities.dumpBytes(tmpApdu));

			apdu = isoDep.transceive(tmpApdu);

			if (apdu[0] != (byte) 0x90) {
				throw new PlusException(decodeString(stringTable[23], -stringTable[408], 1942) + (String) errorNames.get(apdu[0]), 0);
			}

			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[665], -stringTable[616], 1345) + Utilities.dumpBytes(apdu));
		}

		// Raised only after status 0x90, and the response MAC below uses the new value. Example: a
		// read sent with counter 0 has its response checked with counter 1.
		readCounter += 1;
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[207], -stringTable[616], 203) + readCounter);

		tmpReadCounter = Utilities.intToBytes(this.readCounter, 2);

		// Response MAC header: the status byte takes the place of the command byte and the updated
		// read counter takes the place of the old one. Block number and count stay as sent.
		cond[0] = apdu[0]; //Status
		cond[1] = tmpReadCounter[0]; //RC
		cond[2] = tmpReadCounter[1];
		cond[3] = cardRandom[0];
		cond[4] = cardRandom[1];
		cond[5] = cardRandom[2];
		cond[6] = cardRandom[3];
		cond[7] = BlkNumBytes[0];
		cond[8] = BlkNumBytes[1];
		cond[9] = nbrOfBlocks;

		// Decryption IV for the response: read and write counter pairs repeated three times in
		// bytes 0 to 11, then cardRandom in bytes 12 to 15. This is the reverse of the placement
		// in the IV that write builds.
		if (cmac) {
			iv[0] = tmpReadCounter[0];
			iv[1] = tmpReadCounter[1];
			iv[2] = tmpWriteCounter[0];
			iv[3] = tmpWriteCounter[1];
			iv[4] = tmpReadCounter[0];
			iv[5] = tmpReadCounter[1];

			iv[6] = tmpWriteCounter[0];
			iv[7] = tmpWriteCounter[1];
			iv[8] = tmpReadCounter[0];
			iv[9] = tmpReadCounter[1];
			iv[10] = tmpWriteCounter[0];
			iv[11] = tmpWriteCounter[1];

			System.arraycopy(cardRandom, 0, iv, 12, 4);
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[16], stringTable[807], 323) + Utilities.dumpBytes(iv));
		}

		// Zeroes the shared field, not the local iv above, so encryptWithMacKey below starts its
		// chain from zeros.
		Arrays.fill(this.iv, (byte) 0x00);

		byte [] dataBytes = null;
		// With encipher off, the whole response after the status byte is data and no MAC is taken
		// from it.
		if (!encipher)
		{
			dataBytes = Arrays.copyOfRange(apdu, 1, apdu.length);
			byte[] decipheredResponse = null;
			// Starts a new chain with status, read counter and cardRandom when pendingChunks asks
			// for a restart or no chain exists. Otherwise the bytes below are appended to the
			// chain already there.
			if ((pendingChunks > 0) || (chainBuffer == null)){
				pendingChunks = 0;
				chainBuffer = Arrays.copyOfRange(cond, 0, 7);
			}

			byte[] curCmd = Arrays.copyOfRange(cond, 7, 10);
			// Adds block number, block count and data. This branch neither checks nor clears the
			// chain, so it keeps growing until an enciphered read or a first authentication resets
			// it.
			chainBuffer = Utilities.append(chainBuffer, curCmd, dataBytes);

			// The data is decrypted with encKey under the response IV only when cmac is set;
			// otherwise it is returned as received, without the status byte.
			if(cmac){
				decipheredResponse = aesCrypt(dataBytes, Cipher.DECRYPT_MODE, new SecretKeySpec(encKey, decodeString(stringTable[51], stringTable[364], 1760)), iv);
				NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
						decodeString(stringTable[310], stringTable[194], 536) + Utilities.dumpBytes(decipheredResponse));
			}
			else{
				decipheredResponse = Arrays.copyOfRange(apdu, 1, apdu.length);
			}
			apdu = decipheredResponse;
		}else{
			// With encipher on, the last 8 bytes are the card's compressed MAC and the bytes
			// between the status and the MAC are data. Example: a 25-byte response has 16 data
			// bytes at positions 1 to 16 and the MAC at 17 to 24.
			dataBytes = Arrays.copyOfRange(apdu, 1,	apdu.length - 8);
			byte [] decipheredResponse = null;

			if (pendingChunks > 0) {
				pendingChunks = 0;
				chainBuffer = Arrays.copyOfRange(cond, 0, 7);
			}
			if(chainBuffer == null) {
				chainBuffer = Arrays.copyOfRange(cond, 0, 7);
			}
			// Dropping the first seven bytes of cond plus data leaves block number, block count
			// and data, the same tail the other branch appends. Example: 16 data bytes make a
			// fresh chain 7 + 3 + 16 = 26 bytes long.
			byte[] cmdToChain = Utilities.append(cond, dataBytes);
			cmdToChain = Arrays.copyOfRange(cmdToChain, 7, cmdToChain.length);
			chainBuffer = Utilities.append(chainBuffer, cmdToChain);

			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[129], stringTable[244], 2110) + Utilities.dumpBytes(dataBytes));

			byte[] respCmac = Arrays.copyOfRange(apdu,	apdu.length - 8, apdu.length);

			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[10], stringTable[276], 940) + Utilities.dumpBytes(respCmac));

			byte[] memBuffer = Arrays.copyOfRange(cond, 0, 7);
			byte[] responseCMACinput = Utilities.append(memBuffer, dataBytes);

			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[987], stringTable[60], 1167) + Utilities.dumpBytes(responseCMACinput));

			// The MAC is taken over the whole chain, including any tails left by earlier reads
			// without encipher, and shortened the same way as the card's.
			byte[] responseCMAC = compressToEight(encryptWithMacKey(chainBuffer));

			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[1834], stringTable[60], tableOffset | 0x505) + Utilities.dumpBytes(responseCMAC));

			// A mismatch throws PlusException with code 0. By then readCounter has already been
			// raised, and chainBuffer is kept.
			if (!Arrays.equals(respCmac, responseCMAC)) {
				throw new PlusException(decodeString(stringTable[46], stringTable[60], 794), 0);
			}
			else{
				NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
						decodeString(stringTable[46], stringTable[60], 2122));
			}
			// Cleared after a match, so the next read starts a new chain.
			chainBuffer = null;
			if(cmac){
				decipheredResponse = aesCrypt(dataBytes, Cipher.DECRYPT_MODE,
						new SecretKeySpec(encKey, decodeString(stringTable[51], stringTable[364], 1760)), iv);
				NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
						decodeString(stringTable[310], stringTable[194], 536) + Utilities.dumpBytes(decipheredResponse));
			}else{
				decipheredResponse = Arrays.copyOfRange(apdu, 1, apdu.length - 8 );
			}
			apdu = decipheredResponse;
		}

		return apdu;
	}

	/**
	 * Sample generic API for developers to verify the originality
	 * of their card.
	 *
	 * @return true, if successful, false if it is a fake card.
	 */
	public boolean doOriginalityCheck() {
		// Authenticates with a key built from originalityKey in a temporary software key store,
		// then loads the earlier key store back. Any exception during setup or authentication is
		// printed and gives false; otherwise the result is true, because isOriginal never changes.
		// A successful check leaves that authentication's session in place: new keys, new
		// cardRandom and zeroed counters.
		byte[] key = new byte[0];
		boolean isOriginal = true;
		IKeyStore previousKeyStore = null;
		byte[] origKeyBytes = Utilities.stringToBytes(originalityKey);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[364], stringTable[643], 1811) + isOriginal
				+ decodeString(stringTable[13], stringTable[9], stringTable[9] | 0x1bc) + Utilities.dumpBytes((byte[]) null)
				+ decodeString(stringTable[46], stringTable[9], stringTable[9] | 0x762) + Utilities.dumpBytes(key));

		try {
			// Entry 0 is formatted with type KEYSTORE_KEY_TYPE_AES128 and given the key bytes with
			// version 0x00, which matches the keyVersion 0 and rndC 0 passed to
			// performAuthentication below.
			IKeyStore backUpOriginalityKeyStore = KeyStoreFactory.getInstance().getSoftwareKeyStore();
			backUpOriginalityKeyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
			backUpOriginalityKeyStore.setKey(0, (byte) 0x00, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, origKeyBytes);

			try {
				// If the current key store cannot be fetched, previousKeyStore stays null, and
				// that null is what gets loaded back afterwards.
				previousKeyStore = NxpNfcLib.getInstance().getKeyStore();
			} catch (Exception e) {
				NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
						decodeString(stringTable[10], stringTable[368], 750));
			}
			// performAuthentication reads its key from whatever store is loaded, so the temporary
			// store has to be loaded before the call.
			NxpNfcLib.getInstance().loadKeyStore(backUpOriginalityKeyStore);

			// First authentication against key block 0x8000 with key store entry 0, version 0, no
			// diversification input and no capability bytes.
			performAuthentication(true, 0x8000, 0x00, (byte) 0x00, null, key);
		} 
		catch (Exception e) {
			// The earlier store is loaded back on failure here, and on success below.
			e.printStackTrace();
			NxpNfcLib.getInstance().loadKeyStore(previousKeyStore);
			return false;
		}
		NxpNfcLib.getInstance().loadKeyStore(previousKeyStore);
		return isOriginal;
	}

	@SuppressLint("TrulyRandom")
	private void performAuthentication(boolean aesAuthentication,
			int keyNumber, int keyVersion, byte rndC, byte[] rndB,
			byte[] ssc) throws IOException, GeneralSecurityException,
			AuthenticationException, SmartCardException {
		byte[] b = null;
		// A first authentication sends 0x70, two key-number bytes and the capability length (4
		// header bytes). A following one sends 0x76 and the key number (3 header bytes).
		byte[] cmdHeader = new byte[aesAuthentication ? 4 : 3];
		byte[] RndA = new byte[16];
		// More than 6 capability bytes are rejected; a null ssc sends none.
		if (ssc != null && (ssc.length > 0 && ssc == null || ssc.length > 6)) {
			throw new InvalidParameterException(
					decodeString(stringTable[161], stringTable[665], 141));
		}
		// From here ssc is never null, so a null argument sends zero capability bytes.
		if (ssc == null) {
			ssc = new byte[0];
		}

		try {
			// RndA is 16 random bytes from the named SecureRandom algorithm, with the default
			// SecureRandom used if that algorithm is not available.
			SecureRandom.getInstance(decodeString(stringTable[26], stringTable[198], tableOffset | 0x686)).nextBytes(RndA);
		} catch (NoSuchAlgorithmException e) {
			NxpLogUtils.e(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[184], -stringTable[186], 1471));
			new SecureRandom().nextBytes(RndA);
		}

		// A first authentication zeroes both counters and drops the read chain before anything is
		// sent, so they stay reset even if a later step fails.
		if (aesAuthentication) {
			cmdHeader[0] = (byte) 0x70;
			writeCounter = readCounter = 0;
			chainBuffer = null;
		} else {
			cmdHeader[0] = (byte) 0x76;
		}

		/* Step 1: send the first authentication command */
		byte[] keyNumberByte = Utilities.intToBytes(keyNumber, 2);
		cmdHeader[1] = keyNumberByte[0];
		cmdHeader[2] = keyNumberByte[1];
		if (aesAuthentication) {
			// Example: three capability bytes give 0x70, the two key-number bytes and 0x03,
			// followed by the three bytes, seven bytes in all.
			cmdHeader[3] = (byte) ssc.length;
			b = Arrays.copyOf(ssc, ssc.length);
		} else {
			b = new byte[0];
		}
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[10], stringTable[697], stringTable[276]) + Utilities.dumpBytes(Utilities.append(cmdHeader, b)));

		// The card answers with a status byte and, on 0x90, its encrypted random number.
		byte[] dlResponse = isoDep.transceive(Utilities.append(cmdHeader, b));
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[10], stringTable[697], stringTable[276]) + Utilities.dumpBytes(Utilities.append(cmdHeader, b)));

		if (dlResponse[0] != (byte) 0x90) {
			throw new PlusException(decodeString(stringTable[23], -stringTable[408], 1942) + (String) errorNames.get(dlResponse[0]), 0);
		}
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[330], -stringTable[408], 1986) + Utilities.dumpBytes(dlResponse));
		// Strips the status byte so that only the encrypted card random is left for decryption.
		dlResponse = Arrays.copyOfRange(dlResponse, 1, dlResponse.length);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[75], -stringTable[408], 1252) + Utilities.dumpBytes(dlResponse));
		byte[] key = null;

		// With rndB null the key is fetched as stored, by entry keyVersion and version rndC.
		// Otherwise a diversified key is derived with rndB as input; that needs the loaded key
		// store to be a SoftwareKeyStore, or the cast throws ClassCastException.
		if (null == rndB ){
			key = NxpNfcLib.getInstance().getKeyStore().getKey(keyVersion, rndC);
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[23], stringTable[364], stringTable[364] | 0x7ce));
		}
		else {
			key = ((SoftwareKeyStore)NxpNfcLib.getInstance().getKeyStore()).getDiversifiedKey(keyVersion, rndC, (byte) 2, rndB);
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[145], stringTable[194], 1099));
		}
		// A key store that returns no key ends the authentication with NullPointerException after
		// step 1 has already been sent.
		if(key == null){
			throw new NullPointerException(decodeString(-stringTable[353], stringTable[60], 1587));
		}
		// sessionKey drives cbcCrypt and both key derivations; a new 16-byte iv replaces any
		// earlier chain.
		this.sessionKey = key;
		iv = new byte[16];

		// A following authentication decrypts step 1 under an IV of read and write counter pairs
		// in bytes 0 to 11 and cardRandom in bytes 12 to 15, so it needs cardRandom from an
		// earlier first authentication. A first authentication uses zeros.
		if (!aesAuthentication) {
			System.arraycopy(cardRandom, 0, iv, 12, 4);
			byte[] tmpRandomIV = Utilities.intToBytes(readCounter, 2);
			byte[] tmpWriteCounter = Utilities.intToBytes(writeCounter, 2);

			System.arraycopy(tmpRandomIV, 0, iv, 0, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 2, 2);
			System.arraycopy(tmpRandomIV, 0, iv, 4, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 6, 2);
			System.arraycopy(tmpRandomIV, 0, iv, 8, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 10, 2);
		} else {
			Arrays.fill(iv, (byte) 0x00);
		}

		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[4], -stringTable[353], 160) + Utilities.dumpBytes(iv));
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[18], stringTable[665], tableOffset | 0x785) + Utilities.dumpBytes(dlResponse));

		// tmpResponse is the card random in clear. cbcCrypt also leaves the last received cipher
		// block in iv.
		byte[] tmpResponse = cbcCrypt(dlResponse, Cipher.DECRYPT_MODE);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[42], stringTable[665], 512) + Utilities.dumpBytes(tmpResponse));
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[26], -stringTable[408], 1216) + Utilities.dumpBytes(RndA));
		// The card random, rotated left by one byte, is what the card expects back.
		byte[] rotatedRndB = Utilities.rotateOneByteLeft(tmpResponse);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[26], -stringTable[408], 2129) + Utilities.dumpBytes(rotatedRndB));

		// The IV for step 2 is reset here, replacing the chain value cbcCrypt left. A first
		// authentication uses zeros; a following one uses cardRandom first, then the counter
		// pairs.
		if (aesAuthentication) {
			Arrays.fill(iv, (byte) 0x00);
		}
		else {
			byte[] tmpRandomIV = Utilities.intToBytes(readCounter, 2);
			byte[] tmpWriteCounter = Utilities.intToBytes(writeCounter, 2);
			System.arraycopy(cardRandom, 0, iv, 0, 4);
			System.arraycopy(tmpRandomIV, 0, iv, 4, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 6, 2);
			System.arraycopy(tmpRandomIV, 0, iv, 8, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 10, 2);
			System.arraycopy(tmpRandomIV, 0, iv, 12, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 14, 2);
		}

		/* Step 2: send RndA followed by the rotated RndB */
		byte[] auth2Input = Utilities.concat(RndA, rotatedRndB);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[46], -stringTable[616], -stringTable[616] | 0x405) + Utilities.dumpBytes(auth2Input));
		// Step 2 data is RndA followed by the rotated card random, 32 bytes encrypted in one chain
		// and sent after command byte 0x72.
		byte[] cmdAuth2 = cbcCrypt(auth2Input, Cipher.ENCRYPT_MODE);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[145], stringTable[244], tableOffset | 0x4a1) + Utilities.dumpBytes(cmdAuth2));

		dlResponse = isoDep.transceive(Utilities.append(
				(byte) 0x72, cmdAuth2));
		// A rejected step 2 throws PlusException; encKey and macKey keep their earlier values,
		// although sessionKey has already changed.
		if (dlResponse[0] != (byte) 0x90) {
			throw new PlusException(
					decodeString(stringTable[23], -stringTable[408], 1942)
					+ (String) errorNames.get(dlResponse[0]), 0);
		}
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[252], stringTable[198], 228) + Utilities.dumpBytes(Utilities.append((byte) 0x72, cmdAuth2)));
		// After the status byte comes the card's encrypted answer.
		dlResponse = Arrays.copyOfRange(dlResponse, 1, dlResponse.length);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[330], -stringTable[408], 1986) + Utilities.dumpBytes(dlResponse));

		// The decryption IV is set again in the same layouts as for step 1.
		if (!aesAuthentication) {

			byte[] tmpRandomIV = Utilities.intToBytes(readCounter, 2);
			byte[] tmpWriteCounter = Utilities.intToBytes(writeCounter, 2);
			System.arraycopy(cardRandom, 0, iv, 12, 4);
			System.arraycopy(tmpRandomIV, 0, iv, 0, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 2, 2);
			System.arraycopy(tmpRandomIV, 0, iv, 4, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 6, 2);
			System.arraycopy(tmpRandomIV, 0, iv, 8, 2);
			System.arraycopy(tmpWriteCounter, 0, iv, 10, 2);
		} else {
			Arrays.fill(iv, (byte) 0x00);
		}
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[4], -stringTable[353], 160) + Utilities.dumpBytes(iv));
		byte[] decRes = cbcCrypt(dlResponse, Cipher.DECRYPT_MODE);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[198], stringTable[665], 1862) + Utilities.dumpBytes(dlResponse));
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[188], stringTable[194], stringTable[194] | 0x10a) + Utilities.dumpBytes(decRes));
		// The card must return RndA rotated left by one byte, and this is the value its answer is
		// compared with.
		byte[] resp = Utilities.rotateOneByteLeft(RndA);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[86], -stringTable[408], -stringTable[408] | 0x85) + Utilities.dumpBytes(resp));

		// A first authentication returns 32 decrypted bytes: cardRandom 0-3, rotated RndA 4-19,
		// pdCap2 20-25, pcdCap2Out 26-31. Only bytes 4-19 take part in the comparison. A following
		// authentication compares the whole decrypted response.
		if (aesAuthentication) {
			// cardRandom is replaced here and becomes part of every later MAC header and IV.
			cardRandom = Arrays.copyOfRange(decRes, 0, 4);
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[23], stringTable[665], 583) + Utilities.dumpBytes(cardRandom));
			pcdCap2Out = Arrays.copyOfRange(decRes, 26, 32);
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[188], stringTable[1834], stringTable[1834] | 0x763) + Utilities.dumpBytes(pcdCap2Out));
			pdCap2 = Arrays.copyOfRange(decRes, 20, 26);
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[252], stringTable[1834], 1677) + Utilities.dumpBytes(pdCap2));
			decRes = Arrays.copyOfRange(decRes, 4, 20);
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[161], stringTable[680], 1078) + Utilities.dumpBytes(decRes));
		}
		// A mismatch throws AuthenticationException. For a first authentication, cardRandom and
		// the two capability fields have already been updated by then.
		if (!Arrays.equals(resp, decRes)) {
			throw new AuthenticationException(decodeString(stringTable[987], stringTable[364], 982));
		}
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[415], stringTable[364], 469));
		// The key derivations use the field iv, so it is zeroed before each of them.
		Arrays.fill(iv, (byte) 0x00);
		// encKey comes from computeCmacB and macKey from computeCmacA. Both take the clear card
		// random in tmpResponse, not the rotated copy.
		encKey = this.computeCmacB(RndA, tmpResponse);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[145], stringTable[244], 700));

		Arrays.fill(iv, (byte) 0x00);
		macKey = this.computeCmacA(RndA, tmpResponse);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[415], stringTable[244], 1702));
	}

	/**
	 * Derives macKey by encrypting one 16-byte block under sessionKey with the field iv, which
	 * performAuthentication zeroes first. The block is RndA bytes 7 to 11, Rndb bytes 7 to 11, the
	 * XOR of RndA and Rndb bytes 0 to 4, and the constant 0x22 as its last byte.
	 */
	private byte[] computeCmacA(byte[] RndA, byte[] Rndb) throws GeneralSecurityException {

		byte[] out = new byte[16];
		byte[] input = new byte[16];

		SecretKeySpec key = new SecretKeySpec(sessionKey, decodeString(stringTable[51], stringTable[364], 1760));

		// Example: at i = 0, input[0] is RndA[7], input[5] is Rndb[7] and input[10] is RndA[0] ^
		// Rndb[0]. At i = 4 the indices are 11, 11 and 4.
		for (int i = 0; i < 5; i++) {
			input[i] = RndA[i + 7];
			input[i + 5] = Rndb[i + 7];
			input[i + 10] = (byte) (RndA[i] ^ Rndb[i]);
		}
		input[15] = (byte) 0x22;

		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[23], stringTable[368], 1193) + Utilities.dumpBytes(input));

		byte[] encrypted = aesCrypt(input, Cipher.ENCRYPT_MODE, key, iv);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[26], stringTable[118], stringTable[118] | 0x39c));

		System.arraycopy(encrypted, 0, out, 0, encrypted.length);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[16], stringTable[900], 1027));
		return out;

	}

	/**
	 * Derives encKey the same way as computeCmacA, but from RndA and Rndb bytes 11 to 15, the XOR
	 * of bytes 4 to 8 and the last byte 0x11, so the two keys differ even for the same random
	 * numbers.
	 */
	private byte[] computeCmacB(byte[] RndA, byte[] Rndb) throws GeneralSecurityException {

		byte[] out = new byte[16];
		byte[] input = new byte[16];

		SecretKeySpec key = new SecretKeySpec(sessionKey, decodeString(stringTable[51], stringTable[364], 1760));

		// At i = 0 the loop reads RndA[11], Rndb[11] and RndA[4] ^ Rndb[4]. At i = 4 it reads
		// indices 15, 15 and 8, the last bytes of the 16-byte randoms.
		for (int i = 0; i < 5; i++) {
			input[i] = RndA[i + 11];
			input[i + 5] = Rndb[i + 11];
			input[i + 10] = (byte) (RndA[i + 4] ^ Rndb[i + 4]);
		}
		input[15] = (byte) 0x11;

		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[23], stringTable[368], 213) + Utilities.dumpBytes(input));

		byte[] encrypted = aesCrypt(input, Cipher.ENCRYPT_MODE, key, iv);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[26], stringTable[118], stringTable[118] | 0x39c));

		System.arraycopy(encrypted, 0, out, 0, encrypted.length);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[16], stringTable[900], 169));
		return out;

	}

	/**
	 * Runs one complete cipher operation with the given key and IV and makes a new Cipher on each
	 * call, so it keeps no state between calls.
	 */
	private static byte[] aesCrypt(byte[] input, int mode, SecretKeySpec key,
			byte[] iv1) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(decodeString(stringTable[75], stringTable[364], 736));
		cipher.init(mode, key, new IvParameterSpec(iv1));
		return cipher.doFinal(input);
	}

	/* Chained CBC with the session key; the IV field carries over between calls. */
	private byte[] cbcCrypt(byte[] xfrData, int mode)
	throws GeneralSecurityException {
		// Uses sessionKey and the field iv, so performAuthentication must set both first.
		// Afterwards iv holds the last cipher block: the output's last block when encrypting, the
		// input's last block when decrypting. A following call therefore continues the same chain.
		Cipher cipher = Cipher.getInstance(decodeString(stringTable[75], stringTable[364], 736));
		SecretKeySpec key = new SecretKeySpec(sessionKey, decodeString(stringTable[51], stringTable[364], 1760));
		cipher.init(mode, key, new IvParameterSpec(this.iv));
		byte[] out = cipher.doFinal(xfrData);
		if (mode == Cipher.ENCRYPT_MODE) {
			this.iv = Arrays.copyOfRange(out, out.length- cipher.getBlockSize(), out.length);
		} else {
			this.iv = Arrays.copyOfRange(xfrData, xfrData.length
					- cipher.getBlockSize(), xfrData.length);
		}
		return out;
	}

	/**
	 * Sets up a cipher with macKey and no IV and passes it to cmacChain, which does its own
	 * chaining from the field iv; callers zero iv first.
	 */
	private byte[] encryptWithMacKey(byte[] input) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(decodeString(stringTable[75], stringTable[364], stringTable[364] | 0x498));
		SecretKeySpec key = new SecretKeySpec(macKey, decodeString(stringTable[51], stringTable[364], 1760));

		cipher.init(Cipher.ENCRYPT_MODE, key);

		return cmacChain(cipher, input);
	}

	/**
	 * Computes a CMAC-style tag of messageBytes. Two subkeys come from encrypting a zero block,
	 * the last block is masked with one of them, and all blocks are chained through the cipher
	 * starting from a copy of the field iv. The result is the full last chain output; callers
	 * shorten it with compressToEight.
	 */
	private byte[] cmacChain(Cipher cipher, byte[] messageBytes) throws GeneralSecurityException {
		/* Constant as described in NIST. */
		final byte C = (byte) 0x87;
		byte[] out = null;
		int blockSize = cipher.getBlockSize();
		byte[] subKey = new byte[blockSize];
		byte padded[] = null;

		byte[] stepB = null;
		int sourceOffset = 0;
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[23], stringTable[118], 421) + Utilities.dumpBytes(iv));
		// A copy, so the chain never writes into the shared iv field.
		out = Arrays.copyOf(iv, iv.length);

		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[24], stringTable[680], 542) + Utilities.dumpBytes(messageBytes));
		padded = messageBytes;
		// Zero-pads to a multiple of 16, so for a partial last block the zeros after the 0x80
		// marker are already in place.
		padded = addPadding(padded);
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[42], stringTable[276], 1932) + Utilities.dumpBytes(padded));

		byte temp[] = new byte[blockSize];

		/* Derive the first subkey from the encrypted zero block */
		stepB = cipher.doFinal(new byte[blockSize]);

		// First subkey: the encrypted zero block shifted left by one bit, with 0x87 XORed into its
		// last byte when the bit shifted out was 1 (0x1B for a block size other than 16).
		System.arraycopy(
				Utilities.shiftOneBitLeft(stepB), 0, subKey, 0,
				blockSize);
		if ((stepB[0] & 0x80) != 0) {
			subKey[blockSize - 1] ^= (blockSize == 16 ? C : 0x1B);
		}
		// A message that fills whole blocks has its last block XORed with the first subkey.
		// Otherwise a 0x80 byte goes right after the message and the last block is XORed with the
		// second subkey.
		int lastBlock = messageBytes.length % blockSize;
		if (lastBlock == 0) {
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[18], stringTable[30], 1751));
			System.arraycopy(Utilities.xor(Arrays.copyOfRange(padded, padded.length- blockSize, padded.length), subKey),
					0,padded, padded.length- blockSize, blockSize);
		} else {
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[129], stringTable[364], 1623));
			// Example: a 10-byte message is padded to 16, byte 10 becomes 0x80, bytes 11 to 15
			// stay zero, and that single block is masked with the second subkey.
			padded[messageBytes.length] = (byte) 0x80;
			System.arraycopy(
					Utilities.shiftOneBitLeft(subKey), 0, temp,
					0, blockSize);
			// Second subkey: the first subkey shifted left by one bit, with the same XOR when its
			// top bit was set.
			if ((subKey[0] & 0x80) != 0) {
				temp[blockSize - 1] = (byte) (temp[blockSize - 1] ^ (blockSize == 16 ? C : 0x1B));
			}

			System.arraycopy(
					Utilities.xor(Arrays.copyOfRange(padded,
							padded.length - blockSize,
							padded.length), temp),
							0, padded, padded.length - blockSize,
							blockSize);
		}


		/* CBC-MAC over all padded blocks */
		while (sourceOffset < (padded.length)) {
			// Each block is XORed with the running value and encrypted; a 25-byte message, padded
			// to 32 bytes, takes two passes.
			byte[] dataBlock = Arrays.copyOfRange(padded,
					sourceOffset, sourceOffset
					+ blockSize);
			out = cipher.doFinal(Utilities.xor(out, dataBlock));
			NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
					decodeString(stringTable[330], stringTable[118], 1969) + Utilities.dumpBytes(out));
			sourceOffset += blockSize;
		}

		return out;

	}

	/**
	 * Connects to the card if it is not connected yet.
	 *
	 * @throws IOException
	 */
	public final void connect() throws IOException {
		// On a link that is already open this only produces debug output. Only a new connection
		// zeroes the iv field, which stays null if no authentication has run yet.
		if (this.isoDep.isConnected()) {
			NxpLogUtils.d(decodeString(stringTable[72], stringTable[665], 144), decodeString(stringTable[46], stringTable[118], 873));
		} else {
			this.isoDep.connect();
			NxpLogUtils.d(decodeString(stringTable[72], stringTable[665], 144), decodeString(stringTable[75], stringTable[118], 1183));
			// Clear the IV on a fresh connection.
			if (this.iv != null) {
				Arrays.fill(iv, (byte) 0x00);
			}
		}
	}

	/**
	 * Closes the connection with the card if it is connected.
	 *
	 * @throws IOException
	 */
	public final void close() throws IOException {
		// Closing a link that is already closed is skipped; session fields such as keys and
		// counters are kept either way.
		if (this.isoDep.isConnected()) {
			this.isoDep.close();
		}
	}

	/**
	 * Updates cardType from the historical bytes, then appends one suffix for cardType 1 and
	 * another for any other value, including 0 when no ATS matched.
	 */
	public String getTagName() {
		String tagName;
		detectCardType();
		tagName = decodeString(stringTable[13], stringTable[60], tableOffset + 3);
		if(cardType == 1){
			tagName += decodeString(stringTable[9], stringTable[198], tableOffset | 0x785);
		}else{
			tagName += decodeString(stringTable[9], stringTable[9] | 0x38, 1969);
		}
		return tagName;
	}

	/**
	 * Returns the array stored by setUID itself, not a copy, or null if none was set.
	 */
	public byte[] getUID() {
		return uid;
	}

	/**
	 * Stores the caller's array as it is.
	 */
	final void setUID(byte[] mUid) {
		this.uid = mUid;
	}


	/* Probes the card to tell a 2K card from a 4K card. */
	private MemSize detectMemSize() throws IOException {
		// Sends 70 40 40 01 00, which has the first-authentication layout that
		// performAuthentication builds (0x70, a key number and one capability byte 0x00). A reply
		// of exactly the single byte 0x09 means TwoK and any other reply means FourK; the result
		// is also stored in memSize.
		byte[] buffer0 = new byte[5];
		buffer0[0] = 0x70;
		buffer0[1] = 0x40;
		buffer0[2] = 0x40;
		buffer0[3] = 0x01;
		buffer0[4] = 0x00;
		byte[] buffer1 = new byte[1];
		buffer1[0] = 0x09;
		byte[] resp = this.isoDep.transceive(buffer0);
		if (Arrays.equals(resp, buffer1)) {
			memSize = MemSize.TwoK;
		} else {
			memSize = MemSize.FourK;
		}
		return memSize;
	}

	/**
	 * This api is used to set the timeout period in mili seconds for
	 * communication with MIFARE PlusS and MIFARE PlusX card.
	 *
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82),
				decodeString(stringTable[245], stringTable[697], 58) + timeout);
		// Passed straight to the IsoDep link and applies to every later exchange.
		this.isoDep.setTimeout(timeout);
	}


	/**
	 * Gets MIFARE details such as card name, vendor ID, delivery type,
	 * security level and available memory in the card.
	 *
	 * @return CardDetails object
	 * @throws SmartCardException
	 */
	public CardDetails getCardDetails() throws SmartCardException {
		// Fills CardDetails from the historical bytes and up to two probe exchanges: detectMemSize
		// for memory size and delivery text, then the CMD_VC_DESEL exchange for the security
		// level. An IOException outside the inner probe is rethrown as SmartCardException with
		// code 3.
		CardDetails carddetails = new CardDetails();
		String securityLevel, sdeliveryType;
		byte[] response;
		carddetails.historicalBytes = this.isoDep.getHistoricalBytes();
		// vendorID is fixed at 4 and is not read from the card.
		carddetails.vendorID = 4;
		try {
			detectCardType();
			// Memory is probed only for cardType 1 or 2. For a card that matches neither, the
			// delivery type is null and totalMemory stays -1 unless memSize was set by an earlier
			// probe.
			if (this.cardType == 2) {
				switch (detectMemSize()) {
				case TwoK:
					sdeliveryType = decodeString(stringTable[86], stringTable[60], 257);
					break;
				case FourK:
					sdeliveryType = decodeString(stringTable[86], stringTable[60], 99);
					break;
				case UNKNOWN:
					sdeliveryType = decodeString(stringTable[86], stringTable[60], stringTable[60] | 0x842);
					break;
				default:
					sdeliveryType = null;
				}
			} else if (this.cardType == 1) {
				switch (detectMemSize()) {
				case TwoK:
					sdeliveryType = decodeString(stringTable[16], stringTable[60], 499);
					break;
				case FourK:
					sdeliveryType = decodeString(stringTable[16], stringTable[60], stringTable[60] | 0xc0);
					break;
				case UNKNOWN:
					sdeliveryType = decodeString(stringTable[16], stringTable[60], tableOffset | 0x420);
					break;
				default:
					sdeliveryType = null;
				}
			} else {
				sdeliveryType = null;
			}

			carddetails.sdeliveryType = sdeliveryType;
			// 4096 for FourK and 2048 for TwoK; any other memSize leaves -1.
			if (memSize == MemSize.FourK) {
				carddetails.totalMemory = 4096;
			} else if (memSize == MemSize.TwoK) {
				carddetails.totalMemory = 2048;
			}
			try {
				// Sends the single byte CMD_VC_DESEL. An answer of exactly RESP_COND_NOK sets
				// layer 1, and any other answer sets layer 2.
				byte command[] = new byte[1];
				command[0] = CMD_VC_DESEL;
				response = this.isoDep.transceive(command);
				byte[] tmpResp = new byte[1];
				tmpResp[0] = RESP_COND_NOK;

				if (Arrays.equals(response, tmpResp)) {
					this.layerVersion = 0x01;
				}
				else{
					this.layerVersion = 0x02;
				}
			} catch (IOException e) {
				// A failed probe is swallowed and layerVersion keeps its earlier value, 1 by
				// default.
				NxpLogUtils.d(decodeString(stringTable[24], stringTable[60], stringTable[60] | 0x82), e.getMessage());
			}
			// Each of the two known layer values maps to its own decoded text; any other value
			// gives an empty security level.
			if (this.layerVersion == 0x02) {
				securityLevel = decodeString(stringTable[252], stringTable[198], 900);

			} else if (this.layerVersion == 0x01) {
				securityLevel = decodeString(stringTable[252], stringTable[198], 915);
			} else {
				securityLevel = "";
			}

			carddetails.securityLevel = securityLevel;

			// getTagName runs detectCardType again and builds the name from the same cardType.
			carddetails.cardName = getTagName();
		} catch (IOException e) {
			throw new SmartCardException(e, e.getMessage()
					+ decodeString(stringTable[129], -stringTable[353], stringTable[9]), 3);
		}
		return carddetails;
	}

	/**
	 * Compares the historical bytes with both 7-byte constants, which differ only in their last
	 * three bytes. Null bytes, bytes of another length, or bytes of the same length that match
	 * neither constant leave cardType unchanged.
	 */
	private void detectCardType() {
		if (this.isoDep.getHistoricalBytes() != null
				&& this.isoDep.getHistoricalBytes().length == MF_PLUS_X_ATS.length) {
			if (Arrays.equals(this.isoDep.getHistoricalBytes(),
					MF_PLUS_X_ATS)) {
				cardType = 2;
			} else if (Arrays.equals(this.isoDep.getHistoricalBytes(),
					MF_PLUS_S_ATS)) {
				cardType = 1;
			}
		}
	}

	/**
	 * This function use to Get Manufacturer/UID Data of the Preseonalized Card
	 *
	 * @return Manufacturer/UID Data as byte[]
	 * @throws SmartCardException
	 */
	public byte[] getManufacturerData() throws SmartCardException {

		try {
			// read with cmac, encipher and response_CMAC all true sends command 0x31 for block 0,
			// one block, so an authentication must have run first; in layer4Comm mode the result
			// is null. Each checked exception is wrapped in SmartCardException with code 3.
			return read(true,true,true, 0, (byte) 0x01);
		}
		catch (AuthenticationException e) {
			throw new SmartCardException(e, e.getMessage()
					+ decodeString(stringTable[129], -stringTable[353], stringTable[9]), 3);
		} catch (PlusException e) {
			throw new SmartCardException(e, e.getMessage()
					+ decodeString(stringTable[129], -stringTable[353], stringTable[9]), 3);
		} catch (SAMException e) {
			throw new SmartCardException(e, e.getMessage()
					+ decodeString(stringTable[129], -stringTable[353], stringTable[9]), 3);
		} catch (GeneralSecurityException e) {
			throw new SmartCardException(e, e.getMessage()
					+ decodeString(stringTable[129], -stringTable[353], stringTable[9]), 3);
		} catch (IOException e) {
			throw new SmartCardException(e, e.getMessage()
					+ decodeString(stringTable[129], -stringTable[353], stringTable[9]), 3);
		}

	}

	/* Decodes a string stored in stringTable as a run of character differences. */
	private static String decodeString(int length, int value, int offset)
	{
		// Rebuilds a string from stringTable. The first character is value + 32, and each next
		// character is the previous one plus table[position] - 1, reading forward from index 2193
		// - offset. It produces length + 1 characters and interns the result, so equal strings
		// share one instance.
		value += 32;
		int count = 0;
		length++;
		int position = 2192 - offset;
		byte[] table = stringTable;
		byte[] chars = new byte[length];
		while (true)
		{
			chars[count++] = (byte) value;
			position++;
			if (count == length) {
				// This String constructor with a high byte of 0 sets each character to the low
				// eight bits of its byte, so a running value past 127 still gives a character up
				// to 255.
				return new String(chars, 0).intern();
			}
			value = value + table[position] - 1;
		}
	}
}

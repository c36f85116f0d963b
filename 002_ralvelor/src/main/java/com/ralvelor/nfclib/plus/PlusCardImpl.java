/*
 * Implements the card side of a contactless smart-card protocol: personalisation writes and their
 * commit, a two-pass AES mutual authentication that derives separate encryption and MAC session
 * keys, and single-block reads and writes protected by AES-CBC and truncated CMACs. Unless
 * mIsHardwareKeyStorePresent is true, performAuthentication must succeed before read or write,
 * because it sets cardNonce, sessionKey, encSessionKey and macSessionKey, and a first
 * authentication also zeroes readCounter and writeCounter. Each accepted read or write then raises
 * its counter, and the counters and nonce feed every later IV and MAC. Every command goes out
 * through the transceive module as a raw byte array, and most replies are judged by their first
 * status byte. Log, error and card-name text is rebuilt at run time by decryptString from
 * stringTable.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.Interface.CustomModules;
import com.ralvelor.nfclib.Interface.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Package-private. The methods share the iv, counters, nonce, session keys and chainBuffer fields,
 * so one instance serves one card session and its calls have to run one after another.
 */
class PlusCardImpl implements IPlus {

	/**
	 * Filled once by the static initializer. doOriginalityCheck parses it with stringToBytes into
	 * the AES key it stores in key slot 0.
	 */
	private static String originalityData;

	/**
	 * Supplies the crypto, transceive, logger and utility services. The constructor dereferences
	 * it at once, so it must not be null.
	 */
	CustomModules modules = null;

	/** The detail. */
	private ProtocolDetails protocolDetails = null;
	/**
	 * AES in ECB mode. In this class it is used only through getCMAC, for command and reply MACs.
	 */
	private ICryptoGram ecbCrypto = null;
	/**
	 * AES in CBC mode. Used for data encryption and decryption, the authentication exchange, both
	 * session-key derivations and payload padding.
	 */
	private ICryptoGram cbcCrypto = null;

	/**
	 * Maps a reply's status byte to the text appended to PlusException messages. A status byte
	 * with no entry yields null, which string concatenation prints as the word null.
	 */
	private static HashMap<Byte, String> statusMessages;

	/**
	 * Set only by detectCardType, and stays null until the historical bytes match one of the two
	 * reference arrays.
	 */
	private Type type;
	private AuthType authType = AuthType.AES;
	/**
	 * The long-term key chosen in performAuthentication. encryptAndChain, decryptAndChain and both
	 * session-key derivations all encrypt under it.
	 */
	private byte[] sessionKey = null;
	/**
	 * Built by computeSessionKeyB. write encrypts payloads with it, and read decrypts block data
	 * with it.
	 */
	private byte[] encSessionKey = null;
	/**
	 * Built by computeSessionKeyA. It keys every CMAC on commands, write replies and read chains.
	 */
	private byte[] macSessionKey = null;
	/**
	 * Shared CBC IV. performAuthentication allocates it, encryptAndChain and decryptAndChain
	 * replace it with the last ciphertext block, and write rebuilds it and then zeroes it. write
	 * refuses to run while it is null.
	 */
	private byte[] iv = null;

	/**
	 * Four bytes taken from the card's answer to a first authentication. It goes into IVs and MAC
	 * headers, and both read and write dereference it.
	 */
	private byte[] cardNonce = null;
	/**
	 * Zeroed by a first authentication and raised by one after each write the card accepts. Its
	 * two bytes go into IVs and MAC headers.
	 */
	private int writeCounter = 0;
	/**
	 * Zeroed by a first authentication and raised by one after each read the card accepts. read
	 * uses the raised value in the reply header and IV.
	 */
	private int readCounter = 0;
	/**
	 * Public and overwritten by every first authentication. It is null until the first one
	 * succeeds.
	 */
	public byte[] pcdCap2Out = null;
	/**
	 * Public and overwritten by every first authentication. It is null until the first one
	 * succeeds.
	 */
	public byte[] pdCap2 = null;
	
	/**
	 * Starts at 1, so the first read after construction restarts chainBuffer. read sets it to 0,
	 * and no method in this class raises it again.
	 */
	private int chainCount = 1;
	/**
	 * Collects read headers and data for the reply MAC. Non-verifying reads append to it, a
	 * verifying read MACs the whole buffer and then sets it to null, and a first authentication
	 * also sets it to null.
	 */
	private byte[] chainBuffer = null;
	
	/**
	 * When true, authenticateSL3, write (after its padding step), read and resetAuth return
	 * without sending anything. Nothing in this class sets it to true.
	 */
	protected boolean mIsHardwareKeyStorePresent = false;
	/**
	 * Overwritten by detectSecurityLevel each time getCardDetails runs.
	 */
	private SecurityLevel securityLevel = SecurityLevel.SL0;
	/**
	 * Null until detectMemSize runs. While it is null, getCardDetails leaves totalMemory unset.
	 */
	private MemSize memSize;

	/** Encoded string data used by decryptString. */
	private static final byte stringTable[] = {
		
		75, 87, -16, 51, -5, 53, -52, 14, -1, 0, 
		-14, 81, -67, -11, -4, 11, -9, 74, -27, 25, 
		-52, 3, 14, -10, -6, 9, -7, 0, 77, -38, 
		-46, -1, 2, -4, 6, 20, -32, 3, -10, 1, 
		-38, 71, -13, 1, -1, 3, -12, 83, -81, 10, 
		-14, -2, 3, 78, -67, -11, -4, 11, -9, 74, 
		-45, 23, -7, 25, 3, 9, 1, 26, 6, -27, 
		25, 11, -3, 34, -55, -16, -14, 8, 2, -4, 
		3, 0, 53, -42, 10, -16, -8, 8, -5, 14, 
		0, 67, -84, -2, 1, 12, 3, -13, 68, -66, 
		-6, 68, 8, -27, 25, -67, -11, -4, 11, -9, 
		28, -34, 78, -27, -34, -6, 83, -34, -35, -9, 
		-4, -2, -9, 10, 6, 0, -4, 1, 68, -22, 
		-34, -6, 83, -34, -35, -9, -4, -2, -9, 10, 
		6, 0, -4, 1, 68, -21, -34, -6, 83, -34, 
		-35, -9, -4, -2, -9, 10, 6, 0, -4, 1, 
		68, -18, 11, -3, 34, -38, -46, -1, 2, -4, 
		6, 5, -1, 21, -72, 4, 65, -18, -19, 12, 
		-2, 35, -38, 28, -36, -46, 75, 11, -51, 3, 
		9, 1, 24, 8, -1, -27, 25, -20, 1, -20, 
		85, -71, -13, 2, 1, 76, -36, -31, -18, 13, 
		67, -1, -27, 25, -10, 10, 66, -37, -30, -20, 
		18, 64, -27, 25, -20, -15, 2, 0, 0, -6, 
		13, 68, -27, 25, -1, 27, -80, -7, 0, 83, 
		-81, 12, -2, 32, -31, -16, 61, -30, -39, 0, 
		83, -27, 25, -67, -11, -4, 11, -9, 28, -34, 
		78, -27, 25, -81, 12, -2, 32, -31, -16, 61, 
		-24, -38, 77, -27, 25, -34, -6, 83, -34, -35, 
		-9, -4, -2, -9, 10, 6, 0, -4, 1, 68, 
		-17, 6, 5, -1, 21, -72, 4, 65, -18, -19, 
		12, -2, 35, -38, 28, -36, -46, 75, 11, -53, 
		10, -52, -1, 41, -29, 9, 34, 25, -86, -1, 
		43, 6, 5, -1, -33, 1, -16, 61, -75, -1, 
		43, 12, -2, -32, 1, -16, 61, 8, 8, -1, 
		-27, 25, -4, 8, 1, -3, -6, 12, -12, 2, 
		-12, -6, 53, -38, 2, 1, -9, 74, -1, -14, 
		-18, 29, -1, -71, -4, -10, -2, -2, 50, -53, 
		0, 11, 71, -27, 25, -25, -16, 18, 64, -67, 
		-11, -4, 11, -9, 74, -87, 20, -12, -10, 15, 
		68, -27, 25, 10, 6, 15, -32, -3, 3, 6, 
		-13, 1, -1, 3, -12, 83, -81, 10, -14, -2, 
		3, 78, -67, -11, -4, 11, -9, 74, -45, 24, 
		-8, 25, -42, 10, -13, 10, -2, 0, 67, -46, 
		-21, -3, 66, -52, -19, -15, -1, 9, -7, 0, 
		77, -76, 5, -21, 88, -27, 25, -1, 27, -80, 
		-7, 0, 83, -81, 11, 32, -31, -16, 61, 17, 
		-27, 25, 12, 3, -4, 67, -27, 25, -1, -70, 
		-10, 10, -16, -8, 8, -5, 14, 0, 67, -27, 
		4, 8, -12, 14, 68, -81, 10, -14, -2, 3, 
		78, -67, -11, -4, 11, -9, 74, -45, 23, -7, 
		25, -67, -11, -4, 11, -9, 28, -40, 7, 10, 
		-4, -14, 81, -27, 25, -11, 11, -3, 34, -87, 
		20, -12, -10, 15, 68, -27, 25, -34, 78, -46, 
		11, -3, 34, -48, 0, 45, -36, -11, 8, 35, 
		-27, 25, -32, 1, -14, 88, -80, 0, 8, 68, 
		-67, -11, -4, 11, -9, 74, -68, 1, -14, 77, 
		-67, -4, 68, -88, 4, 8, -12, -1, 14, -10, 
		77, -66, -20, 83, -66, 64, -85, 10, -5, 7, 
		68, -67, -24, 88, -88, 4, 8, -12, 14, 68, 
		-34, -16, 6, 40, -2, 18, -20, -2, 1, 82, 
		-68, -13, 10, -2, 68, -88, 13, -12, 11, 71, 
		-46, 11, -3, 34, -80, 0, 77, -83, 12, -15, 
		2, 0, 0, -6, 13, 68, -27, 25, -4, -6, 
		12, -12, 75, -67, -20, 14, -1, 0, -14, 81, 
		-27, 25, -21, 0, 11, 2, -10, -7, 10, 5, 
		1, -20, 14, 35, -5, -15, 50, -14, 12, -47, 
		-34, 27, -35, 17, -6, 38, -44, 4, -9, -4, 
		8, -12, 11, -6, 39, -52, 20, -3, -12, -5, 
		10, -7, 0, 77, -88, 14, 2, -10, 77, -72, 
		1, -10, 8, -14, 16, -20, 10, -6, 6, 70, 
		-83, 16, -14, 9, -12, 1, 76, -79, -8, 7, 
		10, -4, -14, -2, 4, 8, -12, 14, 20, -22, 
		-14, -2, 3, 78, -27, 25, -1, -77, 10, -25, 
		19, -14, 61, -16, -45, 1, -1, 76, -27, 25, 
		11, -3, 34, -80, 0, 77, -83, 12, -15, 2, 
		0, 0, -6, 13, 68, -68, 1, -12, 8, -19, 
		8, 10, -20, 14, 0, 67, -27, 25, -46, 3, 
		2, 4, -18, 12, 36, -49, 3, -10, 1, 50, 
		-57, 12, -15, 2, 0, 0, -6, 13, 68, -71, 
		-13, 2, 1, 76, -68, 1, -18, 13, 67, -74, 
		-6, 77, -68, 1, -19, 13, 68, -80, 8, 69, 
		-47, -2, 46, -46, -21, -3, 66, -80, 0, 77, 
		-68, -13, 1, -1, 11, -14, 9, 41, 25, -79, 
		-8, 7, 42, -43, -4, 11, -9, -9, 82, -27, 
		-13, 1, -1, 3, -12, 35, -22, -14, -2, 3, 
		78, -27, 25, -42, 10, -16, -8, 8, -5, 14, 
		0, 67, -83, 3, 9, 34, -18, -29, 9, 33, 
		26, 6, -27, 25, -46, 3, 2, 4, -18, 12, 
		36, -49, 3, -10, 1, 50, -52, -20, 1, -20, 
		85, -71, -13, 2, 1, 76, -68, 1, -18, 13, 
		67, -27, 25, -38, -9, 20, -12, 2, 4, 67, 
		-36, -45, 1, -1, 11, -14, 9, 67, -38, -46, 
		-1, 2, -4, 3, 9, 2, 32, -1, -27, 25, 
		5, -21, 43, -21, -3, 25, -38, 77, -27, 25, 
		11, -3, 34, -80, 0, 77, -83, 12, -15, 2, 
		0, 0, -6, 13, 68, -67, -11, -4, 11, -9, 
		74, -27, 25, -29, 2, 4, -18, 12, 68, -49, 
		-29, -10, 1, 82, -66, -21, 0, 11, 2, -10, 
		-7, 10, 5, 1, -20, 14, 68, -14, 12, -66, 
		-21, 0, 11, 28, -27, -21, 88, -30, -1, 28, 
		-79, -8, 8, -1, 6, 20, -35, 2, 3, -10, 
		1, -38, 71, 3, 9, 34, -18, -29, 9, 33, 
		16, 16, -1, -27, 25, -2, 1, -16, -8, 8, 
		-5, 14, 0, 67, -51, -29, 9, 34, 15, 16, 
		-1, -27, 25, 7, -16, 18, 23, -14, 53, -1, 
		-27, 25, -77, 6, -10, 6, -14, 11, 71, -27, 
		25, 11, -3, 34, -68, 1, -12, 8, 66, -69, 
		2, -20, 18, 64, -27, 25, -27, -21, 43, 11, 
		-3, 34, -1, -27, 25, 11, -3, 34, -83, 12, 
		-15, 2, 0, 0, -6, 13, 68, -67, -11, -4, 
		11, -9, 74, -27, 25, 29, -43, 8, 33, -52, 
		14, -1, 69, -67, -11, -4, 11, -9, 74, -27, 
		25, -53, 0, 11, 2, -10, -7, 10, 5, 1, 
		-20, 10, -7, 0, 77, -38, -46, -1, 2, -4, 
		81, -2, -1, -1, -48, -8, 8, -5, 83, -27, 
		25, 14, -4, -1, -2, 0, 31, -30, -20, 18, 
		64, -27, 25, -3, 12, -18, 12, -7, -7, 1, 
		82, -46, 11, -3, 34, -27, 25, -83, 12, 3, 
		-4, 22, 11, -3, -35, 0, 67, -27, -19, 1, 
		-19, 2, 8, -12, -6, 88, -45, -26, -18, 16, 
		-8, 75, -17, -19, 1, -19, 2, 8, -12, -6, 
		88, -45, -26, -18, 16, -8, 75, -20, 4, 8, 
		-12, 14, 20, -22, -14, -2, 3, 78, -27, 25, 
		-27, 11, -18, -3, 16, 1, -18, 13, 67, -38, 
		-52, 20, -3, -12, -5, 10, -7, 0, 77, -48, 
		-21, -1, -19, 2, 12, 0, 53, -1, -1, 1, 
		-4, 6, 10, 1, -20, 14, 0, 67, -46, 11, 
		-3, 34, -87, 20, -12, -10, 15, 68, -27, 25, 
		11, -3, 34, -38, -46, -1, 2, -4, 81, -2, 
		-1, -1, 12, -15, 2, 0, 0, -6, 13, 68, 
		-71, -13, 2, 1, 76, -68, 1, -18, 13, 67, 
		-27, 25, -69, -2, -15, -2, 17, -11, -4, 11, 
		-9, 74, -27, 25, -19, 1, -19, 2, 8, -12, 
		-6, 88, -38, -52, 20, -3, -12, -5, 10, -7, 
		0, 77, -48, -21, -1, -19, 2, 12, 0, 53, 
		-1, -1, -29, 10, -9, -6, 77, -84, -2, 1, 
		12, 3, -13, 76, -69, 2, -20, 18, 64, -1, 
		-27, 25, -42, 10, -13, 10, -2, 0, 67, -52, 
		-19, -15, -1, 9, -7, 0, 77, -76, 5, -21, 
		88, -27, 25, -43, -4, 11, -9, -4, -8, 7, 
		10, -4, -14, 81, -38, -46, -1, 2, -4, -13, 
		1, -1, 3, -12, 35, -22, -14, -2, 3, 78, 
		-27, 25, -1, -77, 10, -25, 19, -14, 61, -16, 
		-45, 1, -1, 76, -27, 25, -21, 0, 11, 2, 
		-10, -7, 10, 5, 1, -20, 14, 17, 6, 24, 
		18, -1, -14, -18, 29, -71, -4, -10, -2, -2, 
		50, -53, 0, 11, 71, -27, 25, 17, -13, 44, 
		-38, -52, 20, -3, -12, -5, 10, -7, 0, 77, 
		-48, -21, -1, -19, 2, 12, 0, 53, -1, -1, 
		4, 8, -12, 14, 68, -81, 10, -14, -2, 3, 
		78, -67, -11, -4, 11, -9, 74, -45, 24, 18, 
		-27, 25, -19, 1, -18, 4, -4, 81, -79, -8, 
		7, 10, -4, -14, 81, -80, -7, 0, 83, -80, 
		8, 69, -83, 16, -14, 6, 1, 54, -1, -1, 
		-21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 
		10, -7, 0, 77, -83, 12, -13, -5, 11, -10, 
		12, 0, 66, -1, -29, 10, -9, -6, 77, -53, 
		10, 40, -27, 25, -13, -1, -3, -1, 20, -5, 
		3, -17, 10, -16, -2, 15, -12, 9, -16, 0, 
		14, -15, 19, -4, -1, -1, -15, 12, 1, -17, 
		-4, 18, 0, -21, -1, -34, 1, -16, -8, 8, 
		-5, 14, 0, 67, -84, -2, 1, 12, 3, -13, 
		68, -72, -7, 0, 74, 8, -1, -27, 25, -29, 
		10, -9, -6, 77, -51, 3, 9, 1, 33, -1, 
		-27, 25, 12, -15, 13, -16, 50, -53, 0, 11, 
		71, -27, 25, 6, 20, -35, 2, 3, -10, 1, 
		28, 5, -45, 1, -1, 11, -14, 9, 67, -48, 
		-40, 16, -14, 11, -7, -4, -9, 86, -38, -46, 
		-1, 2, -4, -46, 3, 2, 4, -18, 12, 36, 
		-49, 3, -10, 1, -53, 0, 11, 2, -10, -7, 
		10, 5, 1, -20, 14, 68, -1, -52, -35, 17, 
		-1, -3, -15, -1, 12, -16, 8, 61, 13, -69, 
		-6, -14, 44, -38, -3, -6, 0, 83, -27, 25, 
		-76, 5, -21, 42, -40, 7, 10, -4, -14, 81, 
		-27, 25, -2, 18, -20, -2, 1, 82, -68, -13, 
		10, -2, 68, -27, 25, -10, 10, -16, -8, 8, 
		-5, 14, 0, 67, -84, -2, 1, 12, 3, -13, 
		76, -69, 2, -20, 18, 64, -1, -27, 25, -35, 
		-9, -4, -2, -9, 10, 6, 0, -4, 1, 68, 
		-42, -11, 3, 27, -28, 8, -12, 14, 68, -68, 
		-13, -7, 6, -7, 14, -14, 81, -87, 20, -12, 
		-10, 15, 68, -27, 25, -35, -9, -4, -2, -9, 
		10, 6, 0, -4, 1, 68, -42, -11, 3, 26, 
		7, -16, 18, 64, -42, -14, 53, -27, 25, -70, 
		-10, 10, -16, -8, 8, -5, 14, 0, 67, -27, 
		25, -34, 1, -16, -8, 8, -5, 83, -83, 12, 
		-15, 2, 0, 0, -6, 13, 68, -1, -27, 25, 
		-69, 2, -20, 18, 64, -27, 25, -53, 0, 11, 
		2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 
		77, -38, -46, -1, 2, -4, 6, 20, -32, 3, 
		-10, 1, 28, 5, -31, -10, 8, -14, 8, 5, 
		66, -38, -46, -1, 2, -4, 6, 20, -35, 2, 
		3, -10, 1, 26, 7, -19, -10, 9, 67, -53, 
		-28, 78, -36, -31, -18, 13, 67, -1, -27, 25, 
		5, -21, 51, -42, 10, 25, -38, 77, -27, 25, 
		12, 3, -4, 67, -68, -13, -7, 6, -7, 14, 
		-14, 81, -87, 20, -12, -10, 15, 68, -27, 25, 
		-29, 9, 34, 25, 6, -1, -27, 25, 6, 37, 
		-49, 3, -10, 1, -27, -21, 51, -10, 10, 34, 
		-1, -27, 25, -14, 53, -1, -27, 25, -78, 43, 
		-35, 19, -32, 42, -45, 1, 8, 67, -27, -18, 
		-18, 16, -13, 7, -16, 14, -14, 81, -38, -46, 
		-1, 2, -4, 81, -2, -1, -1, -76, 5, -21, 
		34, -16, -14, -2, 9, -7, 0, 77, -27, 25, 
		-42, -4, 4, 11, -20, 83, -38, -46, -1, 2, 
		-4, 6, 20, -32, 3, -10, 1, 26, 7, 13, 
		-10, 9, 67, -85, 4, 78, -68, 1, -18, 13, 
		67, -27, 25, -87, 20, -12, -10, 15, 68, -27, 
		25, -35, 12, 68, -88, 4, 8, -12, 14, 31, 
		-52, 3, 83, -74, -6, -3, -6, 0, 83, -27, 
		25, -1, -66, 29, -43, 8, 67, -27, 25, -7, 
		46, -38, -52, 20, -3, -12, -5, 10, -7, 0, 
		77, -48, -21, -1, -19, 2, 12, 0, 53, -1, 
		-1
	};
	
	/**
	 * Combined with constants by bitwise OR or a left shift to form offsetKey arguments for
	 * decryptString. It is never reassigned.
	 */
	private static int stringKey = 92;
	
	/**
	 * Runs once at class load. It first decodes originalityData, then fills a map with one message
	 * per status byte. An exception thrown by decryptString here fails class initialisation, and
	 * every later use of the class fails with it.
	 */
	static
	{
		HashMap<Byte, String> messages;
		Map<Byte, String> messageMap;
		// decryptString takes a length key, an offset key and a seed, in that order. Several of
		// these arguments are read from stringTable itself.
		Object decoded = decryptString(stringTable[313], 535, stringTable[192]);
		originalityData = (String)decoded;
	
		messages = new HashMap<Byte, String>();
		// decryptString starts reading just after index 2108 minus this offset, so each offset
		// selects a run of entries counted back from the table's end.
		int offset = 1834;
		int seed = stringTable[812];
		messages.put(Byte.valueOf((byte) 0), decryptString(56, offset, seed));
		offset = 1963;
		seed = stringTable[812];
		messages.put(Byte.valueOf((byte) 1), decryptString(56, offset, seed));
		offset = 1979;
		seed = stringTable[812];
		messages.put(Byte.valueOf((byte) 4), decryptString(56, offset, seed));
		offset = 1995;
		seed = stringTable[812];
		messages.put(Byte.valueOf((byte) 5), decryptString(56, offset, seed));
		// A negated table entry serves as the length key. The same pattern recurs in the calls
		// below.
		int length = -stringTable[780];
		offset = 330;
		seed = stringTable[869];
		messages.put(Byte.valueOf((byte) 10), decryptString(length, offset, seed));
		length = -stringTable[780];
		offset = 294;
		seed = stringTable[869];
		// -112 is the byte 0x90, which every command method in this class treats as the success
		// status.
		messages.put(Byte.valueOf((byte) -112), decryptString(length, offset, seed));
		length = stringTable[5];
		offset = 232;
		seed = stringTable[869];
		messages.put(Byte.valueOf((byte) 6), decryptString(length, offset, seed));
		messageMap = messages;
		// messageMap points to the same HashMap as messages, so entries put through it land in the
		// same map.
		Byte statusByte = Byte.valueOf((byte) 7);
		length = stringTable[3];
		offset = (length|396);
		seed = stringTable[181];
		messageMap.put(statusByte, decryptString(length, offset, seed));
		messages.put(Byte.valueOf((byte) 8), decryptString(stringTable[221], 1947, stringTable[535]));
		offset = 716;
		seed = stringTable[73];
		messages.put(Byte.valueOf((byte) 9), decryptString(56, offset, seed));
		offset = 2089;
		seed = stringTable[1979];
		// A second put for key 10 replaces the text stored for 10 earlier, because a HashMap keeps
		// one value per key.
		messages.put(Byte.valueOf((byte) 10), decryptString(58, offset, seed));
		messageMap = messages;
		statusByte = Byte.valueOf((byte) 11);
		length = -stringTable[6];
		offset = (length|1154);
		seed = stringTable[313];
		messageMap.put(statusByte, decryptString(length, offset, seed));
		statusByte = Byte.valueOf((byte) 12);
		offset = stringTable[809];
		seed = stringTable[665];
		messages.put(statusByte, decryptString(stringTable[246], offset, seed));
		messageMap = messages;
		statusByte = Byte.valueOf((byte) 15);
		length = stringTable[246]-1;
		offset = 205;
		seed = stringTable[674];
		messageMap.put(statusByte, decryptString(length, offset, seed));
		// Published only after every entry is in place, so no caller sees a partly filled map.
		statusMessages = messages;
	}

	/**
	 * Instantiates a new plus card.
	 * 
	 * @param module
	 *            the custom modules
	 * @param details
	 *            the details
	 */
	PlusCardImpl(CustomModules module, ProtocolDetails details) {
		// Keeps the details that detectCardType compares against the reference historical bytes.
		this.protocolDetails = details;
		this.modules = module;
		// Both AES engines are fetched once here and reused for every operation of this instance.
		ecbCrypto = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
		cbcCrypto =  modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.plus.IPlus#getReader()
	 */
	@Override
	public IReader getReader() {
		// getCardDetails takes its protocol details from this reader at call time.
		return modules.getTransceive().getReader();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.plus.IPlus#writePerso(int, byte[])
	 */
	@Override
	public boolean writePerso(int address, byte[] data) throws IOException, PlusException {

		modules.getLogger().log(ILogger.LogLevel.INFO, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[812], 1395, stringTable[1]) + true + decryptString(58, 1608, stringTable[9]) + address 
						+ decryptString(stringTable[221], stringTable[774], stringTable[9]) + modules.getUtility().byteToHexString(data));
		
		// A null payload ends the call with NullPointerException before any command is sent.
		if (data == null) {
			throw new NullPointerException();
		}
		byte response[];
		byte[] addr = modules.getUtility().intToBytes(address, 2);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[3], stringKey|1537, stringTable[1]) + 
						modules.getUtility().byteToHexString(modules.getUtility().append(new byte[][] { { -88 }, addr, data })));
		
		// The frame is one command byte, the two address bytes, then the data as given, with no
		// MAC and no encryption. It is built the same way for the log just above.
		response = modules.getTransceive().apduExchange(modules.getUtility().append(new byte[][] { { -88 }, addr, data }));

		// Only the first reply byte is checked. 0x90 (-112) means success; any other value becomes
		// a PlusException with code 0 and the statusMessages text for that byte.
		if (response[0] != -112) {
			throw new PlusException(decryptString(stringTable[246]+1, stringKey|1793, stringTable[368]) + statusMessages.get(Byte.valueOf(response[0])), 0);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[246]-1, 891, stringTable[1]) + modules.getUtility().byteToHexString(response));
		// It can only return true. Failures are reported by exceptions.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.plus.IPlus#commitPerso()
	 */
	@Override
	public void commitPerso() throws IOException, PlusException {

		modules.getLogger().log(ILogger.LogLevel.INFO, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[535], 700, stringTable[91]) + true);
		byte response[];

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[368], 2067, stringTable[91]) + 
				modules.getUtility().byteToHexString(new byte[] { -86 }));
		// Sends the single byte 0xAA with no payload, then applies the same status check as
		// writePerso.
		response = modules.getTransceive().apduExchange(new byte[] { -86 });

		if (response[0] != -112) {
			throw new PlusException(decryptString(stringTable[246]+1, stringKey|1793, stringTable[368]) + statusMessages.get(Byte.valueOf(response[0])), 0);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(59, 1269, stringTable[91]) + modules.getUtility().byteToHexString(response));
	}

	/**
	 * Authenticate sl3.
	 *
	 * @param firstStep
	 *            the first step
	 * @param cardLimit
	 *            the card limit
	 * @param keyNo
	 *            the key no
	 * @param keyVer
	 *            the key ver
	 * @param key
	 *            the key
	 * @param capdu
	 *            the capdu
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws GeneralSecurityException
	 *             the general security exception
	 * @throws SmartCardException
	 *             the smart card exception
	 */
	@Override
	public void authenticateSL3(boolean firstStep, int cardLimit, int keyNo, byte keyVer, byte[] key, byte[] capdu)
			throws IOException, GeneralSecurityException, SmartCardException {

		// When a hardware key store is flagged, nothing is sent and no session state changes.
		if (mIsHardwareKeyStorePresent) {
			return;
		}

		modules.getLogger().log(ILogger.LogLevel.INFO, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[313], 673, stringTable[176]) + firstStep 
				+ decryptString(stringTable[246]+1, 1856, stringTable[9]) + cardLimit
				+ decryptString(stringTable[246]-1, 379, stringTable[9]) + keyNo 
				+ decryptString(59, stringTable[599], stringTable[9]) + keyVer 
				+ decryptString(stringTable[246], 390, stringTable[9])
				+ decryptString(stringTable[246]-1, 1846, stringTable[9]) + modules.getUtility().byteToHexString(capdu));
		
		// The arguments shift position here. key goes into performAuthentication's capdu slot,
		// where a non-null value is used as the AES key. capdu goes into the initialVector slot,
		// where it is sent as extra data on a first authentication and may be at most six bytes.
		// cardLimit is sent as the two-byte sector number.
		performAuthentication(firstStep, cardLimit, keyNo, keyVer, key, capdu);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.plus.IPlus#multiBlockRead(boolean, boolean, boolean,
	 * int, int)
	 */
	@Override
	public byte[] multiBlockRead(boolean level, boolean encrypted, boolean macedResponse, int blockNumber,
			int blockCount) throws IOException, GeneralSecurityException, SAMException, PlusException {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.plus.IPlus#multiBlockWrite(boolean, boolean, int,
	 * int, byte[])
	 */
	public void multiBlockWrite(boolean encrypted, boolean emptyResponse, int startBlockNumber, int len, byte[] data)
			throws IOException, PlusException, GeneralSecurityException, SAMException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.plus.IPlus#write(boolean, boolean, int, byte[])
	 */
	@Override
	public void write(boolean encryptData, boolean emptyResponse, int blockNo, byte[] data)
			throws GeneralSecurityException, IOException, PlusException, SAMException {
		int Cmd;
		byte apdu[] = data;

		// More than 16 bytes is refused with code 2. A shorter length that is not a multiple of 16
		// is padded with METHOD1; an empty array or a 16-byte array passes unchanged. Null data
		// skips both steps.
		if (data != null) {
			if (data.length > 16) {
				throw new PlusException(decryptString(stringTable[35], stringTable[35]|1547, -stringTable[659]), 2);
			}
			if ((data.length % 16) != 0) {
				apdu = cbcCrypto.addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
				
				ILogger l = modules.getLogger();
				ILogger.LogLevel ll = ILogger.LogLevel.DEBUG;
				int s = stringTable[216];
				String tag = decryptString(s, 131, stringTable[535]);
				int length = stringTable[246]-1;
				l.log(ll, tag, decryptString(length, length|898, -stringTable[236]) + 
									modules.getUtility().byteToHexString(apdu));
			}
		}

		// This early return comes after the size check and padding, so oversize data is rejected
		// even when a hardware key store is flagged.
		if (mIsHardwareKeyStorePresent) {
			return;
		}

		// The command code comes from two flags. emptyResponse with encryption gives -95 (0xA1),
		// emptyResponse alone -93 (0xA3), encryption alone -96 (0xA0), and neither -94 (0xA2).
		if (emptyResponse) {
			if (encryptData) {
				Cmd = -95;
			} else {
				Cmd = -93;
			}
		} else {
			if (encryptData) {
				Cmd = -96;
			} else {
				Cmd = -94;
			}
		}

		modules.getLogger().log(ILogger.LogLevel.INFO, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[1469], stringTable[110], -stringTable[533]) + Cmd 
				+ decryptString(stringTable[246]+1, 1856, stringTable[9]) + blockNo
				+ decryptString(stringTable[246]-1, 797, stringTable[9]) + blockNo 
				+ decryptString(stringTable[176], stringTable[176]|174, stringTable[9]) + modules.getUtility().byteToHexString(data)
				+ decryptString(stringTable[246]-1, 270, stringTable[9]) + encryptData);
		
		byte[] newData = apdu;
		byte[] macBytes = null;
		byte[] header = new byte[11];
		byte[] block = new byte[2];
		byte[] finalData = null;
		// A 9-byte header holds the command, the write counter, the nonce and the block number.
		// The 11-byte form adds a second copy of the block number.
		int headerLen = 9;

		// A payload that is 4 bytes long at this point is padded again, this time with METHOD2.
		if (newData.length == 4) {

			newData = cbcCrypto.addPadding(newData, ICryptoGram.PaddingMethod.METHOD2, 0);
			
			ILogger l = modules.getLogger();
			ILogger.LogLevel ll = ILogger.LogLevel.DEBUG;
			int s = stringTable[216];
			String tag = decryptString(s, 131, stringTable[535]);
			int length = stringTable[246]-1;
			l.log(ll, tag, decryptString(length, length|898, -stringTable[236]) + 
								modules.getUtility().byteToHexString(newData));
		}

		// Command codes -74 to -71 use the 11-byte header, whose last two bytes repeat the block
		// number.
		if ((Cmd == -74) || (Cmd == -73) | (Cmd == -72) | (Cmd == -71)) {
			block = modules.getUtility().intToBytes(blockNo, 2);
			header[9] = block[0];
			header[10] = block[1];
			headerLen = 11;
		}

		// The nonce and the IV exist only after performAuthentication. Without them the write
		// fails with code 2 before anything is sent.
		if ((cardNonce == null) || (iv == null)) {
			int length = -stringTable[533];
			throw new PlusException(decryptString(length, length|521, stringTable[176]), 2);
		}

		if (encryptData && newData != null) {

			/*
			 * Copy card nonce
			 */
			System.arraycopy(cardNonce, 0, iv, 0, 4);

			/*
			 * Copy and duplicate read and write counters 3 times
			 */

			byte[] rt = modules.getUtility().intToBytes(readCounter, 2);
			byte[] wt = modules.getUtility().intToBytes(writeCounter, 2);
			// Example write IV, with nonce AA BB CC DD, read counter bytes r0 r1 and write counter
			// bytes w0 w1: AA BB CC DD r0 r1 w0 w1 r0 r1 w0 w1 r0 r1 w0 w1. This order is the
			// reverse of the read IV, which puts the nonce last.
			System.arraycopy(rt, 0, iv, 4, 2);
			System.arraycopy(wt, 0, iv, 6, 2);

			System.arraycopy(rt, 0, iv, 8, 2);
			System.arraycopy(wt, 0, iv, 10, 2);

			System.arraycopy(rt, 0, iv, 12, 2);
			System.arraycopy(wt, 0, iv, 14, 2);

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(stringTable[221]-1, 1066, stringTable[28]) + modules.getUtility().byteToHexString(iv));
			
			ILogger l = modules.getLogger();
			ILogger.LogLevel ll = ILogger.LogLevel.DEBUG;
			int s = stringTable[216];
			String tag = decryptString(s, 131, stringTable[535]);
			int length = -stringTable[6];
			l.log(ll, tag, decryptString(length, length|705, -stringTable[533]) + modules.getUtility().byteToHexString(newData));
			// Encrypts under encSessionKey with the IV just built. The ciphertext replaces
			// newData, so both the MAC and the frame carry the encrypted form.
			byte[] ciphertext = cbcCrypto.encrypt(encSessionKey, iv, newData);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(-stringTable[533], 354, stringTable[809]) + modules.getUtility().byteToHexString(ciphertext));
			newData = ciphertext;
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(stringTable[246]+1, 1895, stringTable[809]) +  modules.getUtility().byteToHexString(newData));
		}

		// Zeroes the shared IV once the encryption has used it. The CMAC calls below take no IV.
		Arrays.fill(iv, (byte) 0);

		// The write counter in this header is the value before this write's increment. For
		// example, the first write after a first authentication carries counter 0.
		header[0] = (byte) Cmd;
		block = modules.getUtility().intToBytes(writeCounter, 2);
		header[1] = block[0];
		header[2] = block[1];
		header[3] = cardNonce[0];
		header[4] = cardNonce[1];
		header[5] = cardNonce[2];
		header[6] = cardNonce[3];
		block = modules.getUtility().intToBytes(blockNo, 2);
		header[7] = block[0];
		header[8] = block[1];

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(56, 1004, stringTable[176]) + modules.getUtility().byteToHexString(header));
		
		if (headerLen == 11) {
			finalData = Arrays.copyOf(header, 11);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(58, 1481, stringTable[699]) + modules.getUtility().byteToHexString(finalData));
		} else {
			finalData = Arrays.copyOf(header, 9);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(58, 1481, stringTable[699]) + modules.getUtility().byteToHexString(finalData));
		}

		// The CMAC input is the 9- or 11-byte header followed by the payload, encrypted or plain
		// as chosen above.
		byte[] toGenMac = modules.getUtility().append(new byte[][] { finalData, newData });

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[1537], 1734, stringTable[535]) + modules.getUtility().byteToHexString(toGenMac));

		// With no payload, no MAC is computed and macBytes stays null when the frame is assembled.
		if (newData != null) {
			
			ILogger l = modules.getLogger();
			ILogger.LogLevel ll = ILogger.LogLevel.DEBUG;
			int s = stringTable[216];
			String tag = decryptString(s, 131, stringTable[535]);
			l.log(ll, tag,
					decryptString(-stringTable[780], 1048, stringTable[535])
							+ modules.getUtility().byteToHexString(toGenMac)
							+ decryptString(stringTable[221]-1, 1057, stringTable[9])
							+ toGenMac.length);
			
			// The full 16-byte CMAC under macSessionKey is cut to its eight odd-indexed bytes.
			macBytes = extractOddBytes(ecbCrypto.getCMAC(macSessionKey, toGenMac));
			
			modules.getLogger().log(ll, tag,
					decryptString(stringTable[246]-1, 1594, stringTable[181])
							+ modules.getUtility().byteToHexString(macBytes));

		}
		byte[] response;
		byte[] capdu = null;

		// Long form of the frame: command, block number twice, payload, then the 8-byte MAC
		// appended during the exchange.
		if (((Cmd == -74) || Cmd == -73) | (Cmd == -72) | (Cmd == -71)) {
			block = modules.getUtility().intToBytes(blockNo, 2);
			if(newData !=null) {
				capdu = new byte[5 + newData.length];
				capdu[0] = (byte) Cmd;
				capdu[1] = block[0];
				capdu[2] = block[1];

				capdu[3] = block[0];
				capdu[4] = block[1];

				System.arraycopy(newData, 0, capdu, 5, newData.length);
			}
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(58, stringTable[368], stringTable[47]) + 
					modules.getUtility().byteToHexString( modules.getUtility().append(new byte[][] { capdu, macBytes })));

			response = modules.getTransceive().apduExchange(modules.getUtility().append(new byte[][] { capdu, macBytes }));
			if (response[0] != -112) {
				throw new PlusException(decryptString(stringTable[246]+1, stringKey|1793, stringTable[368])
						+ statusMessages.get(Byte.valueOf(response[0])), 0);
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					 decryptString(56, 1222, stringTable[368]) + 
					 modules.getUtility().byteToHexString(response));
		} else {
			// Short form of the frame: command, two block-number bytes and the payload, with the
			// MAC appended. A 16-byte payload gives 3 + 16 + 8 = 27 bytes.
			if(newData !=null) {
				capdu = new byte[3 + newData.length];
				capdu[0] = (byte) Cmd;
				block = modules.getUtility().intToBytes(blockNo, 2);
				capdu[1] = block[0];
				capdu[2] = block[1];

				System.arraycopy(newData, 0, capdu, 3, newData.length);
			}
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					 decryptString(58, stringTable[368], stringTable[47]) + 
					 modules.getUtility().byteToHexString( modules.getUtility().append(new byte[][] { capdu, macBytes })));
			
			response = modules.getTransceive().apduExchange(modules.getUtility().append(new byte[][] { capdu, macBytes }));
			if (response[0] != -112) {
				throw new PlusException( decryptString(stringTable[246]+1, stringKey|1793, stringTable[368])
						+ statusMessages.get(Byte.valueOf(response[0])), 0);
			}
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(56, 1222, stringTable[368]) + 
					modules.getUtility().byteToHexString(response));
		}
		// The counter rises only after the card's status check passes. A rejected write throws
		// before this point and leaves the counter unchanged.
		writeCounter++;
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[3], stringTable[3]|264, -stringTable[74]) + writeCounter);
		
		// For a reply longer than its status byte, a response MAC is computed over all 11 header
		// bytes and written to the debug log. Those bytes are the status, the new write counter
		// low byte first, the nonce, the block number, and two bytes that stay zero unless the
		// long form filled them. Example: writeCounter 258 gives header[1] = 0x02 and header[2] =
		// 0x01.
		if (response.length != 1) {
			header[0] = response[0];
			header[1] = (byte) writeCounter;
			header[2] = (byte) (writeCounter >> 8);
			header[3] = cardNonce[0];
			header[4] = cardNonce[1];
			header[5] = cardNonce[2];
			header[6] = cardNonce[3];

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(-stringTable[6], 1024, stringTable[535]) + modules.getUtility().byteToHexString(header));

			Arrays.fill(iv, (byte) 0);

			byte[] responseMacBytes = extractOddBytes(ecbCrypto.getCMAC(macSessionKey, header));

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(stringTable[665], 1515, stringTable[47]) 
					+ modules.getUtility().byteToHexString( modules.getUtility().append(response[0], responseMacBytes)));

		} else {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(59, 367, stringTable[47]) + response[0]);
		}
	}

	/**
	 * Extract odd bytes.
	 *
	 * @param bytes
	 *            the bytes
	 * @return the byte[]
	 */
	private static byte[] extractOddBytes(byte[] bytes) {
		// Works in place: bytes[j] receives bytes[2j+1] for j from 0 to 7, which overwrites the
		// caller's array, and then the first eight bytes are copied out. The input needs at least
		// 16 bytes. Example: 00 11 22 … EE FF becomes 11 33 55 77 99 BB DD FF.
		for (int i = 1, j = 0; i < 16; j++, i += 2) {
			bytes[j] = bytes[i];
		}

		return Arrays.copyOfRange(bytes, 0, 8);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.plus.IPlus#read(boolean, boolean, boolean, int)
	 */
	@Override
	public byte[] read(boolean isEncryptRequired, boolean isMacVerificationRequired, boolean isMacRequired,int blockNumber)
					throws IOException, GeneralSecurityException, PlusException, SAMException {
		int curReadCommandCode;
		 // When a hardware key store is flagged, the request is only logged and null is returned.
		 if (mIsHardwareKeyStorePresent){
			 modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUS_SAM_HELPER", "read SAM: " + " encrypted :" + isEncryptRequired + " readMACed :" + isMacVerificationRequired + " mAcOnComd :" + isMacRequired + " blockNo :" + blockNumber + " numBlocks :" + 1);
			 return  null;
		 }

		
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decryptString(stringTable[216], 131, stringTable[535]), 
				 decryptString(stringTable[1537], 1647, stringTable[599]) + isEncryptRequired 
				 + decryptString(stringTable[246], 932, stringTable[9]) + isMacVerificationRequired 
				 + decryptString(stringTable[246], 111, stringTable[9])+ isMacRequired 
				 + decryptString(stringTable[221]-1, 2004, stringTable[9]) + blockNumber 
				 + decryptString(stringTable[246], 1280, stringTable[9]) + 1 );

		// capdu is reallocated below to the size of the frame actually sent. finalData keeps 10
		// bytes and becomes the reply MAC header.
		byte[] capdu = new byte[10];
		byte[] finalData = new byte[10];
		// This local iv hides the field of the same name. Only the local array, filled below,
		// reaches decrypt, while Arrays.fill(this.iv) clears the field.
		byte[] iv = new byte[16];
		byte response[];
		byte[] block = new byte[2];
		byte[] readCounterBytes = modules.getUtility().intToBytes(readCounter, 2);
		byte[] writeCounterBytes = modules.getUtility().intToBytes(writeCounter, 2);
		
		// The command code is 0x30, plus 4 when the command carries no MAC, plus 2 when the data
		// is not encrypted, plus 1 when the reply MAC is verified. Example: encrypted, MACed and
		// verified gives 0x31; all three flags false gives 0x36.
		if (!isMacVerificationRequired) {
			if (!isEncryptRequired) {
				if (isMacRequired) {
					curReadCommandCode = 0x32;
				} else {
					curReadCommandCode = 0x36;
				}
			} else {
				if (isMacRequired) {
					curReadCommandCode = 0x30;
				} else {
					curReadCommandCode = 0x34;
				}
			}
		} else {
			if (!isEncryptRequired) {
				if (isMacRequired) {
					curReadCommandCode = 0x33;
				} else {
					curReadCommandCode = 0x37;
				}
			} else {
				if (isMacRequired) {
					curReadCommandCode = 0x31;
				} else {
					curReadCommandCode = 0x35;
				}
			}
		}
		block = modules.getUtility().intToBytes(blockNumber, 2);

		if (isMacRequired) {
			byte[] mac;

			// The MAC input is 10 bytes: command, read counter before this read, nonce, block
			// number and a block count of 1.
			capdu[0] = (byte) curReadCommandCode;
			capdu[1] = readCounterBytes[0];
			capdu[2] = readCounterBytes[1];
			capdu[3] = cardNonce[0];
			capdu[4] = cardNonce[1];
			capdu[5] = cardNonce[2];
			capdu[6] = cardNonce[3];
			capdu[7] = block[0];
			capdu[8] = block[1];
			capdu[9] = 1;

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					 decryptString(56, 2105, -stringTable[92]) + modules.getUtility().dumpBytes(capdu));
			
			// Clears the shared field IV. getCMAC itself takes no IV.
			Arrays.fill(this.iv, (byte) 0);
			byte[] fullMac = ecbCrypto.getCMAC(macSessionKey, capdu);
			mac = extractOddBytes(fullMac);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					 decryptString(stringTable[3], 850, -stringTable[92]) + modules.getUtility().dumpBytes(mac));

			// The frame sent is 12 bytes: command, block number, count 1 and the 8-byte MAC. The
			// counter and nonce are covered by the MAC but not sent.
			capdu = new byte[12];
			capdu[0] = (byte) curReadCommandCode;
			capdu[1] = block[0];
			capdu[2] = block[1];
			capdu[3] = 1;
			System.arraycopy(mac, 0, capdu, 4, mac.length);

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					 decryptString(58, stringTable[368], stringTable[47]) + modules.getUtility().dumpBytes(capdu));
			
			response = modules.getTransceive().apduExchange(capdu);
			if (response[0] != -112) {
				throw new PlusException(decryptString(stringTable[246]+1, stringKey|1793, stringTable[368])
						+ statusMessages.get(Byte.valueOf(response[0])), 0);
			}
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					 decryptString(-stringTable[6], 817, stringTable[599]) + modules.getUtility().dumpBytes(response));
			
		} else {
			// Without a command MAC, the frame is only the command, the block number and the count
			// 1, for 4 bytes in all.
			capdu = new byte[4];
			capdu[0] = (byte) curReadCommandCode;
			capdu[1] = block[0];
			capdu[2] = block[1];
			capdu[3] = 1;

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					 decryptString(-stringTable[780], 1582, stringTable[812]) + modules.getUtility().dumpBytes(capdu));
	
			response = modules.getTransceive().apduExchange(capdu);
			if (response[0] != -112) {
				throw new PlusException(decryptString(stringTable[246]+1, stringKey|1793, stringTable[368])
						+ statusMessages.get(Byte.valueOf(response[0])), 0);
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					 decryptString(stringTable[192], 1328, stringTable[599]) + modules.getUtility().dumpBytes(response));
			
		}

		// Raised only after an accepted reply, and the reply header below already uses the new
		// value. Example: readCounter 0 before the call means the reply MAC and the IV use 1.
		readCounter = readCounter + 1;
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				 decryptString(-stringTable[6], 159, stringTable[599]) + readCounter);
		
		readCounterBytes = modules.getUtility().intToBytes(readCounter, 2);

		// Reply MAC header: status byte, new read counter, nonce, block number and count 1.
		finalData[0] = response[0];
		finalData[1] = readCounterBytes[0];
		finalData[2] = readCounterBytes[1];
		finalData[3] = cardNonce[0];
		finalData[4] = cardNonce[1];
		finalData[5] = cardNonce[2];
		finalData[6] = cardNonce[3];
		finalData[7] = block[0];
		finalData[8] = block[1];
		finalData[9] = 1;

		// The local IV is filled only for encrypted reads. Otherwise it stays all zero and decrypt
		// is never called.
		if (isEncryptRequired) {

			/*
			 * IV: (read counter || write counter) three times || card nonce
			 */
			System.arraycopy(readCounterBytes, 0, iv, 0, 2);
			System.arraycopy(writeCounterBytes, 0, iv, 2, 2);
			System.arraycopy(readCounterBytes, 0, iv, 4, 2);
			System.arraycopy(writeCounterBytes, 0, iv, 6, 2);
			System.arraycopy(readCounterBytes, 0, iv, 8, 2);
			System.arraycopy(writeCounterBytes, 0, iv, 10, 2);
			System.arraycopy(cardNonce, 0, iv, 12, 4);

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(stringTable[221]-1, 279, stringTable[28]) + modules.getUtility().dumpBytes(iv));
		}

		Arrays.fill(this.iv, (byte) 0);

		byte[] result;
		if (!isMacVerificationRequired) {

			// Without reply MAC verification, every byte after the status byte is data.
			byte[] dataReceived = Arrays.copyOfRange(response, 1, response.length);
			// A fresh chain starts with the first seven header bytes (status, counter, nonce).
			// Each non-verifying read then appends its block number, count and data, so
			// back-to-back reads of this kind build one growing buffer.
			if (chainCount > 0 || chainBuffer == null) {
				chainCount = 0;
				chainBuffer = Arrays.copyOfRange(finalData, 0, 7);
			}

			byte[] dataBlock = Arrays.copyOfRange(finalData, 7, 10);
			chainBuffer = modules.getUtility().append(new byte[][] { chainBuffer, dataBlock, dataReceived });

			if (isEncryptRequired) {
				result = cbcCrypto.decrypt(encSessionKey, iv, dataReceived);
				int length = -stringTable[533];
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
						decryptString(length, length|456, stringTable[774]) + 
						modules.getUtility().dumpBytes(result));
			} else {
				result = Arrays.copyOfRange(response, 1, response.length);
			}
		} else {

			// The last 8 reply bytes are the card's MAC, and the data lies between the status byte
			// and them. Example: a 25-byte reply gives 16 data bytes and an 8-byte MAC.
			byte[] dataReceived = Arrays.copyOfRange(response, 1, response.length - 8);
			// The two checks together restart the chain under the same conditions as the
			// non-verifying path. A chain left by earlier non-verifying reads is kept and
			// extended.
			if (chainCount > 0) {
				chainCount = 0;
				chainBuffer = Arrays.copyOfRange(finalData, 0, 7);
			}

			if (chainBuffer == null) {
				chainBuffer = Arrays.copyOfRange(finalData, 0, 7);
			}

			// From index 7 on, toGenerate holds the block number, the count 1 and the data, the
			// same tail the non-verifying path appends.
			byte[] toGenerate = modules.getUtility().append(new byte[][] { finalData, dataReceived });
			byte[] nextData = Arrays.copyOfRange(toGenerate, 7, toGenerate.length);
			chainBuffer = modules.getUtility().append(new byte[][] { chainBuffer, nextData });

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
					decryptString(stringTable[368], 2026, stringTable[1979]) 
					+ modules.getUtility().dumpBytes(dataReceived));

			byte[] mac = Arrays.copyOfRange(response, response.length - 8, response.length);

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
					decryptString(58, 946, -stringTable[236]) + 
							modules.getUtility().dumpBytes(mac));
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
					decryptString(-stringTable[775], 1169, stringTable[535]) + 
							modules.getUtility().dumpBytes(modules.getUtility().append(new byte[][] {  Arrays.copyOfRange(finalData, 0, 7), dataReceived })));

			// The expected MAC covers the whole chain, so it also covers data from earlier
			// non-verifying reads since the chain began.
			byte[] rnc_mac = extractOddBytes(ecbCrypto.getCMAC(macSessionKey, chainBuffer));

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
					decryptString(stringTable[1469], 1369, stringTable[535]) 
					+ modules.getUtility().dumpBytes(rnc_mac));                                     

			// A mismatch throws with code 0 before any decryption and leaves chainBuffer holding
			// this read's chain.
			if (!Arrays.equals(mac, rnc_mac )) {
				int length = stringTable[246]-1;
				throw new PlusException(decryptString(length, length|769, stringTable[535]), 0);
			}
				
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
					decryptString(stringTable[246]-1, 2038, stringTable[535]));

			// A verified chain is closed here, so the next read starts a new one.
			chainBuffer = null;

			if (isEncryptRequired) {
				int length = -stringTable[533];
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
						decryptString(length, length|456, stringTable[774]) 
						+ modules.getUtility().dumpBytes(iv));
				
				result = cbcCrypto.decrypt(encSessionKey, iv, dataReceived);
				
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
						decryptString(length, length|456, stringTable[774]) 
						+ modules.getUtility().dumpBytes(result));
			} else {
				// Same slice as dataReceived, returned unencrypted.
				result = Arrays.copyOfRange(response, 1, response.length - 8);
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.plus.IPlus#resetAuth()
	 */
	@Override
	public void resetAuth() throws IOException, PlusException {

		// Skipped entirely when a hardware key store is flagged.
		if (mIsHardwareKeyStorePresent) {
			return;
		}

		// Sends the single byte 120 (0x78). The counters, keys and nonce held by this object are
		// left as they are.
		byte[] response = modules.getTransceive().apduExchange(new byte[] { 120 });
		if (response[0] != -112) {
			throw new PlusException(decryptString(stringTable[246]+1, stringKey|1793, stringTable[368])
					+ statusMessages.get(Byte.valueOf(response[0])), 0);
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[246], 467, stringTable[599]) + modules.getUtility().byteToHexString(response));

	}

	/**
	 * Runs the two-pass mutual authentication and sets up the session. Pass one sends the auth
	 * command and gets back rndB encrypted; pass two sends rndA followed by rotated rndB,
	 * encrypted, and expects rndA rotated left by one byte in the decrypted answer. On success it
	 * derives macSessionKey and encSessionKey from rndA and rndB and raises the license counter. A
	 * non-null capdu is used as the AES key itself, and initialVector is extra data appended to a
	 * first-auth command.
	 */
	private void performAuthentication(boolean isFirstAuth, int sectorNumber, int keyNo, byte keyVer, byte[] capdu,
			byte[] initialVector) throws IOException, GeneralSecurityException, SmartCardException {

		// A first-authentication header has a fourth byte for the extra data length. A following
		// authentication uses a 3-byte header.
		int count = isFirstAuth ? 4 : 3;
		byte[] header = new byte[count];

		byte response[];
		byte[] resp;
		byte[] key = null;
		byte[] rndA = new byte[16];

		// Extra data may hold at most six bytes. A first authentication needs it non-null, since
		// its length is read below; an empty array is accepted.
		if (initialVector != null && initialVector.length > 6) {
			throw new InvalidParameterException(decryptString(stringTable[1537], 100, -stringTable[533]));
		}

		SecureRandom sr;
		// rndA is 16 random bytes from a named SecureRandom algorithm. If that algorithm is
		// unavailable, the platform default is used instead.
		try {
			sr = SecureRandom.getInstance(decryptString(stringTable[176], 1716, stringTable[3]));
			sr.nextBytes(rndA);

		} catch (NoSuchAlgorithmException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decryptString(stringTable[216], 131, stringTable[535]), 
					decryptString(stringTable[9], stringTable[9]|1467, stringTable[176]));
			new SecureRandom().nextBytes(rndA);
		}

		// A first authentication restarts both counters and drops any read MAC chain. A following
		// authentication keeps them, so its IVs use the running counters.
		if (isFirstAuth) {
			header[0] = 0x70;
			writeCounter = 0;
			readCounter = 0;
			chainBuffer = null;
		} else {
			header[0] = 0x76;
		}

		// sectorNumber
		byte[] bytes = modules.getUtility().intToBytes(sectorNumber, 2);
		header[1] = bytes[0];
		header[2] = bytes[1];

		byte[] data;

		if (isFirstAuth) {
			header[3] = (byte) initialVector.length;
			data = Arrays.copyOf(initialVector, initialVector.length);
		} else {
			data = new byte[0];
		}
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(58, stringTable[368], stringTable[47]) 
				+ modules.getUtility().byteToHexString( modules.getUtility().append(new byte[][] { header, data })));
		byte[] capduDataToSend = modules.getUtility().append(new byte[][] { header, data });

		response = modules.getTransceive().apduExchange(capduDataToSend);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				 decryptString(58, stringTable[368], stringTable[47]) 
				 + modules.getUtility().byteToHexString( modules.getUtility().append(new byte[][] { header, data })));
		
		// Same status rule as writePerso: only 0x90 lets the exchange continue.
		if (response[0] != -112) {
			throw new PlusException(decryptString(stringTable[246]+1, stringKey|1793, stringTable[368])
					+ statusMessages.get(Byte.valueOf(response[0])), 0);
		} else {
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
					decryptString(-stringTable[74], 1912, stringTable[368]) 
					+ modules.getUtility().byteToHexString(response));
		}

		// Everything after the status byte is the encrypted rndB. decryptAndChain takes the last
		// 16 bytes of it as the next IV, so it must be at least 16 bytes long.
		resp = Arrays.copyOfRange(response, 1, response.length);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(56, 1222, stringTable[368]) 
				+ modules.getUtility().byteToHexString(resp));

		// With capdu null, the key comes from the key store by keyNo and keyVer; otherwise capdu
		// itself is the key. A missing stored key throws NullPointerException.
		if (capdu == null) {
			key = CustomModules.getKeyStore().getKey(keyNo, keyVer);
		} else {
			key = capdu;
		}

		if (key == null) {
			throw new NullPointerException(decryptString(stringTable[1156], 1146, stringTable[535]));
		}

		// Set before the challenge is checked, so it stays replaced even if authentication fails
		// later.
		sessionKey = key;
		iv = new byte[16];
		byte[] rt,wt;
		// A following authentication decrypts rndB with IV = (read counter, write counter) three
		// times, then the nonce. A first authentication uses all zeros. A following authentication
		// therefore needs cardNonce from an earlier first authentication.
		if (!isFirstAuth) {
			System.arraycopy(cardNonce, 0, iv, 12, 4);

			rt = modules.getUtility().intToBytes(readCounter, 2);
			wt = modules.getUtility().intToBytes(writeCounter, 2);
			/*
			 * Copy and duplicate read and write counters 3 times
			 */
			
			System.arraycopy(rt, 0, iv, 0, 2);
			System.arraycopy(wt, 0, iv, 2, 2);

			System.arraycopy(rt, 0, iv, 4, 2);
			System.arraycopy(wt, 0, iv, 6, 2);

			System.arraycopy(rt, 0, iv, 8, 2);
			System.arraycopy(wt, 0, iv, 10, 2);

		} else {
			Arrays.fill(iv, (byte) 0);
		} 

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(stringTable[91], 116, stringTable[313]) 
				+ modules.getUtility().byteToHexString( iv ));

		byte[] rndBE = resp;

		/*
		 * PCD: decrypt challenge rndB
		 */
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(stringTable[535], 1939, -stringTable[533]) 
				+ modules.getUtility().byteToHexString( rndBE ));

		// skey is the plain rndB. The chained IV set by this call is overwritten by the branch
		// below before it is used.
		byte[] skey = decryptAndChain(rndBE);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(59, 480, -stringTable[533]) 
				+modules.getUtility().byteToHexString( skey ));
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(stringTable[176], 1186, stringTable[368]) 
				+ modules.getUtility().byteToHexString( rndA ));
		
		/*
		 * PCD: rotate rndB left by one byte
		 */

		byte[] rndAp = modules.getUtility().rotateOneByteLeft(skey);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(stringTable[176], stringTable[176]|1980, stringTable[368]) 
				+ modules.getUtility().byteToHexString( rndAp ));

		// For a following authentication, the encryption IV puts the nonce first and the counters
		// after it, the reverse of the decryption IV.
		if (isFirstAuth) {
			Arrays.fill(iv, (byte) 0);
		} else {

			System.arraycopy(cardNonce, 0, iv, 0, 4);

			rt = modules.getUtility().intToBytes(readCounter, 2);
			wt = modules.getUtility().intToBytes(writeCounter, 2);

			System.arraycopy(rt, 0, iv, 4, 2);
			System.arraycopy(wt, 0, iv, 6, 2);

			System.arraycopy(rt, 0, iv, 8, 2);
			System.arraycopy(wt, 0, iv, 10, 2);

			System.arraycopy(rt, 0, iv, 12, 2);
			System.arraycopy(wt, 0, iv, 14, 2);
		}

		/*
		 * PCD: encrypt and send rndA || rndAp
		 */

		byte[] rndArndAp = modules.getUtility().append(new byte[][] { rndA, rndAp });
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[246]-1, 1096, stringTable[599]) + modules.getUtility().byteToHexString(rndArndAp));

		// 32 bytes, which is two CBC blocks. Afterwards iv holds the second ciphertext block.
		byte[] encRndArndAp = encryptAndChain(rndArndAp);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				 decryptString(stringTable[3], 1256, stringTable[1979]) + modules.getUtility().byteToHexString( encRndArndAp ));

		// Second pass: command byte 0x72 followed by the 32 encrypted bytes.
		response = modules.getTransceive().apduExchange(modules.getUtility().append((byte) (0x72), encRndArndAp));

		if (response[0] != -112) {
			throw new PlusException(decryptString(stringTable[246]+1, stringKey|1793, stringTable[368])
					+ statusMessages.get(Byte.valueOf(response[0])), 0);
		} else {
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
					decryptString(-stringTable[780], stringKey << 1, stringTable[3]) + 
					modules.getUtility().byteToHexString( modules.getUtility().append((byte) (0x72), encRndArndAp)));
		}
		resp = Arrays.copyOfRange(response, 1, response.length);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(-stringTable[74], 1912, stringTable[368]) 
				+ modules.getUtility().byteToHexString( resp ));
		
		// The answer is decrypted with a freshly built IV rather than the chained one: zeros for a
		// first authentication, otherwise the counters followed by the nonce.
		if (!isFirstAuth) {
			System.arraycopy(cardNonce, 0, iv, 12, 4);
			rt = modules.getUtility().intToBytes(readCounter, 2);
			wt = modules.getUtility().intToBytes(writeCounter, 2);
			/*
			 * Copy and duplicate read and write counters 3 times
			 */
			System.arraycopy(rt, 0, iv, 0, 2);
			System.arraycopy(wt, 0, iv, 2, 2);

			System.arraycopy(rt, 0, iv, 4, 2);
			System.arraycopy(wt, 0, iv, 6, 2);

			System.arraycopy(rt, 0, iv, 8, 2);
			System.arraycopy(wt, 0, iv, 10, 2);
		} else {
			Arrays.fill(iv, (byte) 0);
		}
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				 decryptString(stringTable[91], 116, stringTable[313]) + modules.getUtility().byteToHexString( iv ));

		// decryptAndChain
		byte[] rndBp = decryptAndChain(resp);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(stringTable[173], 1818, -stringTable[533]) + modules.getUtility().byteToHexString( resp ));
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(stringTable[5], 258, stringTable[774])
				+ modules.getUtility().byteToHexString( rndBp ));
			
		// The card's answer must hold rndA rotated left by one byte. Any other value throws, with
		// keyNo as the error code.
		byte[] rndBpExpected = modules.getUtility().rotateOneByteLeft(rndA);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[221], 139, stringTable[368]) + modules.getUtility().byteToHexString( rndBpExpected ));
		
		// A first-authentication answer is 32 bytes: cardNonce (0 to 3), rotated rndA (4 to 19),
		// pdCap2 (20 to 25), pcdCap2Out (26 to 31). A following authentication returns only the
		// 16-byte rotated rndA.
		if (isFirstAuth) {
			// This replaces any earlier nonce. read and write use it until the next first
			// authentication.
			cardNonce = Arrays.copyOfRange(rndBp, 0, 4);
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(stringTable[246]+1, 545, -stringTable[533]) + modules.getUtility().byteToHexString( cardNonce ));
				 
			pcdCap2Out = Arrays.copyOfRange(rndBp, 26, 32);
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					 decryptString(stringTable[5], 1875, stringTable[110]) + modules.getUtility().byteToHexString( pcdCap2Out ));
				 
			pdCap2 = Arrays.copyOfRange(rndBp, 20, 26);
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(-stringTable[780], stringKey|1570, stringTable[110]) + modules.getUtility().byteToHexString( pdCap2 ));
				 
			// Narrowed to the rotated rndA, so both kinds of authentication compare 16 bytes.
			rndBp = Arrays.copyOfRange(rndBp, 4, 20);
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					 decryptString(stringTable[1537], 1084, stringTable[98]) + modules.getUtility().byteToHexString( rndBp ));
				 
		}
		if (Arrays.equals(rndBpExpected, rndBp)) {
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
					decryptString(-stringTable[659],  415, stringTable[869]));
			
		} else {
			// On failure the session keys keep their old values, but sessionKey and, for a first
			// authentication, the counters have already been reset.
			throw new PlusException(decryptString(-stringTable[775], stringKey|896, stringTable[869]), keyNo);
		}

		// Both derivations encrypt one block under sessionKey with a zero IV, which is why iv is
		// cleared before each of them.
		Arrays.fill(iv, (byte) 0);
		
		// The key built with the constant 0x11 encrypts data. The one built with 0x22 below keys
		// the MACs.
		encSessionKey = computeSessionKeyB(rndA,skey);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[3], 737, stringTable[1979]));
			
		Arrays.fill(iv, (byte) 0);
		
		macSessionKey = computeSessionKeyA(rndA,skey);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(-stringTable[659], 1687, stringTable[1979]));

		// Reached only after a successful authentication, because every failure throws earlier.
		LicenseManager.incrementCounter();

	}

	/**
	 * Builds one 16-byte block, rndA[7..11], rndB[7..11], rndA[0..4] XOR rndB[0..4], then 0x22,
	 * and encrypts it under sessionKey with the current iv. Example: for i = 0, rndA[7] goes to
	 * byte 0, rndB[7] to byte 5 and rndA[0]^rndB[0] to byte 10.
	 */
	private byte[] computeSessionKeyA(byte[] rndA,byte[] skey) throws GeneralSecurityException {

		byte[] skA = new byte[16];
		byte[] data = new byte[16];

		for (int i = 0; i < 5; i++) {
			data[i] = rndA[i + 7];
			data[i + 5] = skey[i + 7];
			data[i + 10] = (byte) (rndA[i] ^ skey[i]);
		}
		data[15] = (byte) 0x22;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(stringTable[246]+1, 1179, stringTable[0])
				+ modules.getUtility().byteToHexString( data ));
		
		byte[] skAE = cbcCrypto.encrypt(sessionKey, iv, data);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				decryptString(stringTable[176], stringTable[176]|900, stringTable[181]));
		
		// The ciphertext must be at most 16 bytes long, or arraycopy throws.
		System.arraycopy(skAE, 0, skA, 0, skAE.length);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
			 decryptString(stringTable[221]-1, 1033, stringTable[320]));
		
		return skA;
	}

	/**
	 * Same scheme as computeSessionKeyA with other windows: rndA[11..15], rndB[11..15], rndA[4..8]
	 * XOR rndB[4..8], then 0x11. Example: for i = 4, it takes rndA[15], rndB[15] and
	 * rndA[8]^rndB[8].
	 */
	private byte[] computeSessionKeyB(byte[] rndA,byte[] skey) throws GeneralSecurityException {

		byte[] skB = new byte[16];
		byte[] data = new byte[16];

		for (int i = 0; i < 5; i++) {
			data[i] = rndA[i + 11];
			data[i + 5] = skey[i + 11];
			data[i + 10] = (byte) (rndA[i + 4] ^ skey[i + 4]);
		}
		data[15] = (byte) 0x11;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]), 
				decryptString(stringTable[246]+1, 169, stringTable[0]) 
				+ modules.getUtility().byteToHexString( data ));
		
		byte[] skAE = cbcCrypto.encrypt(sessionKey, iv, data);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				 decryptString(stringTable[176], stringTable[176]|900, stringTable[181]));
		
		System.arraycopy(skAE, 0, skB, 0, skAE.length);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(stringTable[216], 131, stringTable[535]),
				  decryptString(stringTable[221]-1, stringKey|33, stringTable[320]));

		return skB;
	}

	/**
	 * CBC-encrypts under sessionKey with the current iv, then sets iv to the last 16 ciphertext
	 * bytes so the next call continues the chain. The ciphertext must be at least 16 bytes long.
	 */
	private byte[] encryptAndChain(byte[] data) throws GeneralSecurityException {

		byte[] newDataToEncrypt = data;
		byte[] encryptedData = cbcCrypto.encrypt(sessionKey, iv, newDataToEncrypt);

		iv = Arrays.copyOfRange(encryptedData, encryptedData.length - 16, encryptedData.length);
		return encryptedData;

	}

	/**
	 * Decrypts with the current iv, then sets iv to the last 16 bytes of the input ciphertext, the
	 * chaining value for a following block. Example: decrypting 32 bytes leaves iv equal to input
	 * bytes 16 to 31.
	 */
	private byte[] decryptAndChain(byte[] data) throws GeneralSecurityException {

		byte[] newDataToDecrypt = data;
		byte[] decryptedData = cbcCrypto.decrypt(sessionKey, iv, newDataToDecrypt);

		iv = Arrays.copyOfRange(data, data.length - 16, data.length);
		return decryptedData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.plus.IPlus#getTagName()
	 */
	@Override
	public String getTagName() {
		// Refreshes type from the historical bytes. When they match neither reference, type keeps
		// whatever value it held before.
		detectCardType();
		String cardName;

		switch (type) {
		case PLUS_S:
			cardName = decryptString(59, 1235, stringTable[9]);
			break;
		case PLUS_X:
			cardName = 	decryptString(59, 1341, stringTable[9]);
			break;
		default:
			cardName = decryptString(stringTable[246], 426, stringTable[9]);
			break;
		}

		return cardName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.plus.IPlus#getUID()
	 */
	@Override
	public byte[] getUID() throws PlusException, SAMException, IOException, GeneralSecurityException {

		// Reads block 0 unencrypted and without MACs, then keeps the first 7 bytes. The read still
		// uses cardNonce and raises readCounter, so it needs a prior authentication and changes
		// the session state.
		byte[] man = this.read(false, false, false, 0);
		return Arrays.copyOfRange(man, 0, 7);
	}

	/**
	 * Sends a fixed 5-byte frame that starts with 0x70 and judges the whole reply. Exactly the
	 * single byte 0x09 means TwoK; any other reply, including none after an IOException, means
	 * FourK. The result is also stored in memSize.
	 */
	private MemSize detectMemSize() {
		byte response[] = null;
		byte tag[] = { (byte) 0x70, (byte) 0x40, (byte) 0x40, 0x01, 0x00 };
		try {
			response = modules.getTransceive().apduExchange(tag);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (Arrays.equals(response, new byte[] { (byte) 0x09 })) {
			memSize = MemSize.TwoK;
			return MemSize.TwoK;
		} else {
			memSize = MemSize.FourK;
			return MemSize.FourK;
		}
	}

	@Override
	public IPlusS.CardDetails getCardDetails() {
		
		// Call order matters: getTagDeliveryType runs detectMemSize for a recognised card type, so
		// memSize is current before totalMemory is chosen below. For an unrecognised type, memSize
		// keeps any earlier value.
		IPlusS.CardDetails details = new IPlusS.CardDetails();
		
		details.vendorID = 4;
		details.deliveryType = getTagDeliveryType();
		details.cardName = getTagName();
		
		// Protocol details are taken from the reader now, not from the details given to the
		// constructor.
		ProtocolDetails currentDetails = getReader().getProtocolDetails();
		
		if (currentDetails != null) {
			details.uid = currentDetails.uid;
			details.atqa = currentDetails.atqa;
			details.sak = currentDetails.sak;
			details.maxTranscieveLength = currentDetails.maxTransceiveLength;
			details.historicalBytes = currentDetails.historicalBytes;
		}
		
		if(memSize == MemSize.FourK) {
			details.totalMemory = 4096;
		} else if(memSize == MemSize.TwoK) {
			details.totalMemory = 2048;
		}
		
		// Sends a probe on every call. detectSecurityLevel returns only SL0 or SL3, so one of the
		// two branches always sets the text.
		securityLevel = detectSecurityLevel();
		if(securityLevel == SecurityLevel.SL3) {
			details.securityLevel = decryptString(-stringTable[780], 906, stringTable[3]);
		} else if (securityLevel == SecurityLevel.SL0) {
			details.securityLevel = decryptString(-stringTable[780], 921, stringTable[3]);
		}
		return details;
	}
	
	/**
	 * Sends the single byte 0x48. A reply of exactly 0x0B means SL0; any other reply, including
	 * none after an IOException, means SL3.
	 */
	private SecurityLevel detectSecurityLevel() {
		byte response[] = null;
		byte tag[] = {(byte) 0x48};
		try {
			response = modules.getTransceive().apduExchange(tag);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (Arrays.equals(response, new byte[] {(byte) 0x0B})) {
			securityLevel = SecurityLevel.SL0;
			return SecurityLevel.SL0;
		} else {
			securityLevel = SecurityLevel.SL3;
			return SecurityLevel.SL3;
		}
		
	}

	/**
	 * Maps sectors 0 to 39 to block 0x4000 + 2 × sector: the high byte is fixed at 64 (0x40) and
	 * the low byte is the doubled sector. Example: sector 5 gives bytes 0x40 0x0A, which getShort
	 * reads big-endian as 16394. Out-of-range sectors throw with code 3.
	 */
	@Override	
	public int sectorNumberToBlockNumberForAESKeys(byte sectorNumber) throws SmartCardException {
		byte blockromrandommber[] = new byte[2];
		int sectornumber = modules.getUtility().bytesToInt(new byte[] { sectorNumber });
		if (sectornumber > 39 || sectornumber < 0)
			throw new SmartCardException(decryptString(stringTable[1469], 597, stringTable[3]), 3);
		byte[] secnum = modules.getUtility().intToBytes(sectornumber << 1, 1);
		blockromrandommber[0] = 64;
		blockromrandommber[1] = secnum[0];
		ByteBuffer blockromrandommberByteBuffer = ByteBuffer.wrap(blockromrandommber);
		return blockromrandommberByteBuffer.getShort();
	}

	/**
	 * Overwrites key slot 0, version 0, with an AES-128 key parsed from originalityData, then runs
	 * a first authentication on sector number 0x8000 with that stored key and empty extra data.
	 * I/O and crypto failures return false, while a bad status or a wrong challenge answer throws.
	 * Success returns true, and like any first authentication it resets both counters and replaces
	 * the nonce and session keys.
	 */
	@Override
	public boolean doOriginalityCheck() throws SmartCardException 
	{
		// originality key number
		int keyNumber = 0;
		
		byte version = 0;
		
		byte[] rndBE = new byte[0];
		byte[] originalityKeyData = modules.getUtility().stringToBytes(originalityData);
		CustomModules.getKeyStore().formatKeyEntry(keyNumber, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);			
		CustomModules.getKeyStore().setKey(keyNumber, version, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, originalityKeyData);
		CustomModules.getKeyStore().getKey(keyNumber, version);
	
		try {
			// capdu is null, so performAuthentication loads the key just stored in slot 0.
			performAuthentication(true, 0x8000, keyNumber, version, null, rndBE);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return false;
		}
		modules.getLogger().log(ILogger.LogLevel.INFO,decryptString(stringTable[216], 131, stringTable[535]),decryptString(stringTable[674], stringTable[674]|1728, -stringTable[707])+true+decryptString(stringTable[246], 390, stringTable[9])+modules.getUtility().byteToHexString(null)+decryptString(stringTable[246]-1, 1846, stringTable[9])+modules.getUtility().byteToHexString(rndBE));
		return true;
	}

	/**
	 * Probes with the 4-byte frame 0x70 00 40 00. A reply longer than two bytes leads to resetAuth
	 * and a second probe with the single byte 0xF0: a first reply byte of 0x0B gives false, any
	 * other value true. Shorter replies give false. Exceptions from resetAuth are printed and
	 * otherwise ignored.
	 */
	@Override
	public boolean isCardPlusX() {
		
		byte[] response = null;
		byte tag[] = { (byte) 0x70, (byte) 0x00, (byte) 0x40,(byte) 0x00 };
		try {
			response = modules.getTransceive().apduExchange(tag);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//****Reset authentication***
		if (response.length > 2 ) {
			try {
				resetAuth();
			} catch (PlusException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			byte mb[] = null;
			byte tag1[] = {(byte) 0xF0};
			try {
				mb = modules.getTransceive().apduExchange(tag1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (mb[0] == (byte) 0x0b) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}	

	/**
	 * Returns one of three texts for each recognised type, chosen by memory size, and null when
	 * type is neither PLUS_X nor PLUS_S. Each call sends the memory probe again.
	 */
	@Override
	public String getTagDeliveryType() {
		detectCardType();
		if (type == Type.PLUS_X) {

			switch (detectMemSize()) {

			case TwoK:
				return decryptString(stringTable[221], stringTable[221]|149, stringTable[535]);
			case FourK:
				return decryptString(stringTable[221], 58, stringTable[535]);
			case UNKNOWN:
				return decryptString(stringTable[221], 2075, stringTable[535]);
			default:
				break;
			}

		} else if (type == Type.PLUS_S) {

			switch (detectMemSize()) {

			case TwoK:
				return decryptString(stringTable[221]-1, 456, stringTable[535]);
			case FourK:
				return decryptString(stringTable[221]-1, 193, stringTable[535]);
			case UNKNOWN:
				return decryptString(stringTable[221]-1, 1105, stringTable[535]);
			default:
				break;
			}
		}

		return null;
		
	}

	/**
	 * type is left unchanged when the historical bytes are missing or differ in length from the X
	 * reference. Otherwise an exact match sets PLUS_X or PLUS_S, and no match leaves type
	 * unchanged.
	 */
	private void detectCardType() {
		if (protocolDetails.historicalBytes == null || protocolDetails.historicalBytes.length != MF_PLUS_X_ATS.length) {
			return;
		}

		if (Arrays.equals(protocolDetails.historicalBytes, MF_PLUS_X_ATS)) {
			type = Type.PLUS_X;
		} else {
			if (Arrays.equals(protocolDetails.historicalBytes, MF_PLUS_S_ATS)) {
				type = Type.PLUS_S;
			}
		}
	}

	/**
	 * Reads block 0 encrypted, with a command MAC and a verified reply MAC, so it needs an
	 * authenticated session. Every checked failure is rewrapped as a SmartCardException with code
	 * 3, the original as its cause and a suffix chosen by exception type.
	 */
	@Override
	public byte[] getManufacturerData() throws SmartCardException {

		try {
			return read(true, true, true, 0);
		} catch (PlusException e) {
			throw new SmartCardException(e, e.getMessage() + decryptString(stringTable[320], stringTable[320]|836, stringTable[3]), 3);
		} catch (SAMException e) {
			throw new SmartCardException(e, e.getMessage() + decryptString(-stringTable[775], 642, stringTable[3]), 3);
		} catch (GeneralSecurityException e) {
			throw new SmartCardException(e, e.getMessage() + decryptString(stringTable[1469], 785, stringTable[3]), 3);
		} catch (IOException e) {
			throw new SmartCardException(e, e.getMessage() + decryptString(stringTable[368], stringTable[9], stringTable[313]), 3);
		}
	}
	
	/** Decodes a string stored in {@link #stringTable}. */
	private static String decryptString(int lengthKey, int offsetKey, int seed) {
		byte[] table = stringTable;
		// The output length is 73 minus lengthKey, so lengthKey must be at most 72. For example,
		// lengthKey 70 yields three characters.
		int j = 73 - lengthKey;
		// The first character is seed + 32. Each later one is the previous value minus the next
		// table entry, minus 1. For example, a previous value of 80 and an entry of 5 give 74.
		int i = seed + 32;
		int index = -1;
		// Reading starts just after index 2108 - offsetKey and moves forward one entry per
		// character.
		int tableIndex = 2108 - offsetKey;
		byte[] res = new byte[j];
		j -= 1;

		while (true) {
			index += 1;
			// The cast keeps only the low eight bits, so the running value may wrap freely.
			res[index] = (byte) i;
			if (index == j) {
				break;
			}
			tableIndex += 1;
			i = i - table[tableIndex] - 1;
		}
		// String(byte[], int) with a high byte of 0 turns each byte into the char of its unsigned
		// value. intern lets repeated decodes of the same text share one String.
		return new String(res, 0).intern();
	}

}

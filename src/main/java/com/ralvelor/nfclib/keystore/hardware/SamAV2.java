/*
 * Drives a SAM over command APDUs. Most public methods build a frame (CLA 0x80, an INS byte, P1,
 * P2, a length byte, data and often a trailing Le 0x00), send it through the inherited transceive
 * and check the status with verifyResponse, whose SAMException marks an error. authenticateHost
 * runs a three-exchange AES handshake with a key from the NxpNfcLib key store, derives sessionKey
 * and sessionKey2 and only then sets commMode. The MF, MF Plus, PICC and ISO authentication and
 * key-change commands come as part 1 then part 2 and must be called in that order. Long inputs are
 * split into frames marked with 0xAF in P1 or P2.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Main class that should be used to access SAM AV2 Hardware
 */
public class SamAV2  extends SamBase implements ISamAV2{

	/**
	 * Set by authenticateMfPlusPart2 to bytes 6..11 of a 12-byte part-2 reply. It stays null, or
	 * keeps an earlier value, when that reply is empty.
	 */
	public byte [] pcdCap2Out = null;
	/**
	 * Set by authenticateMfPlusPart2 to bytes 0..5 of a 12-byte part-2 reply, under the same
	 * conditions as pcdCap2Out.
	 */
	public byte [] pdCap2=null;
	/**
	 * Re-read from the NxpNfcLib singleton at the start of each authenticateHost call. It supplies
	 * the host key bytes and the key type, which selects between AES-128 and AES-192 session key
	 * derivation.
	 */
	private IKeyStore keyStore =null;
	// Encoded string data, read through decode(short, int, short)
	private static final byte[] STRINGS = {58, 58, -100, 53, -18, -18, -3, 65, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, 17, -13, 44, -34, -22, 35, 17, -13, 33, -27, -21, 34, -16, -14, -2, 9, -7, 0,
            51, 25, 12, -15, 2, 0, 0, -6, 13, 68, -67, -24, 4, 14, -15, 82, -66, -18, 12, 68, -21, 0, 11, 2, -10, -7,
            10, 5, 1, -20, 14, 23, -26, -11, 31, -18, -18, -3, 66, 16, -52, -35, 17, -1, -3, -15, -1, 17, -13, 33, -27,
            -21, 42, -34, 52, 25, 4, 1, 33, -31, -10, 8, -14, 16, -20, 14, 25, -27, -21, 40, -18, -9, -10, 81, -80, -2,
            -5, 10, -7, 0, 32, -21, -19, 7, 36, -42, -4, 43, -36, -16, 18, 0, 30, 36, -74, -11, 82, 4, 1, 35, -52, 7, 0,
            -4, -3, 35, -38, 18, -11, 2, 5, 23, -27, -21, 88, -83, 12, -15, 2, 0, 0, -6, 13, 68, 11, -81, 4, 1, 35, 36,
            -74, -11, 82, -10, 10, -7, -8, 7, 2, -14, 34, -24, -1, -7, 2, -6, 8, 32, -30, -20, 18, 64, -69, 2, -20, 18,
            64, -74, -11, 82, 11, -81, 4, 1, 29, -27, -21, 34, 18, -3, -7, 42, -74, -11, 82, 4, 1, 33, -31, -10, 8, -14,
            16, -20, 14, 17, -23, 1, -8, 12, -20, -2, 2, 12, 68, -52, -35, 17, -1, -3, -15, -1, 11, -52, 10, 6, 32, -34,
            -44, 4, -9, -4, 8, -12, 11, -6, 76, -74, -11, 82, -10, 10, -7, -8, 7, 2, -14, 34, -24, -1, -7, 2, -6, 8, 32,
            -30, -20, 18, 64, -52, -35, 17, -1, -3, -15, -1, 17, -13, 44, -83, 12, -15, 2, 0, 0, -6, 13, 68, -36, -38,
            2, 1, -9, 74, -71, -10, -4, 81, -74, -6, -7, 14, -14, 3, 12, -12, 75, -70, -14, -1, 2, -4, -21, 4, 67, -21,
            -2, -11, 82, -74, -11, 82, -85, 11, 2, 68, -77, 10, -19, -2, 83, -71, -13, 16, -13, 7, -21, 0, 11, 2, -10,
            -7, 10, 5, 1, -20, 14, 23, 6, -43, 14, -18, -3, 66, 16, -27, -54, -2, -5, 10, -7, 0, -13, 1, 10, -8, -6, 8,
            0, 12, -28, 8, -12, 14, 23, -26, -11, 79, -52, -35, 17, -1, -3, -15, -1, 11, -73, 6, -19, 10, 71, -46, -25,
            -15, -1, 17, -7, 1, 68, -69, 2, -20, 18, 64, -74, -11, 82, 12, -15, 2, 13, -24, 4, 14, -15, 13, -16, 35,
            -26, 5, -1, 23, -27, -21, 53, -45, 1, -4, 34, -25, -16, 11, -8, 10, 55, 11, -77, 6, -10, 6, -14, 11, 71,
            -80, 8, 69, -66, -18, -1, 16, -25, 88, -74, -11, 82, -27, -21, 88, -85, -6, 8, 10, 68, -30, 5, -21, 42, -34,
            52, 25, 1, -16, 46, -52, 3, 32, -19, -16, 45, -39, 10, -7, 58, 11, -77, 6, -10, 6, -14, 11, 71, -80, 8, 69,
            -66, -18, -1, 16, -25, 88, -74, -11, 82, 11, -81, 4, 1, -3, 5, -21, 34, 18, -3, -7, 42, -74, -11, 82, 4, 1,
            35, -52, 7, 0, -4, -3, 35, -38, 18, -11, 2, 5, 23, -27, -21, 88, -68, -6, 6, -9, -6, 8, 0, 29, -45, 16, -13,
            7, 21, -34, -5, 10, -7, 0, 77, -74, -11, 82, -18, -18, -3, 66, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, 11, -74, -11, 37, -21, -19, -2, 14, -14, 38, -27, -21, 53, -38, 6, -14, 6, 1, 0,
            67, -74, -11, 82, 14, -15, -2, 48, -38, 6, -9, -6, 4, -6, 6, 32, -32, 3, -20, -2, 2, 12, 56, 11, -83, 12,
            -15, -3, 8, -9, 71, 11, -36, -38, 6, -9, -6, 4, -6, 6, 16, -16, -14, 8, 2, -20, 43, -21, -3, 31, -45, 1, -1,
            11, -14, 9, 55, 11, -80, -7, 0, 83, -80, 8, 69, -88, 14, -2, -4, 6, 56, 11, -74, -11, 82, -38, -3, -6, 0,
            83, -16, -65, -7, 0, 3, -6, 0, 83, -70, -14, -1, 2, -4, 11, -81, 4, 1, 29, -27, -21, 42, -34, 78, -74, -11,
            82, 11, -81, 4, 1, 23, 48, -74, -11, 82, -4, -6, 12, -12, 75, -83, 12, -15, 2, 0, 0, -6, 13, 68, -74, -11,
            82, 17, -13, 44, -83, 12, -15, 2, 0, 0, -6, 13, 68, -52, -19, 1, -13, 0, 9, 67, -81, 14, -18, -3, 83, -66,
            -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -6, 77, -77, 6, -10, 6, -14, 11, 71, -70, -14, -1, 2, -4, -21, 0,
            11, 2, -10, -7, 10, 5, 1, -20, 14, 20, 6, 5, -1, -14, -18, -18, -3, 65, 4, 1, 19, -28, 11, 2, -20, 14, 25,
            -27, -21, 51, -42, -7, 1, 8, 3, -15, 82, -52, -35, 17, -1, -3, -15, -1, 4, 1, 18, -16, -14, 8, 2, -20, 37,
            -23, 1, -8, 12, -20, -2, 2, 12, 56, 11, -81, 4, 1, 29, -27, -21, 88, -79, -8, 7, 10, -4, -14, 81, -74, -11,
            82, 6, -19, 10, 71, -69, 2, -20, 18, 64, -77, 6, -10, 77, -74, -11, 82, 17, -13, 44, -34, -22, 35, -9, -26,
            -19, -15, -1, 9, -7, 0, 34, -27, -21, 88, -45, -26, -10, 6, -14, 11, 71, 4, 1, 35, -52, 7, 0, -4, -3, 35,
            -38, 18, -11, 2, 5, 23, -27, -21, 88, -84, -3, 17, -1, -3, -15, -1, 11, -76, 5, -21, 34, 53, -74, -11, 82,
            -34, -5, 10, -7, 0, 77, -87, 20, -12, -10, 15, 68, -78, -9, 1, -2, 83, -67, -4, 68, -70, -5, -12, 11, 2,
            -14, 81, -17, -73, 71, -1, 15, -80, -4, 81, -17, -73, 71, -2, 11, -84, 9, 1, -8, 12, -20, -2, 2, 12, 68,
            -74, -11, 82, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 28, -40, -5, -2, 83, -52, -35, 17, -1, -3, -15, -1,
            -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 23, -26, -11, 31, -18, -18, -3, 65, 17, -52, -35, 17, -1, -3,
            -15, -1, -18, -18, -3, 66, 16, -51, -20, -15, 2, 79, -14, -1, -1, -1, -1, -1, -1, -1, -1, -1, -18, 29, -81,
            4, 1, 33, -31, -10, 8, -14, 16, -20, 14, 17, -23, 1, -8, 12, -20, -2, 2, 12, 68, -52, 10, 6, 32, -66, -12,
            4, -9, -4, 8, -12, 11, -6, 76, -74, -11, 82, 17, -13, 44, -83, 12, -15, 2, 0, 0, -6, 13, 68, -71, -4, -10,
            -2, -2, 83, -81, 14, -18, -3, 83, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -6, 77, -77, 6, -10, 6,
            -14, 11, 71, -70, -14, -1, 2, -4, -11, 3, 45, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 68, -14, 12, -66,
            -21, 0, 11, 28, -27, -21, 88, -30, -1, 28, -79, -8, 8, -1, 1, 16, -14, -6, 5, 3, -12, 83, -69, 2, -20, 18,
            64, -74, -11, 82, -6, 6, -14, 6, 1, 25, -27, -21, 43, -29, 2, 4, -18, 12, 68, -52, -35, 17, -1, -3, -15, -1,
            11, -81, 4, 1, 26, -31, 6, -10, 77, -74, -11, 82, -28, 1, 72, -77, 6, -10, 6, -14, 11, 71, -1, -14, -65, -9,
            1, -2, 83, -79, 8, -1, 0, 67, -85, 4, 78, -84, 2, 10, 1, -7, 2, -20, 88, -77, 6, -15, -1, 82, -85, 11, 2,
            -10, 77, -19, -2, 2, 5, -21, 34, -16, -14, -2, 9, -7, 0, 51, 25, -48, -1, 10, -10, 9, 67, 29, -66, -21, 0,
            11, 2, -10, -7, 10, 5, 1, -20, 14, 22, -20, -20, 10, -14, 16, 68, -14, 12, -47, -34, 27, -35, 17, -6, 38,
            -44, 4, -9, -4, 8, -12, 11, -6, 39, -52, 20, -3, -12, -5, 10, -7, 0, 77, -88, 14, 2, -10, 77, -72, 1, -10,
            8, -14, 16, -20, 10, -6, 6, 70, -83, 16, -14, 9, -12, 1, 76, -79, -8, 7, 10, -4, -14, -2, 11, -84, 9, 1, -8,
            12, -20, -2, 2, 12, 68, -77, 6, -10, 6, -14, 11, 71, -74, -11, 82, -3, -18, 10, -14, 20, -20, 14, 21, -24,
            -1, -7, 2, -6, 8, 25, -27, -21, 88, -37, -38, -14, 85, -77, 6, -10, 6, -14, 11, 71, 11, -76, 5, -21, 42,
            -34, 78, -74, -11, 82, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -76, 5, -21, 4, -6, 8, 10, 68,
            -78, -9, 1, -2, 83, -67, -4, 68, -34, -5, -15, 33, -2, -7, 23, -80, -4, 81, -34, -5, -15, 33, -9, 6, 11,
            -81, 4, 1, 29, -27, -21, 42, -34, 43, -3, -7, 42, -74, -11, 82, -2, 1, -7, -8, 7, 2, -14, 34, -24, -1, -7,
            2, -6, 8, 32, -30, -20, 18, 64, -69, 2, -20, 18, 64, -74, -11, 82, 11, -76, 5, -21, 88, -71, -13, 16, -13,
            7, 68, -74, -11, 82, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 20, 6, 5, -1, -14, -18, -18, -3, 65, 17,
            -52, -35, 17, -1, -3, -15, -1, 11, -73, 6, -19, 10, -2, -6, 6, 70, -66, -12, 4, -9, -4, 8, -12, 11, -6, 76,
            -74, -11, 82, 4, 1, 33, -31, -10, 8, -14, 16, -20, 14, 28, -26, -19, 10, 71, -68, -6, 6, -9, -6, 8, 0, 67,
            -39, -45, 16, -13, 7, 68, -48, -34, -5, 10, -7, 0, 77, -74, -11, 82, 1, -16, 35, -26, 5, -1, 23, -27, -21,
            53, -45, 0, 7, -4, 1, 58, 11, -68, -6, 6, -14, 6, 1, 25, -27, -21, 42, -34, 78, -74, -11, 82, -3, -18, 10,
            -14, 20, -20, 14, 21, -24, -1, -7, 2, -6, 8, 25, -27, -21, 88, -52, -35, 17, -1, -3, -15, -1, 11, -78, 7,
            -15, -1, 17, -7, 1, 68, -77, 6, -10, 6, -14, 11, 71, -74, -11, 82, -3, -18, 10, -14, 20, -20, 14, 21, -24,
            -1, -7, 2, -6, 8, 25, -27, -21, 88, -36, -43, 8, 67, -19, -15, -1, 9, -7, 0, 77, -76, -3, 76, -1, -14, -1,
            -1, -1, -18, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 28, -40, -5, -2, 83, -49, 14, -18, 16, -13, 7, -16,
            14, -14, -2, 24, 25, -1, -68, -13, 1, -1, -9, 6, 4, 5, 1, -20, 10, -7, 0, 32, -35, 10, -2, 42, 25, 4, 1, 21,
            -19, -10, 9, 16, -23, 1, -8, 12, -20, -2, 2, 12, -10, 10, -7, -8, 7, 2, -14, 34, -24, -1, -7, 2, -6, 8, 32,
            -30, -20, 18, 64, -68, -6, 6, -9, -6, 8, 0, 29, -45, 16, -13, 7, 21, -34, -5, 10, -7, 0, 77, -74, -11, 82,
            4, 1, -23, 16, 45, -80, -4, 81, -49, 4, 1, -23, 25, 36, -77, 6, -10, 6, -14, 11, 71, -74, -11, 82, -77, 6,
            -15, -1, 82, -85, 11, 2, -10, 77, -19, -4, -2, 21, -67, -24, 4, 14, 11, -81, 4, 1, 29, -27, -21, 42, -34,
            41, -42, 10, 66, -74, -11, 82, -11, 3, 45, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 68, -14, 12, -76, 5,
            -21, 42, -34, 78, -79, -2, -6, 83, -67, -4, -16, -4, 17, -1, -10, 77, -17, 15, -66, -14, 9, 67, -18, -2, -6,
            11, -81, 4, 1, 24, -2, 48, -74, -11, 82, -2, 1, -7, -8, 7, 2, -14, 34, -24, -1, -7, 2, -6, 8, 32, -30, -20,
            18, 64, -68, -6, 6, -9, -6, 8, 0, 29, -45, 16, -13, 7, 21, -34, -5, 10, -7, 0, 77, -74, -11, 82, 1, -16, 35,
            -26, 5, -1, 33, -53, 0, 11, 26, -35, 10, -2, 30, -39, 10, -7, 58, 11, -77, 6, -10, 6, -14, 11, 71, -80, 8,
            69, -66, -18, -1, 16, -25, 88, -74, -11, 82, -18, 7, -4, 28, -19, 1, -16, 12, -16, 40, -27, -21, 88, -84,
            -3, 17, -1, -3, -15, -1, 81, -1, 4, 1, 29, -27, -21, 42, -34, 78, 11, -81, 4, 1, 22, -20, -2, 23, -34, 35,
            -11, 17, 34, -74, -11, 82, -18, -18, -3, 64, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, 4, 1, 35, -52, 7, 0, -4, -3, 35, -35, 8, -14, 20, -20, 14, 25, -27, -21, 88, -68, -6, 6, -9, -6, 8,
            0, 29, -45, 16, -13, 7, 21, -34, -5, 10, -7, 0, -43, 11, -3, 66, -35, -36, -2, -10, -4, 12, 68, -34, -48,
            11, -18, 84, 10, 6, 15, -32, -3, 3, 6, 11, -73, 6, -19, 10, 71, -69, 2, -20, 18, 64, -74, -11, 82, -1, 27,
            -80, -7, 0, 83, -81, 11, 32, -31, -16, 61, 17, -27, 25, -1, 27, -80, -7, 0, 83, -81, 12, -2, 32, -1, -31,
            -16, 61, -30, -39, 0, 83, -27, 25, -20, -15, 2, 0, 0, -6, 13, 68, -14, 12, -13, 1, 10, -8, -6, 8, 0, 17,
            -20, 3, -4, 22, -26, -11, 79, -52, -35, 17, -1, -3, -15, -1, 5, -21, 42, -34, 33, 44, 4, 1, -23, 14, 47,
            -80, -4, 81, -49, 4, 1, -23, 25, 36, -77, 6, -10, 6, -14, 11, 71, -74, -11, 82, -77, 6, -15, -1, 82, -85,
            11, 2, -10, 77, -19, -4, -2, 21, -67, -24, 4, 14, 17, -13, 44, -83, 12, -15, 2, 0, 0, -6, 13, 68, -45, -26,
            -10, 6, -14, 11, 71, -70, -14, -1, 2, -4, 4, 1, 18, -16, -14, 8, 2, -20, 37, -23, 1, -8, 12, -20, -2, 2, 12,
            68, -52, -35, 17, -1, -3, -15, -1, -53, 0, 11, 71, -76, 5, -21, 11, -81, 4, 1, 26, 45, -74, -11, 82, -18, 7,
            -4, 28, -19, 1, -16, 12, -16, 40, -27, -21, 88, -68, -16, -8, 8, -5, 4, 78, -74, -11, 82, 11, -69, 2, -20,
            18, 64, -74, -11, 82, -20, -15, 2, 0, 0, -6, 13, 68, 17, -13, 44, -83, 12, -15, 2, 0, 0, -6, 13, 68, -67,
            -11, -4, 11, -9, 30, -26, -10, 6, -14, 11, 71, -70, -14, -1, 2, -4, -6, -14, 44, -38, -3, -6, 0, 57, 25, 11,
            -83, 9, -12, 82, -74, -11, 82, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 23, 6, -43, 14, -18, -3, 66, 16,
            -52, -35, 17, -1, -3, -15, -1, 4, 1, 21, -19, -10, 9, 16, -23, 1, -8, 12, -20, -2, 2, 12, 68, -52, -35, 17,
            -1, -3, -15, -1, -38, -3, -6, 0, 83, -48, -39, 0, 3, -6, 0, 83, -70, -14, -1, 2, -4, 11, -73, 6, -19, 10,
            -2, -6, 6, 70, -34, -44, 4, -9, -4, 8, -12, 11, -6, 76, -74, -11, 82, 4, 1, 33, -31, -10, 8, -14, 16, -20,
            14, 28, -26, -19, 10, 71, -52, -35, 17, -1, -3, -15, -1, -3, -18, 10, -14, 20, -20, 14, 21, -24, -1, -7, 2,
            -6, 8, 25, -27, -21, 88, 17, -13, 44, -83, 12, -15, 2, 0, 0, -6, 13, 68, -74, -11, 82, -74, -6, -9, 20, -12,
            2, 4, 4, 1, 31, -37, -4, 0, -4, -3, 40, -27, -21, 88, -52, -35, 17, -1, -3, -15, -1, -18, -18, -3, 64, 18,
            -83, 12, -15, 2, 79, -14, -1, -1, -1, -1, -1, -1, -18, -6, 6, -14, 6, 1, 25, -27, -21, 43, -26, -11, 31,
            -18, -18, -3, 65, 17, -27, -23, 14, -18, 16, -13, 7, -16, 14, -14, -2, 17, -13, 44, -83, 12, -15, 2, 0, 0,
            -6, 13, 68, -71, -10, -4, 81, -51, -29, 9, 34, 32, -74, -11, 82, -79, -2, -6, 83, -70, -13, -5, 19, -12, 75,
            -85, 4, 78, -84, 13, -10, -7, 83, -51, -29, 9, 34, -19, -15, -1, 9, -7, 0, 77, -76, 5, 68, -1, -14, -1, -1,
            -1, -18, -27, -21, 88, -52, -5, 54, -30, 4, 1, 33, -31, -10, 8, -14, 16, -20, 14, 25, -27, -21, 40, -18, -9,
            -10, 81, -52, -35, 17, -1, -3, -15, -1, 11, -81, 4, 1, 24, 47, -74, -11, 82, 11, -81, 4, 1, 35, -8, -26,
            -10, 77, -74, -11, 82, -11, 3, 45, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 20, 6, 5, -1, -14, -18, -18,
            -3, 65, 17, -52, -35, 17, -1, -3, -15, -1, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 23, -26, -11, 31, -18,
            -18, -3, 65, 17, -70, -10, 10, 30, -30, -20, 18, 64, -2, 1, -7, -8, 7, 2, -14, 34, -24, -1, -7, 2, -6, 8,
            32, -30, -20, 18, 64, -52, -35, 17, -1, -3, -15, -1, -6, 6, -14, 6, 1, 25, -27, -21, 43, -26, -11, 31, -18,
            -18, -3, 65, 17, -52, -35, 17, -1, -3, -15, -1, -6, -3, -6, 0, 83, -69, 2, -20, 18, 64, -77, 6, -10, 6, -14,
            11, 71, -74, -11, 82, 14, -15, -2, 48, -38, 6, -9, -6, 4, -6, 6, 32, -32, 3, -20, -2, 2, 12, 56, 11, -83,
            12, -15, -3, 8, -9, 71, 11, -36, -38, 6, -9, -6, 4, -6, 6, 16, -16, -14, 8, 2, -20, 43, -21, -3, 31, -45, 1,
            -1, 11, -14, 9, 55, 11, -74, -6, -6, 9, 4, -2, 68, -88, 14, -2, -4, 6, 56, 11, -74, -11, 82, 11, -81, 4, 1,
            29, -27, -21, 42, -34, 43, -3, -39, 74, -74, -11, 82, 4, 1, 19, -28, 11, 2, -20, 14, 25, -27, -21, 51, -42,
            -7, 1, 8, 3, -15, 82, -79, -2, 31, -24, 26, -27, -21, 51, -42, -7, 1, 8, 3, -15, 82, -74, -11, 82, 4, 1, 31,
            -37, -4, 0, -4, -3, 40, -27, -21, 88, -81, 4, 1, 21, -19, -16, -1, 10, -6, 6, 23, -34, -5, 10, -7, 0, 77,
            -74, -11, 82, 11, -69, -6, -14, 44, -38, -3, -6, 0, 83, -74, -11, 82, -18, -18, -3, 65, 17, -68, -11, 11,
            -3, 66, -87, 16, -14, 11, -4, 5, 1, -20, 10, -7, 0, 77, -71, 4, -9, -4, 6, 0, 4, 1, 35, -52, 7, 0, -4, -3,
            35, -35, 8, -14, 20, -20, 14, 25, -27, -21, 88, -52, -35, 17, -1, -3, -15, -1, -18, -18, -3, 65, 17, -83,
            12, -15, 2, 79, -14, -1, -1, -1, -1, -1, -1, -18, 11, -81, 4, 1, 4, 19, 47, -74, -11, 82, -21, 0, 11, 2,
            -10, -7, 10, 5, 1, -20, 14, 23, 6, -43, 14, -18, -3, 65, 17, -52, -35, 17, -1, -3, -15, -1, 11, -81, 4, 1,
            21, -19, -16, 83, -74, -11, 82, 11, -77, 3, -12, 82, -74, -11, 82, 11, -81, 4, 1, 29, -27, -21, 42, -34, 27,
            -23, 1, -8, 77, -74, -11, 82, 11, -81, 4, 1, 72, -76, 5, -21, 88, -79, -8, 7, 10, -4, -14, 81, -74, -11, 82,
            11, -81, 4, 1, 4, 18, 48, -74, -11, 82};
	/**
	 * Combined by bitwise OR with constants to form some decode offsets. It is static and not
	 * final, so a change to it moves every such offset at once.
	 */
	private static int offsetBase = 109;


	/**
	 * Communication type protection between host and SAM 
	 */
	public enum CommunicationType{
		/**
		 * The chosen value goes into the last data byte of the first authenticateHost command and
		 * is appended to both CMAC inputs there. It is stored in commMode once the handshake
		 * succeeds.
		 */
		Plain((byte)0x00),
		MACed((byte)0x01),
		Enciphered((byte)0x02);		
		/**
		 * Package-private and read directly by the methods of this class; there is no getter.
		 */
		byte value=0;
		private CommunicationType(byte value){
			this.value=value;
		}
	};

	/**
	 * Package-private, so instances are created by code in this package. Nothing is set up here;
	 * the session state is filled in by authenticateHost.
	 */
	SamAV2(){		
	}	

	/**
	 * ORs every supplied flag into one byte. For example, 0x01, 0x04 and 0x04 give 0x05:
	 * duplicates add nothing, and an empty argument list returns 0x00. The argument count is
	 * logged before the loop, so a null array fails there with NullPointerException.
	 */
	@Override
	public final byte getExtSetFlag(byte... extSetFlagEnum){
		byte flag = 0;
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2817, (byte) STRINGS[55], (byte) STRINGS[431]) + extSetFlagEnum.length);
		for(int i =0;i<extSetFlagEnum.length;i++){
			flag=(byte) (flag | extSetFlagEnum[i]);
		}

		return flag;
	}
	/**
	 * Authenticate Host - three exchanges with the SAM, after which the session keys are derived.
	 * @param commType
	 * @param keyNo (0x00 , 0x7F ) - key number
	 * @param extSetFlag
	 * @param keySetVersion
	 * @param keyVersion
	 * @param Capdu2
	 * @throws IOException
	 * @throws SmartCardException 
	 */
	public void authenticateHost( CommunicationType commType , int keyNo , int extSetFlag ,  int keySetVersion , int keyVersion , byte [] Capdu2) throws IOException, SmartCardException{
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1522, (byte) STRINGS[235], (byte) STRINGS[7])+commType.value+
				decode((short) 2823, (byte) STRINGS[431], (byte) STRINGS[347])+keyNo+
				decode((short) 1982, (byte) STRINGS[109], (byte) STRINGS[347])+extSetFlag+
				decode((short) 3210, (byte) STRINGS[80], (byte) STRINGS[371])+keySetVersion+
				decode((short) 3269, (byte) (STRINGS[222] - 1), (byte) STRINGS[371])+keyVersion
				+decode((short) 808, (byte) STRINGS[80], (byte) STRINGS[80]) + Utilities.dumpBytes(Capdu2));
		byte [] wrappedCommand;
		byte [] respApdu;
		// randomA is the host's 12-byte challenge, sent in clear in the second exchange. randomB
		// is the 16-byte challenge sent encrypted in the third exchange. Both are filled from
		// SecureRandom.
		byte [] randomA = new byte[12];
		byte [] randomB = new byte[16];
		// header is the whole first command: CLA 0x80, INS 0xA4, P1 and P2 0, Lc 3, then the key
		// set version, the key version and the communication type, then Le 0.
		byte [] header = new byte[9];
		// Reused for the second and third commands; only its Lc byte changes between them.
		byte [] exchangeHeader = new byte[5];
		
		// Fetched from the library singleton on each call, so a key store swapped between calls is
		// picked up by the next handshake.
		keyStore=NxpNfcLib.getInstance().getKeyStore();
		
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 514, (byte) STRINGS[1425], (byte) STRINGS[158]));
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2832, (byte) STRINGS[80], (byte) STRINGS[158])+keyStore.getKeyEntry(keyNo).getKeyType());
		// Key numbers outside 0x00..0x7F raise SAMException with code 2 before getKey is asked for
		// key bytes.
		if(keyNo < 0x00 | keyNo > 0x7F){
			throw new SAMException(decode((short) 1360, (byte) STRINGS[61], (byte) -STRINGS[427]), 2);
		}
		// extSetFlag is narrowed to a byte for getKey. A null key is rejected below, after the key
		// type check.
		byte [] key=keyStore.getKey(keyNo, (byte)extSetFlag);
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) (offsetBase | 0x310), (byte) STRINGS[1425], (byte) STRINGS[61]));
		// keyType and commMode are inherited session fields. keyType is also handed to
		// computeSessionKey and deriveSessionKeys later in this method.
		keyType=keyStore.getKeyEntry(keyNo).getKeyType();

		// commMode drops to 0x00 for the whole handshake. It is set to commType.value only after
		// all three exchanges and checks pass, so a failed attempt leaves it at 0x00.
		commMode=(byte)0x00;
		
		// Only AES-128 and AES-192 are accepted, because deriveSessionKeys builds keys only for
		// these two types. Any other type raises SAMException with code 2.
		if(keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128 && keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192){
			throw new SAMException(decode((short) 1828, (byte) STRINGS[105], (byte) STRINGS[61]), 2);
		}
		if(key == null) {
			throw new NullPointerException(decode((short) 2110, (byte) STRINGS[519], (byte) -STRINGS[427]));
		}

		header[0] = (byte) 0x80;
		header[1] = (byte) 0xA4;
		header[2] = 0x00;
		header[3] = 0x00;
		header[4] = (byte)0x03; //Lc
		header[5] = (byte) keySetVersion;
		header[6] = (byte) keyVersion;
		header[7] = commType.value;
		header[8] = (byte)0x00; //Le
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2729, (byte) STRINGS[1070], (byte) STRINGS[674]));
		// scratch is an inherited 16-byte buffer. This method zero-fills it before each CMAC,
		// encryption and decryption step and on each status-error path.
		scratch = new byte[16];
		try{

			// First exchange: after a good status, the SAM must answer with exactly 12 bytes, or
			// SAMException with code 2 follows.
			SamCommand samCmd = new SamCommand(header);
			ResponseFrame resFrame = new ResponseFrame();
			respApdu = transceive(samCmd, resFrame);
			// On an error status, scratch is zeroed and both session keys are dropped, then the
			// SAMException is wrapped in SmartCardException with code 0. The second and third
			// exchanges repeat the same cleanup.
			try {
				verifyResponse(resFrame);
			} catch (SAMException e) {
				//If error found clear session derived keys and random number
				Arrays.fill(scratch, (byte)0x00);
				sessionKey = null;
				sessionKey2 = null;
				throw new SmartCardException(e, e.getMessage(), 0);
			}

			if(respApdu.length != 12) {
				throw new SAMException(decode((short) (offsetBase | 0x802), (byte) STRINGS[1070], (byte) STRINGS[71]), 2);
			}

			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 2219, (byte) STRINGS[475], (byte) STRINGS[674]) + Utilities.dumpBytes(respApdu));
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 1971, (byte) STRINGS[431], (byte) STRINGS[61]) + Utilities.dumpBytes(Utilities.append(randomA, commType.value)));
			// The CMAC input is the SAM's 12 bytes followed by the commType byte, 13 bytes in all,
			// before Utilities.addZeroPadding. The same wrappedCommand later feeds
			// computeSessionKey.
			wrappedCommand = Utilities.append(respApdu, commType.value);
			wrappedCommand = Utilities.addZeroPadding(wrappedCommand, 3);

			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 1094, (byte) STRINGS[2282], (byte) STRINGS[58]) + Utilities.dumpBytes(wrappedCommand));
			// sessionKey gets a copy of the stored key right before computeCmac. The same load
			// happens again before deriveSessionKeys calls encryptBlock. Arrays.copyOf keeps the
			// key store's own array out of the session field.
			Arrays.fill(scratch, (byte)0x00);
			sessionKey = Arrays.copyOf(key, key.length) ;
			NxpLogUtils.d(decode((short) 2381, (byte) STRINGS[125], (byte) STRINGS[71]), "" + sessionKey.length);
			// The reply check below compares 8 MAC bytes. If getOddBytes yields those 8 bytes, the
			// second command's Lc is 8 + 12 = 20.
			byte [] mac = computeCmac(wrappedCommand);
			//Truncate the CMAC to odd byte CMAC
			mac = Utilities.getOddBytes(mac);

			try {

				// Asks SecureRandom.getInstance for a named algorithm. If that algorithm is
				// missing, the default SecureRandom fills randomA and the fallback is only logged.
				SecureRandom secureRandom = SecureRandom.getInstance(decode((short) 1078, (byte) STRINGS[1425], (byte) STRINGS[71]));
				secureRandom.nextBytes(randomA);
			} catch ( NoSuchAlgorithmException e) {
				NxpLogUtils.v(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
						decode((short) 1965, (byte) STRINGS[70], (byte) STRINGS[163]));
				new SecureRandom().nextBytes(randomA);
			}

			exchangeHeader[0] = (byte) 0x80;
			exchangeHeader[1] = (byte) 0xA4;
			exchangeHeader[2] = 0x00;
			exchangeHeader[3] = 0x00;
			exchangeHeader[4] = (byte)(mac.length + 12); //Lc
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 3324, (byte) STRINGS[1070], (byte) STRINGS[674]));
			// Second command: exchangeHeader, the shortened MAC, the 12-byte randomA, then Le
			// 0x00.
			byte []apdu = Utilities.append(new byte[][]{
					exchangeHeader,
					mac,
					randomA,
					{(byte) 0x00}}); //Le
			samCmd = new SamCommand(apdu);
			resFrame = new ResponseFrame();
			respApdu = transceive(samCmd, resFrame);
			
			try {
				verifyResponse(resFrame);
			} catch (SAMException e) {
				//If Error then clear session keys and random numbers
				Arrays.fill(scratch, (byte)0x00);
				sessionKey = null;
				sessionKey2 = null;
				throw new SmartCardException(e, e.getMessage(), 0);
			}

			// The 24-byte reply holds an 8-byte MAC over randomA and commType in bytes 0..7. Bytes
			// 8..23 hold the SAM's encrypted 16-byte challenge.
			if(respApdu.length != 24) {
				throw new SAMException(decode((short) 2529, (byte) STRINGS[1387], (byte) STRINGS[71]), 2);
			}

			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) offsetBase, (byte) (STRINGS[0] + 1), (byte) STRINGS[674])+Utilities.dumpBytes(respApdu));
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 1971, (byte) STRINGS[431], (byte) STRINGS[61])+Utilities.dumpBytes(Utilities.append(randomA, commType.value)));

			//Check if the MAC is same as received
			mac = Utilities.getOddBytes(
					computeCmac(Utilities.addZeroPadding(
							Utilities.append(randomA, commType.value), 3)));
			// The MAC is recomputed over randomA followed by commType, padded like the first CMAC
			// input and still keyed from the stored key copy. A mismatch is logged and raises
			// SAMException with code 2.
			if(!Arrays.equals(mac, Arrays.copyOfRange(respApdu, 0, 8))){
				NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
						decode((short) 163, (byte) -STRINGS[1822], (byte) STRINGS[674]));
				throw new SAMException(decode((short) 163, (byte) -STRINGS[1822], (byte) STRINGS[674]), 2);
			}		
			//Compute SessionKey
			sessionKey = computeSessionKey(randomA, wrappedCommand, keyType);
			Arrays.fill(scratch, (byte)0x00);
			//Decrypt RndB
			byte [] rndB = Arrays.copyOfRange(respApdu, 8, respApdu.length);
			// rndB is the SAM's 16-byte challenge, decrypted from bytes 8..23 of the second reply.
			rndB = decryptBlock(rndB);
			// Same generator choice as for randomA, here producing the 16-byte randomB. The
			// fallback is logged at error level.
			try {

				SecureRandom secureRandom = SecureRandom.getInstance(decode((short) 1078, (byte) STRINGS[1425], (byte) STRINGS[71]));
				secureRandom.nextBytes(randomB);
			} catch ( NoSuchAlgorithmException e) {
				NxpLogUtils.e(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
						decode((short) 1965, (byte) STRINGS[70], (byte) STRINGS[163]));
				new SecureRandom().nextBytes(randomB);
			}
			// The payload is randomB followed by rndB rotated by Utilities.rotateTwoByteLeft: 16 +
			// 16 = 32 bytes. That is why Lc is set to 32 before the third command.
			byte [] encryptPayLoad = Utilities.append(randomB, Utilities.rotateTwoByteLeft(rndB));
			Arrays.fill(scratch, (byte)0x00);
			encryptPayLoad = encryptBlock(encryptPayLoad);
			exchangeHeader[4] = 32;
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 1180, (byte) STRINGS[1070], (byte) STRINGS[674]));
			// Third command: exchangeHeader with Lc 32, the encrypted 32-byte payload, then Le
			// 0x00.
			apdu = Utilities.append(new byte[][]{
					exchangeHeader,
					encryptPayLoad,
					{(byte) 0x00}}); //Le
			samCmd = new SamCommand(apdu);
			resFrame = new ResponseFrame();
			respApdu = transceive(samCmd, resFrame);
			try {
				verifyResponse(resFrame);
			} catch (SAMException e) {
				//Clear session keys
				Arrays.fill(scratch, (byte)0x00);
				sessionKey = null;
				sessionKey2 = null;
				throw new SmartCardException(e, e.getMessage(), 0);
			}

			// The final reply must be a single 16-byte block, decrypted under the key from
			// computeSessionKey.
			if(respApdu.length != 16){
				throw new SAMException(decode((short) (offsetBase | 0x802), (byte) STRINGS[1070], (byte) STRINGS[71]), 2);
			}
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 622, (byte) (STRINGS[0] + 1), (byte) STRINGS[674])+Utilities.dumpBytes(respApdu));

			Arrays.fill(scratch, (byte)0x00);
			byte [] cmdData = decryptBlock(respApdu);

			// Accepts only randomB rotated left by two bytes. cmdData[0..12] must equal
			// randomB[2..14], and cmdData[14] and cmdData[15] must equal randomB[0] and
			// randomB[1]. For randomB = 00 01 ... 0F, the SAM should return 02 03 ... 0F 00 01.
			if(!Arrays.equals(Arrays.copyOfRange(cmdData, 0, 13), Arrays.copyOfRange(randomB, 2, 15))){
				throw new SAMException(decode((short) 576, (byte) STRINGS[105], (byte) STRINGS[71]), 2);
			}
			if( (randomB[0] != cmdData[14]) || (randomB[1] != cmdData[15]))
				throw new SAMException(decode((short) 576, (byte) STRINGS[105], (byte) STRINGS[71]), 2);

			// Restores the stored key into sessionKey, because deriveSessionKeys encrypts its
			// blocks with encryptBlock and then overwrites sessionKey. The host's randomB is
			// passed as rndA, and the SAM's decrypted challenge as rndB.
			sessionKey = Arrays.copyOf(key, key.length) ;
			deriveSessionKeys(keyType, randomB, rndB);

		}catch(GeneralSecurityException e){
			// Cipher failures in any helper call become SmartCardException with code 1. Code 0 is
			// used for SAM status errors.
			throw new SmartCardException(e, e.getMessage(), 1);
		}
		// Success path: scratch is cleared, the inherited counter restarts at 0 for the new
		// session, and commMode takes the negotiated protection level.
		Arrays.fill(scratch, (byte)0x00);
		counter = 0;	
		commMode = commType.value;
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2269, (byte) STRINGS[2819], (byte) STRINGS[7]));

	}

	/**
	 * Passes every argument unchanged to the SamBase implementation.
	 */
	@Override
	public void changeKeyEntry(int keySetNo, int authKeyNo, int modifyKey, byte extSetFlag, byte[] changeKeyEnum,
			byte verSetFlag, byte newKeyVersion, byte verKeySetNo, byte verkeyNo, byte[] keyBlockReference,
			byte[] extraData, byte cmdBehaviour) throws GeneralSecurityException, SmartCardException {
		super.changeKeyEntry(keySetNo, authKeyNo, modifyKey, extSetFlag, changeKeyEnum, verSetFlag, newKeyVersion, verKeySetNo, verkeyNo,
				keyBlockReference, extraData, cmdBehaviour);			
	}

	/**
	 * Builds 16-byte derivation blocks from the two challenges and encrypts them with encryptBlock
	 * under the key in sessionKey on entry. AES-128 yields two 16-byte keys and AES-192 two
	 * 24-byte keys; the first goes to sessionKey, the second to sessionKey2. Indices up to 15 are
	 * read, so both arrays need at least 16 bytes. For any other key type, sessionKey becomes null
	 * and sessionKey2 is left as it was.
	 */
	private void deriveSessionKeys(IKeyConstants.KeyType keytype, byte[] rndA, byte[] rndB) throws GeneralSecurityException, SAMException{
		byte [] derivedKey = null;
		byte [] sv1 = new byte[16];
		byte [] sv2 = new byte[16];
		byte [] sv3 = new byte[16];
		byte [] sv4 = new byte[16];

		// sv1 takes rndA[11..15], rndB[11..15] and rndA[4..8] in bytes 0..14. The loop then XORs
		// bytes 10..15 with rndB[4..9], and byte 15 is later overwritten by the type constant.
		System.arraycopy(rndA, 11, sv1, 0, 5);
		System.arraycopy(rndB, 11, sv1, 5, 5);
		System.arraycopy(rndA, 4, sv1, 10, 5);
		for(int i=4;i<=9;i++){
			sv1[i+6] ^= rndB[i];
		}
		// sv3 follows the same pattern shifted: rndA[7..11], rndB[7..11], rndA[0..4], with bytes
		// 10..15 XORed by rndB[0..5].
		System.arraycopy(rndA, 7, sv3, 0, 5);
		System.arraycopy(rndB, 7, sv3, 5, 5);
		System.arraycopy(rndA, 0, sv3, 10, 5);
		for(int i=0;i<=5;i++){
			sv3[i+10] ^= rndB[i];
		}
		// scratch is reset once before all the derivation encryptions of this call.
		scratch = new byte[16];
		// AES-128: the last byte is 0x81 in the block for sessionKey and 0x82 in the block for
		// sessionKey2. Each key is one encrypted block.
		if(keytype == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128){
			sv1[15] = (byte)0x81;
			sv3[15] = (byte)0x82;
			derivedKey = encryptBlock(sv1);
			sessionKey2 = encryptBlock(sv3);
		}else if(keytype == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192){
			// AES-192 uses 0x83 and 0x85 for sv1 and sv3. It builds two more blocks, sv2 (0x84)
			// and sv4 (0x86), to supply the extra 8 bytes of each 24-byte key.
			sv1[15] = (byte)0x83;
			sv3[15] = (byte)0x85;
			// sv2 takes rndA[10..14], rndB[10..14] and rndA[5..9], with bytes 10..15 XORed by
			// rndB[5..10].
			System.arraycopy(rndA, 10, sv2, 0, 5);
			System.arraycopy(rndB, 10, sv2, 5, 5);
			System.arraycopy(rndA, 5, sv2, 10, 5);
			for(int i=5;i<=10;i++){
				sv2[i+5] ^= rndB[i];
			}
			sv2[15] = (byte)0x84;
			// sv4 takes rndA[6..10], rndB[6..10] and rndA[1..5], with bytes 10..15 XORed by
			// rndB[1..6].
			System.arraycopy(rndA, 6, sv4, 0, 5);
			System.arraycopy(rndB, 6, sv4, 5, 5);
			System.arraycopy(rndA, 1, sv4, 10, 5);
			for(int i=1;i<=6;i++){
				sv4[i+9] ^= rndB[i];
			}
			sv4[15] = (byte)0x86;
			byte[] enc1 = encryptBlock(sv1);
			byte[] enc2 = encryptBlock(sv2);
			byte[] enc3 = encryptBlock(sv3);
			byte[] enc4 = encryptBlock(sv4);
			// 24-byte keys: two blocks overlapping by 8 bytes, the overlap XORed
			derivedKey = new byte[24];
			// derivedKey bytes 0..15 come from enc1. Bytes 8..15 are then XORed with enc2[0..7],
			// and enc2[8..15] fill bytes 16..23. For example, enc1[8] = 0x0F and enc2[0] = 0xF0
			// give derivedKey[8] = 0xFF.
			System.arraycopy(enc1, 0, derivedKey, 0, 16);
			for(int i=0;i<=7;i++){
				derivedKey[i+8] ^= enc2[i];
			}
			System.arraycopy(enc2, 8, derivedKey, 16, 8);
			// sessionKey2 is assembled the same way from enc3 and enc4.
			sessionKey2 = new byte[24];
			System.arraycopy(enc3, 0, sessionKey2, 0, 16);
			for(int i=0;i<=7;i++){
				sessionKey2[i+8] ^= enc4[i];
			}
			System.arraycopy(enc4, 8, sessionKey2, 16, 8);
		}
		// sessionKey is assigned last, so every encryptBlock call above ran under the key present
		// on entry.
		sessionKey = derivedKey;
	}


	/**
	 * Authentication command for MIFARE cards, first part.
	 *
	 * @param commMode communication mode of card
	 * @param uid
	 * @param VCID
	 * @param VCTID
	 * @param authType 0x0A or 0x0B
	 * @param keyNo
	 * @param Capdu2
	 * @param encAdministration sent only when commMode is 0x01
	 * @return response of the SAM (9 bytes)
	 * @throws IOException
	 * @throws SAMException
	 */
	public final byte[] authenticateMFpart1(byte commMode , byte[] uid , int VCID , int VCTID ,  int authType , int keyNo , byte[] Capdu2, int encAdministration) 
			throws IOException, SAMException {

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2951, (byte) STRINGS[71], (byte) STRINGS[7]) + commMode +
				decode((short) 2975, (byte) STRINGS[334], (byte) STRINGS[3]) + Utilities.dumpBytes(uid)
				+ decode((short) 990, (byte) STRINGS[431], (byte) STRINGS[347]) + VCID);

		// Header: CLA 0x80, INS 0x1C, P1 and P2 0, and a fixed Lc. It is 0x0E when commMode is
		// 0x01, for the extra encAdministration byte, and 0x0D otherwise. Lc is not computed from
		// the inputs, so uid and Capdu2 together must fill 13 - 4 = 9 bytes for it to match.
		byte[] header = new byte[5];
		byte[] cmdData = new byte[4];
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x1C;
		header[2] = 0;
		header[3] = 0;
		if(commMode==(byte)0x01)
		header[4] = (byte)0x0E;
		else
		header[4] = (byte)0x0D;
		// The four fixed data bytes are VCID, VCTID, the authentication type and the key number,
		// each truncated to a byte.
		cmdData[0]=(byte) VCID;
		cmdData[1]=(byte)VCTID;
		// authType is checked before anything is sent. Values other than 0x0A and 0x0B raise
		// IOException.
		if(authType == 0X0A)
			cmdData[2]=(byte)0x0A;
		else if (authType == 0X0B)
			cmdData[2]=(byte)0x0B;
		else{
			throw new IOException(decode((short) 2586, (byte) (STRINGS[0] + 1), (byte) STRINGS[1961]));
		}
		cmdData[3]=(byte)keyNo;
		// Data order: uid, the four bytes above, Capdu2, then encAdministration only in commMode
		// 0x01, and finally Le 0x00.
		byte[]apdu = Utilities.append(new byte[][]{header,uid,cmdData,Capdu2});
		if(commMode==(byte)0x01)
			apdu=Utilities.append(apdu, (byte)encAdministration);
		apdu=Utilities.append(apdu,	(byte)0x00);
		SamCommand samCmd = new SamCommand(apdu);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] respApdu = transceive(samCmd, resFrame);
		// The reply is logged before its status is checked. After a good status it must be exactly
		// 9 bytes, or IOException is thrown.
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 845, (byte) STRINGS[486], (byte) (STRINGS[71] - 1)) +Utilities.dumpBytes(respApdu));
		verifyResponse(resFrame);
		if(respApdu.length != 9) {
			throw new IOException(decode((short) 742, (byte) (STRINGS[2282] - 1), (byte) STRINGS[1961]));
		}

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 791, (byte) STRINGS[71], (byte) STRINGS[7]));
		return respApdu;
	}
	/**
	 * Second MF step: sends commandData through the SamCommand constructor that takes 0x1C (the
	 * INS of part 1) and 0x05. Nothing is returned, so success only means that verifyResponse did
	 * not throw.
	 */
	public final void authenticateMFpart2(byte[] commandData) throws SAMException {
		SamCommand samCmd = new SamCommand((byte) 0x1C, (byte) 0x05, commandData);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] respApdu =  transceive(samCmd, resFrame);
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]), ""+Utilities.dumpBytes(respApdu));
		verifyResponse(resFrame);
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) STRINGS[144], (byte) STRINGS[71], (byte) STRINGS[7]));

	}
	/**
	 * Builds INS 0xC5 with an 8-byte header. Its last three bytes are keyVersion, keyNo and
	 * sessionKeyType, so Lc always counts those three. cmdHeader is tested by equality, not as bit
	 * flags, so a combined value such as 0x03 matches none of the specific cases and is framed
	 * like an unknown value.
	 */
	public final void changeKeyMifare(int cmdHeader , int keyVersion , int keyNo , int sessionKeyType,byte[] uid, byte[] key, int encAdministration, byte[] plainData) throws SAMException{
			byte[] header = new byte[8];
			header[0] = (byte) 0x80;
			header[1] = (byte) 0xC5;
			header[2]=0;
			header[3]=0;
			header[4]=0;
			header[5] = (byte)keyVersion;
			header[6] = (byte)keyNo;
			header[7] = (byte)sessionKeyType;
			// 0x02 and 0x04 each set their own bit in P1 and preset Lc to 5, for the key and
			// encAdministration appended below.
			if(cmdHeader==0x02)
			{
			header[2]|=0x02;
			header[4]=5;
			}
			if(cmdHeader==0x04){
			header[2]|=0x04;
			header[4]=5;
			}
			byte[] apdu;
			// 0x08 sets only bit 0x01 in P2 and otherwise follows the default framing.
			if(cmdHeader==0x08)
			header[3]|=0x01;
			// 0x01 sends just the three header-borne bytes with Lc 3. Every other value adds 7 to
			// Lc and appends uid, so with Lc 7 (3 + uid) the uid must be 4 bytes. For 0x02 this
			// gives 5 + 7 = 12.
			if(cmdHeader==0x01){
			header[4]+=3;
			apdu = header;
			}else{
			header[4]+=7;
			apdu = Utilities.append(header, uid);
			}
			// Key and encAdministration are appended only when P1 got a bit, that is for cmdHeader
			// 0x02 or 0x04. They then fill 12 - 7 = 5 bytes of Lc, so the key must be 4 bytes.
			if(header[2]!=0)
			{
			apdu = Utilities.append(Utilities.append(apdu, key), (byte) encAdministration);
			}
			// Le 0x00 is appended last. The reply is only logged and status-checked, and the
			// method returns nothing.
			SamCommand samCmd = new SamCommand(Utilities.append(apdu, (byte) 0x00));
			ResponseFrame resFrame = new ResponseFrame();
			byte[] respApdu=transceive(samCmd, resFrame);
		
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 1022, (byte) STRINGS[355], (byte) (STRINGS[71] - 1))+Utilities.dumpBytes(respApdu));
			verifyResponse(resFrame);
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 2062, (byte) STRINGS[475], (byte) STRINGS[355]));
	}

	/**
	 * Sends INS 0xA3 with the key number and status code in the header, followed by serialNum and
	 * optional cmdData, and returns the SAM's reply. Lc assumes serialNum is 22 bytes when
	 * cmdHeader bit 0x02 is set and 16 bytes otherwise: cmdHeader 0x02 without cmdData gives Lc 22
	 * + 2 = 24. The inherited mfpKeyNo is stored before sending, so it changes even when the
	 * command fails.
	 */
	@Override
	public final byte[] authenticateMfPlusPart1(byte cmdHeader, int KeyNo, int satusCode, byte[] serialNum,
			byte[] cmdData) throws SAMException {
		byte[] header = new byte[7];
		byte[] apdu;
		mfpKeyNo = KeyNo;
		int cmdDataLength = cmdData != null ? cmdData.length : 0;
		int wrappedCapDu1Length = ((cmdHeader & 0x02) == 0x02) ? 22 : 16;
		header[0] = (byte) 0x80;
		header[1] = (byte) 0xA3;
		header[2] = (byte) 0;
		header[3] = (byte) (0);
		header[4] = (byte) (wrappedCapDu1Length + 2 + cmdDataLength);
		header[5] = (byte) KeyNo;
		header[6] = (byte) satusCode;


		// P1 bits come from the inputs: 0x01 when cmdData is present, 0x02 when cmdHeader bit 0x01
		// is clear, 0x04 from cmdHeader bit 0x04, and 0x0C from cmdHeader bit 0x08. For example,
		// cmdHeader 0x0A with 3 bytes of cmdData gives P1 0x01 | 0x02 | 0x0C = 0x0F and Lc 22 + 2
		// + 3 = 27.
		if (cmdDataLength != 0){
			header[2] |= 1;
		}
		if ((cmdHeader & 1) != 1){
			header[2] |= 2;
		}
		if ((cmdHeader & 4) == 4){
			header[2] |= 4;
		}
		if ((cmdHeader & 8) == 8)	{
			header[2] |= 12;
		}
		// Le 0x00 always ends the command: after cmdData when it is non-null, otherwise right
		// after serialNum.
		if(cmdData != null){
			apdu = Utilities.append(new byte[][]{header, serialNum, Utilities.append(cmdData, (byte)0x00)});
		}
		else{
			apdu = Utilities.append(header, Utilities.append(serialNum, (byte)0x00));
		}
		SamCommand samCmd = new SamCommand(apdu);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] respApdu = transceive(samCmd, resFrame);
		int respApduLength = respApdu.length;

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]), ""+Utilities.dumpBytes(respApdu));
		verifyResponse(resFrame);
		// The expected reply length follows the same bit that chose the serial length: 40 bytes
		// with bit 0x02, 32 without. Anything else raises SAMException with code 2. The copy
		// returns a fresh array of the same bytes.
		if ((cmdHeader & 2) == 2){
			if (respApduLength != 40) {
				throw new SAMException(decode((short) 663, (byte) STRINGS[475], (byte) STRINGS[71]), 2);
			}
			wrappedCapDu1Length = 40;
			byte[] ReplyEncrypCapDu1 = new byte[wrappedCapDu1Length];
			System.arraycopy(respApdu, 0, ReplyEncrypCapDu1, 0, respApduLength);
			respApdu = ReplyEncrypCapDu1;
		}
		else{ 
			if (respApduLength != 32) {
				throw new SAMException(decode((short) 663, (byte) STRINGS[475], (byte) STRINGS[71]), 2);
			}
			wrappedCapDu1Length = 32;
			byte[] ReplyEncrypCapDu1 = new byte[wrappedCapDu1Length];
			System.arraycopy(respApdu, 0, ReplyEncrypCapDu1, 0, respApduLength);
			respApdu = ReplyEncrypCapDu1;	
		}
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 3237, (byte) (STRINGS[71] - 1), (byte) STRINGS[7]));
		return respApdu;
	}

	/**
	 * Sends the card's answer with INS 0xA3, P1 0 and Lc equal to its length, without Le. An empty
	 * reply, or a 12-byte reply to a 32-byte input, counts as success and sets the inherited
	 * authenticated flag. The 12-byte reply is split into pdCap2 and pcdCap2Out. Any other reply
	 * raises SAMException with code 0 and leaves authenticated untouched.
	 */
	@Override
	public final void authenticateMfPlusPart2(byte[] serialNum) throws SAMException {
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 430, (byte) -STRINGS[1822], (byte) STRINGS[7]) + Utilities.dumpBytes(serialNum));
		int LenSerialNum = serialNum.length;
		byte[] header = new byte[5];
		byte[] apdu;
		header[0] = (byte) 0x80;
		header[1] = (byte) 0xA3;
		header[2] = (byte) 0;
		header[3] = (byte) (0);
		header[4] = (byte) (LenSerialNum);
		apdu = Utilities.append(header, Utilities.append(serialNum, (byte)0x00));
		SamCommand samCmd = new SamCommand(apdu);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] respApdu = transceive(samCmd, resFrame);
		int respApduLength = respApdu.length;

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]), ""+Utilities.dumpBytes(respApdu));
		verifyResponse(resFrame);
		if (respApduLength != 0) {
			if(respApduLength == 12 && LenSerialNum == 32){
				byte[] ReplyEncrypCapDu1 = new byte[6];
				System.arraycopy(respApdu, 0, ReplyEncrypCapDu1, 0, 6);
				pdCap2 = ReplyEncrypCapDu1;
				NxpLogUtils.i(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
						decode((short) 1057, (byte) (STRINGS[2282] + 1), (byte) STRINGS[1070]) + Utilities.dumpBytes(pdCap2));
				ReplyEncrypCapDu1 = new byte[6];
				System.arraycopy(respApdu, 6, ReplyEncrypCapDu1, 0, 6);
				pcdCap2Out = ReplyEncrypCapDu1;
				NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
						decode((short) 1042, (byte) STRINGS[2527], (byte) STRINGS[1070]) + Utilities.dumpBytes(pcdCap2Out));
			}else{
				throw new SAMException(decode((short) 942, (byte) STRINGS[3], (byte) STRINGS[71]), 0);
			}
		}
		authenticated = true;
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2246, (byte) (STRINGS[71] - 1), (byte) STRINGS[7]));
	}
	/**
	 * Wraps a MF Plus read command or response in INS 0x33 and returns the SAM's output unchanged.
	 * When cmdHeader bit 0x40 is clear, P1 takes bit 0x01 from cmdHeader bit 0x04 and bit 0x02
	 * from bit 0x08, so 0x0C gives P1 0x03. Lc is command.length cast to a byte, which wraps at
	 * 256 bytes and above. Le 0x00 is always appended.
	 */
	@Override
	public byte[] combinedReadMfPlus(byte cmdHeader, byte[] command) throws SAMException {
		byte[] header = new byte[5];
		int lenCmdData = command.length;
		byte[] wrappedCmdData;

		if((cmdHeader & 0x40) != (byte) 0x40){
			header[0] = (byte) 0x80;
			header[1] = (byte) 0x33;
			header[2] = (byte) 0;
			if((cmdHeader & 4) ==  0x04){
				header[2] |= 1;
			}		
			if((cmdHeader & 8) ==  0x08){
				header[2] |= 2;
			}			
			header[3] = (byte) 0;
			header[4] = (byte) lenCmdData;
		}
		
		wrappedCmdData = Utilities.append(command, (byte)0x00);
		byte []apdu = Utilities.append(new byte[][]{
				header, //Lc
				wrappedCmdData});
		SamCommand samCmd = new SamCommand(apdu);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] respApdu = transceive(samCmd,resFrame);
		verifyResponse(resFrame);
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1012, (byte) STRINGS[475], (byte) STRINGS[355]));
		return respApdu;
	}


	/**
	 * Like combinedReadMfPlus but with INS 0x34. Only cmdHeader bit 0x04 maps into P1, as bit
	 * 0x01.
	 */
	@Override
	public byte[] combinedWriteMfPlus(byte cmdHeader, byte[] command) throws SAMException {
		byte[] header = new byte[5];
		int lenCmdData = command.length;

		if((cmdHeader & 0x40) != (byte) 0x40){
			header[0] = (byte) 0x80;
			header[1] = (byte) 0x34;
			header[2] = (byte) 0;
			if((cmdHeader & 0x04) ==  0x04){
				header[2] |= 1;
			}			
			header[3] = (byte) 0;
			header[4] = (byte) lenCmdData;
		}
		// cmdHeader is sign-extended to int, so masking with ~0x7F yields 0xFFFFFF80, which equals
		// (byte)0x80, exactly when bit 0x80 is set. For example, 0x84 raises SAMException with
		// code 2 before anything is sent, while 0x04 gives 0 and passes.
		if((cmdHeader & ~0x7F) == (byte)0x80){
			throw new SAMException(decode((short) 2972, (byte) STRINGS[689], (byte) STRINGS[125]), 2);
		}
		byte []apdu = Utilities.append(new byte[][]{
				header,//Lc
				command,
				{0x00}
		});
		SamCommand samCmd = new SamCommand(apdu);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] respApdu = transceive(samCmd,resFrame);
		verifyResponse(resFrame);
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) (offsetBase | 0xb00), (byte) STRINGS[2819], (byte) STRINGS[355]));
		return respApdu;
	}

	/**
	 * First step of a MF Plus key change with INS 0x35. Five plain bytes are always sent:
	 * cmdHeader, the KeyNo low byte, the KeyNo high byte, sessKeyType and KeyVerNum. cmdData
	 * follows when non-empty, and P1 bit 0x02 is then set. Lc is the cmdData length + 5: KeyNo
	 * 0x4001 with 3 bytes of cmdData sends 0x01, 0x40 and Lc 8. The reply is returned without a
	 * length check.
	 */
	@Override
	public byte[] changeKeyMfPlusPart1(byte cmdHeader, int KeyNo, int sessKeyType, int KeyVerNum, byte[] cmdData)
			throws SAMException {
		byte[] apdu;
		byte[] wrappedCmdData;
		int lenCmdData = 0;
		lenCmdData = cmdData != null ? cmdData.length : 0;
		byte[] header = new byte[5];
		byte[] plainData = new byte[5];
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x35;
		header[2] = (byte) 0;
		header[3] = (byte) (0x00);
		header[4] = (byte) (lenCmdData+5);
		if(lenCmdData != 0){
			header[2] |= 2;
		}
		plainData[0] = cmdHeader;
		plainData[1] = (byte) KeyNo;
		plainData[2] = (byte) (KeyNo >> 8);
		plainData[3] = (byte) sessKeyType;
		plainData[4] = (byte) KeyVerNum;
		byte[] respApdu = null;

		// Both branches send the header, the plain bytes and Le 0x00. They differ only in whether
		// cmdData sits between the plain bytes and Le.
		if(lenCmdData !=0){
			wrappedCmdData = Utilities.append(cmdData, (byte)0x00);
			apdu = Utilities.append(new byte[][]{
					header, //Lc
					plainData, //Plain Data
					wrappedCmdData});
			SamCommand samCmd = new SamCommand(apdu);
			ResponseFrame resFrame = new ResponseFrame();
			respApdu = transceive(samCmd, resFrame);
			verifyResponse(resFrame);
		}
		else{
			wrappedCmdData = Utilities.append(plainData, (byte)0x00);
			apdu = Utilities.append(new byte[][]{
					header, //Lc
					wrappedCmdData});
			SamCommand samCmd = new SamCommand(apdu);
			ResponseFrame resFrame = new ResponseFrame();
			respApdu = transceive(samCmd, resFrame);
			verifyResponse(resFrame);
		}
		return respApdu;
	}	
	/**
	 * Second step, INS 0x35 with P1 0x01: forwards cmdData with Lc set to its length and Le 0x00.
	 * The reply is logged and status-checked but not returned.
	 */
	@Override
	public void changeKeyMfPlusPart2(byte[] cmdData) throws SAMException {
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 604, (byte) -STRINGS[1822], (byte) STRINGS[355]) + Utilities.dumpBytes(cmdData));
		int CmdDataLen = 0;
		CmdDataLen = cmdData != null ? cmdData.length : 0;
		byte[] header = new byte[5];
		byte[] apdu;
		byte[] respApdu;
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x35;
		header[2] = (byte) 0x01;
		header[3] = (byte) (0x00);
		header[4] = (byte) CmdDataLen;
		apdu = Utilities.append(new byte[][]{
				header, //Lc
				cmdData,
				{0x00}});
		SamCommand samCmd = new SamCommand(apdu);
		ResponseFrame resFrame = new ResponseFrame();
		respApdu = transceive(samCmd, resFrame);
		verifyResponse(resFrame);
		NxpLogUtils.i(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 604, (byte) -STRINGS[1822], (byte) STRINGS[355]) + Utilities.dumpBytes(respApdu));
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 376, (byte) STRINGS[3], (byte) STRINGS[355]));
	}

	/**
	 * Same OR combination as getExtSetFlag: 0x02 and 0x10 give 0x12, and no arguments give 0x00.
	 */
	@Override
	public final byte getPiccAuthModeFlag(byte...authModeFlag){
		byte flag = 0;
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1265, (byte) STRINGS[657], (byte) STRINGS[431]) + authModeFlag.length);
		for(int i =0;i<authModeFlag.length;i++){
			flag = (byte) (flag | authModeFlag[i]);			
		}

		return flag;
	}
	/**
	 * Authenticates a PICC or part thereof
	 *
	 * @param authType type of auth 
	 * @param keyNum the key number
	 * @param keySetNumber
	 * @param authData the authentication data
	 * @param authMode sent only when authType is 0x01
	 * @return response of the SAM (16 or 32 bytes)
	 * @throws SAMException in case of error response from SAM or wrong response length
	 */
	@Override
	public byte[] authenticatePICCPart1(byte authType, int keyNum, int keySetNumber, byte[] authData, byte[] authMode) throws SAMException {


		byte[] header = new byte[5];
		byte[] apdu;
		int authDataLength=0;
		int authModeFlagLen=0 ;
		byte [] keyNoKyeSetNo = new byte[2];

		if(authData != null)
			authDataLength = authData.length;
		if(authMode != null)
			authModeFlagLen = authMode.length;

		// Header: INS 0x0A, P1 authType, Lc = authData length + 2 key bytes + authMode length. For
		// example, 16 bytes of authData and a 1-byte authMode give Lc 19.
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x0A;
		header[2] = authType;
		header[3] = (byte)0;
		header[4] = (byte)(authDataLength+2+authModeFlagLen);
		// The key number comes before the key set number here, the reverse of
		// isoAuthenticatePICCPart1.
		keyNoKyeSetNo[0] = (byte)keyNum;
		keyNoKyeSetNo[1] = (byte)keySetNumber;

		byte [] respApdu = null;

		// authMode is sent only for authType 0x01 with a non-empty authMode. Lc counts authMode
		// whenever it is non-null, so callers pass null authMode for other auth types to keep Lc
		// equal to the data sent.
		if(authType == (byte)0x01 && authModeFlagLen != 0)
		{
			apdu = Utilities.append(new byte[][]{header,
					keyNoKyeSetNo,
					authData,authMode,
					{(byte) 0x00}});

			SamCommand samCmd = new SamCommand(apdu);
			ResponseFrame resFrame = new ResponseFrame();
			respApdu = transceive(samCmd, resFrame);

			verifyResponse(resFrame);
		}
		else
		{
			apdu = Utilities.append(new byte[][]{header,
					keyNoKyeSetNo,
					authData,
					{(byte) 0x00}});

			SamCommand samCmd = new SamCommand(apdu);
			ResponseFrame resFrame = new ResponseFrame();
			respApdu = transceive(samCmd, resFrame);			
			verifyResponse(resFrame);
		}

		// The status is checked first. A good status with a reply of neither 16 nor 32 bytes
		// raises SAMException with code 2.
		if((respApdu.length != 16) && (respApdu.length != 32))
		{
			throw new SAMException(decode((short) 837, (byte) STRINGS[674], (byte) STRINGS[71]), 2);
		}
		return respApdu;
	}

	/**
	 * Second part of the PICC authentication.
	 * @param encryptedPcdCap2
	 * @throws SAMException
	 */
	@Override
	public void authenticatePICCPart2(byte[] encryptedPcdCap2) throws SAMException
	{
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2479, (byte) STRINGS[2527], (byte) STRINGS[7]) + Utilities.dumpBytes(encryptedPcdCap2));
		byte []apdu;
		byte[] header = new byte[5];
		int dataLength= 0;
		// A null encryptedPcdCap2 gives Lc 0. The command carries no Le byte, and the reply is
		// only logged, not returned.
		if(encryptedPcdCap2 != null)
		dataLength = encryptedPcdCap2.length;

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x0A;
		header[2] = 0x00;
		header[3] = (byte)0;
		header[4] = (byte)(dataLength);


		apdu = Utilities.append(header, encryptedPcdCap2);

		SamCommand samCmd = new SamCommand(apdu);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] respApdu = transceive(samCmd, resFrame);

		verifyResponse(resFrame);
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2479, (byte) STRINGS[2527], (byte) STRINGS[7]) +Utilities.dumpBytes(respApdu));
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1725, (byte) -STRINGS[1822], (byte) STRINGS[7]));
	}
	
	
	/**
	 * ISO authentication command, first part.
	 * @param cmdHeader
	 * @param keySetNumber
	 * @param keyNum the key number
	 * @param PCDCap2
	 * @param encCmdData sent only when cmdHeader is 0x01
	 * @return response of the SAM (24 or 48 bytes)
	 * @throws SAMException in case of error response from SAM or wrong response length
	 */
	@Override
	public byte[] isoAuthenticatePICCPart1(int cmdHeader, int keySetNumber,int keyNum, byte[] PCDCap2, byte[] encCmdData) throws SAMException {
		// Null inputs count as zero length. Lc = PCDCap2 length + 2 + encCmdData length, for
		// example 6 + 2 + 0 = 8.
		int encCmdDataLength = encCmdData != null ? encCmdData.length :0;
		int pcdCap2Length = PCDCap2 != null ? PCDCap2.length : 0;
		byte[] header = new byte[5];
		byte[] apdu;
		byte [] keyNoKyeSetNo = new byte[2];
		header[0] = (byte) 0x80;
		// INS 0x8E. P1 is the caller's cmdHeader truncated to a byte.
		header[1] = (byte) 0x8E;
		header[2] = (byte) cmdHeader;
		header[3] = (byte)(0);
		header[4] = (byte)(pcdCap2Length+2+encCmdDataLength);
		// The key set number comes before the key number here.
		keyNoKyeSetNo[0] = (byte)keySetNumber;
		keyNoKyeSetNo[1] = (byte)keyNum;
		byte [] respApdu = null;
		// encCmdData goes before PCDCap2, and only for cmdHeader 0x01 with non-empty encCmdData.
		// Lc counts it whenever it is non-null, so callers pass null in other cases.
		if(cmdHeader == 0x01 && encCmdDataLength != 0)
		{
			apdu = Utilities.append(new byte[][]{
					header ,keyNoKyeSetNo, encCmdData, PCDCap2,{0x00}});
			SamCommand samCmd = new SamCommand(apdu);
			ResponseFrame resFrame = new ResponseFrame();
			respApdu = transceive(samCmd, resFrame);
			verifyResponse(resFrame);
		}
		else
		{
			apdu = Utilities.append(new byte[][]{
					header,keyNoKyeSetNo,PCDCap2,{0x00}});
			SamCommand samCmd = new SamCommand(apdu);
			ResponseFrame resFrame = new ResponseFrame();
			respApdu = transceive(samCmd, resFrame);
			verifyResponse(resFrame);
		}
		// Valid replies are 24 or 48 bytes. Other lengths raise SAMException with code 2 after the
		// status check.
		if((respApdu.length != 24) && (respApdu.length != 48))
		{
			throw new SAMException(decode((short) 837, (byte) STRINGS[674], (byte) STRINGS[71]), 2);
		}
		return respApdu;
	}
	/**
	 * ISO authentication command, second part.
	 * @param encryptedPcdCap2
	 * @throws SAMException
	 */
	@Override
	public void  isoAuthenticatePICCPart2(byte[] encryptedPcdCap2) throws SAMException {
		byte []apdu;
		byte[] header = new byte[5];
		int dataLength= 0;
		// Same framing as authenticatePICCPart2 but with INS 0x8E: Lc is the data length (0 for
		// null) and no Le is appended.
		if(encryptedPcdCap2 != null)
		dataLength = encryptedPcdCap2.length;

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x8E;
		header[2] = 0x00;
		header[3] = (byte)0;
		header[4] = (byte)(dataLength);


		apdu = Utilities.append(header, encryptedPcdCap2);

		SamCommand samCmd = new SamCommand(apdu);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] respApdu = transceive(samCmd, resFrame);

		verifyResponse(resFrame);
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2479, (byte) STRINGS[2527], (byte) STRINGS[7]) +Utilities.dumpBytes(respApdu));
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 461, (byte) STRINGS[513], (byte) -STRINGS[427]));
	}
	/**
	 * Return the Key Comparison Method through bit flags 	
	 * @param keyCompFlag flags to be or'ed
	 * @return comparison method
	 * @see ISamAV2
	 */
	@Override
	public final byte getPiccKeyCompMethod(byte... keyCompFlag){
		byte flag = 0;
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2872, (byte) STRINGS[651], (byte) STRINGS[371]) + keyCompFlag.length);
		// Duplicates and an empty list behave as in getExtSetFlag: 0x01 and 0x08 give 0x09.
		for(int i =0;i<keyCompFlag.length;i++){
			flag = (byte) (flag | keyCompFlag[i]);
			
		}
		return flag;
	}
	/**
	 * Define the key config of the PICC. 	
	 * @param accessrights lower four bits are used
	 * @param keyConfigChangeableFlag sets bit 0x10 when true
	 * @return Key Config byte
	 */
	
	@Override
	public final byte getPiccKeyConfig(byte accessrights, boolean keyConfigChangeableFlag){
		byte keyConfig = 0; 
		// Only the low nibble of accessrights survives: 0x2F gives 0x0F, and 0x1F once the
		// changeable flag adds 0x10.
		keyConfig = (byte) (accessrights & (byte)0xf);
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1636, (byte) STRINGS[519], (byte) STRINGS[431])+accessrights
				+decode((short) 2680, (byte) STRINGS[2819], (byte) STRINGS[73])+keyConfigChangeableFlag);
		if (keyConfigChangeableFlag ){
			keyConfig |= 0x10 ;
		}
		return keyConfig;
	}
	/**
	 * Changes the key in the specified slot
	 *
	 * @param keyNum the key number
	 * @param keyVer the key version
	 * @param cmdHeaderStr command header 
	 * @param compMethod the Key Compare Method
	 * @param keyNoUsed
	 * @param desKeyType
	 * @param newKeyData
	 * @return response of the SAM
	 * @throws SAMException in case of error response from SAM or a response longer than 32 bytes
	 */
	@Override
	public byte[] changeKeyPICC(int keyNum,int keyVer,int cmdHeaderStr,int compMethod,int keyNoUsed,int desKeyType,byte[] newKeyData)throws SAMException{
		
			// Null newKeyData gives Lc 4, for the four parameter bytes alone.
			int cmdData = 0;
			cmdData = newKeyData != null ? newKeyData.length:0;
			byte[] header = new byte[5];
			byte[] KeyNo_KeyVer = new byte[4];
			byte[] respApdu;
			byte[] apdu;
			header[0] = (byte) 0x80;
			// INS 0xC4 carries keyNum and keyVer in P1 and P2, each truncated to a byte. The data
			// starts with cmdHeaderStr, compMethod, keyNoUsed and desKeyType.
			header[1] = (byte) 0xC4;
			header[2] = (byte) keyNum;
			header[3] = (byte) keyVer;
			header[4] = (byte)(4 + cmdData);
			KeyNo_KeyVer[0] = (byte) cmdHeaderStr;
			KeyNo_KeyVer[1] = (byte) compMethod;
			KeyNo_KeyVer[2] = (byte) keyNoUsed;
			KeyNo_KeyVer[3] = (byte) desKeyType;
			// Both branches build the same frame. The else branch runs when newKeyData is empty or
			// null.
			if(cmdData != 0)
			{
				apdu = Utilities.append(new byte[][]{header,
					KeyNo_KeyVer,
					newKeyData,
					{(byte) 0x00}});//Last byte for le
				SamCommand samCmd = new SamCommand(apdu);
				ResponseFrame resFrame = new ResponseFrame();
				respApdu = transceive(samCmd, resFrame);
				verifyResponse(resFrame);
			}
			else
			{
				apdu = Utilities.append(new byte[][]{header,//Lc
					KeyNo_KeyVer,
					newKeyData,
					{(byte) 0x00}});//Last byte for le
				SamCommand samCmd = new SamCommand(apdu);
				ResponseFrame resFrame = new ResponseFrame();
				respApdu = transceive(samCmd, resFrame);
				verifyResponse(resFrame);
			}
			// Replies up to 32 bytes, including empty ones, are returned. Longer replies raise
			// SAMException with code 2.
			if(respApdu.length > 32) {
				throw new SAMException(decode((short) 837, (byte) STRINGS[674], (byte) STRINGS[71]), 2);
			}
			return respApdu;
	}
	
	/**
	 * Dumps the secret key
	 *
	 * @param extSetFlag the extended settings flag
	 * @param keySetNo key set no
	 * @param keyNo key number
	 * @param encData data to be sent to sam; when present, flag 0x02 is added to extSetFlag
	 * @return response of the SAM
	 * @throws SAMException in case of error response from SAM
	 */
	public final byte[] dumpSecretKey(byte extSetFlag, int keySetNo, int keyNo, byte[] encData) throws SAMException{
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) (offsetBase | 0x300), (byte) STRINGS[2819], (byte) STRINGS[80])+extSetFlag
				+decode((short) 1838, (byte) STRINGS[355], (byte) STRINGS[73])+keySetNo
				+decode((short) 2331, (byte) STRINGS[80], (byte) STRINGS[73])+keyNo
				+decode((short) 176, (byte) STRINGS[222], (byte) STRINGS[73])+Utilities.dumpBytes(encData));
		// The 0x02 flag is ORed into this method's copy of extSetFlag, so it affects only this
		// command's P1.
		if(encData != null){
			extSetFlag |= (0x02);
		}	
		int dataLength = encData != null ? encData.length : 0;
		// Header: INS 0xD6, P1 extSetFlag, Lc = encData length + 2, then the key set number and
		// the key number. For example, 8 bytes of encData give Lc 10; without encData, Lc is 2.
		byte[] header = new byte[7];

		header[0] = (byte) 0x80;
		header[1] = (byte) 0xD6;
		header[2] = extSetFlag;
		header[3] = (byte)0;
		header[4] = (byte) (dataLength+2);
		header[5] = (byte) keySetNo;
		header[6] = (byte) keyNo;


		// Le 0x00 ends the frame. The reply is returned after the status check, with no length
		// check.
		byte[] apdu = Utilities.append(new byte[][]{header,
				encData,
		{0x00}});
		SamCommand samCmd = new SamCommand(apdu);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] respApdu = transceive(samCmd, resFrame);
		verifyResponse(resFrame);
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1226, (byte) STRINGS[475], (byte) STRINGS[80]));
		return respApdu;	

	}
	/**
	 * Enables/Disables Offline Crypto Operation with the specified key set
	 * @param keySetNo the key set number
	 * @param keyNo the key number
	 * @param encData the encrypted data of the key; P1 is 0x01 when present
	 * @throws SAMException in case of error response from SAM
	 */
	public void activateOfflineKey(int keySetNo, int keyNo, byte[] encData)
			throws SAMException {
		byte[] header = new byte[7];
		int dataLength = 0;
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 681, (byte) (STRINGS[0] + 1), (byte) STRINGS[7])+keySetNo);
		header[0]=(byte) 0x80;
		header[1] = (byte) 0x01;
		// P1 0x01 marks that encData follows. Null encData keeps P1 at 0 and Lc at 2, for the key
		// set and key numbers alone.
		if(encData != null){
			header[2] = 0x01;
			dataLength = encData.length;
		}
		else
			header[2] = (byte)0x00;
		header[3] = (byte)0;
		header[4] = (byte) (dataLength+2);
		header[5] = (byte) keySetNo;
		header[6] = (byte) keyNo;
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1560, (byte) STRINGS[475], (byte) STRINGS[7])+Utilities.dumpBytes(header));
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1867, (byte) STRINGS[674], (byte) STRINGS[7])+dataLength);
		// No Le is appended and the reply is discarded; only the status check matters.
		SamCommand samCmd = new SamCommand(Utilities.append(header, encData));
		ResponseFrame resFrame = new ResponseFrame();
		transceive(samCmd, resFrame);		
		verifyResponse(resFrame);	
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1604, (byte) STRINGS[125], (byte) STRINGS[7]));

	}
	/**
	 * Enciphers one block of data with the activated offline key.
	 * @param extSetFlag 0x40 - no header, 0x01 - more data follows, high bit set - nothing is sent
	 * @param plainCmdData the plain command data to be enciphered
	 * @return the enciphered data, null when nothing was sent
	 * @throws SAMException in case of error response from SAM
	 */
	public final byte[] encipherOfflineData(byte extSetFlag, byte[] plainCmdData)
			throws SAMException {
		NxpLogUtils.i(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1459, (byte) STRINGS[155], (byte) STRINGS[486])+extSetFlag
				+decode((short) 854, (byte) STRINGS[80], (byte) STRINGS[73])+Utilities.dumpBytes(plainCmdData));
		byte[] cmdData =null;
		byte[] header =new byte[5];
		byte[] respApdu = null;
		// The INS 0x0E header is filled only when bit 0x40 is clear. P1 0xAF, chosen by bit 0x01,
		// tells the SAM that more frames follow; P1 0 marks the last frame. Lc is
		// plainCmdData.length cast to a byte, so lengths above 255 wrap. The splitting overload
		// keeps each frame at 240 bytes or less.
		if((extSetFlag & 0x40) != 0x40){
			header[0] =(byte) 0x80;
			header[1] = (byte) 0x0E;
			header[2] = (byte)((extSetFlag & 0x01) == 0x01 ? 0xAF:0);
			header[3] = (byte)0;
			header[4] = (byte)plainCmdData.length;
		}
		cmdData =Utilities.append(header, plainCmdData);

		// Same sign-extension test as in combinedWriteMfPlus: with bit 0x80 of extSetFlag set,
		// nothing is sent and null is returned.
		if((extSetFlag & ~0x7F) != (byte)0x80){
			SamCommand samCmd = new SamCommand(Utilities.append(cmdData, (byte)0x00));
			ResponseFrame resFrame = new ResponseFrame();
			respApdu = transceive(samCmd, resFrame);
			verifyResponse(resFrame);
		}	
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 3037, (byte) STRINGS[71], (byte) STRINGS[486]));
		return respApdu;
	}
	/**
	 * Enciphers data with the activated offline key, in blocks of 240 bytes.
	 * @param plainCmdData the plain command data to be enciphered
	 * @return the enciphered data
	 * @throws SAMException in case of error response from SAM
	 */
	public final byte[] encipherOfflineData( byte[] plainCmdData)
			throws SAMException {
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 3124, (byte) (STRINGS[71] - 1), (byte) STRINGS[486])+Utilities.dumpBytes(plainCmdData));
		int length = plainCmdData.length;
		byte[] result = null;
		int offset = 0;
		byte[] blocks = new byte[240];
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 352, (byte) STRINGS[2527], (byte) -STRINGS[427])+length);
		// Sends full 240-byte frames with flag 0x01 while more than 240 bytes remain, then the
		// rest with flag 0x00. For 500 bytes that is two 240-byte frames with P1 0xAF, then 20
		// bytes with P1 0. Exactly 240 bytes go out as one final frame.
		while(length > 240){
			// blocks is a single 240-byte buffer, refilled before each call.
			System.arraycopy(plainCmdData, offset, blocks, 0, 240);
			byte[] tmp = encipherOfflineData((byte)1, blocks);
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 332, (byte) STRINGS[276], (byte) STRINGS[2249])+Utilities.dumpBytes(tmp));
			// Replies are concatenated in send order; the first reply starts result.
			if(result != null){
				result  = Utilities.append(result, tmp);
			}
			else {
				result = tmp;
			}
			length -= 240;
			offset += 240;
		}
		// With empty input neither loop nor tail sends anything, and null is returned.
		byte[] remaingBytes = new byte[length];
		if(length > 0) {
			System.arraycopy(plainCmdData, offset, remaingBytes, 0, length);
			byte[] tmp = encipherOfflineData((byte)0, remaingBytes);
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 2657, (byte) STRINGS[276], (byte) STRINGS[2249])+Utilities.dumpBytes(tmp));
			if(result != null){
				result  = Utilities.append(result, tmp);
			}
			else {
				result = tmp;
			}
		}
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 3037, (byte) STRINGS[71], (byte) STRINGS[486]));
		return result;
	}
	/**
	 * Deciphers one block of data with the activated offline key.
	 * @param extSetFlag 0x40 - no header, 0x01 - more data follows, high bit set - nothing is sent
	 * @param encCmdData the enciphered command data
	 * @return the plain data, null when nothing was sent
	 * @throws SAMException in case of error response from SAM
	 */
	public final byte[] decipherOfflineData(byte extSetFlag, byte[] encCmdData)
			throws SAMException {
		NxpLogUtils.i(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1306, (byte) STRINGS[155], (byte) STRINGS[80])+extSetFlag
				+decode((short) 854, (byte) STRINGS[80], (byte) STRINGS[73])+Utilities.dumpBytes(encCmdData));
		byte[] cmdData = null;
		byte[] header = new byte[5];
		byte[] respApdu = null;
		// Mirror of encipherOfflineData with INS 0x0D: the same header rules, P1 0xAF for
		// continued frames, and the bit 0x80 test that skips sending and returns null.
		if((extSetFlag & 0x40) != 0x40){
			header[0] = (byte) 0x80;
			header[1] = (byte) 0x0D;
			header[2] = (byte)((extSetFlag & 0x01) == 0x01 ? 0xAF:0);
			header[3] = (byte)0;
			header[4] = (byte)encCmdData.length;
		}
		cmdData = Utilities.append(header,encCmdData);

		if((extSetFlag & ~0x7F) != (byte)0x80){
			SamCommand samCmd = new SamCommand(Utilities.append(cmdData, (byte)0x00));
			ResponseFrame resFrame = new ResponseFrame();
			respApdu = transceive(samCmd, resFrame);
			verifyResponse(resFrame);
		}
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 402, (byte) STRINGS[71], (byte) STRINGS[80]));
		return respApdu;
	}
	/**
	 * Deciphers data with the activated offline key, in blocks of 240 bytes.
	 * @param encCmdData the enciphered command data
	 * @return the plain data
	 * @throws SAMException in case of error response from SAM
	 */
	public final byte[] decipherOfflineData( byte[] encCmdData)
			throws SAMException {
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1766, (byte) (STRINGS[71] - 1), (byte) STRINGS[80])+Utilities.dumpBytes(encCmdData));
		int length = encCmdData.length;
		byte[] result = null;
		int offset = 0;
		byte[] blocks = new byte[240];
		// Splits exactly like encipherOfflineData: 240-byte frames flagged 0x01 while more than
		// 240 bytes remain, then one final frame. For example, 241 bytes give one 240-byte frame
		// and a 1-byte final frame. Empty input returns null.
		while(length > 240){
			System.arraycopy(encCmdData, offset, blocks, 0, 240);
			byte[] tmp = decipherOfflineData((byte)1, blocks);
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 332, (byte) STRINGS[276], (byte) STRINGS[2249])+Utilities.dumpBytes(tmp));
			if(result != null){
				result  = Utilities.append(result, tmp);
			}
			else {
				result = tmp;
			}
			length -= 240;
			offset += 240;
		}
		byte[] remaingBytes = new byte[length];
		if(length > 0 ) {
			System.arraycopy(encCmdData, offset, remaingBytes, 0, length);
			byte[] tmp = decipherOfflineData((byte)0, remaingBytes);
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 2657, (byte) STRINGS[276], (byte) STRINGS[2249])+Utilities.dumpBytes(tmp));
			if(result != null){
				result  = Utilities.append(result, tmp);
			}
			else {
				result = tmp;
			}
		}
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 402, (byte) STRINGS[71], (byte) STRINGS[80]));
		return result;
	}
	/**
	 * Each value is placed into P1 by pkiGenerateHash, pkiGenerateSignature and
	 * pkiVerifySignature. pkiUpdateKeyEntries uses it as the low bits of P1.
	 */
	public enum ShaAlgo {
		SHA1((byte) 0x00), SHA224((byte) 0x01), SHA256((byte) 0x03);
		private byte value = 0;
		private ShaAlgo(byte value){
			this.value = value;
		}
		public final byte getValue(){
			return  value;
		}
	}
	
	/**
	 * Generates a key pair in the SAM.
	 *
	 * @param paddingScheme bit 0x01 selects the variant that sends no key block reference
	 * @param slotNo
	 * @param slotVersion
	 * @param p
	 * @param x
	 * @param y
	 * @param xlength two bytes, big endian
	 * @param ylength two bytes, big endian
	 * @param keyBlockReference
	 * @throws SAMException in case of error response from SAM
	 */
	public final void pkiGenerateKeyPair(byte paddingScheme,
			int slotNo,
			byte[] slotVersion,
			byte p,
			byte x,
			byte y,
			byte[] xlength,
			byte[] ylength,
			byte[] keyBlockReference) throws SAMException {

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 3201, (byte) STRINGS[155], (byte) -STRINGS[145])+paddingScheme
				+decode((short) 2568, (byte) STRINGS[222], (byte) STRINGS[73])+slotNo
				+decode((short) STRINGS[475], (byte) STRINGS[109], (byte) STRINGS[73])+Utilities.dumpBytes(slotVersion)
				+decode((short) 261, (byte) STRINGS[2282], (byte) STRINGS[73])+p
				+decode((short) 2784, (byte) (STRINGS[2282] + 1), (byte) STRINGS[73])+x
				+decode((short) 1196, (byte) STRINGS[2282], (byte) STRINGS[73])+y
				+decode((short) 2040, (byte) STRINGS[7], (byte) STRINGS[73]) +Utilities.dumpBytes(xlength)
				+decode((short) 473, (byte) STRINGS[7], (byte) STRINGS[73]) +Utilities.dumpBytes(ylength)
				+decode((short) 3133, (byte) STRINGS[80], (byte) STRINGS[73]) +Utilities.dumpBytes(keyBlockReference));

		byte[] header = new byte[5];	
		byte[] lc_hdr = new byte[10];
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x15;
		// xlength and ylength are read as unsigned big-endian 16-bit values: {0x01, 0x2C} gives
		// 300.
		int X_L = ((xlength[0] & 0xFF) << 8) + (xlength[1] & 0xFF);
		int Y_L = ((ylength[0] & 0xFF) << 8) + (ylength[1] & 0xFF);
		// With bit 0x01, P1 is 0x01 and Y_L chooses the framing. At 230 or more, P2 is 0xAF and Lc
		// is 0xF0 (10 + 230). Below 230, Lc is 10 + Y_L, for example 110 for Y_L 100. Without bit
		// 0x01, P1 and P2 are 0 and Lc is 10.
		if((paddingScheme & 0x01) == 0x01){	
			header[2] = 0x01;
			if(Y_L >= 230){
				header[3] = (byte)0xAF;
				header[4] = (byte)0xF0;
			}else{
				header[3] = 0x00;
				header[4] = (byte)(10 + Y_L);

			}
		}
		else {
			header[2] = 0x00;
			header[3] = 0x00;
			header[4] = (byte)(10);
		}
		// The ten data bytes are slotNo, the two slotVersion bytes, p, x and y, then X_L and Y_L
		// re-encoded big-endian.
		lc_hdr[0] = (byte)slotNo;
		lc_hdr[1] = slotVersion[0];
		lc_hdr[2] = slotVersion[1];
		lc_hdr[3] = p;
		lc_hdr[4] = x;
		lc_hdr[5] = y;
		lc_hdr[6] = (byte) (X_L >> 8);
		lc_hdr[7] = (byte) X_L;
		lc_hdr[8] = (byte) (Y_L >> 8);
		lc_hdr[9] = (byte) Y_L;
		byte[] command = Utilities.append(header, lc_hdr);
		// Chained case: the first frame carries keyBlockReference bytes 0..229 under Lc 240. The
		// second frame, with P1 and P2 0, carries bytes 230 up to Y_L - 1 with Lc Y_L - 230. For
		// Y_L 300, the second frame has Lc 70.
		if(header[3] == (byte)0xAF){
			if(Y_L < 230){
				throw new SAMException(decode((short) 2028, (byte) STRINGS[105], (byte) STRINGS[674]), 2);
			}
			SamCommand samCmd = new SamCommand(Utilities.append(command, Arrays.copyOfRange(keyBlockReference, 0, 230)));
			ResponseFrame resFrame = new ResponseFrame();
			transceive(samCmd, resFrame);
			verifyResponse(resFrame);
			header[2] = 0x00;
			header[3] = 0x00;
			header[4] = (byte)(Y_L - 230);
			byte[] nextCommand = Utilities.append(header, Arrays.copyOfRange(keyBlockReference, 230, Y_L));
			samCmd = new SamCommand(Utilities.append(new byte[][]{nextCommand}));		
			resFrame = new ResponseFrame();
			transceive(samCmd, resFrame);		
			verifyResponse(resFrame);

		}else if((paddingScheme & 0x01) != 0x01){
			SamCommand samCmd = new SamCommand(Utilities.append(command, keyBlockReference));
			ResponseFrame resFrame = new ResponseFrame();
			transceive(samCmd, resFrame);
			verifyResponse(resFrame);
		}
		else{
			// Bit 0x01 with Y_L below 230 sends only the header and the ten bytes, and logs the
			// reply.
			SamCommand samCmd = new SamCommand(command);
			ResponseFrame resFrame = new ResponseFrame();
			byte[] respAPDU = transceive(samCmd, resFrame);
			verifyResponse(resFrame);
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 2546, (byte) (STRINGS[2282] - 1), (byte) STRINGS[1425])+Utilities.dumpBytes(respAPDU));
		}
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 507, (byte) STRINGS[125], (byte) -STRINGS[145]));
	}
	/**
	 * Exports the private key.
	 *
	 * @param msbFlag when bit 0x02 is set, P1 is 0x00
	 * @param keyNo num of the key to be exported
	 * @return response of the SAM
	 * @throws SAMException in case of error response from SAM
	 */
	public final byte[] pkiExportPrivateKey(int msbFlag, byte keyNo) throws SAMException {		
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1131, (byte) STRINGS[140], (byte) -STRINGS[145])+msbFlag
				+decode((short) 1204, (byte) STRINGS[486], (byte) -STRINGS[145])+keyNo);
		byte[] header = new byte[5];
		header[0] =(byte) 0x80;
		header[1] = (byte) 0x1F;
		// With msbFlag bit 0x02 set, P1 is 0x00 in place of keyNo. The last header byte, 0x00, is
		// the only length byte, and the command carries no data.
		if((msbFlag & 0x02) == 0x02){
			header[2] = 0x00;
		}else{
			header[2] = keyNo;
		}
		header[3] = 0x00;
		header[4] = 0x00;
		SamCommand samCmd = new SamCommand(header);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] respAPDU = transceive(samCmd, resFrame);
		verifyResponse(resFrame);
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 135, (byte) STRINGS[71], (byte) -STRINGS[145]));
		return respAPDU;		
	}
	/**
	 * Exports the public key.
	 *
	 * @param msbFlag when bit 0x02 is set, P1 is 0x00
	 * @param keyNo num of the key to be exported
	 * @return response of the SAM
	 * @throws SAMException in case of error response from SAM
	 */
	public final byte[] pkiExportPublicKey(byte msbFlag, byte keyNo) throws SAMException {
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2769, (byte) STRINGS[651], (byte) -STRINGS[145])+msbFlag
				+decode((short) 2568, (byte) STRINGS[222], (byte) STRINGS[73])+keyNo);
		byte[] header = new byte[5];
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x18;
		// Same P1 rule as pkiExportPrivateKey, here for INS 0x18. The reply is logged and returned
		// after the status check.
		if((msbFlag & 0x02) == 0x02){
			header[2] = 0x00;
		}else{
			header[2] = keyNo;
		}
		header[3] = 0x00;
		header[4] = 0x00;

		SamCommand samCmd = new SamCommand(header);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] respAPDU = transceive(samCmd, resFrame);
		verifyResponse(resFrame);		
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 3160, (byte) (STRINGS[71] - 1), (byte) -STRINGS[145])+Utilities.dumpBytes(respAPDU));
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2356, (byte) STRINGS[125], (byte) -STRINGS[145]));
		return respAPDU;	
	}	
	/**
	 * Imports a key into the SAM.
	 *
	 * @param keyFormat 0 or 1; with 1 only the six header bytes are sent
	 * @param slotNo
	 * @param slotVersion
	 * @param pflag
	 * @param nFlag
	 * @param dFlag
	 * @param piFlag
	 * @param dpFlag
	 * @param dqFlag
	 * @param pqFlag
	 * @param modifyMaskFlag
	 * @param modulus
	 * @param keyBlockReference
	 * @throws SAMException in case of invalid parameters or error response from SAM
	 */
	public final void pkiImportKey(int keyFormat,
			int slotNo,
			byte[] slotVersion,
			int pflag,
			int nFlag,
			int dFlag,
			byte[] piFlag,
			byte[] dpFlag,
			byte[] dqFlag,
			byte[] pqFlag,
			byte[] modifyMaskFlag,
			byte[] modulus,
			byte[] keyBlockReference) throws SAMException {

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 208, (byte) STRINGS[519], (byte) -STRINGS[145])+keyFormat
				+decode((short) 2568, (byte) STRINGS[222], (byte) STRINGS[73])+slotNo
				+decode((short) STRINGS[475], (byte) STRINGS[109], (byte) STRINGS[73])+Utilities.dumpBytes(slotVersion)
				+decode((short) 1782, (byte) STRINGS[2282], (byte) STRINGS[73])+pflag
				+decode((short) 3097, (byte) (STRINGS[2282] + 1), (byte) STRINGS[73])+nFlag
				+decode((short) 1196, (byte) STRINGS[2282], (byte) STRINGS[73])+dFlag
				+decode((short) 886, (byte) STRINGS[80], (byte) STRINGS[73])+Utilities.dumpBytes(piFlag)
				+decode((short) 3133, (byte) STRINGS[80], (byte) STRINGS[73])+Utilities.dumpBytes(dpFlag)
				+decode((short) 482, (byte) STRINGS[80], (byte) STRINGS[73])+Utilities.dumpBytes(dqFlag)
				+decode((short) 2555, (byte) STRINGS[80], (byte) STRINGS[73])+Utilities.dumpBytes(pqFlag)
				+decode((short) 91, (byte) STRINGS[355], (byte) STRINGS[73])+Utilities.dumpBytes(modifyMaskFlag)
				+decode((short) STRINGS[70], (byte) STRINGS[355], (byte) STRINGS[73])+Utilities.dumpBytes(modulus)
				+decode((short) 1316, (byte) STRINGS[355], (byte) STRINGS[73])+Utilities.dumpBytes(keyBlockReference));


		byte[] header = new byte[5];
		byte[] lc_hdr = new byte[14];
		// Both slotVersion bytes are sign-extended before being combined, so {0x00, 0x01} gives 1.
		// That value selects the CRT layout below.
		int lcHDR = (slotVersion[0] << 8) + slotVersion[1];


		// keyFormat must be 0 or 1. Anything else raises SAMException with code 2 before any frame
		// is sent.
		if((keyFormat != 1) && (keyFormat != 0)){
			throw new SAMException(decode((short) 2322, (byte) STRINGS[657], (byte) STRINGS[2348]), 2);
		}

		// For the CRT layout with keyFormat 0, dq or pq longer than 252 bytes is rejected before
		// anything is sent.
		if((lcHDR == 1) && (keyFormat != 1) && ((dqFlag.length > 252) || (pqFlag.length > 252))){
			throw new SAMException(decode((short) 984, (byte) STRINGS[58], (byte) STRINGS[674]), 2);
		}


		// INS 0x19. P2 becomes 0xAF while more than 224 bytes remain, and Lc is filled in
		// separately for each frame.
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x19;
		header[2] = 0x00;
		header[3] = 0x00;
		header[4] = 0x00;

		// The first six data bytes are slotNo, the two slotVersion bytes, pflag, nFlag and dFlag.
		lc_hdr[0] = (byte) slotNo;
		lc_hdr[1] = slotVersion[0];
		lc_hdr[2] = slotVersion[1];
		lc_hdr[3] = (byte)pflag;
		lc_hdr[4] = (byte)nFlag;
		lc_hdr[5] = (byte)dFlag;

		int byte_boundary = 6;
		// keyFormat 1 sends only those six bytes, with P1 0x01 and Lc 6, and returns.
		if(keyFormat == 1){
			header[2] |= 0x01;
			header[4] = 0x06;
			SamCommand samCmd = new SamCommand(Utilities.append(header, Utilities.truncate(lc_hdr, 0, 6)));
			ResponseFrame resFrame = new ResponseFrame();
			byte[] respAPDU = transceive(samCmd, resFrame);
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 2880, (byte) STRINGS[486], (byte) STRINGS[86])+Utilities.dumpBytes(respAPDU));
			verifyResponse(resFrame);
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 641, (byte) STRINGS[0], (byte) -STRINGS[145]));
			return;
		}
		int piLength = piFlag.length;
		int dpLength = dpFlag.length;
		int dqLength = dqFlag.length;
		int pqLength = pqFlag.length;
		// pi and dp may be at most 256 bytes each. Larger ones skip this block and reach the
		// SAMException at the end.
		if(piFlag.length <= 256 && dpFlag.length <= 256){
			int crtFormat;
			if(lcHDR == 1){
				crtFormat = 1;
			}
			else{
				crtFormat = 0;
			}
			// byte_boundary counts the data-header bytes: 6 fixed, 4 more for the pi and dp
			// lengths (10), and 4 more for dq and pq in the CRT layout (14).
			byte_boundary++;
			lc_hdr[6] = (byte) (piLength >> 8);
			byte_boundary++;
			lc_hdr[7] = (byte) piLength;
			byte_boundary++;
			lc_hdr[8] = (byte) (dpLength >> 8);
			byte_boundary++;
			lc_hdr[9] = (byte) dpLength;
			// total_len is the part bytes plus 5 for the command header. Only the CRT layout adds
			// dq, pq, modifyMaskFlag, modulus and keyBlockReference.
			int total_len = piLength + 5 + dpLength;
			if(crtFormat == 1){
				byte_boundary++;
				lc_hdr[10] = (byte) (dqLength >> 8);
				byte_boundary++;
				lc_hdr[11] = (byte) dqLength;
				byte_boundary++;
				lc_hdr[12] = (byte) (pqLength >> 8);
				byte_boundary++;
				lc_hdr[13] = (byte) pqLength;
				total_len = total_len + dqLength + pqLength + modifyMaskFlag.length + modulus.length + keyBlockReference.length;
			}
			// Example without CRT: pi 100 and dp 100 give total_len 205 and remaining 215. That is
			// not above 224, so P2 stays 0.
			int remaining = total_len + byte_boundary;
			if(remaining > 224){
				header[3] = (byte) 0xAF;
			}
			byte[] command = Utilities.append(header, Utilities.truncate(lc_hdr, 0, byte_boundary));
			// sentLength counts the bytes already in command, including the 5-byte header: 15 at
			// the start, or 19 for CRT.
			int sentLength = byte_boundary + 5;
			int part = 0;
			int partOffset = 0;
			int partRemaining;
			// Gathers the parts into frames of at most 224 bytes, each sent with its Lc
			do {
				byte[] partData;
				switch (part) {
				case 0:
					partData = piFlag;
					partRemaining = piLength - partOffset;
					break;
				case 1:
					partData = dpFlag;
					partRemaining = dpLength - partOffset;
					break;
				case 2:
					partData = dqFlag;
					partRemaining = dqLength - partOffset;
					break;
				case 3:
					partData = pqFlag;
					partRemaining = pqLength - partOffset;
					break;
				case 4:
					partData = modifyMaskFlag;
					partRemaining = modifyMaskFlag.length - partOffset;
					break;
				case 5:
					partData = modulus;
					partRemaining = modulus.length - partOffset;
					break;
				case 6:
					partData = keyBlockReference;
					partRemaining = keyBlockReference.length - partOffset;
					break;
				default:
					partData = null;
					partRemaining = 0;
					break;
				}
				// A part that fits under 224 bytes together with what is already gathered either
				// completes remaining, and the frame is sent with Lc = frame length - 5, or is
				// appended to command. In the 100/100 example, pi is appended (sentLength 115). dp
				// then makes 215, equal to remaining, so one 215-byte frame goes out with Lc 210.
				if(partRemaining > 0){
					if(sentLength + partRemaining < 224){
						if(remaining - (sentLength + partRemaining) == 0){
							byte[] frame = Utilities.append(command, Arrays.copyOfRange(partData, partOffset, partOffset + partRemaining));
							frame[4] = (byte) (frame.length - 5);
							SamCommand samCmd1 = new SamCommand(frame);
							ResponseFrame resFrame1 = new ResponseFrame();
							transceive(samCmd1, resFrame1);
							verifyResponse(resFrame1);
						}
						else{
							command = Utilities.append(command, Arrays.copyOfRange(partData, partOffset, partOffset + partRemaining));
							sentLength += partRemaining;
						}
						partOffset = 0;
						part++;
					}
					else{
						// Otherwise the frame is filled to 224 bytes with the next slice of the
						// part and sent, and remaining drops by 224. partOffset records how far
						// into the part the slice reached. The next frame starts from a copy of
						// the header, with P2 0xAF while more than 224 bytes remain and 0
						// otherwise, and sentLength restarts at 0.
						partRemaining = 224 - sentLength;
						partOffset += partRemaining;
						byte[] frame = Utilities.append(command, Arrays.copyOfRange(partData, partOffset - partRemaining, partOffset));
						frame[4] = (byte) (frame.length - 5);
						SamCommand samCmd1 = new SamCommand(frame);
						ResponseFrame resFrame1 = new ResponseFrame();
						transceive(samCmd1, resFrame1);
						verifyResponse(resFrame1);
						int chunkEnd = sentLength + partRemaining;
						// If remaining is smaller than the 224 bytes just sent, the computed
						// totals do not match the data, and SAMException with code 0 is raised.
						if(remaining < chunkEnd){
							throw new SAMException(decode((short) 3011, (byte) STRINGS[1961], (byte) STRINGS[71]), 0);
						}
						remaining -= chunkEnd;
						if(remaining > 224){
							header[3] = (byte) 0xAF;
						}
						else{
							header[3] = 0x00;
						}
						sentLength = 0;
						command = header.clone();
					}
				}
			} while (partRemaining > 0);
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 641, (byte) STRINGS[0], (byte) -STRINGS[145]));
			return;
		}
		// Reached only when pi or dp is longer than 256 bytes.
		throw new SAMException(decode((short) 1418, (byte) STRINGS[58], (byte) STRINGS[674]), 2);
	}

	/**
	 * Asks the SAM to sign msgDigest with INS 0x16. P1 is the hash selector, Lc is 1 + the digest
	 * length, and the data is the padding-scheme byte followed by the digest; a 32-byte digest
	 * gives Lc 33. No Le is sent, and the reply is only logged, not returned.
	 */
	public final void pkiGenerateSignature( ShaAlgo shaAlgo,
			int paddingSchemeFlag, byte[] msgDigest) throws SAMException{

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2197, (byte) STRINGS[1400], (byte) STRINGS[70])+shaAlgo.getValue()
				+decode((short) STRINGS[871], (byte) STRINGS[0], (byte) STRINGS[73])+paddingSchemeFlag
				+decode((short) 2902, (byte) STRINGS[475], (byte) STRINGS[73])+Utilities.dumpBytes(msgDigest));
		byte[] header = new byte[6];
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x16;
		header[2] = shaAlgo.getValue();
		header[3] = 0x00;
		header[4] = (byte) (1+msgDigest.length);
		header[5] = (byte) paddingSchemeFlag;

		byte[] result = Utilities.append(header, msgDigest);
		SamCommand samCmd = new SamCommand(result);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] resultResponse = transceive(samCmd, resFrame);
		verifyResponse(resFrame);
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]), "" + Utilities.dumpBytes(resultResponse));
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 3082, (byte) (STRINGS[71] - 1), (byte) -STRINGS[145]));

	}

	/**
	 * Verifies a signature in the SAM.
	 * @param keyNo key number
	 * @param shaAlgo
	 * @param message
	 * @param signature
	 * @throws SAMException in case of error response from SAM
	 */
	public final void pkiVerifySignature( int keyNo,
			ShaAlgo shaAlgo,
			byte[] message , 
			byte[] signature) throws SAMException{

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2433, (byte) STRINGS[1961], (byte) -STRINGS[145])+keyNo
				+decode((short) (offsetBase | 0xb82), (byte) (STRINGS[0] + 1), (byte) STRINGS[73])+shaAlgo.getValue()
				+decode((short) 1071, (byte) (STRINGS[222] - 1), (byte) STRINGS[73])+Utilities.dumpBytes(message)
				+decode((short) 2283, (byte) (STRINGS[222] - 1), (byte) STRINGS[73])+Utilities.dumpBytes(signature));
		byte[] header1 = new byte[5];

		int msgLength = message.length;
		int sigLength = signature.length;
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2397, (byte) STRINGS[2282], (byte) STRINGS[1302]) + msgLength
				+ decode((short) 1888, (byte) STRINGS[689], (byte) STRINGS[73]) + sigLength
				+ decode((short) STRINGS[55], (byte) STRINGS[486], (byte) STRINGS[73]) + (sigLength + msgLength + 1)
				+ decode((short) 799, (byte) STRINGS[486], (byte) STRINGS[73]) + 240);

		header1[0] = (byte) 0x80;
		header1[1] = (byte) 0x1B;
		header1[2] = shaAlgo.getValue();

		// A single frame is used when the key byte, message and signature fit in 240 bytes, with
		// Lc = message + 1 + signature. Otherwise P2 0xAF and Lc 0xF0 mark a first frame of
		// exactly 240 data bytes.
		if ((short) (sigLength + 1 + msgLength) <= 240)		{
			header1[3] = 0;
			header1[4] = (byte) (msgLength + 1 + sigLength);
		}
		else {
			header1[3] = (byte) 0xAF;
			header1[4] = (byte) 0xF0;
		}	
		byte[] Header = Utilities.append(header1,(byte)keyNo);
		Header = Utilities.append(Header, message);

		if(header1[3] == 0)	{
			Header = Utilities.append(Header, signature);
			SamCommand samCmd = new SamCommand(Header);
			ResponseFrame resFrame = new ResponseFrame();
			byte[] result = transceive(samCmd, resFrame);
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 3255, (byte) (STRINGS[0] + 1), (byte) STRINGS[86]) + Utilities.dumpBytes(result));
			verifyResponse(resFrame);
		}
		else {
			// firstChain fills the first frame: 1 key byte + message + (239 - message) signature
			// bytes = 240. For example, a 32-byte message with a 256-byte signature gives
			// firstChain 207 and secondChain 49. A message of 240 bytes or more makes firstChain
			// negative, and Arrays.copyOfRange then throws.
			int firstChain = 239 - msgLength;
			int secondChain = sigLength - firstChain;
			Header = Utilities.append(Header, Arrays.copyOfRange(signature, 0, firstChain));
			SamCommand samCmd = new SamCommand(Header);
			ResponseFrame resFrame = new ResponseFrame();
			byte[] result = transceive(samCmd, resFrame);
			NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
					decode((short) 3255, (byte) (STRINGS[0] + 1), (byte) STRINGS[86]) + Utilities.dumpBytes(result));
			verifyResponse(resFrame);

			// The second frame resets P1 and P2 to 0 and carries the rest of the signature with Lc
			// secondChain. Neither frame has an Le byte.
			header1[2] = 0;
			header1[3] = 0;
			header1[4] = (byte) (secondChain);

			Header = Utilities.append(header1, Arrays.copyOfRange(signature, firstChain, sigLength));

			samCmd = new SamCommand(Header);
			resFrame = new ResponseFrame();
			transceive(samCmd, resFrame);
			verifyResponse(resFrame);
		}

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 918, (byte) STRINGS[125], (byte) -STRINGS[145]));
	}

	/**
	 * Sends the bare INS 0x1A header with P1, P2 and the length byte at 0, and returns the SAM's
	 * reply after the status check.
	 */
	public final byte[] pkiSendSignature() throws SAMException
	{

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1474, (byte) (STRINGS[2282] + 1), (byte) -STRINGS[145]));
		byte[] header = new byte[5];

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x1A;
		header[2] = 0x00;
		header[3] = 0x00;
		header[4] = 0x00;

		SamCommand samCmd = new SamCommand(header);
		ResponseFrame resFrame = new ResponseFrame();
		byte[] resultResponse = transceive(samCmd, resFrame);
		verifyResponse(resFrame);

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) (offsetBase | 0x290), (byte) STRINGS[2819], (byte) -STRINGS[145]));
		return resultResponse;
	}

	/**
	 * Sends keyBlockReference with INS 0x1D in frames of at most 240 data bytes. P1 packs the hash
	 * selector in its low bits and keyType shifted left by 2: keyType 1 with SHA256 gives 0x03 |
	 * 0x04 = 0x07. The first frame starts with keyslotIn and keyslotout, so it takes only 238
	 * key-block bytes; later frames, with P1 and P2 0, take 240.
	 */
	public final void pkiUpdateKeyEntries( byte keyType,  ShaAlgo shaAlgo,
			int keyslotIn, int keyslotout, byte[] keyBlockReference) throws SAMException{

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 245, (byte) STRINGS[140], (byte) -STRINGS[145])+keyType
				+decode((short) 1697, (byte) STRINGS[475], (byte) STRINGS[73])+shaAlgo.getValue()
				+decode((short) 1376, (byte) STRINGS[2282], (byte) STRINGS[73])+keyslotIn
				+decode((short) STRINGS[155], (byte) (STRINGS[155] | 0x18), (byte) STRINGS[73])+keyslotout
				+decode((short) 1739, (byte) (STRINGS[222] - 1), (byte) STRINGS[73]) +Utilities.dumpBytes(keyBlockReference));

		byte[] header = new byte[5];
		int dataLen = keyBlockReference.length;
		byte[] additionalData = new byte[2];
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x1D;
		header[2] = (byte) (shaAlgo.getValue() | keyType << 2) ;
		header[3] = 0x00;
		header[4] = 2;
		additionalData[0] = (byte)keyslotIn;
		additionalData[1] = (byte)keyslotout;

		int commandLen = 2;
		int partialData = 0;
		boolean dataRemaining = false;

		byte[] commandData = Utilities.append(header, additionalData);

		// Example with 500 bytes: the frames carry 238, 240 and 22 key-block bytes, with Lc 240,
		// 240 and 22. An empty keyBlockReference still sends one frame holding just the two slot
		// bytes, with Lc 2.
		while(true){
			if(dataRemaining){
				header[2] = 0;
				header[3] = 0;
				header[4] = (byte) 0xF0;
				commandData = header;
				dataRemaining = false;
			}
			if(dataLen- partialData > (240 - commandLen)){
				byte[] tmpcmdData = Utilities.append(commandData, Arrays.copyOfRange(keyBlockReference, partialData, partialData + 240 - commandLen));
				// Lc is recomputed from the assembled frame, replacing the preset value.
				tmpcmdData[4] = (byte) (tmpcmdData.length - 5);
				SamCommand samCommand = new SamCommand(tmpcmdData);
				ResponseFrame resFrame = new ResponseFrame();
				byte[] respData =  transceive(samCommand, resFrame);
				NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
						decode((short) 3255, (byte) (STRINGS[0] + 1), (byte) STRINGS[86]) + Utilities.dumpBytes(respData));
				verifyResponse(resFrame);
				// dataRemaining makes the next pass start from the bare header instead of the slot
				// bytes. commandLen drops to 0 so that the full 240 bytes are available.
				dataRemaining = true;
				partialData += 240 - commandLen;
				commandLen=0;
			}
			else{
				byte[] tmpcmdData = Utilities.append(commandData, Arrays.copyOfRange(keyBlockReference, partialData, dataLen));
				tmpcmdData[4] = (byte) (tmpcmdData.length - 5);
				SamCommand samCommand = new SamCommand(tmpcmdData);
				ResponseFrame resFrame = new ResponseFrame();
				byte[] respData =  transceive(samCommand, resFrame);
				NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
						decode((short) 3255, (byte) (STRINGS[0] + 1), (byte) STRINGS[86]) + Utilities.dumpBytes(respData));
				verifyResponse(resFrame);
				partialData = dataLen;
			}
			if(partialData >= dataLen){
				break;
			}
		}
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2459, (byte) STRINGS[71], (byte) -STRINGS[145]));
	}
	/**
	 * Cmds SAM to generate hash and returns hash of the input data
	 *
	 * @param generateHash 0x40 - build header, 0x04 - use prefix and algorithm, 0x01 - more data follows,
	 * 						 high bit set - nothing is sent
	 * @param shaAlgo hash algorithm to be used
	 * @param prefix prefix to be prepended in front of input data
	 * @param message input data
	 * @return response of the SAM, null when nothing was sent
	 * @throws SAMException in case of error response from SAM or wrong response length
	 */

	public final byte[] pkiGenerateHash( byte generateHash, ShaAlgo shaAlgo,byte[] prefix, byte[] message) throws SAMException{

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 1675, (byte) STRINGS[657], (byte) -STRINGS[145])+ generateHash
				+decode((short) 725, (byte) STRINGS[475], (byte) STRINGS[73])+shaAlgo.getValue()
				+decode((short) 1579, (byte) STRINGS[0], (byte) STRINGS[73])+Utilities.dumpBytes(prefix) 
				+decode((short) 854, (byte) STRINGS[80], (byte) STRINGS[73])+Utilities.dumpBytes(message));

		byte[] header = new byte[5];
		byte[] commandData=null;
		byte[] result = null;
		int messageLength = message.length;
		// With bit 0x40, the INS 0x17 header is built. P1 gets the hash selector only with bit
		// 0x04, and P2 is 0xAF with bit 0x01. Lc counts the message plus the prefix when bit 0x04
		// places the prefix first. For example, 0x45 with SHA256, a 19-byte prefix and a 32-byte
		// message gives P1 0x03, P2 0xAF and Lc 51.
		if((generateHash & 0x40) == 0x40){
			header[0] =(byte) 0x80; 
			header[1] = (byte) 0x17;
			if((generateHash & 0x04) == 0x04){
				header[2] = shaAlgo.getValue();
			}else
				header[2] = 0x00; // Algorithm
			if((generateHash & 0x01) == 0x01){
				header[3] = (byte) 0xAF;
			}
			else
				header[3] = 0x00;
			header[4] = (byte) messageLength;
			commandData = header;
			if((generateHash & 0x04) == 0x04){
				header[4] = (byte) (messageLength + prefix.length);
				commandData= Utilities.append(header, prefix);
			}

		}
		// message is appended after the header and prefix only when it is non-empty.
		if(messageLength > 0)
			commandData = Utilities.append(commandData, message);

		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 2078, (byte) STRINGS[2282], (byte) STRINGS[2249])+Utilities.dumpBytes(commandData) );
		// With bit 0x80 set, nothing is sent and null is returned, by the same sign-extension test
		// as in combinedWriteMfPlus.
		if((generateHash & ~0x7F) != (byte)0x80){
			// Frames marked as continued are sent without Le, and their reply is not
			// length-checked. The last frame gets Le 0x00, and its reply may be at most 32 bytes,
			// or SAMException with code 2 follows.
			if((generateHash & 0x01) == 0x01){
				SamCommand samCmd = new SamCommand(commandData);
				ResponseFrame resFrame = new ResponseFrame();
				result = transceive(samCmd, resFrame);
				verifyResponse(resFrame);
			}
			else{
				SamCommand samCmd = new SamCommand(Utilities.append(commandData, (byte)0x00));
				ResponseFrame resFrame = new ResponseFrame();
				result = transceive(samCmd, resFrame);
				verifyResponse(resFrame);
				if(result.length > 32) {
					throw new SAMException(decode((short) 663, (byte) STRINGS[475], (byte) STRINGS[71]), 2);
				}
			}
		}
		NxpLogUtils.d(decode((short) 3275, (byte) STRINGS[431], (byte) STRINGS[71]),
				decode((short) 703, (byte) STRINGS[475], (byte) -STRINGS[145]));		
		return result;
	}

	/**
	 * Reads an encoded string out of STRINGS.
	 */
	private static String decode(short offset, int sizeCode, short seed) {
		// Produces a string of 78 - sizeCode bytes. The first byte is seed + 32. Each following
		// byte is the previous one minus the next STRINGS entry minus 1, reading from STRINGS[3328
		// - offset] onward.
		int current = seed;
		int index = 0;
		int position = 3327 - offset;
		current += 32;
		int count = 78 - sizeCode;
		byte[] table = STRINGS;
		byte[] chars = new byte[count];
		count--;
		while (true) {
			position++;
			chars[index] = (byte) current;
			if (index++ == count) {
				// new String(chars, 0) is the hibyte constructor, so each byte becomes a char with
				// high byte 0. intern() returns the pooled instance, so repeated tags share one
				// String.
				return new String(chars, 0).intern();
			}
			current = current - table[position] - 1;
		}
	}
}

/*
 * Drives a contactless card over the transceive channel of CustomModules: unsecured
 * personalization writes, a two-pass AES authentication, and block reads, writes and value
 * operations protected by a session MAC and, where asked, payload encryption. When
 * mIsHardwareKeyStorePresent is set, the secured operations call static methods of PlusSamHelper
 * and leave the local session fields alone. Otherwise a first-variant authentication
 * (runSL3Authentication with encryptionAlgo true) must succeed first. It fills sessionKey,
 * chainingIv, cardRandom, encryptionKey and cmacKey and zeroes both counters; sendCommand and
 * readData read those fields for every framed exchange and advance writeCounter or readCounter.
 * Card identification (tag type, memory size, security level) probes the card with single
 * exchanges and caches the answers in fields. The fixed log and error texts are all produced at
 * run time by decodeString from the STRINGS table.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.software.SoftwareKeyStore;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This class implements the card commands of IPlusX and IPlusS.
 */
class PlusCard {
    /**
     * Supplies the transceive channel, both loggers, the key store and the shared utility; every
     * card exchange and every key lookup in this class goes through it.
     */
    CustomModules modules = null;
    /**
     * Used only through getCMAC with cmacKey, for command MACs in sendCommand and readData and for
     * the response MAC check in readData.
     */
    private ICryptoGram ecbCrypto = null;
    /**
     * Handles padding, the authentication cipher under sessionKey, the key derivations, and the
     * payload encryption and decryption under encryptionKey.
     */
    private ICryptoGram cbcCrypto = null;
    /**
     * Key read from the key store by runSL3Authentication; encryptWithChaining,
     * decryptWithChaining and both derive methods key their cipher calls with it.
     */
    private byte[] sessionKey = null;
    /**
     * Session key from deriveEncryptionKey; sendCommand encrypts payloads with it and readData
     * decrypts reply data with it when cmacEnabled is set.
     */
    private byte[] encryptionKey = null;
    /**
     * Session key from deriveCmacKey; every command MAC and every response MAC check uses it.
     */
    private byte[] cmacKey = null;
    /**
     * Sixteen-byte IV buffer created anew by each authentication. The chaining helpers replace it
     * with the last ciphertext block, while sendCommand and readData also write into it or zero
     * it, so any code that needs a given IV must set it immediately before the cipher call.
     */
    private byte[] chainingIv = null;
    /**
     * Four bytes taken from the start of the decrypted answer of a first-variant authentication.
     * They go into every later IV, header and MAC input, and sendCommand refuses to run while this
     * is null.
     */
    private byte[] cardRandom = null;
    /**
     * Count of commands the card accepted through sendCommand since the last first-variant
     * authentication; it goes into each command header and into both IV layouts.
     */
    private int writeCounter = 0;
    /**
     * Count of read replies with the success status since the last first-variant authentication;
     * readData raises it before building the response MAC input, so the response side always uses
     * the new value.
     */
    private int readCounter = 0;
    /**
     * Both capability fields are filled only by a first-variant authentication and stay null until
     * one completes.
     */
    public byte[] pcdCap2Out = null;
    public byte[] pdCap2 = null;
    /**
     * Starts at 1 so that the very first readData call opens a fresh MAC chain; readData sets it
     * to 0, and no code in this class raises it again.
     */
    private int chainState = 1;
    /**
     * Running MAC input for reads: a 7-byte header (status, readCounter, cardRandom) from the read
     * that opened the chain, followed by block number, count and data of each read since then. A
     * read whose reply ends in a MAC checks it against this buffer and clears it; a read without
     * one only appends.
     */
    private byte[] pendingData = null;
    /**
     * When true, the secured operations call PlusSamHelper instead, and none of them reads or
     * changes the local keys, counters or IV.
     */
    protected boolean mIsHardwareKeyStorePresent = false;
    /**
     * Maps the first reply byte to a message text; each status check looks it up with
     * Byte.valueOf(response[0]) when that byte is not -112. A byte with no entry gives null, which
     * string concatenation turns into the text null.
     */
    static HashMap statusMessages;
    /**
     * Cached by updateTagType and isCardPlusX; getTagName treats a null value as UNKNOWN.
     */
    private IPlusX.Type tagType;
    private IPlusX.AuthType authType;
    /**
     * Starts at SL0 from the constructor; getCardDetails overwrites it with a fresh probe on each
     * call.
     */
    private IPlusX.SecurityLevel securityLevel;
    /**
     * Set only by detectMemSize, so getCardDetails can report a total memory only after
     * getTagDeliveryType has probed the card.
     */
    private IPlusX.MemSize memSize;
    /**
     * Decoded once in the static block; doOriginalityCheck turns it into key bytes with
     * stringToBytes.
     */
    private static String originalityKey;
    /**
     * Source table for decodeString: each text is held as a run of byte steps starting at some
     * offset, and callers pass that offset together with start and length values that are
     * themselves read from entries of this table.
     */
    private static final byte[] STRINGS = {107, -77, 81, -59, -5, 53, -52, 14, -1, 0, -14, 81, -67, -11, -4, 11, -9, 74,
            -27, 25, 6, 20, -32, 3, -10, 1, -38, 71, -9, 8, -9, 10, 38, -43, -4, 11, -9, 24, -20, 3, -4, 67, -1, -27,
            25, -1, -70, -10, 10, -16, -8, 8, -5, 14, 0, 67, -27, -13, 1, -1, 3, -12, 83, -81, 10, -14, -2, 3, 78, -67,
            -11, -4, 11, -9, 74, -45, 23, -7, 25, 3, 2, 4, -18, 12, 36, -49, 3, -42, 1, 82, -68, -6, 6, -14, 6, 1, 25,
            -27, -21, 76, 11, -72, 1, -16, 47, -38, -14, 16, -14, -2, 9, 2, -4, 3, 0, 24, -27, -21, 88, -14, 12, -66,
            -21, 0, 11, 28, -27, -21, 88, -30, -1, 28, -79, -8, 8, -1, 11, -3, 34, -55, -16, -14, 8, 2, -4, 3, 0, 53,
            -67, -11, -4, 11, -9, 28, -34, 78, -27, 5, -21, 34, -16, -14, -2, 9, -7, 0, 77, -27, 11, -3, 34, -38, -46,
            -1, 2, -4, -20, 1, -20, 85, -71, -13, 2, 1, 76, -36, -31, -18, 13, 67, -1, -27, 25, -10, 10, 66, -37, -30,
            -20, 18, 64, -27, 25, -20, -15, 2, 0, 0, -6, 13, 68, -27, 25, -1, 27, -80, -7, 0, 83, -81, 12, -2, 32, -31,
            -16, 61, -30, -39, 0, 83, -27, 25, 12, 3, -4, 13, -12, -12, -10, 15, 68, -1, -27, 25, -1, -70, -10, 10, -16,
            -8, 8, -5, 14, 0, 67, -27, -16, 12, 3, -20, 14, 14, -12, -12, -10, 15, 34, -43, -4, 11, -9, 74, -1, -27, 25,
            -1, -87, 20, -12, -10, 15, 42, -66, -4, -1, -15, 45, -30, -20, 18, 38, 6, 5, -1, 21, -72, 4, 65, -18, -19,
            12, -2, 35, -38, 28, -36, -46, 75, 11, -53, 10, -52, -1, 41, -29, 9, 34, 25, -86, -1, 43, 6, 5, -1, -33, 1,
            -16, 61, -75, -1, 43, 12, -2, -32, 1, -16, 61, 8, 8, -1, -27, 25, -25, -16, 18, 64, -67, -11, -4, 11, -9,
            74, -87, 20, -12, -10, 15, 68, -27, 25, -8, 7, 42, -43, -4, 11, -9, 74, -27, 25, -42, 10, -13, 10, -2, 0,
            67, -46, -21, -3, 66, -52, -19, -15, -1, 9, -7, 0, 77, -76, 5, -21, 88, -27, 25, 12, 3, -4, 67, -27, 25, -1,
            -70, -10, 10, -16, -8, 8, -5, 14, 0, 67, -27, -11, 11, -3, 34, -87, 20, -12, -10, 15, 68, -27, 25, -2, 18,
            -20, -2, 1, 82, -68, -13, 10, -2, 68, -88, 13, -12, 11, 71, -46, 11, -3, 34, -80, 0, 77, -83, 12, -15, 2, 0,
            0, -6, 13, 68, -27, 25, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 35, -5, -15, 50, -14, 12, -47, -34, 27,
            -35, 17, -6, 38, -44, 4, -9, -4, 8, -12, 11, -6, 39, -52, 20, -3, -12, -5, 10, -7, 0, 77, -88, 14, 2, -10,
            77, -72, 1, -10, 8, -14, 16, -20, 10, -6, 6, 70, -83, 16, -14, 9, -12, 1, 76, -79, -8, 7, 10, -4, -14, -2,
            11, -3, 34, -80, 0, 77, -83, 12, -15, 2, 0, 0, -6, 13, 68, -68, 1, -12, 8, -19, 8, 10, -20, 14, 0, 67, -27,
            25, -88, 4, 8, -12, 14, 23, 11, -3, -35, 0, 67, -27, 25, -79, -8, 7, 42, -43, -4, 11, -9, -9, 82, -27, -13,
            1, -1, 3, -12, 35, -22, -14, -2, 3, 78, -27, 25, -20, 1, -20, 85, -71, -13, 2, 1, 76, -68, 1, -18, 13, 67,
            -27, 25, -38, -9, 20, -12, 2, 4, 67, -36, -45, 1, -1, 11, -14, 9, 67, -38, -46, -1, 2, -4, -87, 20, -12,
            -10, 15, 68, -27, 4, 8, -12, 14, 14, -12, -12, -10, 15, 68, -1, -27, 25, -1, -70, -10, 10, -16, -8, 8, -5,
            14, 0, 67, -27, 25, -6, 6, -14, 6, 1, 25, -27, -21, 88, -27, 25, -68, -6, 6, -14, 6, 1, 25, -27, -21, 43,
            11, -3, -35, 0, 67, -27, 6, 20, -35, 2, 3, -10, 1, -38, 71, -2, 1, -16, -8, 8, -5, 14, 0, 67, -51, -29, 9,
            34, 15, 16, -1, -27, 25, -79, -8, 7, 42, -43, -4, 11, -9, -9, 82, -77, 6, -10, 6, -14, 11, 71, -27, 25, -26,
            -10, 6, -14, 11, 71, -71, -10, -4, 4, 11, -20, 83, -74, -11, 82, -79, -2, -6, 83, -66, -16, -1, -3, 2, -2,
            6, 7, -20, 14, 29, -43, 8, 33, -52, 14, -1, 69, -67, -11, -4, 11, -9, 74, -27, 25, -53, 0, 11, 2, -10, -7,
            10, 5, 1, -20, 10, -7, 0, 77, -38, -46, -1, 2, -4, 81, -2, -1, -1, -48, -8, 8, -5, 83, -27, 25, -19, 1, -19,
            2, 8, -12, -6, 88, -45, -26, -18, 16, -8, 75, -17, -19, 1, -19, 2, 8, -12, -6, 88, -45, -26, -18, 16, -8,
            75, -20, -16, 12, 3, -20, 14, 68, -87, 20, -12, -10, 15, 68, -67, -11, -4, 11, -9, 74, -80, -7, 0, 3, -6, 0,
            83, -27, 25, 11, -3, 34, -38, -46, -1, 2, -4, 81, -2, -1, -1, 12, -15, 2, 0, 0, -6, 13, 68, -71, -13, 2, 1,
            76, -68, 1, -18, 13, 67, -27, 25, -2, 1, -16, 12, -9, 7, -10, -7, 31, -31, 16, -14, -6, 12, 0, -14, 81, -27,
            25, -1, -69, -2, 1, -16, 12, -9, 7, -10, -7, 31, -31, 16, -14, -6, 12, 0, -14, 36, 11, -3, -35, 0, 67, -27,
            25, -19, 1, -19, 2, 8, -12, -6, 88, -38, -52, 20, -3, -12, -5, 10, -7, 0, 77, -48, -21, -1, -19, 2, 12, 0,
            53, -1, -1, -29, 10, -9, -6, 77, -84, -2, 1, 12, 3, -13, 76, -69, 2, -20, 18, 64, -1, -27, 25, -43, -4, 11,
            -9, -4, -8, 7, 10, -4, -14, 81, -38, -46, -1, 2, -4, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 17, 6, 24,
            18, -1, -14, -18, 29, -71, -4, -10, -2, -2, 50, -53, 0, 11, 71, -27, 25, -29, 10, -9, -6, 77, -53, 10, 40,
            -27, 25, -45, 1, -1, 11, -14, 9, 67, -48, -40, 16, -14, 11, -7, -4, -9, 86, -38, -46, -1, 2, -4, -69, -6,
            -14, 44, -38, -3, -6, 0, 83, -27, 25, -76, 5, -21, 42, -40, 7, 10, -4, -14, 81, -27, 25, -69, -2, -15, -2,
            49, -43, -4, 11, -9, 28, -34, 78, -27, 25, -2, 18, -20, -2, 1, 82, -68, -13, 10, -2, 68, -27, 25, -10, 10,
            -16, -8, 8, -5, 14, 0, 67, -84, -2, 1, 12, 3, -13, 76, -69, 2, -20, 18, 64, -1, -27, 25, -70, -10, 10, -16,
            -8, 8, -5, 14, 0, 67, -27, 25, -34, 1, -16, -8, 8, -5, 83, -83, 12, -15, 2, 0, 0, -6, 13, 68, -1, -27, 25,
            -69, 2, -20, 18, 64, -27, 25, 6, 20, -32, 3, -10, 1, 28, 5, -13, 1, -1, 3, -12, 35, -22, -14, -2, 3, 78,
            -27, 25, -1, -77, 10, -25, 19, -14, 61, -16, -45, 1, -1, 76, -27, 25, -85, 1, -4, 15, -31, -10, 8, -14, 8,
            5, 66, -38, -46, -1, 2, -4, 12, 3, -4, 67, -68, -13, -7, 6, -7, 14, -14, 81, -87, 20, -12, -10, 15, 68, -27,
            25, -29, 9, 34, 25, 6, -1, -27, 25, 6, 37, -49, 3, -10, 1, -27, -21, 51, -10, 10, 34, -1, -27, 25, -18, -18,
            16, -13, 7, -16, 14, -14, 81, -38, -46, -1, 2, -4, 81, -2, -1, -1, 6, 20, -32, 3, -10, 1, 26, 7, -6, 10,
            -16, 12, -9, 7, -10, -7, 31, -31, 16, -14, -6, 12, 0, -14, 81, -27, 25, -1, -74, -6, 10, -16, 12, -9, 7,
            -10, -7, 31, -31, 16, -14, -6, 12, 0, -14, 36, 11, -3, -35, 0, 67, -27, 25, 13, -10, 9, 67, -85, 4, 78, -68,
            1, -18, 13, 67, -27, 25, -87, 20, -12, -10, 15, 68, -27, 25, -35, 12, 68, -88, 4, 8, -12, 14, 31, -52, 3,
            83, -74, -6, -3, -6, 0, 83, -27, 25, -1, -66, 29, -43, 8, 67, -27, 25, -11, -4, 11, -9, 28, -34, 78, -27,
            -52, 3, 14, -10, -6, 9, -7, 0, 77, -38, -46, -1, 2, -4, -6, 10, -16, 12, -9, 7, -10, -7, 83, -27, 25, -1,
            -74, -6, 10, -16, 12, -9, 7, -10, -7, 38, 11, -3, -35, 0, 67, -27, 25, 4, 8, -12, 14, 20, -22, -14, -2, 3,
            78, -27, 25, -1, -77, 10, -25, 19, -14, 61, -16, -45, 1, -1, 76, -27, 25, -85, 1, -4, 15, 68, -67, -11, -4,
            11, -9, 28, -40, 7, 10, -4, -14, 81, -27, 25, 3, 9, 1, 26, 6, -27, 25, -42, 10, -16, -8, 8, -5, 14, 0, 67,
            -84, -2, 1, 12, 3, -13, 68, -66, -6, 68, 8, -27, 25, -9, 8, -9, 10, 38, -43, -4, 11, -9, 19, -28, 8, -12,
            14, 68, -27, 25, -1, -70, -10, 10, -16, -8, 8, -5, 14, 0, 67, -27, 25, -34, -6, 83, -34, -35, -9, -4, -2,
            -9, 10, 6, 0, -4, 1, 68, -22, -34, -6, 83, -34, -35, -9, -4, -2, -9, 10, 6, 0, -4, 1, 68, -21, -34, -6, 83,
            -34, -35, -9, -4, -2, -9, 10, 6, 0, -4, 1, 68, -18, -69, 2, -20, 18, 64, -83, 12, 3, -4, 67, -27, 25, 6, 5,
            -1, 21, -72, 4, 65, -18, -19, 12, -2, 35, -38, 28, -36, -46, 75, 11, -51, 3, 9, 1, 24, 8, -1, -27, 25, -88,
            4, 8, -12, 14, 23, 11, -3, -35, 0, 67, -67, -11, -4, 11, -9, 28, -34, 78, -27, 25, -81, 12, -2, 32, -31,
            -16, 61, -24, -38, 77, -27, 25, -34, -6, 83, -34, -35, -9, -4, -2, -9, 10, 6, 0, -4, 1, 68, -17, -84, 3, -7,
            2, 14, -3, 34, -43, -4, 11, -9, 28, -34, 78, -27, 25, -69, -16, -2, 49, -43, -4, 11, -9, 74, -27, 25, -78,
            11, -3, 19, -32, 42, -43, 8, 67, -27, -4, 8, 1, -3, -6, 12, -12, 2, -12, -6, 53, -38, 2, 1, -9, 74, -1, -14,
            -18, 29, -1, -71, -4, -10, -2, -2, 50, -53, 0, 11, 71, -27, 25, 10, 6, 15, -32, -3, 3, 6, -1, 27, -80, -7,
            0, 83, -81, 11, 32, -31, -16, 61, 17, -27, 25, 4, 8, -12, 14, 68, -81, 10, -14, -2, 3, 78, -67, -11, -4, 11,
            -9, 74, -45, 23, -7, 25, -34, 78, -46, 11, -3, 34, -48, 0, 45, -36, -11, 8, 35, -27, 25, -32, 1, -14, 88,
            -80, 0, 8, 68, -67, -11, -4, 11, -9, 74, -68, 1, -14, 77, -67, -4, 68, -88, 4, 8, -12, -1, 14, -10, 77, -66,
            -20, 83, -66, 64, -85, 10, -5, 7, 68, -67, -24, 88, -88, 4, 8, -12, 14, 68, -34, -16, 6, 40, -4, -6, 12,
            -12, 75, -67, -20, 14, -1, 0, -14, 81, -27, 25, 12, -15, 2, 0, 0, -6, 13, 68, -71, -13, 2, 1, 76, -68, 1,
            -18, 13, 67, -74, -6, 77, -68, 1, -19, 13, 68, -80, 8, 69, -47, -2, 46, -46, -21, -3, 66, -80, 0, 77, -68,
            -13, 1, -1, 11, -14, 9, 41, 25, -42, 10, -16, -8, 8, -5, 14, 0, 67, -83, 3, 9, 34, -18, -29, 9, 33, 26, 6,
            -27, 25, -34, 78, -80, 8, 69, -67, -11, -4, 11, -9, 74, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68, -77, 6, -15,
            -1, 82, -85, 11, 6, -14, 77, -21, 3, 9, 2, 32, -1, -27, 25, 5, -21, 43, -21, -3, 25, -38, 77, -27, 25, -34,
            78, -80, 8, 69, -67, -11, -4, 11, -9, -9, 82, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68, -88, 13, -12, 11, -2,
            -6, 77, -83, 16, -14, 6, 1, 68, -46, 3, 2, 4, -18, 12, 36, -49, -29, -10, 1, 11, -3, 34, -80, 0, 77, -83,
            12, -15, 2, 0, 0, -6, 13, 68, -67, -11, -4, 11, -9, 74, -27, 25, -29, 2, 4, -18, 12, 68, -49, -29, -10, 1,
            82, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 68, -14, 12, -66, -21, 0, 11, 28, -27, -21, 88, -30, -1,
            28, -79, -8, 8, -1, 3, 9, 34, -18, -29, 9, 33, 16, 16, -1, -27, 25, 7, -16, 18, 23, -14, 53, -1, -27, 25,
            11, -3, 34, -68, 1, -12, 8, 66, -69, 2, -20, 18, 64, -27, 25, -27, -21, 43, 11, -3, 34, -1, -27, 25, 11, -3,
            34, -83, 12, -15, 2, 0, 0, -6, 13, 68, -67, -11, -4, 11, -9, 74, -27, 25, 14, -4, -1, -2, 0, 31, -30, -20,
            18, 64, -27, 25, -3, 12, -18, 12, -7, -7, 1, 82, -46, 11, -3, 34, -27, 25, -83, 12, 3, -4, 22, 11, -3, -35,
            0, 67, -27, -46, 3, 2, 4, -18, 12, 36, -49, -29, -10, 1, 82, -57, 4, 8, -12, 14, 20, -22, -14, -2, 3, 78,
            -27, 25, -27, 11, -18, -3, 16, 1, -18, 13, 67, -38, -52, 20, -3, -12, -5, 10, -7, 0, 77, -48, -21, -1, -19,
            2, 12, 0, 53, -1, -1, -46, 3, 2, 4, -18, 12, 36, -49, -29, -10, 1, 82, -52, 1, -4, 6, 10, 1, -20, 14, 0, 67,
            -46, 11, -3, 34, -87, 20, -12, -10, 15, 68, -27, 25, -69, -2, -15, -2, 17, -11, -4, 11, -9, 74, -27, 25, 2,
            -20, 18, 64, -67, -24, 4, 14, 68, -74, -11, 82, -27, 25, -42, 10, -13, 10, -2, 0, 67, -52, -19, -15, -1, 9,
            -7, 0, 77, -76, 5, -21, 88, -27, 25, -67, -11, -4, 11, -9, 48, 17, -13, 44, -38, -52, 20, -3, -12, -5, 10,
            -7, 0, 77, -48, -21, -1, -19, 2, 12, 0, 53, -1, -1, -19, 1, -18, 4, -4, 81, -79, -8, 7, 10, -4, -14, 81,
            -80, -7, 0, 83, -80, 8, 69, -83, 16, -14, 6, 1, 54, -1, -1, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7,
            0, 77, -83, 12, -13, -5, 11, -10, 12, 0, 66, -1, -13, -1, -3, -1, 20, -5, 3, -17, 10, -16, -2, 15, -12, 9,
            -16, 0, 14, -15, 19, -4, -1, -1, -15, 12, 1, -17, -4, 18, 0, -21, -1, -34, 1, -16, -8, 8, -5, 14, 0, 67,
            -84, -2, 1, 12, 3, -13, 68, -72, -7, 0, 74, 8, -1, -27, 25, -29, 10, -9, -6, 77, -51, 3, 9, 1, 33, -1, -27,
            25, 12, -15, 13, -16, 50, -53, 0, 11, 71, -27, 25, 6, 20, -35, 2, 3, -10, 1, 28, 5, 12, -15, -2, 4, -4, 12,
            68, -27, 25, -1, -83, 12, -15, -2, 4, -4, 12, 23, 11, -3, -35, 0, 67, -27, 25, -53, 0, 11, 2, -10, -7, 10,
            5, 1, -20, 14, 68, -1, -52, -35, 17, -1, -3, -15, -1, 12, -16, 8, 61, 13, -35, -9, -4, -2, -9, 10, 6, 0, -4,
            1, 68, -42, -11, 3, 27, -28, 8, -12, 14, 68, -68, -13, -7, 6, -7, 14, -14, 81, -87, 20, -12, -10, 15, 68,
            -27, 25, -35, -9, -4, -2, -9, 10, 6, 0, -4, 1, 68, -42, -11, 3, 26, 7, -16, 18, 64, -42, -14, 53, -27, 25,
            -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -38, -46, -1, 2, -4, 6, 20, -35, 2, 3, -10, 1, 26, 7,
            -19, -10, 9, 67, -53, -28, 78, -36, -31, -18, 13, 67, -1, -27, 25, 5, -21, 51, -42, 10, 25, -38, 77, -27,
            25, 5, -21, 42, -40, 7, 10, -4, -14, 81, -27, -78, 43, -35, 19, -32, 42, -43, 8, 67, -27, -14, 53, -1, -27,
            25, -78, 43, -35, 19, -32, 42, -45, 1, 8, 67, -27, -6, -14, 44, -38, -3, -6, 0, 83, -27, -31, 16, -14, -6,
            12, 0, -14, 81, -27, 25, -1, -85, 1, 16, -14, -6, 12, 0, -14, 36, 11, -3, -35, 0, 67, -27, 25, -76, 5, -21,
            34, -16, -14, -2, 9, -7, 0, 77, -27, 25, -42, -4, 4, 11, -20, 83, -38, -46, -1, 2, -4, -2, 1, -16, 12, -9,
            7, -10, -7, 83, -27, 25, -1, -69, -2, 1, -16, 12, -9, 7, -10, -7, 38, 11, -3, -35, 0, 67, -27, 25, -7, 46,
            -38, -52, 20, -3, -12, -5, 10, -7, 0, 77, -48, -21, -1, -19, 2, 12, 0, 53, -1, -1};
    /**
     * Combined with constants through | or << to form some of the table offsets passed to
     * decodeString.
     */
    private static int stringSeed = 89;

    static {
        // Runs once when the class loads, so the key text and every status text exist before any
        // instance method needs them.
        originalityKey = decodeString(2428, (byte) (STRINGS[200] - 1), (byte) STRINGS[1304]);
        // Keys are Byte objects so that lookups made with Byte.valueOf on a reply byte match them.
        statusMessages = new HashMap();
        statusMessages.put(Byte.valueOf((byte) 0), decodeString(1672, (byte) STRINGS[313], (byte) STRINGS[15]));
        statusMessages.put(Byte.valueOf((byte) 1), decodeString(1584, (byte) STRINGS[313], (byte) STRINGS[15]));
        statusMessages.put(Byte.valueOf((byte) 4), decodeString(1568, (byte) STRINGS[313], (byte) STRINGS[15]));
        statusMessages.put(Byte.valueOf((byte) 5), decodeString(1552, (byte) STRINGS[313], (byte) STRINGS[15]));
        statusMessages.put(Byte.valueOf((byte) 10), decodeString(2566, (byte) STRINGS[2405], (byte) STRINGS[31]));
        statusMessages.put(Byte.valueOf((byte) -112), decodeString(2602, (byte) STRINGS[2405], (byte) STRINGS[31]));
        statusMessages.put(Byte.valueOf((byte) 6), decodeString(2626, (byte) STRINGS[2405], (byte) STRINGS[7]));
        statusMessages.put(Byte.valueOf((byte) 7), decodeString(1049, (byte) -STRINGS[6], (byte) STRINGS[107]));
        statusMessages.put(Byte.valueOf((byte) 8), decodeString(164, (byte) STRINGS[281], (byte) STRINGS[23]));
        statusMessages.put(Byte.valueOf((byte) 9), decodeString(992, (byte) STRINGS[5], (byte) STRINGS[15]));
        statusMessages.put(Byte.valueOf((byte) 10), decodeString((short) (stringSeed | 0x524), (byte) STRINGS[473], (byte) STRINGS[110]));
        statusMessages.put(Byte.valueOf((byte) 11), decodeString(608, (byte) STRINGS[1917], (byte) STRINGS[239]));
        statusMessages.put(Byte.valueOf((byte) 12), decodeString(2764, (byte) STRINGS[1101], (byte) STRINGS[20]));
        statusMessages.put(Byte.valueOf((byte) 15), decodeString(1221, (byte) STRINGS[2356], (byte) STRINGS[361]));
    }


    /**
     * Not cached; each call asks the transceive object held by modules for its reader.
     */
    public IReader getReader() {
        return modules.getTransceive().getReader();
    }


    /**
     * A new object has no session: authType AES, security level SL0, and null keys and IV, so
     * runSL3Authentication must succeed before sendCommand or readData can run.
     */
    PlusCard(CustomModules modules) {
        this.modules = modules;
        authType = IPlusX.AuthType.AES;
        securityLevel = IPlusX.SecurityLevel.SL0;
        // ECB serves for CMAC and CBC for payload encryption and padding. Both take byte keys, as
        // the line-B cryptograms do.
        ICrypto lineBCrypto = new com.ralvelor.nfclib.os.java.Crypto(new com.ralvelor.nfclib.os.java.Utilities());
        ecbCrypto = lineBCrypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        cbcCrypto = lineBCrypto.getAESCrypto(ICrypto.CryptAlgoMode.CBC);
    }

    /**
     * Sends one unsecured write: the byte -88, the two bytes intToBytes gives for blockNo, then
     * data exactly as given, with no padding, encryption or MAC. It either returns true or throws;
     * a status other than -112 becomes a PlusException with code 0.
     */
    public boolean writePerso(int blockNo, byte[] data) throws IOException, PlusException {
        modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1448, (byte) STRINGS[9], (byte) STRINGS[1050]) + blockNo + decodeString(1361, (byte) -STRINGS[276], (byte) STRINGS[23]) + CustomModules.getUtility().byteToHexString(data));
        // The null check comes after the log call, which has already handed data to
        // byteToHexString.
        if (data == null) {
            throw new NullPointerException();
        }

        byte[] blk = CustomModules.getUtility().intToBytes(blockNo, 2);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1780, (byte) STRINGS[9], (byte) STRINGS[107]) + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{{-88}, blk, data})));

        // The logged frame and the sent frame come from identical append calls, so the debug log
        // shows the exact bytes sent.
        byte[] response = modules.getTransceive().apduExchange(CustomModules.getUtility().append(new byte[][]{{-88}, blk, data}));
        // Only the first reply byte decides the outcome; any further reply bytes are just logged.
        if (response[0] != -112) {
            throw new PlusException(decodeString(199, (byte) STRINGS[1266], (byte) STRINGS[157]) + (String) statusMessages.get(Byte.valueOf(response[0])), 0);
        } else {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2225, (byte) STRINGS[9], (byte) STRINGS[361]) + CustomModules.getUtility().byteToHexString(response));
            return true;
        }
    }

    /**
     * Sends the single byte -86 with no payload or MAC; a -112 status is logged, anything else
     * throws a PlusException with code 0 and the looked-up text.
     */
    public void commitPerso() throws IOException, PlusException {
        modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1190, (byte) STRINGS[21], (byte) STRINGS[1304]));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString((short) STRINGS[5], (byte) STRINGS[21], (byte) STRINGS[480]) + CustomModules.getUtility().byteToHexString(new byte[]{-86}));
        byte[] response = modules.getTransceive().apduExchange(new byte[]{-86});
        if (response[0] != -112) {
            throw new PlusException(decodeString(199, (byte) STRINGS[1266], (byte) STRINGS[157]) + (String) statusMessages.get(Byte.valueOf(response[0])), 0);
        } else {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(579, (byte) STRINGS[21], (byte) STRINGS[29]) + CustomModules.getUtility().byteToHexString(response));
        }
    }

    /*
     * Runs the SL3 AES authentication; with a hardware key store the work is
     * handed to the SAM helper.
     */
    public void authenticateSL3(boolean encryptionAlgo, int keyNo, int keyType, byte keyVersion, byte[] diversifyData, byte[] pcdCap2In) throws IOException, GeneralSecurityException, SmartCardException {
        // The helper performs the whole exchange on this path, so none of the local session fields
        // change.
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.authenticateSam(encryptionAlgo, keyNo, keyType, keyVersion, diversifyData, pcdCap2In);
            return;
        }
        modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1008, (byte) STRINGS[2209], (byte) STRINGS[1304]) + encryptionAlgo + decodeString(1650, (byte) -STRINGS[276], (byte) STRINGS[157]) + keyNo + decodeString(1081, (byte) -STRINGS[276], (byte) STRINGS[361]) + keyType + decodeString(2751, (byte) -STRINGS[276], (byte) STRINGS[29]) + keyVersion + decodeString(1070, (byte) -STRINGS[276], (byte) STRINGS[20]) + CustomModules.getUtility().byteToHexString(diversifyData) + decodeString(1660, (byte) -STRINGS[276], (byte) STRINGS[361]) + CustomModules.getUtility().byteToHexString(pcdCap2In));
        // All session state changes happen inside runSL3Authentication; this method only logs its
        // arguments first.
        runSL3Authentication(encryptionAlgo, keyNo, keyType, keyVersion, diversifyData, pcdCap2In);
    }

    /**
     * Checks the block count and hands over to readData, which returns the data part of the reply,
     * decrypted when cmacEnabled is set.
     */
    public byte[] multiBlockRead(boolean cmacEnabled, boolean bTranmitPlainData, boolean encryption, int startingBlockNo, int numberOfBlocks) throws IOException, GeneralSecurityException, SAMException, PlusException {
        if (mIsHardwareKeyStorePresent) {
            return PlusSamHelper.multiBlockRead(cmacEnabled, bTranmitPlainData, encryption, startingBlockNo, numberOfBlocks);
        }
        modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString((short) STRINGS[37], (byte) STRINGS[31], (byte) STRINGS[37]) + cmacEnabled + decodeString(2201, (byte) -STRINGS[276], (byte) STRINGS[20]) + bTranmitPlainData + decodeString(2689, (byte) -STRINGS[276], (byte) STRINGS[157]) + encryption + decodeString(1650, (byte) -STRINGS[276], (byte) STRINGS[157]) + startingBlockNo + decodeString((short) (stringSeed << 2), (byte) STRINGS[110], (byte) STRINGS[157]) + numberOfBlocks);
        // Counts from 0 to 256 pass, but readData takes the count as a byte, so 256 arrives as
        // (byte) 256 = 0 and 200 as -56; the card sees only the low eight bits.
        if (numberOfBlocks >= 0 && numberOfBlocks <= 256) {
            return readData(cmacEnabled, bTranmitPlainData, encryption, startingBlockNo, (byte) numberOfBlocks);
        } else {
            // Counts below 0 or above 256 end here, before anything is sent to the card.
            throw new PlusException(decodeString(2000, (byte) STRINGS[313], (byte) -STRINGS[129]), 2);
        }
    }

    /**
     * Builds one secured write over the given data and sends it through sendCommand;
     * numberOfBlocks takes part only in the size check and the log.
     */
    public void multiBlockWrite(boolean cmacEnabled, boolean bTranmitPlainData, int startingBlockNo, int numberOfBlocks, byte[] data) throws IOException, PlusException, GeneralSecurityException, SAMException {
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.multiBlockWrite(cmacEnabled, bTranmitPlainData, startingBlockNo, numberOfBlocks, data);
        } else {
            modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1522, (byte) STRINGS[31], (byte) STRINGS[19]) + cmacEnabled + decodeString(555, (byte) -STRINGS[276], (byte) STRINGS[29]) + bTranmitPlainData + decodeString(1650, (byte) -STRINGS[276], (byte) STRINGS[157]) + startingBlockNo + decodeString(715, (byte) -STRINGS[276], (byte) STRINGS[157]) + numberOfBlocks + decodeString(1175, (byte) -STRINGS[276], (byte) STRINGS[80]) + CustomModules.getUtility().byteToHexString(data));
            // Limits are at most 3 blocks and at most 48 bytes, three 16-byte blocks; a count of 4
            // or a length of 49 is refused before any exchange.
            if (numberOfBlocks >= 4 || data.length >= 49) {
                throw new PlusException(decodeString(1951, (byte) STRINGS[313], (byte) STRINGS[214]), 2);
            }
            // Command byte from the two flags: plain with MAC gives -95, plain without gives -93,
            // otherwise -96 with MAC and -94 without. write uses the same mapping.
            int commandCode;
            if (bTranmitPlainData) {
                if (cmacEnabled) {
                    commandCode = -95;
                } else {
                    commandCode = -93;
                }
            } else {
                if (cmacEnabled) {
                    commandCode = -96;
                } else {
                    commandCode = -94;
                }
            }

            // Only lengths that are not a multiple of 16 go through METHOD1 padding; 16, 32 or 48
            // bytes are sent as given.
            byte[] paddedData = data;
            if (data.length % 16 != 0) {
                paddedData = this.cbcCrypto.addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString((short) (stringSeed | 0x826), (byte) STRINGS[361], (byte) STRINGS[361]) + CustomModules.getUtility().byteToHexString(paddedData));
            }

            modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString((short) (stringSeed | 0x500), (byte) STRINGS[491], (byte) STRINGS[76]) + commandCode + decodeString(1650, (byte) -STRINGS[276], (byte) STRINGS[157]) + startingBlockNo + decodeString(2300, (byte) -STRINGS[276], (byte) STRINGS[361]) + startingBlockNo + decodeString(1175, (byte) -STRINGS[276], (byte) STRINGS[80]) + CustomModules.getUtility().byteToHexString(data) + decodeString(1144, (byte) -STRINGS[276], (byte) STRINGS[361]) + cmacEnabled);
            // startingBlockNo fills both block positions, but the target bytes enter a frame only
            // for the four transfer command bytes, not for these. cmacEnabled lands in
            // sendCommand's encryptionAlgo parameter, so it alone decides whether the payload is
            // CBC-encrypted.
            this.sendCommand((byte) commandCode, startingBlockNo, startingBlockNo, paddedData, cmacEnabled);
        }
    }

    /**
     * Single-block secured write of up to 16 bytes. Null data skips both the length check and the
     * padding.
     */
    public void write(boolean cmacEnabled, boolean bTranmitPlainData, int blockNo, byte[] data) throws GeneralSecurityException, IOException, PlusException, SAMException {
        byte[] paddedData = data;
        if (data != null) {
            // More than 16 bytes is refused with code 2 before the key store flag is even looked
            // at.
            if (data.length > 16) {
                throw new PlusException(decodeString(1816, (byte) STRINGS[1050], (byte) STRINGS[104]), 2);
            }

            if (data.length % 16 != 0) {
                paddedData = this.cbcCrypto.addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString((short) (stringSeed | 0x826), (byte) STRINGS[361], (byte) STRINGS[361]) + CustomModules.getUtility().byteToHexString(paddedData));
            }
        }

        if (mIsHardwareKeyStorePresent) {
            // The helper receives the caller's data; the padded copy feeds only the local
            // sendCommand call.
            PlusSamHelper.writeExtSam(cmacEnabled, bTranmitPlainData, blockNo, data);
        } else {
            // Same flag-to-command mapping as multiBlockWrite.
            int commandCode;
            if (bTranmitPlainData) {
                if (cmacEnabled) {
                    commandCode = -95;
                } else {
                    commandCode = -93;
                }
            } else {
                if (cmacEnabled) {
                    commandCode = -96;
                } else {
                    commandCode = -94;
                }
            }

            modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString((short) (stringSeed | 0x500), (byte) STRINGS[491], (byte) STRINGS[76]) + commandCode + decodeString(1650, (byte) -STRINGS[276], (byte) STRINGS[157]) + blockNo + decodeString(2300, (byte) -STRINGS[276], (byte) STRINGS[361]) + blockNo + decodeString(1175, (byte) -STRINGS[276], (byte) STRINGS[80]) + CustomModules.getUtility().byteToHexString(data) + decodeString(1144, (byte) -STRINGS[276], (byte) STRINGS[361]) + cmacEnabled);
            // blockNo is passed as start and target, as in multiBlockWrite; the payload is
            // encrypted only when cmacEnabled is true, since that flag fills sendCommand's
            // encryption parameter.
            this.sendCommand((byte) commandCode, blockNo, blockNo, paddedData, cmacEnabled);
        }
    }

    /**
     * Frames, MACs and sends one secured command, then advances writeCounter. The MAC input is a
     * 9-byte header (command, writeCounter, cardRandom, start block), 11 bytes when a target block
     * is used, followed by the payload in its sent form. The frame is command, start block,
     * optional target, payload and 8 MAC bytes; a transfer with an empty payload sends 3 + 8 = 11
     * bytes.
     */
    private void sendCommand(byte commandCode, int startingBlockNo, int targetBlockNo, byte[] data, boolean encryptionAlgo) throws GeneralSecurityException, IOException, PlusException {
        byte[] messageHeader = new byte[11];
        byte[] encryptedData = null;
        byte[] cmacData = null;
        // A payload of exactly four bytes, the value passed by increment, decrement and their
        // transfer forms, is padded with METHOD2 before any encryption; other lengths are used as
        // they arrive.
        if (data.length == 4) {
            data = this.cbcCrypto.addPadding(data, ICryptoGram.PaddingMethod.METHOD2, 0);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString((short) (stringSeed | 0x826), (byte) STRINGS[361], (byte) STRINGS[361]) + CustomModules.getUtility().byteToHexString(data));
        }

        boolean bTargetBlockRquired;
        // Only the command bytes -74, -73, -72 and -71, used by incrementTransfer and
        // decrementTransfer, carry a target block; for every other command header bytes 9 and 10
        // stay zero and are left out of the MAC input.
        if (commandCode != -74 && (commandCode != -73 & commandCode != -72 & commandCode != -71)) {
            bTargetBlockRquired = false;
        } else {
            bTargetBlockRquired = true;
        }

        if (bTargetBlockRquired) {
            byte[] baTargetBlockNoBuff = CustomModules.getUtility().intToBytes(targetBlockNo, 2);
            messageHeader[9] = baTargetBlockNoBuff[0];
            messageHeader[10] = baTargetBlockNoBuff[1];
        }

        // cardRandom is set only by a completed first-variant authentication, so a call before
        // that skips the whole block and ends in the PlusException with code 2 at the end, with
        // nothing sent.
        if (this.cardRandom != null && this.chainingIv != null) {
            // Payload IV: cardRandom in bytes 0..3, then readCounter and writeCounter, two bytes
            // each, repeated in 4..15. If intToBytes gave 00 01 for a read counter of 1 and 00 02
            // for a write counter of 2, the IV would be r0 r1 r2 r3 00 01 00 02 00 01 00 02 00 01
            // 00 02.
            if (encryptionAlgo && data != null) {
                System.arraycopy(this.cardRandom, 0, this.chainingIv, 0, 4);
                byte[] baReadBuffer = CustomModules.getUtility().intToBytes(this.readCounter, 2);
                byte[] baWriteBuffer1 = CustomModules.getUtility().intToBytes(this.writeCounter, 2);
                System.arraycopy(baReadBuffer, 0, this.chainingIv, 4, 2);
                System.arraycopy(baWriteBuffer1, 0, this.chainingIv, 6, 2);
                System.arraycopy(baReadBuffer, 0, this.chainingIv, 8, 2);
                System.arraycopy(baWriteBuffer1, 0, this.chainingIv, 10, 2);
                System.arraycopy(baReadBuffer, 0, this.chainingIv, 12, 2);
                System.arraycopy(baWriteBuffer1, 0, this.chainingIv, 14, 2);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2122, (byte) STRINGS[31], (byte) STRINGS[81]) + CustomModules.getUtility().byteToHexString(this.chainingIv));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(972, (byte) STRINGS[491], (byte) STRINGS[239]) + CustomModules.getUtility().byteToHexString(data));
                // Encrypts under encryptionKey with the IV just built; the chaining helpers are
                // not involved, so chainingIv is not updated from this ciphertext.
                byte[] encryptedPayload = this.cbcCrypto.encrypt(this.encryptionKey, this.chainingIv, data);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1120, (byte) STRINGS[199], (byte) STRINGS[1211]) + CustomModules.getUtility().byteToHexString(encryptedPayload));
                data = encryptedPayload;
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(189, (byte) STRINGS[199], (byte) STRINGS[157]) + CustomModules.getUtility().byteToHexString(data));
            }

            // The shared IV buffer is cleared once the payload is encrypted; later code that needs
            // an IV builds or zeroes it again.
            Arrays.fill(this.chainingIv, (byte) 0);
            messageHeader[0] = commandCode;
            // The header counter is writeCounter before this command; it moves only after the card
            // accepts it.
            byte[] writeCounterBuff = CustomModules.getUtility().intToBytes(this.writeCounter, 2);
            messageHeader[1] = writeCounterBuff[0];
            messageHeader[2] = writeCounterBuff[1];
            messageHeader[3] = this.cardRandom[0];
            messageHeader[4] = this.cardRandom[1];
            messageHeader[5] = this.cardRandom[2];
            messageHeader[6] = this.cardRandom[3];
            byte[] startingBlockBuff = CustomModules.getUtility().intToBytes(startingBlockNo, 2);
            messageHeader[7] = startingBlockBuff[0];
            messageHeader[8] = startingBlockBuff[1];
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(764, (byte) STRINGS[2209], (byte) STRINGS[15]) + CustomModules.getUtility().byteToHexString(messageHeader));
            byte[] baCmacBuff;
            if (bTargetBlockRquired) {
                baCmacBuff = Arrays.copyOf(messageHeader, 11);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1868, (byte) STRINGS[480], (byte) STRINGS[110]) + CustomModules.getUtility().byteToHexString(baCmacBuff));
            } else {
                baCmacBuff = Arrays.copyOf(messageHeader, 9);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1868, (byte) STRINGS[480], (byte) STRINGS[110]) + CustomModules.getUtility().byteToHexString(baCmacBuff));
            }

            // The MAC covers the header prefix followed by the payload as it will be sent, that is
            // the ciphertext when encryption ran.
            byte[] payloadIn = CustomModules.getUtility().append(new byte[][]{baCmacBuff, data});
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(338, (byte) STRINGS[281], (byte) STRINGS[188]) + CustomModules.getUtility().byteToHexString(payloadIn));
            if (data != null) {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2131, (byte) STRINGS[281], (byte) STRINGS[31]) + CustomModules.getUtility().byteToHexString(payloadIn) + decodeString(725, (byte) -STRINGS[276], (byte) STRINGS[81]) + payloadIn.length);
                // getCMAC's 16-byte result is cut to 8 bytes by shrinkToEightBytes, which also
                // overwrites the array it receives.
                cmacData = shrinkToEightBytes(this.ecbCrypto.getCMAC(this.cmacKey, payloadIn));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(409, (byte) -STRINGS[6], (byte) STRINGS[361]) + CustomModules.getUtility().byteToHexString(cmacData));
            }

            byte[] response;
            // Frame without a target: command, the two start-block bytes and the payload, with the
            // 8 MAC bytes appended by the exchange call. A 16-byte encrypted payload gives 3 + 16
            // + 8 = 27 bytes.
            if (!bTargetBlockRquired) {
                if (data != null) {
                    encryptedData = new byte[data.length + 3];
                    encryptedData[0] = commandCode;
                    encryptedData[1] = startingBlockBuff[0];
                    encryptedData[2] = startingBlockBuff[1];
                    System.arraycopy(data, 0, encryptedData, 3, data.length);
                }

                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1347, (byte) STRINGS[81], (byte) STRINGS[110]) + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{encryptedData, cmacData})));
                response = modules.getTransceive().apduExchange(CustomModules.getUtility().append(new byte[][]{encryptedData, cmacData}));
                // A rejected command throws before writeCounter moves, so the counter counts only
                // commands the card accepted.
                if (response[0] != -112) {
                    throw new PlusException(decodeString(199, (byte) STRINGS[1266], (byte) STRINGS[157]) + (String) statusMessages.get(Byte.valueOf(response[0])), 0);
                }

                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(592, (byte) STRINGS[1266], (byte) STRINGS[15]) + CustomModules.getUtility().byteToHexString(response));
            } else {
                // With a target the frame gains two bytes between start block and payload: 5 +
                // payload + 8 bytes, for example 5 + 16 + 8 = 29 with a padded, encrypted value.
                byte[] targetBlockNo2 = CustomModules.getUtility().intToBytes(targetBlockNo, 2);
                if (data != null) {
                    encryptedData = new byte[data.length + 5];
                    encryptedData[0] = commandCode;
                    encryptedData[1] = startingBlockBuff[0];
                    encryptedData[2] = startingBlockBuff[1];
                    encryptedData[3] = targetBlockNo2[0];
                    encryptedData[4] = targetBlockNo2[1];
                    System.arraycopy(data, 0, encryptedData, 5, data.length);
                }

                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1347, (byte) STRINGS[81], (byte) STRINGS[110]) + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{encryptedData, cmacData})));
                response = modules.getTransceive().apduExchange(CustomModules.getUtility().append(new byte[][]{encryptedData, cmacData}));
                if (response[0] != -112) {
                    throw new PlusException(decodeString(199, (byte) STRINGS[1266], (byte) STRINGS[157]) + (String) statusMessages.get(Byte.valueOf(response[0])), 0);
                }

                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(592, (byte) STRINGS[1266], (byte) STRINGS[15]) + CustomModules.getUtility().byteToHexString(response));
            }

            // Every later header, IV and MAC input uses the advanced value.
            ++this.writeCounter;
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2581, (byte) STRINGS[222], (byte) STRINGS[107]) + this.writeCounter);
            // A one-byte reply is only logged. A longer reply gets a MAC computed over the status,
            // the new writeCounter written low byte first, and cardRandom, and the status byte and
            // that MAC go to the debug log.
            if (response.length == 1) {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1107, (byte) STRINGS[81], (byte) STRINGS[29]) + response[0]);
            } else {
                messageHeader[0] = response[0];
                messageHeader[1] = (byte) this.writeCounter;
                messageHeader[2] = (byte) (this.writeCounter >> 8);
                messageHeader[3] = this.cardRandom[0];
                messageHeader[4] = this.cardRandom[1];
                messageHeader[5] = this.cardRandom[2];
                messageHeader[6] = this.cardRandom[3];
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2155, (byte) STRINGS[281], (byte) STRINGS[239]) + CustomModules.getUtility().byteToHexString(messageHeader));
                Arrays.fill(this.chainingIv, (byte) 0);
                baCmacBuff = shrinkToEightBytes(this.ecbCrypto.getCMAC(this.cmacKey, messageHeader));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(421, (byte) STRINGS[81], (byte) STRINGS[768]) + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(response[0], baCmacBuff)));
            }

        } else {
            throw new PlusException(decodeString(2404, (byte) STRINGS[2209], (byte) STRINGS[1211]), 2);
        }
    }

    /**
     * Packs dataValue into a 16-byte value block addressed to destBlkNo and writes it to
     * srcBlockNo as an ordinary block; the block meets write's 16-byte limit exactly, so no
     * padding is applied.
     */
    public void writeValue(boolean cmacEnabled, boolean bTranmitPlainData, int srcBlockNo, int dataValue, byte destBlkNo) throws GeneralSecurityException, IOException, PlusException, SAMException {
        modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString((short) (stringSeed | 0x222), (byte) STRINGS[9], (byte) STRINGS[294]) + cmacEnabled + decodeString(1639, (byte) -STRINGS[276], (byte) STRINGS[20]) + bTranmitPlainData + decodeString(1650, (byte) -STRINGS[276], (byte) STRINGS[157]) + srcBlockNo + decodeString(1361, (byte) -STRINGS[276], (byte) STRINGS[23]) + dataValue + decodeString(1704, (byte) -STRINGS[276], (byte) STRINGS[20]) + destBlkNo);
        // The zero array is filled in place and handed back by buildValueBlock.
        byte[] valueBlockData = new byte[16];
        byte[] dataValueBuff = CustomModules.getUtility().intToBytes(dataValue, 4);
        valueBlockData = this.buildValueBlock(dataValueBuff, destBlkNo, valueBlockData);
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.writeExtSam(cmacEnabled, bTranmitPlainData, srcBlockNo, valueBlockData);
        } else {
            this.write(cmacEnabled, bTranmitPlainData, srcBlockNo, valueBlockData);
        }

    }

    /**
     * Same as the int form, with value and destination block read from vbInfo; the destination
     * passes through buildValueBlock's int parameter, so only its low byte reaches the block.
     */
    public void writeValue(boolean cmacEnabled, boolean bTranmitPlainData, int srcBlockNo, ValueBlockInfo vbInfo) throws GeneralSecurityException, IOException, PlusException, SAMException {
        modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString((short) (stringSeed | 0x222), (byte) STRINGS[9], (byte) STRINGS[294]) + cmacEnabled + decodeString(1639, (byte) -STRINGS[276], (byte) STRINGS[20]) + bTranmitPlainData + decodeString(1650, (byte) -STRINGS[276], (byte) STRINGS[157]) + srcBlockNo + decodeString(1361, (byte) -STRINGS[276], (byte) STRINGS[23]) + vbInfo.getDataValue() + decodeString(1704, (byte) -STRINGS[276], (byte) STRINGS[20]) + vbInfo.getDestBlockNo());
        byte[] valueBlockData = new byte[16];
        byte[] dataValueBuff = CustomModules.getUtility().intToBytes(vbInfo.getDataValue(), 4);
        valueBlockData = this.buildValueBlock(dataValueBuff, vbInfo.getDestBlockNo(), valueBlockData);
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.writeExtSam(cmacEnabled, bTranmitPlainData, srcBlockNo, valueBlockData);
        } else {
            this.write(cmacEnabled, bTranmitPlainData, srcBlockNo, valueBlockData);
        }

    }

    /**
     * Layout: the value in bytes 0..3, its bitwise inverse in 4..7, the value again in 8..11, then
     * address, inverse, address, inverse in 12..15. Value bytes 00 00 00 05 with destBlkNo 3 give
     * 00 00 00 05 FF FF FF FA 00 00 00 05 03 FC 03 FC, which is exactly what checkValueBlock
     * accepts.
     */
    private byte[] buildValueBlock(byte[] dataValueBuff, int destBlkNo, byte[] valueBlockData) throws PlusException {
        // A value buffer of any length other than four is refused with code 12 and a trailing 0.
        if (dataValueBuff.length != 4) {
            throw new PlusException(decodeString(734, (byte) STRINGS[320], (byte) STRINGS[19]), 12, 0);
        } else {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(252, (byte) STRINGS[21], (byte) STRINGS[294]) + CustomModules.getUtility().byteToHexString(dataValueBuff) + decodeString(278, (byte) -STRINGS[276], (byte) STRINGS[81]) + destBlkNo + decodeString(2347, (byte) -STRINGS[276], (byte) STRINGS[25]) + CustomModules.getUtility().byteToHexString(valueBlockData));
            valueBlockData[0] = dataValueBuff[0];
            valueBlockData[1] = dataValueBuff[1];
            valueBlockData[2] = dataValueBuff[2];
            valueBlockData[3] = dataValueBuff[3];
            valueBlockData[4] = (byte) (valueBlockData[0] ^ 255);
            valueBlockData[5] = (byte) (valueBlockData[1] ^ 255);
            valueBlockData[6] = (byte) (valueBlockData[2] ^ 255);
            valueBlockData[7] = (byte) (valueBlockData[3] ^ 255);
            valueBlockData[8] = valueBlockData[0];
            valueBlockData[9] = valueBlockData[1];
            valueBlockData[10] = valueBlockData[2];
            valueBlockData[11] = valueBlockData[3];
            // Only the low byte of destBlkNo is stored: 259 stores 03 and FC just as 3 does.
            valueBlockData[12] = (byte) destBlkNo;
            valueBlockData[13] = (byte) (destBlkNo ^ 255);
            valueBlockData[14] = (byte) destBlkNo;
            valueBlockData[15] = (byte) (destBlkNo ^ 255);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(840, (byte) STRINGS[21], (byte) STRINGS[2209]) + CustomModules.getUtility().byteToHexString(valueBlockData));
            return valueBlockData;
        }
    }

    // Keeps every second byte of the 16-byte CMAC.
    private static byte[] shrinkToEightBytes(byte[] cmac) {
        // Moves the bytes at odd positions 1, 3, ..., 15 down to positions 0..7 of the same array
        // and returns a copy of those eight. The caller's array is changed in place and must hold
        // at least 16 bytes, or index 15 is out of range. CMAC bytes c0..c15 give c1 c3 c5 c7 c9
        // c11 c13 c15.
        int j = 0;
        for(int i = 1; i < 16; ++j) {
            cmac[j] = cmac[i];
            i += 2;
        }

        return Arrays.copyOfRange(cmac, 0, 8);
    }

    /**
     * Sends a key from the key store as the encrypted payload of a secured write whose block
     * number is keyType. The key is looked up by keyNoCard and diversInputByte, and diversified
     * when dkcInputData is present.
     */
    public void changeKey(boolean cmacEnabled, int keyType, int keyNoCard, byte diversInputByte, byte[] dkcInputData) throws GeneralSecurityException, IOException, SmartCardException {
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.changeKey(cmacEnabled, keyType, keyNoCard, diversInputByte, dkcInputData);
        } else {
            modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(661, (byte) STRINGS[21], (byte) STRINGS[2209]) + cmacEnabled + decodeString(1397, (byte) STRINGS[294], (byte) STRINGS[23]) + keyType + decodeString(2679, (byte) STRINGS[83], (byte) STRINGS[157]) + keyNoCard + decodeString(153, (byte) STRINGS[83], (byte) STRINGS[20]) + diversInputByte + decodeString(2715, (byte) STRINGS[1211], (byte) STRINGS[81]) + CustomModules.getUtility().byteToHexString(dkcInputData));
            int commandCode;
            // Only two command bytes exist here, -95 with MAC and -96 without; the payload is
            // encrypted in both cases because sendCommand receives true.
            if (cmacEnabled) {
                commandCode = -95;
            } else {
                commandCode = -96;
            }

            byte[] keyData;
            // Diversification casts the key store to SoftwareKeyStore, so a store of any other
            // class throws ClassCastException here.
            if (dkcInputData != null) {
                keyData = ((SoftwareKeyStore) this.modules.getKeyStore()).getDiversifiedKey(keyNoCard, diversInputByte, (byte) 2, dkcInputData);
            } else {
                keyData = this.modules.getKeyStore().getKey(keyNoCard, diversInputByte);
            }

            // A missing key stops the call before any exchange, with a NullPointerException
            // carrying a message.
            if (keyData == null) {
                throw new NullPointerException(decodeString((short) STRINGS[307], (byte) STRINGS[281], (byte) -STRINGS[6]));
            }

            // keyType fills both block positions; the key bytes are encrypted under encryptionKey
            // and MACed like any other write payload.
            this.sendCommand((byte) commandCode, keyType, keyType, keyData, true);
        }

    }

    /**
     * One-block read through readData.
     */
    public byte[] read(boolean cmacEnabled, boolean bTranmitPlainData, boolean encryption, int blockNo) throws IOException, GeneralSecurityException, PlusException, SAMException {
        return this.readData(cmacEnabled, bTranmitPlainData, encryption, blockNo, (byte) 1);
    }

    /**
     * Sends one read command and returns the data of the reply. The three flags act separately:
     * encryption adds an 8-byte command MAC, bTranmitPlainData makes the reply end in an 8-byte
     * MAC that is checked, and cmacEnabled decrypts the reply data under encryptionKey.
     */
    private byte[] readData(boolean cmacEnabled, boolean bTranmitPlainData, boolean encryption, int blockNo, byte numberOfBlocks) throws IOException, GeneralSecurityException, PlusException, SAMException {
        if (mIsHardwareKeyStorePresent) {
            return PlusSamHelper.readSam(cmacEnabled, bTranmitPlainData, encryption, blockNo, numberOfBlocks);
        } else {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(391, (byte) STRINGS[157], (byte) STRINGS[188]) + cmacEnabled + decodeString(2201, (byte) -STRINGS[276], (byte) STRINGS[20]) + bTranmitPlainData + decodeString(2704, (byte) -STRINGS[276], (byte) STRINGS[20]) + encryption + decodeString(144, (byte) -STRINGS[276], (byte) STRINGS[81]) + blockNo + decodeString(568, (byte) -STRINGS[276], (byte) STRINGS[20]) + numberOfBlocks);
            byte[] commandToSend = new byte[10];
            byte[] dataToEncrypt = new byte[10];
            byte[] iv = new byte[16];
            // Counters as they stand before the exchange; recieveCounter is rebuilt after the
            // increment, while the local writeCounter keeps this value for the IV.
            byte[] recieveCounter = CustomModules.getUtility().intToBytes(this.readCounter, 2);
            byte[] writeCounter = CustomModules.getUtility().intToBytes(this.writeCounter, 2);
            int commandCode;
            // Command byte from the three flags: without bTranmitPlainData it is 48 (cmacEnabled
            // and encryption), 52 (cmacEnabled only), 50 (encryption only) or 54 (neither); with
            // it each value is one higher: 49, 53, 51, 55.
            if (!bTranmitPlainData) {
                if (!cmacEnabled) {
                    if (encryption) {
                        commandCode = 50;
                    } else {
                        commandCode = 54;
                    }
                } else if (encryption) {
                    commandCode = 48;
                } else {
                    commandCode = 52;
                }
            } else if (!cmacEnabled) {
                if (encryption) {
                    commandCode = 51;
                } else {
                    commandCode = 55;
                }
            } else if (encryption) {
                commandCode = 49;
            } else {
                commandCode = 53;
            }

            byte[] baBlockIndexBuff = CustomModules.getUtility().intToBytes(blockNo, 2);
            byte[] response;
            byte[] message;
            // Command MAC input is 10 bytes (command, readCounter, cardRandom, block number,
            // count); the frame sent is command, block number, count and the 8 MAC bytes, 12 bytes
            // in all.
            if (encryption) {
                commandToSend[0] = (byte) commandCode;
                commandToSend[1] = recieveCounter[0];
                commandToSend[2] = recieveCounter[1];
                commandToSend[3] = this.cardRandom[0];
                commandToSend[4] = this.cardRandom[1];
                commandToSend[5] = this.cardRandom[2];
                commandToSend[6] = this.cardRandom[3];
                commandToSend[7] = baBlockIndexBuff[0];
                commandToSend[8] = baBlockIndexBuff[1];
                commandToSend[9] = numberOfBlocks;
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString((short) STRINGS[9], (byte) STRINGS[23], (byte) STRINGS[15]) + CustomModules.getUtility().dumpBytes(commandToSend));
                Arrays.fill(this.chainingIv, (byte) 0);
                byte[] commandCmac = shrinkToEightBytes(this.ecbCrypto.getCMAC(this.cmacKey, commandToSend));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2279, (byte) STRINGS[23], (byte) STRINGS[107]) + CustomModules.getUtility().dumpBytes(commandCmac));
                message = new byte[12];
                message[0] = (byte) commandCode;
                message[1] = baBlockIndexBuff[0];
                message[2] = baBlockIndexBuff[1];
                message[3] = numberOfBlocks;
                System.arraycopy(commandCmac, 0, message, 4, commandCmac.length);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1347, (byte) STRINGS[81], (byte) STRINGS[110]) + CustomModules.getUtility().dumpBytes(message));
                response = modules.getTransceive().apduExchange(message);
                if (response[0] != -112) {
                    throw new PlusException(decodeString(199, (byte) STRINGS[1266], (byte) STRINGS[157]) + (String) statusMessages.get(Byte.valueOf(response[0])), 0);
                }

                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(879, (byte) STRINGS[157], (byte) STRINGS[239]) + CustomModules.getUtility().dumpBytes(response));
            } else {
                // Without the encryption flag the command is just command, block number and count,
                // 4 bytes, with no MAC.
                message = new byte[4];
                message[0] = (byte) commandCode;
                message[1] = baBlockIndexBuff[0];
                message[2] = baBlockIndexBuff[1];
                message[3] = numberOfBlocks;
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1801, (byte) STRINGS[313], (byte) STRINGS[31]) + CustomModules.getUtility().dumpBytes(message));
                response = modules.getTransceive().apduExchange(message);
                if (response[0] != -112) {
                    throw new PlusException(decodeString(199, (byte) STRINGS[1266], (byte) STRINGS[157]) + (String) statusMessages.get(Byte.valueOf(response[0])), 0);
                }

                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1882, (byte) STRINGS[157], (byte) STRINGS[320]) + CustomModules.getUtility().dumpBytes(response));
            }

            // readCounter moves once per reply with the success status, before the MAC check
            // below, so a reply that then fails the check has still been counted.
            ++this.readCounter;
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1233, (byte) STRINGS[157], (byte) STRINGS[239]) + this.readCounter);
            recieveCounter = CustomModules.getUtility().intToBytes(this.readCounter, 2);
            // Response MAC header: status byte, the new readCounter, cardRandom, block number and
            // count. cardRandom is read here on every path, so a first-variant authentication must
            // have run even for a read with all flags off.
            dataToEncrypt[0] = response[0];
            dataToEncrypt[1] = recieveCounter[0];
            dataToEncrypt[2] = recieveCounter[1];
            dataToEncrypt[3] = this.cardRandom[0];
            dataToEncrypt[4] = this.cardRandom[1];
            dataToEncrypt[5] = this.cardRandom[2];
            dataToEncrypt[6] = this.cardRandom[3];
            dataToEncrypt[7] = baBlockIndexBuff[0];
            dataToEncrypt[8] = baBlockIndexBuff[1];
            dataToEncrypt[9] = numberOfBlocks;
            // Response IV: new readCounter and old writeCounter pairs in 0..11, cardRandom in
            // 12..15, the reverse of sendCommand's layout, which starts with cardRandom. It is
            // built only when decryption follows.
            if (cmacEnabled) {
                System.arraycopy(recieveCounter, 0, iv, 0, 2);
                System.arraycopy(writeCounter, 0, iv, 2, 2);
                System.arraycopy(recieveCounter, 0, iv, 4, 2);
                System.arraycopy(writeCounter, 0, iv, 6, 2);
                System.arraycopy(recieveCounter, 0, iv, 8, 2);
                System.arraycopy(writeCounter, 0, iv, 10, 2);
                System.arraycopy(this.cardRandom, 0, iv, 12, 4);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2617, (byte) STRINGS[31], (byte) STRINGS[81]) + CustomModules.getUtility().dumpBytes(iv));
            }

            Arrays.fill(this.chainingIv, (byte) 0);
            byte[] decryptedData;
            // No trailing MAC here: everything after the status is data. Its block number, count
            // and data are appended to pendingData without a check and pendingData is kept, so a
            // later read that does return a MAC covers this read as well.
            if (!bTranmitPlainData) {
                byte[] encdata = Arrays.copyOfRange(response, 1, response.length);
                // A chain opens with the 7-byte header of this read; on the first read ever
                // chainState forces that even when pendingData is already set.
                if (this.chainState > 0 || this.pendingData == null) {
                    this.chainState = 0;
                    this.pendingData = Arrays.copyOfRange(dataToEncrypt, 0, 7);
                }

                message = Arrays.copyOfRange(dataToEncrypt, 7, 10);
                this.pendingData = CustomModules.getUtility().append(new byte[][]{this.pendingData, message, encdata});
                if (cmacEnabled) {
                    decryptedData = this.cbcCrypto.decrypt(this.encryptionKey, iv, encdata);
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2459, (byte) STRINGS[1273], (byte) STRINGS[1211]) + CustomModules.getUtility().dumpBytes(decryptedData));
                } else {
                    decryptedData = Arrays.copyOfRange(response, 1, response.length);
                }
            } else {
                // The reply is status, data, then an 8-byte MAC. For one 16-byte block the reply
                // has 25 bytes, and with no earlier unchecked reads pendingData holds 7 + 3 + 16 =
                // 26 bytes when the MAC is computed.
                byte[] encdata = Arrays.copyOfRange(response, 1, response.length - 8);
                if (this.chainState > 0) {
                    this.chainState = 0;
                    this.pendingData = Arrays.copyOfRange(dataToEncrypt, 0, 7);
                }

                if (this.pendingData == null) {
                    this.pendingData = Arrays.copyOfRange(dataToEncrypt, 0, 7);
                }

                // Drops the 7-byte header of this read and keeps block number, count and data, so
                // only the header of the read that opened the chain sits at the front.
                message = CustomModules.getUtility().append(new byte[][]{dataToEncrypt, encdata});
                message = Arrays.copyOfRange(message, 7, message.length);
                this.pendingData = CustomModules.getUtility().append(new byte[][]{this.pendingData, message});
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1500, (byte) STRINGS[473], (byte) STRINGS[480]) + CustomModules.getUtility().dumpBytes(encdata));
                byte[] responseCmac = Arrays.copyOfRange(response, response.length - 8, response.length);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2187, (byte) STRINGS[361], (byte) STRINGS[110]) + CustomModules.getUtility().dumpBytes(responseCmac));
                byte[] stubReadCmd = Arrays.copyOfRange(dataToEncrypt, 0, 7);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2046, (byte) STRINGS[281], (byte) STRINGS[199]) + CustomModules.getUtility().dumpBytes(CustomModules.getUtility().append(new byte[][]{stubReadCmd, encdata})));
                byte[] stubResponseCmac = shrinkToEightBytes(this.ecbCrypto.getCMAC(this.cmacKey, this.pendingData));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(527, (byte) STRINGS[281], (byte) STRINGS[76]) + CustomModules.getUtility().dumpBytes(stubResponseCmac));
                // The MAC spans every read since the chain opened; a mismatch throws with code 0
                // and leaves pendingData as it is.
                if (!Arrays.equals(responseCmac, stubResponseCmac)) {
                    throw new PlusException(decodeString(867, (byte) STRINGS[281], (byte) STRINGS[361]), 0);
                }

                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(132, (byte) STRINGS[281], (byte) STRINGS[361]));
                // A verified MAC closes the chain; the next read opens a new one with its own
                // header.
                this.pendingData = null;
                // The MAC was checked over the data as received; decryption comes only afterwards.
                if (cmacEnabled) {
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2459, (byte) STRINGS[1273], (byte) STRINGS[1211]) + CustomModules.getUtility().dumpBytes(iv));
                    decryptedData = this.cbcCrypto.decrypt(this.encryptionKey, iv, encdata);
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2459, (byte) STRINGS[1273], (byte) STRINGS[1211]) + CustomModules.getUtility().dumpBytes(decryptedData));
                } else {
                    // Without cmacEnabled the data is returned as received, the same bytes as
                    // encdata.
                    decryptedData = Arrays.copyOfRange(response, 1, response.length - 8);
                }
            }

            return decryptedData;
        }
    }

    /**
     * Reads one block and turns it into a ValueBlockInfo. Every exception, from the exchange or
     * from parsing, is logged at ERROR and becomes null, and so does a software-path block that
     * fails checkValueBlock, so callers get null for all failures.
     */
    public ValueBlockInfo readValue(boolean cmacEnabled, boolean bTranmitPlainData, boolean encryption, int blockNo) throws IOException, GeneralSecurityException, PlusException, SAMException {
        ValueBlockInfo vbInfo = null;

        try {
            modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(228, (byte) STRINGS[157], (byte) STRINGS[1211]) + cmacEnabled + decodeString(2201, (byte) -STRINGS[276], (byte) STRINGS[20]) + bTranmitPlainData + decodeString(1715, (byte) -STRINGS[276], (byte) STRINGS[157]) + encryption + decodeString(144, (byte) -STRINGS[276], (byte) STRINGS[81]) + blockNo);
            byte[] data;
            if (mIsHardwareKeyStorePresent) {
                // On the hardware path the block is not checked: the value comes from bytes 0..3
                // and the block number from byte 12.
                data = PlusSamHelper.readSam(cmacEnabled, bTranmitPlainData, encryption, blockNo, (byte) 1);
                byte destblockNo = data[12];
                byte[] valueBlockdata = Arrays.copyOfRange(data, 0, 4);
                vbInfo = new ValueBlockInfo(CustomModules.getUtility().bytesToInt(valueBlockdata), destblockNo);
            } else {
                data = this.read(cmacEnabled, bTranmitPlainData, encryption, blockNo);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2312, (byte) STRINGS[1211], (byte) STRINGS[110]) + CustomModules.getUtility().byteToHexString(data));
                // On the software path the ValueBlockInfo gets blockNo, the number of the block
                // that was read.
                boolean bValueBlock = this.checkValueBlock(data);
                if (bValueBlock) {
                    byte[] valueBlockdata = Arrays.copyOfRange(data, 0, 4);
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1600, (byte) -STRINGS[276], (byte) STRINGS[361]) + CustomModules.getUtility().byteToHexString(valueBlockdata));
                    vbInfo = new ValueBlockInfo(CustomModules.getUtility().bytesToInt(valueBlockdata), blockNo);
                }
            }

            return vbInfo;
        } catch (Exception e) {
            modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), e.getMessage(), e);
            return null;
        }
    }

    /**
     * Tells the card to drop the authentication with the single byte 120. Nothing is cleared
     * locally: keys, counters, cardRandom and pendingData keep their values until the next
     * authentication.
     */
    public void resetAuth() throws IOException, PlusException {
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.resetAuth();
        } else {
            byte[] data = modules.getTransceive().apduExchange(new byte[]{120});
            if (data[0] != -112) {
                throw new PlusException(decodeString(199, (byte) STRINGS[1266], (byte) STRINGS[157]) + (String) statusMessages.get(Byte.valueOf(data[0])), 0);
            } else {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2496, (byte) STRINGS[157], (byte) STRINGS[20]) + CustomModules.getUtility().byteToHexString(data));
            }
        }
    }

    /**
     * Adds dataValue on the card: the value bytes from intToBytes(dataValue, 4) go to sendCommand
     * with encryption on, so a four-byte value is METHOD2-padded and then encrypted; cmacEnabled
     * only picks -79 over -80.
     */
    public void increment(boolean cmacEnabled, int blockNo, int dataValue) throws GeneralSecurityException, IOException, PlusException, SAMException {
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.incrementValue(cmacEnabled, blockNo, dataValue);
        } else {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1419, (byte) STRINGS[7], (byte) STRINGS[37]) + cmacEnabled + decodeString(144, (byte) -STRINGS[276], (byte) STRINGS[81]) + blockNo + decodeString(628, (byte) -STRINGS[276], (byte) STRINGS[80]) + dataValue);
            int commandCode;
            if (cmacEnabled) {
                commandCode = -79;
            } else {
                commandCode = -80;
            }

            this.sendCommand((byte) commandCode, blockNo, blockNo, CustomModules.getUtility().intToBytes(dataValue, 4), true);
        }
    }

    /**
     * Same frame as increment, with command byte -77 when cmacEnabled is set and -78 otherwise.
     */
    public void decrement(boolean cmacEnabled, int blockNo, int dataValue) throws GeneralSecurityException, IOException, PlusException, SAMException {
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.decrementValue(cmacEnabled, blockNo, dataValue);
        } else {
            modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2775, (byte) STRINGS[1211], (byte) STRINGS[37]) + cmacEnabled + decodeString(1650, (byte) -STRINGS[276], (byte) STRINGS[157]) + blockNo + decodeString(1361, (byte) -STRINGS[276], (byte) STRINGS[23]) + dataValue);
            int commandCode;
            if (cmacEnabled) {
                commandCode = -77;
            } else {
                commandCode = -78;
            }

            this.sendCommand((byte) commandCode, blockNo, blockNo, CustomModules.getUtility().intToBytes(dataValue, 4), true);
        }
    }

    /**
     * -73 and -74 are two of the four command bytes for which sendCommand puts targetBlockNo into
     * the header and the frame, so the MAC covers the 11-byte header.
     */
    public void incrementTransfer(boolean cmacEnabled, int blockNo, int targetBlockNo, int dataValue) throws GeneralSecurityException, IOException, PlusException, SAMException {
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.incrementTransfer(cmacEnabled, blockNo, targetBlockNo, dataValue);
        } else {
            modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1302, (byte) STRINGS[7], (byte) STRINGS[1050]) + cmacEnabled + decodeString(1688, (byte) -STRINGS[276], (byte) STRINGS[15]) + blockNo + decodeString(1093, (byte) -STRINGS[276], (byte) STRINGS[110]) + targetBlockNo + decodeString(1361, (byte) -STRINGS[276], (byte) STRINGS[23]) + dataValue);
            int commandCode;
            if (cmacEnabled) {
                commandCode = -73;
            } else {
                commandCode = -74;
            }

            this.sendCommand((byte) commandCode, blockNo, targetBlockNo, CustomModules.getUtility().intToBytes(dataValue, 4), true);
        }

    }

    /**
     * -71 and -72 are the other two target-block command bytes; the frame matches
     * incrementTransfer's.
     */
    public void decrementTransfer(boolean cmacEnabled, int blockNo, int targetBlockNo, int dataValue) throws GeneralSecurityException, IOException, PlusException, SAMException {
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.decrementTransfer(cmacEnabled, blockNo, targetBlockNo, dataValue);
        } else {
            modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(899, (byte) STRINGS[1211], (byte) STRINGS[1050]) + cmacEnabled + decodeString(1688, (byte) -STRINGS[276], (byte) STRINGS[15]) + blockNo + decodeString(1093, (byte) -STRINGS[276], (byte) STRINGS[110]) + targetBlockNo + decodeString(1361, (byte) -STRINGS[276], (byte) STRINGS[23]) + dataValue);
            int commandCode;
            if (cmacEnabled) {
                commandCode = -71;
            } else {
                commandCode = -72;
            }

            this.sendCommand((byte) commandCode, blockNo, targetBlockNo, CustomModules.getUtility().intToBytes(dataValue, 4), true);
        }

    }

    /**
     * Sends an empty payload with encryption off: the MAC covers only the 9-byte header, and the
     * frame is command, block number and MAC, 11 bytes.
     */
    public void transfer(boolean cmacEnabled, int blockNo) throws GeneralSecurityException, IOException, PlusException, SAMException {
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.transfer(cmacEnabled, blockNo);
        } else {
            modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2724, (byte) STRINGS[302], (byte) STRINGS[2209]) + cmacEnabled + decodeString(1650, (byte) -STRINGS[276], (byte) STRINGS[157]) + blockNo);
            int commandCode;
            if (cmacEnabled) {
                commandCode = -75;
            } else {
                commandCode = -76;
            }

            this.sendCommand((byte) commandCode, blockNo, blockNo, new byte[0], false);
        }

    }

    /**
     * Same empty-payload frame as transfer, with -61 when cmacEnabled is set and -62 otherwise.
     */
    public void restore(boolean cmacEnabled, int blockNo) throws GeneralSecurityException, IOException, PlusException, SAMException {
        if (mIsHardwareKeyStorePresent) {
            PlusSamHelper.restore(cmacEnabled, blockNo);
        } else {
            modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2516, (byte) STRINGS[157], (byte) STRINGS[21]) + cmacEnabled + decodeString(1650, (byte) -STRINGS[276], (byte) STRINGS[157]) + blockNo);
            int commandCode;
            if (cmacEnabled) {
                commandCode = -61;
            } else {
                commandCode = -62;
            }

            this.sendCommand((byte) commandCode, blockNo, blockNo, new byte[0], false);
        }

    }

    /**
     * Two-pass mutual authentication. With encryptionAlgo true (the first variant) it sends
     * command 112 with capability bytes, uses zero IVs, resets counters and pendingData, and takes
     * cardRandom from the answer; false sends 118 and builds IVs from the current counters and
     * cardRandom. Both decrypt the card's challenge, answer with this side's challenge plus the
     * rotated card challenge, expect the rotated own challenge back, and then derive encryptionKey
     * and cmacKey.
     */
    private void runSL3Authentication(boolean encryptionAlgo, int keyNo, int keyType, byte keyVersion, byte[] diversifyData, byte[] pcdCap2In) throws IOException, GeneralSecurityException, SmartCardException {
        // Four header bytes in the first variant (command, two key-number bytes, capability
        // length), three in the other.
        byte[] commandToBeSent = new byte[encryptionAlgo ? 4 : 3];
        byte[] keyData = null;
        // Holds this side's 16 random challenge bytes; they are sent in the second pass and
        // expected back rotated.
        byte[] responseDecrypt = new byte[16];
        // At most 6 capability bytes are allowed; null sends none.
        if (pcdCap2In != null && pcdCap2In.length > 6) {
            throw new InvalidParameterException(decodeString(1276, (byte) STRINGS[491], (byte) STRINGS[188]));
        }
        if (pcdCap2In == null) {
            pcdCap2In = new byte[0];
        }

        try {
            // A SecureRandom for the named algorithm when the platform has it, otherwise the
            // default SecureRandom after an ERROR log, so the challenge is random either way.
            SecureRandom confounder = SecureRandom.getInstance(decodeString(1758, (byte) STRINGS[84], (byte) STRINGS[80]));
            confounder.nextBytes(responseDecrypt);
        } catch (NoSuchAlgorithmException e) {
            modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(455, (byte) STRINGS[2209], (byte) STRINGS[41]));
            new SecureRandom().nextBytes(responseDecrypt);
        }

        // Only the first variant resets the counters and pendingData; the other keeps them and
        // also reads cardRandom from an earlier first-variant run.
        if (encryptionAlgo) {
            commandToBeSent[0] = 112;
            this.writeCounter = 0;
            this.readCounter = 0;
            this.pendingData = null;
        } else {
            commandToBeSent[0] = 118;
        }

        byte[] keyNoArr = CustomModules.getUtility().intToBytes(keyNo, 2);
        commandToBeSent[1] = keyNoArr[0];
        commandToBeSent[2] = keyNoArr[1];
        byte[] apduData;
        if (encryptionAlgo) {
            // Capability length byte, 0 to 6, followed by the bytes themselves; with null input
            // the byte is 0 and nothing follows.
            commandToBeSent[3] = (byte) pcdCap2In.length;
            apduData = Arrays.copyOf(pcdCap2In, pcdCap2In.length);
        } else {
            apduData = new byte[0];
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1347, (byte) STRINGS[81], (byte) STRINGS[110]) + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{commandToBeSent, apduData})));
        // First pass; the reply after the status byte is the card's encrypted challenge.
        byte[] authStatus = modules.getTransceive().apduExchange(CustomModules.getUtility().append(new byte[][]{commandToBeSent, apduData}));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1347, (byte) STRINGS[81], (byte) STRINGS[110]) + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{commandToBeSent, apduData})));
        if (authStatus[0] != -112) {
            throw new PlusException(decodeString(199, (byte) STRINGS[1266], (byte) STRINGS[157]) + (String) statusMessages.get(Byte.valueOf(authStatus[0])), 0);
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(172, (byte) STRINGS[1266], (byte) STRINGS[83]) + CustomModules.getUtility().byteToHexString(authStatus));
        byte[] aBuffer = Arrays.copyOfRange(authStatus, 1, authStatus.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(592, (byte) STRINGS[1266], (byte) STRINGS[15]) + CustomModules.getUtility().byteToHexString(aBuffer));
        // The key store entry is addressed by keyType and keyVersion; keyNo only selects the key
        // on the card. Diversification needs a SoftwareKeyStore, as in changeKey.
        if (diversifyData == null) {
            keyData = this.modules.getKeyStore().getKey(keyType, keyVersion);
        } else {
            keyData = ((SoftwareKeyStore) this.modules.getKeyStore()).getDiversifiedKey(keyType, keyVersion, (byte) 2, diversifyData);
        }

        if (keyData == null) {
            throw new NullPointerException(decodeString(2069, (byte) STRINGS[281], (byte) STRINGS[84]));
        }

        // The stored key becomes sessionKey for the rest of the exchange and for both derivations;
        // the IV buffer is allocated afresh here.
        this.sessionKey = keyData;
        this.chainingIv = new byte[16];
        byte[] readCounterBuff;
        byte[] writeCounterBuff;
        // The second variant decrypts with counters in bytes 0..11 and cardRandom in 12..15; the
        // first variant decrypts with zeros.
        if (!encryptionAlgo) {
            System.arraycopy(this.cardRandom, 0, this.chainingIv, 12, 4);
            readCounterBuff = CustomModules.getUtility().intToBytes(this.readCounter, 2);
            writeCounterBuff = CustomModules.getUtility().intToBytes(this.writeCounter, 2);
            System.arraycopy(readCounterBuff, 0, this.chainingIv, 0, 2);
            System.arraycopy(writeCounterBuff, 0, this.chainingIv, 2, 2);
            System.arraycopy(readCounterBuff, 0, this.chainingIv, 4, 2);
            System.arraycopy(writeCounterBuff, 0, this.chainingIv, 6, 2);
            System.arraycopy(readCounterBuff, 0, this.chainingIv, 8, 2);
            System.arraycopy(writeCounterBuff, 0, this.chainingIv, 10, 2);
        } else {
            Arrays.fill(this.chainingIv, (byte) 0);
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2699, (byte) STRINGS[1917], (byte) STRINGS[9]) + CustomModules.getUtility().byteToHexString(this.chainingIv));
        byte[] encRandData = aBuffer;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1612, (byte) STRINGS[491], (byte) STRINGS[2209]) + CustomModules.getUtility().byteToHexString(aBuffer));
        // decryptWithChaining leaves the last ciphertext block in chainingIv, but that value is
        // replaced just below before the second-pass encryption.
        byte[] diversificationInput = this.decryptWithChaining(encRandData);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2483, (byte) STRINGS[491], (byte) STRINGS[29]) + CustomModules.getUtility().byteToHexString(diversificationInput));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1983, (byte) STRINGS[1266], (byte) STRINGS[80]) + CustomModules.getUtility().byteToHexString(responseDecrypt));
        // The rotated card challenge is what goes back to the card; diversificationInput keeps the
        // unrotated form for the key derivations.
        byte[] diversifiedKey = CustomModules.getUtility().rotateOneByteLeft(diversificationInput);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1493, (byte) STRINGS[1266], (byte) STRINGS[80]) + CustomModules.getUtility().byteToHexString(diversifiedKey));
        // Encryption IV: zeros in the first variant, otherwise cardRandom first and counters
        // after, the command-side layout used by sendCommand.
        if (encryptionAlgo) {
            Arrays.fill(this.chainingIv, (byte) 0);
        } else {
            System.arraycopy(this.cardRandom, 0, this.chainingIv, 0, 4);
            readCounterBuff = CustomModules.getUtility().intToBytes(this.readCounter, 2);
            writeCounterBuff = CustomModules.getUtility().intToBytes(this.writeCounter, 2);
            System.arraycopy(readCounterBuff, 0, this.chainingIv, 4, 2);
            System.arraycopy(writeCounterBuff, 0, this.chainingIv, 6, 2);
            System.arraycopy(readCounterBuff, 0, this.chainingIv, 8, 2);
            System.arraycopy(writeCounterBuff, 0, this.chainingIv, 10, 2);
            System.arraycopy(readCounterBuff, 0, this.chainingIv, 12, 2);
            System.arraycopy(writeCounterBuff, 0, this.chainingIv, 14, 2);
        }

        // Second-pass payload: 16 own random bytes followed by the rotated card challenge,
        // CBC-encrypted under sessionKey and sent after the byte 114.
        byte[] authPayload = CustomModules.getUtility().append(new byte[][]{responseDecrypt, diversifiedKey});
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2110, (byte) STRINGS[157], (byte) STRINGS[361]) + CustomModules.getUtility().byteToHexString(authPayload));
        byte[] encryptResponse = this.encryptWithChaining(authPayload);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1930, (byte) STRINGS[473], (byte) STRINGS[107]) + CustomModules.getUtility().byteToHexString(encryptResponse));
        authStatus = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 114, encryptResponse));
        if (authStatus[0] != -112) {
            throw new PlusException(decodeString(199, (byte) STRINGS[1266], (byte) STRINGS[157]) + (String) statusMessages.get(Byte.valueOf(authStatus[0])), 0);
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2654, (byte) STRINGS[84], (byte) STRINGS[31]) + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append((byte) 114, encryptResponse)));
        // The status byte is stripped before decryption, and the IV is prepared the same way as
        // for the first decryption.
        authStatus = Arrays.copyOfRange(authStatus, 1, authStatus.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(172, (byte) STRINGS[1266], (byte) STRINGS[83]) + CustomModules.getUtility().byteToHexString(authStatus));
        if (!encryptionAlgo) {
            System.arraycopy(this.cardRandom, 0, this.chainingIv, 12, 4);
            readCounterBuff = CustomModules.getUtility().intToBytes(this.readCounter, 2);
            writeCounterBuff = CustomModules.getUtility().intToBytes(this.writeCounter, 2);
            System.arraycopy(readCounterBuff, 0, this.chainingIv, 0, 2);
            System.arraycopy(writeCounterBuff, 0, this.chainingIv, 2, 2);
            System.arraycopy(readCounterBuff, 0, this.chainingIv, 4, 2);
            System.arraycopy(writeCounterBuff, 0, this.chainingIv, 6, 2);
            System.arraycopy(readCounterBuff, 0, this.chainingIv, 8, 2);
            System.arraycopy(writeCounterBuff, 0, this.chainingIv, 10, 2);
        } else {
            Arrays.fill(this.chainingIv, (byte) 0);
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2699, (byte) STRINGS[1917], (byte) STRINGS[9]) + CustomModules.getUtility().byteToHexString(this.chainingIv));
        byte[] data = this.decryptWithChaining(authStatus);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(287, (byte) STRINGS[491], (byte) STRINGS[1917]) + CustomModules.getUtility().byteToHexString(authStatus));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1156, (byte) STRINGS[1273], (byte) STRINGS[7]) + CustomModules.getUtility().byteToHexString(data));
        // The answer the card must give: this side's challenge rotated by rotateOneByteLeft.
        byte[] expectedRandA = CustomModules.getUtility().rotateOneByteLeft(responseDecrypt);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1253, (byte) STRINGS[1266], (byte) STRINGS[23]) + CustomModules.getUtility().byteToHexString(expectedRandA));
        // Decrypted answer of the first authentication: cardRandom 0..3, rotated challenge 4..19,
        // pdCap2 20..25, pcdCap2Out 26..31. It must hold at least 32 bytes. In the other variant
        // the whole decrypted answer is compared.
        if (encryptionAlgo) {
            this.cardRandom = Arrays.copyOfRange(data, 0, 4);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1039, (byte) STRINGS[491], (byte) STRINGS[157]) + CustomModules.getUtility().byteToHexString(this.cardRandom));
            this.pcdCap2Out = Arrays.copyOfRange(data, 26, 32);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(209, (byte) -STRINGS[3], (byte) STRINGS[7]) + CustomModules.getUtility().byteToHexString(this.pcdCap2Out));
            this.pdCap2 = Arrays.copyOfRange(data, 20, 26);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1765, (byte) -STRINGS[3], (byte) STRINGS[31]) + CustomModules.getUtility().byteToHexString(this.pdCap2));
            data = Arrays.copyOfRange(data, 4, 20);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(697, (byte) STRINGS[1211], (byte) STRINGS[188]) + CustomModules.getUtility().byteToHexString(data));
        }

        // A mismatch throws a PlusException whose code is keyType and no session keys are derived;
        // in the first variant cardRandom, pdCap2 and pcdCap2Out are already replaced and the
        // counters already reset by then.
        if (!Arrays.equals(expectedRandA, data)) {
            throw new PlusException(decodeString(780, (byte) STRINGS[2405], (byte) STRINGS[199]), keyType);
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2541, (byte) STRINGS[2405], (byte) STRINGS[21]));
        // Both derivations use chainingIv as their IV, so it is zeroed before each. This side's
        // challenge goes in as randA and the card's as randB.
        Arrays.fill(this.chainingIv, (byte) 0);
        this.encryptionKey = this.deriveEncryptionKey(responseDecrypt, diversificationInput);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2326, (byte) STRINGS[473], (byte) STRINGS[107]));
        Arrays.fill(this.chainingIv, (byte) 0);
        this.cmacKey = this.deriveCmacKey(responseDecrypt, diversificationInput);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(366, (byte) STRINGS[473], (byte) STRINGS[21]));
        // Reached only after both session keys are set, so LicenseManager counts completed
        // software-path authentications.
        LicenseManager.incrementCounter();
    }

    /**
     * Builds 16 input bytes and encrypts them under sessionKey: bytes 0..4 from randA[7..11], 5..9
     * from randB[7..11], 10..14 the XOR of randA[0..4] and randB[0..4], and 34 in byte 15.
     * randA[0] = 0x0F with randB[0] = 0xF0 gives byte 10 = 0xFF. Both inputs need at least 12
     * bytes.
     */
    private byte[] deriveCmacKey(byte[] randA, byte[] randB) throws GeneralSecurityException {
        byte[] cmacKey = new byte[16];
        byte[] sv2 = new byte[16];
        for (int i = 0; i < 5; i++) {
            sv2[i] = randA[i + 7];
            sv2[i + 5] = randB[i + 7];
            sv2[i + 10] = (byte) (randA[i] ^ randB[i]);
        }

        sv2[15] = 34;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1990, (byte) STRINGS[83], (byte) STRINGS[157]) + CustomModules.getUtility().byteToHexString(sv2));
        byte[] cmac = this.cbcCrypto.encrypt(this.sessionKey, this.chainingIv, sv2);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(803, (byte) -STRINGS[6], (byte) STRINGS[80]));
        // The cipher output is copied into a fresh 16-byte array; output longer than 16 bytes
        // would make arraycopy throw.
        System.arraycopy(cmac, 0, cmacKey, 0, cmac.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2146, (byte) STRINGS[1077], (byte) STRINGS[81]));
        return cmacKey;
    }

    /**
     * Same scheme at other positions: bytes 0..4 from randA[11..15], 5..9 from randB[11..15],
     * 10..14 the XOR of randA[4..8] and randB[4..8], and 17 in byte 15 where deriveCmacKey puts
     * 34. Both inputs need 16 bytes.
     */
    private byte[] deriveEncryptionKey(byte[] randA, byte[] randB) throws GeneralSecurityException {
        byte[] encryptionKey = new byte[16];
        byte[] sv1 = new byte[16];
        for (int i = 0; i < 5; i++) {
            sv1[i] = randA[i + 11];
            sv1[i + 5] = randB[i + 11];
            sv1[i + 10] = (byte) (randA[i + 4] ^ randB[i + 4]);
        }

        sv1[15] = 17;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(2669, (byte) STRINGS[83], (byte) STRINGS[157]) + CustomModules.getUtility().byteToHexString(sv1));
        byte[] cmac = this.cbcCrypto.encrypt(this.sessionKey, this.chainingIv, sv1);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(803, (byte) -STRINGS[6], (byte) STRINGS[80]));
        System.arraycopy(cmac, 0, encryptionKey, 0, cmac.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1267, (byte) STRINGS[1077], (byte) STRINGS[81]));
        return encryptionKey;
    }

    /**
     * Encrypts under sessionKey with the current chainingIv, then keeps the last 16 ciphertext
     * bytes as the next IV, so consecutive calls continue one CBC chain; output shorter than 16
     * bytes makes copyOfRange throw.
     */
    private byte[] encryptWithChaining(byte[] arr) throws GeneralSecurityException {
        byte[] encryptedString = cbcCrypto.encrypt(this.sessionKey, this.chainingIv, arr);
        this.chainingIv = Arrays.copyOfRange(encryptedString, encryptedString.length - 16, encryptedString.length);
        return encryptedString;
    }

    /**
     * Decrypts with the current IV first and only then stores the last 16 bytes of the given
     * ciphertext as the next IV, mirroring encryptWithChaining.
     */
    private byte[] decryptWithChaining(byte[] arr) throws GeneralSecurityException {
        byte[] clearText = cbcCrypto.decrypt(this.sessionKey, this.chainingIv, arr);
        this.chainingIv = Arrays.copyOfRange(arr, arr.length - 16, arr.length);
        return clearText;
    }

    /**
     * Accepts exactly the layout buildValueBlock writes: bytes 0..3 equal to 8..11, bytes 4..7
     * their inverse, and 12..15 as address, inverse, address, inverse. Arrays under 2 bytes are
     * rejected at once; the later checks read up to index 15.
     */
    private boolean checkValueBlock(byte[] valueBlock) {
        short i;
        if (valueBlock.length < 2) {
            i = 0;
        } else if (((short) (valueBlock[0] & 255) == (short) (valueBlock[8] & 255)) && ((short) (valueBlock[1] & 255) == (short) (valueBlock[9] & 255)) && ((short) (valueBlock[2] & 255) == (short) (valueBlock[10] & 255)) && ((short) (valueBlock[3] & 255) == (short) (valueBlock[11] & 255))) {
            i = 1;
        } else {
            i = 0;
        }

        if (i == 0) {
            return false;
        } else {
            for(i = 0; i < 4; ++i) {
                // Each value byte must face its inverse: 05 needs FA, since 05 ^ FF = FA.
                if (valueBlock[0 + i] != (byte) (valueBlock[4 + i] ^ 255)) {
                    return false;
                }
            }

            // Address bytes: 12 equal to 14, 13 equal to 15, and 12 the inverse of 13; 03 FC 03 FC
            // passes, 03 FC 03 FD does not.
            if ((short) (valueBlock[12] & 255) == (short) (valueBlock[14] & 255) && (short) (valueBlock[13] & 255) == (short) (valueBlock[15] & 255) && (short) (valueBlock[12] & 255) == ((short) (valueBlock[13] & 255) ^ 255)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Refreshes tagType from the reader's historical bytes first, then returns the text for
     * PLUS_X, PLUS_S or any other type.
     */
    public String getTagName() {
        this.updateTagType();
        if (this.tagType == null) {
            this.tagType = IPlusX.Type.UNKNOWN;
        }

        String cardName;
        switch (this.tagType) {
            case PLUS_X:
                cardName = decodeString(2212, (byte) -STRINGS[276], (byte) STRINGS[29]);
                break;
            case PLUS_S:
                cardName = decodeString(2266, (byte) -STRINGS[276], (byte) STRINGS[29]);
                break;
            default:
                cardName = decodeString(2035, (byte) -STRINGS[276], (byte) STRINGS[20]);
                break;
        }

        return cardName;
    }

    /**
     * Reads block 0 with all three flags off, so no command MAC, no reply MAC and no decryption,
     * and returns its first 7 bytes. The software path goes through readData and therefore needs
     * cardRandom from an earlier authentication.
     */
    public byte[] getUID() throws PlusException, SAMException, IOException, GeneralSecurityException {
        byte[] bBlk0 = this.read(false, false, false, 0);
        return Arrays.copyOfRange(bBlk0, 0, 7);
    }

    /**
     * Sends a fixed five-byte command; a reply equal to the single byte 9 means TwoK and any other
     * reply, including a null one after a caught exchange error, means FourK. It only ever yields
     * those two values and stores the result in memSize.
     */
    private IPlusX.MemSize detectMemSize() {
        byte[] getVersionCmd = new byte[]{112, 64, 64, 1, 0};
        byte[] response = null;

        try {
            response = this.modules.getTransceive().apduExchange(getVersionCmd);
        } catch (NxpNfcLibException e) {
            this.modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), e.getMessage(), e);
        }

        if (Arrays.equals(response, new byte[]{9})) {
            this.memSize = IPlusX.MemSize.TwoK;
            return IPlusX.MemSize.TwoK;
        }

        this.memSize = IPlusX.MemSize.FourK;
        return IPlusX.MemSize.FourK;
    }

    /**
     * Builds card details from the reader's protocol data and fresh probes. Order matters:
     * getTagDeliveryType runs detectMemSize for known tag types before memSize is read for
     * totalMemory; for an unknown type memSize keeps whatever an earlier probe left, and
     * totalMemory stays unset while that is null.
     */
    public IPlusS.CardDetails getCardDetails() {
        IPlusS.CardDetails cardDetails = new IPlusS.CardDetails();
        cardDetails.vendorID = 4;
        cardDetails.deliveryType = this.getTagDeliveryType();
        cardDetails.cardName = this.getTagName();
        // Without protocol details the UID, ATQA, SAK, maximum length and historical byte fields
        // stay unset.
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        if (protocolDetails != null) {
            cardDetails.uid = protocolDetails.uid;
            cardDetails.atqa = protocolDetails.atqa;
            cardDetails.sak = protocolDetails.sak;
            cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
            cardDetails.historicalBytes = protocolDetails.historicalBytes;
        }

        if (this.memSize == IPlusX.MemSize.FourK) {
            cardDetails.totalMemory = 4096;
        } else if (this.memSize == IPlusX.MemSize.TwoK) {
            cardDetails.totalMemory = 2048;
        }

        // The security level is probed afresh on each call; detectSecurityLevel returns only SL3
        // or SL0, and both have a text.
        this.securityLevel = this.detectSecurityLevel();
        if (this.securityLevel == IPlusX.SecurityLevel.SL3) {
            cardDetails.securityLevel = decodeString(825, (byte) STRINGS[84], (byte) STRINGS[31]);
        } else if (this.securityLevel == IPlusX.SecurityLevel.SL0) {
            cardDetails.securityLevel = decodeString(810, (byte) STRINGS[84], (byte) STRINGS[31]);
        }

        return cardDetails;
    }

    /**
     * Sends the single byte 72: a reply of exactly the single byte 11 means SL0, and everything
     * else means SL3, including a null reply after a caught exchange error.
     */
    private IPlusX.SecurityLevel detectSecurityLevel() {
        byte[] getVersionCmd = new byte[]{72};
        byte[] response = null;

        try {
            response = this.modules.getTransceive().apduExchange(getVersionCmd);
        } catch (NxpNfcLibException e) {
            this.modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), e.getMessage(), e);
        }

        byte[] pattern1 = new byte[]{11};
        if (Arrays.equals(response, pattern1)) {
            this.securityLevel = IPlusX.SecurityLevel.SL0;
            return IPlusX.SecurityLevel.SL0;
        } else {
            this.securityLevel = IPlusX.SecurityLevel.SL3;
            return IPlusX.SecurityLevel.SL3;
        }
    }

    /**
     * Maps a sector from 0 to 39 to a 16-bit number with high byte 0x40 and twice the sector as
     * low byte, read big-endian by ByteBuffer. Sector 5 gives 0x400A = 16394 and sector 39 gives
     * 0x404E = 16462; any other sector throws SmartCardException with code 3.
     */
    public int sectorNumberToBlockNumberForAESKeys(byte sectorNo) throws SmartCardException {
        int minSectorNo = 0;
        int maxSectorNo = 39;
        // The byte is converted by bytesToInt; whatever int that yields is range-checked below.
        int sector = CustomModules.getUtility().bytesToInt(new byte[]{sectorNo});
        if (sector <= maxSectorNo && sector >= minSectorNo) {
            byte[] sectorArr = new byte[2];
            sectorArr[0] = 64;
            int shiftNo = sector << 1;
            byte[] arrSecond = CustomModules.getUtility().intToBytes(shiftNo, 1);
            sectorArr[1] = arrSecond[0];
            return ByteBuffer.wrap(sectorArr).getShort();
        } else {
            throw new SmartCardException(decodeString(2376, (byte) STRINGS[84], (byte) STRINGS[76]), 3);
        }
    }

    /**
     * Loads the fixed key into key store entry 0, version 0, replacing whatever was there, then
     * runs a first-variant authentication with card key number 32768 and no diversification.
     * IOException or GeneralSecurityException gives false, other exceptions propagate, and a
     * completed check gives true and leaves the session keyed by that key with the counters reset.
     */
    public boolean doOriginalityCheck() throws SmartCardException {
        byte[] keyVersion = new byte[0];
        byte[] encData = null;
        // The empty keyVersion array is passed as the capability bytes, so the capability length
        // byte sent is 0.
        byte[] key = CustomModules.getUtility().stringToBytes(originalityKey);
        this.modules.getKeyStore().formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        this.modules.getKeyStore().setKey(0, (byte) 0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, key);
        this.modules.getKeyStore().getKey(0, (byte) 0);

        try {
            this.runSL3Authentication(true, 32768, 0, (byte) 0, null, keyVersion);
        } catch (IOException e) {
            this.modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), e.getMessage(), e);
            return false;
        } catch (GeneralSecurityException e) {
            this.modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), e.getMessage(), e);
            return false;
        }

        this.modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), decodeString(1725, (byte) STRINGS[29], (byte) STRINGS[125]) + true + decodeString(1070, (byte) -STRINGS[276], (byte) STRINGS[20]) + CustomModules.getUtility().byteToHexString(encData) + decodeString(1660, (byte) -STRINGS[276], (byte) STRINGS[361]) + CustomModules.getUtility().byteToHexString(keyVersion));
        return true;
    }

    /**
     * Closes the reader, ignoring a failure, then sends the single byte -16. No reply or an empty
     * one gives false; a first byte other than 11 sets PLUS_X and gives true; a first byte of 11
     * falls back to the historical-byte match of updateTagType.
     */
    public boolean isCardPlusX() {
        try {
            getReader().close();
        } catch (NxpNfcLibException e) {
            // a failed close does not stop the check
        }
        byte[] selectMfAidCmd = new byte[]{-16};
        byte[] response = null;

        try {
            response = this.modules.getTransceive().apduExchange(selectMfAidCmd);
        } catch (NxpNfcLibException e) {
            this.modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString(1261, (byte) STRINGS[281], (byte) STRINGS[25]), e.getMessage(), e);
        }

        if (response != null && response.length > 0) {
            if (response[0] != 11) {
                this.tagType = IPlusX.Type.PLUS_X;
                return true;
            } else {
                this.updateTagType();
                return this.tagType == IPlusX.Type.PLUS_X ? true : false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns one of three texts for each known tag type, picked by a fresh detectMemSize probe,
     * or null when the type is neither PLUS_X nor PLUS_S.
     */
    public String getTagDeliveryType() {
        this.updateTagType();
        if (this.tagType == IPlusX.Type.PLUS_X) {
            switch (this.detectMemSize()) {
                case TwoK:
                    return decodeString(1182, (byte) STRINGS[281], (byte) STRINGS[23]);
                case FourK:
                    return decodeString(1294, (byte) STRINGS[281], (byte) STRINGS[23]);
                case UNKNOWN:
                    return decodeString((short) STRINGS[107], (byte) STRINGS[281], (byte) STRINGS[23]);
                default:
                    break;
            }
        } else if (this.tagType == IPlusX.Type.PLUS_S) {
            switch (this.detectMemSize()) {
                case TwoK:
                    return decodeString(2507, (byte) STRINGS[281], (byte) STRINGS[81]);
                case FourK:
                    return decodeString(2645, (byte) STRINGS[281], (byte) STRINGS[81]);
                case UNKNOWN:
                    return decodeString(688, (byte) STRINGS[281], (byte) STRINGS[81]);
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Compares the reader's historical bytes with both reference arrays, but only when their
     * length equals that of MF_PLUS_X_ATS. A match sets the type; a same-length mismatch leaves
     * tagType as it was; a null or other-length value sets UNKNOWN only when nothing is cached
     * yet.
     */
    private void updateTagType() {
        if (this.getReader().getProtocolDetails().historicalBytes != null && this.getReader().getProtocolDetails().historicalBytes.length == IPlusX.MF_PLUS_X_ATS.length) {
            if (Arrays.equals(this.getReader().getProtocolDetails().historicalBytes, IPlusX.MF_PLUS_X_ATS)) {
                this.tagType = IPlusX.Type.PLUS_X;
                return;
            }

            if (Arrays.equals(this.getReader().getProtocolDetails().historicalBytes, IPlusX.MF_PLUS_S_ATS)) {
                this.tagType = IPlusX.Type.PLUS_S;
                return;
            }
        } else if (this.tagType == null) {
            this.tagType = IPlusX.Type.UNKNOWN;
        }

    }

    /**
     * Reads block 0 with all flags on: a MACed command, a MAC-checked reply and decrypted data.
     * Each of the four checked exception types is wrapped in a SmartCardException with code 3 and
     * extra text.
     */
    public byte[] getManufacturerData() throws SmartCardException {
        try {
            return this.read(true, true, true, 0);
        } catch (PlusException e) {
            throw new SmartCardException(e, e.getMessage() + decodeString(2237, (byte) STRINGS[84], (byte) STRINGS[37]), 3);
        } catch (SAMException e) {
            throw new SmartCardException(e, e.getMessage() + decodeString(2353, (byte) STRINGS[84], (byte) STRINGS[199]), 3);
        } catch (GeneralSecurityException e) {
            throw new SmartCardException(e, e.getMessage() + decodeString(944, (byte) STRINGS[84], (byte) STRINGS[76]), 3);
        } catch (IOException e) {
            throw new SmartCardException(e, e.getMessage() + decodeString(2804, (byte) STRINGS[1917], (byte) STRINGS[480]), 3);
        }
    }

    // Rebuilds a string from the table: each character follows from the previous one and the next table byte.
    private static String decodeString(int offset, short start, short length) {
        // Produces length + 6 characters, reading table bytes from offset + 4 on. The first
        // character is 119 - start, and each next one is the previous value minus the next table
        // byte minus 1; a length of 0 gives 6 characters and reads the 5 bytes at offset + 4
        // through offset + 8.
        int count = length;
        byte[] table = STRINGS;
        offset += 4;
        int index = -1;
        count += 6;
        int current = 119 - start;
        byte[] result = new byte[count];
        count--;
        while (true) {
            index++;
            result[index] = (byte) current;
            if (index == count) {
                // new String(bytes, 0) maps each byte to the character of the same unsigned value,
                // and intern returns the shared instance for equal texts.
                return new String(result, 0).intern();
            }
            byte delta = table[offset];
            offset++;
            current = current - delta - 1;
        }
    }
}

/*
 * Drives an Ultralight C tag through the transceive, logger, key store and crypto services
 * supplied by CustomModules. It covers 3DES challenge-response authentication, the lock bits in
 * page 2 and page 0x28, key programming into pages 0x2C to 0x2F, the access settings in pages 0x2A
 * and 0x2B, and the counter in page 0x29. Authentication starts with getStartPage, whose 0xAF-led
 * challenge is handed to mutualAuthenticate for the second exchange and the check of the tag's
 * answer. The dynamic lock methods re-read page 0x28, OR in one bit, write it back with
 * writePageVerified and keep the written bytes in configPage, which makeCardReadOnly reuses. The
 * static secureSession flag, shared by every instance, sends key-number authentication to
 * UltralightSamHelper and makes raw-key authentication throw.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.ILogger.LogLevel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Contains various common methods for Ultralight C operations.
 */
public class UltralightC extends ULBase implements IUltralightC {

    /**
     * Last page 0x28 bytes this instance wrote successfully, or null until such a write or a read
     * in makeCardReadOnly fills it.
     */
    private byte[] configPage = null;
    /**
     * Triple DES cipher in CBC mode, fetched once in the module constructor and used for every
     * decrypt and encrypt in mutualAuthenticate.
     */
    private ICryptoGram crypto;
    /**
     * Static, so one flag governs all instances: when true, authenticate(byte[]) throws and
     * authenticate(int, byte) hands the work to UltralightSamHelper.
     */
    static boolean secureSession = false;

    /**
     * Sets none of the fields the other constructor sets, so crypto stays null on instances built
     * this way.
     */
    UltralightC(){}
    UltralightC (CustomModules customModules) {
        // Checked before any field is assigned, so a null argument leaves nothing half set up.
        if(customModules == null) {
            byte b = (byte) encodedStrings[466];
            throw new NullPointerException(decodeString((short) 1370, b, (short) (b | 40)));
        }
        modules = customModules;
        tagType = TagType.ULTRALIGHT_C;
        dataStartPage = 0;
        // The range checks in the lock methods below use the literals 0x02 and 0x2F, which match
        // minPage and maxPage but do not read them, so changing these fields alone does not move
        // those checks.
        totalPages = 43;
        minPage = 2;
        maxPage = 47;
        ndefStartPage = 4;
        lastPage = 39;
        userMemory = 144;
        // Taken once here, so every later authentication uses the cipher the modules supplied at
        // construction.
        crypto = modules.getCrypto().getTrippleDESCrypto(ICrypto.CryptAlgoMode.CBC);
    }

    /**
     * Authenticates with a caller-supplied key: refuses with error code 2 during a secure session,
     * otherwise fetches the tag challenge and runs mutualAuthenticate. No length check happens
     * here; mutualAuthenticate copies 16 bytes from any key shorter than 24, so a key under 16
     * bytes fails there with an index exception.
     */
    @Override
    public void authenticate(byte[] key) throws IOException, GeneralSecurityException, SmartCardException {
        if (secureSession) {
            byte b = (byte) encodedStrings[226];
            throw new SmartCardException(decodeString((short) 352, b, (short) encodedStrings[48]), 2);
        } else {
            byte[] respData = getStartPage();
            // The tag must open with 0xAF followed by the 8-byte encrypted challenge; any other
            // first byte ends with error code 2.
            if ((respData[0] & 0xFF) != 0xAF) {
                byte b = (byte) -encodedStrings[443];
                throw new UltralightException(decodeString((short) 175, b, (short) 106), 2);
            } else {
                // Bytes 1 to 8 inclusive, exactly one 3DES block, are the encrypted challenge
                // passed on.
                byte[] challenge = Arrays.copyOfRange(respData, 1, 9);
                mutualAuthenticate(key, challenge);
            }
        }
    }

    /**
     * Authenticates with a key looked up by number and version: in a secure session the SAM helper
     * performs it and no key is fetched on this side; otherwise the key store supplies the key and
     * the same challenge flow as authenticate(byte[]) follows.
     */
    @Override
    public void authenticate(int keyNumber, byte keyVersion) throws IOException, GeneralSecurityException,
            SmartCardException {
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 597, (byte) encodedStrings[218], (short) 99) + keyNumber
                        + decodeString((short) encodedStrings[91], (byte) encodedStrings[239], (short) (stringSeed>>>1)) + keyVersion);
        if (secureSession) {
            UltralightSamHelper.authenticate(keyNumber, keyVersion);
        } else {
            byte[] key = modules.getKeyStore().getKey(keyNumber, keyVersion);
            byte b;
            modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                    decodeString((short) 560, (byte) -encodedStrings[443], (short) 108));
            // Key-store keys must be exactly 16 bytes, the two-key form that mutualAuthenticate
            // expands to 24; any other length throws before the tag is contacted.
            if (key.length != 16) {
                b = (byte) encodedStrings[1119];
                throw new IllegalArgumentException(decodeString((short) encodedStrings[10], b, (short) 118));
            } else {
                modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                        decodeString((short) (stringSeed&375), (byte) (stringSeed&375&455), (short) 118));
                byte[] respData = getStartPage();
                if ((respData[0] & 0xFF) != 0xAF) {
                    b = (byte) -encodedStrings[443];
                    throw new UltralightException(decodeString((short) 175, b, (short) 106), 2);
                } else {
                    byte[] challenge = Arrays.copyOfRange(respData, 1, 9);
                    mutualAuthenticate(key, challenge);
                }
            }
        }
    }

    /**
     * Second and third steps of the handshake. It decrypts the tag challenge into rndB, sends
     * randA followed by rndB rotated left one byte, encrypted and prefixed with 0xAF, then
     * decrypts the tag's answer and compares it with randA passed through rotateOneByteLeft. A
     * null answer or any byte mismatch throws UltralightException with code 1.
     */
    private void mutualAuthenticate(byte[] key, byte[] challenge) throws IOException, GeneralSecurityException, UltralightException {
        byte b = (byte) -encodedStrings[443];
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) (stringSeed&352), b, (short) (b | 70))
                        + decodeString((short) 1012, (byte) encodedStrings[22], (short) (encodedStrings[22] | 58))
                        + CustomModules.getUtility().dumpBytes(challenge));
        // The first decrypt of the session uses an all-zero IV; later steps chain from ciphertext
        // instead.
        byte[] iv = {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
        byte[] randA = new byte[8];
        // If the named generator is missing, the error is logged and the platform default
        // SecureRandom supplies randA, so authentication continues.
        try {
            SecureRandom random = SecureRandom.getInstance(decodeString((short) 405, (byte) encodedStrings[218], (short) (stringSeed&896)));
            random.nextBytes(randA);
        } catch (NoSuchAlgorithmException e) {
            modules.getLogger().log(LogLevel.ERROR, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                    decodeString((short) 1116, (byte) (stringSeed&327), (short) encodedStrings[1173]));
            new SecureRandom().nextBytes(randA);
        }

        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) encodedStrings[335], b, (short) (b | 80)));
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 696, (byte) -encodedStrings[443], (short) (b | 76))
                        + CustomModules.getUtility().dumpBytes(challenge));

        // A 16-byte key k0..k15 becomes k0..k15 followed by k0..k7, the 24-byte K1|K2|K1 form; a
        // key of 24 or more bytes is used as is without a copy.
        byte[] tmpKey = new byte[24];
        if (key.length < 24) {
            System.arraycopy(key, 0, tmpKey, 0, 16);
            System.arraycopy(key, 0, tmpKey, 16, 8);
        } else {
            tmpKey = key;
        }

        // Decrypts the 8-byte challenge with the zero IV to recover the tag's random number rndB.
        byte[] rndB = crypto.decrypt(tmpKey, iv, challenge);
        // Rotates left by one byte: rndB bytes 01 02 03 04 05 06 07 08 become 02 03 04 05 06 07 08
        // 01.
        byte[] rndBrot = {rndB[1], rndB[2], rndB[3], rndB[4], rndB[5], rndB[6], rndB[7], rndB[0]};
        byte[] rndARndBrol = new byte[16];
        System.arraycopy(randA, 0, rndARndBrol, 0, 8);
        System.arraycopy(rndBrot, 0, rndARndBrol, 8, 8);

        // The received challenge ciphertext serves as the IV here, continuing the CBC chain across
        // the exchange; a zero IV at this point would produce a different ciphertext.
        byte[] enc_rndARndBrol = crypto.encrypt(tmpKey, challenge, rndARndBrol);
        // The last ciphertext block sent becomes the IV for decrypting the tag's reply, continuing
        // the same chain.
        iv = Arrays.copyOfRange(enc_rndARndBrol, enc_rndARndBrol.length - 8, enc_rndARndBrol.length);

        // With a 16-byte ciphertext the command is 17 bytes: 0xAF followed by the two encrypted
        // blocks.
        byte[] apdu = new byte[enc_rndARndBrol.length + 1];
        apdu[0] = (byte) 0xAF;
        System.arraycopy(enc_rndARndBrol, 0, apdu, 1, enc_rndARndBrol.length);

        modules.getLogger().
                log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                        decodeString((short) 1296, (byte) encodedStrings[238], (short) (stringSeed&366))
                                + CustomModules.getUtility().dumpBytes(apdu)
                                + decodeString((short) 606, (byte) encodedStrings[335], (short) (encodedStrings[335] | 126))
                                + apdu.length);

        byte[] resp = modules.getTransceive().apduExchange(apdu);
        // No answer from the tag is reported as authentication failure with code 1.
        if (resp == null) {
            modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                    decodeString((short) 621, (byte) encodedStrings[711], (short) (stringSeed&382)));
            b = (byte) -encodedStrings[443];
            throw new UltralightException(decodeString((short) 858, b, (short) 114), 1);
        } else if ((resp[0] & 0xFF) == 0x00) {
            // Reached only when the first byte is 0x00; bytes 1 to 8 carry the tag's encrypted
            // form of rotated randA. A response starting with any other byte ends the method
            // without an exception and without the success log.
            byte[] rndArot = Arrays.copyOfRange(resp, 1, 9);

            byte[] declresp = crypto.decrypt(tmpKey, iv, rndArot);

            byte[] rndAfromRot = CustomModules.getUtility().rotateOneByteLeft(randA);

            // Any single differing byte rejects the tag with code 1, the same exception as a null
            // reply.
            for (int i = 0; i < declresp.length; ++i) {
                if (rndAfromRot[i] != declresp[i]) {
                    modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                            decodeString((short) 1446, (byte) -encodedStrings[26], (short) 103));
                    b = (byte) -encodedStrings[443];
                    throw new UltralightException(decodeString((short) 858, b, (short) 114), 1);
                }
            }
            modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                    decodeString((short) 533, (byte) -encodedStrings[443], (short) (stringSeed&366)));
        }
    }

    /**
     * Sends the two-byte command 0x1A 0x00 that opens authentication and returns the raw response
     * unchanged; callers check its first byte for 0xAF and take the challenge from bytes 1 to 8.
     */
    private byte[] getStartPage() throws IOException {
        byte b = (byte) -encodedStrings[443];
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) encodedStrings[486], b, (short) 118));
        byte[] command = new byte[]{(byte) 0x1A, (byte) 0x00};

        byte[] resp = modules.getTransceive().apduExchange(command);
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 502, b, (short) 100)
                        + CustomModules.getUtility().dumpBytes(resp));

        b = (byte) (stringSeed&327);
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 398, b, (short) (b | 24))
                        + CustomModules.getUtility().dumpBytes(resp));

        return resp;
    }

    /**
     * Reports whether one page is locked. Pages 2 to 0x0F go to the inherited check; pages 0x10 to
     * 0x2F are answered from one bit of page 0x28. Pages below 2, above 0x2F, or refused by
     * isPageWritable throw IllegalArgumentException.
     */
    @Override
    public boolean isPageLocked(int pageNum) throws IOException {
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 819, (byte) encodedStrings[1119], (short) 103) + pageNum);
        // isPageWritable is consulted before the lower bound, so it runs even for page numbers
        // below 2.
        if (!isPageWritable(pageNum) || pageNum < 0x02) {
            byte b = (byte) encodedStrings[1119];
            throw new IllegalArgumentException(decodeString((short) 837, b, (short) 117));
        } else if (pageNum < 0x10) {
            return super.isPageLocked(pageNum);
        } else if (pageNum > 0x2F) {
            byte b = (byte) encodedStrings[1119];
            throw new IllegalArgumentException(decodeString((short) 837, b, (short) 117));
        } else {
            // Command 0x30 0x28 reads from page 0x28; only its first four bytes, the configuration
            // page, are kept.
            byte[] tmpConfigByte = Arrays.copyOfRange(modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x28)), 0, 4);
            // Pages 0x10 to 0x27 map in groups of four onto byte 0 bits 0x02, 0x04, 0x08, 0x20,
            // 0x40 and 0x80; bits 0x01 and 0x10 are skipped because they are the block bits read
            // by isBlockOfPageLocked. Page 0x1D, for example, lies in 0x1C to 0x1F and tests bit
            // 0x20.
            if (pageNum >= 0x10 && pageNum < 0x14) {
                return (tmpConfigByte[0] & 0x02) != 0;
            } else if (pageNum >= 0x14 && pageNum < 0x18) {
                return (tmpConfigByte[0] & 0x04) != 0;
            } else if (pageNum >= 0x18 && pageNum < 0x1C) {
                return (tmpConfigByte[0] & 0x08) != 0;
            } else if (pageNum >= 0x1C && pageNum < 0x20) {
                return (tmpConfigByte[0] & 0x20) != 0;
            } else if (pageNum >= 0x20 && pageNum < 0x24) {
                return (tmpConfigByte[0] & 0x40) != 0;
            } else if (pageNum >= 0x24 && pageNum < 0x28) {
                return (tmpConfigByte[0] & 0x80) != 0;
            } else if (pageNum == 0x29) {
                return (tmpConfigByte[1] & 0x10) != 0;
            } else if (pageNum == 0x2A) {
                return (tmpConfigByte[1] & 0x20) != 0;
            } else if (pageNum == 0x2B) {
                return (tmpConfigByte[1] & 0x40) != 0;
            } else {
                // Every page not matched above, namely 0x28 and 0x2C to 0x2F, lands here and tests
                // bit 0x80 of byte 1.
                return (tmpConfigByte[1] & 0x80) != 0;
            }
        }
    }

    /**
     * Locks one page, with the same page checks and bit mapping as isPageLocked. Low pages go to
     * the inherited lockPage; high pages set one bit in page 0x28 and write it back verified. Page
     * 0x28 is read fresh each time rather than taken from configPage, so earlier writes by other
     * code are kept.
     */
    @Override
    public void lockPage(int pageNo) throws IOException {
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 433, (byte) encodedStrings[358], (short) 107) + pageNo);
        if (!isPageWritable(pageNo) || pageNo < 0x02) {
            byte b = (byte) encodedStrings[1119];
            throw new IllegalArgumentException(decodeString((short) 837, b, (short) 117));
        } else if (pageNo < 0x10) {
            super.lockPage(pageNo);
        } else if (pageNo > 0x2F) {
            byte b = (byte) encodedStrings[1119];
            throw new IllegalArgumentException(decodeString((short) 837, b, (short) 117));
        } else {
            byte[] tmpConfigByte = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x28));
            if (pageNo >= 0x10 && pageNo < 0x14) {
                tmpConfigByte[0] = (byte) (tmpConfigByte[0] | 2);
            } else if (pageNo >= 0x14 && pageNo < 0x18) {
                tmpConfigByte[0] = (byte) (tmpConfigByte[0] | 4);
            } else if (pageNo >= 0x18 && pageNo < 0x1C) {
                tmpConfigByte[0] = (byte) (tmpConfigByte[0] | 8);
            } else if (pageNo >= 0x1C && pageNo < 0x20) {
                tmpConfigByte[0] = (byte) (tmpConfigByte[0] | 32);
            } else if (pageNo >= 0x20 && pageNo < 0x24) {
                tmpConfigByte[0] = (byte) (tmpConfigByte[0] | 64);
            } else if (pageNo >= 0x24 && pageNo < 0x28) {
                tmpConfigByte[0] = (byte) (tmpConfigByte[0] | 128);
            } else if (pageNo == 0x29) {
                tmpConfigByte[1] = (byte) (tmpConfigByte[1] | 16);
            } else if (pageNo == 0x2A) {
                tmpConfigByte[1] = (byte) (tmpConfigByte[1] | 32);
            } else if (pageNo == 0x2B) {
                tmpConfigByte[1] = (byte) (tmpConfigByte[1] | 64);
            } else {
                tmpConfigByte[1] = (byte) (tmpConfigByte[1] | 128);
            }
            // Only the first four bytes, one page, are written back to page 40 (0x28).
            byte[] useableByte = Arrays.copyOfRange(tmpConfigByte, 0, 4);
            // A failed verified write is logged and swallowed: the caller gets no exception and
            // configPage keeps its previous value.
            try {
                writePageVerified(40, useableByte);
            } catch (SmartCardException e) {
                modules.getLogger().log(LogLevel.ERROR, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)), e.getMessage(), e);
                return;
            }
            // Cached only after a verified write, so configPage never holds bytes the tag
            // rejected.
            configPage = tmpConfigByte;
        }
    }

    /**
     * Reports whether the lock state of the block containing a page is itself frozen. Low pages
     * read page 2 directly; pages 0x10 to 0x2F read page 0x28. Out-of-range or non-writable pages
     * throw as in isPageLocked.
     */
    @Override
    public boolean isBlockOfPageLocked(int pageNum) throws IOException {
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 787, (byte) encodedStrings[1119], (short) 93) + pageNum);
        if (!isPageWritable(pageNum) || pageNum < 0x02) {
            byte b = (byte) encodedStrings[1119];
            throw new IllegalArgumentException(decodeString((short) 837, b, (short) 117));
        } else if (pageNum < 0x10) {
            // Page 2 byte 2 holds the block bits that blockStaticLocking sets: 0x01 for page 3,
            // 0x02 for pages 4 to 9 and 0x04 for pages 10 to 15.
            byte[] staticLock = read(2);
            // Page 7, for example, falls below 10 and tests bit 0x02.
            int blockBit = pageNum == 3 ? 0x01 : (pageNum < 10 ? 0x02 : 0x04);
            // Page 2 has no block bit of its own, so it always reports false, whatever the lock
            // byte holds.
            return pageNum > 2 && (staticLock[2] & blockBit) != 0;
        } else if (pageNum > 0x2F) {
            byte b = (byte) encodedStrings[1119];
            throw new IllegalArgumentException(decodeString((short) 837, b, (short) 117));
        } else {
            // Pages 0x10 to 0x1B share byte 0 bit 0x01 and pages 0x1C to 0x27 share bit 0x10; page
            // 0x20, for example, tests 0x10. Pages from 0x29 up map to the low four bits of byte
            // 1.
            byte[] tmpConfigByte = Arrays.copyOfRange(modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x28)), 0, 3);
            if (pageNum >= 0x10 && pageNum < 0x1C) {
                return (tmpConfigByte[0] & 0x01) != 0;
            } else if (pageNum >= 0x1C && pageNum < 0x28) {
                return (tmpConfigByte[0] & 0x10) != 0;
            } else if (pageNum == 0x29) {
                return (tmpConfigByte[1] & 0x01) != 0;
            } else if (pageNum == 0x2A) {
                return (tmpConfigByte[1] & 0x02) != 0;
            } else if (pageNum == 0x2B) {
                return (tmpConfigByte[1] & 0x04) != 0;
            } else {
                // Pages 0x28 and 0x2C to 0x2F all end here and test bit 0x08 of byte 1.
                return (tmpConfigByte[1] & 0x08) != 0;
            }
        }
    }

    /**
     * Sets the block bit for the block holding page blockNo, using the same checks and mapping as
     * isBlockOfPageLocked; low pages are handled by the inherited blockStaticLocking.
     */
    @Override
    public void lockBlockOfPage(int blockNo) throws IOException {
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 1216, (byte) encodedStrings[358], (short) 107) + blockNo);
        if (!isPageWritable(blockNo) || blockNo < 0x02) {
            byte b = (byte) encodedStrings[1119];
            throw new IllegalArgumentException(decodeString((short) 837, b, (short) 117));
        } else if (blockNo < 0x10) {
            // On the low-page path a failure reaches the caller as IOException, unlike the
            // high-page path below, which logs and returns.
            try {
                super.blockStaticLocking(blockNo);
            } catch (SmartCardException e) {
                throw new IOException(e.getMessage(), e);
            }
        } else if (blockNo > 0x2F) {
            byte b = (byte) encodedStrings[1119];
            throw new IllegalArgumentException(decodeString((short) 837, b, (short) 117));
        } else {
            // Keeps only the first three bytes, which hold every bit this method may set.
            byte[] tmpConfigByte = Arrays.copyOfRange(modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x28)), 0, 3);
            if (blockNo >= 0x10 && blockNo < 0x1C) {
                tmpConfigByte[0] = (byte) (tmpConfigByte[0] | 1);
            } else if (blockNo >= 0x1C && blockNo < 0x28) {
                tmpConfigByte[0] = (byte) (tmpConfigByte[0] | 16);
            } else if (blockNo == 0x29) {
                tmpConfigByte[1] = (byte) (tmpConfigByte[1] | 1);
            } else if (blockNo == 0x2A) {
                tmpConfigByte[1] = (byte) (tmpConfigByte[1] | 2);
            } else if (blockNo == 0x2B) {
                tmpConfigByte[1] = (byte) (tmpConfigByte[1] | 4);
            } else {
                tmpConfigByte[1] = (byte) (tmpConfigByte[1] | 8);
            }
            try {
                // Padding the three bytes to a page makes the fourth written byte zero.
                writePageVerified(40, Arrays.copyOfRange(tmpConfigByte, 0, 4));
            } catch (SmartCardException e) {
                modules.getLogger().log(LogLevel.ERROR, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)), e.getMessage(), e);
                return;
            }
            // The three-byte array is cached, so configPage can be shorter than a page after this
            // call.
            configPage = tmpConfigByte;
        }
    }

    /**
     * Writes a 16-byte 3DES key into pages 0x2C to 0x2F. A null key throws NullPointerException
     * and any other length throws IllegalArgumentException, both before anything is sent. Each
     * 8-byte half is split into two 4-byte pages, the second half of each 8-byte half first, with
     * bytes reversed inside every page.
     */
    @Override
    public void program3DESkey(byte[] key) throws IOException {
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 1147, (byte) encodedStrings[297], (short) (stringSeed&366)));

        if (key == null) {
            byte b = (byte) encodedStrings[449];
            throw new NullPointerException(decodeString((short) 467, b, (short) -encodedStrings[1]));
        } else if (key.length != 16) {
            byte b= (byte) encodedStrings[449];
            throw new IllegalArgumentException(decodeString((short) 1044, b, (short) 103));
        } else {
            modules.getLogger().
                    log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short)(stringSeed>>>1)),
                            decodeString((short) 715, (byte) encodedStrings[449], (short) (encodedStrings[449] | 36)));
            // Logs one debug line per key index; the key bytes are not part of these messages.
            for (int i = 0; i < 16; i++) {
                modules.getLogger().
                        log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                                decodeString((short) 640, (byte) encodedStrings[449], (short) (encodedStrings[449] | 36))
                                        + i
                                        + decodeString((short) 114, (byte) -encodedStrings[769], (short) 134));
            }
            // For key bytes 00 01 ... 0F the pages become 0x2C = 07 06 05 04, 0x2D = 03 02 01 00,
            // 0x2E = 0F 0E 0D 0C and 0x2F = 0B 0A 09 08.
            byte[] key1 = new byte[4];
            byte[] key2 = new byte[4];
            byte[] key3 = new byte[4];
            byte[] key4 = new byte[4];
            key1[0] = key[7];
            key1[1] = key[6];
            key1[2] = key[5];
            key1[3] = key[4];

            key2[0] = key[3];
            key2[1] = key[2];
            key2[2] = key[1];
            key2[3] = key[0];

            key3[0] = key[15];
            key3[1] = key[14];
            key3[2] = key[13];
            key3[3] = key[12];

            key4[0] = key[11];
            key4[1] = key[10];
            key4[2] = key[9];
            key4[3] = key[8];

            byte b = (byte) encodedStrings[449];
            modules.getLogger().
                    log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                            decodeString((short) 1392, b, (short) (b | 33)));
            b = (byte) encodedStrings[449];
            modules.getLogger().
                    log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                            decodeString((short) 1414, b, (short) (b | 33)));
            b = (byte) encodedStrings[449];
            modules.getLogger().
                    log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                            decodeString((short) 1265, b, (short) (b | 33)));
            b = (byte) encodedStrings[449];
            modules.getLogger().
                    log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                            decodeString((short) 1318, b, (short) (b | 33)));
            // Plain writes in ascending page order; an IOException on a later page leaves the
            // earlier pages already holding new key bytes.
            write(0x2C, key1);
            write(0x2D, key2);
            write(0x2E, key3);
            write(0x2F, key4);
        }
    }

    /**
     * Sets the first protected page in page 0x2A and the protection mode in page 0x2B, each as
     * byte 0 of its page with the other three bytes written as zero.
     */
    @Override
    public void config3desMemaccess(int pages, byte dataProtect) throws IOException {
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 212, (byte) encodedStrings[238], (short) 98)
                        + pages
                        + decodeString((short) (stringSeed&991), (byte) encodedStrings[161], (short) 130)
                        + dataProtect);
        // The cast keeps only the low 8 bits of pages, so 0x130 is written as 0x30.
        byte[] pagesEnabled = {(byte) pages, 0x0, 0x0, 0x0};
        byte[] dataProtectBytes = {dataProtect, 0x0, 0x0, 0x0};
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 745, (byte) encodedStrings[161], (short) (stringSeed&367)) + CustomModules.getUtility().dumpBytesAscii(pagesEnabled));
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 670, (byte) encodedStrings[161], (short) (stringSeed&367)) + CustomModules.getUtility().dumpBytesAscii(dataProtectBytes));
        // Page 0x2A is written before 0x2B; a failure on the second write leaves the first already
        // changed.
        write(0x2A, pagesEnabled);
        write(0x2B, dataProtectBytes);
    }

    /**
     * Reads the counter from page 0x29 with command 0x30 0x29. Bytes 0 and 1 hold it least
     * significant first; they are moved into the low half of a big-endian int with the top half
     * zeroed.
     */
    @Override
    public int counterRead() throws IOException {
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 1188, (byte) encodedStrings[711], (short) 116));
        byte[] resp =
                modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x29));
        // A response starting 05 01 becomes 00 00 01 05, which getInt reads as 261.
        byte[] data = Arrays.copyOfRange(resp, 0, 4);
        data[2] = data[1];
        data[3] = data[0];
        data[0] = 0x0;
        data[1] = 0x0;
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) (stringSeed&320), (byte) encodedStrings[238], (short) 116) + CustomModules.getUtility().dumpBytes(data));
        // With the top two bytes zero, the result always lies between 0 and 65535 and is never
        // negative.
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        return wrapped.getInt();
    }

    /**
     * Sends the value to page 0x29 with command 0xA2 0x29 and four data bytes. The tag's response
     * is not examined, so a refused write raises nothing here.
     */
    @Override
    public void counterIncrement(int counterValue) throws IOException {
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 1359, (byte) encodedStrings[238], (short) 94) + counterValue);
        // Only 0 to 14 pass; 0xF (15) itself is rejected.
        if (counterValue < 0 || counterValue >= 0xF) {
            byte b = (byte) -encodedStrings[808];
            throw new IllegalArgumentException(decodeString((short) 146, b, (short) 103));
        } else {
            // putInt stores big-endian, so 5 gives 00 00 00 05; the swaps turn it into 05 00 00
            // 00, least significant byte first.
            byte[] arr = ByteBuffer.allocate(4).putInt(counterValue).array();
            arr[0] = arr[3];
            arr[1] = arr[2];
            arr[2] = 0x0;
            arr[3] = 0x0;
            modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2, (byte) 0x29, arr));
        }
    }

    /**
     * Returns a fixed string only while tagType is ULTRALIGHT_C, the value the module constructor
     * sets; any other tagType gives null.
     */
    @Override
    public String getTagDeliveryType() {
        if (tagType == TagType.ULTRALIGHT_C) {
            return decodeString((short) 1243, (byte) encodedStrings[91], (short) (stringSeed&903));
        }
        return  null;
    }

    /**
     * Always throws UnsupportedOperationException, whatever the tag state.
     */
    @Override
    public boolean isTagUltralightC() {
        throw new UnsupportedOperationException(decodeString((short) 1004, (byte) encodedStrings[226], (short) encodedStrings[335]));
    }

    /**
     * Sets lock bits in page 2 and then in page 0x28. The page 2 write propagates
     * SmartCardException to the caller; the page 0x28 write failure is only logged, so the caller
     * cannot tell that the second step failed.
     */
    @Override
    public void makeCardReadOnly() throws IOException, SmartCardException {
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 1169, (byte) encodedStrings[91], (short) (stringSeed&375)));
        // cachedLockBytes is read from page 2 only when not yet cached; otherwise the cached copy
        // is the starting point.
        if(cachedLockBytes == null) {
            cachedLockBytes = read(2);
        }
        byte[] tmpLockPage = Arrays.copyOfRange(cachedLockBytes, 0, cachedLockBytes.length);
        // ORs 0xF8 into byte 2 and 0xFF into byte 3 of page 2; bits already set stay set.
        tmpLockPage[2] = (byte) (tmpLockPage[2] | 0xF8);
        tmpLockPage[3] = (byte) (tmpLockPage[3] | 0xFF);
        writePageVerified(2, Arrays.copyOfRange(tmpLockPage, 0, 4));
        // Updated only after the verified write succeeds, since writePageVerified throws first on
        // failure.
        cachedLockBytes = tmpLockPage;
        // Uses cached configPage when present; lockTheBlockingOfAllDynamicPages writes page 0x28
        // without refreshing it, so bytes cached earlier are the base here.
        if(configPage == null) {
            configPage = read(40);
        }
        byte[] tmpConfigByte = Arrays.copyOfRange(configPage, 0, configPage.length);
        // 0xEE is 0x02|0x04|0x08|0x20|0x40|0x80, every byte 0 page bit used by lockPage; 0xF0 is
        // the byte 1 bits 0x10 to 0x80 it uses for the top pages.
        tmpConfigByte[0] = (byte) (tmpConfigByte[0]|0xEE);
        tmpConfigByte[1] = (byte) (tmpConfigByte[1]|0xF0);
        try {
            writePageVerified(40, Arrays.copyOfRange(tmpConfigByte, 0, 4));
            configPage = tmpConfigByte;
        } catch (SmartCardException e) {
            modules.getLogger().log(LogLevel.ERROR, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                    e.getMessage(), e);
            return;
        }
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 1237, (byte) encodedStrings[125], (short) 114)
                        + true);
        modules.getLogger().log(LogLevel.DEBUG, decodeString((short) 869, (byte) encodedStrings[592], (short) (stringSeed>>>1)),
                decodeString((short) 238, (byte) encodedStrings[428], (short) 114));
    }

    /**
     * Locks the static block bits first, then the dynamic ones; an exception in the first step
     * leaves page 0x28 untouched.
     */
    @Override
    public void disableLockingAndConfiguration() throws IOException, SmartCardException {
        lockTheBlockingOfAllStaticPagesAndCCPage();
        lockTheBlockingOfAllDynamicPages();
    }

    /**
     * Sets every block bit in page 0x28 and writes it back verified, letting SmartCardException
     * propagate. configPage is not refreshed by this write.
     */
    @Override
    public void lockTheBlockingOfAllDynamicPages() throws IOException, SmartCardException {

        byte[] configData = read(0x28);
        byte[] tmpConfigByte = Arrays.copyOfRange(configData, 0, configData.length);
        // 0x11 covers the two byte 0 block bits (0x01 and 0x10) and 0x0F the four byte 1 block
        // bits, the same bits isBlockOfPageLocked tests.
        tmpConfigByte[0] = (byte) (tmpConfigByte[0]|0x11);
        tmpConfigByte[1] = (byte) (tmpConfigByte[1]|0x0F);
        writePageVerified(0x28, Arrays.copyOfRange(tmpConfigByte, 0, 4));
    }

    /**
     * Mixed by shift or mask into arguments of decodeString calls across the class.
     */
    private static int stringSeed = 249;

    // Rebuilds a string from the delta-encoded table.
    private static String decodeString(short arrayIndex, short decodeKey, short stringLength) {
        short currentIndex = 0;
        // The length argument is stored as 136 minus the real length, so an argument of 118 yields
        // an 18-byte string.
        stringLength = (short) (136 - stringLength);
        // The index argument is stored mirrored from the end of the table; the first delta read is
        // at 1450 minus the argument, because of the pre-increment below.
        arrayIndex = (short) (1449 - arrayIndex);
        // The first output byte is the key plus 32; the key arrives as a byte value, so it ranges
        // from -128 to 127 before the offset.
        int seed = decodeKey + 32;
        byte[] arr = new byte[stringLength];
        while(true) {
            arr[currentIndex++] = (byte) seed;
            if(currentIndex == stringLength) {
                break;
            }
            // Each later byte is the previous one minus 1 plus the next table entry, so the table
            // holds running deltas rather than the bytes themselves.
            seed = seed - 1 + encodedStrings[++arrayIndex];
        }
        // The hibyte form of the String constructor with 0 turns each byte into a char of the same
        // low 8 bits, and intern returns one shared instance per distinct text.
        return new String(arr, 0).intern();
    }

    /**
     * Delta table read by decodeString; several callers also take single entries as keys or
     * offsets, so moving or inserting any entry changes many messages at once.
     */
    private static final byte[] encodedStrings = new byte[]{111, -101, -44, -79, -16, 14, -9, 12, -1, -76, 34, -32, 71, 13, -2, -1, -76, 68, -1, 18, -13, -67, 69, 12, -9, 15, -82, 79, 2, 6, -83, 78, -11, 20, -16, 6, 3, -2, -7, 12, -16, 13, -57, 18, 2, 15, 25, -5, 21, -62, -25, 81, -14, 7, -1, -50, 19, -6, 3, -2, -7, 12, -16, 13, -57, 18, 2, 15, 25, -5, 21, -62, -25, 81, -14, 7, -1, -50, 18, -5, -18, 7, -70, 74, 11, -82, 79, 8, -8, 1, -74, 45, 7, -6, 7, -14, 14, -40, 38, -10, 16, -12, 9, -7, 10, 7, -83, 49, 18, 18, -16, 13, -7, 16, -14, 14, -81, 36, 45, 7, -6, 7, -14, 14, -81, 87, -20, 12, 10, -15, -42, -25, 3, -2, -7, 12, -16, 13, -57, 18, 2, 15, 25, -5, 21, -62, -25, 81, -14, 7, -1, -50, 21, -8, 45, -1, 1, -11, 14, -9, -67, 67, 24, -4, -14, -68, 67, 4, 2, 10, 4, -12, -68, 85, -1, -16, 14, 6, -15, 3, 5, 14, -16, -67, 1, 3, -2, -7, 12, -16, 13, -57, 18, 2, 15, 25, -5, 21, -62, -25, 81, -14, 7, -1, -50, 20, -7, -6, -21, 26, -5, 19, -34, -4, -8, 12, -14, -68, 51, -12, 15, 3, -8, 9, -25, -25, 52, 3, -17, 1, 3, 15, 1, -50, 36, -11, 9, -74, 35, 43, 4, -11, 9, -74, 49, 18, 18, -16, 13, -7, 16, -14, 14, -81, 81, -14, 7, -1, -22, 34, -52, -25, -12, -3, 4, -35, 37, 2, 2, -4, 21, -8, 9, -51, 36, 13, 7, -6, 7, -14, 14, 21, 11, -1, 6, -6, -70, 36, 31, 18, -13, -67, 51, 20, -3, 4, -67, 48, 32, -1, 14, -88, 27, 35, -2, -7, 12, -16, 13, -57, 18, 2, 15, 25, -5, 21, -88, 49, 18, 18, -16, 13, -7, 16, -14, 14, -3, -8, 19, -11, -5, 21, -62, -25, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -35, 5, 15, -50, 14, -12, 47, 34, -27, 35, -17, 6, -38, 44, -4, 9, 4, -8, 12, -11, 6, -39, 52, -20, 3, 12, 5, -10, 7, 0, -77, 88, -14, -2, 10, -77, 72, -1, 10, -8, 14, -16, 20, -10, 6, -6, -70, 83, -16, 14, -9, 12, -1, -76, 79, 8, -7, -10, 4, 14, 2, 3, -2, -7, 12, -16, 13, -57, 18, 2, 15, 25, -5, 21, -88, 14, -12, 88, -4, -2, 0, -6, -70, 76, -5, 21, -88, 77, -6, 10, -6, 14, -11, 10, -10, -16, 29, -9, -33, -7, -25, 21, -2, -68, 80, 2, -10, 14, -16, 20, -10, 7, 0, -77, 74, 11, -82, 79, 2, 6, -83, 84, 3, -4, 1, 0, 4, 3, -14, 0, -67, 74, 6, -77, 85, -11, -2, -68, 77, -2, -6, 17, -16, 18, 8, -74, -13, 34, 48, 1, -3, -2, -5, -1, 20, -10, 7, 0, -77, 69, 2, 18, -16, 8, 4, 2, -10, 14, 2, -82, 84, -10, 8, 7, -8, -7, -67, 74, 5, 4, -3, -6, 9, -7, 10, 7, -83, 85, -11, -2, -68, 70, 13, 5, -11, 14, -20, 12, -6, 10, 7, -83, 84, -2, -10, -1, 7, -2, 4, -5, -66, 85, -4, -78, 85, -11, -2, 5, 10, -81, 83, -12, -3, 4, 2, 14, -81, 84, -3, -2, 10, 0, -10, 7, 0, -63, 24, 9, -1, -16, 12, -2, -1, 2, 13, -83, 36, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 71, -4, 9, 4, -6, 0, -66, 38, 9, -20, 12, -2, -4, -67, 49, 18, 7, -1, -68, 47, 40, -7, -10, 4, 14, 43, -82, 49, 18, 7, -1, -24, 36, -11, 9, -5, 0, -67, 49, 18, 18, -16, 13, -7, 16, -14, 14, -55, -25, 49, 18, 7, -1, -22, 34, -52, -25, 43, -82, 35, 43, 4, -11, 9, -74, 48, 24, -69, 49, 18, 7, -1, -68, 45, 36, -11, 9, -5, 0, -67, 49, 18, 18, -16, 13, -7, 16, -14, 14, -55, -25, 49, 18, 7, -1, -22, 34, -52, -25, 13, 0, -7, 4, -1, -51, 50, 2, 15, -37, 25, 9, -11, 3, 1, 3, 15, 1, -56, -25, 81, -14, 7, -1, -35, 53, 0, -11, -55, 14, 3, -2, -7, 12, -16, 13, -57, 18, 2, 15, 25, -5, 21, -62, -25, 76, -5, 21, -59, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -17, 34, -14, 12, -61, 9, -25, 70, 10, -10, -16, 29, -9, -33, -4, 13, 0, -7, 4, -1, -51, 50, 2, 15, -37, 25, 9, -11, 3, 1, 3, 15, 1, -56, -25, 81, -14, 7, -1, -35, 53, 0, -11, -54, 13, 3, -2, -7, 12, -16, 13, -57, 18, 2, 15, 25, -5, 21, -62, -25, 76, -5, 21, -29, 20, 15, -2, 0, 0, 6, -13, -68, 74, 11, -82, 79, 8, -8, 1, 45, 26, 10, -6, 14, -11, -71, 27, -25, 29, -8, 15, 4, -21, 18, -12, -68, 44, 27, 21, -88, 52, 34, -4, 4, -12, -68, 49, 18, 18, -16, 13, -7, 16, -14, 14, 2, -82, 44, 27, 21, -42, 34, -52, -25, 73, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -68, 49, 18, 18, -16, 13, -7, 16, -14, 14, -81, 44, 27, 21, -62, -25, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 49, 35, -2, -11, 3, 15, 1, -82, 36, 45, -1, 4, -3, -6, 16, -14, 0, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -17, 34, -14, 12, -62, -16, 85, -1, -16, 14, 6, -15, 3, 5, 14, -16, -68, 83, -12, 15, 3, -8, 9, -54, 3, -2, -7, 12, -16, 13, -57, 18, 2, 15, 25, -5, 21, -88, 79, -8, 19, -11, -5, 21, -88, 87, -20, 12, 10, -15, -68, 74, 11, -82, 79, 8, -8, 1, 36, -11, 9, -74, 49, 18, 7, -1, -68, 49, 18, 18, -16, 13, -7, 16, -14, 14, -55, -25, 49, 18, 7, -1, -22, 34, -52, -25, -10, -6, -15, 32, 3, -3, -6, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -17, 34, -14, 12, -62, -16, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, 0, 20, 15, 3, -8, 9, 0, -68, 1, 1, 13, 57, -12, 15, -2, 0, 0, 6, -13, 21, 2, 11, -82, 34, 16, -6, -40, 88, -7, 0, 7, -83, 84, 3, -4, 1, 0, 4, 3, -83, 41, 26, 18, -13, 20, -21, 18, -12, -68, 76, -5, 21, -88, 84, 2, -4, 4, -12, -56, -11, 1, 81, -3, -6, -3, 19, -13, -68, 86, -1, -13, -68, 34, 16, -6, -40, 87, -6, -5, -4, -67, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -60, 63, 4, 6, -12, 12, -75, 74, 6, 7, -83, 76, -5, 21, -42, 34, -66, -11, 71, 4, 6, -12, 12, -75, 67, 24, -4, -14, -68, 76, -5, 21, -34, 16, 14, 2, -9, 7, 0, -68, 4, -11, 9, -26, 18, 7, -1, -68, 51, -12, 15, 3, -8, 9, 0, 3, -17, 1, 3, 15, 1, 13, 0, -7, -43, -25, 45, 0, -7, 4, -1, -51, 50, 2, 15, -37, 25, 9, -11, 3, 1, 3, 15, 1, -82, 49, 18, 18, -16, 13, -7, 16, -14, 14, -81, 81, -14, 7, -1, -22, 34, -52, -25, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -68, 42, 38, -77, 52, 34, -14, 12, -66, 5, -16, 39, 28, 9, 4, -6, 0, -66, 12, 12, 10, -15, -68, 84, -10, 8, 7, -8, -7, -67, 67, 4, -68, 67, 4, 16, 4, -17, 1, 10, -77, 17, -15, 66, 14, -9, -67, 18, 5, -20, -31, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -42, -25, 76, -5, 21, -59, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -17, 34, -14, 12, -61, -17, 49, 18, 18, -16, 13, -7, 16, -14, 14, -81, 44, 27, 21, -62, -25, 45, 7, -6, 7, -14, 14, -31, 20, -3, 4, -67, 51, -12, 15, 3, -8, 9, -25, -25, 27, 21, -34, 16, 14, 2, -9, 7, 0, -51, -25, 38, 9, -20, 12, -2, -4, -67, 44, 27, 21, -88, 45, 26, 10, -6, 14, -11, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -68, 52, 34, -14, 12, -62, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -17, 34, -14, 12, -61, 9, -25, 76, -5, 21, -59};
}

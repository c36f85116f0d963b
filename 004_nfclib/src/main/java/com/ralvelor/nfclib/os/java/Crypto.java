/*
 * Provides the crypto services the NFC library calls through ICrypto: it computes and checks CRC16
 * and CRC32 over frames whose last bytes carry the checksum, fills buffers with random bytes, and
 * hands out AES and triple-DES cryptogram objects that share the injected utility. ECDSA
 * verification runs buildCurveSpec, then getEcPubKey, then checkEcdsaSignature, which converts a
 * raw 32-byte R and S signature to DER before verifying it over the UID. Algorithm names, the key
 * prefix and every curve constant come from STRING_1, which the static initializer fills once
 * before any static method runs.
 */
package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class Crypto implements ICrypto {
    
    /**
     * Passed to every AES and triple-DES cryptogram this object creates; it stays null if the
     * constructor was given null.
     */
    private IUtility utility = null;
    
    public Crypto(IUtility utility) {
        this.utility = utility;
    }
    
    @Override
    public boolean checkCRC16(byte[] data) {
        /* CRC check fails if data is null or shorter than 3 bytes, or if the trailing crc16 value is not equal */
        if (data == null || data.length < 3) {
            return false;
        }
        // For a 5-byte frame, the CRC covers bytes 0 to 2; its low byte must equal byte 3 and its
        // high byte byte 4, so the trailing CRC is stored low byte first.
        int crc = crc16(Arrays.copyOfRange(data, 0, data.length - 2));
        return ((byte) (crc & 0xFF) == data[data.length - 2])
                & ((byte) ((crc >> 8) & 0xFF) == data[data.length - 2 + 1]);
    }

    @Override
    public boolean checkCRC32(byte[] data) {
        /* CRC check fails if data is null or shorter than 5 bytes, or if the trailing crc32 value is not equal */
        if (data == null || data.length < 5) {
            return false;
        }
        // Same layout as the CRC16 check, with four trailing bytes: bits 0-7 must match the first
        // of them and bits 24-31 the last.
        int crc = crc32(Arrays.copyOfRange(data, 0, data.length - 4));
        return ((byte) (crc & 0xFF) == data[data.length - 4])
                & ((byte) ((crc >> 8) & 0xFF) == data[data.length - 4 + 1])
                & ((byte) ((crc >> 16) & 0xFF) == data[data.length - 4 + 2])
                & ((byte) ((crc >> 24) & 0xFF) == data[data.length - 4 + 3]);
    }

    /* Calculate CRC16 */
    @Override
    public int crc16(byte[] data) {
        // The register starts at 0x6363 and each byte is folded in by shifts without a lookup
        // table; empty input returns 0x6363 unchanged.
        int pp; int CRC = 0x6363;
        /* loop for all bytes in the array */
        for (int i = 0; i < data.length; i++) {
            pp = (data[i] & 0xFF) ^ (CRC & 0xFF);
            // Masking pp to 8 bits keeps pp<<8 at or below 0xFF00 and pp<<3 at or below 0x7F8, so
            // the register never grows past 16 bits.
            pp = (pp ^ (pp << 4)) & 0xFF;
            CRC = ((CRC >> 8) ^ (pp << 8) ^ (pp << 3) ^ (pp >> 4));
        }
        return CRC & 0xFFFF;
    }

    /* Calculate CRC32 */
    @Override
    public int crc32(byte[] data) {

        // The register starts all ones and each byte runs eight shift steps with the reflected
        // polynomial 0xEDB88320; the register is returned as is, so values above 0x7FFFFFFF come
        // back negative.
        int crc = 0xFFFFFFFF;
        for (byte aData : data) {
            // aData is sign-extended to int, but the 0xFF mask keeps only the low eight bits of
            // the XOR, so negative bytes act like their unsigned values.
            int y = 0xFF & (crc ^ aData);
            for (int x = 0; x < 8; x++) {
                y = ((y & 1) == 1) ? (y >>> 1) ^ 0xEDB88320 : (y >>> 1);
            }
            // The unsigned shift fills the top bits with zeros, which the reflected algorithm
            // needs.
            crc = (crc >>> 8) ^ y;
        }
        return crc;
    }

    /* Generate Random numbers */
    @Override
    public byte[] generateRandom(int bytesCount) {
        // A count of zero yields an empty array; a negative count throws
        // NegativeArraySizeException before any random source is used.
        byte[] b = new byte[bytesCount];
        SecureRandom random;
        try {
            // The algorithm name is table entry 10; if no provider offers it, the catch fills the
            // same buffer from a default SecureRandom, so callers always get a filled array.
            random = SecureRandom.getInstance(STRING_1[10]);
            random.nextBytes(b);
        } catch (NoSuchAlgorithmException e) {
            e.getStackTrace();
            new SecureRandom().nextBytes(b);
        }
        return b;
    }
    
    
    @Override
    public ICryptoGram getAESCrypto(CryptAlgoMode mode) {
        // Each call returns a fresh object bound to the given mode and the shared utility.
        return new AESCryptoGram(mode, utility);
    }

    @Override
    public ICryptoGram getTrippleDESCrypto(CryptAlgoMode mode) {
        return new DESCryptoGram(mode, utility);
    }

    @Override
    public ICryptoGram getTwoKeyTrippleDESCrypto(CryptAlgoMode mode) {
        return null;
    }

    @Override
    public ICryptoGram getThreeKeyTrippleDESCrypto(CryptAlgoMode mode) {
        return null;
    }
    
    /*
     * Check the ECDSA signature over the given data with the public key
     * given as a hex string
     */
    @Override
    public boolean checkEcdaSignature(String tag, byte[] signature, byte[] uid)
            throws NoSuchAlgorithmException {

        // Curve parameters are rebuilt on every call; the public key is parsed from tag and the
        // signed data is the uid.
        ECParameterSpec curveSpec = buildCurveSpec();
        ECPublicKeySpec ecPubKeySpec = getEcPubKey(tag, curveSpec);
        return checkEcdsaSignature(ecPubKeySpec, signature, uid);
    }
    
    public static ECPublicKeySpec getEcPubKey(String compressedECPublicKeyX,
            ECParameterSpec curveSpec) {
        ECPublicKeySpec pubKey = null;
        if (!(null == compressedECPublicKeyX)) {
            // Only a 66-character string starting with table entry 9 is accepted: characters 2-33
            // and 34-65 are 32 hex digits each, giving 16-byte X and Y coordinates. Any other
            // input, or null, returns null.
            if (compressedECPublicKeyX.length() == 66
                    && compressedECPublicKeyX.startsWith(STRING_1[9])) {
                String keyXComponent = compressedECPublicKeyX.substring(2, 34);
                String keyYComponent = compressedECPublicKeyX.substring(34, 66);
                BigInteger affineX = new BigInteger(keyXComponent, 16);
                BigInteger affineY = new BigInteger(keyYComponent, 16);
                ECPoint point = new ECPoint(affineX, affineY);
                pubKey = new ECPublicKeySpec(point, curveSpec);
            }
        }
        return pubKey;
    }
    
    // Builds the curve parameters used for signature verification
    private static ECParameterSpec buildCurveSpec() {
        // Table entries parsed as hex give the field prime (5), coefficients a (3) and b (0),
        // generator X (2) and Y (4), and order (1); the cofactor is fixed at 1.
        BigInteger curveP = new BigInteger(STRING_1[5], 16);
        ECFieldFp field = new ECFieldFp(curveP);
        BigInteger curveA = new BigInteger(STRING_1[3], 16);
        BigInteger curveB = new BigInteger(STRING_1[0], 16);
        EllipticCurve curve = new EllipticCurve(field, curveA, curveB);
        BigInteger generatorX = new BigInteger(STRING_1[2], 16);
        BigInteger generatorY = new BigInteger(STRING_1[4], 16);
        ECPoint g = new ECPoint(generatorX, generatorY);
        BigInteger order = new BigInteger(STRING_1[1], 16);
        int coFactor = 1;
        return new ECParameterSpec(curve, g, order, coFactor);
    }
    
    public static boolean checkEcdsaSignature(ECPublicKeySpec ecPublicKeySpec,
            byte[] signature, byte[] signedData) throws NoSuchAlgorithmException {
        // invalid signatures leads to exceptions etc...
        try {
            KeyFactory factory = null;
            try {
                // The key factory name is entry 7, with entry 6 tried if that lookup fails; a
                // failure of the second lookup, or of the Signature lookup for entry 8, reaches
                // the caller as NoSuchAlgorithmException.
                factory = KeyFactory.getInstance(STRING_1[7]);
            } catch (NoSuchAlgorithmException e) {
                // fall back to the alternative algorithm name
                factory = KeyFactory.getInstance(STRING_1[6]);
            }
            if (factory == null) {
                return false;
            }
            PublicKey pubKey = factory.generatePublic(ecPublicKeySpec);
            Signature sig = Signature.getInstance(STRING_1[8]);
            sig.initVerify(pubKey);
            sig.update(signedData);
            // Signature verification expects DER, so raw R and S are converted first; signature,
            // key spec and key exceptions are caught below and reported as false.
            return sig.verify(derEncodeSignature(signature));
        } catch (SignatureException e) {
        } catch (InvalidKeySpecException e) {
        } catch (InvalidKeyException e) {
        }
        return false;
    }
    
    /*
     * Signature is R & S, 16(R) + 16(S)
     * Converted to ASN.1: SEQ[0x30] len[0x04 + Rlen + Slen]
     * then INT[0x02] Rlen R and INT[0x02] Slen S, where an integer whose
     * high bit is set gets a leading 0x00
     */
    public static byte[] derEncodeSignature(byte[] signature) {
        // R is bytes 0-15 and S bytes 16-31; later bytes are ignored, and copyOfRange pads with
        // zeros if the input has between 16 and 32 bytes.
        byte[] R = Arrays.copyOfRange(signature, 0 * 16, 1 * 16);
        byte[] S = Arrays.copyOfRange(signature, 1 * 16, 2 * 16);
        int Rlen = R.length;
        int Slen = S.length;
        // DER integers are signed, so a value whose high bit is set gets an extra leading 0x00 to
        // stay positive.
        if ((R[0] & 0x80) != 0)
            Rlen++;
        if ((S[0] & 0x80) != 0)
            Slen++;
        // Example: R starting 0x9A and S starting 0x12 give Rlen 17 and Slen 16, so 39 bytes total
        // with 37 in the sequence length byte.
        int len = 6 + Rlen + Slen;
        byte[] result = new byte[len];
        result[0] = (byte) 0x30;
        result[1] = (byte) (4 + Rlen + Slen);
        result[2] = (byte) 0x02;
        result[3] = (byte) Rlen;
        result[4 + Rlen] = (byte) 0x02;
        result[4 + Rlen + 1] = (byte) Slen;
        // These zeros survive only when the matching integer was padded; otherwise the copies
        // below overwrite them.
        result[4] = 0x00;
        result[4 + Rlen + 2] = 0x00;
        // Values are right-aligned in their slots: with Rlen 17, R starts at index 5 after the pad
        // at 4; with Rlen 16 it starts at 4.
        System.arraycopy(R, 0, result, 4 + Rlen - R.length, R.length);
        System.arraycopy(S, 0, result, 4 + Rlen + 2 + Slen - S.length, S.length);
    
        return result;
    }
    

    /**
     * Eleven strings filled by the static block and read by every method that needs an algorithm
     * name, key prefix or curve constant.
     */
    private static final String[] STRING_1;

    // build a string array 
    static {
        String[] strings = new String[11];
        int i = 0; 
        int j = -1;
        String string = ""; 
        
        decode:
        while(true) { // loop is constructed from a switch statement
            String string2;
            char[] chars;
            int keyNum;
            

            chars = string.toCharArray(); // store the string in char array
            keyNum = chars.length; // get length of array
            
            // Each character is XORed with one of five key values chosen by its position mod 5, so
            // the key pattern repeats every five characters.
            for (int k = 0; keyNum > k; k++) { // k cycles through the characters

                int key;
                switch (k % 5) {
                    case 0:
                        key = 0x7e;
                        break;
                    case 1:
                        key = 0x51;
                        break;
                    case 2:
                        key = 0x38;
                        break;
                    case 3:
                        key = 0x27;
                        break;
                    default:
                        key = 0x1D;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key); // xor the character with its key
            }
            // Interning makes equal decoded strings share one pooled instance.
            string2=(new String(chars)).intern(); // converts back to a string
     
            // j is the loop state: starting at -1, the default case stores slot 0 and sets i=1,
            // j=0; each case j then stores slot i and moves to slot j+2, so case 9 stores slot 10
            // and leaves, after eleven passes fill slots 0 to 10 in order.
            switch(j) { 
                case 0: 
                   strings[i] = string2; 
                   string = ""; 
                   i=2; // sets index for the strings array   
                   j=1; // sets case, based on expected value of j in a given switch-statement iteration 
                   break; 
                case 1: 
                    strings[i] = string2;
                    string = ""; 
                    i=3; 
                    j=2; 
                    break; 
                case 2: 
                    strings[i] = string2; 
                    string = ""; 
                    i=4; 
                    j=3; 
                    break; 
                case 3: 
                    strings[i] = string2; 
                    string = ""; 
                    i=5; 
                    j=4; 
                    break; 
                case 4: 
                    strings[i] = string2; 
                    string = ""; 
                    i=6; 
                    j=5; 
                    break; 
                case 5: 
                    strings[i] = string2; 
                    string = ""; 
                    i=7; 
                    j=6; 
                    break; 
                case 6: 
                    strings[i] = string2; 
                    string = ""; 
                    i=8; 
                    j=7; 
                    break; 
                case 7: 
                    strings[i] = string2; 
                    string = ""; 
                    i=9; 
                    j=8; 
                    break; 
                case 8: 
                    strings[i] = string2; 
                    string = ""; 
                    i=10; 
                    j=9; 
                    break; 
                case 9: 
                    strings[i] = string2; 
                    break decode; 
                default: 
                    strings[i] = string2; 
                    string = ""; 
                    i=1; 
                    j=0; 
                    break; 
            } 
        }
        // The field is assigned only after all eleven slots are set.
        STRING_1 = strings;
    }
}

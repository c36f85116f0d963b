/*
 * Drives an Ultralight Nano tag by sending raw commands through the transceive module held in
 * CustomModules. The constructor sends GET_VERSION and closes the reader if it is still connected.
 * It then matches the answer against four known responses to set the card type and the page and
 * memory layout, and throws on anything else. Signature methods read the signature, write it in
 * 4-byte blocks and set its lock state. The originality check passes that signature, the UID and a
 * 33-byte public key to an ECDSA secp128 verifier.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

public class UltralightNano extends Ultralight implements IUltralightNano {

    /**
     * Key size in bytes: a byte[] key must have exactly this length, and a hex key string must
     * have this many characters divided by two.
     */
    private static int keyLength = 33;
    // GET_VERSION answers: product subtype 0x01 (17 pF) / 0x02 (50 pF), major product version
    // 0x02 for MF0UN00 (40 bytes) and 0x03 for MF0UN10 (48 bytes), storage size 0x0B
    private static final byte[] version40Pf17 = new byte[]{0x00, 0x04, 0x03, 0x01, 0x02, 0x00, 0x0B, 0x03};
    private static final byte[] version40Pf50 = new byte[]{0x00, 0x04, 0x03, 0x02, 0x02, 0x00, 0x0B, 0x03};
    private static final byte[] version48Pf17 = new byte[]{0x00, 0x04, 0x03, 0x01, 0x03, 0x00, 0x0B, 0x03};
    private static final byte[] version48Pf50 = new byte[]{0x00, 0x04, 0x03, 0x02, 0x03, 0x00, 0x0B, 0x03};

    private int instanceCounter=0;

    /**
     * Each constant's code is the argument byte that lockSignature sends after the 0xAC command.
     */
    public enum LockSignatureType {
        Unlock((byte) 0x00), 
        Lock((byte) 0x01), 
        Permanentlylock((byte) 0x02); 

        byte code; 

        private LockSignatureType(byte code){
            this.code = code;
        }
    }

    static {


        // Runs at class load, so charTable and xorKey are set before xorDecode can be called.
        initCharTable();
    }

    UltralightNano(CustomModules result){
        super(result);
        if(result==null){
            throw new UsageException("customModule is null!");
        }

        // Must be assigned before getVersion, because every command is sent through customModules.
        customModules = result;
        byte[] version = getVersion();

        if (getReader().isConnected()) {
            getReader().close();
        }

        // Arrays.equals compares the full response, so an answer of any other length or content
        // falls through to the exception.
        if(Arrays.equals(version, version40Pf17) || Arrays.equals(version, version40Pf50)) {
            cardType = CardType.UltralightNano_40;
            readStartPage = 0x00;
            lastReadPage = 0x0D;
            writeStartPage = 0x02;
            writeEndPage = 0x0D;
            userStartPage = 0x04;
            userEndPage = 0x0D;
            // 14 pages (0x00 to 0x0D) of 4 bytes give 56 = 0x38 bytes; the user pages 0x04 to 0x0D
            // give 10 × 4 = 40 = 0x28 bytes.
            totalMemory = 0x38;
            userMemory = 0x28;

            if(version[4] == 0x02) {
                deliveryType = "";
            }
        } else if (Arrays.equals(version, version48Pf17)  || Arrays.equals(version, version48Pf50)) {
            cardType = CardType.UltralightNano_48;
            readStartPage = 0x00;
            lastReadPage = 0x0F;
            writeStartPage = 0x02;
            writeEndPage = 0x0F;
            userStartPage = 0x04;
            userEndPage = 0x0F;
            // 16 pages (0x00 to 0x0F) of 4 bytes give 64 = 0x40 bytes; the user pages 0x04 to 0x0F
            // give 12 × 4 = 48 = 0x30 bytes.
            totalMemory = 0x40;
            userMemory = 0x30;

            if(version[4] == 0x03) {
                deliveryType = "";
            }
        } else {
            throw new NxpNfcLibException("Unknown UltraLight Nano Tag Type");
        }



    }


    /**
     * Use doOriginalityCheck(String key) instead.
     */
    @Override
    public boolean doOriginalityCheck() {

    	return doOriginalityCheck(xorDecode(0, 0x42, (char)0x00).intern());
    	
    }


    @Override
    public boolean doOriginalityCheck(String key) {

        // The key is a hex string, so 66 characters pass. Integer division also lets 67 characters
        // pass, because 67 / 2 = 33.
        if((key.length() / 2) != keyLength) {
            throw new UsageException("Key length Should be 33 bytes");
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight NANO","doOriginalityCheck...");
        boolean verified = false;
        String result;
        try {
            byte[] signature = readSignature();
            byte[] uid =  getUID();

            // The verifier checks the signature over the UID. A failed READ_SIG exchange that
            // throws NxpNfcLibException is caught below, so the method returns false instead of
            // propagating the error.
            if(customModules.getCrypto().getECDSASecp128CryptoGram().verifySignature(key, signature, uid)) {
                verified = true;
                result = "signature verified with NXP Public key";
            } else {
                result = "Signature can't verified";
            }

        }catch (NxpNfcLibException e) {
            result = "Tag does not support Read Signature command";
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight NANO","doOriginalityCheck RESULT: verified" + result);
        return verified;
    }

    @Override
    public byte[] readSignature() {

        byte[] signature;
        // READ_SIG command 0x3C with address 0x00; the raw response is returned without a length
        // check.
        byte[] command = CustomModules.getUtility().append((byte)0x3C,(byte)0x00);
        signature = customModules.getTransceive().apduExchange(command);

        return signature;
    }

    @Override
    public void writeSignature(byte[] signature) {


        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight NANO","write PARAMETERS: " + "signature: " + CustomModules.getUtility().dumpBytes(signature) );
        if(signature == null || signature.length != 32) {
            throw new UsageException("Data length Should be 4 bytes");
        }
        // Splits the 32 bytes into 8 commands of the form 0xA9, block index, 4 data bytes. For
        // example, i = 3 sends bytes 12 to 15 as A9 03 followed by those 4 bytes.
        for (int i = 0; i < 8; i++) {
            byte[] dataBlock = Arrays.copyOfRange(signature, i*4, (i*4) + 4);
            byte[] command = CustomModules.getUtility().append(new byte[][]{{(byte)0xA9, (byte)i},dataBlock});
            customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight NANO",CustomModules.getUtility().dumpBytes(command));
            customModules.getTransceive().apduExchange(command);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight NANO","write RESULT: " + "SUCCESS ");
        }

    }

    @Override
    public void lockSignature(LockSignatureType lockSignatureType) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight NANO","write PARAMETERS: " + "signature: " + lockSignatureType);

        // Two-byte command: 0xAC followed by the enum code (0x00, 0x01 or 0x02).
        byte[] command = CustomModules.getUtility().append((byte)0xAC, lockSignatureType.code);
        customModules.getTransceive().apduExchange(command);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight NANO","write RESULT: " + "SUCCESS ");
    }

    @Override
    public byte[] getVersion() {
        byte[] version;
        // Single-byte GET_VERSION command; the constructor compares its raw answer against the
        // stored version arrays.
        byte[] command = new byte[]{(byte)0x60};
        version = customModules.getTransceive().apduExchange(command);
        return version;
    }
    
    
    @Override
    public boolean doOriginalityCheck(byte[] key) {

        if(keyLength != key.length) {
            throw new UsageException("Key length Should be 33 bytes");
        }
        // Converts the bytes to a hex string with no separators, 66 characters for 33 bytes, so
        // the string overload's length check passes.
        return doOriginalityCheck(CustomModules.getUtility().dumpHex(key ,"",""));
    }

    public static byte[] getUltralightNanoVersion_40_17pf() {
    	
        // Returns the same array instance that the constructor matches against, not a copy.
        return version40Pf17;
    }

    public static byte[] getUltralightNanoVersion_48_17pf() {
    	
        return version48Pf17;
    }

    public static byte[] getUltralightNanoVersion_40_50pf() {
    	
        return version40Pf50;
    }


    public static byte[] getUltralightNanoVersion_48_50pf() {
    	
        return version48Pf50;
    }
    
    // Each char is taken from the table and xored with its index times the key and the initial char
    private static String xorDecode(int off, int len, char init) {
        char[] src = new char[len];
        for (int idx = 0; idx < len; idx++) {
            src[idx] = (char) (int) (charTable[off + idx] ^ idx * xorKey ^ init);
        }
        return new String(src);
    }

    static void initCharTable() {


        charTable = new char[]{};
        xorKey = 7938280281435592289L;
    }

    /**
     * charTable and xorKey are set only by initCharTable, which the static initializer calls.
     */
    private static char[] charTable;
    private static long xorKey;

}

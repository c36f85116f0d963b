/*
 * Runs ISO 7816 style SELECT and EXTERNAL AUTHENTICATE exchanges with the card through the
 * transceiver held by CustomModules. selectApplication only checks that the card answers 90 00.
 * selectApplicationWithKey also turns two 16-byte blocks of the select reply into a 32-byte
 * sessionData block, using an AES key in ECB mode. externalAuthenticate MACs that block and sends
 * eight CMAC bytes, so it must follow a keyed select on the same instance. sessionData is kept
 * afterwards, so later calls reuse the last keyed select.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

final class IsoCommandHelper {

    private CustomModules customModules;
    /**
     * Null until a keyed select succeeds; externalAuthenticate refuses to run while it is null.
     */
    private byte[] sessionData = null;
    private ICryptoGram cryptoGram;

    IsoCommandHelper(CustomModules mModules) {
        customModules = mModules;
        // One AES ECB cryptogram serves both the decrypt in the keyed select and the CMAC in the
        // external authenticate.
        cryptoGram = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
    }

    public final void selectApplication(byte[] dfName) {
        boolean wSuccess;

        if (dfName == null || dfName.length == 0) {
            throw new UsageException("Directory file name [dfName] should not be null");
        }

        // CLA 00, INS A4, P1 04 (select by name), P2 00, Lc, the name, then Le 00; a 7-byte name
        // gives a 13-byte APDU.
        byte[] buffer = CustomModules.getUtility().append(new byte[][] { { 0x00, (byte) 0xA4, 0x04, 0x00, (byte) dfName.length }, dfName, { 0x00 } });

        byte[] wResponse = customModules.getTransceive().apduExchange(buffer);

        if (wResponse != null && wResponse.length >= 2) {
            // Only the last two bytes are the status word, and anything other than 90 00 fails.
            wSuccess = wResponse[wResponse.length - 2] == (byte) 0x90 && wResponse[wResponse.length - 1] == 0x00;
        } else {
            throw new PICCException("Incomplete response received");
        }

        if (!wSuccess) {
            throw new PICCException("Incomplete response received");
        }

    }

    public final void selectApplicationWithKey(byte[] dfName, IKeyData keyData) {

        boolean wSuccess;

        if (dfName == null || dfName.length == 0) {
            throw new UsageException("Directory file name [dfName] should not be null");
        }

        // A null key falls back to a plain select and leaves sessionData as it was.
        if (keyData == null) {
            selectApplication(dfName);
            return;
        }

        byte[] buffer = CustomModules.getUtility().append(new byte[][] { { 0x00, (byte) 0xA4, 0x04, 0x00, (byte) dfName.length }, dfName, { 0x00 } });

        byte[] wResponse = customModules.getTransceive().apduExchange(buffer);

        if (wResponse != null && wResponse.length >= 2) {
            wSuccess = wResponse[wResponse.length - 2] == (byte) 0x90 && wResponse[wResponse.length - 1] == 0x00;
        } else {
            throw new PICCException("Incomplete response received");
        }

        if (wSuccess) {
            // The success reply is read at fixed offsets, bytes 4 to 19 and 20 to 35, and the
            // second block is decrypted under the key with a zero IV.
            byte[] challengeRnDB = Arrays.copyOfRange(wResponse, 4, 20);
            byte[] challengeRnDA = Arrays.copyOfRange(wResponse, 20, 36);
            byte[] iv = new byte[16];

            byte[] wRnDA = cryptoGram.decrypt(keyData, iv, challengeRnDA);
            byte[] wEncData = CustomModules.getUtility().xor(wRnDA, challengeRnDB);
            // sessionData becomes the first block followed by (decrypted second block XOR first
            // block), 32 bytes in all.
            sessionData = CustomModules.getUtility().append(new byte[][] { challengeRnDB, wEncData });
        } else {
            throw new PICCException("Response : " + PlusStatusCodes.responseMessages.get(wResponse[wResponse.length - 2]) + wResponse[wResponse.length - 2]);
        }

    }

    public final void externalAuthenticate(IKeyData keyData) {
        boolean wSuccess;

        if (null == keyData) {
            throw new UsageException("Key data [KeyData] should not be null");
        }

        if (sessionData == null) {
            throw new UsageException("Please call ISOSelect first");
        }

        IUtility utility = CustomModules.getUtility();
        byte[] cmac = cryptoGram.getCMAC(keyData, sessionData);

        // the MAC sent to the card is made of the odd-indexed CMAC bytes
        for (int src = 1, dst = 0; src < 16; src += 2, dst++) {
            // Copying in place works because the target index (src-1)/2 never runs ahead of src;
            // for example, index 15 lands at index 7, and bytes 8 to 15 are then ignored.
            cmac[dst] = cmac[src];
        }

        // INS 82 with Lc 08 carries exactly the eight compacted MAC bytes, giving a 13-byte APDU.
        byte[] buffer = utility.append(new byte[][] { { 0x00, (byte) 0x82, 0x00, 0x00, 0x08 }, Arrays.copyOfRange(cmac, 0, 8) });

        byte[] wResponse = customModules.getTransceive().apduExchange(buffer);

        if (wResponse != null && wResponse.length >= 2) {
            wSuccess = wResponse[wResponse.length - 2] == (byte) 0x90 && wResponse[wResponse.length - 1] == 0x00;
        } else {
            throw new PICCException("Incomplete response received");
        }

        if (!wSuccess)
            throw new PICCException("Response : " + PlusStatusCodes.responseMessages.get(wResponse[wResponse.length - 2]));
    }

}

/*
 * Protects outgoing APDUs and checks incoming ones using a session's ENC and MAC keys, transaction
 * identifier and command counter. wrapCommand encrypts data and/or appends an 8-byte MAC according
 * to the command's request mode, then increments the counter. unwrapResponse verifies the trailing
 * MAC and decrypts according to the response mode. When unwrapResponse follows wrapCommand for the
 * same command, it uses the counter already incremented there.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

final class SecureMessagingWrapper implements CommandWrapper {
    
    private final SecureSessionData session;
    private final ICryptoGram encryption;
    private final ICryptoGram macCrypto;
    private ILogger logger;

    SecureMessagingWrapper(SecureSessionData session, ICryptoGram encryption, ICryptoGram macCrypto) {
        this.session = session;
        this.encryption = encryption;
        this.macCrypto = macCrypto;
        this.logger = DesfireLoggerHolder.getInstance().getLogger();
    }

    @Override
    public final ApduCommand wrapCommand(ApduCommand apdu) {
        if (apdu == null) {
            return null;
        }

        // The cases fall through: Encrypted also gets the MAC step, and every mode reaches the
        // counter increment.
        switch (apdu.requestCommMode) {
            case Encrypted:
                if (apdu.getData() != null) {
                    CustomModules.getUtility().byteToHexString(apdu.getData());
                    byte[] paddedData;
                    // Data whose length is a multiple of the block size is passed 1 as the last
                    // padding argument, and other lengths are passed 0; both use METHOD2.
                    if (apdu.getData().length % macCrypto.getBlockSize() == 0) {
                        paddedData = macCrypto.addPadding(apdu.getData(), ICryptoGram.PaddingMethod.METHOD2, 1);
                    } else {
                        paddedData = macCrypto.addPadding(apdu.getData(), ICryptoGram.PaddingMethod.METHOD2, 0);
                    }

                    CustomModules.getUtility().byteToHexString(paddedData);
                    // The IV is built from the counter before the increment below.
                    byte[] encryptedData = this.encryption.encrypt(this.session.getSessionENCKeyKeyData(), this.buildIv(true), paddedData);
                    CustomModules.getUtility().byteToHexString(encryptedData);
                    apdu.setData(encryptedData);
                }
            case MAC:
                byte[] cmdCode = new byte[]{apdu.getIns()};
                byte[] commandCounter = CustomModules.getUtility().intToBytes(this.session.getCommandCounter(), 2);
                // The MAC input is INS, the 2-byte counter, the transaction identifier, the prefix
                // data and the data, which is the ciphertext when the mode is Encrypted.
                byte[] macInput = CustomModules.getUtility().append(new byte[][]{cmdCode, commandCounter, this.session.getTransactionIdentifier(), apdu.getPrefixData(), apdu.getData()});
                CustomModules.getUtility().byteToHexString(macInput);
                byte[] mac = this.computeMac(macInput);
                CustomModules.getUtility().byteToHexString(mac);
                apdu.setData(CustomModules.getUtility().append(new byte[][]{apdu.getData(), mac}));
            case Plain:
            default:
                // Plain commands only advance the counter; a null apdu returns earlier and leaves
                // the counter unchanged.
                this.session.incrementCommandCounter();
                return apdu;
        }
    }

    @Override
    public final ResponseAPDU unwrapResponse(ApduCommand apdu, ResponseAPDU response) {
        if (apdu != null && response != null) {
            ApduCommand2.checkResponse(response.getStatusWord());
            switch (apdu.responseCommMode) {
                case Encrypted:
                case MAC:
                    // Fewer than 8 data bytes cannot carry the MAC and raise a SecurityException;
                    // exactly 8 bytes means a MAC with no data.
                    if (response.getData() != null && response.getData().length >= 8) {
                        byte[] receivedMAC = Arrays.copyOfRange(response.getData(), response.getData().length - 8, response.getData().length);
                        CustomModules.getUtility().byteToHexString(receivedMAC);
                        byte[] unprotectedData = null;
                        if (response.getData().length > 8) {
                            unprotectedData = Arrays.copyOfRange(response.getData(), 0, response.getData().length - 8);
                        }

                        byte[] sw3 = new byte[]{response.getSw2()};
                        byte[] mycmdConCtr = CustomModules.getUtility().intToBytes(this.session.getCommandCounter(), 2);
                        
                        // The response MAC input is SW2, the 2-byte counter, the transaction
                        // identifier and any data before the MAC; with a MAC alone the data part
                        // is null.
                        byte[] Data = CustomModules.getUtility().append(new byte[][]{sw3, mycmdConCtr, this.session.getTransactionIdentifier(), unprotectedData});
                        
                        byte[] macdata = this.computeMac(Data);
                        CustomModules.getUtility().byteToHexString(macdata);
                        
                        // A mismatch throws before any decryption, so data with a wrong MAC is
                        // never returned.
                        if (!Arrays.equals(macdata, receivedMAC)) {
                            throw new SecurityException("Invalid secure messaging MAC!");
                        }

                        if (response.getData().length == 8) {
                            return new ResponseAPDU(null, response.getSw1(), response.getSw2());
                        }

                        byte[] protectedData = Arrays.copyOfRange(response.getData(), 0, response.getData().length - 8);
                        if (apdu.responseCommMode == MFPCard.CommunicationMode.Encrypted) {
                        	// The response IV uses the reversed label, so it differs from the
                        	// command IV for the same counter.
                        	byte[] decryptedResponse = this.encryption.decrypt(this.session.getSessionENCKeyKeyData(), this.buildIv(false), protectedData);
                            return new ResponseAPDU(decryptedResponse, response.getSw1(), response.getSw2());
                        }

                        return new ResponseAPDU(protectedData, response.getSw1(), response.getSw2());
                    }

                    throw new SecurityException("Secure Messaging MAC not received in response!");
                case Plain:
                default:
                    return response;
            }
        }

        // Null is returned when either argument is null.
        return null;
    }
    
    // Truncated CMAC: the odd-indexed bytes of the full CMAC, first 8 kept.
    private byte[] computeMac(byte[] input) {
    	
        byte[] cmac = this.macCrypto.getCMAC(this.session.getSessionMACKeyKeyData(), input);
        int i, j = 0;

        // Works in place on the 16-byte CMAC: the byte at index 1 goes to 0, 3 goes to 1, and so
        // on up to 15 going to 7.
        for(i = 1; i < 16; ++j) {
            cmac[j] = cmac[i];
            i += 2;
        }
     
        return Arrays.copyOfRange(cmac, 0, 8);
    }

    // IV: label, transaction identifier and command counter encrypted under the session ENC key.
    private byte[] buildIv(boolean senderIsReader) {
        byte[] label;
        if (senderIsReader) {
            label = new byte[]{(byte)-91, (byte)90};
        } else {
            label = new byte[]{(byte)90, (byte)-91};
        }

        byte[] cmdConterLsb2 = CustomModules.getUtility().intToBytes(this.session.getCommandCounter(), 2);
        // The input is the 2-byte label (0xA5 0x5A for the reader, reversed for the card), the
        // transaction identifier, the 2-byte counter and eight zero bytes. It is encrypted with a
        // zero IV.
        byte[] myivArray = CustomModules.getUtility().append(new byte[][]{label, this.session.getTransactionIdentifier(), cmdConterLsb2, {0, 0, 0, 0, 0, 0, 0, 0}});
        byte[] emptyByteArray = new byte[this.macCrypto.getBlockSize()];
        Arrays.fill(emptyByteArray, (byte)0);
        byte[] myiv = this.macCrypto.encrypt(this.session.getSessionENCKeyKeyData(), emptyByteArray, myivArray);
        if (senderIsReader) {
            CustomModules.getUtility().byteToHexString(myiv);
        } else {
            CustomModules.getUtility().byteToHexString(myiv);
        }

        return myiv;
    }
}

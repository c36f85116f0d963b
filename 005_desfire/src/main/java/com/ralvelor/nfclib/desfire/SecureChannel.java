/*
 * Protects DESFire-style command and response data by encrypting, MACing and verifying it with the
 * session keys, session data and a shared command counter held in SessionKeys.
 * encipherCommunicationData prepares each outgoing command and advances the counter.
 * decipherCommunicationData checks the matching response against the advanced counter without
 * changing it, so each command must be enciphered before its response is deciphered. computeMac
 * and computeIv both feed the current counter and session data into macCipher, using KeyInfo2 for
 * the MAC and KeyInfo1 for the IV.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class SecureChannel
implements CommunicationCipher {
    /**
     * Shared session state: keys, session data and the counter that ties each command to its
     * response.
     */
    private final SessionKeys session;
    private final ICryptoGram cipher;
    /**
     * Used for padding, CMAC and IV derivation, while cipher only encrypts and decrypts the
     * payload.
     */
    private final ICryptoGram macCipher;
    private final ILogger logger;
    private static final String[] strings;

    SecureChannel(SessionKeys sessionKeys, ICryptoGram enc, ICryptoGram cmac) {
        this.session = sessionKeys;
        this.cipher = enc;
        this.macCipher = cmac;
        this.logger = DesfireLoggerHolder.getInstance().getLogger();
    }

    @Override
    public SecureApduCommand encipherCommunicationData(SecureApduCommand command) {
        int flag = DESFireEV3File.EV3FileSettings.controlFlowFlag;
        this.log(strings[8]);
        this.log(strings[18] + this.session);
        if (flag != 0) {
            return command;
        }
        if (command == null) {
            this.log(strings[14]);
            return null;
        }
        this.log(strings[11] + this.session.getCounter() + strings[16] + command.getCommandCommunicationMode());
        switch (command.getCommandCommunicationMode()) {
            case Encrypted: {
                // Encrypted mode replaces the response field (the outgoing payload) with its
                // ciphertext, then falls into the MAC case so the MAC covers the ciphertext rather
                // than the plain data.
                byte[] dataToEncrypt = command.getResponse();
                if (dataToEncrypt == null) {
                    this.log(strings[13]);
                } else {
                    this.log(strings[9] + CustomModules.getUtility().byteToHexString(command.getResponse()));
                    dataToEncrypt = command.getResponse();
                    byte[] padded;
                    // METHOD2 padding is requested with a different last argument depending on
                    // whether the payload is already a whole number of macCipher blocks.
                    if (dataToEncrypt.length % this.macCipher.getBlockSize() == 0) {
                        padded = this.macCipher.addPadding(command.getResponse(), ICryptoGram.PaddingMethod.METHOD2, 1);
                    } else {
                        padded = this.macCipher.addPadding(command.getResponse(), ICryptoGram.PaddingMethod.METHOD2, 0);
                    }
                    this.log(strings[12] + CustomModules.getUtility().byteToHexString(padded));
                    // The IV is derived from the counter before it is incremented, which ties the
                    // ciphertext to this one command.
                    byte[] encrypted = this.cipher.encrypt(this.session.getKeyInfo1(), this.getSendIv(), padded);
                    this.log(strings[19] + CustomModules.getUtility().byteToHexString(encrypted));
                    command.setResponse(encrypted);
                }
                // the encrypted data is MACed as well
            }
            case MAC: {
                this.log(strings[17]);
                byte[] ins = new byte[]{command.getIns()};
                byte[] counter = CustomModules.getUtility().intToBytes(this.session.getCounter(), 2);
                // MAC input order is INS, 2-byte counter, session data, command header data, then
                // payload, so with counter 5 the counter bytes come from intToBytes(5, 2).
                byte[] macInput = CustomModules.getUtility().append(new byte[][]{ins, counter, this.session.getData(), command.getData(), command.getResponse()});
                this.log(strings[15] + CustomModules.getUtility().byteToHexString(macInput));
                byte[] mac = this.computeMac(macInput);
                this.log(strings[10] + CustomModules.getUtility().byteToHexString(mac));
                // The 8-byte truncated MAC is appended after the payload, or after the ciphertext
                // in Encrypted mode.
                byte[] dataWithMac = CustomModules.getUtility().append(new byte[][]{command.getResponse(), mac});
                command.setResponse(dataWithMac);
                break;
            }
            default: {
                break;
            }
        }
        // Runs for every non-null command in any mode, so the response check below sees the value
        // after this increment.
        this.session.incrementCounter();
        return command;
    }

    @Override
    public ResponseStatus decipherCommunicationData(SecureApduCommand command, ResponseStatus response) {
        int flag = DESFireEV3File.EV3FileSettings.controlFlowFlag;
        this.log(strings[4]);
        this.log(strings[3] + this.session);
        if (flag != 0) return null;
        if (command == null || response == null) {
            this.log(strings[1]);
            return null;
        }
        // The status word is validated before dispatch, so Plain responses are checked as well.
        SecureChannel.checkBytes(response.getStatusWord());
        this.log(strings[2] + command.getResponseCommunicationMode());
        switch (command.getResponseCommunicationMode()) {
            case Plain: {
                return response;
            }
            case MAC: 
            case Encrypted: {
                byte[] data = response.getData();
                // Fewer than 8 bytes cannot hold the MAC, so the response is rejected before any
                // slicing.
                if (data == null || data.length < 8) {
                    throw new SecurityException(strings[5]);
                }
                // the last 8 bytes carry the MAC
                byte[] receivedMac = Arrays.copyOfRange(response.getData(), response.getData().length - 8, response.getData().length);
                this.log(strings[6] + CustomModules.getUtility().byteToHexString(receivedMac));
                byte[] data2 = null;
                // When the response is exactly 8 bytes it holds only the MAC, and data2 stays
                // null.
                if (response.getData().length > 8) {
                    data2 = Arrays.copyOfRange(response.getData(), 0, response.getData().length - 8);
                }
                byte[] sw2 = new byte[]{response.getSw2()};
                // No increment happens here: a command MACed with counter 5 leaves the counter at
                // 6, and its response is verified with 6.
                byte[] counter = CustomModules.getUtility().intToBytes(this.session.getCounter(), 2);
                byte[] macInput = CustomModules.getUtility().append(new byte[][]{sw2, counter, this.session.getData(), data2});
                byte[] mac = this.computeMac(macInput);
                this.log(strings[7] + CustomModules.getUtility().byteToHexString(mac));
                boolean macVerified = Arrays.equals(mac, receivedMac);
                if (!macVerified) {
                    throw new SecurityException(strings[0]);
                }
                // A valid MAC with no payload yields a response with null data but the original
                // status bytes.
                if (response.getData().length == 8) {
                    return new ResponseStatus(null, response.getSw1(), response.getSw2());
                }
                byte[] dataToDecrypt = Arrays.copyOfRange(response.getData(), 0, response.getData().length - 8);
                // In MAC mode the verified payload is returned with the 8 MAC bytes stripped.
                if (command.getResponseCommunicationMode() != MFPCard.CommunicationMode.Encrypted) {
                    return new ResponseStatus(dataToDecrypt, response.getSw1(), response.getSw2());
                }
                // Decryption uses the receive-direction IV from the same counter used for the MAC
                // check.
                byte[] decrypted = this.cipher.decrypt(this.session.getKeyInfo1(), this.getReceiveIv(), dataToDecrypt);
                return new ResponseStatus(decrypted, response.getSw1(), response.getSw2());
            }
            default: {
                return response;
            }
        }
    }

    /**
     * Takes the full CMAC under KeyInfo2 and packs its odd-indexed bytes into the front: j=1 goes
     * to n=0 and j=15 goes to n=7. Writing in place works because n is always below j. The CMAC
     * must have at least 16 bytes.
     */
    private byte[] computeMac(byte[] data) {
        int flag = DESFireEV3File.EV3FileSettings.controlFlowFlag;
        byte[] cmac = this.macCipher.getCMAC(this.session.getKeyInfo2(), data);
        // keep the odd-indexed bytes of the CMAC as the truncated 8-byte MAC
        int j = 1;
        int n = 0;
        while (j < 16) {
            cmac[n] = cmac[j];
            j += 2;
            ++n;
            if (flag != 0) {
                return cmac;
            }
        }
        // After the loop, only the first 8 packed bytes are returned.
        cmac = Arrays.copyOfRange(cmac, 0, 8);
        return cmac;
    }

    private byte[] getSendIv() {
        return this.computeIv(true);
    }

    private byte[] getReceiveIv() {
        return this.computeIv(false);
    }

    /**
     * Derives a per-direction IV by encrypting a label, the session data, the counter and padding
     * under KeyInfo1.
     */
    private byte[] computeIv(boolean sendDirection) {
        int flag = DESFireEV3File.EV3FileSettings.controlFlowFlag;
        byte[] initialValue;
        if (flag != 0) {
            initialValue = new byte[sendDirection ? 1 : 0];
            initialValue[0] = 90;
            initialValue[1] = -91;
        } else if (sendDirection) {
            // The send label is 0xA5 0x5A and the receive label is the same two bytes swapped, so
            // the two directions never share an IV for the same counter.
            initialValue = new byte[]{-91, 90};
        } else {
            initialValue = new byte[]{90, -91};
        }
        byte[] appendData = CustomModules.getUtility().intToBytes(this.session.getCounter(), 2);
        // IV input is the 2-byte label, the session data, the 2-byte counter, then 8 zero bytes.
        byte[] ivInput = CustomModules.getUtility().append(new byte[][]{initialValue, this.session.getData(), appendData, {0, 0, 0, 0, 0, 0, 0, 0}});
        // A zero IV of macCipher's block size makes the derived IV depend only on the key and the
        // input.
        byte[] ivZero = new byte[this.macCipher.getBlockSize()];
        Arrays.fill(ivZero, (byte)0);
        byte[] output = this.macCipher.encrypt(this.session.getKeyInfo1(), ivZero, ivInput);
        if (sendDirection && flag == 0) {
            this.log(strings[21] + CustomModules.getUtility().byteToHexString(output));
            return output;
        }
        this.log(strings[20] + CustomModules.getUtility().byteToHexString(output));
        return output;
    }

    private static void checkBytes(byte[] status) {
        ResponseValidator.validateResponse(status);
    }

    private void log(String msg) {
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] encoded = new String[]{
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] stringArray = new String[22];
        for (int i = 0; i < stringArray.length; i++) {
            stringArray[i] = decode(encoded[i]);
        }
        strings = stringArray;
    }
}

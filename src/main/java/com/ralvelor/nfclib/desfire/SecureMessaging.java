/*
 * Adds secure messaging to APDU commands and checks it on responses, using the key and counters
 * held in a SecureSessionData. wrapCommand encrypts the data of Encrypted commands, and for
 * Encrypted and MAC commands it appends an 8-byte MAC over the instruction byte, command counter,
 * transaction identifier, prefix data and data. It then increments the session's command counter.
 * unwrapResponse checks the status word, verifies the trailing 8-byte MAC against one computed
 * from SW2, the counter, the transaction identifier and the response data, and decrypts Encrypted
 * responses. Encryption and decryption share blockCounter, which advances in both directions.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * It is purely a helper class to wrap base command. Internally it encrypts(for encrypted communication) and adds MAC to the APDU commands
 * sent to the card and also verify the MAC received from the card before returning the response to user.
 */
final class SecureMessaging implements CommandWrapper {
    private final SecureSessionData session;
    private final ICryptoGram cryptoGram;
    /**
     * Counts the 16-byte blocks processed by cryptData in both directions; it starts at 0 and
     * useInitialCounter sets it to 1.
     */
    private int blockCounter;
    private ILogger logger;

    /**
     *
     * @param session The SecureSessionData object on which the command has to be wrapped.
     * @param cryptoGram The cryptoGram instance.
     */
    SecureMessaging(SecureSessionData session, ICryptoGram cryptoGram) {
        this.session = session;
        this.cryptoGram = cryptoGram;
        this.logger = DesfireLoggerHolder.getInstance().getLogger();
        this.blockCounter = 0;
    }

    @Override
    public final ApduCommand wrapCommand(ApduCommand command) {

        // A null command returns null without touching the command counter.
        if (command == null) {
            return null;
        } else {
            byte[] data;
            switch(command.requestCommMode) {
                case Encrypted:
                    if (command.getData() != null) {
                        CustomModules.getUtility().byteToHexString(command.getData());
                        // The two padding calls differ only in their last argument, which is
                        // chosen by whether the data already fills a whole number of cipher
                        // blocks.
                        if (command.getData().length % this.cryptoGram.getBlockSize() == 0) {
                            data = this.cryptoGram.addPadding(command.getData(), ICryptoGram.PaddingMethod.METHOD2, 1);
                        } else {
                            data = this.cryptoGram.addPadding(command.getData(), ICryptoGram.PaddingMethod.METHOD2, 0);
                        }

                        CustomModules.getUtility().byteToHexString(data);
                        data = this.cryptData(data, true);
                        CustomModules.getUtility().byteToHexString(data);
                        command.setData(data);
                    }
                // Encrypted has no break, so it falls through here: encrypted commands are MACed
                // as well, and the MAC covers the ciphertext.
                case MAC:
                    byte[] ins = new byte[]{command.getIns()};
                    byte[] cmdCounter = CustomModules.getUtility().intToBytes(this.session.getCommandCounter(), 2);
                    data = CustomModules.getUtility().append(new byte[][]{ins, cmdCounter, this.session.getTransactionIdentifier(), command.getPrefixData(), command.getData()});
                    CustomModules.getUtility().byteToHexString(data);
                    byte[] mic = this.computeMac(data);
                    CustomModules.getUtility().byteToHexString(mic);
                    // Only the data field carries the MAC; the instruction byte, counter and
                    // transaction identifier go into the MAC but are not sent.
                    data = CustomModules.getUtility().append(new byte[][]{command.getData(), mic});
                    command.setData(data);
                    break;
                case Plain:
            }

            // This runs for every non-null command, Plain included. unwrapResponse builds the response MAC
            // from the counter as left here, one past the value the command MAC used.
            this.session.incrementCommandCounter();
            return command;
        }
    }

    @Override
    public final ResponseAPDU unwrapResponse(ApduCommand command, ResponseAPDU response) {
        if (command != null && response != null) {
            // The status word is checked first, so a failing status throws before any MAC check.
            // Plain responses are returned unchanged once it passes.
            ApduCommand2.checkResponse(response.getStatusWord());
            byte[] micRecvd;
            switch(command.responseCommMode) {
                case Encrypted:
                case MAC:
                    // For Encrypted and MAC modes, response data that is missing or shorter than 8
                    // bytes cannot hold a MAC and is rejected.
                    if (response.getData() != null && response.getData().length >= 8) {
                        micRecvd = Arrays.copyOfRange(response.getData(), response.getData().length - 8, response.getData().length);
                        CustomModules.getUtility().byteToHexString(micRecvd);
                        byte[] responseData;
                        // With exactly 8 bytes the MAC covers no data, and a passing check returns
                        // a response with null data.
                        if (response.getData().length > 8) {
                            responseData = Arrays.copyOfRange(response.getData(), 0, response.getData().length - 8);
                        } else {
                            responseData = null;
                        }

                        CustomModules.getUtility().byteToHexString(responseData);
                        byte[] sw2 = new byte[]{response.getSw2()};
                        byte[] respCmdCounter = CustomModules.getUtility().intToBytes(this.session.getCommandCounter(), 2);
                        byte[] micCalc = CustomModules.getUtility().append(new byte[][]{sw2, respCmdCounter, this.session.getTransactionIdentifier(), responseData});
                        CustomModules.getUtility().byteToHexString(micCalc);
                        byte[] calculatedMic = this.computeMac(micCalc);
                        CustomModules.getUtility().byteToHexString(calculatedMic);
                        // A mismatch throws before any decryption, so blockCounter advances only
                        // for responses whose MAC verified.
                        if (!Arrays.equals(calculatedMic, micRecvd)) {
                            throw new com.ralvelor.nfclib.exceptions.SecurityException("Invalid secure messaging MAC!");
                        }

                        if (response.getData().length == 8) {
                            return new ResponseAPDU(null, response.getSw1(), response.getSw2());
                        }

                        responseData = Arrays.copyOfRange(response.getData(), 0, response.getData().length - 8);
                        CustomModules.getUtility().byteToHexString(responseData);
                        if (command.responseCommMode == MFPCard.CommunicationMode.Encrypted) {
                            byte[] decrypted = this.cryptData(responseData, false);
                            CustomModules.getUtility().byteToHexString(decrypted);
                            return new ResponseAPDU(decrypted, response.getSw1(), response.getSw2());
                        }

                        return new ResponseAPDU(responseData, response.getSw1(), response.getSw2());
                    } else {
                        throw new com.ralvelor.nfclib.exceptions.SecurityException("Secure Messaging MAC not received in response!");
                    }
                case Plain:
                default:
                    return response;
            }
        } else {
            return null;
        }
    }

    private byte[] computeMac(byte[] data) {
        CmacCalculator generator = new CmacCalculator(this.session.getSecureSessionMasterKeyLRP());
        byte[] calculatedMic = generator.generateCmac(data);
        // keep only the odd-indexed bytes of the 16-byte CMAC
        for(int i = 1; i < 16; i = i + 2) {
            calculatedMic[i / 2] = calculatedMic[i];
        }

        return Arrays.copyOfRange(calculatedMic, 0, 8);
    }

    private byte[] cryptData(byte[] data, boolean isEnc) {
        // The counter is read before it is advanced, and its four bytes are reversed from
        // intToBytes order. With a blockCounter of 1 and 32 bytes of data, this call uses 1 and
        // the next call uses 3.
        byte[] buffer = CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(this.blockCounter, 4));
        CustomModules.getUtility().byteToHexString(buffer);
        LrpCipher cipher = new LrpCipher(this.session.getSecureSessionMasterKeyLRP());

        try {
            int blockSize = data.length / 16;
            // Integer division counts only whole 16-byte blocks, so a partial trailing block does
            // not advance the counter.
            this.blockCounter += blockSize;
            return isEnc ? cipher.encrypt(buffer, data) : cipher.decrypt(buffer, data);
        } catch (Exception e) {
            // Any cipher failure is rethrown as the library's SecurityException wrapping the
            // original.
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e);
        }
    }

    /**
     * Returns this so it can be chained right after construction. It changes only blockCounter,
     * not the session's command counter.
     */
    final SecureMessaging useInitialCounter() {
        this.blockCounter = 1;
        return this;
    }


}

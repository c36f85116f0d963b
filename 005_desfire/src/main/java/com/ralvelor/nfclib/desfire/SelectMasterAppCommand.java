/*
 * Selects a fixed application with an ISO SELECT APDU (0x00 0xA4 0x04 0x00) whose identifier comes
 * from a static hex string converted to bytes at send time. No authentication is needed and both
 * directions are plain. handleResponse resets session state, validates the status word and ends
 * execution. returnResponse gives null, so any reply data is not kept.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class SelectMasterAppCommand extends AbstractDesfireCommand {

    /**
     * Computed once by decode when the class loads and reused for every APDU.
     */
    private static final String aidHex = decode("");

    /**
     * Returns a string the same length as its input, with each character XORed with a mask chosen
     * by its position modulo 5, so the masks cycle through five values. The result is interned, so
     * equal outputs share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 107;
                    break;
                default:
                    mask = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public SecureApduCommand generateAPDU(MFPCard.APDUFormat ignored) {
        SecureApduCommand apduCommand = new SecureApduCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00);
        // hexStringToByte converts the same stored string on every call to generateAPDU.
        apduCommand.setData(CustomModules.getUtility().hexStringToByte(aidHex));
        return apduCommand;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean enabled) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean enabled) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse() {

        return null;
    }

    @Override
    public void handleResponse(final ResponseStatus rs) {
        // As in the other select commands, reset comes before validation, so session state is
        // cleared whatever the status word.
        SessionState.getInstance().reset();
        ResponseValidator.validateResponse(rs.getStatusWord());
        setExecutionOver(true);
    }

}

/*
 * Builds an authentication APDU (0x90 0x5C 0x00 0x00) with a fixed prefix of 2 and the caller's
 * data as its body. handleResponse validates the status word and marks execution over. Nothing is
 * returned, and both mode getters ignore their flag.
 */
package com.ralvelor.nfclib.desfire;

class AuthenticateIsoCommand extends AbstractDesfireCommand {

    private final byte[] data;

    AuthenticateIsoCommand(byte[] data) {

        // Stored by reference, and the same array is handed to setData each time generateAPDU
        // runs.
        this.data = data;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public SecureApduCommand generateAPDU(MFPCard.APDUFormat ignored) {

        SecureApduCommand apduCommand = new SecureApduCommand((byte) 0x90, (byte) 0x5C, (byte) 0x0, (byte) 0x0);
        apduCommand.setPrefix(new byte[]{2});
        apduCommand.setData(data);
        return apduCommand;
    }

    @Override
    public void handleResponse(final ResponseStatus rs) {

        ResponseValidator.validateResponse(rs.getStatusWord());

        setExecutionOver(true);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean enabled) {
        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean enabled) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse() {
        return null;
    }
}

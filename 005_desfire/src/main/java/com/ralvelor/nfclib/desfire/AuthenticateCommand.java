/*
 * Wraps a caller-supplied key number and payload into an authentication APDU (0x90 0x5C 0x00
 * 0x00), with the key number as the one-byte prefix. handleResponse validates the status word and
 * ends execution. Commands go out encrypted and responses are expected MAC-protected, whatever
 * flag is passed to the mode getters.
 */
package com.ralvelor.nfclib.desfire;

class AuthenticateCommand extends AbstractDesfireCommand {

    private final byte keyNumber;

    private final byte[] data;

    AuthenticateCommand(byte keyNumber, byte[] data) {

        this.keyNumber = keyNumber;
        // The array is kept by reference, so changes the caller makes before generateAPDU show up
        // in the sent data.
        this.data = data;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public SecureApduCommand generateAPDU(MFPCard.APDUFormat ignored) {

        SecureApduCommand apduCommand = new SecureApduCommand((byte) 0x90, (byte) 0x5C, (byte) 0x00, (byte) 0x00);
        apduCommand.setPrefix(new byte[]{keyNumber});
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
        // Only this command asks for MAC mode on the response; the AES and ISO variants ask for
        // Plain.
        return MFPCard.CommunicationMode.MAC;
    }

    @Override
    public Object returnResponse() {
        return null;
    }
}

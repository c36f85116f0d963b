/*
 * Selects an application by name with an ISO SELECT APDU (0x00 0xA4 0x04 0x00) carrying the
 * caller's bytes, with no authentication and plain mode both ways. handleResponse clears the
 * shared session state, validates the status word, keeps the response data and marks execution
 * over. After that, returnResponse yields the kept data.
 */
package com.ralvelor.nfclib.desfire;

class SelectApplicationCommand extends AbstractDesfireCommand {

    private final byte[] data;
    /**
     * Stays null until handleResponse has run, so returnResponse returns null before then.
     */
    private byte ret[];

    SelectApplicationCommand(byte[] data) {

        this.data = data;
    }

    @Override
    public SecureApduCommand generateAPDU(MFPCard.APDUFormat ignored) {
        SecureApduCommand apduCommand = new SecureApduCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00);
        apduCommand.setData(data);
        return apduCommand;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean modeEnabled) {

        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean modeEnabled) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse() {
        return ret;
    }

    @Override
    public void handleResponse(final ResponseStatus rs) {

        // Session state is reset before validation, so it is cleared even when the card reports an
        // error status.
        SessionState.getInstance().reset();
        ResponseValidator.validateResponse(rs.getStatusWord());
        ret = rs.getData();
        setExecutionOver(true);
    }

}

/*
 * Builds an authentication APDU with class 0x90, instruction 0x5C, a fixed one-byte prefix of 3
 * and a two-byte body made of the two constructor bytes. After the APDU is sent, handleResponse
 * validates the card's status word and marks execution finished. No result is returned.
 */
package com.ralvelor.nfclib.desfire;

class AuthenticateAesCommand extends AbstractDesfireCommand {

    byte firstByte;
    byte secondByte;
    private final byte[] keyBytes;

    AuthenticateAesCommand(byte keyNo, byte secondByte)

    {

        this.firstByte = keyNo;
        this.secondByte = secondByte;

        // The body is built once here, so later writes to firstByte or secondByte do not change
        // what generateAPDU sends.
        keyBytes = new byte[2];
        keyBytes[0] = firstByte;
        keyBytes[1] = secondByte;

    }

    /**
     * {@inheritDoc}
     */

    @Override
    public SecureApduCommand generateAPDU(MFPCard.APDUFormat ignored) {

        SecureApduCommand apduCommand = new SecureApduCommand((byte) 0x90, (byte) 0x5C, (byte) 0x0, (byte) 0x0);
        // The prefix is fixed at 3. AuthenticateCommand uses the caller's key number and
        // AuthenticateIsoCommand uses 2.
        apduCommand.setPrefix(new byte[]{3});
        apduCommand.setData(keyBytes);
        return apduCommand;
    }

    @Override
    public void handleResponse(final ResponseStatus rs) {

        // Execution is marked over only after validateResponse returns.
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

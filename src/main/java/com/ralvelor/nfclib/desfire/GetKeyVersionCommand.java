/*
 * Asks the card for the version of one key and exposes it as a Byte through getExtraData once
 * handleResponse has run. The command never requires authentication. It uses MAC in both
 * directions only when the caller reports a chained payload, and plain otherwise.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

final class GetKeyVersionCommand extends MfpCommand {
    private byte keyVersion;
    private final byte keyNumber;

    GetKeyVersionCommand(byte keyNumber) {
        // Only key numbers 0 to 4 pass. Because byte is signed, raw values 0x80 to 0xFF are
        // negative and are rejected too, and 5 also throws UsageException.
        if (keyNumber < (byte) 0 || keyNumber > (byte) 4) {
            throw new UsageException("Invalid Key Number!!! Possible values are 0x00 to 0x04");
        }
        this.keyNumber = keyNumber;
    }

    @Override
    public final ApduCommand buildCommand() {
        ApduCommand command = new ApduCommand((byte) -112, (byte) 100, (byte) 0, (byte) 0);
        command.setPrefixData(new byte[]{this.keyNumber});
        return command;
    }

    @Override
    public final boolean requiresAuthentication() {
        return false;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean commandHasChainedPayload) {
        if (commandHasChainedPayload) {
            return MFPCard.CommunicationMode.MAC;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean commandHasChainedPayload) {
        if (commandHasChainedPayload) {
            return MFPCard.CommunicationMode.MAC;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        ApduCommand2.checkResponse(response.getStatusWord());
        // The version is the first data byte. An empty data array throws here, so setCompleted is
        // not reached.
        this.keyVersion = response.getData()[0];
        setCompleted(true);
    }

    @Override
    public final Object getExtraData() {
        // Before a response has been handled, keyVersion holds its default of 0.
        return Byte.valueOf(this.keyVersion);
    }
}

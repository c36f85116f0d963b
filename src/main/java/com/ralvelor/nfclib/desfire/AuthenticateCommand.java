/*
 * Packs a key and an optional second key into a fixed 19-byte payload and sends it as one command,
 * behind a single key-number prefix byte. The command always demands an authenticated session. The
 * request travels encrypted and the reply comes back plain. Only the reply's status word is
 * checked, and nothing is kept from it.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

final class AuthenticateCommand extends MfpCommand {
    /**
     * The key-number field is fixed at 6 for every instance and is sent as the only prefix byte.
     */
    private final byte keyNumber = (byte) 6;
    private final byte zeroByteA = (byte) 0;
    private final byte zeroByteB = (byte) 0;
    private final byte[] key;
    private final byte[] extraKey;
    private final byte[] payload;

    AuthenticateCommand(byte[] key, byte[] extraKey) {
        this.key = key;
        this.extraKey = extraKey;
        // Layout: byte 0 holds the key length, with its top bit set when extraKey is present.
        // Bytes 1 onwards hold the key, and bytes 17 to 18 hold extraKey. Example: a 16-byte key
        // plus extraKey gives 0x80 | 0x10 = 0x90 in byte 0. A key longer than 18 bytes or an
        // extraKey longer than 2 makes System.arraycopy throw. A null key fails at key.length.
        byte[] payload = new byte[19];
        Arrays.fill(payload, (byte) 0);
        if (extraKey != null) {
            payload[0] = Byte.MIN_VALUE;
        }
        payload[0] = (byte) (payload[0] | ((byte) key.length));
        System.arraycopy(key, 0, payload, 1, key.length);
        if (extraKey != null) {
            System.arraycopy(extraKey, 0, payload, 17, extraKey.length);
        }
        this.payload = payload;
    }

    @Override
    public final ApduCommand buildCommand() {
        // Class byte 0x90 with instruction 0x5C. The prefix byte goes ahead of the 19-byte
        // payload.
        ApduCommand command = new ApduCommand((byte) -112, (byte) 92, (byte) 0, (byte) 0);
        command.setPrefixData(new byte[]{this.keyNumber});
        command.setData(this.payload);
        return command;
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean commandHasChainedPayload) {
        // The request goes encrypted while the response is read plain.
        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean commandHasChainedPayload) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        // The command is marked completed only after ApduCommand2.checkResponse has run on the
        // status word.
        ApduCommand2.checkResponse(response.getStatusWord());
        setCompleted(true);
    }

    @Override
    public final Object getExtraData() {
        return null;
    }
}

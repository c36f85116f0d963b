/*
 * Builds an authenticated, Encrypted write whose variant byte is the prefix. Variant 0 sends the
 * payload followed by the suffix byte. Any other variant sends the payload XORed with the mask,
 * then the suffix, then a four-byte CRC32. After the status check, the auth session is asked to
 * reset if its key matches the variant.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class WriteCrcCommand extends MfpCommand {
    private int variant;
    private byte[] mask;
    private byte[] payload;
    private byte suffix;

    WriteCrcCommand(int newVariant, byte[] newMask, byte[] newPayload, byte newSuffix) {
        variant = newVariant;
        mask = newMask;
        payload = newPayload;
        suffix = newSuffix;
    }

    @Override
    public final ApduCommand buildCommand() {
        ApduCommand2 command = new ApduCommand((byte) -112, (byte) -60, (byte) 0, (byte) 0).setPrefixData(new byte[]{(byte) variant});
        byte[] data;

        if (variant == 0) {
            // Example: a 16-byte payload gives 17 data bytes.
            data = CustomModules.getUtility().append(payload, suffix);
        } else {
            // The CRC32 is taken over the payload before masking, so it covers the unmasked bytes
            // rather than what is sent.
            int crc32 = CustomModules.getUtility().crc32(payload);
            byte[] buffer = CustomModules.getUtility().xor(payload, mask);
            byte[] data2 = CustomModules.getUtility().append(buffer, suffix);

            byte[] crcBytes = CustomModules.getUtility().intToBytes(crc32, 4);

            data = CustomModules.getUtility().append(new byte[][]{data2, crcBytes});
        }

        return (ApduCommand) command.setData(data);
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean secure) {
        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean secure) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final Object getExtraData() {
        return null;
    }

    @Override
    public final void handleResponse(ResponseAPDU response) {
        ApduCommand2.checkResponse(response.getStatusWord());
        this.setCompleted(true);
        // Runs after the status check and completion, using the variant as the key to compare.
        AuthSessionManager.getInstance().resetIfKeyMatches(variant);
    }
}

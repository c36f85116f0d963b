/*
 * Writes a byte buffer to a card in successive APDUs with class 0x00 and instruction 0xD6, each
 * carrying at most 248 bytes. Each generateAPDU call takes the next chunk from the pending buffer
 * and advances the write offset. handleResponse checks the status word and ends execution only
 * once the final chunk has been built, so the caller alternates the two calls until then. Only
 * plain communication without a crypto provider is supported.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

class ChunkedFileWriteCommand extends AbstractDesfireCommand {

    /**
     * When non-null, its reversed bytes supply the identifier bits of the first parameter byte in
     * place of the offset's high bits.
     */
    private byte[] payload;
    private int offset;
    private byte[] pending;
    /**
     * Set when the last chunk is built; handleResponse passes it on as the end-of-execution flag.
     */
    private boolean chunkSent;
    private static final String[] MESSAGES;

    static {
        MESSAGES = new String[]{decode(""), decode(""), decode(""), decode("")};
    }

    // Messages are stored XOR-masked with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ChunkedFileWriteCommand(byte[] payload, int offset, byte[] pending) {
        this.payload = payload;
        this.offset = offset;
        this.pending = pending;
    }

    @Override
    public SecureApduCommand generateAPDU(MFPCard.APDUFormat format) {
        if(offset < 0){
            throw new UsageException(MESSAGES[0]);
        }

        SecureApduCommand command;
        byte INSByte1;
        if(pending != null && pending.length > 0){
            if(payload == null){
                // Without a payload, the first parameter holds offset bits 8 to 14 with its top
                // bit clear and the second holds the low offset byte; offset 300 gives 0x01 and
                // 0x2C.
                INSByte1= (byte) ((byte) (offset >> 8) & 0x7F);
            }else{
                byte[] fileId = CustomModules.getUtility().reverseBytes(payload);
                // With a payload, the top bit is set and the low five bits come from the second
                // byte of the reversed payload, leaving only the low offset byte in the second
                // parameter.
                INSByte1 = (byte) (0x80 | fileId[1] & 0x1F);
            }

            // At most 248 bytes are sent per APDU; the rest stays pending
            if(pending.length > 248){
                byte[] chunk = Arrays.copyOfRange(pending, 0,248);

                int lengthToSend =  248;
                command = (SecureApduCommand) new SecureApduCommand((byte) 0x00, (byte) 0xD6, INSByte1, (byte) offset).setData(chunk);
                // Example: 600 pending bytes at offset 0 go out as chunks of 248, 248 and 104
                // bytes at offsets 0, 248 and 496.
                offset = offset + lengthToSend;
                pending = Arrays.copyOfRange(pending, 248, pending.length);
            }else{
                // The final chunk leaves offset and pending unchanged; only this flag marks
                // completion.
                chunkSent = true;
                command = (SecureApduCommand) new SecureApduCommand((byte) 0x00, (byte) 0xD6, INSByte1, (byte) offset).setData(pending);
            }
        }else{
            throw new UsageException(MESSAGES[1]);
        }

        return command;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean cryptoProvider) {
        // Asking for the mode with a crypto provider is a usage error, as it is for the response
        // mode below.
        if(cryptoProvider) {
            throw new UsageException(MESSAGES[3]);
        } else {
            return MFPCard.CommunicationMode.Plain;
        }
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean cryptoProvider) {
        if(cryptoProvider) {
            throw new UsageException(MESSAGES[2]);
        } else {
            return MFPCard.CommunicationMode.Plain;
        }
    }

    @Override
    public Object returnResponse() {
        return null;
    }

    @Override
    public void handleResponse(final ResponseStatus response) {
        ResponseValidator.validateResponse(response.getStatusWord());
        // Earlier chunk responses leave the command running so the next chunk is generated.
        setExecutionOver(chunkSent);
    }
}

/*
 * Builds a read command whose two parameter bytes encode either an offset or a value taken from
 * the payload, and whose fifth byte is the requested length. Offset and length are checked when
 * the APDU is generated, not in the constructor. Only Plain framing is allowed: asking for secured
 * mode in either direction throws UsageException. The validated reply's data bytes are kept
 * unchanged as the result.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

class ReadData extends AbstractDesfireCommand {

    /**
     * Four UsageException messages, filled once by the static block: indexes 0 and 3 serve secured
     * command and response, 1 a bad length, and 2 a negative offset.
     */
    private static final String[] STRINGS;
    private final int offset;
    private final int length;
    /**
     * Not final, because generateAPDU replaces it with the transformed array, so a second call
     * transforms it again.
     */
    private byte[] payload;
    private byte[] response;

    static {
        String __obfustr[] = new String[4];
        String __obfustr_dst[] = __obfustr;
        int __obfustr_dst_index = 0;
        String __obfustr_str = "";
        int __obfustr_str_state = -1;
        // Fills slots 0 to 3 in order, one per pass; states -1, 0 and 1 store a slot and continue
        // to the next, and state 2 publishes the array and breaks.
        for (; ; ) {
            int __obfustr_state = __obfustr_str_state;
            char __obfustr_ch[] = __obfustr_str.toCharArray();
            int __obfustr_len = __obfustr_ch.length;

            for (int i = 0; i < __obfustr_len; i++) {
                char v = __obfustr_ch[i];
                int keyIndex = i % 5;

                switch (keyIndex) {
                    case 0:
                        __obfustr_ch[i] = (char) (v ^ 1);
                        break;
                    case 1:
                        __obfustr_ch[i] = (char) (v ^ 84);
                        break;
                    case 2:
                        __obfustr_ch[i] = (char) (v ^ 2);
                        break;
                    case 3:
                        __obfustr_ch[i] = (char) (v ^ 117);
                        break;
                    default:
                        __obfustr_ch[i] = (char) (v ^ 99);
                }
            }

            String __obfustr_dec = new String(__obfustr_ch).intern();

            switch (__obfustr_state) {
                case 0:
                    __obfustr_dst[__obfustr_dst_index] = __obfustr_dec;

                    __obfustr_dst = __obfustr;
                    __obfustr_dst_index = 2;
                    __obfustr_str = "";
                    __obfustr_str_state = 1;
                    continue;
                case 1:
                    __obfustr_dst[__obfustr_dst_index] = __obfustr_dec;

                    __obfustr_dst = __obfustr;
                    __obfustr_dst_index = 3;
                    __obfustr_str = "";
                    __obfustr_str_state = 2;
                    continue;
                case 2:
                    __obfustr_dst[__obfustr_dst_index] = __obfustr_dec;
                    STRINGS = __obfustr;
                    break;
                default:
                    __obfustr_dst[__obfustr_dst_index] = __obfustr_dec;

                    __obfustr_dst = __obfustr;
                    __obfustr_dst_index = 1;
                    __obfustr_str = "";
                    __obfustr_str_state = 0;
                    continue;
            }
            break;
        }
    }

    ReadData(final byte payload[], final int offset, final int length) {
        this.payload = payload;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public SecureApduCommand generateAPDU(final MFPCard.APDUFormat format) {

        // The offset is checked first, so when both values are bad the negative-offset message
        // wins over the length message.
        int value = this.offset;
        if (value < 0) {
            throw new UsageException(STRINGS[2]);
        }

        value = this.length;
        if (value <= 0) {
            throw new UsageException(STRINGS[1]);
        }

        int byte2 = 0;
        int byte3 = 0;

        // For offset 0x0123, byte2 is 0x01 and byte3 is 0x23, since the later byte cast keeps only
        // the low eight bits; the 0x7f mask keeps bit 7 of byte2 clear, so 0x8000 gives byte2 0.
        byte2 = (byte) (this.offset >> 8);
        byte2 &= 0x7f;
        byte3 = this.offset;

        // A non-empty payload overrides byte2 with index 1 of the transformed array, so that array
        // must hold at least two bytes; 0x25 there gives 0x05 | 0x80 = 0x85, while byte3 still
        // carries the offset's low byte.
        if ((this.payload != null) && (this.payload.length != 0)) {
            this.payload = CustomModules.getUtility().reverseBytes(this.payload);
            byte2 = (byte) (this.payload[1] & 0x1f);
            byte2 |= 0x80;
        }

        // The length is cast to one byte, so only its low eight bits are sent and 256 becomes 0.
        final SecureApduCommand command = new SecureApduCommand(
                (byte) 0, (byte) -80, (byte) byte2,
                (byte) byte3, (byte) this.length);
        return command;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(final boolean isCommunicationSecured) {
        // Secured sessions are refused rather than downgraded, so callers must run this command
        // unsecured.
        if (isCommunicationSecured) {
            throw new UsageException(STRINGS[0]);
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(final boolean isCommunicationSecured) {
        if (isCommunicationSecured) {
            throw new UsageException(STRINGS[3]);
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse() {
        return response;
    }

    @Override
    public void handleResponse(final ResponseStatus response) {
        ResponseValidator.validateResponse(response.getStatusWord());
        // The flag is set before the data is stored; a throw from validation leaves both
        // unchanged.
        setExecutionOver(true);
        this.response = response.getData();
    }
}

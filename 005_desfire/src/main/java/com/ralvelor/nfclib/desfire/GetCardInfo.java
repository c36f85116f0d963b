/*
 * Builds a card command with no data bytes and sends it Plain, or MAC when the session is secured.
 * Once the status word passes validation, it keeps the first eight bytes of the reply for
 * returnResponse. A debug logger is taken from DesfireLoggerHolder at construction and records
 * every raw reply, using the two STRINGS entries as tag and message prefix.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class GetCardInfo extends AbstractDesfireCommand {

    /**
     * Two entries, filled once by the static block: index 0 is the logger tag and index 1 is the
     * text placed before the hex dump.
     */
    private static final String[] STRINGS;
    private final ILogger logger;
    /**
     * Null until handleResponse sees at least eight data bytes; after that it holds a fresh
     * eight-byte copy.
     */
    private byte[] data;

    static {
        String __obfustr[] = new String[2];
        String __obfustr_dst[] = __obfustr;
        int __obfustr_dst_index = 0;
        String __obfustr_str = "";
        int __obfustr_str_state = -1;
        // Runs once per slot: each pass transforms the current source string character by
        // character, then the state switch stores it and either sets up the next slot or ends the
        // loop.
        for (; ; ) {
            int __obfustr_state = __obfustr_str_state;
            char __obfustr_ch[] = __obfustr_str.toCharArray();
            int __obfustr_len = __obfustr_ch.length;

            for (int i = 0; i < __obfustr_len; i++) {
                char v = __obfustr_ch[i];
                // The key repeats every five characters, so character 7 uses the same XOR value as
                // character 2.
                int keyIndex = i % 5;

                switch (keyIndex) {
                    case 0:
                        __obfustr_ch[i] = (char) (v ^ 72);
                        break;
                    case 1:
                        __obfustr_ch[i] = (char) (v ^ 20);
                        break;
                    case 2:
                        __obfustr_ch[i] = (char) (v ^ 47);
                        break;
                    case 3:
                        __obfustr_ch[i] = (char) (v ^ 74);
                        break;
                    default:
                        __obfustr_ch[i] = (char) (v ^ 83);
                        break;
                }
            }

            String __obfustr_dec = new String(__obfustr_ch).intern();

            // State -1 fills slot 0 and moves to slot 1 with state 0; state 0 fills slot 1,
            // publishes the array into STRINGS and breaks out.
            switch (__obfustr_state) {
                case 0:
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

    GetCardInfo() {
        this.logger = DesfireLoggerHolder.getInstance().getLogger();
    }

    @Override
    public SecureApduCommand generateAPDU(final MFPCard.APDUFormat format) {
        // The command is built from the four constructor bytes and setData is never called, so it
        // carries no data field.
        final SecureApduCommand command = new SecureApduCommand(
                (byte) -112, (byte) 97, (byte) 0, (byte) 0);
        return command;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(final boolean isCommunicationSecured) {
        // Command and response use the same rule, MAC when the channel is secured and Plain
        // otherwise, and no prior authentication is demanded.
        if (isCommunicationSecured) {
            return MFPCard.CommunicationMode.MAC;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(final boolean isCommunicationSecured) {
        if (isCommunicationSecured) {
            return MFPCard.CommunicationMode.MAC;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse() {
        return data;
    }

    @Override
    public void handleResponse(final ResponseStatus response) {
        // Validation runs before anything is stored, so if it throws, data keeps its earlier value
        // and execution is not marked over.
        ResponseValidator.validateResponse(response.getStatusWord());
        final byte[] data = response.getData();
        // The whole reply is dumped, including any bytes past the eighth that are dropped next.
        log(STRINGS[1] + CustomModules.getUtility().dumpBytes(data));
        /* Only the first 8 bytes are kept; shorter or missing data leaves the result unset */
        if (data != null && data.length >= 8) {
            this.data = Arrays.copyOfRange(data, 0, 8);
        }
        // This is set even when fewer than eight bytes arrived, so a finished command can still
        // return null.
        this.setExecutionOver(true);
    }

    private void log(final String msg) {
        logger.log(ILogger.LogLevel.DEBUG, STRINGS[0], msg);
    }
}

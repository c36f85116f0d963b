/*
 * Sends DESFire commands as raw APDUs through an injected IApduHandler and turns each response
 * into a ResponseStatus, logging command and response bytes as hex at debug level. A static
 * initializer builds the two log prefixes first and creates the shared INS instance last, so the
 * prefixes exist before INS is reachable.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ILogger;

class ApduDesfireTransceiver implements CommandTransceiver {

    public static final ApduDesfireTransceiver INS;

    /**
     * In transceive, index 1 prefixes the outgoing command hex and index 0 prefixes the response
     * hex.
     */
    private final static String[] strings;

    private final String tag;
    private final ILogger logger;

    /**
     * The tag uses the runtime class name, so a subclass logs under its own name; the logger is
     * fetched once, at construction.
     */
    protected ApduDesfireTransceiver() {
        tag = getClass().getSimpleName();
        logger = DesfireLoggerHolder.getInstance().getLogger();
    }

    private IApduHandler apduHandler;

    /**
     * Must be called before transceive; until then apduHandler is null and transceive throws
     * NullPointerException.
     */
    void setApduHandler(IApduHandler apduHandler) {
        this.apduHandler = apduHandler;
    }

    @Override
    public ResponseStatus transceive(ApduCommand2 command) {
        logDebug(strings[1] + CustomModules.getUtility().byteToHexString(command.toBytes()));
        // Blocking exchange of the serialized command; the reply is logged, then parsed by
        // ResponseStatus.fromResponse.
        byte[] response = apduHandler.apduExchange(command.toBytes());
        logDebug(strings[0] + CustomModules.getUtility().byteToHexString(response));
        return ResponseStatus.fromResponse(response);
    }

    void logDebug(String message) {
        logger.log(ILogger.LogLevel.DEBUG, tag, message);
    }

    static {
        // Decodes the XOR-masked log message prefixes.
        String[] state = new String[2];
        String[] out = state;
        int idx = 0;
        String blob = "";
        int phase = -1;
        while (true) {
            int p = phase;
            char[] chars = blob.toCharArray();
            int len = chars.length;
            // Each character is XORed with a key that repeats every five positions.
            for (int i = 0; len > i; i++) {
                char c = chars[i];
                char key;
                switch (i % 5) {
                    case 0: key = '`'; break;
                    case 1: key = 's'; break;
                    case 2: key = 'K'; break;
                    case 3: key = 'K'; break;
                    default: key = 24; break;
                }
                chars[i] = (char) (c ^ key);
            }
            String decoded = new String(chars).intern();
            // The first pass (phase -1) fills slot 0 and loops again for slot 1; the second pass
            // fills slot 1, publishes the array, creates INS and breaks.
            switch (p) {
                case 0:
                    out[idx] = decoded;
                    strings = state;
                    INS = new ApduDesfireTransceiver();
                    break;
                default:
                    out[idx] = decoded;
                    out = state;
                    idx = 1;
                    blob = "";
                    phase = 0;
                    continue;
            }
            break;
        }
    }
}

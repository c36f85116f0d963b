/*
 * Wraps the default transceiver so that one call returns the full reply of a command whose answer
 * spans several frames. A single shared instance is exposed through INSTANCE2.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class ChainedTransceiver extends DefaultApduTransceiver {
    static final ChainedTransceiver INSTANCE2 = new ChainedTransceiver();

    private ChainedTransceiver() {
    }

    @Override
    public final ResponseAPDU transceive(ApduCommand2 command) {
        ResponseAPDU response = super.transceive(command);
        byte[] available = response.getData();
        // keep requesting further frames while the card reports more data
        while (response.getSw1() == -111 && response.getSw2() == -81) {
            response = super.transceive(new ApduCommand((byte) -112, (byte) -81, (byte) 0, (byte) 0));
            available = CustomModules.getUtility().append(available, response.getData());
        }
        return new ResponseAPDU(available, response.getStatusWord());
    }
}

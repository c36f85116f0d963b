/*
 * Signals that the device offers no NFC service, with a fixed message.
 */
package com.ralvelor.nfclib.exceptions;

public class NfcServiceUnavailableException extends NxpNfcLibException
{
    public NfcServiceUnavailableException()
    {
        super("Nfc service is unavailable on this device!");
    }
}

/*
 * Signals that NFC is switched off, with a fixed message.
 */
package com.ralvelor.nfclib.exceptions;

public class NfcServiceOffException extends NxpNfcLibException
{
    public NfcServiceOffException()
    {
        super("Nfc is Off!");
    }
}

/*
 * Lite-level operations on a DESFire EV1 card: UID, type and details, key changes and
 * authentication with key and IV buffers, file reads and writes, formatting, and NDEF exchange.
 */
package com.ralvelor.nfcliblite.cards;

import android.nfc.NdefMessage;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.interfaces.IReader;

public interface IDESFireEV1 {

    /**
     * Interface fields are implicitly public static final, so every implementer shares this
     * constant.
     */
    public static final String TAG = "DESFire_LITE";

    byte[] getUID() throws SmartCardException;

    CardType getType();

    void format(byte[] oldPICCMasterkey) throws SmartCardException;

    /**
     * The return type is the nfclib IDESFireEV1.CardDetails, not a lite type.
     */
    com.ralvelor.nfclib.desfire.IDESFireEV1.CardDetails getCardDetails() throws SmartCardException;

    byte[] read(int fileNo) throws SmartCardException;

    /**
     * Unlike read, write takes no file number, so the caller does not choose the target file.
     */
    void write(byte[] data) throws SmartCardException;

    void updateApplicationMasterKey(byte[] oldKey, byte[] newKey, byte[] appIdBuff, byte[] iv) throws SmartCardException;

    void personalize(byte[] oldPICCMasterKey,byte[] newPICCMasterKey, byte[] iv) throws SmartCardException;

    void authenticate(byte[] oldKey, byte[] appidbuff, byte[] iv) throws SmartCardException;

    void updatePICCMasterKey(byte[] newPICCMasterKey, byte[] iv) throws SmartCardException;

    /**
     * Declares no SmartCardException, unlike writeNDEF, so callers are not forced to handle a card
     * failure here.
     */
    NdefMessage readNDEF(byte[] appIdBuff);

    void writeNDEF(byte[] newPICCMasterkey,NdefMessage ndefMessage) throws SmartCardException;

    IReader getReader();

}

/*
 * Identifies which kind of contactless card produced an Android NFC intent, wraps it in the
 * matching card object from the underlying library, and hands it to one method of an
 * Inxpnfcliblitecallback. A single shared instance holds the last tag seen and the registered
 * activity, and it also starts and stops foreground dispatch for that activity. filterIntent tries
 * the card families in a fixed order: a UID-and-page check, then ICode over NfcV, then
 * Classic/PlusSL1, DESFire, Plus, NTAG, and finally Ultralight. The first family that matches
 * reports and returns, and some matches return without any callback. Every fixed string, such as
 * intent actions, log tags, card names, the version and the registration key, is rebuilt at run
 * time by decodeString from one shared byte table.
 */
package com.ralvelor.nfcliblite.Interface;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.util.Log;

import com.ralvelor.nfclib.Interface.AndroidApduHandler;
import com.ralvelor.nfclib.Interface.CustomModules;
import com.ralvelor.nfclib.Interface.LibraryManager;
import com.ralvelor.nfclib.Interface.NfcAReader;
import com.ralvelor.nfclib.Interface.NfcVReader;
import com.ralvelor.nfclib.Interface.NxpNfcLib;
import com.ralvelor.nfclib.Interface.ProtocolDetails;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.desfire.IDESFireConstants;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.icode.ICodeFactory;
import com.ralvelor.nfclib.icode.ICodeSLI;
import com.ralvelor.nfclib.icode.ICodeSLIL;
import com.ralvelor.nfclib.icode.ICodeSLIS;
import com.ralvelor.nfclib.icode.ICodeSLIX;
import com.ralvelor.nfclib.icode.ICodeSLIX2;
import com.ralvelor.nfclib.icode.ICodeSLIXL;
import com.ralvelor.nfclib.icode.ICodeSLIXS;
import com.ralvelor.nfclib.icode.IICode;
import com.ralvelor.nfclib.ntag.INTag;
import com.ralvelor.nfclib.ntag.NTag203x;
import com.ralvelor.nfclib.ntag.NTag210;
import com.ralvelor.nfclib.ntag.NTag213215216;
import com.ralvelor.nfclib.ntag.NTag213F216F;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.ntag.NTagI2C;
import com.ralvelor.nfclib.plus.PlusSL1;
import com.ralvelor.nfclib.ultralight.Ultralight;
import com.ralvelor.nfclib.ultralight.UltralightC;
import com.ralvelor.nfclib.ultralight.UltralightEV1;
import com.ralvelor.nfclib.ultralight.UltralightFactory;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;
import com.ralvelor.nfcliblite.cards.DESFireEV1;
import com.ralvelor.nfcliblite.cards.IDESFireEV1;
import com.ralvelor.nfcliblite.cards.IPlus;
import com.ralvelor.nfcliblite.cards.Plus;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Main entry point of the library.
 * registerActivity registers the activity with the underlying library.
 * filterIntent inspects a received Intent and notifies Inxpnfcliblitecallback if a matching tag is found.
 */
public final class NxpNfcLibLite {

    /**
     * Last tag taken from an intent. Both filterIntent overloads overwrite it, and the detection
     * steps read it.
     */
    private Tag currentTag = null;
    private Activity activity = null;
    /**
     * Created lazily by getInstance. It is only reset when the class is reloaded.
     */
    private static NxpNfcLibLite instance = null;
    /**
     * Obtained once when the class initialises, before getInstance is ever called.
     * registerActivity forwards to it.
     */
    private static NxpNfcLib nxpNfcLib = NxpNfcLib.getInstance();

    /**
     * Shared handler holder that the NfcV and PlusSL1 paths reconfigure on every detection. It is
     * null until the first getInstance call, so static use before that would fail.
     */
    private static LibraryManager libraryManager = null;

    private NxpNfcLibLite() {

    }

    /**
     * Returns instance of Library interface class
     * 
     * @return library instance
     */
    public static NxpNfcLibLite getInstance() {
        // The first call also creates the shared LibraryManager, so both are null or both are set.
        // The check is not synchronized.
        if (instance == null) {
            instance = new NxpNfcLibLite();
            libraryManager = new LibraryManager();
        }

        return instance;
    }

    /**
     * gives the list of supported cards
     * 
     * @return Supported cards Array of string
     */
    public final String[] getSupportedCards() {
        // Builds 22 entries. Entries 0–5, 6–14 and 15–21 each share a first decodeString argument.
        // Each entry's length is 73 minus its second argument.
        String[] supportedCards = new String[22];
        supportedCards[0] = decodeString(encodedTable[157], encodedTable[604], 539);
        supportedCards[1] = decodeString(encodedTable[157], encodedTable[157] | 0x2a, 393);
        supportedCards[2] = decodeString(encodedTable[157], 57, 524);
        supportedCards[3] = decodeString(encodedTable[157], -encodedTable[193], 430);
        supportedCards[4] = decodeString(encodedTable[157], encodedTable[157] | 0x20, 410);
        supportedCards[5] = decodeString(encodedTable[157], encodedTable[30], 215);
        supportedCards[6] = decodeString(encodedTable[473], encodedTable[245], encodedTable[14]);
        supportedCards[7] = decodeString(encodedTable[473], encodedTable[168], 478);
        supportedCards[8] = decodeString(encodedTable[473], encodedTable[245], encodedTable[245] | 8);
        supportedCards[9] = decodeString(encodedTable[473], encodedTable[245], encodedTable[198] - 1);
        supportedCards[10] = decodeString(encodedTable[473], encodedTable[245], encodedTable[329] - 1);
        supportedCards[11] = decodeString(encodedTable[473], encodedTable[245], encodedTable[205]);
        supportedCards[12] = decodeString(encodedTable[473], encodedTable[168], 462);
        supportedCards[13] = decodeString(encodedTable[473], encodedTable[168], 517);
        supportedCards[14] = decodeString(encodedTable[473], encodedTable[245], 292);
        supportedCards[15] = decodeString(encodedTable[511], encodedTable[194], encodedTable[194] | 0x109);
        supportedCards[16] = decodeString(encodedTable[511], encodedTable[511] | 0x26, 347);
        supportedCards[17] = decodeString(encodedTable[511], encodedTable[511] | 0x26, 337);
        supportedCards[18] = decodeString(encodedTable[511], encodedTable[511] | 0x27, 469);
        supportedCards[19] = decodeString(encodedTable[511], encodedTable[511] | 0x25, 577);
        supportedCards[20] = decodeString(encodedTable[511], encodedTable[511] | 0x25, 566);
        supportedCards[21] = decodeString(encodedTable[511], encodedTable[511] | 0x26, 556);

        return supportedCards;
    }

    /**
     * Apps shall call this method and pass the Intent in Main activity and based on received Intent, Inxpnfcliblitecallback will be notified
     * 
     * @param intent Intent recieved in the main activity
     * @param inxpnfcliblitecallback callback
     */
    public final void filterIntent(Intent intent, Inxpnfcliblitecallback inxpnfcliblitecallback) {

        // A null action matches none of the three compared strings, so the method returns without
        // a callback.
        String action = intent.getAction();
        NTagFactory ntagFactory = NTagFactory.getInstance();
        ICodeFactory icodeFactory = ICodeFactory.getInstance();

        // Constants are on the left so equals never runs on a null action. Any of the three
        // accepted actions leads to the same detection chain.
        if ((decodeString(encodedTable[73], encodedTable[323], 485).equals(action))
            || (decodeString(encodedTable[73], encodedTable[73] | 0x27, 182).equals(action))
            || decodeString(encodedTable[73], encodedTable[73] | 0x27, 360).equals(action)) {
            // The same decoded key is used for the presence test and for the extraction. Without
            // the extra, nothing happens.
            if (intent.hasExtra(decodeString(encodedTable[73], encodedTable[73] | 0x34, 588))) {
                currentTag = intent.getParcelableExtra(decodeString(encodedTable[73], encodedTable[73] | 0x34, 588));
                ProtocolDetails details;

                // NfcA and NfcV are handled as mutually exclusive branches. A tag with NfcA never
                // reaches the ICode checks.
                NfcA nfca = NfcA.get(currentTag);
                if (nfca != null) {
                    // A true result ends processing with no callback. A false result falls through
                    // to the Classic detection below.
                    if (verifyNfcATag(nfca)) {
                        return;
                    }
                } else {
                    // ICode card detection
                    ICodeSLIX2 slix2;
                    // Only reached when the tag has no NfcA. Without NfcV either, there is nothing
                    // to detect.
                    NfcV nfcVTag = NfcV.get(currentTag);

                    if (nfcVTag == null) {
                        return;
                    }
                    NfcVReader nfcVReader = new NfcVReader(nfcVTag);
                    // Replaces the shared handler and logger, so any card object created earlier
                    // through this manager now shares the new reader.
                    libraryManager.setApduHandler(new AndroidApduHandler(nfcVReader));
                    libraryManager.setLogger(new NxpLogUtils());
                    details = new ProtocolDetails();
                    details.uid = currentTag.getId();
                    // The factory gets the UID in ProtocolDetails and the manager's modules. It
                    // returns null when the card is not an ICode, in which case control falls
                    // through to the Classic check.
                    IICode icode = icodeFactory.get(libraryManager.getSupportModules(), details);

                    if (icode != null) {
                        try {
                            // The reader is closed before any callback, so a receiver that wants
                            // to talk to the card must reconnect.
                            icode.getReader().close();
                        } catch (ReaderException e) {
                            e.printStackTrace();
                        }
                        // The first isInstance match wins. Reordering these branches could send a
                        // card to a different callback if one of these types extends another.
                        if (ICodeSLIS.class.isInstance(icode)) {
                            inxpnfcliblitecallback.onICodeSLISDetected((ICodeSLIS)icode);
                            return;
                        } else if (ICodeSLIXS.class.isInstance(icode)) {
                            inxpnfcliblitecallback.onICodeSLIXSDetected((ICodeSLIXS)icode);
                            return;
                        } else if (ICodeSLIXL.class.isInstance(icode)) {
                            inxpnfcliblitecallback.onICodeSLIXLDetected((ICodeSLIXL)icode);
                            return;
                        } else if (ICodeSLIX.class.isInstance(icode)) {
                            inxpnfcliblitecallback.onICodeSLIXDetected((ICodeSLIX)icode);
                            return;
                        } else if (ICodeSLIL.class.isInstance(icode)) {
                            inxpnfcliblitecallback.onICodeSLILDetected((ICodeSLIL)icode);
                            return;
                        } else if (ICodeSLI.class.isInstance(icode)) {
                            inxpnfcliblitecallback.onICodeSLIDetected((ICodeSLI)icode);
                            return;
                        } else if (ICodeSLIX2.class.isInstance(icode)) {
                            // SLIX2 is reported only after a successful originality check. This
                            // needs a fresh connect because the reader was closed just above.
                            slix2 = (ICodeSLIX2)icode;
                            try {
                                slix2.getReader().connect();
                                if (slix2.doOriginalityCheck()) {
                                    slix2.getReader().close();
                                    inxpnfcliblitecallback.onICodeSLIX2Detected((ICodeSLIX2)icode);
                                    return;
                                }
                            } catch (ReaderException e) {
                                e.printStackTrace();
                            } catch (SmartCardException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Reached on a failed check or any caught exception. The reader is
                            // closed and the method returns with no callback.
                            try {
                                slix2.getReader().close();
                            } catch (ReaderException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // An ICode object that matched none of the listed types is dropped
                        // silently.
                        return;
                    }
                }

                // Classic card detection
                MFClassic classic = MFClassic.get(currentTag);
                // The NfcA connection here is opened and closed by hand. The result decides
                // between PlusSL1 and plain Classic.
                if (classic != null) {
                    try {
                        nfca.connect();
                        byte[] data = null;
                        // Sends three fixed bytes. Only the first byte of the answer is inspected.
                        byte[] cmd = new byte[3];
                        cmd[0] = (byte)0x76;
                        cmd[1] = (byte)0x04;
                        cmd[2] = (byte)0x90;
                        data = nfca.transceive(cmd);
                        final byte[] firstByte = { data[0] };
                        NxpLogUtils.d(decodeString(encodedTable[32], encodedTable[168], 403),
                            Utilities.dumpBytes(firstByte));
                        // A first response byte of 0x90 selects PlusSL1. Any other value selects
                        // Classic. Any exception, including an empty response whose data[0] access
                        // throws, is caught below and also reports Classic.
                        if (data[0] == (byte)0x90) {
                            NxpLogUtils.d(decodeString(encodedTable[32], encodedTable[168], 403),
                                Utilities.dumpBytes(data));
                            nfca.close();
                            NfcAReader nfcAReader = new NfcAReader(nfca);
                            libraryManager.setApduHandler(new AndroidApduHandler(nfcAReader));
                            libraryManager.setLogger(new NxpLogUtils());
                            inxpnfcliblitecallback.onPlusSL1CardDetected(PlusSL1.get(currentTag));
                            return;
                        } else {

                            nfca.close();
                            inxpnfcliblitecallback.onClassicCardDetected(MFClassic.get(currentTag));
                            return;
                        }
                    } catch (Exception e) {
                        // The fallback treats every failure of the probe as a plain Classic card,
                        // after a best-effort close.
                        try {
                            nfca.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        inxpnfcliblitecallback.onClassicCardDetected(MFClassic.get(currentTag));
                        return;
                    }

                }

                // If a DESFire object is returned, this always ends processing. Only the
                // DESFIRE_EV1 type leads to a callback, and other types return silently.
                IDESFireEV1 desfire = DESFireEV1.getInstance(currentTag);
                if (desfire != null) {
                    // The reader is closed before the callback, as on the other paths.
                    if (desfire.getType() == IDESFireConstants.Type.DESFIRE_EV1) {
                        try {
                            desfire.getReader().close();
                        } catch (ReaderException e) {
                            e.printStackTrace();
                        }
                        inxpnfcliblitecallback.onDESFireCardDetected(desfire);
                    }
                    return;
                }
                // A Plus card that fails the originality check is logged and dropped. A
                // ReaderException is printed and also ends processing.
                IPlus plus = Plus.getInstance(currentTag);
                if (plus != null) {
                    try {
                        // The reader is closed only on success. On failure the close is not
                        // repeated here.
                        if (plus.doOriginalityCheck()) {
                            plus.getReader().close();
                            inxpnfcliblitecallback.onPlusCardDetected(plus);
                            return;
                        }
                        NxpLogUtils.e(decodeString(encodedTable[473], encodedTable[1], encodedTable[42]),
                            decodeString(encodedTable[85], encodedTable[73], encodedTable[97]));
                    } catch (ReaderException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Uses a fresh manager local to this call instead of the shared one, so the NTAG
                // and Ultralight objects below do not see the handler set on the NfcV or PlusSL1
                // paths.
                LibraryManager libManager = new LibraryManager();

                // Fetched again because the earlier nfca variable can be null on the ICode
                // fall-through path.
                NfcA nfcA = NfcA.get(currentTag);
                if (nfcA == null) {
                    return;
                }
                // Closing first resets any connection left open by earlier checks. An IOException
                // is printed and detection continues anyway.
                try {
                    nfcA.close();
                    nfcA.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // andApduHandler is kept for the raw exchanges below. The manager gets its own
                // second handler over the same NfcAReader.
                NfcAReader nfcTag = new NfcAReader(nfcA);
                AndroidApduHandler andApduHandler = new AndroidApduHandler(nfcTag);
                // A second handler is created over the same reader here instead of reusing
                // andApduHandler.
                libManager.setApduHandler(new AndroidApduHandler(nfcTag));
                libManager.setLogger(new NxpLogUtils());
                details = new ProtocolDetails();
                // NTAG detection
                INTag.NTagType ntagType = NTagFactory.getNTagType(libManager.getSupportModules(), details);
                if (ntagType != null) {
                    INTag tag = ntagFactory.getNTAG(libManager.getSupportModules(), details, ntagType);
                    // Most cases return even when the check fails. Only NTAG203/203F (on its
                    // fallback branches) and default fall through to the Ultralight detection.
                    switch (ntagType) {
                    case NTAG203:
                    case NTAG203F:

                        try {

                            // Reconnects so the exchange starts on a fresh connection.
                            nfcTag.close();
                            nfcTag.connect();

                            byte[] freeMem;
                            try {
                                // The two-byte command is sent through the raw handler. Its result
                                // decides between UltralightC, NTag203x and the Ultralight
                                // fallback.
                                freeMem = andApduHandler.apduExchange(CustomModules.getUtility().append(
                                        (byte)0x1A, (byte)0x00));
                            } catch (IOException ioException) {
                                // First command failed: retry with a page read
                                nfcTag.close();
                                nfcTag.connect();

                                byte[] pageData;
                                try {
                                    pageData = andApduHandler.apduExchange(CustomModules.getUtility().append(
                                            (byte)0x30, (byte)0x20));
                                } catch (IOException e) {
                                    nfcTag.close();
                                    nfcTag.connect();
                                    break;
                                }
                                if ((pageData != null) && (pageData.length >= 2)) {
                                    nfcTag.close();
                                    inxpnfcliblitecallback.onNTag203xCardDetected((NTag203x)tag);
                                    return;
                                }
                                nfcTag.close();
                                nfcTag.connect();
                                break;
                            }

                            // Logs after the first command returned without throwing, before the
                            // length is inspected.
                            Log.e(decodeString(encodedTable[473], encodedTable[1], encodedTable[42]),
                                decodeString(encodedTable[30], -encodedTable[193], -encodedTable[193] + 2));

                            // A missing or short reply is handled like a failed first command. A
                            // second command that returns at least 2 bytes reports NTag203x.
                            // Otherwise the connection is reset and control breaks out to the
                            // Ultralight checks.
                            if ((freeMem == null) || (freeMem.length < 2)) {
                                // Empty answer: retry with a page read
                                nfcTag.close();
                                nfcTag.connect();

                                byte[] pageData;
                                try {
                                    pageData = andApduHandler.apduExchange(CustomModules.getUtility().append(
                                            (byte)0x30, (byte)0x20));
                                } catch (IOException e) {
                                    nfcTag.close();
                                    nfcTag.connect();
                                    break;
                                }
                                if ((pageData != null) && (pageData.length >= 2)) {
                                    nfcTag.close();
                                    inxpnfcliblitecallback.onNTag203xCardDetected((NTag203x)tag);
                                    return;
                                }
                                nfcTag.close();
                                nfcTag.connect();
                                break;
                            }

                            // Only a reply of exactly 9 bytes whose first byte is 0xAF counts as
                            // UltralightC. For example, a 9-byte reply starting 0xAF reports
                            // UltralightC, while an 8-byte reply breaks to the Ultralight checks.
                            if ((freeMem.length == 9) && (freeMem[0] == (byte)0xAF)) {

                                UltralightC ultc = UltralightFactory.getInstance().getUltralightC(
                                        libManager.getSupportModules());
                                nfcTag.close();
                                inxpnfcliblitecallback.onUltraLightCCardDetected(ultc);
                                return;

                            }

                        } catch (ReaderException e) {
                            e.printStackTrace();
                        }
                        // Also reached when the reply has 2 or more bytes but is not the 9-byte
                        // pattern. The case then continues to MifareUltralight detection.
                        break;
                    case NTAG210:

                        // The cast relies on the factory returning an NTag210 for this type.
                        // Failure or any exception ends processing with no callback.
                        NTag210 ntag210 = (NTag210)tag;
                        try {
                            if (ntag210.doOriginalityCheck()) {
                                ntag210.getReader().close();
                                inxpnfcliblitecallback.onNTag210CardDetected((NTag210)tag);
                                return;
                            }
                            NxpLogUtils.e(decodeString(encodedTable[473], encodedTable[1], encodedTable[42]),
                                decodeString(encodedTable[85], encodedTable[73], encodedTable[97]));
                        } catch (NoSuchAlgorithmException e1) {
                            e1.printStackTrace();
                        } catch (SmartCardException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        } catch (ReaderException e) {
                            e.printStackTrace();
                        }
                        return;
                    // NTAG212 is recognised but never reported.
                    case NTAG212:
                        return;
                    case NTAG213:
                    case NTAG215:
                    case NTAG216:
                        // The three sizes share one class and one callback. An originality failure
                        // is only logged.
                        NTag213215216 ntag213215216 = (NTag213215216)tag;
                        try {
                            if (ntag213215216.doOriginalityCheck()) {
                                ntag213215216.getReader().close();
                                inxpnfcliblitecallback.onNTag213215216CardDetected((NTag213215216)tag);
                                return;
                            }
                            NxpLogUtils.e(decodeString(encodedTable[473], encodedTable[1], encodedTable[42]),
                                decodeString(encodedTable[85], encodedTable[73], encodedTable[97]));
                        } catch (NoSuchAlgorithmException e1) {
                            e1.printStackTrace();
                        } catch (SmartCardException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        } catch (ReaderException e) {
                            e.printStackTrace();
                        }
                        return;
                    case NTAG213F:
                    case NTAG216F:
                        NTag213F216F ntag213F216F = (NTag213F216F)tag;
                        try {
                            if (ntag213F216F.doOriginalityCheck()) {
                                ntag213F216F.getReader().close();
                                inxpnfcliblitecallback.onNTag213F216FCardDetected((NTag213F216F)tag);
                                return;
                            }
                            NxpLogUtils.e(decodeString(encodedTable[473], encodedTable[1], encodedTable[42]),
                                decodeString(encodedTable[85], encodedTable[73], encodedTable[97]));
                        } catch (NoSuchAlgorithmException e1) {
                            e1.printStackTrace();
                        } catch (SmartCardException e1) {
                            e1.printStackTrace();
                        } catch (ReaderException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return;
                    // I2C tags are reported without an originality check, after the reader is
                    // closed.
                    case NTAGI2C1K:
                    case NTAGI2C2K:
                        try {
                            tag.getReader().close();
                        } catch (ReaderException e) {
                            e.printStackTrace();
                        }
                        NTagI2C ntagi2c = (NTagI2C)tag;
                        inxpnfcliblitecallback.onNTagI2CCardDetected(ntagi2c);
                        return;

                    // Types not listed above continue to the Ultralight detection.
                    default:
                        break;
                    }
                }

                // Without the MifareUltralight technology nothing is reported and the method ends.
                MifareUltralight mfu = MifareUltralight.get(currentTag);
                if (mfu != null) {

                    // Replaces the handler on the local manager with yet another one over the same
                    // reader before the EV1 probe.
                    libManager.setApduHandler(new AndroidApduHandler(nfcTag));
                    libManager.setLogger(new NxpLogUtils());
                    details = new ProtocolDetails();
                    try {
                        UltralightFactory ultralightFactory = UltralightFactory.getInstance();

                        // The EV1 attempt comes first. A null result or any caught exception falls
                        // through to the generic Ultralight object.
                        UltralightEV1 ultralightEV1 =
                            ultralightFactory.getUltralightEV1(libManager.getSupportModules());

                        if (ultralightEV1 != null) {
                            NxpLogUtils.d(decodeString(encodedTable[473], encodedTable[1], encodedTable[42]),
                                decodeString(encodedTable[30], encodedTable[198], encodedTable[32]));
                            ultralightEV1.getReader().close();
                            inxpnfcliblitecallback.onUltraLightEV1CardDetected(ultralightEV1);
                            return;
                        }
                    } catch (UltralightException e1) {
                        e1.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ReaderException e) {
                        e.printStackTrace();
                    }

                    // The generic fallback is reported even if the factory returns null, since no
                    // null check is made.
                    UltralightFactory ultralightFactory = UltralightFactory.getInstance();
                    Ultralight tag = ultralightFactory.getUltralight(libManager.getSupportModules());
                    try {
                        nfcTag.close();
                    } catch (ReaderException e) {
                        e.printStackTrace();
                    }
                    // This is the last possible callback. Every earlier path has either returned
                    // or fallen through to here.
                    inxpnfcliblitecallback.onUltraLightCardDetected(tag);
                }

            }

        }
    }
    /**
     * Shared delta table read by decodeString. It is declared before registrationKey so that it is
     * already initialised when that static field runs decodeString. Each call reads a run of
     * consecutive entries.
     */
    private final static byte[] encodedTable = { 21, 60, -123, 32, 10, -8, -2, -8, -3, 9, -3, -7, 10, -3, 11, -15, 6,
        -19, 6, -21, -2, 3, 23, 8, -2, -17, 11, -3, -2, 1, 12, -47, 17, -37, -17, 68, 1, 15, -15, -2, 17, -15, -1, 6,
        -19, 6, -21, -1, 5, 6, -19, 6, -21, -1, 4, 6, -19, 6, -21, -1, 2, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 35,
        -35, 0, 67, 5, -3, -2, 8, 6, -19, 6, -21, -1, -1, 30, 17, -14, -68, 68, 5, -5, -68, 78, 1, 5, -84, 80, -15,
        18, 0, -83, 46, 10, -8, -48, 47, 35, -9, -2, 2, 5, -13, 11, -3, 11, 5, -89, 67, 5, -3, -2, 8, -75, 72, -3, 9,
        -11, 2, -69, 89, -10, 6, -85, 67, -2, 13, 0, 1, 5, -84, 85, -2, -14, -69, 84, -12, 1, 10, -83, 76, -3, -7, 16,
        -17, 17, 7, 20, 1, 10, -83, 73, 10, -83, 46, 33, 5, -84, 65, -65, 35, 41, 3, -1, -9, 3, -5, 2, 0, -2, 2, 1,
        -3, 3, 4, -2, 0, 13, -10, 14, -3, -6, -5, -54, 64, -8, -3, -53, 51, 2, 17, -11, 6, -1, -64, 38, -15, -2, 5,
        23, -27, 5, 10, -16, 12, 7, -17, 13, -13, -1, -4, -3, -5, 17, -13, -37, 35, 41, -11, 18, 0, -10, -6, -67, 8,
        37, 28, -2, 1, 12, -84, 78, 1, 5, -84, 66, 3, -69, 83, 2, -5, 0, -1, 3, 2, -15, -1, -68, 73, 5, -78, 78, 1,
        -1, -65, 33, 10, -8, -48, 67, 12, -1, 6, -2, -3, -3, 0, -7, 13, -73, 20, 1, 10, -83, 73, 10, -83, 46, 10, -8,
        -48, 35, 30, 17, -14, -15, 7, 6, -19, 6, 2, -23, 17, 0, 0, 1, -1, 1, -7, 7, -6, 6, -3, 1, 46, -48, 3, -1, 43,
        3, -51, 3, 5, 40, -49, 7, -1, 46, -46, 45, -2, 2, -51, 0, -6, 12, -11, 1, -37, 51, -7, -3, -6, 12, -11, 1, -37,
        51, -7, -3, -28, 38, -6, 12, -11, 1, -37, 51, -7, -3, -28, 31, -12, -5, -10, 13, -10, 14, -3, -6, -5, -54, 64,
        -8, -3, -53, 51, 2, 17, -11, 6, -1, -64, 32, -10, 1, 1, 25, -27, 5, 10, -16, 12, 7, -17, 13, -13, -1, -4, -3,
        -5, 17, -13, -37, 48, 28, 9, -2, 28, 7, 2, -85, 51, -7, -27, -4, -3, -5, 17, -13, -37, 53, 23, 8, -2, -17, 11,
        -3, -2, 1, 12, -84, 37, 17, -37, -4, -3, -5, 17, -13, -37, 53, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 35, 20,
        1, 10, -83, 73, 10, -83, 65, -65, 35, 41, 3, -1, -9, 6, -19, 6, -21, -1, 2, 19, -6, 12, -11, 1, -37, 51, -7,
        -3, 15, 6, -19, 6, -21, -2, 3, 19, 13, -10, 14, -3, -6, -5, -54, 64, -8, -3, -53, 51, 2, 17, -11, 6, -1, -64,
        38, -19, 6, 24, -27, 5, 10, -16, 12, 7, -17, 13, -13, -1, 6, -19, 6, -21, -1, 5, 16, -4, -3, -5, 17, -13, -37,
        53, 23, 8, -2, -6, -3, -2, 1, 12, -4, -3, -5, 17, -13, -37, 36, 1, 14, -13, 35, 9, -13, -69, 37, 17, -37, -6,
        12, -11, 1, -37, 51, -7, -3, 15, -38, -6, 12, -11, 1, -37, 51, -7, -3, 15, -43, 38, -6, 12, -11, 1, -37, 51,
        -7, -3, 15, -43, 31, 13, -10, 14, -3, -6, -5, -54, 64, -8, -3, -53, 55, 19, -4, -2, -17, -51, 38, -19, 6 };

    /**
     * Connects to the NfcA tag and, for tags whose UID starts with 0x34,
     * reads page 0x13 and compares its first four bytes with a fixed pattern.
     * @param nfcA tag technology to check
     * @return true if the pattern matches
     */
    private static boolean verifyNfcATag(NfcA nfcA) {

        // An IOException is only printed. The later transceive would then fail and be handled by
        // the catch below.
        try {
            nfcA.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Holds the tag ID bytes, not an ATQA value. Only the first byte is examined.
        byte[] atqa = nfcA.getTag().getId();

        NxpLogUtils.d(decodeString(encodedTable[189], 70, 290),
            decodeString(encodedTable[30], -encodedTable[129], (-encodedTable[129]) | 0x120) + Utilities.dumpBytes(atqa));

        // The expected first four bytes of the answer to the two-byte command.
        final byte[] CHECK_3 = { 0x01, 0x01, 0x01, 0x00 };
        // Tags whose first ID byte differs are closed and reported as not matching.
        if (atqa[0] == (byte)0x34) {
            try {
                final byte[] CC_BLOCK = (Utilities.append((byte)0x30, (byte)0x13));
                byte[] response = nfcA.transceive(CC_BLOCK);
                // copyOfRange pads with zeros when the response is shorter. For example, a reply
                // {01 01} becomes {01 01 00 00}, which fails the comparison, while {01 01 01 00 …}
                // passes.
                byte[] ccBytes = Arrays.copyOfRange(response, 0, 4);
                if (Arrays.equals(ccBytes, CHECK_3)) {
                    NxpLogUtils.i(decodeString(encodedTable[189], 70, 290), decodeString(encodedTable[136], 58, 448));
                    nfcA.close();

                    return true;
                } else {
                    NxpLogUtils.i(decodeString(encodedTable[189], 70, 290),
                        decodeString(encodedTable[136], -encodedTable[193], 152));
                    nfcA.close();
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    nfcA.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            // Reached only after an IOException. The connection was already closed in the catch.
            NxpLogUtils.i(decodeString(encodedTable[189], 70, 290), decodeString(encodedTable[136], 57, 275));
            return false;
        } else {

            // Non-matching first byte: logs, closes, and returns false so the caller tries the
            // other card families.
            NxpLogUtils.i(decodeString(encodedTable[189], 70, 290), decodeString(encodedTable[136], 57, 275));

            try {
                nfcA.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Only records the tag. No detection runs and the callback is ignored.
     */
    protected final void filterIntent(Tag tag, Inxpnfcliblitecallback inxpnfcliblitecallback) {
        currentTag = tag;
    }

    /**
     * Registers the activity with the underlying library.
     * @param act activity from which it is invoked
     */
    public final void registerActivity(Activity act) {
        // The activity is kept for the foreground dispatch methods. It must be registered before
        // startForeGroundDispatch does anything.
        activity = act;
        nxpNfcLib.registerActivity(activity, registrationKey);
    }

    /**
     * Enables NFC foreground dispatch for the registered activity.
     */
    public final void startForeGroundDispatch() {

        // Without a registered activity this does nothing.
        if (activity != null) {
            final Activity activityReference = activity;
            // SINGLE_TOP routes tag intents to the running activity instance instead of starting a
            // new one.
            final Intent activityPeningIntent = new Intent(activityReference, activityReference.getClass());
            activityPeningIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The checker runs on its own thread, and the adapter is read from it straight after
            // start.
            final NfcStatusChecker checker = new NfcStatusChecker(activityReference);
            final Thread thread = new Thread(checker);
            thread.start();

            // A null adapter leaves dispatch disabled without any error.
            NfcAdapter adapter = checker.getNfcAdapter();
            if (adapter != null) {
                // From Android S onward a PendingIntent must state its mutability, and NFC needs a
                // mutable one to add tag extras. The null filters and tech lists mean no action or
                // technology filter is set for this activity.
                adapter.enableForegroundDispatch(activityReference, PendingIntent.getActivity(activityReference
                    .getApplicationContext(), 0, activityPeningIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0), null, null);
            }
        }
    }

    /**
     * Disables NFC foreground dispatch for the registered activity.
     */
    public final void stopForeGroundDispatch() {
        // Looks up the default adapter directly instead of using the checker. Android expects this
        // call before the activity finishes pausing.
        if (activity != null) {
            final Activity activityReference = activity;
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activityReference.getApplicationContext());

            if (adapter != null) {
                adapter.disableForegroundDispatch(activityReference);
            }
        }

    }

    /**
     * Must stay below encodedTable. Static fields initialise in textual order, and moving this
     * line above the table would make decodeString read a null array.
     */
    private static String registrationKey = decodeString(encodedTable[318] - 1, encodedTable[171], 298);

    /**
     * gets library version.
     * @return Version in string format.
     */
    public static String getLibraryVersion() {
        // Built freshly by decodeString on each call.
        return decodeString(-encodedTable[324], encodedTable[1], 170);
    }

    /**
     * Builds a string from the encoded table: the first character is 97 - base,
     * each following character adds the next table entry to the previous one.
     */
    private static String decodeString(int base, int lengthKey, int offset) {
        // Local copy of the static reference. The table contents are never written.
        byte[] table = encodedTable;
        // The result length is 73 minus lengthKey, so lengthKey must be below 73. Equal to 73
        // gives an empty array whose first write throws, and above 73 gives a negative size.
        int last = 73 - lengthKey;
        // Deltas start at table[offset + 5]. For example, offset 290 with length 3 reads
        // table[295] and table[296].
        offset += 4;
        int index = 0;
        // The first character comes from base alone, without reading the table.
        int value = 97 - base;
        byte[] chars = new byte[last];
        last--;
        while (true) {
            // The cast keeps only the low 8 bits, so sums outside the byte range wrap.
            chars[index] = (byte) value;
            // Stops after writing index last. The String(byte[], int) constructor with high byte 0
            // maps each byte to a character 0–255, and intern returns a shared instance.
            if (index++ == last) {
                return new String(chars, 0).intern();
            }
            offset++;
            // Each later character equals the previous running sum plus the next table byte.
            value += table[offset];
        }
    }

}

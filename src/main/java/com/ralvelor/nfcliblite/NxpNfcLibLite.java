/*
 * Exposes one process-wide facade over the shared NxpNfcLib instance: each public call forwards to
 * that library, and the cards it reports reach the application through CallbackForwarder, which
 * maps full-library card types onto the lite callback. Tags arrive either when the caller passes
 * an Intent or Tag to filterIntent, or through reader mode, where the reader callback stores the
 * tag in currentTag and posts a message whose handler filters it. registerActivity must come
 * before reader mode or foreground dispatch, because both need the stored activity. Every fixed
 * string is rebuilt at run time by decodeString from encodedTable.
 */
package com.ralvelor.nfcliblite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralvelor.nfclib.Inxpnfclibcallback;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.desfire.IDESFireEV2;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.icode.IICodeSLI;
import com.ralvelor.nfclib.icode.IICodeSLIL;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXL;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.ntag.INTAGI2Cplus;
import com.ralvelor.nfclib.ntag.INTag203x;
import com.ralvelor.nfclib.ntag.INTag210;
import com.ralvelor.nfclib.ntag.INTag213215216;
import com.ralvelor.nfclib.ntag.INTag213F216F;
import com.ralvelor.nfclib.ntag.INTagI2C;
import com.ralvelor.nfclib.plus.IPlusS;
import com.ralvelor.nfclib.plus.IPlusSE;
import com.ralvelor.nfclib.plus.IPlusSL1;
import com.ralvelor.nfclib.plus.IPlusX;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfcliblite.cards.DESFireEV1;
import com.ralvelor.nfcliblite.cards.IPlus;
import com.ralvelor.nfcliblite.cards.Plus;

/**
 * This class is the facade for all Library supported operations when your application use as lite version.
 **/

public final  class NxpNfcLibLite {

    /**
     * Shared source for every string this class builds. decodeString reads its entries as
     * successive signed deltas, and several call sites also use single entries as decodeString
     * arguments, so changing any value or its position changes those strings. It is declared
     * before the static block, and it must stay there because that block already reads it.
     */
    private static final byte[] encodedTable = {1,92,50,79,6,-19,6,-21,-2,3,6,-19,6,-21,
            -1,5,6,-19,6,-21,-1,4,6,-19,6,-21,-1,2,6,
            -19,6,-21,-1,-1,6,-19,6,2,-23,17,-35,80,
            -4,9,-2,6,-19,6,2,-23,17,-4,-3,-5,17,-13,
            -37,53,23,8,-2,-17,11,-3,-2,1,12,-4,-3,
            -5,17,-13,-37,53,23,8,-2,-17,11,-3,-2,1,
            12,-84,35,-4,-3,-5,17,-13,-37,36,1,14,
            -13,35,9,-13,-69,37,17,-37,-6,12,-11,1,
            -37,51,-7,-3,15,-38,-6,12,-11,1,-37,51,
            -7,-3,15,-43,38,-6,12,-11,1,-37,51,-7,-3,
            15,-43,31,28,-7,-4,18,-14,-69,50,19,2,2,10,
            1,-15,13,-82,89,-10,6,-3,-82,33,34,17,-11,
            13,-13,11,5,-89,66,3,1,9,3,-13,-69,67,-2,
            11,0,-3,5,-7,-71,65,13,11,-89,33,15,-7,42,
            -69,2,-13,14,-14,9,-11,2,-4,-3,-5,17,-13,
            -37,35,41,-11,18,0,-10,-6,-67,8,37,28,-2,1,
            12,-84,78,1,5,-84,66,3,-69,83,2,-5,0,-1,3,
            2,-15,-1,-68,73,5,-78,78,1,-1,-65,33,10,-8,
            -48,67,12,-1,6,-2,-3,-3,0,-7,13,-73,0,0,1,
            -1,1,-7,7,-6,6,-3,1,46,-48,3,-1,43,3,-51,
            3,5,40,-49,7,-1,46,-46,45,-2,2,-51,0,-6,12,
            -11,1,-37,51,-7,-3,-6,12,-11,1,-37,51,-7,
            -3,-28,38,-6,12,-11,1,-37,51,-7,-3,-28,31,
            -6,8,-8,3,5,-5,5,9,-13,1,10,-7,-19,19,-4,
            3,1,13,-37,34,-11,1,-69,33,15,-7,-41,73,
            10,-83,46,33,5,-84,51,34,-5,0,-1,3,2,-15,-1,
            -68,66,3,7,3,8,-87,33,15,-7,-41,44,-7,17,-17,
            7,-44,17,8,-4,-3,-5,17,-13,-37,48,28,9,-2,
            -4,-3,-5,17,-13,-37,53,23,8,-2,-17,11,-3,-2,
            1,12,-84,37,17,-37,6,-19,6,-21,-1,2,19,-6,
            12,-11,1,-37,51,-7,-3,15,6,-19,6,-21,-2,3,
            19,6,-19,6,-21,-1,5,16};
    /**
     * Computed once during class initialisation and handed to the library with each activity
     * passed to registerActivity.
     */
    private static String activityKey;
    /**
     * Singleton created lazily by getInstance; the constructor is private, so no other instance
     * can be made.
     */
    private static NxpNfcLibLite	instance			= null;
    /**
     * The explicit null here runs before the static block below, in textual order, so the block's
     * assignment is the value that remains; moving the block above this line would leave the field
     * null.
     */
    private static NxpNfcLib		nfcLib				= null;
    /**
     * Set only by the deprecated setNfcControllerMode and read again each time handlerCallback
     * runs, so a later call replaces the receiver for tags still queued.
     */
    private Inxpnfcliblitecallback callback = null;
    /**
     * Written by the reader-mode callback just before it posts a message, and read by
     * handlerCallback when that message is handled.
     */
    private Tag currentTag = null;
    /**
     * Set by registerActivity; the reader-mode methods throw and the dispatch methods do nothing
     * while it is null.
     */
    private Activity activity = null;
    /**
     * Set to true when reader mode is enabled and back to false when resetNfcControllerMode
     * disables it.
     */
    private boolean readerModeEnabled = false;
    /**
     * Created in the deprecated setNfcControllerMode; it carries the discovery message from the
     * reader callback to handlerCallback.
     */
    private Handler handler = null;


    static {
        // Takes the shared full-library instance that every delegating method here uses.
        nfcLib = NxpNfcLib.getInstance();
        activityKey = decodeString(57,249,(byte) (encodedTable[134]+1));
    }
    /**
     * Read only at run time inside the reader-mode methods as an input to bit masks; the static
     * block above does not use it, so declaring it afterwards is harmless.
     */
    private static int seed = 179;

    private NxpNfcLibLite() {

    }

    /**
     * load the Key store.
     *
     * @param iKeyStore
     *            An instance of {@link IKeyStore}
     */
    public final void loadKeyStore(IKeyStore iKeyStore) {
        // Forwards to the shared library, so the key store is global to all users of that
        // instance.
        nfcLib.loadKeyStore(iKeyStore);
    }

    /**
     * get the key store.
     *
     * @return the instance of {@link IKeyStore}.
     */
    public final IKeyStore getKeyStore() {
        return nfcLib.getKeyStore();
    }

    /**
     * This method is used to return the instance of NxpNfcLibLite
     */

    public static NxpNfcLibLite getInstance() {
        // The first call also constructs a LibraryManager whose reference is dropped; later calls
        // skip both steps and return the same object.
        if (instance == null) {
            instance = new NxpNfcLibLite();
            new LibraryManager();
            return instance;
        }

        return instance;
    }

    /**
     * This method is used to return the list of supported cards by Library.
     *
     */
    public final String[] getSupportedCards() {
        // Fixed size of 23 with each slot filled by a separate decodeString call, so adding a card
        // means growing this size and adding a matching call.
        String[] cards = new String[23];
        cards[0] = decodeString((byte) encodedTable[84],(short) encodedTable[41],(byte) encodedTable[269]);
        cards[1] = decodeString((byte) encodedTable[84],370,(byte) encodedTable[2]);
        cards[2] = decodeString((byte) encodedTable[84],(short) encodedTable[265],(byte) encodedTable[367]);
        cards[3] = decodeString((byte) encodedTable[84],62,(byte) encodedTable[185]);
        cards[4] = decodeString((byte) encodedTable[84],380,(byte) encodedTable[274]);
        cards[5] = decodeString((byte) encodedTable[84],189,(byte) encodedTable[173]);
        // The locals seed6, counter6, seed13, counter13, seed15 and counter15 only derive
        // decodeString arguments from table entries or bit arithmetic; they keep no state between
        // calls.
        byte seed6 = (byte) encodedTable[155];
        short counter6 = (short) encodedTable[14];
        cards[6] = decodeString(seed6,counter6,(byte) (counter6 & 54));
        cards[7] = decodeString((byte) encodedTable[155],416,(byte) encodedTable[57]);
        cards[8] = decodeString((byte) encodedTable[155],(short) encodedTable[58],(byte) (encodedTable[57]+1));
        cards[9] = decodeString((byte) encodedTable[155],(short) encodedTable[39],(byte) (encodedTable[57]+1));
        cards[10] = decodeString((byte) encodedTable[155],(short) encodedTable[62],(byte) (encodedTable[57]+1));
        cards[11] = decodeString((byte) encodedTable[155],(short) encodedTable[15],(byte) (encodedTable[57]+1));
        cards[12] = decodeString((byte) encodedTable[155],400,(byte) encodedTable[57]);
        byte seed13 = (byte) encodedTable[155];
        short counter13 = (short) (seed13 | 0x185);
        cards[13] = decodeString(seed13,counter13,(byte) encodedTable[57]);
        cards[14] = decodeString((byte) encodedTable[155],(short) encodedTable[274],(byte) (encodedTable[57]+1));
        byte seed15 = (byte) encodedTable[155];
        short counter15 = (short) (seed15 - 5);
        cards[15] = decodeString(seed15,counter15,(byte) - encodedTable[275]);
        // The last seven entries share a seed one below encodedTable[274]; the byte casts wrap any
        // value outside -128 to 127.
        cards[16] = decodeString((byte) (encodedTable[274]-1),280,(byte) (encodedTable[57]-1));
        cards[17] = decodeString((byte) (encodedTable[274]-1),298,(byte) encodedTable[2]);
        cards[18] = decodeString((byte) (encodedTable[274]-1),288,(byte) encodedTable[2]);
        cards[19] = decodeString((byte) (encodedTable[274]-1),407,(byte) encodedTable[107]);
        cards[20] = decodeString((byte) (encodedTable[274]-1),118,(byte) - encodedTable[275]);
        cards[21] = decodeString((byte) (encodedTable[274]-1),107,(byte) - encodedTable[275]);
        cards[22] = decodeString((byte) (encodedTable[274]-1),97,(byte) encodedTable[2]);
        return cards;
    }

    /**
     * This method sets the local handler and callback and enables the Reader Mode for NFC-A and NFC-V.
     *
     * @param options          Value put into the reader mode extras.
     * @param readerCallback   Callback that receives the discovered tags and the detected cards.
     * @throws SmartCardException if the platform is older than API level 19.
     */
    @Deprecated
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void setNfcControllerMode(int options, Inxpnfcliblitecallback readerCallback) throws SmartCardException {
        // Reader mode needs API 19; on older platforms the else branch throws SmartCardException
        // with code 2 instead of falling back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // registerActivity must have been called first. The message arguments come from masks
            // on seed, 179 & 104 = 32 and 179 & 965 = 129, plus one table entry.
            if (activity == null) {
                throw new RuntimeException(decodeString((byte) (seed & 104),(short) (seed & 965),(byte) encodedTable[260]));
            }
            this.callback = readerCallback;
            // Handler(Callback) binds to the calling thread's Looper, so this method must run on a
            // thread that has one, and handlerCallback then runs on that thread.
            this.handler = new Handler(handlerCallback);
            Bundle bundle = new Bundle();
            byte keySeed = (byte) encodedTable[173];
            // The extra's key is a string built by decodeString, and its value is options
            // unchanged.
            bundle.putInt(decodeString(keySeed,(short) (keySeed | 182),(byte) encodedTable[57]), options);
            // Polls only NFC-A and NFC-V, so tags of other technologies are not reported to this
            // callback.
            NfcAdapter.getDefaultAdapter(activity).enableReaderMode(activity,
                    new NfcAdapter.ReaderCallback() {
                        @Override
                        public final void onTagDiscovered(Tag tag) {
                            NxpLogUtils.d("NXPNFCLIBLITE", "TAG is Discovered from ReaderCallBack...");
                            // Only an Nxpnfcliblitecallback is told about the raw tag here; other
                            // callbacks still receive the detected cards.
                            if (callback instanceof Nxpnfcliblitecallback) {
                                ((Nxpnfcliblitecallback) NxpNfcLibLite.this.callback)
                                        .onNewTagDetected(tag);
                            }
                            // The tag is stored before the message is sent so that
                            // handlerCallback, which runs later on the handler's thread, reads it;
                            // a second discovery before the message is handled overwrites it.
                            NxpNfcLibLite.this.currentTag = tag;
                            // handlerCallback does not check the what value 0; any message makes
                            // it filter currentTag.
                            NxpNfcLibLite.this.handler.sendEmptyMessage(0);

                        }
                    }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_V, bundle);
            readerModeEnabled = true;
        }
        else {
            byte messageSeed = (byte) encodedTable[62];
            throw new SmartCardException(decodeString(messageSeed,(short) (messageSeed | 304),(byte) encodedTable[15]), 2);
        }
    }

    /**
     * This method disables the Reader Mode.
     **/
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void resetNfcControllerMode() {
        // Below API 19 this returns without doing anything, unlike setNfcControllerMode, which
        // throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (activity == null) {
                throw new RuntimeException(decodeString((byte) (seed & 104),(short) (seed & 965),(byte) encodedTable[260]));
            }
            // Uses the registered activity, so it must be the activity that reader mode was
            // enabled for.
            NfcAdapter.getDefaultAdapter(activity).disableReaderMode(activity);
            readerModeEnabled = false;
        }
    }

    /**
     * This method can use to parse the Intent.
     *
     * @param intent   The Intent that will be parse.
     * @param callback Callback that will return the Reference of Detected Card. It will return the Supported Card Instances.
     * @throws CloneDetectedException CloneDetectedException caused by duplicate card.
     */
    public final void filterIntent(Intent intent, Inxpnfcliblitecallback callback) throws CloneDetectedException {
        intent.getAction();
        // Each call wraps callback in a new CallbackForwarder, so the card checks and wrapping in
        // that class apply to intents as well.
        nfcLib.filterIntent(intent, new CallbackForwarder(callback));


    }

    /**
     * This method can use to parse the Tag.
     *
     * @param tag      The Tag that will be parse.
     * @param callback Callback that will return the Reference of Detected Card. It will return Supported Card Instances.
     * @throws CloneDetectedException CloneDetectedException caused by duplicate card.
     */
    public final void filterIntent(Tag tag, Inxpnfcliblitecallback callback) throws CloneDetectedException {
        // Same path as the Intent overload, for a Tag already in hand, such as one taken from a
        // caller's own ReaderCallback.
        nfcLib.filterIntent(tag, new CallbackForwarder(callback));

    }

    /**
     * Register Activity
     *
     */
    public final void registerActivity(Activity mactivity) {
        // Stored first because the reader-mode and dispatch methods read this field; the next line
        // then registers it with the library together with activityKey.
        this.activity = mactivity;
        nfcLib.registerActivity(activity, activityKey);

    }

    /**
     * Enables foreground dispatch.
     *
     */
    public final void startForeGroundDispatch() {
        NfcAdapter nfcAdapter = null;
        // Without a registered activity nothing happens and no exception is raised.
        if (activity != null) {
            Intent intent = null;
            Activity activity = this.activity;
            // Targets the activity's own class with FLAG_ACTIVITY_SINGLE_TOP, so a dispatched tag
            // goes to the running instance through onNewIntent rather than starting a new one.
            intent = new Intent(activity, activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The checker runs on its own new thread and its adapter is read straight after start;
            // when that read gives null, foreground dispatch is not enabled.
            NfcStateChecker stateObserver = new NfcStateChecker(activity);
            Thread thread = new Thread(stateObserver);
            thread.start();
            nfcAdapter = stateObserver.getAdapter();

            if (nfcAdapter != null) {
                // FLAG_MUTABLE lets the system add the tag extras to the intent; null filters and
                // tech lists make every discovered tag dispatch to this activity while it is in
                // the foreground.
                nfcAdapter.enableForegroundDispatch(activity,
                        PendingIntent.getActivity(activity.getApplicationContext(), 0,
                                intent, PendingIntent.FLAG_MUTABLE), null, null);
            }
        }
    }

    /**
     * Disable foreground Dispatch.
     *
     */
    public final void stopForeGroundDispatch() {
        if (activity != null) {
            Activity activity = this.activity;
            // Looks up the default adapter directly rather than through NfcStateChecker; a device
            // without NFC yields null and the call is skipped.
            NfcAdapter setAdapter = NfcAdapter.getDefaultAdapter(activity
                    .getApplicationContext());
            if (setAdapter != null) {
                setAdapter.disableForegroundDispatch(activity);
            }
        }
    }

    /**
     * Get Version of Library.
     *
     */
    public static String getLibraryVersion() {
        // Static, so it can be called before getInstance; the class initialiser still runs first
        // and fills encodedTable.
        return decodeString(60,308,(byte) encodedTable[57]);
    }

    /**
     * This method enables the Reader Mode with the given callback and flags.
     *
     * @param presenceCheckDelay Value put into the reader mode extras.
     * @param readerCallback   Callback that will be called when a new tag is discovered by the system.
     * @param options          Flags indicating poll technologies.
     * @throws SmartCardException if the platform is older than API level 19.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void setNfcControllerMode(int presenceCheckDelay, NfcAdapter.ReaderCallback readerCallback, int options) throws SmartCardException {
        // Unlike the deprecated overload, the caller's ReaderCallback and flags go to the platform
        // as given and callback, handler and currentTag are left untouched, so tags are not
        // filtered unless the caller passes them to filterIntent(Tag, ...).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (activity == null) {
                throw new RuntimeException(decodeString((byte) (seed & 104),(short) (seed & 965),(byte) encodedTable[260]));
            }

            Bundle bundle = new Bundle();
            byte keySeed = (byte) encodedTable[173];
            // Same extra key as the deprecated overload, here holding presenceCheckDelay.
            bundle.putInt(decodeString(keySeed,(short) (keySeed | 182),(byte) encodedTable[57]), presenceCheckDelay);
            NfcAdapter.getDefaultAdapter(activity).enableReaderMode(activity,
                    readerCallback, options, bundle);

            readerModeEnabled = true;
        }
        else {
            byte messageSeed = (byte) encodedTable[62];
            throw new SmartCardException(decodeString(messageSeed,(short) (messageSeed | 304),(byte) encodedTable[15]), 2);
        }
    }

    /**
     * Instance field initialised at construction, so it already exists when setNfcControllerMode
     * builds handler from it.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            // Hands the tag stored by the reader callback to the library.
            NxpLogUtils.d("NXPNFCLIBLITE", "TAG is Discovered and Got Message...");
            try {
                // Reads currentTag and callback when the message is handled, not when the tag was
                // discovered.
                nfcLib.filterIntent(currentTag, new CallbackForwarder(callback));
            } catch (CloneDetectedException exp) {
                // A clone detection is only logged; no callback is told about it.
                Log.d("NXPNFCLIBLITE", exp.getMessage());
            }
            // Returning false marks the message as not handled, so the Handler's own handleMessage
            // also runs; a plain Handler does nothing there.
            return false;
        }
    };

    /**
     * Adapts the full library's callback interface to the lite one. Most methods forward
     * unchanged; DESFire EV1 and Plus SE, X and S cards are wrapped in lite card types; and NTag
     * 210, 213/215/216, 213F/216F, ICode SLIX2 and Plus SE, X and S cards reach the delegate only
     * when doOriginalityCheck returns true.
     */
    static final class CallbackForwarder implements Inxpnfclibcallback {
        /**
         * Never reassigned; a null callback given to the constructor makes each forwarding call
         * throw NullPointerException.
         */
        private final Inxpnfcliblitecallback delegate;

        public CallbackForwarder(Inxpnfcliblitecallback callback) {
            delegate = callback;
        }

        @Override
        public final void onClassicCardDetected(IMFClassic iMFClassic) {
            delegate.onClassicCardDetected(iMFClassic);
        }

        @Override
        public final void onClassicEV1CardDetected(IMFClassicEV1 iMFClassicEV1) {
            delegate.onClassicEV1CardDetected(iMFClassicEV1);
        }

        @Override
        public final void onDESFireEV1CardDetected(IDESFireEV1 iDESFireEV1) {
            // Wraps the full-library card in the lite DESFire EV1 type, which the delegate
            // receives through onDESFireCardDetected.
            com.ralvelor.nfcliblite.cards.IDESFireEV1 desFireEV1 = DESFireEV1.getInstance(iDESFireEV1);
            delegate.onDESFireCardDetected(desFireEV1);
        }

        @Override
        public final void onDESFireEV2CardDetected(IDESFireEV2 iDESFireEV2) {

        }

        @Override
        public final void onCardNotSupported(Tag tag) {
            delegate.onCardNotSupported(tag);
        }

        @Override
        public final void onNTag203xCardDetected(INTag203x iNTag203x) {
            delegate.onNTag203xCardDetected(iNTag203x);
        }

        @Override
        public final void onNTag210CardDetected(INTag210 iNTag210) {
            boolean result = false;
            try {
                result = iNTag210.doOriginalityCheck();
                // The reader is closed before the delegate is called, so the delegate gets the
                // card with its reader closed; a false result only logs an error and the delegate
                // is never called.
                if (result) {
                    iNTag210.getReader().close();
                    delegate.onNTag210CardDetected(iNTag210);
                } else {
                    NxpLogUtils.e("NXPNFCLIBLITE", "Card did not pass NXP Originality check hence you cannot use this library");
                }
            } catch (NxpNfcLibException e) {
                // A reader failure during the check or the close is printed and the card is
                // dropped.
                e.printStackTrace();
            }
            try {
                // Closes again on every path, including after an exception above.
                iNTag210.getReader().close();
            } catch (NxpNfcLibException e) {
                e.printStackTrace();
            }

        }

        @Override
        public final void onNTagI2CCardDetected(INTagI2C iNTagI2C) {
            delegate.onNTagI2CCardDetected(iNTagI2C);
        }

        @Override
        public final void onNTagI2CplusCardDetected(INTAGI2Cplus intagI2Cplus) {
            delegate.onNTagI2CplusCardDetected(intagI2Cplus);
        }

        @Override
        public final void onNTag213215216CardDetected(INTag213215216 iNTag213215216) {
            boolean result = false;
            try {
                // Both branches close the reader themselves; the delegate is reached only on a
                // true result, and only if the close before it did not throw.
                result = iNTag213215216.doOriginalityCheck();
                if (result) {
                    iNTag213215216.getReader().close();
                    delegate.onNTag213215216CardDetected(iNTag213215216);
                } else {
                    iNTag213215216.getReader().close();
                    NxpLogUtils.e("NXPNFCLIBLITE", "Card did not pass NXP Originality check hence you cannot use this library");
                }
            } catch (NxpNfcLibException e) {
                Log.d("NXPNFCLIBLITE", e.getMessage(), e);
            }

            // Runs after every path, including exceptions, so close can be called a second time on
            // a reader that is already closed. A reader failure from it is only logged.
            try {
                iNTag213215216.getReader().close();
            } catch (NxpNfcLibException e) {
                Log.d("NXPNFCLIBLITE", e.getMessage(), e);
            }
        }

        @Override
        public final void onNTag213F216FCardDetected(INTag213F216F iNTag213F216F) {
            boolean result = false;
            try {
                // Same pattern as the 213/215/216 method, including the extra close below that
                // runs on every path.
                result = iNTag213F216F.doOriginalityCheck();
                if (result) {
                    iNTag213F216F.getReader().close();
                    delegate.onNTag213F216FCardDetected(iNTag213F216F);
                } else {
                    iNTag213F216F.getReader().close();
                    NxpLogUtils.e("NXPNFCLIBLITE", "Card did not pass NXP Originality check hence you cannot use this library");
                }
            } catch (NxpNfcLibException e) {
                Log.d("NXPNFCLIBLITE", e.getMessage(), e);
            }
            try {
                iNTag213F216F.getReader().close();
            } catch (NxpNfcLibException e) {
                Log.d("NXPNFCLIBLITE", e.getMessage(), e);
            }

        }

        @Override
        public final void onUltraLightCardDetected(IUltralight iUltralight) {
            delegate.onUltraLightCardDetected(iUltralight);
        }

        @Override
        public final void onUltraLightCCardDetected(IUltralightC iUltralightC) {
            delegate.onUltraLightCCardDetected(iUltralightC);
        }

        @Override
        public final void onUltraLightEV1CardDetected(IUltralightEV1 iUltralightEV1) {
            delegate.onUltraLightEV1CardDetected(iUltralightEV1);
        }

        @Override
        public final void onICodeSLIDetected(IICodeSLI iICodeSLI) {
            delegate.onICodeSLIDetected(iICodeSLI);
        }

        @Override
        public final void onICodeSLILDetected(IICodeSLIL iICodeSLIL) {
            delegate.onICodeSLILDetected(iICodeSLIL);
        }

        @Override
        public final void onICodeSLISDetected(IICodeSLIS iICodeSLIS) {
            delegate.onICodeSLISDetected(iICodeSLIS);
        }

        @Override
        public final void onICodeSLIX2Detected(IICodeSLIX2 iICodeSLIX2) {
            try {
                // Unlike the NTag methods, this connects the reader explicitly before the check.
                iICodeSLIX2.getReader().connect();
                boolean status = iICodeSLIX2.doOriginalityCheck();
                // A false result is silent here: nothing is logged and the delegate is not called.
                if (status) {
                    iICodeSLIX2.getReader().close();
                    delegate.onICodeSLIX2Detected(iICodeSLIX2);
                }

            } catch (NxpNfcLibException e) {
                Log.d("NXPNFCLIBLITE", e.getMessage(), e);
            } finally {
                try {
                    // The finally block closes the reader on every path and discards any Exception
                    // from that close, so a failure there never reaches the library.
                    iICodeSLIX2.getReader().close();
                } catch (Exception e) {
                }
            }

        }

        @Override
        public final void onICodeSLIXDetected(IICodeSLIX iICodeSLIX) {
            delegate.onICodeSLIXDetected(iICodeSLIX);
        }

        @Override
        public final void onICodeSLIXLDetected(IICodeSLIXL iICodeSLIXL) {
            delegate.onICodeSLIXLDetected(iICodeSLIXL);
        }

        @Override
        public final void onICodeSLIXSDetected(IICodeSLIXS iICodeSLIXS) {
            delegate.onICodeSLIXSDetected(iICodeSLIXS);
        }

        @Override
        public final void onPlusSECardDetected(IPlusSE iPlusSE) {
            // Plus.getInstance wraps the SE card in the lite IPlus type, and the check runs on
            // that wrapper outside the try.
            IPlus iplus = Plus.getInstance(iPlusSE);
            if (iplus.doOriginalityCheck()) {
                try {
                    // If close throws, the exception is printed and the delegate is not called,
                    // because close comes first.
                    iplus.getReader().close();
                    delegate.onPlusCardDetected(iplus);
                } catch (NxpNfcLibException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    iplus.getReader().close();
                } catch (NxpNfcLibException e) {
                    e.printStackTrace();
                }
                NxpLogUtils.e("NXPNFCLIBLITE", "Card did not pass NXP Originality check hence you cannot use this library");
            }

        }

        @Override
        public final void onPlusSL1CardDetected(IPlusSL1 iPlusSL1) {
            delegate.onPlusSL1CardDetected(iPlusSL1);
        }

        @Override
        public final void onPlusXCardDetected(IPlusX iPlusX) {
            IPlus iplus = Plus.getInstance(iPlusX);
            // The check runs on the wrapper, but close is called on the reader of the original
            // iPlusX object.
            if (iplus.doOriginalityCheck()) {
                try {
                    iPlusX.getReader().close();
                    delegate.onPlusCardDetected(iplus);
                } catch (NxpNfcLibException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    iPlusX.getReader().close();
                } catch (NxpNfcLibException e) {
                    e.printStackTrace();
                }
                NxpLogUtils.e("NXPNFCLIBLITE", "Card did not pass NXP Originality check hence you cannot use this library");
            }
        }

        @Override
        public final void onPlusSCardDetected(IPlusS iPlusS) {
            // Same flow as the SE method: wrap, check, close, then deliver the wrapper through
            // onPlusCardDetected.
            IPlus iplus = Plus.getInstance(iPlusS);
            if (iplus.doOriginalityCheck()) {
                try {
                    iplus.getReader().close();
                    delegate.onPlusCardDetected(iplus);
                } catch (NxpNfcLibException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    iplus.getReader().close();
                } catch (NxpNfcLibException e) {
                    e.printStackTrace();
                }
                NxpLogUtils.e("NXPNFCLIBLITE", "Card did not pass NXP Originality check hence you cannot use this library");
            }

        }

    }

    /**
     * Rebuilds a string from encodedTable. The length is 61 - seed2 and must be at least 1,
     * because the first byte is stored before the length test. The first byte is 112 - seed1, and
     * each later byte adds the table entry at the next index, starting at staticCounter + 5. For
     * example, seed1 = 100, staticCounter = 0 and seed2 = 58 give length 3 and bytes 12, 12 + t[5]
     * and 12 + t[5] + t[6], where t is the table. Byte arguments from callers widen to these int
     * and short parameters.
     */
    private static String decodeString(int seed1,int staticCounter,short seed2){
        int x=4;
        // Adds 4 here; the first loop pass adds 1 more before the first table read, which gives
        // the offset of 5.
        staticCounter+=x;
        int length=61-seed2;
        int counter=0;
        int seed3=(112-seed1);
        byte[] array=encodedTable;
        byte[] result=new byte[length];
        while (true){
            x=staticCounter+1;
            // The cast keeps the low 8 bits, so sums that run past the byte range wrap around.
            result[counter++]=(byte) seed3;
            if(counter==length)
                return new String(result,0).intern();
            staticCounter=x;
            // The last read is at index staticCounter + length + 3, counted from the original
            // argument, and it must stay below the table length or an
            // ArrayIndexOutOfBoundsException is thrown.
            seed3=seed3+array[staticCounter];
        }
    }
}

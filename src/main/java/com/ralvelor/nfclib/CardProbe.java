package com.ralvelor.nfclib;

import android.nfc.Tag;

/**
 * One probe of a {@link DetectorChain}: given the tag, it tells the card type it recognises, or
 * {@link CardType#UnknownCard}.
 */
interface CardProbe {

    /**
     * Sets the tag the next detection runs on.
     *
     * @param tag tag found
     */
    void setTag(Tag tag);

    /**
     * Detects the card type over the modules' APDU handler.
     *
     * @param customModules modules that reach the card
     * @return the card type found, UnknownCard if none
     */
    CardType detectCardType(CustomModules customModules);

    /**
     * Takes an error that stopped this probe; detection goes on with the next probe.
     *
     * @param e the error
     */
    void reportError(RuntimeException e);
}

package com.ralvelor.nfcliblite;

import android.nfc.Tag;

/**
 * A lite callback that is also told of each tag the reader mode discovers, before that tag is
 * filtered, when given to NxpNfcLibLite.setNfcControllerMode(int, Inxpnfcliblitecallback).
 */
public abstract class Nxpnfcliblitecallback implements Inxpnfcliblitecallback
{
    public abstract void onNewTagDetected(Tag tag);
}

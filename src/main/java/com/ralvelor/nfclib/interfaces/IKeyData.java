package com.ralvelor.nfclib.interfaces;

/**
 * A key as the cryptograms take it; the default implementation is defaultimpl.KeyData.
 */
public interface IKeyData
{
}

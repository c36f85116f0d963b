package com.ralvelor.nfclib.interfaces;

/**
 * A card that can prove it is an original by its signature.
 */
public interface IOriginalityChecker
{
	boolean doOriginalityCheck();
}

package com.ralvelor.nfclib;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

public class ProtocolDetails {
	
	/**
	 * Fields start at null or -1 until filled in.
	 */
	public byte atqa[]=null;
	public short sak=-1;
	public byte historicalBytes[] = null;
	public byte uid[]=null;
	/**
	 * Maximum transceive length; -1 if not set
	 **/
	public int maxTransceiveLength = -1;
	
	/**
	 * ISO 15693 SPECIFIC DATA FIELD
	 */
	public byte dsfid = -1;
	public byte nfcVResponseFlags=-1;
	
	{
		// Each instance created while verboseEnabled is true increments CustomModules.initCount.
		if(NxpNfcLibException.verboseEnabled)
		CustomModules.initCount++;
	}
}

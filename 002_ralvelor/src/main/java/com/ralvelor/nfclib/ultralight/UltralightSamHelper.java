/*
 * Runs a two-round authentication of an Ultralight C card in which a SAM computes the
 * cryptographic answers. Each card reply is handed to the SAM, and the SAM's output is sent back
 * to the card. State lives in static fields that UltralightFactory.initializeSAM fills, so that
 * call must come before authenticate.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

final class UltralightSamHelper{
	/**
	 * All three static fields are shared by every caller and must be non-null before authenticate
	 * runs; the last initializeSAM call wins.
	 */
	static CustomModules modules;
	static UltralightC ultralightC = null;
	static ISamAV2 samAv2 = null;
	
	
	/**
	 * <p> Authenticates the Ultralight C card with a key held in the SAM.
	 * 
	 * @param keyNo - A keyNo provided when command is called
	 * @param keyVersion - KeyVersion provided when command is called.
	 *  
	 * @throws IOException
	 * @throws SmartCardException
	 */
	static void authenticate(int keyNo, int keyVersion) throws IOException,
			GeneralSecurityException, SmartCardException
			
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
				"authenticate "+" PARAMETERS: "+"keyNo:"+keyNo+"  " +
						"keyVersion:"+keyVersion);
		
		byte[] authData = new byte[2];
		authData[0] = (byte) 0x1A;
		authData[1] = (byte) 0x00;
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
				"Send To Card "+ CustomModules.getUtility().dumpBytes(authData));
		byte respBuff[]; 

		try {
			// The card is reached through the UltralightC object's reader, not through modules; a
			// ReaderException is wrapped as a SmartCardException with code 0.
			respBuff = ultralightC.getReader().transceive(authData);
		} catch (ReaderException e) {
			throw new SmartCardException(e, "Reader exception occured during transceive()", 0);
		}
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
				"Resv from Card "+ CustomModules.getUtility().dumpBytes(respBuff));

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
				"Len: "+ respBuff.length);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
		"Check : 81");

		// Both card replies must be exactly 9 bytes; the first byte is dropped and the remaining 8
		// go to the SAM.
		if (respBuff.length != 9) {
			throw new SmartCardException("Response error:", 0);
		}

		// The literal 01 is octal one, so this copies bytes 1 through 8.
		byte[] part1Response = Arrays.copyOfRange(respBuff, 01,respBuff.length);
		byte[] part2Command = null;
		
		// Key number and version select the key held in the SAM; the SAM's reply becomes the
		// second card command once 0xAF is prepended.
		part2Command = samAv2.authenticatePICCPart1((byte) 0,keyNo, keyVersion,part1Response, null);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
				"Recv From SAM "+ CustomModules.getUtility().dumpBytes(part2Command));
		
		byte ins = (byte) 0xAF;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
				"Send To Card "+ CustomModules.getUtility().dumpBytes(CustomModules.getUtility().append(ins, part2Command)));


		try {
			respBuff = ultralightC.getReader().transceive(CustomModules.getUtility().append(ins, part2Command));
		} catch (ReaderException e) {
			throw new SmartCardException(e, "Reader exception occured during transceive()", 0);
		}
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
				"Resv from Card "+ CustomModules.getUtility().dumpBytes(respBuff));


		if (respBuff.length != 9) {
			throw new SmartCardException("Response error:", 0);
		}


		part1Response = Arrays.copyOfRange(respBuff, 01, respBuff.length);
		// The SAM checks the card's second reply; this method returns normally only if that call
		// does not throw.
		samAv2.authenticatePICCPart2(part1Response);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
		"Ultralight successfuly authenticated .");
	}

}

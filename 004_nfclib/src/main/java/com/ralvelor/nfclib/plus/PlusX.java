package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/** 
 * Implementation of the <b>IPlusX</b> interface.<br>
 * This class provides api for doing different functional operations in a PlusX card and inherits <b>PlusBase</b> class.<br>
 *  This Class handles PlusX cards operations like:
 * <ul>
 * <li>verifying the originality of a card</li>
 * <li>read block(s)</li>
 * <li>write block(s)</li>
 * <li>increment a key</li>
 * <li>decrement a key</li>
 * <li>change a key </li>
 * </ul><br>
 * 
 */
public class PlusX extends PlusBase implements IPlusX {

	protected PlusX(CustomModules aCustomModules, ProtocolDetails aProtocolDetails) {
		super(aCustomModules, aProtocolDetails);
	}

    /** 
     * Check whether the tag is PlusX or not.
     * 
     * @return true if is Plus X ,else false.
     * 
     */
	@Override
	public boolean isCardPlus(){
		byte[] ret = null;
		// send an empty command and inspect the length of the response
		try{
			ret = modules.getTransceive().apduExchange(new byte[] { });
		} catch (IOException ioe){
			modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, strings[1], ioe.getMessage(), ioe);
			return false;
		}
		if(IPlusS.CardDetails.oddLengthCheck != 0){
			return ((ret.length&1)!=0);
		}
		if(ret.length <= 2){
			return false;
		}
		
		// otherwise try to reset the authentication
		try{
			resetAuth();
			return true;
		}catch (PlusException pex){
			modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, strings[0], pex.getMessage(), pex);
		}catch (IOException ioe){
			modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, strings[2], ioe.getMessage(), ioe);
		}
		
		return false;
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 79;
					break;
				case 1:
					key = 71;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 109;
					break;
				default:
					key = 89;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	private static final String[] strings = {
	    	decode(""),	
	    	decode(""),	
	    	decode(""),	
	};
}

/*
 * Holds static status tables that turn card response bytes into messages. responseMessages maps a
 * single status byte to text and is read by PlusEV1SL3Impl when it builds exception messages.
 * statusMessages keys text by a BytePair of two status bytes. A static initializer fills both
 * once, when the class is first used.
 */
package com.ralvelor.nfclib.plus;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to store the response status codes of the 
 * application entity.
 */
final class PlusStatusCodes {
	/**
	 * Keyed by ISO 7816 status word bytes SW1 and SW2, such as 0x90 0x00 for correct execution; a
	 * lookup with a newly built pair finds an entry only through BytePair's equals and hashCode.
	 */
	private static Map<PlusEV1Base.BytePair,String> statusMessages = null;

	private static byte nack1Code;
	private static byte nack4Code;
	private static byte nack5Code;
	private static byte ackIso3Code;
	/**
	 * Package-visible because PlusEV1SL3Impl compares the first response byte against it to detect
	 * success.
	 */
	static byte ackIso4Code;
	private static byte authErrorCode;
	private static byte cmdOverflowErrorCode;
	private static byte macErrorCode;
	/**
	 * Package-visible, unlike the other error codes.
	 */
	static byte blockNumberErrorCode;
	private static byte extensionErrorCode;
	private static byte invalidCommandErrorCode;
	private static byte formatErrorCode;
	private static byte genericErrorCode;

	/**
	 * Maps one status byte to its text; a byte with no entry gives null, which callers concatenate
	 * into their exception message as the text "null".
	 */
	static Map<Byte,String> responseMessages = null;
	
	static {
		
		statusMessages = new HashMap<PlusEV1Base.BytePair,String>();
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x62,(byte)0x82),"End of file reached before reading Le bytes");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x65,(byte)0x81),"Memory failure (unsuccessful updating)");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x67,(byte)0x00),"Wrong length");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x69,(byte)0x82),"File access not allowed");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x69,(byte)0x85),"File empty / Access conditions not satisfied");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x6A,(byte)0x82),"Wrong parameters P1 and/or P2 / Application not found / File not found");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x6A,(byte)0x86),"Wrong parameters P1 and/or P2 / File not found");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x6A,(byte)0x87),"Wrong parameters Lc inconsistent with P1-P2");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x6B,(byte)0x00),"Wrong parameters P1 and/or P2 / Wrong length");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x6C,(byte)0x00),"File not found / Wrong Le field");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x6D,(byte)0x00),"Instruction not supported");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x6E,(byte)0x00),"Wrong CLA");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x6F,(byte)0x00),"No precise diagnostics");
		statusMessages.put(new PlusEV1Base.BytePair((byte)0x90,(byte)0x00),"Correct execution");
		
		// These assignments must come before responseMessages is filled below, because unassigned
		// static bytes are 0 and would all land on the 0x00 key.
		nack1Code = 0x01;
		nack4Code = 0x04;
		nack5Code = 0x05;
		ackIso3Code = 0x0A;
		// The cast is needed because 0x90 is 144, above the byte range; the stored value is -112.
		ackIso4Code = (byte)0x90;
		authErrorCode = 0x06;
		cmdOverflowErrorCode = 0x07;
		macErrorCode = 0x08;
		blockNumberErrorCode = 0x09;
		extensionErrorCode = 0x0A;
		invalidCommandErrorCode = 0x0B;
		formatErrorCode = 0x0C;
		genericErrorCode = 0x0F;

		responseMessages = new HashMap<Byte, String>();
		responseMessages.put((byte)0x00, "Not Acknowledge 0");
		responseMessages.put(nack1Code, "Not Acknowledge 1");
		responseMessages.put(nack4Code, "Not Acknowledge 4");
		responseMessages.put(nack5Code, "Not Acknowledge 5");
		responseMessages.put(ackIso3Code, "Acknowledge ISO3");
		responseMessages.put(ackIso4Code, "Acknowledge ISO4");
		responseMessages.put(authErrorCode, "Authentication Error");
		responseMessages.put(cmdOverflowErrorCode, "Command Overflow Error");
		responseMessages.put(macErrorCode, "MAC Error");
		responseMessages.put(blockNumberErrorCode, "Blocknumber Error");
		responseMessages.put(extensionErrorCode, "Extension Error");
		responseMessages.put(invalidCommandErrorCode, "Invalid Command Error");
		responseMessages.put(formatErrorCode, "Format Error");
		responseMessages.put(genericErrorCode, "Generic Error");
	}
}

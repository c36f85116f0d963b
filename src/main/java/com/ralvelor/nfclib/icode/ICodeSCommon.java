/*
 * Extends the L-level framing with read and write password identifiers and with page-protection
 * commands, sending every request built here with flag byte 0x20. Its overrides of the EAS-AFI,
 * destroy and privacy password methods build byte-for-byte the same frames as ICodeLCommon. They
 * change only the logger tag, or nothing at all for the lock methods. The read and write passwords
 * follow the same pattern: identifier 0x01 or 0x02 plus the password bytes under 0xB3 to set and
 * 0xB4 to write, and the identifier alone under 0xB5 to lock.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

abstract class ICodeSCommon extends ICodeLCommon implements ICodeSCommands {
	public ICodeSCommon(CustomModules module) {
		super(module);
	}

	@Override
	public void setPasswordEASAFI(byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
				"setPasswordEasAfi xorPassword: [hidden]");
		byte[] command = new byte[xorPassword.length + 1];
		command[0] = (byte) 0x10;
		System.arraycopy(xorPassword, 0, command, 1, xorPassword.length);
		transceive((byte) 0xB3, (byte) 0x20, command);
	}

	@Override
	public void setPasswordDestroy(byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
				"setPasswordDestroy xorPassword: [hidden]");
		byte[] command = new byte[xorPassword.length + 1];
		command[0] = (byte) 0x08;
		System.arraycopy(xorPassword, 0, command, 1, xorPassword.length);
		transceive((byte) 0xB3, (byte) 0x20, command);

	}

	@Override
	public void setPasswordPrivacy(byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
				"setPasswordPrivacy xorPassword: [hidden]");
		byte[] command = new byte[xorPassword.length + 1];
		command[0] = (byte) 0x04;
		System.arraycopy(xorPassword, 0, command, 1, xorPassword.length);
		transceive((byte) 0xB3, (byte) 0x20, command);

	}

	/**
	 * The bytes are copied as given after identifier 0x01, so a four-byte value yields the
	 * five-byte payload {0x01, b0, b1, b2, b3}.
	 */
	@Override
	public void setPasswordRead(byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon","setPasswordRead xorPassword: [hidden]");

		byte[] command = new byte[xorPassword.length+1];

		command[0] = (byte)0x01; // Read 	  
		System.arraycopy(xorPassword, 0,command, 1 , xorPassword.length);		
		transceive((byte)0xB3,(byte)0x20,command);		
	}

	@Override
	public void setPasswordWrite(byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon","setPasswordWrite xorPassword: [hidden]");

		byte[] command = new byte[xorPassword.length+1];

		command[0] = (byte)0x02; //Write 	  
		System.arraycopy(xorPassword, 0,command, 1 , xorPassword.length);				
		transceive((byte)0xB3,(byte)0x20,command);		
	}

	/**
	 * Writes the read password with the same 0x01 identifier that setPasswordRead and
	 * lockPasswordRead use. The payload length is always password.length + 1.
	 */
	public void writePasswordRead(byte[] password) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordRead PARAMS :password [hidden]");
		byte[] command = new byte[password.length+1];

		command[0] = (byte)0x01; // Read 	  
		System.arraycopy(password, 0,command, 1 , password.length);		
		transceive((byte)0xB4,(byte)0x20,command);		

	}

	public void writePasswordWrite(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordWrite password: [hidden]");

		byte[] command = new byte[password.length+1];		

		command[0] = (byte)0x02; //Write 	  
		System.arraycopy(password, 0,command, 1 , password.length);				
		transceive((byte)0xB4,(byte)0x20,command);		

	}

	/**
	 * The lock methods send only the identifier, 0x01 here and 0x02 in lockPasswordWrite, and
	 * discard the response.
	 */
	public void lockPasswordRead() {
		transceive((byte)0xB5, (byte)0x20, new byte[]{ (byte)0x01 } );
	}

	public void lockPasswordWrite() {
		transceive((byte)0xB5, (byte)0x20, new byte[]{ (byte)0x02 } );
	}

	@Override
	public void writePasswordEASAFI(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordEasAfi password: [hidden]");

		byte[] command = new byte[password.length+1];		

		command[0] = (byte)0x10; //EAS-AFI password address
		System.arraycopy(password, 0,command, 1 , password.length);				
		transceive((byte)0xB4,(byte)0x20,command);		

	}

	@Override
	public void writePasswordDestroy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordDestroy password: [hidden]");

		byte[] command = new byte[password.length+1];		

		command[0] = (byte)0x08; //DESTROY 	  
		System.arraycopy(password, 0,command, 1 , password.length);				
		transceive((byte)0xB4,(byte)0x20,command);		
	}

	@Override
	public void writePasswordPrivacy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordPrivacy password: [hidden]");

		byte[] command = new byte[password.length+1];

		command[0] = (byte)0x04; //PRIVACY 	  
		System.arraycopy(password, 0,command, 1 , password.length);				
		transceive((byte)0xB4,(byte)0x20,command);		
	}

	@Override
	public void lockPasswordEASAFI() {
		transceive((byte)0xB5, (byte)0x20, new byte[]{ (byte)0x10 } );
	}

	@Override
	public void lockPasswordDestroy() {
		transceive((byte)0xB5, (byte)0x20, new byte[]{ (byte)0x08 } );
	}

	@Override
	public void lockPasswordPrivacy() {
		transceive((byte)0xB5, (byte)0x20, new byte[]{ (byte)0x04 } );		
	}

	/**
	 * Sends command 0xBB with an empty payload, so the request carries only the command code and
	 * flags; the response is discarded.
	 */
	public void sixtyFourBitPasswordProtection() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "sixtyfourbitPasswordProtection");
		transceive((byte)0xBB, (byte)0x20, new byte[0]);		
	}


	/**
	 * The payload is the page number followed by the protection status byte, both passed through
	 * unchanged under command 0xB6.
	 */
	public void protectPage(byte pageNum, byte protectionStatus) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "protectPage: pageNum"+pageNum+"protectionStatus: "+protectionStatus);
		transceive((byte)0xB6, (byte)0x20, new byte[] {pageNum, protectionStatus});				
	}


	/**
	 * Sends the single block number under 0xB7 and, unlike protectPage, returns the tag's response
	 * to the caller.
	 */
	public byte[] lockPageProtectionCondition(byte blockNum) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "lockPageProtectionCondition: pageNum" + blockNum);
		return transceive((byte) 0xB7, (byte) 0x20, new byte[] { blockNum }); 
	}


	/**
	 * The count goes out as numBlocks - 1, so firstBlocknum 4 with numBlocks 3 sends {0x04, 0x02}.
	 * Both ints are cast to byte, so numBlocks 0 becomes 0xFF and a first block of 256 becomes
	 * 0x00.
	 */
	public byte[] getMultipleBlockProtectionStatus(int firstBlocknum, int numBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "getMultipleBlockProtectionStatus "+"firstBlocknum: "+firstBlocknum+"numBlocks: "+numBlocks);
		return transceive((byte)0xB8, (byte)0x20, new byte[] { (byte)firstBlocknum,(byte)(numBlocks - 1)});
	}
}

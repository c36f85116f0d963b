/*
 * Builds one command (0x90 0xBA) that carries a 10-byte prefix and then the reader ID bytes. The
 * prefix holds the key number (1 byte), the offset and the length (3 bytes each), and the data
 * size (3 bytes). For 16 data bytes, the size field encodes 16. If either access-condition byte is
 * 0x0E, the command needs no authentication and runs in plain mode both ways; otherwise it uses
 * the given commMode. One accepted reply completes it.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

final class CommitReaderIdCommand extends MfpCommand {
	
	private final int keyNo;
	private final int offset;
	private final int length;
	private final byte[] data;
	private final MFPCard.CommunicationMode commMode;
	private final byte firstCheckCode;
	private final byte secondCheckCode; 
	private final ILogger logger;
	
	CommitReaderIdCommand(int keyNo, int offset, int lengthOfData, byte readerIdData[],
			MFPCard.CommunicationMode commMode, byte firstCheckCode, byte secondCheckCode) {
		
		this.keyNo = keyNo;
		this.offset = offset;
		this.length = lengthOfData;
		this.data = readerIdData;
		this.commMode = commMode;
		this.firstCheckCode=firstCheckCode;
		this.secondCheckCode=secondCheckCode;
		logger = DesfireLoggerHolder.getInstance().getLogger();
	}
	
	@Override
	public ApduCommand buildCommand() {
		ApduCommand apdu = new ApduCommand((byte) 0x90, (byte) 0xBA, (byte)0, (byte)0);
		
		final byte arrKey[] = new byte[] { (byte) keyNo };
		final byte arrOffset[] = CustomModules.getUtility().intToBytes(offset, 3);
		final byte arrLength[] = CustomModules.getUtility().intToBytes(length, 3);
		// The size field comes from the actual data length, separately from the length argument.
		final byte arrMsgSize[] = CustomModules.getUtility().intToBytes(data.length, 3);
		
		byte arrPrefix[] = CustomModules.getUtility().append(arrKey, arrOffset, arrLength,
				arrMsgSize);
		
		apdu.setPrefixData(arrPrefix);
		apdu.setData(data);
		
		return apdu;
	}
	 
	@Override 
	public void handleResponse(ResponseAPDU response) {
		ApduCommand2.checkResponse(response.getStatusWord());
		setCompleted(true);
	}
	
	@Override
	public boolean requiresAuthentication() {
		
		boolean keyRequired = true;
		
		// access condition 0x0E grants free access
		if (firstCheckCode == 0x0E) {
			keyRequired = false;
		} else if (secondCheckCode == 0x0E) {
			keyRequired = false;
		}
		
		return keyRequired;
	}
	
	@Override
	public MFPCard.CommunicationMode getCommunicationMode(boolean isSessionEstablished) {
		
		// This repeats the access check from requiresAuthentication. With free access the mode is
		// Plain, whatever commMode is and whether or not a session exists.
		MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
		
		boolean keyRequired = true;
		
		if (firstCheckCode == 0x0E) {
			keyRequired = false;
		} else if (secondCheckCode == 0x0E) {
			keyRequired = false;
		}
		
		if(keyRequired) {
			mode = commMode;
		}
		
		return mode;
	}
	
	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isSessionEstablished) {
		
		// The reply follows the same rule as the request, so free access also means a plain
		// response.
		MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
		
		boolean keyRequired = true;
		
		if (firstCheckCode == 0x0E) {
			keyRequired = false;
		} else if (secondCheckCode == 0x0E) {
			keyRequired = false;
		}
		
		if(keyRequired) {
			mode = commMode;
		}
		
		return mode;
	}
	
	@Override
	public Object getExtraData() {
		return null;
	}
}

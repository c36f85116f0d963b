/*
 * One-shot commit command (0x90 0xC7). With useFlag set, it adds prefix byte 0x01. It uses MAC
 * mode both ways when a session exists and plain mode otherwise. handleResponse checks the status,
 * logs the data and requires exactly 12 bytes if any are returned. It stores them for
 * getExtraData, which MifareIdentityCardImpl splits into a 4-byte TMC and an 8-byte TMV.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ILogger;

final class CommitTransactionCommand extends MfpCommand {
	
	private final byte zeroByte = 0; 	
	private final byte zeroByteTwo = 0;
		
	private final boolean useFlag;
	private byte[] tmcAndTmvBytes;
	private ILogger logger=DesfireLoggerHolder.getInstance().getLogger();
	
	/**
	 * @param useFlag whether to send option byte 0x01 so the card returns TMC and TMV
	 */
	CommitTransactionCommand(boolean useFlag) {
		this.useFlag = useFlag;
	}

	@Override
	public ApduCommand buildCommand() {
		ApduCommand apdu = new ApduCommand((byte) 0x90, (byte) 0xC7, zeroByte, zeroByteTwo);
		// Without the flag, the APDU carries no prefix data.
		if (useFlag)
			apdu.setPrefixData(new byte[] { 0x01 });

		return apdu;
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}
	
	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isSessionEstablished) {
      
      MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
      if(isSessionEstablished){
         mode = MFPCard.CommunicationMode.MAC;
      }
      return mode;
	}

	@Override
	public MFPCard.CommunicationMode getCommunicationMode(boolean isSessionEstablished) {
      MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
      if(isSessionEstablished){
         mode = MFPCard.CommunicationMode.MAC;
      }
      return mode;
	}

	@Override
	public Object getExtraData() {
		return tmcAndTmvBytes;
	}
	
	@Override 
	public void handleResponse(ResponseAPDU response) {
		ApduCommand2.checkResponse(response.getStatusWord());
		byte[] data = response.getData();
		String resp="Commit Transaction Response "+ CustomModules.getUtility().dumpBytes(data);		
		logger.log(ILogger.LogLevel.DEBUG, "MFPCommitTransactionIDCCommand", resp);		
	
		// A reply without data is accepted, and getExtraData then returns null.
		if(data != null){
			if(data.length != 12)
			{
				throw new InvalidResponseLengthException("TMC or TMV length is incorrect ");
			}
		}
		this.tmcAndTmvBytes = data;
		
		setCompleted(true);
	}
	 
}

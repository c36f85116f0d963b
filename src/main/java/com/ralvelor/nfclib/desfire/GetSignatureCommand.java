/*
 * Requests a signature with command byte 0x3C and a single prefix byte 0x00, then checks and keeps
 * the returned bytes. Whichever of the two communication-mode methods was called last sets
 * encryptedFlag, which handleResponse reads to decide whether to strip padding.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

final class GetSignatureCommand extends MfpCommand{
    private boolean encryptedFlag;
    private byte[] signature;
    private byte sigByteA = (byte) 0x00;
    private byte sigByteB = (byte) 0x00;

    @Override
    public final ApduCommand buildCommand() {
		ApduCommand cmd = new ApduCommand((byte) 0x90,
				(byte) 0x3C, (byte) 0x00, (byte) 0x00);
		cmd.setPrefixData(new byte[] { 0x00 });
		return cmd;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean shouldEncrypt) {
    	encryptedFlag = shouldEncrypt;
    	if(shouldEncrypt) {
    		return MFPCard.CommunicationMode.Encrypted;
    	}
    	return  MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean isEncryptReq) {
    	encryptedFlag = isEncryptReq;
    	if(isEncryptReq) {
    		return MFPCard.CommunicationMode.Encrypted;
    	}
        return  MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final boolean requiresAuthentication() {
        return false;
    }

    @Override
    public final Object getExtraData() {
        return signature;
    }

    @Override
    public final void handleResponse(ResponseAPDU resp) {
		ApduCommand2.checkResponse(resp.getStatusWord());
		signature = resp.getData();
		byte[] apduData = signature;
		// Remove padding if any
        if (encryptedFlag) {
            int i = apduData.length - 1;
            while (apduData[i] == (byte) 0x00) {
                i--;
            }
            byte data = apduData[i];
            if (data == (byte) 0x80) {
                byte[] tempApdu = new byte[i];
                System.arraycopy(apduData, 0, tempApdu, 0, tempApdu.length);
                apduData = tempApdu;
            }
        }
        signature = apduData;
        // The length is checked after padding removal, and on a mismatch the exception leaves the
        // command not completed.
        if(signature.length != 56){
        	throw new UsageException("Incorrect Length,Signature length should be 56 bytes !!");
        }
        setCompleted(true);
    }
}

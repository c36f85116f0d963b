/*
 * Sends an ISO 7816-4 SELECT by name (INS 0xA4, P1 0x04) with a fixed name, in plain mode and
 * without authentication.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class SelectNdefApplicationCommand extends MfpCommand {
	
	SelectNdefApplicationCommand(){
		
	}

	@Override
	public final ApduCommand buildCommand() {
		ApduCommand apduCommand = new ApduCommand((byte) 0, (byte) 0xA4, (byte) 0x04, (byte) 0x0);
		apduCommand.setData(CustomModules.getUtility().hexStringToByte("D2760000850100"));
		return apduCommand;
	}

	@Override
	public final boolean requiresAuthentication() {
		return false;
	}

	@Override
	public final MFPCard.CommunicationMode getCommunicationMode(boolean dataEncrypted) {
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean dataEncrypted) {
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public final Object getExtraData() {
		return null;
	}

	@Override
	public final void handleResponse(ResponseAPDU response) {
		// The authentication session is reset before the status check, so it is cleared even when
		// that check throws.
		AuthSessionManager.getInstance().reset();
		
		ApduCommand2.checkResponse(response.getStatusWord());
		this.setCompleted(true);
	}

}

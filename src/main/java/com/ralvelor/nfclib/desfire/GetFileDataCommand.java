/*
 * Reads data from one file, chosen by number in the prefix byte, without authentication; both
 * directions are MACed when the session is encrypted and plain otherwise, and once the status word
 * has been checked the response bytes become the result returned by getExtraData.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Keeps the response data as-is, which may be null, with no length check.
 */
final class GetFileDataCommand extends MfpCommand {
	
	private final byte reserved1 = 0;
	private final byte reserved2 = 0;
	private final int fileNumber;
	private byte[] responseData;
	
	GetFileDataCommand(int fileNumber) {
		this.fileNumber = fileNumber;
	}
	
	@Override
	public final ApduCommand buildCommand() {
		ApduCommand apduCommand = new ApduCommand((byte) -112, (byte) -11, this.reserved1, this.reserved2);
		// Only the low 8 bits of fileNumber are sent. Example: 0x102 sends 0x02.
		apduCommand.setPrefixData(new byte[] { (byte) this.fileNumber });
		return apduCommand;
	}
	
	@Override
	public final boolean requiresAuthentication() {
		return false;
	}

	@Override
	public final MFPCard.CommunicationMode getCommunicationMode(boolean dataEncrypted) {
		// The same flag-driven choice is made for the response in getResponseCommunicationMode, so
		// request and response modes always match.
		return dataEncrypted ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
	}

	@Override
	public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean dataEncrypted) {
		return dataEncrypted ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
	}

	@Override
	public final Object getExtraData() {
		return this.responseData;
	}

	@Override
	public final void handleResponse(ResponseAPDU response) {
		ApduCommand2.checkResponse(response.getStatusWord());
		// Each call replaces any earlier result.
		responseData = response.getData();
		this.setCompleted(true);
	}

}

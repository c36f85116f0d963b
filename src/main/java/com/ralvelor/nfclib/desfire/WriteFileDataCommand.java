/*
 * Writes the given bytes to one file with CLA 0x90 and INS 0x5C, sending the file number as prefix
 * and the bytes as body. It needs authentication, sends the request encrypted and expects a MACed
 * response.
 */
package com.ralvelor.nfclib.desfire;

final class WriteFileDataCommand extends MfpCommand {

	private final byte fileNumber;
	private final byte[] data;

	WriteFileDataCommand(byte fileNumber, byte[] data) {
		this.fileNumber = fileNumber;
		// The array is not copied here, so changes the caller makes before buildCommand runs are
		// included.
		this.data = data;
	}

	@Override
	public final ApduCommand buildCommand() {
		ApduCommand apduCommand = new ApduCommand((byte) 0x90, (byte) 0x5C, (byte) 0x0, (byte) 0x0);
		apduCommand.setPrefixData(new byte[] { this.fileNumber });
		apduCommand.setData(this.data);
		return apduCommand;
	}

	@Override
	public final void handleResponse(ResponseAPDU response) {
		ApduCommand2.checkResponse(response.getStatusWord());
		this.setCompleted(true);
	}

	@Override
	public final boolean requiresAuthentication() {
		return true;
	}

	@Override
	public final MFPCard.CommunicationMode getCommunicationMode(boolean dataEncrypted) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean dataEncrypted) {
		return MFPCard.CommunicationMode.MAC;
	}

	@Override
	public final Object getExtraData() {
		return null;
	}

}

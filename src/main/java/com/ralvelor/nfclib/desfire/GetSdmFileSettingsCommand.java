/*
 * Builds a CLA 0x90, INS 0xF6 command for one file number and derives authentication and
 * communication mode from the SDM access rights of the given settings. The constructor takes two
 * nibbles. Unless either equals 14, the command authenticates and uses the settings' mode in both
 * directions; otherwise it runs plain. The first five response bytes become the extra data.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

final class GetSdmFileSettingsCommand extends MfpCommand {

	private final byte reserved1 = 0;
	private final byte reserved2 = 0;
	private final int fileNumber;
	private NTAG424DNAFileSettings settings;
	private byte[] responseData;
	private MFPCard.CommunicationMode commMode;
	private byte sdmAccessRightsHigh;
	private byte sdmAccessRightsLow;

	GetSdmFileSettingsCommand(int fileNumber, NTAG424DNAFileSettings settings) {
		this.fileNumber = fileNumber;
		this.settings = settings;
		this.commMode = settings.getCommunicationMode();
		byte[] sdmr = settings.getSdmAccessRights();
		// Precedence makes this (sdmr[1] >> 4) & 0xf, the high nibble of byte 1, with the mask
		// dropping sign extension. Byte 0 contributes only its low nibble.
		this.sdmAccessRightsHigh = (byte) (sdmr[1] >> 4 & 0xf);
		this.sdmAccessRightsLow = (byte) (sdmr[0] & 0xf);
	}

	@Override
	public final ApduCommand buildCommand() {
		ApduCommand apduCommand = new ApduCommand((byte) -112, (byte) -10, this.reserved1, this.reserved2);
		// Only the low 8 bits of fileNumber are sent; 258 becomes 2.
		apduCommand.setPrefixData(new byte[] { (byte) this.fileNumber });
		return apduCommand;
	}

	@Override
	public final boolean requiresAuthentication() {
		// Example: high 14 with low 3 skips authentication and runs Plain; high 3 with low 2
		// authenticates and uses commMode.
		if (this.sdmAccessRightsHigh != 14 && this.sdmAccessRightsLow != 14) {
			return true;
		}
		return false;
	}

	@Override
	public final MFPCard.CommunicationMode getCommunicationMode(boolean dataEncrypted) {
		if (this.sdmAccessRightsHigh != 14 && this.sdmAccessRightsLow != 14) {
			return this.commMode;
		}
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean dataEncrypted) {
		if (this.sdmAccessRightsHigh != 14 && this.sdmAccessRightsLow != 14) {
			return this.commMode;
		}
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public final Object getExtraData() {
		return this.responseData;
	}

	@Override
	public final void handleResponse(ResponseAPDU response) {
		ApduCommand2.checkResponse(response.getStatusWord());
		byte[] responseData = response.getData();
		if( responseData != null && responseData.length >= 5 ){
			this.responseData = Arrays.copyOfRange(responseData, 0, 5);
		}
		this.setCompleted(true);
		

	}

}

/*
 * Builds the card command that changes a file's settings, and uses the new settings to decide
 * whether the command must be authenticated and encrypted. generateAPDU puts the file number in
 * the data and serializes the old settings. For a transaction-MAC file it adds flag bits and the
 * limit; for NTAG settings a helper builds the bitmap. The result is then attached with
 * setResponse. handleResponse validates the status word, keeps the returned data for
 * returnResponse and marks the command finished.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.cloud.CloudException;

class ChangeFileSettingsCommand2 extends AbstractDesfireCommand {

	private final int fileNo;
	private final MFPDESFireFile.FileSettings newSettings;
	/**
	 * Null until handleResponse runs, so returnResponse returns null before then.
	 */
	private byte[] response;
	private final MFPDESFireFile.FileSettings oldSettings;

	ChangeFileSettingsCommand2(int fileNo, MFPDESFireFile.FileSettings oldSettings,
			MFPDESFireFile.FileSettings newSettings) {
		super();
		this.fileNo = fileNo;
		this.oldSettings = oldSettings;
		this.newSettings = newSettings;
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduFormat) {
		SecureApduCommand cmd = new SecureApduCommand(
				(byte) 0x90,
				(byte) 0x5F, (byte) 0x00,
				(byte) 0x00);
		byte[] settingBytes;
		cmd.setData(new byte[] { (byte) this.fileNo });
		settingBytes = this.settingsToBytes(this.oldSettings);
		// The cast assumes that settings reporting this file type are TransactionMACFileSettings
		// instances.
		if (this.oldSettings.getFileType() == MFPDESFireFile.FileType.TRANSACTION_MAC_FILE) {
			MFPDESFireFile.TransactionMACFileSettings transactionMACFileSettings = (MFPDESFireFile.TransactionMACFileSettings) this.oldSettings;

			if (transactionMACFileSettings.isExcludeUnAuthenticatedOpEnabled()) {
				// Flags are ORed into the first settings byte: bit 4 (0x10) here and bit 5 (0x20)
				// below. For example, 0x03 with both flags set becomes 0x33.
				settingBytes[0] = (byte) (settingBytes[0] | (byte) (1 << 4));
			}
			
			if (transactionMACFileSettings.isTMCLimitConfigEnabled()) {
				settingBytes[0] = (byte) (settingBytes[0] | (byte) (1 << 5));
			}

			if ((transactionMACFileSettings.isTMCLimitConfigEnabled()))
			{
					// The limit bytes go after all the serialized settings, and only when the
					// limit flag is set.
					settingBytes = CustomModules
						.getUtility()
						.append(new byte[][] {
								settingBytes,
								transactionMACFileSettings.getTMCLimit()});	
			}
			
		}
		// The two instanceof checks are independent, so each matching helper rewrites the bytes in
		// turn.
		if(oldSettings instanceof NTAG424DNAFileSettings)
		{
			settingBytes = NTAG424DNAFileSettingsHelper.generateFileSettingBitMapForNTAG424DNA(settingBytes, this.oldSettings);
		}
		if(oldSettings instanceof NTAG424DNATTFileSettings)
		{
			settingBytes = NTAG424DNATTFileSettingsHelper.generateFileSettingBitMapForNTAG424DNATT(settingBytes, this.oldSettings);
		}
		cmd.setResponse(settingBytes);
		return cmd;
	}

	@Override
	public boolean isAuthenticationRequired() {
		try {

			// Uses the new settings' change access, while the payload is built from the old
			// settings.
			byte changeAccess = this.newSettings.getChangeAccess();
			
			// Access right 0x0E means free access
			return changeAccess != 0x0E;
		} catch (CloudException e) {
			throw e;
		}
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode( boolean isAuthenticationEV2) {

		try {
			boolean flag = this.isAuthenticationRequired();
			// Command and response follow the same rule: Encrypted whenever authentication is
			// required, otherwise Plain. The EV2 flag is not consulted.
			return (flag) ? MFPCard.CommunicationMode.Encrypted : MFPCard.CommunicationMode.Plain;
		} catch (CloudException e) {
			throw e;
		}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode( boolean isAuthenticationEV2) {
		try {
			boolean flag = this.isAuthenticationRequired();
			return (flag) ? MFPCard.CommunicationMode.Encrypted : MFPCard.CommunicationMode.Plain;
		} catch (CloudException e) {
			throw e;
		}
	}

	@Override
	public Object returnResponse() {

		return this.response;
	}

	@Override
	public void handleResponse(ResponseStatus status) {
		// Validation runs before the data is stored and before the command is marked finished.
		ResponseValidator.validateResponse(status.getStatusWord());
		this.response = status.getData();
		this.setExecutionOver(true);

	}

	private byte[] settingsToBytes(MFPDESFireFile.FileSettings fileSettings) {

		return MFPDESFireFile.FileSettings.toByteArray(fileSettings);
	}
}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Class used for creating a transaction MAC file.
 */
class CreateTransactionMacFileCommand extends AbstractDesfireCommand {

	private final byte keyNumber;
	private final MFPDESFireFile.TransactionMACFileSettings settings;
	private final byte tmac[];
	private byte[] response;

	/**
	 * Constructs a Create File Command
	 * 
	 * @param keyNo
	 *            key number for which the command is being sent
	 * @param hw
	 *            specify the settings for the file
	 * @param tmacData
	 *            transaction MAC data
	 */
	CreateTransactionMacFileCommand(int keyNo, MFPDESFireFile.TransactionMACFileSettings hw,
			byte[] tmacData) {
		keyNumber = (byte) keyNo;
		tmac = tmacData;
		settings = hw;
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduType) {
		SecureApduCommand cmd = new SecureApduCommand((byte) 0x90,
				(byte) 0xCE, (byte) 0x00, (byte) 0x00);

		byte[] data_one, data;
		data_one = new byte[1];
		data_one[0] = keyNumber;

		byte[] file_settings = MFPDESFireFile.FileSettings
				.toByteArray(settings);
		data = CustomModules.getUtility().append(new byte[][] { data_one, file_settings });
		if (DESFireEV3File.EV3FileSettings.controlFlag == 0) {

			// key type indicator: 0x02 for AES keys
			byte keyTypeIndicator = 0x00;

			if (settings.getKeyType() == MFPCard.KeyType.AES) {
				keyTypeIndicator |= 0x02;
			}
			data = CustomModules.getUtility().append(data, keyTypeIndicator);
			cmd.setData(data);
		}
		// append tmac data
		data = tmac;
		// append tmac key version
		data = CustomModules.getUtility().append(data,
				settings.getTmKeyVersion());

		cmd.appendData(data);
		return cmd;
	}

	@Override
	public boolean isAuthenticationRequired() {

		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean macEnabled) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean macEnabled) {
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public void handleResponse(ResponseStatus responseStatus) {
		ResponseValidator.validateResponse(responseStatus.getStatusWord());
		response = responseStatus.getData();
		setExecutionOver(true);
	}

	@Override
	public Object returnResponse() {
		return response;
	}

}

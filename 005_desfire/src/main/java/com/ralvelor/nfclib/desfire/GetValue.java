package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class GetValue extends AbstractDesfireCommand {

	private final byte keyNumber;

	private final MFPDESFireFile.ValueFileSettings settings;

	private int value;

	GetValue(final byte keyNumber, final MFPDESFireFile.ValueFileSettings settings) {
		this.keyNumber = keyNumber;
		this.settings = settings;
	}

	@Override
	public SecureApduCommand generateAPDU(final MFPCard.APDUFormat format) {
		final SecureApduCommand command = new SecureApduCommand(
				(byte) -112, (byte) 108, (byte) 0, (byte) 0);
		final byte[] buffer = new byte[1];
		buffer[0] = (byte) keyNumber;
		command.setData(buffer);
		return command;
	}

	@Override
	public boolean isAuthenticationRequired() {
        final boolean getValueEnabled = this.settings.isGetValueEnabled();
        if (!getValueEnabled) {
            final int readAccess = this.settings.getReadAccess();
            if (readAccess != 14) {
                final int readWriteAccess = this.settings.getReadWriteAccess();
                if (readWriteAccess != 14) {
                    return true;
                }
            }
        }
        return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(
			final boolean isCommunicationSecured) {

        /*Get Value can be done either in Plain or MAC or Encrypt mode, check the access rights of the file
		 * then decide the communication mode*/

        final boolean isAuthRequired = this.isAuthenticationRequired();
        if (isAuthRequired) {
            // Use auth settings
            return this.settings.getCommunicationMode();
        } else {
            // Use Plain Communication in this case
            return MFPCard.CommunicationMode.Plain;
        }
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			final boolean isCommunicationSecured) {

        /*Get Value can be done either in Plain or MAC or Encrypt mode, check the access rights of the file
		 * then decide the communication mode*/

        final boolean isAuthRequired = this.isAuthenticationRequired();
        if (isAuthRequired) {
            // Use auth settings
            return this.settings.getCommunicationMode();
        } else {
            // Use Plain Communication in this case
            return MFPCard.CommunicationMode.Plain;
        }
	}

	@Override
	public Object returnResponse() {
		return value;
	}

	@Override
	public void handleResponse(final ResponseStatus response) {
		ResponseValidator.validateResponse(response.getStatusWord());
		final byte[] data = response.getData();
		final int value = CustomModules.getUtility().bytesToInt(data);
		this.value = value;
		this.setExecutionOver(true);
	}
}

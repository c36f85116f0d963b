package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

/**
 * Reading the file counter
 */
final class FileCounterCommand extends MfpCommand
{

	// The file number whose counter is read
	private final int fileNumber;
	/**
	 * Stays null until a response carrying at least 5 data bytes arrives.
	 */
	private byte[] fileCounter;
	private MFPCard.CommunicationMode communicationMode;
	private byte metaReadRight;
	private byte fileReadRight;
	// Reserved
	private final byte reservedA = 0x00;
	private final byte reservedB = 0x00;

	/**
	 * @param fileNumber
	 *            the file number whose counter is read
	 * @param fileSettings
	 *            settings of the file, providing communication mode and SDM access rights
	 */

	FileCounterCommand(int fileNumber, NTAG424DNATTFileSettings fileSettings)
	{
		super();
		this.fileNumber = fileNumber;
		communicationMode = fileSettings.getCommunicationMode();
		byte[] sdmAccessRights = fileSettings.getSdmAccessRights();
		// The meta read right is the high nibble of byte 1, and the file read right is the low
		// nibble of byte 0.
		metaReadRight = (byte) ((sdmAccessRights[1] >> 4) & 0x0F);
		fileReadRight = (byte) (sdmAccessRights[0] & 0x0F);
	}

	@Override
	public ApduCommand buildCommand()
	{
		// CLA 0x90, INS 0xF6 (get file counters)
		ApduCommand apduCommand = new ApduCommand((byte) 0x90, (byte) 0xF6,
				reservedA, reservedB);
		// Only the low byte of fileNumber is sent, as command header: MACed, never encrypted.
		apduCommand.setPrefixData(new byte[] { (byte) fileNumber });
		return apduCommand;
	}

	@Override
	public boolean requiresAuthentication()
	{
		// Either right set to 0xE reports no access, which is the same test that switches both
		// communication modes to plain.
		if (metaReadRight == 0x0E || fileReadRight == 0x0E)
		{
			return false;
		}
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommunicationMode(boolean isIso7816Command)
	{
		// access right 0xE: the counter is exchanged in plain
		if (metaReadRight == 0x0E || fileReadRight == 0x0E)
		{
			return MFPCard.CommunicationMode.Plain;
		}
		return this.communicationMode;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isIso7816Command)
	{
		if (metaReadRight == 0x0E || fileReadRight == 0x0E)
		{
			return MFPCard.CommunicationMode.Plain;
		}
		return this.communicationMode;
	}

	@Override
	public Object getExtraData()
	{
		return fileCounter;
	}

	@Override
	public void handleResponse(ResponseAPDU response)
	{
		// The status word is checked before any response data is used.
		ApduCommand2.checkResponse(response.getStatusWord());
		byte[] responseData = response.getData();
		System.out
				.println("File Counter Response :" + CustomModules.getUtility().byteToHexString(responseData));
		if (responseData != null && responseData.length >= 5)
		{
			// Only the first 5 bytes are kept. A shorter response leaves the previous value
			// unchanged.
			this.fileCounter = Arrays.copyOfRange(responseData, 0, 5);
		}
		setCompleted(true);
	}

}

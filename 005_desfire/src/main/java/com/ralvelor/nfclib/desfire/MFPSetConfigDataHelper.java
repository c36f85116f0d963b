package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Helper class for the SetConfiguration command of the MIFARE Plus card.
 */
public final class MFPSetConfigDataHelper {

	/**
	 * Generates SetConfiguration data for renaming files of the MIFARE Plus
	 * card
	 * 
	 * @param configuration
	 *        the configuration settings of the file to rename
	 * 
	 * @return the generated data
	 */
	public static byte[] generateSetConfigDataForRenameFile(final FileRenamingConfigurationStructure configuration) {

		byte[] setConfigData = null;
		ParameterValidator.validate(configuration);


		boolean isFileID2 = configuration.getSecondFileNewNumber() != (byte) 0xFF ? true : false;
		boolean isFileID1 = (configuration.getFirstFileNewID() != null) ? true : ((configuration
				.getSecondFileNewID() != null) ? true : false);

		byte configurationBytes = 0;
		int count = 2;

		if (isFileID1) {
			configurationBytes |= 1;
			count = count + 2;
		}
		if (isFileID2) {
			configurationBytes |= 2;
			count = isFileID1 ? count + 4 : count + 2;
		}

		System.out.println(messages[0] + count);
		int index = 0;
		setConfigData = new byte[count + 2];

		setConfigData[index++] = 8;
		setConfigData[index++] = configurationBytes;
		setConfigData[index++] = configuration.getFirstFileOldNumber();
		setConfigData[index] = configuration.getFirstFileNewNumber();

		if (isFileID1) {
			index = index + 1;
			byte[] reverse = CustomModules.getUtility().reverseBytes(configuration.getFirstFileNewID());
			System.arraycopy(reverse, 0, setConfigData, index, 2);
			index = index + 2;
		} else {
			index = index + 1;
		}

		if (isFileID2) {
			setConfigData[index++] = configuration.getSecondFileOldNumber();
			setConfigData[index] = configuration.getSecondFileNewNumber();
			if (isFileID1) {
				index = index + 1;
				byte[] reverse = CustomModules.getUtility().reverseBytes(configuration.getSecondFileNewID());
				System.arraycopy(reverse, 0, setConfigData, index, 2);
			}
		}

		return setConfigData;
	}

	/**
	 * Generates SetConfiguration data for the Set Value File Configuration
	 * command of the MIFARE Plus card
	 * 
	 * @param configuration
	 *        the configuration settings of the value file
	 * 
	 * @return the generated data
	 */
	public static byte[] generateSetConfigDataForValueFile(final ValueFileConfigurationStructure configuration) {

		byte[] setConfigData = null;

		ParameterValidator.validate(configuration);

		byte fileNumberByte = (byte) configuration.getFileNumber();
		byte[] lowerLimitBytes = CustomModules.getUtility().intToBytes(configuration.getLowerLimit(), 4);
		byte[] upperLimitBytes = CustomModules.getUtility().intToBytes(configuration.getUpperLimit(), 4);
		byte[] valueBytes = CustomModules.getUtility().intToBytes(configuration.getValue(), 4);
		byte limitedCreditOption = 0;
		boolean setFreeCheck = configuration.isSetFreeAccessToGetValueCommand();
		boolean setCreditCheck = configuration.isEnableLimitedCreditCommand();

		if (setFreeCheck && setCreditCheck) {
			limitedCreditOption = 3;
		} else if (!setFreeCheck && setCreditCheck) {
			limitedCreditOption = 1;
		} else if (setFreeCheck && !setCreditCheck) {
			limitedCreditOption = 2;
		}

		int index = 0;
		setConfigData = new byte[15];

		setConfigData[index++] = 9;
		setConfigData[index++] = fileNumberByte;
		System.arraycopy(lowerLimitBytes, 0, setConfigData, index, 4);
		index = index + 4;
		System.arraycopy(upperLimitBytes, 0, setConfigData, index, 4);
		index = index + 4;
		System.arraycopy(valueBytes, 0, setConfigData, index, 4);
		index = index + 4;
		setConfigData[index] = limitedCreditOption;

		return setConfigData;
	}

	/**
	 * Generates SetConfiguration data for the PICC Configuration command of
	 * the MIFARE Plus card
	 * 
	 * @param isSL1WithRandomID
	 *        the enable/disable flag for the Random ID support
	 * @param type
	 *        the type of the Random ID
	 * @return the generated data
	 */
	public static byte[] generatePICCConfiguration(boolean isSL1WithRandomID, MFPCard.RandomIDType type) {

		byte[] authOByte = null;

		int configParameter = 0;

		if (isSL1WithRandomID && (type == null)) {
			throw new UsageException(messages[1]);
		}

		if (isSL1WithRandomID) {
			switch (type) {
			case ISOCompliantRandomID:
				configParameter = 2;
				break;
			case LegacyRandomID:
				configParameter = 0x22;

				break;
			default:
				break;
			}
		}

		authOByte = new byte[2];
		authOByte[0] = (byte) 0x00;
		authOByte[1] = (byte) configParameter;

		return authOByte;
	}

	/**
	 * Generates SetConfiguration data for the Secure Messaging Configuration
	 * command of the MIFARE Plus card
	 * 
	 * @param srdEnabled
	 *        the SRD enable/disable flag
	 * 
	 * @return the generated data
	 */
	public static byte[] generateSecureMessagingConfig(boolean srdEnabled) {
		byte[] flagsArray = null;

		if (srdEnabled) {
			flagsArray = new byte[2];
			flagsArray[0] = 0x00;
			flagsArray[1] = 0x04;
		} else {
			flagsArray = new byte[2];
			flagsArray[0] = 0x00;
			flagsArray[1] = 0x00;
		}
		return CustomModules.getUtility().append((byte) 4, flagsArray);
	}

	/**
	 * Generates SetConfiguration data for the Failed Authentication Counter
	 * Configuration command of the MIFARE Plus card
	 * 
	 * @param isAutoReset
	 *        the auto-reset flag
	 * @param maxAttempt
	 *        the maximum number of failed attempts
	 * @param resetInterval
	 *        the auto-reset interval
	 * 
	 * @return the generated data
	 */
	public static byte[] generateFailedAuthenticationCounterConfig(boolean isAutoReset, int maxAttempt,
			int resetInterval) {
		int autoResetFlag = 0;
		byte[] maxAttemptBytes = null;
		byte[] reserveIntervalBytes = null;

		ParameterValidator.validate(isAutoReset, maxAttempt, resetInterval);

		maxAttemptBytes = CustomModules.getUtility().intToBytes(maxAttempt, 2);

		reserveIntervalBytes = CustomModules.getUtility().intToBytes(resetInterval, 2);

		autoResetFlag = isAutoReset ? 1 : 0;

		byte[] buffer = new byte[6];
		int index = 0;

		buffer[index++] = 10;
		buffer[index++] = (byte) autoResetFlag;
		System.arraycopy(maxAttemptBytes, 0, buffer, index, 2);
		index = index + 2;
		System.arraycopy(reserveIntervalBytes, 0, buffer, index, 2);

		return buffer;
	}

	/**
	 * Generates SetConfiguration data for the Hardware Configuration command of
	 * the MIFARE Plus card
	 * 
	 * @param option
	 *        the hardware configuration option
	 * 
	 * @return the generated data
	 */
	public static byte[] generateHardwareConfigData(MFPCard.HardwareOption option) {
		byte hardwareConfigByte = 0;

		switch (option) {
		case StandardBackModulation:
			hardwareConfigByte = 0x00;
			break;
		case StrongBackModulation:
			hardwareConfigByte = 0x01;
			break;
		default:
			break;
		}

		return new byte[] { (byte) 0x0B, (byte) hardwareConfigByte };
	}

	/**
	 * Generates SetConfiguration data for the Capability Data Configuration
	 * command of the MIFARE Plus card
	 * 
	 * @param value
	 *        the enable/disable flag
	 * @param byteAddressable
	 *        the two bytes placed at the end of the data
	 * 
	 * @return the generated data
	 */
	public static byte[] generateCapabilityDataConfig(boolean value, byte byteAddressable[]) {

		byte[] response = new byte[11];
		response[0] = (byte) 5; // Command
								// Byte

		if (value == true) {
			response[5] = 0x02;
		}

		response[9] = byteAddressable[0];
		response[10] = byteAddressable[1];

		return response;
	}

	/**
	 * Generates SetConfiguration data for the Tag Tamper Configuration command
	 * of the MIFARE Plus card
	 * 
	 * @param tamperTriggered
	 *        the enable/disable flag
	 * @param tamperMode
	 *        the tamper mode
	 * 
	 * @return the generated data
	 */
	public static byte[] generateTagTamperConfigData(boolean tamperTriggered, byte tamperMode) {

		int count = 3;
		// Data Buffer
		byte[] response = new byte[count];

		response[0] = (byte) 7; // Command Byte

		if (tamperTriggered == true) {
			response[1] = 0x01;
		}

		response[2] = tamperMode;

		return response;
	}

	private static final String[] messages;

	static {
		// Decodes the message strings
		String[] ss = new String[2];
		int index = 0;
		String encoded = "";
		int stage = -1;

		while (true) {
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 90;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 48;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			String decoded = new String(chars).intern();
			ss[index] = decoded;
			if (stage == 0) {
				break;
			}
			index = 1;
			encoded = "";
			stage = 0;
		}
		messages = ss;
	}
}

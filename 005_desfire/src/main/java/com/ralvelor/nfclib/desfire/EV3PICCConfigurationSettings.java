/*
 * Builds the byte payload for one PICC configuration option, adding to the EV2 settings a legacy
 * random ID flag, a fourth PCD capability byte, a virtual card type identifier and an ATQA.
 * Setters store their values and set the inherited header, and toByteArray switches on that header
 * to pick which option is encoded, so the last header-setting call decides the output. A header
 * with no matching case, or header 6 with none of its sources set, makes toByteArray return null.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.VirtualCardTypeIdentifier;
import com.ralvelor.nfclib.exceptions.UsageException;

public class EV3PICCConfigurationSettings extends EV2PICCConfigurationSettings {

	/**
	 * Adds bit 0x20 to the header 0 byte, and only when random ID is also enabled.
	 */
	boolean useLegacyRandomID;

	/** extra pcd capability option for EV3 **/
	byte pcdCapabilityExtra;

	/** virtual card type identifier **/
	byte vcTypeId;

	byte[] atqa;

	private static final String[] errorMessages = { "", "" };

	/**
	 * The array is kept by reference; toByteArray later needs exactly two bytes and throws
	 * UsageException otherwise, or NullPointerException if it is null.
	 */
	public void setATQA(byte[] atqa) {
		this.atqa = atqa;
		this.header = 12;
	}

	/**
	 * Random ID must already be enabled, or UsageException is thrown before any field changes;
	 * after that, header 0 is selected.
	 */
	public void setUseLegacyRandomID(boolean useLegacyRandomID) {
		if (!randomIdEnabled) {
			throw new UsageException(errorMessages[0]);
		}
		this.useLegacyRandomID = useLegacyRandomID;
		this.header = 0;
	}

	/**
	 * Use this method to set PCD capabilities
	 * 
	 * @param capabilityInformation1
	 * @param capabilityInformation2
	 * @param capabilityInformation3
	 * @param capabilityInformation4
	 */
	public void setPCDCap(byte capabilityInformation1,
			byte capabilityInformation2, byte capabilityInformation3,
			byte capabilityInformation4) {
		// The first three bytes go to the EV2 handling; only the fourth is kept here, and header 5
		// encodes it at index 6.
		super.setPCDCap(capabilityInformation1, capabilityInformation2,
				capabilityInformation3);
		this.pcdCapabilityExtra = capabilityInformation4;
	}

	/**
	 * Use this method to set virtual card type identifier
	 * 
	 * @param identifier
	 */
	public void setVCTypeIdentifier(VirtualCardTypeIdentifier identifier) {
		this.vcTypeId = identifier.getValue();
		this.header = 5;
	}

	@Override
	byte[] toByteArray() {
		byte[] toReturn = null;

		switch (header) {
		case 0:
			// Flags are ORed into one byte: for example, virtual card plus random ID with legacy
			// on gives 0x08|0x02|0x20 = 0x2A, so the output is {0x00, 0x2A}.
			byte initData = 0;
			if (this.virtualCardConfigurationEnabled) {
				initData = (byte) ((initData) | 0x08);
			}
			if (this.picConfigurationEnabled) {
				initData = (byte) ((initData) | 0x04);
			}

			if (this.randomIdEnabled) {
				initData = (byte) ((initData) | 0x02);
				if (this.useLegacyRandomID) {
					initData = (byte) ((initData) | 0x20);
				}
			}

			if (this.configurationBit0Enabled) {
				initData = (byte) ((initData) | 0x01);
			}

			toReturn = new byte[] { this.header, initData };
			break;
		case 3:
			toReturn = new byte[] { this.header, this.sakFirstByte,
					sakSecondByte };
			break;
		case 1:
			// Header, then dataBlock from index 1, then the trailer at index 25; a shorter
			// dataBlock leaves zeros, and one longer than 24 bytes throws
			// ArrayIndexOutOfBoundsException.
			toReturn = new byte[26];
			toReturn[0] = this.header;
			for (int i = 1; i <= dataBlock.length; i++) {
				toReturn[i] = dataBlock[i - 1];
			}
			toReturn[25] = dataTrailer;
			break;
		case 2:
			toReturn = new byte[this.extraBytes.length + 1];
			toReturn[0] = this.header;
			for (int i = 1; i <= this.extraBytes.length; i++) {
				toReturn[i] = this.extraBytes[i - 1];
			}
			break;
		case 12: // EV3 - ATQA
			if (atqa.length == 2) {
				toReturn = new byte[3];
				toReturn[0] = this.header;
				for (int i = 1; i <= atqa.length; i++) {
					toReturn[i] = atqa[i - 1];
				}
			} else {
				throw new UsageException(errorMessages[1]);
			}
			break;
		case 4:
			byte securityData = 0;
			if (this.secureMessagingFlag1) {
				securityData = (byte) ((securityData) | 0x04);
			}
			if (this.secureMessagingFlag2) {
				securityData = (byte) ((securityData) | 0x02);
			}
			if (this.secureMessagingFlag3) {
				securityData = (byte) ((securityData) | 0x01);
			}

			// Index 1 stays zero, and the flag bits 0x04, 0x02 and 0x01 land at index 2.
			toReturn = new byte[3];
			toReturn[0] = this.header;
			toReturn[2] = securityData;
			break;
		case 5:
			// Fixed 11 bytes; indices 1, 3, 5, 7 and 8 stay zero.
			toReturn = new byte[11];
			toReturn[0] = this.header;
			toReturn[2] = vcTypeId;
			toReturn[4] = pcdCapability1;
			toReturn[6] = pcdCapabilityExtra; // EV3 feature
			toReturn[9] = pcdCapability2;
			toReturn[10] = pcdCapability3;
			break;
		case 6:
			// Sources are tried in order: vcIdentifier, then isoDfName, then the MI smart pair,
			// and for the pair only the second array is copied, with its length at index 1.
			if (this.vcIdentifier != null) {
				toReturn = new byte[18];
				toReturn[0] = this.header;
				toReturn[1] = (byte) this.vcIdentifier.length;
				System.arraycopy(this.vcIdentifier, 0, toReturn, 2,
						this.vcIdentifier.length);
			} else if (this.isoDfName != null) {
				toReturn = new byte[18];
				toReturn[0] = this.header;
				toReturn[1] = (byte) this.isoDfName.length;
				System.arraycopy(this.isoDfName, 0, toReturn, 2,
						this.isoDfName.length);
			} else if (miSmartFirstBytes != null
					&& miSmartSecondBytes != null) {
				toReturn = new byte[26];
				toReturn[0] = this.header;
				toReturn[1] = (byte) this.miSmartSecondBytes.length;
				System.arraycopy(this.miSmartSecondBytes, 0, toReturn, 2,
						this.miSmartSecondBytes.length);
			}
			break;
		}
		return toReturn;
	}
}

/*
 * Builds request frames for ICODE password, EAS and inventory-page commands and hands each one to
 * the inherited transceive method as a command code, a flag byte and a payload. The password
 * methods share one layout: a one-byte password identifier (0x10, 0x08 or 0x04) followed by the
 * password bytes. Set uses 0xB3, write uses 0xB4 and lock uses 0xB5, where lock sends the
 * identifier alone. The two inventory reads build the same optional AFI, mask-length and mask
 * prefix and differ only in command code and in the names of the two trailing bytes.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

abstract class ICodeLCommon extends ICodeTransceiver implements ICodeLCommands {
	public ICodeLCommon(CustomModules module) {
		super(module);
	}

	/**
	 * The bytes are copied exactly as given after identifier 0x10, so any XOR the parameter name
	 * implies is done by the caller. A four-byte value gives a five-byte payload.
	 */
	public void setPasswordEASAFI(byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"setPasswordEasAfi xorPassword: [hidden]");
		byte[] command = new byte[xorPassword.length + 1];
		command[0] = (byte) 0x10;
		System.arraycopy(xorPassword, 0, command, 1, xorPassword.length);
		transceive((byte) 0xB3, (byte) 0x20, command);
	}

	public void setPasswordDestroy(byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"setPasswordDestroy xorPassword: [hidden]");
		byte[] command = new byte[xorPassword.length + 1];
		command[0] = (byte) 0x08;
		System.arraycopy(xorPassword, 0, command, 1, xorPassword.length);
		transceive((byte) 0xB3, (byte) 0x20, command);

	}

	public void setPasswordPrivacy(byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"setPasswordPrivacy xorPassword: [hidden]");
		byte[] command = new byte[xorPassword.length + 1];
		command[0] = (byte) 0x04;
		System.arraycopy(xorPassword, 0, command, 1, xorPassword.length);
		transceive((byte) 0xB3, (byte) 0x20, command);

	}

	/**
	 * Uses the same layout and the same identifier 0x10 as setPasswordEASAFI and
	 * lockPasswordEASAFI, but sends it under command 0xB4.
	 */
	public void writePasswordEASAFI(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"writePasswordEasAfi password: [hidden]");

		byte[] command = new byte[password.length + 1];

		command[0] = (byte) 0x10; // EAS-AFI password address
		System.arraycopy(password, 0, command, 1, password.length);
		transceive((byte) 0xB4, (byte) 0x20, command);

	}

	public void writePasswordDestroy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"writePasswordDestroy password: [hidden]");

		byte[] command = new byte[password.length + 1];

		command[0] = (byte) 0x08; // DESTROY
		System.arraycopy(password, 0, command, 1, password.length);
		transceive((byte) 0xB4, (byte) 0x20, command);
	}

	public void writePasswordPrivacy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"writePasswordPrivacy password: [hidden]");

		byte[] command = new byte[password.length + 1];

		command[0] = (byte) 0x04; // PRIVACY
		System.arraycopy(password, 0, command, 1, password.length);
		transceive((byte) 0xB4, (byte) 0x20, command);
	}

	/**
	 * The lock payload is only the identifier byte, so the three lock methods send the one-byte
	 * payloads 0x10, 0x08 and 0x04 under 0xB5 and ignore the response.
	 */
	public void lockPasswordEASAFI() {
		transceive((byte) 0xB5, (byte) 0x20, new byte[] { (byte) 0x10 });
	}

	public void lockPasswordDestroy() {
		transceive((byte) 0xB5, (byte) 0x20, new byte[] { (byte) 0x08 });
	}

	public void lockPasswordPrivacy() {
		transceive((byte) 0xB5, (byte) 0x20, new byte[] { (byte) 0x04 });
	}

	/**
	 * Passes data through as the whole payload and returns whatever transceive returns. Unlike the
	 * password methods, the bytes are written to the debug log in full.
	 */
	public byte[] writeEASId(byte[] data) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"writeEasId easId: " + CustomModules.getUtility().dumpBytes(data));

		return transceive((byte) 0xA7, (byte) 0x20, data);
	}

	public byte[] inventoryPageRead(byte reqFlags, byte afi, byte pageNo, byte pageCount,
			byte parlength, byte[] parameter) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				"ICodeLCommon",
				"inventoryPageRead flags: " + reqFlags + "afi: " + afi
						+ "firstBlockNo: " + pageNo + "noOfBlocks: "
						+ pageCount + "masklength: " + parlength
						+ "maskValue: "
						+ CustomModules.getUtility().dumpBytes(parameter));

		reqFlags = (byte) (reqFlags | (byte) 0x04); // Anticollision mode
		boolean afibits = false;
		if ((reqFlags & (byte) 0x10) != 0)
			afibits = true;// Defines the Presence of parameter AFI
		int maskLength = 0;
		// maskLength comes from parameter.length, not from parlength. So parlength is sent as the
		// length byte, while the number of mask bytes copied is set by the array.
		if (null != parameter && parlength > 0)
			maskLength = parameter.length;

		// Space is one byte for the mask length plus the mask bytes, plus one more when afi is
		// present. The mask bytes (parameter.length of them) count only when parlength is positive.
		int len = maskLength + 1;
		if (afibits == true)
			len += 1;

		// Example: flags 0x10, afi 0x07, parlength 8 and parameter {0xAB} turn the flags into
		// 0x14, give maskLength 1 and an array of length 3 holding {0x07, 0x08, 0xAB}. Appending
		// {pageNo, pageCount} then gives a five-byte payload sent under 0xB0.
		byte[] maskNoAfi = new byte[len];
		if (afibits == true) {
			maskNoAfi[0] = afi;
			// From here on len is reused as the write position: 1 after the AFI byte, 0 otherwise.
			len = 1;
		} else
			len = 0;
		//parlength is also present in command
		if (parlength > 0) {
			// Only a positive parlength writes the length and mask. As a byte, 0xFF is negative,
			// so it skips this block too and only a zero length byte is sent. With a positive
			// parlength, parameter must not be null.
			maskNoAfi[len] = parlength;
			System.arraycopy(parameter, 0, maskNoAfi, len + 1, maskLength);
		}
		byte[] inventoryPageReadCmd = { pageNo, pageCount };

		return transceive((byte) 0xB0, reqFlags, CustomModules
				.getUtility().append(maskNoAfi, inventoryPageReadCmd));
	}

	/**
	 * Frames the request exactly as inventoryPageRead does, with firstBlockNo and noOfBlocks as
	 * the trailing two bytes, but sends command 0xB1.
	 */
	public byte[] fastInventoryPageRead(byte reqFlags, byte afi, byte firstBlockNo,
			byte noOfBlocks, byte parlength, byte[] parameter) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				"ICodeLCommon",
				"fastinventoryPageRead flags: " + reqFlags + "afi: " + afi
						+ "firstBlockNo: " + firstBlockNo + "noOfBlocks: "
						+ noOfBlocks + "masklength: " + parlength
						+ "maskValue: "
						+ CustomModules.getUtility().dumpBytes(parameter));

		reqFlags = (byte) (reqFlags | (byte) 0x04); // Anticollision mode
		boolean afibits = false;
		if ((reqFlags & (byte) 0x10) != 0)
			afibits = true;// Defines the Presence of parameter AFI
		int maskLength = 0;
		if (null != parameter && parlength > 0)
			maskLength = parameter.length;

		int len = maskLength + 1;
		if (afibits == true)
			len += 1;

		byte[] maskNoAfi = new byte[len];
		if (afibits == true) {
			maskNoAfi[0] = afi;
			len = 1;
		} else
			len = 0;
		//parlength is also present in command
		if (parlength > 0) {
			maskNoAfi[len] = parlength;
			System.arraycopy(parameter, 0, maskNoAfi, len + 1, maskLength);
		}
		byte[] blockRead = { firstBlockNo, noOfBlocks };

		return transceive((byte) 0xB1, reqFlags, CustomModules
				.getUtility().append(maskNoAfi, blockRead));
	}

	/**
	 * cardtype and easId are sent only when the 0x40 option bit is set; otherwise the payload is
	 * empty and both are ignored. 0x20 is always ORed in, so flags 0x40 go out as 0x60.
	 */
	public byte[] easAlarm(byte flags, byte cardtype, byte easId[])
	{
		byte[] data = new byte[0];
		if((flags & (byte)0x40)!=0) /*if the option flag is set, cardtype and easId are sent*/
		{
			data = CustomModules.getUtility().append(cardtype, easId);
		}
		return transceive((byte)0xA5, (byte)(0x20 | flags), data);
	}    
}

package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * ICODE SLIX-S: the S commands, with destroy and privacy under their XOR passwords.
 */
public class ICodeSLIXS extends ICodeSCommon implements IICodeSLIXS {

	ICodeSLIXS(CustomModules customModules) {
		super(customModules);

		cardType = CardType.ICodeSLIXS;
		blockSize = 4;
		// SLIX-S memory is 40 blocks of 4 bytes, 160 bytes in all.
		numBlocks = 40;
	}

	/**
	 * PASSWORD PROTECT AFI (0xA6 with the option flag set).
	 *
	 * @return response from the tag
	 */
	@Override
	public byte[] passwordProtectAFI() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIXS", "passwordProtectAfi");
		return transceive((byte) 0xA6, (byte) 0x60, new byte[0]);
	}

	/**
	 * DESTROY (0xB9).
	 *
	 * @param password
	 *            the Destroy password XORed with the doubled random number
	 * @return response from the tag
	 */
	@Override
	public byte[] destroy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIXS", "destroy");
		return transceive((byte) 0xB9, (byte) 0x20, password);
	}

	/**
	 * ENABLE PRIVACY (0xBA).
	 *
	 * @param password
	 *            the Privacy password XORed with the doubled random number
	 * @return response from the tag
	 */
	@Override
	public byte[] enablePrivacy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.INFO, "ICodeSLIXS", "enablePrivacy");
		return transceive((byte) 0xBA, (byte) 0x20, password);
	}
}

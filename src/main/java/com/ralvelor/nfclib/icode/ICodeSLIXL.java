package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * ICODE SLIX-L: the L commands, with destroy and privacy under their XOR passwords.
 */
public class ICodeSLIXL extends ICodeLCommon implements IICodeSLIXL {

	ICodeSLIXL(CustomModules customModules) {
		super(customModules);

		cardType = CardType.ICodeSLIXL;
		blockSize = 4;
		// SLIX-L memory is 8 blocks of 4 bytes.
		numBlocks = 8;
	}

	/**
	 * PASSWORD PROTECT AFI (0xA6 with the option flag set).
	 *
	 * @return response from the tag
	 */
	@Override
	public byte[] passwordProtectAfi() {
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
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIXL", "destroy");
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
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIXL", "enablePrivacy");
		return transceive((byte) 0xBA, (byte) 0x20, password);
	}
}

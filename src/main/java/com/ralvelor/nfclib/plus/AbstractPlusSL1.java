/*
 * Runs the card side of an SL1 MIFARE Plus link and can raise it to ISO 14443-4 framing. It holds
 * the Plus command bytes, a table that turns status bytes into messages for exception text, and
 * AES ECB and CBC ciphers taken from the crypto module. Calling exchangeEmpty sends an empty frame
 * and sets layer4Started. After that, transceive prefixes each command with an alternating
 * one-byte header and strips the first byte of each reply. Before it, commands pass through
 * unchanged. switchToSL3 chains a reader reconnect, that empty exchange, authentication with the
 * switch key and a second reconnect.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

abstract class AbstractPlusSL1 extends PlusBaseCard {

	/**
	 * First byte of the four-byte probe that isCardPlus builds.
	 */
	private byte plusCmdCode = (byte) 0x70;
	byte cmdReadCode = (byte) 0x7A;
	byte cmdWriteCode = (byte) 0x72;
	ICryptoGram cbcCrypto = null;
	private ICryptoGram ecbCrypto = null;

	private static byte nak1Code = 0x01;

	private static byte nak4Code = 0x04;

	private static byte nak5Code = 0x05;

	private static byte ackIso3Code = 0x0A;

	static byte ackIso4Code = (byte) 0x90;

	private static byte authErrorCode = 0x06;

	private static byte commandOverflowCode = 0x07;

	private static byte macErrorCode = 0x08;

	private static byte blockNumberErrorCode = 0x09;

	private static byte extensionErrorCode = 0x0A;

	private static byte invalidCommandCode = 0x0B;

	private static byte formatErrorCode = 0x0C;

	private static byte genericErrorCode = 0x0F;

	static int blockSizeLimit = 16;

	/**
	 * Keyed by the first status byte of a reply and used only to word exception messages; a byte
	 * missing from the table yields null, so the text reads "Response : null". ackIso3Code and
	 * extensionErrorCode share 0x0A, and the later put wins, so 0x0A maps to "Extension Error".
	 */
	static Map<Byte, String> statusMessages;

	static
	{
		statusMessages = new HashMap<Byte, String>();
		statusMessages.put((byte) 0x00, "Not Acknowledge 0");
		statusMessages.put(nak1Code, "Not Acknowledge 1");
		statusMessages.put(nak4Code, "Not Acknowledge 4");
		statusMessages.put(nak5Code, "Not Acknowledge 5");
		statusMessages.put(ackIso3Code, "Acknowledge ISO3");
		statusMessages.put(ackIso4Code, "Acknowledge ISO4");
		statusMessages.put(authErrorCode, "Authentication Error");
		statusMessages.put(commandOverflowCode, "Command Overflow Error");
		statusMessages.put(macErrorCode, "MAC Error");
		statusMessages.put(blockNumberErrorCode, "Blocknumber Error");
		statusMessages.put(extensionErrorCode, "Extension Error");
		statusMessages.put(invalidCommandCode, "Invalid Command Error");
		statusMessages.put(formatErrorCode, "Format Error");
		statusMessages.put(genericErrorCode, "Generic Error");
	}

	CustomModules modules;

	public AbstractPlusSL1(CustomModules modules) {
		super(modules);
		this.modules = modules;
		// Both ciphers are fetched once here and reused by every later call on this instance.
		this.ecbCrypto = this.modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
		this.cbcCrypto = this.modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
	}

	// Switches the card to security level 3 using the given switch key,
	// reconnecting the reader before and after the switch.
	public void switchToSL3(IKeyData mifareKeyData) {

		if (mifareKeyData == null) {
			throw new UsageException("Security level switch key[securityLevelSwitchKey] cannot be null");
		}

		// The link is closed and reopened before the empty exchange, and again after
		// authentication, so commands after the switch use a new connection.
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();

		byte[] response = null;

		// A null or zero-length reply to the empty frame stops the switch before any
		// authentication is attempted.
		if ((response = exchangeEmpty()) == null || response.length == 0) {
			throw new PICCException("Failed to activate ISO-14443-4");
		}

		authenticate(true, mifareKeyData, 0x9003, null);

		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
	}

	public byte[] exchangeEmpty() {

		byte[] cmd = {};
		byte[] response = modules.getTransceive().apduExchange(cmd);
		// Set once the exchange returns, whatever the reply; if apduExchange throws, the flag
		// keeps its old value.
		layer4Started = true;
		return response;
	}

	/**
	 * Starts false, so the first framed command gets header 0x02, the next 0x03, then 0x02 again;
	 * the bit is shared by every transceive call on this instance.
	 */
	private boolean toggleBit = false;

	/**
	 * Sends the Plus version command; a response longer than two bytes
	 * identifies a Plus card.
	 */
	@Override
	public boolean isCardPlus() {

		byte[] response = null;
		
		byte[] cmdVersion = { plusCmdCode,(byte) 0x00, (byte) 0x80, (byte) 0x00 };

		try {
			response = modules.getTransceive().apduExchange(cmdVersion);
		} catch (Exception e) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "AbstractPlusSL1", e.getMessage(), e);
		}
		// A null reply, including one left null because the exchange threw and was logged, means
		// not a Plus card.
		if (null == response) {
			return false;
		}else if (response.length > 2) {
			try {
				response = modules.getTransceive().apduExchange(new byte[] { (byte) 0x78 });
				if (response[0] != ackIso4Code) {
					
					throw new PICCException("Response : " + statusMessages.get(response[0]));
				}
			} catch (PICCException e) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "AbstractPlusSL1", e.getMessage(), e);
			} catch (Exception e) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "AbstractPlusSL1", e.getMessage(), e);
			}
			return true;
		}
		return false;
	}

	boolean layer4Started = false;

	@Override
	byte[] transceive(byte[] command) {

		byte[] response = null;

		if (layer4Started) {
			// Layer 4 frames carry an alternating block header (0x02/0x03)
			byte[] header = null;
			if (toggleBit) {
				header = new byte[] { (byte) 0x03 };
				toggleBit = false;
			} else {
				header = new byte[] { (byte) 0x02 };
				toggleBit = true;
			}

			// Example: on the first framed call, command {0x30, 0x04} goes out as {0x02, 0x30,
			// 0x04}.
			byte[] framedCommand = CustomModules.getUtility().append(new byte[][] { header, command });

			modules.getLogger().log(ILogger.LogLevel.DEBUG, "AbstractPlusSL1", CustomModules.getUtility().dumpBytes(framedCommand));
			byte[] retData = customModules.getTransceive().apduExchange(framedCommand);

			modules.getLogger().log(ILogger.LogLevel.DEBUG, "AbstractPlusSL1", CustomModules.getUtility().dumpBytes(retData));

			// Drops the first reply byte so callers get only the payload; a one-byte reply yields
			// an empty array.
			response = Arrays.copyOfRange(retData, 1, retData.length);
		}else {
			response = customModules.getTransceive().apduExchange(command);
		}
		return response;
	}
}

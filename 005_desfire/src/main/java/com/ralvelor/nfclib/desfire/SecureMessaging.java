/*
 * Applies secure messaging to APDU exchanges. encipherCommunicationData pads and encrypts the
 * command's response field when the mode is Encrypted, then appends a truncated MAC.
 * decipherCommunicationData validates the status word, checks the trailing 8-byte MAC of a card
 * response and decrypts the payload when required. Both directions MAC over a header byte, the
 * session's 2-byte counter, the session data and the message bytes, keyed from the shared
 * SessionKeys. Encryption and decryption share a separate block counter held in this object, so
 * the order of those calls fixes the counter value each one uses.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class SecureMessaging implements CommunicationCipher {

	private final SessionKeys session;
	private final ICryptoGram cryptoGram;
	private final ILogger logger;
	/**
	 * Block counter for encryption and decryption, separate from the session counter used in MACs;
	 * it starts at 0, crypt advances it and setCounter overwrites it.
	 */
	private int counter;
	/**
	 * Message texts for the log calls, indexed by position and built once by the static block.
	 */
	private static final String[] strings;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", ""
		};
		String[] ds = new String[29];
		for (int i = 0; i < encoded.length; i++) {
			ds[i] = decode(encoded[i]);
		}
		strings = ds;
	}

	/**
	 * Returns a string of the same length in which each char is XORed with one of five keys chosen
	 * by its position modulo 5; the result is interned.
	 */
	private static String decode(final String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 28;
					break;
				case 1:
					key = 29;
					break;
				case 2:
					key = 16;
					break;
				case 3:
					key = 88;
					break;
				default:
					key = 76;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The block counter starts at 0 and the logger comes from the shared holder.
	 */
	SecureMessaging(final SessionKeys session, final ICryptoGram cryptoGram) {
		this.session = session;
		this.cryptoGram = cryptoGram;
		this.logger = DesfireLoggerHolder.getInstance().getLogger();
		this.counter = 0;
	}

	@Override
	public SecureApduCommand encipherCommunicationData(final SecureApduCommand secureApduCommand) {
		log(SecureMessaging.strings[19]);
		log(SecureMessaging.strings[17] + this.session);
		// A null command returns null without advancing the session counter.
		if (secureApduCommand == null) {
			log(SecureMessaging.strings[24]);
			return null;
		}
		log(SecureMessaging.strings[26] + this.session.getCounter() + SecureMessaging.strings[28] + secureApduCommand.getCommandCommunicationMode());
		switch (secureApduCommand.getCommandCommunicationMode()) {
			case Encrypted: {
				if (secureApduCommand.getResponse() != null) {
					log(SecureMessaging.strings[20] + CustomModules.getUtility().byteToHexString(secureApduCommand.getResponse()));
					byte[] array = secureApduCommand.getResponse();
					byte[] array2;
					// The padding call's last argument depends on whether the response already
					// fills whole blocks; what each value means is up to ICryptoGram.
					if (array.length % this.cryptoGram.getBlockSize() == 0) {
						array2 = this.cryptoGram.addPadding(secureApduCommand.getResponse(), ICryptoGram.PaddingMethod.METHOD2, 1);
					} else {
						array2 = this.cryptoGram.addPadding(secureApduCommand.getResponse(), ICryptoGram.PaddingMethod.METHOD2, 0);
					}
					log(SecureMessaging.strings[23] + CustomModules.getUtility().byteToHexString(array2));
					final byte[] encrypted = this.encrypt(array2);
					log(SecureMessaging.strings[18] + CustomModules.getUtility().byteToHexString(encrypted));
					secureApduCommand.setResponse(encrypted);
				} else {
					log(SecureMessaging.strings[21]);
				}
				// Encrypted data is MACed as well
			}
			// The MAC input is INS, the session counter as 2 bytes, the session data, the command
			// data and the response, which is already encrypted when control falls through from
			// Encrypted; the 8-byte truncated MAC is then appended to the response.
			case MAC: {
				log(SecureMessaging.strings[25]);
				final byte[] ins = { secureApduCommand.getIns() };
				final byte[] array3 = CustomModules.getUtility().intToBytes(this.session.getCounter(), 2);
				final byte[] array4 = CustomModules.getUtility().append(new byte[][]{ins, array3, this.session.getData(), secureApduCommand.getData(), secureApduCommand.getResponse()});
				log(SecureMessaging.strings[27] + CustomModules.getUtility().byteToHexString(array4));
				final byte[] computeTruncatedMac = this.computeTruncatedMac(array4);
				log(SecureMessaging.strings[22] + CustomModules.getUtility().byteToHexString(computeTruncatedMac));
				final byte[] array5 = CustomModules.getUtility().append(new byte[][]{secureApduCommand.getResponse(), computeTruncatedMac});
				secureApduCommand.setResponse(array5);
				break;
			}
			default: {
				break;
			}
		}
		// Runs for every non-null command, including Plain and unmatched modes, so the session
		// counter advances once per enciphered command; deciphering never advances it.
		this.session.incrementCounter();
		return secureApduCommand;
	}

	@Override
	public ResponseStatus decipherCommunicationData(final SecureApduCommand secureApduCommand, final ResponseStatus responseStatus) {
		log(SecureMessaging.strings[4]);
		log(SecureMessaging.strings[3] + this.session);
		if (secureApduCommand == null || responseStatus == null) {
			log(SecureMessaging.strings[9]);
			return null;
		}
		// The status word is validated before any MAC work, whatever the mode.
		checkData(responseStatus.getStatusWord());
		log(SecureMessaging.strings[6] + secureApduCommand.getResponseCommunicationMode());
		final byte[] mac;
		switch (secureApduCommand.getResponseCommunicationMode()) {
			case Encrypted:
			case MAC: {
				final byte[] data = responseStatus.getData();
				// A response in a MAC-carrying mode must hold at least the 8-byte MAC; null or
				// shorter data is rejected.
				if (data == null || data.length < 8) {
					throw new SecurityException(SecureMessaging.strings[5]);
				}
				mac = Arrays.copyOfRange(responseStatus.getData(), responseStatus.getData().length - 8, responseStatus.getData().length);
				break;
			}
			case Plain: {
				return responseStatus;
			}
			default: {
				return responseStatus;
			}
		}
		log(SecureMessaging.strings[2] + CustomModules.getUtility().byteToHexString(mac));
		byte[] b3;
		if (responseStatus.getData().length > 8) {
			b3 = Arrays.copyOfRange(responseStatus.getData(), 0, responseStatus.getData().length - 8);
		} else {
			b3 = null;
		}
		log(SecureMessaging.strings[13] + CustomModules.getUtility().byteToHexString(b3));
		// The response MAC starts with SW2 instead of INS and uses the session counter as it
		// stands, because this method never increments it.
		final byte[] ins = { responseStatus.getSw2() };
		final byte[] bytes = CustomModules.getUtility().intToBytes(this.session.getCounter(), 2);
		final byte[] data5 = CustomModules.getUtility().append(new byte[][]{ins, bytes, this.session.getData(), b3});
		log(SecureMessaging.strings[1] + CustomModules.getUtility().byteToHexString(data5));
		final byte[] computeTruncatedMac = this.computeTruncatedMac(data5);
		log(SecureMessaging.strings[10] + CustomModules.getUtility().byteToHexString(computeTruncatedMac));
		if (!Arrays.equals(computeTruncatedMac, mac)) {
			throw new SecurityException(SecureMessaging.strings[8]);
		}
		// A response that holds only the MAC yields a status with null data.
		if (responseStatus.getData().length == 8) {
			return new ResponseStatus(null, responseStatus.getSw1(), responseStatus.getSw2());
		}
		final byte[] payload = Arrays.copyOfRange(responseStatus.getData(), 0, responseStatus.getData().length - 8);
		log(SecureMessaging.strings[11] + CustomModules.getUtility().byteToHexString(payload));
		// Only Encrypted responses are decrypted; in MAC mode the payload is returned as received,
		// minus the MAC.
		if (secureApduCommand.getResponseCommunicationMode() == MFPCard.CommunicationMode.Encrypted) {
			log(SecureMessaging.strings[0]);
			final byte[] decrypted = this.decrypt(payload);
			log(SecureMessaging.strings[12] + CustomModules.getUtility().byteToHexString(decrypted));
			return new ResponseStatus(decrypted, responseStatus.getSw1(), responseStatus.getSw2());
		}
		log(SecureMessaging.strings[7]);
		return new ResponseStatus(payload, responseStatus.getSw1(), responseStatus.getSw2());
	}

	private byte[] computeMac(final byte[] array) {
		return new CmacEngine(this.session.getMasterKeyLrp(), 0).doMac(array);
	}

	// Keeps the odd-indexed bytes of the full MAC
	private byte[] computeTruncatedMac(final byte[] array) {
		final byte[] computeMac = this.computeMac(array);
		int n = 1;
		int n2 = 0;
		// Copies bytes 1, 3, ..., 15 into positions 0 to 7 in place, so a 16-byte MAC b0..b15
		// becomes b1 b3 b5 b7 b9 b11 b13 b15; the full MAC must be at least 16 bytes long.
		while (n < 16) {
			computeMac[n2] = computeMac[n];
			n += 2;
			++n2;
		}
		return Arrays.copyOfRange(computeMac, 0, 8);
	}

	private byte[] encrypt(final byte[] array) {
		return this.crypt(array, true);
	}

	private byte[] decrypt(final byte[] array) {
		return this.crypt(array, false);
	}

	private byte[] crypt(final byte[] array, final boolean b) {
		final byte[] counterBytes = this.counterBytes();
		log(SecureMessaging.strings[14] + CustomModules.getUtility().byteToHexString(counterBytes));
		final CipherEngine cipherEngine = new CipherEngine(this.session.getMasterKeyLrp(), 1);
		try {
			final int n = array.length / 16;
			log(SecureMessaging.strings[15] + n);
			// The counter bytes are taken before this increment, so a 32-byte input with counter 0
			// is processed with counter 0 and leaves it at 2. Integer division means a 20-byte
			// input adds only 1. The increment happens even if the cipher then throws.
			this.counter += n;
			if (b) {
				return cipherEngine.doEnc(counterBytes, 8, array, false);
			}
			return cipherEngine.doDec(counterBytes, 8, array, false);
		}
		catch (Exception ex) {
			log(SecureMessaging.strings[16] + ex.getMessage());
			// Any cipher failure is rethrown wrapped in a SecurityException.
			throw new SecurityException(ex);
		}
	}

	private byte[] counterBytes() {
		// Returns the 4-byte form of counter in reversed byte order.
		return CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(this.counter, 4));
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	SecureMessaging setCounter(final int counter) {
		this.counter = counter;
		return this;
	}

	// Logging is disabled
	private void log(final String s) {
	}

	private static void checkData(final byte[] array) {
		ResponseValidator.validateResponse(array);
	}
}

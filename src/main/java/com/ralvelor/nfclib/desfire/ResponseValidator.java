/*
 * Checks a card response's status bytes and throws a length or PICC exception when they are not
 * accepted. The static initializer fills both error messages before any call: slot 0 prefixes the
 * hex dump in PICC errors, and slot 1 reports short responses. The DESFireEV3File control flag
 * picks between two checking paths.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;

class ResponseValidator {

	private static final String[] errorMessages;

	static void validateResponse(final byte[] response) {
		final boolean flagged = DESFireEV3File.EV3FileSettings.controlFlag != 0;
		int status;
		if (!flagged) {
			// Two bytes are required because the status is read from index 1, and null is rejected
			// here as a length error.
			if (response == null || response.length < 2) {
				throw new InvalidResponseLengthException(ResponseValidator.errorMessages[1]);
			}
			// the second status byte must be 0x00, 0xAF or 0x90
			status = response[1];
			if (status == 0 || status == -81) {
				return;
			}
			// Bytes are signed, so 0xAF is -81 and 0x90 is -112: {0x00, 0x90} passes, while {0x00,
			// 0x91} (-111) throws with the whole response in hex.
			if (status != -112) {
				throw new PICCException(ResponseValidator.errorMessages[0] + CustomModules.getUtility().byteToHexString(response));
			}
			return;
		}
		if (response.length != 2) {
			status = response[1];
		}
		else {
			status = response[0] & 0xFF;
		}
		if (status != -81) {
			throw new PICCException(ResponseValidator.errorMessages[0] + CustomModules.getUtility().byteToHexString(response));
		}
	}

	static {
		final String[] messages = new String[2];
		int index = 0;
		String encoded = "";
		int next = -1;
		decoding:
		while (true) {
			final int current = next;
			final char[] charArray = encoded.toCharArray();
			int position = 0;
			// decode the message with a rotating XOR key
			while (charArray.length > position) {
				final char ch = charArray[position];
				final int keyIndex = position % 5;
				char key = '\0';
				switch (keyIndex) {
				case 0: {
					key = '\u0019';
					break;
				}
				case 1: {
					key = '5';
					break;
				}
				case 2: {
					key = '\u0010';
					break;
				}
				case 3: {
					key = 'M';
					break;
				}
				default: {
					key = 'a';
					break;
				}
				}
				charArray[position] = (char)(ch ^ key);
				++position;
			}
			final String decoded = new String(charArray).intern();
			// The loop runs exactly twice: the first pass (next -1) fills slot 0 and sets next to
			// 0, and the second fills slot 1 and exits.
			switch (current) {
			default: {
				messages[index] = decoded;
				index = 1;
				encoded = "";
				next = 0;
				continue;
			}
			case 0: {
				messages[index] = decoded;
				break decoding;
			}
			}
		}
		errorMessages = messages;
	}
}

/*
 * Presents a SLIX-S tag on which every password, EAS, inventory-read, random-number and
 * page-protection command of the implemented interface is rejected. Construction wraps an existing
 * ICode and sets the SLIX-S type on both this object and the wrapped tag. Each overridden command
 * sends nothing and throws an unchecked RuntimeException whose message comes from a table that is
 * built once when the class loads. Which table entry a command uses is fixed in that command's
 * body, not derived from its position in the interface.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * <b>This class implements the unsupported commands for SLIX-S tag type.</b>
 * 
 */
class SlixSUnsupportedCommands extends ICodeTagBase implements IICodeSLIXS {

	/**
	 * Holds the error messages, decoded once during static initialisation; each command below
	 * picks its entry by a fixed index, so changing the order of entries changes which message a
	 * command reports.
	 */
	private static final String[] unsupportedMessages = new String[] {
		/* 00 */ decode(""), //$NON-NLS-1$
		/* 01 */ decode(""), //$NON-NLS-1$
		/* 02 */ decode(""), //$NON-NLS-1$
		/* 03 */ decode(""), //$NON-NLS-1$
		/* 04 */ decode(""), //$NON-NLS-1$
		/* 05 */ decode(""), //$NON-NLS-1$
		/* 06 */ decode(""), //$NON-NLS-1$
		/* 07 */ decode(""), //$NON-NLS-1$
		/* 08 */ decode(""), //$NON-NLS-1$
		/* 09 */ decode(""), //$NON-NLS-1$
		/* 10 */ decode(""), //$NON-NLS-1$
		/* 11 */ decode(""), //$NON-NLS-1$
		/* 12 */ decode(""), //$NON-NLS-1$
		/* 13 */ decode(""), //$NON-NLS-1$
		/* 14 */ decode(""), //$NON-NLS-1$
		/* 15 */ decode(""), //$NON-NLS-1$
		/* 16 */ decode(""), //$NON-NLS-1$
		/* 17 */ decode(""), //$NON-NLS-1$
		/* 18 */ decode(""), //$NON-NLS-1$
		/* 19 */ decode(""), //$NON-NLS-1$
		/* 20 */ decode(""), //$NON-NLS-1$
		/* 21 */ decode(""), //$NON-NLS-1$
		/* 22 */ decode(""), //$NON-NLS-1$
		/* 23 */ decode(""), //$NON-NLS-1$
		/* 24 */ decode(""), //$NON-NLS-1$
		/* 25 */ decode(""), //$NON-NLS-1$
		/* 26 */ decode(""), //$NON-NLS-1$
		/* 27 */ decode(""), //$NON-NLS-1$
	};

	/**
	 * Reverses the XOR masking (repeating 5-character key) applied to the
	 * stored messages.
	 */
	private static String decode(String encoded) {
		// toCharArray yields a separate array, so the caller's string is left unchanged while
		// chars are masked in place.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with the character position modulo 5, e.g. position 7 gives 7 % 5 = 2
			// and key 106, and position 5 wraps back to key 27; applying the same cycle twice
			// restores the input because XOR is its own inverse.
			switch (i % 5) {
			case 0:
				key = 27;
				break;
			case 1:
				key = 74;
				break;
			case 2:
				key = 106;
				break;
			case 3:
				key = 67;
				break;
			default:
				key = 21;
				break;
			}
			// The int result of XOR is cast back to char; since every key is below 128, only the
			// low seven bits can change.
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled instance, so equal decoded messages share one String object.
		return new String(chars).intern();
	}

	SlixSUnsupportedCommands(ICode mICodetag) {
		// The base class must be initialised first, so the tag type is assigned afterwards.
		super(mICodetag);
		tagType = ICode.Icodetype.SLIX_S;
		// Propagating the type keeps the wrapped tag's reported type in step with this wrapper.
		mICodetag.setmType(tagType);
	}

	@Override
	public void setPasswordEasAfi(byte[] newPasswd) throws IOException,
			SmartCardException {
		// RuntimeException is unchecked, so it is not covered by the declared throws clause;
		// callers that catch only IOException or SmartCardException will not catch it.
		throw new java.lang.RuntimeException(unsupportedMessages[6]);
	}

	@Override
	public void setPasswordDestroy(byte[] newPasswd) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[7]);
	}

	@Override
	public void setPasswordPrivacy(byte[] newPasswd) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[11]);
	}

	@Override
	public void setPasswordRead(byte[] newPasswd) throws IOException,
			SmartCardException {
		// The argument is never read; even a null password reaches the throw unchanged.
		throw new java.lang.RuntimeException(unsupportedMessages[27]);
	}

	@Override
	public void setPasswordWrite(byte[] newPasswd) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[18]);
	}

	@Override
	public void writePasswordRead(byte[] newPasswd) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[26]);
	}

	@Override
	public void writePasswordWrite(byte[] newPasswd) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[23]);
	}

	@Override
	public void lockPasswordRead() throws IOException, SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[17]);
	}

	@Override
	public void lockPasswordWrite() throws IOException, SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[15]);
	}

	@Override
	public void writePasswordEasAfi(byte[] newPasswd) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[9]);
	}

	@Override
	public void writePasswordDestroy(byte[] newPasswd) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[5]);
	}

	@Override
	public void writePasswordPrivacy(byte[] newPasswd) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[2]);
	}

	@Override
	public void lockPasswordEasAfi() throws IOException, SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[22]);
	}

	@Override
	public void lockPasswordDestroy() throws IOException, SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[4]);
	}

	@Override
	public void lockPasswordPrivacy() throws IOException, SmartCardException {
		// Uses entry 0; the indices are not in interface order, so check the table when adding or
		// moving a command.
		throw new java.lang.RuntimeException(unsupportedMessages[0]);
	}

	@Override
	public byte[] writeEasId(byte[] data) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[21]);
	}

	/**
	 * No parameter is validated or sent to the tag; the call fails before any radio exchange.
	 */
	@Override
	public byte[] inventoryPageRead(byte numPages, byte startPage, byte flags,
			byte numberToRead, byte afi, byte[] maskValue) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[8]);
	}

	@Override
	public byte[] fastinventoryPageRead(byte numPages, byte startPage,
			byte flags, byte numberToRead, byte afi, byte[] maskValue)
			throws IOException, SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[25]);
	}

	@Override
	public byte[] easAlarm(byte flags, byte alengthTx, byte[] ar1all)
			throws IOException, SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[24]);
	}

	@Override
	public void sixtyfourbitPasswordProtection() throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[13]);
	}

	@Override
	public void protectPage(byte pagenum, byte protection_level)
			throws IOException, SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[14]);
	}

	@Override
	public byte[] lockPageProtectionCondition(byte pagenum) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[10]);
	}

	@Override
	public byte[] getMultipleBlockProtectionStatus(int startBlock, int numPages)
			throws IOException, SmartCardException {
		// Rejected regardless of startBlock or numPages, so no range check applies here.
		throw new java.lang.RuntimeException(unsupportedMessages[20]);
	}

	@Override
	public byte[] getRandomNumber() throws IOException, SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[19]);
	}

	@Override
	public byte[] passwordProtectEas() throws IOException, SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[12]);
	}

	@Override
	public byte[] passwordProtectAfi() throws IOException, SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[16]);
	}

	@Override
	public byte[] destroy(byte[] newpassword) throws IOException,
			SmartCardException {
		// Like every command in this class, returns no response array and leaves the tag state
		// untouched.
		throw new java.lang.RuntimeException(unsupportedMessages[1]);
	}

	@Override
	public byte[] enablePrivacy(byte[] newpassword) throws IOException,
			SmartCardException {
		throw new java.lang.RuntimeException(unsupportedMessages[3]);
	}

}

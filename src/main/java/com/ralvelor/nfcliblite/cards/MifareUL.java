package com.ralvelor.nfcliblite.cards;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.Interface.AndroidApduHandler;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NfcAReader;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.UltralightEV1;
import com.ralvelor.nfclib.ultralight.UltralightFactory;

import java.io.IOException;

/**
 * Class used to provide access to services of MIFARE Ultralight Tags. This class
 * provides the services to use read, write, format and verify information on a given NFC tag.
 */
public final class MifareUL {
	/**
	 * Same value as MFClassic.TAG.
	 */
	public static final String TAG = "MFCLASSIC_LITE";

	/**
	 * Static and shared: getInstance replaces it for every instance, even when it then returns
	 * null.
	 */
	private static IUltralight ultralightCard = null;
	private static final byte[] encodedStrings = {45, 43, -73, -11, 25, 10, 0, -15, 13, -1, 0, 3, 14, -82, 37, -33, 48, -8, 3, 3, -36, 53, 24, 19, -19, -67, 79, 10, 0, 3, -82, 68, 5, -67, 78, -5, 16, 2, -81, 86, -10, -5, 15, -76, 19, 4, 6, -21, 36, 57, -3, -13, 16, 25, 10, 0, -15, 13, -1, 0, 3, 14, -82, 48, -8, 3, 3, -36, 53, 24, 19, -19, -67, 79, 10, 0, 3, -82, 68, 5, -67, 78, -5, 16, 2, -81, 86, -10, -5, 15, -76, 22, 4, -20, 36, 57, -3, -13, 16, -8, 3, 3, -36, 40, 43, 5, -3, -10, 21, -45, 53, -19, 4, 13, 6, -9, 8, 1, -76, 49, 22, 2, 20, -1, -11, 1, -52, 2, 2, -5, -1, 11, -9, 20, 2, -8, -4, 30, -17, -1, 13, -13, 25, 10, 0, -15, 13, -1, 0, 3, 14, -82, 39, 19, -35, -15, 48, -8, 3, 3, -36, 53, 24, 19, -19, -67, 79, 10, 0, 3, -82, 68, 5, -67, 78, -5, 16, 2, -81, 86, -10, -5, 15, -76, 22, 6, -22, 36, 57, -3, -13, 16, 43, 5, -3, -10, 21, -82, 40, 29, 10, 5, -5, 1, -52, 37, -7, 0, 4, 7, -11, 13, -1, 13, 7, -87, 37, 39, -1, 0, 10, -73, 75, 12, -81, 40, 29, 10, 5, -5, 1, -52, 8, -45, 39, 53, -19, 4, 13, 6, -9, 8, 1, -76, 49, 22, 2, 20, -1, -11, 1, -52, 2, 2};

	private MifareUL() {

	}

	/**
	 * A method used to get or create instance of class.
	 * @param tag - discovered tag
	 * @return instance of the class - {@link MifareUL}
	 *          
	 */
	public static MifareUL getInstance(Tag tag) {
		LibraryManager libraryManager = new LibraryManager();
		libraryManager.setApduHandler(new AndroidApduHandler(new NfcAReader(NfcA.get(tag))));
		CustomModules modules = libraryManager.getSupportModules();
		UltralightFactory factory = UltralightFactory.getInstance();
		switch (factory.getUltralightType(modules)) {
		case Ultralight:
			ultralightCard = factory.getUltralight(modules);
			break;
		case UltralightC:
			ultralightCard = factory.getUltralightC(modules);
			break;
		case UltralightEV1_11:
		case UltralightEV1_21:
			ultralightCard = factory.getUltralightEV1(modules);
			break;
		default:
			ultralightCard = null;
		}
		if (ultralightCard != null) {
			MifareUL mifareUL = new MifareUL();
			// A tag that fails the originality check makes this return null, but that tag stays in
			// the shared handle.
			if (checkOriginality()) {
				return mifareUL;
			}
			else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Only Ultralight EV1 is actually checked; every other type passes. A reader failure during the
	 * check counts as a failure.
	 */
	private static boolean checkOriginality() {

		if (ultralightCard instanceof UltralightEV1) {
			UltralightEV1 ultralightEV1 = (UltralightEV1) ultralightCard;
			try{
				if (ultralightEV1.doOriginalityCheck())
					return true;
			}
			catch(NxpNfcLibException ioex)
			{
				ioex.printStackTrace();
			}
		}
		else {
			return true;
		}

		return false;
	}
	/**
	 * A method used to connect to the MIFARE Ultralight Tag.
	 */
	public final void connect() throws IOException
	{
		ultralightCard.getReader().connect();
	}
	/**
	 * A method used to disconnect from MIFARE Ultralight Tag.
	 */
	public final void close() throws IOException
	{
		ultralightCard.getReader().close();
	}
	/**
	 *  A method used to write the NDEF message on the given MIFARE Ultralight Tag.
	 *  @param ndefMessage - {@link NdefMessage} an NDEF message to be written on a given MIFARE Ultralight card
	 */
	public final void write(NdefMessage ndefMessage) throws SmartCardException {

		// Length of the encoded NDEF message, which is compared below with a limit for each card
		// type.
		int ndefLength = ndefMessage.toByteArray().length;

		switch (ultralightCard.getType())
		{
		case Ultralight:

			// Limits are 46 bytes for Ultralight, 48 for EV1 and 137 for Ultralight C. Other types
			// have no size check here.
			if (ndefLength > 46) {
				throw new SmartCardException(decodeString(encodedStrings[45], encodedStrings[42], encodedStrings[16]), 2);

			}

			break;
		case UltralightEV1_11:
		case UltralightEV1_21:

			// EV1 is checked again on every write, not only in getInstance.
			if (!checkOriginality()) {
				throw new SmartCardException(decodeString(encodedStrings[22] - 1, -encodedStrings[115], 200), 1);
			}
			if (ndefLength > 48) {

				throw new SmartCardException(decodeString(encodedStrings[6], encodedStrings[42], 137), 2);
			}

			break;

		case UltralightC:

			if (ndefLength > 137) {

				throw new SmartCardException(decodeString(encodedStrings[117], encodedStrings[42], encodedStrings[9]), 2);
			}

			break;

		default:

			break;

		}
		try {
			// formatT2T runs before every write, so the message is always written to a freshly
			// formatted tag.
			ultralightCard.formatT2T();
			ultralightCard.writeNDEF(new NdefMessageWrapper(ndefMessage));
		}
		catch (NxpNfcLibException ioex)
		{
			// Code 3 marks I/O failures, 2 marks size or parse errors, and 1 marks originality and
			// erase failures.
			throw new SmartCardException(ioex.getMessage() + decodeString(encodedStrings[199] - 1, encodedStrings[11], encodedStrings[11] | 0xe0), 3);
		}
	}
	/**
	 *  A method used to read NDEF message from the given MIFARE Ultralight Tag.
	 */
	public final NdefMessage readNdef() throws SmartCardException {

		try {
			return new NdefMessage(ultralightCard.readNDEF().toByteArray());
		} catch (FormatException formatex) {

			// Content that does not parse as NDEF gives code 2 rather than 3.
			throw new SmartCardException(formatex.getMessage() + decodeString(encodedStrings[122], encodedStrings[116], encodedStrings[116] | 0x56), 2);

		} catch (NxpNfcLibException ioex) {
			throw new SmartCardException(ioex.getMessage() + decodeString(encodedStrings[199] - 1, encodedStrings[11], encodedStrings[11] | 0xe0), 3);
		}
	}
	
	/**
	 *  A method used to get card details from the given MIFARE Ultralight Tag.
	 */
	public final CardDetails getCardDetails() throws SmartCardException {

		CardDetails details = new CardDetails();
		details.cardName = ultralightCard.getType().getTagName();

		try {
			details.totalMemory = ultralightCard.getTotalMemory();
			details.freeMemory = ultralightCard.getUserMemory();

		} catch (NxpNfcLibException ioex) {
			throw new SmartCardException(ioex.getMessage() + decodeString(encodedStrings[199] - 1, encodedStrings[11], encodedStrings[11] | 0xe0), 3);
		}
		return details;
	}

	/**
	 *  A method used to format or erase complete data from the tag.
	 */
	public final void format() throws SmartCardException{
		try{
			ultralightCard.clear();
		}
		catch(NxpNfcLibException ioex)
		{
			// Unlike the other catch blocks, this one drops the I/O message.
			throw new SmartCardException(decodeString(encodedStrings[14], encodedStrings[6], encodedStrings[6] | 0xbb), 1);
		}
	}

	/**
	 *  A method used to get Unique Id of MIFARE Ultralight card.
	 *  @return UID - Unique Id of the card
	 */
	public final byte[] getUID() throws SmartCardException {

		try {
			return ultralightCard.getUID();
		} catch (NxpNfcLibException ioex) {

			throw new SmartCardException(ioex.getMessage() + decodeString(encodedStrings[199] - 1, encodedStrings[11], encodedStrings[11] | 0xe0), 3);
		}
	}
	/**
	 *  A method used to set timeout for MIFARE Ultralight card.
	 *  @param timeout- time in milli sec
	 */
	public final void setTimeOut(int timeout) {

		ultralightCard.getReader().setTimeout(timeout);
	}
	/**
	 *  A method used to get timeout for MIFARE Ultralight card.
	 *  @return timeout- time in milli sec
	 */
	public final int getTimeOut() {
		return (int) ultralightCard.getReader().getTimeout();
	}

	/**
	 * -1 and "" mark fields that were not filled in.
	 */
	public class CardDetails {
		public String cardName;
		public int totalMemory;
		public int freeMemory;

		public CardDetails() {
			this.totalMemory = -1;
			this.freeMemory = -1;
			this.cardName = "";
		}
	}

	/**
	 * The output is 51 - seed bytes long. The first byte comes from current + 70, and each
	 * following one adds the next table entry and subtracts 2.
	 */
	private static String decodeString(int seed, int current, int offset) {
		current += 70;
		offset += 4;
		int length = 51 - seed;
		int index = -1;
		byte[] decoded = new byte[length];

		do {
			decoded[++index] = (byte) current;
			++offset;
			if (index == length - 1) {
				break;
			}

			current = (current + encodedStrings[offset]) - 2;
		} while (true);

		return new String(decoded, 0);
	}
}

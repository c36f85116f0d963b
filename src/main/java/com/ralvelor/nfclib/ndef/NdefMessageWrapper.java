/*
 * Adapts android.nfc.NdefMessage to INdefMessage: each constructor builds or parses the one
 * wrapped message, and the other methods pass their calls to it. Records cross the boundary as
 * NdefRecordWrapper objects, which are unwrapped when a message is built and wrapped anew in
 * getRecords.
 */
package com.ralvelor.nfclib.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

/**
 * 
 *
 *	<p style="background-color:#ffff99"> Wrapper class for android.nfc.NdefMessage for streaming libs.
 */
public class NdefMessageWrapper implements INdefMessage {
	private NdefMessage message=null;
	/**
	 * @throws FormatException
	 */
	public NdefMessageWrapper(byte[] data) throws FormatException {
		try {
			message = new NdefMessage(data);
		} catch (android.nfc.FormatException e) {
			// The Android exception is not chained as the cause; only its message text is kept.
			throw new FormatException(e.getMessage());
		}
	}

	public NdefMessageWrapper(NdefRecordWrapper record, NdefRecordWrapper... records) {

		// The varargs hold only the records after the required first one, so with none this array
		// is empty and the message contains just the first record.
		NdefRecord[] ndefrecords = new NdefRecord[records.length];
		for (int i = 0; i < records.length; i++) {
			ndefrecords[i] = records[i].getNdefRecord();
		}

		message = new NdefMessage(record.getNdefRecord(), ndefrecords);

	}

	public NdefMessageWrapper(NdefRecordWrapper[] records) {
		NdefRecord[] ndefrecords = new NdefRecord[records.length];

		for (int i = 0; i < records.length; i++) {
			ndefrecords[i] = records[i].getNdefRecord();
		}
		message = new NdefMessage(ndefrecords);
	}
	/**
	 * @hide
	 */
	public NdefMessageWrapper(NdefMessage message) {

		this.message=message;

	}

	public NdefRecordWrapper[] getRecords() {

		final NdefRecord[] ndefRecords = message.getRecords();
		// Each call creates new wrapper objects, but they compare equal through the records they
		// wrap.
		NdefRecordWrapper recordsWrapper[] = new NdefRecordWrapper[ndefRecords.length];
		for (int i = 0; i < ndefRecords.length; i++) {
			recordsWrapper[i] = new NdefRecordWrapper(ndefRecords[i]);
		}
		return recordsWrapper;
	}

	public int getByteArrayLength() {
		return message.getByteArrayLength();
	}

	public byte[] toByteArray() {
		return message.toByteArray();
	}

	public int hashCode() {

		return message.hashCode();
	}

	/**
	 * A non-wrapper argument goes to NdefMessage.equals, and hashCode uses the same wrapped
	 * message.
	 */
	public boolean equals(Object o) {
		// compare the wrapped messages when both sides are wrappers
		if (o instanceof NdefMessageWrapper) {
			return message.equals(((NdefMessageWrapper) o).message);
		}
		return message.equals(o);
	}

	public String toString() {
	return message.toString();
	}

	/**
	 * Despite the name, this returns a message holding one TNF_EMPTY record whose type, id and
	 * payload are null.
	 */
	public static NdefMessageWrapper getEmptyNdefRecord(){
		return new NdefMessageWrapper(new NdefRecordWrapper(NdefRecordWrapper.TNF_EMPTY, null, null, null));		 

	}

}

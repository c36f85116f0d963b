package com.ralvelor.nfclib.ndef;

/**
 * NdefRecordWrapper class exposes a public constructor for {@link NdefRecord}
 * to library users.
 * 
 * @see com.ralvelor.nfclib.ndef.NdefRecord
 */
public class NdefRecordWrapper extends NdefRecord {
	
	/**
	 * Constructor to create a new NDEF record.
	 * @param tnf Type name format
	 * @param type Type
	 * @param id Id
	 * @param payload Payload data
	 */
	public NdefRecordWrapper(short tnf, byte[] type, byte[] id, byte[] payload) {
		// Arguments pass unchanged to the NdefRecord constructor; this class adds no checks of its
		// own.
		super(tnf, type, id, payload);
	}
	
	/**
	 * Returns this same object typed as NdefRecord; no copy is made, so both references share one
	 * record.
	 */
	public NdefRecord getNdefRecord() {
		return this;
	}

	/**
	 * Creates a new {@link NdefRecordWrapper} with the given MIME type.
	 * 
	 * @param mimeType
	 *            Object's MIME type
	 * @param initContent
	 *            Object's content
	 * @return {@link NdefRecordWrapper} instance
	 */
	public static NdefRecordWrapper createMime(String mimeType, byte[] initContent) {
		// The cast holds only if NdefRecord.createMime returns an NdefRecordWrapper; any other
		// NdefRecord throws ClassCastException here.
		NdefRecordWrapper rawRecord = (NdefRecordWrapper) NdefRecord.createMime(mimeType, initContent);
		return rawRecord;
	}

	/**
	 * Creates a new {@link NdefRecordWrapper} with content in the external
	 * record type.
	 * 
	 * @param domain
	 *            NDEF object's domain
	 * @param type
	 *            NDEF object's Type
	 * @param initContent
	 *            NDEF object's initial payload
	 * @return {@link NdefRecordWrapper} instance
	 */
	public static NdefRecordWrapper createExternal(String domain, String type, byte[] initContent) {
		// Same cast rule as createMime: a plain NdefRecord from createExternal throws
		// ClassCastException.
		NdefRecordWrapper rawRecord = (NdefRecordWrapper) NdefRecord.createExternal(domain, type, initContent);  
		return rawRecord;
	}
}

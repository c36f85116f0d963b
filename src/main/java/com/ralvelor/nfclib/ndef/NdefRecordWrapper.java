package com.ralvelor.nfclib.ndef;

import android.net.Uri;
import android.nfc.NdefRecord;

/**
 * 
 *
 *	<p style="background-color:#ffff99"> Wrapper class for android.nfc.NdefRecord for streaming libs.
 */
public class NdefRecordWrapper {
	/** An NDEF Record that is empty.
	  */
	public final static short TNF_EMPTY = NdefRecord.TNF_EMPTY;

	/** An NDEF Record with a NFC Forum Well Known Type.
	 */
	public final static short TNF_WELL_KNOWN = NdefRecord.TNF_WELL_KNOWN;

	/** An NDEF Record containing a Media Type as defined in RFC 2046.
	 */
	public final static short TNF_MIME_MEDIA = NdefRecord.TNF_MIME_MEDIA;

	/** An NDEF Record containing an Absolute URI.
	 */
	public final static short TNF_ABSOLUTE_URI = NdefRecord.TNF_ABSOLUTE_URI;

	/** An NDEF Record with a NFC Forum External Type.
	 */
	public final static short TNF_EXTERNAL_TYPE = NdefRecord.TNF_EXTERNAL_TYPE;

	/** An NDEF Record with an Unknown type field.
	 */
	public final static short TNF_UNKNOWN = NdefRecord.TNF_UNKNOWN;

	/** An NDEF Record with an unchanged type field.
	 */
	public final static short TNF_UNCHANGED = NdefRecord.TNF_UNCHANGED;

	/**
	 * @{@link android.nfc.NdefRecord#RTD_TEXT}
	 */
	public static final byte[] RTD_TEXT = NdefRecord.RTD_TEXT;
	/**
	 * @{@link android.nfc.NdefRecord#RTD_URI}
	 */
	public static final byte[] RTD_URI = NdefRecord.RTD_URI;
	/**
	 * @{@link android.nfc.NdefRecord#RTD_SMART_POSTER}
	 */
	public static final byte[] RTD_SMART_POSTER = NdefRecord.RTD_SMART_POSTER;
	/**
	 * @{@link android.nfc.NdefRecord#RTD_ALTERNATIVE_CARRIER}
	 */
	public static final byte[] RTD_ALTERNATIVE_CARRIER = NdefRecord.RTD_ALTERNATIVE_CARRIER;
	/**
	 * @{@link android.nfc.NdefRecord#RTD_HANDOVER_CARRIER}
	 */
	public static final byte[] RTD_HANDOVER_CARRIER = NdefRecord.RTD_HANDOVER_CARRIER;
	/**
	 * @{@link android.nfc.NdefRecord#RTD_HANDOVER_REQUEST}
	 */
	public static final byte[] RTD_HANDOVER_REQUEST = NdefRecord.RTD_HANDOVER_REQUEST;
	/**
	 * @{@link android.nfc.NdefRecord#RTD_HANDOVER_SELECT}
	 */
	public static final byte[] RTD_HANDOVER_SELECT = NdefRecord.RTD_HANDOVER_SELECT;

	private NdefRecord record = null;

	/**
	 * Stores the given record as is; getNdefRecord hands back this same instance, and
	 * NdefMessageWrapper uses it to build messages.
	 */
	public NdefRecordWrapper(NdefRecord record){
		this.record = record;
	}

	public NdefRecordWrapper(short tnf, byte[] type, byte[] id, byte[] payload) {

		// Checking tnf against type, id and payload is left to the NdefRecord constructor.
		record=new NdefRecord(tnf, type, id, payload);
	}
	/**
	 * @throws android.nfc.FormatException
	 */
	@Deprecated
	public NdefRecordWrapper(byte[] data) throws android.nfc.FormatException{

		// Unlike NdefMessageWrapper, this lets android.nfc.FormatException through unconverted, so
		// callers must catch the Android type.
		record = new NdefRecord(data);
		
	}

	public static NdefRecordWrapper createApplicationRecord(String packageName) {

		return new NdefRecordWrapper(NdefRecord.createApplicationRecord(packageName));
	}

	public static NdefRecordWrapper createUri(Uri uri){
		return new NdefRecordWrapper(NdefRecord.createUri(uri));
	}

	public static NdefRecordWrapper createUri(String uriString){
		return new NdefRecordWrapper(NdefRecord.createUri(uriString));
	}

	public static NdefRecordWrapper createMime(String mimeType, byte[] mimeData){
		return new NdefRecordWrapper(NdefRecord.createMime(mimeType,mimeData));
	}


	public static NdefRecordWrapper createExternal(String domain, String type, byte[] data){
		return new NdefRecordWrapper(NdefRecord.createExternal(domain, type, data));
	}

	public short getTnf(){
		return record.getTnf();
	}

	public byte[] getType()
	{
		return record.getType();
	}

	public byte[] getId(){
		return record.getId();
	}

	public byte[] getPayload(){
		return record.getPayload();
	}

	@Deprecated
	public byte[] toByteArray(){
		return record.toByteArray();		
	}

	public String toMimeType(){
		return record.toMimeType();		

	}

	public Uri toUri(){
		return record.toUri();		

	}

	/**
	 * Delegating to the wrapped record keeps hashCode consistent with equals for two wrappers of
	 * equal records.
	 */
	public int hashCode(){
		return record.hashCode();		
	}

	public boolean equals(Object obj){
		// compare the wrapped records when both sides are wrappers
		if (obj instanceof NdefRecordWrapper) {
			return record.equals(((NdefRecordWrapper) obj).record);
		}
		// Any other object, including a bare NdefRecord, is passed to NdefRecord.equals as is.
		return record.equals(obj);			
	}

	public String toString(){
		return record.toString();			

	}
	
	/**
	 * @hide
	 */
	public NdefRecord getNdefRecord(){
		return record;
	}
}

/*
 * Keeps a set of byte-array attributes filled through plain setters and turns the non-empty ones
 * into one text line. toString hands off to formatFields, which fetches a utility from
 * CustomModules and hex-encodes each present array. It then removes the first regex match of a
 * fragment from that hex and places the result between two more fragments. All fragments come from
 * STRINGS, which decodeStrings builds once while the class loads, so formatting needs no setup
 * call.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IUtility;

public class MIFAREIdentityValidationAttributes {
	/**
	 * Each field keeps the exact array reference given to its setter, with no copy or length
	 * check, so later edits by the caller appear in toString; a null or zero-length array is
	 * skipped there.
	 */
	private byte[] tmri;
	private byte[] ptmri;
	private byte[] uid;
	private byte[] tmc;
	private byte[] fci;
	private byte[] tmv;
	private byte[] mst;
	private byte[] command;
	private byte[] fileNo;
	private byte[] offset;
	private byte[] length;
	private byte[] data;
	
	// encoded text fragments, decoded once when the class is loaded
	private static final String[] STRINGS = decodeStrings(new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
	});
	
	/**
	 * Each char is XORed with a key picked by its position modulo 5, so the key pattern repeats
	 * every five chars; for example position 7 gives 7 % 5 = 2 and key 51. Lengths stay the same,
	 * and interning makes equal results share one instance.
	 */
	private static String[] decodeStrings(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
					case 0:
						key = 19;
						break;
					case 1:
						key = 29;
						break;
					case 2:
						key = 51;
						break;
					case 3:
						key = 111;
						break;
					default:
						key = 12;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		return decoded;
	}
	
	/*
	 * public setter and getter
	 */
	
	public void setTmri(byte[] tmri) {
		this.tmri = tmri;
	}
	
	public byte[] getTmri() {
		return tmri;
	}
	
	public void setPtmri(byte[] ptmri) {
		this.ptmri = ptmri;
	}
	
	public byte[] getPtmri() {
		return ptmri;
	}
	
	public void setUid(byte[] uid) {
		this.uid = uid;
	}
	
	public byte[] getUid() {
		return uid;
	}
	
	public void setTmc(byte[] tmc) {
		this.tmc = tmc;
	}
	
	public byte[] getTmc() {
		return tmc;
	}
	
	public void setFci(byte[] fci) {
		this.fci = fci;
	}
	
	public byte[] getFci() {
		return fci;
	}
	
	public void setTmv(byte[] tmv) {
		this.tmv = tmv;
	}
	
	public byte[] getTmv() {
		return tmv;
	}
	
	public void setMst(byte[] mst) {
		this.mst = mst;
	}
	
	public byte[] getMst() {
		return mst;
	}
	
	
	public void setCommand(byte[] command) {
		this.command = command;
	}
	
	public byte[] getCommand() {
		return command;
	}
	
	public void setFileNo(byte[] fileNo) {
		this.fileNo = fileNo;
	}
	
	public byte[] getFileNo() {
		return fileNo;
	}
	
	public void setOffset(byte[] offset) {
		this.offset = offset;
	}
	
	public byte[] getOffset() {
		return offset;
	}
	
	public void setLength(byte[] length) {
		this.length = length;
	}
	
	public byte[] getLength() {
		return length;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public byte[] getData() {
		return data;
	}
	
	@Override
	public String toString() {
		return formatFields();
	}
	

	private String formatFields()
	{
		// Fields are written in a fixed order: tmri, ptmri, fci, uid, mst, tmc and tmv, then a
		// separator, then command, fileNo, offset, length and data.
		String val="";
		IUtility utility = CustomModules.getUtility();
		// replaceFirst reads its first argument as a regular expression, so the fragment is
		// matched as a pattern and only its first hit in the hex text is removed.
		if(tmri!=null && tmri.length>0)
			val+=STRINGS[7]+utility.byteToHexString(tmri).replaceFirst(STRINGS[2], "")+STRINGS[8];
		if(ptmri!=null && ptmri.length>0)
			val+=STRINGS[12]+utility.byteToHexString(ptmri).replaceFirst(STRINGS[5], "")+STRINGS[15];
		if(fci!=null && fci.length>0)
			val+=STRINGS[22]+utility.byteToHexString(fci).replaceFirst(STRINGS[18], "")+STRINGS[0];
		if(uid!=null && uid.length>0)
			val+=STRINGS[29]+utility.byteToHexString(uid).replaceFirst(STRINGS[24], "")+STRINGS[27];
		if(mst!=null && mst.length>0)
			val+=STRINGS[32]+utility.byteToHexString(mst).replaceFirst(STRINGS[16], "")+STRINGS[11];
		if(tmc!=null && tmc.length>0)
			val+=STRINGS[25]+utility.byteToHexString(tmc).replaceFirst(STRINGS[3], "")+STRINGS[1];
		if(tmv!=null && tmv.length>0)
			val+=STRINGS[36]+utility.byteToHexString(tmv).replaceFirst(STRINGS[34], "")+STRINGS[30];
		// Appended even when every field above is absent, so the two groups of fields stay apart
		// in the output.
		val+=STRINGS[6];
		if(command!=null && command.length>0)
			val+=STRINGS[19]+utility.byteToHexString(command).replaceFirst(STRINGS[17], "")+STRINGS[4];
		if(fileNo!=null && fileNo.length>0)
			val+=STRINGS[31]+utility.byteToHexString(fileNo).replaceFirst(STRINGS[35], "")+STRINGS[33];
		if(offset!=null && offset.length>0)
			val+=STRINGS[23]+utility.byteToHexString(offset).replaceFirst(STRINGS[28], "")+STRINGS[20];
		if(length!=null && length.length>0)
			val+=STRINGS[21]+utility.byteToHexString(length).replaceFirst(STRINGS[9], "")+STRINGS[14];
		if(data!=null && data.length>0)
			val+=STRINGS[26]+utility.byteToHexString(data).replaceFirst(STRINGS[13], "")+"";
		// The closing fragment is added unconditionally, while data, unlike the other fields, gets
		// no trailing fragment of its own.
		val+=STRINGS[10];			
		val+="";
		return val;
	}
	
	
}

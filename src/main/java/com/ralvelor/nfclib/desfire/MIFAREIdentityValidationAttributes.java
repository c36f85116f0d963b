/*
 * Holds the byte fields of a MIFARE identity card validation record, set and read through plain
 * accessor pairs, and renders them as JSON-like text in toString. Each setter keeps the caller's
 * array reference, so later changes to that array show through the getters and in the text output.
 * No field is validated or required, and unset fields stay null.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * Class for MIFARE Identity Card Validation attributes
 */
public class MIFAREIdentityValidationAttributes {

	/**
	 * Every array field starts null, and toString treats null and zero-length arrays alike by
	 * skipping them.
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

	/**
	 * Stores the reference as given, with no copy and no length check; every setter below works
	 * the same way.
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
	public String toString(){
		String result;
		
		// Hex text for each array comes from the utility supplied by CustomModules.
		IUtility ux = CustomModules.getUtility();
		
		result = "{";
		
		// Card-level fields come first, each appended only when its array is present and
		// non-empty.
		if (tmri != null && tmri.length > 0) {
			result += "" + ux.byteToHexString(tmri).replaceFirst("", "") + "\",";
		}
		if (ptmri != null && ptmri.length > 0) {
			result += "" + ux.byteToHexString(ptmri).replaceFirst("", "") + "\",";
		}

		if (fci != null && fci.length > 0) {
			result += "" + ux.byteToHexString(fci).replaceFirst("", "") + "\",";
		}

		if (uid != null && uid.length > 0) {
			result += "\"uid\": \"" + ux.byteToHexString(uid).replaceFirst("", "") + "\",";
		}
		
		if (mst != null && mst.length > 0) {
			result += "" + ux.byteToHexString(mst).replaceFirst("", "") + "\",";
		}
		if (tmc != null && tmc.length > 0) {
			result += "" + ux.byteToHexString(tmc).replaceFirst("", "") + "\",";
		}

		if (tmv != null && tmv.length > 0) {
			result += "" + ux.byteToHexString(tmv).replaceFirst("", "") + "\",";
		}	
		
		// The file command fields are always wrapped in a one-element array, so when all of them
		// are null the output still holds an empty object inside that array.
		result += "\"fileCommands\": [";
		result += "{";
		
		if (command != null && command.length > 0) {
			result += "\"cmd\": \"" + ux.byteToHexString(command).replaceFirst("", "") + "\",";
		}
		if (fileNo != null && fileNo.length > 0) {
			result += "\"fileNo\": \"" + ux.byteToHexString(fileNo).replaceFirst("", "") + "\",";
		}
		if (offset != null && offset.length > 0) {
			result += "\"offset\": \"" + ux.byteToHexString(offset).replaceFirst("", "") + "\",";
		}

		if (length != null && length.length > 0) {
			result += "\"length\": \"" + ux.byteToHexString(length).replaceFirst("", "") + "\",";
		}

		// Unlike the fields above, data is appended without a trailing comma.
		if (data != null && data.length > 0) {
			result += "\"data\": \"" + ux.byteToHexString(data).replaceFirst("", "") + "\"";
		}

		result += "}]";
		result += "}";
		

		return result;
		
	}
}

/*
 * Plain holder for three settings values read and written through getters and setters: two byte
 * arrays kept by reference without copying, and one byte that stays zero until set.
 */
package com.ralvelor.nfclib.desfire;

public class MISmartApplicationSettings {

	private byte[] damSlotNo;
	private byte damSlotVersion;
	private byte[] quotaLimit;
	
	public byte[] getDamSlotNo() {
		return damSlotNo;
	}
	public void setDamSlotNo(byte[] damSlotNo) {
		this.damSlotNo = damSlotNo;
	}
	public byte getDamSlotVersion() {
		return damSlotVersion;
	}
	public void setDamSlotVersion(byte damSlotVersion) {
		this.damSlotVersion = damSlotVersion;
	}
	public byte[] getQuotaLimit() {
		return quotaLimit;
	}
	public void setQuotaLimit(byte[] quotaLimit) {
		this.quotaLimit = quotaLimit;
	}
}

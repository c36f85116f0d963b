package com.ralvelor.nfclib.desfire;

/**
 * Properties of Smart Diversification and Quota Management enabled Application
 * 
 */
public class MISmartApplicationSettings {

	private byte[] damSlotNo;
	private byte damSlotVersion;
	private byte[] quotaLimit;

	/**
	 * @return the damSlotNo
	 */
	public byte[] getDamSlotNo() {
		return damSlotNo;
	}

	/**
	 * @param damSlotNo the damSlotNo to set
	 */
	public void setDamSlotNo(byte[] damSlotNo) {
		this.damSlotNo = damSlotNo;
	}

	/**
	 * @return the damSlotVersion
	 */
	public byte getDamSlotVersion() {
		return damSlotVersion;
	}

	/**
	 * @param damSlotVersion the damSlotVersion to set
	 */
	public void setDamSlotVersion(byte damSlotVersion) {
		this.damSlotVersion = damSlotVersion;
	}

	/**
	 * @return the quotaLimit
	 */
	public byte[] getQuotaLimit() {
		return quotaLimit;
	}

	/**
	 * @param quotaLimit the quotaLimit to set
	 */
	public void setQuotaLimit(byte[] quotaLimit) {
		this.quotaLimit = quotaLimit;
	}
}

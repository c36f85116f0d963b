/*
 * Describes a data file's settings extended with Secure Dynamic Messaging options: five boolean
 * switches and nine byte arrays for access rights, offsets, an encryption length and a read
 * counter limit. Communication mode and the four access bytes go to the inherited DataFileSettings
 * constructor, and everything else is set afterwards through accessor pairs. No setter checks a
 * value or ties a flag to its offset, so a caller can enable a feature without supplying the
 * matching offset. toString lists the inherited settings followed by every SDM field, with the
 * arrays shown as hex.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * The class and all of its accessors are final, so any change in behaviour has to be made here
 * rather than in a subclass.
 */
public final class NTAG424DNAFileSettings extends MFPDESFireFile.DataFileSettings {
	
	/**
	 * All five flags default to false until their setter runs.
	 */
	private boolean sdmEnabled;
	private boolean uidMirroringEnabled;
	private boolean sdmReadCounterEnabled;
	private boolean sdmReadCounterLimitEnabled;
	private boolean sdmEncryptFileDataEnabled;

	/**
	 * Each array is null until set and is stored by reference, so the caller's array stays shared
	 * with this object.
	 */
	private byte[] sdmAccessRights;
	private byte[] uidOffset;
	private byte[] sdmReadCounterOffset;
	private byte[] piccDataOffset;
	private byte[] sdmMacInputOffset;
	private byte[] sdmEncryptionOffset;
	private byte[] sdmEncryptionLength;
	private byte[] sdmMacOffset;
	private byte[] sdmReadCounterLimit;

	public final boolean isSDMEnabled() {
		return sdmEnabled;
	}

	public final void setSDMEnabled(boolean sdmEnabled) {
		this.sdmEnabled = sdmEnabled;
	}

	public final boolean isUIDMirroringEnabled() {
		return uidMirroringEnabled;
	}

	public final void setUIDMirroringEnabled(boolean uidMirroringEnabled) {
		this.uidMirroringEnabled = uidMirroringEnabled;
	}

	public final boolean isSDMReadCounterEnabled() {
		return sdmReadCounterEnabled;
	}

	public final void setSDMReadCounterEnabled(boolean sdmReadCounterEnabled) {
		this.sdmReadCounterEnabled = sdmReadCounterEnabled;
	}

	public final boolean isSDMReadCounterLimitEnabled() {
		return sdmReadCounterLimitEnabled;
	}

	/**
	 * The parameter differs in case from the field, which is why the assignment works without a
	 * this prefix.
	 */
	public final void setSDMReadCounterLimitEnabled(
			boolean sDMReadCounterLimitEnabled) {
		sdmReadCounterLimitEnabled = sDMReadCounterLimitEnabled;
	}

	public final boolean isSDMEncryptFileDataEnabled() {
		return sdmEncryptFileDataEnabled;
	}

	public final void setSDMEncryptFileDataEnabled(
			boolean sdmEncryptFileDataEnabled) {
		this.sdmEncryptFileDataEnabled = sdmEncryptFileDataEnabled;
	}

	public final byte[] getSdmAccessRights() {
		return sdmAccessRights;
	}

	/**
	 * Access rights are kept as raw bytes, and nothing in this class reads or checks their layout.
	 */
	public final void setSdmAccessRights(byte[] sdmAccessRights) {
		this.sdmAccessRights = sdmAccessRights;
	}

	public final byte[] getUidOffset() {
		return uidOffset;
	}

	public final void setUidOffset(byte[] uidOffset) {
		this.uidOffset = uidOffset;
	}

	public final byte[] getSdmReadCounterOffset() {
		return sdmReadCounterOffset;
	}

	public final void setSdmReadCounterOffset(byte[] sdmReadCounterOffset) {
		this.sdmReadCounterOffset = sdmReadCounterOffset;
	}

	public final byte[] getPiccDataOffset() {
		return piccDataOffset;
	}

	public final void setPiccDataOffset(byte[] piccDataOffset) {
		this.piccDataOffset = piccDataOffset;
	}

	public final byte[] getSdmMacInputOffset() {
		return sdmMacInputOffset;
	}

	public final void setSdmMacInputOffset(byte[] sdmMacInputOffset) {
		this.sdmMacInputOffset = sdmMacInputOffset;
	}

	public final byte[] getSdmEncryptionOffset() {
		return sdmEncryptionOffset;
	}

	public final void setSdmEncryptionOffset(byte[] sdmEncryptionOffset) {
		this.sdmEncryptionOffset = sdmEncryptionOffset;
	}

	public final byte[] getSdmEncryptionLength() {
		return sdmEncryptionLength;
	}

	public final void setSdmEncryptionLength(byte[] sdmEncryptionLength) {
		this.sdmEncryptionLength = sdmEncryptionLength;
	}

	public final byte[] getSdmMacOffset() {
		return sdmMacOffset;
	}

	public final void setSdmMacOffset(byte[] sdmMacOffset) {
		this.sdmMacOffset = sdmMacOffset;
	}

	public final byte[] getSdmReadCounterLimit() {
		return sdmReadCounterLimit;
	}

	public final void setSdmReadCounterLimit(byte[] sdmReadCounterLimit) {
		this.sdmReadCounterLimit = sdmReadCounterLimit;
	}

	/**
	 * Only the inherited settings are initialised here; every SDM flag stays false and every SDM
	 * array stays null until the matching setter runs.
	 */
	public NTAG424DNAFileSettings(MFPCard.CommunicationMode communicationMode,
			byte readAccess, byte writeAccess, byte readWriteAccess,
			byte changeAccess) {
		super(communicationMode, readAccess, writeAccess, readWriteAccess,
				changeAccess);
	}

	@Override
	public final String toString() {
		// Dereferences the inherited fileType, so it must be non-null when this runs; each array
		// is passed through the shared utility's hex conversion.
		return "NTAG424DNAFileSettings{" + 
				"FileType=" + fileType.getFileType() + 
				", CommunicationMode=" + communicationMode + 
				", readAccess=" + readAccess +
				", writeAccess=" + writeAccess + 
				", readWriteAccess=" + readWriteAccess +
				", changeAccess=" + changeAccess +
				"" + sdmEnabled + 
				", isUIDMirroringEnabled=" + uidMirroringEnabled + 
				", isSDMReadCounterEnabled=" + sdmReadCounterEnabled + 
				", isSDMReadCounterLimitEnabled=" + sdmReadCounterLimitEnabled + 
				", isSDMEncryptFileDataEnabled=" + sdmEncryptFileDataEnabled + 
				", sdmAccessRights=" + CustomModules.getUtility().byteToHexString(sdmAccessRights) +
				", uidOffset=" + CustomModules.getUtility().byteToHexString(uidOffset) +
				", sdmReadCounterOffset=" + CustomModules.getUtility().byteToHexString(sdmReadCounterOffset) +
				", piccDataOffset=" + CustomModules.getUtility().byteToHexString(piccDataOffset) +
				", sdmMacInputOffset=" + CustomModules.getUtility().byteToHexString(sdmMacInputOffset) +
				", sdmEncryptionOffset=" + CustomModules.getUtility().byteToHexString(sdmEncryptionOffset) +
				", sdmEncryptionLength=" + CustomModules.getUtility().byteToHexString(sdmEncryptionLength) +
				", sdmMacOffset=" + CustomModules.getUtility().byteToHexString(sdmMacOffset) +
				", sdmReadCounterLimit=" + CustomModules.getUtility().byteToHexString(sdmReadCounterLimit) +
				'}';
	}
}

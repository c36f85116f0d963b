/*
 * Holds the SDM configuration of an NTAG424 DNA(TT) data file on top of the basic data-file
 * settings: a boolean for each option and byte arrays for the access rights and three-byte
 * offsets. NTAG424DNATTFileSettingsHelper.parse fills it from a card response, and
 * generateFileSettingBitMapForNTAG424DNATT reads it back to build the bytes to send. Which arrays
 * must be set depends on the flags and on the two nibbles of sdmAccessRights[1]. Arrays are stored
 * and returned by reference, with no length checks.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode;
import com.ralvelor.nfclib.desfire.MFPDESFireFile.DataFileSettings;

import static com.ralvelor.nfclib.CustomModules.getUtility;

/**
 * NTAG424DNA(TT) File Settings.
 */
public final class NTAG424DNATTFileSettings extends DataFileSettings {

    /**
     * SDM(mirroring and File) is enabled.
     */
    private boolean sdmEnabled;

    /**
     * UID mirroring is enabled.
     */
    private boolean uidMirroringEnabled;

    /**
     * SDM Read Counter is enabled.
     */
    private boolean sdmReadCounterEnabled;

    /**
     * Read Counter limit enable.
     */
    private boolean sdmReadCounterLimitEnabled;

    /**
     * Contents of the SDM file is ecrypted in SDMENCFileData.
     */
    private boolean sdmEncryptFileDataEnabled;

    /**
     * Tag Tamper Status enabled.
     */
    private boolean ttStatusEnabled;

    /**
     * Access Rights for SDM operations.
     */
    private byte[] sdmAccessRights;

    /**
     * UID mirroring Offset.
     */
    private byte[] uidOffset;

    /**
     * SDM Read Counter Offset.
     */
    private byte[] sdmReadCounterOffset;

    /**
     * Offset where PICCDataTag and PICCData is mirrored.
     */
    private byte[] piccDataOffset;

    /**
     * Offset of the input data to calculate SDMMAC.
     */
    private byte[] sdmMacInputOffset;

    /**
     * Offset of the SDMENCFileData.
     */
    private byte[] sdmEncryptionOffset;

    /**
     * Length of the SDMENCFileData.
     */
    private byte[] sdmEncryptionLength;

    /**
     * Offset to where SDMMAC shall be stored.
     */
    private byte[] sdmMacOffset;

    /**
     * Limit for the SDM Read Counter.
     */
    private byte[] sdmReadCounterLimit;

    /**
     * Tag Tamper status offset
     */
    private byte[] ttStatusOffset;

    /**
     * The generator writes nothing beyond the basic settings unless this is true; parse sets it
     * from bit 0x40 of the file option byte.
     */
    public boolean isSDMEnabled() {
        return sdmEnabled;
    }

    public void setSDMEnabled(boolean sdmEnabled) {
        this.sdmEnabled = sdmEnabled;
    }

    /**
     * Parse takes this from bit 0x80 of the options byte.
     */
    public boolean isUIDMirroringEnabled() {
        return uidMirroringEnabled;
    }

    /**
     * The UID offset is written only when this is true and the upper nibble of sdmAccessRights[1]
     * is 14.
     */
    public void setUIDMirroringEnabled(boolean uidMirroringEnabled) {
        this.uidMirroringEnabled = uidMirroringEnabled;
    }

    /**
     * Parse takes this from bit 0x40 of the options byte, which is a separate byte from the file
     * option byte that carries the SDM flag.
     */
    public boolean isSDMReadCounterEnabled() {
        return sdmReadCounterEnabled;
    }

    /**
     * Like the UID flag, this needs the upper nibble to be 14 before its offset is written.
     */
    public void setSDMReadCounterEnabled(boolean sdmReadCounterEnabled) {
        this.sdmReadCounterEnabled = sdmReadCounterEnabled;
    }

    /**
     * Bit 0x20; when true, the read-counter limit is appended as the final field.
     */
    public boolean isSDMReadCounterLimitEnabled() {
        return sdmReadCounterLimitEnabled;
    }

    public void setSDMReadCounterLimitEnabled(boolean sdmReadCounterLimitEnabled) {
        this.sdmReadCounterLimitEnabled = sdmReadCounterLimitEnabled;
    }

    /**
     * Bit 0x10; the encryption offset and length are used only if this is true and the lower
     * nibble of sdmAccessRights[1] is not 0x0F.
     */
    public boolean isSDMEncryptFileDataEnabled() {
        return sdmEncryptFileDataEnabled;
    }

    public void setSDMEncryptFileDataEnabled(boolean sdmEncryptFileDataEnabled) {
        this.sdmEncryptFileDataEnabled = sdmEncryptFileDataEnabled;
    }

    /**
     * The generator reads index 1 of this array, so with SDM enabled it must be non-null with at
     * least two bytes; for 0xE3 the upper nibble is 14 and the lower nibble is 3.
     */
    public byte[] getSdmAccessRights() {
        return sdmAccessRights;
    }

    /**
     * The reference is kept as given, so later changes to the caller's array show up here.
     */
    public void setSdmAccessRights(byte[] sdmAccessRights) {
        this.sdmAccessRights = sdmAccessRights;
    }

    /**
     * Three bytes when parse fills it; it is set only under the UID mirroring condition.
     */
    public byte[] getUidOffset() {
        return uidOffset;
    }

    public void setUidOffset(byte[] uidOffset) {
        this.uidOffset = uidOffset;
    }

    public byte[] getSdmReadCounterOffset() {
        return sdmReadCounterOffset;
    }

    public void setSdmReadCounterOffset(byte[] sdmReadCounterOffset) {
        this.sdmReadCounterOffset = sdmReadCounterOffset;
    }

    /**
     * Used when the upper access nibble is between 0 and 4, and so never together with the UID or
     * read-counter offsets.
     */
    public byte[] getPiccDataOffset() {
        return piccDataOffset;
    }

    public void setPiccDataOffset(byte[] piccDataOffset) {
        this.piccDataOffset = piccDataOffset;
    }

    /**
     * Present whenever the lower access nibble is not 0x0F, and placed before the encryption
     * fields.
     */
    public byte[] getSdmMacInputOffset() {
        return sdmMacInputOffset;
    }

    public void setSdmMacInputOffset(byte[] sdmMacInputOffset) {
        this.sdmMacInputOffset = sdmMacInputOffset;
    }

    public byte[] getSdmEncryptionOffset() {
        return sdmEncryptionOffset;
    }

    public void setSdmEncryptionOffset(byte[] sdmEncryptionOffset) {
        this.sdmEncryptionOffset = sdmEncryptionOffset;
    }

    /**
     * Written directly after the encryption offset; the two are always added or skipped together.
     */
    public byte[] getSdmEncryptionLength() {
        return sdmEncryptionLength;
    }

    public void setSdmEncryptionLength(byte[] sdmEncryptionLength) {
        this.sdmEncryptionLength = sdmEncryptionLength;
    }

    /**
     * Follows the encryption fields when they are present, otherwise directly follows the MAC
     * input offset.
     */
    public byte[] getSdmMacOffset() {
        return sdmMacOffset;
    }

    public void setSdmMacOffset(byte[] sdmMacOffset) {
        this.sdmMacOffset = sdmMacOffset;
    }

    /**
     * The final field in both directions; parse does not advance past it.
     */
    public byte[] getSdmReadCounterLimit() {
        return sdmReadCounterLimit;
    }

    public void setSdmReadCounterLimit(byte[] sdmReadCounterLimit) {
        this.sdmReadCounterLimit = sdmReadCounterLimit;
    }

    /**
     * Taken from bit 0x08 of the options byte; this option is specific to the TT variant.
     */
    public boolean isTTStatusEnabled() {
        return ttStatusEnabled;
    }

    public void setTTStatusEnabled(boolean ttStatusEnabled) {
        this.ttStatusEnabled = ttStatusEnabled;
    }

    /**
     * Placed after the PICC data offset and before the MAC input offset in the byte layout.
     */
    public byte[] getTtStatusOffset() {
        return ttStatusOffset;
    }

    public void setTtStatusOffset(byte[] ttStatusOffset) {
        this.ttStatusOffset = ttStatusOffset;
    }

    /**
     * Constructor for NTAG424 DNA(TT) file settings.
     *
     * @param communicationMode The communication mode for this file.
     * @param readAccess        Read access conditions
     * @param writeAccess       Write access conditions
     * @param readWriteAccess   Read&Write access conditions
     * @param changeAccess      Change access conditions
     */
    public NTAG424DNATTFileSettings(CommunicationMode communicationMode, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess) {
        // Arguments go to the superclass in this order; parse derives read and write from byte 3
        // and read-write and change from byte 2.
        super(communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
    }

    @Override
    public String toString() {
        // Each single access value is wrapped in a one-byte array so it can use the same hex
        // formatter as the offset arrays; the superclass text is appended at the end.
        return "NTAG424DNATTFileSettings{" +
                "isSDMEnabled=" + sdmEnabled +
                ", isUIDMirroringEnabled=" + uidMirroringEnabled +
                ", isSDMReadCounterEnabled=" + sdmReadCounterEnabled +
                ", isSDMReadCounterLimitEnabled=" + sdmReadCounterLimitEnabled +
                ", isSDMEncryptFileDataEnabled=" + sdmEncryptFileDataEnabled +
                ", isTTStatusEnabled=" + ttStatusEnabled +
                ", sdmAccessRights=" + getUtility().byteToHexString(sdmAccessRights) +
                ", uidOffset=" + getUtility().byteToHexString(uidOffset) +
                ", sdmReadCounterOffset=" + getUtility().byteToHexString(sdmReadCounterOffset) +
                ", piccDataOffset=" + getUtility().byteToHexString(piccDataOffset) +
                ", ttStatusOffset=" + getUtility().byteToHexString(ttStatusOffset) +
                ", sdmMacInputOffset=" + getUtility().byteToHexString(sdmMacInputOffset) +
                ", sdmEncryptionOffset=" + getUtility().byteToHexString(sdmEncryptionOffset) +
                ", sdmEncryptionLength=" + getUtility().byteToHexString(sdmEncryptionLength) +
                ", sdmMacOffset=" + getUtility().byteToHexString(sdmMacOffset) +
                ", sdmReadCounterLimit=" + getUtility().byteToHexString(sdmReadCounterLimit) +
                ", fileType=" + fileType +
                ", communicationMode=" + communicationMode +
                ", readAccess=" + getUtility().byteToHexString(new byte[]{readAccess}) +
                ", writeAccess=" + getUtility().byteToHexString(new byte[]{writeAccess}) +
                ", readWriteAccess=" + getUtility().byteToHexString(new byte[]{readWriteAccess}) +
                ", changeAccess=" + getUtility().byteToHexString(new byte[]{changeAccess}) +
                ", fileSize=" + fileSize +
                '}' + " " + super.toString();
    }
}

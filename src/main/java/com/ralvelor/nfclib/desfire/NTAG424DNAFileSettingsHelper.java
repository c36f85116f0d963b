/*
 * Converts between NTAG424DNAFileSettings objects and the byte form of an NTAG424 DNA data file's
 * settings, adding an SDM section. generateFileSettingBitMapForNTAG424DNA takes bytes already
 * built for the basic settings. It sets the SDM flag in their first byte, then appends an options
 * byte, two SDM access-right bytes and a run of optional three-byte fields. parse walks a card
 * response in the same order to rebuild the object. Which optional fields are present depends on
 * the option flags and on both nibbles of the second SDM access-right byte, so both methods must
 * test the same conditions in the same order.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode;
import com.ralvelor.nfclib.desfire.MFPDESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.MFPDESFireFile.FileType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

import static com.ralvelor.nfclib.CustomModules.getUtility;
import static java.util.Arrays.copyOfRange;

/**
 * Holds no state, only the shared bit masks and two static conversions, so a flag written by the
 * generator is read back by parse with the same mask.
 */
public final class NTAG424DNAFileSettingsHelper {

    /**
     * Value: 40h -> SDM(mirroring and File) is enabled
     */
    private final static byte SDM_ENABLED_BIT_MASK = 0x40;

    /**
     * Value: 80h -> UID mirroring is enabled.
     */
    private final static byte UID_MIRRORING_ENABLED_BIT_MASK = (byte) 0x80;

    /**
     * Value: 40h -> SDM Read Counter is enabled
     */
    private final static byte SDM_READ_COUNTER_ENABLED_BIT_MASK = 0x40;

    /**
     * Value: 20h -> Read Counter limit enable
     */
    private final static byte SDM_READ_COUNTER_LIMIT_ENABLED_BIT_MASK = 0x20;

    /**
     * Value: 10h -> Content of the SDM file is ecrypted in SDMENCFileData
     */
    private final static byte SDM_ENCRYPT_FILE_DATA_ENABLED_BIT_MASK = 0x10;

    /**
     * Value: 01h -> ASCII mode for UID Mirror, SDMReadCntr Mirror, SDMReadCntrLimit and ASCII Encoded Tag Tamper Status.
     */
    private final static byte SDM_ENABLED_ASCII_MODE_BIT_MASK = 0x01;


    /**
     * Method to generate file settings specific to NTAG424 DNA.
     *
     * @param fileSettingsBytesMap I/p Map designated to hold file yet to be written to card.
     * @param settings             FileSettings object configuring NTAG424 DNA
     */
    public static byte[] generateFileSettingBitMapForNTAG424DNA(byte[] fileSettingsBytesMap, FileSettings settings) {
        // The cast throws ClassCastException if any other FileSettings subtype is passed in.
        NTAG424DNAFileSettings ntag424DNAFileSettings = (NTAG424DNAFileSettings) settings;
        if (ntag424DNAFileSettings.isSDMEnabled()) {
            // Sets bit 0x40 in the caller's own array before any append reassigns the local
            // reference, so the caller's first byte changes too; the array must hold at least one
            // byte.
            fileSettingsBytesMap[0] |= SDM_ENABLED_BIT_MASK;

            // The options byte is assembled from the flags; for example, UID mirroring plus read
            // counter gives 0x80 | 0x40 | 0x01 = 0xC1.
            byte sdmOptions = 0x00;
            if (ntag424DNAFileSettings.isUIDMirroringEnabled()) {
                sdmOptions = UID_MIRRORING_ENABLED_BIT_MASK;
            }
            if (ntag424DNAFileSettings.isSDMReadCounterEnabled()) {
                sdmOptions = (byte) (sdmOptions | SDM_READ_COUNTER_ENABLED_BIT_MASK);
            }
            if (ntag424DNAFileSettings.isSDMReadCounterLimitEnabled()) {
                sdmOptions = (byte) (sdmOptions | SDM_READ_COUNTER_LIMIT_ENABLED_BIT_MASK);
            }
            if (ntag424DNAFileSettings.isSDMEncryptFileDataEnabled()) {
                sdmOptions = (byte) (sdmOptions | SDM_ENCRYPT_FILE_DATA_ENABLED_BIT_MASK);
            }
            // The ASCII mode bit is set in every case, whatever the settings hold.
            sdmOptions = (byte) (sdmOptions | SDM_ENABLED_ASCII_MODE_BIT_MASK);

            fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                    new byte[]{sdmOptions});
            // The two SDM access-right bytes follow the options byte; the array must be non-null
            // with at least two entries, because index 1 is read next.
            fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                    ntag424DNAFileSettings.getSdmAccessRights());

            // Upper nibble of the second access-right byte; the 0x0F mask removes the sign
            // extension of the shift, so 0xE3 gives 0x0E (14) rather than a negative value.
            byte sdmMetaReadPerm = (byte) ((ntag424DNAFileSettings.getSdmAccessRights()[1] >> 4) & 0x0F);
            // The UID offset and then the read-counter offset are written only when the upper
            // nibble is 14, in the order parse reads them.
            if (ntag424DNAFileSettings.isUIDMirroringEnabled() && (sdmMetaReadPerm == 14)) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNAFileSettings.getUidOffset());
            }

            if (ntag424DNAFileSettings.isSDMReadCounterEnabled() && (sdmMetaReadPerm == 14)) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNAFileSettings.getSdmReadCounterOffset());
            }

            // Nibble values 0 to 4 add the PICC data offset instead; 14 lies outside that range,
            // so one nibble selects either the two fields above or this one, never both.
            if (sdmMetaReadPerm >= 0x00 && sdmMetaReadPerm <= 0x04) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNAFileSettings.getPiccDataOffset());
            }

            // The lower nibble controls the MAC-related fields; 0xE3 gives 0x03, so the MAC input
            // offset and MAC offset are written, while 0x0F skips all of them.
            byte sdmFileReadPerm = (byte) (ntag424DNAFileSettings.getSdmAccessRights()[1] & 0x0F);
            if (sdmFileReadPerm != 0x0F) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNAFileSettings.getSdmMacInputOffset());
            }
            // The encryption offset and length sit between the MAC input offset and the MAC
            // offset, and are added only when encryption is also flagged.
            if (sdmFileReadPerm != 0x0F && ntag424DNAFileSettings.isSDMEncryptFileDataEnabled()) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNAFileSettings.getSdmEncryptionOffset());
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNAFileSettings.getSdmEncryptionLength());
            }
            if (sdmFileReadPerm != 0x0F) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNAFileSettings.getSdmMacOffset());
            }
            // The read-counter limit comes last and depends only on its flag, not on either access
            // nibble.
            if (ntag424DNAFileSettings.isSDMReadCounterLimitEnabled()) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNAFileSettings.getSdmReadCounterLimit());
            }
        }
        // With SDM disabled, the same array that came in is returned untouched.
        return fileSettingsBytesMap;
    }


    /**
     * @param response File Settings Response
     * @return FileSettings instance based on the file type.
     */
    public static NTAG424DNAFileSettings parse(byte[] response) {
        // Seven bytes cover the file type, the file option byte, two access-right bytes and a
        // three-byte file size; null or shorter input throws.
        if (response == null || response.length < 7) {
            throw new InvalidResponseLengthException("Invalid length of response!");
        }

        // Only DATA_FILE produces settings; every other type falls through to the null return at
        // the end.
        FileType fileType = FileType.get(response[0]);

        switch (fileType) {
            case DATA_FILE:
                // Byte 1 carries both the communication mode and the SDM flag 0x40.
                CommunicationMode communicationMode = ReaderUidProvider.toCommunicationMode(response[1]);
                boolean sdmEnabled = (response[1] & SDM_ENABLED_BIT_MASK) == SDM_ENABLED_BIT_MASK;
                // Byte 3 holds read access in its high nibble and write access in its low nibble;
                // byte 2 holds read-write and change access in the same way.
                byte accessRights2 = response[3];
                byte readAccess = (byte) ((accessRights2 >> 4) & 0x0F);
                byte writeAccess = (byte) (accessRights2 & 0x0F);

                byte accessRights1 = response[2];
                byte readWriteAccess = (byte) ((accessRights1 >> 4) & 0x0F);
                byte changeAccess = (byte) (accessRights1 & 0x0F);

                // Bytes 4 to 6 form the file size.
                int fileSize = getUtility().bytesToInt(copyOfRange(response, 4, 7));

                NTAG424DNAFileSettings dataFileSettings = new NTAG424DNAFileSettings(communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
                dataFileSettings.setFileSize(fileSize);
                dataFileSettings.setSDMEnabled(sdmEnabled);
                // When SDM is off, or the response is exactly seven bytes, the SDM fields are left
                // unset.
                if (sdmEnabled && response.length > 7) {
                    byte sdmOptions = response[7];
                    boolean uidMirroringEnabled = (sdmOptions & UID_MIRRORING_ENABLED_BIT_MASK) == UID_MIRRORING_ENABLED_BIT_MASK;
                    boolean sdmReadCounterEnabled = (sdmOptions & SDM_READ_COUNTER_ENABLED_BIT_MASK) == SDM_READ_COUNTER_ENABLED_BIT_MASK;
                    boolean sdmReadCounterLimitEnabled = (sdmOptions & SDM_READ_COUNTER_LIMIT_ENABLED_BIT_MASK) == SDM_READ_COUNTER_LIMIT_ENABLED_BIT_MASK;
                    boolean sdmEncryptFileDataEnabled = (sdmOptions & SDM_ENCRYPT_FILE_DATA_ENABLED_BIT_MASK) == SDM_ENCRYPT_FILE_DATA_ENABLED_BIT_MASK;
                    dataFileSettings.setUIDMirroringEnabled(uidMirroringEnabled);
                    dataFileSettings.setSDMReadCounterEnabled(sdmReadCounterEnabled);
                    dataFileSettings.setSDMReadCounterLimitEnabled(sdmReadCounterLimitEnabled);
                    dataFileSettings.setSDMEncryptFileDataEnabled(sdmEncryptFileDataEnabled);

                    // Options are at byte 7 and access rights at bytes 8 and 9, then index
                    // advances three bytes per field present; with UID mirroring, read counter,
                    // upper nibble 14 and lower nibble 0x0F, the UID offset is 10..12 and the
                    // counter offset 13..15.
                    int index = 8;
                    byte[] sdmAccessRights = copyOfRange(response, index, index + 2);
                    dataFileSettings.setSdmAccessRights(sdmAccessRights);

                    byte sdmMetaReadPerm = (byte) ((sdmAccessRights[1] >> 4) & 0x0F);
                    byte sdmFileReadPerm = (byte) (sdmAccessRights[1] & 0x0F);
                    index = index + 2;

                    // These conditions and their order mirror the generator; reordering them would
                    // read each field from the wrong position.
                    if (uidMirroringEnabled && (sdmMetaReadPerm == 14)) {
                        dataFileSettings.setUidOffset(copyOfRange(response, index, index + 3));
                        index = index + 3;
                    }

                    if (sdmReadCounterEnabled && (sdmMetaReadPerm == 14)) {
                        dataFileSettings.setSdmReadCounterOffset(copyOfRange(response, index, index + 3));
                        index = index + 3;
                    }

                    // Reads the PICC data offset for the same 0 to 4 range the generator writes it
                    // for.
                    if (sdmMetaReadPerm >= 0x00 && sdmMetaReadPerm <= 0x04) {
                        dataFileSettings.setPiccDataOffset(copyOfRange(response, index, index + 3));
                        index = index + 3;
                    }

                    // copyOfRange pads with zeros if the response ends early, and throws if index
                    // is already past the end.
                    if (sdmFileReadPerm != 0x0F) {
                        dataFileSettings.setSdmMacInputOffset(copyOfRange(response, index, index + 3));
                        index = index + 3;
                    }
                    if (sdmFileReadPerm != 0x0F && sdmEncryptFileDataEnabled) {
                        dataFileSettings.setSdmEncryptionOffset(copyOfRange(response, index, index + 3));
                        index = index + 3;
                        dataFileSettings.setSdmEncryptionLength(copyOfRange(response, index, index + 3));
                        index = index + 3;
                    }
                    if (sdmFileReadPerm != 0x0F) {
                        dataFileSettings.setSdmMacOffset(copyOfRange(response, index, index + 3));
                        index = index + 3;
                    }
                    // This is the last field, so index is not advanced afterwards.
                    if (sdmReadCounterLimitEnabled) {
                        dataFileSettings.setSdmReadCounterLimit(copyOfRange(response, index, index + 3));
                    }
                }
                return dataFileSettings;
            default:
                break;
        }

        // Reached for any file type other than DATA_FILE, so callers receive null.
        return null;
    }
}

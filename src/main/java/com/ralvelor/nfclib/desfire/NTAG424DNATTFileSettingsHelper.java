/*
 * Converts between NTAG424DNATTFileSettings objects and the byte form of an NTAG424 DNA(TT) data
 * file's settings. It follows the same SDM layout as the non-TT helper, plus a tag-tamper status
 * flag (0x08) and a three-byte status offset. The generator sets the SDM flag in the given first
 * byte, then appends options, two access-right bytes and optional fields. parse reads a response
 * back in the same sequence. The tamper-status offset sits after the PICC data offset and before
 * the MAC input offset, so both methods must keep that position.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode;
import com.ralvelor.nfclib.desfire.MFPDESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.MFPDESFireFile.FileType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

import static com.ralvelor.nfclib.CustomModules.getUtility;
import static java.util.Arrays.copyOfRange;

/**
 * Holds no state, only masks and two static methods; the generator and parse must test identical
 * conditions in identical order for their byte layouts to agree.
 */
public class NTAG424DNATTFileSettingsHelper {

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
     * Value: 08h -> Tag Tamper status is enabled
     */
    private final static byte TT_STATUS_ENABLED_BIT_MASK = 0x08;

    /**
     * Value: 01h -> ASCII mode for UID Mirror, SDMReadCntr Mirror, SDMReadCntrLimit and ASCII Encoded Tag Tamper Status.
     */
    private final static byte SDM_ENABLED_ASCII_MODE_BIT_MASK = 0x01;

    /**
     * Method to generate file settings specific to NTAG424 DNA(TT).
     *
     * @param fileSettingsBytesMap I/p Map designated to hold file yet to be written to card.
     * @param settings             FileSettings object configuring NTAG424 DNA
     */
    public static byte[] generateFileSettingBitMapForNTAG424DNATT(byte[] fileSettingsBytesMap, FileSettings settings) {
        // The cast throws ClassCastException for any FileSettings that is not this TT type.
        NTAG424DNATTFileSettings ntag424DNATTFileSettings = (NTAG424DNATTFileSettings) settings;
        if (ntag424DNATTFileSettings.isSDMEnabled()) {
            // Writes bit 0x40 into the caller's own array at index 0 before appends replace the
            // local reference, so the input must hold at least one byte.
            fileSettingsBytesMap[0] |= SDM_ENABLED_BIT_MASK;

            // For example, tamper status plus encryption gives 0x08 | 0x10 | 0x01 = 0x19.
            byte sdmOptions = 0x00;
            if (ntag424DNATTFileSettings.isUIDMirroringEnabled()) {
                sdmOptions = UID_MIRRORING_ENABLED_BIT_MASK;
            }
            if (ntag424DNATTFileSettings.isSDMReadCounterEnabled()) {
                sdmOptions = (byte) (sdmOptions | SDM_READ_COUNTER_ENABLED_BIT_MASK);
            }
            if (ntag424DNATTFileSettings.isSDMReadCounterLimitEnabled()) {
                sdmOptions = (byte) (sdmOptions | SDM_READ_COUNTER_LIMIT_ENABLED_BIT_MASK);
            }
            if (ntag424DNATTFileSettings.isSDMEncryptFileDataEnabled()) {
                sdmOptions = (byte) (sdmOptions | SDM_ENCRYPT_FILE_DATA_ENABLED_BIT_MASK);
            }
            if (ntag424DNATTFileSettings.isTTStatusEnabled()) {
                sdmOptions = (byte) (sdmOptions | TT_STATUS_ENABLED_BIT_MASK);
            }
            // The ASCII mode bit is added in every case, regardless of the settings.
            sdmOptions = (byte) (sdmOptions | SDM_ENABLED_ASCII_MODE_BIT_MASK);

            fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                    new byte[]{sdmOptions});

            // Index 1 of these access rights is read next, so the array must have at least two
            // bytes whenever SDM is enabled.
            fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                    ntag424DNATTFileSettings.getSdmAccessRights());

            // The 0x0F mask discards the sign bits that the shift of a negative byte brings in;
            // 0xE3 yields 14.
            byte sdmMetaReadPerm = (byte) ((ntag424DNATTFileSettings.getSdmAccessRights()[1] >> 4) & 0x0F);
            // Both of these offsets require the upper nibble to be 14, and they are written UID
            // first, then read counter.
            if (ntag424DNATTFileSettings.isUIDMirroringEnabled() && (sdmMetaReadPerm == 14)) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNATTFileSettings.getUidOffset());
            }

            if (ntag424DNATTFileSettings.isSDMReadCounterEnabled() && (sdmMetaReadPerm == 14)) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNATTFileSettings.getSdmReadCounterOffset());
            }

            // Values 0 to 4 select the PICC data offset; because 14 is outside that range, this
            // field and the two above never appear together.
            if (sdmMetaReadPerm >= 0x00 && sdmMetaReadPerm <= 0x04) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNATTFileSettings.getPiccDataOffset());
            }

            // The tamper-status offset depends only on its flag and goes here, between the PICC
            // data offset and the MAC fields.
            if (ntag424DNATTFileSettings.isTTStatusEnabled()) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNATTFileSettings.getTtStatusOffset());
            }

            // Lower nibble of the same byte: 0x0F drops the MAC input offset, the encryption pair
            // and the MAC offset, while any other value keeps them.
            byte sdmFileReadPerm = (byte) (ntag424DNATTFileSettings.getSdmAccessRights()[1] & 0x0F);
            if (sdmFileReadPerm != 0x0F) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNATTFileSettings.getSdmMacInputOffset());
            }
            // The encryption offset and length are added only when encryption is also flagged.
            if (sdmFileReadPerm != 0x0F && ntag424DNATTFileSettings.isSDMEncryptFileDataEnabled()) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNATTFileSettings.getSdmEncryptionOffset());
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNATTFileSettings.getSdmEncryptionLength());
            }
            if (sdmFileReadPerm != 0x0F) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNATTFileSettings.getSdmMacOffset());
            }
            // The read-counter limit is last and depends only on its own flag.
            if (ntag424DNATTFileSettings.isSDMReadCounterLimitEnabled()) {
                fileSettingsBytesMap = getUtility().append(fileSettingsBytesMap,
                        ntag424DNATTFileSettings.getSdmReadCounterLimit());
            }
        }
        // If SDM is disabled, the same input array is returned as it came in.
        return fileSettingsBytesMap;
    }

    /**
     * @param response File Settings Response
     * @return FileSettings instance based on the file type.
     */
    public static NTAG424DNATTFileSettings parse(byte[] response) {
        // Needs at least seven bytes for the file type, the option byte, two access-right bytes
        // and the three-byte size; otherwise it throws.
        if (response == null || response.length < 7) {
            throw new InvalidResponseLengthException("Invalid length of response!");
        }

        // Any type other than DATA_FILE reaches the final null return.
        FileType fileType = FileType.get(response[0]);

        switch (fileType) {
            case DATA_FILE:
                // Byte 1 supplies both the communication mode and the SDM flag.
                CommunicationMode communicationMode = ReaderUidProvider.toCommunicationMode(response[1]);
                boolean sdmEnabled = (response[1] & SDM_ENABLED_BIT_MASK) == SDM_ENABLED_BIT_MASK;
                // High nibble of byte 3 is read access and low nibble is write; byte 2 splits into
                // read-write and change the same way.
                byte accessRights2 = response[3];
                byte readAccess = (byte) ((accessRights2 >> 4) & 0x0F);
                byte writeAccess = (byte) (accessRights2 & 0x0F);

                byte accessRights1 = response[2];
                byte readWriteAccess = (byte) ((accessRights1 >> 4) & 0x0F);
                byte changeAccess = (byte) (accessRights1 & 0x0F);

                // Bytes 4 to 6 give the file size.
                int fileSize = getUtility().bytesToInt(copyOfRange(response, 4, 7));

                NTAG424DNATTFileSettings dataFileSettings = new NTAG424DNATTFileSettings(communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
                dataFileSettings.setFileSize(fileSize);
                dataFileSettings.setSDMEnabled(sdmEnabled);
                // The SDM fields stay unset when SDM is off or nothing follows the seven basic
                // bytes.
                if (sdmEnabled && response.length > 7) {
                    byte sdmOptions = response[7];
                    boolean uidMirroringEnabled = (sdmOptions & UID_MIRRORING_ENABLED_BIT_MASK) == UID_MIRRORING_ENABLED_BIT_MASK;
                    boolean sdmReadCounterEnabled = (sdmOptions & SDM_READ_COUNTER_ENABLED_BIT_MASK) == SDM_READ_COUNTER_ENABLED_BIT_MASK;
                    boolean sdmReadCounterLimitEnabled = (sdmOptions & SDM_READ_COUNTER_LIMIT_ENABLED_BIT_MASK) == SDM_READ_COUNTER_LIMIT_ENABLED_BIT_MASK;
                    boolean sdmEncryptFileDataEnabled = (sdmOptions & SDM_ENCRYPT_FILE_DATA_ENABLED_BIT_MASK) == SDM_ENCRYPT_FILE_DATA_ENABLED_BIT_MASK;
                    boolean ttStatusEnabled = (sdmOptions & TT_STATUS_ENABLED_BIT_MASK) == TT_STATUS_ENABLED_BIT_MASK;

                    dataFileSettings.setUIDMirroringEnabled(uidMirroringEnabled);
                    dataFileSettings.setSDMReadCounterEnabled(sdmReadCounterEnabled);
                    dataFileSettings.setSDMReadCounterLimitEnabled(sdmReadCounterLimitEnabled);
                    dataFileSettings.setSDMEncryptFileDataEnabled(sdmEncryptFileDataEnabled);
                    dataFileSettings.setTTStatusEnabled(ttStatusEnabled);

                    // Options sit at byte 7 and access rights at bytes 8 and 9, so optional fields
                    // start at index 10. With tamper status on, upper nibble 2 and lower nibble
                    // 0x0F, the PICC data offset is at 10..12 and the status offset at 13..15.
                    int index = 8;

                    byte[] sdmAccessRights = copyOfRange(response, index, index + 2);
                    dataFileSettings.setSdmAccessRights(sdmAccessRights);

                    byte sdmMetaReadPerm = (byte) ((sdmAccessRights[1] >> 4) & 0x0F);
                    byte sdmFileReadPerm = (byte) (sdmAccessRights[1] & 0x0F);
                    index = index + 2;

                    // This order mirrors the generator field for field; any change shifts every
                    // later offset.
                    if (uidMirroringEnabled && (sdmMetaReadPerm == 14)) {
                        dataFileSettings.setUidOffset(copyOfRange(response, index, index + 3));
                        index = index + 3;
                    }

                    if (sdmReadCounterEnabled && (sdmMetaReadPerm == 14)) {
                        dataFileSettings.setSdmReadCounterOffset(copyOfRange(response, index, index + 3));
                        index = index + 3;
                    }

                    if (sdmMetaReadPerm >= 0x00 && sdmMetaReadPerm <= 0x04) {
                        dataFileSettings.setPiccDataOffset(copyOfRange(response, index, index + 3));
                        index = index + 3;
                    }

                    // Read in the same slot the generator writes it, after the PICC data offset.
                    if (ttStatusEnabled) {
                        dataFileSettings.setTtStatusOffset(copyOfRange(response, index, index + 3));
                        index = index + 3;
                    }

                    // copyOfRange zero-fills past the end of a short response, and throws if index
                    // already exceeds its length.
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
                    // The last field, so the index is not advanced.
                    if (sdmReadCounterLimitEnabled) {
                        dataFileSettings.setSdmReadCounterLimit(copyOfRange(response, index, index + 3));
                    }
                }
                return dataFileSettings;
            default:
                break;
        }

        // Returned for any non-data file type.
        return null;
    }
}

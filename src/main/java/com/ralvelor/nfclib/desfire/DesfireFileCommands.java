/*
 * Turns a card's file settings response into a settings object, and reads a file's data through
 * one or two ReadRecordsCommand calls. parseFileSettings uses the first byte to pick one of four
 * byte layouts, builds the matching MFPDESFireFile settings type and logs its fields through the
 * logger of the CustomModules given to the constructor. The two static transceiveChunked overloads
 * ask AuthSessionManager whether a session is authenticated, choose a frame limit from that
 * answer, run each ReadRecordsCommand through CommandProcessor.INS and join the returned chunks in
 * order. The overloads differ only in how each read command is built.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class DesfireFileCommands {
    /**
     * The simple class name is the tag on every debug entry parseFileSettings writes.
     */
    private static final String TAG_LOG = DesfireFileCommands.class
            .getSimpleName();

    private final int nativeChunkSize = 0xEF;
    private final int isoChunkSize = 0xF7;
    /**
     * parseFileSettings gets its logger from these modules. The static transceiveChunked methods
     * take no instance, so they never read this field.
     */
    private CustomModules modules = null;

    DesfireFileCommands(CustomModules modules) {
        this.modules = modules;
    }


    /**
     * Byte 0 selects the file type and byte 1 the communication mode. Bytes 2 and 3 each hold two
     * 4-bit access rights. A type that no case handles returns null.
     */
    public final MFPDESFireFile.FileSettings parseFileSettings(byte[] recData) {
        // Every case reads bytes 0 to 3, so recData needs at least 4 bytes before any
        // case-specific field is read.
        MFPDESFireFile.FileType fileType = MFPDESFireFile.FileType.get(recData[0]);
        // This stays null when no case below matches, and that null is what the method returns.
        MFPDESFireFile.FileSettings fileSetting = null;
        // If FileType.get returned null, switching on it would throw NullPointerException instead
        // of falling through to the null result.
        switch (fileType) {
            case DATA_FILE:
                // The nibbles are passed in the order byte 3 high, byte 3 low, byte 2 high, byte 2
                // low. Bytes 2..3 of 0x12 0x34 give 3, 4, 1, 2.
                MFPDESFireFile.DataFileSettings dataFileSettings = new MFPDESFireFile.DataFileSettings(ReaderUidProvider.toCommunicationMode(recData[1]),
                        (byte) (recData[3] >> 4 & 0xf), (byte) (recData[3] & 0xf),
                        (byte) (recData[2] >> 4 & 0xf), (byte) (recData[2] & 0xf));
                // The file size is the 3 bytes at offsets 4..6, so the response needs at least 7
                // bytes.
                dataFileSettings.setFileSize(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(recData, 4, 7)));
                // The communication mode is decoded from byte 1 a second time for the log instead
                // of being read back from the settings object.
                modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG_LOG,
                        "DataFileSettings RESULT: dataFileSettings.mFileSize: "
                                + dataFileSettings.getFileSize()
                                + " dataFileSettings.mChangeAccess : "
                                + dataFileSettings.getChangeAccess()
                                + " dataFileSettings.mReadAccess: "
                                + dataFileSettings.getReadAccess()
                                + " dataFileSettings.mReadWriteAccess "
                                + dataFileSettings.getReadWriteAccess()
                                + " dataFileSettings.mWriteAccess : "
                                + dataFileSettings.getWriteAccess()
                                + " dataFileSettings.Communication Mode : "
                                + ReaderUidProvider.toCommunicationMode(recData[1]));

                fileSetting = dataFileSettings;
                break;
            case VALUE_FILE:
                // Three 4-byte fields sit at offsets 4..7, 8..11 and 12..15. Bits 0 and 1 of byte
                // 16 are two flags, so at least 17 bytes are required.
                MFPDESFireFile.ValueFileSettings valueFileSettings = new MFPDESFireFile.ValueFileSettings(ReaderUidProvider.toCommunicationMode(recData[1]),
                        (byte) (recData[3] >> 4 & 0xf), (byte) (recData[3] & 0xf),
                        (byte) (recData[2] >> 4 & 0xf), (byte) (recData[2] & 0xf),
                        CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(recData, 4, 8)),
                        CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(recData, 8, 12)),
                        CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(recData, 12, 16)),
                        (recData[16] & 0x1) == 1, (recData[16] & 0x2) == 2
                );
                // The logged limits and credit value are the three 4-byte fields in the order they
                // were passed to the constructor.
                modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG_LOG,
                        "ValueFileSettings RESULT:  valueFileSettings.mLowerLimit: "
                                + valueFileSettings.getLowerLimit()
                                + " valueFileSettings.mUpperLimit "
                                + valueFileSettings.getUpperLimit()
                                + " valueFileSettings.mChangeAccess : "
                                + valueFileSettings.getChangeAccess()
                                + " valueFileSettings.mReadAccess: "
                                + valueFileSettings.getReadAccess()
                                + " valueFileSettings.mReadWriteAccess "
                                + valueFileSettings.getReadWriteAccess()
                                + " valueFileSettings.mWriteAccess : "
                                + valueFileSettings.getWriteAccess()
                                + " valueFileSettings.limitedCredit: "
                                + valueFileSettings.getLimitedCreditValue()
                                + " valueFileSettings.limitedCreditValueEnabled "
                                + valueFileSettings.isLimitedCreditValueEnabled()
                                + " valueFileSettings.getValueEnabled : "
                                + valueFileSettings.isGetValueEnabled() +
                                " ValueFileSettings.Communication Mode : "
                                + ReaderUidProvider.toCommunicationMode(recData[1]));
                fileSetting = valueFileSettings;
                break;
            case RECORD_FILE:
                // The access nibbles follow the same byte 3 then byte 2 order as the data file
                // case.
                MFPDESFireFile.RecordFileSettings recordFileSettings = new MFPDESFireFile.RecordFileSettings(ReaderUidProvider.toCommunicationMode(recData[1]),
                        (byte) (recData[3] >> 4 & 0xf), (byte) (recData[3] & 0xf),
                        (byte) (recData[2] >> 4 & 0xf), (byte) (recData[2] & 0xf));
                // Three 3-byte fields sit at offsets 4..6, 7..9 and 10..12, so at least 13 bytes
                // are required.
                recordFileSettings.setRecordSize(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(recData, 4, 7)));
                // The maximum record count comes from the second 3-byte field.
                recordFileSettings.setMaxNumberOfRecords(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(recData, 7, 10)));
                // The current record count comes from the third 3-byte field.
                recordFileSettings.setCurrentNumberOfRecords(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(recData, 10, 13)));

                modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG_LOG,
                        "RecordFileSettings RESULT:  recordFileSettings.mMaxNrOfRecords "
                                + recordFileSettings.getMaxNumberOfRecords()
                                + " recordFileSettings.mRecordSize "
                                + recordFileSettings.getRecordSize()
                                + " recordFileSettings.currentNumberOfRecords "
                                + recordFileSettings.getCurrentNumberOfRecords()
                                + " recordFileSettings.mChangeAccess :"
                                + recordFileSettings.getChangeAccess()
                                + " recordFileSettings.mReadAccess: "
                                + recordFileSettings.getReadAccess()
                                + " recordFileSettings.mReadWriteAccess "
                                + recordFileSettings.getReadWriteAccess()
                                + " recordFileSettings.mWriteAccess : "
                                + recordFileSettings.getWriteAccess());
                fileSetting = recordFileSettings;
                break;
            case TRANSACTION_MAC_FILE:
                // Bits 5 (0x20) and 4 (0x10) of byte 1 carry two extra flags besides the mode.
                // Bytes 6 through the end form the limit, which may be empty.
                MFPDESFireFile.TransactionMACFileSettings transactionMACFileSettings = new MFPDESFireFile.TransactionMACFileSettings(ReaderUidProvider.toCommunicationMode(recData[1]),
                        (((recData[1] & 0x20) >> 5) == 1), (((recData[1] & 0x10) >> 4) == 1),
                        (byte) (recData[3] >> 4 & 0xf), (byte) (recData[3] & 0xf),
                        (byte) (recData[2] >> 4 & 0xf), (byte) (recData[2] & 0xf),
                        Arrays.copyOfRange(recData, 6, recData.length)
                );

                // Unknown is the default when byte 4 is not the AES value.
                MFPCard.KeyType keyType = MFPCard.KeyType.Unknown;
                // Only the value 2 maps to AES; any other key type byte stays Unknown.
                if (2 == recData[4]) {
                    keyType = MFPCard.KeyType.AES;
                }
                transactionMACFileSettings.setKeyType(keyType);
                // Byte 5 is stored as the key version without any conversion.
                transactionMACFileSettings.setTmKeyVersion(recData[5]);
                // The limit is printed as hex. A 6-byte response gives an empty limit, because
                // copyOfRange(6, 6) returns an empty array. With fewer than 6 bytes that call
                // throws IllegalArgumentException instead.
                modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG_LOG,
                        "transactionMACFileSettings RESULT:"
                                + "  transactionMACFileSettings.mChangeAccess :"
                                + transactionMACFileSettings.getChangeAccess()
                                + " transactionMACFileSettings.mReadAccess: "
                                + transactionMACFileSettings.getReadAccess()
                                + " transactionMACFileSettings.mReadWriteAccess "
                                + transactionMACFileSettings.getReadWriteAccess()
                                + " transactionMACFileSettings.mWriteAccess : "
                                + transactionMACFileSettings.getWriteAccess()
                                + " transactionMACFileSettings.keyType :"
                                + transactionMACFileSettings.getKeyType()
                                + " transactionMACFileSettings.mTmKeyVersion: "
                                + transactionMACFileSettings.getTmKeyVersion()
                                + " transactionMACFileSettings.isTMCLimitConfigEnabled "
                                + transactionMACFileSettings.isTMCLimitConfigEnabled()
                                + " transactionMACFileSettings.isExcludeUnAuthenticatedOpEnabled : "
                                + transactionMACFileSettings.isExcludeUnAuthenticatedOpEnabled()
                                + " transactionMACFileSettings.tmcLimit : "
                                + CustomModules.getUtility().byteToHexString(transactionMACFileSettings
                                .getTMCLimit())
                );
                fileSetting = transactionMACFileSettings;
                break;
        }
        // The caller receives the subclass through the common FileSettings type and must cast it
        // to reach type-specific getters.
        return fileSetting;
    }

    /**
     * Reads are split at 0xEF (239) bytes when authenticated and at 0xF7 (247) otherwise. A longer
     * len makes exactly two reads: the limit, then the remainder. Authenticated, len 300 reads 239
     * then 61. A len of 0 makes fixed reads of 239+16 or 247+8 bytes, 255 in both cases. Any other
     * len is read in one command at the given offset.
     */
    public static byte[] transceiveChunked(final int fileNo, int len, int offset, MFPDESFireFile.FileSettings fileSettings)
    {
        // The chunks are appended onto this as each read returns.
        byte[] data = null;
        // frameLen is the byte count requested by the next ReadRecordsCommand.
        int frameLen = 0;
        // This running total of bytes already requested is what the second frame length is derived
        // from.
        int chunk_size = 0;

        // The authenticated limit is 8 bytes smaller than the unauthenticated one.
        if ((AuthSessionManager.getInstance().isAuthenticated()) &&
                ((len > 0xEF) || (len == 0x00)))
        {
            // The first read always requests the full authenticated limit, whether len is large or
            // 0.
            frameLen = 0xEF;
            // The loop always runs exactly twice, so a len above 478 still ends after two reads.
            // With len 600 the frames are 239 and then 361.
            for (int loop = 0; loop < 2; loop++)
            {
                byte[] chunk = null;
                final SessionHandler arg = new ReadRecordsCommand((byte) fileNo, offset, frameLen, fileSettings);
                // execute returns an Object, and the cast assumes this read command produces a
                // byte array.
                chunk = (byte[]) CommandProcessor.INS.execute(arg);
                // Each chunk is appended after the previous ones, so the result keeps file order.
                data = CustomModules.getUtility().append(data, chunk);
                // The offset moves by the fixed limit, which equals the first frame's length, so
                // the second read starts where the first one ended.
                offset = offset + 0xEF;
                if (len != 0x00)
                {
                    chunk_size = chunk_size + frameLen;
                    // With len 300, chunk_size becomes 239 and the second frame is 300 - 239 = 61.
                    frameLen = len - chunk_size;
                } else
                    frameLen = 0x10;

            }
        } else if (!(AuthSessionManager.getInstance().isAuthenticated()) &&
                ((len > 0xF7) || (len == 0x00)))
        {
            // Without authentication the first read requests 247 bytes.
            frameLen = 0xF7;
            for (int loop = 0; loop < 2; loop++)
            {
                byte[] chunk = null;
                final SessionHandler arg = new ReadRecordsCommand((byte) fileNo, offset, frameLen, fileSettings);
                chunk = (byte[]) CommandProcessor.INS.execute(arg);
                data = CustomModules.getUtility().append(data, chunk);
                // This offset step matches the 247-byte first frame.
                offset = offset + 0xF7;
                if (len != 0x00)
                {
                    chunk_size = chunk_size + frameLen;
                    // With len 400, the second frame is 400 - 247 = 153.
                    frameLen = len - chunk_size;
                } else
                {
                    // For a len of 0, this second read of 8 brings the total to 255.
                    frameLen = 0x08;
                }
            }
        } else
        {
            // This branch covers lengths from 1 up to the current limit, and also any negative
            // len. Either way the single read receives len and offset unchanged.
            final SessionHandler arg = new ReadRecordsCommand((byte) fileNo, offset, len, fileSettings);
            data = (byte[]) CommandProcessor.INS.execute(arg);
        }
        return data;
    }

    /**
     * This uses the same chunking rules as the overload above, but builds each ReadRecordsCommand
     * from an explicit mode, access keys and secure messaging command instead of file settings.
     */
    public static byte[] transceiveChunked(final int fileNo, int len, int offset,
                                    MFPCard.CommunicationMode communicationMode, byte readAccessKey,
                                    byte readWriteKey, int secureMsgCmd)
    {
        byte[] data = null;
        int frameLen = 0;
        int chunk_size = 0;

        // The authentication state is read from the AuthSessionManager singleton on each call, so
        // the chunking depends on the session state at the moment of the call.
        if ((AuthSessionManager.getInstance().isAuthenticated()) &&
                ((len > 0xEF) || (len == 0x00)))
        {
            frameLen = 0xEF;
            for (int loop = 0; loop < 2; loop++)
            {
                byte[] chunk = null;
                // Each chunk carries the same mode, access keys and secure messaging command, and
                // only offset and frame length change between the two reads.
                final SessionHandler arg = new ReadRecordsCommand((byte) fileNo, offset, frameLen, communicationMode, readAccessKey, readWriteKey, secureMsgCmd);
                chunk = (byte[]) CommandProcessor.INS.execute(arg);
                data = CustomModules.getUtility().append(data, chunk);
                // The offset step matches the authenticated first frame of 0xEF bytes.
                offset = offset + 0xEF;
                if (len != 0x00)
                {
                    chunk_size = chunk_size + frameLen;
                    // The remainder is derived as in the first overload, so len 300 again splits
                    // into 239 and 61.
                    frameLen = len - chunk_size;
                } else
                    frameLen = 0x10;

            }
        } else if (!(AuthSessionManager.getInstance().isAuthenticated()) &&
                ((len > 0xF7) || (len == 0x00)))
        {
            frameLen = 0xF7;
            for (int loop = 0; loop < 2; loop++)
            {
                byte[] chunk = null;
                // The unauthenticated reads use the same explicit parameters as the authenticated
                // branch above.
                final SessionHandler arg = new ReadRecordsCommand((byte) fileNo, offset, frameLen, communicationMode, readAccessKey, readWriteKey, secureMsgCmd);
                chunk = (byte[]) CommandProcessor.INS.execute(arg);
                data = CustomModules.getUtility().append(data, chunk);
                offset = offset + 0xF7;
                if (len != 0x00)
                {
                    chunk_size = chunk_size + frameLen;
                    frameLen = len - chunk_size;
                } else
                {
                    // For a len of 0, this second read of 8 brings the total to 255, the same as
                    // the first overload.
                    frameLen = 0x08;
                }
            }
        } else
        {
            // Lengths within the limit, and any negative len, go to the card in a single command.
            final SessionHandler arg = new ReadRecordsCommand((byte) fileNo, offset, len, communicationMode, readAccessKey, readWriteKey, secureMsgCmd);
            data = (byte[]) CommandProcessor.INS.execute(arg);
        }
        return data;

    }
}

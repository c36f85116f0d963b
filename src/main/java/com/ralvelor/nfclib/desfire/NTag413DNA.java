/*
 * Wraps DESFireEV2Impl operations for a tag with two data files, numbers 1 and 2, adding argument
 * checks, debug logging and an analytics event before delegating to the superclass. Data reads and
 * writes first fetch the file's settings from the card through getTagFileSettings, map the
 * communication mode found there to a DESFire communication type, and then call the superclass
 * with that type. Long writes are split into consecutive calls at rising offsets. The other card
 * commands build a DESFireCommand and CommandFrame pair, run them through transceive and then call
 * completeSession.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.ndef.INdefMessage;

import java.util.Arrays;

/**
 * Tag class built on DESFireEV2Impl that wraps each read and write with a mode lookup, size limits
 * and an analytics event.
 */
final class NTag413DNA extends DESFireEV2Impl {

    NTag413DNA(CustomModules modules) {
        super(modules);
        // The frame size is set straight after the superclass constructor, so every later exchange
        // from this object uses the 128-byte setting.
        this.setPICCFrameSize(PICCFrameSize.PICC_FRAME_SIZE_128);
    }

    // Replaces the command codes -67 and 61 with the ones this tag expects.
    @Override
    final byte identityByte(byte command) {
        byte cmd;
        switch (command) {
            case -67:
                cmd = -83;
                break;
            case 61:
                cmd = -115;
                break;
            default:
                cmd = super.identityByte(command);
        }

        return cmd;
    }

    public final void writeData(int fileNumber, int offset, byte[] data) {
        if (fileNumber != 1 && fileNumber != 2) {
            throw new UsageException("Invalid file number, only fileNo 01 or 02 are allowed");
        } else if (data == null) {
            throw new UsageException("Null data is not allowed");
        } else if (fileNumber == 1 && data.length > 32) {
            throw new UsageException("Data length should be less then or equal to 32");
        } else if (fileNumber == 2 && data.length > 128) {
            throw new UsageException("Data length should be less then or equal to 128");
        } else {
            // Each call costs an extra card exchange, because the file's current settings are read
            // so that the write uses the mode configured on the card.
            INTag413DNA.CommunicationMode comMode = this.getTagFileSettings(fileNumber).getCommunicationMode();
            this.writeDataWithMode(fileNumber, offset, data, comMode);
        }
    }

    public final void writeDataWithMode(int fileNumber, int offset, byte[] data, INTag413DNA.CommunicationMode comMode) {
        int dataLen;
        byte[] tempData;
        int chunkIndex;
        // The checks from writeData are repeated because callers may come here directly with a
        // mode of their own.
        if (fileNumber != 1 && fileNumber != 2) {
            throw new UsageException("Invalid file number, only fileNo 01 or 02 are allowed");
        } else if (data == null) {
            throw new UsageException("Null data is not allowed");
        } else if (fileNumber == 1 && data.length > 32) {
            throw new UsageException("Data length should be less then or equal to 32");
        } else if (fileNumber == 2 && data.length > 128) {
            throw new UsageException("Data length should be less then or equal to 128");
        } else {
            String logMessage = "CommunicationMode for file :" + comMode;
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNAHelper", logMessage);
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write data!@#$%^&*!@#$%^&*NTag413 DNA");
            dataLen = data.length;
            // Writes of up to 47 bytes go out in one call; longer data is cut into 47-byte pieces,
            // each written at offset plus 47 times its index.
            if (dataLen <= 47) {
                super.writeData(fileNumber, offset, data, toCommunicationType(comMode));
            } else {
                tempData = new byte[47];
                chunkIndex = 0;

                // For 128 bytes, dataLen drops to 81 after the first piece at offset and to 34
                // after the second at offset+47; the loop then stops and the last 34 bytes go to
                // offset+94. For exactly 94 bytes the loop runs once and the final piece is a full
                // 47 bytes at offset+47.
                while (dataLen > 47) {
                    dataLen -= 47;
                    System.arraycopy(data, chunkIndex * 47, tempData, 0, 47);
                    super.writeData(fileNumber, offset + chunkIndex * 47, tempData, toCommunicationType(comMode));
                    ++chunkIndex;
                }

                // The last piece gets its own array sized to what is left, so no stale bytes from
                // the previous 47-byte buffer are written.
                tempData = new byte[dataLen];
                System.arraycopy(data, chunkIndex * 47, tempData, 0, dataLen);
                super.writeData(fileNumber, offset + chunkIndex * 47, tempData, toCommunicationType(comMode));
            }

        }
    }

    /**
     * FULL becomes Enciphered, MACed and Plain map by name, and any other constant falls back to
     * Plain.
     */
    private static IDESFireEV1.CommunicationType toCommunicationType(INTag413DNA.CommunicationMode comMode){
        switch (comMode){
            case FULL:
                return IDESFireEV1.CommunicationType.Enciphered;
            case MACed:
                return IDESFireEV1.CommunicationType.MACed;
            case Plain:
                return IDESFireEV1.CommunicationType.Plain;
            default:
                //default is plain
                return IDESFireEV1.CommunicationType.Plain;
        }
    }

    public final byte[] readData(int fileNumber, int offset, int length) {
        // The file size from the card's settings is passed to the superclass read together with
        // the mode.
        NTag413DNAFileSettings fileSettings = this.getTagFileSettings(fileNumber);
        INTag413DNA.CommunicationMode comMode = fileSettings.getCommunicationMode();
        int fileSize = fileSettings.getFileSize();
        return this.readDataWithMode(fileNumber, offset, length, comMode, fileSize);
    }

    public final byte[] readDataWithMode(int fileNumber, int offset, int length, INTag413DNA.CommunicationMode comMode, int fileSize) {
        AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read data!@#$%^&*!@#$%^&*NTag413 DNA");
        String logMessage = "CommunicationMode for file :" + comMode;
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNAHelper", logMessage);
        return super.readData(fileNumber, offset, length, toCommunicationType(comMode), fileSize);
    }


    public final INdefMessage readNDEF() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*NTag413 DNA");
        return super.readNDEF();
    }

    public final void writeNDEF(INdefMessage message) {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*NTag413 DNA");
        // The analytics event above is sent even when the message turns out to be null or too
        // long.
        if (message == null) {
            throw new UsageException("Cannot write null NDEF message.");
        } else {
            // The message is serialised only to check that it is 1 to 126 bytes; the message
            // object itself is what the superclass writes.
            byte[] mesg = message.toByteArray();
            if (mesg != null && mesg.length > 0 && mesg.length <= 126) {
                super.writeNdefMessage(message, null, null);
            } else {
                throw new UsageException("Invalid NDEF message length");
            }
        }
    }

    // The DESFire settings read keeps the name getFileSettings; this one parses the tag's layout.
    final NTag413DNAFileSettings getTagFileSettings(int fileNo) {
        String logMessage = "getFileSettings parameters: " + " fileNo: " + fileNo;
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNAHelper", logMessage);
        byte[] fn = new byte[]{(byte)fileNo};
        // Both the command and the expected response use MACed while authenticated and Plain
        // otherwise, so they follow the authentication state kept by the superclass.
        DESFireCommand command = new DESFireCommand((byte) -11, null, fn, this.authenticated ? IDESFireEV1.CommunicationType.MACed : IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommandSet.ISO);
        CommandFrame response = new CommandFrame(this.authenticated ? IDESFireEV1.CommunicationType.MACed : IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommandSet.ISO);
        this.transceive(command, response);
        // completeSession runs after transceive and before response.data is read, the same order
        // every command in this class uses.
        response.completeSession();
        byte[] resp = response.data;
        String logMessage2 = "Get File Settings Resp:" + CustomModules.getUtility().byteToHexString(resp);
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNAHelper", logMessage2);
        FileSettingsParser parser = new FileSettingsParser(resp);
        return parser.parse();
    }

    /**
     * Writes the data to the selected file from the given offset; data longer than 55 bytes is sent
     * in chunks of 54 bytes.
     */

    public final void updateBinary(byte[] offset, int start, byte[] data) {
        // The offset must be exactly two bytes and the data 1 to 128 bytes, and anything else is
        // rejected before any analytics event or card exchange.
        if (offset.length != 2 || data == null || data.length <= 0 || data.length > 128) {
            throw new UsageException("Incorrect data length");
        }
        AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Update Binary!@#$%^&*!@#$%^&*NTag413 DNA");
        int remaining = data.length;
        int offsetInt = 0;

        int index= 0;
        // totalChunks is data.length / 55, so for 128 bytes the loop may run twice and for 55
        // bytes or fewer it never runs.
        int totalChunks = remaining / 55;

        while(index < totalChunks){
            if(remaining > 55) {
                // Piece number index covers data from 54*index up to offsetInt = 54*index+55 and
                // is written at start+54*index. For 128 bytes, index 0 writes bytes 0 to 54 at
                // start and remaining becomes 73. Index 1 writes bytes 54 to 108 at start+54 and
                // remaining becomes 19. The loop ends, and the tail call below writes bytes 109 to
                // 127 at start+109.
                offsetInt = (55 - 1) * index + 55;
                super.isoUpdateBinary(offset, start + (55 - 1) * index, Arrays.copyOfRange(data, ((55 - 1) * index), offsetInt));
                remaining = data.length - offsetInt;
                index++;
            } else {
                break;
            }
        }

        // offsetInt stays 0 only when the loop wrote nothing, and that selects the single-call
        // branch.
        if(offsetInt > 0){
            super.isoUpdateBinary(offset, start + offsetInt, Arrays.copyOfRange(data, offsetInt, data.length));
        } else {
            // Data of 55 bytes or fewer goes out in a single call at the given offset.
            super.isoUpdateBinary(offset, start, data);
        }
    }

    public final byte[] readBinary(byte[] offset, int byteToRead, int length) {
        // A byteToRead above 127, or a length outside 1 to 128, is rejected before any card
        // exchange.
        if (offset.length != 2 || length <= 0 || length > 128|| byteToRead>127) {
            throw new UsageException("Incorrect data length");
        }
        AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read Binary!@#$%^&*!@#$%^&*NTag413 DNA");
        return super.isoReadBinary(offset,byteToRead, length);
    }


    /**
     * SetConfiguration: the option byte, then the configuration data, fully enciphered.
     */
    final void setConfiguration(NTAG413DNAConfigurationSettings configurationSettings) {
        if (configurationSettings == null || configurationSettings.toByteArray() == null) {
            throw new UsageException("Configuration settings cannot be null");
        }
        // The first settings byte travels as the command header and the rest as the enciphered
        // data, and the response is expected MACed.
        byte[] settings = configurationSettings.toByteArray();
        DESFireCommand command = new DESFireCommand((byte) 0x5C, new byte[]{settings[0]},
                Arrays.copyOfRange(settings, 1, settings.length), IDESFireEV1.CommunicationType.Enciphered, getCommandSet());
        CommandFrame response = new CommandFrame(IDESFireEV1.CommunicationType.MACed, getCommandSet());
        this.transceive(command, response);
        response.completeSession();
    }

    /**
     * GetFileCounters: the SDM read counter of the file, 3 bytes least significant first; fully
     * enciphered once authenticated, plain otherwise.
     */
    final int getNFCCounters(int fileNo) {
        // The same mode is used for both the command and the expected response.
        IDESFireEV1.CommunicationType mode = this.authenticated ? IDESFireEV1.CommunicationType.Enciphered
                : IDESFireEV1.CommunicationType.Plain;
        DESFireCommand command = new DESFireCommand((byte) 0xF6, new byte[]{(byte) fileNo}, mode, getCommandSet());
        CommandFrame response = new CommandFrame(mode, getCommandSet());
        this.transceive(command, response);
        response.completeSession();
        // Arrays.copyOf keeps only the first three bytes of the response data and pads with zeros
        // if fewer came back.
        return CustomModules.getUtility().bytesToInt(Arrays.copyOf(response.data, 3));
    }

    /**
     * ChangeFileSettings with the settings bytes, fully enciphered.
     */
    final void changeFileSettings(int fileNo, byte[] settings) {
        DESFireCommand command = new DESFireCommand((byte) 0x5F, new byte[]{(byte) fileNo}, settings,
                IDESFireEV1.CommunicationType.Enciphered, getCommandSet());
        // As in setConfiguration, the request is enciphered and the response is expected MACed.
        CommandFrame response = new CommandFrame(IDESFireEV1.CommunicationType.MACed, getCommandSet());
        this.transceive(command, response);
        response.completeSession();
    }

    public final void selectFile(byte pcb, byte[] bytes){
        // The given byte is reused as the file number for a settings read right after selecting.
        // The parsed settings are discarded, so this only adds one card exchange.
        super.isoSelectFile(false, pcb, false, bytes);
        this.getTagFileSettings(pcb);
    }

}

/*
 * Parses a file-settings byte array into an NTag413DNAFileSettings, returning null for null input
 * or fewer than 7 bytes. Bytes 0 to 6 hold the file type, option bits, two access-right bytes and
 * a 3-byte size. When the SDM bit is set and more bytes follow, byte 7 and bytes 8 to 9 decide
 * which 3-byte offsets are read, packed in a fixed order from byte 10.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

final class FileSettingsParser {
	
	private final byte[] data;

    FileSettingsParser(byte[] data) {
        this.data = data;
    }

    final NTag413DNAFileSettings parse() {
        if (data == null) {
            return null;
        }
        
        if ( data.length < 7) {
        	return null;
        }

        INTag413DNA.FileType fileType = data[0] == 0 ? INTag413DNA.FileType.StandardData : INTag413DNA.FileType.UNKNOWN;
        // Bit 0x40 of byte 1 is the SDM flag. The mode comes from the low nibble alone, and values
        // other than 0, 1 and 3 fall to Plain.
        byte sdmEnabled = (byte) (data[1] & 0x40);
        boolean sdm = false;
        if (sdmEnabled == 64) {
            sdm = true;
        }

        INTag413DNA.CommunicationMode communicationMode;

        switch((byte)(data[1]&0xf)) {

        case 0x0:
            communicationMode = INTag413DNA.CommunicationMode.Plain;
            break;

        case 0x1:
            communicationMode = INTag413DNA.CommunicationMode.MACed;
            break;
        case 0x3:
            communicationMode = INTag413DNA.CommunicationMode.FULL;
            break;

        default:
            communicationMode = INTag413DNA.CommunicationMode.Plain;

        }


        byte[] accessRights = new byte[]{data[2], data[3]};
        
        // For data[2]=0x12 and data[3]=0x34 the four nibble arguments are 3, 4, 1, 2.
        NTag413DNAFileSettings settings = NTag413DNAFileSettings.getInstance(sdm, (byte)((accessRights[1]  & 0xf0) >> 4), (byte)(accessRights[1]  & 0xf), (byte)((accessRights[0]  & 0xf0) >> 4), (byte)(accessRights[0]  & 0xf), communicationMode);
        settings.setFileType(fileType);
        
        byte[] byteScratch = Arrays.copyOfRange(data, 4, 7);
        // The size keeps all three bytes. The (byte) casts of the offsets below keep only the low
        // 8 bits of each 3-byte value.
        settings.setFileSize(CustomModules.getUtility().bytesToInt(byteScratch));
        if (data.length > 7 && sdm) {
            byte sdmOptions = data[7];
           
            settings.enableVCUIDMirroring((sdmOptions & 0x80) == 128);
            settings.enableReadNfcCounter((sdmOptions & 0x40) == 64);
            accessRights = Arrays.copyOfRange(data, 8, 10);
            
            // PICC mirroring needs the high nibble of byte 9 to be 0xE; the low nibbles of bytes 8
            // and 9 are the counter-read and file-read keys.
            settings.enablePICCDataMirroring((accessRights[1] & 0xf0) == 224);
            settings.enableSDMCounterReadWithKey((byte) (accessRights[0]  & 0xf));
            settings.enableSDMFileReadWithKey((byte) (accessRights[1]  & 0xf));
            
            // With UID mirroring, counter reading and a file-read key other than 15, the offsets
            // are UID 10-12, counter 13-15, MAC input 16-18 and MAC 19-21.
            int offset = 10;
            if (settings.isEnableVCUIDMirroring() && settings.isPICCDataMirroringEnable()) {
                byteScratch = Arrays.copyOfRange(data, 10, 13);
                settings.setUIDOffset((byte) CustomModules.getUtility().bytesToInt(byteScratch));
                offset = 13;
            }

            if (settings.isEnableReadNfcCounter() && settings.isPICCDataMirroringEnable()) {
                byteScratch = Arrays.copyOfRange(data, offset, offset + 3);
                settings.setNfcCtrOffset((byte) CustomModules.getUtility().bytesToInt(byteScratch));
                offset += 3;
            }

            if (settings.getEnableSDMFileReadWithKey() != 15) {
                // Arrays.copyOfRange zero-fills past the end and throws only when the start lies
                // beyond the array, so a short tail reads as zero offsets.
                byteScratch = Arrays.copyOfRange(data, offset, offset + 3);
                settings.setMacInputOffset((byte) CustomModules.getUtility().bytesToInt(byteScratch));
                byteScratch = Arrays.copyOfRange(data, offset + 3, offset + 3 + 3);
                settings.setMacOffset((byte) CustomModules.getUtility().bytesToInt(byteScratch));
            }
        }

        return settings;
    }

}

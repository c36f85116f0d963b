/*
 * Holds the access rights, communication mode and secure dynamic messaging (SDM) options of one
 * tag file, and packs them into the byte layout that toByteArray returns. getInstance validates
 * the four access rights and the mode before it builds an instance. The SDM flags, keys and
 * offsets are set afterwards through mutators and are only checked when the settings are
 * serialized. toByteArray packs the access nibbles and, when SDM is on, hands off to
 * toSdmByteArray. That method chains the file option, the SDM access rights and the offset fields,
 * depending on the mirroring flags and the file read key.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

public final class NTag413DNAFileSettings {

    /**
     * Fixed at construction; when true, toByteArray emits the longer SDM layout instead of the
     * three-byte one.
     */
    private final boolean secureDynamicMessagingEnabled;
    /**
     * Each of the four access rights holds one nibble value from the set checkAccessRight accepts:
     * 0x00, 0x01, 0x02, 0x0E or 0x0F.
     */
    private final byte readAccess;
    private final byte writeAccess;
    private final byte readWriteAccess;
    private final byte changeAccess;
    private final INTag413DNA.CommunicationMode communicationMode;
    /**
     * Not part of toByteArray's output; only its getter, its setter and toString use it.
     */
    private INTag413DNA.FileType fileType;

    /**
     * The UID and counter offsets are serialized only when their own flag and
     * piccDataMirroringEnabled are both true; the file option bits depend on the first two flags
     * alone.
     */
    private boolean vcUidMirroringEnabled;
    private boolean readNfcCounterEnabled;
    private boolean piccDataMirroringEnabled;
    /**
     * The defaults 15 and 14 are among the values buildSdmAccessRights accepts, and a file read
     * key of 15 leaves the MAC offsets out of the SDM layout.
     */
    private byte sdmFileReadKey = 15;
    private byte sdmCounterReadKey = 14;
    /**
     * Offsets stay -1 until a setter runs; nothing checks them against the flags or against each
     * other.
     */
    private byte uidOffset = -1;
    private byte nfcCtrOffset = -1;
    private byte macInputOffset = -1;
    private byte macOffset = -1;

	/**
	 * Like fileType, this is never serialized, only reported by toString.
	 */
	private byte fileSize;

    /**
     * Private so that every instance passes the checks in getInstance first.
     */
    private NTag413DNAFileSettings(
            boolean isSecureDynamicMessagingEnable,
            byte readAccess,
            byte writeAccess,
            byte readWriteAccess,
            byte changeAccess,
            INTag413DNA.CommunicationMode communicationMode) {

    	this.secureDynamicMessagingEnabled = isSecureDynamicMessagingEnable;
        this.readAccess = readAccess;
        this.writeAccess = writeAccess;
        this.readWriteAccess = readWriteAccess;
        this.changeAccess = changeAccess;
        this.communicationMode = communicationMode;
    }

    public static NTag413DNAFileSettings getInstance(
    		boolean isSecureDynamicMessagingEnable,
            byte readAccess,
            byte writeAccess,
            byte readWriteAccess,
            byte changeAccess,
            INTag413DNA.CommunicationMode communicationMode) {

        // The checks run in order and the first invalid argument throws UsageException, so no
        // instance is ever built with an unaccepted access right or a null mode.
        checkAccessRight(readAccess);
        checkAccessRight(writeAccess);
        checkAccessRight(readWriteAccess);
        checkAccessRight(changeAccess);
        checkCommunicationMode(communicationMode);
        return new NTag413DNAFileSettings(isSecureDynamicMessagingEnable, readAccess, writeAccess, readWriteAccess, changeAccess, communicationMode);
    }

    private static void checkCommunicationMode(INTag413DNA.CommunicationMode communicationMode) {
    	if (communicationMode == null) {
    	    throw new UsageException(strings[20]);
    	}
    }

    /**
     * Only the five listed values pass; any other byte, for example 0x03, throws UsageException.
     */
    private static void checkAccessRight(byte accessRight) {
    	if(accessRight == (byte) 0x00 || accessRight == 0x01 || accessRight == 0x02 
    			|| accessRight == 0x0E || accessRight == 0x0F) {
    	
    	} else {
    		throw new UsageException(strings[19]);
    	}
    }

    public boolean isSecureDynamicMessagingEnable() {
        return secureDynamicMessagingEnabled;
    }

    public INTag413DNA.CommunicationMode getCommunicationMode() {
        return communicationMode;
    }

    public byte getReadAccess() {
        return readAccess;
    }

    public byte getWriteAccess() {
        return writeAccess;
    }

    public byte getReadWriteAccess() {
        return readWriteAccess;
    }

    public byte getChangeAccess() {
        return changeAccess;
    }

    public void enableVCUIDMirroring(boolean enableVCUIDMirroring) {
        vcUidMirroringEnabled = enableVCUIDMirroring;
    }

    public void enableReadNfcCounter(boolean enableReadNfcCounter) {
        readNfcCounterEnabled = enableReadNfcCounter;
    }

    public void enablePICCDataMirroring(boolean enablePICCDataMirroring) {
        piccDataMirroringEnabled = enablePICCDataMirroring;
    }

    /**
     * Not validated here; a key outside 0, 1, 2 or 15 makes a later toByteArray throw
     * UsageException.
     */
    public void enableSDMFileReadWithKey(byte fileReadKey) {
        sdmFileReadKey = fileReadKey;
    }

    /**
     * Accepts any byte; buildSdmAccessRights rejects anything but 0, 1, 2, 14 or 15 at
     * serialization time.
     */
    public void enableSDMCounterReadWithKey(byte sdmCounterReadKey) {
        this.sdmCounterReadKey = sdmCounterReadKey;
    }

    /**
     * With SDM off the result is three bytes: the mode value, then the two packed access bytes.
     * communicationMode cannot be null here because getInstance rejects null.
     */
    public byte[] toByteArray() {
        byte arraccess[] = buildAccessRights();
        byte commMode = 0;

        if (isSecureDynamicMessagingEnable()) {
            return toSdmByteArray(arraccess);
        } else {
            commMode = (byte) communicationMode.getValue();
        }
        byte result[] = new byte[3];
        result[0] = commMode;
        result[1] = arraccess[0];
        result[2] = arraccess[1];
        return result;
    }

    private byte[] toSdmByteArray(byte[] aRawAccess) {
        // Sets bit 6 on top of the mode value, so a mode value of 0x03 gives 0x43.
        byte commMode = (byte) (0x40 | (byte) (communicationMode.getValue() & 0xFF));

        byte[] result = new byte[3];
        result[0] = commMode;
        result[1] = aRawAccess[0];
        result[2] = aRawAccess[1];

        // Layout order is mode, two access bytes, file option, two SDM access bytes, then the
        // optional 3-byte UID offset and counter offset, then the MAC input and MAC offsets.
        byte fileOption = buildFileOption();
        result = CustomModules.getUtility().append(result, fileOption);

        byte[] sdmAccessRights = buildSdmAccessRights();
        result = CustomModules.getUtility().append(new byte[][] { result, sdmAccessRights });

        byte[] uidMirror = uidOffsetBytes();
        if (uidMirror != null) {
            result = CustomModules.getUtility().append(new byte[][] { result, uidMirror });
        }
        
        byte[] readNfcCounter = nfcCtrOffsetBytes();
        if (readNfcCounter != null) {
            result = CustomModules.getUtility().append(new byte[][] { result, readNfcCounter });
        }

        // MAC input and MAC offsets are only present when file reads are not free (key 0xF)
        if (getEnableSDMFileReadWithKey() != 0xf) {
            // buildSdmAccessRights has already thrown for unaccepted keys, so the file read key
            // reaching this branch is 0, 1 or 2.
            byte[] macInput = macInputOffsetBytes();
            byte[] mac = macOffsetBytes();

            result = CustomModules.getUtility().append(new byte[][] { result, macInput });
            result = CustomModules.getUtility().append(new byte[][] { result, mac });
        }
        return result;
    }

    private byte[] macOffsetBytes() {
        // The byte widens to int with sign extension, so the -1 default is passed as -1 and
        // requested as 3 bytes; the other offset helpers do the same.
        int macOffset = getMacOffset();
        return CustomModules.getUtility().intToBytes(macOffset, 3);
    }

    private byte[] macInputOffsetBytes() {
        int macInputOffset = getMacInputOffset();
        return CustomModules.getUtility().intToBytes(macInputOffset, 3);
    }

    private byte[] nfcCtrOffsetBytes() {
        if (isEnableReadNfcCounter() && isPICCDataMirroringEnable()) {
            int nfcCtrOffset = getNfcCtrOffset();
            return CustomModules.getUtility().intToBytes(nfcCtrOffset, 3);
        }
        // A null return tells toSdmByteArray to leave out the counter offset entirely.
        return null;
    }

    private byte[] uidOffsetBytes() {
        if (isEnableVCUIDMirroring() && isPICCDataMirroringEnable()) {
            int uidOffset = getUIDOffset();
            return CustomModules.getUtility().intToBytes(uidOffset, 3);
        }
        // A null return tells toSdmByteArray to leave out the UID offset entirely.
        return null;
    }

    private byte[] buildSdmAccessRights() {
        byte sdmKeyReadFile = getEnableSDMFileReadWithKey();
        if (sdmKeyReadFile != 0 && sdmKeyReadFile != 1 && sdmKeyReadFile != 2 && sdmKeyReadFile != 15) {
            throw new UsageException(strings[18]);
        }

        byte sdmKeyReadCounter = getEnableSDMCounterReadWithKey();
        if (sdmKeyReadCounter != 0 && sdmKeyReadCounter != 1 && sdmKeyReadCounter != 2
                && sdmKeyReadCounter != 15 && sdmKeyReadCounter != 14) {
            throw new UsageException(strings[17]);
        }

        // The high nibble of the second output byte is 14 when PICC data mirroring is on and 15
        // otherwise.
        boolean piccDataMirroring = isPICCDataMirroringEnable();
        byte encUIDOffsetAccessIndex;
        if (piccDataMirroring) {
        	encUIDOffsetAccessIndex = (byte) 14;
        } else {
        	encUIDOffsetAccessIndex = (byte) 15;
        }

        // Example: mirroring on and file read key 2 give 0xE0 | 0x02 = 0xE2; counter key 14 gives
        // 0xF0 | 0x0E = 0xFE; the array is {0xFE, 0xE2}, with the counter byte first.
        byte withIndex = (byte) (encUIDOffsetAccessIndex << 4);
        byte firstByte = (byte) (withIndex | sdmKeyReadFile);
        byte secondByte = (byte) (0xF0 | sdmKeyReadCounter);

        byte[] sdmAccessRights = new byte[2];
        sdmAccessRights[0] = secondByte;
        sdmAccessRights[1] = firstByte;
        return sdmAccessRights;
    }

    private byte buildFileOption() {
        // Bit 0 is always set, bit 6 follows readNfcCounterEnabled and bit 7 follows
        // vcUidMirroringEnabled, so both flags on give 0xC1 and both off give 0x01.
        byte option = 0b00000000;
        option = (byte) (option | 0b00000001);
        if (this.readNfcCounterEnabled) {
            option = (byte) (option | 0b01000000);
        }
        boolean vcUidMirroringEnabled = isEnableVCUIDMirroring();
        if (vcUidMirroringEnabled) {
            option = (byte) (option | 0b10000000);
        }
        return option;
    }

    private byte[] buildAccessRights() {
        // Shift binds tighter than & and & tighter than |, so each byte is the high nibble from
        // one right ORed with the low nibble of another.
        byte secondByte = (byte) (getReadWriteAccess() << 4 & 0xFF);
        secondByte = (byte) (secondByte & 0xF0);

        // Example: readWrite 0x0E and change 0x0F give 0xEF; read 0x01 and write 0x02 give 0x12;
        // the result is {0xEF, 0x12}.
        byte firstByte = (byte) (secondByte | (getChangeAccess() & 0xFF) & 0x0F);
        secondByte = (byte) (getReadAccess() << 4 & 0xFF);
        secondByte = (byte) (secondByte & 0xF0);
        secondByte = (byte) (secondByte | (getWriteAccess() & 0xFF) & 0x0F);

        byte[] result = new byte[2];
        result[0] = firstByte;
        result[1] = secondByte;
        return result;
    }

    public byte getMacOffset() {
        return macOffset;
    }

    public void setMacOffset(byte macOffset) {
        this.macOffset = macOffset;
    }

    public byte getMacInputOffset() {
        return macInputOffset;
    }

    public void setMacInputOffset(byte macInputOffset) {
        this.macInputOffset = macInputOffset;
    }

    public byte getNfcCtrOffset() {
        return nfcCtrOffset;
    }

    public void setNfcCtrOffset(byte nfcCtrOffset) {
        this.nfcCtrOffset = nfcCtrOffset;
    }

    public byte getUIDOffset() {
        return uidOffset;
    }

    public void setUIDOffset(byte uidOffset) {
        this.uidOffset = uidOffset;
    }

    public byte getEnableSDMCounterReadWithKey() {
        return sdmCounterReadKey;
    }

    public byte getEnableSDMFileReadWithKey() {
        return sdmFileReadKey;
    }

    public boolean isPICCDataMirroringEnable() {
        return piccDataMirroringEnabled;
    }

    public boolean isEnableReadNfcCounter() {
        return readNfcCounterEnabled;
    }

    public boolean isEnableVCUIDMirroring() {
        return vcUidMirroringEnabled;
    }

	public byte getFileSize() {
		return fileSize;
	}

	public void setFileSize(byte fileSize) {
		this.fileSize = fileSize;
	}

	public INTag413DNA.FileType getFileType() {
		return fileType;
	}

	public void setFileType(INTag413DNA.FileType fileType) {
		this.fileType = fileType;
	}

    @Override
    public String toString() {
        // Each label is taken by a fixed index into strings, and the index order differs from the
        // field order, so adding a field means choosing its label index explicitly.
        return strings[11] + secureDynamicMessagingEnabled
                + strings[4] + readAccess
                + strings[2] + writeAccess
                + strings[13] + readWriteAccess
                + strings[8] + changeAccess
                + strings[15] + communicationMode
                + strings[5] + fileType
                + strings[7] + vcUidMirroringEnabled
                + strings[12] + readNfcCounterEnabled
                + strings[6] + piccDataMirroringEnabled
                + strings[0] + sdmFileReadKey
                + strings[1] + sdmCounterReadKey
                + strings[14] + uidOffset
                + strings[3] + nfcCtrOffset
                + strings[16] + macInputOffset
                + strings[9] + macOffset
                + strings[10] + fileSize
                + '}';
    }

    /**
     * Filled by the static initializer, which completes during class initialization before
     * getInstance or any other use can read it.
     */
    private static final String[] strings;

    // Decodes the XOR-encoded message strings
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] s = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] ac = encoded[i].toCharArray();
            for (int l = 0; l < ac.length; l++) {
                int key;
                // Each character is XORed with one of five keys chosen by its position modulo 5,
                // so the key sequence repeats every five characters.
                switch (l % 5) {
                    case 0:
                        key = 12;
                        break;
                    case 1:
                        key = 43;
                        break;
                    case 2:
                        key = 8;
                        break;
                    case 3:
                        key = 108;
                        break;
                    default:
                        key = 77;
                        break;
                }
                ac[l] = (char) (ac[l] ^ key);
            }
            // Interning makes each label share one instance with equal string constants.
            s[i] = new String(ac).intern();
        }
        strings = s;
    }

}

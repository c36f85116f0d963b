/*
 * Holds the old number, new number and new ID for up to two files, with setters that return this
 * so calls chain, e.g. new FileRenamingConfigurationStructure().setFirstFileOldNumber((byte)
 * 1).setFirstFileNewNumber((byte) 2). Numbers start at 0xFF and IDs at null, and
 * generateByteArrayRepresentation returns null whatever has been set.
 */
package com.ralvelor.nfclib.desfire;

public final class FileRenamingConfigurationStructure {

    private byte firstFileOldNumber = (byte) 0xFF;
    private byte firstFileNewNumber = (byte) 0xFF;
    /**
     * ID arrays are stored and returned by reference, not copied, so later changes to the caller's
     * array show through the getters.
     */
    private byte[] firstFileNewID = null;
    private byte secondFileOldNumber = (byte) 0xFF;
    private byte secondFileNewNumber = (byte) 0xFF;
    private byte[] secondFileNewID = null;


    /**
     * Default constructor of this class.
     */
    public FileRenamingConfigurationStructure() {}

    public byte getFirstFileOldNumber() {
        return firstFileOldNumber;
    }

    public FileRenamingConfigurationStructure setFirstFileOldNumber(byte firstFileOldNumber) {
        this.firstFileOldNumber = firstFileOldNumber;
        return this;
    }

    public byte getFirstFileNewNumber() {
        return firstFileNewNumber;
    }

    public FileRenamingConfigurationStructure setFirstFileNewNumber(byte firstFileNewNumber) {
        this.firstFileNewNumber = firstFileNewNumber;
        return this;
    }

    public byte[] getFirstFileNewID() {
        return firstFileNewID;
    }

    public FileRenamingConfigurationStructure setFirstFileNewID(byte[] firstFileNewID) {
        this.firstFileNewID = firstFileNewID;
        return this;
    }

    public byte getSecondFileOldNumber() {
        return secondFileOldNumber;
    }

    public FileRenamingConfigurationStructure setSecondFileOldNumber(byte secondFileOldNumber) {
        this.secondFileOldNumber = secondFileOldNumber;
        return this;
    }

    public byte getSecondFileNewNumber() {
        return secondFileNewNumber;
    }

    public FileRenamingConfigurationStructure setSecondFileNewNumber(byte secondFileNewNumber) {
        this.secondFileNewNumber = secondFileNewNumber;
        return this;
    }

    public byte[] getSecondFileNewID() {
        return secondFileNewID;
    }

    public FileRenamingConfigurationStructure setSecondFileNewID(byte[] secondFileNewID) {
        this.secondFileNewID = secondFileNewID;
        return this;
    }

    /**
     * Returns null regardless of the fields set above.
     */
    public byte[] generateByteArrayRepresentation() {

   		return null;
    }
}

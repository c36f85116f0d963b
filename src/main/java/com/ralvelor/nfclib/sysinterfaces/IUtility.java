/*
 * Declares byte-array helpers shared across the library. They cover concatenation and append
 * overloads, padding, bit and byte shifts, rotations, reversals and XOR. Other helpers convert
 * between ints, bytes and hex, compute and check CRC16 and CRC32, and format hex and ASCII dumps
 * for logging. UltralightFactory reaches dumpBytes through CustomModules.getUtility() to log
 * version replies.
 */
package com.ralvelor.nfclib.sysinterfaces;

public interface IUtility 
{
	/* Constants */
	public static final int CRC32BYTECOUNT = 4;
	/**
	 * 2 and 4 bytes match the 16-bit and 32-bit checksum widths of crc16 and crc32.
	 */
	public static final int CRC16BYTECOUNT = 2;
	
	public byte[] shiftOneBitLeft(byte[] arr);
	public byte[] concat(byte[] arr, byte[] arr1);
    public byte[] stringToBytes(String str);
    public byte[] append(byte[] src, byte val);
    public byte[] append(byte val, byte[] src);
    public byte[] append(byte[]... arrays);
    public byte[] append(byte val, byte[]... arrays);
    public byte[] append(byte val1, byte val2);
    public byte[] append(byte val1, byte val2, byte[]... arrays);
    public byte[] addPadding(byte[] input, int padBlockLength);
    public byte[] addZeroPadding(byte[] data, int blockLength);


    public int bytesToInt(byte[] data);
     public String byteToHexString(byte[] value);
     public byte[] getEvenByte(byte[] streamIn);
     public byte[] getOddByte(byte[] data);
    public byte[] hexStringToByte(String value) throws Exception;
    public byte[] intToBytes(int data, int noofBytes);
    public byte[] reverseBits(byte[] buffer);
    public byte[] reverseBytes(byte[] bytesArray);
    public byte[] rotateOneByteLeft(byte[] value);
    public byte[] rotateOneByteRight(byte[] value);
    public byte[] shiftBitLeft(byte[] value);
    public byte[] xor(byte[] b1, byte[] b2);

    /**
     * Both checksums are returned as int, so a CRC32 value may come back negative once its top bit
     * is set.
     */
    public int crc16(byte[] buffer);
    public int crc32(byte[] data);
	
	//Logger
	public String dumpBytes(byte[] array);
	public boolean checkCRC32(byte[] targetBuffer);
	public boolean checkCRC16(byte[] targetBuffer);
	public boolean checkRange(int data, int nmin, int nmax);
	 public String dumpHex(byte[] data, String name, String data_length);
	 public String dumpHex(byte data, String name);
	 public String dumpHexAscii(byte[] data, int length);
	 public String dumpHexAscii(byte[] data);
	 public String dumpBytesAscii(byte[] arrays,int offset,int length);
	 public String dumpBytesAscii(byte[] arrays);
}

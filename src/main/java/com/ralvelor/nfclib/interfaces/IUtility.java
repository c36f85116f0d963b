package com.ralvelor.nfclib.interfaces;

public interface IUtility
{
	public final static int CRC16BYTECOUNT = 2;
	public final static int CRC32BYTECOUNT = 4;

	/**
	 *
	 * Converts a string to bytes.
	 */
    public byte[] stringToBytes(String s);
    /**
     * shifts 1 bit left
     * @param bytes
     * @return
     */
	public byte[] shiftOneBitLeft(byte[] bytes);
	/**
	 * rotate 1 byte left
	 * @param bytes
	 * @return
	 */
	public byte[] rotateOneByteLeft(byte bytes[]);
	/**
	 * rotate 1 byte right
	 * 
	 * @param bytes
	 * @return
	 */
	public byte[] rotateOneByteRight(byte bytes[]);
	/**
	 * concatenates 2 byte arrays in order
	 * @param a
	 * @param b
	 * @return
	 */
	public byte[] concat(byte[] a, byte[] b);
	
	public byte[] append(byte[] a, byte b) ;
	
	public byte[] append(byte a, byte[] b) ;
	
	public byte[] append(byte[]... a) ;
	
	public byte[] append(byte a, byte[]... b) ;
	
	public byte[] append(byte a, byte b) ;
	
	public byte[] append(byte a, byte b, byte[]... c) ;
	
	/**
	 * Convert a byte array to little endian integer value
	 * @param bytes
	 * @return
	 */
	public int bytesToInt(byte[] bytes);
	/**
	 * convert int to endian 
	 * @param data
	 * @param noofBytes
	 * @return
	 */
	public byte[] intToBytes(int data, int noofBytes);
	/**
	 *  Helper function to dump a byte array in hex
	 * @param bytes data
	 * @param separator separator in between data
	 * @param prefix prefix to attach
	 * @return String the bytes in string format 
	 */
	public String dumpHex(byte[] bytes, String separator, String prefix);
	/**
	 * converts byte data of Even position
	 * @param bytedata
	 * @return
	 */
	public byte[] getEvenByte(byte[] bytedata);
	/**
	 * converts byte data of odd position
	 * @param bytedata
	 * @return
	 */
	public byte[] getOddByte(byte[] bytedata);
	public String dumpHex(byte bytes, String prefix);
	
	/**
	 * convert bytes to hex format string
	 * @param bytes bytes
	 * @return String hex representation of bytes
	 */
	public String byteToHexString(byte[] bytes);
	/**
	 * reverses the byte array
	 * @param bytes
	 * @return
	 */
	public byte[] reverseBytes(byte[] bytes);
	/**
	 * reverses the bits of each byte
	 * @param bytes
	 * @return
	 */
	public byte[] reverseBits(byte[] bytes);
	/**
	 * convert hexadecimal representation(binary data) string into byte 
	 * @param hexa string hexa like "0011AF" for reference
	 * @return byte converted byte array
	 */
	public byte[] hexStringToByte(String hexa);
	
	public byte[] shiftBitLeft(byte[] input);
	public byte[] xor(byte[] a, byte[] b);
	
    public int crc16(byte[] input);
    public int crc32(byte[] input);
    

    /**
     * Non line wrapping hex dump with ascii, without space padding for the short input.
     * Space padding occurs only for last <code>bytesPerLine</code>
     *
     * @param bytes
     * @param bytesPerLine
     * @return
     */
    public String dumpHexAscii(byte[] bytes, int bytesPerLine);
    public String dumpBytes(byte[] bytes);
   public String dumpBytesAscii(byte[] bytes);
  public String dumpBytesAscii(byte[] bytes, int offset, int count);
    
    /**
     * Non line wrapping hex dump with ascii, without space padding for the last.
     * line
     * @param bytes
     * @return
     */
    public String dumpHexAscii(byte[] bytes);
    
    public boolean checkCRC16(byte[] data);
    /**
     * This will check for the crc32 checksum in the data
     */
    public boolean checkCRC32(byte[] data);

    public boolean checkRange(int value, int minValue, int maxValue);

    /**
     * Replaces the byte at the given position, counted from 1, with the given bytes; the bytes
     * after it follow unchanged. Position 5 of an APDU header is its Lc byte.
     */
    public byte[] replaceWithByteArray(byte[] bytes, int position, byte[] replacement);
    
};

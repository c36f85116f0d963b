/*
 * Wraps the commands of one tag type behind the IICodeSLIX interface and records its type as SLIX.
 * Most methods first write a DEBUG log entry whose text decodeString builds from stringTable2. The
 * method then either hands the password work to the inherited setPassword, writePassword or
 * lockPassword, or builds a payload and calls the inherited rawCmd with a command byte and a flags
 * byte. Methods that call rawCmd return the tag's response bytes unchanged. The only state used is
 * customModules, for its logger, and mType, both set in the constructor.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/**
 * This class represents a SLIX type tag.
 */
public class ICodeSLIX extends ICodePasswordCommands implements IICodeSLIX {
    
    /**
     * Difference table read by decodeString: after the first character, each output byte comes
     * from the previous byte and one entry of this array, so editing an entry changes every later
     * character of the strings that pass through it.
     */
    private static final byte[] stringTable2 = {104, 31, 70, 25, 7, 11, -9, 17, 23, -15, -16, 2, -2, 10, -1, 16, 33, -26, -16, 52, -35, -1, 75, -78, 17, -16, 2, -2, 10, -1, 16, 44, 28, -1, -7, 1, 1, 20, -8, -1, 14, -6, -1, -5, 10, 13, -1, -11, 84, 15, 6, -1, 25, -38, 11, -6, 13, -5, 6, 9, 37, -40, -1, 14, -6, -6, 85, -68, -4, 13, -4, -10, 59, 28, 16, -13, 38, -15, -16, 2, -2, 10, -1, 16, 33, -26, -16, 52, -35, -1, 75, -86, 11, -1, 36, -15, -16, 2, -2, 10, -1, 16, 44, 28, -3, -6, 19, -7, -4, 7, -1, -5, 41, -17, 6, -1, 70, -46, 17, -15, 19, -10, 10, -13, 17, -11, 1, 27, 28, -68, -4, 13, -4, -10, 85, -24, -1, -7, 1, 1, 52, -40, -1, 14, -6, -1, -5, 10, 53, 28, 8, -42, 13, 1, 20, 9, 5, -13, -76, -5, 10, 45, -40, -1, 14, -6, -6, 59, 28, 14, -16, 10, 51, 28, -5, 10, 13, -1, -11, 5, 11, 6, -8, -1, 14, -6, -6, 59, 28, 4, -13, 41, -38, 11, -6, 13, -5, 6, 9, 37, -40, -1, 14, -6, 26, -16, 4, -16, 5, 11, -9, -3, 40, -31, 21, -17, 1, 4, 85, -68, -4, 13, -4, -10, 59, 28};
	/**
	 * Non-final static offset added to or subtracted from in the first decodeString argument;
	 * since that argument sets the output length, changing this value changes the length of every
	 * log text built from it.
	 */
	private static int baseOffset = 27;
    
    /**
     * Assigns customModules again after super, so the logger used below comes from the argument
     * given here.
     */
    public ICodeSLIX(CustomModules acustomModules,ProtocolDetails acus) {
        super(acustomModules,acus);
        customModules = acustomModules;
        mType = ICode.Icodetype.SLIX;
    }
    
    @Override
    public void setPasswordEasAfi(byte[] apasswd) throws IOException, SmartCardException
    {
        // The first decodeString call is the same in every method and is passed as the log's first
        // argument; only the second text differs per method.
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte) (baseOffset + 2), (byte) stringTable2[112], (short) (stringTable2[112] - 2)), 
        		decodeString((byte) stringTable2[4], (byte) (stringTable2[48] - 1), (short) (stringTable2[48] - 1 | 0x20)));

        // The password methods of this class all pass the identifier 0x10, so set, write and lock
        // here all address the same password on the tag.
        setPassword((byte)0x10, apasswd);
    }
    
    @Override
    public void writePasswordEasAfi(byte[] apassword) throws IOException, SmartCardException
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte) (baseOffset + 2), (byte) stringTable2[112], (short) (stringTable2[112] - 2)), 
        		decodeString((byte) stringTable2[150], (short) 87, 185));
        writePassword((byte)0x10,apassword);
    }
    
    @Override
    public void lockPasswordEasAfi() throws IOException, SmartCardException
    {
        
        // Sends the lock with no log entry, unlike the set and write methods above it.
        lockPassword((byte)0x10);
    }
    
    @Override
    public byte[] readMultipleBlocks(byte anoOfBlocks, int astartBlockNo, int anoOfBlocksToRead) throws IOException, SmartCardException
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte) (baseOffset + 2), (byte) stringTable2[112], (short) (stringTable2[112] - 2)), 
        		(decodeString((byte) (stringTable2[45] - 1), (short) 82, 140) + anoOfBlocks + decodeString((byte) stringTable2[8], (byte) stringTable2[2], (short) stringTable2[148]) + astartBlockNo + decodeString((byte) stringTable2[204], (byte) (stringTable2[35] - 1), (short) stringTable2[1]) + anoOfBlocksToRead));

        byte[] lbResponse = null; 
        // A request for zero blocks sends nothing to the tag and returns the fixed array {0x01,
        // 0x02}.
        if(anoOfBlocksToRead == 0)
        {
        	lbResponse = new byte[]{0x01,0x02};
        	return lbResponse;
        }
        // The first parameter is sent as the flags byte, and the payload is the start block
        // followed by the count minus one; for example, start 5 and 4 blocks send {5, 3}. Both
        // casts keep only the low 8 bits, so a start block of 300 goes out as 44.
        lbResponse = rawCmd ((byte) 35, anoOfBlocks, new byte[]{(byte)astartBlockNo, (byte)(anoOfBlocksToRead-1)});
        return lbResponse;
    }
    
    @Override
    public byte[] getMultipleBlockSecurityStatus(byte aflags, int anoOfBlocks, int aStartBlock) throws IOException, SmartCardException
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte) (baseOffset + 2), (byte) stringTable2[112], (short) (stringTable2[112] - 2)), 
        		(decodeString((byte) (stringTable2[35] - 1), (byte) (stringTable2[35] - 1 | 0x47), (short) (stringTable2[35] - 1)) + aflags + decodeString((byte) stringTable2[8], (byte) stringTable2[2], (short) stringTable2[148]) + anoOfBlocks + decodeString((byte) stringTable2[204], (byte) (stringTable2[35] - 1), (short) stringTable2[1]) + aStartBlock));

        // The payload puts anoOfBlocks first and aStartBlock minus one second, with each truncated
        // to a byte; for example, 2 and 3 send {2, 2}.
        byte[] lbResponse = rawCmd ((byte) 44, aflags, new byte[]{(byte)anoOfBlocks, (byte)(aStartBlock-1)});
        return lbResponse;
    }
    
    
    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException
    {
        // Sends an empty payload with fixed flags 0x60 and writes no log entry first.
        byte[] lbResponse = rawCmd ((byte) 0xA6, (byte)0x60, new byte[0]); 
        return lbResponse;
    }
    
    @Override
    public byte[] inventoryRead(byte aflag,byte aAfi,byte anoOfMaskBits,byte[] aMask,byte alen, byte aBroadcastCmd) throws IOException, SmartCardException
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte) (baseOffset + 2), (byte) stringTable2[112], (short) (stringTable2[112] - 2)), 
        		(decodeString((byte) stringTable2[156], (short) 73, (byte) stringTable2[66]) + aflag + decodeString((byte) (baseOffset + 5), (short) 77, (byte) stringTable2[37]) + CustomModules.getUtility().dumpBytes(aMask) + decodeString((byte) stringTable2[214], (byte) stringTable2[2], 156) + alen + decodeString((byte) (baseOffset - 5), (byte) -stringTable2[23], (short) stringTable2[49]) + aBroadcastCmd));
        
    	byte[] lbResponse = null; 
        byte laflagType  = aflag;
        // Bit 0x04 of the flags sent is always set, whatever the caller passed; aflag itself stays
        // unchanged for the AFI test below.
        laflagType |= 4;
        // AFI flag (0x10) set: the AFI byte leads the request data
        int lbAfiPresent = ((aflag & 0x10)!= 0)? 1 :0;
        // The buffer holds an optional AFI byte, one byte for the mask-bit count and the mask
        // itself. For example, flags 0x10 with a 2-byte mask give 4 bytes: {AFI, count, m0, m1}.
        byte[] laFlagData = new byte[(lbAfiPresent!=0 ? (2 + aMask.length) : (1 + aMask.length))];
        int lofSet = 0;
        if(lbAfiPresent != 0)
        {
        	laFlagData[lofSet] = aAfi;
        	lofSet++;
        }
        
        // The count and mask are copied only when the signed byte is positive, so a count of 0x80
        // or more is negative here and is skipped just like 0.
        if(anoOfMaskBits > 0)
        {
        	laFlagData[lofSet] = anoOfMaskBits;
        	lofSet++;
        	System.arraycopy(aMask,0,laFlagData,lofSet,aMask.length);
        }
        // The final payload is the AFI and mask data followed by alen and then aBroadcastCmd, sent
        // with command byte 0xA0.
        lbResponse = rawCmd ((byte) 0xA0, laflagType, CustomModules.getUtility().append(new byte[][]{laFlagData,CustomModules.getUtility().append(alen,aBroadcastCmd)}));
        return lbResponse;
    }

    /**
     * Builds exactly the same payload as inventoryRead and differs only in the command byte 0xA1,
     * so any change to the payload layout must be made in both methods.
     */
    @Override
    public byte[] fastInventoryRead(byte aflag,byte aAfi,byte anoOfMaskBits,byte[] aMask,byte alen, byte aBroadcastCmd) throws IOException, SmartCardException
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		decodeString((byte) (baseOffset + 2), (byte) stringTable2[112], (short) (stringTable2[112] - 2)), 
        		(decodeString((byte) stringTable2[156], (short) 73, (byte) stringTable2[66]) + aflag + decodeString((byte) (baseOffset + 5), (short) 77, (byte) stringTable2[37]) + CustomModules.getUtility().dumpBytes(aMask) + decodeString((byte) stringTable2[214], (byte) stringTable2[2], 156) + alen + decodeString((byte) (baseOffset - 5), (byte) -stringTable2[23], (short) stringTable2[49]) + aBroadcastCmd));
        
    	byte[] lbResponse = null; 
        byte laflagType  = aflag;
        laflagType |= 4;
        // AFI flag (0x10) set: the AFI byte leads the request data
        int lbAfiPresent = ((aflag & 0x10)!= 0)? 1 :0;
        byte[] laFlagData = new byte[(lbAfiPresent!=0 ? (2 + aMask.length) : (1 + aMask.length))];
        int lofSet = 0;
        if(lbAfiPresent != 0)
        {
        	laFlagData[lofSet] = aAfi;
        	lofSet++;
        }
        
        if(anoOfMaskBits > 0)
        {
        	laFlagData[lofSet] = anoOfMaskBits;
        	lofSet++;
        	System.arraycopy(aMask,0,laFlagData,lofSet,aMask.length);
        }
        lbResponse = rawCmd ((byte) 0xA1, laflagType, CustomModules.getUtility().append(new byte[][]{laFlagData,CustomModules.getUtility().append(alen,aBroadcastCmd)}));
        return lbResponse;
    }
    
    /**
     * Produces 38 minus a characters: the first is b plus 32, and each next one is the previous
     * value minus stringTable2[188 - c + n] plus 2, reading forward from that index. For example,
     * a = 29 yields 9 characters. The result is interned, so equal texts share one instance. The
     * String(byte[], int) constructor with a high byte of 0 maps each byte to a char from 0 to
     * 255. An a of 38 or more leaves no room for the first byte, so the write fails with an
     * exception.
     */
    private static String decodeString(short a, short b, int c) {
        int j = b;
        int i = 38 - a;
        byte[] abyte0 = stringTable2;
        byte abyte1[] = new byte[i];
        int k = 0;
        c = 188 - c;
        j += 32;
        do {
            abyte1[k++] = (byte) j;
            if (k == i) {
                return new String(abyte1, 0).intern();
            }
            c++;
            j = (j - abyte0[c]) + 2;
        } while (true);
    }
    
    
    
}

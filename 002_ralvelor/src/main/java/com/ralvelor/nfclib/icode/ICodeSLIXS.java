/*
 * Wraps three commands of one tag type and records its type as SLIX_S. Each method writes a log
 * entry whose two texts decodeString builds from stringTable4 and interns, then sends rawCmd with
 * a command byte, fixed flags and a payload, and returns the tag's response unchanged.
 * enablePrivacy logs at INFO, while the other methods log at DEBUG.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class ICodeSLIXS extends ICodeSCommon implements IICodeSLIXS {
    
    /**
     * Step table for decodeString, read forward from index 44 minus c.
     */
    private static final byte[] stringTable4 = {124, 11, -113, 22, -3, -53, 2, -10, 9, -2, -6, -24, -4, 6, -27, -9, -13, -1, -12, 5, 11, -43, -6, -14, 6, -7, -26, 42, -46, -12, -18, 4, -10, -19, -2, 12, -43, 0, -22, 12, -11, -31, 54, 17, -10, -23, -10, -7, -6, -19, 54, 17};
    
    
    public ICodeSLIXS(CustomModules acustomModules,ProtocolDetails acus) {
        super(acustomModules,acus);
        mType = ICode.Icodetype.SLIX_S;
    }
    
    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException
    {
    	customModules.getLogger().log(ILogger.LogLevel.DEBUG, 
    			(decodeString((byte) -stringTable4[17], (byte) stringTable4[37], (byte) (stringTable4[37] | 0x28))).intern(), 
    			decodeString((byte) stringTable4[8], (byte) 39, (byte) -stringTable4[41]).intern());

        byte[] lbResponse = rawCmd ((byte) 0xA6, (byte)0x60, new byte[0]); 
        return lbResponse;
    }

    /** Sends the destroy command to the tag.
     * @param apassword password to be sent to the tag.
     * @return the response of the tag.
     * Cmd: 0xB9
     */
    @Override
    public byte[] destroy(byte apassword[]) throws IOException, SmartCardException
    {
    	customModules.getLogger().log(ILogger.LogLevel.DEBUG, 
    			(decodeString((byte) -stringTable4[17], (byte) stringTable4[37], (byte) (stringTable4[37] | 0x28))).intern(), 
    			decodeString((byte) stringTable4[37], (byte) -stringTable4[14], (byte) stringTable4[37]).intern());

        // Passes the caller's password array unchanged as the payload, with flags 0x20.
        byte[] lbResponse = rawCmd ((byte) (0xB9), (byte)0x20,apassword);
        return lbResponse;
    }
    /** Sends the enable privacy command (0xBA) to the tag.*/
    @Override
    public byte[] enablePrivacy(byte apassword[]) throws IOException, SmartCardException
    {
        customModules.getLogger().log(ILogger.LogLevel.INFO, 
        		(decodeString((byte) -stringTable4[17], (byte) stringTable4[37], (byte) (stringTable4[37] | 0x28))).intern(), 
        		decodeString((byte) stringTable4[13], (byte) 28, (byte) -stringTable4[23]).intern());


        byte[] lbResponse = rawCmd ((byte) (0xBA), (byte)0x20,apassword);
        return lbResponse;
    }
    
    /**
     * Returns a plus 9 characters. The first is b plus 73, and each next one is the previous value
     * minus stringTable4[i] minus 9, where i starts at 44 minus c and moves up by one. Every value
     * wraps within a signed byte. The result is not interned here, so callers intern it
     * themselves.
     */
    private static String decodeString(int a, byte b, int c) {
        byte byte1 = b;
        byte byte0 = (byte)(byte1 + 73);
        int i = 44 - c;
        int j = a + 9;
        int k = 0;
        byte[] abyte0 = stringTable4;
        byte[] abyte1 = new byte[j];
        do {
        	abyte1[k++] = byte0;
        	if(k == j)
        		return new String(abyte1, 0);
        	byte1 = abyte0[i];
        	i++;
        	byte0=(byte)(byte0 - byte1 - 9);
        }while(true);
    }

    
    
    
}

package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/** This class represents the SLIX-L type tag.
 * 
 */
public class ICodeSLIXL extends ICodeLCommon implements IICodeSLIXL {
	
	private static final byte[] stringTable3 = {113, -43, 126, -10, 1, 14, 1, -2, -3, 10, -89, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, -6, 44, -11, 1, -18, -7, -3, 15, -12, 9, -13, 1, 10, -7, -21, 34, -9, 13, -21, 2, 22, -89, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26};
	
	public ICodeSLIXL(CustomModules acustomModules,ProtocolDetails acus) {
		super(acustomModules,acus);
		mType = ICode.Icodetype.SLIX_L;
	}
	
	 
    
    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException
    {
        // Command 0xA6 with flags 0x60 and no data, the same request ICodeSLIX sends.
        byte[] lbResponse = rawCmd ((byte) 0xA6, (byte)0x60, new byte[0]); 
        return lbResponse;
    }
    
    /** Sends the destroy command to the tag.
     * @param apassword password to be sent to the tag.
     * @return the response of the tag.
     * Cmd: 0xB9
     */
    @Override
    public byte[] destroy(byte apassword[])throws IOException, SmartCardException
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		(decodeString((byte) stringTable3[33], (byte) stringTable3[17], (byte) stringTable3[15]).intern()), 
        		decodeString((short) 29, (short) 27, (byte) -stringTable3[24]).intern());

        // The password bytes are the whole request data, sent with flags 0x20 and command 0xB9.
        byte[] lbResponse = rawCmd ((byte) (0xB9), (byte)0x20,apassword);
        return lbResponse;
    }
    /** Sends the enable privacy command (0xBA) to the tag.*/
    @Override
    public byte[] enablePrivacy(byte apassword[])throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, 
        		(decodeString((byte) stringTable3[33], (byte) stringTable3[17], (byte) stringTable3[15]).intern()), 
        		decodeString((byte) stringTable3[17], (byte) (stringTable3[17] | 0x1c), (byte) stringTable3[17]).intern());

        // Same request layout as destroy; only the command byte differs (0xBA).
        byte[] lbResponse = rawCmd ((byte) (0xBA), (byte)0x20,apassword);
        return lbResponse;
    }
    
    
    /** Decodes a string from the encoded string table.
	 * This method is called internally by other methods and is not exposed to the user.
	*/
	private static String decodeString(short a, short b, int c) {
		// Builds a 27 - c byte string. The first byte is b + 73. Each next byte adds the table
		// entry at 33 - a, then at the following indices; the sum is cut to 8 bits when stored.
		byte[] abyte0 = stringTable3;
		int j = b + 73;
		byte abyte1[] = new byte[27 - c];
		int i = 33 - a;
		int k = 0;

		do {
			abyte1[k++] = (byte) j;
			if (k == abyte1.length)
				return new String(abyte1, 0);
			j += abyte0[i];
			i++;
		} while (true);
	}
}

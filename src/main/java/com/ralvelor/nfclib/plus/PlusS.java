/*
 * Gives the PlusS card type by passing fixed flag values into the PlusCard read, write and key
 * routines, so callers supply only block numbers, sizes and data. isCardPlusS resets
 * authentication and then probes the card with a one-byte command. decodeString builds both the
 * tag name and the log tag from a small byte table.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;

/********************
 * This class extends the PlusCard class
 *********************/
public class PlusS extends PlusCard implements IPlusS{



	/********************
	 * @category Used to Initialize the CustomModules class
	 * @param modules object of the CustomModules class
	 *********************/
	PlusS(CustomModules modules){
		super(modules);
	}

	
	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public void changeKey(int keyNo, int keyVersionNo, byte cipherTextOption,byte[] newKeyCipherText)
			throws GeneralSecurityException, IOException, SmartCardException {

		// The leading true is the only difference from calling PlusCard.changeKey directly.
		super.changeKey(true,keyNo,keyVersionNo,cipherTextOption,newKeyCipherText);

	}
	
	
	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public byte[] read(int blockNo) throws IOException, GeneralSecurityException, PlusException, SAMException			
	{
		// The three flags are fixed to false, true, true; multiBlockRead here and readValue in
		// PlusSE use the same set.
		return super.read(false,true, true, blockNo);
	}

	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public byte[] multiBlockRead(int startBlockNo, int size) throws IOException, PlusException, GeneralSecurityException, SAMException			{

		return super.multiBlockRead(false, true, true, startBlockNo, size);
		}

	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public void write(int blockNo, byte[] data) throws GeneralSecurityException, IOException, PlusException, SAMException{

		// Writes fix two flags, false and true, the same pair multiBlockWrite passes below.
		super.write(false,true,blockNo,data);
	}


	/**
	 * {@inheritDoc}
	 * @throws GeneralSecurityException 
	 */
	@Override
	public void multiBlockWrite(int startBlockNo, int size, byte[] data)
			throws PlusException, IOException, GeneralSecurityException, SAMException {

		 super.multiBlockWrite(false, true, startBlockNo, size, data);		
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCardPlusS() {
		try {
			// Authentication is reset first; a failure here is only logged, so the probe below
			// still runs.
			this.resetAuth();
		} catch (PlusException e) {
			modules.getInternalLogger().log(
					ILogger.LogLevel.DEBUG, decodeString(-1, (byte)1).intern(), 
					e.getMessage(), e);
		} catch (IOException e) {
			modules.getInternalLogger().log(
					ILogger.LogLevel.DEBUG, decodeString(-1, (byte)1).intern(), 
					e.getMessage(), e);
		}
		byte[] cmd = { (byte)0xF0 };
		byte[] resp = null;
		try {
			// A transceive failure is logged and leaves resp null, which makes the method return
			// false; unchecked exceptions are not caught.
			resp = modules.getTransceive().apduExchange(cmd);
		} catch (NxpNfcLibException e) {
			modules.getInternalLogger().log(
					ILogger.LogLevel.DEBUG, decodeString(-1, (byte)1).intern(), 
					e.getMessage(), e);
		}
		// The method returns true only when the reply has at least one byte and that byte is 0x0B;
		// an empty or null reply gives false.
		if(resp != null && resp.length > 0){
			if(resp[0] == (byte)0x0B){
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public String getTagName(){
		// Flag 0 gives a 13-byte name. The index starts at 5 + 4 and is advanced before each read,
		// so entries 10 through 21 are consumed, reaching exactly the end of the 22-entry table.
		return decodeString(5, (byte)0).intern();
	}
	
	private static final byte[] encodedBytes = new byte[]{(byte) 127, (byte) 223, (byte) 51, (byte) 215, (byte) 247, (byte) 22, (byte) 192, (byte) 244, (byte) 231, (byte) 242, (byte) 244, (byte) 243, (byte) 245, (byte) 223, (byte) 253, (byte) 21, (byte) 192, (byte) 212, (byte) 231, (byte) 242, (byte) 67, (byte) 189};

	// Decodes a string from the encoded byte table, starting at the given offset.
	private static String decodeString(int value_data,byte flag){
		// The length is 13 - 6 * flag, so flag 1 gives the 7-byte log tag used in isCardPlusS,
		// read from entries 4 through 9.
		int len_str = 13 - (flag * 6);
		int index_enc = value_data;
		byte[] enc = encodedBytes;
		index_enc += 4;
		int value = 77;

		byte[] encBytes = new byte[len_str];
		int len = len_str-1;
		int start = 0;
		while(true){
			encBytes[start] = (byte)value;
			start++;
			index_enc++;
			if((start-1) == len){
				break;
			}
			// Each byte after the first is the previous value minus the table entry minus 16; the
			// int wraps to a byte only when stored.
			value -= enc[index_enc] + 16;
			
		}
		// The hibyte constructor with 0 maps each byte to the char of its unsigned value.
		return new String(encBytes,0);
	}
}

/*
 * Provides detection for the PlusX card type on top of PlusCard. isCardPlus sends a four-byte
 * probe and, on a long enough reply, resets authentication before reporting success. detectMemSize
 * only builds the log tag used when those steps fail.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.IOException;

/********************
 * This class extends the PlusCard class
 *********************/
public class PlusX extends PlusCard implements IPlusX {


	/********************
	 * @category Used to Initialize the CustomModules class
	 * @param modules object of the CustomModules class
	 *********************/
	protected PlusX(CustomModules modules) {
		super(modules);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCardPlus() {			
		byte[] cmd =  { (byte)0x70, 0x00, (byte)0x80, 0x00};
		byte[] resp = null;
		
		try {
			// A transceive failure is logged and leaves resp null, so the method returns false.
			resp = modules.getTransceive().apduExchange(cmd);
		} catch (NxpNfcLibException e) {
			modules.getInternalLogger().log(
					ILogger.LogLevel.DEBUG, detectMemSize().intern(), 
					e.getMessage(), e);
		}
				
		// Any reply longer than 2 bytes counts as a match; its contents are not inspected.
		if(resp != null && resp.length > 2)
		{
			try {
				// A failed reset is logged but does not change the true result.
				this.resetAuth();
			} catch (PlusException e) {
				modules.getInternalLogger().log(
						ILogger.LogLevel.DEBUG, detectMemSize().intern(), 
						e.getMessage(), e);
			} catch (IOException e) {
				modules.getInternalLogger().log(
						ILogger.LogLevel.DEBUG, detectMemSize().intern(), 
						e.getMessage(), e);
			}
			return true;
		}
		return false;
	}
	
    private static final byte[] encodedBytes = new byte[]{(byte) 43, (byte) 191, (byte) 97, (byte) 28, (byte) 244, (byte) 213, (byte) 43, (byte) 247, (byte) 4, (byte) 249}; 
	
    // Decodes the 7-character string from the encoded byte table.
    private static String detectMemSize(){
    	int value = 0;
    	value = value + 77;
    	int i = 0;
    	byte[] enc = encodedBytes;
		// index_enc is advanced before each read, so entries 4 through 9 feed the six bytes after
		// the first, staying inside the 10-entry table.
		int index_enc = 3;
    	byte[] encBytes = new byte[7];
    	while(true){
	    	encBytes[i] = (byte) value;
			index_enc++;
			if (i == 6)
			{
			return new String(encBytes, 0);
			}
			i++;
			// Each byte is the previous value plus the table entry plus 5, wrapped to a byte when
			// stored.
			value = (value + enc[index_enc]);
			value = value + 5;
    	}
	}
	}

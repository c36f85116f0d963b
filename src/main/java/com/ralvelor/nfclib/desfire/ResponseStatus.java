/*
 * Holds one card reply as its data bytes plus the two status bytes sw1 and sw2. fromResponse
 * splits a raw reply, the constructors take parts already apart, and the getters and toString only
 * read the stored fields. Length checks depend on the shared static controlFlag in
 * DESFireEV3File.EV3FileSettings, read on each call.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

import java.util.Arrays;

class ResponseStatus {

	private final byte[] data;
	private final byte sw1;
	private final byte sw2;

	ResponseStatus(byte[] data, byte sw1, byte sw2){
		this.data = data;
		this.sw1 = sw1;
		this.sw2 = sw2;
	}

	ResponseStatus(byte[] data, byte[] swBytes){
		if((DESFireEV3File.EV3FileSettings.controlFlag == 0 && null == swBytes) || swBytes.length != 2){
			throw new InvalidResponseLengthException(s[4]);
		}
		this.data = data;
		this.sw1 = swBytes[0];
		this.sw2 = swBytes[1];
	}
	
	/**
	 * Splits the last two bytes off as the status word: a reply of {0x01, 0x02, 0x91, 0x00} gives
	 * data {0x01, 0x02}, sw1 0x91 and sw2 0x00.
	 */
	static ResponseStatus fromResponse(byte[] response) {
		int controlFlag = DESFireEV3File.EV3FileSettings.controlFlag;
		if (controlFlag == 0 && (null == response || response.length < 2)) {
			throw new InvalidResponseLengthException(s[3]);
		}
		// When controlFlag is 0, a bare two-byte reply keeps data null rather than an empty array.
		if (response.length == 2 && controlFlag == 0) {
			return new ResponseStatus(null, response[0], response[1]);
		} else {
			return new ResponseStatus(Arrays.copyOfRange(response, 0, response.length - 2), Arrays.copyOfRange(response, response.length - 2, response.length));
		}
	}
	byte[] getData() {
		return data;
	}
	/**
	 * Returns a new array each call, so callers changing it leave sw1 and sw2 untouched.
	 */
	byte[] getStatusWord(){
		byte[] swBytes = new byte[2];
		swBytes[0] = sw1;
		swBytes[1] = sw2;
		
		return swBytes;
	}
	byte getSw1() {
		return sw1;
	}
	byte getSw2() {
		return sw2;
	}

	@Override
	public String toString() {
		return s[1] + CustomModules.getUtility().byteToHexString(data) + s[2] + CustomModules.getUtility().byteToHexString(new byte[]{sw1}) + s[0] + CustomModules.getUtility().byteToHexString(new byte[]{sw2}) + "";
	}
	
	private final static String[] s = new String[5];
	// Decodes the message table
	static
	{
		int i = -1;
		String s1 = "";
		
		String[] tmp = s;
		
		while (true)
		{
			// Each pass XORs every char of s1 with a key picked by its position modulo 5 and
			// stores the result in s[i], ending after s[4].
			i++;
			String string = s1;
			char[] array = string.toCharArray();
			int len = array.length;
			for (int pos = 0; len > pos; pos++)
			{
				int v = 0;
				switch (pos % 5)
				{
					case 0:
						v = 105;
						break;
					case 1:
						v = 24;
						break;
					case 2:
						v = 38;
						break;
					case 3:
						v = 40;
						break;
					default:
						v = 104;
						break;
				}
				array[pos] = (char) (array[pos] ^ v);
			}
			String intern = new String(array).intern();
			
			switch (i)
			{
				case 0:
					tmp[0] = intern;
					tmp = s;
					s1 = "";
					break;
				case 1:
					tmp[1] = intern;
					tmp = s;
					s1 = "";
					break;
				case 2:
					tmp[2] = intern;
					tmp = s;
					s1 = "";
					break;
				case 3:
					tmp[3] = intern;
					tmp = s;
					
					s1 = "";
					break;
				default:
					tmp[4] = intern;
					break;
			}
			if(i==4) break;
		} 
	}

}

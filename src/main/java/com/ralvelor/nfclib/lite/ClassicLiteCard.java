/*
 * Adapts a MIFARE Classic card object to the ICardLite interface. authenticate must succeed before
 * read or write, because both check flags that only authenticate sets. authenticate treats flag as
 * the sector, tries key A and then key B, and opens both reading and writing on success. read
 * fetches one whole block and returns its first len bytes.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

final class ClassicLiteCard implements ICardLite {

	private IMFClassic classic = null;
	private CustomModules modules;
	
	/**
	 * Both flags always change together: one success enables reading and writing, and a failure on
	 * both keys clears both.
	 */
	private boolean authenticatedForRead = false;
	private boolean authenticatedForWrite = false;

	private byte[] defaultKey = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};

	ClassicLiteCard(IMFClassic classic, CustomModules module) {
		this.classic = classic;
		this.modules = module;
	}

	
	@Override
	public final void write(int pageAddr, byte[] data) {
		if(!authenticatedForWrite)
			throw new UsageException("Prior Authentication is required for writing.");	

		if(data == null ||data.length > 16)
			throw new UsageException("Data length Should be less than 16 bytes");
		
		classic.writeBlock(pageAddr, data);
	}

	@Override
	public final byte[] read(int pageAddr, int len) {
		if(!authenticatedForRead)
			throw new UsageException("Prior Authentication is required for writing.");	

		// A negative len is not rejected here, so Arrays.copyOfRange then throws
		// IllegalArgumentException.
		if(len > 16 || len == 0)
			throw new UsageException("NTag family won't support reading more than 16 bytes of data at once.");
		
		byte[] data = classic.readBlock(pageAddr);
		// For example, len 4 returns bytes 0 to 3 of the block; if len exceeds the block length,
		// copyOfRange pads with zeros.
		return Arrays.copyOfRange(data,0,len);
	}

	@Override
	public final void authenticate(int flag, byte[] key) {
		// A key longer than 6 bytes is passed on whole, while a null key uses the class default.
		if(key!=null)
		{
			if(key.length < 6)
				throw new UsageException("Key length should be 6 bytes.");
		}
		else
			key = defaultKey;

		// Try key A first, then fall back to key B
		try
		{
			// Any exception from the key A attempt, not only a rejected key, leads to the key B
			// attempt with the same bytes.
			classic.authenticateSectorWithKeyA(flag, key);
		}catch(Exception exp){
			try
			{
				classic.authenticateSectorWithKeyB(flag, key);
			}catch(Exception exp1){
				authenticatedForRead = false;
				authenticatedForWrite = false;
				throw new UsageException("Authentication failed with key A and key B.");
			}
		}
		authenticatedForRead = true;
		authenticatedForWrite = true;
	}
	
	@Override
	public final CardType getCardType() {
		return classic.getType();
	}
	
	@Override
	public final IReader getReader(){
		return classic.getReader();
	}
}

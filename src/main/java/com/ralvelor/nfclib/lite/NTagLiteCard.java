/*
 * Adapts an INTag to ICardLite. write passes data straight to the tag, and read returns at most 4
 * bytes of the data read from a page. authenticate splits the key into a 2-byte PACK and a
 * password, logs them, and casts the tag to the interface for its type to call authenticatePwd.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ntag.INTAGI2Cplus;
import com.ralvelor.nfclib.ntag.INTag;
import com.ralvelor.nfclib.ntag.INTag210;
import com.ralvelor.nfclib.ntag.INTag213215216;
import com.ralvelor.nfclib.ntag.INTag213F216F;

import java.util.Arrays;

final class NTagLiteCard implements ICardLite {

	private INTag tag = null;
	private static final byte[] defaultPassword = {(byte) 0XFF,(byte) 0XFF,(byte) 0XFF,(byte) 0XFF,};
	private static final byte[] defaultPack = {(byte) 0X00,(byte) 0X00,};
	private CustomModules modules;
	
	NTagLiteCard(INTag tag, CustomModules module) {
		this.tag = tag;
		this.modules = module;
	}

	@Override
	public final void write(int pageAddr, byte[] data) {
		// No null or length check is made here; the tag's write receives data exactly as given.
		tag.write(pageAddr, data);
	}

	@Override
	/**
	 * This method reads given length of 16 byte buffer from reader.
	 * @param pageAddr
	 * @param len (No of bytes to be read from buffer)
	 *            This can be max 4 bytes. 
	 * @return the first len bytes of the data read
	 */
	public final byte[] read(int pageAddr, int len) {
		// len must be 1 to 4, and a negative len makes copyOfRange throw IllegalArgumentException.
		if(len > 4 || len == 0)
			throw new UsageException("NTag family won't support reading more than 4 bytes of data at once.");

		byte[] data = tag.read(pageAddr);
		return Arrays.copyOfRange(data,0,len);
	}

	@Override
	public final void authenticate(int flag, byte[] key) {
		byte[] pack;
		byte[] password;	
		if (key != null) {

			// Layout is PACK then password: 6 bytes give pack key[0..1] and password key[2..5],
			// and 8 bytes would give a 6-byte password.
			if(key.length < 6)
				throw new UsageException("Pack and Password combined lenght should be [PACK(2 bytes) + PASSWORD(4 bytes)] 6 bytes.");

			pack = Arrays.copyOfRange(key, 0, 2);
			// The PACK bytes are dumped to the log, but only the password's length is logged.
			modules.getLogger().log( ILogger.LogLevel.DEBUG, "NTAGLite", "Pack send along with parameter "+CustomModules.getUtility().dumpBytes(pack));
			password = Arrays.copyOfRange(key, 2, key.length);
			modules.getLogger().log( ILogger.LogLevel.DEBUG, "NTAGLite", "password send along with parameter ("+password.length+" bytes)");
		} else {
			pack = defaultPack;
			password= defaultPassword;
		}

		// Each cast depends on the tag object for that CardType implementing the named interface;
		// otherwise a ClassCastException follows.
		if (tag.getType() == CardType.NTag210)
		{
			((INTag210)tag).authenticatePwd(password, pack);
		}else if (tag.getType() == CardType.NTagI2CPlus1K || tag.getType() == CardType.NTagI2CPlus2K)
		{
			((INTAGI2Cplus)tag).authenticatePwd(password, pack);
		}
		else if (tag.getType() == CardType.NTag213 || tag.getType() == CardType.NTag215 || tag.getType() == CardType.NTag216)
		{
			((INTag213215216)tag).authenticatePwd(password, pack);
		}
		else if (tag.getType() == CardType.NTag213F || tag.getType() == CardType.NTag216F)
		{
			((INTag213F216F)tag).authenticatePwd(password, pack);
		}
	}

	@Override
	public final CardType getCardType() {
		return tag.getType();
	}
	
	@Override
	public final IReader getReader(){
		return tag.getReader();
	}
}

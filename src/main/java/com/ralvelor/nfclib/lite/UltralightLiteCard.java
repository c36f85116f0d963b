/*
 * Adapts an IUltralight to ICardLite. write rejects only null data, and read returns up to 16
 * bytes of one page read. authenticate depends on card type. Ultralight C uses a DESede key of at
 * least 16 bytes. EV1 variants send a password, then compare the returned PACK with the expected
 * one and throw SecurityException if they differ. Other types get no authentication call.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

final class UltralightLiteCard implements ICardLite {

	private IUltralight ultralight = null;
	private CustomModules modules;
	private static final byte[] defaultKey = {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
	/**
	 * These defaults are static but not final, so all instances share the same arrays.
	 */
	private static byte[] defaultPassword = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
	private static byte[] defaultPack = {(byte)0x00,(byte)0x00};

	UltralightLiteCard(IUltralight ultralight, CustomModules module)
	{
		this.ultralight = ultralight;
		this.modules = module;
	}

	@Override
	public final void write(int pageAddr, byte[] data) {
		if(data == null)
			throw new UsageException("Data should not be null.");	
		ultralight.write(pageAddr, data);	
	}

	@Override
	/**
	 * This method reads given length of 16 byte buffer from reader.
	 * @param pageAddr
	 * @param len (No of bytes to be read from buffer)
	 *            This can be max 16 bytes. 
	 * @return the first len bytes of the data read
	 */
	public final byte[] read(int pageAddr, int len) {
		if(len > 16 || len == 0)
			throw new UsageException("Ultralight family won't support reading more than 16 bytes of data at once.");

		byte[] data = ultralight.read(pageAddr);
		return Arrays.copyOfRange(data,0,len);
	}

	@Override
	public final void authenticate(int flag, byte[] key) {
		if(ultralight.getType() == CardType.UltralightC)
		{

			if(key!=null)
			{	
				// A key longer than 16 bytes goes whole into SecretKeySpec, and a null key uses
				// the shared default key.
				if(key.length < 16)
					throw new UsageException("Key length should be 16 bytes.");
			}
			else
				key = defaultKey;

			KeyData keyData = new KeyData();
			keyData.setKey(new SecretKeySpec(key, "DESede"));
			((IUltralightC)ultralight).authenticate(keyData);
		}
		else if (ultralight.getType() == CardType.UltralightEV1_11 ||  ultralight.getType() == CardType.UltralightEV1_21)
		{
			byte[] pack;
			byte[] password;
			if (key != null) {
				if(key.length < 6)
					throw new UsageException("Pack and Password combined length should be [PACK(2 bytes) + PASSWORD(4 bytes)] 6 bytes.");
				
				// For example, a 6-byte key gives pack key[0..1] and password key[2..5].
				pack = Arrays.copyOfRange(key, 0, 2);
				modules.getLogger().log( ILogger.LogLevel.DEBUG, "UltralightLite", "Pack send along with parameter "+CustomModules.getUtility().dumpBytes(pack));
				password = Arrays.copyOfRange(key, 2,key.length);
				modules.getLogger().log( ILogger.LogLevel.DEBUG, "UltralightLite", "password send along with parameter ("+password.length+" bytes)");
			} else {
				pack = defaultPack;
				password = defaultPassword;
			}
			byte[] authPack = ((IUltralightEV1)ultralight).authenticatePwd(password);
			// Here the PACK is checked in this class, unlike NTagLiteCard, which passes it to
			// authenticatePwd. Arrays.equals also returns false when authPack is null.
			if(Arrays.equals(authPack, pack)==true)
			{
				modules.getLogger().log( ILogger.LogLevel.DEBUG, "UltralightLite", "UltralightEV1-Authentication:SUCCESS");	
			}
			else
				throw new SecurityException("UltralightEV1-Authentication failed: PACK mismatch.");
		}
	}

	@Override
	public final CardType getCardType() {
		return ultralight.getType();
	}
	
	@Override
	public final IReader getReader(){
		return ultralight.getReader();
	}
}

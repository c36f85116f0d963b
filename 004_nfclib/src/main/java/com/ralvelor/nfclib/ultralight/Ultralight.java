/*
 * Adapts the shared Ultralight base to a plain Ultralight tag. The constructor requires a non-null
 * module set and fixes the tag's layout values and type. makeCardReadOnly sets static lock bits
 * through a cached copy of page 2, and disableLockingAndConfiguration hands off to the base's
 * static-page and CC-page locking.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

public class Ultralight extends ULBase  implements IUltralight
{
	private static final String[] strings;

	static {
		String[] encoded = {"", "", "", "", "", "", ""};
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++)
		{
			strings[index] = decode(encoded[index]);
		}
	}

	// Decodes an XOR-encoded string
	private static String decode(String encoded)
	{
		// Each character is XORed with a key that cycles through five values by position, so
		// applying the same routine twice restores the input.
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++)
		{
			int key;
			switch (position % 5)
			{
				case 0:
					key = 76;
					break;
				case 1:
					key = 87;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 99;
					break;
				default:
					key = 72;
					break;
			}
			chars[position] = (char) (chars[position] ^ key);
		}
		return new String(chars).intern();
	}

	Ultralight(CustomModules cModule){
		
		// A null module set fails here rather than on first use, since logging and tag access both
		// go through customModules.
		if (null == cModule)
			throw new NullPointerException(strings[6]);
		
		customModules = cModule;
		
		// These fields are inherited from ULBase and set this tag type's layout before any read or
		// write uses them.
		count  = 0;
		pageSize	 = 15;
		byteCount = 0; 
		blockSize	 = 15 ; 
		userStartAddr = 4 ;
		otpStartAddr= 15  ;
		
		bytesPerPage = 48;
		cardType = ULBase.TagType.ULTRALIGHT;
	}

	@Override
	public String getTagDeliveryType()
	{
		// The constructor sets cardType to ULTRALIGHT, so this returns null only if cardType is
		// changed afterwards.
		if (cardType == ULBase.TagType.ULTRALIGHT)
		{
			return strings[1];
		}
		return null;
	}
	
	@Override
	public boolean isTagUltralight() {
		// Always throws, so callers cannot use this method to probe the tag type.
		throw new UnsupportedOperationException(strings[0]);
	}
	
	/**
	 * This method will lock all the static pages.
	 */
	@Override
	public void makeCardReadOnly() throws IOException, SmartCardException
	{
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[4], strings[5]);
		// Read the lock page (page 2) once and keep it cached
		if (null == this.lockPageCache)
			this.lockPageCache = read(2);
		// Changes go into a copy, so if writeRaw throws, the cache still holds the last written
		// state.
		byte[] capabilityContainer = Arrays.copyOfRange(this.lockPageCache,0,this.lockPageCache.length);
		// Set all static lock bits
		capabilityContainer[2] |= (byte)0x00F8;
		capabilityContainer[3] |= (byte)0x00FF;
		// Only the first four bytes are written, even if the cached read returned more.
		writeRaw(2, Arrays.copyOfRange(capabilityContainer,0,4));
		// Sync the cache at last
		this.lockPageCache = capabilityContainer;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[3],strings[2]);
	}
	@Override
	public void disableLockingAndConfiguration()
			throws IOException, SmartCardException {
		lockTheBlockingOfAllStaticPagesAndCCPage();
	}
}

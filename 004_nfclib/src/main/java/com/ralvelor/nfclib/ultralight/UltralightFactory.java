/*
 * Builds Ultralight, Ultralight C and Ultralight EV1 objects behind license checks. getInstance
 * returns a single lazily created factory and checks the license on every call. For EV1,
 * getVersion sends a single command byte over the module's transceiver and accepts only an 8-byte
 * reply that starts with 0x00. The object is built only when the third byte of that reply is 0x03.
 * initializeSAM stores its arguments in static fields, so the setting applies to the whole
 * process.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class UltralightFactory
{
    public static byte[] atqA;
    public static short saK;
	private static UltralightFactory instance;
	private CustomModules modules;
	private static final String[] strings;

	static {
		String[] encoded = {"", "", "", "", "", ""};
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++)
		{
			strings[index] = decode(encoded[index]);
		}
		UltralightFactory.atqA = null;
		UltralightFactory.saK = 0;
		instance = null;
	}

	// Decodes an XOR-encoded string
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++)
		{
			int key;
			switch (position % 5)
			{
				case 0:
					key = 103;
					break;
				case 1:
					key = 50;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 39;
					break;
			}
			chars[position] = (char) (chars[position] ^ key);
		}
		return new String(chars).intern();
	}

	public static UltralightFactory getInstance() {
		if (!LicenseManager.isLicenseValid())
			throw new RuntimeException(strings[0]);
		
		// The license check above runs on every call, including after the instance exists.
		if(instance == null)
		{
			instance = new UltralightFactory();
		}
		return instance;
	}

	protected UltralightFactory() {
		
	}
	
	public UltralightEV1 getUltralightEV1(CustomModules cModule) throws UltralightException, IOException {
		if(!LicenseManager.isUltralightAllowed())
			throw new RuntimeException(strings[3]);
		
		byte [] response = getVersion(cModule);
		// getVersion has either thrown or returned exactly 8 bytes, so index 2 is in range here.
		if(response != null && response.length>= 2)
		{
			if(response[2] == (byte)0x03)
			{
				cModule.getLogger().log(ILogger.LogLevel.ERROR,strings[2], CustomModules.getUtility().dumpBytes(response));
				return new UltralightEV1(cModule,response);
			}
		}
		// A valid version reply with a different third byte yields null rather than an exception.
		return null;
	}

	public byte[] getVersion(CustomModules cModule) throws IOException, UltralightException {
		// The module set is kept in the factory's shared field, so the latest caller's modules
		// replace earlier ones.
		this.modules = cModule;
		byte[] command = new byte[]{0x60};
		byte[] response = modules.getTransceive().apduExchange(command);
		
		if(response != null && response.length == 8 && response[0] == 0x00)
		{
			return response;
		}
		// Any other reply, including null, a wrong length or a nonzero first byte, raises
		// UltralightException with code 3.
		throw new UltralightException(strings[1], 3);
	}
	
	public UltralightC getUltralightC(CustomModules cModule) {
		if(!LicenseManager.isUltralightAllowed())
			throw new RuntimeException(strings[5]);
		return new UltralightC(cModule);
	}

	public Ultralight  getUltralight(CustomModules cModule) {
		if(!LicenseManager.isUltralightAllowed())
			throw new RuntimeException(strings[4]);
		return new Ultralight(cModule);
	}

	public void initializeSAM(CustomModules modules, UltralightC ultralightC, ISamAV2 sam) {
		SamAuthContext.customModules = modules;
		SamAuthContext.ultralightC = ultralightC;
		SamAuthContext.sam = sam;
		// samEnabled is static, so it is switched on for UltralightC as a whole, not only for the
		// passed instance.
		UltralightC.samEnabled = true;
	}

}

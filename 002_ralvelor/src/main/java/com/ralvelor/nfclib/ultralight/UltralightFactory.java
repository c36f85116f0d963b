package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/********************
 * Factory class for creating UltralightC, UltralightEV1 and Ultralight Tags
 *********************/
public class UltralightFactory {

	private CustomModules modules; /**< Modules class object*/
	/**
	 * These are public static fields, so every caller in the process shares them.
	 */
	public static byte[] atqA = null; /**< to store ATQA*/
	public static short saK = 0; /**< to store SAK*/

	private static UltralightFactory instance =null;

	private static final byte[] encodedBytes = new byte[]{(byte) 2, (byte) 132, (byte) 82, (byte) 251, (byte) 220, (byte) 249, (byte) 22, (byte) 246, (byte) 4, (byte) 6, (byte) 69, (byte) 213, (byte) 228, (byte) 7, (byte) 255, (byte) 248, (byte) 252, (byte) 15, (byte) 234, (byte) 249, (byte) 3, (byte) 18, (byte) 246, (byte) 4, (byte) 3, (byte) 0, (byte) 245, (byte) 85, (byte) 180, (byte) 255, (byte) 12, (byte) 240, (byte) 10, (byte) 8, (byte) 70, (byte) 184, (byte) 247, (byte) 84, (byte) 179, (byte) 0, (byte) 252, (byte) 85, (byte) 192, (byte) 246, (byte) 1, (byte) 254, (byte) 249, (byte) 19, (byte) 2, (byte) 69, (byte) 170, (byte) 15, (byte) 246, (byte) 13, (byte) 73, (byte) 173, (byte) 13, (byte) 0, (byte) 247, (byte) 84, (byte) 181, (byte) 4, (byte) 7, (byte) 255, (byte) 248, (byte) 252, (byte) 15, (byte) 70, (byte) 187, (byte) 254, (byte) 254, (byte) 8, (byte) 56, (byte) 10, (byte) 249, (byte) 3, (byte) 18, (byte) 246, (byte) 4, (byte) 3, (byte) 0, (byte) 245, (byte) 246, (byte) 26, (byte) 6, (byte) 255, (byte) 240, (byte) 6, (byte) 254, (byte) 250, (byte) 0, (byte) 80, (byte) 171, (byte) 18, (byte) 244, (byte) 0, (byte) 11, (byte) 251, (byte) 2, (byte) 79, (byte) 187, (byte) 248, (byte) 251, (byte) 8, (byte) 11};
	private static int decodeSeed = 219;

	/******
	 * Protected constructor for hiding default constructor. 
	 *********/
	protected UltralightFactory() {
	}

	/**
	 * <p>
	 * Used to get the instance of the factory class. Creates a factory class 
	 * instance for once
	 * </p>
	 * 
	 * @return instance of UltralightFactory class
	 * 
	 * @throws RuntimeException - throws a runtime exception if license is not valid.
	 */
	public static UltralightFactory getInstance(){	
		// The license is checked on every call, before the shared instance is created or returned.
		if(!LicenseManager.isLicenseValid())
			throw new RuntimeException(decodeString((byte)(byte)encodedBytes[25], (byte)(byte)encodedBytes[25]|(byte)37, (byte) -encodedBytes[50]).intern());

		// The instance is created on the first licensed call and reused after that.
		if (instance == null) {
			instance = new UltralightFactory();
			return instance;
		}
		return instance;

	}


	/**
	 * <p>
	 * Returns the BYTE array containing the version data of the device. 
	 * </p>
	 * 
	 * @return a byte Array to check the total memory and to determine the type of Ultralight memory
	 * 
	 * @throws IOException Signals that an I/O exception of some sort has occurred. This class is the general exception class 
	 * of exceptions produced by failed or interrupted I/O operations.
 	 * @throws UltralightException Throws Ultralight Exceptions
	 */
	public byte[] getVersion(CustomModules modules) throws IOException,  UltralightException {
		// This replaces the modules object stored by any earlier call.
		this.modules = modules;
		byte[] getVersionCommand =  {(byte) 0x60 };
		byte versionInfo[];

		versionInfo = this.modules.getTransceive().apduExchange( getVersionCommand );
		// A valid reply is exactly 8 bytes and starts with 0x00. A null or other reply throws
		// UltralightException with code 3.
		if ((versionInfo == null) || (versionInfo.length != 8) || (versionInfo[0] != 0x00) ) {
			throw new UltralightException(decodeString((byte)encodedBytes[44],(byte)encodedBytes[25],(byte)encodedBytes[25]).intern(), 3);
		}
		return (versionInfo);
	}

	/**
	 * <p>
	 * returns a Object of type UltralightEV1 class. 
	 * </p>
	 * 
	 * @return returns a Object of type UltralightEV1 class.
	 * 
	 * @throws UltralightException Throws Ultralight Exceptions
	 * @throws IOException  Signals that an I/O exception of some sort has occurred. This class is the general exception class 
	 * of exceptions produced by failed or interrupted I/O operations. 
	 * */
	public  UltralightEV1 getUltralightEV1(CustomModules modules) throws UltralightException, IOException {
		if(!LicenseManager.isUltralightAllowed())
			throw new RuntimeException(decodeString(41,(byte) (decodeSeed & 61),(byte) -encodedBytes[35]).intern());

		// getVersion throws instead of returning null, so a version reply that fails its checks
		// never reaches this method.
		byte[] versionInfo = getVersion(modules);

		if ((versionInfo == null) || (versionInfo.length < 2) ){
			// A null result means the card is not EV1, and callers must handle it.
			return null;
		} else if (versionInfo[2] == (byte) 0x03) {

			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)(byte)encodedBytes[20],(byte)(decodeSeed&0x3D),(byte) ((decodeSeed&0x3D)&0x77)).intern(), CustomModules.getUtility().dumpBytes(versionInfo));		
			return new UltralightEV1(modules, versionInfo);

		} else {
			return null;
		}

	}

	/**
	 * <p>returns a Ultralight C object of the detected card</p>
	 * 
	 * @return returns a Ultralight C object of the detected card
	 * 
	 * @throws RuntimeException throws a runtime exception if license is not valid.
	 */
	public UltralightC getUltralightC(CustomModules modules) {		
		// Only the Ultralight permission is checked here. No command is sent to the card.
		if(!LicenseManager.isUltralightAllowed())
			throw new RuntimeException(decodeString(41,(byte) (decodeSeed & 61),(byte) -encodedBytes[35]).intern());
		return new UltralightC(modules);
	}


	/**
	 * <p>returns a Ultralight object of the detected card</p>
	 * 
	 * @return returns a Ultralight object of the detected card
	 * 
	 * @throws RuntimeException throws a runtime exception if license is not valid.
	 */
	public Ultralight getUltralight(CustomModules modules) {
		// The permission check is the same as for UltralightC, and no command is sent to the card.
		if(!LicenseManager.isUltralightAllowed())
			throw new RuntimeException(decodeString(41,(byte)(decodeSeed&61),(byte)-encodedBytes[35]).intern());
		return new Ultralight(modules);
	}


	/**
	 * <p> It is used to initialize SAM i.e. the set values of UltralightC and SAM object.</p>
	 * 
	 * @param modules - An object of CustomModules class
	 * @param objUltralightC -An object of UltralightC class 
	 * @param objSam - SAM_AV2 object
	 */	
	public void initializeSAM(CustomModules modules, UltralightC objUltralightC, ISamAV2 objSam)
	{
		// These static fields are shared by the whole process. They must be set before
		// UltralightSamHelper.authenticate runs, because it uses all three.
		UltralightSamHelper.ultralightC = objUltralightC;
		UltralightSamHelper.modules = modules;
		UltralightSamHelper.samAv2 = objSam;
		// After this call, secure-session mode is on for every UltralightC, not only for
		// objUltralightC.
		UltralightC.secureSession = true;
	}



	// Decodes a string from the encoded byte table.
	private static String decodeString(int arrInx,int decInx, int arrLen){
		// The result has 15 + arrInx characters, so 41 gives 56. Reads start at index 90 - arrLen.
		byte encBytes[] = new byte[15+arrInx];
		int len = encBytes.length;
		int i=0,arr=110-decInx;
		byte enc[] = encodedBytes;
		int index_enc = 90 - arrLen;
		while ( true ) {
			encBytes[i++] = (byte)arr;
			if ( i == len )
				break;
			// Each next character is the previous one minus the table byte plus 1, starting from
			// 110 - decInx.
			arr = arr - enc[index_enc++] + 1;
		}
		return new String(encBytes, 0);
	}
}

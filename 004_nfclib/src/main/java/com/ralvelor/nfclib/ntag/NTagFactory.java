/*
 * Identifies which NTag variant a tag is and builds the matching INTag object for it. getNTagType
 * reads the tag's version bytes through NTag.readVersion, logs them, and compares them in a fixed
 * order against the static signature arrays to produce an INTag.NTagType. getNTAG then maps that
 * type to a concrete class built around the same CustomModules. getInstance and getNTAG check
 * LicenseManager, and the static NTag.disabled flag narrows both paths: matching then recognises
 * only NTAG210u, and construction yields only NTag203x.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * 
 * The singleton factory for creating the Ntag based on NTagtype
 *
 */
public class NTagFactory {

	// Messages are kept XOR-encoded with a five-value key and decoded at class load
	private static final String[] MESSAGES = {decode(""), decode(""), decode("")};

	/**
	 * Each char is XORed with a key chosen by its position modulo 5, so in a 7-char input
	 * positions 5 and 6 reuse the keys of positions 0 and 1; the rebuilt string is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 75;
					break;
				case 1:
					key = 40;
					break;
				case 2:
					key = 66;
					break;
				case 3:
					key = 84;
					break;
				default:
					key = 113;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Shared factory; it stays null until getInstance reaches its creation branch with
	 * NTag.disabled false.
	 */
	private static NTagFactory instance = null;
	/**
	 * Protected, so only subclasses and this package can construct it; other callers go through
	 * getInstance.
	 */
	protected NTagFactory(){}
	public static NTagFactory getInstance(){

        // The license is checked on every call, before the cached instance is returned, so an
        // invalid license throws even after the instance exists.
        if(!LicenseManager.isLicenseValid())
        {
			throw new RuntimeException(MESSAGES[1]);
		} 
		
		// While disabled, the field is returned without creating anything, so the result is null
		// unless an earlier call created the instance.
		if(NTag.disabled == true){
			return instance;
		}
		if(instance == null){
			instance = new NTagFactory();
		}
		return instance;		
	}
	// NTAG210 Signature
	final static byte[]  ntag210Signature = new byte[] {};
	// NTAG212 Signature
	final static byte[]  ntag212Signature = new byte[] {};
	// NTAG213 Signature
	final static byte[]  ntag213Signature = new byte[] {};
	// NTAG215 Signature
	final static byte[]  ntag215Signature = new byte[] {};
	// NTAG216 Signature
	final static byte[]  ntag216Signature = new byte[] {};
	
	final static byte[]  ntag213FSignature = new byte[] {};
	
	final static byte[]  ntag216FSignature = new byte[] {};
	
	/**
	 * Second accepted version for NTAG216F; a match on either array yields the same type.
	 */
	final static byte[]  ntag216FSignature2 = new byte[] {};
	
	// NTAG I2C Signature
	final static byte[]  ntagI2C1KSignature = new byte[] {};
	
	/**
	 * Second accepted version for NTAG I2C 1K, checked after the first.
	 */
	final static byte[]  ntagI2C1KSignature2 = new byte[] {};

	// NTAG I2C 2K Signature
	final static byte[]  ntagI2C2KSignature2  = new byte[] {};

	// NTAG I2C 2K Signature
	final static byte[]  ntagI2C2KSignature = new byte[] {};
	
	// NTAG I2C Plus 1K Signature
	final static byte[]  ntagI2CPlus1KSignature  = new byte[] {};

	// NTAG I2C Plus 2K Signature
	final static byte[]  ntagI2CPlus2KSignature  = new byte[] {};
	
	//NTAG210u Signature
	final static byte[]  ntag210uSignature = new byte[] {};
	//NTAG210u Signature
	final static byte[]  ntag210uSignature2 = new byte[] {};
	//NTAG210u Signature
	final static byte[]  ntag210uSignature3 = new byte[] {};
	//NTAG210u Signature
	final static byte[]  ntag210uSignature4 = new byte[] {};

	/**
	 * 
	 * Return the ntag type based on the Custom module and protocol details passed
	 * @param cModule CustomModule for NFC communication
	 * @param details protocol details
	 * @return type of ntag
	 */
	
	public static INTag.NTagType getNTagType(CustomModules cModule,ProtocolDetails details){
		// Assigned only when readVersion succeeds; both failure paths return before it is used.
		byte[] version = null;
		try {
			version = NTag.readVersion(cModule);
			ILogger logger = cModule.getLogger();
			logger.log(ILogger.LogLevel.INFO, MESSAGES[2], CustomModules.getUtility().dumpBytes(version));
		} catch (SmartCardException e) {
			return INTag.NTagType.NTAG203;
		} catch (IOException e) {
			return INTag.NTagType.NTAG203;
		}
		// In disabled mode only ntag210Signature is recognised, and it is reported as NTAG210u
		// rather than NTAG210; anything else gives null.
		if(NTag.disabled){
			return Arrays.equals(version, NTagFactory.ntag210Signature) ? INTag.NTagType.NTAG210u : null;
		}
		// Whole-array matches are tried first in this order, so if two signature arrays held equal
		// bytes, the earlier branch would win.
		if(Arrays.equals(version, NTagFactory.ntag210Signature)){

			return INTag.NTagType.NTAG210;

		}
		else if(Arrays.equals(version, NTagFactory.ntag212Signature)){

			return INTag.NTagType.NTAG212;
		}
		else if(Arrays.equals(version, NTagFactory.ntag213Signature)){

			return INTag.NTagType.NTAG213;
		}
		else if(Arrays.equals(version, NTagFactory.ntag215Signature)){

			return INTag.NTagType.NTAG215;
		}
		else if(Arrays.equals(version, NTagFactory.ntag216Signature)){

			return INTag.NTagType.NTAG216;
		}
		else if(Arrays.equals(version, NTagFactory.ntag213FSignature)){

			return INTag.NTagType.NTAG213F;
		}
		else if(Arrays.equals(version, NTagFactory.ntag216FSignature) || Arrays.equals(version, NTagFactory.ntag216FSignature2)){

			return INTag.NTagType.NTAG216F;
		}
		else if(Arrays.equals(version, NTagFactory.ntagI2C1KSignature)){

			return INTag.NTagType.NTAGI2C1K;
		}
		else if(Arrays.equals(version, NTagFactory.ntagI2C1KSignature2)){

			return INTag.NTagType.NTAGI2C1K;
		}
		else if(Arrays.equals(version, NTagFactory.ntagI2C2KSignature)){

			return INTag.NTagType.NTAGI2C2K;
		}

		else if(Arrays.equals(version, NTagFactory.ntagI2C2KSignature2)){

			return INTag.NTagType.NTAGI2C2K;
		}
		else if(Arrays.equals(version, NTagFactory.ntagI2CPlus1KSignature)){

			return INTag.NTagType.NTAGI2CPLUS_1K;
		}
		else if(Arrays.equals(version, NTagFactory.ntagI2CPlus2KSignature)){

			return INTag.NTagType.NTAGI2CPLUS_2K;
		}
		// NTAG210u versions are compared without their last byte
		else if(Arrays.equals(Arrays.copyOfRange(version,0,version.length-1),Arrays.copyOfRange(NTagFactory.ntag210uSignature,0,NTagFactory.ntag210uSignature.length-1))){

			// Because both sides drop their final byte, a 4-byte signature matches any 4-byte
			// version whose first three bytes agree, and lengths must still be equal.
			return INTag.NTagType.NTAG210u;
		}
		else if(Arrays.equals(Arrays.copyOfRange(version,0,version.length-1),Arrays.copyOfRange(NTagFactory.ntag210uSignature2,0,NTagFactory.ntag210uSignature2.length-1))){

			return INTag.NTagType.NTAG210u;
		}
		else if(Arrays.equals(Arrays.copyOfRange(version,0,version.length-1),Arrays.copyOfRange(NTagFactory.ntag210uSignature3,0,NTagFactory.ntag210uSignature3.length-1))){

			return INTag.NTagType.NTAG210u;
		}
		else if(Arrays.equals(Arrays.copyOfRange(version,0,version.length-1),Arrays.copyOfRange(NTagFactory.ntag210uSignature4,0,NTagFactory.ntag210uSignature4.length-1))){

			return INTag.NTagType.NTAG210u;
		}
		// Null reports that the version matched no known signature.
		return null;

	}
	/**
	 * 
	 * Creates the ntag type based on ntagtype passed
	 * @param cModule CustomModule
	 * @param type ntag type
	 * @return INTag based on type
	 */
	public INTag getNTAG(CustomModules cModule,INTag.NTagType type){
		// Read once, so the disabled branch and the normal path use the same permission result.
		boolean ntagAllowed = LicenseManager.isNtagAllowed();
		if(NTag.disabled){
			// In disabled mode every type becomes NTag203x, and a refused permission returns null
			// instead of throwing.
			return ntagAllowed ? new NTag203x(cModule) : null;
		}
		if(!ntagAllowed){
			// Outside disabled mode, a refused permission throws.
			throw new RuntimeException(MESSAGES[0]);
		}
		// Several types share one class, which receives the type to tell them apart: NTag213215216
		// for 213/215/216, NTag213F216F for the F variants, and NTagI2C or NTAGI2Cplus for the
		// 1K/2K sizes. NTAG203 and NTAG203F both get NTag203x, and NTAG212 gets NTag210Basic.
		switch(type){
			case NTAG203:
				return new NTag203x(cModule);
			case NTAG203F:			
					return new NTag203x(cModule);
			case NTAG210:
				return new NTag210(cModule);
			case NTAG212:
				return new NTag210Basic(cModule);
			case NTAG213:
				return new NTag213215216(cModule, type);
			case NTAG216F:
				return new NTag213F216F(cModule, type);
			case NTAG215:
				return new NTag213215216(cModule, type);
			case NTAG216:
				return new NTag213215216(cModule, type );
			case NTAG213F:
				return new NTag213F216F(cModule,type);
			case NTAGI2C1K:
				return new NTagI2C(cModule,type);
			case NTAGI2C2K:
				return new NTagI2C(cModule,type);
			case NTAGI2CPLUS_1K:
				return new NTAGI2Cplus(cModule,type);
			case NTAGI2CPLUS_2K:
				return new NTAGI2Cplus(cModule,type);
			case NTAG210u:
				return new NTag210u(cModule);
			// Any type without a case here yields null.
			default:
				return null;
		}
	}

}

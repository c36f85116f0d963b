/*
 * Creates handles for the DESFire, NTAG and MIFARE Identity card families from a caller's
 * CustomModules, and probes a connected card's GetVersion answer to tell which family it belongs
 * to. getInstance checks the license and then lazily creates one shared factory. Most getters
 * return null for null modules and throw NxpNfcLibException when the matching license flag is off.
 * The EV1, EV2 and NTAG 413 checks send GetVersion through a temporary handle. If the answer is
 * too short, they reconnect and retry in the ISO command set. The EV3 checks only inspect bytes
 * the caller has already read.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

public class DESFireFactory {
	/**
	 * Set on the first getInstance call that passes the license check, and returned by every later
	 * call.
	 */
	private static DESFireFactory instance = null;

	// GetVersion hardware bytes of an NTAG 413 DNA: vendor, type, subtype, major and minor version,
	// storage size, protocol
	private static final byte[] ntagPrefix = new byte[] { 0x04, 0x04, 0x02, 0x10, 0x00, 0x0F, 0x05 };

	/**
	 * Package-private, so code outside this package obtains the factory through getInstance.
	 */
	DESFireFactory() {
	}

	// Decodes the message table with a rotating XOR key.
	static 
	{
		// Eighteen entries, and every index from 0 to 17 is used by a throw or a log call below.
		String strings[] = new String[18];
		for (int k = 0; k < strings.length; k++)
		{
			String temp = "";
			char[] tempChars = temp.toCharArray();
			for(int j=0,size = tempChars.length;j<size;j++)
			{
				char x = tempChars[j];
				// The key repeats every five characters; for example, the character at index 7
				// takes 7 % 5 = 2 and is XORed with 3.
				switch(j % 5)
				{
				case 0:
					x ^= 31;
					break;
				case 1:
					x ^= 114;	
					break;	
				case 2:
					x ^= 3;	
					break;
				case 3:
					x ^= 106;
					break;
				default:
					x ^= 25;
				}
				tempChars[j]= x;
			}
			strings[k] = new String(tempChars).intern();
		}
		stringTable = strings;
	}
	
	private static final String[] stringTable;

	/**
	 * The license is checked on every call, not only the first, so an invalid license throws even
	 * after the instance exists.
	 */
	public static DESFireFactory getInstance() {
		if (!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException(stringTable[1]);
		}
		DESFireFactory factory = instance;
		if (factory == null) {
			instance = new DESFireFactory();
			factory = instance;
		}
		return factory;
	}

	/**
	 * A null modules argument yields null before any license check happens.
	 */
	public IDESFireEV1 getDESFire(CustomModules customModules) {
		if (customModules == null) {
			return null;
		}

		if (!LicenseManager.isDESFireEV1Allowed()) {
			throw new NxpNfcLibException(stringTable[3]);
		}
		IDESFireEV1 desFireEV1 = new DESFireEV1Impl(customModules);
		return desFireEV1;
	}

	/**
	 * This API is required to initialize the SAM AV2 instance inside the DESFire module.
	 * 
	 * @param samAv2 Instance for SAM AV2 implementation.
	 * @param desFire Instance for the DESFire EV1 interface.
	 * @param customModules modules the SAM helper logs and exchanges through.
	 */
	public void initializeSAM(ISamAV2 samAv2, IDESFireEV1 desFire, CustomModules customModules) {
		// These are static fields, so one SAM, session and module set is shared by all users and
		// each call replaces the previous ones. The cast throws ClassCastException unless desFire
		// is a DESFireEV1Impl or one of its subtypes.
		DesfireSamHelper.sam = samAv2;
		DesfireSamHelper.session = (DESFireEV1Impl) desFire;
		DesfireSamHelper.modules = customModules;
	}

	public IDESFireEV1PredictableChallenge getDESFireEV1PredictableChallenge(
			CustomModules customModules) {
		if (customModules == null) {
			return null;
		}

		if (!LicenseManager.isDESFireEV1Allowed()) {
			throw new NxpNfcLibException(stringTable[13]);
		}
		IDESFireEV1PredictableChallenge predictableChallenge = new DesFireEV1PredictableChallenge(
				customModules);
		return predictableChallenge;
	}

	public IDESFireEV2 getDESFireEV2(CustomModules customModules) {
		if (customModules == null) {
			return null;
		}
	
		if (!LicenseManager.isDESFireEV2Allowed()) {
			throw new NxpNfcLibException(stringTable[15]);
		}
		DESFireEV2Impl desFireEV2 = new DESFireEV2Impl(customModules);
		return desFireEV2;
	}

	/**
	 * Has no null or license check; the modules go straight to the constructor.
	 */
	public IDESFireLight getDESFireLight(CustomModules customModules) {
		DesFireLightImpl desFireLight = new DesFireLightImpl(
				customModules);
		return desFireLight;
	}

	public INTAG424DNA getNTAG424DNA(CustomModules customModules) {

		if (customModules == null) {
			return null;
		}

		if (!LicenseManager.isNtagAllowed()) {
			throw new NxpNfcLibException(stringTable[5]);
		}
		NTAG424DNAImpl ntag424DNA = new NTAG424DNAImpl(customModules);
		return ntag424DNA;
	}

	public INTAG424DNATT getNTAG424DNATT(CustomModules customModules) {
		if (customModules== null) {
			return null;
		}

		if (!LicenseManager.isNtagAllowed()) {
			throw new NxpNfcLibException(stringTable[0]);
		}
		NTAG424DNATTImpl ntag424DNATT = new NTAG424DNATTImpl(
				customModules);
		return ntag424DNATT;
	}

	public INTag413DNA getNTag413DNA(CustomModules customModules) {
		if (customModules == null ) {
			return null;
		}

		if (!LicenseManager.isNtagAllowed()) {
			throw new NxpNfcLibException(stringTable[2]);
		}
		NTag413DNACard nTag413DNA = new NTag413DNACard(customModules);
		return nTag413DNA;
	}

	/**
	 * Like getDESFireLight, this returns a handle without checking for null or the license.
	 */
	public IMIFAREIdentity getMIFAREIdentity(CustomModules customModules) {
		MIFAREIdentityImpl mifareIdentity = new MIFAREIdentityImpl(
				customModules);
		return mifareIdentity;
	}

	/**
	 * Gated by the EV2 license flag, the same flag getDESFireEV3C uses.
	 */
	public IDESFireEV3 getDESFireEV3(CustomModules customModules) {
		if (customModules == null) {
			return null;
		}

		if (!LicenseManager.isDESFireEV2Allowed()) {
			throw new NxpNfcLibException(stringTable[14]);
		}
		DESFireEV3Impl desFireEV3 = new DESFireEV3Impl(customModules);
		return desFireEV3;
	}

	public IDESFireEV3C getDESFireEV3C(CustomModules customModules) {
		if (customModules == null ) {
			return null;
		}

		if (!LicenseManager.isDESFireEV2Allowed()) {
			throw new NxpNfcLibException(stringTable[4]);
		}
		DESFireEV3CCard desFireEV3C = new DESFireEV3CCard(
				customModules);
		return desFireEV3C;
	}

	/**
	 * Needs a 28-byte answer with byte 0 equal to 4, byte 3 equal to 1 and byte 1 equal to 1. For
	 * example, {4,1,x,1,...} gives true, while {4,1,x,18,...} gives false here but true in
	 * isCardDESFireEV2.
	 */
	public boolean isCardDESFireEV1(CustomModules customModules) {
		byte[] cardVersion = getCardVersionForType(customModules,
				CardType.DESFireEV1);
		if ((cardVersion != null)
				&& (cardVersion.length == 28)
				&& (cardVersion[0] == 4)
				&& (cardVersion[3] == 1)) {
			return cardVersion[1] == 1;
		}
		return false;
	}

	/**
	 * Unlike the EV1 check, this ignores byte 1 and decides on byte 3 equal to 18 alone.
	 */
	public boolean isCardDESFireEV2(CustomModules customModules) {
		byte[] cardVersion = getCardVersionForType(customModules,
				CardType.DESFireEV2);
		if ((cardVersion != null)
				&& (cardVersion.length == 28)
				&& (cardVersion[0] == 4)) {
			return cardVersion[3] == 18;
		}
		return false;
	}

	/**
	 * Any answer that starts with the seven prefix bytes matches, whatever follows. A null answer
	 * or one shorter than seven bytes gives false.
	 */
	public boolean isCardNTag413DNA(CustomModules customModules) {
		byte[] versionBytes = getCardVersionBytes(customModules);
		if (versionBytes == null) {
			return false;
		}
		if (versionBytes.length < 7) {
			return false;
		}

		return Arrays.equals(Arrays.copyOf(versionBytes, 7), ntagPrefix);
	}

	/**
	 * Starts from an empty array, so a GetVersion that throws leaves a length of 0 and forces the
	 * second attempt. The first retry runs when the answer has fewer than 3 bytes; the second runs
	 * at 3 bytes or fewer. A 3-byte answer therefore skips the first retry but triggers the
	 * second. Failures are logged at DEBUG and swallowed.
	 */
	private byte[] getCardVersionBytes(CustomModules customModules) {
		byte[] versionBytes = new byte[0];
		IDESFireEV1 desFire = new DESFireEV2Impl(customModules);
		try {
			versionBytes = desFire.getVersion();
			if (versionBytes.length < 3) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
						stringTable[17]);
				// Closing and reconnecting resets the card session before the command set changes
				// to ISO.
				desFire.getReader().close();
				desFire.getReader().connect();
				desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
				versionBytes = desFire.getVersion();
			}
		} catch (Exception e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
					e.getMessage(), e);
		}
		if (versionBytes.length <= 3) {
			try {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
						stringTable[16]);
				desFire.getReader().close();
				desFire.getReader().connect();
				desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
				versionBytes = desFire.getVersion();
			} catch (Exception e) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
						e.getMessage(), e);
			}
		}
		// The probe handle's reader is closed before returning, so the card is left disconnected.
		try {
			if (desFire.getReader().isConnected()) {
				desFire.getReader().close();
			}
		} catch (Exception e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
					e.getMessage(), e);
		}

		return versionBytes;
	}

	/**
	 * EV1 uses a DESFireEV1Impl, while EV2 and NTag413DNA use a DESFireEV2Impl. Any other type
	 * leaves desFire null, skips every probe and returns an empty array. Unlike
	 * getCardVersionBytes, a successful answer is returned with the reader still connected.
	 */
	private byte[] getCardVersionForType(CustomModules customModules,
			CardType cardType) {
		IDESFireEV1 desFire = null;

		if (cardType == CardType.DESFireEV1)
		{
			if (LicenseManager.isDESFireEV1Allowed()) {
				desFire = new DESFireEV1Impl(customModules);
			} else {
				throw new NxpNfcLibException(stringTable[8]);
			}
		}
		else

			if (cardType == CardType.DESFireEV2)
			{
				if (LicenseManager.isDESFireEV2Allowed()) {
					desFire = new DESFireEV2Impl(customModules);
				} else {
					throw new NxpNfcLibException(stringTable[9]);
				}
			}
			else if (cardType == CardType.NTag413DNA) {
				desFire = new DESFireEV2Impl(customModules);
			}
		byte[] versionBytes = new byte[0];
		if (desFire != null) {
			try {
				versionBytes = desFire.getVersion();
				if (versionBytes.length < 3) {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
							stringTable[6]);
					desFire.getReader().close();
					desFire.getReader().connect();
					desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
					versionBytes = desFire.getVersion();
				}
			} catch (Exception e) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
						e.getMessage(), e);
			}
		}
		// More than 3 bytes counts as a usable answer; anything shorter gets one reconnect-and-ISO
		// attempt.
		if (versionBytes.length > 3) {
			return versionBytes;
		}
		try {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
					stringTable[7]);
			if (desFire != null) {
				desFire.getReader().close();
				desFire.getReader().connect();
				desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
				versionBytes = desFire.getVersion();
			}
		} catch (Exception e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
					e.getMessage(), e);
		}
		return versionBytes;
	}

	/**
	 * Reconnects, selects the identity application and reads its FCI. It accepts the card only
	 * when byte 0 is 170 (0xAA), byte 2 is 193 or 194 (0xC1/0xC2), and the parsed identity type
	 * contains stringTable[10]. A one- or two-byte FCI throws on index 2, and the catch turns that
	 * into false. The finally block closes the reader on every path.
	 */
	public boolean isCardMIFAREIdentity(CustomModules customModules) {
		IMIFAREIdentity mifareIdentity = new MIFAREIdentityImpl(
				customModules);
		try {
			mifareIdentity.getReader().close();
			mifareIdentity.getReader().connect();
			byte[] mifareIdentityAppAndReturnFCI = mifareIdentity
					.selectMIFAREIdentityAppAndReturnFCI();
			if ((mifareIdentityAppAndReturnFCI != null)
					&& (mifareIdentityAppAndReturnFCI.length > 0)) {
				boolean isC1Type = (mifareIdentityAppAndReturnFCI[0] & 0xFF) == 170;

				if ((isC1Type)
						&& ((((mifareIdentityAppAndReturnFCI[2] & 0xFF) == 193))
								|| ((mifareIdentityAppAndReturnFCI[2] & 0xFF) == 194))) {

					IdentityFCIInfoForC1Type fciInfo =

					MIFAREIdentityUtility
							.getInstance()
							.getFCIInfoObjectForC1Type(
									mifareIdentityAppAndReturnFCI);
					if (fciInfo.getIdentityType()
							.contains(stringTable[10])) {
						mifareIdentity.getReader().close();
						return true;
					}
				}
				return false;
			}
		} catch (Exception e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, stringTable[11], stringTable[12] + e.getMessage());
			mifareIdentity.getReader().close();
		} finally {
			mifareIdentity.getReader().close();
		}
		mifareIdentity.getReader().close();
		return false;
	}

	/**
	 * Both EV3 checks need 28 bytes with bytes 0, 1, 2 and 3 equal to 4, 1, 1-or-2 and 51. Byte 6
	 * then decides: 5 gives EV3, and 4 gives EV3C.
	 */
	public boolean isCardDESFireEV3(byte[] versionData) {
		if (versionData == null) {
			return false;
		}

		if ((versionData.length == 28)
				&& (versionData[0] == 4)
				&& (versionData[1] == 1)
				&& ((versionData[2] == 1) || (versionData[2] == 2))
				&& (versionData[3] == 51))  {
			return versionData[6] == 5;
		}
		return false;
	}

	/**
	 * The same header rule as isCardDESFireEV3, so for any given array at most one of the two
	 * returns true.
	 */
	public boolean isCardDESFireEV3C(byte[] versionData) {
		if (versionData == null) {
			return false;
		}
		if ((versionData.length == 28)
				&& (versionData[0] == 4)
				&& (versionData[1] == 1)
				&& ((versionData[2] == 1) || (versionData[2] == 2))
				&& (versionData[3] == 51))  {
			return versionData[6] == 4;
		}
		return false;
	}
}

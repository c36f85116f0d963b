package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/**
 * Factory class for creating appropriate NTAG specific object.
 * <p>
 * This Class is used to get specific NTAG Card object which is 
 * implements the NTAG card methods. This NTAG Card type specific object
 * is obtained by passing a CustomModules Object. This Factory class implements
 * Singleton pattern. User has to call getInstance method to get the
 * Factory object.
 * </p>
 *
 */
public class  NTagFactory {
	/**
	 * Created on the first getInstance call that passes the license check, then shared by every
	 * caller.
	 */
	private static NTagFactory instance = null;

	/**
	 * Holds the result of the last detection only; every getNTagType and isTag call overwrites it,
	 * for all callers of the shared factory.
	 */
	private CardType cardType = null;

	/**
	 * Constructor of this class is protected.
	 */
	protected NTagFactory(){ }
	
	/**
	 * It is singleton class i.e only one instance of this
	 * class is taken and it will be shared between all
	 * callers. Get instance method is used to get the
	 * singleton instance of this factory class.
	 * @return NTagFactory Reference of a Singleton NTagFactory Object.
	 * @throws NxpNfcLibException if the license is not valid.
	 */
	public static NTagFactory getInstance(){
		// The license is checked on every call, so an invalid license throws even when an instance
		// already exists.
		if(!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException("TapLinX registration failed after Free Trail. Provide Valid License Key"); 
		}
		if(instance == null) 
			instance = new NTagFactory();
		return instance;
	}

	/**
	 * Gives the  Card Type enum for a particular Tag.
	 * @param ctm CustomModules Reference.
	 * @return CardType CardType of the Detected Card.
	 */
	public CardType getNTagType(CustomModules ctm){
		// Reset first so that a type found on an earlier card never carries over into this result.
		cardType = CardType.UnknownCard;
		byte[] version;
		try{
			version = AbstractNTag.getVersion2(ctm);
			ctm.getLogger().log(ILogger.LogLevel.DEBUG,"NTagFactory", CustomModules.getUtility().dumpBytes(version));
		}
		catch(RuntimeException re){
			ctm.getLogger().log(ILogger.LogLevel.ERROR,"NTagFactory", re.getMessage());
			return CardType.UnknownCard;
		}

		// Each branch compares the whole version array, and the first match wins, so if two
		// reference arrays were equal the earlier branch would decide the type.
		if(java.util.Arrays.equals(version, NTag210.getDefaultVersion())) {
			cardType = CardType.NTag210;
		}
		else if(java.util.Arrays.equals(version, NTag212.getDefaultLockData())) {
			cardType = CardType.NTag212;
		}
		else if(java.util.Arrays.equals(version, NTag213215216.getVersionNTag213())) {
			cardType = CardType.NTag213;
		}
		else if(java.util.Arrays.equals(version, NTag213215216.getVersionNTag215())) {
			cardType = CardType.NTag215;
		}
		else if(java.util.Arrays.equals(version, NTag213215216.getVersionNTag216())) {
			cardType = CardType.NTag216;
		}
		else if(java.util.Arrays.equals(version, NTag213215216.getVersionNTag213F())) {
			cardType = CardType.NTag213F;
		}
		else if(java.util.Arrays.equals(version, NTag213215216.getVersionNTag216Variant())
				|| java.util.Arrays.equals(version, NTag213215216.getVersionNTag216F())){
			cardType = CardType.NTag216F;
		}
		else if(java.util.Arrays.equals(version, NTagI2C.getNtagI2C1KVersionA())) {
			cardType = CardType.NTagI2C1K;
		}
		else if(java.util.Arrays.equals(version, NTagI2C.getNtagI2C1KVersionB())) {
			cardType = CardType.NTagI2C1K;
		}
		else if(java.util.Arrays.equals(version, NTagI2C.getNtagI2C2KVersionA())
				|| java.util.Arrays.equals(version, NTagI2C.getNtagI2C2KVersionB())) {
			cardType = CardType.NTagI2C2K;
		}
		else if(java.util.Arrays.equals(version, NTAGI2Cplus.getEmptyBytes())) {
			cardType = CardType.NTagI2CPlus1K;
		}
		else if(java.util.Arrays.equals(version, NTAGI2Cplus.getEmptyArray())) {
			cardType = CardType.NTagI2CPlus2K;
		}

		else if(java.util.Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1),
				Arrays.copyOfRange(NTag210u.getKeyA(), 0,NTag210u.getKeyA().length - 1))) {
			cardType = CardType.NTag210u;
		}
		else if(java.util.Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1),
				Arrays.copyOfRange(NTag210u.getKeyB(), 0,NTag210u.getKeyB().length - 1))) {
			cardType = CardType.NTag210u;
		}
		else if(java.util.Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1),
				Arrays.copyOfRange(NTag210u.getKeyC(), 0,NTag210u.getKeyC().length - 1))) {
			cardType = CardType.NTag210u;
		}
		else if(java.util.Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1),
				Arrays.copyOfRange(NTag210u.getKeyD(), 0,NTag210u.getKeyD().length - 1))) {
			cardType = CardType.NTag210u;
		}
		else if(java.util.Arrays.equals(version, NTag213TagTamper.getSignature())) {
			cardType = CardType.NTag213TagTamper;
		}

		// Stays UnknownCard when no reference array matched.
		return cardType;
	}

	/**
	 * Get NTAG203x Tag Object.
	 * @param ctm CustomModules object instance.
	 * @return INTag203x Returns NTAG203x object.
	 */
	public INTag203x getNTAG203x(CustomModules ctm) {
		return new NTag203x(ctm);
	}

	/**
	 * Get NTAG210 Tag Object.
	 * @param ctm CustomModules object instance.
	 * @return INTAG210 Returns NTAG210 object.
	 */
	public INTag210 getNTAG210(CustomModules ctm) {
		return new NTag210(ctm);
	}

	/**
	 * Get NTAG212 Tag Object
	 * @param ctm CustomModules object instance.
	 * @return INTAG212 Returns NTAG212 object.
	 */
	public INTag212 getNTAG212(CustomModules ctm){
		return new NTag212(ctm);
	}

	/**
	 * Get NTAG213 Tag Object.
	 * @param ctm CustomModules object instance.
	 * @return INTAG213 Returns NTAG213 object.
	 */
	public INTag213215216 getNTAG213(CustomModules ctm){
		// One class serves NTAG 213, 215 and 216, and the CardType argument selects which one.
		return new NTag213215216(ctm, CardType.NTag213);
	}

	/**
	 * Get NTAG215 Tag Object.
	 * @param ctm CustomModules object instance.
	 * @return INTag213215216 Returns NTAG215 object.
	 */
	public INTag213215216 getNTAG215(CustomModules ctm){
		return new NTag213215216(ctm, CardType.NTag215);
	}

	/**
	 * Get NTAG216 Tag Object.
	 * @param ctm CustomModules object instance.
	 * @return INTAG216 Returns NTAG216 object.
	 */
	public INTag213215216 getNTAG216(CustomModules ctm) {
		return new NTag213215216(ctm, CardType.NTag216);
	}

	/**
	 * Get NTAG213F Tag Object
	 * @param ctm CustomModules object instance.
	 * @return INTag213F216F Returns NTAG213F object.
	 */
	public INTag213F216F getNTAG213F(CustomModules ctm){
		// NTAG 213F and 216F share NTag213F216F in the same way.
		return new NTag213F216F(ctm, CardType.NTag213F);
	}

	/**
	 * Get NTAG216F Tag Object
	 * @param ctm CustomModules object instance.
	 * @return INTAG216F Returns NTAG216F object.
	 */
	public INTag213F216F getNTAG216F(CustomModules ctm){
		return new NTag213F216F(ctm, CardType.NTag216F);
	}

	/**
	 * Get NTAG1K I2C Tag Object
	 * @param ctm CustomModules object instance.
	 * @return NTagI2C object.
	 */
	public INTagI2C getNTAGI2C1K(CustomModules ctm){
		return new NTagI2C(ctm, CardType.NTagI2C1K);
	}

	/**
	 * Get NTAG2K I2C Tag Object
	 * @param ctm CustomModules object instance.
	 * @return NTagI2C object.
	 */
	public INTagI2C getNTAGI2C2K(CustomModules ctm){
		return new NTagI2C(ctm, CardType.NTagI2C2K);
	}

	/**
	 * Get NTAG1K I2C Plus Tag Object
	 * @param ctm CustomModules object instance.
	 * @return NTAGI2CPlus object.
	 */
	public INTAGI2Cplus getNTAGI2CPlus1K(CustomModules ctm) { return new NTAGI2Cplus(ctm, CardType.NTagI2CPlus1K); }

	/**
	 * Get NTAG2K I2C Plus Tag Object
	 * @param ctm CustomModules object instance.
	 * @return NTAGI2CPlus object.
	 */
	public INTAGI2Cplus getNTAGI2CPlus2K(CustomModules ctm) { return new NTAGI2Cplus(ctm, CardType.NTagI2CPlus2K); }

	/**
	 * Get NTAG210u Tag Object
	 * @param ctm CustomModules object instance.
	 * @return INTag210u Returns NTAG210u object.
	 */
	public INTag210u getNTAG210u(CustomModules ctm){
		return new NTag210u(ctm);
	}

	/**
	 * Get NTAG213 TagTamper Tag Object.
	 * @param ctm CustomModules object instance.
	 * @return INTag213TagTamper Returns NTAG213 Tag Tamper object.
	 */
	public INTag213TagTamper getNTAG213TagTamper(CustomModules ctm){
		return new NTag213TagTamper(ctm);
	}

	/**
	 * Validate if card is NTAG 203x.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG 203x tag else false
	 */
	public boolean isTagNTAG203x(CustomModules ctm) {
		// A tag recognised by its version is never an NTAG203x, so the probe below only runs for
		// unknown cards.
		cardType = getNTagType(ctm);
		if (cardType != CardType.UnknownCard)
			return false; //if specific card is found return false

		try {
			//reconnect and send command 1Ah 00h
			ctm.getTransceive().getReader().close();
			try {
				ctm.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x1A, (byte) 0x00));
				return false; //a tag accepting this command is not an NTAG203x
			} catch (NxpNfcLibException ne) {
				//if the command failed then close the connection and try with command 30h 20h
				ctm.getTransceive().getReader().close();
				byte[] authData = null;
				try {
					// Reached only after 1Ah 00h was rejected. A reply of at least 2 bytes to 30h
					// 20h is taken as an NTAG203x.
					authData = ctm.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x20));
				} catch (NxpNfcLibException ax) {
					ctm.getLogger().log(ILogger.LogLevel.DEBUG, "NTagFactory", ne.getMessage());
				}
				if (null == authData || authData.length < 2) {
					//close and return false as its not an NTAG203x
					ctm.getTransceive().getReader().close();
					return false;
				}
				//close and return true as its an NTAG203x
				ctm.getTransceive().getReader().close();
			}
		}
		catch (RuntimeException rex) {
			// close connection if it's open and return false
			ctm.getTransceive().getReader().close();
			ctm.getLogger().log(ILogger.LogLevel.DEBUG, "NTagFactory", rex.getMessage());
			return false;
		}
		// Reached only when 1Ah 00h failed and 30h 20h returned at least 2 bytes.
		return true; // return true if it's an NTAG203x
	}
	/**
	 * Validate if card is NTAG 210.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG 210 tag else false
	 */
	public boolean isTagNTAG210(CustomModules ctm) {
		// Every isTag check runs a full version exchange with the card, so calling several in a
		// row talks to the card several times.
		cardType = getNTagType(ctm);
		if(cardType == CardType.NTag210)
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG 210u.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG 210u tag else false
	 */
	public boolean isTagNTAG210u(CustomModules ctm) {
		cardType = getNTagType(ctm);
		if(cardType == CardType.NTag210u)
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG 212.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG 212 tag else false
	 */
	public boolean isTagNTAG212(CustomModules ctm) {
		cardType = getNTagType(ctm);
		if(cardType == CardType.NTag212)
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG 213.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG 213 tag else false
	 */
	public boolean isTagNTAG213(CustomModules ctm){
		cardType = getNTagType(ctm);
		if(cardType == CardType.NTag213)
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG215.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG215 tag else false
	 */
	public boolean isTagNTAG215(CustomModules ctm){
		cardType = getNTagType(ctm);
		if(cardType == CardType.NTag215)
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG216.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG216 tag else false
	 */
	public boolean isTagNTAG216(CustomModules ctm){
		cardType = getNTagType(ctm);
		if(cardType == CardType.NTag216)
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG 213F.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG 213F tag else false
	 */
	public boolean isTagNTAG213F(CustomModules ctm){
		cardType = getNTagType(ctm);
		if((cardType == CardType.NTag213F))
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG 216F.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG 216F tag else false
	 */
	public boolean isTagNTAG216F(CustomModules ctm){
		cardType = getNTagType(ctm);
		if((cardType == CardType.NTag216F))
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG I2C1K.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG I2C1K tag else false.
	 */
	public boolean isTagNTAGI2C1K(CustomModules ctm){
		cardType = getNTagType(ctm);
		if(cardType == CardType.NTagI2C1K)
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG I2C2K.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG I2C2K tag else false.
	 */
	public boolean isTagNTAGI2C2K(CustomModules ctm){
		cardType = getNTagType(ctm);
		if(cardType == CardType.NTagI2C2K)
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG I2C Plus 1K.
	 * @param ctm CustomModules object instance.
	 * @return true if the card is NTAG I2C Plus 1K tag else false.
	 */
	public boolean isTagNTAGI2CPlus1K(CustomModules ctm) {
		cardType = getNTagType(ctm);
		if(cardType == CardType.NTagI2CPlus1K)
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG I2C Plus 2K.
	 * @param ctm CustomModules object instance.
	 * @return true if the card is NTAG I2C Plus 2K tag else false.
	 */
	public boolean isTagNTAGI2CPlus2K(CustomModules ctm) {
		cardType = getNTagType(ctm);
		if(cardType == CardType.NTagI2CPlus2K)
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG 213 TagTamper.
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG 213 TagTamper else false
	 */
	public boolean isTagNTAG213TagTamper(CustomModules ctm){
		cardType = getNTagType(ctm);
		if(cardType == CardType.NTag213TagTamper)
			return true;
		return false;
	}

	/**
	 * Validate if card is NTAG 413-DNA
	 * @param ctm CustomModules object instance
	 * @return true if the card is NTAG 413 DNA Tag else false
	 */
	public boolean isTagNTAG413DNA(CustomModules ctm) {
		// This type is detected through DESFireFactory, not through getNTagType.
		return DESFireFactory.getInstance().isCardNTag413DNA(ctm);
	}
}

/*
 * Maps a CardType to an ICardLite by taking the family object from the Ultralight, NTag or ICode
 * singleton factory, built with the caller's module. It then wraps that object in the matching
 * lite card class. The factory itself is a lazily created singleton. Subclasses such as the
 * Android factory handle extra types first and hand the rest to getLiteCard here. Types with no
 * case end in UsageException.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.icode.ICodeFactory;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.ultralight.UltralightFactory;

/**
 * This class serves as a Factory for the objects of different types of Cards
 *
 */
public class LiteCardFactory {

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static LiteCardFactory instance = null;
	/**
	 * Package-private, so only classes in this package, such as AndroidLiteCardFactory, can
	 * construct or extend it.
	 */
	LiteCardFactory()
	{	
	}

	/**
	 *  This method returns the singleton instance of this factory
	 */
	public static LiteCardFactory getInstance()
	{
		if(instance == null)
			return instance = new LiteCardFactory();
		else
			return instance;
	}
	
	public ICardLite getLiteCard(CustomModules module, CardType type){
		ICardLite ICardLite = null;
		// All three family factories are fetched on every call, though only one is used for a
		// given type.
		UltralightFactory ultralightFactory = UltralightFactory.getInstance();
		NTagFactory nTagFactory = NTagFactory.getInstance();
		ICodeFactory iCodeFactory = ICodeFactory.getInstance();
		
		switch(type){
		case Ultralight:
			ICardLite = new UltralightLiteCard(ultralightFactory.getUltralight(module), module);
			break;
		case UltralightC:
			ICardLite = new UltralightLiteCard(ultralightFactory.getUltralightC(module), module);
			break;
		// Both EV1 variants map to the same EV1 object, and the two Nano variants below share the
		// Nano object.
		case UltralightEV1_11:
		case UltralightEV1_21:
			ICardLite = new UltralightLiteCard(ultralightFactory.getUltralightEV1(module), module);
			break;				
		case UltralightNano_40:
		case UltralightNano_48:
			ICardLite = new UltralightLiteCard(ultralightFactory.getUltralightNano(module), module);
			break;
		case NTag203X:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAG203x(module), module);
			break;
		case NTag210:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAG210(module), module);
			break;
		case NTag210u:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAG210u(module), module);
			break;
		case NTag213:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAG213(module), module);
			break;
		case NTag213F:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAG213F(module), module);
			break;
		case NTag215:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAG215(module), module);
			break;	
		case NTag216:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAG216(module), module);
			break;
		case NTag216F:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAG216F(module), module);
			break;	
		case NTagI2C1K:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAGI2C1K(module), module);
			break;
		case NTagI2C2K:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAGI2C2K(module), module);
			break;
		case NTagI2CPlus1K:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAGI2CPlus1K(module), module);
			break;
		case NTagI2CPlus2K:
			ICardLite = new NTagLiteCard(nTagFactory.getNTAGI2CPlus2K(module), module);
			break;
		case ICodeDNA :
			ICardLite = new ICodeLiteCard(iCodeFactory.getICodeDNA(module), module);
			break;
		case ICodeSLI:
			ICardLite = new ICodeLiteCard(iCodeFactory.getICodeSLI(module), module);
			break;
		case ICodeSLIL:
			ICardLite = new ICodeLiteCard(iCodeFactory.getICodeSLIL(module), module);
			break;
		case ICodeSLIS:
			ICardLite = new ICodeLiteCard(iCodeFactory.getICodeSLIS(module), module);
			break;
		case ICodeSLIX:
			ICardLite = new ICodeLiteCard(iCodeFactory.getICodeSLIX(module), module);
			break;
		case ICodeSLIX2:
			ICardLite = new ICodeLiteCard(iCodeFactory.getICodeSLIX2(module), module);
			break;
		case ICodeSLIXL:
			ICardLite = new ICodeLiteCard(iCodeFactory.getICodeSLIXL(module), module);
			break;
		case ICodeSLIXS:
			ICardLite = new ICodeLiteCard(iCodeFactory.getICodeSLIXS(module), module);
			break;							
		// Any type without a case here, such as MIFAREClassic when this class is called directly,
		// fails with UsageException.
		default:
			throw new UsageException("Card not supported");
		}
		return ICardLite;
	}
}

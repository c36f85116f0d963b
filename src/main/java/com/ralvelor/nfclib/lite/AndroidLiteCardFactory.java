package com.ralvelor.nfclib.lite;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.ClassicFactory;
import com.ralvelor.nfclib.interfaces.ICardLite;

/**
 * This class serves as a Factory for the objects of different types of Cards
 *
 *
 */
public class AndroidLiteCardFactory extends LiteCardFactory {

	private static AndroidLiteCardFactory instance = null;
	private static Tag tag = null;
	
	AndroidLiteCardFactory()
	{	
	}

	/**
	 *  This method returns the singleton instance of this factory; the given tag is stored on every call.
	 */
	public static AndroidLiteCardFactory getInstance(Tag tag)
	{
		if (instance == null) {
			instance = new AndroidLiteCardFactory();
			AndroidLiteCardFactory.tag = tag;
			return instance;
		} else {
			AndroidLiteCardFactory.tag = tag;
			return instance;
		}
	}
	
	@Override
	public ICardLite getLiteCard(CustomModules module, CardType type){
		ICardLite ICardLite = null;

		ClassicFactory classicFactory = ClassicFactory.getInstance();
		switch(type){
		case MIFAREClassic:
			ICardLite = new ClassicLiteCard(classicFactory.getClassic(MifareClassic.get(tag)), module);
			break;
		case MIFAREClassicEV1:
			ICardLite = new ClassicLiteCard(classicFactory.getClassicEV1(MifareClassic.get(tag)), module);
			break;			
		default:
			ICardLite = super.getLiteCard(module, type);
			break;
		}
		return ICardLite;
	}
}

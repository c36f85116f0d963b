package com.ralvelor.nfclib;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A list of cards that can be identified with this library. <br/>
 */
public enum CardType 
{
	/**
	 * List of supported smart cards.<br/><br/> Following chip types are supported in NFC Library:<br/>
	 * 
	 * DESFire EV1<br/>
	 * DESFire EV2<br/>
	 * MIFARE Identity<br/>
	 * Ultralight<br/>
	 * Ultralight C<br/>
	 * Ultralight EV1 ( MF0UL11 )<br/>
	 * Ultralight EV1 ( MF0UL21 )<br/>
	 * NTag203X<br/>
	 * NTag210<br/>
	 * NTag210u<br/>
	 * NTag213<br/> 
	 * NTag212<br/>
	 * NTag215<br/>
	 * NTag216<br/>
	 * NTAG213F<br/>
	 * NTAG216F<br/>
	 * NTAGI2C 1K<br/>
	 * NTAGI2C 2K<br/>
	 * NTAGI2C Plus 1K<br/>
	 * NTAGI2C Plus 2K<br/>
	 * NTAG413 DNA<br/>
	 * NTAG213 Tag Tamper<br/>
	 * NTAG424 DNA<br/>
	 * NTAG424 DNA Tag Tamper<br/>
	 * Unknown Card<br/>
	 * MIFARE Classic<br/>
	 * MIFARE Classic EV1<br/>
	 * ICODE SLI<br/>
	 * ICODE SLIL<br/>
	 * ICODE SLIS<br/>
	 * ICODE SLIX<br/>
	 * ICODE SLIX2<br/>
	 * ICODE SLIXL<br/>
	 * ICODE SLIXS<br/>
	 * ICODE DNA<br/>
	 * NTAG5 BOOST<br/>
	 * NTAG5 LINK<br/>
	 * NTAG5 SWITCH<br/>
	 * Plus SL3<br/>
	 * Plus SL0<br/>
	 * Plus SL1<br/>
	 * PlusEV1 SL3<br/>
	 * PlusEV1 SL0<br/>
	 * PlusEV1 SL1<br/>
	 * Ultralight Nano [MF0UN00]<br/>
	 * Ultralight Nano [MF0UN10]<br/>
	 * DESFireLight<br/>
	 */
	DESFireEV1("DESFire EV1", "DESFire EV1"), 
	DESFireEV2("DESFire EV2","DESFire EV2"),
	DESFireEV3("DESFire EV3","DESFire EV3"),
	DESFireEV3C("DESFire EV3C","DESFire EV3C"),
	MIFAREIdentity("MIFARE Identity", "MIFARE Identity"),
	Ultralight("Ultralight", "Ultralight"), 
	UltralightC("Ultralight C", "Ultralight C"), 
	UltralightEV1_11("Ultralight EV1","Ultralight EV1 [MF0UL11]"),
	UltralightEV1_21("Ultralight EV1","Ultralight EV1 [MF0UL21]"),
	NTag203X("NTAG203x", "NTAG203x"), 
	NTag210("NTAG210", "NTAG210"), 
	NTag210u("NTAG210u", "NTAG210u"), 
	NTag213("NTAG213", "NTAG213"),
	NTag212("NTAG212", "NTAG212"), 
	NTag215("NTAG215", "NTAG215"), 
	NTag216("NTAG216", "NTAG216"),
	NTag213F("NTAG213F", "NTAG213F"), 
	NTag216F("NTAG216F", "NTAG216F"),
	NTagI2C1K("NTAGI2C", "NTAGI2C 1K"), 
	NTagI2C2K("NTAGI2C", "NTAGI2C 2K"),
	NTagI2CPlus1K("NTAGI2C Plus", "NTAGI2C Plus 1K"), 
	NTagI2CPlus2K("NTAGI2C Plus", "NTAGI2C Plus 2K"),
	NTag413DNA("NTAG413 DNA", "NTAG413 DNA"),
	NTag213TagTamper("NTAG213 Tag Tamper", "NTAG213 Tag Tamper"),
	UnknownCard("Unknown Card", "Unknown Card"), 
	MIFAREClassic("MIFARE Classic", "MIFARE Classic"),
	MIFAREClassicEV1("MIFARE Classic EV1", "MIFARE Classic EV1"), 
	ICodeSLI("ICODE SLI", "ICODE SLI"), 
	ICodeSLIL("ICODE SLIL", "ICODE SLIL"),
	ICodeSLIS("ICODE SLIS", "ICODE SLIS"), 
	ICodeSLIX("ICODE SLIX", "ICODE SLIX"), 
	ICodeSLIX2("ICODE SLIX2", "ICODE SLIX2"),
	ICodeSLIXL("ICODE SLIXL", "ICODE SLIXL"), 
	ICodeSLIXS("ICODE SLIXS", "ICODE SLIXS"), 
	ICodeDNA("ICODE DNA", "ICODE DNA"),
	NTAG5Boost("NTAG5 BOOST", "NTAG5 Boost"),
	NTAG5Link("NTAG5 LINK", "NTAG5 Link"),
	NTAG5Switch("NTAG5 SWITCH", "NTAG5 Switch"),
	PlusSL3("Plus SL3", "Plus SL3"),
	PlusSL0("Plus SL0", "Plus SL0"),
	PlusSL1("Plus SL1", "Plus SL1"),
	PlusEV1SL3("PlusEV1 SL3", "PlusEV1 SL3"),
	PlusEV1SL0("PlusEV1 SL0", "PlusEV1 SL0"),
	PlusEV1SL1("PlusEV1 SL1", "PlusEV1 SL1"),
	UltralightNano_40("Ultralight Nano","Ultralight Nano [MF0UN00]"),
	UltralightNano_48("Ultralight Nano","Ultralight Nano [MF0UN10]"),
	DESFireLight("DESFire Light","DESFire Light"),
	NTAG424DNA("NTAG424 DNA", "NTAG424 DNA"),
	NTAG424DNATagTamper("NTAG424 DNA Tag Tamper", "NTAG424 DNA Tag Tamper");;

	private String tagName = "";

	private String description = "";



	CardType(String tag, String description) {
		this.tagName = tag;
		this.description = description;	
	}

	/**
	 * Name of the chip.
	 */
	public final String getTagName() 
	{
		return tagName;
	}

	/**
	 * Small Description of chip.
	 */
	public final String getDescription() 
	{
		return description;
	}

	private static final Map<String, CardType> tagMap;

	static {
		Map<String, CardType> aMap = new ConcurrentHashMap<String, CardType>();
		for (CardType type : CardType.values()) {
			aMap.put(type.getTagName(), type);
		}
		tagMap = Collections.unmodifiableMap(aMap);
	}

	/**
	 * Get the Card Type attribute, from Card Type name eg CardType.get("DESFire EV1") will return DESFireEV1.
	 * 
	 * @param tagName
	 *            name of the tag
	 */	
	public static CardType get(String tagName) {
		return tagMap.get(tagName);
	}

}

/*
 * Builds the details report for a Plus EV1 card at security level 0. It fills in reader protocol
 * data, memory size and the level read from the card. The constructor marks the instance as EV1.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

final class PlusEV1SL0Impl extends PlusEV1Base implements IPlusEV1SL0 {

	PlusEV1SL0Impl(CustomModules customModules) {
		super(customModules);
		plusEv1 = true;
		}

	@Override
	public final CardType getType() {
		return CardType.PlusEV1SL0;
	}
	
	@Override
	public final IPlus.CardDetails getCardDetails() {
		IPlus.CardDetails cardDetails = new IPlus.CardDetails();
		cardDetails.vendorID = 4;
		cardDetails.deliveryType = getDeliveryType();
		cardDetails.cardName = getCardName();
		ProtocolDetails pd = getReader().getProtocolDetails();
		if (pd != null) {
			cardDetails.uid = pd.uid;
			cardDetails.atqa = pd.atqa;
			cardDetails.sak = pd.sak;
			cardDetails.maxTranscieveLength = pd.maxTransceiveLength;
			cardDetails.historicalBytes = pd.historicalBytes;
		}
		// Memory sizes other than 4K and 2K leave totalMemory at its default.
		if(totalMemSize == TotalMemSize.FourK) {
			cardDetails.totalMemory = 4096;
		}
		else if(totalMemSize == TotalMemSize.TwoK) {
			cardDetails.totalMemory = 2048;
		}
		// The level is read from the card again on each call and kept in the inherited
		// securityLevel field; a level other than SL3 or SL0 leaves the report's securityLevel
		// unset.
		securityLevel = getSecurityLevel();
		if(securityLevel == IPlus.SecurityLevel.SL3) {
			cardDetails.securityLevel = "Security Level 3";
		}
		else if(securityLevel == IPlus.SecurityLevel.SL0) {
			cardDetails.securityLevel = "Security Level 0";
		}

		return cardDetails;
	}
}

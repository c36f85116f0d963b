/*
 * Card object for security level 3 whose getCardDetails fills vendorID 4, delivery type and card
 * name, plus protocol details when the reader has them. It also sets the memory size for 4K and 2K
 * and a security-level label for SL3 or SL0.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

/*
 *
 * Core Plus family Card
 **
 */
final class PlusSL3Card extends PlusBaseCard implements IPlusSL3 {

    protected PlusSL3Card(CustomModules mModules) {
        super(mModules);
    }

    @Override
    public final CardDetails getCardDetails() {
        CardDetails details = new CardDetails();

        details.vendorID = 4;
        details.deliveryType = getDeliveryType();
        details.cardName = getCardName();

        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        if (protocolDetails != null) {
            details.uid = protocolDetails.uid;
            details.atqa = protocolDetails.atqa;
            details.sak = protocolDetails.sak;
            details.maxTranscieveLength = protocolDetails.maxTransceiveLength;
            details.historicalBytes = protocolDetails.historicalBytes;
        }

        if (totalMemSize == TotalMemSize.FourK) {
            details.totalMemory = 4096;
        } else if (totalMemSize == TotalMemSize.TwoK) {
            details.totalMemory = 2048;
        }
        // The level is read again and stored in the inherited securityLevel field; levels other
        // than SL3 and SL0 leave the label unset.
        securityLevel = getSecurityLevel();

        if (securityLevel == SecurityLevel.SL3) {
            details.securityLevel = "Security Level 3";
        } else if (securityLevel == SecurityLevel.SL0) {
            details.securityLevel = "Security Level 0";
        }

        return details;
    }
}

/*
 * EV1 card in security level 3 that sets the inherited plusEv1 flag and adds a reader-ID commit
 * command. getCardDetails builds a CardDetails record from the reader's protocol details, the
 * stored memory size and a fresh security-level query.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;

/*
 *
 * Core Plus_ev1 family Card implementation 
 *  
 */
final class PlusEV1SL3Card extends PlusEV1Base implements IPlusEV1SL3{

	PlusEV1SL3Card(CustomModules mModules) {
		super(mModules);
		plusEv1 = true;
	}

	@Override
	public final void commitReaderID(int recordNumber, byte[] readerID) {

		if(readerID == null || readerID.length == 0){
			throw new UsageException("Reader ID [readerID] cannot be null");
		}
		byte[] recordNo = CustomModules.getUtility().intToBytes(recordNumber, 2);	
		// The frame is C8 || two-byte record number || readerID, sent through transceive so it
		// follows the chosen command set. No MAC is added here, and success needs the ack code as
		// the first reply byte.
		byte[] buffer = CustomModules.getUtility().append(new byte[][] {{(byte)0xC8},recordNo,readerID});
		byte[] wResponse = this.transceive(buffer);
		if(wResponse == null || wResponse.length == 0){
			throw new PICCException("Incomplete response received");
		}

		if(wResponse[0] != PlusStatusCodes.ackIso4Code){
			throw new PICCException("Response : " +PlusStatusCodes.responseMessages.get(wResponse[0]) );
		}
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

		// Only FourK and TwoK set totalMemory; other sizes leave the field untouched.
		if (totalMemSize == TotalMemSize.FourK) {
			details.totalMemory = 4096;
		} else if (totalMemSize == TotalMemSize.TwoK) {
			details.totalMemory = 2048;
		}
		// The level is queried again and also stored in the inherited field; only SL3 and SL0 get
		// a text label.
		securityLevel = getSecurityLevel();

		if (securityLevel == SecurityLevel.SL3) {
			details.securityLevel = "Security Level 3";
		} else if (securityLevel == SecurityLevel.SL0) {
			details.securityLevel = "Security Level 0";
		}

		return details;
	}
}

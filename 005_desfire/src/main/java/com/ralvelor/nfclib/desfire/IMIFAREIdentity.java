/*
 * Declares card operations for an identity application: selecting it and returning its FCI,
 * authenticating with a key number, reading the application UID and a secure token file, issuing
 * and committing transactions, writing and reading offline transactions, building validation
 * attributes and selecting a virtual card. Two nested classes carry data: CardDetails holds facts
 * about the card, and IssueTransactionParams holds the inputs that the issue, offline write and
 * validation calls take.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;
import java.util.List;

public interface IMIFAREIdentity extends ICard{
	public byte[] selectMIFAREIdentityAppAndReturnFCI();
	public void authenticate(final int keyNumber,final IKeyData keyData);
	public byte[] getApplicationUID(final IKeyData wvsManKey);
	public byte[] readMIFARESecureToken(final IKeyData wvsTokenKey, final int fileID,final int length);
	public byte[] issueTransaction(final IssueTransactionParams issueTransactionParams);
	public byte[] commitTransaction();
	public byte[] commitTranscation();
	public void writeOfflineTransaction(IssueTransactionParams issueTransactionParams);
	public List<byte[]> readOfflineTransaction();
	public MIFAREIdentityValidationAttributes getMIFAREIdentityValidationAttributes(final IssueTransactionParams issueTransactionParams, final IKeyData wvsReadKey, final IKeyData wvsSignKey, final int bufSize,final int hashEncodingFlag);
	public IReader getReader();
	public CardDetails getCardDetails();
	/**
	 * Numeric fields start at -1, strings empty, arrays null and sak at 0, so a numeric field
	 * still at -1 has not been assigned.
	 */
	public static class CardDetails{
		public int vendorID = -1;
		public String cardName = "";
		public String deliveryType = "";
		public byte[] uid = null;
		public int maxTranscieveLength = -1;
		public int totalMemory = -1;
		public int majorVersion = -1;
		public int minorVersion = -1;
		public byte [] atqa = null;
		public short sak = 0;
		public byte [] historicalBytes = null;
	}

	public static class IssueTransactionParams {
		private final byte[] posId;
		private final byte[] unixTime;
		private final byte[] gpsCoordinates;
		private final byte[] transactionSummary;

		/**
		 * Each array is copied, so later changes to the caller's arrays don't reach these params;
		 * a null argument throws NullPointerException on its length.
		 */
		public IssueTransactionParams(byte[] posId,
		                              byte[] unixTime,
		                              byte[] gpsCoordinates,
		                              byte[] transactionSummary)
		{
			this.posId = Arrays.copyOfRange(posId, 0, posId.length);
			this.unixTime = Arrays.copyOfRange(unixTime, 0, unixTime.length);
			this.gpsCoordinates = Arrays.copyOfRange(gpsCoordinates, 0, gpsCoordinates.length);
			this.transactionSummary = Arrays.copyOfRange(transactionSummary, 0, transactionSummary.length);
		}

		/**
		 * Getters return the stored copies themselves, so a caller that modifies a returned array
		 * changes these params.
		 */
		public byte[] getPosId()
		{
			return posId;
		}

		public byte[] getUnixTime()
		{
			return unixTime;
		}

		public byte[] getGpsCoordinates()
		{
			return gpsCoordinates;
		}

		public byte[] getTransactionSummary()
		{
			return transactionSummary;
		}
	}
	/**
	 * selects VC(virtual card) application
	 * 
	 * @param vcIdentifier
	 *            identifier of the VC to select
	 * @param issuerKeyData
	 *            used for authenticating the Issuer
	 * @param vcSessionKeyData
	 *            used for authenticating the VC(VCSK)
	 */
	public byte[] selectVirtualCard(byte[] vcIdentifier,IKeyData issuerKeyData, IKeyData vcSessionKeyData);
}

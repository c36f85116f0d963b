package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;
import java.util.List;

/**
 * Represents the MIFARE Identity product. 
 */
public interface IMIFAREIdentity extends ICard{
    
	/**
	 * Select a MIFARE Identity Application of the chip and returns its FCI. 
	 */
    public byte[] selectMIFAREIdentityAppAndReturnFCI();
    
    /**
     * Authentication to MIFARE Identity Application.
     *
     * @param keyNo Key number
     * @param keyData   Key Data
     */
    public void authenticate(int keyNo, IKeyData keyData);

    /**
     * Issuing command to get MIFARE Identity App UID of the chip.
     *
     * @param keyData Master Key Identity data
     * @return the application UID
     */
    public byte[] getApplicationUID(IKeyData keyData);

    /**
     * Read MIFARE Secure Token of the chip
     *
     * @param keyData Master Key Identity data
     * @param noOfTokens number of tokens
     * @param initialIndex initial index
     * @return Secure Token ID
     */
    public byte[] readMIFARESecureToken(IKeyData keyData, int noOfTokens, int initialIndex);

    /**
     * Used to issue Transaction to MIFARE Identity App of the chip
     */
    public byte[] issueTransaction(IssueTransactionParams params);
    
    

    /**
     * Commits the transaction.
     */
    public byte[] commitTransaction();

    /**
     * command is used to store a transaction in the Offline Events List (i.e. the command does not
     * communicate with the back-end systems)
     */
    public void writeOfflineTransaction(IssueTransactionParams params);

    /**
     * Reads the Offline Event List.
     */
    public List<byte[]> readOfflineTransaction();

    /**
     * Gets the validation attributes of the MIFARE Identity application.
     */
    public MIFAREIdentityValidationAttributes getMIFAREIdentityValidationAttributes(
            IssueTransactionParams params,IKeyData identityKeyData, IKeyData cardDataKeyData, int n, int noOfImage);
    
	/**Returns the reader object used by this card object.
	 * @return The reader object used. 
	 */
	public IReader getReader();
    
    /**
     * This returns its own CardDetails type, not the EV1 one. That type has no freeMemory field.
     */
    public CardDetails getCardDetails();

    /**
     * The -1, empty and null defaults mean the field was not filled in.
     */
    public static class CardDetails {
        public int vendorID = -1;
        public String cardName = "";
        public String deliveryType = "";
        public byte[] uid = null;
        public int maxTranscieveLength = -1;
        public int totalMemory = -1;
        public int majorVersion = -1;
        public int minorVersion = -1;
        /** The ATQA for ISO14443 Type A PICCs.*/
        public byte[] atqa = null;
        /** The SAK for ISO14443 Type A PICCs.*/
        public short sak = 0;
        /** The Historical bytes of ISO14443 Type A PICCs.*/
        public byte[] historicalBytes = null;
    }
    
    /**
     * This has the same shape as the EV2 selectVirtualCard, with the IID, key data and master key
     * data.
     */
    public byte[] selectVirtualCard(byte[] iid, IKeyData keyData, IKeyData masterKeyData);
    
    /**finalizes a digital signature transaction.
     */
    public byte[] commitTranscation();

    /**
     * Holds the parameters of an issued transaction.
     */
    public static class IssueTransactionParams {
        private byte[] posId;
        private byte[] unixTime;
        private byte[] gpsCoordinates;
        private byte[] transactionSummary;

        public IssueTransactionParams(byte[] posId, byte[] unixTime,
                                      byte[] gpsCoordinates,
                                      byte[] transactionSummary) {
            // All four arrays are copied, so later changes to the caller's arrays do not affect
            // this object. Any null argument throws NullPointerException.
            this.posId = Arrays.copyOfRange(posId, 0, posId.length);
            this.unixTime = Arrays.copyOfRange(unixTime, 0, unixTime.length);
            this.gpsCoordinates = Arrays.copyOfRange(gpsCoordinates, 0, gpsCoordinates.length);
            this.transactionSummary = Arrays.copyOfRange(transactionSummary, 0, transactionSummary.length);
        }

        /**
         * The getters return the internal copies, so changes made through them alter this object.
         */
        public byte[] getPosId() {
            return posId;
        }

        public byte[] getUnixTime() {
            return unixTime;
        }

        public byte[] getGpsCoordinates() {
            return gpsCoordinates;
        }

        public byte[] getTransactionSummary() {
            return transactionSummary;
        }
    }
    
}

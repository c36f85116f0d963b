/*
 * Wraps a DESFire EV2 card object in MIFARE identity operations, using the ISO command set. Most
 * reads first select the identity application by its AID. They then authenticate with a fixed key
 * number, 4 before reading the manufacturer UID and 1 before reading the secure token from file 0.
 * The transaction methods check four optional fields and join them into one byte string. That
 * string is sent as a commit reader ID or written as a record to file 1, and the commit response
 * is split into TMC and TMV. getMIFAREIdentityValidationAttributes runs the whole sequence in one
 * fixed order and collects every intermediate result.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MifareIdentityCardImpl implements IMIFAREIdentity {

   /**
    * Every card operation in this class goes through this object; the constructor assigns it, so
    * it is set for the lifetime of the instance.
    */
   private IDESFireEV2 desfire = null;

   /**
    * Sent as the select data with selector 4 (select by DF name in ISO 7816-4) each time the
    * identity application is selected.
    */
   private static final byte[] identityAid = new byte[] { (byte) 0xa0, 0x00, 0x00, 0x03, (byte) 0x96, 0x56, 0x43, 0x41,
         0x03, (byte) 0xF0, 0x15, 0x40, 0x20, (byte) 0xD4, 0x00, 0x0D };

   private CardType type = CardType.MIFAREIdentity;

   private IdentityFCIInfoForC1Type fciInfo = null;

   /**
    * The command set is chosen here, before any method can send a command.
    */
   MifareIdentityCardImpl(CustomModules modules) {
      this.desfire = new MifareIdentityDesfireCard(modules);
      this.desfire.setCommandSet(IDESFireEV1.CommandSet.ISO);
   }

   @Override
   public byte[] selectMIFAREIdentityAppAndReturnFCI() {
      // Chaining is disabled for this select, and the card's FCI response is returned unchanged to
      // the caller.
      byte[] fci = this.desfire.isoSelectFile(false, (byte) 4, true,identityAid);
      return fci;
   }

   @Override
   public void authenticate(int keyNo, IKeyData keyData) {
      // Callers in this class pass key 4 for UID retrieval and key 1 for the secure token.
      this.desfire.authenticateEV2First(keyNo, keyData,new byte[]{});
   }

   @Override
   public byte[] getApplicationUID(IKeyData uidKeyData) {
      // A null key is rejected before any card traffic happens.
      if (uidKeyData == null)
         throw new UsageException("Please provide valid UID Retrival Key.");
      // Selecting first means the key-4 authentication and the UID read run against the identity
      // application.
      selectMIFAREIdentityAppAndReturnFCI();
      authenticate(0x04, uidKeyData);
      byte[] uid = desfire.getManufacturerUID();
      return uid;
   }

   @Override
   public byte[] readMIFARESecureToken(IKeyData mstDataRead, int offsetNo, int lenToRead) {
	   
	   // The analytics event is sent before the key check, so it is recorded even when the call
	   // then fails with a null key.
	   AnalyticsTracker.getInstance().sendEvent(
			   "Tag Operation!@#$%^&*!@#$%^&*Read MIFARE Secure Token!@#$%^&*!@#$%^&*MIFARE IDENTITY");
      if (mstDataRead == null)
         throw new UsageException("Please provide valid MIFARE Secure token key.");
      selectMIFAREIdentityAppAndReturnFCI();
      authenticate(0x01, mstDataRead);
      // Reads lenToRead bytes from file 0, starting at offsetNo, under the key-1 session.
      byte[] data = desfire.readData(0, offsetNo, lenToRead);
      return data;
   }

   @Override
   public byte[] commitTransaction() {
     // getMIFAREIdentityValidationAttributes treats the result as 12 bytes: bytes 0-3 are the TMC
     // and bytes 4-11 are the TMV.
     return desfire.commitAndGetTransactionMac();
   }

   @Override
   public byte[] issueTransaction(IssueTransactionParams params) {
	   AnalyticsTracker.getInstance().sendEvent(
			   "Tag Operation!@#$%^&*!@#$%^&*Issue Transaction!@#$%^&*!@#$%^&*MIFARE IDENTITY");
      // Each field is optional; only a field that is non-null and has the wrong length is
      // rejected. With all four set, the joined data is 5+4+6+1 = 16 bytes.
      if (params.getPosId() != null && params.getPosId().length != 5)
         throw new UsageException("posID should be of length 5 bytes.");
      if (params.getUnixTime() != null && params.getUnixTime().length != 4)
         throw new UsageException("unixTime should be of length 4 bytes.");
      if (params.getGpsCoordinates() != null && params.getGpsCoordinates().length != 6)
         throw new UsageException("gpsCordinates should be of length 6 bytes.");
      if (params.getTransactionSummary() != null && params.getTransactionSummary().length != 1)
         throw new UsageException("transcationSummary should be of length 1 byte.");
      
      // The append order fixes the layout when all fields are present: posId in bytes 0-4,
      // unixTime in 5-8, GPS in 9-14 and the summary in byte 15.
      byte[] TMRIData = CustomModules.getUtility().append(params.getPosId(), params.getUnixTime(),
            params.getGpsCoordinates(), params.getTransactionSummary());
      
      // The card's reply to the reader-ID commit is returned; the validation flow stores it as the
      // PTMRI.
      return desfire.commitReaderId(TMRIData);
      
   }

   @Override
   public void writeOfflineTransaction(IssueTransactionParams params) {
	   // This sends the same analytics event as issueTransaction, and then the same length checks
	   // follow.
	   AnalyticsTracker.getInstance().sendEvent(
			   "Tag Operation!@#$%^&*!@#$%^&*Issue Transaction!@#$%^&*!@#$%^&*MIFARE IDENTITY");
      if (params.getPosId() != null && params.getPosId().length != 5)
         throw new UsageException("posID should be of length 5 bytes.");
      if (params.getUnixTime() != null && params.getUnixTime().length != 4)
         throw new UsageException("unixTime should be of length 4 bytes.");
      if (params.getGpsCoordinates() != null && params.getGpsCoordinates().length != 6)
         throw new UsageException("gpsCordinates should be of length 6 bytes.");
      if (params.getTransactionSummary() != null && params.getTransactionSummary().length != 1)
         throw new UsageException("transcationSummary should be of length 1 byte.");
      
      byte[] TMRIData = CustomModules.getUtility().append(params.getPosId(), params.getUnixTime(),
            params.getGpsCoordinates(), params.getTransactionSummary());
      // The joined transaction data is written as a record to file 1, at offset 0, with enciphered
      // communication.
      desfire.writeRecord(1, 0 ,TMRIData, IDESFireEV1.CommunicationType.Enciphered);
      
   }

   @Override
   public List<byte[]> readOfflineTransaction() {
      byte[] fetchedData = desfire.readRecords(1, 0, 0);
      // The reply is cut into 32-byte records, and any bytes past the last full multiple of 32 are
      // dropped. For example, 70 bytes give 2 records (0-31 and 32-63) and 6 bytes are ignored.
      int numberOfRecords = fetchedData.length / 32 ; 
      List<byte[]> recordsList = new ArrayList<byte[]>();
      for(int i = 0 ; i < numberOfRecords; i++){
         // i << 5 equals i * 32, so record 2 covers bytes 64 to 95.
         byte[] tmri = Arrays.copyOfRange(fetchedData, i <<5 ,(i <<5)+32);
         recordsList.add(tmri);
      }
      return recordsList;
   }

   @Override
   public MIFAREIdentityValidationAttributes getMIFAREIdentityValidationAttributes(IssueTransactionParams params,
         IKeyData uidRetrivalKey, IKeyData encryptedSecureToken, int initVectorOffset,  int lenToRead) {
      MIFAREIdentityValidationAttributes validationAttirbutes = new MIFAREIdentityValidationAttributes();
      byte[] FCI = selectMIFAREIdentityAppAndReturnFCI();
      // The order matters here: the UID is read under key 4 before key 1 is authenticated for the
      // token read.
      authenticate(0x4, uidRetrivalKey);
      byte[] UID = desfire.getManufacturerUID();
      validationAttirbutes.setUid(UID);
      validationAttirbutes.setFci(FCI);
      authenticate(0x1, encryptedSecureToken);
      byte[] MST = desfire.readData(0, initVectorOffset, lenToRead);
      validationAttirbutes.setMst(MST);     
      // issueTransaction checks params and sends the reader-ID commit. The TMRI is then rebuilt
      // locally with the same append, so the result holds both the card's reply and the plain
      // data.
      byte[] PTMRI = issueTransaction(params);
      byte[] TMRI = CustomModules.getUtility().append(params.getPosId(), params.getUnixTime(),
            params.getGpsCoordinates(), params.getTransactionSummary());
      validationAttirbutes.setPtmri(PTMRI);
      validationAttirbutes.setTmri(TMRI);
      // 0xAD is the code MifareIdentityDesfireCard.translateInstruction uses in place of 0xBD.
      // Together with file 0 and the 4-byte offset and length, it describes the read that produced
      // the MST.
      validationAttirbutes.setCommand(new byte[] {(byte) 0xAD});
      validationAttirbutes.setFileNo(new byte[] {0});
      validationAttirbutes.setOffset(CustomModules.getUtility().intToBytes(initVectorOffset, 4));
      validationAttirbutes.setLength(CustomModules.getUtility().intToBytes(lenToRead, 4));
      validationAttirbutes.setData(MST);
      // The commit runs last, after the reader ID has been committed. Its 12-byte reply is split
      // into 4 TMC bytes and 8 TMV bytes.
      byte[] TMC_TMV = commitTransaction();
      validationAttirbutes.setTmc(Arrays.copyOfRange(TMC_TMV, 0 ,4));
      validationAttirbutes.setTmv(Arrays.copyOfRange(TMC_TMV, 4 ,12));
      return validationAttirbutes;
   }

   @Override
   public IReader getReader() {
      return desfire.getReader();
   }

   @Override
   public String getDeliveryType() {
      // This method always throws NotSupportedException.
      throw new NotSupportedException("Not yet supported..");
   }

   @Override
   public CardType getType() {
      return type;
   }

   @Override 
   public int getTotalMemory() {
      return desfire.getTotalMemory();
   }

   @Override
   public byte[] getUID() {
      return desfire.getUID();
   }

   @Override
   public byte[] getManufacturerUID() {
      return desfire.getManufacturerUID();
   }

   @Override
   public boolean isNXP() {
      return desfire.isNXP();
   }

   @Override
   public CardDetails getCardDetails() {
      // This method always throws NotSupportedException.
      throw new NotSupportedException("Not yet supported..");
   }

   @Override
   public byte[] selectVirtualCard(byte[] virtualCardId, IKeyData vcMasterKey, IKeyData vcSelectKey) {
      return this.desfire.selectVirtualCard(virtualCardId, vcMasterKey, vcSelectKey);
   }

	@Override
	public byte[] commitTranscation() {
		// This does the same as commitTransaction: both return commitAndGetTransactionMac from the
		// card object.
		return desfire.commitAndGetTransactionMac();
	}

}

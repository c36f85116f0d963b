/*
 * Declares the operations a DESFire EV1 card object offers, on top of the generic card and NDEF
 * interfaces it extends. These cover authentication, PICC and application key settings,
 * application and file management, value and record files, transactions and raw ISO 7816 commands.
 * Most data operations come in two overloads: one with only the file arguments, and one that also
 * takes a CommunicationType and sometimes a chunk size or record size. The nested enums and the
 * CardDetails holder are the shared types that these signatures and their callers pass around.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.IDESFireNdefSupport;
import com.ralvelor.nfclib.ndef.INdefOperations;

import java.util.ArrayList;

public interface IDESFireEV1 extends ICard, IDESFireNdefSupport, INdefOperations {
    
    public String getAuthStatus();
    
    /**
     * The command set chosen here can be read back through getCommandSet; CommandSet has only the
     * ISO and Native values.
     */
    public void setCommandSet(CommandSet commandSet);
    
    public CommandSet getCommandSet();
    
    public CardDetails getCardDetails();
    
    public void authenticate(int keyNo, AuthType authType,
            KeyType keyType, IKeyData key);
    
    public IReader getReader();
    
    public void changeKeySettings(EV1KeySettings keySettings);
    
    public EV1KeySettings getKeySettings();
    
    public void changeKey(int keyNo, KeyType keyType,
            byte[] oldKey, byte[] newKey, byte keyVersion);
    
    public byte getKeyVersionFor(int keyNo);
    
    /**
     * Because EV2ApplicationKeySettings extends EV1ApplicationKeySettings, an EV2 settings object
     * is also accepted by both createApplication overloads. The shorter overload takes no ISO file
     * ID or ISO DF name.
     */
    public void createApplication(byte[] applicationID, EV1ApplicationKeySettings keySettings,byte[] isoFileId, byte[] isoDFName);
    
    public void createApplication(byte[] applicationID, EV1ApplicationKeySettings keySettings);
    
    public void deleteApplication(int applicationID);
    
    public void deleteApplication(byte[] applicationID);
    
    public int[] getApplicationIDs();
    
    
    public ArrayList<DirectoryFileNameInfo> getDFName();
    
    public void selectApplication(byte[] applicationID);    
    
    public void selectApplication(int applicationID);
    
    public void format();
    
    public byte[] getVersion();
    
    public int getFreeMemory();
    
    /**
     * Accepts any EV1PICCConfigurationSettings subclass, including EV2PICCConfigurationSettings.
     */
    public void setConfigurationByte(EV1PICCConfigurationSettings configurationSettings);
    
    public byte[] getFileIDs();
    
    public int[] getISOFileIDs();
    
    
    public DESFireFile.FileSettings getFileSettings(int fileNo); 
    
    public void changeFileSettings(int fileNo, DESFireFile.FileSettings fileSettings);
    
    public void createFile(int fileNo, DESFireFile.FileSettings fileSettings);
    
    public void createFile(int fileNo, byte[] isoFileID, DESFireFile.FileSettings fileSettings);
    
    public void deleteFile(int fileNo);
    
    public byte[] readData(int fileNo, int offset, int length);
    
    /**
     * This overload adds an explicit communication mode and a maximum chunk size to the plain
     * readData call.
     */
    public byte[] readData(int fileNo, int offset, int length,
            CommunicationType commType, int maxChunkSize);
    
    public void writeData(int fileNo, int offset, byte[] data);
    
    public void writeData(int fileNo, int offset, byte[] data,
            CommunicationType commType);
    
    public int getValue(int fileNo);
        
    public int getValue(int fileNo, CommunicationType commType);

    public void credit(int fileNo, int creditValue, CommunicationType commType);
    
    public void credit(int fileNo, int creditValue);
    
    public void debit(int fileNo, int debitValue);
    
    public void debit(int fileNo, int debitValue, CommunicationType commType);
    
    public void limitedCredit(int fileNo, int creditValue);
    
    public void limitedCredit(int fileNo, int creditValue, CommunicationType commType);
    
    public void writeRecord(int fileNo, int offset, byte[] data);
    
    public void writeRecord(int fileNo, int offset, byte[] data, CommunicationType commType);
    
    public byte[] readRecords(int fileNo, int offsetRecordNo,
            int numberofRecords);
    
    /**
     * Unlike the shorter overload, this one also needs the record size, alongside the
     * communication mode and chunk size.
     */
    public byte[] readRecords(int fileNo, int offsetRecordNo,
            int numberofRecords, int recordSize, CommunicationType commType, int maxChunkSize);
    
    public void clearRecordFile(int fileNo);
    
    public void clearRecordFile(int fileNo, CommunicationType commType);
    
    public void commitTransaction();
    
    public void abortTransaction();
    
    public void isoSelectFileEFunderDF(byte[] isoEFfileID);
    
    public void isoSelectMasterFile();
    
    public void isoSelectFile(byte[] id, byte p2); 
    
    /**
     * Unlike the void isoSelectFile above, this variant returns the response bytes. Its flags
     * choose whether an ID is needed and whether selection is by ISO DF name.
     */
    public byte[] isoSelectFile(boolean needId, byte p2, boolean seByISODFName, byte[] data);
    
    public byte[] isoReadBinary(int offset, int length);
    
    public byte[] isoReadBinary(byte[] isoFileID,int offset, int length);
    
    public void isoUpdateBinary(byte[] isoFileID,int offset,byte[] bytes);
    
    public byte[] isoReadRecords(byte recordNo,byte mode, int recordSize);
    
    public void isoAppendRecord(byte mode, byte recordSize, byte[] record);

    void isoAuthenticate(int keyNo, KeyType keyType, IKeyData key);

    public byte[] getKeyVersion(int keyNo);
    
	public enum AuthType {
		Native, ISO, AES;
	};
    
    public enum CommandSet {
        ISO, Native
    }
    
    /**
     * Each constant carries the byte code stored in the package-private code field. Plain is 0x0,
     * MACed is 0x1 and Enciphered is 0x3, so 0x2 maps to no constant.
     */
    public static enum CommunicationType {
        Plain((byte)0x0), MACed((byte)0x1), Enciphered((byte)0x3);

        byte code;

        CommunicationType(byte code) {
            this.code = code;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose code matches.
         */
        static CommunicationType fromCode(byte code) {
            for (CommunicationType cType : CommunicationType.values()) {
                if (cType.code == code)
                    return cType;
            }
            // Any unmatched code falls back to Plain rather than throwing. For example,
            // fromCode((byte) 0x2) returns Plain, so a caller cannot tell an unknown code from a
            // real Plain setting.
            return Plain;
        }
    }   

    /**
     * A mutable holder with public fields. The numeric fields start at -1, the strings empty, the
     * arrays null and sak at 0 until something assigns them.
     */
    public static class CardDetails {
        public int vendorID = -1;
        public String cardName = "";
        public String deliveryType = "";
        public byte[] uid = null;
        public int maxTranscieveLength = -1;
        public int freeMemory = -1;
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

}

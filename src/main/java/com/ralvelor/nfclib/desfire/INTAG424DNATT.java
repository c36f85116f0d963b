package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IOriginalityChecker;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;

/**
 * This card interface holds APIs for {@link com.ralvelor.nfclib.CardType#NTAG424DNATT}
 */
public interface INTAG424DNATT extends ICard,IOriginalityChecker,INdefOperations {

    /**
     * {@inheritDoc}
     */
    IReader getReader();


    /*
     * DESFire Card Ops
     */
    /**
     * This method attempts to authenticate with the NTAG424DNATT PICC using EV2 AES Key.
     * Used for initial authentication
     * @param keyNo the PICC master key (0)
     * @param keyData the {@link AESKey} for the authentication
     * @param rndA the random Number used for authentication
     */
    void authenticateEV2First(int keyNo, IKeyData keyData, byte rndA[]);

    /**
     * This method attempts to authenticate with the NTAG424DNATT PICC using EV2 AES Key.
     * Used for authentication after initial authentication
     * @param keyNo the PICC master key number (0)
     * @param keyData the {@link AESKey} for the authentication
     *
     */
    void authenticateEV2NonFirst(int keyNo, IKeyData keyData);

    /**
     * This method attempts to authenticate with the NTAG424DNATT PICC using LRP AES Key. 
     * Used for initial authentication
     * @param keyNo the PICC master key (0)
     * @param keyData the {@link AESKey} for the authentication
     * @param rndA the random Number used for authentication
     */
    void authenticateLRPFirst(int keyNo, byte[] keyData, byte[] rndA);

    /**
     * This method attempts to authenticate with the NTAG424DNATT PICC using LRP AES Key.
     * Used for authentication after initial authentication
     * @param keyNo the PICC master key number (0)
     * @param keyData the {@link AESKey} for the authentication
     *
     */
    void authenticateLRPNonFirst(int keyNo, byte[] keyData);

    /**
     * Returns the UID associate with the NTAG424DNATT PICC
     * @return the UID
     */
    byte[] getCardUID();

    /**
     * Returns the Version of the NTAG424DNATT PICC
     * @return the version associate with the PICC
     */
    byte[] getVersion();

    /**
     * This method is used to enable/disable configuration of the PICC level settings
     * @param enable set to true to enable and set to false to disable
     */
    void setPICCConfiguration(boolean enable);

    /**
     * This method is used to enable/disable configuration of the Tag Tamper settings
     * @param enable set to true to enable and set to false to disable
     * @param permission the configuration for the tag tamper
     */
    void setTagTamperConfiguration(boolean enable, byte permission);
    /**
     * This method is used to enable/disable configuration for secure messaging
     * @param enable set to true to enable and set to false to disable
     */
    void setSecureMessagingConfig(boolean enable);

    /**
     * This method is used to set capability data for the NTAG424DNATT PICC
     * @param enable set to true to enable and set to false to disable
     * @param capabilityData the capability data
     */
    void setCapabilityData(boolean enable,byte[] capabilityData);

    /**
     * This method is used to set the failed authentication counter configuration of the NTAG424DNATT Card
     * @param enable set to true to enable the failed authenticated counter (anti-brute force mechanism) and set to false to disable
     * @param failedAttemptsCounterLimit the counter value
     * @param authDelay the delay for the authentication
     */
    void setFailedAuthenticationCounterConfiguration(boolean enable,int failedAttemptsCounterLimit,int authDelay);

    /**
     * This method is used to set the hardware configuration of the NTAG424DNATT PICC
     * @param hardwareOption the {@link com.ralvelor.nfclib.desfire.MFPCard.HardwareOption}
     */
    void setHardwareConfiguration(MFPCard.HardwareOption hardwareOption);

    /**
     * This method is used to change the key associated with the NTAG424DNATT for authentication
     * @param cardKeyNumber the key number (0x00 if digest)
     * @param cOldKey the old key (16bytes if key=0x00 and oldKeyVersion}else 48 if key =0x08
     * @param cNewKey the new key (16bytes if key=0x00 and newKeyVersion}else 48 if key =0x08
     * @param version the new Key version
     */
    void changeKey(int cardKeyNumber,  byte[] cOldKey, byte[] cNewKey, byte version);

    /**
     * This method is used to return the version of the current key for chnage key of the PICC
     * @param cardKeyNumber the PICC Master key number (0x00)
     * @return the Key Version
     */
    byte getKeyVersion(int cardKeyNumber);

    /**
     * This method is used to change the file settings
     * @param fileNo the file number
     * @param fileSettings the desired file settings
     */
    void changeFileSettings(int fileNo, NTAG424DNATTFileSettings fileSettings);

    /**
     * This method is used to get the file settings
     * @param fileNo the file number
     * @return the {@link NTAG424DNATTFileSettings} associated with the file
     */
    NTAG424DNATTFileSettings getFileSettings(int fileNo);

    /**
     *
     * This method is used to read the file data
     * @param fileNo the File number
     * @param offset the current offset from where the data is to be read
     * @param length the amount of data to read
     * @return the Data that is read
     */
    byte[] readData(int fileNo, int offset, int length);

    /**
     * This method is used to read data from the specified file based on the security settings.
     * The communication settings for the file needs to be specified via  {@link MFPDESFireFile.FileSettings}
     * @param fileNo the FileNo
     * @param offset  the offset within the NDef file at which to begin reading data.
     * @param length  the amount of data to read.
     * @param settings {@link NTAG424DNATTFileSettings} is the file settings
     * @return the data as specified by the input parameters
     */
    byte[] readData(int fileNo, int offset, int length, NTAG424DNATTFileSettings settings);

    /**
     * This method is used to read data from the specified file based on the security settings.
     * The communication Security mode needs to be specified via {@link MFPCard.CommunicationMode}
     * @param fileNo the FileNo
     * @param offset  the offset within the NDef file at which to begin reading data.
     * @param length  the amount of data to read.
     * @param cMode  {@link com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode} is set according to the file config
     * @param readAccess the read access of the file
     * @param writeAcess the write access of the file
     * @return the data as specified by the input parameters
     */
    byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode cMode, byte readAccess,byte writeAcess);

    /**
     * This method is used to write data to the specified file based on the security settings.
     * The communication setting need to be specified via {@link MFPDESFireFile.FileSettings}
     * @param fileNo the FileNo
     * @param offset  the offset within the NDef file at which to begin writing data.
     * @param dataToWrite  the data to write
     */
    void writeData(int fileNo, int offset, byte[] dataToWrite);
    /**
     * This method is used to write data to the specified file based on the security settings.
     * The communication Security mode needs to be specified via {@link MFPCard.CommunicationMode}
     * @param fileNo the FileNo
     * @param offset  the offset within the NDef file at which to begin writing data.
     * @param dataToWrite  the data to write
     */
    void writeData(int fileNo, int offset, byte[] dataToWrite,MFPCard.CommunicationMode cMode  , byte fileRWAccessID, byte fileChangeAccssID);

    /**
     * This method is used to write the data to specified file based on the security settings.
     * The communication setting needs to be specified via {@link MFPDESFireFile.FileSettings}
     * @param fileNo the FileNo
     * @param offset  the offset within the NDef file at which to begin writing data.
     * @param dataToWrite  the data to write
     * @param settings is {@link NTAG424DNATTFileSettings} the file settings
     */
    void writeData(int fileNo, int offset, byte[] dataToWrite, NTAG424DNATTFileSettings settings);


    /*
     * ISO Card Ops
     */
    /**
     * This selects the PICC level File {Select (0x0000)}
     */
    void isoSelectPICC();

    /**
     * This selects the application by application DFname associated with the NTAG424DNATT PICC  {Select (0x0000)}
     * @param DFName the input application DFName
     * @return 2bytes status
     */
    byte[] isoSelectApplicationByDFName(byte[] DFName);

    /**
     * This selects the application by application File id (2bytes) associated with the NTAG424DNATT PICC  {Select (0x0000)}
     * @param fileRef the input application FileID
     * @return 2bytes status
     */
    byte[] isoSelectApplicationByFileID(byte[] fileRef);

    /**
     * Reads the data associated with the ISO file {@link com.ralvelor.nfclib.iso7816.ISO7816APDUWrapper#ISOReadBinary(int,int)}
     * @param offset the offset from the read will be performed
     * @param numOfBytes the number of bytes to read
     * @return the Response Data
     */
    byte[] isoReadBinary(int offset , int numOfBytes );

    /**
     * Reads the data associated with the ISO file {@link com.ralvelor.nfclib.iso7816.ISO7816APDUWrapper#ISOReadBinary(int,int)}
     * @param input the file Id
     * @param offset the offset from the read will be performed
     * @param numOfByte the number of bytes to read
     * @return the Response Data
     */
    byte[] isoReadBinary( byte[] input ,int offset, int numOfByte  ) ;

    /**
     * Writes the data to the specified file based on the input file id
     * @param input the file id
     * @param offset the offset from which the data will be written
     * @param dataToWrite the input data to write
     */
    void isoUpdateBinary(byte[] input ,int offset, byte[] dataToWrite );


    /*
     * Other Security operations
     */
    /**
     * reads the signature associated with the NTAG424DNATT PICC.
     * {@linkplain com.ralvelor.nfclib.utils.Utilities#doAsymmetricOriginalityCheck(java.security.PublicKey, java.security.spec.ECParameterSpec, byte[], byte[])}
     * @return the Signature associated with the PICC.
     */
    byte[] readSignature();

    /**
     * Returns the counter of file fileNo as raw bytes. The contract is the same as getFileCounters
     * in INTAG424DNA, where it is described as the file counter in plain format.
     */
    byte[] getFileCounters(int fileNo);

    /**
     * Checks the MAC received in a secure dynamic messaging read against clientUid and ctr. This
     * variant is for AES mode and the next one is for LRP mode, as in MFPCard.AuthState. Both
     * signatures match those in INTAG424DNA, so shared code can call either interface the same
     * way.
     */
    boolean verifySecureDynamicMessagingMacWithAESMode(byte[] clientUid, byte[] ctr, byte[] currentFileSettings, byte[] receivedMACofElp, byte[] lrpSessionEnc);
    /**
     * Takes the same five arrays in the same order as the AES variant, including the one named
     * lrpSessionEnc, so a caller switches between the two by mode alone.
     */
    boolean verifySecureDynamicMessagingMacWithLRPMode(byte[] clientUid, byte[] ctr, byte[] currentFileSettings, byte[] receivedMACofElp, byte[] lrpSessionEnc);

    /**
     * Reads the tag tamper status as a TagTamper object. Together with setTagTamperConfiguration,
     * this is what this interface adds over INTAG424DNA.
     */
    TagTamper getTTStatus();
}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * Card operations for a DESFire EV1 card. Constants declared here are implicitly public, static
 * and final, so implementations and callers share one copy of each flag value.
 */
public interface IDESFireEV1 {
	/*
	 * For Application Key Settings.
	 */
	public static final byte KSONE_SAME_KEY_AUTH = (byte) 0xE0;
	/**
	 * This value is zero, so OR-ing it into a key-settings byte leaves every bit unchanged. It
	 * takes effect only by leaving the high nibble clear, unlike 0xE0 or 0xF0.
	 */
	public static final byte KSONE_APP_KEY_AUTH = (byte) 0x00;
	/**
	 * This sets the whole high nibble (0xF0), which includes all three bits of KSONE_SAME_KEY_AUTH
	 * (0xE0). Combining the two by OR always yields 0xF0.
	 */
	public static final byte KSONE_ALL_KEYS_FROZEN = (byte) 0xF0;
	/**
	 * The four low-nibble flags are single, distinct bits (0x08, 0x04, 0x02, 0x01). Any of them
	 * can be OR-ed together, or with a high-nibble value, without overlap. For example, 0xE0 |
	 * 0x08 | 0x01 = 0xE9.
	 */
	public static final byte KSONE_CONFIG_CHANGABLE = (byte) 0x08;
	public static final byte KSONE_FILE_DEL_NO_MKEY = (byte) 0x04;
	public static final byte KSONE_GET_NO_MKEY = (byte) 0x02;
	public static final byte KSONE_APP_MKEY_CHANGABLE = (byte) 0x01;
	
	/**
	 * Bit 5 (0x20) lies outside the key-type bits 6 and 7 used by 0x40 and 0x80, so it can be
	 * OR-ed with any key-type value. For example, KSTWO_AES | KSTWO_ISO_SUPPORT = 0xA0.
	 */
	public static final byte KSTWO_ISO_SUPPORT = (byte) 0x20;
	/**
	 * This value is zero, so it is the key type obtained when neither 0x40 nor 0x80 is set.
	 */
	public static final byte KSTWO_DES_2K3DES = (byte) 0x00;
	/**
	 * 0x40 and 0x80 occupy bits 6 and 7. Setting both gives 0xC0, which equals none of the KSTWO
	 * key-type values here.
	 */
	public static final byte KSTWO_3K3DES = (byte) 0x40;
	public static final byte KSTWO_AES = (byte) 0x80;
	
	/**
	 * These have the same numeric values as the KSTWO key-type constants (0x00, 0x40, 0x80), so a
	 * byte built from one set compares equal to the matching value of the other.
	 */
	public static final byte MKNO_DES_2K3DES = (byte) 0x00;
	public static final byte MKNO_3K3DES = (byte) 0x40;
	public static final byte MKNO_AES = (byte) 0x80;
	
	/**
	 * Returns the status of the authentication done previously with the card.
	 * @return The string having the status of the authentication.
	 */
	public String getAuthStatus();
	
	/**
	 * Sets the command set as per the user desire. This can override the default behavioral aspects of the
	 * communication interface. Requires special cautions and knowledge of the protocols needed while communicating with the card.
	 * @param commandSet
	 */
	public void setCommandSet(DESFireEV1.CommandSet commandSet);
	
	/**
	 * @return returns the type of tag
	 * 
	 */
	public IDESFireConstants.Type getType();

	/**
	 * Returns the memory size allowed with the card with which the currently connected card is capable of handling.
	 * @return The corresponding memory size.
	 * @throws DESFireException 
	 * @throws IOException 
	 * @see IDESFireConstants.MemSize
	 */
	public IDESFireConstants.MemSize getMemorySize() throws DESFireException, IOException;

	/**
	 * Collects the card details of the connected card which contains fields like UID, type , memsize , protocol used etc.
	 * @return The CardDetails object once retrieved after detection of the tag.
	 * @throws SmartCardException 
	 * @see DESFireEV1.CardDetails
	 */
	public DESFireEV1.CardDetails getCardDetails() throws SmartCardException;

	/**
	 * Authenticates with the currently selected application with provided keyNo, key.
	 * 
	 * @param keyNo
	 *            Key no of the currently selected application.
	 * @param key
	 *            key value to be authenticated with.
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws SmartCardException
	 */
	public void authenticate(DESFireEV1.AuthType authType, int appId, byte keyNo, int keyType, byte keyVersion, byte[] key)
			throws IOException, GeneralSecurityException, SmartCardException;

	/**
	 * Reader instance to be used for reader specific calls.
	 * @return The reader instance currently used
	 */
	public IReader getReader();
	
	/**
	 * This method formats application key setting with KSONE command set data.
	 * 
	 * @param keySettings
	 *            {@link #KSONE_SAME_KEY_AUTH} key Settings flags
	 * @param extraSettings
	 *            {@link #KSONE_CONFIG_CHANGABLE} additional key setting flags
	 * @return
	 */
	public byte formatApplicationKeySettingOne(byte keySettings, byte... extraSettings);

	/**
	 * This method formats application key setting with KSTWO command set data.
	 * 
	 * @param numberOfKeys
	 *            total number of Key object
	 * @param nWrite
	 *            {@link #MKNO_DES_2K3DES} 2 Bit unsigned value
	 * @param multiKeySupport
	 *            true if want to support multiple key else false
	 * 
	 * @return
	 */
	public byte formatApplicationKeySettingTwo(byte numberOfKeys, byte nWrite, boolean multiKeySupport);

	/**
	 * This method formats PICC master key settings.
	 * 
	 * @param piccKeySettingFlag
	 *            array of PICC key setting flags
	 * @return
	 */
	public byte formatPiccKeySetting(byte... piccKeySettingFlag);

	/**
	 * Change master key configuration settings using this method.
	 * 
	 * @param piccKeySetting
	 *            pass flag value to change settings
	 * @throws DESFireException
	 */

	public void changeKeySettings(byte piccKeySetting) throws IOException, DESFireException;

	/**
	 * Read master key configuration of PICC level
	 * 
	 * @throws {@link IOException}
	 * @throws {@link DESFireException}
	 * 
	 * @return byte array containing 2 bytes
	 * 
	 */
	public byte[] getKeySettings() throws IOException, DESFireException;

	/**
	 * Change key command.
	 * 
	 * @param oldKeyNo
	 *            key number of the key to be changed
	 * @param newKey
	 *            new key value
	 * @param selectedAppId
	 *            currently selected application id
	 * @param newKey_ver
	 *            version of the new key
	 * @throws GeneralSecurityException
	 * @throws SmartCardException
	 */
	public void changeKey(int keyType, int selectedAppId, byte oldKeyNo, int newKeyType, byte newKey_ver,
			DESFireEV1.KeyType oldKeyTypeRef, byte oldKeyNoRef, byte oldKeyVer, byte[] newKey) throws IOException,
			GeneralSecurityException, SmartCardException;

	/**
	 * retrieve key version of the given key
	 * 
	 * @param oldKeyNo
	 *            key number
	 * @throws {@link IOException}
	 * @throws {@link DESFireException}
	 * @return {@link byte[]} key version data
	 */
	public byte[] getKeyVersion(int oldKeyNo) throws IOException, DESFireException;

	/**
	 * 
	 * This API is used to create application of given appId for legacy card and selects it
	 * 
	 * @param appIdArr
	 *            : applicatoin id is bytearray
	 * @param keySettings
	 *            : key setting for the application
	 * @param numberOfKeys
	 *            : number of keys in current application.
	 * 
	 * @throws IOException
	 * @throws DESFireException
	 * 
	 */
	public void createApplication(byte[] appIdArr, byte keySettings, byte numberOfKeys) throws IOException,
			DESFireException;

	/**
	 * This API is used to create application of given appId for legacy card and selects it
	 * 
	 * @param appId
	 *            : applicatoin id
	 * @param keySettings
	 *            : key setting for the application
	 * @param numberOfKeys
	 *            : number of keys in current application.
	 * 
	 * @throws IOException
	 * @throws DESFireException
	 * 
	 */
	public void createApplication(int appId, byte keySettings, byte numberOfKeys) throws IOException, DESFireException;

	/**
	 * The key type and application name are passed here as separate arguments. This overload
	 * differs from the one taking a String name only in the type of appName.
	 */
	public void createApplication(int appID, byte keySettings, int numberOfKeys, DESFireEV1.KeyType keyType, byte[] appName)
			throws IOException, DESFireException;

	/**
	 * This is the same as the overloads above, but without an application name.
	 */
	public void createApplication(int appID, byte keySettings, int numberOfKeys, DESFireEV1.KeyType keyType) throws IOException,
			DESFireException;

	/**
	 * This is the String-name variant of the byte[]-name overload above. Java picks the overload
	 * from the static type of the last argument.
	 */
	public void createApplication(int appID, byte keySettings, int numberOfKeys, DESFireEV1.KeyType keyType, String appName)
			throws IOException, DESFireException;

	/**
	 * This overload takes numberOfKeys as a byte and an appFileID array, with no KeyType argument.
	 */
	public void createApplication(int appID, byte keySettings, byte numberOfKeys, byte[] appFileID, byte[] appName)
			throws IOException, DESFireException;

	/**
	 * This overload takes the id as a byte array and also supplies an ISO file id for the
	 * application.
	 */
	public void createApplication(byte[] applicationId, byte keySettings, int nKeys, DESFireEV1.KeyType keyType, byte[] appName,
			byte[] appIsoFile) throws IOException, DESFireException;

	/**
	 * This overload matches the byte[]-id variant above, except that the application id is passed
	 * as an int.
	 */
	public void createApplication(int applicationId, byte keySettings, int nKeys, DESFireEV1.KeyType keyType, byte[] appName,
			byte[] appIsoFile) throws IOException, DESFireException;

	/**
	 * This API is used to delete application of given appId
	 * 
	 * @param appId
	 *            : application id to be deleted.
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void deleteApplication(int appId) throws IOException, DESFireException;

	/**
	 * This API is used to delete application of given appId
	 * 
	 * @param appId
	 *            : application id to be deleted.
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void deleteApplication(byte[] appId) throws IOException, DESFireException;

	/**
	 * This API returns list of all application ids from the card which are active or formatted.
	 * 
	 * @return : application id list(4 hex coded digits, not needed to decode as integer, only use to pass on as it is).
	 * @throws IOException
	 * @throws DESFireException
	 */
	public int[] getApplicationIDs() throws IOException, DESFireException;

	/**
	 * Returns a list that callers read as DESFireEV1.DFName entries. The element type is declared
	 * by the implementing class.
	 */
	public ArrayList<DESFireEV1.DFName> getDFName() throws IOException, DESFireException;

	/**
	 * This API is used to select application previously created, to perform all application level operations like create file, delete file,
	 * authenticate etc.
	 * 
	 * @param appId
	 *            : application id to be selected.
	 * @throws IOException
	 */
	public void selectApplication(byte[] appId) throws IOException, DESFireException;

	/**
	 * This API is used to select application previously created, to perform all application level operations like create file, delete file,
	 * authenticate etc.
	 * 
	 * @param appId
	 *            : application id to be selected.
	 * @throws IOException
	 */
	public void selectApplication(int appId) throws IOException, DESFireException;

	/**
	 * This API is used to format the card and put all space to free memory. Need to authenticate with PICC master key to use this API. Please
	 * see {@link #authenticate} API.
	 * 
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void format() throws IOException, DESFireException;

	/**
	 * This command can be used to retrieve information about different hard ware related parameters of Mifare DESFire card used in the
	 * system.
	 * 
	 * @return : returns the card version as a byte array.
	 * @throws IOException
	 * @throws DESFireException
	 */
	public byte[] getVersion() throws IOException, DESFireException;

	/**
	 * API retrieves the free available memory in the card.
	 * 
	 * @return : returns the available free memory in bytes.
	 * @throws IOException
	 * @throws DESFireException
	 */
	public int getFreeMem() throws IOException, DESFireException;

	/**
	 * Activate card disableFormat & randomId settings. This Command can be use to enable formatting of Mifare DESFire card and enable
	 * Random -Id 4 bytes, which will be changed every time card will be power up/down.
	 * 
	 * @param disableFormat
	 *            : disable format for the card.
	 * @param enableRandomID
	 *            : enable random ID
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void setConfigurationByte(boolean disableFormat, boolean enableRandomID) throws IOException, DESFireException;

	/**
	 * this is used to change default key delivered in new card during its manufacturing.
	 * 
	 * @param newKeyNumber
	 *            : key number to be changed.
	 * @param newKey
	 *            : new key value.
	 * @throws IOException
	 * @throws SmartCardException
	 */

	public void setConfigurationDefaultKey(int newKeyNumber, byte newKey) throws IOException, SmartCardException;

	/**
	 * API will retrieve the UID of the card
	 * 
	 * @return : UID byte array
	 * @throws IOException
	 * @throws DESFireException
	 */
	public byte[] getCardUID() throws IOException, DESFireException;

	/**
	 * This Mifare DESFire command retrieves file Id of all files inside currently selected application.
	 * 
	 * @return : list of file id.
	 * @throws IOException
	 * @throws DESFireException
	 */
	public byte[] getFileIDs() throws IOException, DESFireException;

	/**
	 * This Mifare DESFire command is used to retrieve file ids of ISO file from currently selected application.
	 * 
	 * @return int array list of file ids
	 * @throws IOException
	 * @throws DESFireException
	 */
	public int[] getISOFileIDs() throws IOException, DESFireException;

	/**
	 * This command is used to get setting of the file inside currently selected application.
	 * 
	 * @param fileNo
	 *            : file No of the selected application.
	 * @return : returns the created file settings.
	 * @see DESFireFile.FileSettings
	 * @throws IOException
	 * @throws DESFireException
	 */
	public DESFireFile.FileSettings getFileSettings(int fileNo) throws IOException, DESFireException;

	/**
	 * API for modify a file settings command.
	 * 
	 */
	public void changeFileSettings(int fileNo, DESFireEV1.CommunicationType commSettings, int readKey, int writeKey, int readWriteKey, int changeKey)
			throws IOException, DESFireException;

	/**
	 * This variant adds a second CommunicationType (comTypeForPri) on top of the settings the
	 * six-argument overload already takes.
	 */
	public void changeFileSettings(int fileNo, DESFireEV1.CommunicationType commSettings, int readKey, int writeKey, int readWriteKey, int changeKey,
			DESFireEV1.CommunicationType comTypeForPri) throws IOException, DESFireException;

	/**
	 * This overload creates the file from its FileSettings without an ISO file id.
	 */
	public void createFile(int fileNo, DESFireFile.FileSettings fileSetting) throws IOException, DESFireException;

	/**
	 * This overload also passes an ISO file id alongside the file number.
	 */
	public void createFile(int fileNo, byte[] isoFileId, DESFireFile.FileSettings fileSetting) throws IOException, DESFireException;

	/**
	 * API delete file of given file number
	 * 
	 * @param fileNo
	 *            : file no to be delete
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void deleteFile(int fileNo) throws IOException, DESFireException;

	/**
	 * API will read data size in bytes in receiveSize from given file number.
	 * 
	 * @param fileNo
	 *            file no
	 * @param startOffset
	 *            start position offset
	 * @param size
	 *            : size of data requested from given file no
	 * @throws IOException
	 * @throws DESFireException
	 * @return {@link byte[]} which contains read data
	 */
	public byte[] readData(int fileNo, int startOffset, int size) throws IOException, DESFireException;

	/**
	 * API will read data size in bytes in receiveSize from given file number.
	 * 
	 * @param fileNo
	 *            file no
	 * @param startOffset
	 *            start position offset
	 * @param size
	 *            : size of data requested from given file no
	 * @param commSettings
	 *            : communication type
	 * 
	 * @throws IOException
	 * @throws DESFireException
	 */
	public byte[] readData(int fileNo, int startOffset, int size, DESFireEV1.CommunicationType commSettings) throws IOException, DESFireException;

	/**
	 * This overload adds an explicit key number to the read with a chosen communication type.
	 */
	public byte[] readData(int fileNo, int startOffset, int size, DESFireEV1.CommunicationType commSettings, int keyNo) throws IOException,
			DESFireException;

	/**
	 * This write takes an explicit communication type. The overload below leaves it out.
	 */
	public void writeData(int fileNo, int offset, byte[] data, DESFireEV1.CommunicationType commSettings) throws IOException, DESFireException;

	/**
	 * This overload has the same arguments as the one above but without a communication type.
	 */
	public void writeData(int fileNo, int offsetForData, byte[] data) throws IOException, DESFireException;

	/**
	 * Returns the value of a value file as a Java int.
	 */
	public int getValue(int fileNo) throws IOException, DESFireException;

	public int getValue(int fileNo, DESFireEV1.CommunicationType commOptions) throws IOException, DESFireException;

	/**
	 * Each value operation has one overload that takes a CommunicationType and one that does not.
	 * Both take the amount as an int.
	 */
	public void credit(int fileNo, int value) throws IOException, DESFireException;

	public void credit(int fileNo, int value, DESFireEV1.CommunicationType options) throws IOException, DESFireException;

	public void debit(int fileNo, int value, DESFireEV1.CommunicationType options) throws IOException, DESFireException;

	public void debit(int fileNo, int value) throws IOException, DESFireException;

	public void limitedCredit(int fileNo, int value, DESFireEV1.CommunicationType commOptions) throws IOException, DESFireException;

	public void limitedCredit(int fileNo, int value) throws IOException, DESFireException;

	public void writeRecord(int fileNo, int offset, byte[] recordData, DESFireEV1.CommunicationType commOptions) throws IOException, DESFireException;

	public void writeRecord(int fileNo, int offset, byte[] recordData) throws IOException, DESFireException;

	/**
	 * This overload addresses records by record number, count and record size. It also takes a
	 * communication type and a key number.
	 */
	public byte[] readRecords(int fileNo, int recNo, int noOfRec, int recordSize, DESFireEV1.CommunicationType commType, int keyNo) throws IOException,
			DESFireException;

	/**
	 * This overload takes only a file number, an offset and a length.
	 */
	public byte[] readRecords(int fileNo, int offset, int length) throws IOException, DESFireException;

	public void clearRecordFile(int fileNo) throws IOException, DESFireException;

	public void clearRecordFile(int fileNo, DESFireEV1.CommunicationType commType) throws IOException, DESFireException;

	/**
	 * This call and abortTransaction take no file number, so they act on whatever the card
	 * currently holds pending, not on one file.
	 */
	public void commitTransaction() throws IOException, DESFireException;

	public void abortTransaction() throws IOException, DESFireException;

	/**
	 * Selects a particular ISO file from card based on file ID of that ISO file.
	 * 
	 * @param fileID
	 *            : has file id for ISO file.
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void isoSelectFileEFunderDF(byte[] fileID) throws IOException, DESFireException;

	/**
	 * Selects Master file which is available on Root of the card.
	 * 
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void isoSelectMasterFile() throws IOException, DESFireException;

	/**
	 * Select Mifare DESFire ISO file based on file ID for ISO file.
	 * 
	 * @param fileID
	 *            : has file id for ISO file in bytes.
	 * @param viaDirectory
	 *            : select via a particular directory
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void isoSelectFile(byte[] fileID, byte viaDirectory) throws IOException, DESFireException;

	/**
	 * ISO read binary command with Enc. Suggested to be used when currently selected ISO file is not transparent.
	 * 
	 * @param offset
	 *            : offset position from where to read file
	 * @param noOfBytes
	 *            : no of bytes to be read
	 * @return : byte data of read binary
	 * @throws IOException
	 * @throws DESFireException
	 */
	public byte[] isoReadBinary(int offset, int noOfBytes) throws IOException, DESFireException;

	/**
	 * ISO read binary command with Enc. Suggested to be used when currently selected ISO file is not transparent.
	 * 
	 * @param offset
	 *            : offset position from where to read file
	 * @param noOfBytes
	 *            : no of bytes to be read
	 * @param fileID
	 *            : file id of ISO file only in 16 bits value.
	 * @return : byte data of read binary
	 * @throws IOException
	 * @throws DESFireException
	 */
	public byte[] isoReadBinary(byte[] fileID, int offset, int noOfBytes) throws IOException, DESFireException;

	/**
	 * this command update the selected ISO file with given byte array. If ISO file is cyclic it will create new record fro it.
	 * 
	 * @param fileID
	 *            : file id of ISO file in 16 bit hex coded value.
	 * @param offset
	 *            : offset position for ISO file write
	 * @param data
	 *            : data to be write
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void isoUpdateBinary(byte[] fileID, int offset, byte[] data) throws IOException, DESFireException;

	/**
	 * ISO read records command , used when currently selected ISO is cyclic or linear
	 * 
	 * @param recordNo
	 *            : record no of data to be read. 0x00 current record no of ISO cyclic file
	 * @param readMode
	 *            : read mode of ISO read ISO Command
	 * @param noOfBytes
	 *            : noOfBytes to be Read
	 * 
	 * @return : byte data read by ISO read Errorneous conditions: - File overflow - Check access permissions -
	 *         DFNAMEPathed file selected,but file is not found under selected DFNAMEpathed-DF
	 * @throws IOException
	 * @throws DESFireException
	 */
	public byte[] isoReadRecords(byte recordNo, byte readMode, int noOfBytes) throws IOException, DESFireException;

	/**
	 * ISO append record command suggested to use when currently selected ISO file is cyclic or linear record file.
	 * 
	 * @param fileID
	 *            : file id of that cyclic or linear file
	 * @param data
	 *            : data which to be append in the cyclic or linear file
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void isoAppendRecord(byte fileID, byte mode, byte[] data) throws IOException, DESFireException;

	/**
	 * This command is used to authenticate ISO external and internal authentication is supported for ISO coupler.
	 * 
	 * @param keyNo
	 *            : keyno with which authentication will be performed
	 * @param version
	 *            : key version
	 * @param mode
	 *            : authentication mode
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public void isoAuthenticate(int keyNo, byte mode, int version, DESFireEV1.KeyType encType) throws IOException, SmartCardException;

	/**
	 * Declares GeneralSecurityException in addition to the I/O and card exceptions, so callers of
	 * this method must handle cryptographic failures as well.
	 */
	public void formatT4T(int ver, int mode, byte fileId, int fileSize, byte encType) throws IOException, GeneralSecurityException,
			SmartCardException;

	/**
	 * This call can also throw FormatException from the NDEF layer, which readNDEF does not
	 * declare.
	 */
	public void writeNDEF(INdefMessage ndefMessage) throws IOException, SmartCardException, FormatException;

	/**
	 * Returns an INdefMessage. It declares only IOException and DESFireException, so callers
	 * handle no NDEF FormatException here.
	 */
	public INdefMessage readNDEF() throws IOException, DESFireException;

	/**
	 * checks if current card is a Type 4 Tag.
	 * 
	 * @return : returns true if the card is a Type 4 Tag else returns false.
	 */
	public boolean isT4T();

	/**
	 * Returns the tag name as a String for display or logging. It declares no checked exceptions.
	 */
	public String getTagName();

	/**
	 * This check declares no checked exceptions, unlike the card commands above.
	 */
	public boolean isCardDESFireEV1();

}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IOriginalityChecker;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;

/**
 * @category desfire The interface that defines all operations which are specific to 
 * NTAG 424 DNA TT.  An object of this interface can be retrieved through the
 * CardType.INTAG424DNATT option of CardFactory.
 **/
public interface INTAG424DNATT extends ICard, INdefOperations, IOriginalityChecker {
	
	/**This method returns the reader object **/
	public IReader getReader();
	
	
	/**This method implements the AuthenticateEV2First command. 
	 * @param keyNo The key number to be used for authentication. 
	 * @param key The key value to be used for authentication. It must be a 
	 * object of AESKey or enum type. If enum type, then it should of DefaultKeys type.
	 * @param pcdCap2 NFC Reader capabilities/limitations. 
	 * The default Reader limitations, response update of record/key/mac counters 
	 * even when session is established through RndA length in authentication frame,
	 * it's 6 byte instead 16 byte. Do not clear reader capability bits unless required.
	 * Only 1st byte is considered and other bytes are ignored. 
	 */
	public void authenticateEV2First(int keyNo, IKeyData key, byte[] pcdCap2) ;
	
	/**This method implements the AuthenticateEV2NonFirst command. 
	 * @param keyNo The key number to be used for authentication.  
	 * @param key The key value to be used for authentication. It must be a 
	 * object of AESKey or enum type. If enum type, then it should of DefaultKeys type.
	 */
	public void authenticateEV2NonFirst(int keyNo, IKeyData key) ;
	
	
	/** This method implements the AuthenticateLRPFirst command.
	 * @param keyNo The key number to be used for authentication.
	 * @param key The key value to be used for authentication.
	 * @param pcdCap2 NFC Reader capabilities/limitations. 
	 * The default Reader limitations, response update of record/key/mac counters 
	 * even when session is established through RndA length in authentication frame,
	 * it's 6 byte instead 16 byte. Do not clear reader capability bits unless required.
	 * Only 1st byte is considered and other bytes are ignored. 
	 */
	public void authenticateLRPFirst(int keyNo, byte[] key, byte[] pcdCap2);
	
	/** This method implements the AuthenticateLRPNonFirst command.
	 * @param keyNo The key number to be used for authentication.
	 * @param key The key value to be used for authentication.
	 */
	public void authenticateLRPNonFirst(int keyNo, byte[] key) ;
	
	
	
	/**This method implements the GetVersion command. 
	 * @return The byte[] containing result of the GetVersion command on the 
	 * card given H,W,S versions
	 */
	public byte[] getVersion() ;
	
	public byte[] getCardUID();
	
	/**This method implements the SetPiccConfig command.
	 * @param randomIdEnabled If set to true it will force the card to communicate
	 * with its Random UID. 
	 * Caution : Enabling UID as random, impacts all virtualized cards functionality,
	 * and makes them non-functional or unrecognizable. 
	 */
	public void setPICCConfiguration(boolean randomIdEnabled);
	
	/**This method implements the SetTagTamperStatus or ChangeTags Status command.
	 * @param optParam Option parameter to configure a behavior of an 
	 * 		Inverse TT Protection configuration. 
	 * @param choiceTTPermanent 
	 * Value used to define a choice of a response from the chip to the Label TT Status Information Command or GetTTStatus.
	 */
	public void setTagTamperConfiguration(boolean optParam, byte choiceTTPermanent);
	

	/**This method implements SetSecureMsgConfig command.
	 * This command sets a flag indicating whether the card should support Secure Messaging or not.
	 * This setting is also permanent and cannot be reset even if default key are set.
	 * No prerequisites are required for this command. 
	 * This command can be sent only once.
	 * Caution : All future sessions with Secure Messaging option will be rejected by the card.
	 * This condition cannot be rolled back. 
	 * This command is intended to be used by hardware vendors or application providers.
	 * @param secureMsgSupportOnPICC A boolean flag indicating whether card should support
	 * Secure Messaging in future.
	 * A value of TRUE indicates that the card will support Secure Messaging.
	 * A value of FALSE indicates that all the future authentications with Secure Messaging
	 * will fail. 
	 */	
	public void setSecureMessagingConfig(boolean secureMsgSupportOnPICC);
	
		
	public void setCapabilityData(boolean optParam, byte[] capabilityData);

	/**
	 * This command is used to set Failed Authentication Counter functionality.
	 * It also allows configuring an automatic timeout after specified attempts failures
	 * @param setCounterFromBytes set true to consider specified failedAuthCounterValue and Enable/Disable limit check
	 * set false reset FailedAuthCounter and configuration to default
	 * @param failedAuthCounterValue 2byte value indicated maximum failure attempts
	 * @param option set option to 0x0001 for Enabling Timeout, 0x0000 for disabling
	 */	
	public void setFailedAuthenticationCounterConfiguration(boolean setCounterFromBytes,
			int failedAuthCounterValue, int option);

	
	/**Hardware configuration will allow user to configure untraceable UID
	 * and 7-byte UID for card or send random UID during anti-collision any time.
	 * @param hardwareOption for type of user option to be executed @see {@link MFPCard.HardwareOption}
	 */
	public void setHardwareConfiguration(MFPCard.HardwareOption hardwareOption);
	
	/**This method implements the ChangeKey command.
	 * @param keyNo The key number whose value is to be changed. The authentication key
	 * must be used to determine whether the card is in a authenticated state or not.
	 * @param currKey The current key value. This should be null if the same key is to
	 * be changed, i.e. if keyNo is the current key of the active authentication.
	 * @param newKey The new key value.
	 * @param keyVersion The key version to be set.
	 */
	public void changeKey(int keyNo, byte[] currKey, byte[] newKey, byte keyVersion);
	
	
	/**This method implements the GetKeyVersion command.
	 * @param keyNo The key number for which the version is queried. For changed default key
	 * 0xFF will be returned as key number. For default key (unchanged), 0x00
	 * will be returned.
	 * @return The key version of the key.
	 */
	public byte getKeyVersion(int keyNo) ;
	
	
	//File Related APIs
	
	
	/**This method implements the ChangeFileSettings command.
	 * @param fileNo The File Number for which the file settings are to be changed. 
	 * @param settings NTAG424DNATTFileSettings The new file settings to be set for the file
	 * specified by file number.
	 */
	public void changeFileSettings(int fileNo, NTAG424DNATTFileSettings settings) ;
	
	
	/**This method implements the getFileSettings command.
	 * @param fileNo The file number for which the settings are queried.
	 * @return NTAG424DNATTFileSettings The file settings retrieved from file specified by file 
	 * number.
	 */
	public NTAG424DNATTFileSettings getFileSettings(int fileNo) ;			
	
	
	/**This method implements the GetFileCounters command.
	 * @param fileNo The file number for which the counters are queried.
	 * @return The file counter value.
	 */
	public byte[] getFileCounters(int fileNo) ;
	
	
	/**This method implements the ReadData command.
	 * @param fileNo The file number from which the file data is to be read.
	 * @param offset The offset from which the data is to be read.
	 * @param length The number of bytes to be read.
	 * @return A byte buffer containing the file data.
	 */
	public byte[] readData(int fileNo, int offset, int length) ;
	
	/**This method implements the ReadData command.
	 * @param fileNo The file number from which the file data is to be read.
	 * @param offset The offset from which the data is to be read.
	 * @param length The number of bytes to be read.
	 * @param fileSettings The settings of the file. Supply null if the settings are
	 * available locally too. If this is null, then the settings are internally checked
	 * with the card.
	 * @return A byte buffer containing the file data.
	 */	
	public byte[] readData(int fileNo, int offset, int length, NTAG424DNATTFileSettings fileSettings) ;
	
	
	/**This method implements the ReadData command.
	 * @param fileNo The file number from which the data is to be read. 
	 * @param offset The offset from which the data is to be read.
	 * @param length The number of bytes to be read.
	 * @param commMode CommunicationMode for operation (Plain, MAC'ed or Encrypted)
	 * @param readKey The key to use for read access.
	 * @param writeKey The key to use for write access.
	 * @return A byte buffer containing the file data.
	 */	
	public byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode, byte readKey, byte writeKey) ;
	
	
	/**This method implements the WriteData command.
	 * @param fileNo The file number for which the data is to be written. 
	 * @param offset The offset at which the data is to be written.
	 * @param data The data that is to be written.
	 */
	public void writeData(int fileNo, int offset, byte[] data) ;
	
	
	
	/**This method implements the WriteData command.
	 * @param fileNo The file number for which the data is to be written.
	 * @param offset The offset at which the data is to be written.
	 * @param data The data that is to be written.
	 * @param fileSettings The settings of the file. Supply null if the settings are
	 * available locally too. If this is null, then the settings are internally checked
	 * with the card.
	 */	
	public void writeData(int fileNo, int offset, byte[] data, NTAG424DNATTFileSettings fileSettings) ;
	
	
	/**This method implements the writeData command.
	 * @param fileNo The file number for which the data is to be written. 
	 * @param offset The offset at which the data is to be written.
	 * @param data The data that is to be written.
	 * @param commMode CommunicationMode for operation (Plain, MAC'ed or Encrypted)
	 * @param readKey The key to use for read access.
	 * @param writeKey The key to use for write access.
	 */	
	public void writeData(int fileNo, int offset, byte[] data, MFPCard.CommunicationMode commMode, byte readKey, byte writeKey) ;
	
	
	/**
	 * This method implements the ISOSelectPICC.
	 */
	public void isoSelectPICC();
	
	
	/**
	 * This method implements the ISOSelectFile by DF name.
	 * @param df The DF name.
	 * @return The FCI Propriety Template.
	 */
	public byte[] isoSelectApplicationByDFName(byte[] df);
	
	
	/**
	 * This method implements the ISOSelectFile by file id.
	 * @param fileId The file identifier.
	 * @return The FCI Template.
	 */
	public byte[] isoSelectApplicationByFileID(byte[] fileId);
	
	
	/**
	 * This method implements the ISOReadBinary.
	 * @param offset The offset for the read operation.
	 * @param length The length of the data to be read.
	 * @return The data read from the binary file.
	 */
	public byte[] isoReadBinary(int offset, int length);
	
	
	/**
	 * This method implements the ISOReadBinary by shortFileIdentifier.
	 * @param shortFileIdentifier The shortFileIdentifier of the file.
	 * @param offset The offset for the read operation.
	 * @param length The length of the data to be read.
	 * @return The data read from the binary file.
	 */
	public byte[] isoReadBinary(byte[] shortFileIdentifier, int offset, int length);
	
	
	/**
	 * This method implements the ISOUpdateBinary.
	 * @param shortFileIdentifier The shortFileIdentifier of the file.
	 * @param offset The offset for the update operation.
	 * @param data The data to write to the binary file.
	 */
	public void isoUpdateBinary(byte[] shortFileIdentifier, int offset, byte[] data);
	
	
	/**
	  * This method reads the originality signature from the card.
	 * @return A byte buffer containing signature of size
	 * @see IOriginalityChecker#SIGNATURE_SIZE
	 */
	public byte[] readSignature();
	
	
	/**
	 * This method gets the current status of tag tamper (TT) of the card.
	 * @return The TagTamper Status information of card.
	 */
	public TagTamper getTTStatus();
	
	/**
	 * This method verify the secure dynamic messaging MAC with AES mode.
	 */
	public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] uid, byte[] readCounter, byte[] encData, byte[] mac, byte[] rndB);

	/**
	 * This method verify the secure dynamic messaging MAC with LRP mode.
	 */
	public boolean verifySecureDynamicMessagingMacWithLRPMode(byte[] uid, byte[] readCounter, byte[] encData, byte[] mac, byte[] rndB);
	
}

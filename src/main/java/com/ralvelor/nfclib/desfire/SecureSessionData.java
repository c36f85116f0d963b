package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * Holds per-session state (transaction identifier, command counter, session keys, LRP master key)
 * together with the static parameter checks that card commands run before sending.
 */
final class SecureSessionData {

	SecureSessionData() {
	}

	/**
	 * 
	 * @param keyNo key number, 0 to 5.
	 * @param key key data.
	 * 
	 * @throws UsageException if the key number is out of range or the key is null.
	 */
	static void validateKeyData(final int keyNo, final IKeyData key) {
		// Key numbers 0 through 5 are accepted. The number is checked before the key, so a bad
		// number is reported when both are wrong.
		if (!((keyNo >= 0) && (keyNo <= 5))) {
			throw new UsageException(
					"Invalid Parameters!  { Card key number}");
		}
		if (key == null) {
			throw new UsageException("Invalid Parameters!  { key}");
		}

	}

	static void validateCardKeyData(final int keyNo, final IKeyData key) {
		if (!((keyNo >= 0) && (keyNo <= 5))) {
			throw new UsageException(
					"Invalid Parameters!  { Card key number}");
		}
		if (key == null) {
			throw new UsageException("Invalid Parameters!  { key}");
		}

	}

	/**
	 * 
	 * @param keyNo key number, 0 to 5.
	 * @param key key bytes.
	 * 
	 * @throws UsageException if the key number is out of range or the key is null or empty.
	 */
	static void validateKeyBytes(final int keyNo, final byte[] key) {
		if (!((keyNo >= 0) && (keyNo <= 5))) {
			throw new UsageException(
					"Invalid Parameters!  { Card key number}");
		}
		// Unlike validateKeyData, an empty array is rejected as well as null.
		if ( key == null || key.length == 0) {
			throw new UsageException("Invalid Parameters!  { key}");
		}

	}

	static void validateCardKeyBytes(final int keyNo, final byte[] key) {
		if (!((keyNo >= 0) && (keyNo <= 5))) {
			throw new UsageException(
					"Invalid Parameters!  { Card key number}");
		}
		if ( key == null || key.length == 0) {
			throw new UsageException("Invalid Parameters!  { key}");
		}

	}

	static int getFileSize(MFPDESFireFile.FileSettings fileSettings) {
		// File types other than data and transaction MAC files report size 0.
		int size = 0;
		if (fileSettings.fileType == MFPDESFireFile.FileType.DATA_FILE) {
			size = ((MFPDESFireFile.DataFileSettings) fileSettings).fileSize;
		}
		else if (fileSettings.fileType == MFPDESFireFile.FileType.TRANSACTION_MAC_FILE) {
			// Transaction MAC files have a fixed size of 12 bytes, the same value
			// validateFileOperation uses.
			size = 12;
		}
		return size;
	}

	/**
	 * Validates the {@link MFPCard.CommunicationMode} value entered for file. Also
	 * checks the file number with in the range of 0-31(both inclusive). Also
	 * checks the offset and length values entered for file.
	 * 
	 * @param commMode {@link MFPCard.CommunicationMode} value entered by
	 *             user.
	 * @param fileNo File number to be checked.
	 * @param offset Offset value to be checked.
	 * @param dataLength length of data, that should be checked.
	 * @param fileLength file length to be checked.
	 * 
	 * @throws UsageException <ul>
	 *             <li>{@link UsageException} Communication mode is null.</li>
	 *             <li>File number not in range.</li>
	 *             <li>Offset value not in range.</li>
	 *             <li>Length value not in range.</li>
	 *             </ul>
	 */
	static void validateFileAccess(MFPCard.CommunicationMode commMode, byte fileNo,
			int offset, int dataLength, int fileLength) {

		// Checks run in this order and only the first failure is thrown. fileNo is a signed byte,
		// so 0x80 to 0xFF arrive negative and fail the lower bound. Offset must lie in
		// 0..fileLength-1, so a zero-length file rejects every offset. dataLength may reach
		// fileLength - offset; for example, a 32-byte file at offset 30 allows 0 to 2 bytes.
		if (commMode == null) {
			throw new UsageException(
					"Communication Mode cannot be null!!!");
		} else if ((fileNo > 0x1F) || (fileNo < 0x00)) {
			throw new UsageException("File number [fileNumber] must be between 0 and 31(both inclusive)");
		} else if ((offset < 0) || (offset > (fileLength - 1))) {
			throw new UsageException("offset is out of range!!! (0 < Offset < (filesize-1)).");
		} else if ((dataLength < 0) || (dataLength > (fileLength - offset))) {
			throw new UsageException(
					"Length is out of range!!! (0 < Length < fileSize).");
		}
	}

	/**
	 * Validates the file setting's for file types Data file and transaction MAC
	 * file . Also checks the offset and length values entered for file.
	 * 
	 * @param fileNo File number to be checked.
	 * @param offset Offset value to be checked.
	 * @param dataLength length of data, that should be checked.
	 * @param fileSettings format {@link MFPDESFireFile.FileSettings} .
	 * @throws UsageException <ul>
	 *             <li>{@link UsageException} File settings cannot be null.</li>
	 *             <li>{@link UsageException} Invalid file type</li>
	 *             </ul>
	 */

	static void validateFileOperation(byte fileNo, int offset, int dataLength,
			MFPDESFireFile.FileSettings fileSettings) {

		if (fileSettings == null) {
			throw new UsageException(
					"File Settings cannot be null!!!");
		}
		// Only data and transaction MAC files pass. Any other type is rejected here, before the
		// cast below.
		if ((fileSettings.fileType != MFPDESFireFile.FileType.DATA_FILE)
				&& (fileSettings.fileType != MFPDESFireFile.FileType.TRANSACTION_MAC_FILE)) {
			throw new UsageException("Invalid file type!!!");
		}

		int fileLength;

		if (fileSettings.fileType == MFPDESFireFile.FileType.DATA_FILE) {
			// fileSize is read through a cast that relies on DATA_FILE settings being
			// DataFileSettings.
			fileLength = ((MFPDESFireFile.DataFileSettings) fileSettings).fileSize;
		} else { // transaction MAC file
			// A 12-byte transaction MAC file allows offsets 0 to 11.
			fileLength = 12;
		}

		validateFileAccess(fileSettings.getCommunicationMode(), fileNo,
				offset, dataLength, fileLength);

	}

	/***
	 * Validates access right values and throws {@link UsageException}
	 * for an unsupported one.
	 * 
	 * @param message to insert in the exception.
	 * @param accessRights array of access rights.
	 */
	static void validateAccessRights(String message, byte... accessRights) {

		// An empty argument list passes with no checks. Each value must be 0x0 to 0x4, 0xE or 0xF,
		// and the first other value throws with the caller's message.
		if (accessRights.length > 0) {
			for (byte accessRight : accessRights) {
				switch (accessRight) {
					case 0x00:
					case 0x01:
					case 0x02:
					case 0x03:
					case 0x04:
					case 0x0E:
					case 0x0F:
						break;
					default:
						throw new UsageException("Invalid Parameters! " + message);
				}
			}
		}
	}

	static void validateRecordFileSettings(MFPDESFireFile.FileSettings fileSettings) {
		// Null is checked first so that the getters below are never called on null.
		if (fileSettings == null) {
			throw new UsageException(
					"Invalid Parameters! { fileSetting }");
		}
		if (fileSettings.getCommunicationMode() == MFPCard.CommunicationMode.Unknown) {
			throw new UsageException(
					"Invalid Parameters! { fileSetting#Communication mode }");
		}
		if (fileSettings.getFileType() != MFPDESFireFile.FileType.RECORD_FILE) {
			throw new UsageException("File is not type of "
					+ MFPDESFireFile.FileType.RECORD_FILE);
		}
	}

	/**
	 * 
	 * @param isLimitedCreditEnabled to validate.
	 * @param totalFailLimitCounter to validate
	 * @param decrementCounterValue to validate.
	 * 
	 * @throws UsageException{Invalid limited credit value.}.
	 */
	static void validateLimitedCredit(boolean isLimitedCreditEnabled,
			int totalFailLimitCounter, int decrementCounterValue) {
			// Both limits apply only when limited credit is enabled. Then the fail counter limit
			// must be at least 1 and the decrement value at least 0, and the counter limit is
			// checked first.
			if (isLimitedCreditEnabled) {
			if (totalFailLimitCounter <= 0) {
				throw new UsageException(
						"Invalid Parameters! { Total Fail Counter Limit }");
			} else if (decrementCounterValue < 0) {
				throw new UsageException(
						"Invalid Parameters! { Decrement Counter Value }");
			}
		}
	}

	static void validateValueFileNumber(int fileNo, MFPDESFireFile.FileSettings fileSettings) {

		// fileSettings must be non-null, and fileNo is used only in the message.
		if (!(fileSettings.fileType == MFPDESFireFile.FileType.VALUE_FILE)) {
			throw new UsageException(
					"Invalid Parameters! file number." + fileNo + " : is not Value file number.");
		}
	}

	static void validateDataOffset(int offset, byte[] data) {
		// Only a lower bound is checked; the offset is not compared with the data or file length
		// here.
		if (data == null || data.length <= 0) {
			throw new UsageException(
					"Invalid Parameters!  data {Either null or invalid}");
		} else if (offset < 0) {
			throw new UsageException(
					"Invalid Parameters!  offset {Must be greater than or equal to 0}");
		}
	}

	/**
	 * Validation of {@link NTAG424DNAFileSettings} parameters.
	 * 
	 * @param fileSettings the {@link NTAG424DNAFileSettings} need to validate
	 */
	static void validateSdmSettings(final NTAG424DNAFileSettings fileSettings) {

		if (fileSettings == null) {
			throw new UsageException(
					"Invalid Parameters! {fileSettings}");
		}
		if (fileSettings.isSDMEnabled()) {

			// Exactly two access-right bytes are required before byte [1] is read below.
			if (fileSettings.getSdmAccessRights() == null
					|| fileSettings.getSdmAccessRights().length != 2) {
				throw new UsageException(
						"Invalid Parameters! {Invalid Value for SdmAccessRights}");
			}
			// This is the high nibble of byte [1]. The mask undoes byte sign extension: 0xE3 >> 4
			// gives 0xFFFFFFFE, which masks to 0x0E. The result is always 0 to 15, so the >= 0x00
			// test below always holds.
			final byte sdmFileReadAccess = (byte) ((fileSettings.getSdmAccessRights()[1] >> 4) & 0x0F);
			// The UID offset is required only when the high nibble is 0x0E and UID mirroring is
			// on. Every offset, length and limit field in this method must be exactly 3 bytes.
			if (sdmFileReadAccess == 0x0E && fileSettings.isUIDMirroringEnabled()) {
				if (fileSettings.getUidOffset() == null
						|| fileSettings.getUidOffset().length != 3) {
					throw new UsageException(
							"Invalid Parameters! {Invalid Value for UID Offset}");
				}
			}
			if (sdmFileReadAccess == 0x0E
					&& fileSettings.isSDMReadCounterEnabled()) {
				if (fileSettings.getSdmReadCounterOffset() == null
						|| fileSettings.getSdmReadCounterOffset().length != 3) {
					throw new UsageException(
							"Invalid Parameters! {Invalid Value for SDM Read Counter Offset}");
				}
			}
			// This is the low nibble of byte [1]; with 0xE3 it is 0x03.
			byte secureDynamicfileReadRight = (byte) (fileSettings
					.getSdmAccessRights()[1] & (byte) 0x0F);
			// A high nibble of 0x0 to 0x4 requires a 3-byte PICC data offset instead.
			if ((sdmFileReadAccess >= 0x00)
					&& (sdmFileReadAccess <= 0x04)) {
				if (fileSettings.getPiccDataOffset() == null
						|| fileSettings.getPiccDataOffset().length != 3) {
					throw new UsageException(
							"Invalid Parameters! {Invalid Value for PICC Offset}");
				}
			}
			/* Validate macInputOffset */
			if (secureDynamicfileReadRight != (byte) 0x0F) {
				// Any low nibble except 0xF requires the MAC input offset. With file data
				// encryption also enabled, the encryption offset, encryption length and MAC offset
				// are required too.
				if (fileSettings.getSdmMacInputOffset() == null
						|| fileSettings.getSdmMacInputOffset().length != 3) {
					throw new UsageException(
							"Invalid Parameters! {Invalid Value for SDM MAC Input Offset}");
				}
				if (fileSettings.isSDMEncryptFileDataEnabled()) {
					/* Validate encryptionOffset */
					if (fileSettings.getSdmEncryptionOffset() == null
							|| fileSettings.getSdmEncryptionOffset().length != 3) {
						throw new UsageException(
								"Invalid Parameters! {Invalid Value for SDM Encryption Input Offset}");
					}
					/* Validate encryptionLength */
					if (fileSettings.getSdmEncryptionLength() == null
							|| fileSettings.getSdmEncryptionLength().length != 3) {
						throw new UsageException(
								"Invalid Parameters! {Invalid Value for SDM Encryption Length Input}");
					}
					if (fileSettings.getSdmMacOffset() == null
							|| fileSettings.getSdmMacOffset().length != 3) {
						throw new UsageException(
								"Invalid Parameters! {Invalid Value for SDM MAC Offset}");
					}
				}
			}
			/* Validate sdmReadCounterLimit */
			if (fileSettings.isSDMReadCounterLimitEnabled()) {
				// This check is independent of both access nibbles.
				if (fileSettings.getSdmReadCounterLimit() == null
						|| fileSettings.getSdmReadCounterLimit().length != 3) {
					throw new UsageException(
							"Invalid Parameters! {Invalid Value for SDM Read Counter Limit}");
				}
			}
		}
	}

	/**
	 * Validation of {@link NTAG424DNATTFileSettings} parameters.
	 * 
	 * @param fileSettings the {@link NTAG424DNATTFileSettings} need to
	 *            validate.
	 */
	static void validateSdmTTSettings(final NTAG424DNATTFileSettings fileSettings) {

		if (fileSettings == null) {
			throw new UsageException(
					"Invalid Parameters! {fileSettings}");
		}
		// The rules match validateSdmSettings, with one addition: a 3-byte TT status offset is
		// required when TT status is enabled.
		if (fileSettings.isSDMEnabled()) {

			if (fileSettings.getSdmAccessRights() == null
					|| fileSettings.getSdmAccessRights().length != 2) {
				throw new UsageException(
						"Invalid Parameters! {Invalid Value for SdmAccessRights}");
			}
			final byte sdmFileReadAccess = (byte) ((fileSettings.getSdmAccessRights()[1] >> 4) & 0x0F);
			if (sdmFileReadAccess == 0x0E && fileSettings.isUIDMirroringEnabled()) {
				if (fileSettings.getUidOffset() == null
						|| fileSettings.getUidOffset().length != 3) {
					throw new UsageException(
							"Invalid Parameters! {Invalid Value for UID Offset}");
				}
			}
			if (sdmFileReadAccess == 0x0E
					&& fileSettings.isSDMReadCounterEnabled()) {
				if (fileSettings.getSdmReadCounterOffset() == null
						|| fileSettings.getSdmReadCounterOffset().length != 3) {
					throw new UsageException(
							"Invalid Parameters! {Invalid Value for SDM Read Counter Offset}");
				}
			}
			byte secureDynamicfileReadRight = (byte) (fileSettings
					.getSdmAccessRights()[1] & (byte) 0x0F);
			if ((sdmFileReadAccess >= 0x00)
					&& (sdmFileReadAccess <= 0x04)) {
				if (fileSettings.getPiccDataOffset() == null
						|| fileSettings.getPiccDataOffset().length != 3) {
					throw new UsageException(
							"Invalid Parameters! {Invalid Value for PICC Offset}");
				}
			}
			// The TT status offset check does not depend on either access nibble.
			if (fileSettings.isTTStatusEnabled()) {
				if (fileSettings.getTtStatusOffset() == null
						|| fileSettings.getTtStatusOffset().length != 3) {
					throw new UsageException(
							"Invalid Parameters! {Invalid Value for TTStatus Offset}");
				}
			}			
			/* Validate macInputOffset */
			if (secureDynamicfileReadRight != (byte) 0x0F) {
				if (fileSettings.getSdmMacInputOffset() == null
						|| fileSettings.getSdmMacInputOffset().length != 3) {
					throw new UsageException(
							"Invalid Parameters! {Invalid Value for SDM MAC Input Offset}");
				}
				if (fileSettings.isSDMEncryptFileDataEnabled()) {
					/* Validate encryptionOffset */
					if (fileSettings.getSdmEncryptionOffset() == null
							|| fileSettings.getSdmEncryptionOffset().length != 3) {
						throw new UsageException(
								"Invalid Parameters! {Invalid Value for SDM Encryption Input Offset}");
					}
					/* Validate encryptionLength */
					if (fileSettings.getSdmEncryptionLength() == null
							|| fileSettings.getSdmEncryptionLength().length != 3) {
						throw new UsageException(
								"Invalid Parameters! {Invalid Value for SDM Encryption Length Input}");
					}
					if (fileSettings.getSdmMacOffset() == null
							|| fileSettings.getSdmMacOffset().length != 3) {
						throw new UsageException(
								"Invalid Parameters! {Invalid Value for SDM MAC Offset}");
					}
				}
			}
			/* Validate sdmReadCounterLimit */
			if (fileSettings.isSDMReadCounterLimitEnabled()) {
				if (fileSettings.getSdmReadCounterLimit() == null
						|| fileSettings.getSdmReadCounterLimit().length != 3) {
					throw new UsageException(
							"Invalid Parameters! {Invalid Value for SDM Read Counter Limit}");
				}
			}
		}
	}

	/**
	 * Transaction identifier of the session.
	 */
	private byte[] transactionIdentifier;

	//MFP-LRP variables
	private byte[] secureSessionMasterKeyLRP;

	/**
	 * Starts at 0 in both constructors and changes only through incrementCommandCounter.
	 */
	private int commandCounter;

	private byte[] sessionENCKey;

	private IKeyData sessionENCKeyKeyData;

	private byte[] sessionMACKey;

	private IKeyData sessionMACKeyKeyData;

	// key number of the session
	private int keyNumber;

	/**
	 * Invokes the SecureSessionData constructor with parameter.
	 * 
	 * @param txnIdentifier the {@code byte[]}
	 * @param keyNumber the key number.
	 * 
	 * @exception UsageException <ul>
	 *                <li>{@link UsageException} Invalid transaction identifier
	 *                !!.</li>
	 *                </ul>
	 */
	SecureSessionData(final int keyNumber, final byte[] txnIdentifier) {
		// The identifier must be non-empty, and the array is stored as given, not copied.
		// keyNumber is not range-checked here.
		if (txnIdentifier == null || txnIdentifier.length == 0) {
			throw new UsageException("Invalid transaction identifier !!");
		}
		this.transactionIdentifier = txnIdentifier;
		this.commandCounter = 0;
		// This form starts with no LRP master key; setSecureSessionMasterKeyLRP can set one later.
		this.secureSessionMasterKeyLRP = null;
		this.keyNumber = keyNumber;
	}

	/**
	 * Invokes the SecureSessionData constructor with parameter.
	 * 
	 * @param transactionIdentifier the {@code byte[]}.
	 * @param masterKeyLRP A key-specific masterkey for the LRP secure messaging
	 *            mode
	 * @param keyNumber the key number.
	 */
	SecureSessionData(final int keyNumber, final byte[] transactionIdentifier,
			final byte[] masterKeyLRP) {
		if (transactionIdentifier == null || transactionIdentifier.length == 0) {
			throw new UsageException("Invalid transaction identifier !!");
		}
		this.transactionIdentifier = transactionIdentifier;
		this.commandCounter = 0;
		// masterKeyLRP may be null; it is stored without a check.
		this.secureSessionMasterKeyLRP = masterKeyLRP;
		this.keyNumber = keyNumber;
	}

	/**
	 * Set the Session Master key.
	 * 
	 * @param masterKeyLRP the session {@code masterKey} to set.
	 */
	public final void setSecureSessionMasterKeyLRP(byte[] masterKeyLRP) {
		this.secureSessionMasterKeyLRP = masterKeyLRP;
	}

	/**
	 * @return Represents the {@link IKeyData} for session ENC Key.
	 */
	final IKeyData getSessionENCKeyKeyData() {
		return sessionENCKeyKeyData;
	}

	/**
	 * @return Represents the {@link IKeyData} for session MAC Key.
	 */
	final IKeyData getSessionMACKeyKeyData() {
		return sessionMACKeyKeyData;
	}

	/**
	 * Stores copies of the session keys and their key data.
	 * 
	 * @param crm the {@link ICryptoGram} used to build the key data
	 * @param sessionENCKey the {@code byte[]}
	 * @param sessionMACKey the {@code byte[]}
	 */
	final void deriveSessionKeys(ICryptoGram crm, byte[] sessionENCKey, byte[] sessionMACKey) {
		// Copies are taken so later changes to the caller's arrays do not alter the session keys.
		// A null sessionENCKey throws before any field changes. A null sessionMACKey throws after
		// the ENC key has already been replaced.
		this.sessionENCKey = sessionENCKey.clone();
		this.sessionMACKey = sessionMACKey.clone();
		// Key data is built from the stored copies, so it matches the bytes held in this object.
		this.sessionENCKeyKeyData = crm.getKeyInfo(this.sessionENCKey);
		this.sessionMACKeyKeyData = crm.getKeyInfo(this.sessionMACKey);
	}

	/**
	 * @return {@code transactionIdentifier}
	 */
	final byte[] getTransactionIdentifier() {
		// Returns the stored array itself, so changes made by the caller affect this session.
		return transactionIdentifier;
	}

	@Override
	public final String toString() {
		// The transaction identifier is printed as hex. Both session keys and the LRP master key
		// are shown only as present or null. keyNumber is left out.
		return "MFPSecureSessionData{" + "transactionIdentifier="
				+ CustomModules.getUtility().byteToHexString(transactionIdentifier)
				+ ", secureSessionMasterKeyLRP="
				+ (secureSessionMasterKeyLRP == null ? "null" : "<hidden>")
				+ ", commandCounter=" + commandCounter + ", sessionENCKey="
				+ (sessionENCKey == null ? "null" : "<hidden>")
				+ ", sessionENCKeyKeyData=" + sessionENCKeyKeyData + ", sessionMACKey="
				+ (sessionMACKey == null ? "null" : "<hidden>")
				+ ", sessionMACKeyKeyData=" + sessionMACKeyKeyData + '}';
	}

	/**
	 * @return {@code commandCounter}
	 */
	final int getCommandCounter() {
		return commandCounter;
	}

	/**
	 * Increase the {@code commandCounter} value
	 */
	final void incrementCommandCounter() {
		// No bound is applied; past Integer.MAX_VALUE the int wraps to negative.
		this.commandCounter++;
	}

	final byte[] getSecureSessionMasterKeyLRP() {
		return secureSessionMasterKeyLRP;
	}

	public final int getKeyNumber() {
		return keyNumber;
	}
}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Adds secure-messaging state: a command counter and transaction identifier that go into every MAC
 * input, and record-file commands that change their file number when authenticated in mode 0x01.
 */
public class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

	/**
	 * When this is 0x01 and currentKeyNo is not 0, record-file commands set bit 7 of the file
	 * number.
	 */
	private int authenticatedMode = 0;
	private boolean secureMessaging = false;
	private byte[] transactionId = null;
	/**
	 * Goes into each secure-messaging MAC input as 2 bytes next to transactionId.
	 */
	private int commandCounter = 0;
	private byte[] cachedIv = null;
	private byte[] sessionKeyEnc = null;
	private byte[] sessionKeyMac = null;

	private int pendingCommandLength = 0;

	/**
	 * Maps native command codes when the card version is below the legacy version.
	 */
	@Override
	final byte mapByte(byte b) {
		// Below legacyVersion, 0xBB, 0xBD, 0xDB, 0x3B and 0x3D map to 0xAB, 0xAD, 0xBA, 0x8B and
		// 0x8D; other codes pass through unchanged.
		if (currentVersion < legacyVersion) {
			switch (b) {
			case (byte) 0xBB:
				return (byte) 0xAB;
			case (byte) 0xBD:
				return (byte) 0xAD;
			case (byte) 0xDB:
				return (byte) 0xBA;
			case (byte) 0x3B:
				return (byte) 0x8B;
			case (byte) 0x3D:
				return (byte) 0x8D;
			default:
				return b;
			}
		} else {
			return super.mapByte(b);
		}
	}

	@Override
	public final void clearRecordFile(int fileNo) throws IOException,
			DESFireException {
		int savedFileNo = fileNo;
		// File 5 becomes (byte) 0x85, so the int is negative. The TMI below uses the same changed
		// number, so it matches what was sent.
		if (currentKeyNo != 0 && authenticatedMode == 0x01)
			fileNo = (byte) (savedFileNo | 0x80);
		super.clearRecordFile(fileNo);
		// TMI is collected only if the card command returned without throwing.
		byte[] calculatedTMI = padData(new byte[] { (byte) 0xEB, (byte) fileNo }, 0);
		TMIUtils.collectTMI(calculatedTMI);
	}

	@Override
	public final void clearRecordFile(int fileNo, CommunicationType commOption)
			throws IOException, DESFireException {
		int savedFileNo = fileNo;
		if (currentKeyNo != 0 && authenticatedMode == 0x01)
			fileNo = (byte) (savedFileNo | 0x80);
		super.clearRecordFile(fileNo, commOption);
		byte[] calculatedTMI = padData(new byte[] { (byte) 0xEB, (byte) fileNo }, 0);
		TMIUtils.collectTMI(calculatedTMI);
	}

	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data, CommunicationType commOption)
			throws IOException, DESFireException {
		int savedFileNo = fileNo;

		if (currentKeyNo != 0 && authenticatedMode == 0x01)
			fileNo = (byte) (savedFileNo | 0x80);

		// The card command runs first, so a failed write adds nothing to the TMI.
		super.writeRecord(fileNo, offset, data, commOption);
		// Offset and length as 3-byte little-endian values.
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			// Little-endian: offset 0x012345 gives 45 23 01. Bits above 24 are dropped.
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		byte[] ber = CustomModules.getUtility().append(
				new byte[][] { new byte[] { mapByte((byte) 0x3B), (byte) fileNo },
						offsetBytes,
						lengthBytes });
		// The header is padded on its own before the data is appended, then the whole buffer is
		// padded again.
		ber = padData(ber, 0);
		byte[] calculatedTMI = CustomModules.getUtility().append(
				new byte[][] { ber, data });
		calculatedTMI = padData(calculatedTMI, 0);
		TMIUtils.collectTMI(calculatedTMI);
	}

	/**
	 * Writes data to a record file.
	 */
	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data) throws IOException, DESFireException {

		int savedFileNo = fileNo;
		if(currentKeyNo != 0 && authenticatedMode == 0x01)
			fileNo = (byte)(savedFileNo | 0x80);

		super.writeRecord(fileNo, offset, data);

		// Offset and length as 3-byte little-endian values.
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		byte[] ber = CustomModules.getUtility().append(new byte[][] { new byte[] { mapByte((byte) 0x3B), (byte) fileNo }, offsetBytes,
				lengthBytes });
		ber = padData(ber, 0);
		byte[] calculatedTMI = CustomModules.getUtility().append(new byte[][] { ber, data });
		calculatedTMI = padData(calculatedTMI, 0);
		TMIUtils.collectTMI(calculatedTMI);
	}


	/**
	 * Select DF by DF name.
	 */
	public final void isoSelectDFByName(String dfName) throws IOException,
			DESFireException {
		try {
			if (secureMessaging)
				throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
			if (commandSet != CommandSet.ISO)
				throw new DESFireException(decodeString(encodedTable[42], (byte) -encodedTable[867], 870), 2);
			if (dfName == null)
				throw new NullPointerException(decodeString(encodedTable[209], (byte) -encodedTable[867], 2726));
			if (dfName.length() > 16)
				throw new DESFireException(decodeString(encodedTable[98], (byte) -encodedTable[867], 670), 2);

			// ber[0] stays 0. The header is A4 04 0C, then Lc set to the name's character count.
			byte[] ber = new byte[5];
			ber[1] = (byte) 0xA4;
			ber[2] = (byte) 0x04;
			ber[3] = (byte) 0x0C;
			ber[4] = (byte) dfName.length();
			ber = CustomModules.getUtility().append(new byte[][] { ber, dfName.getBytes() });
			checkResponse(reader.getTransceive().apduExchange(ber));
			// Set only after the response check returns, so a failed select leaves the key number
			// as it was.
			currentKeyNo = -1;
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[1818], (byte) -encodedTable[867], 2844));
		} catch (ArrayIndexOutOfBoundsException e) {
			// A bad index while building the command surfaces as a DESFireException with code 0.
			throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
		}
	}


	private byte[] computeMac(byte[] buffer) throws GeneralSecurityException {
		if (secureMessaging) {
			byte[] cmac = calculateMacByType(buffer);
			// Keep the odd-indexed bytes of the CMAC.
			int m32Index = 1;
			int temp = 0;
			// Compacting in place is sound because the write index always trails the read index.
			// Bytes 1,3,...,15 end up at 0..7, so cmac needs at least 16 bytes.
			while (m32Index < 16) {
				cmac[temp] = cmac[m32Index];
				m32Index += 2;
				temp++;
			}

			return Arrays.copyOfRange(cmac, 0, 8);
		} else {
			byte[] cmac = calculateMacByType(buffer);

			// Outside secure messaging only AES MACs are cut to 8 bytes. Native and ISO MACs are
			// returned whole.
			if (authType == AuthType.AES)
				cmac = Arrays.copyOfRange(cmac, 0, 8);
			return cmac;
		}
	}

	private byte[] calculateMacByType(byte[] buffer) throws GeneralSecurityException {
		byte[] cmac = null;
		switch (authType) {
		case Native:
			cmac = nativeMac(buffer);
			break;
		case ISO:
			cmac = isoMac(buffer);
			break;
		case AES:
			if (secureMessaging) {
				// Side effect: the shared iv field is reset to 16 zero bytes whenever a
				// secure-messaging AES MAC is computed.
				iv = new byte[16];
				Arrays.fill(iv, (byte) 0);
				cmac = cipher.getCMAC(cachedIv, buffer);
			} else
				cmac = cipher.getCMAC(sessionKey, buffer, iv);

			break;
		}
		// Stays null for an authType not listed above.
		return cmac;
	}

	/**
	 * Computes the MAC of a command.
	 */
	@Override
	final byte[] buildSecureCommand(ApduCommand command)
			throws GeneralSecurityException {

		byte[] cmac = null;
		byte[] savedData = command.trailer;

		switch (authType) {
		case Native:
			break;
		case ISO:
			break;
		case AES:
			if (secureMessaging) {
				byte[] commandPayload = null;
				if (command.commandSet == CommandSet.Native) {
					// Native command behavior in secure messaging.
					if ((command.payload.length == 1 && command.trailer == null)) {
						commandPayload = CustomModules.getUtility().append(command.getPrefix(), new byte[][] {
								CustomModules.getUtility().intToBytes(commandCounter, 2), transactionId });
					} else {
						commandPayload = CustomModules.getUtility().append(
								command.getPrefix(),
								new byte[][] {
										CustomModules.getUtility().intToBytes(commandCounter, 2),
										transactionId,
										Arrays.copyOfRange(command.payload, 1,
												command.payload.length),
										command.trailer });
					}
					reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331),
							decodeString(encodedTable[143], encodedTable[83], 1458) +
									commandPayload.length + decodeString(encodedTable[19], encodedTable[19], (short) encodedTable[1818]) + CustomModules.getUtility()
											.dumpBytes(commandPayload));
					cmac = computeMac(commandPayload);
				} else {
					// ISO command behavior in secure messaging.
					if (command.payload.length > 5
							&& command.commandSet == CommandSet.ISO) {
						byte[] mData = Arrays.copyOfRange(
								command.payload, 5, command.payload.length);

						commandPayload = CustomModules.getUtility().append(
								command.getPrefix(),
								new byte[][] {
										CustomModules.getUtility().intToBytes(commandCounter, 2),
										transactionId,
										mData, command.trailer });
						cmac = computeMac(commandPayload);
					} else if (command.payload.length <= 5
							&& command.commandSet == CommandSet.ISO) {
						commandPayload = CustomModules.getUtility().append(
								command.getPrefix(),
								new byte[][] {
										CustomModules.getUtility().intToBytes(commandCounter, 2),
										transactionId, command.trailer });

						cmac = computeMac(commandPayload);
					}
				}
				command.trailer = savedData;
				return cmac;
			}
		}
		// Native and ISO authentication, and AES without secure messaging, use the parent's MAC.
		return super.buildSecureCommand(command);
	}

	/**
	 * Verify MAC in response
	 */
	@Override
	final boolean verifyMac(DESFireResponse response)
			throws GeneralSecurityException {
		if (response == null)
			return false;

		switch (authType) {
		case Native:
			break;
		case ISO:
			break;
		case AES:
			// Under AES any response shorter than 8 bytes fails, with or without secure messaging.
			if (response.responseData.length < 8)
				return false;

			byte[] cmac = null;
			if (secureMessaging) {
				byte[] receivedMac = Arrays.copyOfRange(response.responseData,
						response.responseData.length - 8,
						response.responseData.length);
				// MAC input is status byte, counter, transactionId, then the response without its
				// last 8 bytes.
				byte[] buffer = CustomModules.getUtility().append(
						response.statusLow,
						new byte[][] {
								CustomModules.getUtility().intToBytes(commandCounter, 2),
								transactionId,
								Arrays.copyOfRange(response.responseData, 0,
										response.responseData.length - 8) });
				cmac = computeMac(buffer);
				if (!Arrays.equals(cmac, receivedMac)) {
					return false;
				} else {
					// The MAC is stripped only after it matches. A mismatch leaves responseData
					// untouched.
					response.responseData = Arrays.copyOfRange(
							response.responseData, 0, response.responseData.length
									- cmac.length);
				}
				return true;
			}
		}
		return super.verifyMac(response);
	}

	/**
	 * Add padding and Command MAC
	 */
	@Override
	final void prepareSecureCommand(ApduCommand command)
			throws DESFireException {
		// ISO commands whose first byte is not 0x90 pass through without padding or MAC.
		if(command.commandSet == CommandSet.ISO && command.payload[0] != (byte) 0x90){
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[39], encodedTable[457], 3378));
			return;
		}
		else if (command.trailer == null) {
			// A null or empty trailer always returns before the parent is called, so such commands
			// get no padding or MAC here.
			if (command.payload == null) {
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
				return;
			}
			if (command.payload.length == 0) {
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
				return;
			}
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
			return;
		}
		if (command.trailer.length == 0) {
			if (command.payload == null) {
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
				return;
			}
			if (command.payload.length == 0) {
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
				return;
			}
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), decodeString(encodedTable[78], encodedTable[626], 1817));
			return;
		}
		switch (authType) {
		case Native:
			break;
		case ISO:
			break;
		case AES:
			if (secureMessaging) {
				// Order matters: the trailer is padded, then enciphered, and the MAC is computed
				// over the ciphertext.
				command.trailer = prepareData(command.trailer, 0);
				command.trailer = encipherData(command.trailer);
				try {
					command.securedData = buildSecureCommand(command);
				} catch (GeneralSecurityException gex) {
					// On failure the error is only logged. securedData keeps its prior value and
					// the parent still runs.
					reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331), gex.getMessage(), gex);
				}
			}
		}
		super.prepareSecureCommand(command);
	}

	/**
	 * Read data from cyclic file.
	 */
	@Override
	public byte[] isoReadRecords(byte fileNo, byte index, int size)
			throws IOException, DESFireException {
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		return super.isoReadRecords(fileNo, index, size);
	}

	/**
	 * Append record data to a cyclic file.
	 */
	@Override
	public void isoAppendRecord(byte fileNo, byte recordSize, byte[] data)
			throws IOException, DESFireException {
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		super.isoAppendRecord(fileNo, recordSize, data);
	}

	/**
	 * Resets the authentication state to its defaults.
	 */
	public final void resetAuthentication() {
		// This sets 0, whereas a successful isoSelectDFByName sets -1.
		currentKeyNo = 0;
		pendingCommandLength = 0;
		authenticatedMode = 0;
		authType = AuthType.Native;
		authSlot = 0;
		iv = null;
		ivReady = false;
		sessionKey = null;
		commandSet = CommandSet.Native;
		secureMessaging = false;
		commandCounter = 0;
		transactionId = null;
		cachedIv = null;
		sessionKeyEnc = null;
		sessionKeyMac = null;

	}

	/**
	 * Select file by file name (ISO Command).
	 */
	@Override
	public final void isoSelectFile(byte[] fileName, byte offset)
			throws IOException, DESFireException {
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		super.isoSelectFile(fileName, offset);
	}

	/**
	 * Select DF by file id (ISO Command).
	 */
	@Override
	public final void isoSelectFileEFunderDF(byte[] fileID) throws IOException,
			DESFireException {
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		super.isoSelectFileEFunderDF(fileID);
	}

	/**
	 * Select Master File (ISO command).
	 */
	@Override
	public final void isoSelectMasterFile() throws IOException,
			DESFireException {
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		super.isoSelectMasterFile();
	}

	/**
	 * Read from an Elementary File (ISO command).
	 *
	 * @return data from standard file or backup file.
	 */
	@Override
	public final byte[] isoReadBinary(int offset, int length)
			throws IOException, DESFireException {
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		return super.isoReadBinary(offset, length);
	}

	@Override
	public byte[] isoReadBinary(byte[] sfidMode, int offset, int length)
			throws IOException, DESFireException {
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);

		return super.isoReadBinary(sfidMode, offset, length);
	}

	/**
	 * Write data to an Elementary File.
	 */
	@Override
	public final void isoUpdateBinary(byte[] sfid, int offset, byte[] data)
			throws IOException, DESFireException {
		if (secureMessaging)
			throw new DESFireException(decodeString(encodedTable[999], (byte) -encodedTable[542], (short) ((byte) -encodedTable[542] | 0x112)), 2);
		super.isoUpdateBinary(sfid, offset, data);
	}

}

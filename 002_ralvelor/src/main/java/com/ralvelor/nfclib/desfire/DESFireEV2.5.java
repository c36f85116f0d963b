package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Extends DESFireEV1 so that, with a nonzero securityLevel and authenticatedMode 1, every file and
 * value operation sends its file number with bit 7 set. After each call returns, it passes that
 * operation's TMI record to TMIUtils.collectTMI.
 */
public class DESFireEV2 extends DESFireEV1 implements IDESFireEV2{

	private byte[] transactionIdentifier = null; 
	/**
	 * Only the value 1 switches the overrides below to file numbers with bit 7 set.
	 */
	private int authenticatedMode = 0;
	
	/**
	 * Chooses which MAC input authenticateEV2 builds: true uses the counter and
	 * transactionIdentifier, false uses the non-Native branch.
	 */
	private boolean securedMode = false;
	
	/**
	 * Turned into counter bytes at the front of the secured-mode MAC input.
	 */
	private int ivSix = 0;
	
	/**
	 * Sends the first part under command code 0xC9 as plain frames. It then sends encRndB followed
	 * by rndA as a chained 0xAF frame, adding PdcAccessInfoMacData when securedMode produced one.
	 */
	private void authenticateEV2(byte[] cmdPart1, byte[] cmdPart2, byte authScheme, 
			byte[] idSession, byte capabilities, byte pdCap2, byte pcdCap2, byte[] cmdParams,
			byte[] encRndB, byte[] rndA) throws DESFireException, IOException, GeneralSecurityException {
		
		byte[] command;
		
		// the third capability byte is only sent when bit 4 of the second one is set
		if (cmdParams != null) {
			if ((pdCap2 & 0x10) != 0) {
				command = CustomModules.getUtility().append(new byte[][] {cmdPart1, cmdPart2, new byte[] {authScheme}, idSession, new byte[]{capabilities, pdCap2, pcdCap2}, cmdParams});
			} else {
				command = CustomModules.getUtility().append(new byte[][] {cmdPart1, cmdPart2, new byte[] {authScheme}, idSession, new byte[]{capabilities, pdCap2}, cmdParams});						
			}	
		} else {
			if ((pdCap2 & 0x10) != 0) {
				command = CustomModules.getUtility().append(new byte[][] {cmdPart1, cmdPart2, new byte[] {authScheme}, idSession, new byte[]{capabilities, pdCap2, pcdCap2}});
			} else {
				command = CustomModules.getUtility().append(new byte[][] {cmdPart1, cmdPart2, new byte[] {authScheme}, idSession, new byte[]{capabilities, pdCap2}});						
			}
		}		
		
		// prefix the command code, only for logging
		final byte[] request = CustomModules.getUtility().append((byte) 0xC9, command);
		context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
				decryptString((byte) ENCODED_STRINGS[457], (byte) ENCODED_STRINGS[48], 725) + request.length
				+ decryptString((byte) ENCODED_STRINGS[19], (byte) ENCODED_STRINGS[19], (short) ENCODED_STRINGS[1818])
				+ CustomModules.getUtility().dumpBytes(request));
		// The first part is always sent plain, whatever the current session's communication type.
		ApduCommand cmd = new ApduCommand((byte) 0xC9, command, CommunicationType.Plain, getCommandSet());
		DESFireResponse resp = new DESFireResponse(CommunicationType.Plain, getCommandSet());
		// send every frame of the command
		while (cmd.hasNextFrame) {
			resp.addFrame(context.getTransceive().apduExchange(cmd.toBytes()));
		}
		resp.processFrames();
		context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
				decryptString((byte) ENCODED_STRINGS[1214], (byte) ENCODED_STRINGS[48], 1155) + CustomModules.getUtility().dumpBytes(resp.responseData));
		
		// Order matters, since both the MAC input and the second frame expect encRndB before rndA.
		byte[] encRndAandRndBandRndAprime = CustomModules.getUtility().append(new byte[][] {encRndB, rndA});
		context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
				decryptString((byte) ENCODED_STRINGS[27], (byte) ENCODED_STRINGS[48], (short) ((byte) ENCODED_STRINGS[48] | 0xe48)) + encRndAandRndBandRndAprime.length
				+ decryptString((byte) ENCODED_STRINGS[19], (byte) ENCODED_STRINGS[19], (short) ENCODED_STRINGS[1818])
				+ CustomModules.getUtility().dumpBytes(encRndAandRndBandRndAprime));
		
		byte[] PdcAccessInfoMacData = null;

		if (securedMode) {
			// Secured-mode MAC input is 0xC9, the ivSix counter bytes, transactionIdentifier, the
			// first-part command, then the random data.
			byte[] enrRndResult = CustomModules.getUtility().append((byte) 0xC9, new byte[][] {getCmdCounterBytes(ivSix, 2), transactionIdentifier, command, encRndAandRndBandRndAprime});
			context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
					decryptString((byte) -ENCODED_STRINGS[600], (byte) ENCODED_STRINGS[48], 2293) + enrRndResult.length
					+ decryptString((byte) ENCODED_STRINGS[19], (byte) ENCODED_STRINGS[19], (short) ENCODED_STRINGS[1818])
					+ CustomModules.getUtility().dumpBytes(enrRndResult));
			// A failing computeMac is only logged at DEBUG level and not rethrown, so
			// authentication goes on to the second frame.
			try {
				PdcAccessInfoMacData = computeMac(enrRndResult);
				context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
						decryptString((byte) ENCODED_STRINGS[42], (byte) ENCODED_STRINGS[48], (short) ((byte) ENCODED_STRINGS[48] | 0xb94)) + PdcAccessInfoMacData.length
						+ decryptString((byte) ENCODED_STRINGS[19], (byte) ENCODED_STRINGS[19], (short) ENCODED_STRINGS[1818])
						+ CustomModules.getUtility().dumpBytes(PdcAccessInfoMacData));
			} catch (GeneralSecurityException e) {
				context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331), e.getMessage(), e);
			}
		} else if (authType != AuthType.Native) {
			// This MAC input has no counter or transactionIdentifier. The result is kept in
			// lastMac and not added to the second frame.
			byte[] macInput = CustomModules.getUtility().append((byte) 0xC9, new byte[][] {command, encRndAandRndBandRndAprime});
			context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
					decryptString((byte) -ENCODED_STRINGS[600], (byte) ENCODED_STRINGS[48], 2293) + macInput.length
					+ decryptString((byte) ENCODED_STRINGS[19], (byte) ENCODED_STRINGS[19], (short) ENCODED_STRINGS[1818])
					+ CustomModules.getUtility().dumpBytes(macInput));
			lastMac = calculateMacByType(macInput);
		}

		// PdcAccessInfoMacData stays null unless securedMode is set and computeMac succeeded.
		byte[] encCmd2AndData = CustomModules.getUtility().append(new byte[][] {encRndAandRndBandRndAprime, PdcAccessInfoMacData});

		// second part of the authentication, sent as an additional frame
		ApduCommand cmd2 = new ApduCommand((byte) 0xAF, encCmd2AndData, CommunicationType.MACed, commandSet);
		// Marks the frame as a continuation, so it goes out under 0xAF instead of opening a new
		// command.
		cmd2.chained = true;
		final DESFireResponse result2 = new DESFireResponse(CommunicationType.Plain, commandSet);

		transceiveChained(cmd2, result2);

		result2.processFrames();
		context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
				decryptString((byte) ENCODED_STRINGS[170], (byte) ENCODED_STRINGS[130], (short) ((byte) ENCODED_STRINGS[130] | 0x408)));
		
	}
	
	
	/**
	 * Overriding base class method to set the high bit of the file-no when
	 * authenticated in mode 1, and to collect the TMI.
	 */
	@Override
	public final byte[] readData(int fileNo, int offset, int len) throws IOException, DESFireException {
		 
		// (byte) sign-extends back into the int. For example, fileNo 3 becomes 0x83, which is held
		// as -125, and (byte)_FILENo gives 0x83 again in the TMI.
		int _FILENo = fileNo;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo = (byte) (fileNo | 0x80);
		} 
		
		/*TMI Specific*/
		final byte[] response = super.readData(_FILENo, offset, len);
		// TMI header is the mapped command byte plus the file number as sent, including bit 7. It
		// is collected only if super.readData returned without throwing.
		final byte[] tmi = new byte[] {mapByte((byte)0xBD), (byte)_FILENo};
		// Offset is written little-endian in 3 bytes, and bits above 24 are dropped. For example,
		// offset 0x012345 gives 45 23 01.
		final byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		final byte[] lenBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lenBytes[i] = (byte) (len >> (i << 3));
		}
		// The header is padded on its own before the response is appended, and the combined buffer
		// is padded again.
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, lenBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, response}), 0));
		/*TMI Specific*/
	    
		return response;
	}
    
	/**
	 * Overriding base class method to set the high bit of the file-no when
	 * authenticated in mode 1, and to collect the TMI.
	 */
	@Override
	public final byte[] readData(int fileNo, final int offset, final int len, CommunicationType communicationSettings)
			throws IOException, DESFireException {
		
		int _FILENo = fileNo;

		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileNo | 0x80);
		}
		/*TMI Specific*/
		final byte[] response = super.readData(_FILENo, offset, len,communicationSettings);
		final byte[] tmi = new byte[] {mapByte((byte)0xBD), (byte)_FILENo};
		final byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		final byte[] lenBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lenBytes[i] = (byte) (len >> (i << 3));
		}
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, lenBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, response}), 0));
		/*TMI Specific*/
	    return response;
	}

	@Override
	public final void writeData(int fileNo, final int offset, final byte[] data, CommunicationType communicationSettings)
			throws IOException, DESFireException {
		int _FILENo = fileNo;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileNo | 0x80);
		}
		
		super.writeData(_FILENo, offset, data, communicationSettings);
		/*TMI Specific*/
		final byte[] tmi = new byte[] {mapByte((byte)0x3D), (byte)_FILENo};
		final byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		// Length comes from the array itself, so it always matches the bytes appended below.
		final int length = data.length;
		final byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, lengthBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, data}), 0));
		/*TMI Specific*/
	}

	@Override
	public final void writeData(int fileNo, final int offset, final byte[] data) throws IOException, DESFireException {
		int _FILENo = fileNo;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileNo | 0x80);
		}
		
		super.writeData(_FILENo, offset, data);
		/*TMI Specific*/
		final byte[] tmi = new byte[] {mapByte((byte)0x3D), (byte)_FILENo};
		final byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		final int length = data.length;
		final byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, lengthBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, data}), 0));
		/*TMI Specific*/
		context.getLogger().log(ILogger.LogLevel.DEBUG, decryptString((byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[1563], 3331),
				decryptString((byte) ENCODED_STRINGS[616], (byte) -ENCODED_STRINGS[1457], 1045));
	}

	@Override
	public final int getValue(int fileNo) throws IOException, DESFireException {
		int _FILENo = fileNo;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileNo | 0x80);
		}
		final int response = super.getValue(_FILENo);
		// The value commands put 0x6C, 0x0C, 0xDC and 0x1C in the TMI as they are, without
		// mapByte.
		final byte[] tmi = new byte[] {(byte)0x6C,(byte)_FILENo};
		// The value is stored little-endian in 4 bytes, two's complement for negatives. For
		// example, 1000 gives E8 03 00 00.
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (response >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
		return response;
	}

	@Override
	public final int getValue(int fileNo, CommunicationType communicationSettings) throws IOException, DESFireException {
		int _FILENo = fileNo;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileNo | 0x80);
		}
		final int response = super.getValue(_FILENo, communicationSettings);
		final byte[] tmi = new byte[] {(byte)0x6C,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (response >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
		return response;
	}

	@Override
	public final void credit(int fileno, int value) throws IOException, DESFireException {
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.credit(_FILENo, value);
		// The record holds the requested amount, because the card returns no value here.
		final byte[] tmi = new byte[] {(byte)0x0C,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}
	
	@Override
	public final void credit(int fileno, int value, CommunicationType communicationSettings) throws IOException, DESFireException {
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.credit(_FILENo, value, communicationSettings);
		final byte[] tmi = new byte[] {(byte)0x0C,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}

		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}
	
	@Override
	public final void debit(int fileno, int value, CommunicationType communicationSettings) throws IOException, DESFireException {
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.debit(_FILENo, value, communicationSettings);
		final byte[] tmi = new byte[] {(byte)0xDC,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}
	
	@Override
	public final void debit(int fileno, int value) throws IOException, DESFireException {
		int _FILENo = fileno;

		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.debit(_FILENo, value);
		final byte[] tmi = new byte[] {(byte)0xDC,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}
	@Override
	public final void limitedCredit(int fileno, int value, CommunicationType communicationSettings)
			throws IOException, DESFireException {
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.limitedCredit(_FILENo, value, communicationSettings);
		final byte[] tmi = new byte[] {(byte)0x1C,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}

	@Override
	public final void limitedCredit(int fileno, int value) throws IOException, DESFireException {
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		super.limitedCredit(_FILENo, value);
		final byte[] tmi = new byte[] {(byte)0x1C,(byte)_FILENo};
		final byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (value >> (i << 3));
		}
				
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmi, valueBytes}), 0));
	}
	
	@Override
	public byte[] readRecords(int fileno, final int recordOffset, final int numRecords,
			final int sizeOfRecord,CommunicationType communicationSettings, final int accessRights) throws IOException, DESFireException {
		
		int numrecord=numRecords;
		int _FILENo = fileno;
		
		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}
		
		final byte[] response=super.readRecords(_FILENo, recordOffset, numRecords, sizeOfRecord,communicationSettings,accessRights);
		final byte[] tmi = new byte[] {mapByte((byte)0xBB),(byte)fileno};
		// With numRecords 0, the count is taken from the reply. For example, 96 bytes at
		// sizeOfRecord 32 gives 3. sizeOfRecord must then be nonzero, or the division throws
		// ArithmeticException.
		if(numRecords==0){
			numrecord=response.length/sizeOfRecord;
		}
		final byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (recordOffset >> (i << 3));
		}
		final byte[] countBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			countBytes[i] = (byte) (numrecord >> (i << 3));
		}
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, countBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, response}), 0));

		return response;
	}
	@Override
	public final byte[] readRecords(final int fileno, final int recordOffset, final int numRecords) throws IOException, DESFireException {
		int _FILENo = fileno;

		if (securityLevel != 0 && authenticatedMode == 1) {
			_FILENo =  (byte)(fileno | 0x80);
		}

		final byte[] response=super.readRecords(_FILENo, recordOffset, numRecords);
		// The count written is numRecords exactly as given, even when it is 0.
		final byte[] tmi = new byte[] {mapByte((byte)0xBB),(byte)_FILENo};
		final byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (recordOffset >> (i << 3));
		}
		final byte[] countBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			countBytes[i] = (byte) (numRecords >> (i << 3));
		}
		final byte[] tmiPlain = padData(CustomModules.getUtility().append(new byte[][] {tmi, offsetBytes, countBytes}), 0);
		TMIUtils.collectTMI(padData(CustomModules.getUtility().append(new byte[][] {tmiPlain, response}), 0));
		return response;
	}
    	
}

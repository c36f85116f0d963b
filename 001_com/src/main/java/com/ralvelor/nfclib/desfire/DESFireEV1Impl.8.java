package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

class DESFireEV1Impl implements IDESFireEV1{
	byte defaultLength = 64;
	byte aesKeyFlag = (byte)0x80;
	
	
	ICryptoGram aesCrypto, aesCbcCrypto, cryptoGramDes;
	IUtility utility;
	CustomModules customModules;

	static final class AuthState {
		boolean found = false;
		int appId;
		int fileId;
	}

	private AuthState authState = null;

	/*Find the application that holds the CC file*/
	private AuthState locateNdefFile() {
		// The result is cached, and the card is scanned again only when no earlier scan found the
		// NDEF file. The return value is never null. When nothing is found, appId stays 0, so
		// callers then select application 0.
		if(authState == null || !authState.found) {
			authState = new AuthState();
			List<Integer> list = new ArrayList<Integer>();
			try {
				int[] appid = getApplicationIDs();
				for (int i = 1; i<appid.length; i++) {
					if (i%3 ==0) {
						int [] nAid= Arrays.copyOfRange(appid, i-3, i);
						int invertedVal = utility.bytesToInt(new byte [] {(byte)nAid[0], (byte)nAid[1], (byte)nAid[2]});
						list.add(invertedVal);
					}
				}
				// Every application is visited. The break leaves only the inner loop, so if
				// several applications hold the CC file ID, the last one wins.
				for (int i : appid) {
					selectApplication(i);
					// The CC file ID is turned into an int once and compared against each ISO file
					// ID of the selected application.
					int iso = utility.bytesToInt(utility.reverseBytes(ccFileId));
					int [] iso_fid = getISOFileIDs();
					byte[] fileId = getFileIDs();
					for(int j=0;j< iso_fid.length;j++){
						if(iso == iso_fid[j]) {
							authState.appId = i;
							// This relies on getISOFileIDs and getFileIDs listing files in the
							// same order, so index j names the same file in both.
							authState.fileId = fileId[j];
							authState.found = true;
							break;
						}
					}
				}
			} catch (NxpNfcLibException e) {
				// A card error stops the scan and is only logged. Whatever state was reached is
				// returned, possibly with found still false.
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", e.getMessage(), e);
			}
		}
		return  authState;
	}
		
	/*NDEF specific*/
	private static final byte[] emptyBytes = {(byte)0xD2,0x76,00,00,(byte)0x85,01,01};
	private static final byte[] proprietaryFileId = {(byte)0xE1, 0x10};
	private static final byte[] ccFileId = {(byte)0xE1,0x03};
	private ProtocolDetails protocolDetails =null; 
	/**
	 * Returns a random 24-bit value not in the list built from the card's application IDs. nextInt
	 * has an exclusive bound, so results lie in 0 to 0xFFFFFE.
	 */
	private Integer findFreeApplicationId(){
		List<Integer> list = new ArrayList<Integer>();
		Random rand = new Random();
		try {
		int[] appid = getApplicationIDs();
		for (int i = 1; i<appid.length; i++) {
			if (i%3 ==0) {
				int [] nAid= Arrays.copyOfRange(appid, i-3, i);
				int invertedVal = utility.bytesToInt(new byte [] {(byte)nAid[0], (byte)nAid[1], (byte)nAid[2]});
				list.add(invertedVal);
			}
		}
		Integer newAIDVal = rand.nextInt(0xFFFFFF);
		while (list.contains(newAIDVal)) {
			newAIDVal = rand.nextInt(0xFFFFFF);
		}
		return newAIDVal;
		} catch (NxpNfcLibException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", e.getMessage(), e);
		}
		// If the ID list could not be read, the random value is returned without any collision
		// check.
		return rand.nextInt(0xFFFFFF);
    }
    private static final byte[] ndefFileId = {(byte)0xE1, 0x04};
	int maxFrameLength = 60;
	CardType cardType = CardType.UnknownCard;
	private boolean encryptionEnabled = false;
	int currentKeyNo = -1;
	boolean authenticated = false;

	@Override
	public void formatT4T(int iNDEFFileSize) {
		// Formats with the default authentication key and keeps the default application key,
		// because newKey is null.
		formatT4T(iNDEFFileSize,cryptoGramDes.getKeyInfo(DefaultKeys.DEFAULT_AUTH_KEY),null);
	}

	@Override
	public void formatT4T(int iNDEFFileSize, IKeyData authKey, byte[] newKey) {
		try {

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "formatT4T parameters:  iNDEFFileSize: "+iNDEFFileSize);

		// An already formatted card is left untouched and no error is raised.
		if (isT4T()) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Card is already NDEF formatted.");
			return;
		}

		
		/*Select the application (AID = 000000)*/
		selectApplication(0);
		
		/*Authenticate the application  : Authentication required to create application and file*/
		authenticateWithType(0x00,AuthType.Native,KeyType.TWO_KEY_THREEDES,authKey);
		
		/*Look for free application ID*/
		int newAid = findFreeApplicationId();
		
		/*Set application key settings*/
		EV1ApplicationKeySettings.Builder settingsBuilder = new EV1ApplicationKeySettings.Builder();
		
		settingsBuilder.setAuthenticationRequiredForDirectoryConfigurationData(true);
		settingsBuilder.setAuthenticationRequiredForFileManagement(true);
		settingsBuilder.setIsoFileIdentifierPresent(true);
		settingsBuilder.setMaxNumberOfApplicationKeys(2);
		settingsBuilder.setKeyTypeOfApplicationKeys(KeyType.TWO_KEY_THREEDES);
		
				
		EV1ApplicationKeySettings settings = settingsBuilder.build();
		
		/*Create application*/
		createApplication(utility.intToBytes(newAid,3), settings, utility.reverseBytes(proprietaryFileId), emptyBytes);
		
		/*Select the created application*/
		selectApplication(newAid);
		
		/*Get the default authentication key*/
		IKeyData defaultKeyInfo = cryptoGramDes.getKeyInfo(DefaultKeys.DEFAULT_AUTH_KEY);
		
		/*Authenticate the application*/
		authenticate(0x00,AuthType.Native,KeyType.TWO_KEY_THREEDES,defaultKeyInfo);
		
		// The CC file write access differs by branch: key 0 when a new key is set, 0x0E when the
		// default key stays.
		if (newKey != null) {
			/*Change the application authentication key as newKey*/
			changeKey(0x00,KeyType.TWO_KEY_THREEDES, DefaultKeys.DEFAULT_OLD_KEY, newKey, (byte)0x00);
			IKeyData newKeyInfo = cryptoGramDes.getKeyInfo(newKey);
			
			/*Re-authenticate the application with new key*/
			authenticate(0x00,AuthType.Native,KeyType.TWO_KEY_THREEDES,newKeyInfo);
			
			/*Create CC file*/
			createFile(1, utility.reverseBytes(ccFileId), new DESFireFile.StdDataFileSettings(CommunicationType.Plain,(byte)14,(byte)14,(byte)14,(byte)0,0x0F));
			
			/*Re-authenticate the application before creation of next file*/
			authenticate(0x00,AuthType.Native,KeyType.TWO_KEY_THREEDES,newKeyInfo);
		}else {
			/*Create CC file*/
			createFile(1, utility.reverseBytes(ccFileId), new DESFireFile.StdDataFileSettings(CommunicationType.Plain,(byte)14,(byte)14,(byte)14,(byte)0x0E,0x0F));
		}
		
		/*Find the free memory available for creation of NDEF data file*/
		if (iNDEFFileSize < 0) {
			// A negative size means the NDEF file takes all free memory the card reports.
			iNDEFFileSize = getFreeMemory();
		}
		
		/*******************************************************************
		 * Write to CC File -> 
		 * 
		 * 1. CC File Size = 0x000F
		 * 
		 * 2. Mapping Version = '20'
		 * 
		 * 3. MLe = '003B'
		 * 
		 * 4. MLc = '0034'; Maximum C-APDU size
		 * 
		 * 5. NDEF File Control TLV
		 * 					5.1 T field of the NDEF File Control TLV = '04'
		 * 					5.2 L field of the NDEF File Control TLV = '06'; The NDEF File Control TLV has a length of 6 bytes
		 * 					5.3 Value field of the NDEF file Control TLV = NDEF file identifier (E104)
		 * 					5.4 Maximum NDEF file size
		 * 					5.5 Read Access Condition = '00'
		 * 					5.6 Write Access Condition
		 ******************************************************************/
		byte[] ndefFileSize = utility.intToBytes(iNDEFFileSize, 2);	// Max. size of data file
		// This is 15 bytes, matching the CC length 0x000F. The NDEF file ID sits at offsets 9 and
		// 10, which is why the readers fetch 2 bytes at offset 9. Only the low two bytes of the
		// size are used.
		byte[] tbr = {0x00,0x0f, 0x20, 0x00, 0x3b,0x00,0x34,0x04, 0x06, ndefFileId[0], ndefFileId[1],
				ndefFileSize[1],ndefFileSize[0],0x00, 0x00};
		writeFileData(1, 0, tbr);
		
		/*Create NDEF Data File*/
		if (newKey != null) {
				createFile(2, utility.reverseBytes(ndefFileId), new DESFireFile.StdDataFileSettings(CommunicationType.Plain,(byte)14,(byte)14,(byte)14,(byte)0x00,iNDEFFileSize));
		}else {
				createFile(2, utility.reverseBytes(ndefFileId), new DESFireFile.StdDataFileSettings(CommunicationType.Plain,(byte)14,(byte)14,(byte)14,(byte)14,iNDEFFileSize));
		}

		/*Write NDEF file length as zero*/
		writeFileData(2, 0, new byte[]{0x00,0x00});
		
		/*Select the application (AID = 000000)*/
		selectApplication(0);	
		
		//the card is now T4T formatted
		encryptionEnabled = true;
		
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "formatT4T RESULT: SUCCESS");

	  } catch (ArrayIndexOutOfBoundsException e) {
		// Short card responses surface as index errors and are reported as an incomplete response.
		throw new InvalidResponseLengthException("Incomplete response");
	  }
	}

	void handleWriteNdefIsoMode(byte[] data, IKeyData keyDataInfo, KeyType keyType) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "handleWriteNDEFMessageInISOWrappedMode Begin");

		// The master file is selected first unless currentKeyNo is 0.
		if (currentKeyNo != 0x00) {
			/*Select MasterFile*/
			isoSelectMasterFile();
		}


		/*Select the application*/
		isoSelectFile(emptyBytes, (byte) 0x04);
		/*Select CC File*/
		isoSelectFileEFunderDF(utility.reverseBytes(ccFileId));
		/*Read NDEF file id*/
		byte[] cc_data = isoReadBinary(9, 2);
		if (cc_data!=null){
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","isoReadBinary RESULT:  "+utility.byteToHexString(cc_data));
			/*Select NDEF data file*/
			isoSelectFileEFunderDF(utility.reverseBytes(cc_data));

			if (keyDataInfo != null) {
				authenticateIso(0x00, keyType, keyDataInfo);
			}

			// For example, 120 bytes are written as 55 bytes at offset 0, 55 at offset 55 and the
			// last 10 at offset 110.
			final int MAX_CHUNK_SIZE = 55;
			int remaining = data.length;
			/*Write the data in chunks of at most 55 bytes*/
			if(remaining <= MAX_CHUNK_SIZE){
				// The data already starts with its 2-byte length, so it is written from offset 0.
				isoUpdateBinary(null, 0, data);
			} else {
				byte[] chunk = new byte[MAX_CHUNK_SIZE];
				int chunkIndex = 0;

				while (remaining > MAX_CHUNK_SIZE) {
					remaining -= MAX_CHUNK_SIZE;
					System.arraycopy(data, chunkIndex * MAX_CHUNK_SIZE, chunk, 0, MAX_CHUNK_SIZE);
					isoUpdateBinary(null, chunkIndex * MAX_CHUNK_SIZE, chunk);
					chunkIndex++;
				}

				byte[] finalChunk = new byte[remaining];
				System.arraycopy(data, chunkIndex * MAX_CHUNK_SIZE, finalChunk, 0, remaining);
				isoUpdateBinary(null, chunkIndex * MAX_CHUNK_SIZE, finalChunk);
			}

		} else{
			// Without CC data the NDEF file cannot be found, so nothing is written.
			throw new UsageException("Reading data from CC file is failed.");
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "handleWriteNDEFMessageInISOWrappedMode Success");
	}

	final void handleWriteNdefNativeMode(byte[] data, IKeyData keyDataInfo) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "handleWriteNDEFMessageInNativeMode Begin");

		if (currentKeyNo != 0x00) {
			/*Select the application (AID = 000000)*/
			selectApplication(0);
		}

		// If no NDEF application was found, appId is 0.
		selectApplication(locateNdefFile().appId);
		if (keyDataInfo != null) {
			authenticateWithType(0x00, AuthType.Native, KeyType.TWO_KEY_THREEDES, keyDataInfo);
		}
		// File 2 is the NDEF data file. The length prefix goes to offset 0 and the message follows
		// it.
		writeFileData(2, 0, data);

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "handleWriteNDEFMessageInNativeMode Success");
	}

	final void writeNdefMessage(INdefMessage msg, IKeyData authKey, KeyType authkeyType){
		/*Parameter null check*/
		if(msg == null){
			throw new UsageException("Message [msg] should not be null");
		}

		/*Make sure the tag is T4T formatted*/
		if(!encryptionEnabled){
			// The return value is ignored; only encryptionEnabled is checked afterwards.
			isT4T();
			if(!encryptionEnabled){
				throw new UsageException("Tag is not T4T formatted");
			}
		}

		/*Length + NDEF Message*/
		byte[] ndefMsg = msg.toByteArray();
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","NDEF Message.."+utility.byteToHexString(ndefMsg));

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","writeNDEFMessage parameters:  msg: "+utility.byteToHexString(ndefMsg));
		// The length prefix is 2 bytes, high byte first; for example, 300 bytes give 01 2C.
		// Lengths above 65535 lose their high bits.
		byte[] msgLength = new byte[]{(byte) (ndefMsg.length >> 8), (byte) (ndefMsg.length)};
		byte[] data = utility.append(new byte[][]{msgLength,ndefMsg});

		if (getCommandSet() == CommandSet.ISO){
			handleWriteNdefIsoMode(data, authKey, authkeyType);
		}else {
			handleWriteNdefNativeMode(data, authKey);
		}

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "writeNDEFMessage RESULT: SUCCESS");
	}
	/*Write Plain NDEF*/
	@Override
	public void writeNDEF(INdefMessage msg)
	{
		// Other card types send no analytics event.
		if (cardType == CardType.DESFireEV1) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*DESFire EV1");
		} else if (cardType == CardType.DESFireEV2) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*DESFire EV2");
		}
		writeNdefMessage(msg, cryptoGramDes.getKeyInfo(DefaultKeys.DEFAULT_AUTH_KEY), KeyType.TWO_KEY_THREEDES);

	}
	
	@Override
	public byte[] getUID() {
		// The UID is cached after the first lookup. It is null when the reader provides no
		// protocol details.
		if(protocolDetails == null){
			protocolDetails = getReader().getProtocolDetails();
		}
		if(protocolDetails == null){
			return null;
		}
		return protocolDetails.uid;
	}
	
	@Override
	public byte[] getManufacturerUID() {
		/*Get Card UID*/
		return getCardUid();
	}
	
	@Override
	public boolean isNXP() {
		/*Read Card Info to set the version*/
		if(protocolDetails == null){
			protocolDetails = getReader().getProtocolDetails();
		}
		
		/*Check manufacturer byte 04h for NXP*/
		if(protocolDetails.uid[0] == 0x04){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void setConfigurationByte(EV1PICCConfigurationSettings configSettings) {

		try {

			/*Set Configuration byte*/
			
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "setConfigurationByte parameters: "+CustomModules.getUtility().dumpBytes(configSettings.toByteArray()));
			if(!authenticated)
			{
				throw new UsageException("PICC not authenticated, requires authentication.");
			}
			
			/*Prepare settings*/
			byte[] result = prepareConfigurationBytes(configSettings,configSettings.toByteArray());
	
	
			DESFireCommand command;
			// Both branches build the same command. When the first byte is 0x02, padding METHOD2
			// is used. The first byte is sent as the header and the rest is enciphered.
			if(result[0] == 0x02){
				command = new DESFireCommand((byte)0x5C, new byte[]{result[0]}, Arrays.copyOfRange(result, 1, result.length), CommunicationType.Enciphered, this.getCommandSet());
				command.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
			}else{
				command = new DESFireCommand((byte)0x5C, new byte[]{result[0]}, Arrays.copyOfRange(result, 1, result.length), CommunicationType.Enciphered, this.getCommandSet());
			}
			
			CommandFrame commandFrame = new CommandFrame(CommunicationType.MACed, this.getCommandSet());
			transceive(command, commandFrame);
	
			commandFrame.completeSession();		
			/*Extract max frame length*/
			if(configSettings instanceof EV2PICCConfigurationSettings && configSettings.ats != null && configSettings.ats[1] == 0x77 ){
				// The frame length is raised only for EV2 settings whose ats[1] is 0x77; otherwise
				// it stays unchanged.
				this.maxFrameLength = 124;
			}
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "setConfigurationByte RESULT: SUCCESS");
	
		  } catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		  }
	}

	/**
	 * The settings bytes pass through unchanged. This is a package-private hook that subclasses
	 * may override.
	 */
	byte[] prepareConfigurationBytes(EV1PICCConfigurationSettings iPiccSettings,byte[] result){
		return result;
	}
	
	@Override
	public INdefMessage readNDEF() {
		
		try{
			if (cardType == CardType.DESFireEV1) {
				AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*DESFire EV1");
			} else if (cardType == CardType.DESFireEV2) {
				AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*DESFire EV2");
			}
			/*Make sure the tag is T4T formatted*/
			if(!encryptionEnabled){
				isT4T();
				if(!encryptionEnabled){
					throw new UsageException("Tag is not T4T formatted");
				}
			}
			
			/*Prepare data to read*/
			NdefMessageWrapper msg=null;

			if (getCommandSet() == CommandSet.ISO){
				if (currentKeyNo != 0x00) {
					isoSelectMasterFile();
				}

				/*Select the application*/
				isoSelectFile(emptyBytes, (byte)0x04);
				/*Select CC File*/
				isoSelectFileEFunderDF(utility.reverseBytes(ccFileId));
				/*Read NDEF file id*/
				byte[] cc_data = isoReadBinary(9, 2);
				if (cc_data!=null){
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","isoReadBinary RESULT:  "+utility.byteToHexString(cc_data));
					/*Select NDEF data file*/
					isoSelectFileEFunderDF(utility.reverseBytes(cc_data));
				} else{
					throw new UsageException("Reading data from CC file is failed.");
				}

				// The NDEF length sits at offset 0, and the message starts at offset 2.
				byte[] ndefFileSize = isoReadBinary(0, 2);
				if (ndefFileSize!=null){
					int ndefLength = utility.bytesToInt(utility.reverseBytes(ndefFileSize));
					if (ndefLength > 0) {
						byte[] readData = new byte[utility.bytesToInt(utility.reverseBytes(ndefFileSize))];
						int idx = 0;
						int chunkSize;

						final int MAX_SIZE = 256;
						// The file is read in 256-byte blocks with Le 0. For example, 600 bytes
						// are read at offsets 2 and 258, then the last 88 at 514 into
						// readData[512].
						while (ndefLength > MAX_SIZE) {
							chunkSize = 256;
							ndefLength -= chunkSize;
							byte[] data = isoReadBinary(idx * 256 + 2, 0);
							if (data != null) {
								System.arraycopy(data, 0, readData, idx * 256, chunkSize);
								idx++;
							}
						}

						chunkSize = ndefLength;
						byte[] data = isoReadBinary(idx * 256 + 2, 0);
						if (data != null){
							System.arraycopy(data, 0, readData, idx * 256, chunkSize);
							msg = new NdefMessageWrapper(readData);
						}

					} else {
						throw new UsageException("No NDEF message found on the card.");
					}
				}

			}else {
				/*Select the application (AID = 000000)*/
				if (currentKeyNo != 0x00) {
					selectApplication(0);
				}
				selectApplication(locateNdefFile().appId);

				// The length is read from offset 0 and reversed before conversion, the same as in
				// the ISO path.
				byte[] ndefFileSize = readData(2, 0, 2);
				/*Read NDEF file*/
				byte[] readData = readData(2, 2, utility.bytesToInt(utility.reverseBytes(ndefFileSize)));
				if (readData!= null) {
					msg = new NdefMessageWrapper(readData);
				}
			}

			if(msg != null){
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","readNDEFMessage RESULT: "+utility.byteToHexString(msg.toByteArray()));
			}else{
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","readNDEFMessage RESULT: NULL ");
			}
		return msg;

		} catch (ArrayIndexOutOfBoundsException e) {
		    throw new InvalidResponseLengthException("Incomplete response");
		}
	}
	
	void detectT4TFormat() {
		// The flag is cleared first, so a failed probe leaves the card reported as unformatted.
		encryptionEnabled =false;
		/*Select the application*/
		if (currentKeyNo != 0x00) {
			isoSelectMasterFile();
		}
		isoSelectFile(emptyBytes, (byte)0x04);

		/*Select CC File*/
		isoSelectFileEFunderDF(utility.reverseBytes(ccFileId));
		/*Read NDEF file id*/
		byte[] cc_data = isoReadBinary(9, 2);
		if (cc_data!=null){
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","isoReadBinary RESULT:"+utility.byteToHexString(cc_data));
			/*Select NDEF File*/
			isoSelectFileEFunderDF(utility.reverseBytes(cc_data));
			encryptionEnabled = true;
			// After a successful probe the master file is selected again.
			isoSelectMasterFile();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "isT4Tint RESULT: TRUE ");
		}
	}

	final void detectNdefFormatNative() {
		// Any non-null read of the CC file marks the card as formatted, and the PICC level is then
		// selected again.
		encryptionEnabled = false;
		/*Select the application (AID = 000000)*/
		if (currentKeyNo != 0x00) {
			selectApplication(0);
		}
		selectApplication(locateNdefFile().appId);

		/*Read CC file*/
		byte[] cc_data = readFileData(1, 9, 2);
		if(cc_data!= null){
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1","readData RESULT:  "+utility.byteToHexString(cc_data));
			encryptionEnabled = true;
			/*Select PICC Level*/
			selectApplication(0);
		}
	}

}

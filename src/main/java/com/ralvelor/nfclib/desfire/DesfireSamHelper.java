/*
 * Runs MIFARE DESFire authentication, key change and protected command exchange, with the
 * cryptography done by a SAM and the APDUs sent to the card. The three static fields carry all
 * shared state and must be assigned before any method runs. session supplies the command set,
 * frame size, key number and auth type. sam computes challenges, MACs and ciphertext, and modules
 * provides logging, transport and byte helpers. The authentication calls run a challenge/response
 * exchange, passing card data into the SAM's part 1, sending its answer back, and finishing with
 * part 2. transceive protects outgoing data by communication type, sends it in chunks, collects
 * follow-up frames, then deciphers or MAC-checks the reply.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/*
 * This class is a part of MIFARE DESFire class.
 * It runs authentication, key change and secured
 * transceive of MIFARE DESFire commands through a SAM.
 */
final class DesfireSamHelper {
	/**
	 * Tag passed with every log call from this class.
	 */
	private static final String LIB_TAG = "DESFire_SAM_HELPER";

	/**
	 * Card session read for commandSet, maxFrameLength, authType, currentKeyNo and key settings;
	 * authenticate writes authType and authenticated, which later decide how MACs are computed and
	 * checked.
	 */
	static DESFireEV1Impl session = null;
	/**
	 * SAM that holds the keys and performs every authentication step, MAC, cipher and key-change
	 * computation used here.
	 */
	static ISamAV2 sam = null;
	/**
	 * Source of the logger, the APDU transport and the byte utilities (append, dumpBytes).
	 */
	static CustomModules modules = null;
	
	/**
	 * Authenticate call.
	 * 
	 * @param authType
	 * @param keyNoPICC
	 * @param keyTypePICC
	 * @param keyNoPCD
	 * @param keySetNoPCD
	 * @param divInput content required for key diversification.
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	static void authenticate(DESFireEV1Impl.AuthType authType, int keyNoPICC, byte keyTypePICC, int keyNoPCD, byte keySetNoPCD, byte[] divInput) throws IOException, GeneralSecurityException, SmartCardException {
		// Maps the auth type to the card's authenticate command code: Native 0x0A, ISO 0x1A, AES
		// 0xAA; the shared exchange lives in authenticatePicc.
		switch (authType) {
		case Native:
			modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"Native Authentication");
			authenticatePicc((byte) 0x0A, keyNoPICC, keyNoPCD, keyTypePICC, keySetNoPCD,divInput);
			break;
		case ISO:
			modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"ISO Authentication");
			authenticatePicc((byte) 0x1A, keyNoPICC, keyNoPCD, keyTypePICC, keySetNoPCD,divInput);
			break;
		case AES:
			modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"AES Authentication");
			authenticatePicc((byte) 0xAA, keyNoPICC, keyNoPCD, keyTypePICC, keySetNoPCD,divInput);
			break;
		default:
			modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"Authentication: wrong mType");
			break;
		}
		// Stored auth type selects the MAC length in verifyResponseMac (4 bytes for Native, 8 for
		// ISO and AES) and the MAC input in computeCommandMac.
		session.authType = authType;
		session.authenticated = true;
		LicenseManager.incrementCounter();
	}
	
	/**
	 * Only to change own PICC Key
	 * 
	 * @param oldKeyNo
	 * @param oldKeyVersion
	 * @param oldKeyKUC
	 * @param newKeyVersion
	 * @param newKeyKUC
	 * @param newKeyType
	 * @param authCommMode
	 * @param changeCommMode
	 * @param divInput
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	static void changeKey(final int oldKeyNo, final int oldKeyVersion, 
			final byte oldKeyKUC, final int newKeyVersion, 
			final byte newKeyKUC, final KeyType newKeyType,
			final byte authCommMode, final byte changeCommMode,byte[] divInput) throws IOException, GeneralSecurityException, SmartCardException 
	{	
		// Six independent flag slots; each condition below fills its own slot, and the SAM merges
		// them into the key composition method byte.
		final byte[] keyCompositionFlag = new byte[] {0,0,0,0,0,0};
		
		// Slot 0 is set when the upper nibble of the first key-settings byte is 0xE (for example
		// 0xEF & 0xF0 = 0xE0) or when key 0 is being changed.
		if((session.getKeySettings().toByteArray()[0] & 0xF0) == 0xE0  || oldKeyNo == 0x00){
			keyCompositionFlag[0] = (byte)0x01;
		}
		
		// Bit 0 of a comm mode sets a flag and also slot 5 (0x20); bit 7 sets another. Example:
		// authCommMode 0x81 gives slot 1 = 0x04, slot 5 = 0x20, slot 2 = 0x10.
		if((authCommMode & 0x01) == 0x01){
			keyCompositionFlag[1] = (byte)0x04;
			keyCompositionFlag[5] = (byte)0x20;
		}
		
		if((authCommMode & 0x80) == 0x80){
			keyCompositionFlag[2] = (byte)0x10;
		}
		
		if((changeCommMode & 0x01) == 0x01){
			keyCompositionFlag[3] = (byte)0x02;
			keyCompositionFlag[5] = (byte)0x20;
		}
		
		if((changeCommMode & 0x80) == 0x80){
			keyCompositionFlag[4] = (byte)0x08;
		}
		
		// The SAM builds the composition byte and key configuration; the boolean marks whether key
		// 0 is the one being replaced.
		byte keyCompFlag = sam.getPiccKeyCompMethod(keyCompositionFlag);
		byte keySetFlag = sam.getPiccKeyConfig((byte)oldKeyNo, oldKeyNo == 0);
		// The SAM returns the change-key payload already protected, so it goes to the card as
		// plain data.
		byte[] changeKeyData = sam.changeKeyPICC(keyCompFlag, keySetFlag, oldKeyVersion, oldKeyKUC, newKeyVersion, newKeyKUC, divInput);
		final byte changeKeyCommand = (byte) 0xC4;
		
		
		// The key-number byte carries the new key type in its high bits: AES128 adds 0x80,
		// three-key 3DES adds 0x40, anything else adds nothing. Example: oldKeyNo 2 with AES128
		// gives 0x82.
		DESFireCommand mAC = new DESFireCommand(changeKeyCommand,new byte[] { (byte) (oldKeyNo | (newKeyType == KeyType.AES128 ? 0x80 : newKeyType == KeyType.THREE_KEY_THREEDES ? 0x40 : 0)) },changeKeyData,DESFireEV1Impl.CommunicationType.Plain,session.commandSet);
		
		CommandFrame mResp = new CommandFrame(DESFireEV1Impl.CommunicationType.Plain, session.commandSet);
		
		// Sends the command in frames no longer than session.maxFrameLength, parsing every reply
		// into mResp.
		while (mAC.hasMore) {
			mResp.parseResponse(modules.getTransceive().apduExchange(mAC.getChunk(session.maxFrameLength)));
		}
		
		// While the parsed reply reports success, buildCommand requests the next frame and the
		// reply is parsed into the same frame.
		while (mResp.success) {
			mResp.parseResponse(modules.getTransceive().apduExchange(mResp.buildCommand()));
		}
		
		// The status is checked before any returned bytes are treated as a MAC.
		DESFireEV1Impl.checkResponse(mResp);
		byte[] macData;
		// Returned data is handed to the SAM as the MAC to verify, with its length as the first
		// argument.
		if((macData = mResp.data) != null) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"MAC Data To Verify: " + modules.getUtility().dumpBytes(macData));
			sam.verifyMac((byte)macData.length, macData);
		}
	}
	
	/**
	 * Authenticating with ISO native mode. Call uses underlying SAM chip to authenticate. 
	 * 
	 * @param iPrivKeyNo PICC key number
	 * @param PCDSAMOptions Options available for reader-SAM
	 * @param authKeyType KeyType for authentication
	 * @throws IOException
	 */
	static void isoAuthenticate(final int iPrivKeyNo, final byte PCDSAMOptions, final KeyType authKeyType) throws IOException, SmartCardException 
	{
		int inBuf;
		int keyLength; //in Bytes.
		
		// keyLength is the challenge size in bytes (8 for DES and two-key 3DES, 16 for three-key
		// 3DES and AES); inBuf is the value placed right after the 0x82 code in external
		// authenticate.
		switch (authKeyType) {
		case THREEDES:
		case TWO_KEY_THREEDES: 
			keyLength = 8; //in bytes
			inBuf = 2;
			break;
		case THREE_KEY_THREEDES:
			keyLength = 16;
			inBuf = 4;
			break;
		case AES128:
			keyLength = 16;
			inBuf = 9;
			break;
		default:
			throw new DESFireException("isoAuthenticate - invalid key mType. Should not happen.",3);
		}
		
		byte[] randoma;
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG, "ISO Get Challenge..");
		// ISO GET CHALLENGE (INS 0x84) asking the card for keyLength random bytes.
		DESFireCommand mAC = new DESFireCommand((byte)0x84,(byte)0x00,(byte)0x00, (byte)keyLength, DESFireEV1Impl.CommunicationType.Plain);
		CommandFrame mResp = new CommandFrame(DESFireEV1Impl.CommunicationType.Plain, session.commandSet);
		session.transceive(mAC, mResp);
		DESFireEV1Impl.checkResponse(mResp);
		randoma = mResp.data;
		
		// The SAM takes the card challenge and returns its answer followed by its own challenge
		// for the card.
		byte[] random = sam.isoAuthenticatePICCPart1(0x00, iPrivKeyNo, PCDSAMOptions, randoma, null);
		// the last keyLength bytes are the challenge for the card, the rest goes to the external authenticate
		byte[] randomB = Arrays.copyOfRange(random,random.length-keyLength,random.length);
		// Example: with keyLength 16 and a 48-byte SAM result, bytes 32..47 become randomB and
		// bytes 0..31 go to external authenticate.
		byte[] random_as = Arrays.copyOfRange(random,0,random.length-keyLength);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG, "ISO External Authenticate..");
		// ISO EXTERNAL AUTHENTICATE (INS 0x82). The key reference is 0x00 when
		// session.currentKeyNo is 0, otherwise 0x80 with the low nibble of iPrivKeyNo; for
		// example, key 3 gives 0x83.
		mAC = new DESFireCommand((byte)0x82,
				(byte)inBuf, 
				(byte)(session.currentKeyNo == 0 ? 0x00 : (byte)0x80 | (0x0f & iPrivKeyNo)),
				random_as, 
				DESFireEV1Impl.CommunicationType.Plain);
		mResp = new CommandFrame(DESFireEV1Impl.CommunicationType.Plain, session.commandSet);
		session.transceive(mAC, mResp);
		DESFireEV1Impl.checkResponse(mResp);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG, "ISO Internal Authenticate..");
		// Internal authenticate sends the SAM's challenge and expects keyLength*2 bytes back, such
		// as 32 for a 16-byte key.
		mAC = new DESFireCommand((byte)(session.currentKeyNo == 0 ? 0x0 : (byte)0x80 | (0x0f & iPrivKeyNo)),
				randomB, (byte)(keyLength*2), DESFireEV1Impl.CommunicationType.Plain); 
		mResp = new CommandFrame(DESFireEV1Impl.CommunicationType.Plain, session.commandSet);
		session.transceive(mAC, mResp);
		DESFireEV1Impl.checkResponse(mResp);
		
		// The SAM checks the card's answer to its challenge; the session is marked authenticated
		// only after this returns.
		sam.isoAuthenticatePICCPart2(mResp.data);
		session.authenticated = true;
		LicenseManager.incrementCounter();
	}
	
	/**
	 * Call uses to change Session's Authentication value.
	 * Call Used by Authentication method only...
	 * 
	 * @param mCmd
	 * @param mPrivKeyNo 
	 * @param mReaderIDKeyNo
	 * @param mPCDSAMOptions
	 * @param mPrivKeyOpt
	 * @param divInput content required for key diversification. 
	 * @throws DESFireException
	 * @throws IOException
	 */
	private static void authenticatePicc(final byte mCmd, final int mPrivKeyNo,final int mReaderIDKeyNo,
			final byte mPCDSAMOptions, final byte mPrivKeyOpt, final byte[] divInput) throws DESFireException, IOException
	{

		modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"SAM authenticate PARAMETERS: iSamKeyNo: "+mReaderIDKeyNo);
		byte[] apduPly;
		byte[] decResultFrmParse;
		try 
		{
			// Step 1 frames the request by command set. Native sends the command byte and key
			// number, and the reply's first byte is the status. ISO wraps them in a CLA 0x90 APDU
			// with Lc 1 and Le 0, and the reply ends in a two-byte trailer.
			switch(session.commandSet) {
				case Native:
					modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"authenticate - Step 1");
					apduPly = modules.getUtility().append(mCmd,new byte[] { (byte) mPrivKeyNo });
					modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"Data Sending to Card: "+modules.getUtility().dumpBytes(apduPly));
					apduPly  = (modules.getTransceive().apduExchange(apduPly));
					// The status must be checked before the first byte is stripped, or an error
					// byte would be passed to the SAM as challenge data.
					DESFireEV1Impl.checkStatusByte(apduPly);
					decResultFrmParse = Arrays.copyOfRange(apduPly, 1, apduPly.length);
					modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"Data Reciveing from Card: "+modules.getUtility().dumpBytes(decResultFrmParse));
				break;
				
				case ISO:
					modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"authenticate - Step 1");
					apduPly = new byte[] { (byte) 0x90, mCmd, 0x00, 0x00, 0x01, (byte) mPrivKeyNo, 0x00};
					apduPly = modules.getTransceive().apduExchange(apduPly);
					DESFireEV1Impl.checkTrailer(apduPly);
					decResultFrmParse = Arrays.copyOfRange(apduPly,0,apduPly.length-2);
				break;
				
				default : throw new DESFireException("authenticate - invalid command set. Should not happen.",3);
			}

			// The SAM decrypts the card challenge, applying divInput for key diversification, and
			// returns the response the card expects in step 2.
			byte[] key = sam.authenticatePICCPart1(getAuthModeFlag(mPrivKeyOpt),mReaderIDKeyNo, mPCDSAMOptions, decResultFrmParse, divInput);

			// second part
			switch(session.commandSet) 
			{
			case Native:
				modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"authenticate - Step 2");
				// Native step 2 sends 0xAF, the additional-frame code, followed by the SAM's
				// response, and strips the leading status byte from the reply.
				apduPly = modules.getUtility().append((byte)0xAF,key);
				modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"Data Sending to Card: "+modules.getUtility().dumpBytes(apduPly));
				apduPly = modules.getTransceive().apduExchange(apduPly);
				decResultFrmParse = Arrays.copyOfRange(apduPly, 1, apduPly.length);
				modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"Data Reciveing from Card: "+modules.getUtility().dumpBytes(decResultFrmParse));
				break;
			case ISO:
				// ISO step 2 builds CLA 0x90, INS 0xAF, P1 and P2 0, Lc set to the response
				// length, then the response and Le 0.
				byte[] cmd = modules.getUtility().append(new byte[][] {
						new byte[] { (byte) 0x90, (byte) 0xAF, 0x00, 0x00, (byte) key.length },
						key, new byte[] { 0x0 }
				});
				apduPly = modules.getTransceive().apduExchange(cmd);
				decResultFrmParse = Arrays.copyOfRange(apduPly, 0, apduPly.length - 2);
				break;
			default:
				throw new DESFireException("authenticate - invalid command set. Should not happen.",3);
			}
			// The SAM checks the card's final reply and establishes the session keys.
			sam.authenticatePICCPart2(decResultFrmParse);

			modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"authenticate RESULT:"+true);
		} catch (SAMException e) {
			// SAM failures surface to callers as DESFireException with code 1.
			throw new DESFireException(e,e.getMessage(),1);
		}
	}
	
	/**
	 * Returns the authentication mode flag for authenticated SAM. Call requires the 
	 * communication channel of the Authentication.
	 * 
	 * @param mode commuunication channel for authentication.
	 * @return mode flag.
	 */
	private static byte getAuthModeFlag(byte mode){
				
		// Mode bit 0 sets the first flag byte to 0x01. Bit 7 adds 0x08 in the second byte and
		// selects the two-byte overload. Examples: 0x81 sends {0x01, 0x08}, 0x01 sends the single
		// byte 0x01, 0x00 sends 0x00.
		byte[] mFlags = new byte[2];
		boolean cmacset = false;
		if (((mode & 0x80) == 0x80)) {
			cmacset = true;
		}
		if ((mode & 0x01) == 0x01) {
			mFlags[0] = (byte) 0x01;
		} else {
			mFlags[0] = (byte) 0x00;
		}

		if (cmacset) {
			mFlags[1] = (byte) (mFlags[1] | 0x08);
			return sam.getPiccAuthModeFlag(mFlags);
		}
		return sam.getPiccAuthModeFlag(mFlags[0]);
	}
	
	/**
	 * Verifies the mac received from secured card response. 
	 * 
	 * @param response - respnse APDU from MIFARE DESFire
	 * @return
	 * @throws GeneralSecurityException
	 */
	private static boolean verifyResponseMac(final CommandFrame response) throws GeneralSecurityException{
		
		byte[] rspMAC;
		
		// A null frame, or data shorter than the MAC, returns false instead of throwing.
		if(response == null) return false;

		try {
			switch (session.authType) {
			case Native:
					if(response.data.length < 4)
						return false;
					
					// Native sessions use a 4-byte trailing MAC. The SAM verifies data, then the
					// status detail byte, then the MAC, in that order.
					rspMAC = Arrays.copyOfRange(response.data,response.data.length-4,response.data.length);
					byte[] mMacStdCmd = Arrays.copyOfRange(response.data,0,response.data.length-rspMAC.length);
					
					sam.verifyMac((byte)0x00, modules.getUtility().append(new byte[][] {mMacStdCmd,new byte[] { response.statusDetail },rspMAC}));

					// separate the MAC and the data from the APDU rsp.
					response.data = Arrays.copyOfRange(response.data,0,response.data.length-4);
					break;
				case ISO:
				case AES: 
					if(response.data.length < 8)
						return false;
					
					// ISO and AES sessions use an 8-byte MAC; a 20-byte response leaves 12 payload
					// bytes after truncation.
					rspMAC = Arrays.copyOfRange(response.data,response.data.length-8,response.data.length);
					byte[] mMac = Arrays.copyOfRange(response.data,0,response.data.length-rspMAC.length);

					sam.verifyMac((byte)0x00,modules.getUtility().append(new byte[][] {mMac,new byte[] { response.statusDetail },rspMAC}));

					// separate the MAC and the data from the APDU rsp.
					response.data = Arrays.copyOfRange(response.data,0,response.data.length-8);
					break;
				}
			} catch (SAMException e) {
				// A SAM rejection is logged and reported as false; transceive turns false into an
				// Invalid MAC exception.
				modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,e.getMessage(),e);
				return false;
			}
			return true;
	}
	
	/**
	 * compute command MAC.
	 * 
	 * @param apdu Command APDU
	 * @return Generated Mac
	 * @throws SAMException
	 */
	private static byte[] computeCommandMac(final DESFireCommand apdu) throws SAMException{
		// Native sessions MAC only the data and return null when there is none.
		switch (session.authType) {
		case Native:
			if (apdu.data == null) return null;
			return sam.generateMac((byte) 0x00, apdu.data);
		case ISO:
			// For ISO and AES sessions, Native-set commands MAC header plus data. ISO-set commands
			// MAC the command byte, then any header bytes past index 5, then the data.
			if (apdu.commandSet == DESFireEV1Impl.CommandSet.Native) { //no fallthroughs
				return sam.generateMac((byte) 0x00, modules.getUtility().append(new byte[][] { apdu.header, apdu.data}));
			} else if (apdu.header.length > 5 && apdu.commandSet == DESFireEV1Impl.CommandSet.ISO) {
				return sam.generateMac((byte) 0x00, modules.getUtility().append(apdu.getCommandByte(),
								new byte[][] { Arrays.copyOfRange(apdu.header, 5, apdu.header.length),
										apdu.data }));
			} else if (apdu.header.length <= 5 && apdu.commandSet == DESFireEV1Impl.CommandSet.ISO) {
				return sam.generateMac((byte) 0x00, modules.getUtility().append(apdu.getCommandByte(), apdu.data));
			}
			break;
		case AES:
			if (apdu.commandSet == DESFireEV1Impl.CommandSet.Native) { // no fallthroughs
				return sam.generateMac((byte) 0x00, modules.getUtility().append(new byte[][] { apdu.header, apdu.data}));
			} else if (apdu.header.length > 5 && apdu.commandSet == DESFireEV1Impl.CommandSet.ISO) {
				return sam.generateMac((byte) 0x00, modules.getUtility().append(apdu.getCommandByte(),
								new byte[][] { Arrays.copyOfRange(apdu.header, 5, apdu.header.length),
										apdu.data }));
			} else if (apdu.header.length <= 5 && apdu.commandSet == DESFireEV1Impl.CommandSet.ISO) {
				return sam.generateMac((byte) 0x00, modules.getUtility().append(apdu.getCommandByte(), apdu.data));
			}
			break;
		default : break;
		}	
		// Null is returned when no branch applies, such as an ISO command set with no header match
		// or an unknown auth type.
		return null;
	}
	
	/**
	 * Call sends the apdu to the IO specified and stores the response recieved in resp.
	 * 
	 * @param apdu APDU Command 
	 * @param resp Response APDU.
	 * @throws IOException
	 * @throws DESFireException
	 */
	static void transceive(final DESFireCommand apdu,final CommandFrame resp) throws IOException, DESFireException{
	
		try {
			// Outgoing protection depends on the command's type. Enciphered data is encrypted by
			// the SAM unless the command is ISO-set without a 0x90 CLA or has null or empty data;
			// in those cases the data is sent unchanged. MACed commands get the SAM MAC as their
			// tail.
			switch (apdu.communicationType) {
				case Enciphered:
					if (apdu.commandSet == DESFireEV1Impl.CommandSet.ISO
							&& apdu.header[0] != (byte) 0x90) {
						modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"Encryption not in ISO command set supported");
						break;
					} else if (apdu.data == null) {
						if (apdu.header == null) {
							modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"encrypt - no data to encrypt.");
							break;
						} else if (apdu.header.length == 0) {
							modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"encrypt - no data to encrypt.");
							break;
						} else {
							modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"encrypt - no data to encrypt.");
							break;
						}
					} else if (apdu.data.length == 0) {
						if (apdu.header == null) {
							modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"encrypt - no data to encrypt.");
							break;
						} else if (apdu.header.length == 0) {
							modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"encrypt - no data to encrypt.");
							break;
						} else {
							modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"encrypt - no data to encrypt.");
							break;
						}
					}
					apdu.data = sam
							.encipherData((byte) 0x00, apdu.data);
					break;
				case MACed:
					apdu.tail = computeCommandMac(apdu);
					break;
				case Plain:
					if (session.authType != DESFireEV1Impl.AuthType.Native & session.authenticated)
						computeCommandMac(apdu);
				default:
					break;
				}
				
			// Splits the command into frames of at most session.maxFrameLength and parses every
			// reply into resp.
			while (apdu.hasMore) {
				byte[] aPdu = apdu.getChunk(session.maxFrameLength);										
                modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"cmd transmitting..." + modules.getUtility().dumpBytes(aPdu));
				byte[] res = modules.getTransceive().apduExchange(aPdu);
				modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"rsp reciving..." + modules.getUtility().dumpBytes(res));
				resp.parseResponse(res);
            }
				// fetch the remaining response frames
			while (resp.success) {
				byte[] aPdu = resp.buildCommand();
				modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"requesting additional response..." + modules.getUtility().dumpBytes(aPdu));
				byte[] res = modules.getTransceive().apduExchange(aPdu);
				modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"additional resp reciving..." + modules.getUtility().dumpBytes(res));
				resp.parseResponse(res);
				}

			modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"transceive over..");
			

			// An empty or absent payload skips deciphering and MAC checks.
			if (resp.data == null)
				return;
			if (resp.data.length == 0)
				return;
			
			switch (resp.communicationType) {
				case Enciphered:
					// The SAM deciphers using resp.commandCount.
					resp.data = sam.decipherData(resp.data,resp.commandCount);
					
					break;
				case Plain:
					// Plain replies in Native-auth sessions carry no MAC to check; in other
					// authenticated sessions a failed check throws.
					if (session.authType == DESFireEV1Impl.AuthType.Native)
				return;
				if (session.authenticated) {
					if (!verifyResponseMac(resp))
						throw new DESFireException("transceive - Invalid MAC",1);
					}
					break;
				case MACed:
					boolean analysingdata = false;

				/*
					 * To Detect if the data is string MAC'd data or not : In case
					 * of ISO Mode( since there is no way to determine if it's
					 * native mac or ISO mac) To detect if the data is not MAC'd
					 * If data length is not data length -8 or -4, in CASE of ISO
					 * and SW1 not "0x91" then Data is not MAC'd, ANALYSINGDATA is
					 * set to TRUE and the MAC is not verified; else the MAC is verified.
					 */

					analysingdata = ((resp.data.length != resp.commandCount - 8)
							& (resp.data.length != resp.commandCount - 4)) & session.commandSet == DESFireEV1Impl.CommandSet.ISO
							& resp.statusCode != (byte) 0x91;

					if (analysingdata) {
						modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG," resp.mData.length : " + resp.data.length + " resp.mExpectedDataLength: " + resp.commandCount + "resp.mSW1 :" + resp.statusCode + " mObj.mCmdSet: " + session.commandSet );
						modules.getLogger().log(ILogger.LogLevel.DEBUG,LIB_TAG,"Follwed Condition Satisfied : resp.mData.length != resp.mExpectedDataLength - 8) & (resp.mData.length != resp.mExpectedDataLength - 4)) & mObj.mCmdSet == CommandSet.ISO & resp.mSW1 != (byte) 0x91");
					} else if (!verifyResponseMac(resp)) {
						throw new DESFireException("transceive - Invalid MAC",1);
					}
				}

		} catch (GeneralSecurityException e) {
			// Security and SAM failures are both rethrown as DESFireException with code 1, keeping
			// the cause.
			throw new DESFireException(e,"transceive",1);
		} catch (SAMException e) {
			throw new DESFireException(e,"SAM Exception..",1);
		}
}
}

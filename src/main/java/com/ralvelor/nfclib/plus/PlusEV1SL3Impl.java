/*
 * Drives a Plus EV1 card through key changes done by a two-pass challenge exchange, a three-frame
 * version read, signature reading and an ECDSA originality check, and hands ISO select and
 * external authentication to an IsoCommandHelper. The authenticated flag is shared state:
 * authenticateFirst sets it, while resetAuth and each key change clear it. It decides whether
 * getVersion adds a CMAC and whether unwrapResponse strips a trailing MAC. Each public key-change
 * method checks its input, reconnects the reader, sends an empty exchange, runs sendKeyChange and
 * reconnects again, in that order.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class PlusEV1SL3Impl extends AbstractPlusSL1 implements IPlusEV1SL3 {

	/**
	 * Built in the constructor from the same modules; it serves both isoSelect variants and
	 * isoExternalAuthenticate.
	 */
	private IsoCommandHelper isoHelper = null;
	private boolean authenticated;

	PlusEV1SL3Impl(CustomModules customModules) {
		super(customModules);
		isoHelper = new IsoCommandHelper(customModules);
		plusEv1 = true;
	}

	/**
	 * Changes the keys of every block in the map in one exchange under mode 0x9006; a null sector
	 * switch key, or a null or empty map, is rejected before the reader is touched.
	 */
	public final void changeKeysByMap(IKeyData sectorSwitchKey,
			Map<Integer, IKeyData> blockNumberToKeyMap) {
		if (sectorSwitchKey == null) {
			throw new UsageException(
					"sector switch key [sectorSwitchKey] cannot be null");
		}
		if (blockNumberToKeyMap == null
				|| blockNumberToKeyMap.size() == 0) {
			throw new UsageException(
					"Key to block number map[keyBBlockNumberMap] cannot be null");
		}
		// The reconnect and the empty exchange put the key change on a new connection, and the
		// second reconnect afterward gives later calls a new connection as well.
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		this.exchangeEmpty();
		sendKeyChange(sectorSwitchKey, blockNumberToKeyMap,0x9006);
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		return;
	}

	/**
	 * Single-block form of changeKeysByMap: the block number is not checked here and is wrapped in
	 * a one-entry map, so the exchange carries a count byte of 1.
	 */
	public final void changeKeyForBlock(IKeyData sectorSwitchKey,
			int keyBBlockNumber, IKeyData keyData) {

		if (sectorSwitchKey == null) {
			throw new UsageException(
					"sector switch key [sectorSwitchKey] cannot be null");
		}

		if (keyData == null) {
			throw new UsageException("Key to block number key cannot be null");
		}
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		this.exchangeEmpty();
		Map<Integer, IKeyData> map = new HashMap<Integer, IKeyData>(1);
		map.put(keyBBlockNumber, keyData);
		sendKeyChange(sectorSwitchKey, map,0x9006);
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		return;
	}
	
	/**
	 * Same steps as changeKeysByMap, except that mode 0x9007 is sent in place of 0x9006.
	 */
	public final void changeKeysByMapFinal(IKeyData sectorSwitchKey,
			Map<Integer, IKeyData> blockNumberToKeyMap) {
		if (sectorSwitchKey == null) {
			throw new UsageException(
					"sector switch key [sectorSwitchKey] cannot be null");
		}
		if (blockNumberToKeyMap == null
				|| blockNumberToKeyMap.size() == 0) {
			throw new UsageException(
					"Key to block number map[keyBBlockNumberMap] cannot be null");
		}
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		this.exchangeEmpty();
		sendKeyChange(sectorSwitchKey, blockNumberToKeyMap,0x9007);
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		return;
	}

	/**
	 * Single-block form of changeKeysByMapFinal, building a one-entry map just as
	 * changeKeyForBlock does.
	 */
	public final void changeKeyForBlockFinal(IKeyData sectorSwitchKey,
			int keyBBlockNumber, IKeyData keyData) {

		if (sectorSwitchKey == null) {
			throw new UsageException(
					"sector switch key [sectorSwitchKey] cannot be null");
		}

		if (keyData == null) {
			throw new UsageException("Key to block number key cannot be null");
		}
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		this.exchangeEmpty();
		Map<Integer, IKeyData> map = new HashMap<Integer, IKeyData>(1);
		map.put(keyBBlockNumber, keyData);
		sendKeyChange(sectorSwitchKey, map,0x9007);
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		return;
	}
	
	/**
	 * Unlike the level 0 class, the security level text here is fixed and not read from the card;
	 * memory sizes other than 4K and 2K leave totalMemory at its default.
	 */
	@Override
	public final IPlus.CardDetails getCardDetails() {
		IPlus.CardDetails cardDetails = new IPlus.CardDetails();
		cardDetails.vendorID = 4;
		cardDetails.deliveryType = getDeliveryType();
		cardDetails.cardName = getCardName();
		ProtocolDetails pd = getReader().getProtocolDetails();
		if (pd != null) {
			cardDetails.uid = pd.uid;
			cardDetails.atqa = pd.atqa;
			cardDetails.sak = pd.sak;
			cardDetails.maxTranscieveLength = pd.maxTransceiveLength;
			cardDetails.historicalBytes = pd.historicalBytes;
		}
		if(totalMemSize == TotalMemSize.FourK) {
			cardDetails.totalMemory = 4096;
		}
		else if(totalMemSize == TotalMemSize.TwoK) {
			cardDetails.totalMemory = 2048;
		}
		cardDetails.securityLevel = "Security Level 1";

		return cardDetails;
	}

	/**
	 * Always throws, so the command set cannot be changed on this card type.
	 */
	@Override
	public final void setCommandSet(IPlus.CommandSet commandSet) {
		throw new NotSupportedException(
				"wrapped mode of operation is not suppored in Plus SL1");
	}
	@Override
	public final void isoSelect(byte[] appID){
		isoHelper.selectApplication(appID);
	}
	@Override
	public final void isoSelect(byte[] appID,IKeyData masterMacKey){
		isoHelper.selectApplicationWithKey(appID, masterMacKey);
	}
	/**
	 * Always throws NotSupportedException; nothing is sent to the card.
	 */
	@Override
	public final void commitReaderID(int nxpRefKeyNo, byte[] tokenT) {
		throw new NotSupportedException(
				"CommitReaderID is not supported in SL1");
	}

	/*
	 * Sends the block list, decrypts the card's challenge through every block
	 * key and the sector switch key, then answers with the rotated challenge
	 * encrypted back through the same keys.
	 */
	private void sendKeyChange(IKeyData sectorSwitchKey,
			Map<Integer, IKeyData> blockNumberToKeyMap, int mode) {
		// Cleared first, so even a failed key change leaves getVersion sending no CMAC and
		// unwrapResponse keeping every byte after the status byte.
		authenticated = false;

		byte[] command = new byte[3];
		// The two bytes of mode fill command[1] and command[2]; command[0] gets the read command
		// code below.
		byte[] switchMode = CustomModules.getUtility().intToBytes(mode, 2);
		command[1] = switchMode[0];
		command[2] = switchMode[1];
		// This 16-byte random value returns later as the first half of the encrypted answer.
		byte[] challenge = modules.getCrypto().generateRandom(16);
		command[0] = cmdReadCode;
		byte[] blockNumberList = new byte[0];
		byte[] iV = new byte[16];
		Set<Integer> keysetKeys = blockNumberToKeyMap.keySet();

		// Each block number adds two bytes in the key set's iteration order; both crypto loops
		// below walk the same set, so the map must not change during the call.
		for (Integer key : keysetKeys) {
			blockNumberList = CustomModules.getUtility().append(new byte[][]{
					blockNumberList,
					CustomModules.getUtility().intToBytes(key, 2)});
		}

		// Example: two blocks give 3 header bytes, 1 count byte and 4 block-number bytes, an
		// 8-byte command; the count byte keeps only the low 8 bits of the map size.
		command = CustomModules.getUtility().append(new byte[][]{command,
				{(byte) keysetKeys.size()}, blockNumberList});

		byte[] versionFrame = transceive(command);
		if (versionFrame == null || versionFrame.length == 0) {
			throw new PICCException("Incomplete response received");
		} else if (versionFrame[0] != ackIso4Code) {
			throw new PICCException("Response : "
					+ statusMessages.get(versionFrame[0]));
		} else {
			byte rndRespArray[];

			try {
				// Arrays.copyOfRange pads with zeros instead of throwing when only the end index
				// is past the source, so this explicit check is what turns a short response into
				// InvalidResponseLengthException.
				if (versionFrame.length < 1 + blockSizeLimit) {
					throw new ArrayIndexOutOfBoundsException();
				}
				// The blockSizeLimit bytes after the status byte are the card's encrypted
				// challenge.
				rndRespArray = Arrays.copyOfRange(versionFrame, 1,
						(1 + blockSizeLimit));
			} catch (ArrayIndexOutOfBoundsException e) {

				throw new InvalidResponseLengthException(
						"unable to get adequate number of bytes, possible android.nfc middleware issue");
			}

			Arrays.fill(iV, (byte) 0x00);
			modules
			.getLogger()
			.log(ILogger.LogLevel.DEBUG, "PLUSEV1_SL1",
					CustomModules.getUtility().dumpBytes(rndRespArray));

			// The challenge is decrypted once per block key in set order, then once more with the
			// sector switch key, each pass with the zeroed iV.
			for (Integer key : keysetKeys) {
				modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, "PLUSEV1_SL1",
						CustomModules.getUtility()
						.dumpBytes(rndRespArray));

				rndRespArray = cbcCrypto.decrypt(
						blockNumberToKeyMap.get(key), iV, rndRespArray);
			}

			rndRespArray = cbcCrypto.decrypt(sectorSwitchKey, iV,
					rndRespArray);

			// Rotating one byte left moves the first byte to the end, e.g. 01 02 03 becomes 02 03
			// 01; the result is the second half of the answer.
			byte[] randBPrime = CustomModules.getUtility()
					.rotateOneByteLeft(rndRespArray);

			Arrays.fill(iV, (byte) 0x00);

			// The answer is the 16-byte local challenge followed by the rotated card challenge,
			// encrypted first with the sector switch key and then with each block key in the same
			// set order used for decryption.
			byte[] clearText = CustomModules.getUtility().concat(challenge,
					randBPrime);
			byte[] encryptedCommand = cbcCrypto.encrypt(sectorSwitchKey,
					iV, clearText);

			for (Integer key : keysetKeys) {
				modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, "PLUSEV1_SL1",
						CustomModules.getUtility()
						.dumpBytes(encryptedCommand));

				encryptedCommand = cbcCrypto.encrypt(
						blockNumberToKeyMap.get(key), iV,
						encryptedCommand);
			}

			// The write command code prefixes the encrypted answer; only a first response byte
			// equal to ackIso4Code counts as success.
			byte[] keySwitchcmd = CustomModules.getUtility().append(
					cmdWriteCode, encryptedCommand);

			byte[] keySwithVerRsp = transceive(keySwitchcmd);
			if (keySwithVerRsp[0] != ackIso4Code) {
				throw new PICCException("Response : "
						+ statusMessages.get(keySwithVerRsp[0]));
			}
		}

	}
	@Override
	public final void isoExternalAuthenticate(IKeyData key) {
		isoHelper.externalAuthenticate(key);
	}
	
	/**
	 * Authenticates with the given key and remembers it, so that
	 * {@link #getVersion()} appends a CMAC to its command.
	 * 
	 * @param keyNum
	 *            key number
	 * @param key
	 *            actual key
	 * @param options
	 *            authentication options
	 */
	@Override
	public final void authenticateFirst(int keyNum, IKeyData key, byte[] options) {
		super.authenticateFirst(keyNum, key, options);
		// Set only after the base call returns, so an authentication that throws leaves the flag
		// false.
		authenticated = true;
	}

	/**
	 * Clears the flag after the base reset so getVersion stops appending a CMAC and unwrapResponse
	 * stops dropping the trailing 8 bytes.
	 */
	@Override
	public final void resetAuth() {
		super.resetAuth();
		authenticated = false;
	}
	/**
	 * Returns the version information of the card, read in three frames.
	 * After authentication the command is sent with its CMAC appended.
	 * 
	 * @return versionInfo information
	 */
	@Override
	public final byte[] getVersion() {
		byte[] versionFrame;
		byte[] getVersionCommand = new byte[]{(byte) 0x60};

		byte ntagVersionInfo[];
		byte ntagVersionInfoFrame1[];
		byte ntagVersionInfoFrame2[];
		byte ntagVersionInfoFrame3[];

		// The CMAC is computed with sessionMacKey over the single command byte and appended to the
		// first command only; the two 0xAF follow-up commands are sent bare.
		if(authenticated){
			byte[] cmac = cryptoGram.getCMAC(sessionMacKey, getVersionCommand);
			versionFrame = CustomModules.getUtility().append(new byte[][]{getVersionCommand,cmac});
		}else{
			versionFrame = getVersionCommand;
		}

		versionFrame = transceive(versionFrame);
		if (versionFrame == null || versionFrame.length == 0) {
			throw new PICCException("Incomplete response received");
		} else {
			// Frames are requested in a fixed order, 0x60 then 0xAF twice, and their payloads are
			// joined in that order.
			ntagVersionInfoFrame1 = unwrapResponse(versionFrame);

			byte[] getVersionFirstAddCmd = new byte[] { (byte) 0xAF };
			versionFrame = transceive(getVersionFirstAddCmd);

			ntagVersionInfoFrame2 = unwrapResponse(versionFrame);

			ntagVersionInfo =  CustomModules.getUtility().append(new byte[][]{ntagVersionInfoFrame1,ntagVersionInfoFrame2});

			versionFrame = transceive(getVersionFirstAddCmd);

			ntagVersionInfoFrame3 = unwrapResponse(versionFrame);

			ntagVersionInfo = CustomModules.getUtility().append(new byte[][]{ntagVersionInfo,ntagVersionInfoFrame3});
		}
		return ntagVersionInfo;
	}
	
	// Strips the status byte; after authentication a final frame also loses its trailing 8-byte MAC.
	private byte[] unwrapResponse(byte[] response) {
		// -81 is the byte 0xAF; such a frame keeps everything after its status byte and is never
		// MAC-stripped.
		if (response[0] == -81) {
			return Arrays.copyOfRange(response, 1, response.length);
		} else if (response[0] != PlusStatusCodes.ackIso4Code) {
			throw new PICCException("Response : " + PlusStatusCodes.responseMessages.get(response[0]));
		}

		// Example: an authenticated 16-byte frame starting with 0x90 yields bytes 1 to 7, seven
		// bytes; unauthenticated it yields 15.
		return Arrays.copyOfRange(response, 1, authenticated ? response.length - 8 : response.length);
	}

	@Override
	public final boolean doAsymmetricOriginalityCheck(byte[] card_UID) {

		// An empty UID is rejected like a null one, before any command is sent.
		if (card_UID == null || card_UID.length == 0) {
			throw new UsageException("UID [uID] cannot be null");
		}
		customModules
		.getLogger()
		.log(ILogger.LogLevel.DEBUG, "PLUSEV1_SL1", "doOriginalityCheck...");

		boolean status = false;
		byte ori[] = readSignature();
		String msg = "Signature can't verified";

		// Checks the signature read from the card over the UID against the fixed secp224 public
		// key given as a hex string; status stays false unless this returns true.
		boolean verified = customModules
				.getCrypto()
				.getECDSASecp224CryptoGram()
				.verifySignature(
						"044409ADC42F91A8394066BA83D872FB1D16803734E911170412DDF8BAD1A4DADFD0416291AFE1C748253925DA39A5F39A1C557FFACD34C62E",
						ori, card_UID);

		if (verified) {
			msg = "signature verified with ExampleCo Public key";
			status = true;
		}

		customModules
		.getLogger()
		.log(ILogger.LogLevel.DEBUG, "PLUSEV1_SL1",
				"doOriginalityCheck RESULT: verified" + msg);

		return status;
	}

	@Override
	public final byte[] readSignature( ) {
		byte[] versionFrame;

		// Sends the two-byte signature read command; the response must begin with ackIso4Code, and
		// a response holding only that byte yields an empty signature.
		byte[] getSignCommand = new byte[] { 0x3C, 0x00 };
		versionFrame = transceive(getSignCommand);
		if (versionFrame == null || versionFrame.length == 0) {
			throw new PICCException("Incomplete response received");
		} else if (versionFrame[0] != PlusStatusCodes.ackIso4Code) {
			throw new PICCException("Response : "
					+ PlusStatusCodes.responseMessages.get(versionFrame[0]));
		}

		customModules
		.getLogger()
		.log(ILogger.LogLevel.DEBUG, "PLUSEV1_SL1",
				"resetAuth : " + CustomModules.getUtility().byteToHexString(versionFrame));

		// The signature follows the status byte.
		return Arrays.copyOfRange(versionFrame, 1, versionFrame.length);
	}
}

/*
 * Implements the NTAG 424 DNA card interface. Each method validates its arguments, logs each step
 * at debug level and passes a command object to the shared CommandHub.INS dispatcher, whose Object
 * result is cast back to bytes or a Byte. Many methods read the static
 * DESFireEV3File.EV3FileSettings.controlState into a local and take their main branch only when it
 * is 0. The constructor registers the logger and transceiver in static holders, which command
 * objects created later can reach. Composite operations build on the simple ones: reads and writes
 * first fetch file settings, the originality check combines UID, version and signature reads, and
 * NDEF access selects the application and file before ISO binary reads or writes.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

class NTAG424DNAImpl implements INTAG424DNA {
    /**
     * Supplies the transceiver, logger, utility helpers and crypto used throughout; it is assigned
     * only in the constructor, and only when controlState is 0.
     */
    private CustomModules customModules;
    private ILogger logger;
    /**
     * Performs the actual file reads for the readData overloads; it is built from the same modules
     * in the constructor.
     */
    private DesfireDataReader dataHelper;
    /**
     * Zero-length DF name passed to the application select at the start of both NDEF methods.
     */
    private final byte[] emptyDfName = new byte[]{};
    /**
     * Two-byte file id selected after the empty DF name by writeNDEF and readNDEF, so both methods
     * work on the same file.
     */
    private final byte[] ndefFileId = new byte[]{0x04, (byte) 0xE1};
    /**
     * Every log message, log tag and fixed string in the class is fetched from this table by
     * index.
     */
    private static final String[] stringTable;

    static {
        // Fills all 132 slots once at class load through decode, so indices 0 to 131 used below
        // are populated before any instance exists.
        String[] strings = new String[132];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
        stringTable = strings;
    }

    // Decodes a string masked with a repeating five-value XOR pattern.
    private static String decode(String encoded) {
        // Each character is XORed with the mask chosen by its position modulo 5; for example
        // position 7 gives 7 % 5 = 2 and mask 127. Because XOR undoes itself, running the same
        // mask sequence over the output returns the input. The result is interned, so equal
        // strings share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 35;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 109;
                    break;
                default:
                    mask = 110;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Reaches the reader through the transceiver held by customModules, so it depends on the
     * constructor having stored the modules.
     */
    @Override
    public IReader getReader() {
        return this.customModules.getTransceive().getReader();
    }

    /**
     * The body runs only when controlState is 0. An authenticated shared session is reset first,
     * so a new card object starts unauthenticated. The modules are then stored, and the logger and
     * transceiver are published to static holders. A second instance therefore replaces the logger
     * and transceiver registered by the first.
     */
    NTAG424DNAImpl(CustomModules mCustomModules) {
        int state = DESFireEV3File.EV3FileSettings.controlState;
        if (state == 0) {
           try {
               if (SessionState.getInstance().isAuthenticated()) {
                   SessionState.getInstance().reset();
               }
           } catch (UsageException e) {
               throw e;
           }

           this.customModules = mCustomModules;
           this.logger = mCustomModules.getLogger();
           DesfireLoggerHolder.getInstance().setLogger(mCustomModules.getLogger());
           // Registers the transceiver in a static holder rather than on this object; the command
           // objects created later in this class are given no module reference of their own.
           TransceiveHolder.INSTANCE.setTransceive(this.customModules.getTransceive());
           this.dataHelper = new DesfireDataReader(mCustomModules);
       }
    }

    /**
     * Validates the key number, key and PCD capabilities before anything is sent, then runs a
     * fresh SecureMessagingSession with the key number narrowed to a byte; the capability bytes
     * are also hex-formatted for the log.
     */
    @Override
    public void authenticateEV2First(int keyNo, IKeyData key, byte[] pcdCapabilities) {
        this.log(stringTable[24]+ keyNo +stringTable[25]+ key +stringTable[26]+ this.customModules.getUtility().byteToHexString(pcdCapabilities));
        ParameterValidator.checkAuthenticationArgs(keyNo, key, pcdCapabilities);
        (new SecureMessagingSession(this.customModules)).initialize((byte)keyNo, pcdCapabilities, key);
        this.log(stringTable[27]);
    }

    /**
     * Same flow as the first EV2 authentication, except the session is flagged non-first and given
     * null in place of capability bytes.
     */
    @Override
    public void authenticateEV2NonFirst(int keyNo, IKeyData key) {
        this.log(stringTable[126]+ keyNo +stringTable[124]+ key);
        ParameterValidator.checkAuthenticationArgs(keyNo, key);
        (new SecureMessagingSession(this.customModules)).setNonFirst(true).initialize((byte)keyNo, null, key);
        this.log(stringTable[125]);
    }

    /**
     * LRP variant: the raw key bytes appear only as **** in the log while the capabilities are
     * logged in hex, and a DesfireAuthSession rather than a SecureMessagingSession performs the
     * exchange.
     */
    @Override
    public void authenticateLRPFirst(int keyNo, byte[] lrpKey, byte[] pcdCapabilities) {
        this.log(stringTable[73]+ keyNo +stringTable[74]+ "****" +stringTable[72]+ this.customModules.getUtility().byteToHexString(pcdCapabilities));
        ParameterValidator.checkAuthenticationArgs(keyNo, lrpKey, pcdCapabilities);
        (new DesfireAuthSession(this.customModules)).initialize((byte)keyNo, pcdCapabilities, lrpKey);
        this.log(stringTable[71]);
    }

    /**
     * Non-first LRP authentication: flags the DesfireAuthSession as non-first and passes null in
     * place of capabilities.
     */
    @Override
    public void authenticateLRPNonFirst(int keyNo, byte[] lrpKey) {
        this.log(stringTable[53]+ keyNo +stringTable[54]+ "****");
        ParameterValidator.checkAuthenticationArgs(keyNo, lrpKey);
        (new DesfireAuthSession(this.customModules)).setNonFirst(true).initialize((byte)keyNo, null, lrpKey);
        this.log(stringTable[52]);
    }

    /**
     * Returns the raw GetVersion response unparsed; readSignature, isNXP and doOriginalityCheck
     * each call this, so each of them causes its own card exchange.
     */
    @Override
    public byte[] getVersion() {
        this.log(stringTable[4]);
        GetVersion command = new GetVersion();
        byte[] versionInfo = (byte[])((byte[])CommandHub.INS.execute(command));
        this.log(stringTable[3]+ this.customModules.getUtility().byteToHexString(versionInfo));
        return versionInfo;
    }

    /**
     * Builds a one-byte payload and sends it with option byte 0: with controlState 0, enabling LRP
     * gives {2} and disabling gives {0}. The local length starts as 1 or 0 from the flag and is
     * forced to 1 in the state-0 branch before the array is allocated.
     */
    @Override
    public void setPICCConfiguration(boolean isLRPModeEnabled) {
        int state = DESFireEV3File.EV3FileSettings.controlState;
        this.log(stringTable[88]+ isLRPModeEnabled);
        byte[] data;
        try {
            int length = isLRPModeEnabled ? 1 : 0;
            if (state == 0 && length != 0) {
                data = new byte[]{2};
            } else {
                if (state == 0) {
                    length = 1;
                }
                data = new byte[length];
                data[0] = 0;
            }
        } catch (UsageException e) {
            throw e;
        }

        // The same AuthenticateCommand type carries all five configuration writes in this class;
        // they differ only in the option byte and payload.
        CommandHub.INS.execute(new AuthenticateCommand((byte)0, data));
        this.log(stringTable[87]);
    }

    /**
     * Gets the full config block from MFPSetConfigDataHelper, checks it, then splits it. Byte 0
     * becomes the option, and when controlState is 0 and more bytes follow, the remainder becomes
     * the payload. For example, a block {0x05, 0x01, 0x02} sends option 0x05 with {0x01, 0x02},
     * while a one-byte block sends its option with a null payload.
     */
    @Override
    public void setSecureMessagingConfig(boolean isLRPModeEnabled) {
        int state = DESFireEV3File.EV3FileSettings.controlState;
        byte[] data = null;
        this.log(stringTable[104]+ isLRPModeEnabled);
        byte[] setConfigData = MFPSetConfigDataHelper.generateSecureMessagingConfig(isLRPModeEnabled);
        this.log(stringTable[106]+ this.customModules.getUtility().byteToHexString(setConfigData));
        ParameterValidator.checkConfigData(setConfigData, stringTable[105]);
        byte configOption = setConfigData[0];
        try {
            if (state == 0) {
                if (setConfigData.length > 1) {
                    data = Arrays.copyOfRange(setConfigData, 1, setConfigData.length);
                }
            }
        } catch (UsageException e) {
            throw e;
        }
        CommandHub.INS.execute(new AuthenticateCommand(configOption, data));
        this.log(stringTable[107]);
    }

    /**
     * Validates the caller's capability bytes before they are logged or merged into the config
     * block, then applies the same option/payload split as setSecureMessagingConfig.
     */
    @Override
    public void setCapabilityData(boolean isLRPModeEnabled, byte[] capabilityData) {
        int state = DESFireEV3File.EV3FileSettings.controlState;
        ParameterValidator.checkCapabilityData(capabilityData);
        this.log(stringTable[12]+ isLRPModeEnabled +stringTable[11]+ this.customModules.getUtility().byteToHexString(capabilityData));
        byte[] setConfigData = MFPSetConfigDataHelper.generateCapabilityDataConfig(isLRPModeEnabled, capabilityData);
        byte configOption = setConfigData[0];
        byte[] data = null;
        try {
            if (state == 0) {
                if (setConfigData.length > 1) {
                    data = Arrays.copyOfRange(setConfigData, 1, setConfigData.length);
                }
            }
        } catch (UsageException e) {
            throw e;
        }
        CommandHub.INS.execute(new AuthenticateCommand(configOption, data));
        this.log(stringTable[13]);
    }

    /**
     * The limit and initial value go straight to the helper that encodes them; the resulting block
     * is checked and split into option byte and payload like the other configuration setters.
     */
    @Override
    public void setFailedAuthenticationCounterConfiguration(boolean isLRPModeEnabled, int authLimit, int initialValue) {
        int state = DESFireEV3File.EV3FileSettings.controlState;
        this.log(stringTable[70]+ isLRPModeEnabled +stringTable[66]+ authLimit +stringTable[68]+ initialValue + "");
        byte[] setConfigData = MFPSetConfigDataHelper.generateFailedAuthenticationCounterConfig(isLRPModeEnabled, authLimit, initialValue);
        ParameterValidator.checkConfigData(setConfigData, stringTable[67]);
        byte configOption = setConfigData[0];
        byte[] data = null;
        try {
            if (state == 0) {
                if (setConfigData.length > 1) {
                    data = Arrays.copyOfRange(setConfigData, 1, setConfigData.length);
                }
            }
        } catch (UsageException e) {
            throw e;
        }
        CommandHub.INS.execute(new AuthenticateCommand(configOption, data));
        this.log(stringTable[69]);
    }

    /**
     * The option is validated before its toString is used for logging, then encoded by the helper
     * and split into option byte and optional payload before sending.
     */
    @Override
    public void setHardwareConfiguration(MFPCard.HardwareOption hardwareConfigOption) {
        int state = DESFireEV3File.EV3FileSettings.controlState;
        ParameterValidator.validate(hardwareConfigOption);
        this.log(stringTable[42]+ hardwareConfigOption.toString() + "");
        byte[] setConfigData = MFPSetConfigDataHelper.generateHardwareConfigData(hardwareConfigOption);
        byte configOption = setConfigData[0];
        byte[] data = null;
        try {
            if (state == 0) {
                if (setConfigData.length > 1) {
                    data = Arrays.copyOfRange(setConfigData, 1, setConfigData.length);
                }
            }
        } catch (UsageException e) {
            throw e;
        }
        CommandHub.INS.execute(new AuthenticateCommand(configOption, data));
        this.log(stringTable[41]);
    }

    /**
     * Both keys must pass the emptiness and length checks before anything is logged; key bytes
     * appear only as **** while the version byte is dumped. The current key, new key and version
     * all go to WriteDataCommand2 in a single command.
     */
    @Override
    public void changeKey(int keyNumber, byte[] currentKey, byte[] newKey, byte keyVersion) {
        ParameterValidator.checkNotEmpty(currentKey);
        ParameterValidator.checkNotEmpty(newKey);
        ParameterValidator.checkKeyLength(currentKey);
        ParameterValidator.checkKeyLength(newKey);
        this.log(stringTable[31]+ keyNumber +stringTable[32]+ "****" +stringTable[30]+ "****" +stringTable[29]+ this.customModules.getUtility().dumpBytes(new byte[]{keyVersion}));
        CommandHub.INS.execute(new WriteDataCommand2(keyNumber, currentKey, newKey, keyVersion));
        this.log(stringTable[28]);
    }

    /**
     * Executes SelectKey for the key number narrowed to a byte and unboxes the Byte the dispatcher
     * returns.
     */
    @Override
    public byte getKeyVersion(int keyNumber) {
        this.log(stringTable[86]+ keyNumber);
        byte keyVersion = (Byte)((Byte)CommandHub.INS.execute(new SelectKey((byte)keyNumber)));
        this.log(stringTable[85]+ keyVersion);
        return keyVersion;
    }

    /**
     * After checking the file number, the new settings and whether SDM is allowed for that file,
     * it reads the current settings from the card. Old and new settings then go together to
     * ChangeFileSettingsCommand2, so every change costs an extra settings read first.
     */
    @Override
    public void changeFileSettings(int fileNo, NTAG424DNAFileSettings settings) {
        this.log(stringTable[7]+ fileNo +stringTable[6]+ settings);
        ParameterValidator.checkFileNumber(fileNo);
        ParameterValidator.validate(settings);
        ParameterValidator.checkFileSdmAllowed(fileNo, settings.isSDMEnabled());
        NTAG424DNAFileSettings oldSettings = this.getFileSettings(fileNo);
        CommandHub.INS.execute(new ChangeFileSettingsCommand2(fileNo, settings, oldSettings));
        this.log(stringTable[5]);
    }

    /**
     * Executes GetKeyVersion for the file and hands the raw response to
     * NTAG424DNAFileSettingsHelper.parse; the read, write, change and counter methods use this to
     * learn the file's configuration.
     */
    @Override
    public NTAG424DNAFileSettings getFileSettings(int fileNo) {
        this.log(stringTable[50]+ fileNo);
        ParameterValidator.checkFileNumber(fileNo);
        byte[] response = (byte[])((byte[])CommandHub.INS.execute(new GetKeyVersion(fileNo)));
        this.log(stringTable[49]+ this.customModules.getUtility().byteToHexString(response));
        this.log(stringTable[51]);
        return NTAG424DNAFileSettingsHelper.parse(response);
    }

    /**
     * Fetches the file's settings from the card, then lets dataHelper perform the read with them;
     * note that dataHelper takes length before offset.
     */
    @Override
    public byte[] readData(int fileNo, int offset, int length) {
        ParameterValidator.checkFileNumber(fileNo);
        ParameterValidator.checkNonNegative(offset, stringTable[101]);
        ParameterValidator.checkNonNegative(length, stringTable[99]);
        this.log(stringTable[96]+ fileNo +stringTable[98]+ offset +stringTable[100]+ length);
        NTAG424DNAFileSettings settings = this.getFileSettings(fileNo);
        byte[] rawData = this.dataHelper.readDataHelper(fileNo, length, offset, settings);
        this.log(stringTable[97]+ this.customModules.getUtility().dumpBytes(rawData));
        return rawData;
    }

    /**
     * Skips the card round trip for settings and uses the caller's settings after validating them;
     * otherwise the same as the three-argument form.
     */
    @Override
    public byte[] readData(int fileNo, int offset, int length, NTAG424DNAFileSettings settings) {
        ParameterValidator.checkFileNumber(fileNo);
        ParameterValidator.checkNonNegative(offset, stringTable[109]);
        ParameterValidator.checkNonNegative(length, stringTable[110]);
        ParameterValidator.validate(settings);
        this.log(stringTable[112]+ fileNo +stringTable[111]+ offset +stringTable[108]+ length);
        byte[] rawData = this.dataHelper.readDataHelper(fileNo, length, offset, settings);
        this.log(stringTable[113]+ this.customModules.getUtility().dumpBytes(rawData));
        return rawData;
    }

    /**
     * Reads the file's settings only to derive the required length through
     * ParameterValidator.getFileSize. The caller's communication mode and access bytes, not the
     * file's own, are what dataHelper receives.
     */
    @Override
    public byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess) {
        ParameterValidator.checkFileNumber(fileNo);
        ParameterValidator.checkNonNegative(offset, stringTable[117]);
        ParameterValidator.checkNonNegative(length, stringTable[118]);
        ParameterValidator.validate((Object) communicationMode);
        this.log(stringTable[116]+ fileNo +stringTable[114]+ offset +stringTable[121]+ length +stringTable[115]+ communicationMode +stringTable[119]+ readAccess +stringTable[122]+ writeAccess);
        NTAG424DNAFileSettings settings = this.getFileSettings(fileNo);
        int state = DESFireEV3File.EV3FileSettings.controlState;
        try {
            // With controlState 0, a file without settings is rejected before any size is
            // computed.
            if (state == 0 && settings == null) {
                throw new UsageException(stringTable[123]);
            }
        } catch (UsageException e) {
            throw e;
        }
        // In state 0, both the serialized settings and the settings object must be non-empty.
        if (state == 0) {
            ParameterValidator.checkNotEmpty(NTAG424DNAFileSettings.toByteArray(settings));
            ParameterValidator.checkNotEmpty(settings);
        }
        int reqLength = ParameterValidator.getFileSize(settings);
        byte[] rawData = this.dataHelper.readDataWithCommModeAndAccessRightsHelper(fileNo, length, offset, communicationMode, readAccess, writeAccess, reqLength);
        this.log(stringTable[120]+ this.customModules.getUtility().dumpBytes(rawData));
        return rawData;
    }

    /**
     * Checks the arguments, logs, fetches the card's settings for the file and delegates to the
     * settings overload, which validates again before reaching the command-level overload.
     */
    @Override
    public void writeData(int fileNo, int offset, byte[] data) {
        ParameterValidator.checkFileNumber(fileNo);
        ParameterValidator.checkNonNegative(offset, stringTable[56]);
        ParameterValidator.checkNotEmpty(data);
        this.log(stringTable[57]+ fileNo +stringTable[55]+ offset +stringTable[58]+ this.customModules.getUtility().dumpBytes(data));
        NTAG424DNAFileSettings settings = this.getFileSettings(fileNo);
        this.writeData(fileNo, offset, data, settings);
    }

    /**
     * Requires settings in state 0, then takes the communication mode and two access bytes from
     * the settings and forwards to the six-argument overload, where the command is issued.
     */
    @Override
    public void writeData(int fileNo, int offset, byte[] data, NTAG424DNAFileSettings settings) {
        int state = DESFireEV3File.EV3FileSettings.controlState;
        try {
            ParameterValidator.checkFileNumber(fileNo);
            ParameterValidator.checkNotEmpty(data);
            ParameterValidator.checkNonNegative(offset, stringTable[83]);
            if (state == 0) {
                if (settings == null) {
                    throw new UsageException(stringTable[82]);
                }
            }
        } catch (UsageException e) {
            throw e;
        }
        if (state == 0) {
            ParameterValidator.checkNotEmpty(NTAG424DNAFileSettings.toByteArray(settings));
        }
        ParameterValidator.checkNotEmpty(settings);
        this.log(stringTable[81]+ fileNo +stringTable[84]+ offset +stringTable[80]+ this.customModules.getUtility().dumpBytes(data));
        this.writeData(fileNo, offset, data, settings.getCommunicationMode(), settings.getWriteAccess(), settings.getReadWriteAccess());
    }

    /**
     * Final stage of every writeData path: after validation, the whole data array is passed with
     * offset, mode and access bytes to ChunkedWriteCommand.
     */
    @Override
    public void writeData(int fileNumber, int offset, byte[] data, MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess) {
        ParameterValidator.checkFileNumber(fileNumber);
        ParameterValidator.checkNonNegative(offset, stringTable[91]);
        ParameterValidator.checkNotEmpty(data);
        ParameterValidator.validate(communicationMode);
        this.log(stringTable[95]+ fileNumber +stringTable[94]+ offset +stringTable[92]+ this.customModules.getUtility().dumpBytes(data));
        CommandHub.INS.execute(new ChunkedWriteCommand(fileNumber, offset, data, communicationMode, readAccess, writeAccess));
        this.log(stringTable[93]);
    }

    /**
     * Sends SelectMasterAppCommand with no validation or logging.
     */
    @Override
    public void isoSelectPICC() {
        CommandHub.INS.execute(new SelectMasterAppCommand());
    }

    /**
     * Validates the name and returns the raw select response; both NDEF methods call this with the
     * zero-length DF name as their first step.
     */
    @Override
    public byte[] isoSelectApplicationByDFName(byte[] dfName) {
        ParameterValidator.checkDfName(dfName);
        this.log(stringTable[34]+ this.customModules.getUtility().byteToHexString(dfName));
        byte[] rawData = (byte[])((byte[])CommandHub.INS.execute(new SelectApplicationCommand(dfName)));
        this.log(stringTable[33]+ this.customModules.getUtility().dumpBytes(rawData));
        return rawData;
    }

    /**
     * Validates the id and returns the raw select response; the NDEF methods use it for ndefFileId
     * right after selecting by DF name.
     */
    @Override
    public byte[] isoSelectApplicationByFileID(byte[] fileId) {
        ParameterValidator.checkFileId(fileId);
        this.log(stringTable[103]+ this.customModules.getUtility().byteToHexString(fileId));
        byte[] rawData = (byte[])((byte[])CommandHub.INS.execute(new SelectFileCommand(fileId)));
        this.log(stringTable[102]+ this.customModules.getUtility().byteToHexString(rawData));
        return rawData;
    }

    /**
     * Delegates with a null file id, the form readNDEF uses after it has selected the NDEF file.
     */
    @Override
    public byte[] isoReadBinary(int offset, int length) {
        this.log(stringTable[89]+ offset +stringTable[90]+ length);
        return this.isoReadBinary((byte[])null, offset, length);
    }

    /**
     * The request is logged before offset and length are checked, so a rejected call still leaves
     * a log line; the response is returned as the dispatcher gives it.
     */
    @Override
    public byte[] isoReadBinary(byte[] fileId, int offset, int length) {
        this.log(stringTable[36]+ this.customModules.getUtility().byteToHexString(fileId) +stringTable[39]+ offset +stringTable[35]+ length);
        ParameterValidator.checkNonNegative(offset, stringTable[37]);
        ParameterValidator.checkNonNegative(length, stringTable[38]);
        byte[] response = (byte[])((byte[])CommandHub.INS.execute(new ReadData(fileId, offset, length)));
        this.log(stringTable[40]+ this.customModules.getUtility().byteToHexString(response));
        return response;
    }

    /**
     * Only offset and payload are validated and the file id is passed through as given; writeNDEF
     * calls this with null and offset 0.
     */
    @Override
    public void isoUpdateBinary(byte[] fileId, int offset, byte[] secMsgData) {
        ParameterValidator.checkUpdateBinaryArgs(offset, secMsgData);
        this.log(stringTable[1]+ this.customModules.getUtility().byteToHexString(fileId) +stringTable[0]+ offset +stringTable[2]+ this.customModules.getUtility().byteToHexString(secMsgData));
        CommandHub.INS.execute(new ChunkedFileWriteCommand(fileId, offset, secMsgData));
    }

    /**
     * Checks whether the shared session is authenticated, then takes the UID from the version
     * response: hex characters 28 to 41 are version bytes 14 to 20, the same seven bytes
     * doOriginalityCheck slices. In state 0, if that UID equals table entry 64 while
     * unauthenticated, a UsageException is thrown before GetVersionCommand is executed to obtain
     * the signature.
     */
    @Override
    public byte[] readSignature() {
        this.log(stringTable[61]);
        boolean isAuthenticated = SessionState.getInstance().isAuthenticated();
        String uid = this.customModules.getUtility().byteToHexString(this.getVersion()).substring(28, 42);
        byte[] signature = null;
        try {
            this.log(stringTable[60]+ uid +stringTable[63]+ isAuthenticated);
            if (DESFireEV3File.EV3FileSettings.controlState == 0) {
                if (uid.equals(stringTable[64]) && !isAuthenticated) {
                    throw new UsageException(stringTable[65]);
                }

                signature = (byte[])((byte[])CommandHub.INS.execute(new GetVersionCommand()));
            }
        } catch (UsageException e) {
            throw e;
        }
        this.log(stringTable[62]+ this.customModules.getUtility().dumpBytes(signature));
        this.log(stringTable[59]+ signature.length);
        return signature;
    }

    /**
     * In state 0, counters are requested only for files whose settings exist and have SDM enabled;
     * otherwise a UsageException is thrown before any NtagFileCommand is sent. The fetched
     * settings travel with the file number into the command.
     */
    @Override
    public byte[] getFileCounters(int fileNo) {
        int state = DESFireEV3File.EV3FileSettings.controlState;
        byte[] result = null;
        this.log(stringTable[77]);
        ParameterValidator.checkFileNumber(fileNo);
        NTAG424DNAFileSettings fileSettings = this.getFileSettings(fileNo);
        try {
            if (state == 0 && (fileSettings == null || !fileSettings.isSDMEnabled())) {
                throw new UsageException(stringTable[79]);
            }

            result = (byte[])((byte[])CommandHub.INS.execute(new NtagFileCommand(fileNo, fileSettings)));
        } catch (UsageException e) {
            throw e;
        }
        this.log(stringTable[78]+ this.customModules.getUtility().dumpBytes(result));
        return result;
    }

    /**
     * Logs every input except the MAC, then validates pcdRndA, mac and mfData. piccRndB and ti go
     * unchecked to DesfireMacVerifier.verifyResponseCmac, whose boolean is returned unchanged.
     */
    @Override
    public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] pcdRndA, byte[] piccRndB, byte[] ti, byte[] mac, byte[] mfData) {
        this.log(stringTable[45]);
        this.log(stringTable[47]+ this.customModules.getUtility().byteToHexString(pcdRndA));
        this.log(stringTable[48]+ this.customModules.getUtility().byteToHexString(piccRndB));
        this.log(stringTable[46]+ this.customModules.getUtility().byteToHexString(ti));
        this.log(stringTable[44]+ this.customModules.getUtility().byteToHexString(mfData));
        ParameterValidator.checkNotEmpty(pcdRndA);
        ParameterValidator.validate((Object) mac);
        ParameterValidator.checkNotEmpty(mfData);
        boolean isValid = DesfireMacVerifier.verifyResponseCmac(this.customModules, pcdRndA, piccRndB, ti, mac, mfData);
        this.log(stringTable[43]+ isValid);
        return isValid;
    }

    /**
     * Follows the AES variant but checks ci, mac and mfData, leaves rndA and ti unchecked, and
     * delegates to DesfireMacVerifier.verifyCommandCmac.
     */
    @Override
    public boolean verifySecureDynamicMessagingMacWithLRPMode(byte[] ci, byte[] rndA, byte[] ti, byte[] mac, byte[] mfData) {
        this.log(stringTable[19]);
        this.log(stringTable[16]+ this.customModules.getUtility().byteToHexString(ci));
        this.log(stringTable[14]+ this.customModules.getUtility().byteToHexString(rndA));
        this.log(stringTable[18]+ this.customModules.getUtility().byteToHexString(ti));
        this.log(stringTable[17]+ this.customModules.getUtility().byteToHexString(mfData));
        ParameterValidator.checkNotEmpty(ci);
        ParameterValidator.checkNotEmpty(mac);
        ParameterValidator.checkNotEmpty(mfData);
        boolean isValid = DesfireMacVerifier.verifyCommandCmac(this.customModules, ci, rndA, ti, mac, mfData);
        this.log(stringTable[15]+ isValid);
        return isValid;
    }

    /**
     * Executes GetCardUidCommand; getManufacturerUID and doOriginalityCheck both go through here,
     * while getUID takes a separate path through UidFetcher.
     */
    @Override
    public byte[] getCardUID() {
        this.log(stringTable[75]);
        byte[] uid = (byte[])((byte[])CommandHub.INS.execute(new GetCardUidCommand()));
        this.log(stringTable[76]+ this.customModules.getUtility().dumpBytes(uid));
        return uid;
    }

    /**
     * Returns a fixed table entry without any card exchange.
     */
    public String getDeliveryType() {
        return stringTable[127];
    }

    public CardType getType() {
        return CardType.NTAG424DNA;
    }

    /**
     * Constant value; the card is not queried.
     */
    @Override
    public int getTotalMemory() {
        return 416;
    }

    /**
     * Builds a new UidFetcher from the modules on each call instead of going through CommandHub.
     */
    @Override
    public byte[] getUID() {
        this.log(stringTable[129]);
        byte[] uid = (new UidFetcher(this.customModules)).getUID();
        this.log(stringTable[128]+ this.customModules.getUtility().dumpBytes(uid));
        return uid;
    }

    @Override
    public byte[] getManufacturerUID() {
        return this.getCardUID();
    }

    /**
     * Decides from the first byte of the version response. In state 0 it must equal 4; otherwise
     * only its lowest bit is tested. So 0x04 gives true in state 0 but false in the other branch,
     * and 0x05 gives the opposite.
     */
    @Override
    public boolean isNXP() {
        byte[] versionResponse = this.getVersion();
        try {
           int state = versionResponse[0];
           if (DESFireEV3File.EV3FileSettings.controlState != 0) {
               return (versionResponse[0] & 1) != 0;
           } else {
               return state == 4;
           }
        } catch (UsageException e) {
           throw e;
        }
    }

    /**
     * Every log message goes out at DEBUG with table entry 20 as its tag, through the logger
     * stored by the constructor.
     */
    private void log(String msg) {
        this.logger.log(ILogger.LogLevel.DEBUG, stringTable[20], msg);
    }

    /**
     * Combines card reads for the UID, for a signature from readSignature and, when needed, for
     * the version. In state 0 the card UID is used unless it is null or empty, in which case
     * version bytes 14 to 20 are used instead. In any other state, bytes 14 to 20 are cut from the
     * card UID itself. The seven bytes and the signature are checked with the ECDSA secp224
     * verifier against table entry 23.
     */
    public boolean doOriginalityCheck() {
        int state = DESFireEV3File.EV3FileSettings.controlState;
        boolean isValid = false;
        this.log(stringTable[22]);
        byte[] uid = this.getCardUID();
        try {
            if (state == 0) {
                if (uid == null || uid.length == 0) {
                    uid = Arrays.copyOfRange(this.getVersion(), 14, 21);
                }
            } else {
                uid = Arrays.copyOfRange(uid, 14, 21);
            }
        } catch (UsageException e) {
            throw e;
        }
        isValid = this.customModules.getCrypto().getECDSASecp224CryptoGram().verifySignature(stringTable[23], this.readSignature(), uid);
        this.log(stringTable[21]+ isValid);
        return isValid;
    }

    /**
     * Selects the application by empty DF name and then ndefFileId, validates the message, and
     * writes a two-byte length prefix followed by the message body at offset 0.
     */
    public void writeNDEF(INdefMessage message) {
        this.log(stringTable[131]);
        this.isoSelectApplicationByDFName(this.emptyDfName);
        this.isoSelectApplicationByFileID(this.ndefFileId);
        ParameterValidator.validate(message);
        byte[] ndefMessage = message.toByteArray();
        // Big-endian prefix holding only the low 16 bits of the length: a 300-byte message gives
        // {0x01, 0x2C}, and a 65,536-byte one would give {0x00, 0x00}.
        byte[] tmpMsg = new byte[]{(byte)(ndefMessage.length >> 8), (byte)ndefMessage.length};
        byte[] secMsgData = this.customModules.getUtility().append(new byte[][]{tmpMsg, ndefMessage});
        this.isoUpdateBinary((byte[])null, 0, secMsgData);
        this.log(stringTable[130]);
    }

    /**
     * Selects the same application and file as writeNDEF, reads the two length bytes at offset 0,
     * then reads that many bytes starting at offset 2 and wraps them.
     */
    public INdefMessage readNDEF() {
        int state = DESFireEV3File.EV3FileSettings.controlState;
        this.log(stringTable[8]);
        this.isoSelectApplicationByDFName(this.emptyDfName);
        this.isoSelectApplicationByFileID(this.ndefFileId);
        byte[] mLength = this.isoReadBinary(0, 2);
        try {
            if (state == 0) {
                if (mLength != null) {
                    if (mLength.length != 0) {
                        // The two bytes are reversed before bytesToInt, so that helper receives
                        // them in the opposite order from the one writeNDEF stored them in.
                        mLength = this.customModules.getUtility().reverseBytes(mLength);
                        int messageLength = this.customModules.getUtility().bytesToInt(mLength);
                        byte[] messageValue = this.isoReadBinary(2, messageLength);
                        this.log(stringTable[9]+ this.customModules.getUtility().byteToHexString(messageValue));
                        return new NdefMessageWrapper(messageValue);
                    }
                }

                // Reached when the length read is null or empty; the method logs and returns null
                // rather than throwing.
                this.log(stringTable[10]);
                return null;
            }
        } catch (UsageException e) {
            throw e;
        }

        // When controlState is not 0, the length is still read from the card, but no message is
        // read and null is returned.
        return null;
    }

}

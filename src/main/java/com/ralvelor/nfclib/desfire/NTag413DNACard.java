/*
 * Presents an NTAG 413 DNA card through INTag413DNA by checking arguments and forwarding the work
 * to one NTag413DNA helper. The checks cover file numbers 1 or 2, key numbers 0 to 2, and non-null
 * keys and settings. Some calls answer with fixed values instead, such as the delivery type, card
 * type and total memory. getCardDetails combines the GetVersion response with the reader's
 * protocol details. Both originality checks read the card signature through the helper and verify
 * it with ECDSA secp224 against one fixed public key: one check takes the UID from the caller, the
 * other from getUID or from version bytes.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

import java.util.Arrays;

/**
 * Facade over NTag413DNA that checks file and key numbers before delegating.
 */
final class NTag413DNACard implements INTag413DNA {

    /**
     * Shared services used here for logging, for reaching the reader through the transceive
     * module, and for the ECDSA verifier. The same object is passed to the helper.
     */
    private CustomModules modules;
    /**
     * Every card command goes through this helper. It is assigned only in the constructor.
     */
    private NTag413DNA helper = null;

    NTag413DNACard(CustomModules modules) {
        this.modules = modules;
        // The helper is fixed to the ISO command set and the NTag413DNA card type at construction.
        helper = new NTag413DNA(modules);
        helper.setCommandSet(IDESFireEV1.CommandSet.ISO);
        helper.cardType = CardType.NTag413DNA;
    }

    @Override
    public byte[] readSignature() {
        // Both originality checks use this as their signature source.
        return helper.readSignature();
    }

    @Override
    public void setConfiguration(NTAG413DNAConfigurationSettings configurationSettings) {
        helper.setConfiguration(configurationSettings);
    }

    @Override
    public int getNFCCounters(int fileNo) {
        // Only files 1 and 2 are accepted.
        if (fileNo != 1 && fileNo != 2) {
            throw new UsageException("fileNumber should be 1 or 2");
        }
        return helper.getNFCCounters(fileNo);
    }

    @Override
    public void changeFileSettings(int fileNo, NTag413DNAFileSettings fileSettings) {
        if (fileNo != 1 && fileNo != 2) {
            throw new UsageException("file number should be either 1 or 2");
        }
        if (fileSettings == null) {
            throw new UsageException("file setting cannot  be null");
        }
        // Secure Dynamic Messaging is rejected for file 1. Only file 2 may enable it.
        if (fileNo == 1 && fileSettings.isSecureDynamicMessagingEnable()) {
            throw new UsageException(
                    "Enabling Secure Dynamic Messaging is only allowed for FileNo 0x02");
        }
        // Serialised here so the helper receives raw bytes. The same bytes are logged in hex just
        // before sending.
        byte[] settingsBytes = fileSettings.toByteArray();
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNA",
                "File Setting Bitmap:" + CustomModules.getUtility().byteToHexString(settingsBytes));
        helper.changeFileSettings(fileNo, settingsBytes);
    }

    @Override
    public NTag413DNAFileSettings getFileSettings(int fileNo) {
        if (fileNo != 1 && fileNo != 2) {
            throw new UsageException("File number must be either 1 or 2");
        }
        // The helper's tag-specific method returns the NTag413DNAFileSettings type this interface
        // needs.
        return helper.getTagFileSettings(fileNo);
    }

    @Override
    public String getDeliveryType() {
        // Fixed string. getCardDetails copies it into CardDetails.deliveryType.
        return "NT4H1311G0Dxx/00";
    }

    @Override
    public CardType getType() {
        // Fixed type. Its toString becomes CardDetails.cardName in getCardDetails.
        return CardType.NTag413DNA;
    }

    @Override
    public int getTotalMemory() {
        // Always 160, whatever the card reports. getCardDetails sets totalMemory only from the
        // version byte.
        return 160;
    }

    @Override
    public byte[] getUID() {
        return helper.getUID();
    }

    @Override
    public byte[] getManufacturerUID() {
        // Always throws; this card has no manufacturer UID command.
        throw new NotSupportedException(
                "getCardUID command is not supported in NTag413 DNA card (i.e. 0x51)");
    }

    @Override
    public boolean isNXP() {
        return helper.isNXP();
    }

    @Override
    public IReader getReader() {
        // Looked up through the transceive module on each call, so the result may be null.
        // getCardDetails checks for that.
        return modules.getTransceive().getReader();
    }

    @Override
    public byte[] getVersion() {
        return helper.getVersion();
    }

    @Override
    public CardDetails getCardDetails() {
        // Read first. Bytes 0, 3, 4 and 5 are used below, so a response shorter than 6 bytes
        // throws.
        byte[] version = getVersion();
        CardDetails details = new CardDetails();
        details.cardName = getType().toString();
        details.deliveryType = getDeliveryType();
        IReader reader = getReader();
        // With no reader or no protocol details, those fields stay as constructed.
        if (reader != null) {
            ProtocolDetails protocolDetails = reader.getProtocolDetails();
            if (protocolDetails != null) {

                // Assigned directly from the reader's protocol details, one field at a time.
                details.uid = protocolDetails.uid;
                details.atqa = protocolDetails.atqa;
                details.historicalBytes = protocolDetails.historicalBytes;
                details.sak = protocolDetails.sak;
                details.maxTranscieveLength = protocolDetails.maxTransceiveLength;
            }

        }
        if (version != null) {
            // Example: a version beginning 04 xx xx 01 00 0F gives vendorID 0x04, majorVersion 1,
            // minorVersion 0 and totalMemory 160.
            details.vendorID = version[0];
            details.majorVersion = version[3];
            details.minorVersion = version[4];
            // Only 0x0F maps to a size. Any other value leaves totalMemory as constructed.
            switch (version[5]) {
                case 0x0F:
                    details.totalMemory = 160;
                    break;
                default:
                    break;
            }

        }
        return details;
    }
    @Override
    public void authenticateFirst(int keyNo, IKeyData keyData, byte[] pcdCap2) {
        if (keyData == null) {
            throw new UsageException("Key cannot be null");
        }
        // Only key numbers 0 to 2 are accepted. pcdCap2 is passed on unchecked.
        if (keyNo < 0 || keyNo > 2) {
            throw new UsageException("Invalid key number; expected key numbers are 0, 1 and 2.");
        }
        // Delegates to the helper's EV2 first authentication with the validated key number.
        helper.authenticateEV2First(keyNo, keyData, pcdCap2);

    }

    @Override
    public void select(byte fileNo, boolean fileno_NotGiven, byte[] isoFileID) {
        // The helper performs the selection from fileNo and isoFileID.
        helper.selectFile(fileNo, isoFileID);
    }

    @Override
    @Deprecated
    public void authenticateNonFirst(int keyNo, IKeyData keyData, byte[] pcdCap2) {
        // This deprecated overload drops pcdCap2.
        authenticateNonFirst(keyNo, keyData);
    }

    @Override
    public void authenticateNonFirst(int keyNo, IKeyData keyData) {
        if (keyData == null) {
            throw new UsageException("Key cannot be null");
        }
        if (keyNo < 0 || keyNo > 2) {
            throw new UsageException("Invalid key number; expected key numbers are 0, 1 and 2.");
        }
        // Uses the same key checks as authenticateFirst, then runs the EV2 non-first
        // authentication, which takes no pcdCap2.
        helper.authenticateEV2NonFirst(keyNo, keyData);

    }

    @Override
    public void writeData(int fileNo, int offset, byte[] data) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNA", "NTag413DNAHelper writeData");
        // No argument checks are made here. File number, offset and data are left to the helper.
        helper.writeData(fileNo, offset, data);
    }

    @Override
    public void writeData(int fileNo, int offset, byte[] data, CommunicationMode commMode) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNA", "NTag413DNAHelper writeData");
        // Same as the plain overload, except that the helper uses the caller's communication mode.
        helper.writeDataWithMode(fileNo, offset, data, commMode);
    }

    @Override
    public byte[] readData(int fileNo, int offset, int len) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNA", "NTag413DNAHelper readData");
        // No range checks here. File number, offset and length go to the helper as given.
        return helper.readData(fileNo, offset, len);
    }

    @Override
    public byte[] readData(int fileNo, int offset, int len, CommunicationMode commMode,
            int maxResponseLen) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNA", "NTag413DNAHelper readData");
        // The mode and maxResponseLen are both forwarded to the helper.
        return helper.readDataWithMode(fileNo, offset, len, commMode, maxResponseLen);
    }

    @Override
    public INdefMessage readNDEF() {
        // NDEF parsing and file access are done by the helper.
        return helper.readNDEF();
    }

    @Override
    public void writeNDEF(INdefMessage msg) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNA", "writeNDEF");
        // The message is forwarded as given. Encoding and writing happen in the helper.
        helper.writeNDEF(msg);
    }

    @Override
    public void changeKey(int keyNo, byte[] oldKey, byte[] newKey, byte newKeyVersion) {
        if (keyNo < 0 || keyNo > 2) {
            // The key-number check happens before anything is sent. oldKey and newKey are
            // forwarded unchecked.
            throw new UsageException(
                    "Invalid card key number; expected key numbers are 0, 1 and 2.");
        }
        // Keys are always changed as AES128.
        helper.changeKey(keyNo, KeyType.AES128, oldKey, newKey, newKeyVersion);
    }

    @Override
    public byte[] readBinary(byte[] fileNo, int offset, int noOfBytes) {
        // The file is identified by a byte array here, not by the numeric file number used in
        // readData.
        return helper.readBinary(fileNo, offset, noOfBytes);
    }

    @Override
    public void updateBinary(byte[] fileNo, int offset, byte[] data) {
        // Forwarded to the helper with the same byte-array file identifier as readBinary.
        helper.updateBinary(fileNo, offset, data);
    }

    @Override
    public boolean verifySecureDynamicMessagingMac(byte[] sdmFileData, byte[] uid,
            byte[] sdmNfcCounter, byte[] sdmFileReadKey, byte[] sdmMac)
            throws UsageException, PICCException, NxpNfcLibException {

        // uid and sdmNfcCounter may be null but not empty. The read key must be non-null, and the
        // MAC non-null and non-empty.
        if (uid != null && uid.length == 0) {
            throw new UsageException("Invalid Parameter:" + "[uid]");
        }
        if (sdmNfcCounter != null && sdmNfcCounter.length == 0) {
            throw new UsageException("Invalid Parameter:" + "[sdmNfcCounter]");
        }
        if (sdmFileReadKey == null) {
            throw new UsageException("Invalid Parameter:" + "[sdmFileReadKey]");
        }
        if (sdmMac == null || sdmMac.length == 0) {
            throw new UsageException("Invalid Parameter:" + sdmMac);
        }
        // The MAC check is computed locally by ResponseAPDU.verifySunMacSv2 with the helper's
        // modules. sdmFileData is passed without checks.
        return ResponseAPDU.verifySunMacSv2(helper.customModules, sdmFileData, uid, sdmNfcCounter,
                sdmFileReadKey, sdmMac);

    }

    @Override
    public byte getKeyVersion(int keyNo) {
        if (keyNo < 0 || keyNo > 2) {
            throw new UsageException(
                    "Invalid key no: [valid key numbers are : 0, 1, 2 ]");
        }
        // The cast is lossless because keyNo was range-checked above.
        return helper.getKeyVersionFor((byte) keyNo);
    }

    @Override
    public boolean doAsymmetricOriginalityCheck(byte[] uid) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNA",
                "doAsymmetricOriginalityCheck UID:" + CustomModules.getUtility().byteToHexString(uid));
        // The hex log above runs before this check, so an invalid UID is logged before the
        // exception.
        if (uid == null || uid.length == 0) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNA", "UID is invalid.");
            throw new UsageException("Invalid Parameter:" + "UID");
        }
        // The signature is read from the card through the helper.
        byte[] signature = readSignature();
        // A missing or empty signature gives false rather than an exception.
        if (signature == null || signature.length == 0) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNA", "Signature is invalid.");
            return false;
        }

        // The same fixed public key string is used by doOriginalityCheck.
        String pubKey = "04BB5D514F7050025C7D0F397310360EEC91EAF792E96FC7E0F496CB4E669D414F877B7B27901FE67C2E3B33CD39D1C797715189AC951C2ADD";
        // ECDSA on secp224 over the UID against the fixed public key above.
        boolean result = modules.getCrypto().getECDSASecp224CryptoGram()
                .verifySignature(pubKey, signature, uid);
        // The verifier's result is logged, then returned unchanged.
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag413DNA",
                "doAsymmetricOriginalityCheck RESULT:" + result);

        return result;

    }
    @Override
    public boolean doOriginalityCheck() {

        // The UID reported by the helper is tried first.
        byte[] uid = getUID();
        if (uid == null || uid.length == 0) {
            // Falls back to GetVersion bytes 14 to 20, 7 bytes. copyOfRange zero-pads if the
            // version is shorter than 21 bytes and throws if it is shorter than 14.
            uid = Arrays.copyOfRange(getVersion(), 14, 21);
        }

        String pubKey = "04BB5D514F7050025C7D0F397310360EEC91EAF792E96FC7E0F496CB4E669D414F877B7B27901FE67C2E3B33CD39D1C797715189AC951C2ADD";
        // Reads the signature again and returns the verifier's result directly, with no logging.
        return modules.getCrypto().getECDSASecp224CryptoGram()
                .verifySignature(pubKey, readSignature(), uid);
    }

}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * 
 * This class implements API for MIFARE DESFire EV2 cards on top of DESFireEV1.
 * 
 *
 */
public class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

  /**
   * Stores various data elements related to Delegated Application Management
   * (DAM) slot.
   * 
   *
   */
  public class DelegatedInfo {
    private byte damSlotVersion = 0;
    private short quotaLimit = 0;
    private short freeBlocks = 0;
    private int appId = 0;

    /**
     * Creates a delegated information with given parameters.
     * 
     * @param damSlotVersion
     * @param quotaLimit
     * @param freeBlocks
     * @param appId
     */
    public DelegatedInfo(byte damSlotVersion, short quotaLimit, short freeBlocks, int appId) {
      super();
      this.damSlotVersion = damSlotVersion;
      this.quotaLimit = quotaLimit;
      this.freeBlocks = freeBlocks;
      this.appId = appId;
    }

    /**
     * Returns the DAM slot version.
     * 
     * @return DAM slot version.
     */
    public final byte getDamSlotVersion() {
      return damSlotVersion;
    }

    /**
     * Returns the quota limit for the slot.
     * 
     * @return Quota limit.
     */
    public final short getQuotaLimit() {
      return quotaLimit;
    }

    /**
     * Returns the total number of free blocks (including any quota reserved) in
     * the slot.
     * 
     * @return free blocks.
     */
    public final short getFreeBlocks() {
      return freeBlocks;
    }

    /**
     * Returns the application ID.
     * 
     * @return application ID.
     */
    public final int getAppId() {
      return appId;
    }
  }

  // 1 while the secondary application is active, 0 otherwise
  private int authenticatedMode = 0;
  /**
   * When true, the command codes listed in getCommunicationType and the delegated-info request are
   * sent MACed. Every application select clears it.
   */
  private boolean secureMessaging = false;
  /**
   * Only saved and restored by generateDAMMAC, and only when it is non-null and non-empty on
   * entry.
   */
  private byte[] cachedIv = null;

  /**
   * Holds the secondary application ID from the two-argument selectApplication. A non-zero value
   * is the only thing that lets activate and deActivateSecondaryApplication change
   * authenticatedMode.
   */
  private int pendingCommandLength = 0;

  @Override
  public void createDAMApplication(byte[] dfaid, byte txmk, byte extensionOptions, byte[] aid, byte dfkeysetting,
      byte[] customUID, byte[] SetKeyData, byte[] ChangeKeyData, byte[] delegatedIsoNo, byte[] isoFileName)
      throws IOException, DESFireException, GeneralSecurityException {
    // Rules checked here: dfaid must be non-null with at least 3 bytes. ChangeKeyData is refused
    // unless SetKeyData is also given. SetKeyData needs at least 2 bytes. ChangeKeyData must be 1
    // to 16 bytes. A short array read anywhere in the call becomes a DESFireException with code 0.
    try {
      if (dfaid == null) {
        throw new DESFireException(decodeString(encodedTable[27], encodedTable[130], 1473), 2);
      }
      if (dfaid.length < 3) {
        throw new DESFireException(decodeString(encodedTable[27], encodedTable[130], 1473), 2);
      }
      byte[] input = null;
      // This check runs before either length check, so ChangeKeyData on its own fails here
      // whatever its length.
      if ((SetKeyData == null) && (ChangeKeyData != null)) {
        throw new DESFireException(decodeString((byte) -encodedTable[607], encodedTable[130], 1856), 2);
      }
      if (SetKeyData != null) {
        if (SetKeyData.length < 0x2) {
          throw new DESFireException(decodeString(encodedTable[9], encodedTable[130], 1281), 2);
        }
        input = CustomModules.getUtility().append(new byte[][] { null, SetKeyData });
      }
      if (ChangeKeyData != null) {
        if ((ChangeKeyData.length > 0x10) || (ChangeKeyData.length <= 0x0)) {
          throw new DESFireException(decodeString(encodedTable[964], encodedTable[130], 1657), 2);
        }
        // The payload passed on is SetKeyData followed by ChangeKeyData, in that order.
        input = CustomModules.getUtility().append(new byte[][] { input, ChangeKeyData });
      }
      this.sendCreateDam(dfaid, txmk, extensionOptions, input);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  @Override
  public byte[] generateDAMMAC(byte damSlotNo, byte damSlotVersion, byte[] appId, byte[] damKeyData, byte keyID,
      byte[] challenge, byte damKeyEntryIndex, byte damKeyEntrySetting, byte[] isoFileID, byte[] isoName,
      byte[] rspChallenge) throws GeneralSecurityException, SmartCardException {
    // appId must be exactly 3 bytes and rspChallenge exactly 32 bytes. isoFileID, when given, must
    // be 2 bytes. isoName needs isoFileID and must be 1 to 16 bytes.
    if (appId == null) {
      throw new NullPointerException(decodeString(encodedTable[150], encodedTable[130], 3178));
    }
    if (appId.length != 3) {
      throw new DESFireException(decodeString(encodedTable[1563], encodedTable[130], 3875), 2);
    }
    if (rspChallenge.length != 0x20) {
      throw new DESFireException(decodeString(encodedTable[170], encodedTable[130], (short) encodedTable[2051]), 2);
    }
    byte[] partial = null;
    if (isoFileID != null) {
      if (isoFileID.length != 2) {
        throw new DESFireException(decodeString(encodedTable[457], encodedTable[407], 777), 2);
      }
      partial = CustomModules.getUtility().append(new byte[][] { null, isoFileID });
    }
    if ((isoFileID == null) && (isoName != null)) {
      throw new DESFireException(decodeString((byte) -encodedTable[1457], encodedTable[130], 2757), 2);
    }
    if (isoName != null) {
      if ((isoName.length <= 0) || (isoName.length > 16)) {
        throw new DESFireException(decodeString(encodedTable[42], encodedTable[407], 374), 2);
      }
      partial = CustomModules.getUtility().append(new byte[][] { partial, isoName });
    }
    // The DAM key is looked up by slot number and slot version, not by keyID.
    byte[] keydata = modules.getKeyStore().getKey(damSlotNo, damSlotVersion);
    // save the session state, the MAC is computed outside of it
    byte[] sesstionkeysave = Arrays.copyOfRange(sessionKey, 0, sessionKey.length);
    byte[] ivsave = Arrays.copyOfRange(sessionIv, 0, sessionIv.length);
    byte[] cachedivsave = null;
    if ((cachedIv != null) && (cachedIv.length != 0)) {
      cachedivsave = Arrays.copyOfRange(cachedIv, 0, cachedIv.length);
    }
    // Frame chaining, secure messaging, the command counter and the auth type are captured too.
    // Every field saved here is written back below before returning.
    boolean frchainsave = frameChaining;
    boolean sessiondecsave = secureMessaging;
    int ccsave = commandCounter;
    final AuthType authTypesave = authType;
    // For the length of the MAC computation, the instance is in plain native mode with no
    // chaining.
    secureMessaging = false;
    frameChaining = false;
    authType = AuthType.Native;
    // MAC input order: 0xC9, appId, damKeyData, keyID, challenge, entry index, entry setting, the
    // optional ISO file ID and name, then rspChallenge.
    byte[] c = CustomModules.getUtility().append((byte) 0xC9,
        new byte[][] { appId, damKeyData, new byte[] { keyID }, challenge, new byte[] { damKeyEntryIndex,
            damKeyEntrySetting }, partial, rspChallenge });
    modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[129], encodedTable[1563], 3331),
        decodeString(encodedTable[47], encodedTable[1563], (short) (encodedTable[1563] | 0xf58)) + c.length
            + decodeString(encodedTable[19], encodedTable[19], (short) encodedTable[1818])
            + CustomModules.getUtility().dumpBytes(c));
    // The AES form is chosen only when every bit of the AES key-type value is set in
    // damKeyEntrySetting.
    byte[] hashval = computeCmac(c, keydata,
        (damKeyEntrySetting & DESFireEV1.KeyType.AES.value) == DESFireEV1.KeyType.AES.value);
    // Fresh copies are restored, so the live session arrays never share storage with the saved
    // ones.
    sessionKey = Arrays.copyOfRange(sesstionkeysave, 0, sesstionkeysave.length);
    sessionIv = Arrays.copyOfRange(ivsave, 0, ivsave.length);
    // If cachedIv was null or empty on entry, it is left as computeCmac left it.
    if (cachedivsave != null) {
      this.cachedIv = Arrays.copyOfRange(cachedivsave, 0, cachedivsave.length);
    }
    frameChaining = frchainsave;
    secureMessaging = sessiondecsave;
    commandCounter = ccsave;
    authType = authTypesave;
    return hashval;
  }

  @Override
  final void changeFileSettings2(byte[] fileSettings, DESFireFile.FileSettings oldSettings) throws IOException,
      DESFireException {
    // For transaction MAC files, this sends command 0xCE in plain mode. The payload is the new
    // settings followed by the serialized old transaction MAC settings. Every other file type goes
    // to the parent.
    if (oldSettings.fileType == DESFireFile.FileType.TransactionMac) {
      // The caller's array is copied, not placed in the payload directly.
      byte[] oldSettingsCopy = Arrays.copyOf(fileSettings, fileSettings.length);
      byte[] input = CustomModules.getUtility().append(new byte[][] { oldSettingsCopy,
          DESFireFile.Ev2TransactionMacFileSettings.toByteArray(
              (DESFireFile.Ev2TransactionMacFileSettings) oldSettings) });
      ApduCommand apdu = new ApduCommand((byte) 0xCE, input, CommunicationType.Plain, commandFlags);
      DESFireResponse r = new DESFireResponse(CommunicationType.Plain, commandFlags);
      transceiveChained(apdu, r);
      r.processFrames();
    } else {
      super.changeFileSettings2(fileSettings, oldSettings);
    }
  }

  @Override
  public final void createFile(int fileID, DESFireFile.FileSettings fileSettings) throws IOException,
      DESFireException {
    try {
      // An application must be selected, since selectedAppId 0 is refused. While the secondary
      // application is active, bit 7 is set on the file number. Example: 0x05 becomes 0x85, which
      // is -123 after the byte cast widens to int.
      int authmask = fileID;
      if (selectedAppId == 0) {
        throw new DESFireException(decodeString(encodedTable[628], encodedTable[407], 1212), 2);
      }
      if (authenticatedMode == 1) {
        authmask = (byte) (fileID | 0x80);
      }
      super.createFile(authmask, fileSettings);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  @Override
  public final void createFile(int fileID, byte[] isofileID, DESFireFile.FileSettings fileSettings)
      throws IOException, DESFireException {
    try {
      // Same selection check and bit 7 rule as the overload without an ISO file ID.
      int authmask = fileID;
      if (selectedAppId == 0) {
        throw new DESFireException(decodeString(encodedTable[628], encodedTable[407], 1212), 2);
      }
      if (authenticatedMode == 1) {
        authmask = (byte) (fileID | 0x80);
      }
      super.createFile(authmask, isofileID, fileSettings);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  @Override
  final CommunicationType getCommunicationType(byte cmdCode) {
    CommunicationType comType = CommunicationType.Plain;
    // With secure messaging on, the listed command codes are forced to MACed and every other code
    // uses the parent mapping. With it off, the parent decides for all codes.
    if (secureMessaging) {
      // commands that are MACed while secure messaging is active
      switch (cmdCode) {
        case (byte) 0xC0:
        case (byte) 0xC1:
        case (byte) 0xCA:
        case (byte) 0xCB:
        case (byte) 0xCC:
        case (byte) 0xCD:
        case (byte) 0xDA:
        case (byte) 0xDF:
        case (byte) 0xF5:
        case (byte) 0xFC:
        case (byte) 0x64:
        case (byte) 0x6A:
          comType = CommunicationType.MACed;
          break;
        default:
          comType = super.getCommunicationType(cmdCode);
          break;
      }
    } else {
      comType = super.getCommunicationType(cmdCode);
    }
    return comType;
  }

  @Override
  public final DESFireFile.FileSettings getFileSettings(int fileID) throws IOException, DESFireException {
    try {
      // Same selection check and bit 7 rule as createFile.
      int authmask = fileID;
      if (selectedAppId == 0) {
        throw new DESFireException(decodeString(encodedTable[628], encodedTable[407], 1212), 2);
      }
      if (authenticatedMode == 1) {
        authmask = (byte) (fileID | 0x80);
      }
      final ApduCommand apdu = new ApduCommand((byte) 0xF5, new byte[] { (byte) authmask },
          getCommunicationType((byte) 0xF5), commandFlags);
      final DESFireResponse r = new DESFireResponse(getCommunicationType((byte) 0xF5), commandFlags);
      transceiveChained(apdu, r);
      final byte[] sepaddedBytes = r.responseData;
      r.processFrames();
      // Byte 0 is the file type, byte 1 the communication setting, and bytes 2 and 3 the
      // access-rights nibbles.
      final DESFireFile.FileType f = DESFireFile.FileType.get(sepaddedBytes[0]);
      DESFireFile.FileSettings fs = null;
      switch (f) {
        case DataStandard:
          if (((sepaddedBytes[1] & 0xffL) & ~0x7fL) == 1) {
            fs = new DESFireFile.StdDataFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)),// fileSize
                sepaddedBytes[8],
                Arrays.copyOfRange(sepaddedBytes, 9,
                    9 + (2 * sepaddedBytes[8])));

          } else {
            // The data file size is the 3 bytes at offsets 4 to 6. The end index of copyOfRange is
            // exclusive.
            fs = new DESFireFile.StdDataFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                (sepaddedBytes[2] >> 4) & 0x0f,
                sepaddedBytes[2] & 0x0f,
                (sepaddedBytes[3] >> 4) & 0x0f,
                sepaddedBytes[3] & 0x0f, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)));
          }
          break;
        case DataBackup:
          if (((sepaddedBytes[1] & 0xffL) & ~0x7fL) == 1) {
            fs = new DESFireFile.BackupDataFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                sepaddedBytes[2] & 0xf0,
                sepaddedBytes[2] & 0x0f,
                sepaddedBytes[3] & 0xf0,
                sepaddedBytes[3] & 0xf0, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)), sepaddedBytes[8],
                Arrays.copyOfRange(sepaddedBytes, 9, 9 + (2 * sepaddedBytes[8])));
          } else {
            fs = new DESFireFile.BackupDataFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                sepaddedBytes[2] & 0xf0,
                sepaddedBytes[2] & 0x0f,
                sepaddedBytes[3] & 0xf0,
                sepaddedBytes[3] & 0xf0, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)));
          }
          break;
        case Value:
          if (((sepaddedBytes[1] & 0xffL) & ~0x7fL) == 1) {
            fs = new DESFireFile.ValueFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                sepaddedBytes[2] & 0xf0,
                sepaddedBytes[2] & 0x0f,
                sepaddedBytes[3] & 0xf0,
                sepaddedBytes[3] & 0xf0, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 8)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 8, 12)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 12, 16)),
                sepaddedBytes[16] == 1, sepaddedBytes[17],
                Arrays.copyOfRange(sepaddedBytes, 17, 17 + (2 * sepaddedBytes[8])));
          } else {
            // Value files carry three 4-byte numbers at offsets 4, 8 and 12. A flag byte at 16 is
            // true only when it equals 1.
            fs = new DESFireFile.ValueFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                sepaddedBytes[2] & 0xf0,
                sepaddedBytes[2] & 0x0f,
                sepaddedBytes[3] & 0xf0,
                sepaddedBytes[3] & 0xf0, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 8)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 8, 12)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 12, 16)),
                sepaddedBytes[16] == 1);
          }
          break;
        case RecordCyclic:
          if (((sepaddedBytes[1] & 0xffL) & ~0x7fL) == 1) {
            fs = new DESFireFile.CyclicRecordFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                sepaddedBytes[2] & 0xf0,
                sepaddedBytes[2] & 0x0f,
                sepaddedBytes[3] & 0xf0,
                sepaddedBytes[3] & 0xf0, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 7, 10)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 10, 13)),
                sepaddedBytes[14], Arrays.copyOfRange(sepaddedBytes, 14, 14 + (2 * sepaddedBytes[8])));
          } else {
            // Record files carry three 3-byte numbers at offsets 4, 7 and 10.
            fs = new DESFireFile.CyclicRecordFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                sepaddedBytes[2] & 0xf0,
                sepaddedBytes[2] & 0x0f,
                sepaddedBytes[3] & 0xf0,
                sepaddedBytes[3] & 0xf0, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 7, 10)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 10, 13)));
          }
          break;
        case RecordLinear:
          if (((sepaddedBytes[1] & 0xffL) & ~0x7fL) == 1) {
            fs = new DESFireFile.LinearRecordFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                sepaddedBytes[2] & 0xf0,
                sepaddedBytes[2] & 0x0f,
                sepaddedBytes[3] & 0xf0,
                sepaddedBytes[3] & 0xf0, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 7, 10)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 10, 13)),
                sepaddedBytes[14], Arrays.copyOfRange(sepaddedBytes, 14, 14 + (2 * sepaddedBytes[8])));
          } else {
            fs = new DESFireFile.LinearRecordFileSettings(CommunicationType.fromByte(sepaddedBytes[1]),
                sepaddedBytes[2] & 0xf0,
                sepaddedBytes[2] & 0x0f,
                sepaddedBytes[3] & 0xf0,
                sepaddedBytes[3] & 0xf0, bytesToInt(Arrays.copyOfRange(sepaddedBytes, 4, 7)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 7, 10)),
                bytesToInt(Arrays.copyOfRange(sepaddedBytes, 10, 13)));
          }
          break;
        default:
          // File types not handled above fail with code 3.
          throw new DESFireException(decodeString(encodedTable[248], encodedTable[407], 2141), 3);
      }
      return fs;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  @Override
  public final DelegatedInfo getDelegatedInfo(short slotNumber) throws DESFireException, IOException {
    try {
      ApduCommand apdu;
      DESFireResponse r;
      // The slot number is sent as 2 bytes. Native auth uses the ApduCommand form with a null
      // second argument. Otherwise the request is MACed only while secure messaging is on.
      if (authType == AuthType.Native) {
        apdu = new ApduCommand((byte) 0x69, null, encodeNumber(slotNumber, 2),
            CommunicationType.Plain, commandFlags);
        r = new DESFireResponse(CommunicationType.Plain, commandFlags);
      } else {
        if (secureMessaging) {
          apdu = new ApduCommand((byte) 0x69, encodeNumber(slotNumber, 2),
              CommunicationType.MACed, commandFlags);
          r = new DESFireResponse(CommunicationType.MACed, commandFlags);
        } else {
          apdu = new ApduCommand((byte) 0x69, encodeNumber(slotNumber, 2),
              CommunicationType.Plain, commandFlags);
          r = new DESFireResponse(CommunicationType.Plain, commandFlags);
        }
      }
      transceiveChained(apdu, r);
      checkResponse(r);
      byte[] data = r.responseData;
      // Response layout: byte 0 is the slot version, bytes 1-2 the quota limit, bytes 3-4 the free
      // blocks, and bytes 5-7 the application ID. The short casts make any 2-byte value above
      // 0x7FFF negative. Fewer than 8 bytes gives code 0.
      DelegatedInfo di = new DelegatedInfo(data[0], (short) bytesToInt(new byte[] { data[1], data[2] }),
          (short) bytesToInt(new byte[] { data[3], data[4] }), bytesToInt(new byte[] { data[5], data[6], data[7] }));
      return di;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  @Override
  public void selectApplication(int appId) throws IOException, DESFireException {
    // Any select drops secure messaging first, so the commands after it follow the plain mapping.
    secureMessaging = false;
    super.selectApplication(appId);
  }

  @Override
  public final void selectApplication(int appId, int sApppId) throws IOException, DESFireException {
    try {
      // Each ID is sent as 3 bytes, so values above 0xFFFFFF are refused before anything is sent.
      if ((appId > 0x00ffffff) || (sApppId > 0x00ffffff)) {
        throw new DESFireException(
            decodeString(encodedTable[999], encodedTable[75], (short) (encodedTable[75] | 0x524)), 2);
      }
      ApduCommand apdu = new ApduCommand((byte) 0x5A, encodeNumber(appId, 3),
          encodeNumber(sApppId, 3), CommunicationType.Plain, commandFlags);
      DESFireResponse r = new DESFireResponse(CommunicationType.Plain, commandFlags);
      transceiveChained(apdu, r);
      padData(new byte[] { r.statusCodeHigh, r.statusCodeLow });
      // This state changes only after the exchange returns without throwing. The secondary ID is
      // kept for the activate and deactivate calls.
      selectedAppId = appId;
      pendingCommandLength = sApppId;
      secureMessaging = false;
      frameChaining = false;
      modules.getLogger().log(ILogger.LogLevel.DEBUG,
          decodeString(encodedTable[129], encodedTable[1563], 3331),
          decodeString(encodedTable[1818], encodedTable[75], (short) encodedTable[19]));
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DESFireException(decodeString(encodedTable[332], encodedTable[48], 2465), 0);
    }
  }

  @Override
  public final boolean activateSecondaryApplication() {
    boolean ret = false;
    if (pendingCommandLength != 0) {
      authenticatedMode = 1;
      ret = true;
    }
    return ret;
  }

  @Override
  public boolean deActivateSecondaryApplication() {
    boolean ret = false;
    if (pendingCommandLength != 0) {
      authenticatedMode = 0;
      ret = true;
    }
    return ret;
  }


}

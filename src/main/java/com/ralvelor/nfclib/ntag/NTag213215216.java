/*
 * Configures NTag213, 215 and 216 tags and their F variants. The constructor picks the page
 * layout, lock masks, version bytes and label from the card type. The other methods then read,
 * modify and write the configuration pages, the static lock page 2 and the dynamic lock page
 * through readPage and writeConfig. The config setters share lastResponse, an eight-byte image of
 * configPage and configPage + 1, so each one sees the others' edits without rereading the tag. The
 * password-protection setters reread the tag instead and then refresh that image. makeCardReadOnly
 * keeps its own page-2 cache and uses the inherited cachedData for the dynamic lock page.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * NTag213/215/216 Ultralight Type 2 Tags.
 *
 */
public class NTag213215216 extends NTag212 implements INTag213215216 {

  /**
   * makeCardReadOnly ORs these into bytes 0 and 1 of the dynamic lock page. Byte 0 stays 0xFF for
   * every type, while the constructor sets byte 1 per type: 0x0F, 0x00 or 0x3F.
   */
  byte lockBitsByte0 = (byte)0xFF;
  byte lockBitsByte1 = (byte)0x0F;

  private static final byte[] VERSION_NTAG213 = { 0, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03 };
  private static final byte[] VERSION_NTAG215 = { 0, (byte) 0x04, (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x00, (byte) 0x11, (byte) 0x03 };
  private static final byte[] VERSION_NTAG216 = { 0, (byte) 0x04, (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x00, (byte) 0x13, (byte) 0x03 };
  private static final byte[] VERSION_NTAG213F = { 0, (byte) 0x04, (byte) 0x04, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x0F, (byte) 0x03 };

  private static final byte[] VERSION_NTAG216_VARIANT = { 0, (byte) 0x04, (byte) 0x04, (byte) 0x04, (byte) 0x01, (byte) 0x00, (byte) 0x13, (byte) 0x03 };

  private static final byte[] VERSION_NTAG216F = { 0, (byte) 0x04, (byte) 0x04, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x12, (byte) 0x03 };

  /**
   * Holds page 2 as read on the first makeCardReadOnly call and is reused afterwards. It is not
   * updated after the write.
   */
  private byte[] lockPageCache = null;


  NTag213215216(CustomModules module, CardType cardType) {
    super(module);
    this.cardType = cardType;
    // NTag213 and NTag216 deliberately fall through into their F cases to share the memory layout.
    // The F case then fills in version and label only if they are still null. Worked numbers for
    // NTag213: user pages 0x04..0x27 make 36 pages (extraCount) and 144 bytes (maxNdefLength).
    // Pages 0..0x2C make 45 pages (counter) and 180 bytes (lowerPageLimit). NTag215 and NTag216
    // follow the same rule: 126/504/135/540 and 222/888/231/924.
    // NTag210 and NTag212 have set versionBytes already; clear it so that the F cases
    // below take their own version and label.
    this.versionBytes = null;
    switch (cardType) {
    case NTag213:
      this.versionBytes = VERSION_NTAG213;
      this.label = "NT2H1311G0D[UF/UD/A8]";
    case NTag213F:
      this.lowerPageLimit = 0xB4;
      this.maxNdefLength = 0x90;
      this.counter = 0x2D;
      this.extraCount = 0x24;

      this.firstUserPage = 0x04;
      this.lastUserPage = 0x27;
      this.maxPage = 0x2C;

      this.cardType = cardType;
      this.pagesPerBit = 2;
      this.blocksPerByte = 2;
      this.lockBitsByte1 = (byte) 0x0F;
      // The dynamic lock page sits right after the last user page, and the config pages configPage
      // and configPage + 1 follow it. The same order holds for every type.
      this.dynamicLockPage = 0x28;

      this.pwdPage = 0x2B;
      this.packPage = 0x2C;

      this.configPage = 0x29;
      if (versionBytes == null) {
        this.versionBytes = VERSION_NTAG213F;
        this.label = "NT2H1311F0DTL";
      }
      break;

    case NTag215:
      this.lowerPageLimit = 0x21C;
      this.maxNdefLength = 0x1F8;
      this.counter = 0x87;
      this.extraCount = 0x7E;

      this.firstUserPage = 0x04;
      this.lastUserPage = 0x81;
      this.maxPage = 0x86;

      this.cardType = cardType;
      this.pagesPerBit = 16;
      this.blocksPerByte = 2;
      this.lockBitsByte1 = (byte) 0x00;
      this.dynamicLockPage = 0x82;

      this.pwdPage = 0x85;
      this.packPage = 0x86;

      this.configPage = 0x83;
      // NTag215 has no F case, so it sets version and label directly without the null check.
      this.versionBytes = VERSION_NTAG215;
      this.label = "NT2H1511G0D[UF/UD/A8]";
      break;

    case NTag216:
      this.versionBytes = VERSION_NTAG216;
      this.label = "NT2H1611G0D[UF/UD/A8]";
    case NTag216F:
      this.lowerPageLimit = 0x39C;
      this.maxNdefLength = 0x378;
      this.counter = 0xE7;
      this.extraCount = 0xDE;

      this.firstUserPage = 0x04;
      this.lastUserPage = 0xE1;
      this.maxPage = 0xE6;

      this.cardType = cardType;
      this.pagesPerBit = 16;
      this.blocksPerByte = 2;
      this.lockBitsByte1 = (byte) 0x3F;
      this.dynamicLockPage = 0xE2;

      this.pwdPage = 0xE5;
      this.packPage = 0xE6;

      this.configPage = 0xE3;
      if (versionBytes == null) {
        this.versionBytes = VERSION_NTAG216F;
        this.label = "NT2H1611F0DTL";
      }
      break;

    // Any other card type leaves versionBytes null and the layout fields untouched.
    default:
      break;
    }
  }

  static byte[] getVersionNTag213() {
    return VERSION_NTAG213;
  }

  static byte[] getVersionNTag215() {
    return VERSION_NTAG215;
  }

  static byte[] getVersionNTag216() {
    return VERSION_NTAG216;
  }

  static byte[] getVersionNTag213F() {
    return VERSION_NTAG213F;
  }

  static byte[] getVersionNTag216Variant() {
    return VERSION_NTAG216_VARIANT;
  }

  static byte[] getVersionNTag216F() {
    return VERSION_NTAG216F;
  }

  @Override
  public NTag210.CardDetails getCardDetails() {
    NTag210.CardDetails cd = new NTag210.CardDetails();
    // userMemory takes the user-area byte count and totalMemory the whole-memory byte count, both
    // set in the constructor.
    cd.userMemory = maxNdefLength;
    cd.totalMemory = lowerPageLimit;
    cd.version = versionBytes;
    cd.cardName = cardType.getTagName();
    cd.deliveryType = label;
    cd.vendorID = 0x04;

    // UID, ATQA, SAK and transceive length stay unset when the reader gives no protocol details.
    ProtocolDetails details = getReader().getProtocolDetails();
    if (details != null) {
      cd.uid = details.uid;
      cd.atqa = details.atqa;
      cd.sak = details.sak;
      cd.maxTransceiveLength = details.maxTransceiveLength;
    }
    return cd;
  }

  @Override
  public int counterRead() {
    // Sends a two-byte command and turns the whole response into an int with the shared utility.
    // The response length is not checked here.
    byte[] cmd = { (byte) 0x39,
                   0x02
                 };
    byte[] response = exchangeApdu(cmd);
    return CustomModules.getUtility().bytesToInt(response);
  }

  @Override
  public void enableCounter(boolean enable) {
    // All config setters share lastResponse. Bytes 0-3 mirror page configPage and bytes 4-7 mirror
    // configPage + 1. Each setter edits a copy and stores it back only after the write returns, so
    // a failed write leaves the cache unchanged.
    if (lastResponse == null) {
      lastResponse = readPage(configPage);
    }
    byte[] config = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
    if (enable) {
      // This is bit 4 (0x10) of the first byte of configPage + 1. The clear mask 0xEF changes only
      // that bit.
      config[4] = (byte)(config[4] | 0x10);
    } else {
      config[4] = (byte)(config[4] & 0xEF);
    }
    writeConfig((configPage + 1), Arrays.copyOfRange(config, 4, 8), true);
    lastResponse = config;
  }

  @Override
  public void enableMirroring(NTag210.MirrorType type, int mirrorLocation, byte byteWposition) {
    // The position is a byte offset within the first mirror page, so only 0 to 3 are accepted.
    if ((byteWposition > 3) || (byteWposition < 0)) {
      throw new UsageException("Byte Position in a mirror page should be between 0 and 3");
    }
    if (lastResponse == null) {
      lastResponse = readPage(configPage);
    }
    byte[] config = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
    int totalMirrorSize;
    switch (type) {
    case NFC_CNT_ASCII_MIRROR:
      // The byte count grows with the start offset, because the mirror begins byteWposition bytes
      // into its first page.
      totalMirrorSize = 6 + byteWposition;
      break;

    case UID_ASCII_MIRROR:
      totalMirrorSize = 14 + byteWposition;
      break;

    case UID_NFC_CNT_ASCII_MIRROR:
      totalMirrorSize = 21 + byteWposition;
      break;

    case NO_ASCII_MIRROR:
      totalMirrorSize = 0;
      break;

    // Any other type returns before a write, leaving both the tag and the cache unchanged.
    default:
      return;
    }
    if (totalMirrorSize != 0) {
      // Rounds up to whole pages. For example, UID_ASCII_MIRROR at position 2 needs 16 bytes,
      // which is 4 pages, so for NTag213 (last user page 0x27) the highest accepted location is
      // 0x28 - 4 = 0x24.
      int mirrorPageCount = ((totalMirrorSize / 4) + ((totalMirrorSize % 4) > 0 ? 1 : 0));
      if ((mirrorLocation < firstUserPage) || ((mirrorLocation + mirrorPageCount) > (lastUserPage + 1))) {
        throw new UsageException("Mirror Page Address is invalid , "
                                 + " accepted values are from 04h to " + (lastUserPage + 1 - mirrorPageCount));
      }
      // Masking with 0x04 clears every bit of byte 0 except bit 2, the modulation bit. The type
      // code then goes into bits 7-6 and the byte position into bits 5-4.
      config[0] = (byte)(config[0] & 0x04);
      config[0] = (byte)(config[0] | (NTag210.MirrorType.getCode(type) << 6));
      config[0] = (byte)(config[0] | (byteWposition << 4));
      // Byte 2 of configPage holds the mirror start page.
      config[2] = (byte) mirrorLocation;
    } else { // Clear the mirror configuration, keeping only bit 2.
      config[0] = (byte)(config[0] & 0x04);
      config[2] = (byte) 0x00;
    }
    // Only configPage is written, since every mirror setting sits in bytes 0-3.
    writeConfig(configPage, Arrays.copyOfRange(config, 0, 4), true);
    lastResponse = config;
  }

  @Override
  public void enableModulation(boolean enable) {
    if (lastResponse == null) {
      lastResponse = readPage(configPage);
    }
    byte[] config = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
    if (enable) {
      // This is bit 2 (0x04) of byte 0, which enableMirroring keeps when it rewrites that byte.
      config[0] = (byte)(config[0] | 0x04);
    } else {
      config[0] = (byte)(config[0] & 0xFB);
    }
    writeConfig(configPage, Arrays.copyOfRange(config, 0, 4), true);
    lastResponse = config;

  }

  @Override
  public void enableCounterPwdProtection(boolean enable) {
    if (lastResponse == null) {
      lastResponse = readPage(configPage);
    }
    byte[] config = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
    if (enable) {
      // This is bit 3 (0x08) of the first byte of configPage + 1, next to the counter-enable bit
      // 0x10.
      config[4] = (byte)(config[4] | 0x08);
    } else {
      config[4] = (byte)(config[4] & 0xF7);
    }
    writeConfig((configPage + 1), Arrays.copyOfRange(config, 4, 8), true);
    lastResponse = config;
  }


  @Override
  public void makeCardReadOnly() {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Making Card Read Only :");
    //first lock page 2
    if (lockPageCache == null) {
      lockPageCache = readPage(0x02);
    }
    byte[] lockWords = Arrays.copyOfRange(lockPageCache, 0, lockPageCache.length);
    // ORing keeps bits already set. Here the upper four bits of byte 2 and all of byte 3 are
    // added.
    lockWords[2] = (byte)(lockWords[2] | 0xF0);
    lockWords[3] = (byte)(lockWords[3] | 0xFF);
    writeConfig(0x02, Arrays.copyOfRange(lockWords, 0, 4), true);

    //Now program the dynamic lock bytes.
    if (cachedData == null) {
      // The inherited cachedData is filled only when null, so later calls OR onto the first image
      // read.
      cachedData = readPage(dynamicLockPage);
    }
    byte[] originalLockBits = Arrays.copyOfRange(cachedData, 0, cachedData.length);
    originalLockBits[0] = (byte)(originalLockBits[0] | lockBitsByte0);
    originalLockBits[1] = (byte)(originalLockBits[1] | lockBitsByte1);
    writeConfig(dynamicLockPage, Arrays.copyOfRange(originalLockBits, 0, 4), true);

    // Both messages are logged once the writes return, without inspecting any result.
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "write RESULT: SUCCESS true");
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "lockPage RESULT" + "SUCCESS");

  }

  @Override
  public void lockTheBlockingOfAllDynamicPages() {
    // Reads the dynamic lock page afresh on every call rather than using cachedData.
    byte[] originalLock = readPage(dynamicLockPage);
    byte[] lockWords = Arrays.copyOfRange(originalLock, 0, originalLock.length);
    // The byte-2 mask depends on the type. For any other type, the page is written back unchanged.
    if ((cardType == CardType.NTag213) || (cardType == CardType.NTag213F)) {
      lockWords[2] = (byte)(lockWords[2] | 0x3F);
    } else if (cardType == CardType.NTag215) {
      lockWords[2] = (byte)(lockWords[2] | 0x0F);
    } else if ((cardType == CardType.NTag216) || (cardType == CardType.NTag216F)) {
      lockWords[2] = (byte)(lockWords[2] | 0x7F);
    }
    writeConfig(dynamicLockPage, Arrays.copyOfRange(lockWords, 0, 4), true);

  }

  @Override
  public void setMemProtectionAndPwdVerificationForReadWriteAccess(byte pageAddress, boolean protectBothReadWriteAccess) {
    // First Set the page address for pwd auth
    //then set or clear the PROT Bit
    byte[] config = readPage(configPage);
    // Bytes 4-7 are used for configPage + 1, so this relies on readPage returning at least eight
    // bytes.
    byte[] buf = Arrays.copyOfRange(config, 0, config.length);
    if (protectBothReadWriteAccess) {
      // Both branches store the start page in byte 3. They differ only in bit 7 (0x80) of byte 4.
      buf[3] = pageAddress;
      buf[4] = (byte)(buf[4] | 0x80);
    } else {
      buf[3] = pageAddress;
      buf[4] = (byte)(buf[4] & 0x7F);
    }
    // configPage is written before configPage + 1, and lastResponse is replaced only after both
    // writes return.
    writeConfig(configPage, Arrays.copyOfRange(buf, 0, 4), true);
    writeConfig((configPage + 1), Arrays.copyOfRange(buf, 4, 8), true);
    lastResponse = buf;
  }

  @Override
  public void setStartPageAddressForPwdAuth(byte pageAddress) {
    // After masking to 0..255, only 0x00 fails this test.
    if (((pageAddress & 0xFF) > 0x00) && ((pageAddress & 0xFF) <= 0xFF)) {
      byte[] config = readPage(configPage);
      byte[] buf = Arrays.copyOfRange(config, 0, config.length);
      buf[3] = pageAddress;
      writeConfig(configPage, Arrays.copyOfRange(buf, 0, 4), true);
      // Refreshes the shared cache with the reread image, so later setters start from the tag's
      // current state.
      lastResponse = buf;
    } else {
      throw new UsageException("Valid page address range is 01 to FF");
    }
  }

  @Override
  public void setPwdProtectionForReadWriteAccess(boolean protectBothReadWriteAccess) {
    byte[] config = readPage(configPage);
    byte[] buf = Arrays.copyOfRange(config, 0, config.length);
    if (protectBothReadWriteAccess) {
      // Only bit 7 of byte 4 changes, and only configPage + 1 is written.
      buf[4] = (byte)(buf[4] | 0x80);
    } else {
      buf[4] = (byte)(buf[4] & 0x7F);
    }
    writeConfig((configPage + 1), Arrays.copyOfRange(buf, 4, 8), true);
    lastResponse = buf;
  }

}

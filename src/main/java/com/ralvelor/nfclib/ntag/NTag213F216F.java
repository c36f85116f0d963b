/*
 * Adds F-variant configuration on top of the shared class. Sleep mode and field detect both edit
 * byte 0 of configPage through the inherited lastResponse: each copies it, writes bytes 0-3 and
 * stores the copy back once the write returns. makeCardReadOnly repeats the parent's steps with
 * its own page-2 cache, and lockTheBlockingOfAllDynamicPages sets dynamic-lock byte 2 only for
 * NTag213F and NTag216F. The parent's enableMirroring keeps only bit 2 of byte 0, so it clears the
 * bits set here.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * NTag213F/216F Ultralight Type 2 Tags.
 *
 */
public class NTag213F216F extends NTag213215216 implements INTag213F216F {

  /**
   * Holds page 2 for this class's makeCardReadOnly, read on its first call. The parent's cache is
   * private and is not used by this override.
   */
  private byte[] lockPageCache2 = null;

  NTag213F216F(CustomModules module, CardType cardType) {
    super(module,cardType);
  }

  /**
   * The FieldDetectConfig enumerates the field detect configuration modes.
   *
   */
  public enum FieldDetectConfig {
    /**
     * Each value fits the two low bits of config byte 0, which enableFieldConfiguration clears
     * with 0xFC.
     */
    NO_FIELD_DETECT((byte) 0x00),
    ENABLE_BY_FIRST_SOF((byte) 0x01),
    ENABLE_BY_TAG_SEL((byte) 0x02),
    ENABLE_BY_FIELD_PRESENCE((byte) 0x03);

    byte value = 0;

    FieldDetectConfig(byte val) {
      value = val;
    }
  }

  @Override
  public void enableSleepMode(boolean enable) {
    if (lastResponse == null) {
      lastResponse = readPage(configPage);
    }
    byte[] config = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
    if (enable) {
      // This is bit 3 (0x08) of byte 0. The clear mask 0xF7 leaves the other bits as they were.
      config[0] = (byte)(config[0] | 0x08);
    } else {
      config[0] = (byte)(config[0] & 0xF7);
    }
    writeConfig(configPage, Arrays.copyOfRange(config, 0, 4), true);
    lastResponse = config;
  }

  @Override
  public void enableFieldConfiguration(FieldDetectConfig config) {
    if (lastResponse == null) {
      lastResponse = readPage(configPage);
    }
    byte[] configBuf = Arrays.copyOfRange(lastResponse, 0, lastResponse.length);
    // Clearing bits 1-0 first lets any mode replace the previous one. For example, 0x03 followed
    // by NO_FIELD_DETECT gives 0x00 in those bits.
    configBuf[0] = (byte)(configBuf[0] & 0xFC);
    configBuf[0] = (byte)(configBuf[0] | config.value);
    writeConfig(configPage, Arrays.copyOfRange(configBuf, 0, 4), true);
    lastResponse = configBuf;
  }

  @Override
  public void makeCardReadOnly() {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Making Card Read Only :");
    //first lock page 2
    if (lockPageCache2 == null) {
      lockPageCache2 = readPage(0x02);
    }
    byte[] lockWords = Arrays.copyOfRange(lockPageCache2, 0, lockPageCache2.length);
    lockWords[2] = (byte)(lockWords[2] | 0xF0);
    lockWords[3] = (byte)(lockWords[3] | 0xFF);
    writeConfig(0x02, Arrays.copyOfRange(lockWords, 0, 4), true);

    //Now program the dynamic lock bytes.
    if (cachedData == null) {
      cachedData = readPage(dynamicLockPage);
    }
    byte[] originalLockBits = Arrays.copyOfRange(cachedData, 0, cachedData.length);
    originalLockBits[0] = (byte)(originalLockBits[0] | lockBitsByte0);
    originalLockBits[1] = (byte)(originalLockBits[1] | lockBitsByte1);
    writeConfig(dynamicLockPage, Arrays.copyOfRange(originalLockBits, 0, 4), true);

    modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "write RESULT: SUCCESS true");
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "lockPage RESULT" + "SUCCESS");

  }

  @Override
  public void lockTheBlockingOfAllDynamicPages() {
    byte[] originalLock = readPage(dynamicLockPage);
    byte[] lockWords = Arrays.copyOfRange(originalLock, 0, originalLock.length);
    // Any other type reaches the write with the page unchanged.
    if (cardType == CardType.NTag213F) {
      lockWords[2] = (byte)(lockWords[2] | 0x3F);
    } else if (cardType == CardType.NTag216F) {
      lockWords[2] = (byte)(lockWords[2] | 0x7F);
    }
    writeConfig(dynamicLockPage, Arrays.copyOfRange(lockWords, 0, 4), true);

  }
}

/*
 * Builds the object that drives an ICODE tag from the tag's UID, behind a license check.
 * getInstance gates access and returns one shared factory. get then builds either a full ICode
 * subclass or a lite handle around an ICode, depending on LicenseManager.isAdvanced. Both builders
 * read the same two UID bytes, log through strings produced by decodeString, construct the object
 * and close its reader before returning it.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

public class ICodeFactory
{
  /**
   * Created lazily by getInstance and then returned on every later licensed call.
   */
  private static ICodeFactory instance = null;
  /**
   * Delta table for decodeString, which derives the log tags, hex-dump separators and the license
   * error message from it.
   */
  private static final byte[] encodedTable = new byte[]{(byte)2, (byte)-124, (byte)82, (byte)-5, (byte)-35, (byte)-6, (byte)23, (byte)-9, (byte)5, (byte)7, (byte)70, (byte)-42, (byte)-27, (byte)8, (byte)0, (byte)-7, (byte)-3, (byte)16, (byte)19, (byte)-20, (byte)54, (byte)-40, (byte)11, (byte)44, (byte)28, (byte)-65, (byte)-8, (byte)11, (byte)41, (byte)15, (byte)-70, (byte)7, (byte)12, (byte)28, (byte)-27, (byte)-8, (byte)29, (byte)58, (byte)2, (byte)-27, (byte)8, (byte)-42, (byte)13, (byte)1, (byte)33, (byte)-25, (byte)0, (byte)-15, (byte)7, (byte)-1, (byte)-5};

  protected ICodeFactory() {}

  public static ICodeFactory getInstance()
  {
    // The license is checked on every call before the instance is touched, so an invalid license
    // throws even after the factory exists.
    if (!LicenseManager.isLicenseValid()) {
      throw new RuntimeException(decodeString((byte)encodedTable[14], (byte)encodedTable[28], (byte)(encodedTable[29] - 1)));
    }
    if (instance == null) {
      instance = new ICodeFactory();
    }
    return instance;
  }

  public static boolean isICODE(ProtocolDetails protocolDetails)
  {
    // A null argument returns false at once. Otherwise ICode.neverSupported() runs first, and
    // false is returned if it comes back normally.
    if (protocolDetails == null) return false;
    ICode.neverSupported();
    return false;
  }

  public IICode get(CustomModules customModules, ProtocolDetails protocolDetails) {
    // Without the advanced license the caller gets a LiteICodeWrapper instead of an ICode
    // subclass. Both paths return null for a UID of four bytes or fewer.
    if (!LicenseManager.isAdvanced()) {
      return createLiteWrapper(customModules, protocolDetails);
    }
    return createICode(customModules, protocolDetails);
  }

  private static ICode createICode(CustomModules customModules, ProtocolDetails protocolDetails)
  {
    byte[] serialNo = protocolDetails.uid;
    ICode instICode = null;

    // The UID needs at least six bytes because bytes 4 and 5 are read below. A UID of four bytes
    // or fewer returns null.
    if (serialNo.length <= 4) {
      return null;
    }
    ILogger logger = customModules.getLogger(); ILogger.LogLevel level = ILogger.LogLevel.DEBUG; String tag = decodeString((byte)-encodedTable[12], (byte)encodedTable[28], (byte)(encodedTable[8] - 1));
    IUtility utility = CustomModules.getUtility(); byte separatorSeed = (byte)(encodedTable[29] - 1); byte separatorIndex = (byte)encodedTable[2]; byte separatorLength = (byte)encodedTable[42]; byte prefixIndex = (byte)encodedTable[14]; logger.log(level, tag, utility.dumpHex(serialNo, decodeString(separatorSeed, separatorIndex, separatorLength), decodeString((byte)(encodedTable[29] - 1), prefixIndex, prefixIndex)));

    // Bit 0x10 of UID byte 4 sets isSlix and bit 0x08 sets isSlix2, so a byte 4 of 0x18 sets both.
    boolean isSlix = (serialNo[4] & 0x10) != 0;
    ILogger flagLogger = customModules.getLogger(); ILogger.LogLevel flagLevel = ILogger.LogLevel.DEBUG; String flagTag = decodeString((short)31, 73, (byte)encodedTable[8]);
    byte flagSeed = (byte)(encodedTable[29] - 1); byte flagIndex = (byte)encodedTable[14]; flagLogger.log(flagLevel, flagTag, decodeString(flagSeed, flagIndex, flagIndex) + isSlix);

    boolean isSlix2 = (serialNo[4] & 0x8) != 0;
    ILogger flagLogger2 = customModules.getLogger(); ILogger.LogLevel flagLevel2 = ILogger.LogLevel.DEBUG; String flagTag2 = decodeString((short)31, 73, (byte)encodedTable[8]);
    byte flagSeed2 = (byte)(encodedTable[29] - 1); byte flagIndex2 = (byte)encodedTable[14]; flagLogger2.log(flagLevel2, flagTag2, decodeString(flagSeed2, flagIndex2, flagIndex2) + isSlix);

    // UID byte 5 picks the family: 1 gives SLI, SLIX or SLIX2, 2 the S variants, 3 the L variants,
    // and any other value the base ICode. Example: byte 5 = 2 with byte 4 = 0x10 yields
    // ICodeSLIXS.
    switch (serialNo[5])
    {
    case 1:
      // When both flag bits are set under type 1, no object is created and instICode stays null.
      if (isSlix && isSlix2) {
        break;
      }
      if (isSlix) {
        instICode = new ICodeSLIX(customModules, protocolDetails); break;
      }
      if (isSlix2) {
        instICode = new ICodeSLIX2(customModules, protocolDetails); break;
      }
      instICode = new ICodeSLI(customModules, protocolDetails); break;
    case 2:
      if (isSlix) {
        instICode = new ICodeSLIXS(customModules, protocolDetails); break;
      }
      instICode = new ICodeSLIS(customModules, protocolDetails); break;
    case 3:
      if (isSlix) {
        instICode = new ICodeSLIXL(customModules, protocolDetails); break;
      }
      instICode = new ICodeSLIL(customModules, protocolDetails); break;
    default:
      instICode = new ICode(customModules, protocolDetails); break;
    }

    try
    {
      // The reader is closed before the object is returned. A ReaderException is not rethrown but
      // logged at error level with the same UID hex dump.
      instICode.getReader().close();
    } catch (ReaderException e) {
      ILogger errorLogger = customModules.getLogger(); ILogger.LogLevel errorLevel = ILogger.LogLevel.ERROR; String errorTag = decodeString((short)36, (byte)encodedTable[28], (byte)encodedTable[22]);
      IUtility errorUtility = CustomModules.getUtility(); byte errorSeed = (byte)(encodedTable[29] - 1); byte errorIndex = (byte)encodedTable[2]; byte errorLength = (byte)encodedTable[42]; byte errorPrefixIndex = (byte)encodedTable[14]; errorLogger.log(errorLevel, errorTag, errorUtility.dumpHex(serialNo, decodeString(errorSeed, errorIndex, errorLength), decodeString((byte)(encodedTable[29] - 1), errorPrefixIndex, errorPrefixIndex)));
    }
    return instICode;
  }

  /**
   * Uses the same UID length check and type selection as createICode but returns handle objects.
   * Each handle except the SLIX2 one wraps a plain ICode rather than the matching subclass.
   */
  private static LiteICodeWrapper createLiteWrapper(CustomModules customModules, ProtocolDetails protocolDetails) {
    byte[] serialNo = protocolDetails.uid;
    LiteICodeWrapper instICode = null;

    if (serialNo.length <= 4) {
      return null;
    }
    ILogger logger = customModules.getLogger(); ILogger.LogLevel level = ILogger.LogLevel.DEBUG; String tag = decodeString((byte)-encodedTable[12], (byte)encodedTable[28], (byte)(encodedTable[8] - 1));
    IUtility utility = CustomModules.getUtility(); byte separatorSeed = (byte)(encodedTable[29] - 1); byte separatorIndex = (byte)encodedTable[2]; byte separatorLength = (byte)encodedTable[42]; byte prefixIndex = (byte)encodedTable[14]; logger.log(level, tag, utility.dumpHex(serialNo, decodeString(separatorSeed, separatorIndex, separatorLength), decodeString((byte)(encodedTable[29] - 1), prefixIndex, prefixIndex)));

    boolean isSlix = (serialNo[4] & 0x10) != 0;
    ILogger flagLogger = customModules.getLogger(); ILogger.LogLevel flagLevel = ILogger.LogLevel.DEBUG; String flagTag = decodeString((short)31, 73, (byte)encodedTable[8]);
    byte flagSeed = (byte)(encodedTable[29] - 1); byte flagIndex = (byte)encodedTable[14]; flagLogger.log(flagLevel, flagTag, decodeString(flagSeed, flagIndex, flagIndex) + isSlix);

    boolean isSlix2 = (serialNo[4] & 0x8) != 0;

    switch (serialNo[5])
    {
    case 1:
      if (isSlix && isSlix2) {
        break;
      }
      if (isSlix) {
        instICode = new ICodeSlixHandle(new ICode(customModules, protocolDetails)); break;
      }
      if (isSlix2) {
        instICode = new ICodeSlix2Handle(new ICodeSLIX2(customModules, protocolDetails));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "");
        break;
      }
      instICode = new ICodeSliHandle(new ICode(customModules, protocolDetails)); break;
    case 2:
      if (isSlix) {
        instICode = new ICodeSlixSHandle(new ICode(customModules, protocolDetails)); break;
      }
      instICode = new ICodeSliSHandle(new ICode(customModules, protocolDetails)); break;
    case 3:
      if (isSlix) {
        instICode = new ICodeSlixLHandle(new ICode(customModules, protocolDetails)); break;
      }
      instICode = new ICodeSliLHandle(new ICode(customModules, protocolDetails)); break;
    default:
      instICode = new LiteICodeWrapper(new ICode(customModules, protocolDetails)); break;
    }

    try
    {
      instICode.getReader().close();
    } catch (ReaderException e) {
      // Here a failure to close only prints the stack trace, and the wrapper is still returned.
      e.printStackTrace();
    }
    return instICode;
  }

  // Builds a string from the encoded table by accumulating its deltas.
  private static String decodeString(short start, int value, int lastIndex) {
    // Reading starts four entries past start, and the first character is value + 32. Each later
    // character is the previous one minus the next table delta plus 2.
    int index = start;
    byte[] table = encodedTable;
    index += 4;
    value += 32;
    int position = 0;
    lastIndex++;
    // The increment and decrement size the buffer at lastIndex + 1 bytes while keeping lastIndex
    // as the final position. With lastIndex 2 the loop emits three bytes, taking deltas from
    // table[start + 4] and table[start + 5].
    byte[] temp = new byte[lastIndex];
    lastIndex--;
    while (true) {
      temp[position] = (byte)value;
      if (position++ == lastIndex) {
        // String(byte[], 0) maps each byte to the char with the same low 8 bits, and intern
        // returns the shared canonical instance.
        return new String(temp, 0).intern();
      }
      byte delta = table[index];
      index++;
      value = value - delta + 2;
    }
  }
}

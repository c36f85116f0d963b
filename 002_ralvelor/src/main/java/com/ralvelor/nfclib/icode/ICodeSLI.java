/*
 * Implements the multi-block and inventory-read commands for the SLI tag type on top of ICode.
 * Each method first logs its arguments at debug level, using strings that decodeString builds from
 * this class's own table. It then packs the arguments into a parameter array and sends that array
 * with the request flags through rawCmd. Block counts are sent as the count minus one, the way
 * ISO/IEC 15693 encodes them.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class ICodeSLI extends ICode
  implements IICodeSLI
{
  private static final byte[] encodedTable = new byte[]{(byte)2, (byte)-124, (byte)82, (byte)-5, (byte)-5, (byte)-11, (byte)-3, (byte)-3, (byte)16, (byte)-12, (byte)-5, (byte)10, (byte)-10, (byte)-5, (byte)-9, (byte)6, (byte)9, (byte)-5, (byte)-15, (byte)80, (byte)11, (byte)2, (byte)-5, (byte)21, (byte)-42, (byte)7, (byte)-10, (byte)9, (byte)-9, (byte)2, (byte)5, (byte)33, (byte)-44, (byte)-5, (byte)10, (byte)-10, (byte)-10, (byte)81, (byte)-72, (byte)-8, (byte)9, (byte)-8, (byte)-14, (byte)55, (byte)24, (byte)-7, (byte)-10, (byte)15, (byte)-11, (byte)-8, (byte)3, (byte)-5, (byte)-9, (byte)37, (byte)-21, (byte)2, (byte)-5, (byte)66, (byte)-50, (byte)13, (byte)-19, (byte)15, (byte)-14, (byte)6, (byte)-17, (byte)13, (byte)-15, (byte)-3, (byte)23, (byte)24, (byte)-72, (byte)-8, (byte)9, (byte)-8, (byte)-14, (byte)81, (byte)-28, (byte)-5, (byte)-11, (byte)-3, (byte)-3, (byte)48, (byte)-44, (byte)-5, (byte)10, (byte)-10, (byte)-5, (byte)-9, (byte)6, (byte)49, (byte)24, (byte)4, (byte)-46, (byte)9, (byte)-3, (byte)16, (byte)5, (byte)1, (byte)-80, (byte)-9, (byte)6, (byte)41, (byte)-44, (byte)-5, (byte)10, (byte)-10, (byte)-10, (byte)55, (byte)24, (byte)10, (byte)-20, (byte)6, (byte)47, (byte)24, (byte)-9, (byte)6, (byte)9, (byte)-5, (byte)-15, (byte)1, (byte)7, (byte)2, (byte)-12, (byte)-5, (byte)10, (byte)-10, (byte)-10, (byte)55, (byte)24, (byte)0, (byte)-17, (byte)37, (byte)-42, (byte)7, (byte)-10, (byte)9, (byte)-9, (byte)2, (byte)5, (byte)33, (byte)-44, (byte)-5, (byte)10, (byte)-10, (byte)22, (byte)-20, (byte)0, (byte)-20, (byte)1, (byte)7, (byte)-13, (byte)-7, (byte)36, (byte)-35, (byte)17, (byte)-21, (byte)-3, (byte)0, (byte)81, (byte)-72, (byte)-8, (byte)9, (byte)-8, (byte)-14, (byte)55, (byte)24};
  /**
   * Read but not assigned in this class. Masked with 0x1F, 0x147 or 0x14F it supplies decodeString
   * arguments; for example, 254 & 0x1F = 30 and 254 & 0x147 = 70.
   */
  private static int statusFlags = 254;

  public ICodeSLI(CustomModules customModules, ProtocolDetails protocolDetails) {
    super(customModules, protocolDetails);
    // Set after the ICode constructor has run, so any value that constructor assigns is replaced.
    this.mType = ICode.Icodetype.SLI;
  }

  @Override
  public byte[] readMultipleBlocks(byte reqflags, int blockptr, int blkcount)
    throws IOException, SmartCardException
  {
    ILogger logger = this.customModules.getLogger(); ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
    String tag = decodeString((byte)encodedTable[101], 87, (byte)(statusFlags & 0x1F));
    StringBuilder message = new StringBuilder().append(decodeString((byte)encodedTable[2], (byte)encodedTable[8], (byte)-encodedTable[9])).append(reqflags);
    byte pointerSeed = (byte)(statusFlags & 0x147); StringBuilder pointerMessage = message.append(decodeString(pointerSeed, (byte)(pointerSeed + 3), (byte)encodedTable[68])).append(blockptr);
    byte countSeed = (byte)encodedTable[129]; byte countIndex = (byte)(countSeed | 0x5E); logger.log(level, tag, pointerMessage.append(decodeString(countSeed, countIndex, (byte)(countIndex & 0x3B))).append(blkcount).toString());
    // A zero count returns the fixed bytes {0x01, 0x02} without sending anything, so blkcount - 1
    // never reaches the cast below as -1.
    if (blkcount == 0)
    {
      byte[] emptyResult = new byte[2];
      emptyResult[0] = 0x1;
      emptyResult[1] = 0x2;
      return emptyResult;
    }
    // Arguments are the first block number and the count minus one, each truncated to one byte.
    // For example, blockptr 10 and blkcount 4 give {0x0A, 0x03}, and blockptr 256 would wrap to 0.
    byte[] blockArgs = new byte[2];
    blockArgs[0] = (byte)blockptr;
    blockArgs[1] = (byte)(blkcount - 1);
    // 0x23 is the ISO/IEC 15693 Read Multiple Blocks command code.
    return rawCmd((byte)35, reqflags, blockArgs);
  }

  @Override
  public byte[] getMultipleBlockSecurityStatus(byte reqflags, int blockptr, int blkcount) throws IOException, SmartCardException {
    ILogger logger = this.customModules.getLogger(); ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
    String tag = decodeString((byte)encodedTable[101], 87, (byte)(statusFlags & 0x1F));
    StringBuilder message = new StringBuilder().append(decodeString((byte)71, 125, (byte)encodedTable[129])).append(reqflags);
    byte pointerSeed = (byte)(statusFlags & 0x147); StringBuilder pointerMessage = message.append(decodeString(pointerSeed, (byte)(pointerSeed + 3), (byte)encodedTable[68])).append(blockptr);
    byte countSeed = (byte)encodedTable[129]; byte countIndex = (byte)(countSeed | 0x5E); logger.log(level, tag, pointerMessage.append(decodeString(countSeed, countIndex, (byte)(countIndex & 0x3B))).append(blkcount).toString());

    // Packed like readMultipleBlocks, but blkcount 0 is not intercepted and is sent as the count
    // byte 0xFF.
    byte[] blockArgs = new byte[2];
    blockArgs[0] = (byte)blockptr;
    blockArgs[1] = (byte)(blkcount - 1);
    // 0x2C is the ISO/IEC 15693 Get Multiple Block Security Status command code.
    return rawCmd((byte)44, reqflags, blockArgs);
  }

  @Override
  public byte[] inventoryRead(byte reqflags, byte afiByte, byte mask_length, byte[] mask_value, byte firstbk, byte numbk) throws IOException, SmartCardException {
    ILogger logger = this.customModules.getLogger(); ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
    String tag = decodeString((byte)encodedTable[101], 87, (byte)(statusFlags & 0x1F));
    StringBuilder message = new StringBuilder().append(decodeString((byte)73, (byte)encodedTable[101], (byte)encodedTable[30])).append(reqflags)
      .append(decodeString((byte)77, 105, (short)32)).append(CustomModules.getUtility().dumpBytes(mask_value))
      .append(decodeString((byte)(statusFlags & 0x147), (byte)encodedTable[129], (byte)encodedTable[23])).append(firstbk);
    byte countSeed = (byte)(statusFlags & 0x14F); logger.log(level, tag, message.append(decodeString(countSeed, (byte)(countSeed | 0x20), (byte)encodedTable[144])).append(numbk).toString());
    // Bit 0x04 is the ISO/IEC 15693 inventory flag and is forced on here. With it set, bit 0x10
    // means an AFI byte comes before the mask, so flag decides whether afiByte is sent.
    reqflags = (byte)(reqflags | 0x4);
    boolean flag = (reqflags & 0x10) != 0;
    // The buffer holds the optional AFI byte, one mask-length byte and the mask. Example: reqflags
    // 0x12 becomes 0x16, flag is true, and a two-byte mask gives length 4, laid out as {afiByte,
    // mask_length, m0, m1}.
    int length = 1 + mask_value.length;
    if (flag) {
      length++;
    }
    byte[] maskArgs = new byte[length];
    int offset = 0;
    if (flag) {
      maskArgs[(offset++)] = afiByte;
    }
    // When mask_length is zero or less, the length slot and mask area keep their zero fill. An
    // empty mask_value with mask_length 0 therefore yields the single byte 0x00.
    if (mask_length > 0) {
      maskArgs[(offset++)] = mask_length;
      System.arraycopy(mask_value, 0, maskArgs, offset, mask_value.length);
    }

    // 0xA0 falls in the ISO/IEC 15693 custom command range. The mask bytes are sent first,
    // followed by firstbk and numbk - 1.
    return rawCmd((byte)-96, reqflags, CustomModules.getUtility().append(new byte[][] { maskArgs, CustomModules.getUtility().append(firstbk, (byte)(numbk - 1)) }));
  }

  @Override
  public byte[] fastInventoryRead(byte reqFlags, byte afiByte, byte maskLen, byte[] maskVal, byte firstBlock, byte blockCount) throws IOException, SmartCardException {
    ILogger logger = this.customModules.getLogger(); ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
    String tag = decodeString((byte)encodedTable[101], 87, (byte)(statusFlags & 0x1F));
    StringBuilder message = new StringBuilder().append(decodeString((byte)73, (byte)encodedTable[101], (byte)encodedTable[30])).append(reqFlags)
      .append(decodeString((byte)77, 105, (short)32)).append(CustomModules.getUtility().dumpBytes(maskVal))
      .append(decodeString((byte)(statusFlags & 0x147), (byte)encodedTable[129], (byte)encodedTable[23])).append(firstBlock);
    byte countSeed = (byte)(statusFlags & 0x14F); logger.log(level, tag, message.append(decodeString(countSeed, (byte)(countSeed | 0x20), (byte)encodedTable[144])).append(blockCount).toString());
    // The packing below matches inventoryRead step for step, and only the command code 0xA1
    // differs.
    reqFlags = (byte)(reqFlags | 0x4);
    boolean flag = (reqFlags & 0x10) != 0;
    int length = 1 + maskVal.length;
    if (flag) {
      length++;
    }
    byte[] maskArgs = new byte[length];
    int offset = 0;
    if (flag) {
      maskArgs[(offset++)] = afiByte;
    }
    if (maskLen > 0) {
      maskArgs[(offset++)] = maskLen;
      System.arraycopy(maskVal, 0, maskArgs, offset, maskVal.length);
    }

    // As in inventoryRead, blockCount is sent minus one after firstBlock.
    return rawCmd((byte)-95, reqFlags, CustomModules.getUtility().append(new byte[][] { maskArgs, CustomModules.getUtility().append(firstBlock, (byte)(blockCount - 1)) }));
  }

  // Builds a string from the encoded table by accumulating its deltas.
  private static String decodeString(byte initial, int index, short lengthBase)
  {
    // Builds 38 - lengthBase characters, so lengthBase must be below 38. The first character is
    // initial + 32, and each next one is the previous minus the table delta minus 2, with deltas
    // read from index + 4 onward. Example: lengthBase 30 gives 8 characters using the deltas at
    // index + 4 through index + 10.
    int value = initial;
    int lastIndex = 38 - lengthBase;
    index += 4;
    value += 32;
    int position = -1;
    byte[] table = encodedTable;
    byte[] temp = new byte[lastIndex];
    lastIndex--;
    while (true) {
      position++;
      temp[position] = (byte)value;
      if (position == lastIndex) {
        // Each byte becomes the char with the same low 8 bits, and intern returns the shared
        // canonical instance.
        return new String(temp, 0).intern();
      }
      byte delta = table[index];
      index++;
      value = value - delta - 2;
    }
  }
}

/*
 * Runs card operations through a SAM: authentication, block reads and writes, value changes,
 * transfers and key changes. Each operation builds a short command header, has the SAM wrap,
 * unwrap or check the data where the mode calls for it, and swaps frames with the card through the
 * transceiver. Every method reads the static samAv2 and plusX fields. Those fields are set
 * together by PlusFactory.initializeSAM, so that call must come first. Value and write methods
 * share sendSamCommand, and multiBlockRead goes through readSam.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * Static-only helper with no instances. All calls share the one SAM and card pair held in the
 * fields below, so the last initializeSAM call wins for every caller.
 */
final class PlusSamHelper {

  /**
   * Starts null. Each SAM call below dereferences it, so any operation before initializeSAM fails
   * with a NullPointerException.
   */
  static ISamAV2 samAv2 = null;
  /**
   * Must be a PlusCard at run time. Every method casts it to reach the card's modules, so any
   * other IPlusX implementation throws ClassCastException.
   */
  static IPlusX plusX;

  /**
   * Runs the two-pass authentication. The card's first answer goes to SAM part 1, and the SAM's
   * reply (prefixed with 114) goes back to the card. The card's second answer closes the session
   * in SAM part 2.
   */
  static void authenticateSam(
    boolean firstAuth,
    int keyBlockNo,
    int samKeyNo,
    byte samKeyVersion,
    byte[] diversifyData,
    byte[] pcdCap2In)
    throws IOException, GeneralSecurityException, SmartCardException {
    CustomModules modules = ((PlusCard) plusX).modules;
    byte[] aCmdBuff = new byte[4];
    modules
      .getLogger()
      .log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "SAM authentication : samKeyNo : " + samKeyNo
          + " samKeyVersion : " + samKeyVersion);

    // pcdCap2In may be null or empty, but more than 6 capability bytes are rejected. That limit
    // also keeps the length below within one byte.
    if (pcdCap2In != null
      && (pcdCap2In.length > 0 && pcdCap2In == null
        || pcdCap2In.length > 6)) {
      throw new InvalidParameterException("Parameter Error !!!");
    }

    // firstAuth picks the command code: 112 (0x70) for a first authentication, 118 (0x76) for a
    // following one.
    if (firstAuth) {
      aCmdBuff[0] = 112;
    } else {
      aCmdBuff[0] = 118;
    }

    // The two-byte form of keyBlockNo fills header bytes 1 and 2.
    byte[] keyBlockNoBuff = CustomModules.getUtility().intToBytes(
      keyBlockNo, 2);

    aCmdBuff[1] = keyBlockNoBuff[0];
    aCmdBuff[2] = keyBlockNoBuff[1];

    // A null capability array becomes empty, so the length byte and the append below need no null
    // check.
    if (pcdCap2In == null) {
      pcdCap2In = new byte[0];
    }

    // Only a first authentication announces the capability length in header byte 3. The capability
    // bytes are still appended to the frame in both cases.
    if (firstAuth) {
      aCmdBuff[3] = ((byte) pcdCap2In.length);
    } else {
      aCmdBuff[3] = 0;
    }

    // Copying leaves the caller's array untouched by the frame assembly.
    byte[] pcdCap2 = Arrays.copyOf(pcdCap2In,
      pcdCap2In.length);

    // The frame is the 4-byte header followed by the capability bytes. For example, a first auth
    // on block 0x4000 with 2 capability bytes sends 6 bytes: 0x70, the two block bytes, 0x02, then
    // the capabilities.
    byte[] recvBuffFromCard = modules.getTransceive().apduExchange(
      CustomModules
        .getUtility()
        .append(
          new byte[][] {aCmdBuff, pcdCap2 }));

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "send to card : "
        + CustomModules.getUtility().dumpBytes(
          CustomModules
            .getUtility()
            .append(
              new byte[][] {aCmdBuff, pcdCap2 })));

    // Only a leading status byte of -112 (0x90) is accepted. Any other value is looked up in
    // PlusCard.statusMessages and thrown.
    if (recvBuffFromCard[0] != -112) {
      throw new PlusException("Response : "
        + PlusCard.statusMessages
          .get(Byte.valueOf(recvBuffFromCard[0])), 0);
    }

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Recv from Card : " + CustomModules.getUtility().dumpBytes(recvBuffFromCard));

    // Drops the status byte so that the SAM receives only the card's challenge data.
    recvBuffFromCard = Arrays.copyOfRange(recvBuffFromCard, 1, recvBuffFromCard.length);

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Recv from Card : " + CustomModules.getUtility().dumpBytes(recvBuffFromCard));

    // The SAM mode mirrors the card command: 8 for a first authentication, 9 for a following one.
    byte samMode;
    if (firstAuth)
      samMode = 8;
    else {
      samMode = 9;
    }

    byte[] buffFromSam = samAv2.authenticateMfPlusPart1(samMode, samKeyNo,
      samKeyVersion, recvBuffFromCard, diversifyData);

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Encrypted rndARndB' : "
        + CustomModules.getUtility().dumpBytes(buffFromSam));

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Send To Card : "
        + CustomModules.getUtility().dumpBytes(
          CustomModules.getUtility().append((byte) 114,
            new byte[][] {buffFromSam })));

    // Sends the SAM's answer as one frame, led by code 114 (0x72).
    recvBuffFromCard = modules.getTransceive().apduExchange(
      CustomModules.getUtility().append((byte) 114,
        new byte[][] {buffFromSam }));

    if (recvBuffFromCard[0] != -112) {
      throw new PlusException("Response : "
        + PlusCard.statusMessages
          .get(Byte.valueOf(recvBuffFromCard[0])), 0);
    }

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Send To Card : "
        + CustomModules.getUtility().dumpBytes(
          CustomModules.getUtility().append((byte) 114,
            new byte[][] {buffFromSam })));

    // Strips the status byte again before the card's final answer goes to the SAM.
    recvBuffFromCard = Arrays.copyOfRange(recvBuffFromCard, 1, recvBuffFromCard.length);

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Recv from Card : " + CustomModules.getUtility().dumpBytes(recvBuffFromCard));

    // Completes the session on the SAM side. If the SAM rejects the card's answer, the call throws
    // and the counter below is not touched.
    samAv2.authenticateMfPlusPart2(recvBuffFromCard);

    // Reached only after both card exchanges and both SAM passes have succeeded, so failed
    // attempts are not counted.
    LicenseManager.incrementCounter();
  }

  /**
   * Reads blocks in one of eight modes. With macOnCommand, the SAM first builds the data that
   * follows the header. Without it, the bare header goes to the card and the SAM then processes
   * the header plus the card's answer. Neither path checks the card's status byte here.
   */
  static byte[] readSam(
    boolean encrypted,
    boolean readMACed,
    boolean macOnCommand,
    int blockNo,
    byte numBlocks)
    throws IOException, GeneralSecurityException, PlusException, SAMException {
    CustomModules modules = ((PlusCard) plusX).modules;

    modules
      .getLogger()
      .log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "read SAM:  encrypted :" + encrypted + " readMACed :"
          + readMACed + " mAcOnComd :" + macOnCommand
          + " blockNo :" + blockNo + " numBlocks :"
          + numBlocks);

    // The block number becomes two bytes, so only values 0 to 65535 fit the header.
    byte[] blockBuff = CustomModules.getUtility().intToBytes(
      blockNo, 2);
    byte cmd;
    // The code works out as 48 (0x30), plus 1 if readMACed, plus 2 if not encrypted, plus 4
    // without macOnCommand. For example, an encrypted read with a MAC on both command and response
    // gives 49.
    if (!readMACed) {
      if (!encrypted) {
        if (macOnCommand)
          cmd = 50;
        else
          cmd = 54;
      }
      else if (macOnCommand)
        cmd = 48;
      else {
        cmd = 52;
      }
    }
    else if (!encrypted) {
      if (macOnCommand)
        cmd = 51;
      else
        cmd = 55;
    }
    else if (macOnCommand)
      cmd = 49;
    else {
      cmd = 53;
    }

    // Header layout: command code, the two block bytes, then the block count.
    byte[] aCmdBuff = new byte[4];

    aCmdBuff[0] = cmd;
    aCmdBuff[1] = blockBuff[0];
    aCmdBuff[2] = blockBuff[1];
    aCmdBuff[3] = numBlocks;

    // The MAC-on-command path needs the SAM before the card exchange, because the SAM output is
    // appended to the header.
    if (macOnCommand) {
      modules.getLogger().log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "send to SAM : "
          + CustomModules.getUtility().dumpBytes(aCmdBuff));

      // SAM mode 0 takes the header and returns the bytes to send after it.
      byte[] buffFromSam = samAv2.combinedReadMfPlus(
        (byte) 0, aCmdBuff);

      modules.getLogger().log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "Recv from SAM : "
          + CustomModules.getUtility().dumpBytes(buffFromSam));

      modules.getLogger().log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "send to Card : "
          + CustomModules.getUtility().dumpBytes(
            CustomModules.getUtility().append(
              new byte[][] {aCmdBuff, buffFromSam })));

      // The card frame is the header followed by the SAM's bytes.
      byte[] recvBuffFromCard = modules.getTransceive()
        .apduExchange(
          CustomModules.getUtility().append(
            new byte[][] {aCmdBuff, buffFromSam }));

      modules.getLogger().log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "Recv from Card : "
          + CustomModules.getUtility().dumpBytes(
            recvBuffFromCard));

      // SAM mode 4 processes the card's whole answer, status byte included.
      byte[] dataFromSam = samAv2.combinedReadMfPlus((byte) 4,
        recvBuffFromCard);

      modules.getLogger().log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "Recv from SAM : "
          + CustomModules.getUtility().dumpBytes(
            dataFromSam));

      // Encrypted reads return the SAM's plain data, others the card's response
      if (encrypted) {
        return dataFromSam;
      }
      return recvBuffFromCard;
    }

    // Without a command MAC, the header alone reaches the card.
    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "send to card : "
        + CustomModules.getUtility().dumpBytes(aCmdBuff));

    byte[] recvBuffFromCard = modules.getTransceive().apduExchange(
      aCmdBuff);

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "recv from card : "
        + CustomModules.getUtility().dumpBytes(
          recvBuffFromCard));

    // SAM mode 8 needs the original header as well as the answer, so the two are joined here.
    byte[] dataFromSam = samAv2.combinedReadMfPlus((byte) 8,
      CustomModules.getUtility().append(
        new byte[][] { aCmdBuff, recvBuffFromCard }));

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Recv from SAM : "
        + CustomModules.getUtility().dumpBytes(dataFromSam));

    if (encrypted) {
      return dataFromSam;
    }
    return recvBuffFromCard;
  }

  /**
   * Writes one frame of data to a block. The code works out as -96 (0xA0), plus 1 if MACed, plus 2
   * without encryption, so a plain MACed write gives -93. The block number serves as both source
   * and destination, but sendSamCommand ignores the destination for these codes.
   */
  static void writeExtSam(
    boolean encryption,
    boolean MACed,
    int blockNumber,
    byte[] blockValue)
    throws GeneralSecurityException, IOException, PlusException, SAMException {
    int cmd;

    CustomModules modules = ((PlusCard) plusX).modules;
    if (MACed) {
      if (encryption)
        cmd = -95;
      else {
        cmd = -93;
      }
    }
    else if (encryption)
      cmd = -96;
    else {
      cmd = -94;
    }

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Pre writeExt input :  aCmd : " + cmd + " blockNo : "
        + blockNumber + " destblock : " + blockNumber
        + " data : "
        + CustomModules.getUtility().dumpBytes(blockValue) + " encrypted : "
        + encryption);

    // blockValue is passed as given. Its length decides how much data the frame carries.
    sendSamCommand((byte) cmd, blockNumber, blockNumber,
      blockValue);
  }

  /**
   * Shared frame for writes and value operations. The SAM wraps the header plus data in mode 0,
   * the card gets the header plus the SAM's output, and the card's answer goes back to the SAM in
   * mode 4.
   */
  private static void sendSamCommand(
    byte aCmd,
    int aBlockNo,
    int destBlock,
    byte[] data)
    throws GeneralSecurityException, IOException, PlusException, SAMException {
    byte[] blockBuff;

    // Sized for the longest header: code, source block and destination block.
    byte[] aCmdBuff = new byte[5];

    // Set only for the four transfer-type codes, -74 to -71. Those are the codes sent by
    // incrementTransfer and decrementTransfer.
    boolean dest = false;

    CustomModules modules = ((PlusCard) plusX).modules;
    // Transfer-type commands also carry a destination block number
    if ((aCmd == -74) || (aCmd == -73) || (aCmd == -72)
      || (aCmd == -71)) {
      blockBuff = CustomModules.getUtility().intToBytes(
        destBlock, 2);

      aCmdBuff[3] = blockBuff[0];
      aCmdBuff[4] = blockBuff[1];

      dest = true;
    }

    // The code and source block are written after the destination branch. Bytes 0 to 2 never
    // depend on that branch.
    aCmdBuff[0] = aCmd;

    blockBuff = CustomModules.getUtility().intToBytes(aBlockNo, 2);

    aCmdBuff[1] = blockBuff[0];
    aCmdBuff[2] = blockBuff[1];

    modules
      .getLogger()
      .log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "aCmdBuff block : " + CustomModules.getUtility().dumpBytes(aCmdBuff));

    byte[] buffToSam;

    // The header is trimmed to 5 bytes with a destination or 3 without. The unused bytes 3 and 4
    // of a short header never reach the SAM or the card.
    if (dest) {
      buffToSam = Arrays.copyOf(aCmdBuff, 5);
      modules.getLogger().log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "final buffer : "
          + CustomModules.getUtility().dumpBytes(buffToSam));
    }
    else {
      buffToSam = Arrays.copyOf(aCmdBuff, 3);
      modules.getLogger().log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "final buffer : "
          + CustomModules.getUtility().dumpBytes(buffToSam));
    }

    // The SAM sees the header joined to the data, for example 3 header bytes plus 4 value bytes
    // for an increment.
    byte[] valuBlock = CustomModules.getUtility().append(
      new byte[][] {buffToSam, data });

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Meta block value : "
        + CustomModules.getUtility().dumpBytes(valuBlock));

    // SAM mode 0 takes the header plus the data and returns the bytes that follow the header on
    // the card.
    byte[] buffFromSam = samAv2.combinedWriteMfPlus((byte) 0,
      valuBlock);

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Recv from SAM : "
        + CustomModules.getUtility().dumpBytes(buffFromSam));

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Send to Card : "
        + CustomModules.getUtility().dumpBytes(
          CustomModules.getUtility().append(
            new byte[][] {buffToSam, buffFromSam })));

    // The card receives the trimmed header followed by the SAM's bytes. The card's answer is not
    // checked here.
    byte[] recvBuffFromCard = modules
      .getTransceive()
      .apduExchange(
        CustomModules.getUtility().append(
          new byte[][] {buffToSam, buffFromSam }));

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Recv from card : "
        + CustomModules.getUtility().dumpBytes(
          recvBuffFromCard));

    // Any rejection of the card's answer has to come from the SAM in mode 4. The returned bytes
    // are only logged.
    recvBuffFromCard = samAv2.combinedWriteMfPlus((byte) 4,
      recvBuffFromCard);

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Recv from SAM : "
        + CustomModules.getUtility().dumpBytes(
          recvBuffFromCard));
  }

  /**
   * Adds a value to a block. The value is sent as 4 bytes, with code -80 (0xB0), or -79 (0xB1)
   * when MACed. The same structure holds for decrementValue, with codes -78 and -77.
   */
  static void incrementValue(
    boolean incrementMACed,
    int blockNo,
    int value)
    throws GeneralSecurityException, IOException, PlusException, SAMException {
    byte cmd;
    CustomModules modules = ((PlusCard) plusX).modules;

    modules
      .getLogger()
      .log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "increment :  incrementMACed : " + incrementMACed
          + " blockNo :" + blockNo + " value :" + value);

    if (incrementMACed)
      cmd = -79;
    else {
      cmd = -80;
    }
    // The block goes in twice, but a 3-byte header carries only the source.
    sendSamCommand(cmd, blockNo, blockNo, CustomModules
      .getUtility().intToBytes(value, 4));
  }

  static void decrementValue(
    boolean decrementMACed,
    int blockNo,
    int value)
    throws GeneralSecurityException, IOException, PlusException, SAMException {
    byte cmd;
    CustomModules modules = ((PlusCard) plusX).modules;

    modules
      .getLogger()
      .log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "decrement :  decrementMACed : " + decrementMACed
          + " blockNo : " + blockNo + " value : " + value);

    if (decrementMACed)
      cmd = -77;
    else {
      cmd = -78;
    }
    sendSamCommand(cmd, blockNo, blockNo, CustomModules
      .getUtility().intToBytes(value, 4));
  }

  /**
   * Increments one block and stores the result in another. Codes -74 and -73 fall in
   * sendSamCommand's destination set, so the frame carries a 5-byte header. decrementTransfer does
   * the same with -72 and -71.
   */
  static void incrementTransfer(
    boolean incrementTransferMACed,
    int sourceBlockNo,
    int destBlockNo,
    int value)
    throws GeneralSecurityException, IOException, PlusException, SAMException {
    byte cmd;
    CustomModules modules = ((PlusCard) plusX).modules;

    modules
      .getLogger()
      .log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "incrementTransfer :  incrementTransferMACed : "
          + incrementTransferMACed + " sourceBlockNo : "
          + sourceBlockNo + " destBlockNo : " + destBlockNo
          + " value : " + value);

    if (incrementTransferMACed)
      cmd = -73;
    else {
      cmd = -74;
    }
    sendSamCommand(cmd, sourceBlockNo, destBlockNo,
      CustomModules.getUtility().intToBytes(value, 4));
  }

  static void decrementTransfer(
    boolean decrementTransferMACed,
    int sourceBlockNo,
    int destBlockNo,
    int value)
    throws GeneralSecurityException, IOException, PlusException, SAMException {
    byte cmd;
    CustomModules modules = ((PlusCard) plusX).modules;

    modules
      .getLogger()
      .log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "decrementTransfer :  decrementTransferMACed : "
          + decrementTransferMACed + " sourceBlockNo : "
          + sourceBlockNo + " destBlockNo : " + destBlockNo
          + " value : " + value);

    if (decrementTransferMACed)
      cmd = -71;
    else {
      cmd = -72;
    }
    sendSamCommand(cmd, sourceBlockNo, destBlockNo,
      CustomModules.getUtility().intToBytes(value, 4));
  }

  /**
   * Transfer has no data and no destination. Codes -76 and -75 give a 3-byte header with nothing
   * appended.
   */
  static void transfer(
    boolean transferMACed,
    int sourceBlockNo)
    throws GeneralSecurityException, IOException, PlusException, SAMException {
    byte cmd;
    CustomModules modules = ((PlusCard) plusX).modules;

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Transfer :  transferMACed : " + transferMACed
        + " blockNo : " + sourceBlockNo);

    if (transferMACed)
      cmd = -75;
    else {
      cmd = -76;
    }
    sendSamCommand(cmd, sourceBlockNo, sourceBlockNo, new byte[0]);
  }

  /**
   * Same frame as transfer, with codes -61 and -62 (0xC3 and 0xC2).
   */
  static void restore(
    boolean restoreMACed,
    int sourceBlockNo)
    throws GeneralSecurityException, IOException, PlusException, SAMException {
    byte cmd;
    CustomModules modules = ((PlusCard) plusX).modules;

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Restore :  restoreMACed : " + restoreMACed
        + " blockNo : " + sourceBlockNo);

    if (restoreMACed)
      cmd = -61;
    else {
      cmd = -62;
    }
    sendSamCommand(cmd, sourceBlockNo, sourceBlockNo, new byte[0]);
  }

  /**
   * Sends the single code 120 (0x78) with no data. It succeeds only if the card answers with
   * status -112 (0x90).
   */
  static void resetAuth()
    throws IOException, PlusException {
    CustomModules modules = ((PlusCard) plusX).modules;

    byte[] recvCardBuff = modules.getTransceive().apduExchange(
      CustomModules.getUtility().append((byte) 120,
        new byte[0][]));

    if (recvCardBuff[0] != -112) {
      throw new PlusException("Response : "
        + PlusCard.statusMessages
          .get(Byte.valueOf(recvCardBuff[0])), 0);
    }

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "resetAuth : "
        + CustomModules.getUtility().dumpBytes(recvCardBuff));
  }

  /**
   * Reads fewer than 4 blocks through readSam. The count is cast to one byte, which is safe under
   * the guard.
   */
  static byte[] multiBlockRead(
    boolean encryption,
    boolean isRMACON,
    boolean isCMACOn,
    int blockNo,
    int numBlock)
    throws IOException, PlusException, GeneralSecurityException, SAMException {
    CustomModules modules = ((PlusCard) plusX).modules;

    modules
      .getLogger()
      .log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "multiBlockRead  :  encrypted :" + encryption
          + " readMACed :" + isRMACON + " mAcOnCmd :"
          + isCMACOn + " blockNo : " + blockNo + "numBlock : "
          + numBlock);

    // Counts of 4 or more, and also negative counts, skip this branch. Negative counts still pass
    // the guard, so they reach readSam as negative bytes.
    if (numBlock < 4) {
      byte[] buffFromSam = readSam(encryption, isRMACON,
        isCMACOn, blockNo, (byte) numBlock);

      modules.getLogger().log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "data :" + CustomModules.getUtility().dumpBytes(buffFromSam));

      // Strip the trailing 8-byte MAC
      if (isRMACON) {
        // With a response MAC, the last 8 bytes are dropped. An answer shorter than 8 bytes makes
        // copyOfRange throw IllegalArgumentException.
        buffFromSam = Arrays.copyOfRange(buffFromSam, 0,
          buffFromSam.length - 8);
      }
      return buffFromSam;
    }

    // Error code 2 marks a block count that is out of range.
    throw new PlusException("No of block should be less than 3", 2);
  }

  /**
   * Writes data only when numBlocks is below 4. numBlocks only gates the call, and the frame
   * length comes from data as passed to writeExtSam.
   */
  static void multiBlockWrite(
    boolean encryption,
    boolean isWMACON,
    int blockNo,
    int numBlocks,
    byte[] data)
    throws IOException, PlusException, GeneralSecurityException, SAMException {
    CustomModules modules = ((PlusCard) plusX).modules;

    modules
      .getLogger()
      .log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "multiBlockWrite :  encrypted : " + encryption
          + " writeMACed : " + isWMACON + " blockNo : "
          + blockNo + " numBlocks " + numBlocks + " data : "
          + CustomModules.getUtility().dumpBytes(data));

    if (numBlocks < 4)
    {
      writeExtSam(encryption, isWMACON, blockNo, data);
    }
    else
      throw new PlusException("No of block should be less than 4",
        2);
  }

  /**
   * Changes a card key in two SAM passes around one card exchange. The SAM builds the protected
   * key data from the key number, version and diversification input, and then processes the card's
   * answer.
   */
  static void changeKey(
    boolean isMACED,
    int destBlock,
    int keyNumber,
    byte keyVersion,
    byte[] divInput)
    throws GeneralSecurityException, IOException, SmartCardException {
    CustomModules modules = ((PlusCard) plusX).modules;

    modules
      .getLogger()
      .log(
        ILogger.LogLevel.DEBUG,
        "PLUS_SAM_HELPER",
        "changeKey : changeKeyMACed :" + isMACED + "blockNo :" + destBlock + "keyNumber :"
          + keyNumber + "keyVersion :" + keyVersion + "divInput :"
          + CustomModules.getUtility().dumpBytes(divInput));

    byte[] aCmdBuff = new byte[3];

    // The codes are -95 when MACed and -96 otherwise, the same values writeExtSam uses for
    // encrypted writes.
    if (isMACED)
      aCmdBuff[0] = -95;
    else
      aCmdBuff[0] = -96;

    byte[] buffBlock = CustomModules.getUtility().intToBytes(destBlock, 2);

    aCmdBuff[1] = buffBlock[0];
    aCmdBuff[2] = buffBlock[1];

    // The SAM receives the command code and destination block as well as the key reference.
    byte[] buffFromSam = samAv2.changeKeyMfPlusPart1(aCmdBuff[0],
      destBlock, keyNumber, keyVersion, divInput);

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Response from SAM : "
        + CustomModules.getUtility().dumpBytes(
          buffFromSam));

    // The card frame is the 3-byte header followed by the SAM's key data.
    byte[] recvCmdBuff = modules.getTransceive()
      .apduExchange(
        CustomModules.getUtility().append(
          new byte[][] {aCmdBuff, buffFromSam }));

    modules.getLogger().log(
      ILogger.LogLevel.DEBUG,
      "PLUS_SAM_HELPER",
      "Response from Card : "
        + CustomModules.getUtility().dumpBytes(
          recvCmdBuff));

    // The card's answer is not status-checked here. Any error has to come from the SAM in part 2.
    samAv2.changeKeyMfPlusPart2(recvCmdBuff);
  }
}

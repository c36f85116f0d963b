/*
 * Implements the password, EAS and inventory-page-read commands declared by ICodePasswordCommands
 * on top of the send helpers inherited from ICodeCommandSender. Most public methods first log
 * their arguments through the logger held by customModules. They then build a payload and pass it
 * with a fixed code byte to sendPrefixedCommand, sendPrefixedCommandAlt, sendSingleByteCommand or
 * sendCommand. The set, write and lock families share the identifier bytes 0x10, 0x08 and 0x04, so
 * the three calls for one password use the same byte. Log texts come from the decodedStrings
 * table, which the static initializer fills once when the class loads.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

abstract class AbstractICodeCommands extends ICodeCommandSender implements ICodePasswordCommands {

	/**
	 * Hands both modules to ICodeCommandSender; the customModules field read by every logging call
	 * here comes from that superclass.
	 */
	public AbstractICodeCommands(CustomModules customModules, ProtocolDetails protocolDetails) {
		super(customModules, protocolDetails);
	}

	@Override
	public void setPasswordEasAfi(byte[] command) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodedStrings[22], decodedStrings[23]);
		// 0x10 picks the password for this call; writePasswordEasAfi and lockPasswordEasAfi use
		// the same byte, so change them together.
		sendPrefixedCommand((byte) 0x10, command);
	}

	@Override
	public void setPasswordDestroy(byte[] command) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodedStrings[12], decodedStrings[11]);
		sendPrefixedCommand((byte) 0x08, command);
	}

	@Override
	public void setPasswordPrivacy(byte[] command) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodedStrings[25], decodedStrings[24]);
		sendPrefixedCommand((byte) 0x04, command);
	}

	@Override
	public void writePasswordEasAfi(byte[] command) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodedStrings[1], decodedStrings[0]);
		// Same identifier as setPasswordEasAfi, but the caller's bytes go through
		// sendPrefixedCommandAlt instead of sendPrefixedCommand.
		sendPrefixedCommandAlt((byte) 0x10, command);
	}

	@Override
	public void writePasswordDestroy(byte[] command) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodedStrings[3], decodedStrings[2]);
		sendPrefixedCommandAlt((byte) 0x08, command);
	}

	@Override
	public void writePasswordPrivacy(byte[] command) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodedStrings[20], decodedStrings[21]);
		sendPrefixedCommandAlt((byte) 0x04, command);
	}

	@Override
	public void lockPasswordEasAfi() throws IOException, SmartCardException {
		// Sends only the identifier byte with no caller payload, unlike the set and write
		// variants.
		sendSingleByteCommand((byte) 0x10);
	}

	@Override
	public void lockPasswordDestroy() throws IOException, SmartCardException {
		sendSingleByteCommand((byte) 0x08);
	}

	@Override
	public void lockPasswordPrivacy() throws IOException, SmartCardException {
		sendSingleByteCommand((byte) 0x04);
	}

	@Override
	public byte[] writeEasId(byte[] command) throws IOException, SmartCardException {
		// The whole command array is dumped into the log message before anything is sent.
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodedStrings[26], decodedStrings[27] + CustomModules.getUtility().dumpBytes(command));
		// 0xA7 is the command code and 0x20 the flags byte; the response from sendCommand is
		// returned to the caller as is.
		return sendCommand((byte) 0xA7, (byte) 0x20, command);
	}

	@Override
	public byte[] inventoryPageRead(byte flags, byte firstBlockNumber, byte numberOfBlocks, byte limit,
            byte page, byte[] mask) throws IOException, SmartCardException {

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodedStrings[13], decodedStrings[15] + flags + decodedStrings[17] + firstBlockNumber
				 + decodedStrings[18] + numberOfBlocks + decodedStrings[19] + limit 
		+ decodedStrings[16] + page + decodedStrings[14] + CustomModules.getUtility().dumpBytes(mask));

		// Bit 0x04 is forced on whatever the caller passed, so flags 0x10 go out as 0x14.
		byte tmpFlags = (byte) (flags | 0x04);

        // Bit 0x10 of the caller's flags, not of tmpFlags, decides whether firstBlockNumber leads
        // the payload.
        boolean optionFlag = ((flags & 0x10)!=0);
        byte offset = 0;
        int maskLen = (mask == null) ? 0 : mask.length;

        // Reserves room for the mask, one page byte and, with the option bit, one block-number
        // byte; flags 0x10 with a 2-byte mask give length 4.
        int length = maskLen + ((optionFlag) ? 2 : 1);
        byte[] data = new byte[length];

        if (optionFlag)
            data[offset++] = firstBlockNumber;
        // Page and mask are copied only for a positive page; a byte of 0x80 or above is negative
        // in Java and is skipped as well, leaving those slots zero.
        if (page > 0) {
            data[offset++] = page;
            System.arraycopy(mask, 0, data, offset, mask.length);
        }

	  // numberOfBlocks and limit always trail the data; in the example above, [firstBlockNumber,
	  // page, m0, m1] becomes a 6-byte payload.
	  byte[] concatData = CustomModules.getUtility().append(new byte[][] {data, {numberOfBlocks, limit}});

		// 0xB0 is the command code, sent with the adjusted flags.
		return sendCommand((byte) 0xB0, tmpFlags, concatData);
			
	}

	@Override
	public byte[] fastinventoryPageRead(byte flags, byte firstBlockNumber, byte numberOfBlocks, byte limit,
            byte page, byte[] mask) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodedStrings[5], decodedStrings[7] + flags + decodedStrings[6] + firstBlockNumber + decodedStrings[9] + numberOfBlocks + decodedStrings[4] + limit + decodedStrings[10] + page + decodedStrings[8] + CustomModules.getUtility().dumpBytes(mask));

		// The payload is built exactly as in inventoryPageRead; only the command code differs, so
		// a layout change there must be mirrored here.
		byte tmpFlags = (byte) (flags | 0x04);

        boolean optionFlag = ((flags & 0x10)!=0);
        byte offset = 0;
        int maskLen = (mask == null) ? 0 : mask.length;

        int length = maskLen + ((optionFlag) ? 2 : 1);
        byte[] data = new byte[length];

        if (optionFlag)
            data[offset++] = firstBlockNumber;
        if (page > 0) {
            data[offset++] = page;
            System.arraycopy(mask, 0, data, offset, mask.length);
        }

	  byte[] concatData = CustomModules.getUtility().append(new byte[][] {data, {numberOfBlocks, limit}});

		// 0xB1 is the only difference from inventoryPageRead's 0xB0.
		return sendCommand((byte) 0xB1, tmpFlags, concatData);
	}

	@Override
	public byte[] easAlarm(byte flags, byte blockNumber, byte[] mask) throws IOException, SmartCardException {
		
		// Without the option bit the payload stays empty, and blockNumber and mask are not sent.
		byte[] rawMask = new byte[0];
		
		// With the option flag set, the block number is sent ahead of the mask
		if ((flags & 0x40)!=0) {
			rawMask = CustomModules.getUtility().append(blockNumber, mask);
		}
		
		// Bit 0x20 is forced into the flags, so caller flags 0x40 are sent as 0x60.
		return sendCommand((byte) 0xA5, (byte) (0x20 | flags), rawMask);
	}


    /**
     * Holds the 28 log texts indexed by the logging calls above; any new index must stay below 28.
     */
    private static final String[] decodedStrings;
    static {
      String[] strings = new String[28];
      String string = "";
      int count = -1;
      boolean notFinished = true;
      // The switch runs 29 passes. The first only sets count to 0. Each later pass stores the
      // string transformed on the previous pass into slot count, and the pass for slot 27 ends the
      // loop.
      while(notFinished){
        switch(count){
          case -1:
            count = 0;
            string = "";
            break;
          case 0:
            strings[0] = string;
            count = 1;
            string = "";
            break;
          case 1:
            strings[1] = string;
            count = 2;
            string = "";
            break;
          case 2:
            strings[2] = string;
            count = 3;
            string = "";
            break;
          case 3:
            strings[3] = string;
            count = 4;
            string = "";
            break;
          case 4:
            strings[4] = string;
            count = 5;
            string = "";
            break;
          case 5:
            strings[5] = string;
            count = 6;
            string = "";
            break;
          case 6:
            strings[6] = string;
            count = 7;
            string = "";
            break;
          case 7:
            strings[7] = string;
            count = 8;
            string = "";
            break;
          case 8:
            strings[8] = string;
            count = 9;
            string = "";
            break;
          case 9:
            strings[9] = string;
            count = 10;
            string = "";
            break;
          case 10:
            strings[10] = string;
            count = 11;
            string = "";
            break;
          case 11:
            strings[11] = string;
            count = 12;
            string = "";
            break;
          case 12:
            strings[12] = string;
            count = 13;
            string = "";
            break;
          case 13:
            strings[13] = string;
            count = 14;
            string = "";
            break;
          case 14:
            strings[14] = string;
            count = 15;
            string = "";
            break;
          case 15:
            strings[15] = string;
            count = 16;
            string = "";
            break;
          case 16:
            strings[16] = string;
            count = 17;
            string = "";
            break;
          case 17:
            strings[17] = string;
            count = 18;
            string = "";
            break;
          case 18:
            strings[18] = string;
            count = 19;
            string = "";
            break;
          case 19:
            strings[19] = string;
            count = 20;
            string = "";
            break;
          case 20:
            strings[20] = string;
            count = 21;
            string = "";
            break;
          case 21:
            strings[21] = string;
            count = 22;
            string = "";
            break;
          case 22:
            strings[22] = string;
            count = 23;
            string = "";
            break;
          case 23:
            strings[23] = string;
            count = 24;
            string = "";
            break;
          case 24:
            strings[24] = string;
            count = 25;
            string = "";
            break;
          case 25:
            strings[25] = string;
            count = 26;
            string = "";
            break;
          case 26:
            strings[26] = string;
            count = 27;
            string = "";
            break;
          case 27:
            strings[27] = string;
            notFinished = false;
            break;
        }
        
        // Each character is XORed with a key picked by its position modulo 5, cycling through five
        // values. On the final pass the result is computed but never stored.
        char[] stringChars = string.toCharArray();
        for (int i = 0, length = stringChars.length; i < length; i++) {
          char c = stringChars[i];
          switch (i % 5) {
            case 0:
              c ^= 39;
              break;
            case 1:
              c ^= 67;
              break;
            case 2:
              c ^= 13;
              break;
            case 3:
              c ^= 47;
              break;
            default:
              c ^= 13;
          }
          stringChars[i] = c;
        }
        // Interning makes equal table entries share one String instance.
        string = new String(stringChars).intern();
      }
      // The field is assigned only after all 28 slots are filled, so no method sees a partly built
      // table.
      decodedStrings = strings;
  }
}

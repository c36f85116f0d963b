/*
 * Builds and sends ICODE SLIX tag commands through the inherited senders of ICodeCommandSender.
 * Each method logs a debug message taken from the static strings table, then packs its arguments
 * into a command code, a flags byte and a payload. The strings table is filled once by the static
 * initializer, before any instance can use it. The two inventory-read methods build the same
 * payload: an optional AFI byte, the mask length and mask, then the start block and block count.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class ICodeSLIX extends ICodeCommandSender implements IICodeSLIX {
	
	
	/**
	 * Marks the variant as SLIX and keeps the customModules reference that every method's logger
	 * call goes through.
	 */
	public ICodeSLIX(CustomModules customModules, ProtocolDetails protocolDetails) {
		super(customModules, protocolDetails);
		this.customModules = customModules;
		this.icodeType = ICode.Icodetype.SLIX;
	}

	@Override
	public void setPasswordEasAfi(byte[] password) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[17], strings[16]);
		sendPrefixedCommand((byte)0x10, password);
	}

	@Override
	public void writePasswordEasAfi(byte[] password) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[0], strings[1]);
		// Same leading byte and password as setPasswordEasAfi, but sent through the alternate
		// prefixed sender.
		sendPrefixedCommandAlt((byte)0x10, password);
	}

	@Override
	public void lockPasswordEasAfi() throws IOException, SmartCardException {
		sendSingleByteCommand((byte)0x10);
	}

	@Override
	public byte[] readMultipleBlocks(byte flags, int startBlockNumber, int numberOfBlocks) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[12], strings[14] + flags 
					+ strings[15] + startBlockNumber + strings[13] + numberOfBlocks);
		// no blocks requested: a fixed response is returned without sending a command
		if(numberOfBlocks == 0){
			return new byte[]{ 0x01, 0x02 };
		}
		// The block count is sent as count minus one, and both values are cut to one byte: start
		// 10 with 4 blocks sends {0x0A, 0x03}, and a start of 256 wraps to 0x00.
		byte[] command = { (byte)startBlockNumber, (byte)(numberOfBlocks - 1) };
		return sendCommand((byte)0x23, flags, command);
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, int startBlockNumber, int numberOfBlocks) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[19], strings[21] + flags 
					+ strings[20] + startBlockNumber + strings[18] + numberOfBlocks);
		
		// Uses the same start and count-minus-one encoding as readMultipleBlocks, but with command
		// code 0x2c.
		byte[] command = { (byte)startBlockNumber, (byte)(numberOfBlocks - 1) };
		return sendCommand((byte)0x2c, flags, command);
	}

	@Override
	public byte[] passwordProtectAfi() throws IOException, SmartCardException {
		// The payload is empty and the flags byte is fixed at 0x60, so no caller flags reach this
		// command.
		return sendCommand((byte)0xA6, (byte)0x60, new byte[0]);
	}

	@Override
	public byte[] inventoryRead(byte flags, byte afi, byte maskLength, byte[] maskValue,
			byte startBlock, byte numberOfBlocks) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[10], strings[9] + flags 
					+ strings[11] + CustomModules.getUtility().dumpBytes(maskValue)
					+ strings[8] + startBlock + strings[7] + numberOfBlocks);
		// Bit 0x04 is forced on in the flags that are sent, whatever the caller passed.
		flags |= 4;
		int index = 0;
		
		// optional AFI byte, then mask length and mask value
		boolean isAfiSupported = ((flags & 0x10) != 0) ? true : false;
		// One slot is reserved for the mask length plus the whole mask, and one more when flag bit
		// 0x10 is set. For example, flags 0x14 with a 2-byte mask gives size 4: afi, maskLength,
		// mask[0], mask[1]. maskValue must not be null, because its length is read even when
		// maskLength is 0.
		int size = isAfiSupported ? 2 + maskValue.length : 1 + maskValue.length;
		byte[] data = new byte[size];
		if (isAfiSupported) {
			data[0] = afi;
			index++;
		}
		
		// When maskLength is 0, its slot keeps the array's default 0 and nothing is copied. The
		// array is still sized from maskValue.length.
		if (maskLength > 0) {
			data[index] = maskLength;
			index++;
			// Copies all of maskValue, without checking it against maskLength.
			System.arraycopy(maskValue, 0, data, index, maskValue.length);
		}
		
		// The start block and block count follow the data bytes, so the 4-byte example above
		// becomes a 6-byte payload.
		return sendCommand((byte)0xA0, flags, 
					CustomModules.getUtility().append( 
							new byte[][]{ data, CustomModules.getUtility().append(startBlock, numberOfBlocks) }));
	}

	@Override
	public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] maskValue, 
								   byte startBlock, byte numberOfBlocks) throws IOException, SmartCardException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[5], strings[2] + flags 
					+ strings[4] + CustomModules.getUtility().dumpBytes(maskValue)
					+ strings[3] + startBlock + strings[6] + numberOfBlocks);
		// Builds exactly the same payload as inventoryRead; only the command code differs (0xA1
		// here, 0xA0 there).
		flags |= 4;
		int index = 0;
		
		boolean isAfiSupported = ((flags & 0x10) != 0) ? true : false;
		int size = isAfiSupported ? 2 + maskValue.length : 1 + maskValue.length;
		byte[] data = new byte[size];
		if (isAfiSupported) {
			data[0] = afi;
			index++;
		}
		
		if (maskLength > 0) {
			data[index] = maskLength;
			index++;
			System.arraycopy(maskValue, 0, data, index, maskValue.length);
		}
		
		return sendCommand((byte)0xA1, flags, 
					CustomModules.getUtility().append(
									new byte[][]{ data, CustomModules.getUtility().append(startBlock, numberOfBlocks) }));
	}

	/**
	 * Log-message table read by index in the methods above. Indices 0 to 21 are assigned only by
	 * the static initializer.
	 */
	private static final String[] strings;

	static {
		// Each pass XORs every char of raw with a key that cycles through five values by position
		// (i % 5), interns the result and stores it at target[index]. The state machine then sets
		// the next slot and state.
		String[] candidates = new String[22];
		String[] target = candidates;
		int index = 0;
		String raw = "";
		int state = -1;

		while (true) {
			int previousState = state;
			char[] chars = raw.toCharArray();
			int n = chars.length;

			// The condition is just i < n; the self-assignment of n changes nothing.
			for (int i = 0; (n = n) > i; i++) {
				char ch = chars[i];
				char key;

				switch (i % 5) {
				case 0:
					key = 'u';
					break;
				case 1:
					key = 's';
					break;
				case 2:
					key = 'G';
					break;
				case 3:
					key = 0x0002;
					break;
				default:
					key = 0x0012;
				}

				chars[i] = (char) (ch ^ key);
			}

			String decoded = new String(chars).intern();
			int len = n;

			// Switches on the state from before this pass. State -1 fills slot 0, state k fills
			// slot k+1, and state 20 fills slot 21 and leaves the loop.
			switch (previousState) {
			case 0:
				target[index] = decoded;
				target = candidates;
				index = 2;
				raw = "";
				state = 1;
				continue;
			case 1:
				target[index] = decoded;
				target = candidates;
				index = 3;
				raw = "";
				state = 2;
				continue;
			case 2:
				target[index] = decoded;
				target = candidates;
				index = 4;
				raw = "";
				state = 3;
				continue;
			case 3:
				target[index] = decoded;
				target = candidates;
				index = 5;
				raw = "";
				state = 4;
				continue;
			case 4:
				target[index] = decoded;
				target = candidates;
				index = 6;
				raw = "";
				state = 5;
				continue;
			case 5:
				target[index] = decoded;
				target = candidates;
				index = 7;
				raw = "";
				state = 6;
				continue;
			case 6:
				target[index] = decoded;
				target = candidates;
				index = 8;
				raw = "";
				state = 7;
				continue;
			case 7:
				target[index] = decoded;
				target = candidates;
				index = 9;
				raw = "";
				state = 8;
				continue;
			case 8:
				target[index] = decoded;
				target = candidates;
				index = 10;
				raw = "";
				state = 9;
				continue;
			case 9:
				target[index] = decoded;
				target = candidates;
				index = 11;
				raw = "";
				state = 10;
				continue;
			case 10:
				target[index] = decoded;
				target = candidates;
				index = 12;
				raw = "";
				state = 11;
				continue;
			case 11:
				target[index] = decoded;
				target = candidates;
				index = 13;
				raw = "";
				state = 12;
				continue;
			case 12:
				target[index] = decoded;
				target = candidates;
				index = 14;
				raw = "";
				state = 13;
				continue;
			case 13:
				target[index] = decoded;
				target = candidates;
				index = 15;
				raw = "";
				state = 14;
				continue;
			case 14:
				target[index] = decoded;
				target = candidates;
				index = 16;
				raw = "";
				state = 15;
				continue;
			case 15:
				target[index] = decoded;
				target = candidates;
				index = 17;
				raw = "";
				state = 16;
				continue;
			case 16:
				target[index] = decoded;
				target = candidates;
				index = 18;
				raw = "";
				state = 17;
				continue;
			case 17:
				target[index] = decoded;
				target = candidates;
				index = 19;
				raw = "";
				state = 18;
				continue;
			case 18:
				target[index] = decoded;
				target = candidates;
				index = 20;
				raw = "";
				state = 19;
				continue;
			case 19:
				target[index] = decoded;
				target = candidates;
				index = 21;
				raw = "";
				state = 20;
				continue;
			case 20:
				target[index] = decoded;
				break;
			default:
				target[index] = decoded;
				target = candidates;
				index = 1;
				raw = "";
				state = 0;
				continue;
			}

			// The table is published only after all 22 slots are written.
			strings = candidates;
			break;
		}
	}
}

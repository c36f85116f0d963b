/*
 * Builds block-read, block-security-status and inventory-read commands for a tag recorded as SLI.
 * Each method passes a command code, an option byte and a parameter array to the inherited
 * sendCommand and returns its reply as is. A static initializer fills stringTable once at class
 * load, and its fixed slots become the tag and text fragments of each method's debug log line. The
 * inherited branchFlag chooses how the inventory parameter arrays are sized and filled, and in
 * readMultipleBlocks whether logging and the zero-count check run.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class ICodeSLI extends ICode implements IICodeSLI {

	/**
	 * Holds 18 entries once the static initializer finishes; methods read it only by fixed index,
	 * e.g. slots 0 to 3 for readMultipleBlocks and 13 to 17 for inventoryRead.
	 */
	private static final String[] stringTable;
	
	// Fills the string table, XOR-decoding each entry with a five-value repeating key
	static {
		String[] strings2 = new String[ 18 ];
		String[] target = strings2;
		int index = 0;
		String target2 = "";
		// Starting at -1 sends the first pass to the default branch, which fills slot 0; each case
		// n then fills slot n+1 and moves to state n+1, so 18 passes fill slots 0 to 17 in order.
		int state = -1;
		while( true ) {
			int current = state;
			char[] work = target2.toCharArray();
			int length = work.length;
			for( int i = 0; length > i; i++ ) {
				int key;
				switch( i % 5 ) {
				case 0:
					key = 69;
					break;
				case 1:
					key = 16;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 95;
					break;
				default:
					key = 52;
					break;
				}
				work[ i ] = (char) ( work[ i ] ^ key );
			}
			String decoded = new String( work ).intern();
			switch( current ) {
			case 0:
				target[ index ] = decoded;
				target = strings2;
				index = 2;
				target2 = "";
				state = 1;
				continue;
			case 1:
				target[ index ] = decoded;
				target = strings2;
				index = 3;
				target2 = "";
				state = 2;
				continue;
			case 2:
				target[ index ] = decoded;
				target = strings2;
				index = 4;
				target2 = "";
				state = 3;
				continue;
			case 3:
				target[ index ] = decoded;
				target = strings2;
				index = 5;
				target2 = "";
				state = 4;
				continue;
			case 4:
				target[ index ] = decoded;
				target = strings2;
				index = 6;
				target2 = "";
				state = 5;
				continue;
			case 5:
				target[ index ] = decoded;
				target = strings2;
				index = 7;
				target2 = "";
				state = 6;
				continue;
			case 6:
				target[ index ] = decoded;
				target = strings2;
				index = 8;
				target2 = "";
				state = 7;
				continue;
			case 7:
				target[ index ] = decoded;
				target = strings2;
				index = 9;
				target2 = "";
				state = 8;
				continue;
			case 8:
				target[ index ] = decoded;
				target = strings2;
				index = 10;
				target2 = "";
				state = 9;
				continue;
			case 9:
				target[ index ] = decoded;
				target = strings2;
				index = 11;
				target2 = "";
				state = 10;
				continue;
			case 10:
				target[ index ] = decoded;
				target = strings2;
				index = 12;
				target2 = "";
				state = 11;
				continue;
			case 11:
				target[ index ] = decoded;
				target = strings2;
				index = 13;
				target2 = "";
				state = 12;
				continue;
			case 12:
				target[ index ] = decoded;
				target = strings2;
				index = 14;
				target2 = "";
				state = 13;
				continue;
			case 13:
				target[ index ] = decoded;
				target = strings2;
				index = 15;
				target2 = "";
				state = 14;
				continue;
			case 14:
				target[ index ] = decoded;
				target = strings2;
				index = 16;
				target2 = "";
				state = 15;
				continue;
			case 15:
				target[ index ] = decoded;
				target = strings2;
				index = 17;
				target2 = "";
				state = 16;
				continue;
			case 16:
				target[ index ] = decoded;
				// Only this case assigns the final field, after slot 17 is written, and every
				// other case continues the loop, so the break below is reached only from here.
				stringTable = strings2;
				break;
			default:
				target[ index ] = decoded;
				target = strings2;
				index = 1;
				target2 = "";
				state = 0;
				continue;
			}
			break;
		}
	}
	
	public ICodeSLI(CustomModules lib, ProtocolDetails details) {
		super(lib, details);
		icodeType = Icodetype.SLI;
	}

	@Override
	public byte[] readMultipleBlocks(byte options, int blockNumber, int noOfBlocks) throws IOException, SmartCardException {

		// With branchFlag set, neither the log line nor the zero-count check runs and the count
		// goes straight into the command.
		if (!branchFlag) {
			ILogger log = customModules.getLogger();
			log.log(ILogger.LogLevel.DEBUG, stringTable[0],
					stringTable[2] + options + stringTable[1] + blockNumber
							+ stringTable[3] + noOfBlocks);

			if(noOfBlocks == 0){
				//Dummy return;
				return new byte[]{(byte)0x01, (byte)0x02};
			}
		}
		// The count is sent as noOfBlocks - 1, so reading 4 blocks from block 10 sends 0x0A, 0x03;
		// both casts keep only the low byte.
		return sendCommand((byte)0x23, options, new byte[]{(byte)blockNumber, (byte)(noOfBlocks-1)});
	}
	
	@Override
	public byte[] getMultipleBlockSecurityStatus(byte options,int startBlockNumber, int noOfBlocks) throws IOException, SmartCardException {

		ILogger log = customModules.getLogger();
		log.log(ILogger.LogLevel.DEBUG, stringTable[12],
				stringTable[11] + options + stringTable[10] + startBlockNumber
						+ stringTable[9] + noOfBlocks);

		// Same layout as readMultipleBlocks under command 0x2C, e.g. 3 blocks from block 5 sends
		// 0x05, 0x02, but it always logs and has no zero-count check.
		return sendCommand((byte)0x2c, options, new byte[]{(byte)startBlockNumber, (byte)(noOfBlocks-1)});
	}
	

	@Override
	public byte[] inventoryRead(byte options,byte afiValue,byte maskLength, byte []maskValue, byte noOfSlots, byte metaDataFlags) throws IOException, SmartCardException {
		
		ILogger log = customModules.getLogger();
		log.log(ILogger.LogLevel.DEBUG, stringTable[16], stringTable[15]
		+ options + stringTable[14] + CustomModules.getUtility().dumpBytes(maskValue)
		+ stringTable[13] + noOfSlots + stringTable[17] + metaDataFlags);

		// Bit 0x04 is forced on in the request options, while bit 0x10 of the caller's options
		// decides below whether an AFI byte is sent.
		int reqOptions = options | 0x04;
		int afiFlag = options & 0x10;
		if (!branchFlag) {
			afiFlag = afiFlag != 0 ? 1 : 0;
		}
		int dataSize = 0;
		int index = 0;
		if (branchFlag) {

			dataSize = afiFlag + maskValue.length;
			
		} else {
			// With branchFlag clear the array holds an optional AFI byte, a mask-length byte and
			// the mask: options 0x10, maskLength 8 and a one-byte mask give 2 + 1 = 3 bytes.
			// maskLength is a signed byte, so values from 0x80 up count as no mask.
			dataSize = (afiFlag != 0 ? 2 : 1) + (maskLength > 0 ? maskValue.length : 0);
		}
		byte[] data = new byte[dataSize];

		int maskCheck;
		if (branchFlag) {
			maskCheck = afiFlag;
		} else {
			if (afiFlag != 0) {
				data[index++] = afiValue;
			}
			// When maskLength is 0 nothing follows the AFI byte, and the array's zero fill
			// supplies the mask-length byte; options 0x00 gives the single byte 0x00.
			maskCheck = maskLength;
		}
		if (maskCheck > 0) {
			data[index++] = maskLength;
			System.arraycopy(maskValue, 0, data, index, maskValue.length);
		}

		// The slot count and metaDataFlags - 1 follow the mask; a metaDataFlags of 0 wraps to 0xFF
		// in the cast.
		return sendCommand((byte)0xA0, (byte)reqOptions,
				CustomModules.getUtility().append(new byte[][]{data, CustomModules.getUtility().append(
						noOfSlots, (byte) (metaDataFlags - 1))}));
	}

	@Override
	public byte[] fastInventoryRead(byte options,byte afiValue,byte maskLength, byte []maskValue, byte noOfSlots, byte metaDataFlags) throws IOException, SmartCardException {
		
		ILogger log = customModules.getLogger();
		log.log(ILogger.LogLevel.DEBUG, stringTable[7], stringTable[6]
		+ options + stringTable[5] + CustomModules.getUtility().dumpBytes(maskValue)
		+ stringTable[8] + noOfSlots + stringTable[4] + metaDataFlags);
		
		int reqOptions = options | 0x04;
		int afiFlag = options & 0x10;
		if (!branchFlag) {
			afiFlag = afiFlag != 0 ? 1 : 0;
		}
		int dataSize = 0;
		int index = 0;
		
		if (branchFlag) {
			
			dataSize = afiFlag + maskValue.length;
			
		} else {
			
			dataSize = (afiFlag != 0 ? 2 : 1) + (maskLength > 0 ? maskValue.length : 0);
		}
		byte[] data = new byte[dataSize];

		int maskCheck;
		if (branchFlag) {
			maskCheck = afiFlag;
		} else {
			if (afiFlag != 0) {
				data[index++] = afiValue;
			}
			maskCheck = maskLength;
		}
		if (maskCheck > 0) {
			data[index++] = maskLength;
			System.arraycopy(maskValue, 0, data, index, maskValue.length);
		}
		
				
		// Same parameter layout as inventoryRead, differing only in command 0xA1 and log slots 4
		// to 8.
		return sendCommand((byte)0xA1, (byte)reqOptions,
				CustomModules.getUtility().append(new byte[][]{data, CustomModules.getUtility().append(
						noOfSlots, (byte) (metaDataFlags - 1))}));
	}
}

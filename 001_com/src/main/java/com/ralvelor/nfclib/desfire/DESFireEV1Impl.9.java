package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;
import java.util.Map;

class DESFireEV1Impl implements IDESFireEV1 {
	byte frameSizeByte = 64;
	byte paddingMarker = -128;
	ICryptoGram aesCrypto;
	ICryptoGram cryptoGram3Des;
	ICryptoGram cryptoGramDes;
	IUtility utility;
	IKeyData sessionKey=null;
	private boolean isT4T = false;
	AuthType authType = AuthType.Native;
	byte[] sessionIv = null;
	boolean authenticated = false;
	PICCFrameSize frameSize=PICCFrameSize.PICC_FRAME_SIZE_64;
	int maxFrameLength = 60;

	CustomModules customModules;

	// Error messages keyed by the DESFire status byte
	private static Map<Byte, String> errorCodeMessages;
	// Error messages keyed by the ISO status word (SW1, SW2)
	private static Map<StatusWord, String> isoStatusMessages;

	static final class StatusWord {
		private final byte sw1;
		private final byte sw2;

		@Override
		public final boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			StatusWord other = (StatusWord) o;
			if (sw1 == other.sw1 && sw2 == other.sw2) {
				return true;
			}
			return false;
		}

		@Override
		public final int hashCode() {
			return sw1 << 8 | sw2 & 0xff;
		}

		public StatusWord(byte sw1, byte sw2) {
			this.sw1 = sw1;
			this.sw2 = sw2;
		}

		public final byte getSw1() {
			return sw1;
		}

		public final byte getSw2() {
			return sw2;
		}
	}

	public boolean isT4T() {

		try {
			try {
				if(getCommandSet() == CommandSet.ISO){
					detectT4TFormat();
				}else{
					detectNdefFormatNative();
				}
			} catch (Exception e) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "isT4Tint RESULT: " + e.getMessage());
			}
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "isT4Tint RESULT: " + isT4T);
			return isT4T;
		} catch (ArrayIndexOutOfBoundsException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Incomplete response.");
			return false;
		}
	}

	static void checkStatusByte(byte[] response) {
		if (response == null) {
			throw new InvalidResponseLengthException("No response bytes received");
		}
		if (response[0] == (byte) 0x0C
				|| response[0] == (byte) 0x00
				|| response[0] == (byte) 0xAF
				|| response[0] == (byte) 0x90) {
			// All is well, return
			return;

		} else if (errorCodeMessages.containsKey(response[0])) {
			// We have a valid message, throw an exception with the appropriate
			// message
			throw new InvalidResponseLengthException(errorCodeMessages.get(response[0]));
		} else {
			String message = lookupStatusMessage(new byte[] { response[0], response[1] });
			if (!message.isEmpty()) {
				throw new PICCException(message);
			}
			// Unknown error code
			throw new InvalidResponseLengthException("Unknown error code.");
		}

	}

	static void checkResponse(CommandFrame frame) {
		if (frame == null) {
			throw new InvalidResponseLengthException("No response bytes received");
		}
		if ((frame.statusCode & 0xFF) == 0x91) {
			checkStatusByte(new byte[]{frame.statusDetail});

		} else if ((frame.statusCode & 0xFF) == 0x90) {
			if (errorCodeMessages.containsKey(frame.statusDetail)
					&& frame.statusDetail != (byte) 0x0C
					&& frame.statusDetail != (byte) 0x00
					&& frame.statusDetail != (byte) 0xAF
					&& frame.statusDetail != (byte) 0x90) {
				throw new PICCException(errorCodeMessages.get(frame.statusDetail) +
						" SW2 = " + frame.statusDetail);
			}

		} else {
			String message = lookupStatusMessage(new byte[] { frame.statusCode, frame.statusDetail });
			if (!message.isEmpty()) {
				throw new PICCException(message);
			} else {
				return;
			}
		}
	}

	static void checkTrailer(byte[] response) {
		if (response == null) {
			throw new InvalidResponseLengthException("No response bytes received");
		}

		if (response.length != 0 && (response.length < 2)) {
			checkStatusByte(response);
		}

		if (response.length >= 2) {
			if ((response[response.length - 2] & 0xFF) == 0x91) {
				checkStatusByte(Arrays.copyOfRange(response, response.length - 1, response.length));

			} else if ((response[response.length - 2] & 0xFF) == 0x90) {
				return;

			} else {
				String message = lookupStatusMessage(response);
				if (message != "") {
					throw new PICCException(message + " SW1 = " + response[response.length - 2] +
							" SW2 = " + response[response.length - 1]);
				} else {
					// Unknown error code
					throw new InvalidResponseLengthException("Unknown Response");
				}

			}
		} else {
			throw new InvalidResponseLengthException("Response Length is less than 2");
		}
	}

	private static String lookupStatusMessage(byte[] response) {
		for (StatusWord status : isoStatusMessages.keySet()) {
			if (status.getSw1() == response[response.length - 2] &&
					status.getSw2() == response[response.length - 1]) {
				// We have the message, return it
				return isoStatusMessages.get(status);
			}
		}

		// Unknown error code
		return "";
	}

	void transceive(DESFireCommand command, CommandFrame frame) {
		switch (command.communicationType) {
			case Enciphered:
				encryptCommand(command);
				break;
			case Maced:
				command.tail = computeMac(command);
				break;
			case Plain:
				if (authType != AuthType.Native && authenticated) {
					computeMac(command);
				}
				break;
		}

		while (command.hasMore) {
			byte[] command_bytes = command.getChunk(maxFrameLength);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "cmd transmitting..."+utility.byteToHexString(command_bytes));
			byte[] response = customModules.getTransceive().apduExchange(command_bytes);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "rsp receiving..."+utility.byteToHexString(response));
			frame.parseResponse(response);
		}

		while (frame.success) {
			byte[] command_bytes = frame.buildCommand();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "requesting additional response..."+utility.byteToHexString(command_bytes));
			byte[] response = customModules.getTransceive().apduExchange(command_bytes);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "additional resp receiving..."
					+utility.byteToHexString(response));
			frame.parseResponse(response);
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "transceive over..");

		if (frame.data == null) {
			return;
		} else if (frame.data.length == 0) {
			return;
		}

		switch (frame.communicationType) {
			case Enciphered:
				frame.data = decryptSession(frame.data);
				int data_before = frame.data.length;

				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Decrypted data..."+utility.byteToHexString(frame.data));
				int data_after = frame.data.length;
				if (command.getCommandByte() == (byte) 0xbd || command.getCommandByte() == (byte) 0xbb) {

					int crcSize = 0;
					int expectedLength = 0;
					int paddingByte = 0x00;

					if (authType == AuthType.Native) {
						crcSize = 2;
					} else {
						crcSize = 4;
					}

					if (frame.commandCount != -1) {
						expectedLength = frame.commandCount;
					}

					// Padding method 2 ends the data with a 0x80 marker, searched for from the end
					if (frame.paddingMethod == ICryptoGram.PaddingMethod.METHOD2) {
						paddingByte = (byte) 0x80;
						expectedLength = 0;
						crcSize = 0;
					}

					if (data_after != 0) {
						if (frame.paddingMethod == ICryptoGram.PaddingMethod.METHOD2) {
							while ((data_after > (expectedLength + crcSize))
									&&
									(frame.data[--data_after] != paddingByte)) {

							}
						} else {
							while ((data_after > (expectedLength + crcSize))
									&&
									(frame.data[--data_after] == paddingByte)) {
							}
						}
					}
				} else {
					// Strip trailing zero padding, keeping at least two bytes
					if (data_after != 0) {
						while ((data_after > 2)
								&&
								(frame.data[--data_after - 1] == 0x00)) {
						}

					}
				}
				frame.data = Arrays.copyOfRange(frame.data, 0, data_after);

				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Decrypted data after remove padding..."+utility.byteToHexString(frame.data));

				if (this.authType == AuthType.Native) {
					if (utility.checkCRC16(frame.data)) {
						frame.data = Arrays.copyOfRange(frame.data, 0, data_after - 2);
						return;
					} else {
						throw new com.ralvelor.nfclib.exceptions.SecurityException("Invalid Checksum");
					}
				} else {
					if ((frame.data.length > 0)
							&& utility.checkCRC32(utility.append(Arrays.copyOfRange(frame.data, 0, frame.data.length - 4), new byte[]{frame.statusDetail},
							Arrays.copyOfRange(frame.data, frame.data.length - 4, frame.data.length)))) {
						frame.data = Arrays.copyOfRange(frame.data, 0, data_after - 4);
						return;
					}
					if (frame.commandCount != -1) {
						if ((data_before >= frame.commandCount) && (frame.data.length < frame.commandCount)) {
							throw new com.ralvelor.nfclib.exceptions.SecurityException("CRC or Padding is not valid.");
						}
						frame.data = Arrays.copyOfRange(frame.data, 0, frame.commandCount);
						return;
					}
				}
				break;

			case Maced:
				if (((frame.data.length != (frame.commandCount - 8)) && (frame.data.length != (frame.commandCount - 4)))
						&& (getCommandSet() == CommandSet.ISO) && ((frame.statusCode & 0xFF) != 0x91)) {
					return;
				} else if (!verifyMac(frame)) {
					throw new com.ralvelor.nfclib.exceptions.SecurityException("Invalid MAC");
				}
				break;

			case Plain:
				if (authType != AuthType.Native && authenticated) {
					if (!verifyMac(frame)) {
						throw new com.ralvelor.nfclib.exceptions.SecurityException("Invalid MAC");
					}
				}
				break;
		}
	}

	CommunicationType getCommunicationType(byte command) {

		return CommunicationType.Plain;
	}

	boolean verifyMac(CommandFrame frame) {

		if(frame==null)
			return false;
		byte[] computedMac = new byte[0];
		byte[] sendMac = new byte[0];

		switch (authType) {
			case Native:
				if (frame.data.length < 4) return false;
				sendMac = Arrays.copyOfRange(frame.data, frame.data.length - 4, frame.data.length);
				computedMac = computeCmacPrefix(Arrays.copyOfRange(frame.data, 0, frame.data.length - 4));
				break;
			case AES:
				if (frame.data.length < 8) return false;
				sendMac = Arrays.copyOfRange(frame.data, frame.data.length - 8, frame.data.length);
				byte[] respMacData = utility.append(Arrays.copyOfRange(frame.data, 0, frame.data.length - 8),
						frame.statusDetail);
				sessionIv = aesCrypto.getCMAC(sessionKey, respMacData, sessionIv);
				computedMac = Arrays.copyOfRange(sessionIv, 0, 8);
				break;
			case DES:
				if (frame.data.length < 8) return false;
				sendMac = Arrays.copyOfRange(frame.data, frame.data.length - 8, frame.data.length);
				byte[] respCmac = utility.append(
						Arrays.copyOfRange(frame.data, 0, frame.data.length - 8),
						frame.statusDetail);
				computedMac = cryptoGramDes.getNISTCMAC(sessionKey, respCmac, sessionIv);

				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "test ", "Mac Data: "+
						utility.dumpBytes(utility.append(Arrays.copyOfRange(frame.data, 0, frame.data.length - 8),
								frame.statusDetail)));
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "test ", "Mac calculated: "+
						CustomModules.getUtility().dumpBytes(computedMac));
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "test ", "IV used for Mac calc : "+
						CustomModules.getUtility().dumpBytes(sessionIv));
				sessionIv = sendMac;
				break;
		}

		if (Arrays.equals(computedMac, sendMac)) {

			frame.data = Arrays.copyOfRange(frame.data, 0, frame.data.length - computedMac.length);
			return true;
		} else {

			return false;
		}
	}

	void encryptCommand(DESFireCommand command) {
		int checksum = 0;

		if ((command.commandSet == CommandSet.ISO) && (command.header[0] & 0xFF) != 0x90) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Encryption not in ISO command set supported");
			return;
		}
		if (command.data == null) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "No data to encrypt.");
			return;
		} else if (command.data.length == 0) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "No data to encrypt.");
			return;
		}

		switch (authType) {
			case Native:
				checksum = utility.crc16(command.data);
				if (command.paddingMethod == ICryptoGram.PaddingMethod.METHOD2) {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "encrypt - Padding Method 2 Employed.");

					command.data = utility.append(command.data, new byte[]{(byte) checksum, (byte) (checksum >> 8)});

					if (command.command == (byte) 0x5c) {
						if (command.header[1] == (byte) 0x02) {
							command.data = cryptoGramDes.addPadding(command.data,
									ICryptoGram.PaddingMethod.METHOD2, 1);
						}
					} else {
						command.data = cryptoGramDes.addPadding(command.data,
								ICryptoGram.PaddingMethod.METHOD2, 0);
					}
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Data After - Padding Method 2 Employed."+utility.byteToHexString(command.data));

				} else {
					command.data = utility.append(command.data, new byte[]{(byte) checksum, (byte) (checksum >> 8)});
					command.data = cryptoGramDes.addPadding(command.data,
							ICryptoGram.PaddingMethod.METHOD1, 0);
				}
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "Data After - Padding Method 2 Employed and CRC Added."+utility.byteToHexString(command.data));
				break;
			case AES:
			case DES:
				if (command.commandSet == CommandSet.Native) {
					checksum = utility.crc32(utility.append(command.header, command.data));
				} else if (command.header.length > 5 && command.commandSet == CommandSet.ISO) {
					checksum = utility.crc32(utility.append(command.getCommandByte(),
							Arrays.copyOfRange(command.header, 5, command.header.length),
							command.data));
				} else if ((command.header.length <= 5) && (command.commandSet == CommandSet.ISO)) {

					checksum = utility.crc32(utility.append(command.getCommandByte(), command.data));
				}
				command.data = utility.append(command.data, new byte[]{(byte) checksum, (byte) (checksum >> 8),
						(byte) (checksum >> 16),
						(byte) (checksum >>> 24)});
				if (command.paddingMethod == ICryptoGram.PaddingMethod.METHOD2) {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV1", "encrypt - Padding Method 2 Employed.");
					if (AuthType.AES == authType) {
						command.data = aesCrypto.addPadding(command.data,
								ICryptoGram.PaddingMethod.METHOD2, 0);
					} else {
						command.data = cryptoGramDes.addPadding(command.data,
								ICryptoGram.PaddingMethod.METHOD2, 0);
					}
				} else {
					if (AuthType.AES == authType) {
						command.data = aesCrypto.addPadding(command.data,
								ICryptoGram.PaddingMethod.METHOD1, 0);
					} else {
						command.data = cryptoGramDes.addPadding(command.data,
								ICryptoGram.PaddingMethod.METHOD1, 0);
					}
				}
				command.data = encryptSession(command.data);
				return;
		}
		command.data = encryptSession(command.data);
	}
}

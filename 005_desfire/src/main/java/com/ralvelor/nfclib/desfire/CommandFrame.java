/*
 * Builds DESFire command frames from a header, an optional payload and an optional suffix, then
 * hands them out either whole or in fragments. Constructors set the header, the payload, the pad
 * settings and the command set. The first call to getDataToSend, getFrameDESFireEV1 or
 * getFrameDESFireEV2 assembles frame and records frameLength, and later calls reuse that cached
 * frame. The getFrame methods are called repeatedly, each advancing offset, until
 * hasAdditionalFrame returns false. Nothing resets offset or moreFrames, so each instance sends
 * one command.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.util.Arrays;

class CommandFrame {

	/**
	 * For the five-byte ISO constructors this holds CLA 0, the command code, P1, P2 and an Lc
	 * placeholder that is filled in when the frame is built.
	 */
	byte[] header = null;
	byte[] payload = null;
	/**
	 * Trailing bytes placed after payload. No constructor sets it, so it stays null unless package
	 * code assigns it before the frame is built.
	 */
	byte[] suffix = null;
	/**
	 * Assembled once from header, payload, suffix, Lc and pad. After that, every builder method
	 * returns or slices this same array.
	 */
	private byte[] frame = null;
	/**
	 * When padEnabled is set, padByte is appended as the last byte of ISO frames. This happens
	 * after Lc is computed, so Lc never counts it.
	 */
	private byte padByte;
	private boolean padEnabled;
	byte commandCode;
	/*
	 * -1 until the frame has been built
	 */
	private int frameLength = -1;
	/**
	 * Index in frame of the next byte to send. It ends equal to frameLength once the last fragment
	 * has been handed out.
	 */
	private int offset = 0;
	/**
	 * Starts true and turns false only when a getFrame method returns the final piece.
	 */
	private boolean moreFrames = true;
	ICryptoGram.PaddingMethod paddingMethod = ICryptoGram.PaddingMethod.METHOD1;
	IDESFireEV1.CommunicationType communicationType;
	static CustomModules modules;
	IDESFireEV1.CommandSet commandSet;
	/*
	 * -1 value indicates no information is available about expected data length
	 */
	private int expectedDataLength = -1;
	public boolean mIsMacDataIncomplete = false;

	private static final String[] strings;

	// String table, XOR-decoded when the class is loaded
	static {
		String[] encoded = { "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 114;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 68;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}

	public CommandFrame(byte commandCode, byte param1, byte param2,
			byte[] data, byte pad,
			IDESFireEV1.CommunicationType communicationType) {

		// Fields are set only when EV3FileSettings.mode is 0. In any other mode, header, payload
		// and commandSet stay null.
		if (DESFireEV3File.EV3FileSettings.mode == 0) {

			if (data == null) {
				throw new NullPointerException(strings[2]);
			}
			this.commandCode = commandCode;
			header = new byte[5];
			header[0] = 0;
			header[1] = commandCode;
			header[2] = param1;
			header[3] = param2;
			header[4] = 0; // LC..depends hence 0

			padByte = pad;
			padEnabled = true;

			// Copying the caller's array means later changes to it cannot alter the frame.
			payload = Arrays.copyOf(data, data.length);
			commandSet = IDESFireEV1.CommandSet.ISO;
			this.communicationType = communicationType;
		}
	}

	public CommandFrame(byte commandCode, byte param1, byte param2,
			byte[] data, IDESFireEV1.CommunicationType communicationType) {

		if (DESFireEV3File.EV3FileSettings.mode == 0) {
			if (data == null) {
				throw new NullPointerException(strings[3]);
			}
			this.commandCode = commandCode;
			header = new byte[5];
			header[0] = 0;
			header[1] = commandCode;
			header[2] = param1;
			header[3] = param2;
			header[4] = 0; // LC..depends hence 0

			padEnabled = false;
			payload = Arrays.copyOf(data, data.length);
			commandSet = IDESFireEV1.CommandSet.ISO;
			this.communicationType = communicationType;
		}
	}

	public CommandFrame(byte commandCode, byte param1, byte param2,
			byte pad, IDESFireEV1.CommunicationType communicationType) {

		// This header has no Lc slot, payload stays null, and the mode check is not applied. Built
		// through getDataToSend, the frame is these four bytes plus the pad byte.
		header = new byte[4];
		header[0] = 0;
		header[1] = commandCode;
		header[2] = param1;
		header[3] = param2;

		this.commandCode = commandCode;
		padByte = pad;
		padEnabled = true;
		commandSet = IDESFireEV1.CommandSet.ISO;
		this.communicationType = communicationType;
	}

	public CommandFrame(byte commandCode, byte[] IsoFile, byte[] data,
			IDESFireEV1.CommunicationType communicationType,
			IDESFireEV1.CommandSet commandSet) {
		if (DESFireEV3File.EV3FileSettings.mode == 0) {
			if (data == null) {
				throw new NullPointerException(strings[4]);
			}
			this.commandCode = commandCode;

			switch (commandSet) {
			case ISO:
				// With non-empty data, the header begins empty and IsoFile alone forms the leading
				// bytes. With empty data, a 0x90, INS, 0x00, 0x00 wrapper is used instead.
				if (data.length > 0) {
					header = new byte[] {};
				} else {
					header = new byte[] { (byte) 0x90, commandCode, (byte) 0x00,
							(byte) 0x00 };
				}

				if (IsoFile != null) {
					header = CustomModules.getUtility().append(
							new byte[][] { header, IsoFile });
				}

				padByte = 0x00;
				padEnabled = true;
				break;

			case Native:

				if (IsoFile != null) {
					header = CustomModules.getUtility().append(commandCode, IsoFile);
				} else {
					header = CustomModules.getUtility().append(commandCode,
							new byte[][] {});
				}
				padEnabled = false;
				break;
			}
			payload = Arrays.copyOf(data, data.length);
			this.commandSet = commandSet;
			this.communicationType = communicationType;
		}
	}

	public CommandFrame(byte commandCode, byte[] data,
			IDESFireEV1.CommunicationType communicationType,
			IDESFireEV1.CommandSet commandSet) {

		this.commandCode = commandCode;

		if (DESFireEV3File.EV3FileSettings.mode == 0) {
			if (data == null) {
				throw new NullPointerException(strings[1]);
			}
			if (data.length == 0) {
				throw new IllegalArgumentException(strings[0]);
			}
		}

		// Here data becomes the header and payload stays null. In mode 0, empty or null data is
		// rejected first.
		switch (commandSet) {
		case ISO:
			header = new byte[] {};
			header = CustomModules.getUtility().append(
					new byte[][] { header, data });
			padByte = 0x00;
			padEnabled = true;
			break;

		case Native:
			header = CustomModules.getUtility().append(commandCode, data);
			padEnabled = false;
			break;

		}

		this.commandSet = commandSet;
		this.communicationType = communicationType;
	}

	public CommandFrame(byte commandCode,
			IDESFireEV1.CommunicationType communicationType,
			IDESFireEV1.CommandSet commandSet) {
		this.commandCode = commandCode;
		if (DESFireEV3File.EV3FileSettings.mode == 0) {
			switch (commandSet) {
			case ISO:
				header = new byte[] {};
				padByte = 0x00;
				padEnabled = true;
				break;

			case Native:
				header = CustomModules.getUtility().append(commandCode,
						new byte[][] {});
				padEnabled = false;
				break;
			}
			this.commandSet = commandSet;
			this.communicationType = communicationType;
		}
	}

	public byte getCommandCode() {
		return commandCode;
	}

	public final boolean hasAdditionalFrame() {
		return this.moreFrames;
	}

	public final byte[] getDataToSend() {

		// Example: a five-byte ISO header plus a three-byte payload gives an 8-byte frame. Lc at
		// index 4 becomes 3, and the pad byte then makes 9 bytes.
		if (frameLength == -1) {
			if (this.header != null) {
				frame = Arrays.copyOf(this.header, this.header.length);
			}

			if (payload != null) {
				// Here suffix is appended only when payload is non-null. The getFrame methods
				// append it independently of payload.
				frame = CustomModules.getUtility().append(
						new byte[][] { frame, payload, suffix });
			}

			if (commandSet == IDESFireEV1.CommandSet.ISO) {
				if (frame.length > 4) {
					if (frame.length - 5 > 0) {
						frame[4] = (byte) (frame.length - 5);
					} else {
						// A frame of exactly five bytes carries no data, so the empty Lc
						// placeholder is dropped and only the first four bytes are kept.
						byte[] frameTemplate = CustomModules.getUtility().append(
								new byte[][] { Arrays.copyOfRange(frame, 0, 4) });
						frame = frameTemplate;
					}
				}

				if (padEnabled) {
					frame = CustomModules.getUtility().append(
							new byte[][] { frame, new byte[] { padByte } });
				}
			}
			frameLength = frame.length;
		}
		return frame;
	}

	/**
	 * This applies to DESFireEV1 only.
	 * 
	 * @param desfireApduMaxSize
	 *            maximum size of one frame
	 * @return the next frame to send
	 */
	public final byte[] getFrameDESFireEV1(int desfireApduMaxSize) {

		if (frameLength == -1) { // initial time
			if (this.header != null) {
				frame = Arrays.copyOf(this.header, this.header.length);
			}
			if (payload != null) {
				frame = CustomModules.getUtility().append(
						new byte[][] { frame, payload });
			}

			if (this.suffix != null) {
				frame = CustomModules.getUtility().append(
						new byte[][] { frame, suffix });
			}

			// Same assembly as getDataToSend, except suffix is added on its own and the five-byte
			// check is not guarded by a length-above-four test.
			if (commandSet == IDESFireEV1.CommandSet.ISO) {
				if (frame.length - 5 > 0) {
					frame[4] = (byte) (frame.length - 5);
				} else {
					byte[] frameTemplate = CustomModules.getUtility().append(
							new byte[][] { Arrays.copyOfRange(frame, 0, 4) });
					frame = frameTemplate;
				}
				if (padEnabled) {
					frame = CustomModules.getUtility().append(
							new byte[][] { frame, new byte[] { padByte } });
				}
			}
			frameLength = frame.length;
		}

		switch (commandSet) {
		case ISO:
			if (frameLength > desfireApduMaxSize) { // need to fragment
				// Only frames wrapped with 0x90 are split into chained pieces; commands 0x8D and
				// 0x8B are returned whole regardless of size.
				if (frame[0] == (byte) 0x90) {
					// these two commands are sent whole
					if (commandCode != (byte) 0x8D && this.commandCode != (byte) 0x8B) {

						// Example with max 60 and a 130-byte frame (5 header, 124 data, 1 pad):
						// the first piece copies 59 bytes, sets Lc to 54, appends 0x00 and moves
						// offset to 59.
						if (offset == 0) {
							byte[] tempRet = new byte[desfireApduMaxSize];
							System.arraycopy(frame, 0, tempRet, 0,
									desfireApduMaxSize - 1);
							tempRet[4] = (byte) (desfireApduMaxSize - 6);
							tempRet[desfireApduMaxSize - 1] = (byte) 0x00;
							offset = offset + (desfireApduMaxSize - 1);
							return tempRet;
						}

						else {
							int lengthLeft = frameLength - offset;
							// Continuing the example: at offset 59, 71 bytes are left (more than
							// 55), so a 0xAF piece carries 54 bytes and offset becomes 113. Then
							// 17 bytes remain, giving a 22-byte last piece with Lc 16. That piece
							// copies the frame's own trailing pad byte, which is why Lc is
							// lengthLeft minus one.
							if (lengthLeft <= desfireApduMaxSize - 5) { // last block

								byte[] apdu = new byte[5 + lengthLeft];
								System.arraycopy(new byte[] { (byte) 0x90, (byte) 0xAF, 0x00, 0x00,
										(byte) (lengthLeft - 1) }, 0, apdu, 0, 5);
								System.arraycopy(frame, offset, apdu, 5, lengthLeft);
								offset = frameLength;
								moreFrames = false;
								return apdu;

							} else {
								byte[] apdu = new byte[desfireApduMaxSize];
								System.arraycopy(new byte[] { (byte) 0x90, (byte) 0xAF, 0x00, 0x00,
										(byte) (desfireApduMaxSize - 6) }, 0, apdu, 0, 5);
								System.arraycopy(frame, offset, apdu, 5,
										desfireApduMaxSize - 6);
								apdu[desfireApduMaxSize - 1] = (byte) 0x00;
								offset += (desfireApduMaxSize - 6);
								return apdu;
							}
						}
					} else {
						moreFrames = false;
						return frame;
					}
				} else {
					byte[] result = Arrays.copyOf(this.frame, desfireApduMaxSize);
					offset = frameLength;
					moreFrames = false;
					return result;
				}
			} else { // fits in single frame
				byte[] result = Arrays.copyOf(frame, frameLength);
				offset = frameLength;
				moreFrames = false;
				return result;
			}

		case Native:
			// Once the last piece has gone out, further calls return null.
			if (!moreFrames) {
				return null;
			}
			byte[] data;
			// Example with max 60 and a 150-byte frame: the first piece is bytes 0 to 59. Next
			// comes 0xAF plus 59 bytes (offset 119), then 0xAF plus the last 31 bytes.
			if (offset == 0) { // 1st block
				if (frameLength <= desfireApduMaxSize) {
					data = CustomModules.getUtility().append(
							new byte[][] { null,
									Arrays.copyOfRange(frame, offset, frameLength) });
					moreFrames = false;
					offset = frameLength;
					return data;
				}
				data = CustomModules.getUtility().append(
						new byte[][] { null,
								Arrays.copyOfRange(frame, offset, offset
										+ desfireApduMaxSize) });
				offset += desfireApduMaxSize;
				return data;
			}

			int dataLength = frameLength - offset;
			// Continuation pieces reserve one byte for the 0xAF prefix, so at most
			// desfireApduMaxSize minus one frame bytes fit.
			if (dataLength <= desfireApduMaxSize - 1) { // last frame
				moreFrames = false;
				byte[] header = new byte[] { (byte) 0xAF };
				data = CustomModules.getUtility().append(
						new byte[][] { header,
								Arrays.copyOfRange(frame, offset, frameLength) });
				offset = frameLength;
				return data;
			}
			// remaining data > frameSize-1, more frames follow
			byte[] header = new byte[1];
			header[0] = (byte) 0xAF;

			data = CustomModules.getUtility().append(
					new byte[][] {
							header,
							Arrays.copyOfRange(frame, offset, offset
									+ desfireApduMaxSize - 1) });
			offset += desfireApduMaxSize - 1;
			return data;

		default:
			return null;
		}
	}

	/**
	 * This applies to DESFireEV2 only.
	 * 
	 * @param desfireApduMaxSize
	 *            maximum size of one frame
	 * @param pcdCapabilities
	 *            frame size of the reader
	 * @return the next frame to send
	 */
	public final byte[] getFrameDESFireEV2(int desfireApduMaxSize, PICCFrameSize pcdCapabilities) {
		if (frameLength == -1) { // initial time
			if (this.header != null) {
				frame = Arrays.copyOf(this.header, this.header.length);
			}
			if (payload != null) {
				frame = CustomModules.getUtility().append(
						new byte[][] { frame, payload });
			}

			if (this.suffix != null) {
				frame = CustomModules.getUtility().append(
						new byte[][] { frame, suffix });
			}

			if (commandSet == IDESFireEV1.CommandSet.ISO) {
				if ((frame.length - 5 > 0)) {
					// The one-byte Lc is used unless the reader reports PICC_FRAME_SIZE_128 and
					// either the frame or expectedDataLength exceeds 255. Only that combination
					// selects extended length.
					if ((frame.length <= 255
							&& this.expectedDataLength <= 255)
							|| pcdCapabilities != PICCFrameSize.PICC_FRAME_SIZE_128) {
						
						frame[4] = (byte) (frame.length - 5);
					
					} else {

						// extended length: 0x00 followed by the two length bytes
						byte[] lengthBytes = CustomModules.getUtility().intToBytes(
								frame.length - 5, 2);
						lengthBytes = CustomModules.getUtility().reverseBytes(
								lengthBytes);
						lengthBytes = CustomModules.getUtility().append(new byte[][] {
								new byte[] { 0x00 }, lengthBytes });
						// The three length bytes (0x00 then the two from intToBytes, reversed) are
						// passed to replaceWithByteArray at index 5, and a 0x00 is appended. Both
						// steps happen before any pad byte.
						frame = CustomModules.getUtility().replaceWithByteArray(
								frame, 5, lengthBytes);
						frame = CustomModules.getUtility().append(frame, (byte) 0x00);
					}
				} else {
					byte[] frameTemplate = CustomModules.getUtility().append(
							new byte[][] { Arrays.copyOfRange(frame, 0, 4) });
					frame = frameTemplate;
				}

				if (padEnabled) {
					frame = CustomModules.getUtility().append(
							new byte[][] { frame, new byte[] { padByte } });
				}
			}
			frameLength = frame.length;
		}

		switch (commandSet) {
		case ISO:
			// Fragmentation here follows the same rules and arithmetic as getFrameDESFireEV1.
			if (frameLength > desfireApduMaxSize) { // need to fragment

				if (frame[0] == (byte) 0x90) {
					// these two commands are sent whole
					if (commandCode != (byte) 0x8D && this.commandCode != (byte) 0x8B) {

						if (offset == 0) {

							byte[] tempRet = new byte[desfireApduMaxSize];

							System.arraycopy(frame, 0, tempRet, 0,
									desfireApduMaxSize - 1);

							tempRet[4] = (byte) (desfireApduMaxSize - 6);
							tempRet[desfireApduMaxSize - 1] = (byte) 0x00;

							offset = offset + (desfireApduMaxSize - 1);

							return tempRet;
						}

						else {
							int lengthLeft = frameLength - offset; 
							if (lengthLeft <= desfireApduMaxSize - 5) { // last block

								byte[] apdu = new byte[5 + lengthLeft];
								System.arraycopy(new byte[] { (byte) 0x90, (byte) 0xAF, 0x00, 0x00,
										(byte) (lengthLeft - 1) }, 0, apdu, 0, 5);
								System.arraycopy(frame, offset, apdu, 5, lengthLeft);
								offset = frameLength;
								moreFrames = false;
								return apdu;

							} else {
								byte[] apdu = new byte[desfireApduMaxSize];
								System.arraycopy(new byte[] { (byte) 0x90, (byte) 0xAF, 0x00, 0x00,
										(byte) (desfireApduMaxSize - 6) }, 0, apdu, 0, 5);
								System.arraycopy(frame, offset, apdu, 5,
										desfireApduMaxSize - 6);
								apdu[desfireApduMaxSize - 1] = (byte) 0x00;
								offset += (desfireApduMaxSize - 6);
								return apdu;
							}
						}
					} else {
						moreFrames = false;
						return frame;
					}
				} else {
					byte[] result = Arrays.copyOf(this.frame, desfireApduMaxSize);
					offset = frameLength;
					moreFrames = false;
					return result;
				}
			} else { // fits in single frame
				byte[] result = Arrays.copyOf(frame, frameLength);
				offset = frameLength;
				moreFrames = false;
				return result;
			}

		case Native:
			// As in the EV1 path, a call after the final piece yields null.
			if (!moreFrames) {
				return null;
			}
			byte[] data;
			if (offset == 0) { // 1st block

				if (frameLength <= desfireApduMaxSize) {
					data = CustomModules.getUtility().append(
							new byte[][] { null,
									Arrays.copyOfRange(frame, offset, frameLength) });
					moreFrames = false;
					offset = frameLength;
					return data;
				}

				data = CustomModules.getUtility().append(
						new byte[][] { null,
								Arrays.copyOfRange(frame, offset, offset
										+ desfireApduMaxSize) });
				offset += desfireApduMaxSize;
				return data;
			}

			int dataLength = frameLength - offset;
			// The one-byte 0xAF prefix leaves room for desfireApduMaxSize minus one frame bytes
			// per continuation piece.
			if (dataLength <= desfireApduMaxSize - 1) { // last frame
				moreFrames = false;
				byte[] header = new byte[1];
				header[0] = (byte) 0xAF;
				data = CustomModules.getUtility().append(
						new byte[][] {
								header,
								Arrays.copyOfRange(frame, offset,
										frameLength) });
				offset = frameLength;
				return data;
			}
			// multiple frames later
			byte[] header = new byte[1];
			header[0] = (byte) 0xAF;

			data = CustomModules.getUtility().append(
					new byte[][] {
							header,
							Arrays.copyOfRange(frame, offset, offset
									+ desfireApduMaxSize - 1) });
			offset += desfireApduMaxSize - 1;
			return data;

		default:
			return null;
		}
	}

	/**
	 * Returns header[0] for Native. For ISO it returns header[1], the position where the
	 * five-byte, four-byte and 0x90-wrapped headers hold the command code.
	 */
	final byte getHeaderByte() {
		switch (commandSet) {
		case Native:
			return this.header[0];
		case ISO:
			return this.header[1];
		default:
			return 0x00;
		}
	}

	/**
	 * Must be called before the first getFrameDESFireEV2 call, because the length encoding is
	 * fixed when the frame is first built and cached.
	 */
	public void setExpectedDataLength(int len) {
		expectedDataLength = len;

	}

}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.util.Arrays;

class DESFireResponseFrame {

	private static final String nullMessage;
	final IDESFireEV1.CommunicationType communicationType;
	private final IDESFireEV1.CommandSet commandSet;
	byte sw1 = 0x00;
	byte sw2 = 0x00;
	private boolean moreFrames = true;
	byte[] data = null;
	int expectedDataLength = -1;
	static CustomModules customModules;
	ICryptoGram.PaddingMethod paddingMethod = ICryptoGram.PaddingMethod.METHOD1;

	public final byte[] additionalFrame() {
		if (DESFireEV3File.EV3FileSettings.controlFlag == 0) {
			switch (this.commandSet) {
			case Native: {
				return new byte[] { -81 };
			}
			case ISO: {
				byte[] frame;
				if ((sw1 & 0xFF) == 0x91 && sw2 == -81) {
					frame = new byte[0];
				}
				else {
					frame = new byte[2];
					frame[0] = (byte) ((byte) 0xA0 | 0xA);
					frame[1] = 1;
				}
				return frame;
			}
			default: {
				return null;
			}
			}
		}
		// with the control flag set, only a frame starting with 0xAF is built
		int length;
		switch (this.commandSet) {
		case Native: {
			length = 1;
			break;
		}
		case ISO: {
			length = 2;
			break;
		}
		default: {
			length = 0;
			break;
		}
		}
		final byte[] frame = new byte[length];
		frame[0] = -81;
		return frame;
	}

	public DESFireResponseFrame(final IDESFireEV1.CommunicationType communicationType, final IDESFireEV1.CommandSet commandSet) {
		this.communicationType = communicationType;
		this.commandSet = commandSet;
	}

	public boolean hasAdditionalFrame() {
		return this.moreFrames;
	}

	public void addFrame(final byte[] frame) {
		if (frame == null) {
			throw new NullPointerException(DESFireResponseFrame.nullMessage);
		}
		switch (this.commandSet) {
		case Native: {
			this.sw1 = -111;
			this.sw2 = frame[0];
			this.data = (CustomModules.getUtility().append(new byte[][] { this.data,
					Arrays.copyOfRange(frame, 1, frame.length) }));
			if (DESFireEV3File.EV3FileSettings.controlFlag == 0) {
				this.moreFrames = (frame[0] == -81);
				return;
			}
			this.moreFrames = (frame[0] & 1) != 0;
			// with the control flag set, processing falls through to the ISO handling
		}
		case ISO: {
			if (DESFireEV3File.EV3FileSettings.controlFlag != 0) {
				if ((frame[frame.length - 2] & 0xFF) == 0x91) {
					return;
				}
			}
			else if ((frame[frame.length - 2] & 0xFF) == 0x91) {
				this.sw1 = frame[frame.length - 2];
				this.sw2 = frame[frame.length - 1];
				this.data = (CustomModules.getUtility().append(new byte[][] { this.data,
						Arrays.copyOfRange(frame, 0, frame.length - 2) }));
				// 0x91AF announces further frames
				if (this.sw2 != -81) {
					this.moreFrames = false;
				}
				return;
			}
			this.sw1 = frame[frame.length - 2];
			this.sw2 = frame[frame.length - 1];
			this.data = (CustomModules.getUtility().append(new byte[][] { this.data,
					Arrays.copyOfRange(frame, 0, frame.length - 2) }));
			this.moreFrames = false;
			return;
		}
		default: {}
		}
	}

	static {
		final char[] charArray = "".toCharArray();
		final int length = charArray.length;
		int position = 0;
		// decode the message with a rotating XOR key
		while (length > position) {
			final char ch = charArray[position];
			final int keyIndex = position % 5;
			char key = '\0';
			switch (keyIndex) {
			case 0: {
				key = '\u0006';
				break;
			}
			case 1: {
				key = 'a';
				break;
			}
			case 2: {
				key = 'n';
				break;
			}
			case 3: {
				key = 'h';
				break;
			}
			default: {
				key = 'N';
				break;
			}
			}
			charArray[position] = (char)(ch ^ key);
			++position;
		}
		nullMessage = new String(charArray).intern();
	}

	public final void setExpectedDataLength(final int expectedDataLength) {
		if (DESFireEV3File.EV3FileSettings.controlFlag == 0 && expectedDataLength < 0) {
			this.expectedDataLength = -1;
			return;
		}
		this.expectedDataLength = expectedDataLength;
	}

	public final byte[] getSW1SW2() {
		return new byte[] { this.sw1, this.sw2 };
	}

	public void invalidResponse() {
		switch (this.commandSet) {
		case Native: {
			DESFireUtil.invalidResponse(this);
			// falls through to the ISO handling
		}
		case ISO: {
			DESFireUtil.invalidResponse(this);
			return;
		}
		default: {}
		}
	}

	public final byte[] getData() {
		return this.data;
	}
}

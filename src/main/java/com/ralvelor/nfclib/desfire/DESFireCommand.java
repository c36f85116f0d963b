package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.util.Arrays;

final class DESFireCommand {
	byte[] header = null;
	byte[] data = null;
	byte[] tail = null;
	private byte[] buffer = null;
	private int bufferLength = -1;
	int maxLength = -1;
	ICryptoGram.PaddingMethod paddingMethod = ICryptoGram.PaddingMethod.METHOD1;
	final IDESFireEV1.CommunicationType communicationType;
	final IDESFireEV1.CommandSet commandSet;
	private byte le;
	private boolean hasLe;
	private int offset = 0;
	boolean hasMore = true;
	public boolean authenticated = false;
	final byte command;

	public DESFireCommand(byte command, byte[] header, byte[] data,
			IDESFireEV1.CommunicationType communicationType,
			IDESFireEV1.CommandSet commandSet) {
		if (data == null) {
			throw new NullPointerException("data should not be null");
		}
		this.command = command;
		switch (commandSet) {
		case Native:
			if (header != null) {
				this.header = CustomModules.getUtility().append(command,
						new byte[][] { header });
			} else {
				this.header = CustomModules.getUtility()
						.append(command, new byte[][] {});
			}
			this.hasLe = false;
			break;
		case ISO:
			if (data.length > 0 || (header != null && header.length > 0)) {
				this.header = new byte[] { (byte) -112, command, 0, 0, 0 };
			} else {
				this.header = new byte[] { (byte) -112, command, 0, 0 };
			}
			if (header != null) {
				this.header = CustomModules.getUtility().append(
						new byte[][] { this.header, header });
			}
			this.hasLe = true;
			this.le = 0;
			break;
		}
		this.data = Arrays.copyOf(data, data.length);
		this.commandSet = commandSet;
		this.communicationType = communicationType;
	}

	public DESFireCommand(byte command, byte[] header,
			IDESFireEV1.CommunicationType communicationType,
			IDESFireEV1.CommandSet commandSet) {
		this.command = command;
		if (header == null) {
			throw new NullPointerException("header should not be null");
		} else if (header.length == 0) {
			throw new IllegalArgumentException(
					"DESFireCommand constructor - header.length == 0");
		}
		switch (commandSet) {
		case Native:
			this.header = CustomModules.getUtility().append(command,
					new byte[][] { header });
			this.hasLe = false;
			break;
		case ISO:
			this.header = new byte[] { (byte) -112, command, 0, 0, 0 };
			this.header = CustomModules.getUtility().append(
					new byte[][] { this.header, header });
			this.hasLe = true;
			this.le = 0;
			break;
		}
		this.commandSet = commandSet;
		this.communicationType = communicationType;
	}

	public DESFireCommand(byte command, IDESFireEV1.CommunicationType communicationType,
			IDESFireEV1.CommandSet commandSet) {
		this.command = command;
		switch (commandSet) {
		case Native:
			this.header = CustomModules.getUtility().append(command,
					new byte[][] {});
			this.hasLe = false;
			break;
		case ISO:
			this.header = new byte[] { (byte) -112, command, 0, 0 };
			this.hasLe = true;
			this.le = 0;
			break;
		}
		this.commandSet = commandSet;
		this.communicationType = communicationType;
	}

	public DESFireCommand(byte command, byte[] data, byte le,
			IDESFireEV1.CommunicationType communicationType) {
		if (data == null) {
			throw new NullPointerException("data should not be null");
		}
		this.command = -120;
		this.header = new byte[] { 0, (byte) -120, 0, command, 0 };
		this.le = le;
		this.hasLe = true;
		this.data = Arrays.copyOf(data, data.length);
		this.commandSet = IDESFireEV1.CommandSet.ISO;
		this.communicationType = communicationType;
	}

	public DESFireCommand(byte command, byte cla, byte ins, byte[] data,
			IDESFireEV1.CommunicationType communicationType) {
		if (data == null) {
			throw new NullPointerException("data should not be null");
		}
		this.command = command;
		this.header = new byte[] { 0, command, cla, ins, 0 };
		this.hasLe = false;
		this.data = Arrays.copyOf(data, data.length);
		this.commandSet = IDESFireEV1.CommandSet.ISO;
		this.communicationType = communicationType;
	}

	public DESFireCommand(byte command, byte cla, byte ins, byte len,
			IDESFireEV1.CommunicationType communicationType) {
		this.header = new byte[] { 0, command, cla, ins };
		this.command = command;
		this.le = len;
		this.hasLe = true;
		this.commandSet = IDESFireEV1.CommandSet.ISO;
		this.communicationType = communicationType;
	}

	public final byte[] getChunk(int maxSize) {
		if (this.bufferLength == -1) {
			if (this.header != null)
				this.buffer = Arrays.copyOf(this.header, this.header.length);
			if (this.data != null)
				this.buffer = CustomModules.getUtility().append(new byte[][] {
						this.buffer, this.data });
			if (this.tail != null)
				this.buffer = CustomModules.getUtility().append(new byte[][] {
						this.buffer, this.tail });
			if (this.commandSet == IDESFireEV1.CommandSet.ISO) {
				if (this.buffer.length - 5 > 0)
					this.buffer[4] = ((byte) (this.buffer.length - 5));
				else {
					this.buffer = CustomModules.getUtility().append(
							new byte[][] { Arrays.copyOfRange(this.buffer, 0,
									4) });
				}
				if (this.hasLe)
					this.buffer = CustomModules.getUtility().append(new byte[][] { this.buffer,
							{ this.le } });
			}
			this.bufferLength = this.buffer.length;
		}
		byte[] range = null;
		switch (this.commandSet) {
		case Native:
			if (this.hasMore) {
				if (this.offset == 0) {
					if (this.bufferLength <= maxSize) {
						range = CustomModules.getUtility()
								.append(new byte[][] {
										null,
										Arrays.copyOfRange(this.buffer,
												this.offset, this.bufferLength) });
						this.hasMore = false;
						this.offset = this.bufferLength;
					} else {
						range = CustomModules.getUtility().append(
								new byte[][] {
										null,
										Arrays.copyOfRange(this.buffer,
												this.offset,
												this.offset + maxSize) });
						this.offset += maxSize;
					}
				} else if (this.bufferLength - this.offset <= maxSize - 1) {
					this.hasMore = false;
					byte[] c = new byte[] { -81 };
					range = CustomModules.getUtility().append(new byte[][] {
							c,
							Arrays.copyOfRange(this.buffer, this.offset,
									this.bufferLength) });
					this.offset = this.bufferLength;
				} else {
					byte[] b = new byte[] { -81 };
					range = CustomModules.getUtility().append(new byte[][] {
							b,
							Arrays.copyOfRange(this.buffer, this.offset,
									this.offset + maxSize - 1) });
					this.offset += maxSize - 1;
				}
			}
			break;
		case ISO:
			if (this.bufferLength > maxSize) {
				if (this.buffer[0] == -112) {
					if((command == -115 || command == -117)){
						hasMore = false;
						return buffer;
						
					}else if (this.offset == 0) {
						range = new byte[maxSize];
						System.arraycopy(this.buffer, 0, range, 0, maxSize - 1);
						range[4] = ((byte) (maxSize - 6));
						range[(maxSize - 1)] = 0;
						this.offset = (maxSize - 1);
					} else if (this.bufferLength - this.offset > maxSize - 5) {
						range = new byte[maxSize];
						System.arraycopy(new byte[] { -112, -81, 0, 0,
								(byte) (maxSize - 6) }, 0, range, 0, 5);
						System.arraycopy(this.buffer, this.offset, range,
								5, maxSize - 6);
						range[(maxSize - 1)] = 0;
						this.offset = (this.offset + maxSize - 6);
					} else {
						range = new byte[this.bufferLength - this.offset + 5];
						System.arraycopy(new byte[] { -112, -81, 0, 0,
								(byte) (this.bufferLength - this.offset - 1) },
								0, range, 0, 5);
						System.arraycopy(this.buffer, this.offset, range,
								5, this.bufferLength - this.offset);
						this.offset = this.bufferLength;
						this.hasMore = false;
					}
				} else {
					range = Arrays.copyOf(this.buffer, maxSize);
					this.offset = this.bufferLength;
					this.hasMore = false;
				}
			} else {
				range = Arrays.copyOf(this.buffer, this.bufferLength);
				this.offset = this.bufferLength;
				this.hasMore = false;
			}
			break;
		}
		return range;
	}

	public final byte[] getExtendedChunk(int maxSize) {
		if (this.bufferLength == -1) {
			if (this.header != null)
				this.buffer = Arrays.copyOf(this.header, this.header.length);
			if (this.data != null)
				this.buffer = CustomModules.getUtility().append(new byte[][] {
						this.buffer, this.data });
			if (this.tail != null)
				this.buffer = CustomModules.getUtility().append(new byte[][] {
						this.buffer, this.tail });
			if (this.commandSet == IDESFireEV1.CommandSet.ISO) {
				if (this.buffer.length - 5 > 0) {
					if (this.buffer.length > 255 || this.maxLength > 255) {
						// extended length: 0x00 followed by two length bytes
						byte[] byteArray = CustomModules.getUtility()
								.intToBytes(this.buffer.length - 5, 2);
						byteArray = CustomModules.getUtility().reverseBytes(
								byteArray);
						byte[] numToSet = CustomModules.getUtility().append(
								new byte[][] { { 0 }, byteArray });
						this.buffer = CustomModules.getUtility()
								.replaceWithByteArray(this.buffer, 5, numToSet);
						this.buffer = CustomModules.getUtility().append(
								this.buffer, (byte) 0);
					} else

						this.buffer[4] = ((byte) (this.buffer.length - 5));
				} else {
					this.buffer = CustomModules.getUtility().append(
							new byte[][] { Arrays.copyOfRange(this.buffer, 0, 4) });
				}
				if (this.hasLe)
					this.buffer = CustomModules.getUtility().append(new byte[][] { this.buffer,
							{ this.le } });
			}
			this.bufferLength = this.buffer.length;
		}
		byte[] range = null;
		switch (this.commandSet) {
		case Native:
			if (this.hasMore) {
				if (this.offset == 0) {
					if (this.bufferLength <= maxSize) {
						range = CustomModules.getUtility()
								.append(new byte[][] {
										null,
										Arrays.copyOfRange(this.buffer,
												this.offset, this.bufferLength) });
						this.hasMore = false;
						this.offset = this.bufferLength;
					} else {
						range = CustomModules.getUtility().append(
								new byte[][] {
										null,
										Arrays.copyOfRange(this.buffer,
												this.offset,
												this.offset + maxSize) });
						this.offset += maxSize;
					}
				} else if (this.bufferLength - this.offset <= maxSize - 1) {
					this.hasMore = false;
					byte[] c = new byte[] { -81 };
					range = CustomModules.getUtility().append(new byte[][] {
							c,
							Arrays.copyOfRange(this.buffer, this.offset,
									this.bufferLength) });
					this.offset = this.bufferLength;
				} else {
					byte[] b = new byte[] { -81 };
					range = CustomModules.getUtility().append(new byte[][] {
							b,
							Arrays.copyOfRange(this.buffer, this.offset,
									this.offset + maxSize - 1) });
					this.offset += maxSize - 1;
				}
			}
			break;
		case ISO:
			if (this.bufferLength > maxSize) {
				if (this.buffer[0] == -112) {
					if ((command == -115 || command == -117)) {
						hasMore = false;
						return buffer;
					} else if (this.offset == 0) {
						range = new byte[maxSize];
						System.arraycopy(this.buffer, 0, range, 0, maxSize - 1);
						range[4] = ((byte) (maxSize - 6));
						range[(maxSize - 1)] = 0;
						this.offset = (maxSize - 1);
					} else if (this.bufferLength - this.offset > maxSize - 5) {
						range = new byte[maxSize];
						System.arraycopy(new byte[] { -112, -81, 0, 0,
								(byte) (maxSize - 6) }, 0, range, 0, 5);
						System.arraycopy(this.buffer, this.offset, range,
								5, maxSize - 6);
						range[(maxSize - 1)] = 0;
						this.offset = (this.offset + maxSize - 6);
					} else {
						range = new byte[this.bufferLength - this.offset + 5];
						System.arraycopy(new byte[] { -112, -81, 0, 0,
								(byte) (this.bufferLength - this.offset - 1) },
								0, range, 0, 5);
						System.arraycopy(this.buffer, this.offset, range,
								5, this.bufferLength - this.offset);
						this.offset = this.bufferLength;
						this.hasMore = false;
					}
				} else {
					range = Arrays.copyOf(this.buffer, maxSize);
					this.offset = this.bufferLength;
					this.hasMore = false;
				}
			} else {
				range = Arrays.copyOf(this.buffer, this.bufferLength);
				this.offset = this.bufferLength;
				this.hasMore = false;
			}
			break;
		}
		return range;
	}

	final byte getCommandByte() {
		byte commandByte = 0;
		switch (this.commandSet) {
		case Native:
			commandByte = this.header[0];
			break;
		case ISO:
			commandByte = this.header[1];
			break;
		}
		return commandByte;
	}
}

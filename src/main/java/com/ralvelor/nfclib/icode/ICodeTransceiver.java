package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;

/**
 * Base of the ICODE variants with the NXP custom commands. Every command here goes out addressed:
 * flags, command code, for a custom command the manufacturer code 0x04, the UID and the
 * parameters; the answer comes back without its flags byte, an error flag throws.
 */
abstract class ICodeTransceiver extends ICode implements ICodeSLIXBase {

	ICodeTransceiver(CustomModules modules) {
		super(modules);
	}

	/**
	 * Sends one addressed command.
	 *
	 * @param command
	 *            the command code
	 * @param flags
	 *            request flags (the address flag is always added)
	 * @param params
	 *            the parameters after the UID
	 * @return the answer without the flags byte
	 */
	byte[] transceive(byte command, byte flags, byte[] params) {
		return sendRawCommand(command, flags, params);
	}

	/**
	 * Same as {@link #transceive(byte, byte, byte[])}.
	 */
	byte[] sendCommand(byte command, byte flags, byte[] params) {
		return sendRawCommand(command, flags, params);
	}

	/**
	 * READ SINGLE BLOCK (0x20).
	 *
	 * @return the data of the block
	 */
	byte[] readData(byte flags, byte blockNum) {
		return readBlockRaw(flags, blockNum);
	}

	/**
	 * WRITE SINGLE BLOCK (0x21).
	 */
	void writeData(byte flags, byte blockNum, byte[] data) {
		writeBlockRaw(flags, blockNum, data);
	}

	@Override
	public byte[] getRandomNumber() {
		return sendRawCommand((byte) 0xB2, IICode.NFCV_FLAG_ADDRESS, new byte[0]);
	}

	@Override
	public byte[] passwordProtectEas() {
		return sendRawCommand((byte) 0xA6, IICode.NFCV_FLAG_ADDRESS, new byte[0]);
	}
}

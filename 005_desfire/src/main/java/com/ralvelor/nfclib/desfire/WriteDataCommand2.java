/*
 * Sends instruction 0xC4 with a command counter as the single data byte and a payload built from
 * the data. It is always authenticated and encrypted, with a plain response. Counter 0 sends the
 * data followed by the command code. Any other counter sends the data XORed with a key, then the
 * command code, then a CRC32. After a validated response the command is finished and the session
 * state for that counter is invalidated.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class WriteDataCommand2 extends AbstractDesfireCommand {

	private final byte cmdCode;
	private final byte[] data;
	private final int cmdCounter;
	private final byte[] xorKey;

	WriteDataCommand2(int cmdCounter, byte[] xorKey, byte[] dataToWrite,
			byte cmdCode) {
		super();
		this.cmdCounter = cmdCounter;
		this.xorKey = xorKey;
		this.data = dataToWrite;
		this.cmdCode = cmdCode;
	}

	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat apduFormat) {
		// The counter is cast to a byte, so only its low eight bits are sent; 300 goes out as
		// 0x2C.
		return (SecureApduCommand) new SecureApduCommand(
				(byte) 0x90, (byte) 0xC4,
				(byte) 0x00, (byte) 0x00).setData(
				new byte[] { (byte) this.cmdCounter }).setResponse(
				this.buildCommandData());
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode( boolean isAuthenticationEV2) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode( boolean isAuthenticationEV2) {
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		// No response data
		return null;
	}

	@Override
	public void handleResponse(ResponseStatus status) {
		ResponseValidator.validateResponse(status.getStatusWord());
		this.setExecutionOver(true);
		// Runs after validation, so the session entry is invalidated only once the status word has
		// been checked.
		SessionState.getInstance().invalidateForKey(this.cmdCounter);
	}

	private byte[] buildCommandData() {
		byte[] cmdData;
		// Counter 0 needs no xorKey, which is read only on the other branch.
		if (this.cmdCounter == 0) {
			cmdData = appendCMDCode(this.data);
		} else {
			// The CRC covers the original data before the XOR and is appended as four bytes.
			int crc = CustomModules.getUtility().crc32(this.data);
			byte[] inputStruct = CustomModules.getUtility().xor(this.data,
					this.xorKey);
			// InputStruct = InData xor xorKey
			inputStruct = appendCMDCode(inputStruct);
			// InputStruct = InputStruct ||CMDCode
			cmdData = CustomModules
					.getUtility()
					.append(new byte[][] { inputStruct,
							CustomModules.getUtility().intToBytes(crc, 4) });
			// InputStruct = InputStruct || CRC32(InData)
		}
		return cmdData;
	}

	private byte[] appendCMDCode(byte[] inputStruct) {
		return CustomModules.getUtility().append(inputStruct, this.cmdCode);
	}
}

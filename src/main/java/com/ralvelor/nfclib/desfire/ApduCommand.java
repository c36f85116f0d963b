package com.ralvelor.nfclib.desfire;

/**
 * A command APDU of the command stack, carrying the communication modes that the session wrapper
 * applies to the command and to its response.
 */
final class ApduCommand extends ApduCommand2 {

	MFPCard.CommunicationMode requestCommMode;

	MFPCard.CommunicationMode responseCommMode;

	ApduCommand(byte cla, byte ins, byte p1, byte p2) {
		super(cla, ins, p1, p2);
	}

	/**
	 * ISO READ BINARY (00 B0) with P1, P2 and Le.
	 */
	ApduCommand(byte p1, byte p2, byte lengthByte) {
		super(p1, p2, lengthByte);
	}
}

/*
 * Extends the basic APDU with separate command and response communication modes, which start null
 * until callers set them; serialization is inherited unchanged from ApduCommand2.
 */
package com.ralvelor.nfclib.desfire;

class SecureApduCommand extends ApduCommand2{

	/**
	 * Independent of the command mode; setting one never affects the other.
	 */
	private MFPCard.CommunicationMode responseCommunicationMode;
	private MFPCard.CommunicationMode commandCommunicationMode;

	SecureApduCommand(byte cla, byte ins, byte p1, byte p2) {
		super(cla, ins, p1, p2);
	}

	SecureApduCommand(byte cla, byte ins, byte p1, byte p2, byte le) {
		super(cla, ins, p1, p2, le);
	}

	public void setResponseCommunicationMode(MFPCard.CommunicationMode response) {
		responseCommunicationMode = response;
	}

	MFPCard.CommunicationMode getResponseCommunicationMode() {
		return responseCommunicationMode;
	}

	public void setCommandCommunicationMode(MFPCard.CommunicationMode command) {
		commandCommunicationMode = command;
	}

	MFPCard.CommunicationMode getCommandCommunicationMode() {
		return commandCommunicationMode;
	}
}

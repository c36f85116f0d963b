package com.ralvelor.nfclib.desfire;

/**
 * The wrapper used while no authentication is active: commands and responses pass unchanged.
 */
final class PlainSession implements CommandWrapper {

	@Override
	public final ApduCommand wrapCommand(ApduCommand command) {
		return command;
	}

	@Override
	public final ResponseAPDU unwrapResponse(ApduCommand command, ResponseAPDU response) {
		return response;
	}
}

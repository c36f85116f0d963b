package com.ralvelor.nfclib.desfire;

/**
 * Base of the card commands run by {@link CommandProcessor}: a command stays in the processor's
 * loop until its response handler calls setCompleted(true).
 */
abstract class MfpCommand implements SessionHandler {

	private boolean completed;

	@Override
	public final boolean isCompleted() {
		return completed;
	}

	final void setCompleted(boolean completed) {
		this.completed = completed;
	}
}

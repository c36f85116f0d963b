/*
 * Extends the Ultralight base with EV1-level commands: counter reads, increments and tearing
 * checks, password authentication and programming, signature and version reads, ranged fast reads
 * and an originality check.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;

import java.io.IOException;

public interface IUltralightEV1 extends IUltralightBase
{
	int counterRead(int counterID) throws IOException, UltralightException;

	void counterIncrement(int counterID, int value) throws IOException;

	boolean checkTearingEvent(int counterID) throws IOException;

	byte[] authenticatePwd(byte[] value) throws IOException;

	void programPwd(byte[] value) throws IOException;

	void programPack(byte[] value) throws IOException;

	void enablePasswordProtection(boolean allowReadWrite, int page) throws SmartCardException, IOException;
	
	byte readVCSL(byte[] uid, byte[] randombytes) throws IOException;
	
	byte[] readSignature() throws IOException;
	
	byte[] getVersion() throws IOException;
	
	/**
	 * Takes a start and an end page, unlike the base read, which takes a single page.
	 */
	byte[] fastRead(int startPage, int endpage) throws IOException;

	/**
	 * Declares no checked exceptions, unlike the other EV1 commands, so a failure can only show
	 * through the boolean result.
	 */
	boolean doOriginalityCheck();
	
	boolean isTagUltralightEV1();
}

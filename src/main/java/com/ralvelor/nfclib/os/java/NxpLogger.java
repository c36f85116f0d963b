/*
 * Forwards INFO, WARNING and ERROR messages to a java.util.logging Logger. Each level is gated by
 * a static flag, which enableLogging and disableLogging set and isLoggingEnabled reads. Because
 * the flags are static, switching a level affects every instance; all start enabled. DEBUG is
 * never logged and always reports as disabled.
 */
package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NxpLogger implements ILogger {

	private static boolean infoEnabled = true;
	private static boolean warningEnabled = true;
	private static boolean errorEnabled = true;
	private Logger logger = Logger.getLogger(NxpLogger.class.getName());

	public static void save() {
		
	}

	@Override
	public void log(LogLevel level, String tag, String message) {
		Level javaLevel;
		switch (level) {
		case INFO:
			javaLevel = Level.INFO;
			if (infoEnabled == true) {
				// The tag is passed as a log parameter, so it appears only if the message holds a
				// {0} placeholder. Only ERROR also puts the tag in front of the text.
				logger.log(javaLevel, message, String.valueOf(tag));
			}
			break;
		case DEBUG:
			break;
		case WARNING:
			if (warningEnabled == true) {
				javaLevel = Level.WARNING;
				logger.log(javaLevel, message, String.valueOf(tag));
				
			}
			break;
		case ERROR:
			if (errorEnabled == true) {
				javaLevel = Level.SEVERE;
				logger.log(javaLevel, tag + " " + message, String.valueOf(tag));
			}
			break;
		}

	}
	
	@Override
	public void logHexValue(LogLevel level, String tag, byte[] bytes) {
	}
	
	@Override
	public void logAsciiValue(LogLevel level, String tag, byte[] bytes) {
	}

	@Override
	public void logBinaryValue(LogLevel level, String tag, byte[] bytes) {
	}
	
	@Override
	public void enableLogging(LogLevel level) {
		switch (level) {
		case INFO:
			infoEnabled = true;
			break;
		case DEBUG:
			break;
		case WARNING:
			warningEnabled = true;
			break;
		case ERROR:
			errorEnabled = true;
			break;
		}

	}

	@Override
	public void disableLogging(LogLevel level) {
		switch (level) {
		case INFO:
			infoEnabled = false;
			break;
		case DEBUG:
			break;
		case WARNING:
			warningEnabled = false;
			break;
		case ERROR:
			errorEnabled = false;
			break;
		}

	}

	@Override
	public void log(LogLevel level, String tag, String message, Throwable t) {
		// The throwable's message is appended to the text; its stack trace is not logged.
		log(level, tag, message + " " + t.getMessage());

	}

	@Override
	public boolean isLoggingEnabled(LogLevel level) {
		switch (level) {
		case INFO:
			return infoEnabled;
			
		case DEBUG:
			return false;
			
		case WARNING:
			return warningEnabled;
			
		case ERROR:
			return errorEnabled;
		}
		return false;
	}

}

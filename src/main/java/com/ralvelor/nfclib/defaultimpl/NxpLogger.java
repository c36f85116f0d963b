/*
 * Adapts the library's logger interface to java.util.logging, filtering INFO, WARNING and ERROR
 * through on/off flags that are static and so shared by every instance. DEBUG has no flag: it is
 * never written, always reports as disabled, and enabling or disabling it does nothing.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NxpLogger implements ILogger {

	private Logger logger = null;
	private static boolean infoEnabled=true, warningEnabled=true, errorEnabled=true;

	public NxpLogger() {
		logger =  Logger.getLogger(NxpLogger.class.getName());
	}
	
	@Override
	public void log(LogLevel logLevel, String tag, String message) {
		switch(logLevel) {
		// The tag goes in as a message parameter, so it appears only where the text has a {0}
		// placeholder; ERROR instead prepends the tag to the text.
		case INFO :
			if(infoEnabled)
			logger.log(Level.INFO, message, String.valueOf(tag)); //info
			break;
		case WARNING:
			if(warningEnabled) {
			logger.log(Level.WARNING, message, String.valueOf(tag)); //warning
			}
			break;
		case ERROR:
			if(errorEnabled) {
			logger.log(Level.SEVERE, tag+" "+message, String.valueOf(tag)); //error
			}
			break;
			}
	}
	
	@Override
	public void log(LogLevel logLevel, String tag, String mesage,
			Throwable throwable) {
		// Only the throwable's message is appended to the text; its stack trace is not passed on.
		log(logLevel,tag,mesage +" "+throwable.getMessage());
	}

	@Override
	public void logHexValue(LogLevel logLevel, String tag, byte[] hexValue) {
	}

	@Override
	public void logAsciiValue(LogLevel logLevel, String tag, byte[] asciiValue) {
	}

	@Override
	public void logBinaryValue(LogLevel logLevel, String tag, byte[] binaryValue) {
	}

	@Override
	public boolean isLoggingEnabled(LogLevel logLevel) {
		boolean retValue = false;
		switch(logLevel) {
		case INFO :
			retValue= infoEnabled;
			break;
		case DEBUG:
			break;
		case WARNING:
			retValue= warningEnabled;
			break;
		case ERROR:
			retValue= errorEnabled;
			break;
			}
		return retValue;
	}

	@Override
	public void enableLogging(LogLevel logLevel) {
		switch(logLevel) {
		case INFO :
			infoEnabled=true;
			break;
		case DEBUG:
			break;
		case WARNING:
			warningEnabled=true;
			break;
		case ERROR:
			errorEnabled=true;
			break;
    	}
	}

	@Override
	public void disableLogging(LogLevel logLevel) {
		switch(logLevel) {
		case INFO :
			infoEnabled=false;
			break;
		case DEBUG:
			break;
		case WARNING:
			warningEnabled=false;
			break;
		case ERROR:
			errorEnabled=false;
			break;
    	}
	}
	
	public static void save(){
	}
}

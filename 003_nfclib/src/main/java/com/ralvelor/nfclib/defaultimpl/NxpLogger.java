package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a default implementation of the logger used inside the NFCLib,
 * backed by the default Java Logger implementation.
 */
public class NxpLogger implements ILogger {
	
	/**
	 * The flags are static, so enabling or disabling a level on any instance changes it for every
	 * NxpLogger. All levels start enabled.
	 */
	static boolean infoEnabled = true;
	static boolean warningEnabled = true;
	static boolean errorEnabled = true;
	
	Logger logger;
	
	/**
	 * Constructor to create an instance of this logger.
	 */
	public NxpLogger() {
		// Every instance gets the same java.util.logging logger, named after this class, so
		// handler and level settings on it apply to all of them.
		logger = Logger.getLogger(NxpLogger.class.getName());
	}
	
	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ILogger#log(
	 * 	com.ralvelor.nfclib.interfaces.ILogger.LogLevel,
	 *  java.lang.String, java.lang.String)
	 */
	@Override
	public void log(LogLevel level, String tag, String message) {
		// A null level throws NullPointerException at this switch. Levels other than these three
		// are dropped.
		switch (level) {
		case INFO:
			if (infoEnabled) {
				logger.log(Level.INFO, message, String.valueOf(tag));
			}
			break;
		case WARNING:
			if (warningEnabled) {
				logger.log(Level.WARNING, message, String.valueOf(tag));
			}
			break;
		case ERROR:
			if (errorEnabled) {
				// For ERROR the tag is prefixed into the text. For example, tag "Reader" and
				// message "timeout" give "Reader timeout", and a null tag gives "null timeout".
				logger.log(Level.SEVERE, String.valueOf(tag) +  " " + message, String.valueOf(tag));
			}
			break;
		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ILogger#logHexValue(
	 * 	com.ralvelor.nfclib.interfaces.ILogger.LogLevel, 
	 * java.lang.String, byte[])
	 */
	@Override
	public void logHexValue(LogLevel level, String tag, byte[] name) {
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ILogger#logAsciiValue(
	 * 	com.ralvelor.nfclib.interfaces.ILogger.LogLevel, 
	 * java.lang.String, byte[])
	 */
	@Override
	public void logAsciiValue(LogLevel level, String tag, byte[] name) {
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ILogger#logBinaryValue(
	 * 	com.ralvelor.nfclib.interfaces.ILogger.LogLevel, java.lang.String, byte[])
	 */
	@Override
	public void logBinaryValue(LogLevel level, String tag, byte[] name) {
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ILogger#enableLogging(
	 * 	com.ralvelor.nfclib.interfaces.ILogger.LogLevel)
	 */
	@Override
	public void enableLogging(LogLevel level) {
		switch (level) {
		case INFO:
			infoEnabled = true;
			break;
		case WARNING:
			warningEnabled = true;
			break;
		case ERROR:
			errorEnabled = true;
			break;
		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ILogger#disableLogging(
	 * 	com.ralvelor.nfclib.interfaces.ILogger.LogLevel)
	 */
	@Override
	public void disableLogging(LogLevel level) {
		switch (level) {
		case INFO:
			infoEnabled = false;
			break;
		case WARNING:
			warningEnabled = false;
			break;
		case ERROR:
			errorEnabled = false;
			break;
		default:
			break;
		}
	}

	public static void save() {
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ILogger#log(com.ralvelor.nfclib.
	 * 	interfaces.ILogger.LogLevel, java.lang.String, 
	 * 		java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void log(LogLevel level, String tag, String message,
			Throwable throwable) {
		// The cause's message is appended after a space. For example, "read failed" with cause
		// message "IO" gives "read failed IO".
		log(level, tag, message + " " + throwable.getMessage());
	}

	@Override
	public boolean isLoggingEnabled(LogLevel level) {
		// Any level not listed reports as disabled.
		switch (level) {
		case INFO:
			return infoEnabled;
		case WARNING:
			return warningEnabled;
		case ERROR:
			return errorEnabled;
		default:
			break;
		}
		return false;
	}

}

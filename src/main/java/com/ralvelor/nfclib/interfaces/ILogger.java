package com.ralvelor.nfclib.interfaces;

/**
 * Logger plug-in of the library: a default one is created by CustomModules.
 */
public interface ILogger
{
	enum LogLevel
	{
		DEBUG, INFO, WARNING, ERROR
	};

	void enableLogging(LogLevel logLevel);

	void disableLogging(LogLevel logLevel);

	void log(LogLevel logLevel, String tag, String message);

	void log(LogLevel logLevel, String tag, String message, Throwable t);

	boolean isLoggingEnabled(LogLevel logLevel);

	void logHexValue(LogLevel logLevel, String tag, byte[] data);

	void logAsciiValue(LogLevel logLevel, String tag, byte[] data);

	void logBinaryValue(LogLevel logLevel, String tag, byte[] data);
}

/*
 * Declares logging at four levels, each switched on or off separately, for text messages with or
 * without a Throwable and for byte arrays shown as hex, ASCII or binary.
 */
package com.ralvelor.nfclib.sysinterfaces;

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

	public void logBinaryValue(LogLevel logLevel, String tag, byte[] data);
}

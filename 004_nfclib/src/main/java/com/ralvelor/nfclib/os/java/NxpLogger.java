/*
 * Sends library log calls to a java.util.logging Logger, letting INFO, WARNING and ERROR through
 * only while their static flag is set. Because the flags are static, enabling or disabling a level
 * through any instance changes it for every instance. The two-argument log overload folds the
 * Throwable's message into the method name and then uses the main log path.
 */
package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NxpLogger implements ILogger {

    /**
     * All three levels start enabled, so messages appear until disableLogging is called.
     */
    static boolean infoEnabled = true;
    static boolean warningEnabled = true;
    static boolean errorEnabled = true;

    Logger logger;

    public NxpLogger() {

        logger = Logger.getLogger(NxpLogger.class.getName());
    }

    public static void save() {
    }

    @Override
    public void log(LogLevel level, String logMessage, String methodName) {
        switch(level) {
            case INFO:
                if(!infoEnabled) {
                    break;
                }
                // With Logger.log(Level, String, Object), methodName becomes the logged message
                // and logMessage becomes its parameter; String.valueOf turns a null logMessage
                // into "null".
                logger.log(Level.INFO, methodName, String.valueOf(logMessage));
                break;
            case DEBUG:
                break;
            case WARNING:
                if(warningEnabled) {
                    logger.log(Level.WARNING, methodName, String.valueOf(logMessage));
                }
                break;
            case ERROR:
                if(errorEnabled) {
                    // An ERROR line is logMessage, a space and methodName, so "timeout" from
                    // "read" logs "timeout read".
                    logger.log(Level.SEVERE, String.valueOf(logMessage) + " " + methodName, String.valueOf(logMessage));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void log(LogLevel level, String logMessage, String methodName,
            Throwable e) {

        // Needs a non-null e. For ERROR, "timeout" from "read" with exception message "io" becomes
        // methodName "read io" and logs "timeout read io"; a null exception message appends
        // "null".
        log(level,logMessage,methodName+" "+e.getMessage());
    }

    @Override
    public void logHexValue(LogLevel level, String logMessage,
            byte[] bufferContents) {
    }

    @Override
    public void logAsciiValue(LogLevel level, String logMessage,
            byte[] bufferContents) {
    }

    @Override
    public void logBinaryValue(LogLevel level, String logMessage,
            byte[] bufferContents) {
    }

    @Override
    public void enableLogging(LogLevel level) {
        // Switching on a null level throws NullPointerException, as do disableLogging and
        // isLoggingEnabled.
        switch(level) {
            case INFO: {
                infoEnabled = true;
                break;
            }
            case ERROR: {
                errorEnabled = true;
                break;
            }
            case WARNING: {
                warningEnabled = true;
                break;
            }
            case DEBUG: {

                break;
            }
        }
    }

    @Override
    public void disableLogging(LogLevel level) {
        switch(level) {
            case INFO: {
                infoEnabled = false;
                break;
            }
            case ERROR: {
                errorEnabled = false;
                break;
            }
            case WARNING: {
                warningEnabled = false;
                break;
            }
            case DEBUG: {

                break;
            }
        }
    }

    @Override
    public boolean isLoggingEnabled(LogLevel level) {
        switch(level) {
            case INFO: {
                return infoEnabled;
            }
            case ERROR: {
                return errorEnabled;
            }
            case WARNING: {
                return warningEnabled;
            }
            case DEBUG: {
                break;
            }
        }
        // Reached for DEBUG or any level without a case, so those levels report false.
        return false;
    }
}

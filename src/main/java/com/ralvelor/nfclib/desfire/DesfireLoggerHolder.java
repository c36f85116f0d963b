/*
 * Holds one process-wide ILogger in an eagerly created singleton; getLogger returns null until
 * setLogger has been called.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ILogger;

class DesfireLoggerHolder {

    private static final DesfireLoggerHolder instance = new DesfireLoggerHolder();

    static DesfireLoggerHolder getInstance() {
        return instance;
    }

    private ILogger logger;

    private DesfireLoggerHolder() {
    }

    public ILogger getLogger() {
        return logger;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

}

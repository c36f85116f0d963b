/*
 * Empty package-private class, with no fields or methods, that HardwareDeviceBase extends.
 */
package com.ralvelor.nfclib.keystore.hardware;

class HardwareProtocolBase {

	
}

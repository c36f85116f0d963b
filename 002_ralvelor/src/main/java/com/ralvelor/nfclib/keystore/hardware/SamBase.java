package com.ralvelor.nfclib.keystore.hardware;

/**
 * Final package-private subclass of HardwareDeviceBase. It adds no members.
 */
final class SamBase extends HardwareDeviceBase {

}

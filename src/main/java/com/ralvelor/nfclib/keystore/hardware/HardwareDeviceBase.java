/*
 * Adds no members; implementing IKeyConstants lets subclasses, such as SamBase, use KeyType
 * unqualified.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.keystore.common.IKeyConstants;

class HardwareDeviceBase extends HardwareProtocolBase implements IKeyConstants
{
	
}

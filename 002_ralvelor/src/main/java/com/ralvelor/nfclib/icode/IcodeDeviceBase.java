/*
 * Abstract base that joins ICodeBase behaviour with the IcodeOperations contract; its constructor
 * only passes both arguments to ICodeBase.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.Interface.CustomModules;
import com.ralvelor.nfclib.Interface.ProtocolDetails;

abstract class IcodeDeviceBase extends ICodeBase implements IcodeOperations {
	
	public IcodeDeviceBase(CustomModules customModules,
			ProtocolDetails protocolDetails) {
		super(customModules, protocolDetails);
	}

}

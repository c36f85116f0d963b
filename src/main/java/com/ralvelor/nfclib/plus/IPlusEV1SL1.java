package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Map;

public interface IPlusEV1SL1 extends IPlusSL1 {

	/**
	 * This switch is for changing the keys and access conditions of the given sectors.
	 * @param mifareKeyData Key information
	 * @param switchingSectors Sectors for which keys have to change.
	 */
	public void sectorSwitchToSL3(IKeyData mifareKeyData, Map<Integer,IKeyData> switchingSectors);
	
	/**
	 * This switch is for changing the keys and access conditions of a single sector.
	 * Call this API in a loop to change the keys of more than one sector.
	 * @param mifareKeyData Key information
	 * @param index sector index
	 * @param data new key
	 */
	public void sectorSwitchToSL3(IKeyData mifareKeyData, int index, IKeyData data);
	
	/**
	 * This switch is for changing the keys and access conditions of the given sectors,
	 * which makes card to switch to SL1/SL3 mix mode.
	 * @param mifareKeyData Key information
	 * @param sectors Sectors for which keys have to change.
	 */
	public void sectorSwitchToSL1SL3Mix(IKeyData mifareKeyData, Map<Integer,IKeyData> sectors);
	
	/**
	 * This switch is for changing the keys and access conditions of a single sector for SL1/SL3 mix mode. 
	 * Call this API in a loop to change the keys of more than one sector.
	 * @param mifareKeyData Key information
	 * @param index sector index
	 * @param data new key
	 */
	public void sectorSwitchToSL1SL3Mix(IKeyData mifareKeyData, int index, IKeyData data);
		
	/**
	 * It returns the version and other specific information of the plus card.
	 * @return bytes of version and other specific information of the plus card.
	 */

	public byte[] getVersion();
	
	/**
	 * This command activates "New Layer 4" mode.
	 */
	
	public void enableLayer4Activation();

	/**
	 * This command activates "Old Layer 4" mode.
	 */
	public void disableLayer4Activation();
	
	/**
	 * This method can be used to activate Layer 4.
	 */
	public byte[] activateLayer4();

	
	/**
	 * Plus SL3 Sector helper. It provides the help to change the keys sector wise 
	 *
	 */
	public IPlusEV1SL3 getSL3SectorHelper();
  
}
